/*
 * Prepares the input file for signing as an FPWorker: doWork loops through numbered steps passed
 * to execute, and swingFunctions does the dialog work for the step held in execType. A file that
 * loads as an envelope gets another signature, possibly after an ASK_SIGN_MODE choice. A detached
 * envelope also asks for its data file, and any other file is wrapped in a new envelope. The
 * result and signature credentials are handed to the SignDialog. stopWork then reports an error,
 * closes the dialog on interruption, or calls next(1). The fields abort_operation, addSign and
 * errMsg are shared by both sides and decide each branch.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.utils.RemoteSignatureCredDialog;

import java.io.File;

import javax.swing.JOptionPane;

public class InputFileChecker extends FPWorker {

    /**
     * Dialog that supplies the file names and run flags read here and receives the prepared
     * envelope; set only by the constructor.
     */
    SignDialog parentDialog;

//  steps
    private final int PREPARE_EXEC  = 1;
    /**
     * Step codes passed to execute and matched in swingFunctions, so each value must stay
     * distinct.
     */
    private final int ASK_SIGN_MODE = 2;
    private final int REQUEST_REMOTE_SIG_CRED = 3;
    private final int ASK_DETACH_DATA = 4;
    private final int STOP_EXEC     = 5;

    /**
     * Set before each failing or cancelled STOP_EXEC; stopWork clears it only after showing an
     * errMsg, so doWork reading it afterwards tells a shown error (loop again) from an
     * interruption (return). It is not reset at the top of the loop.
     */
    private boolean abort_operation = false;
    /**
     * True when the input receives another signature in its existing envelope, false when a new
     * envelope is built around the file; ASK_SIGN_MODE may overwrite it.
     */
    private boolean addSign = true;
    /**
     * Set from prefs.p7Envelope.generate.detached when a new envelope is built; it selects mode 2
     * rather than 1 for setData.
     */
    private boolean detached = false;
    /**
     * Text stopWork shows; null means the abort counts as a user interruption, which closes the
     * dialog instead of reporting an error.
     */
    private String errMsg = null;

    /**
     * Loops until a file is prepared or the run ends; shown errors send it back for another file,
     * while a full pass breaks out and the final STOP_EXEC advances the dialog.
     */
    protected void doWork() {

        while (true) {

            // PREPARE_EXEC opens the browser unless cmdP7SignFile or isDnD is set, with
            // askAlwaysInputFile forcing it anyway; the check below reads whatever name the dialog
            // then holds.
            execute(PREPARE_EXEC);
            errMsg = null;

            // With no name, errMsg stays null, so stopWork hides the dialog and leaves
            // abort_operation true, which makes this branch return.
            if (parentDialog.getFileName() == null || parentDialog.getFileName().length() < 1) {
                errMsg = null;
                abort_operation = true;
                execute(STOP_EXEC);
                if (abort_operation) return;
                else continue;
            } else {

                // Progress text goes to the DSUmf message area only when cmdP7SignFile is not set.
                if ( ! parentDialog.cmdP7SignFile) {
                    parentDialog.DSUmf.appendToMsgArea(
                            FPMainFrame.dictionary.getString("SignDialog.File.SigningInProgress")+
                            " "+SignDialog.getNameOfFile(parentDialog.getFileName())+"...");
                }

                SignEnvelope se = null;

                try {
                    File f = new File(parentDialog.getFileName());
                    // A zero-length file is rejected before parsing; stopWork shows
                    // InputFile.isEmpty and clears the file name, then cmdP7SignFile or isDnD runs
                    // end while others ask again.
                    if (f.length() == 0) {
                        trace("document to sign is empty");
                        errMsg = FPMainFrame.dictionary.getString("InputFile.isEmpty");
                        abort_operation = true;
                        execute(STOP_EXEC);
                        if (parentDialog.cmdP7SignFile || parentDialog.isDnD) {
                            return;
                        } else {
                            continue;
                        }
                    }
                    boolean askData = false;
                    // Loading classifies the file: success means an existing signed envelope,
                    // ENV_NO_DATA a detached one needing its data, and any other CapiException a
                    // plain document to wrap.
                    se = new SignEnvelope(parentDialog);
                    try {
                        se.load(parentDialog.getFileName());
                        addSign = true;
                    } catch (CapiException et) {
                        /*
                         * Controllo se l'input file è una busta PKCS#7 firmata.
                         * Se sì, se la visualizzazione della dialog di scelta è
                         * true la dialog è mostrata, altrimenti la funzione di
                         * firma della busta PKCS#7 è invocata direttamente.
                         */
                        if (et.getErrorCode() == CapiException.ENV_NO_DATA) {
                            // se l'input file è una busta PKCS#7 detached, addSign deve
                            // essere a true per fare in modo che si entri nell'if
                            // e si mostri il pannello per richiedere il file con i dati.
                            addSign = true;
                            askData = true;
                        } else {
                            addSign = false;
                        }
                    }

                    if ( addSign ) {
                        // ASK_SIGN_MODE
                        trace("document to sign is a PKCS#7 Signed Envelope: " + addSign);
                        // ASK_SIGN_MODE may set addSign false (choice 1) or abort (any choice
                        // other than 1 or 2); with askSignInternalExternMode off it just keeps
                        // addSign true.
                        execute(ASK_SIGN_MODE);
                        if (abort_operation)
                            return;

                        // Checked again because ASK_SIGN_MODE may have turned addSign off, sending
                        // control to the new-envelope branch below.
                        if ( addSign ) {
                            /* Richiesta dati in caso di busta detached. */
                            if ( askData ) {
                                // ASK_DETACH_DATA
                                execute(ASK_DETACH_DATA);
                                if (abort_operation)
                                    return;
                                // The envelope is rebuilt after the data file is chosen: with no
                                // data file it is loaded with false, otherwise together with that
                                // file, and the dialog is marked detached either way.
                                se = new SignEnvelope(parentDialog);
                                if(parentDialog.getDataFileName() == null) {
                                    se.load(parentDialog.getFileName(), false);
                                }
                                else{
                                    se.load(parentDialog.getFileName(), parentDialog.getDataFileName());
                                }
                                parentDialog.setDetached();
                            }
                            // Tells the dialog signers are being added to an existing envelope.
                            parentDialog.addingSigners = true;
                        }
                    }
                    if ( ! addSign ) {
                        // A fresh envelope replaces the instance whose load failed.
                        se = new SignEnvelope(parentDialog);
                        trace("[doWork] Envelope created. Setting data to sign...");
                        if (FPMainFrame.cfg.getBinElement("prefs.p7Envelope.generate.detached",false )) {
                            trace("[doWork] detach mode");
                            detached = true;
                            parentDialog.setDetached();
                        }
                        // Example: with the detached preference on, setData gets 2 and the dialog
                        // is marked detached; otherwise it gets 1.
                        se.setData(parentDialog.getFileName(), (detached ? 2 : 1));
                        parentDialog.addingSigners = false;
                    }

                    /*
                     * Controllo sull'attivazione o meno della marca temporale associata
                     * alla firma.
                     * Se l'opzione della marca temporale è attivata, viene ricercata in configurazione l'opzione
                     * che determina se la marca temporale debba essere inclusa nella busta;
                     * se l'inclusione è attiva non si setta ora l'apposito flag nella busta.
                     */
                    boolean timeStampSignature =
                        FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false );
                    // Example: sign-and-timestamp on and includeTimeStamp false flags the
                    // signature timestamp now; includeTimeStamp true leaves it unflagged here.
                    if ( parentDialog.getSignAndTimeStamp() && ! timeStampSignature ) {
                        se.setSigTimeStamp();
                    }

                    // setPKCS7 receives addSign as it stands after ASK_SIGN_MODE.
                    parentDialog.setSignedEnvelope(se);
                    parentDialog.setPKCS7(this.addSign);

                    // doWork reads canceled_by_user, remote_sign_user and remote_sign_pwd right
                    // after REQUEST_REMOTE_SIG_CRED; a cancel stops with errMsg null, closing the
                    // dialog.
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
                        // Local credentials load only if FPMainFrame.cps reports a login; a
                        // CapiException here is only logged and does not stop preparation.
                        try {
                            if (FPMainFrame.cps.isLogged())
                                parentDialog.loadCredentials();
                        } catch (CapiException e) {
                            if (SaveOutput.isLogginActive()) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (CapiException e) {

                    int errCode = e.getErrorCode();

                    // traduco gli 'errCode' di Capi secondo la lingua del report di Banca d'Italia
                    if (FPMainFrame.buildProfile==FPMainFrame.BuildProfile.PROFILE_BANCAITALIA) {
                            // Under PROFILE_BANCAITALIA, 2013 becomes 2015 and 2016 becomes 2012
                            // before lookup; other codes pass unchanged.
                            if      (errCode==2013) errCode=2015;
                            else if (errCode==2016) errCode=2012;
                    }

                    trace("[doWork] CapiException " + errCode + " managing envelope: " + e.getMessage());
                    // After showing this text stopWork clears abort_operation, so the check below
                    // continues the loop to ask for another file.
                    errMsg = ApiMessages.getMsg(errCode, e.getMessage());
                    if (SaveOutput.isLogginActive()) {
                        e.printStackTrace();
                    }
                    abort_operation = true;
                    execute(STOP_EXEC);
                    if (abort_operation)
                        return;
                    else continue;

                } catch (Throwable e) {

                    // The fallback text is used in the trace and as errMsg when the Throwable
                    // has no message, so stopWork shows it as an error.
                    trace("[doWork] Unattended exception managing envelope: "  + (e.getMessage() != null ? e.getMessage() : "Errore in fase di acquisizione credenziali di firma"));
                    errMsg = (e.getMessage() != null ? e.getMessage() : "Errore in fase di acquisizione credenziali di firma");
                    if (SaveOutput.isLogginActive()) {
                        e.printStackTrace();
                    }
                    // errMsg is never null on this path, so stopWork clears abort_operation and
                    // the loop asks again, as for CapiException.
                    abort_operation = true;
                    execute(STOP_EXEC);
                    if (abort_operation)
                        return;
                    else continue;
                }
            }
            // Reached only after a full pass with abort_operation false, so the STOP_EXEC below
            // makes stopWork call next(1).
            break;
        }

        // STOP_EXEC
        execute(STOP_EXEC);
        return;

    }

    /**
     * Runs as STOP_EXEC: stops the timer and progress display, then picks its outcome from
     * abort_operation and errMsg.
     */
    private void stopWork() {

        parentDialog.timer.stop();
        parentDialog.resetProgressBar();
        parentDialog.setOperation("");

        // se si è verificato un errore visualizza il messaggio all'utente ...
        if (abort_operation) {
            if (errMsg != null) {
                if ( ! parentDialog.cmdP7SignFile) {
                    parentDialog.DSUmf.appendToMsgArea(errMsg);
                }
                JOptionPane.showMessageDialog(parentDialog,
                        errMsg,
                        FPMainFrame.dictionary.getString("SaveEnv.Error.title"),
                        JOptionPane.WARNING_MESSAGE);
                // Clearing the flag and the file name lets doWork loop back to a fresh
                // PREPARE_EXEC instead of returning.
                abort_operation = false;
                parentDialog.setFileName(null);
            } else {
                if ( ! parentDialog.cmdP7SignFile) {
                    parentDialog.DSUmf.appendToMsgArea(
                            FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user"));
                }
                // A null errMsg is treated as an interruption: the dialog closes and
                // abort_operation stays true.
                parentDialog.setVisible(false);
            }
        } else
            // ... altrimenti richiama il passo successivo
            parentDialog.next(1);
    }

    /**
     * STOP_EXEC and the cancel branch of ASK_SIGN_MODE both end in stopWork.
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
            // Browses when neither cmdP7SignFile nor isDnD is set, or when askAlwaysInputFile
            // forces it.
            if (!(parentDialog.cmdP7SignFile || parentDialog.isDnD) || parentDialog.askAlwaysInputFile) {
                if (!parentDialog.timer.isRunning()) parentDialog.timer.start();
                parentDialog.setOperation(FPMainFrame.dictionary.getString("InputFile.operation.fileOpen"));
                parentDialog.browseFile();
            }
            trace("[swingFunctions]PREPARE_EXEC Done.");
            break;
        case ASK_SIGN_MODE:
            if (parentDialog.askSignInternalExternMode) {
                trace("[swingFunctions]Executing ASK_SIGN_MODE...");
                // 1 sets addSign false (new envelope), 2 sets it true (added signature), any other
                // value aborts with no message.
                int signMode = AskSignModeDialog.showTypeDialog(parentDialog);
                switch (signMode) {
                case 1:
                    addSign = false;
                    break;
                case 2:
                    addSign = true;
                    break;
                default:
                    // STOP_EXEC with errMsg null reports an interruption; doWork then sees
                    // abort_operation still true and returns.
                    parentDialog.setVisible(false);

                    errMsg = null;
                    abort_operation = true;
                    execute(STOP_EXEC);
                    break;
                }
                trace("[swingFunctions]Executing ASK_SIGN_MODE Done.");
            } else addSign = true;
            break;
        case ASK_DETACH_DATA:
            trace("[swingFunctions]Executing ASK_DETACH_DATA...");
            // doWork afterwards handles a null getDataFileName by loading the envelope with false.
            if (!parentDialog.timer.isRunning()) parentDialog.timer.start();
            String t = FPMainFrame.dictionary.getString("InputFile.operation.detachFileOpen");
            parentDialog.setOperation(t);
            parentDialog.browseDataFile();
            trace("[swingFunctions]ASK_DETACH_DATA Done.");
            break;

        case STOP_EXEC:
            stopWork(); break;
        }
    }


    public InputFileChecker(SignDialog parentDialog) {
        this.parentDialog = parentDialog;
    }


    /**
     * Prefixes each log line with the class name.
     */
    private void trace(String msg) {
        SaveOutput.println("[InputFileChecker]" + msg);
    }

}
