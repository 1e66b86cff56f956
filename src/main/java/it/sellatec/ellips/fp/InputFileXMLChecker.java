/*
 * Asks the user for an XML file, tries to parse it as a signed XML envelope, and hands the result
 * to the owning SignXMLDialog. doWork passes step codes to execute, and swingFunctions switches on
 * execType over the same codes to browse for the file, prompt for remote signature credentials or
 * finish through stopWork. The fields abort_operation and errMsg, set in doWork, tell stopWork
 * whether to show an error and let the user retry, hide the dialog, or advance it.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.utils.RemoteSignatureCredDialog;

import java.io.File;
import java.io.FileInputStream;

import javax.swing.JOptionPane;

public class  InputFileXMLChecker extends FPWorker {


	SignXMLDialog parentDialog;
	/**
	 * Step codes handed to execute and matched in swingFunctions.
	 */
	private final int PREPARE_EXEC = 1;
	private final int REQUEST_REMOTE_SIG_CRED = 2;
	private final int STOP_EXEC = 3;
	private boolean abort_operation = false;
	private boolean addSign = true;
	private String errMsg=null;
	@Override
	protected void doWork() {
		while (true) {

			execute(PREPARE_EXEC);
			if ((parentDialog.getFileName() == null)
					|| (parentDialog.getFileName().length() < 1)) {
				errMsg=null;
				abort_operation = true;
				execute(STOP_EXEC);
				// stopWork clears abort_operation only after showing a non-null errMsg, so the
				// loop goes back to browsing only in that case; with errMsg null the dialog is
				// hidden and doWork returns.
				if (abort_operation)
					return;
				else
					continue;
			}
			SignedXMLEnvelope se=null;
			try {
			try {
				trace("XML envelope filename: " + parentDialog.getFileName());
				File f = new File(parentDialog.getFileName());
				File parentDir=null;
				String baseURI = null;
				// The file's folder, as a URL string, is given to the envelope as its base URI;
				// with no parent or a failed conversion the one-argument constructor is used
				// instead.
				if ((parentDir=f.getParentFile())!=null){
					try {
						baseURI=parentDir.toURI().toURL().toString();
					} catch (Exception e) {
						trace("Exception getting parent directory x baseURI: " + e.getMessage());
						baseURI=null;
					}
				}
				FileInputStream in = new FileInputStream(parentDialog.getFileName());
				try {
				if(baseURI!= null){
					trace("setting BaseURI to: " + baseURI);
					se = new SignedXMLEnvelope(in, baseURI);
				}else
					se = new SignedXMLEnvelope(in);
				} finally {
					// Closed in finally, so the stream is released even when parsing throws
					// CapiException.
					in.close();
				}
				this.addSign = true;
			} catch (CapiException e) {
				// Not parsable as a signed XML envelope
				this.addSign = false;
			}
			if (addSign) {
				trace("document to sign is a XML signed file: " + addSign);
				parentDialog.addingSigners = true;
			}
			else
				trace("controllo sbagliato");

			// se is still null when parsing failed, and the dialog gets the addSign result
			// alongside it.
			parentDialog.setSignedEnvelope(se);
			parentDialog.setPKCS7(this.addSign);
			if (parentDialog.isRemoteSign()) {
				execute(REQUEST_REMOTE_SIG_CRED);
				// If the credential prompt was cancelled, the run aborts with no message, so
				// stopWork just hides the dialog.
				if (canceled_by_user) {
					errMsg=null;
					this.abort_operation = true;
					execute(STOP_EXEC);
					return;
				}
				trace("[dowork] initing remote signature .... ");
				Utils.remoteSignLogin(this.remote_sign_user,this.remote_sign_pwd);
                                // Reload credentials after the remote login
                                parentDialog.loadCredentials();
			}else{
                             try {
                                 // Credentials are loaded only when already logged in, and a
                                 // CapiException here is printed when logging is active but does
                                 // not abort.
                                 if (FPMainFrame.cps.isLogged())
                                      parentDialog.loadCredentials();
                             } catch (CapiException ex) {
                                if (SaveOutput.isLogginActive())
                                         ex.printStackTrace();
                             }
                             
                        }
			} catch (Exception e1) {
                        trace("[doWork] Unattended exception managing envelope: " + e1.getMessage());
                        // A message is shown only if the exception has one; a null message makes
                        // stopWork hide the dialog instead of offering a retry.
                        errMsg=e1.getMessage();
			if(SaveOutput.isLogginActive()) e1.printStackTrace();
				this.abort_operation = true;
				execute(STOP_EXEC);
				if (abort_operation)
					return;
				else
					continue;
			} catch (Throwable t) {
                        trace("[doWork] Unattended exception managing envelope: " + t.getMessage());
                        errMsg=t.getMessage();
			if(SaveOutput.isLogginActive()) t.printStackTrace();
				this.abort_operation = true;
				execute(STOP_EXEC);
				if (abort_operation)
					return;
				else
					continue;

			}
			execute(STOP_EXEC);
			return;

		}

	}

	private void stopWork() {

		parentDialog.timer.stop();
		parentDialog.resetProgressBar();
		parentDialog.setOperation("");
		if (this.abort_operation) {
			if(errMsg!=null){
				JOptionPane.showMessageDialog(parentDialog, errMsg ,
						FPMainFrame.dictionary.getString("InputFile.ErrorOpenTitle"),JOptionPane.WARNING_MESSAGE);
				// Clearing the flag and the file name makes doWork loop back to PREPARE_EXEC for a
				// new selection.
				this.abort_operation=false;
				parentDialog.setFileName(null);}
			else
				parentDialog.setVisible(false);
			
		} else {
			// Reached only on success, advancing the dialog one step.
			parentDialog.next(1);
		}
	}
	
	@Override
	protected void swingFunctions() {
		switch (this.execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			// The loop can re-enter this step, so the timer is started only when not already
			// running.
			if (!parentDialog.timer.isRunning()) {
				parentDialog.timer.start();
			}
			parentDialog.setOperation(FPMainFrame.dictionary
					.getString("InputFile.operation.fileOpen"));
			parentDialog.browseFile();
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case REQUEST_REMOTE_SIG_CRED:
			RemoteSignatureCredDialog remoteCred = new RemoteSignatureCredDialog(
					parentDialog.parent, this);
			remoteCred.setVisible(true);
			trace("[swingFunctions]Executing REQUEST_REMOTE_SIG_CRED...");
			break;
		case STOP_EXEC:
			stopWork();
			break;
		}
	}

	

	public InputFileXMLChecker(SignXMLDialog p) {
		this.parentDialog = p;
	}

	private void trace(String msg) {
		SaveOutput.println("[InputFileXMLChecker]" + msg);
	}

}
