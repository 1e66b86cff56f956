/*
 * Prepares a PDF for signing with the same FPWorker step pattern: doWork asks for the file through
 * PREPARE_EXEC and checks that it is readable and opens as a SignedPDF. It then hands the PDF to
 * the SignPDFDialog and loads signature credentials. A signed PDF whose certification level is 1
 * is not signed again; the run stops and the verify wizard opens on it. stopWork shows errors, and
 * runs without cmdPDFSignFile or isDnD then loop back for another file; a clean pass ends in
 * next(1).
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.utils.RemoteSignatureCredDialog;

import java.io.File;

import javax.swing.JOptionPane;

public class InputFilePDFChecker extends FPWorker {
    
    /**
     * Dialog supplying the file name and run flags and receiving the SignedPDF; set only by the
     * constructor.
     */
    SignPDFDialog parentDialog;
    
//  steps
    private final int PREPARE_EXEC  = 1;
    private final int REQUEST_REMOTE_SIG_CRED = 2;
    private final int STOP_EXEC     = 3;
    
    /**
     * stopWork here never clears this flag, so doWork resets it at the start of each pass.
     */
    private boolean abort_operation = false;
    /**
     * Set true for every accepted PDF, so a PDF only receives an added signature.
     */
    private boolean addSign = true;
    private String errMsg = null;
    /**
     * Name read from the dialog for the current pass; the File and SignedPDF are built from it.
     */
    private String pdfEnvFileName = null;
    
    protected void doWork() {
        
        while (true) {
            
            errMsg = null;
            abort_operation = false;
            execute(PREPARE_EXEC);

            // No name ends the run as an interruption: errMsg is null, so stopWork hides the
            // dialog and doWork returns.
            if (parentDialog.getFileName() == null || parentDialog.getFileName().length() < 1) {
                errMsg = null;
                abort_operation = true;
                execute(STOP_EXEC);
                if (abort_operation) return;
                else continue;
            } else {
                
                if ( ! parentDialog.cmdPDFSignFile) {
                    parentDialog.DSUmf.appendToMsgArea(
                            FPMainFrame.dictionary.getString("SignDialog.File.SigningInProgress")+
                            " "+SignDialog.getNameOfFile(parentDialog.getFileName())+"...");
                }

                SignedPDF se = null;
                
                try {
                    pdfEnvFileName = parentDialog.getFileName();
                    trace("PDF envelope filename: " + pdfEnvFileName);
                    File f = new File(pdfEnvFileName);
                    // An unreadable file becomes a CapiException with code 50000 carrying
                    // InputFile.CannotRead, which the outer Exception handler shows.
                    if (! f.canRead() ) {
                        errMsg = FPMainFrame.dictionary.getString("InputFile.CannotRead");
                        throw new CapiException(errMsg, 50000);                        
                    }                    
                    try {
                        // controllo se la busta è PDF
                        se = new SignedPDF(pdfEnvFileName);
                        // Only signed PDFs are checked; certification level 1 stops the run
                        // without an error message.
                        if (se.isSigned()) {
                            int certLevel = se.getCertificationLevel();
                            if (certLevel == 1) {
                                trace("PDF is certified and no changes are allowed.");
                                JOptionPane.showMessageDialog(this.parentDialog,
                                        FPMainFrame.dictionary.getString("SignVerifyList.certified.no.changes-allowed"),
                                        FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"),
                                        JOptionPane.WARNING_MESSAGE 
                                        );
                                errMsg = null;
                                abort_operation = true;
                                // errMsg null makes stopWork hide the dialog as an interruption
                                // before verifyWizard opens currentFileName.
                                execute(STOP_EXEC);
                                this.parentDialog.DSUmf.verifyWizard(this.parentDialog.currentFileName);                                
                                return;         
                            }
                        }
                        
                    } catch (CapiException ex) {
                        // Any CapiException from opening or inspecting the PDF, including from
                        // isSigned or getCertificationLevel, is reported as InputFile.isNotPdf.
                        errMsg = FPMainFrame.dictionary.getString("InputFile.isNotPdf");
                        throw new CapiException(errMsg, 50000);
                    }
                    // addSign is forced true, so addingSigners is set for every accepted PDF.
                    addSign = true;
                    if ( addSign ) {
                        parentDialog.addingSigners = true;
                    }else{
                        trace("controllo sbagliato");
                    }
                    // The dialog receives the SignedPDF as its envelope, and setPKCS7 is given
                    // true.
                    parentDialog.setSignedEnvelope(se);
                    parentDialog.setPKCS7(this.addSign);

                    // A cancel in REQUEST_REMOTE_SIG_CRED stops with no message and returns;
                    // otherwise Utils.remoteSignLogin runs before loadCredentials.
                    if (parentDialog.isRemoteSign()) {
                                                // REQUEST_REMOTE_SIG_CRED
                        execute(REQUEST_REMOTE_SIG_CRED);
                        if (canceled_by_user) {
                            abort_operation = true;
                            execute(STOP_EXEC);
                            return;
                        }
                        trace("[dowork] initing remote signature .... ");
                        Utils.remoteSignLogin(remote_sign_user, remote_sign_pwd);
                        parentDialog.loadCredentials();
                    } else {
                        // Local credentials load only when FPMainFrame.cps reports a login; a
                        // CapiException here is only logged.
                        try {
                            if (FPMainFrame.cps.isLogged())
                                parentDialog.loadCredentials();
                        } catch (CapiException e) {
                            if (SaveOutput.isLogginActive()) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                } catch (Exception e) {

                    trace("[doWork] Unattended exception managing envelope: " + e.getMessage());
                    errMsg = e.getMessage();
                    if (SaveOutput.isLogginActive()) {
                        e.printStackTrace();
                    }
                    abort_operation = true;
                    execute(STOP_EXEC);
                    // cmdPDFSignFile or isDnD runs end after the message; others loop back, and
                    // since stopWork cleared the file name, PREPARE_EXEC browses again.
                    if (parentDialog.cmdPDFSignFile || parentDialog.isDnD) {
                        return;
                    } else {
                        continue;
                    }
                
                } catch (Throwable e) {

                    // Reached only for Throwables that are not Exceptions; stopWork leaves
                    // abort_operation true, so this path returns.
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
            // Only a complete pass gets here; STOP_EXEC then runs stopWork with abort_operation
            // false, which calls next(1).
            break;
        }
                
        // STOP_EXEC
        execute(STOP_EXEC);        
        return;
        
    }

    /**
     * Stops the timer only if one exists, clears progress and operation text, then reports an
     * error, reports an interruption, or advances with next(1).
     */
    private void stopWork() {
                
        if (parentDialog.timer!=null) parentDialog.timer.stop();
        parentDialog.resetProgressBar();
        parentDialog.setOperation("");
        
        // se si è verificato un errore visualizza il messaggio all'utente ...
        if (abort_operation) {
            if (errMsg != null) {
                JOptionPane.showMessageDialog(this.parentDialog,
                        errMsg,
                        FPMainFrame.dictionary.getString("InputFile.ErrorOpenTitle"),
                        JOptionPane.WARNING_MESSAGE);
                // After an error the next operation is re-enabled and the file name cleared;
                // cmdPDFSignFile or isDnD runs also close the dialog, matching doWork returning
                // for them.
                parentDialog.enableNextOperation();
                parentDialog.setFileName(null);
                if (parentDialog.cmdPDFSignFile || parentDialog.isDnD) {
                    parentDialog.setFileName(null);
                    parentDialog.setVisible(false);
                }
            } else {
                if ( ! parentDialog.cmdPDFSignFile) {
                    parentDialog.DSUmf.appendToMsgArea(
                            FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user"));
                }
                parentDialog.setVisible(false);
            }
        } else
            // ... altrimenti richiama il passo successivo
            parentDialog.next(1);
    }
        
    /**
     * PREPARE_EXEC always starts the timer and sets the operation text, but opens the browser only
     * when neither cmdPDFSignFile nor isDnD is set.
     */
    protected void swingFunctions() {
        switch (execType) {
        case REQUEST_REMOTE_SIG_CRED:
            RemoteSignatureCredDialog remoteCred =
                new RemoteSignatureCredDialog(parentDialog.parent,this);
            remoteCred.setVisible(true);
            trace("[swingFunctions]Executing REQUEST_REMOTE_SIG_CRED...");
            break;
        case PREPARE_EXEC:
            trace("[swingFunctions]Executing PREPARE_EXEC...");
            if (!parentDialog.timer.isRunning()) parentDialog.timer.start();
            parentDialog.setOperation(FPMainFrame.dictionary.getString("InputFile.operation.fileOpen"));
            if (!(parentDialog.cmdPDFSignFile || parentDialog.isDnD) ) {
                parentDialog.browseFile();
            }
                                    
            trace("[swingFunctions]PREPARE_EXEC Done.");
            break;

        case STOP_EXEC: 
            stopWork(); 
            break;
        }
    }
    
    
    public InputFilePDFChecker(SignPDFDialog parentDialog) {
        this.parentDialog = parentDialog;
    }
    

    private void trace(String msg) {
        SaveOutput.println("[InputFilePDFChecker]" + msg);
    }

}
