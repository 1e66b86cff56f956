/*
 * Runs one export from the device to a file and drives an ExportDialog through its steps. doWork
 * does the non-GUI work: it checks the alias, takes the target path from the dialog, makes sure
 * the device is logged in, and reads data, a certificate or a PKCS#12 credential depending on
 * objType. It then appends a default extension if needed, asks before overwriting, and writes the
 * bytes. Each phase is announced by passing a step code to execute, and swingFunctions switches on
 * execType to update the dialog, open the chooser, show the login or overwrite prompt, or finish.
 * abort_operation and errorMsg are shared by both sides and decide which message stopWork shows
 * before it hides the dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.io.File;

import javax.swing.JOptionPane;

public class ExportWK extends FPWorker {
    ExportDialog parentDialog;
    /**
     * Set by doWork on any failure or cancel, and by the OVERWRITE_FILE step when the user
     * declines.
     */
    boolean abort_operation = false;
    /**
     * A non-null value means stopWork shows a warning containing it.
     */
    private String errorMsg = null;

    /**
     * Step codes passed to execute and matched in swingFunctions.
     */
    private final int PREPARE_EXEC = 1;
    private final int CHECK_DEVICE = 2;
    private final int EXPORT_CERT = 3;
    private final int SAVE_FILE = 4;
    private final int OVERWRITE_FILE = 5;
    private final int STOP_EXEC = 6;

    private String certFileName = null;
    private String alias = null;
    private String pwd = null;

    //type of exporting cred (cert, dig cred)
    private int objType;

    protected void doWork() {
        int error = 0;
        // PREPARE_EXEC runs browseFile, so the filename read further down relies on this step
        // coming first.
        execute(PREPARE_EXEC);

        //to read data
        byte cred[] = null;

        trace("Checking alias...");
        // A null or empty alias stops the export with a message, which stopWork then shows.
        if ((alias == null) || (alias.length() == 0)) {
            abort_operation = true;
            errorMsg = FPMainFrame.dictionary.getString("ExportCertDialog.AliasNotSpec.message");

            execute(STOP_EXEC);
            return;
        }

        //check for file name
        trace("Checking filename...");
        certFileName = parentDialog.getFilename();
        // A null filename means the chooser was cancelled, so the export aborts without errorMsg
        // and stopWork only hides the dialog.
        if (certFileName == null) {
            abort_operation = true;
            execute(STOP_EXEC);
            return;
        }

        execute(EXPORT_CERT);

        try {
            trace("Checking device...");
            // On failure, the message from the FPGeneralException becomes the warning shown to the
            // user.
            checkDevice();
        } catch (FPGeneralException ex) {
            trace("[doWork] Error accessing device: " + ex.getMessage());
            if (SaveOutput.isLogginActive())
                ex.printStackTrace();

            abort_operation = true;
            errorMsg = ex.getMessage();
            execute(STOP_EXEC);
            return;
        }

        try {
            switch (objType) {
                case 1: {
                    //data
                    trace("Getting data from token at label " + alias);
                    cred = FPMainFrame.cps.getData(alias);
                    trace("Data exported");
                    break;
                }

                case 2: {
                    //certificate
                    trace("Exporting certificate...");
                    // The certificate's bytes are Base64-decoded before saving, so the file holds
                    // the decoded binary form.
                    cred = FPMainFrame.cps.getCertificate(alias).getBytes();
                    cred = Util.base64Decode(cred);
                    //check for file extension
                    String certFileExt = "." + FPMainFrame.cfg.getElement("cert.extension", "cer");
                    // The comparison ignores case; with the default "cer", "mycert.CER" is kept
                    // and "mycert" becomes "mycert.cer".
                    if (!certFileName.toUpperCase().endsWith(certFileExt.toUpperCase()))
                        certFileName += certFileExt;

                    trace("Certificate exported");
                    break;
                }

                case 4: {
                    //PKCS#12 credential
                    //check for keyexport capability
                    if (!FPMainFrame.cps.canExportKeys(null)) {
                        abort_operation = true;
                        trace("can't export keys on current device");

                        errorMsg = FPMainFrame.dictionary.getString("ExportCredDialog.OperationNotValid.message");
                        execute(STOP_EXEC);
                        return;
                    }

                    trace("Exporting credential...");
                    cred = FPMainFrame.cps.exportPKCS12(alias, pwd);

                    //check for file extension
                    String p12ext = "." + FPMainFrame.cfg.getElement("p12.extension", "p12");
                    String pfxext = "." + FPMainFrame.cfg.getElement("pfx.extension", "pfx");
                    // Either extension is accepted in any case; otherwise the p12 one is appended,
                    // so "id.pfx" is kept and "id" becomes "id.p12".
                    if (!certFileName.toUpperCase().endsWith(p12ext.toUpperCase())
                            && !certFileName.toUpperCase().endsWith(pfxext.toUpperCase())) {
                        certFileName += p12ext;
                    }

                    trace("Credential exported");
                    break;
                }
            }

            // Data exports (objType 1) keep the chosen name unchanged.
            execute(SAVE_FILE);

            trace("Saving to file " + certFileName + "...");
            File fpFile = new File(certFileName);
            if (fpFile.exists()) {
                // The OVERWRITE_FILE step asks the user; a "no" sets abort_operation, and errorMsg
                // is cleared so stopWork closes without any message.
                execute(OVERWRITE_FILE);

                if (abort_operation) {
                    errorMsg = null;
                    execute(STOP_EXEC);
                    return;
                }
            }
            Util.saveToFile(cred, certFileName);

            trace("File " + certFileName + " successfully created");
        } catch (CapiException ex) {
            // A CapiException from the device calls is turned into a user message through
            // ApiMessages, looked up by its error code.
            trace("[doWork] Error importing certificate: " + ex.getMessage());
            if (SaveOutput.isLogginActive())
                ex.printStackTrace();

            abort_operation = true;
            errorMsg = ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage());
            execute(STOP_EXEC);
            return;

        }

        // Reaching here leaves abort_operation false and errorMsg null, so stopWork shows the
        // success message.
        execute(STOP_EXEC);
    }

    /**
     * errorMsg takes precedence; the success message appears only when nothing aborted and a
     * filename exists, and the dialog is hidden in every case.
     */
    private void stopWork() {
        if (errorMsg != null)
            JOptionPane.showMessageDialog(parentDialog,
                    FPMainFrame.dictionary.getString("ExportDataDialog.ExportError.message") + errorMsg,
                    FPMainFrame.dictionary.getString("ExportDataDialog.ExportError.title"), JOptionPane.WARNING_MESSAGE);
        else if ((!abort_operation) && (parentDialog.getFilename() != null))
            JOptionPane.showMessageDialog(parentDialog,
                    FPMainFrame.dictionary.getString("ExportDataDialog.ExportOk.message"),
                    FPMainFrame.dictionary.getString("ExportDataDialog.ExportOk.title"), JOptionPane.INFORMATION_MESSAGE);

        parentDialog.setVisible(false);
    }

    protected void swingFunctions() {
        switch (execType) {
            case PREPARE_EXEC: {
                trace("[swingFunctions]Executing PREPARE_EXEC...");
                parentDialog.setOperation(FPMainFrame.dictionary.getString("ExportCertDialog.Operation.GetCert"));
                parentDialog.browseFile();
                trace("[swingFunctions]PREPARE_EXEC Done.");
                break;
            }

            case EXPORT_CERT: {
                trace("[swingFunctions]Executing EXPORT_CERT...");
                parentDialog.setOperation(FPMainFrame.dictionary.getString("ExportCertDialog.Operation.ExpCert"));
                trace("[swingFunctions]EXPORT_CERT Done.");
                break;
            }

            case SAVE_FILE: {
                trace("[swingFunctions]Executing SAVE_FILE...");
                parentDialog.setOperation(FPMainFrame.dictionary.getString("ExportCertDialog.Operation.SaveFile"));
                trace("[swingFunctions]SAVE_FILE Done.");
                break;
            }

            case OVERWRITE_FILE: {
                trace("[swingFunctions]Executing MANAGE_CRED_TYPE...");
                // Any answer other than YES, including closing the prompt, sets abort_operation.
                int ret = Utils.showOptionDialog(FPMainFrame.parentFrame,
                        FPMainFrame.dictionary.getString("ExportCertDialog.Overwrite.message"),
                        FPMainFrame.dictionary.getString("ExportCertDialog.Overwrite.title"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, null, null);
                if (ret != JOptionPane.YES_OPTION)
                    abort_operation = true;

                trace("[swingFunctions]MANAGE_CRED_TYPE Done.");
                break;
            }

            case STOP_EXEC: {
                stopWork();
                break;
            }

            case CHECK_DEVICE: {
                parentDialog.setOperation(FPMainFrame.dictionary.getString("ExportCertDialog.Operation.LookingForToken"));

                trace("[checkDevice]:Launching logging dialog...");
                // Shows a TokenLogin dialog at (20, 20); checkDevice checks isLogged again after
                // this step.
                TokenLogin tkLoginDialog = new TokenLogin(FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"), true, false);

                tkLoginDialog.setLocation(20, 20);
                tkLoginDialog.setVisible(true);
                break;
            }
        }
    }

    /**
     * Returns at once if the device is already logged in; otherwise it asks for a login and then
     * checks again. Still not logged in raises code -3, and a CapiException is rethrown as code -2
     * with its message.
     */
    private void checkDevice() throws FPGeneralException {
        try {
            if (FPMainFrame.cps.isLogged())
                return;

            //Notify to GUI that we are waiting for card
            execute(CHECK_DEVICE);

            if (!FPMainFrame.cps.isLogged())
                throw new FPGeneralException(FPMainFrame.dictionary.getString("ExportCertDialog.Device.invalid"),
                        -3);
        } catch (CapiException ex) {
            trace("[checkDevice]: Capi Exception " + ex.getErrorCode() + ": " + ex.getMessage());
            throw new FPGeneralException(ex.getMessage(), -2);
        }
    }

    /**
     * Creates a new export worker with the following params
     *
     * @param _master
     *          Master dialog in which the "work" will be done
     * @param objType
     *          type of object to export: data, certificate or credential
     * @param _alias
     *          label of the object to retrieve from the device
     * @param _pwd
     *          password used to export the credential
     */
    public ExportWK(ExportDialog _master, int objType, String _alias, String _pwd) {
        // Stores the dialog, alias, object type and password for doWork to use later.
        parentDialog = _master;
        alias = _alias;
        this.objType = objType;
        pwd = _pwd;
    }

    /**
     * Log lines are prefixed with "[ExportCertificateWK]".
     */
    private void trace(String s) {
        SaveOutput.println("[ExportCertificateWK]" + s);
    }
}
