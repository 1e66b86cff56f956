/*
 * Runs a cipher or sign-and-save job for a cipher dialog, handing each user-interface step to
 * swingFunctions through execute with a step code. doWork reads the chosen recipients and decides
 * whether the envelope will be only signed or only encrypted. It then adds the recipient
 * certificates, settles and checks the output path, asks for the needed confirmations, saves, and
 * for the LDAP list may delete the source files. The fields abort_operation and errMsg carry the
 * outcome from the worker code to the interface steps. Each path through doWork ends with
 * STOP_EXEC, whose stopWork resets the progress display and reports the result.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;

public class CiphChecker extends FPWorker {
	CiphDialog parentDialog;

	CipherList parent;

	/**
	 * Step codes stored by execute and switched on in swingFunctions.
	 */
	private final int PREPARE_EXEC = 1;

	private final int SAVE_ENV = 2;

	private final int ASK_OVERWRITE = 3;

	private final int ASK_ONLY_SIGNED = 4;

	private final int ASK_ONLY_ENCRYPT = 5;

	private final int STOP_EXEC = 6;

	/**
	 * Message shown by stopWork on abort; null means the user declined a prompt, so no warning is
	 * shown.
	 */
	private String errMsg = null;

	/**
	 * Set by doWork or by a declined prompt in swingFunctions; doWork reads it right after each
	 * ask step, so it relies on execute having finished that step first.
	 */
	private boolean abort_operation = false;

	private String validity = new String();

	private CiphEnvelope ee = null;

	private Vector recipients = null;

	private String filePath = null;

	/**
	 * True when no recipient is chosen but a SignDialog has new signers, so a signed file is saved
	 * instead of the cipher envelope.
	 */
	private boolean onlySigned = false;

	/**
	 * True when recipients exist but a SignDialog has no new signers; this only triggers a
	 * confirmation.
	 */
	private boolean onlyEncrypted = false;

	@Override
	protected void doWork() {
		// Start operation of ciphering/signing
		execute(PREPARE_EXEC);
		// The CipherEnvelope object is created

		try {
			trace("[doWork] Constructing EncryptedEnvelope...");
			// An empty list aborts unless this is a SignDialog with new signers, in which case the
			// job falls back to signing only.
			recipients = parent.getRecipients();
			// Check if some recipient has been selected
			if (recipients.size() <= 0) {
				if (!(parentDialog instanceof SignDialog)) {
					abort_operation = true;
					errMsg = FPMainFrame.dictionary
							.getString("ChipChecker.NoRecipient");
					execute(STOP_EXEC);
					return;
				} else {
					if (!((SignDialog) parentDialog).jPanelSignersList
							.hasNewSigners()) {
						abort_operation = true;
						errMsg = FPMainFrame.dictionary
								.getString("ChipChecker.NoSignerAndRecipient");
						execute(STOP_EXEC);
						return;
					} else {
						onlySigned = true;
					}
				}
			} else if ((parentDialog instanceof SignDialog)
					&& !((SignDialog) parentDialog).jPanelSignersList
							.hasNewSigners()) {
				onlyEncrypted = true;
			}

			// prepare the recipient for the envelope
			ee = parentDialog.getEncryptedEnvelope();
			// Config flag, false by default, passed to every addRecipient call.
			boolean useSubKeyId = FPMainFrame.cfg.getBinElement(
					"ciph.use.subjectkeyid", false);
			// For the LDAP list, the dialog's encryption certificate, if any, is added as a
			// recipient ahead of the list entries.
			if (parent instanceof CipherListLDAP) {
				//retrieve the encryption certificate from interface
				Certificate mittCrt = ((CiphDialogLDAP)parent.parentDialog).getEncryptionCertificate();
				if (mittCrt != null) {
					trace("[doWork] Adding user to recipient list ... "+mittCrt.getName());
					CertDBItem cdbi = new CertDBItem(mittCrt.getName(),mittCrt.getEncoded().getBytes());
					ee.addRecipient(cdbi.getCert(false),useSubKeyId);					
				}
			}
			for (int i = 0; i < recipients.size(); i++) {
				CertDBItem cdbi = null;
				// The LDAP list holds RecipientEntry wrappers, while the plain list holds
				// CertDBItem objects directly.
				if (parent instanceof CipherListLDAP) {
					cdbi = ((RecipientEntry) recipients.elementAt(i)).cdb;
				} else {
					cdbi = (CertDBItem) recipients.elementAt(i);
				}
				trace("[doWork] Adding recipient " + cdbi.getName());
				ee
						.addRecipient(cdbi.getCert(false),
								useSubKeyId);
			}
			int error = 0;
			// Cleared here so that later checks see only the outcome of the prompts below.
			abort_operation = false;
			// get the path and name of file envelope to be saved
			trace("[saveMessage]Retrieving filename from dialog...");
			filePath = parent.jTextFieldSEPath.getText();
			trace("[saveMessage]Retrieved filename: " + filePath);

			// check if filename-path is valid
			if (filePath == null || filePath.length() <= 0) {
				trace("[saveMessage]No filename specified");
				abort_operation = true;
				errMsg = FPMainFrame.dictionary
						.getString("CipherList.FileNotSpec.message");
				execute(STOP_EXEC);
				return;
			}
			// adding of signer only
			if (onlySigned) {
				trace("[saveMessage]Envelope only signed");
				execute(ASK_ONLY_SIGNED);
				if (abort_operation) {
					execute(STOP_EXEC);
					return;
				}
				// Swaps a cipher extension for the signed one, ignoring case. With the defaults,
				// "REPORT.P7E" (10 chars) loses 4 chars and becomes "REPORT.p7m"; "report.txt" has
				// no match and becomes "report.txt.p7m". The new name is written back to the text
				// field.
				if (filePath.toUpperCase().endsWith(
						"."
								+ FPMainFrame.cfg.getElement(
										"ciphered.extension", "p7e")
										.toUpperCase())) {
					filePath = filePath.substring(0, filePath.length()
							- (FPMainFrame.cfg.getElement("ciphered.extension",
									"p7e").length() + 1));
				}
				filePath += "."
						+ FPMainFrame.cfg.getElement("signed.extension", "p7m");
				parent.jTextFieldSEPath.setText(filePath);
			} else if (onlyEncrypted) {
				trace("[saveMessage]Envelope only ciphered");
				execute(ASK_ONLY_ENCRYPT);
				if (abort_operation) {
					execute(STOP_EXEC);
					return;
				}
			}

			// The existence check comes after the name change, so the overwrite prompt is about
			// the file that will really be written.
			File tFile = new File(filePath);
			if (tFile.exists()) {
				trace("[saveMessage]File already present");
				execute(ASK_OVERWRITE);

				if (abort_operation) {
					execute(STOP_EXEC);
					return;
				}
			}
			// When only signing, the SignDialog's signed envelope is saved rather than ee, and
			// then delEnvFromTemp(true) is called.
			if (onlySigned) {
				error = ((SignDialog) parentDialog).saveMessage(
						((SignDialog) parentDialog).getSignedEnvelope(),
						filePath);
				((SignDialog) parentDialog).delEnvFromTemp(true);
			} else {
				error = parentDialog.saveMessage(ee, filePath);
			}
			// A nonzero status becomes an exception caught below, so errMsg gets the ApiMessages
			// text for that code.
			if (error != 0) {
				throw new Exception(ApiMessages.getMsg(error, null));
			}
			trace("Envelope saved");
			// check if the original file must be deleted
			if (parent instanceof CipherListLDAP) {
				boolean delOrig = ((CiphDialogLDAP)parent.parentDialog).jCheckBoxDeleteOrig.isSelected();
				if (delOrig) {
					//retrieve the encryption certificate from interface
					Certificate mittCrt = ((CiphDialogLDAP)parent.parentDialog).getEncryptionCertificate();
					if (mittCrt != null) {
						trace("[doWork] deleting original unencryptd file ... ");
						CiphDirChecker.delFile(parent.parentDialog.currentFileName);
						if (((CiphDialogLDAP)parent.parentDialog).unsignedFileName != null) {
							//we have an intermediate unsigned file to del
							trace("[doWork] deleting original unsigned file ... ");
							CiphDirChecker.delFile(((CiphDialogLDAP)parent.parentDialog).unsignedFileName);
						}
					} else {
						JOptionPane.showMessageDialog(
								parentDialog,
								FPMainFrame.dictionary
										.getString("CiphDialogLDAP.cannot.del.original"),
								FPMainFrame.dictionary
										.getString("CipherList.Saving.title"),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}	
		} catch (CapiException e) {
			trace("[doWork] CapiException " + e.getErrorCode()
					+ " while adding signer:" + e.getMessage());
			if (SaveOutput.isLogginActive()) {
				e.printStackTrace();
			}
			abort_operation = true;
			errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			execute(STOP_EXEC);
			return;
		} catch (Exception e) {
			trace("[doWork] Exception while adding recipients:" + e.getMessage());
			if (SaveOutput.isLogginActive()) {
				e.printStackTrace();
			}
			abort_operation = true;
			errMsg = e.getMessage();
			execute(STOP_EXEC);
			return;
		}
		// Success path: abort_operation is still false, so stopWork reports success.
		execute(STOP_EXEC);
	}

	/**
	 * Runs as the STOP_EXEC step. The progress bar is paused only if its timer is running. On
	 * abort, a warning is shown only when errMsg is set; on success, a confirmation is shown and
	 * the dialog is hidden.
	 */
	private void stopWork() {
		// The status bar play is stopped
		if (parentDialog.timer.isRunning())
			parentDialog.pauseProgressBar();
		parentDialog.resetProgressBar();
		parentDialog.resetOperation();

		if (abort_operation) {
			if (errMsg != null)
				JOptionPane.showMessageDialog(parentDialog,
						errMsg, FPMainFrame.dictionary
								.getString("CipherList.Error.title"),
						JOptionPane.WARNING_MESSAGE);
			parentDialog.setEnabled(true);

		} else {
			// The signed-only message includes filePath, whose extension may have been changed in
			// doWork.
			if (onlySigned) {
				JOptionPane.showMessageDialog(parentDialog,
						FPMainFrame.dictionary.getString("SaveEnv.Saving.ok")
								+ ":\n" + filePath, FPMainFrame.dictionary
								.getString("SignVerifyList.FileDialog.title"),
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(parentDialog,
						FPMainFrame.dictionary.getString("CipherList.Saving.ok"),
						FPMainFrame.dictionary.getString("CipherList.Saving.title"),
						JOptionPane.INFORMATION_MESSAGE);
			}
			parentDialog.setVisible(false);
		}
		
		// When the dialog was opened from command-line arguments, the application exits through
		// exitFP(false) after the dialog is hidden.
		if (parentDialog.isFromCmd) {
			//the window has been opened from the command line arguments, so we can now exit
			parentDialog.setVisible(false);
			((CiphDialogLDAP)parentDialog).DSUmf.exitFP(false);
		}
		parent.repaint();
		// The dialog is re-enabled on both paths.
		parentDialog.setEnabled(true);
	}

	/**
	 * Dispatches on the execType stored by execute. For each ask step, any answer other than YES,
	 * including closing the dialog, sets abort_operation and clears errMsg, so the job stops with
	 * no warning.
	 */
	@Override
	protected void swingFunctions() {
		switch (execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			if (!parentDialog.timer.isRunning())
				parentDialog.playProgressBar();
			parentDialog.setOperation(FPMainFrame.dictionary.getString("CiphDialog.Operation.Ciphering"));
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;

		case SAVE_ENV:
			trace("[swingFunctions]Executing SAVE_ENV...");
			if (!parentDialog.timer.isRunning())
				parentDialog.playProgressBar();
			parentDialog.setOperation(FPMainFrame.dictionary.getString("CiphDialog.Operation.Saving"));
			trace("[swingFunctions]SAVE_ENV Done.");
			break;

		case ASK_OVERWRITE:
			trace("[swingFunctions]Executing ASK_OVERWRITE...");
			if (Utils.showConfirmDialog(parentDialog,
					FPMainFrame.dictionary
							.getString("CipherList.FileAlreadyExists.message"),
					FPMainFrame.dictionary
							.getString("CipherList.FileAlreadyExists.title"),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				errMsg = null;
				abort_operation = true;
			}
			trace("[swingFunctions]ASK_OVERWRITE Done.");
			break;
		case ASK_ONLY_SIGNED:
			trace("[swingFunctions]Executing ASK_ONLY_SIGNED...");
			if (Utils.showConfirmDialog(parentDialog,
					FPMainFrame.dictionary
							.getString("CipherList.FileOnlySinged.message"),
					FPMainFrame.dictionary
							.getString("CipherList.FileOnlySinged.title"),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				errMsg = null;
				abort_operation = true;
			}
			trace("[swingFunctions]ASK_OVERWRITE Done.");
			break;
		case ASK_ONLY_ENCRYPT:
			trace("[swingFunctions]Executing ASK_ONLY_ENCRYPT...");
			if (Utils.showConfirmDialog(parentDialog,
					FPMainFrame.dictionary
							.getString("CipherList.FileOnlyEncrypted.message"),
					FPMainFrame.dictionary
							.getString("CipherList.FileOnlyEncrypted.title"),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				errMsg = null;
				abort_operation = true;
			}
			trace("[swingFunctions]ASK_OVERWRITE Done.");
			break;

		case STOP_EXEC:
			stopWork();
			break;
		}
	}

	/**
	 * Used with a plain cipher list; in this case doWork skips every LDAP-only branch.
	 */
	public CiphChecker(CiphDialog parentDialog, CipherList parent) {
		this.parentDialog = parentDialog;
		this.parent = parent;
	}

	/**
	 * LDAP overload. doWork casts parent.parentDialog to CiphDialogLDAP whenever parent is a
	 * CipherListLDAP.
	 */
	public CiphChecker(CiphDialogLDAP parentDialog, CipherListLDAP parent) {
		this.parentDialog = parentDialog;
		this.parent = parent;
	}

	/**
	 * Every trace line goes to SaveOutput with a class tag prefixed.
	 */
	private void trace(String msg) {
		SaveOutput.println("[CiphChecker]" + msg);
	}
}
