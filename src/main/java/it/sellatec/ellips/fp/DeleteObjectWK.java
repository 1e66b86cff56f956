/*
 * Deletes one token object, found by its alias, on a worker: doWork passes step constants to
 * execute, and swingFunctions handles the same constants to update the DeleteObjDialog. The steps
 * run in this order: PREPARE_EXEC, an optional login prompt through CHECK_DEVICE, DELETE_OBJ, then
 * STOP_EXEC. Each failure records abort_operation and errorMsg and jumps straight to STOP_EXEC.
 * stopWork then refreshes the caller, shows any error and hides the dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JOptionPane;

/*
 * Deletes an object from the token, logging in first if needed
 */
public class DeleteObjectWK extends FPWorker {

	DeleteObjDialog parentDialog;
	/**
	 * Set on any failure, and read only by stopWork to decide whether to show errorMsg.
	 */
	boolean abort_operation = false;
	private String errorMsg = null;
	private final int PREPARE_EXEC = 1;
	private final int CHECK_DEVICE = 2;
	private final int DELETE_OBJ = 3;
	private final int STOP_EXEC = 4;
	private String alias = null;

	protected void doWork() {
		int error = 0;

		execute(PREPARE_EXEC);
		// A null or empty alias stops the work before the device is touched.
		if (alias == null || alias.length() == 0) {
			//ERROR alias null
			abort_operation = true;
			errorMsg = FPMainFrame.dictionary
					.getString("ImportCredDialog.AliasNotSpec.message");
			execute(STOP_EXEC);
			return;
		}

		try {
			checkDevice();
		} catch (FPGeneralException e) {
			trace("[doWork] Error accessing device: " + e.getMessage());
			if (SaveOutput.isLogginActive()) {
				e.printStackTrace();
			}
			abort_operation = true;
			errorMsg = e.getMessage();
			execute(STOP_EXEC);
			return;

		}

		execute(DELETE_OBJ);
		try {
			// A CapiException is turned into text by ApiMessages from its error code and message.
			FPMainFrame.cps.deleteObject(alias);
		} catch (CapiException e) {
			trace("[doWork] Error importing certificate: " + e.getMessage());
			if (SaveOutput.isLogginActive()) {
				e.printStackTrace();
			}
			abort_operation = true;
			errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			execute(STOP_EXEC);
			return;
		}

		execute(STOP_EXEC);
	}

	private void stopWork() {
		// The caller is refreshed whether or not the delete succeeded, and before any warning
		// appears.
		parentDialog.caller.refresh();

		if (abort_operation) {
			JOptionPane.showMessageDialog(FPMainFrame.parentFrame, errorMsg,
					FPMainFrame.dictionary
							.getString("ImportCredDialog.ImportError.title"),
					JOptionPane.WARNING_MESSAGE);
		}

		this.parentDialog.setVisible(false);

	}

	protected void swingFunctions() {
		switch (this.execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");

			try {
				// Polls once a second until the modal dialog has been shown; an interrupt just
				// ends the wait. The dialog is then centred over the caller window. With the
				// caller at 100, 50 sized 800 by 600 and the dialog 300 by 100, it moves to 350 +
				// 100, 250 + 50, that is 450, 300.
				while (!parentDialog.isVisible()) {
					sleep(1000);
				}
			} catch (InterruptedException e) {
			}
			Point onScreenLocation = parentDialog.caller.getLocationOnScreen();
			Dimension screenSize = parentDialog.caller.getSize();
			Dimension winSize = this.parentDialog.getSize();
			parentDialog.setLocation((screenSize.width - winSize.width) / 2
					+ onScreenLocation.x, (screenSize.height - winSize.height)
					/ 2
					+ onScreenLocation.y);

			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case CHECK_DEVICE:
			trace("[checkDevice]:Launching logging dialog...");

			this.parentDialog.setOperation(FPMainFrame.dictionary
					.getString("DeleteObjDialog.Operation.checkdev"));
			TokenLogin tkLoginDialog = new TokenLogin(FPMainFrame.dictionary
					.getString("MainFrame.TokenLoginDialog.Title"), true, false);
			tkLoginDialog.setLocation(20, 20);
			tkLoginDialog.setVisible(true);

			break;
		case DELETE_OBJ:
			trace("[swingFunctions]Executing DELETE_OBJ...");

			this.parentDialog.setOperation(FPMainFrame.dictionary
					.getString("DeleteObjDialog.Operation.deleting"));

			trace("[swingFunctions]DELETE_OBJ Done.");
			break;
		case STOP_EXEC:

			stopWork();
			break;

		}
	}

	private void checkDevice() throws FPGeneralException {
		try {
			// If the token is already logged in, the prompt is skipped. Otherwise the CHECK_DEVICE
			// step shows the login dialog and the state is read again. Still not logged in gives
			// code -3, and a CapiException gives code -2. The -3 exception is not a CapiException,
			// so it leaves the method unchanged.
			if (FPMainFrame.cps.isLogged())
				return;
			execute(CHECK_DEVICE);
			if (!FPMainFrame.cps.isLogged()) {
				throw new FPGeneralException(FPMainFrame.dictionary
						.getString("ImportCredDialog.Device.invalid"),
						-3);
			}
		} catch (CapiException e) {
			trace("[checkDevice]: Capi Exception " + e.getErrorCode() + ": "
					+ e.getMessage());
			throw new FPGeneralException(e.getMessage(),
					-2);
		}
	}

	public DeleteObjectWK(DeleteObjDialog parentDialog, String alias) {
		this.parentDialog = parentDialog;
		this.alias = alias;
	}

	private void trace(String msg) {
		SaveOutput.println("[DeleteObjectWK]" + msg);
	}
}
