/*
 * Performs the PIN or PUK change on a worker thread and reports each step to the owning
 * ChangePINDialog. Each step is passed to execute, which makes the step code available as execType
 * to swingFunctions: CHECK_TOKEN and CHANGEPIN start the progress display, and STOP runs stopWork.
 * Every return path of doWork ends with execute(STOP_EXEC). The abort_operation and atr_check
 * flags, plus errorMsg, carry the outcome from doWork to stopWork. stopWork then shows either an
 * error (and possibly reselects storage) or a success message that hides the dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * ChangePIN dialog worker thread.
 */
public class ChangePINDialogWK extends FPWorker {
	ChangePINDialog parentDialog;
	/**
	 * abort_operation is set on any failure; atr_check is cleared only on an ATR mismatch, which
	 * makes stopWork offer storage reselection.
	 */
	boolean abort_operation = false, atr_check = true;
	private String errorMsg = null;

	// steps
	private final int CHECK_TOKEN_EXEC = 1;
	private final int CHANGEPIN_EXEC = 2;
	private final int STOP_EXEC = 3;

	//
	// thread variables.
	//
	private String currentPIN = null;
	private String newPIN = null;
	private boolean isPUK;

	protected void doWork() {
		int error = 0;
		execute(CHECK_TOKEN_EXEC);

		//
		// Token check.
		//
		if (FPMainFrame.cfg.getElement("token.type").equals("SoftToken")) {
			// A SoftToken passes this check if either of the two token files exists under
			// token.path; only when both are missing does the work stop.
			File fEll = new File(FPMainFrame.cfg.getElement("token.path") + File.separator + "Ellips.tok");
			File fSia = new File(FPMainFrame.cfg.getElement("token.path") + File.separator + "SIASecure.tok");
			if (!fEll.exists() && !fSia.exists()) {
				this.errorMsg = FPMainFrame.dictionary.getString("ChangePINDialog.CheckTokenError.msg");
				abort_operation = true;
				execute(STOP_EXEC);
				return;
			}
		}

		execute(CHANGEPIN_EXEC);

		try {
			if (isPUK) {
				trace("[doWork] Changing PUK... ");

				// The ATR check runs before the device call when enabled (true is the fallback),
				// so a mismatched token is never asked to change the PUK.
				if (FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_ATR_CHECK, true)) {
					// abort if the token ATR does not match the configured token
					if (!FPMainFrame.cps.verifyATRMatchTokenConfig()) {
						trace("[doWork] ATR does not match P11 ");

						abort_operation = true;
						atr_check = false;
						this.errorMsg = FPMainFrame.dictionary.getString("ChangePINDialog.ATRNotMatchTokenConfig.msg");
						execute(STOP_EXEC);
						return;
					}
				}

				// Here currentPIN holds the current PUK typed into the first field.
				FPMainFrame.cps.changePUK(currentPIN, newPIN);

			} else {

				trace("[doWork] Changing PIN... ");
				if (FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_ATR_CHECK, true)) {

					// abort if the token ATR does not match the configured token
					if (!FPMainFrame.cps.verifyATRMatchTokenConfig()) {
						trace("[doWork] ATR does not match P11 ");

						abort_operation = true;
						atr_check = false;
						this.errorMsg = FPMainFrame.dictionary.getString("ChangePINDialog.ATRNotMatchTokenConfig.msg");
						execute(STOP_EXEC);
						return;
					}
				}
				FPMainFrame.cps.changePIN(currentPIN, newPIN);
			}
		} catch (CapiException e) {
			trace("[doWork] Error while unblocking PIN-PUK: " + e.getMessage());
			if (SaveOutput.isLogginActive())
				e.printStackTrace();

			abort_operation = true;
			// The message text is looked up from the error code through ApiMessages.
			this.errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			execute(STOP_EXEC);
			return;
		}

		execute(STOP_EXEC);
	}

	/**
	 * Dispatches on the step code set by execute; unknown codes are ignored.
	 */
	protected void swingFunctions() {
		switch (execType) {
		case CHECK_TOKEN_EXEC:
			trace("[swingFunctions]Executing CHECK_TOKEN_EXEC...");
			parentDialog.setOperation(FPMainFrame.dictionary.getString("ChangePINDialog.Operation.CheckToken"));
			parentDialog.playProgressBar();
			trace("[swingFunctions]CHECK_TOKEN_EXEC Done.");
			break;

		case CHANGEPIN_EXEC:
			trace("[swingFunctions]Executing CHANGEPIN_EXEC...");
			parentDialog.setOperation(FPMainFrame.dictionary.getString("ChangePINDialog.Operation.ChangePIN"));
			parentDialog.playProgressBar();
			trace("[swingFunctions]CHANGEPIN_EXEC Done.");
			break;

		case STOP_EXEC:
			stopWork();
			break;

		default:
			break;
		}
	}

	/**
	 * pauseProgressBar stops the timer before resetProgressBar zeroes the bar, so no late tick
	 * moves it again.
	 */
	private void stopWork() {
		trace("[stopWork]");

		parentDialog.pauseProgressBar();
		parentDialog.resetProgressBar();

		trace("[stopWork] abort operation? " + abort_operation);

		if (abort_operation) {

			// On an ATR mismatch, the silent setting decides between an HTML message with the
			// auto-config note and no message at all.
			if (!atr_check) {
				String tmp = "<html>" + this.errorMsg + "<br><b>" + FPMainFrame.dictionary.getString("PSChooser.AutoConfig.msg") + "</b></html>";
				if (!FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, false))
					this.errorMsg = tmp;
				else
					this.errorMsg = null;
			}

			if (this.errorMsg != null) {
				JOptionPane.showMessageDialog(FPMainFrame.parentFrame, this.errorMsg, FPMainFrame.dictionary.getString("ChangePINDialog.changePINError.title"),
						JOptionPane.WARNING_MESSAGE);
			}

			parentDialog.resetOperation();
			parentDialog.setEnabled(true);

			// Storage reselection runs only after any error message has been dismissed.
			if (!atr_check)
				parentDialog.autoSelectProtectedStorage();
		} else {
			// On success the user is told which code changed, and the dialog is hidden.
			JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
					(isPUK ? "PUK " : "PIN ") + FPMainFrame.dictionary.getString("ChangePINDialog.Information.message"),
					FPMainFrame.dictionary.getString("ChangePINDialog.Information.title") + " " + (isPUK ? " PUK" : " PIN"), JOptionPane.INFORMATION_MESSAGE);

			parentDialog.setVisible(false);
		}
	}

	/**
	 * Only stores the inputs; the thread starts when the dialog calls start().
	 */
	public ChangePINDialogWK(ChangePINDialog parent, String currentPIN, String newPIN, boolean puk) {
		this.parentDialog = parent;
		this.currentPIN = currentPIN;
		this.newPIN = newPIN;
		this.isPUK = puk;
	}

	// info log
	private void trace(String msg) {
		SaveOutput.println("[ChangePIN-PUKDialogWK]" + msg);
	}
}
