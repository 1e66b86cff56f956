package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBException;

import javax.swing.JOptionPane;

/**
 * The worker thread for the certificate database password change operation.
 *
 * @see FPWorker
 * @see ChangeDBPwdDialog
 *
 */
public class ChangeDBPwdDialogWK extends FPWorker
{
	/**
	 * Shared with swingFunctions on the event thread; read in stopWork to choose between the error
	 * and the success message.
	 */
	ChangeDBPwdDialog parentDialog;
	boolean abort_operation = false;
	private String errorMsg = null;

	private final int CHECK_TOKEN_EXEC =    1;
	private final int CHANGEPWD_EXEC   =    2;
	private final int STOP_EXEC        =    3;

	// data to be saved
	private String currentPWD = null;
	private String newPWD = null;

	/**
	 * Executed by FPWorker when the start method is called.
	 * This actually calls the changePwd method of the certificate database.
	 */
    protected void doWork()
	{
		int error = 0;

		execute(CHANGEPWD_EXEC);
		try
		{
			FPMainFrame.cdb.changePwd(currentPWD,newPWD);
			FPMainFrame.cdb_pwd = Utils.encrypt(newPWD);
		}
		catch(CertDBException e)
		{
			trace("[doWork] Error while unblocking PIN: "+e.getMessage());
			if(SaveOutput.isLogginActive())
				e.printStackTrace();
			abort_operation = true;
			// The shown text comes from the error code; the exception message is passed along with
			// it.
			errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			execute(STOP_EXEC);
			return;
		}
		execute(STOP_EXEC);
    }

    /**
	 * Invoked by the main thread when the FPWorker's execute method is called.
	 * This executes the indicated operation manipulating swing components.
	 */
	protected void swingFunctions()
	{
		switch(execType)
		{
			case CHANGEPWD_EXEC:
				trace("[swingFunctions]Executing CHANGEPWD_EXEC...");
				parentDialog.setOperation(FPMainFrame.dictionary.getString("ChangeDBPwdDialogWK.Operation.ChangePIN"));
				parentDialog.playProgressBar();
				trace("[swingFunctions]CHANGEPWD_EXEC Done.");
			break;
			case STOP_EXEC:
				stopWork();
			break;
		}
    }

	/**
	 * Called on the main thread by swingFunctions when executing STOP_EXEC.
	 * It informs the user of the operation's outcome.
	 */
	private void stopWork()
	{
		trace("[stopWork]");
		parentDialog.pauseProgressBar();
		parentDialog.resetProgressBar();
		trace("[stopWork] abort operation? "+abort_operation);

		// On failure the dialog stays open and is re-enabled so the user can try again.
		if(abort_operation)
		{
			JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
										  errorMsg,
										  FPMainFrame.dictionary.getString("ChangeDBPwdDialogWK.changePINError.title"),
										  JOptionPane.WARNING_MESSAGE);

			parentDialog.resetOperation();
			parentDialog.setEnabled(true);
			parentDialog.enableDoneOperation();
			return;
		}

		// show message of result
		JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
									  FPMainFrame.dictionary.getString("ChangeDBPwdDialogWK.Information.message"),
									  FPMainFrame.dictionary.getString("ChangeDBPwdDialogWK.Information.title"),
									  JOptionPane.INFORMATION_MESSAGE);

		// Only after a successful change is the stored profile entry blanked and its save and auto
		// flags cleared. These settings are written to the init file before the dialog closes.
		FPMainFrame.cfg.setInitElement("profile."+FPMainFrame.profileName,"");
		// set the flags to false
		FPMainFrame.cfg.setInitBinElement("profile.save."+FPMainFrame.profileName,false);
		FPMainFrame.cfg.setInitBinElement("profile.auto."+FPMainFrame.profileName,false);
		FPMainFrame.cfg.saveInitFile();

		parentDialog.setVisible(false);
	}

	/**
	 * Constructor of the class.
	 *
	 * @param parentDialog the dialog that opened the worker thread
	 * @param currentPWD the current password
	 * @param newPWD the new password that we want to set
	 */
    public ChangeDBPwdDialogWK(ChangeDBPwdDialog parentDialog, String currentPWD, String newPWD)
	{
		this.parentDialog = parentDialog;
		this.currentPWD = currentPWD;
		this.newPWD = newPWD;
	}

    private void trace(String msg)
	{
		SaveOutput.println("[ChangeDBPwdDialogWK]"+msg);
	}
}
