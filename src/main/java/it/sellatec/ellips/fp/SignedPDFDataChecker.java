/*
 * Runs the same PREPARE and STOP steps as the other verify workers with no check between them. The
 * wizard's timer starts and the envelope-check operation is shown, then the timer stops, progress
 * and operation are reset and status 6 is set.
 */
package it.sellatec.ellips.fp;

public class SignedPDFDataChecker extends FPWorker{

	FPWizard parentDialog;
	SignPDFVerifyList parent;
	
	private final int PREPARE_EXEC = 1;
	private final int ADD_SIGNER = 2;
	private final int STOP_EXEC = 3;
	
	protected void doWork() {
		execute(PREPARE_EXEC);
		int error = 0;
		execute(STOP_EXEC);
	}
	
	/**
	 * The timer is stopped only if it is still running.
	 */
	private void stopWork() {
		if (parentDialog.getTimer().isRunning()) {
			parentDialog.getTimer().stop();
		}
		parentDialog.resetProgressBar();
		parentDialog.resetOperation();
		parentDialog.setStatus(6);
	}
	
	/**
	 * ADD_SIGNER is never passed to execute by doWork; only PREPARE_EXEC and STOP_EXEC reach this
	 * switch.
	 */
	protected void swingFunctions() {
		switch(execType){
			case PREPARE_EXEC:
				trace("[swingFunctions]Executing PREPARE_EXEC...");
				if (!parentDialog.getTimer().isRunning()) {
					parentDialog.getTimer().start();
				}
				parentDialog.setOperation(FPMainFrame.dictionary.getString("VerifyDialog.Operation.EnvCheck"));
				trace("[swingFunctions]PREPARE_EXEC Done.");	
				break;
			case ADD_SIGNER:
				trace("[swingFunctions]Executing ASK_OVERWRITE...");
				break;
			case STOP_EXEC:
				stopWork();
				break;			
		}
	}

	/**
	 * Both references are stored as given, without checks.
	 */
	public SignedPDFDataChecker(FPWizard parentDialog, SignPDFVerifyList parent) {
		this.parentDialog = parentDialog;
		this.parent = parent;
	}
	
	private void trace(String msg){
		SaveOutput.println("[SignedPDFDataChecker]"+msg);
	}	
		
	
	
}
