/*
 * Gets the file to encrypt for a CiphDialog, wraps it in a CiphEnvelope and loads certificates
 * through the dialog. It uses the FPWorker step pattern, with doWork calling execute with
 * PREPARE_EXEC or STOP_EXEC and swingFunctions doing the dialog work. A CiphDialogLDAP that
 * already has a currentDirName skips the file and only loads certificates. stopWork shows errors
 * and the loop then asks for another file; a completed pass ends with next(7) and the dialog made
 * visible.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import javax.swing.JOptionPane;

public class InputFileToCiphChecker extends FPWorker {

    /**
     * Dialog supplying the input name and receiving the envelope; set only by the constructor.
     */
    CiphDialog parentDialog;

//  steps
    private final int PREPARE_EXEC  = 1;
    private final int STOP_EXEC     = 2;

    /**
     * stopWork clears it after showing an errMsg, so doWork loops; on an interruption it stays
     * true and doWork returns.
     */
    private boolean abort_operation = false;
    private boolean addSign = true;
    private String errMsg = null;

    protected void doWork() {

        while (true) {

            execute(PREPARE_EXEC);

            // With a directory already chosen, certificates load and STOP_EXEC runs with
            // abort_operation false; a CapiException is only logged and the file path follows.
            if (parentDialog instanceof CiphDialogLDAP) {
                try {
                    if (((CiphDialogLDAP)parentDialog).currentDirName != null) {
                        parentDialog.loadCertificates();
                        // STOP_EXEC
                        execute(STOP_EXEC);
                        return;
                    }
                } catch(CapiException e) {
                    if (SaveOutput.isLogginActive()) e.printStackTrace();
                }
            }

            // Example: a SignDialog whose signer count is 0 passes false to every getFileName call
            // below; any other dialog passes true.
            boolean considerTemp = true;
            if ((parentDialog instanceof SignDialog) && (((SignDialog)parentDialog).jPanelSignersList.countSigners() <= 0))
                considerTemp = false;

            // errMsg is null here because stopWork clears it after showing, so a missing name
            // closes the dialog and the run returns.
            if (parentDialog.getFileName(considerTemp) == null || parentDialog.getFileName(considerTemp).length() < 1) {
                trace("[doWork] filename ko: "+parentDialog.getFileName(considerTemp));
                abort_operation = true;
                execute(STOP_EXEC);
                if (abort_operation)
                    return;
                else
                    continue;
            } else {
                                
                CiphEnvelope ee = null;

                try {
                    // PKCS#7 building
                    ee = new CiphEnvelope();
                    // The envelope is handed to the dialog before certificates load, so a
                    // certificate CapiException, only logged, leaves it in place.
                    ee.setData(parentDialog.getFileName(considerTemp));
                    parentDialog.setEncryptedEnvelope(ee);

                    try {
                        trace("[doWork] calling parentDialog.loadCertificates()");
                        parentDialog.loadCertificates();
                    } catch (CapiException e) {
                        if (SaveOutput.isLogginActive()) {
                            e.printStackTrace();
                        }
                    }

                } catch (CapiException e) {

                    trace("[doWork] Unattended exception managing envelope: " + e.getMessage());
                    // After showing this text stopWork clears abort_operation, the file name and
                    // errMsg, so the loop asks for another file.
                    errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
                    if (SaveOutput.isLogginActive()) {
                        e.printStackTrace();
                    }
                    abort_operation = true;
                    execute(STOP_EXEC);
                    if (abort_operation)
                        return;
                    else continue;
                
                } catch (Exception e) {

                    trace("[doWork] Unattended exception managing envelope: " + e.getMessage());
                    errMsg = e.getMessage();
                    if (SaveOutput.isLogginActive()) {
                        e.printStackTrace();
                    }
                    abort_operation = true;
                    execute(STOP_EXEC);
                    if (abort_operation)
                        return;
                    else continue;
                }
            }
            // Success leaves the loop; the final STOP_EXEC calls next(7) and shows the dialog.
            break;
        }
                
        // STOP_EXEC
        execute(STOP_EXEC);        
        return;
        
    }

    /**
     * Also re-enables the dialog before reporting an error, closing on interruption, or moving on
     * with next(7).
     */
    private void stopWork() {

        parentDialog.timer.stop();
        parentDialog.resetProgressBar();
        parentDialog.setOperation("");
        parentDialog.setEnabled(true);

        // se si è verificato un errore visualizza il messaggio all'utente ...
        if (abort_operation) {
            if (errMsg != null) {
                JOptionPane.showMessageDialog(parentDialog,
                        errMsg,
                        FPMainFrame.dictionary.getString("InputFileToCiph.ErrorOpenTitle"),
                        JOptionPane.WARNING_MESSAGE);
                abort_operation = false;
                parentDialog.setFileName(null);
                // Cleared so a later missing-name pass counts as an interruption rather than this
                // error.
                errMsg = null;
            } else {
                parentDialog.setVisible(false);
            }
        } else {
            // ... altrimenti richiama il passo successivo
            parentDialog.next(7);
            parentDialog.setVisible(true);
        }
    }

    protected void swingFunctions() {
        switch (execType) {
        case STOP_EXEC:
            trace("[swingFunctions]Executing STOP_EXEC...");                
            stopWork();
            break;
        case PREPARE_EXEC:
            trace("[swingFunctions]Executing PREPARE_EXEC...");
            // Per CiphDialogLDAP si chiede il file solo se non sono già indicati né file né directory
            if (!(parentDialog instanceof CiphDialogLDAP) || (parentDialog.getFileName() == null && ((CiphDialogLDAP)parentDialog).currentDirName == null)) { 
                if (!parentDialog.timer.isRunning()) parentDialog.timer.start();
                parentDialog.setOperation(FPMainFrame.dictionary.getString("InputFileToCiph.operation.fileOpen"));
                parentDialog.browseFile();
            }
            trace("[swingFunctions]PREPARE_EXEC Done.");
            break;
        }
    }


    public InputFileToCiphChecker(CiphDialog parentDialog) {
        this.parentDialog = parentDialog;
    }


    private void trace(String msg) {
        SaveOutput.println("[InputFileToCiphChecker]" + msg);
    }

}
