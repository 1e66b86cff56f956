/*
 * Reads the signed XML envelope held by the wizard dialog, collects its signer list and gives the
 * verify list a certificate list to import. doWork brackets this between the PREPARE step, which
 * starts the timer and shows the envelope-check operation, and the STOP step, which stops the
 * timer, resets progress and operation and sets status 6. Failures in either step are only traced,
 * so the STOP step always runs.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

public class SignedXMLDataChecker extends FPWorker{

	FPWizard parentDialog;
	SignXMLVerifyList parent;
	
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
		// The cast requires parentDialog to be a SignXMLDialog at run time; otherwise a
		// ClassCastException ends doWork before STOP_EXEC.
		SignedXMLEnvelope se = ((SignXMLDialog)parentDialog).getSignedEnvelope();
		try {
			// On CapiException signers stays null and the work continues.
			signers = se.listSigners();
		} catch (CapiException e1) {
			trace("[doWork] Unable to obtain signer list from env..");
		}
		try {
			// An empty array is passed, not the envelope's certificates, so the verify list
			// receives no certificates to import from this worker.
			String[] cToImport = new String[0];
			parent.setCertificatesToImport(cToImport);
		} catch (Exception e) {
			trace("[doWork] Unable to obtain CA cert from env..");
		}
		execute(STOP_EXEC);
	}
	
	private void stopWork() {
		// Only a running timer is stopped.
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
	 * Both references are stored as given; doWork reads them without null checks.
	 */
	public SignedXMLDataChecker(FPWizard parentDialog, SignXMLVerifyList parent) {
		this.parentDialog = parentDialog;
		this.parent = parent;
	}
	
	private void trace(String msg){
		SaveOutput.println("[SignedXMLDataChecker]"+msg);
	}	
		
	
	
}
