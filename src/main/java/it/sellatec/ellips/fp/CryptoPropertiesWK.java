/*
 * Runs a background sequence that reads the properties of one stored object, found by alias, and
 * hands them to a CryptoPropDialog. doWork drives the steps in order by passing each step constant
 * to execute, and swingFunctions does the dialog work for the step held in execType. Results pass
 * between the two through the finger, keyLength and credUsage fields, and failures through
 * abort_operation and errorMsg, which stopWork reads to decide whether to show a warning. Normal
 * completion, an empty alias and either caught exception all end with STOP_EXEC, which resets and
 * re-enables the dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import javax.swing.JOptionPane;

public class CryptoPropertiesWK extends FPWorker
 {
  CryptoPropDialog parentDialog;
  /**
   * Set on any handled failure so that stopWork shows errorMsg in a warning box; errorMsg holds
   * the localized or CAPI-derived text to show.
   */
  boolean abort_operation = false;
  private String errorMsg = null;


  // --- esecutore
  private final int PREPARE_EXEC      = 1;
  /**
   * Step codes passed to execute and matched against execType in swingFunctions; PREPARE_EXEC
   * above is the first of them.
   */
  private final int CHECK_DEVICE      = 2;
  private final int GET_INFO          = 3;
  private final int SHOW_RESULTS      = 4;
  private final int STOP_EXEC         = 5;

  /**
   * alias comes from the constructor; finger, keyLength and credUsage stay null unless doWork
   * fills them, and SHOW_RESULTS copies only the non-null ones into the dialog.
   */
  private String alias = null;
  private String finger = null;
  private String keyLength = null;
  private String credUsage = null;

  //Sequence of operations
  protected void doWork()
   {
    int error = 0;
    execute(PREPARE_EXEC);

    // A null or empty alias stops the sequence before any device access, with a localized message.
    if ((alias == null) || (alias.length() == 0))
     {
      abort_operation = true;
      errorMsg =  FPMainFrame.dictionary.getString("CryptoPropDialog.AliasNotSpec.message");
      execute(STOP_EXEC);
      return;
     }

    // checkDevice throws FPGeneralException when no login is available, so none of the reads below
    // run against a device that is not logged in.
    try
     {
      //fase 2 --- Check device
      checkDevice();

      //fase 3 --- GetInfo
      execute(GET_INFO);

      // 8 = oggetto di tipo chiave: nessun certificato da leggere
      if(FPMainFrame.cps.getObjectType(alias)!=8)
       {
        //fase 5 --- Ricavo l'oggetto memorizzato con quell'alias
        String certString=FPMainFrame.cps.getCertificate(alias);
        //fase 6 --- Costruisco l'oggetto
        Certificate cert = new Certificate(certString.getBytes());
        //fase 7 --- Ricavo l'impronta SHA1 del certificato
        finger=cert.getFingerprint("SHA1");
       }

      // 2 = oggetto di tipo certificato: nessuna chiave da leggere
      if(FPMainFrame.cps.getObjectType(alias)!=2)
       {
        //fase 8 --- Verifico la lunghezza della chiave
        keyLength=Integer.toString(FPMainFrame.cps.getKeyLength(alias))+" bit";
        //fase 9 --- Verifico l'uso della chiave
        switch(FPMainFrame.cps.getKeyUsage(alias))
         {
          // Key usage code 1 maps to the signing label and 3 to the any-use label; any other code
          // leaves credUsage null, so the dialog's key-usage field is left unchanged.
          case 1:
           credUsage=FPMainFrame.dictionary.getString("CryptoPropDialog.Keyusage.sign");
           break;
          case 3:
           credUsage=FPMainFrame.dictionary.getString("CryptoPropDialog.Keyusage.any");
           break;
          default:
           credUsage=null;
           break;
         }//switch
       }//if
      execute(SHOW_RESULTS);


     }
    catch (FPGeneralException e)
     {
      // Device errors from checkDevice already carry a readable message, which becomes the warning
      // text as it is.
      trace("[doWork] Error accessing device: "+e.getMessage());
      if (SaveOutput.isLogginActive()) e.printStackTrace();
      abort_operation = true;
      errorMsg = e.getMessage();
      execute(STOP_EXEC);
      return;
      }
    catch (CapiException e)
     {
      trace("[doWork] Error importing certificate: "+e.getMessage());
      if (SaveOutput.isLogginActive()) e.printStackTrace();
      abort_operation = true;
      // CAPI errors get their warning text from ApiMessages by error code, with the exception
      // message passed along to getMsg.
      errorMsg = ApiMessages.getMsg(e.getErrorCode(),e.getMessage());
      execute(STOP_EXEC);
      return;
     }

    execute(STOP_EXEC);

  }//doWork

  private void stopWork()
   {
    // The bar is paused before any warning box and then cleared along with the operation text; the
    // dialog disabled in PREPARE_EXEC is enabled again here.
    parentDialog.pauseProgressBar();

    if(abort_operation)
     {
      JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                                    errorMsg,
                                    FPMainFrame.dictionary.getString("CryptoPropDialog.Error.title"),
                                    JOptionPane.WARNING_MESSAGE);
     }

    parentDialog.resetProgressBar();
    parentDialog.resetOperation();

    parentDialog.setEnabled(true);
    parentDialog.setVisible(true);
   }

  protected void swingFunctions()
   {
    switch(this.execType)
    {
     case PREPARE_EXEC:
      trace("[swingFunctions]Executing PREPARE_EXEC...");
      try
       {
        // If the dialog has not appeared yet, waits before driving it; an interruption only ends
        // the wait early.
        if(!parentDialog.isVisible())sleep(1000);
       }catch(InterruptedException ie){}
      parentDialog.playProgressBar();
      parentDialog.setOperation(FPMainFrame.dictionary.getString("CryptoPropDialog.Operation.GetInfo"));
      // Stays disabled until stopWork re-enables it, so the user cannot act on the dialog during
      // the reads.
      parentDialog.setEnabled(false);
      trace("[swingFunctions]PREPARE_EXEC Done.");
      break;
     case GET_INFO:
      trace("[swingFunctions]Executing GET_INFO...");
      parentDialog.playProgressBar();
      parentDialog.setOperation(FPMainFrame.dictionary.getString("CryptoPropDialog.Operation.GetInfo"));
      trace("[swingFunctions]GET_INFO Done.");
      break;
     case SHOW_RESULTS:
      trace("[swingFunctions]Executing SHOW_RESULTS...");
      if(finger !=null)parentDialog.setFinger(finger);
      if(keyLength !=null)parentDialog.setKeyLength(keyLength);
      if(credUsage !=null)parentDialog.setKeyUsage(credUsage);
      trace("[swingFunctions]SHOW_RESULTS Done.");
      break;
     case STOP_EXEC:
      stopWork();
      break;
     case CHECK_DEVICE:
      {
       parentDialog.setOperation(FPMainFrame.dictionary.getString("CryptoPropDialog.Operation.LookingForToken"));
       // The progress bar is paused while the TokenLogin dialog is shown and resumed once
       // setVisible returns.
       parentDialog.pauseProgressBar();
       trace("[checkDevice]:Launching logging dialog...");
       TokenLogin tkLoginDialog = new TokenLogin(FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"), true, false);
       tkLoginDialog.setLocation(20, 20);
       tkLoginDialog.setVisible(true);
       parentDialog.playProgressBar();
       break;
      }
    }
   }

  private void checkDevice() throws FPGeneralException
   {
    try
     {
      // Returns at once when already logged in; otherwise asks for a login through CHECK_DEVICE
      // and checks again, failing with code -3 if still not logged in. Any CapiException is
      // rethrown as FPGeneralException with code -2.
      if(FPMainFrame.cps.isLogged())
       {
        return;
       }

      execute(CHECK_DEVICE);

      if (FPMainFrame.cps.isLogged())
       {
        return;
       }

      throw new FPGeneralException(FPMainFrame.dictionary.getString("ImportCertDialog.Device.invalid"), -3);

     }
    catch (CapiException ex)
     {
      trace("[checkDevice]: Capi Exception "+ex.getErrorCode() + ": "+ ex.getMessage());
      throw new FPGeneralException(ex.getMessage(), -2);
     }
   }//checkDevice

  public CryptoPropertiesWK(CryptoPropDialog parentDialog, String alias)
   {
    this.parentDialog = parentDialog;
    this.alias = alias;
   }

  private void trace(String msg)
   {
    SaveOutput.println("[CryptoPropertiesWK]" + msg);
   }


}
