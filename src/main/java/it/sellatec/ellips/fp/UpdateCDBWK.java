/*
 * Downloads a PKCS#7 certificate bundle from the configured HTTPS repository, parses it and adds
 * each acceptable certificate to the certificate database, storing the database after every
 * addition. doWork runs the work and reports progress by calling execute with PREPARE_EXEC,
 * IMPORT_CERT, REQUEST_PROXY_CRED or STOP_EXEC, which swingFunctions handles on the parent dialog.
 * doWork and the dialog code share state through fields: certItem is written before IMPORT_CERT so
 * the status line can show its name, and errorMsg, certsToImp, importedCerts and nothingtodo are
 * read by stopWork to choose the final message. STOP_EXEC is always the last step; it shows the
 * result, deletes the downloaded temp file and hides the dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.utils.ProxyCredDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Worker thread to update CDB
 */
public class UpdateCDBWK extends FPWorker {

  /**
   * Dialog that owns the message boxes and status line; stopWork hides it at the end.
   */
  UpdateCDBDialog parentDialog;

  private boolean abort_operation = false;

  /**
   * Stays null on success; doWork sets it on any fatal failure, and stopWork then shows it as a
   * warning whatever silent says.
   */
  private String errorMsg = null;

  /**
   * Codes passed to execute and matched in swingFunctions.
   */
  private final int PREPARE_EXEC = 1;

  private final int IMPORT_CERT = 2;

  private final int STOP_EXEC = 3;

  private final int REQUEST_PROXY_CRED = 4;

  private String certFileName = null;

  private boolean closeParent;

  /**
   * Suppresses only the success and nothing-to-import messages; errors are still shown.
   */
  private boolean silent = false;

  /**
   * Values returned by inputCertificatType.
   */
  private final int CANCEL_OPT = 0;

  private final int CA_OPT = 1;

  private final int EE_OPT = 2;

  private Certificate x509 = null;

  /**
   * Item being imported; swingFunctions reads its name for IMPORT_CERT, so it must be set before
   * that call.
   */
  private CertDBItem certItem = null;

  private boolean checkCA = false;
  
  private HttpsClient hc = null;
  
  /**
   * Starts as an empty array so stopWork can read its length even when download or parsing fails.
   */
  private Certificate[] certsToImp = new Certificate[0];
  
  /**
   * Counts only certificates actually added to the database, not those found or skipped.
   */
  private int importedCerts = 0;
  
  /**
   * Becomes false once any certificate gets an item to import; stopWork uses it to choose between
   * the summary and the no-certificates warning.
   */
  private boolean nothingtodo = true;
  
