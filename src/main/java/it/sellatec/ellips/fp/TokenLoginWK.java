/*
 * Runs the token login for the login dialog: doWork does the blocking token calls and asks for
 * each user-facing step by passing a step code to execute, which swingFunctions then carries out
 * by switching on execType. For software tokens it checks the token files in the configured path.
 * It may offer to create a new file and confirm the PIN, or re-initialise on the fallback file.
 * For PKCS#11 tokens it checks the card ATR against the token configuration before logging in. The
 * fields abort_operation, pin, atr_check and errorMsg carry results between the two sides, and
 * every path ends with one STOP_EXEC that hands them to stopWork.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.provider.Token;

import java.io.File;

import javax.swing.JOptionPane;

public class TokenLoginWK extends FPWorker {
	
	TokenLogin 		parentDialog;
	SmartCard 		parent;
	/**
	 * PIN typed in the confirmation dialog; stays null until CONFIRM_PIN_EXEC runs and is only
	 * used for login when a new software token file is being created.
	 */
	String 			pin = null;
	/**
	 * Set by a cancelled prompt, an ATR mismatch or a CapiException; doWork checks it after each
	 * prompt, and stopWork uses it to pick the error path over the logged-in path.
	 */
	boolean			abort_operation = false;
	/**
	 * Cleared only when a PKCS#11 ATR mismatch aborts the login, so stopWork adds the
	 * auto-configuration hint and reselects the protected storage.
	 */
	boolean			atr_check = true;
	
    /**
     * Step codes that doWork passes to execute and swingFunctions matches against execType.
     */
    private final int	PREPARE_EXEC = 1;
    private final int	CONFIRM_PIN_EXEC = 2;
    private final int	STOP_EXEC = 3;
    private final int	FILE_CREATION_EXEC = 4;
    
    /**
     * Message shown by stopWork on abort; null means no warning dialog is shown.
     */
    private String		errorMsg = null;
	
	public TokenLoginWK (TokenLogin parentDialog, SmartCard parent) {
		this.parentDialog = parentDialog;
		this.parent = parent;
	}
	
	protected void doWork() {
		int			error = 0;
		boolean		createTokenSoftFile = false; 
		boolean		isTkSoftware;
		
		// Read once up front, because it decides both the file checks and which PIN is used for
		// login.
		isTkSoftware = FPMainFrame.cfg.getElement("token.type").equals("SoftToken");
		execute(PREPARE_EXEC);
		try {			
			if (isTkSoftware) {
				// Ellips.tok is the preferred file and SIASecure.tok the fallback; both live in
				// the configured token.path directory.
				File f = new File (FPMainFrame.cfg.getElement("token.path")+File.separator +"Ellips.tok");	
				File f2= new File (FPMainFrame.cfg.getElement("token.path")+File.separator +"SIASecure.tok");
				trace("filename Ellips= "+f);
				trace("filename SIA= "+f2);
				// Neither file exists, so the user is asked first whether to create one and then
				// to confirm a PIN, and either refusal stops the work here.
				if (!f.exists() && !f2.exists()) {
					// token file doesn't exist!
					execute(FILE_CREATION_EXEC);
					if (abort_operation) {
						errorMsg = FPMainFrame.dictionary.getString("TokenLoginWK.AbortOperation.message");
						execute(STOP_EXEC);
						return;
					}
					execute(CONFIRM_PIN_EXEC);
					if (abort_operation) {
						errorMsg = FPMainFrame.dictionary.getString("TokenLoginWK.AbortOperation.message");
						execute(STOP_EXEC);
						return;
					}
					// the token file is created after login
					createTokenSoftFile = true;
				} else if (!f.exists()) {
					// fall back to SIA secure token
					String tokenArgs[] = new String[1];
					// The token directory is the only init argument, so the provider is
					// re-initialised on the SIASecure.tok found there.
					tokenArgs[0] = FPMainFrame.cfg.getElement("token.path");
					trace ("fall back to siasecure token tokenArgs[0] "+tokenArgs[0]);
					if (FPMainFrame.cps != null) {
						try {
							trace ("destroying cps...");
							FPMainFrame.cps.destroy();
							trace ("cps destroyed");
						} catch (CapiException e) {
							trace ("Error while destroying token= " +ApiMessages.getMsg(e.getErrorCode(), e.getMessage()));
						}
					}
					FPMainFrame.cps.init(FPMainFrame.cfg.getElement("token.type"), tokenArgs);
				} else {
					trace ("token ellips.tok file exists");
				}
			}
			if (FPMainFrame.cfg.getElement("token.type").equals("PKCS11Token")) {
				// ATR checking is on unless the configuration turns it off.
				boolean doATRCheck =FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_ATR_CHECK, true);
				String atr = Util.dumpHex(Token.getATR());
				if (doATRCheck && !FPMainFrame.cps.verifyATRMatchTokenConfig(atr)) {
					// ATR not match--> Alert!!
					trace ("[doWork] ATR does not match P11 ");
					// Without silent auto-configuration the mismatch ends the login with an error;
					// in silent mode the storage is reselected and the login goes on.
					if (!FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, false)) {
						abort_operation = true;
						atr_check = false;
						errorMsg = FPMainFrame.dictionary.getString("ChangePINDialog.ATRNotMatchTokenConfig.msg");
						execute(STOP_EXEC);
						return;
					} else {
						parentDialog.autoSelectProtectedStorage();
					}
				}
			}
			// A newly created file is opened with the PIN just confirmed; every other case uses
			// the PIN held by the SmartCard panel.
			if (isTkSoftware && createTokenSoftFile) {				
				FPMainFrame.cps.login(pin);				
			} else {				
				FPMainFrame.cps.login(parent.getPIN());
			}
			if (createTokenSoftFile) {
				trace ("token file doesn't exist, creating it...");
		    	// Storing and then deleting a throwaway data object is the step traced as creating
		    	// the file, and it leaves no object behind.
		    	FPMainFrame.cps.setData("Ellips dummy data", "test".getBytes(),1);
		    	FPMainFrame.cps.deleteObject("Ellips dummy data");
				trace ("file created.");
			}
		} catch (CapiException e) {
			// Any CapiException from init, ATR check, login or file creation turns into an abort
			// carrying the provider's translated message.
			abort_operation = true;
			errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
		}
		// Reached on success and after a caught exception; the earlier aborts return before this
		// so STOP_EXEC runs once.
		execute(STOP_EXEC);
	}
	
	protected void swingFunctions () {
		
		switch (execType) {
		
		case PREPARE_EXEC:
			trace ("[swingFunctions]Executing PREPARE_EXEC...");
			parentDialog.playProgressBar();
			parentDialog.disableNextOperation();
			parentDialog.setOperation(FPMainFrame.dictionary.getString("TokenLogin.status.working"));
			trace ("[swingFunctions]PREPARE_EXEC Done.");
           	break;
		case CONFIRM_PIN_EXEC:
			trace ("[swingFunctions]Executing CONFIRM_PIN_EXEC...");
			parentDialog.disableNextOperation();
			parentDialog.pauseProgressBar();
            // The dialog is seeded with the PIN from the SmartCard panel, and its result is read
            // back once setVisible returns.
            PINRequestDialog PINRequest = new PINRequestDialog (FPMainFrame.parentFrame ,  FPMainFrame.dictionary.getString("TokenLoginWK.ConfirmOperation.title"), parent.getPIN());
            PINRequest.setVisible(true);
            pin = PINRequest.getPIN();
			// A null PIN means the dialog was cancelled, which aborts the login.
			if (pin == null) 
				abort_operation = true;	
			parentDialog.playProgressBar();
			trace ("[swingFunctions]CONFIRM_PIN_EXEC Done.");
			break;
		case FILE_CREATION_EXEC:
			trace ("[swingFunctions]Executing FILE_CREATION_EXEC...");
			parentDialog.pauseProgressBar();
            int ret = Utils.showOptionDialog(FPMainFrame.parentFrame, 
                    				FPMainFrame.dictionary.getString("TokenLoginWK.CreateNewFile.Message"), 
                    				FPMainFrame.dictionary.getString("TokenLoginWK.CreateNewFile.Title"), JOptionPane.YES_NO_OPTION, 
                    				JOptionPane.QUESTION_MESSAGE, null, null, null);
        	// Any answer other than Yes, including closing the dialog, aborts the file creation.
        	if (ret!=JOptionPane.YES_OPTION)
        		abort_operation = true;
			parentDialog.playProgressBar();
			trace ("[swingFunctions] FILE_CREATION_EXEC Done.");
			break;
		case STOP_EXEC:
			stopWork();
			return;
            
		}
	}
	
	/**
	 * Finishes on the UI side: on abort it shows the error and returns to card seeking, and on
	 * success it marks the token logged in and hides the login dialog.
	 */
	private void stopWork() {
		parentDialog.pauseProgressBar();
		parentDialog.resetProgressBar();
		if (abort_operation) {
			// An ATR failure gets an HTML message, with the auto-configuration hint in bold under
			// the error; in silent mode errorMsg becomes null and no dialog appears.
			if (!atr_check) {
				String tmps = "<html>"+errorMsg + "<br><b>"+FPMainFrame.dictionary.getString("PSChooser.AutoConfig.msg")+"</b></html>"; 
				if (!FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, false)) {
					errorMsg = tmps;
				} else {
					errorMsg = null;
				}
			}

			if (errorMsg!=null)
				JOptionPane.showMessageDialog(FPMainFrame.parentFrame, errorMsg, FPMainFrame.dictionary.getString("TokenLogin.login.error"), JOptionPane.WARNING_MESSAGE);
			// return to previous screen without login
			parentDialog.disableNextOperation();
			// Restarts card seeking so the user can try again from the previous screen.
			parentDialog.jPanelSmartCard.startSeek();
			if (!atr_check) {
				parentDialog.autoSelectProtectedStorage();
			}
			trace ("abort operation");
		}
		else {
			trace ("setTokenLogged");
    		// The dialog's own showMsg flag decides whether setTokenLogged shows its message.
    		parentDialog.setTokenLogged(parentDialog.showMsg);
    		parentDialog.setVisible(false);
		}	
	}
	
	private void trace(String mes) {
		SaveOutput.println("[TokenLoginWK]" + mes);
	}
}
