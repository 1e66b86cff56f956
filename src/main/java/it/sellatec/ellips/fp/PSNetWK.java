/*
 * Runs the network-token setup as a background job: it posts a certificate-return request over
 * HTTPS with the user's basic-auth credentials, checks the reply, imports the returned certificate
 * with a server-side key into the token under the given alias, and saves the token configuration.
 * doWork drives the job, and the codes it passes to execute are the ones swingFunctions switches
 * on for dialogs and the final message. errorMsg is shared between the two sides: doWork sets it
 * on failure, and stopWork reads it to choose between the warning and the success message. A
 * ProgressMonitor with no buttons tracks the steps in fixed percentages.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.A1.A1Connection;
import it.sellatec.ellips.capi.A1.A1Response;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.provider.A1ServerKey;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.utils.ProxyCredDialog;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;

public class PSNetWK extends FPWorker {
    PSChooser parentDialog;
    boolean abort_operation = false;
    /**
     * Null means success; doWork's catch blocks set it and stopWork reads it.
     */
    private String errorMsg = null;
    /**
     * Codes that swingFunctions switches on: PREPARE_EXEC only traces, STOP_EXEC shows the result,
     * and REQUEST_PROXY_CRED opens the proxy-credentials dialog.
     */
    private final int PREPARE_EXEC = 1;
    private final int STOP_EXEC = 2;
    private final int REQUEST_PROXY_CRED = 3;
    private HttpsClient hc = null;
    /**
     * Alias and PIN feed the key import; tokenArgs is saved with the config and its first element
     * is passed on its own, so it must hold at least one entry.
     */
    String alias = null;
    String tkpin = null;
    Token token = null;
    String[] tokenArgs = null;
    /**
     * Null until runProgressBar builds it; stopProgressBar checks for null, so it can run after an
     * early failure.
     */
    ProgressMonitor pbar = null;

    @Override
    protected void doWork() {
        int error = 0;
        execute(PREPARE_EXEC);
        try {
            runProgressBar(100);
            HttpsClient.setDebug(true);
            HttpsClient hc = null;
            // Connects to the target in FPMainFrame.cdb on the configured port, or 8443 when none
            // is set, with a trust manager adapter tied to the dialog.
            hc = new HttpsClient(FPMainFrame.cdb,
                    FPMainFrame.cfg.getIntElement(FPConfigFile.CDB_SERVER_PORT, 8443), new HttpsTrustManagerAdapter(parentDialog));
            // The char[] from the password field is turned into a String for basic auth.
            hc.setBasicAuthParams(parentDialog.jTextFieldUser.getText(),
                                  new String(parentDialog.jPasswordField.getPassword()));
            trace("Applaying proxy settings...");
            updateProgressBar(20, 100);
            ShowDBCertWK.proxySettings(hc);

            // The request id is a pseudo-random value from 0 to 99999, seeded with the current
            // time in milliseconds and sent as text along with the alias typed in the dialog.
            Random idGenerator = new Random(new Date().getTime());
            int id = idGenerator.nextInt(100000);
            byte[] req = A1Connection.get_Request_RETURN_CERTIF(parentDialog.jTextFieldAlias.getText(), String.valueOf(id));
            ByteArrayInputStream bin = new ByteArrayInputStream(req);
            updateProgressBar(50, 100);
            // The server URL is trimmed of surrounding spaces; no content type or output file is
            // given, so the reply comes back as bytes.
            byte[] res = managePost(hc, parentDialog.jTextFieldServer.getText().trim(), null, bin, null);

            A1Response resp = A1Connection.getA1Resonse(new ByteArrayInputStream(res));
            // A reply that parses but reports failure becomes a CapiException carrying the
            // server's result code and message, which the outer catch turns into errorMsg.
            if (!resp.isOK()) {
                throw new CapiException("Not valid request: " + resp.getResultCode() + " - " +
                                        resp.getResultMessage(), 91007);
            }
            byte[] crt = resp.getData();
            updateProgressBar(60, 100);
            try {
                // Only CapiException is caught here; a non-RSA key makes the cast below throw
                // ClassCastException, which falls to the outer generic catch and its dictionary
                // message.
                Certificate cert = new Certificate(crt);
                ArubaSignLogger.get().debug("cert.getName(): " + cert.getName());
                RSAPublicKey pk = (RSAPublicKey) cert.getPublicKey();
                // Modulus and exponent are stored in netProp as decimal strings, and netProp then
                // goes to A1ServerKey along with the alias and PIN.
                parentDialog.netProp.setProperty("Modulus", pk.getModulus().toString());
                parentDialog.netProp.setProperty("PublicExponent", pk.getPublicExponent().toString());
                // Importo le credenziali di rete
                A1ServerKey sk = new A1ServerKey(alias, tkpin, parentDialog.netProp);
                token.importCredential(alias, sk, cert, 1, 1, true, false);
                updateProgressBar(90, 100);
            } catch (CapiException e) {
                trace("CAPI Exception " + e.getErrorCode() +
                      " during network credentials import: " + e.getMessage());
                errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
                // Returning right after STOP_EXEC keeps the final execute from being reached, so
                // the result is shown once.
                execute(STOP_EXEC);
                return;
            }
            // The server URL and token config are saved only after a successful import.
            FPMainFrame.cfg.setElement("token.network.url", parentDialog.jTextFieldServer.getText().trim());
            parentDialog.saveTokenConfig("NetworkToken", tokenArgs, -1, null, tokenArgs[0]);

        } catch (CapiException e) {
            trace("CAPI Exception " + e.getErrorCode() +
                  " during during network credentials configuration: " + e.getMessage());
            errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            trace("Exception constructing network credentials: " + e.getMessage());
            errorMsg = FPMainFrame.dictionary.getString("PSChooser.Error.initPS.message");
        }
        // Reached both after success and after the outer catches; whether errorMsg is null tells
        // stopWork which message to show.
        execute(STOP_EXEC);
    }


    /**
     * Posts the stream and returns the reply body, looping for as long as the server answers HTTP
     * 407. Each time it asks the user for proxy credentials, reloads user, domain and password
     * from the configuration and sets them on the client before trying again. Any other
     * CapiException is rethrown with the localized communication-error text in front and the same
     * error code; a user cancel ends the loop with a CapiException.
     */
    protected byte[] managePost(HttpsClient hc, String url, String contentType, InputStream postFileStream,
                                String saveToFileName) throws CapiException {
        while (true) {
            try {
                return hc.doPost(url, contentType, postFileStream, saveToFileName);
            } catch (CapiException e) {
                if (e.getErrorCode() != CapiException.HTTP_407)
                    throw new CapiException(FPMainFrame.dictionary.getString(
                                "PSChooser.network.communication.error") + "\n" +
                                            e.getMessage(), e.getErrorCode());
                else {
                    trace("[communicate] Exception: Invalid proxy credentials");
                    execute(REQUEST_PROXY_CRED);
                    // The cancel flag is read as soon as execute returns, so the user's answer in
                    // the proxy dialog must be known by then.
                    if (canceled_by_user)
                        throw new CapiException("Operazione interrotta", 1005);
                    trace("[communicate] setProxyCredentials .... ");
                    String proxyuser = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER);
                    String proxyuserdomain = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USERDOMAIN,
                                                                        null);
                    // SettingsProxy supplies the PROXY_PWD entry in clear form for the client.
                    String proxypwd = SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD, true);
                    hc.setProxyCredentials(proxyuser, proxypwd, proxyuserdomain);
                }
            }
        }
    }


    /**
     * Runs for STOP_EXEC: closes the progress monitor, shows errorMsg as a warning or else the
     * localized success message, and then re-enables the token tabs in either case.
     */
    private void stopWork() {
        trace("stopWork.....");
        // se c'è un errore lo notifica a video, altrimenti notifica l'OK
        if (errorMsg != null) {
            stopProgressBar();
            JOptionPane.showMessageDialog(parentDialog, errorMsg, "Errore", JOptionPane.WARNING_MESSAGE);
        } else {
            stopProgressBar();
            JOptionPane.showMessageDialog(parentDialog, FPMainFrame.dictionary.getString(
                                              "PSChooser.network.token.done"), FPMainFrame.dictionary.getString(
                                              "MainFrame.SaveCfg.title"), JOptionPane.INFORMATION_MESSAGE);
        }
        parentDialog.jTabbedPaneToken.setEnabled(true);
    }

    @Override
    protected void swingFunctions() {
        // Any execType other than the three codes is ignored.
        switch (execType) {
        case PREPARE_EXEC:
            trace("[swingFunctions]PREPARE_EXEC Done.");
            break;
        case STOP_EXEC:
            stopWork();
            break;
        case REQUEST_PROXY_CRED:
            // The proxy dialog gets this worker as well as the main parent window.
            ProxyCredDialog proxyCred = new ProxyCredDialog(parentDialog.parent, this);
            proxyCred.setVisible(true);
            trace("[swingFunctions]Executing REQUEST_PROXY_CRED...");
            break;
        default:

            break;
        }
    }


    public PSNetWK(PSChooser parentDialog, String alias, String tkpin, Token t, String[] tokenArgs) {
        this.parentDialog = parentDialog;
        this.alias = alias;
        this.tkpin = tkpin;
        this.token = t;
        this.tokenArgs = tokenArgs;
    }

    public void runProgressBar(int tot) {
        // Set new title to the progress monitor
        UIManager.put("ProgressMonitor.progressText", FPMainFrame.dictionary.getString("PSChooser.title"));
        pbar =
new ProgressMonitor(parentDialog, null, FPMainFrame.dictionary.getString("PSChooser.network.token.generation"), 0, 100);
        // Zero delays make the monitor pop up at once instead of after its usual wait.
        pbar.setMillisToPopup(0);
        pbar.setMillisToDecideToPopup(0);
        pbar.setNote(FPMainFrame.dictionary.getString("PSChooser.network.token.generation"));
        pbar.setProgress(0);
        // The monitor's dialog is reached through its accessibility parent; disabling the close
        // button and emptying the option pane's options removes every way to cancel the job from
        // the monitor.
        JDialog dialog = (JDialog) pbar.getAccessibleContext().getAccessibleParent();
        trace("dialog is ... " + (dialog == null ? "null" : "not null"));
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
        pane.setOptions(new Object[] {
        });
        trace("[runProgressBar] done.");
    }

    public void updateProgressBar(int current, int tot) {
        // The percentage is computed in int arithmetic before widening, so it truncates: current
        // 20 of tot 100 gives 20, and 1 of 3 gives 33.
        double progrVal = ((current * 100) / tot);
        pbar.setProgress((new Double(progrVal)).intValue());
        trace("[updateProgressBar] File " + current + " percentage is: " + (new Double(progrVal)).intValue());
    }

    public void stopProgressBar() {
        if (pbar != null) {
            pbar.close();
            trace("[stopProgressBar] done.");
        }
    }

    private void trace(String msg) {
        SaveOutput.println("[PSNetWK]" + msg);
    }

}
