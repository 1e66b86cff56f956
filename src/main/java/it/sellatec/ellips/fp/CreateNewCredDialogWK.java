/*
 * Carries out key generation for CreateNewCredDialog. doWork runs the steps in order, and each
 * step that touches the UI goes through execute with a mode handled by swingFunctions. The steps
 * are: PREPARE_EXEC locks the dialog and starts the bar, then a login check may show a token login
 * dialog, then GENKEYS_EXEC, then the token's object list is scanned for the alias, with
 * MANAGE_ALIAS resolving a clash, and finally generateRSAKeyPair and STOP_EXEC. abort_operation,
 * errorMsg, alias and aliasMode are shared by both sides, and doWork reads what the UI step wrote
 * as soon as each execute call returns.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import javax.swing.JOptionPane;

public class CreateNewCredDialogWK extends FPWorker {
    CreateNewCredDialog parentDialog;
    /**
     * Set on failure or cancel; stopWork then shows errorMsg and leaves the dialog open instead of
     * hiding it.
     */
    boolean abort_operation = false;
    private String errorMsg = null;

    /**
     * modes in which this dialog can be executed
     */
    private final int PREPARE_EXEC = 1;
    private final int CHECK_DEVICE = 2;
    private final int GENKEYS_EXEC = 3;
    private final int STOP_EXEC = 4;
    private final int MANAGE_ALIAS = 5;

    private String alias = null;
    private int usage;
    private int keyLen;
    /**
     * Passed to generateRSAKeyPair: it stays 0 when the alias is new or was swapped for a fresh
     * one, and MANAGE_ALIAS sets 1 for replace and 2 for duplicate.
     */
    int aliasMode = 0;

    /**
     * Each return path executes STOP_EXEC exactly once before leaving, so the bar is stopped and
     * the user is told the outcome.
     */
    protected void doWork() {
        int error = 0;

        // Prepara l'esecuzione
        execute(PREPARE_EXEC);

        // check device for login
        try {
            // Runs before any object listing or key generation; a failure ends the run, with the
            // exception message shown as the error.
            checkDevice();
        } catch (FPGeneralException e) {
            // device and/or user error occurred
            trace("[doWork] Error accessing device: " + e.getMessage());
            if (SaveOutput.isLogginActive())
                e.printStackTrace();
            // notify the error in sync mode with swing system
            abort_operation = true;
            errorMsg = e.getMessage();
            execute(STOP_EXEC);
            return;
        }

        // Generazione della chiave da inserire nella smartcard
        execute(GENKEYS_EXEC);

        // aggiungi qui la manipolazione dell'alias
        try {

            trace("Retireving alias list");
            String[] aliasList = FPMainFrame.cps.listObjects(null, (byte) -1);

            // if the list already cantains this alias,ask what to do
            // with duplicates
            trace("Looking for duplicate alias...");

            for (int i = 0; i < aliasList.length; i++) {
                if (alias.compareTo(aliasList[i]) == 0) {
                    trace("Alias already found...");

                    // ask for mode
                    execute(MANAGE_ALIAS);

                    if (abort_operation) {
                        trace("abort operation");
                        execute(STOP_EXEC);
                        return;
                    }

                    // Setting i to -1 makes the loop's i++ restart at 0, so the whole list is
                    // checked again against the new alias. E.g. "a" clashes, the user enters "b",
                    // and "b" is compared from the first entry onward.
                    if (aliasMode == 0) {
                        // a new alias was entered: restart the duplicate research
                        i = -1;
                        continue;
                    } else {
                        // go ahead with already choosen alias
                        // stop duplicate research
                        break;
                    }
                }
            }

            // set the alias from which the user viewed this dialog
            // (or validated by user if already existing)
            parentDialog.setAliasTextField(alias);

            trace("[doWork] alias = " + alias);
            trace("[doWork] usage = " + usage);
            trace("[doWork] keys len = " + keyLen);

            // The alias passed here is the one left after clash handling, and the text field was
            // just updated to show it. A CapiException from this call or from listObjects is
            // turned into a message text by ApiMessages.
            FPMainFrame.cps.generateRSAKeyPair(alias, usage, keyLen, aliasMode);

        } catch (CapiException e) {
            // close dialog and notify if any errors has encountered
            trace("[doWork] Error while creating keys: " + e.getMessage());
            if (SaveOutput.isLogginActive())
                e.printStackTrace();

            // notify the error in sync mode with swing system
            abort_operation = true;
            errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
            execute(STOP_EXEC);
            return;
        }

        execute(STOP_EXEC);
    }

    /**
     * Handles the UI side of the step chosen by execType. The CHECK_DEVICE and MANAGE_ALIAS
     * branches pause the bar while their dialog is open and restart it afterwards.
     */
    protected void swingFunctions() {
        switch (execType) {
            case PREPARE_EXEC:
                trace("[swingFunctions]Executing PREPARE_EXEC...");

                parentDialog.playProgressBar();
                parentDialog.setEnabled(false);

                trace("[swingFunctions]PREPARE_EXEC Done.");
                break;

            case CHECK_DEVICE: {
                parentDialog.setOperation(FPMainFrame.dictionary.getString("CreateNewCredDialog.Operation.LookingForToken"));
                parentDialog.pauseProgressBar();

                trace("[checkDevice]:Launching logging dialog...");
                // checkDevice calls isLogged again after this returns, so success is judged from
                // the token state, not from this dialog.
                TokenLogin tkLoginDialog = new TokenLogin(FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"), true, false);
                tkLoginDialog.setLocation(20, 20);
                tkLoginDialog.setVisible(true);

                parentDialog.playProgressBar();
                break;
            }

            case GENKEYS_EXEC:
                trace("[swingFunctions]Executing GENKEYS_EXEC...");

                parentDialog.setOperation(FPMainFrame.dictionary.getString("CreateNewCredDialog.Operation.GeneratingKeys"));
                parentDialog.playProgressBar();

                trace("[swingFunctions]GENKEYS_EXEC Done.");
                break;

            case STOP_EXEC:
                stopWork();
                break;

            case MANAGE_ALIAS:
                trace("[swingFunctions]Executing MANAGE_ALIAS...");
                parentDialog.pauseProgressBar();

                // A result of 3 also reads the new alias from FPAliasMode.getAlias(); any value
                // other than 1, 2 or 3 aborts with the localized cancel message.
                switch (FPAliasMode.showOptionPane(FPMainFrame.parentFrame)) {
                    case 1:
                        // replace
                        aliasMode = 1;
                        break;
                    case 2:
                        // duplicate
                        aliasMode = 2;
                        break;
                    case 3:
                        // new alias
                        aliasMode = 0;
                        alias = FPAliasMode.getAlias();
                        break;
                    default:
                        // cancel operation
                        abort_operation = true;
                        errorMsg = FPMainFrame.dictionary.getString("CreateNewCredDialog.OperationAborted.message");
                        break;
                }

                parentDialog.playProgressBar();

                trace("[swingFunctions]MANAGE_ALIAS Done.");
                break;
        }
    }

    /**
     * Stops and zeroes the bar and refreshes the calling KeyManager on both outcomes. On abort it
     * shows a warning and unlocks the dialog for another try; on success it shows an information
     * message and hides the dialog.
     */
    private void stopWork() {
        trace("[stopWork]");

        parentDialog.pauseProgressBar();
        parentDialog.resetProgressBar();
        parentDialog.caller.refresh();

        trace("[stopWork] abort operation? " + abort_operation);

        // if something went wrong ...
        if (abort_operation) {
            JOptionPane.showMessageDialog(FPMainFrame.parentFrame, errorMsg, FPMainFrame.dictionary.getString("CreateNewCredDialog.KeygenError.title"),
                    JOptionPane.WARNING_MESSAGE);
            parentDialog.resetOperation();
            parentDialog.setEnabled(true);

            return;
        }

        // ... else we are (almost) done.

        JOptionPane.showMessageDialog(FPMainFrame.parentFrame, FPMainFrame.dictionary.getString("CreateNewCredDialog.Information.message"),
                FPMainFrame.dictionary.getString("CreateNewCredDialog.Information.title"), JOptionPane.INFORMATION_MESSAGE);

        parentDialog.setVisible(false);
    }

    /**
     * Shows nothing when the token is already logged in. Otherwise the login dialog runs through
     * CHECK_DEVICE and the state is checked again: still not logged in gives code -3, and a
     * CapiException from either check gives code -2 with its message.
     */
    private void checkDevice() throws FPGeneralException {
        try {
            if (FPMainFrame.cps.isLogged()) {
                return;
            } else {
                // invoke the TPA loging dialog executor
                execute(CHECK_DEVICE);

                // check the existence of the selected TPA
                if (!FPMainFrame.cps.isLogged())
                    throw new FPGeneralException(FPMainFrame.dictionary.getString("CreateNewCredDialog.Device.invalid"), -3);
            }
        } catch (CapiException e) {
            trace("[checkDevice]: Capi Exception " + e.getErrorCode() + ": " + e.getMessage());
            throw new FPGeneralException(e.getMessage(), -2);
        }
    }

    /**
     * Class constructor.
     */
    public CreateNewCredDialogWK(CreateNewCredDialog parentDialog, String alias, int usage, int keyLen) {
        this.parentDialog = parentDialog;
        this.alias = alias;
        this.usage = usage;
        this.keyLen = keyLen;
    }

    private void trace(String msg) {
        SaveOutput.println("[CreateNewCredDialogWK]" + msg);
    }
}
