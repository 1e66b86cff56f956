/*
 * Collects the signer list of the envelope held by the wizard dialog and passes the envelope's
 * certificates to the verify list for import. doWork brackets this between the PREPARE step, which
 * starts the dialog timer and shows the envelope-check operation, and the STOP step, which stops
 * the timer, resets progress and operation and sets status 6. A failure to read certificates is
 * only traced, so the STOP step always runs.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

public class SignedDataChecker extends FPWorker{

	FPWizard parentDialog;
	SignVerifyList parent;
	
	private final int PREPARE_EXEC = 1;
	private final int ADD_SIGNER = 2;
	private final int STOP_EXEC = 3;
	
	private String[] signers = null;
	private String signTime = null;
	private boolean isSignValid = false;
	private String errMsg = null;
	private int currSign = 0;
	
	
	protected void doWork() {
		execute(PREPARE_EXEC);
		int error = 0;
		// The cast requires parentDialog to be a SignDialog at run time; otherwise a
		// ClassCastException ends doWork before STOP_EXEC.
		SignEnvelope se = ((SignDialog)parentDialog).getSignedEnvelope();
		signers = se.listSigners();
		try {				
			// On CapiException the verify list receives no certificates and the work continues to
			// STOP_EXEC.
			parent.setCertificatesToImport(se.listCertificates(false));
		} catch (CapiException e) {
			trace("[doWork] Unable to obtain CA cert from env..");
		}
		execute(STOP_EXEC);
	}
	
	private void stopWork() {
		// The timer is stopped only if running, so a STOP without a prior PREPARE leaves it alone.
		if (parentDialog.getTimer().isRunning()) {
			parentDialog.getTimer().stop();
		}
		parentDialog.resetProgressBar();
		parentDialog.resetOperation();
		parentDialog.setStatus(6);
	}
	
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
	 * Both references are stored as given; doWork and the Swing steps read them without null
	 * checks.
	 */
	public SignedDataChecker(FPWizard parentDialog, SignVerifyList parent) {
		this.parentDialog = parentDialog;
		this.parent = parent;
	}
	
	private void trace(String msg){
		SaveOutput.println("[SignedDataChecker]"+msg);
	}	
		
	
	
}