  /**
   * Perform a get certificate books command
   *
   * @return the result of the get command
   */
  protected byte[] manageGet(HttpsClient hc, String addr, String getDataFilePathname) throws CapiException {
    // Retries the download until it succeeds; only an HTTP 407 leads to another attempt, every
    // other error leaves the loop.
    while (true) {
      try {
        // Sets the expected content type to the empty string before every attempt, replacing the
        // value set in doWork.
        hc.setGetContentCheck("");
        return hc.doGet(addr, getDataFilePathname);
      }
      catch (CapiException e) {
        // invalid proxy credentials: ask the user for new ones and retry
        if (e.getErrorCode() == CapiException.HTTP_407) {
          trace("[communicate] Exception: Invalid proxy credentials");
          // Opens the proxy credential dialog; the credentials are then read back from the
          // configuration and applied to the client for the next attempt.
          execute(REQUEST_PROXY_CRED);
          if (canceled_by_user)
            throw new CapiException("Operazione interrotta", 1005);
          trace("[communicate] setProxyCredentials .... ");
          String proxyuser = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER);
          String proxypwd = SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD, true);
          String proxydomain = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USERDOMAIN, null);
          hc.setProxyCredentials(proxyuser, proxypwd, proxydomain);
        }
        else {
          // Any error other than 407 goes to doWork's outer handler.
          throw e;
        }
      }
    }
  }
  
  // Performs the work
  protected void doWork() {
    int error = 0;
    // Shows the connecting status before any network work.
    execute(PREPARE_EXEC);

      try {
          HttpsClient.setDebug(true);
    	  // Port defaults to 443 when not configured; server certificates are checked through an
    	  // adapter bound to the parent dialog.
    	  hc = new HttpsClient(FPMainFrame.cdb,
    			  FPMainFrame.cfg.getIntElement(FPConfigFile.CDB_SERVER_PORT, 443),
    			  new HttpsTrustManagerAdapter(parentDialog));
          // Applies the proxy configuration before the first request.
          ShowDBCertWK.proxySettings(hc);
          hc.setGetContentCheck("application/x-pkcs7-certificates");
          String repository = FPMainFrame.cfg.getElement(FPConfigFile.CDB_SERVER_ADDR,
    		  "https://updates.example/Repository/fp3/certDBupd.p7b");
          // A malformed address throws here and is reported by the generic handler below.
          URL reposURL = new URL(repository);
          // Refuses any scheme other than https, reporting the address and stopping without
          // downloading.
          if (!reposURL.getProtocol().equalsIgnoreCase("https")) {
    		  trace("[doWork] Repository URL not HTTPS: " + repository);
    		  errorMsg = FPMainFrame.dictionary.getString("ImportCDBCertWK.ImportError.RepositoryNotHttps")
    	                  + " " + repository;
    		  execute(STOP_EXEC);
    		  return;
    	  }
    	  // Saves the download as updateCDB.p7m under the temp directory, the same path stopWork
    	  // later deletes.
    	  byte[] response = manageGet(hc, FPMainFrame.cfg.getElement(FPConfigFile.CDB_SERVER_ADDR,
            	  "https://updates.example/Repository/fp3/certDBupd.p7b"), FPMainFrame.cfg.getPathname("temp.dir",
                  System.getProperty("user.home")) + "updateCDB.p7m");
    	  // parse the response
    	  ByteArrayInputStream bi = new ByteArrayInputStream(response);
    	  try {
    		  // A bundle that cannot be parsed stops the whole update with the parser's message.
    		  this.certsToImp = Certificate.parseP7C(bi);
    	  }
    	  catch (CapiException e) {
    		  trace("[doWork] Error " + e.getErrorCode() + " parsing envelope: " + e.getMessage());
    		  errorMsg = FPMainFrame.dictionary.getString("ImportCDBCertWK.ImportError.FileNotParsable")
    				  + ":\n" + ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
    		  execute(STOP_EXEC);
    		  return;
    	  }
    	  // try to import the certificates
    	  for (int i = 0; i < certsToImp.length; i++) {
            try {
              try {
    		     // canImport builds the database item; an unknown-type error is handled by
    		     // building the item directly with type 4 and trust 2, any other error skips the
    		     // certificate uncounted.
    		     certItem = FPMainFrame.cdb.canImport(certsToImp[i].getEncoded().getBytes());
              }
              catch (CapiException e) {
                if (e.getErrorCode() == CapiException.CDB_UNKNOWN_TYPE) {
                  certItem = new CertDBItem(null, certsToImp[i].getEncoded().getBytes());
                  certItem.setType(4);
                  certItem.setTrust(2);
                }
                else {
                  trace("Error " + e.getErrorCode() + " on certificate " + i + ": " + e.getMessage());
                  continue;
                }
              }
              nothingtodo = false;
    		  // Updates the status line with the name of the item just set.
    		  execute(IMPORT_CERT);
              // A null message means the certificate type is not accepted; an empty or descriptive
              // message means import it.
              String importMessage = prepareImportMsg(certsToImp[i]);
    		  if (importMessage != null) {
                  if (importMessage.length() > 0) {
                  }
                  // Clears the item's CDP before adding it.
                  certItem.setCDP("");
                  FPMainFrame.cdb.add(certItem);
                  importedCerts++;
    		      // Stores after each addition, so every imported certificate is persisted even if
    		      // a later one fails.
    		      FPMainFrame.cdb.store();
              }
              else
            	  trace("Skipping cert " + i + ": " + certItem.getName());
    	    }
    	    catch (CapiException e) {
    		  // Errors while adding or storing only skip this certificate; errors that may corrupt
    		  // the database also trigger a restore.
    		  trace("[doWork] Error importing certificate: " + e.getMessage());
    		  // if the store is not in a consistent state restore an old version of it!
    		  if (isCriticalError(e.getErrorCode()))
    			  CertDBDialog.restoreCDB();
              if (SaveOutput.isLogginActive()) e.printStackTrace();
              trace("Capi Exception " + e.getErrorCode() + " importing cert " + i + ": " + e.getMessage());
            }	
          }
        }
        catch (CapiException e) {
          // Download and setup errors land here; errorMsg is set and execution falls through to
          // the final STOP_EXEC.
          trace("CAPI Exception " + e.getErrorCode() + " during CDB update: " + e.getMessage());
          errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
        }
        catch (Exception e) {
          trace("Exception during CDB update: " + e.getMessage());
          errorMsg = "Exception during CDB update: " + e.getMessage();
        }	
        execute(STOP_EXEC);
	}
	
  /* Method to inspect a certificate and prepare a proper message before trying to import it.
  * return values:
  *    null: do not import
  *    "": import
  *    <msg>: import, message describing the certificate
  */
