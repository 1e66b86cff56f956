package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.pdf.SignedPDF;

/**
 * Worker collecting the certificates contained in the verified envelope
 * */
public class VerifyDataChecker extends FPWorker {

    FPWizard parentDialog;
    VerifySignList parent;

    /**prepare data check & UI refresh*/
    private final int PREPARE_EXEC = 1;
    /**resume FPWizard main UI */
    private final int STOP_EXEC = 3;

    /**
     * Invoked in a separate thread, reads the certificates to import from the envelope
     * */
    protected void doWork(){
        // Requests the PREPARE_EXEC step, which starts the timer and shows the envelope-check
        // text, before any envelope is read.
        execute(PREPARE_EXEC);
        int error = 0;

        // The plain envelope wins. The PDF envelope is read only when it is null. If both are null
        // the certificates to import are left unchanged.
        SignEnvelope se = ((VerifyDialog)parentDialog).getSignedEnvelope();
        ((VerifyDialog)parentDialog).getXMLSignedEnvelope();
        SignedPDF PDFEnv = ((VerifyDialog)parentDialog).getPDFSignedEnvelope();

		try{
            if (se != null){
				parent.setCertificatesToImport(se.listCertificates(false));
            }
			else if (PDFEnv != null){
				parent.setCertificatesToImport(SignEnvelope.encoded(PDFEnv.listCertificates()));
            }
		}catch(CapiException e){
			// The failure is only traced. The certificates to import keep their previous value and
			// the worker still goes on to STOP_EXEC.
			trace("[doWork] Unable to obtain CA cert from env..");
		}

        // Reached on every path, including after a CapiException, so the timer, progress bar and
        // done button are always restored.
        execute(STOP_EXEC);
    }

    /**
     * update interface after data check operation
     * Both, main UI and progress bar
     * **/
    private void stopWork(){
        if(parentDialog.getTimer().isRunning())
            parentDialog.getTimer().stop();

        //restore progree bar
        parentDialog.resetProgressBar();
        //reset verify dlg
        parentDialog.resetOperation();
        // Status 6 is set after the progress bar and operation are reset.
        parentDialog.setStatus(6);

        //check if user wants to preview data
        if(FPMainFrame.cfg.getBinElement(FPConfigFile.START_AUTO_PREVIEW,false)){
            // The preview opens only when START_AUTO_PREVIEW is set. The flag defaults to false
            // when it is missing from the configuration.
            parent.showPreview();
        }
        parentDialog.enableDoneOperation();
    }

    /**
     * Update UI according to the requested execution type
     * */
    protected void swingFunctions(){

        // Only execType values 1 and 3 do anything; any other value is ignored.
        switch(execType){

            case(PREPARE_EXEC):
                trace("[swingFunctions]Executing PREPARE_EXEC...");
                if(!parentDialog.getTimer().isRunning())
                    parentDialog.getTimer().start();
                parentDialog.setOperation(FPMainFrame.dictionary.getString("VerifyDialog.Operation.EnvCheck"));
                trace("[swingFunctions]PREPARE_EXEC Done.");
                break;

            case(STOP_EXEC):
                trace("[swingFunctions]Executing STOP_EXEC...");
                stopWork();
                break;

            default:
                break;
        }
    }

    /**
     * Default constructor
     * parentDialog controls FPWizard where operation is run
     * parent is the next-to-be UI which will display verify data results
     * */
    public VerifyDataChecker(FPWizard parentDialog, VerifySignList parent){
        this.parentDialog = parentDialog;
        this.parent = parent;
    }

    /**print out with tag*/
    private void trace(String msg){
        SaveOutput.println("[VerifyDataChecker]" + msg);
    }

}
