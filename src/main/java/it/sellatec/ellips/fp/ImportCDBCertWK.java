/*
 * Imports one certificate into the certificate database FPMainFrame.cdb, taking it either as a
 * given Certificate or by reading and parsing a file, and reports progress and outcome on an
 * ImportCDBCertInterface dialog. doWork walks through the steps PREPARE_EXEC, IMPORT_CERT and
 * STOP_EXEC by passing each to execute, and swingFunctions does the dialog work for the step held
 * in execType. Each return from doWork comes right after execute(STOP_EXEC), which leads to
 * stopWork. Failures and user refusals set abort_operation, and sometimes errorMsg, which stopWork
 * reads to choose between the success path and the error path.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ImportCDBCertWK extends FPWorker{

  ImportCDBCertInterface parentDialog;
  /**
   * Set on any failure or user refusal; stopWork reads it to pick the success or error path.
   */
  boolean abort_operation=false;
  /**
   * Localized error text; when it stays null on an aborted run, stopWork shows no error dialog, as
   * after a refused confirmation.
   */
  private String errorMsg=null;
  /**
   * Step codes passed to execute and matched in swingFunctions against execType.
   */
  private final int PREPARE_EXEC=1;
  private final int IMPORT_CERT=2;
  private final int STOP_EXEC=3;
  private String certFileName=null;
  private boolean closeParent;

  /**
   * Result codes returned by inputCertificatType.
   */
  private final int CANCEL_OPT=0;
  private final int CA_OPT=1;
  private final int EE_OPT=2;

  /**
   * Certificate to import; when null, doWork reads it from certFileName.
   */
  private Certificate x509=null;
  /**
   * Database entry built by canImport, or rebuilt by hand after a CDB_UNKNOWN_TYPE error.
   */
  private CertDBItem certItem=null;

  /**
   * When true, doWork asks for confirmation before adding a CA or unknown-type certificate on the
   * first attempt.
   */
  private boolean checkCA=false;

  private boolean showOKmsg=true;

  /**
   * When above zero, a successful run hands this value to the parent's
   * importCertificateInSequence, so the parent must then be an LdapImportCertDialog.
   */
  private int importNext=0;
  /**
   * When true, doWork skips loading and importing and goes straight to STOP_EXEC; abort_operation
   * stays false, so stopWork treats the run as a success and still continues the sequence.
   */
  private boolean bSkipToNext=false;

  /**
   * Delegates with closeParent true, then replaces the checkCA value of true set there with the
   * caller's value.
   */
  public ImportCDBCertWK(ImportCDBCertInterface parentDialog, boolean checkCA, Certificate cert) {
    this(parentDialog,cert,true);
    this.checkCA=checkCA;
  }

  public ImportCDBCertWK(ImportCDBCertInterface parentDialog,Certificate cert){
    this(parentDialog,cert,true,true);
  }

  /**
   * The name is trimmed, so a name made only of spaces fails the empty check in doWork and gives
   * the file-not-specified error.
   */
  public ImportCDBCertWK(ImportCDBCertInterface parentDialog, String certFileName) {
    this.parentDialog=parentDialog;
    this.certFileName=certFileName.trim();
    closeParent=true;
    checkCA=true;
  }

  public ImportCDBCertWK(ImportCDBCertInterface parentDialog, Certificate cert,boolean closeParent){
    this(parentDialog,cert,closeParent,true/*showOkmsg*/);
  }

  public ImportCDBCertWK(ImportCDBCertInterface parentDialog, Certificate cert,boolean closeParent,boolean showOkmsg){
    this.parentDialog=parentDialog;
    this.x509=cert;
    this.closeParent=closeParent;
    this.checkCA=true;
    this.showOKmsg=showOkmsg;
  }

  public ImportCDBCertWK(ImportCDBCertInterface parentDialog, Certificate cert,boolean closeParent,boolean showOkmsg,int importNext, boolean bSkipToNext) {
    this.parentDialog=parentDialog;
    this.x509=cert;
    this.closeParent=closeParent;
    this.checkCA=true;
    this.showOKmsg=showOkmsg;
    this.importNext=importNext;
    this.bSkipToNext=bSkipToNext;
  }

  protected void doWork(){
    if (bSkipToNext) {
      execute(STOP_EXEC);
      return;
    }
    int error=0;
    execute(PREPARE_EXEC);
    //LOAD THE CERTIFICATE FROM FILE
    if (certFileName!=null && certFileName.length()>0 || x509!=null){
      if(x509==null){
        try {
          byte[] cert=null;
          trace("Reading file "+certFileName+"...");
          cert=Util.readFile(certFileName);
          x509=new Certificate(cert);
        }
        catch (CapiException e) {
          // A read or parse failure aborts with the localized API message for the error code.
          trace("[doWork]Capi Error "+e.getErrorCode()+" reading cert from file "+certFileName+": "+e.getMessage());
          if (SaveOutput.isLogginActive()) e.printStackTrace();
          abort_operation=true;
          errorMsg=ApiMessages.getMsg(e.getErrorCode(),e.getMessage());
          execute(STOP_EXEC);
          return;
        } //try()
      }
    }
    else {
      abort_operation=true;
      errorMsg=FPMainFrame.dictionary.getString("ImportCDBCertWK.FileNotSpec.message");
      execute(STOP_EXEC);
      return;
    }
    execute(IMPORT_CERT);
    String importMessage=null;
    //if the certificate is a CA ask for confirm
    if(x509!=null){
      try{
          // canImport, add and store can all throw CapiException, handled below; a
          // CDB_UNKNOWN_TYPE code leads to asking the user for the type.
          certItem=FPMainFrame.cdb.canImport(x509.getEncoded().getBytes());
          if(checkCA){
            // prepareImportMsg returns null for types other than CA or unknown, so only those
            // certificates prompt.
            importMessage=prepareImportMsg(x509);
            if(importMessage!=null){
              // Any answer but Yes aborts without errorMsg, so no error dialog follows.
              if(Utils.showConfirmDialog(parentDialog,importMessage,FPMainFrame.dictionary.getString("SignList.ImportCert.title"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION){
                abort_operation=true;
                execute(STOP_EXEC);
                return;
              }
            }
          }
          FPMainFrame.cdb.add(certItem);
          FPMainFrame.cdb.store();
      } catch (CapiException e) {
          trace("[doWork] Error importing certificate: "+e.getMessage());
          // Errors in the database itself (see isCriticalError) trigger CertDBDialog.restoreCDB
          // before the error is handled.
          if(e!=null && isCriticalError(e.getErrorCode())) CertDBDialog.restoreCDB();
          if(e.getErrorCode()==CapiException.CDB_UNKNOWN_TYPE){
            try{
              // Rebuilds the entry directly from the encoded bytes instead of through canImport,
              // so the type and trust can be set by hand.
              certItem=new CertDBItem(null,x509.getEncoded().getBytes());
              switch(inputCertificatType()){
                // Cancel sets errorMsg, so stopWork shows an error dialog, unlike a refused
                // confirmation.
                case CANCEL_OPT: errorMsg=FPMainFrame.dictionary.getString("ImportCDBCertWK.CacelOperation.message");
                                 abort_operation=true;
                                 execute(STOP_EXEC);
                                 return;
                case CA_OPT:     trace("[doWork] setting TYPE CA");
                                 // 4 is the CA type that prepareImportMsg checks for; with 1
                                 // below, that method returns null and no confirmation is asked.
                                 certItem.setType(4);
                                 break;
                case EE_OPT:     trace("[doWork] setting End entity");
                                 certItem.setType(1);
                                 break;
                default:         break;
              } //switch()
              trace("[doWork] setting TRUST...");
              // The same trust value 2 is set for either chosen type.
              certItem.setTrust(2);
              // Unlike the first attempt, this confirmation is asked even when checkCA is false.
              importMessage=prepareImportMsg(certItem.getCertificate(),certItem.getType());
              if(importMessage!=null){
                if(Utils.showConfirmDialog(parentDialog,importMessage,FPMainFrame.dictionary.getString("SignList.ImportCert.title"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION){
                  abort_operation=true;
                  execute(STOP_EXEC);
                  return;
                }
              }
              trace("[doWork] retrying to add cert...");
              FPMainFrame.cdb.add(certItem);
              trace("[doWork] add cert ok");
              FPMainFrame.cdb.store();
              trace("[doWork] certDB saved");
            }catch(CertDBException exdb){
              if(exdb!=null && isCriticalError(exdb.getErrorCode())) CertDBDialog.restoreCDB();
              trace("[doWork] CertDBException "+exdb.getErrorCode()+" - "+exdb.getMessage());
              if (SaveOutput.isLogginActive()) exdb.printStackTrace();
              abort_operation=true;
              errorMsg=ApiMessages.getMsg(exdb.getErrorCode(),exdb.getMessage());
            } catch(CapiException ex){
              if(ex!=null && isCriticalError(ex.getErrorCode())) CertDBDialog.restoreCDB();
              trace("[doWork] CapiException "+ex.getErrorCode()+" - "+ex.getMessage());
              if (SaveOutput.isLogginActive()) ex.printStackTrace();
              abort_operation=true;
              errorMsg=ApiMessages.getMsg(ex.getErrorCode(),ex.getMessage());
            }catch(Exception ex1){
              trace("[doWork] Exception "+ex1.getMessage());
              if (SaveOutput.isLogginActive()) ex1.printStackTrace();
              abort_operation=true;
            }
            // Every outcome of the retry ends here; a successful retry leaves abort_operation
            // false.
            trace("[doWork] stop exec...");
            execute(STOP_EXEC);
            return;
          }
          else{
            // Any other error code aborts with the localized API message.
            if (SaveOutput.isLogginActive()) e.printStackTrace();
            abort_operation=true;
            errorMsg=ApiMessages.getMsg(e.getErrorCode(),e.getMessage());
            execute(STOP_EXEC);
            return;
          }
      } // try()

    } //if(cert....)
    // Reached after a successful first add, with abort_operation still false.
    execute(STOP_EXEC);
  }

/**
 * Derives the type by building a CertDBItem from the certificate's bytes; if that fails, a generic
 * message with the warning is returned, so the user is still asked.
 */
private String prepareImportMsg(Certificate cert){
  String message=null;
  try{
      CertDBItem item=new CertDBItem(null,cert.getEncoded().getBytes());
      message=prepareImportMsg(cert,item.getType());
  } catch (CapiException e) {
      trace("[prepareImportMsg] CAPI exception "+e.getErrorCode()+": "+e.getMessage());
      message=FPMainFrame.dictionary.getString("SignList.ImportCert.message")+"\n\n"+FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
  }
  return message;
}

/**
 * Returns a confirmation text with name, validity and SHA1 and MD5 fingerprints only for CA or
 * unknown types; for any other type it returns null, meaning no confirmation is needed.
 */
private String prepareImportMsg(Certificate cert,int itemType){
  String message=null;

  // The date pattern comes from the cert.date setting, falling back to the default given here.
  String dateFormat=FPMainFrame.cfg.getElement("cert.date","dd/MM/yyyy 'h.' HH.mm.ss");
  try{
    message=FPMainFrame.dictionary.getString("SignList.ImportCert.message")+"\n\n"+
              FPMainFrame.dictionary.getString("SignList.ImportCert.Name")+" "+cert.getName()+"\n"+
              FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityFrom")+" "+cert.getValidityNotBefore(dateFormat)+" "+
                FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityTo")+" "+cert.getValidityNotAfter(dateFormat)+"\n"+
              FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.SHA1")+" "+cert.getFingerprint("SHA1")+"\n"+
              FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.MD5")+" "+cert.getFingerprint("MD5");
    // type 4 = CA, type 0 = unknown
    if(itemType==4 || itemType==0){
      trace("[prepareImportMsg] Root or unknown certificate found: adding warning message");
      message+="\n\n"+FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
    }
    else{
     message=null;
    }
  }catch(CapiException e){
     trace("[prepareImportMsg] CAPI exception "+e.getErrorCode()+": "+e.getMessage());
     // If certificate details can't be read, falls back to the short message with warning instead
     // of null, so confirmation is still asked.
     message=FPMainFrame.dictionary.getString("SignList.ImportCert.message")+"\n\n"+FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
  }
  return message;
}

/**
 * True for CDB error codes about the database's internal state or file (format, missing, read,
 * write, altered); these make doWork call CertDBDialog.restoreCDB.
 */
private boolean isCriticalError(int ecode){
  switch(ecode){
    case CapiException.CDB_INTERNAL_ERR:
    case CapiException.CDB_FILE_FORMAT:
    case CapiException.CDB_FILE_NOT_FOUND:
    case CapiException.CDB_READ_ERROR:
    case CapiException.CDB_WRITE_ERROR:
    case CapiException.CDB_FILE_ALTERED: return true;
  } //switch()

  return false;
}

/**
 * Asks the user in a modal dialog with the buttons CA, End entity and Cancel which type to give
 * the certificate, and returns CA_OPT, EE_OPT or CANCEL_OPT.
 */
private int inputCertificatType(){
  Vector optVect=new Vector();
  String message=FPMainFrame.dictionary.getString("ImportCDBCertWK.selectCertType.message");

  Object[] optArray={FPMainFrame.dictionary.getString("ImportCDBCertWK.CA_opt.text"),FPMainFrame.dictionary.getString("ImportCDBCertWK.EE_opt.text"),FPMainFrame.dictionary.getString("ImportCDBCertWK.Cancel_opt.text")};

  trace("[inputCertificatType]msgbox ?");
  JOptionPane msgbox=new JOptionPane(message,
                                     JOptionPane.WARNING_MESSAGE,
                                     JOptionPane.DEFAULT_OPTION,
                                     null, /*no custom icon*/
                                     optArray, /*custom button names*/
                                     optArray[0]); /*CA option default*/
  trace("[inputCertificatType]msgbox createDialog ?");
  JDialog dialog = msgbox.createDialog(this.parentDialog,FPMainFrame.dictionary.getString("ImportCDBCertWK.selectTypeDialog.title"));
  trace("[inputCertificatType]dialog setdflclose ?");
  // The window's close control does nothing, so the choice is expected from a button.
  dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
  trace("[inputCertificatType]dialog.isVisible ?"+dialog.isVisible());
  trace("[inputCertificatType]dialog.isModal ?"+dialog.isModal());
  trace("[inputCertificatType]dialog.show ?");
  // show blocks here until the modal dialog is dismissed; after that, getValue holds the chosen
  // button label.
  dialog.show();
  trace("[inputCertificatType]msgbox.getValue ?");
  Object selectedValue = msgbox.getValue();
  trace("[inputCertificatType]msgbox.getValue "+selectedValue);
  // No value means no choice was made, which counts as cancel.
  if (selectedValue == null){
    return CANCEL_OPT;
  }
  else{
    trace("[inputCertificatType]msgbox.getValue loop "+selectedValue);
    // button order: CA, End entity, Cancel
    for(int i=0,max=optArray.length;i<max;i++){
       if(optArray[i].equals(selectedValue)){
         if(selectedValue.equals(optArray[2])) return CANCEL_OPT;
         else
           if(selectedValue.equals(optArray[0])) return CA_OPT;
           else
             if(selectedValue.equals(optArray[1])) return EE_OPT;
       } //if()
    }
  } //if()
  return CANCEL_OPT;
}

/**
 * On success, shows the optional information message, clears the error status and either hides or
 * re-enables the parent, then chains the next import when importNext is set; on abort, shows
 * errorMsg if any and re-enables the parent with the error status set.
 */
private void stopWork(){
  parentDialog.pauseProgressBar();
  parentDialog.resetProgressBar();
  if(!abort_operation){
    if (showOKmsg)
       JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                                  FPMainFrame.dictionary.getString("ImportCDBCertWK.Information.message"),
                                  FPMainFrame.dictionary.getString("ImportCDBCertWK.Information.title"),
                                  JOptionPane.INFORMATION_MESSAGE);
    parentDialog.setErrorStatus(false);
    if (closeParent)
      parentDialog.setVisible(false);
    else{
      parentDialog.resetOperation();
      parentDialog.setEnabled(true);
    }
    //Importa il certificato successivo nella lista
    if (importNext>0)
      ((LdapImportCertDialog)parentDialog).importCertificateInSequence(importNext);

  }
  else{
     // A null errorMsg here means a refusal, or an exception that set no message, so no dialog is
     // shown.
     if(errorMsg!=null)
       JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                                  FPMainFrame.dictionary.getString("ImportCDBCertWK.ImportError.message")+errorMsg,
                                  FPMainFrame.dictionary.getString("ImportCDBCertWK.ImportError.title"),
                                  JOptionPane.WARNING_MESSAGE);
     parentDialog.resetOperation();
     parentDialog.setEnabled(true);
     parentDialog.setErrorStatus(true);
  }
}

/**
 * Does the dialog work for the step in execType: the first two steps start the progress bar and
 * show the step's text, and STOP_EXEC finishes through stopWork.
 */
protected void swingFunctions(){
  switch(execType){
    case PREPARE_EXEC: trace("[swingFunctions]Executing PREPARE_EXEC...");
                       parentDialog.playProgressBar();
                       parentDialog.setOperation(FPMainFrame.dictionary.getString("ImportCDBCertWK.Operation.GetCert"));
                       trace("[swingFunctions]PREPARE_EXEC Done.");
                       break;
    case IMPORT_CERT: trace("[swingFunctions]Executing IMPORT_CERT...");
                      parentDialog.playProgressBar();
                      parentDialog.setOperation(FPMainFrame.dictionary.getString("ImportCDBCertWK.Operation.ImpCert"));
                      trace("[swingFunctions]IMPORT_CERT Done.");
                      break;
    case STOP_EXEC:   stopWork();
                      break;
  }
}

/**
 * Prefixes each trace line with the class tag before handing it to SaveOutput.
 */
private void trace(String msg){
  SaveOutput.println("[ImportCDBCertWK]"+msg);
}
}