private String prepareImportMsg(Certificate x509) {
	// Computes the certificate type from a new CertDBItem built from the encoded certificate, then
	// delegates to the two-argument version.
	String impormMsg = null;
	try {
        CertDBItem cdbItem = new CertDBItem(null, x509.getEncoded().getBytes());
        impormMsg = prepareImportMsg(x509, cdbItem.getType());
	}
	catch (CapiException e) {
        trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());
		impormMsg += "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
	}
    return impormMsg;
  }

  /** Method to prepare a proper message before trying to import a certificate
  *    @param  x509  The certificate from which we got the info
  *    @param  certType  The certificate type, already calculated from the certificate
  *    @return  the import message
  */
private String prepareImportMsg(Certificate x509, int certType) {
    String importMsg = null;
    // Display format for validity dates, configurable through cert.date.
    String dateFormat = FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss");

    try {
    	// Builds the full description: name, validity range, and SHA1 and MD5 fingerprints.
    	importMsg = FPMainFrame.dictionary.getString("SignList.ImportCert.message") + "\n\n"
    		+ FPMainFrame.dictionary.getString("SignList.ImportCert.Name") + " " + x509.getName() + "\n"
    		+ FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityFrom") + " "
    		+ x509.getValidityNotBefore(dateFormat) + " "
    		+ FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityTo") + " "
    		+ x509.getValidityNotAfter(dateFormat) + "\n"
    		+ FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.SHA1") + " "
    		+ x509.getFingerprint("SHA1") + "\n" 
    		+ FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.MD5") + " "
    		+ x509.getFingerprint("MD5");
    	// Types 0 and 4 keep the description plus a warning, type 2 gives the empty string, and
    	// every other type gives null, so doWork skips it; for example type 3 yields null.
    	switch (certType) {
    	case 0:
    	case 4:
    		trace("[prepareImportMsg] Root or unknown certificate found: adding warning message");
    		importMsg += "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
    		break;
    	case 2:
    		importMsg = "";
    	    break;
    	default:
    	   importMsg = null;
    	}
    }
    catch (CapiException e) {
        // Any failure while describing the certificate yields null, so it is not imported.
        trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());
        importMsg = null;
    }
    return importMsg;
 }

/** Check if the error could leave CDB in an inconsistent state
* Return values:
*    true: if it has to be restored using restoreDB()
*    false: otherwise
*/
private boolean isCriticalError(int errorCode) {
	// Returns true only for the six listed database error codes; doWork restores the database for
	// these.
	boolean is = false;
	switch (errorCode) {
	case CapiException.CDB_INTERNAL_ERR:
	case CapiException.CDB_FILE_FORMAT:
	case CapiException.CDB_FILE_NOT_FOUND:
	case CapiException.CDB_READ_ERROR:
	case CapiException.CDB_WRITE_ERROR:
	case CapiException.CDB_FILE_ALTERED:
		is = true;
	}
	return is;
}

/**
 * Asks the user to classify a certificate as CA or end entity, returning CA_OPT, EE_OPT or
 * CANCEL_OPT.
 */
