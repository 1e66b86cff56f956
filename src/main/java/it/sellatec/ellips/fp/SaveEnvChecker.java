/*
 * Saves the signed envelope to the path typed in the signers panel, or, in intermediate mode, to a
 * temporary file named after it, and then reports the result on the dialog. doWork does the file
 * work and hands each UI step to swingFunctions by passing PREPARE_EXEC, ASK_OVERWRITE or
 * STOP_EXEC to execute. The fields abort_operation, errMsg and filePath carry state between these
 * steps. Each outcome of the save is reported through STOP_EXEC, whose stopWork either shows the
 * error or goes on to the LDAP cipher wizard, the success message or the next dialog step.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class SaveEnvChecker extends FPWorker {
	
	SwingWorker worker;
	SignDialog parentDialog;
	/**
	 * These codes are passed to execute by doWork and matched in swingFunctions; STOP_EXEC leads
	 * to stopWork.
	 */
	private final int PREPARE_EXEC  = 1;
    private final int ASK_OVERWRITE = 2;
    private final int STOP_EXEC     = 3;
    /**
     * Set when the save must not go on; with errMsg null, stopWork reports a user interruption
     * instead of an error.
     */
    private boolean abort_operation = false;
    private String errMsg = null;
    /**
     * True for a temporary mid-dialog save rather than a final save to the chosen path; fixed by
     * the constructor.
     */
    private boolean intermediate = false;
    /**
     * Starts as the signers panel name; browseFile may replace it, and intermediate mode cuts it
     * to a bare file name that is later passed to the cipher wizard.
     */
    private String filePath = null;

	protected void doWork() {
        
		execute(PREPARE_EXEC);
                
		try {
			trace("saving Envelope...");            
			int error = 0;
			filePath = parentDialog.jPanelSignersList.getFileName();

			// A missing or empty name aborts with a message before any disk access.
			if (filePath == null || filePath.length() <= 0) {
				trace("[saveMessage]No filename specified");
				abort_operation = true;
				errMsg = FPMainFrame.dictionary.getString("SaveEnvChecker.FileNotSpec.message");
				execute(STOP_EXEC);
				return;
			}

			if (!intermediate) {

				// The overwrite prompt may set abort_operation or, through browseFile, replace
				// filePath; the check below relies on execute having run that branch before it
				// returns.
				if (new File(filePath).exists()) {
					trace("[saveMessage]File already present");
					execute(ASK_OVERWRITE);
					if (abort_operation) {
						execute(STOP_EXEC);
						return;
					}
				}

				// A nonzero return is an error code; it is turned into text and thrown, so the
				// generic catch reports it through STOP_EXEC.
				error = parentDialog.saveMessage(parentDialog.getSignedEnvelope(), filePath);
				if (error != 0) {
					if (!parentDialog.cmdP7SignFile) {
						parentDialog.DSUmf.appendToMsgArea(ApiMessages.getMsg(error, null));
					}
					throw new Exception(ApiMessages.getMsg(error, null));
				}
				trace("Envelope saved");
			} else {
				if (parentDialog.jPanelSignersList.countSigners() > 0) {
					trace("[doWork] Save temporary signedenvelope...");
					// Keeps only the last path segment for either separator; for example
					// C:\docs\a.pdf becomes a.pdf, and with the default extension p7m it becomes
					// a.pdf.p7m.
					if (filePath.lastIndexOf("\\") != -1) {
						filePath = filePath.substring(filePath.lastIndexOf("\\") + 1);
					}
					if (filePath.lastIndexOf("/") != -1) {
						filePath = filePath.substring(filePath.lastIndexOf("/") + 1);
					}

					// The check ignores case, so a name already ending in P7M keeps its name.
					if (!filePath.toUpperCase()
							.endsWith(FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase())) {
						filePath = filePath + "." + FPMainFrame.cfg.getElement("signed.extension", "p7m");
					}
					int errCode = 0;
					// A failure here records the message for stopWork instead of throwing.
					if ((errCode = parentDialog.saveEnvToTemp(filePath)) != 0) {
						abort_operation = true;
						errMsg = ApiMessages.getMsg(errCode,
								FPMainFrame.dictionary.getString("SaveEnvChecker.ErrorTempFile.message"));
					}

				}
			}
			// Unless a mixed envelope was generated, the dialog's file is inserted at index 0 of
			// the main file selector.
			if (!parentDialog.genMixedEnv) {
				FPMainFrame.fileSelector.add(new File(parentDialog.getFileName(false)),
						0);
			}
			execute(STOP_EXEC);
			return;

		} catch (CapiException e) {
			// CapiException keeps its error code, which picks the message; other exceptions fall
			// to the next block and show their own message.
			if(SaveOutput.isLogginActive())
				e.printStackTrace();
			abort_operation = true;
            errMsg = ApiMessages.getMsg(e.getErrorCode(),e.getMessage());
            execute(STOP_EXEC);
			return;
		} catch (Exception e) {
			if(SaveOutput.isLogginActive())
				e.printStackTrace();
            abort_operation = true;
            errMsg = e.getMessage();
            execute(STOP_EXEC);
            return;
		}
	}

	/**
	 * In the abort case it shows the error, or a user interruption when errMsg is null, re-enables
	 * the right control and returns; on success it opens the LDAP cipher wizard, confirms the
	 * final save, or moves the dialog on.
	 */
	private void stopWork() {

		this.parentDialog.getTimer().stop();
		this.parentDialog.resetProgressBar();
		this.parentDialog.setOperation(""); // $NON-NLS-1$
		
		if(abort_operation) {
			if(errMsg != null) {
				if (!parentDialog.cmdP7SignFile)
					parentDialog.DSUmf.appendToMsgArea(errMsg);
				String errTitle = null;
				// A failed final save leaves only the done action; a failed temporary save lets
				// the user go on with the next step.
				if (!intermediate) {
					errTitle = FPMainFrame.dictionary.getString("SaveEnv.Error.title");
					this.parentDialog.enableDoneOperation();
				} else {
					errTitle = FPMainFrame.dictionary.getString("SaveEnvChecker.ErrorTempFile.title");
					this.parentDialog.enableNextOperation();
				}
				JOptionPane.showMessageDialog(parentDialog,errMsg,errTitle,JOptionPane.WARNING_MESSAGE);
			}else {
				if (!parentDialog.cmdP7SignFile)
					parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user"));
			}
			
			if (parentDialog.cmdP7SignFile && ! parentDialog.isPKCS7) { // in caso di signfile non firma modale ed errore esco da firma
				parentDialog.cancelOperation();
				parentDialog.DSUmf.exitFP(false);
			}
			// Drag-and-drop sessions without PKCS7 re-enable the main frame; the other sessions
			// re-enable this dialog.
			if ( parentDialog.isDnD && ! parentDialog.isPKCS7) {
				parentDialog.DSUmf.setEnabled(true);
			}
			else {
				parentDialog.setEnabled(true);
			}
			return;
		}
		
		if (parentDialog.performCiphLDAP) {
			parentDialog.setVisible(false);
			CiphDialog ciphDialogWizard = new CiphDialogLDAP(parentDialog.DSUmf, FPMainFrame.dictionary.getString("MainFrame.CiphDialog.Title"),true, parentDialog.currentFileName);
			ciphDialogWizard.setFileName(filePath);
			ciphDialogWizard.nextStep();
		}else if (!intermediate) {
			JOptionPane.showMessageDialog(parentDialog,FPMainFrame.dictionary.getString("SaveEnv.Saving.ok"),FPMainFrame.dictionary.getString("SaveEnv.Saving.title"),JOptionPane.INFORMATION_MESSAGE);
			if (parentDialog.cmdP7SignFile) { //in caso di signfile con firma non modale  termino con l'operazione
				parentDialog.cancelOperation();
				parentDialog.DSUmf.exitFP(false);		
			}
			parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary.getString("SaveEnv.SavedIn.ok") + " " + SignDialog.getNameOfFile(filePath));
			parentDialog.setVisible(false);
		} else
			parentDialog.next(9);
	}

	protected void swingFunctions() {
		switch (execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			// Checked so that a running timer is not restarted.
			if (!parentDialog.getTimer().isRunning())
				parentDialog.getTimer().start();
			parentDialog.setOperation(FPMainFrame.dictionary.getString("SaveEnvChecker.Operation.SaveFile"));
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case ASK_OVERWRITE:
			trace("[swingFunctions]Executing ASK_OVERWRITE...");
			// Any answer other than Yes, including closing the prompt, counts as a refusal.
			if (Utils.showConfirmDialog(parentDialog,
						FPMainFrame.dictionary.getString("SaveEnvChecker.File") + " " + filePath + " "
										+ FPMainFrame.dictionary.getString("SaveEnvChecker.Overwrite.message"),
							FPMainFrame.dictionary.getString("SaveEnvChecker.FileAlreadyExists.title"),
							JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				// In sign-file or drag-and-drop mode without PKCS7 the user may pick another path;
				// approving one leaves abort_operation false, so doWork saves to the new filePath.
				if ((parentDialog.cmdP7SignFile || parentDialog.isDnD) && !parentDialog.isPKCS7 ) {
					if(browseFile()) // permetti browse di un nuovo nome in caso di signfile o dnd
						break;
				}
				// A null errMsg tells stopWork that the user declined, not that an error occurred.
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
	 * Defaults to a final, non-intermediate save.
	 */
	public SaveEnvChecker(SignDialog parent){
		this(parent, false);
	}
	
	public SaveEnvChecker(SignDialog parent, boolean intermediate){
		parentDialog = parent;
		this.intermediate = intermediate;
	}
	
	/**
	 * Returns true only when a file is approved, after copying its path into the signers panel and
	 * filePath and storing its folder as both the last open and the last save path.
	 */
	private boolean browseFile() {

		LookAndFeel previousLF = UIManager.getLookAndFeel();
		JFileChooser fd = new JFileChooser();
		try {
			// When this flag is set the chooser is drawn in Nimbus and the previous look and feel
			// is restored once the dialog closes; the chooser is shown even if the switch fails.
			if(FPMainFrame.bForceFileChooserNimbus) {
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
			}
		 } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
		 }
		String fileSearchPath = FPMainFrame.LAST_SIGN_OPEN_PATH;
		trace("fileSearchPath " + fileSearchPath);
		fd.setDialogTitle(FPMainFrame.dictionary.getString("SignerList.FileDialog.title"));
		fd.setFont(FPMainFrame.currentFont);
		fd.setCurrentDirectory(new File(fileSearchPath));
		int returnVal = fd.showSaveDialog(parentDialog);
		
		try {
			if(FPMainFrame.bForceFileChooserNimbus)
				UIManager.setLookAndFeel(previousLF);
		} catch (UnsupportedLookAndFeelException e) {
		}
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			parentDialog.jPanelSignersList.jTextFieldSEPath.setText(fd.getSelectedFile().getAbsolutePath());
			filePath = fd.getSelectedFile().getAbsolutePath();
			FPMainFrame.LAST_SIGN_OPEN_PATH = fd.getSelectedFile().getParent();
			FPMainFrame.LAST_SIGN_SAVE_PATH = FPMainFrame.LAST_SIGN_OPEN_PATH;
			return true;
		}
		return false;
	}
	
    private void trace(String msg){
    	SaveOutput.println("[SaveEnvChecker]"+msg); //$NON-NLS-1$
    }
}
