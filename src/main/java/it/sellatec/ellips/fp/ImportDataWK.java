/*
 * Imports a file the user picks onto the token reached through FPMainFrame.cps. The file is stored
 * either as a raw data object (objType 1), as a certificate, or as a password-protected p12/pfx
 * credential. doWork runs the sequence and hands each dialog step to execute with one of the step
 * constants, and swingFunctions switches on execType over the same constants. Those steps browse
 * for the file, ask for the label, show the token login and ask about alias clashes, credential
 * type and key usage. The prompts report back through shared fields (aliasMode, credMode, alias,
 * abort_operation, errorMsg), which doWork reads right after each execute call. Each normal exit
 * from doWork passes through STOP_EXEC, whose stopWork shows the error or success message and
 * hides the dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import java.io.File;
import java.security.PublicKey;

import javax.swing.JOptionPane;

public class ImportDataWK extends FPWorker {
    //Fields
    ImportDialog       parentDialog;
    /**
     * Set when a prompt is cancelled or a step fails; doWork checks it right after MANAGE_ALIAS,
     * MANAGE_CRED_TYPE and MANAGE_KEY_TYPE to stop before writing to the token.
     */
    boolean            abort_operation = false;
    /**
     * When non-null at STOP_EXEC, stopWork shows it after the localized error prefix instead of
     * the success message; it is mostly filled through ApiMessages from a CapiException code.
     */
    private String     errorMsg        = null;
    /** Alias under which credentials will be stored */
    private String     alias;
	/** Type of Data being imported */
	private int        objType;
	/** True to ask for password */
	boolean            askPwd          = false;
	                
	                /**
     * Asks the user for the file to import
     */
    private final int PREPARE_EXEC   = 1;

    /**
     * Asks the user for the label
     */
    private final int GET_NAME       = 2;

    /**
     * Sends data to smartcard
     */
    private final int SAVE_DATA      = 3;

    /**
     * Terminates the work this Worker action
     */
    private final int STOP_EXEC      = 4;

	/** Checks availability on device */
	private final int CHECK_DEVICE  = 5;
	                
	                /**
		 * Handles an existing alias
		 */
		private final int MANAGE_ALIAS  = 6;
	                
	                /**
		 * Handles Credential type
		 */
		private final int MANAGE_CRED_TYPE = 7;
	                
	                /**
		 * Handles Key type
		 */
		private final int MANAGE_KEY_TYPE = 8;
	                
	                /**
		 * Alias mode
		 */
		private int       aliasMode;
	                
	                /**
		 * CRED Mode
		 */
		private int       credMode;

		/**
		 * Alias of the key pair matching the certificate, if any
		 */
		private String    foundAliasKey = null;

	/**Handles the work this Worker action must do
     */
    protected void doWork() {
    	int error = 0;
    	byte[] cert=null;
		PublicKey certPk=null;

        // PREPARE_EXEC lets the user browse for the file. A null filename afterwards means the
        // chooser was cancelled, and with errorMsg still null stopWork just hides the dialog.
        this.execute(PREPARE_EXEC);

		String fileName = parentDialog.getFilename();
		if (fileName == null) {
			//The user has stopped the process
			this.execute(STOP_EXEC);
			return;
		}
		trace("File name: " + fileName);
		
		//Checks if the device is still there, else issues error
		try {
			// The token must be logged in before any listObjects or write call below; checkDevice
			// may open the login dialog and throws if the session is still unavailable afterwards.
			checkDevice();
		} catch (FPGeneralException ex) {
			trace("[doWork] Error accessing device: " + ex.getMessage());
			if (SaveOutput.isLogginActive())
				ex.printStackTrace();
			this.abort_operation = true;
			this.errorMsg = ex.getMessage();
			this.execute(STOP_EXEC);
			return;
		}                
		                
        if(objType==1){
        	File f= new File(fileName);
        	// The configured limit is in kilobytes, hence the multiplication by 1024: with a limit
        	// of 64, a file of 65536 bytes passes and one of 65537 bytes is refused with the
        	// too-long message.
        	if(f.length()>(FPMainFrame.cfg.getIntElement(FPConfigFile.TOKEN_DATAMAXSIZE, FPConfigFile.TOKEN_DEF_DATAMAXSIZE)*1024)){
            	errorMsg = FPMainFrame.dictionary.getString("ImportDataDialog.FileTooLong.message");
        		execute(this.STOP_EXEC);
            	return;
        	}
        }
		else{
			// Extensions are compared upper-cased, so "id.PFX" and "id.pfx" both match. A p12 or
			// pfx file is treated as a credential and only sets askPwd here, while any other name
			// is read and checked as a certificate.
			if(!fileName.toUpperCase().endsWith("."+FPMainFrame.cfg.getElement("p12.extension", "p12").toUpperCase()) &&
					!fileName.toUpperCase().endsWith("."+FPMainFrame.cfg.getElement("pfx.extension", "pfx").toUpperCase())){
				try {
					trace("Reading certificate " + fileName + "...");
					cert = Util.readFile(fileName);
				} catch (CapiException ex) {
					trace("[doWork]Capi Error " + ex.getErrorCode() +
							" reading cert from file " + fileName + ": " +
							ex.getMessage());
					if (SaveOutput.isLogginActive())
						ex.printStackTrace();
					this.abort_operation = true;
					this.errorMsg =
							ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage());
					this.execute(STOP_EXEC);
					return;
				}

				try {
					Certificate crt =  new Certificate(cert);
					// The return value is not used; only a CapiException thrown by parsing or by
					// this check stops the import, with the mapped message.
					crt.isValid();
					certPk = crt.getInternalCert().getPublicKey();
				} catch (CapiException ex) {
					trace("[doWork]Capi Error " + ex.getErrorCode() +
							" Certificate is not valid: " +
							ex.getMessage());
					if (SaveOutput.isLogginActive())
						ex.printStackTrace();
					this.abort_operation = true;
					this.errorMsg =
							ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage());
					this.execute(STOP_EXEC);
					return;
				}

				try {
					//Looking for a key pair..
					String[] aliasList = null;
					// First pass: looks for a stored key pair whose public key equals the
					// certificate's, so the certificate can later be installed against it; the
					// first match wins and its alias becomes foundAliasKey.
					aliasList = FPMainFrame.cps.listObjects(null,(byte) 8);
					trace("Looking for a key pair...");
					for (int i = 0; i < aliasList.length; i++) {
						PublicKey pk =  FPMainFrame.cps.getPublicKey(aliasList[i]);
						if(pk.equals(certPk)){
							trace("Found corresponding key pair to certificate. Alias is: " + aliasList[i]);
							foundAliasKey = aliasList[i];
							break;
						}
					}

					//Looking if it is already installed..
					aliasList = FPMainFrame.cps.listObjects(null,(byte) 6);
					// Second pass: each stored certificate is parsed and compared by public key,
					// so the same certificate under a different label is still refused, and the
					// message names the alias that holds it.
					trace("Checking if it is already installed...");
					for (int i = 0; i < aliasList.length; i++) {
						String cs = FPMainFrame.cps.getCertificate(aliasList[i]);
						Certificate c = new Certificate(cs.getBytes());
						PublicKey pk = c.getInternalCert().getPublicKey();
						if(pk.equals(certPk)){
							trace("[doWork]Certificate is already installed on token: ");
							this.abort_operation = true;
							this.errorMsg = FPMainFrame.dictionary.getString("Import.already.present.cert")+" "+aliasList[i];
							this.execute(STOP_EXEC);
							return;
						}
					}                                                                                                                
				} catch (CapiException ex) {
					trace("[doWork]Capi Error " + ex.getErrorCode() +
							" looking for corresponding keys on token: " +
							ex.getMessage());
					if (SaveOutput.isLogginActive())
						ex.printStackTrace();
					this.abort_operation = true;
					this.errorMsg =
							ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage());
					this.execute(STOP_EXEC);
					return;

				}                                          
			}
			else
				askPwd=true;
		}

        // GET_NAME passes foundAliasKey, objType and askPwd to requestLabel, so the label prompt
        // can reflect a matched key pair and also ask for the credential password.
        this.execute(this.GET_NAME);
        
        // A null label means the prompt was cancelled; since errorMsg is null, stopWork only hides
        // the dialog.
        if (parentDialog.getLabel() == null) {
            //The user has stopped the process
            this.execute(STOP_EXEC);
            return;
        }
                       
        // For credentials a null password counts as cancellation, but unlike the label case an
        // abort message is set, so stopWork reports it.
        if(askPwd && parentDialog.pwd==null){
            errorMsg = FPMainFrame.dictionary.getString("ImportCredDialog.OperationAborted.message");
        	//The user has stopped the process
            this.execute(STOP_EXEC);
            return;
        }

		// A label made only of blanks is refused; otherwise the trimmed label becomes the alias
		// used by the certificate and credential branches.
		if (parentDialog.getLabel().trim().length() == 0) {
			errorMsg = FPMainFrame.dictionary.getString("ImportDataDialog.ImportError.NoAlias");
			execute(this.STOP_EXEC);
			return;
		}

        alias = parentDialog.getLabel().trim();
        
        this.execute(this.SAVE_DATA);
            
        if(objType==1){                
            try{
            	// The file is read again from disk here; the size check above only looked at
            	// File.length. Both success and failure end with STOP_EXEC.
            	FPMainFrame.cps.setData(parentDialog.getLabel(),Util.readFile(fileName),1);    // importa dato nella carta
            	this.execute(this.STOP_EXEC);
            	return;
            }catch (CapiException ex) {
				trace("CAPI Exception " + ex.getErrorCode() +
						" importing data on token: " + ex.getMessage());
				errorMsg =
						ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage());
				this.execute(this.STOP_EXEC);
				return;
            }
        }
		else{
			//It's a certificate/credential to be imported in the smartcard
			if(!askPwd){
				// A matched key pair takes precedence: the certificate is attached to that pair's
				// alias, and the label typed by the user is not used for this write.
				if(foundAliasKey!=null){
					//put certificate with private key 
					trace("[doWork] installing certificate ...");
					try {
						try {
							FPMainFrame.cps.installCertificate(foundAliasKey,cert,true);
						} catch (CapiException ex) {
							trace("[doWork] Error " + ex.getErrorCode() + " installing certificate: " + ex.getMessage());
							// Only TK_WRONG_KEY_USAGE leads to a retry; any other code is rethrown
							// to the outer catch. The retry with false as the last argument runs
							// only if MANAGE_KEY_TYPE did not set abort_operation.
							if(ex.getErrorCode() != CapiException.TK_WRONG_KEY_USAGE) throw ex;
							//Asks the user before retrying with the last flag cleared
							execute(this.MANAGE_KEY_TYPE);
							if (abort_operation) {
								execute(this.STOP_EXEC);
								return;
							}						 	
							FPMainFrame.cps.installCertificate(foundAliasKey,cert,false);
						}
					} catch (CapiException ex) {
						trace("[doWork] Error installing certificate: " + ex.getMessage());
						if (SaveOutput.isLogginActive())
							ex.printStackTrace();
						this.abort_operation = true;
						this.errorMsg =
								ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage());
						this.execute(STOP_EXEC);
						return;
					}
				}
				else{
					try {
						trace("[doWork] importing a certificate...");
		
						// Retrive alias on crypto store if it is present
						String[] aliasList = null;
		
						trace("Retrieving alias list");
						aliasList = FPMainFrame.cps.listObjects(null, (byte) -1);
		
						trace("Looking for duplicate alias...");
						for (int i = 0; i < aliasList.length; i++) {
							// Exact, case-sensitive comparison with every stored alias. On a clash
							// MANAGE_ALIAS sets aliasMode: choices 1 and 2 keep the alias and end
							// the scan, while choice 3 sets aliasMode 0 and takes a new alias from
							// FPAliasMode.
							if (alias.compareTo(aliasList[i]) == 0) {
								//Duplicate alias. Asks what u must do..
								execute(this.MANAGE_ALIAS);
								if (abort_operation) {
									execute(this.STOP_EXEC);
									return;
								}
								// Setting i to -1 makes the loop's i++ restart at 0, so the new
								// alias is checked against the whole list; a clash at index 4
								// whose replacement matches index 1 is still caught and prompts
								// again.
								if (aliasMode == 0)
									// re-iterates all alias names to verify if there are new ones
									i = -1;
								else
									break;
							}
						}
		
						// aliasMode is 0 unless the user picked choice 1 or 2 on a clash, since
						// the field starts at 0 and only MANAGE_ALIAS changes it.
						FPMainFrame.cps.setCertificate(alias,cert,aliasMode);
					
					} catch (CapiException ex) {
						trace("[doWork]Capi Error " + ex.getErrorCode() +
								" importing certificate " + fileName + ": " +
								ex.getMessage());
						if (SaveOutput.isLogginActive())
							ex.printStackTrace();
						this.abort_operation = true;
						this.errorMsg =
								ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage());
						this.execute(STOP_EXEC);
						return;
					}
				}
			}
			else{
				//Credentials import
				byte[] cred = null;
				try {
					trace("Reading credentials " + fileName + "...");
					// The credential bytes are read only after label and password are known,
					// unlike the certificate path, which reads its file before GET_NAME.
					cred = Util.readFile(fileName);
				} catch (CapiException ex) {
					trace("[doWork] Error reading cred from file "+fileName+ ": " + ex.getMessage());
					if (SaveOutput.isLogginActive())
						ex.printStackTrace();
					this.abort_operation = true;
					this.errorMsg =
							ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage());
					this.execute(STOP_EXEC);
					return;
				}
				try {
					// Retrive alias on crypto store if it is present
					String[] aliasList = null;
					trace("Retireving alias list");
					aliasList = FPMainFrame.cps.listObjects(null, (byte) -1);
					trace("Looking for duplicate alias...");
					for (int i = 0; i < aliasList.length; i++) {
						if (alias.compareTo(aliasList[i]) == 0) {
							// Duplicate alias. Asks what u must do..
							execute(this.MANAGE_ALIAS);
							if (abort_operation) {
								execute(this.STOP_EXEC);
								return;
							}
							if (aliasMode == 0)
								// re-iterates all alias names to verify if there are new ones
								i = -1;
							else
								break;
						}
					}
					// Alias is ok, ask extra options
					execute(this.MANAGE_CRED_TYPE);
					// MANAGE_CRED_TYPE runs only once the alias is settled; the credMode it
					// returns goes to importPKCS12 together with aliasMode, and CANCEL_OPTION
					// aborts here.
					if (abort_operation) {
						execute(this.STOP_EXEC);
						return;
					}
					// Imports new credentials
					try {
						// The first attempt passes true as the last argument. On
						// TK_WRONG_KEY_USAGE the user is asked and, unless they abort, the import
						// is repeated with false; other codes fall to the outer catch.
						FPMainFrame.cps.importPKCS12(alias, cred,parentDialog.pwd, aliasMode, credMode,true);
					} catch (CapiException ex) {
						trace("[doWork] Error " + ex.getErrorCode() + " importing certificate: " + ex.getMessage());
						if(ex.getErrorCode() != CapiException.TK_WRONG_KEY_USAGE) throw ex;
						//Asks the user before retrying with the last flag cleared
						execute(this.MANAGE_KEY_TYPE); 						
						if (abort_operation) {
							execute(this.STOP_EXEC);
							return;
						}						 	
						FPMainFrame.cps.importPKCS12(alias, cred,parentDialog.pwd, aliasMode, credMode,false);
					}
				} catch (CapiException ex) {
					trace("[doWork] Error importing certificate: " + ex.getMessage());
					if (SaveOutput.isLogginActive())
						ex.printStackTrace();
					this.abort_operation = true;
					this.errorMsg =
							ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage());
					this.execute(STOP_EXEC);
					return;
				}
			}
			// Shared end of the certificate and credential branches, reached only when no step
			// returned early.
			this.execute(this.STOP_EXEC);    			
			return;
		}

    }
    
    /**
	 * Checks the availability of the device
	 */
	private void checkDevice()
	throws FPGeneralException {
	    try {
	        // An active session skips the login dialog entirely.
	        if(FPMainFrame.cps.isLogged())
	            return;
	        this.execute(CHECK_DEVICE);
	        //Rechecks the device
	        if(!FPMainFrame.cps.isLogged())
	    	    throw new FPGeneralException(FPMainFrame.dictionary.getString("ImportCertDialog.Device.invalid"),
	    	            -3);
	    } catch( CapiException e) {
	        trace("[checkDevice]: Capi Exception " + e.getErrorCode() + ": " + e.getMessage());
	        // A CapiException from isLogged is wrapped with code -2, distinct from the -3 used
	        // when the session is still missing after the login dialog.
	        throw new FPGeneralException(e.getMessage(),
	                -2);
	    }
	}

	   
    private void stopWork(){
		// An error message wins over success. Success is shown only when both filename and label
		// exist, so cancellations that leave errorMsg null close silently.
		if (errorMsg != null)
			JOptionPane.showMessageDialog(this.parentDialog,
					FPMainFrame.dictionary.getString("ImportDataDialog.ImportError.message")+errorMsg,
					FPMainFrame.dictionary.getString("ImportDataDialog.ImportError.title"),
				JOptionPane.WARNING_MESSAGE);
        else if(parentDialog.getFilename() != null && parentDialog.getLabel()!=null)
            JOptionPane.showMessageDialog(this.parentDialog, 
					FPMainFrame.dictionary.getString("ImportDataDialog.ImportOk.message"), 
					FPMainFrame.dictionary.getString("ImportDataDialog.ImportOk.title"), 
					JOptionPane.INFORMATION_MESSAGE);

        // The dialog is hidden on every STOP_EXEC, whatever the outcome.
        this.parentDialog.setVisible(false);
	}

	/**
     * Invoked by the work thread to invoke some functions dependents on Swing.
     */
    protected void swingFunctions() {
		// Each constant doWork passes to execute has a case here; results the worker needs come
		// back through fields rather than return values.
		switch (this.execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			parentDialog.setOperation(FPMainFrame.dictionary.getString("ImportDataDialog.jLabelImportStatus.gettingfile"));
            parentDialog.browseFile();
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case GET_NAME:
			trace("[swingFunctions]Executing GET_NAME...");
			parentDialog.setOperation(FPMainFrame.dictionary.getString("ImportDataDialog.jLabelImportStatus.gettinglabel"));
            parentDialog.requestLabel(foundAliasKey,objType,askPwd);
			trace("[swingFunctions]GET_NAME Done.");
			break;
		case SAVE_DATA:
			trace("[swingFunctions]Executing CONNECT...");
			parentDialog.setOperation(FPMainFrame.dictionary.getString("ImportDataDialog.jLabelImportStatus.saving"));
			trace("[swingFunctions]CONNECT Done.");
			break;
		case STOP_EXEC:
			stopWork();
			break;
		case CHECK_DEVICE: {
			parentDialog.setOperation(FPMainFrame.dictionary.getString("ImportCertDialog.Operation.LookingForToken"));
			//Launches the authentication module
			trace("[checkDevice]:Launching logging dialog...");
			// The login dialog is built and shown; checkDevice then calls isLogged again to learn
			// whether the login succeeded.
			TokenLogin tkLoginDialog = new TokenLogin(
				FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"), true, false);
			tkLoginDialog.setLocation(20, 20);

			tkLoginDialog.setVisible(true);
		}
		break;
		
		//Manage pre-existing alias
		case MANAGE_ALIAS:
			trace("[swingFunctions]Executing MANAGE_ALIAS...");
			
			// Maps the pane's choice to aliasMode; any return other than 1, 2 or 3 sets
			// abort_operation and an abort message.
			switch (FPAliasMode.showOptionPane(FPMainFrame.parentFrame)) {
					case 1 :
						aliasMode = 1;
						break;
					case 2 :
						aliasMode = 2;
						break;
					case 3 :
						aliasMode = 0;
						alias = FPAliasMode.getAlias();
						break;
					default :
						abort_operation = true;
						errorMsg = FPMainFrame.dictionary.getString("ImportCertDialog.OperationAborted.message");
						break;
			}
		trace("[swingFunctions]MANAGE_ALIAS Done.");
		break;
		
		// Asks the credential type
		case MANAGE_CRED_TYPE:
			trace("[swingFunctions]Executing MANAGE_CRED_TYPE...");
			credMode = SelectCredType.showCredOptionDialog(FPMainFrame.parentFrame);
			if (credMode == SelectCredType.CANCEL_OPTION) {
				abort_operation = true;
				errorMsg = FPMainFrame.dictionary.getString("ImportCredDialog.OperationAborted.message");
			}
			trace("[swingFunctions]MANAGE_CRED_TYPE Done.");
			break;

		// Asks whether to go on with the key usage
		case MANAGE_KEY_TYPE:
				trace("[swingFunctions]Executing MANAGE_KEY_TYPE...");
				int ret;
				// The question text depends on the path: the installation message when a key pair
				// was matched, the credential message otherwise.
				if(foundAliasKey!=null){
					ret = Utils.showOptionDialog(
								FPMainFrame.parentFrame,
								FPMainFrame.dictionary.getString("InstCertDialog.KeyUsage.message"),
								FPMainFrame.dictionary.getString("InstCertDialog.KeyUsage.title"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null,
								null,
								null);
				}
				else{
					ret = Utils.showOptionDialog(
							FPMainFrame.parentFrame,
							FPMainFrame.dictionary.getString("ImportCredDialog.KeyUsage.message"),
							FPMainFrame.dictionary.getString("ImportCredDialog.KeyUsage.title"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							null,
							null);
				}
				// Only a return of 0 lets the retry proceed; anything else aborts with the
				// credential abort message.
				if (ret != 0) {
					abort_operation = true;
					errorMsg = FPMainFrame.dictionary.getString("ImportCredDialog.OperationAborted.message");
				}
				trace("[swingFunctions]MANAGE_KEY_TYPE Done.");
			break;                                                
			
		}
	}

	/**
     * Creates a new instance of a importDataWK
     * @param parentDialog The Frame where this worker was instantiated
     */
    public ImportDataWK(ImportDialog parentDialog, String alias, int objType) {
        // The alias given here is replaced by the trimmed label in doWork before any write uses
        // it.
        this.parentDialog = parentDialog;
        this.alias=alias;
        this.objType=objType;
    }
    
   //Log utilities
    private void trace(String msg) {
		// Every message gets the class name as a prefix in the shared log output.
		SaveOutput.println("[ImportDataWK]" + msg);
	}

}