private int inputCertificatType(){
    Vector param = new Vector();
    String ask = FPMainFrame.dictionary.getString("ImportCDBCertWK.selectCertType.message");
    Object [] possibleValues = new Object[3];
    possibleValues[0] = FPMainFrame.dictionary.getString("ImportCDBCertWK.CA_opt.text");
    possibleValues[1] = FPMainFrame.dictionary.getString("ImportCDBCertWK.EE_opt.text");
    possibleValues[2] = FPMainFrame.dictionary.getString("ImportCDBCertWK.Cancel_opt.text");
    trace("[inputCertificatType]msgbox ?");	
    // Option type -1 with custom options shows exactly the three given buttons, the CA option
    // preselected.
    JOptionPane msgbox = new JOptionPane(ask, JOptionPane.WARNING_MESSAGE, -1, null, possibleValues, possibleValues[0]);
    trace("[inputCertificatType]msgbox createDialog ?");	
    JDialog dialog = msgbox.createDialog(parentDialog, FPMainFrame.dictionary.getString("ImportCDBCertWK.selectTypeDialog.title"));
    trace("[inputCertificatType]dialog setdflclose ?");	
    // The window close button does nothing, so the user must pick a button.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    trace("[inputCertificatType]dialog.isVisible ?" + dialog.isVisible());
    trace("[inputCertificatType]dialog.isModal ?" + dialog.isModal());
    trace("[inputCertificatType]dialog.show ?");	
    // The dialog from createDialog is modal, so this blocks until a choice is made.
    dialog.show();
    trace("[inputCertificatType]msgbox.getValue ?");	
    Object certTypeSSel = msgbox.getValue();
    trace("[inputCertificatType]msgbox.getValue " + certTypeSSel);
    // A null value is treated as cancel.
    if (certTypeSSel == null)
    	return CANCEL_OPT;
    trace("[inputCertificatType]msgbox.getValue loop " + certTypeSSel);
    // Maps the chosen label back to its code; a value matching no option also yields CANCEL_OPT.
    for (int i = 0, l = possibleValues.length; i<l; i++) {
    	if (possibleValues[i].equals(certTypeSSel)) {
    		if( certTypeSSel.equals(possibleValues[2])){
    			return CANCEL_OPT;
    		}
    		if( certTypeSSel.equals(possibleValues[0])){
    			return CA_OPT;
    		}
    		if( certTypeSSel.equals(possibleValues[1])){
    			return EE_OPT;
    		}
    	}
    }
    return CANCEL_OPT;
}

  // Stops the work
  private void stopWork() {
	    // Shows one message: the error if any, otherwise, unless silent, a summary with found and
	    // imported counts (for example 5 found, 3 imported) or a warning that nothing was
	    // importable.
	    if (errorMsg != null) 
	        JOptionPane.showMessageDialog(parentDialog,
	                                      FPMainFrame.dictionary.getString("ImportCDBCertWK.ImportError.message") + errorMsg,
	                                      FPMainFrame.dictionary.getString("ImportCDBCertWK.ImportError.title"),
	                                      JOptionPane.WARNING_MESSAGE);
	    else if (!silent) {
	        if (!nothingtodo) {
	        	JOptionPane.showMessageDialog(parentDialog,
	        		FPMainFrame.dictionary.getString("UpdateCDBWK.ImportOk.message")
		    	    + "\n" + FPMainFrame.dictionary.getString("UpdateCDBWK.ImportOk.CertsFoundLabel") + certsToImp.length 
		    	    + "\n" + FPMainFrame.dictionary.getString("UpdateCDBWK.ImportOk.CertsImportedLabel") + importedCerts,
	        		FPMainFrame.dictionary.getString("UpdateCDBWK.ImportOk.title"),
	        		JOptionPane.INFORMATION_MESSAGE);
	        }
	        else {
	        	JOptionPane.showMessageDialog(parentDialog,
	    	        	FPMainFrame.dictionary.getString("UpdateCDBWK.NoCertToImp.message"),
	    	        	FPMainFrame.dictionary.getString("UpdateCDBWK.ImportOk.title"),
	    	        	JOptionPane.WARNING_MESSAGE);
	        }
	    }
	    // Removes the downloaded bundle; if deletion fails now it is scheduled for JVM exit.
	    File temp = new File(FPMainFrame.cfg.getPathname("temp.dir", System.getProperty("user.home")) 
	    		+ "updateCDB.p7m");
	    if (!temp.delete())
	      temp.deleteOnExit();

	    parentDialog.setVisible(false);
  }

  
  
  /**
   * Manage intermediate states
   */
  protected void swingFunctions() {
    // Runs the dialog-side step for the code doWork passed to execute.
    switch (execType) {

      case PREPARE_EXEC: trace("[swingFunctions]Executing PREPARE_EXEC...");
                      parentDialog.setOperation(FPMainFrame.dictionary.getString("UpdateCDBDialog.jLabelImportStatus.connecting"), null);
                      trace("[swingFunctions]PREPARE_EXEC Done.");
                      break;

      case IMPORT_CERT: trace("[swingFunctions]Executing IMPORT_CERT...");
                      parentDialog.setOperation(FPMainFrame.dictionary.getString("UpdateCDBDialog.jLabelImportStatus.importing"), certItem.getName());
                      break;

      // Ends the update through stopWork.
      case STOP_EXEC: stopWork();
                      return;

      // The credential dialog is owned by the parent dialog's own parent and receives this worker.
      case REQUEST_PROXY_CRED: ProxyCredDialog proxyCred = new ProxyCredDialog(parentDialog.parent, this);
                               proxyCred.setVisible(true);
                               trace("[swingFunctions]Executing REQUEST_PROXY_CRED...");
                               break;
    }
  }

  /**
   * Construct a CDB update worker
   *
   * @param  parentDialog  the parent dialog
   * @param  silent  if true, no result message is shown when the update succeeds
   */
  public UpdateCDBWK(UpdateCDBDialog parentDialog, boolean silent) {
    // Only stores the arguments; the work starts when the worker runs doWork.
    this.parentDialog = parentDialog;
    this.silent = silent;
  }

  private void trace(String msg) {
	  SaveOutput.println("[UpdateCDBWK]" + msg);
  }

}
