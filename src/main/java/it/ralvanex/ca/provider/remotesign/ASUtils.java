/*
 * Static helpers that call a remote signing gateway through GwClientI. Most public methods follow
 * the same steps: build a UrlClient from network settings, add optional basic-auth URLCredentials,
 * look up a trust store by domain, and derive an enforce-mode flag. They then fill an Auth
 * identity (user, password, optional delegated user, optional application credentials) and send
 * one typed request. Most methods choose a primary and a secondary server from the parity of the
 * millisecond clock and try the secondary after a failed primary call, though what counts as
 * failure differs per method. A forced URL turns that failover off. Overloads taking
 * ConfigParameter mostly convert it with toUserData and delegate to the UserData versions; results
 * come back as raw strings, "KO"-prefixed codes, small status objects, or ACPException carrying
 * the gateway code.
 */
package it.ralvanex.ca.provider.remotesign;

import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;

import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.UserData;
import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CertsListRequestAuth;
import it.ralvanex.signservice.ChangePassword;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CreateSessionReturn;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.CredentialListReturn;
import it.ralvanex.signservice.GWReturn;
import it.ralvanex.signservice.RetriveCredential;
import it.ralvanex.signservice.RetriveCredentialReturn;
import it.ralvanex.signservice.SendCredential;
import it.ralvanex.signservice.StrongCredential;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;
import it.ralvanex.signservice.TempPwdResponseEx;
import it.ralvanex.signservice.TestCredential;
import it.ralvanex.signservice.UserAuthenticationInfoRequest;
import it.ralvanex.signservice.UserAuthenticationInfoResponse;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;

/**
 * Each working method creates its own UrlClient and obtains its GwClientI on every call, so the
 * class keeps no field besides the logger.
 */
public class ASUtils {
    /**
     * Shared by every method and also handed to each UrlClient and GwClientI, so gateway traffic
     * and these helpers log under the same CAPI logger name.
     */
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Verifies a password for the configured AS user by sending a certificate-list request and
     * reading its status. Returns 0 when a server answers "OK", -1 when a server answered with any
     * other status, and -4 when the input is rejected or no server answered at all.
     */
    public static int checkPassword(ConfigParameter conf, String password) {
        // -4 means "no answer". It survives when the guard below fails or when both trials end
        // without a response.
        int intReturn = -4;
        if (conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("") && !password.equals("")) {
            CertsListRequest request = null;
            CertListResponse response = null;
            String strUrl1 = "", strUrl2 = "";
            // Spreads calls across the two servers. An even millisecond count such as ...1000
            // tries getServerAS first; an odd one such as ...1001 tries getServerAS2 first. The
            // other server becomes the fallback.
            if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            } else {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            }

            // Network settings come from the configuration itself here, not from a separate
            // NetworkConfig argument as in the UserData-based methods.
            final UrlClient objClient = new UrlClient(conf.getNetConf(), logger);

            // Enforce mode is on when the setting is absent or exactly "S". Any other value, such
            // as "N" or lowercase "s", turns it off, because equals is case-sensitive.
            final boolean enforce_mode = (conf.getEnforceMode()==null || conf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            // Basic-auth credentials are built only when both user and password are non-empty.
            // Otherwise null is passed to GwClient.getInstance.
            if (conf.getRemoteSignatureBasicAuthUser()!=null && !conf.getRemoteSignatureBasicAuthUser().isEmpty()
                    && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            }
            // The trust store is looked up by the AS user domain, and the AS user name is the last
            // argument. The other methods repeat this pattern with their own sources for user and
            // domain.
            final GwClientI client = GwClient.getInstance(objClient, logger, creds, ArubaTrustStore.getTSRS(conf.getUserDomainAS()), false, enforce_mode, conf.getUserNameAS());

            request = new CertsListRequest();
            Auth id = new Auth();

            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            // The password under test goes into userPWD; the configured AS password is not used by
            // this method.
            id.setUserPWD(password);

            // Application credentials are attached only when name and password are both non-empty,
            // so a half-filled pair is sent as no application identity at all.
            if (conf.getApplicationUsername() != null && !"".equals(conf.getApplicationUsername()) && conf.getApplicationPassword() != null && !"".equals(conf.getApplicationPassword())) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationUsername());
                appauth.setApplicationpassword(conf.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            request.setIdentity(id);

            // Trial 0 uses strUrl1 and trial 1 uses strUrl2. An "OK" status breaks out early, so
            // the secondary is contacted only when the primary threw, returned null or reported
            // another status.
            for (int nTrial = 0; nTrial < 2; nTrial++) {
                String toUrl = strUrl1;
                if (nTrial == 1) {
                    toUrl = strUrl2;
                }

                try {
                    // response is not reset between trials. If trial 0 got a non-OK response and
                    // trial 1 throws, the earlier response is checked again and the result stays
                    // -1.
                    response = client.certlistop(toUrl, request);
                } catch (Exception ex) {
                    logger.error(toUrl + ": " + ex.getMessage());
                }

                if (response != null) {

                    // Any answer moves the result from -4 to -1 before the status is checked.
                    intReturn = -1;

                    if (response.getStatus().equals("OK")) {
                        intReturn = 0;
                        break;
                    }
                }
                // Logged on every trial that did not end in "OK", including one that did get a
                // non-OK response.
                logger.warn(toUrl + ": fail!");
            }
        }

        return intReturn;
    }

    /**
     * Checks the user's account state with a certificate-list call and turns the gateway return
     * code into an outcome. "0000" returns normally. Each listed code throws ACPException with a
     * matching message and the same code. An unlisted code throws with "FFFF", and no code at all
     * (rejected input or no answer) throws "Connection Error" with "FFFF".
     */
    public static void userStatus(UserData conf, NetworkConfig netConf) throws ACPException {
        String strReturn = null;
        // Requires a non-empty username plus either a non-empty password or a non-empty delegated
        // password. Since && binds tighter than ||, either credential alone is enough. Failing
        // this skips the call and ends in the "Connection Error" exception.
        if (conf != null && conf.getUsername() != null && !conf.getUsername().isEmpty() && (conf.getPassword() != null && !conf.getPassword().equals("") || conf.getDelegatedPassword()!=null && !conf.getDelegatedPassword().isEmpty())) {

            CertsListRequest request = null;
            CertListResponse response = null;
            String strUrl1 = "", strUrl2 = "";
            if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = conf.getServerUrl1();
                strUrl2 = conf.getServerUrl2();
            } else {
                strUrl1 = conf.getServerUrl2();
                strUrl2 = conf.getServerUrl1();
            }


            final UrlClient objClient = new UrlClient(netConf, logger);

            // The enforce flag comes from the NetworkConfig argument, so netConf must not be null
            // here.
            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getBasicAuthUsername()!=null && !conf.getBasicAuthUsername().isEmpty()
                    && conf.getBasicAuthPassword()!=null && !conf.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(conf.getBasicAuthUsername(), conf.getBasicAuthPassword(), null, null);
            }
            // The client is tied to the user's own domain and username, not to AS configuration
            // fields.
            final GwClientI client = GwClient.getInstance(objClient, logger, creds, ArubaTrustStore.getTSRS(conf.getDomain()), false, enforce_mode, conf.getUsername());

            request = new CertsListRequest();
            Auth id = new Auth();

            id.setDomain(conf.getDomain());
            id.setUser(conf.getUsername());
            // userPWD is set from getPassword even when it is empty and only the delegated
            // password passed the guard.
            id.setUserPWD(conf.getPassword());

            // Delegated user, password and domain are copied together, and only when a delegated
            // username is present.
            if (conf.getDelegatedUsername()!=null && !conf.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(conf.getDelegatedUsername());
                id.setDelegated_password(conf.getDelegatedPassword());
                id.setDelegated_domain(conf.getDelegatedDomain());
            }
            if (conf.getDelegatedUsername()!=null && !conf.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(conf.getDelegatedUsername());
                id.setDelegated_password(conf.getDelegatedPassword());
                id.setDelegated_domain(conf.getDelegatedDomain());
            }
            if (conf.getDelegatedUsername()!=null && !conf.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(conf.getDelegatedUsername());
                id.setDelegated_password(conf.getDelegatedPassword());
                id.setDelegated_domain(conf.getDelegatedDomain());
            }

            if (conf.getApplicationUsername() != null && !"".equals(conf.getApplicationUsername()) && conf.getApplicationPassword() != null && !"".equals(conf.getApplicationPassword())) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationUsername());
                appauth.setApplicationpassword(conf.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            // The request carries nothing but the identity; the certificate list itself is not
            // used by this method.
            request.setIdentity(id);

            try {
                // Building the URL first means a malformed primary address throws
                // MalformedURLException, an IOException, so it falls through to the secondary like
                // a network failure. The URL object is used only to log the host.
                URL url = new URL(strUrl1);
                logger.info("URL {}", url.getHost());
                logger.info("Enforce Mode {}", enforce_mode);
                logger.info("Enforce Mode value {}", netConf.getEnforceMode());
                response = client.certlistop(strUrl1, request);
            } catch (IOException ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                try {
                    response = client.certlistop(strUrl2, request);
                } catch (IOException ex1) {
                    logger.error("Errore Secondario");
                    logger.error(ex1.getMessage(), ex1);

                }
            }

            if (response != null) {
                // Only the return code is read; status and key of the response are ignored here.
                strReturn = response.getReturn_code();
            }
        }
        // Example: return code "0007" throws ACPException("User Lock","0007"), while an unlisted
        // code such as "0010" throws "UNKNOW ERROR" with "FFFF".
        if (strReturn != null) {
            if(strReturn.equals("0000")){
                return;
            }
            else if(strReturn.equals("0002")){
                throw new ACPException("Invalid Credentials","0002");
            }
            else if(strReturn.equals("0025")){
                throw new ACPException("User Temporary Suspended","0025");
            }
            else if(strReturn.equals("0003")){
                throw new ACPException("Invalid OTP","0003");
            }
            else if(strReturn.equals("0005")){
                throw new ACPException("Invalid Delegating Credentials","0005");
            }

            else if(strReturn.equals("0006")){
                throw new ACPException("User Cert Change","0006");
            }
            else if(strReturn.equals("0007")){
                throw new ACPException("User Lock","0007");
            }
            else if(strReturn.equals("0008")){
                throw new ACPException("Delegating User Lock","0008");
            }
            else if(strReturn.equals("0009")){
                throw new ACPException("Invalid User Status","0009");
            }
            else if(strReturn.equals("0011")){
                throw new ACPException("User Cert Not Valid","0011");
            }
            else if(strReturn.equals("0021")){
                throw new ACPException("Password Expired","0021");
            }
            else{
                throw new ACPException("UNKNOW ERROR","FFFF");
            }
        }else {
            throw new ACPException("Connection Error","FFFF");
        }
    }

    /**
     * @deprecated
     * */
    public static String createSession(String strURL, ConfigParameter conf, String password){
        return null;
    }


    /**
     * Opens a session on the single given URL with an OTP-type TempPwdRequestEx; there is no
     * failover. Returns the session id on "0000" and "KO-" plus the code otherwise, e.g.
     * "KO-0003". Returns "KO" when the username is empty or neither password nor delegated
     * password is set, and null when there is no usable answer or any Throwable is raised.
     */
    public static String createSession(String strURL, UserData conf, String password, String otpCode, NetworkConfig netConf) {
        if (conf != null && conf.getUsername() != null && !conf.getUsername().isEmpty() && ((password != null && !password.isEmpty()) || (conf.getDelegatedPassword()!=null && !conf.getDelegatedPassword().isEmpty()))) {

            final UrlClient objClient = new UrlClient(netConf, logger);

            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));

            URLCredentials creds = null;
            if (conf.getBasicAuthUsername()!=null && !conf.getBasicAuthUsername().isEmpty()
                    && conf.getBasicAuthPassword()!=null && !conf.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(conf.getBasicAuthUsername(), conf.getBasicAuthPassword(), null, null);
            }
            // Unlike the server-pair methods, no URL choice is made; strURL is used as given.
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(conf.getDomain()), false, enforce_mode, conf.getUsername());

            Auth id = new Auth();

            id.setDomain(conf.getDomain());
            id.setUser(conf.getUsername());
            // The password argument, not conf.getPassword, goes into the identity.
            id.setUserPWD(password);
            if (conf.getDelegatedUsername()!=null && !conf.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(conf.getDelegatedUsername());
                id.setDelegated_password(conf.getDelegatedPassword());
                id.setDelegated_domain(conf.getDelegatedDomain());
            }
            if (conf.getApplicationUsername() != null && !conf.getApplicationUsername().isEmpty() && conf.getApplicationPassword() != null && !conf.getApplicationPassword().isEmpty()) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationUsername());
                appauth.setApplicationpassword(conf.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            // The OTP travels as the request value with type "OTP". otpCode itself is not checked,
            // so a null or empty code is still sent.
            TempPwdRequestEx req = new TempPwdRequestEx();
            req.setIdentity(id);
            req.setTypeAuth("OTP");
            req.setValue(otpCode);

            try {
                CreateSessionReturn response = client.create_session(strURL, req);
                // A response whose return code is null is treated like no response and falls
                // through to null.
                if (response != null && response.getReturn_code() != null) {
                    if (response.getReturn_code().equals("0000")) {
                        return response.getSessionId();
                    } else {
                        // Callers can tell a rejection from a session id by the "KO-" prefix, e.g.
                        // "KO-0002".
                        return "KO-" + response.getReturn_code();
                    }
                }
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }

            return null;
        } else {
            return "KO";
        }
    }

    /**
     * @deprecated
     * */
    public static String closeSession(String strURL, ConfigParameter conf, String password, String sessionId){
        return null;
    }

    /**
     * Closes the session named by sessionId on the single given URL, with the same identity rules
     * as createSession. Returns the response status on "0000", "KO-" plus the code for other
     * codes, and null when no usable answer arrives or anything is thrown. Bad input gives
     * "KO-INVALIDPARAMETERS", so callers can tell it apart from a gateway rejection.
     */
    public static String closeSession(String strURL, UserData conf, String password, String sessionId, NetworkConfig netConf) {
        if (conf != null && conf.getUsername() != null && !conf.getUsername().isEmpty() && ((password != null && !password.isEmpty()) || (conf.getDelegatedPassword()!=null && !conf.getDelegatedPassword().isEmpty()))) {

            final UrlClient objClient = new UrlClient(netConf, logger);


            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (conf.getBasicAuthUsername()!=null && !conf.getBasicAuthUsername().isEmpty()
                    && conf.getBasicAuthPassword()!=null && !conf.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(conf.getBasicAuthUsername(), conf.getBasicAuthPassword(), null, null);
            }
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(conf.getDomain()), false, enforce_mode, conf.getUsername());

            CloseSessionRequest req = new CloseSessionRequest();

            Auth id = new Auth();

            id.setDomain(conf.getDomain());
            id.setUser(conf.getUsername());
            id.setUserPWD(password);

            if (conf.getDelegatedUsername()!=null && !conf.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(conf.getDelegatedUsername());
                id.setDelegated_password(conf.getDelegatedPassword());
                id.setDelegated_domain(conf.getDelegatedDomain());
            }

            if (conf.getApplicationUsername() != null && !conf.getApplicationUsername().isEmpty() && conf.getApplicationPassword() != null && !conf.getApplicationPassword().isEmpty()) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationUsername());
                appauth.setApplicationpassword(conf.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            req.setIdentity(id);
            // sessionId is sent as given, without a check, next to the identity.
            req.setSession_id(sessionId);

            try {
                GWReturn response = client.close_session(strURL, req);
                if (response != null && response.getReturn_code() != null) {
                    if (response.getReturn_code().equals("0000")) {
                        // On success the status string, not a fixed "OK", is what the caller
                        // receives.
                        return response.getStatus();
                    } else {
                        return "KO-" + response.getReturn_code();
                    }
                }
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }

            return null;
        } else {
            return "KO-INVALIDPARAMETERS";
        }
    }

    /**
     * @deprecated
     * */
    public static String retrievePin(String strURL, ConfigParameter conf, String password){
        // Converts the legacy configuration and takes network settings from conf. The explicit
        // password argument is what gets checked against the guard and sent, not the configured
        // one.
        return retrievePin(strURL,toUserData(conf),conf.getNetConf(),password);
    }

    /**
     * Only strURL is called, and there is no failover to a second URL. Returns the
     * response key when the status is "OK", and null in every other case, including bad input.
     */
    public static String retrievePin(String strURL, UserData conf, NetworkConfig netConf, String password) {
        String strReturn = null;
        // Either the password argument or the delegated password must be non-empty; otherwise the
        // server is never contacted.
        if (conf != null && conf.getUsername() != null && !conf.getUsername().isEmpty() && ((password != null && !password.isEmpty()) || (conf.getDelegatedPassword()!=null && !conf.getDelegatedPassword().isEmpty()))) {
            CertsListRequest request = null;
            CertListResponse response = null;

            final UrlClient objClient = new UrlClient(netConf, logger);


            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (conf.getBasicAuthUsername()!=null && !conf.getBasicAuthUsername().isEmpty()
                    && conf.getBasicAuthPassword()!=null && !conf.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(conf.getBasicAuthUsername(), conf.getBasicAuthPassword(), null, null);
            }
            // The client is tied to the user's domain trust store and username, as in userStatus.
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(conf.getDomain()), false, enforce_mode, conf.getUsername());

            request = new CertsListRequest();
            Auth id = new Auth();

            id.setDomain(conf.getDomain());
            id.setUser(conf.getUsername());
            // The password argument goes into userPWD even if only the delegated password passed
            // the guard.
            id.setUserPWD(password);

            if (conf.getDelegatedUsername()!=null && !conf.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(conf.getDelegatedUsername());
                id.setDelegated_password(conf.getDelegatedPassword());
                id.setDelegated_domain(conf.getDelegatedDomain());
            }

            if (conf.getApplicationUsername() != null && !conf.getApplicationUsername().isEmpty() && conf.getApplicationPassword() != null && !conf.getApplicationPassword().isEmpty()) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationUsername());
                appauth.setApplicationpassword(conf.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            request.setIdentity(id);

            try {
                // Any exception is logged and swallowed, leaving response null, which the check
                // below turns into the null result.
                response = client.certlistop(strURL, request);
            } catch (Exception ex) {
                logger.error("Errore Primario");
            }

            if (response != null) {
                if (response.getStatus().equals("OK")) {
                    // The key field of the certificate-list response is what this method hands
                    // back.
                    strReturn = response.getKey();
                }
            }
        }
        return strReturn;
    }

    /**
     * @deprecated
     * */
    public static String retrieveTempPin(ConfigParameter conf, String otpCode){
        // Takes user, stored password, server URLs and network settings from the legacy
        // configuration; only the OTP comes from the caller.
        return retrieveTempPin(toUserData(conf),conf.getNetConf(),otpCode);
    }

    /**
     * Requests a temporary password using the stored password plus an OTP. Returns the temporary
     * password when the status is "OK", the status string itself for any other status, and "KO"
     * when input is rejected or neither server answers. No forced URL applies here, so the
     * secondary is always available.
     */
    public static String retrieveTempPin(UserData conf, NetworkConfig netConf, String otpCode) {
        String strReturn = "KO";
        // Requires a non-empty OTP code. The stored password is not checked, so an empty one is
        // still sent.
        if (conf != null && conf.getUsername() != null && !conf.getUsername().isEmpty() && otpCode != null && !otpCode.isEmpty()) {

            final UrlClient objClient = new UrlClient(netConf, logger);


            TempPwdRequest request = null;
            TempPwdResponse response = null;
            String strUrl1 = "", strUrl2 = "";
            if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = conf.getServerUrl1();
                strUrl2 = conf.getServerUrl2();
            } else {
                strUrl1 = conf.getServerUrl2();
                strUrl2 = conf.getServerUrl1();
            }


            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (conf.getBasicAuthUsername()!=null && !conf.getBasicAuthUsername().isEmpty()
                    && conf.getBasicAuthPassword()!=null && !conf.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(conf.getBasicAuthUsername(), conf.getBasicAuthPassword(), null, null);
            }
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(conf.getDomain()), false, enforce_mode, conf.getUsername());

            request = new TempPwdRequest();
            Auth id = new Auth();

            id.setDomain(conf.getDomain());
            id.setUser(conf.getUsername());
            id.setUserPWD(conf.getPassword());
            // The OTP goes into otpPwd on the identity. No delegated fields are set for this call.
            id.setOtpPwd(otpCode);

            if (conf.getApplicationUsername() != null && !"".equals(conf.getApplicationUsername()) && conf.getApplicationPassword() != null && !"".equals(conf.getApplicationPassword())) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationUsername());
                appauth.setApplicationpassword(conf.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            request.setIdentity(id);

            // retry turns true when the primary returns null or throws, so a primary that answers
            // with any status is never second-guessed.
            boolean retry = false;
            try {

                response = client.temppwd(strUrl1, request);
                if (response == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                retry = true;
            }

            if (retry) {
                try {
                    // If the secondary also fails, response keeps whatever the primary left: null
                    // after a null answer or after an exception.
                    response = client.temppwd(strUrl2, request);
                } catch (Exception ex) {
                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (response != null) {
                // Example: a secondary answer with a non-OK status returns that status string.
                // Callers must tell a temporary password from a status by its content, because
                // both come back in the same slot.
                if (response.getStatus().equals("OK")) {
                    strReturn = response.getTmppwd();
                } else {
                    strReturn = response.getStatus();
                }
            }
        }
        return strReturn;
    }

    /**
     * @deprecated
     * */
    public static String sendCred(ConfigParameter conf, String typeAuth){
        return sendCred(toUserData(conf),conf.getNetConf(),typeAuth);
    }

    /**
     * Calls send_credential with the given typeAuth and the user's identity (stored password,
     * optional delegated and application credentials). The gateway's string answer is returned
     * unchanged; "KO" comes back when input is rejected or neither server answers.
     */
    public static String sendCred(UserData userData, NetworkConfig config, String typeAuth) {
        String strReturn = "KO";
        // Both a non-empty username and a non-empty typeAuth are required; the stored password is
        // not checked.
        if (userData != null && userData.getUsername() != null && !userData.getUsername().isEmpty() && typeAuth != null && !typeAuth.isEmpty()) {

            SendCredential request = null;
            String response = null;
            String strUrl1 = "", strUrl2 = "";
            if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = userData.getServerUrl1();
                strUrl2 = userData.getServerUrl2();
            } else {
                strUrl1 = userData.getServerUrl2();
                strUrl2 = userData.getServerUrl1();
            }


            final UrlClient objClient = new UrlClient(config, logger);

            final boolean enforce_mode = (config.getEnforceMode()==null || config.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (userData.getBasicAuthUsername()!=null && !userData.getBasicAuthUsername().isEmpty()
                    && userData.getBasicAuthPassword()!=null && !userData.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(userData.getBasicAuthUsername(), userData.getBasicAuthPassword(), null, null);
            }
            // Trust store and client user come from the UserData domain and username.
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(userData.getDomain()), false, enforce_mode, userData.getUsername());

            request = new SendCredential();
            Auth id = new Auth();

            id.setDomain(userData.getDomain());
            id.setUser(userData.getUsername());
            id.setUserPWD(userData.getPassword());

            if (userData.getDelegatedUsername()!=null && !userData.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(userData.getDelegatedUsername());
                id.setDelegated_password(userData.getDelegatedPassword());
                id.setDelegated_domain(userData.getDelegatedDomain());
            }

            if (userData.getApplicationUsername() != null && !userData.getApplicationUsername().isEmpty() && userData.getApplicationPassword() != null && !userData.getApplicationPassword().isEmpty()) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(userData.getApplicationUsername());
                appauth.setApplicationpassword(userData.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            request.setIdentity(id);
            // typeAuth is forwarded as the caller gave it, with no mapping or validation beyond
            // the non-empty check.
            request.setTypeAuth(typeAuth);

            // Failover rule: a null answer or an exception from the primary moves to the
            // secondary, whose result is used as is.
            boolean retry = false;
            try {

                response = client.send_credential(strUrl1, request);
                if (response == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                retry = true;
            }

            if (retry) {
                try {
                    response = client.send_credential(strUrl2, request);
                } catch (Exception ex) {
                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            // Two null answers leave the initial "KO" in place.
            if (response != null) {
                strReturn = response;
            }
        }
        return strReturn;
    }

    /**
     * @deprecated
     * */
    public static String verifyPin(ConfigParameter conf, String resultOTP){
        return verifyPin(toUserData(conf),conf.getNetConf(),resultOTP);
    }
    /**
     * Submits an OTP through verify_otp as a StrongCredential of type "OTP" and returns the
     * gateway's string answer unchanged. Returns "KO" on rejected input or when neither server
     * answers. The OTP is carried in the identity's otpPwd; no value field is set on the
     * StrongCredential.
     */
    public static String verifyPin(UserData userData, NetworkConfig conf, String resultOTP) {
        String strReturn = "KO";
        // A null or empty resultOTP skips the call; the stored password is sent as it is.
        if (userData != null && userData.getUsername() != null && !userData.getUsername().isEmpty() && resultOTP != null && !resultOTP.equals("")) {

            StrongCredential request = null;
            String response = null;
            String strUrl1 = "", strUrl2 = "";
            if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = userData.getServerUrl1();
                strUrl2 = userData.getServerUrl2();
            } else {
                strUrl1 = userData.getServerUrl2();
                strUrl2 = userData.getServerUrl1();
            }


            final UrlClient objClient = new UrlClient(conf, logger);

            final boolean enforce_mode = (conf.getEnforceMode()==null || conf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (userData.getBasicAuthUsername()!=null && !userData.getBasicAuthUsername().isEmpty()
                    && userData.getBasicAuthPassword()!=null && !userData.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(userData.getBasicAuthUsername(), userData.getBasicAuthPassword(), null, null);
            }
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(userData.getDomain()), false, enforce_mode, userData.getUsername());

            request = new StrongCredential();
            Auth id = new Auth();

            id.setDomain(userData.getDomain());
            id.setUser(userData.getUsername());
            id.setUserPWD(userData.getPassword());
            id.setOtpPwd(resultOTP);

            if (userData.getDelegatedUsername()!=null && !userData.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(userData.getDelegatedUsername());
                id.setDelegated_password(userData.getDelegatedPassword());
                id.setDelegated_domain(userData.getDelegatedDomain());
            }

            if (userData.getApplicationUsername() != null && !"".equals(userData.getApplicationUsername()) && userData.getApplicationPassword() != null && !"".equals(userData.getApplicationPassword())) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(userData.getApplicationUsername());
                appauth.setApplicationpassword(userData.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            request.setIdentity(id);
            request.setTypeAuth("OTP");

            // Same failover as sendCred: a null answer or an exception from the primary leads to
            // one attempt on the secondary.
            boolean retry = false;
            try {

                response = client.verify_otp(strUrl1, request);
                if (response == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                retry = true;
            }

            if (retry) {
                try {
                    response = client.verify_otp(strUrl2, request);
                } catch (Exception ex) {
                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (response != null) {
                strReturn = response;
            }
        }
        return strReturn;
    }

    /**
     * Opens a session from a PKCS#7 blob with auth type "CNS2", using the configured AS user and
     * domain in the identity. The username and domain arguments are not sent; they are only copied
     * into the returned session on success. error_code is 0 on "OK" and 1 to 4 for "KO-0001" to
     * "KO-0004". It stays -4 for empty input, no answer, or any other status.
     */
    public static CNSSession openCNSSession(ConfigParameter conf, String username, String domain, byte[] pkcs7) {
        TempPwdRequestEx request = null;
        TempPwdResponseEx response = null;
        CNSSession objReturn = new CNSSession();
        // -4 marks "no session". The object is returned as is on every path that does not reach a
        // recognised status.
        objReturn.setError_code(-4);

        // A null or zero-length blob skips all network work and returns the -4 session.
        if (pkcs7 != null && pkcs7.length > 0) {
            String strUrl1 = "", strUrl2 = "";
            if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            } else {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            }

            final UrlClient objClient = new UrlClient(conf.getNetConf(), logger);

            final boolean enforce_mode = (conf.getEnforceMode()==null || conf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!=null && !conf.getRemoteSignatureBasicAuthUser().isEmpty()
                    && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            }
            // The client uses the AS user and the AS domain trust store, regardless of the
            // username and domain arguments.
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()), false, enforce_mode, conf.getUserNameAS());

            request = new TempPwdRequestEx();
            Auth id = new Auth();

            // No password is set on this identity; the blob is the credential that is sent.
            id.setDomain(conf.getUserDomainAS());
            id.setUser(conf.getUserNameAS());
            conf.getAsMustUrl();

            if (conf.getApplicationUsername() != null && !"".equals(conf.getApplicationUsername()) && conf.getApplicationPassword() != null && !"".equals(conf.getApplicationPassword())) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationUsername());
                appauth.setApplicationpassword(conf.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            request.setIdentity(id);
            request.setTypeAuth("CNS2");
            request.setBlobvalue(pkcs7);

            // A null answer or an exception from the primary triggers one attempt on the
            // secondary.
            boolean retry = false;
            try {

                response = client.temppwd_ext(strUrl1, request);
                if (response == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                retry = true;
            }

            if (retry) {
                try {
                    response = client.temppwd_ext(strUrl2, request);
                } catch (Exception ex) {
                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (response != null) {
                if (response.getStatus().equals("OK")) {
                    // On success a fresh CNSSession replaces the -4 placeholder: cns_session
                    // becomes tmp_password and tmppwd becomes tmp_otp.
                    objReturn = new CNSSession();
                    objReturn.setTmp_password(response.getCns_session());
                    objReturn.setTmp_otp(response.getTmppwd());
                    objReturn.setUser_name(username);
                    objReturn.setDomain(domain);
                    objReturn.setError_code(0);
                } else {
                    // Example: status "KO-0003" sets error_code 3, while "KO-0009" matches none
                    // and the result keeps -4.
                    if (response.getStatus().equals("KO-0001")) {
                        objReturn.setError_code(1);
                    } else if (response.getStatus().equals("KO-0002")) {
                        objReturn.setError_code(2);
                    } else if (response.getStatus().equals("KO-0003")) {
                        objReturn.setError_code(3);
                    } else if (response.getStatus().equals("KO-0004")) {
                        objReturn.setError_code(4);
                    }
                }
            }
        }
        return objReturn;
    }

    /**
     * Same flow as the PKCS#7 variant, but with auth type "CNS" and the PIN's bytes as the blob.
     * The returned user name and domain come from the configuration. The PIN is not checked for
     * emptiness, so an empty PIN is still sent.
     */
    public static CNSSession openCNSSession(ConfigParameter conf, String pin) {
        TempPwdRequestEx request = null;
        TempPwdResponseEx response = null;
        CNSSession objReturn = new CNSSession();
        // The default -4 is what comes back when neither server answers or the status is
        // unrecognised.
        objReturn.setError_code(-4);

        String strUrl1 = "", strUrl2 = "";
        if ((System.currentTimeMillis()) % 2 == 0) {
            strUrl1 = conf.getServerAS();
            strUrl2 = conf.getServerAS2();
        } else {
            strUrl1 = conf.getServerAS2();
            strUrl2 = conf.getServerAS();
        }
        final UrlClient objClient = new UrlClient(conf.getNetConf(), logger);

        final boolean enforce_mode = (conf.getEnforceMode()==null || conf.getEnforceMode().equals("S"));
        URLCredentials creds = null;
        if (conf.getRemoteSignatureBasicAuthUser()!=null && !conf.getRemoteSignatureBasicAuthUser().isEmpty()
                && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty()) {
            creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
        }
        final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()), false, enforce_mode, conf.getUserNameAS());


        request = new TempPwdRequestEx();
        Auth id = new Auth();

        id.setDomain(conf.getUserDomainAS());
        id.setUser(conf.getUserNameAS());

        if (conf.getApplicationUsername() != null && !"".equals(conf.getApplicationUsername()) && conf.getApplicationPassword() != null && !"".equals(conf.getApplicationPassword())) {
            ApplicationAuth appauth = new ApplicationAuth();
            appauth.setApplicationuser(conf.getApplicationUsername());
            appauth.setApplicationpassword(conf.getApplicationPassword());
            id.setAppidentity(appauth);
        }

        request.setIdentity(id);
        request.setTypeAuth("CNS");
        // String.getBytes() uses the platform default charset, so PIN characters outside ASCII can
        // encode differently under different JVM settings.
        request.setBlobvalue(pin.getBytes());

        // A null answer or an exception from the primary triggers one attempt on the secondary.
        boolean retry = false;
        try {
            response = client.temppwd_ext(strUrl1, request);
            if (response == null) {
                retry = true;
            }
        } catch (Exception ex) {
            logger.error("Errore Primario");
            logger.error(ex.getMessage(), ex);
            retry = true;
        }

        if (retry) {
            try {
                response = client.temppwd_ext(strUrl2, request);
            } catch (Exception ex) {
                logger.error("Errore Secondario");
                logger.error(ex.getMessage(), ex);
            }
        }

        if (response != null) {
            // Status codes map as in the PKCS#7 variant, e.g. "KO-0001" gives 1 and an unlisted
            // status leaves -4.
            if (response.getStatus().equals("OK")) {
                objReturn = new CNSSession();
                objReturn.setTmp_password(response.getCns_session());
                objReturn.setTmp_otp(response.getTmppwd());
                objReturn.setUser_name(conf.getUserNameAS());
                objReturn.setDomain(conf.getUserDomainAS());
                objReturn.setError_code(0);
            } else {
                if (response.getStatus().equals("KO-0001")) {
                    objReturn.setError_code(1);
                } else if (response.getStatus().equals("KO-0002")) {
                    objReturn.setError_code(2);
                } else if (response.getStatus().equals("KO-0003")) {
                    objReturn.setError_code(3);
                } else if (response.getStatus().equals("KO-0004")) {
                    objReturn.setError_code(4);
                }
            }
        }

        return objReturn;
    }


    /**
     * Runs a certificate-list request built by the caller. An "OK" response is wrapped in
     * CertListResponseInfo together with the URL that answered; any other status, no answer or a
     * rejected configuration gives null. When getAsMustUrl is set, only that URL is tried and
     * failover is off.
     */
    public static CertListResponseInfo certList(ConfigParameter conf, CertsListRequest request) {
        CertListResponseInfo objReturn = null;
        CertListResponse response = null;
        String serviceurl = null;

        // Only the configured AS user name is checked; the request's own identity is what actually
        // authenticates.
        if (conf != null && conf.getUserNameAS() != null && !conf.getUserNameAS().equals("")) {
            String strUrl1 = "", strUrl2 = "";

            // A forced URL leaves strUrl2 empty. Both retry flags below test the same null
            // condition, so the empty URL is never called.
            if (conf.getAsMustUrl() != null) {
                strUrl1 = conf.getAsMustUrl();
            } else if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = conf.getServerAS();
                strUrl2 = conf.getServerAS2();
            } else {
                strUrl1 = conf.getServerAS2();
                strUrl2 = conf.getServerAS();
            }

            final UrlClient objClient = new UrlClient(conf.getNetConf(), logger);

            final boolean enforce_mode = (conf.getEnforceMode()==null || conf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (conf.getRemoteSignatureBasicAuthUser()!=null && !conf.getRemoteSignatureBasicAuthUser().isEmpty()
                    && conf.getRemoteSignatureBasicAuthPassword()!=null && !conf.getRemoteSignatureBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(conf.getRemoteSignatureBasicAuthUser(), conf.getRemoteSignatureBasicAuthPassword(), null, null);
            }
            // The client is tied to the request identity's user, not the configured AS user, so
            // the request must already carry an identity.
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(conf.getUserDomainAS()), false, enforce_mode, request.getIdentity().getUser());


            if (conf.getApplicationUsername() != null && !"".equals(conf.getApplicationUsername()) && conf.getApplicationPassword() != null && !"".equals(conf.getApplicationPassword())) {
                ApplicationAuth appauth = new ApplicationAuth();
                // The application credentials are set on the Auth taken from request.getIdentity()
                // and stored back with setIdentity, so the request passed in is changed by this
                // call.
                Auth id = request.getIdentity();
                appauth.setApplicationuser(conf.getApplicationUsername());
                appauth.setApplicationpassword(conf.getApplicationPassword());
                id.setAppidentity(appauth);
                request.setIdentity(id);
            }

            boolean retry = false;
            try {
                response = client.certlistop(strUrl1, request);
                // serviceurl is set as soon as the call returns, even when the response is null.
                // The retry overwrites it only if the secondary call does not throw.
                serviceurl = strUrl1;

                if (response == null && conf.getAsMustUrl() == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);

                if (conf.getAsMustUrl() == null) {
                    retry = true;
                }
            }

            // Example: primary throws and secondary answers, so serviceurl becomes strUrl2.
            // Primary returns null and secondary throws, so serviceurl stays strUrl1, but the null
            // response gives a null result anyway.
            if (retry) {
                try {
                    response = client.certlistop(strUrl2, request);
                    serviceurl = strUrl2;
                } catch (Exception ex) {
                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (response != null) {

                // Only an "OK" status produces a result. The copy also carries the response's own
                // return code, description and key.
                if (response.getStatus().equals("OK")) {
                    objReturn = new CertListResponseInfo();

                    objReturn.setCertlist(response.getCertlist());
                    objReturn.setDescription(response.getDescription());
                    objReturn.setKey(response.getKey());
                    objReturn.setReturn_code(response.getReturn_code());
                    objReturn.setStatus(response.getStatus());
                    objReturn.setServiceurl(serviceurl);
                }
            }
        }
        return objReturn;
    }

    /**
     * @deprecated
     * */

    public static CertListResponseInfo certListAuth(ConfigParameter conf, CertsListRequestAuth request){
        // Passes the configured forced URL, so a legacy configuration with getAsMustUrl set turns
        // off failover here as well.
        return certListAuth(toUserData(conf),conf.getNetConf(),conf.getAsMustUrl(),request);
    }
    /**
     * Authenticated variant of certList for CertsListRequestAuth. URL choice, failover and the
     * "OK"-only result with the answering URL work the same way. The difference is that the client
     * is tied to request.getUsername() and the application identity is set directly on the
     * request.
     */
    public static CertListResponseInfo certListAuth(UserData userData, NetworkConfig netConf,String asMustUrl, CertsListRequestAuth request) {
        CertListResponseInfo objReturn = null;
        CertListResponse response = null;
        String serviceurl = null;

        // Only the username is checked; the request's credentials are sent as the caller built
        // them.
        if (userData != null && userData.getUsername() != null && !userData.getUsername().equals("")) {
            String strUrl1 = "", strUrl2 = "";

            if (asMustUrl != null) {
                strUrl1 = asMustUrl;
            } else if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = userData.getServerUrl1();
                strUrl2 = userData.getServerUrl2();
            } else {
                strUrl1 = userData.getServerUrl2();
                strUrl2 = userData.getServerUrl1();
            }

            final UrlClient objClient = new UrlClient(netConf, logger);

            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (userData.getBasicAuthUsername()!=null && !userData.getBasicAuthUsername().isEmpty()
                    && userData.getBasicAuthPassword()!=null && !userData.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(userData.getBasicAuthUsername(), userData.getBasicAuthPassword(), null, null);
            }
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(userData.getDomain()), false, enforce_mode, request.getUsername());


            if (userData.getApplicationUsername() != null && !userData.getApplicationUsername().isEmpty() && userData.getApplicationPassword() != null && !userData.getApplicationPassword().isEmpty()) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(userData.getApplicationUsername());
                appauth.setApplicationpassword(userData.getApplicationPassword());
                // setIdentity receives the ApplicationAuth itself, replacing any application
                // identity the request held.
                request.setIdentity(appauth);
            }

            boolean retry = false;
            try {
                response = client.certlistopauth(strUrl1, request);
                serviceurl = strUrl1;
                // With a forced URL, a null answer ends with a null result instead of a retry.
                if (response == null && asMustUrl == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                if (asMustUrl == null) {
                    retry = true;
                }
            }

            if (retry) {
                try {
                    response = client.certlistopauth(strUrl2, request);
                    serviceurl = strUrl2;
                } catch (Exception ex) {
                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (response != null) {

                if (response.getStatus().equals("OK")) {
                    objReturn = new CertListResponseInfo();

                    objReturn.setCertlist(response.getCertlist());
                    objReturn.setDescription(response.getDescription());
                    objReturn.setKey(response.getKey());
                    objReturn.setReturn_code(response.getReturn_code());
                    objReturn.setStatus(response.getStatus());
                    objReturn.setServiceurl(serviceurl);
                }
            }
        }
        return objReturn;
    }

    /**
     *
     * @deprecated
     * */
    public static String[] auth_methods(ConfigParameter conf){
        return auth_methods(toUserData(conf),conf.getNetConf(),conf.getAsMustUrl());
    }

    /**
     * Sends the user's Auth identity to auth_methods and returns the string array it gives back,
     * or null on rejected input or no answer. A forced URL turns off failover, as in certList.
     */
    public static String[] auth_methods(UserData conf, NetworkConfig netConf, String asMustUrl) {
        String[] objReturn = null;

        if (conf != null && conf.getUsername() != null && !conf.getUsername().isEmpty()) {

            final UrlClient objClient = new UrlClient(netConf, logger);

            String[] response = null;
            Auth id = new Auth();

            // The identity is built before the URLs are chosen; the same Auth instance is sent on
            // both attempts.
            id.setDomain(conf.getDomain());
            id.setUser(conf.getUsername());
            id.setUserPWD(conf.getPassword());
            if (conf.getDelegatedUsername()!=null && !conf.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(conf.getDelegatedUsername());
                id.setDelegated_password(conf.getDelegatedPassword());
                id.setDelegated_domain(conf.getDelegatedDomain());
            }

            String strUrl1 = "", strUrl2 = "";

            if (asMustUrl != null) {
                strUrl1 = asMustUrl;
            } else if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = conf.getServerUrl1();
                strUrl2 = conf.getServerUrl2();
            } else {
                strUrl1 = conf.getServerUrl2();
                strUrl2 = conf.getServerUrl1();
            }


            // Unlike the other methods, a null netConf counts as enforce mode on here rather than
            // failing at this line.
            final boolean enforce_mode = (netConf==null || netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (conf.getBasicAuthUsername()!=null && !conf.getBasicAuthUsername().isEmpty()
                    && conf.getBasicAuthPassword()!=null && !conf.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(conf.getBasicAuthUsername(), conf.getBasicAuthPassword(), null, null);
            }
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(conf.getDomain()), false, enforce_mode, conf.getUsername());


            if (conf.getApplicationUsername() != null && !"".equals(conf.getApplicationUsername()) && conf.getApplicationPassword() != null && !"".equals(conf.getApplicationPassword())) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(conf.getApplicationUsername());
                appauth.setApplicationpassword(conf.getApplicationPassword());
                // Application credentials complete the identity only when both are non-empty, as
                // in the other methods.
                id.setAppidentity(appauth);
            }

            boolean retry = false;
            try {
                response = client.auth_methods(strUrl1, id);
                // Without a forced URL, a null or failed primary call leads to one attempt on the
                // secondary.
                if (response == null && asMustUrl == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                if (asMustUrl == null) {
                    retry = true;
                }
            }

            if (retry) {
                try {
                    response = client.auth_methods(strUrl2, id);
                } catch (Exception ex) {
                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            // An empty array from the gateway is returned as is; only a null answer leaves the
            // result null.
            if (response != null) {
                objReturn = response;
            }
        }
        return objReturn;
    }

    /**
     * @deprecated
     * */
    public static RetriveCredentialReturn retrieve_credential(ConfigParameter conf, RetriveCredential request){
        return retrieve_credential(toUserData(conf),conf.getNetConf(),conf.getAsMustUrl(),request);
    }

    /**
     * Passes the caller's RetriveCredential to retrieve_credential and returns the gateway's
     * response, or null. Application credentials are added to the request's identity when
     * configured. The client is tied to the request identity's user, so the request must carry an
     * identity.
     */
    public static RetriveCredentialReturn retrieve_credential(UserData userData, NetworkConfig netConf, String asMustUrl, RetriveCredential request) {
        RetriveCredentialReturn objReturn = null;

        if (userData != null && userData.getUsername() != null && !userData.getUsername().isEmpty()) {
            String strUrl1 = "", strUrl2 = "";

            if (asMustUrl != null) {
                strUrl1 = asMustUrl;
            } else if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = userData.getServerUrl1();
                strUrl2 = userData.getServerUrl2();
            } else {
                strUrl1 = userData.getServerUrl2();
                strUrl2 = userData.getServerUrl1();
            }


            final UrlClient objClient = new UrlClient(netConf, logger);


            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (userData.getBasicAuthUsername()!=null && !userData.getBasicAuthUsername().isEmpty()
                    && userData.getBasicAuthPassword()!=null && !userData.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(userData.getBasicAuthUsername(), userData.getBasicAuthPassword(), null, null);
            }
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(userData.getDomain()), false, enforce_mode, request.getIdentity().getUser());

            RetriveCredentialReturn response = null;

            if (userData.getApplicationUsername() != null && !userData.getApplicationUsername().isEmpty() && userData.getApplicationPassword() != null && !userData.getApplicationPassword().isEmpty()) {
                // The Auth taken from the request is changed and stored back, so the caller's
                // request keeps the application credentials after the call.
                Auth id = request.getIdentity();
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(userData.getApplicationUsername());
                appauth.setApplicationpassword(userData.getApplicationPassword());
                id.setAppidentity(appauth);
                request.setIdentity(id);
            }

            boolean retry = false;
            try {
                response = client.retrieve_credential(strUrl1, request);
                // With a forced URL, a null answer ends the method at null instead of retrying.
                if (response == null && asMustUrl == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                if (asMustUrl == null) {
                    retry = true;
                }
            }

            if (retry) {
                try {
                    response = client.retrieve_credential(strUrl2, request);
                } catch (Exception ex) {
                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (response != null) {
                objReturn = response;
            }
        }
        return objReturn;
    }

    /**
     * Bridges the legacy configuration, including its forced URL, to the UserData version.
     */
    public static GWReturn test_otp(ConfigParameter conf, TestCredential request) {
        return test_otp(toUserData(conf),conf.getNetConf(),conf.getAsMustUrl(),request);
    }

    /**
     * Sends a TestCredential to test_otp and returns the gateway's GWReturn. The result starts as
     * an empty GWReturn: a failed call marks it "KO" with "Errore server", and any later non-null
     * answer replaces it completely. With rejected input the empty object is returned untouched,
     * never null.
     */
    public static GWReturn test_otp(UserData userData, NetworkConfig netConf, String asMustUrl, TestCredential request) {
        GWReturn objReturn = new GWReturn();

        if (userData != null && userData.getUsername() != null && !userData.getUsername().isEmpty()) {
            String strUrl1 = "", strUrl2 = "";

            if (asMustUrl != null) {
                strUrl1 = asMustUrl;
            } else if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = userData.getServerUrl1();
                strUrl2 = userData.getServerUrl2();
            } else {
                strUrl1 = userData.getServerUrl2();
                strUrl2 = userData.getServerUrl1();
            }


            final UrlClient objClient = new UrlClient(netConf, logger);

            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (userData.getBasicAuthUsername()!=null && !userData.getBasicAuthUsername().isEmpty()
                    && userData.getBasicAuthPassword()!=null && !userData.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(userData.getBasicAuthUsername(), userData.getBasicAuthPassword(), null, null);
            }
            // No user name is passed to the client here, unlike the identity-based calls.
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(userData.getDomain()), false, enforce_mode, null);

            GWReturn response = null;

            if (userData.getApplicationUsername() != null && !userData.getApplicationUsername().isEmpty() && userData.getApplicationPassword() != null && !userData.getApplicationPassword().isEmpty()) {
                // The application credentials are written into the ApplicationAuth the request
                // already holds, so the request must carry one whenever application credentials
                // are configured.
                ApplicationAuth appauth = request.getAppidentity();
                appauth.setApplicationuser(userData.getApplicationUsername());
                appauth.setApplicationpassword(userData.getApplicationPassword());
                request.setAppidentity(appauth);
            }

            boolean retry = false;
            try {
                response = client.test_otp(strUrl1, request);
                if (response == null && asMustUrl == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                // The object is marked before any retry. If the secondary also throws, or is never
                // tried because of a forced URL, the caller still gets the "KO" marker.
                objReturn.setStatus("KO");
                objReturn.setDescription("Errore server");

                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                if (asMustUrl == null) {
                    retry = true;
                }
            }

            if (retry) {
                try {
                    response = client.test_otp(strUrl2, request);
                } catch (Exception ex) {
                    objReturn.setStatus("KO");
                    objReturn.setDescription("Errore server");

                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            // A null answer sets nothing, so two null answers return the empty object with no
            // status.
            if (response != null) {
                objReturn = response;
            }
        }
        return objReturn;
    }


    /**
     * @deprecated
     * */
    public static CredentialListReturn credentials_query(ConfigParameter conf, CredentialListQuery request){
        return credentials_query(toUserData(conf),conf.getNetConf(),conf.getAsMustUrl(),request);
    }
    /**
     * Same shape as test_otp, but for CredentialListQuery. The result starts as an empty
     * CredentialListReturn, is marked "KO" with "Errore server" when a call throws, and is
     * replaced by any non-null answer. Only a null userData is rejected; an empty username still
     * reaches the gateway.
     */
    public static CredentialListReturn credentials_query(UserData userData, NetworkConfig netConf, String asMustUrl, CredentialListQuery request) {
        CredentialListReturn objReturn = new CredentialListReturn();

        if (userData != null) {
            String strUrl1 = "", strUrl2 = "";

            if (asMustUrl != null) {
                strUrl1 = asMustUrl;
            } else if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = userData.getServerUrl1();
                strUrl2 = userData.getServerUrl2();
            } else {
                strUrl1 = userData.getServerUrl2();
                strUrl2 = userData.getServerUrl1();
            }


            final UrlClient objClient = new UrlClient(netConf, logger);

            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (userData.getBasicAuthUsername()!=null && !userData.getBasicAuthUsername().isEmpty()
                    && userData.getBasicAuthPassword()!=null && !userData.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(userData.getBasicAuthUsername(), userData.getBasicAuthPassword(), null, null);
            }
            // No user name is passed to the client, as in test_otp.
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(userData.getDomain()), false, enforce_mode, null);

            CredentialListReturn response = null;

            if (userData.getApplicationUsername() != null && !userData.getApplicationUsername().isEmpty() && userData.getApplicationPassword() != null && !userData.getApplicationPassword().isEmpty()) {
                // The request's own ApplicationAuth is filled in place, so it must be present when
                // application credentials are configured.
                ApplicationAuth appauth = request.getAppidentity();
                appauth.setApplicationuser(userData.getApplicationUsername());
                appauth.setApplicationpassword(userData.getApplicationPassword());
                request.setAppidentity(appauth);
            }

            boolean retry = false;
            try {
                // Without a forced URL, a null answer or an exception leads to one attempt on the
                // secondary.
                response = client.credentials_query(strUrl1, request);
                if (response == null && asMustUrl == null) {
                    retry = true;
                }
            } catch (Exception ex) {
                objReturn.setStatus("KO");
                objReturn.setDescription("Errore server");

                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                if (asMustUrl == null) {
                    retry = true;
                }
            }

            if (retry) {
                try {
                    response = client.credentials_query(strUrl2, request);
                } catch (Exception ex) {
                    objReturn.setStatus("KO");
                    objReturn.setDescription("Errore server");

                    logger.error("Errore Secondario");
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (response != null) {
                objReturn = response;
            }
        }
        return objReturn;
    }


    /**
     * Takes user, stored password, delegated identity and network settings from the legacy
     * configuration through toUserData.
     */
    public static void changePassword(ConfigParameter config, String newPassword, String otpPassword) throws ACPException{
        changePassword(toUserData(config),config.getNetConf(),newPassword,otpPassword);
    }

    /**
     * Changes the user's password. The current password and the OTP form a StrongCredential of
     * type "OTP", and the new password goes beside it in a ChangePassword request. Outcomes follow
     * userStatus, plus "0023" and "0024", which only this method maps. "0000" returns normally,
     * other listed codes throw ACPException with their own code, unlisted codes throw "FFFF", and
     * no code throws "Connection Error".
     */
    public static void changePassword(UserData userData, NetworkConfig netConf, String newPassword, String otpPassword) throws ACPException {

        String strReturn = null;
        // Username, new password and OTP must all be non-empty; otherwise no call is made and the
        // method throws "Connection Error".
        if (userData != null && userData.getUsername() != null && !userData.getUsername().equals("") && newPassword != null && !"".equals(newPassword) && otpPassword!=null && !"".equals(otpPassword)) {

            ChangePassword request = null;
            GWReturn response = null;
            String strUrl1 = "", strUrl2 = "";
            if ((System.currentTimeMillis()) % 2 == 0) {
                strUrl1 = userData.getServerUrl1();
                strUrl2 = userData.getServerUrl2();
            } else {
                strUrl1 = userData.getServerUrl2();
                strUrl2 = userData.getServerUrl1();
            }


            final UrlClient objClient = new UrlClient(netConf, logger);

            final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
            URLCredentials creds = null;
            if (userData.getBasicAuthUsername()!=null && !userData.getBasicAuthUsername().isEmpty()
                    && userData.getBasicAuthPassword()!=null && !userData.getBasicAuthPassword().isEmpty()) {
                creds = new URLCredentials(userData.getBasicAuthUsername(), userData.getBasicAuthPassword(), null, null);
            }
            final GwClientI client = GwClient.getInstance(objClient, logger, creds,ArubaTrustStore.getTSRS(userData.getDomain()), false, enforce_mode, userData.getUsername());

            request = new ChangePassword();
            StrongCredential strongCredential = new StrongCredential();

            Auth id = new Auth();

            id.setDomain(userData.getDomain());
            id.setUser(userData.getUsername());
            id.setUserPWD(userData.getPassword());

            if (userData.getDelegatedUsername()!=null && !userData.getDelegatedUsername().isEmpty()) {
                id.setDelegated_user(userData.getDelegatedUsername());
                id.setDelegated_password(userData.getDelegatedPassword());
                id.setDelegated_domain(userData.getDelegatedDomain());
            }

            if (userData.getApplicationUsername() != null && !userData.getApplicationUsername().isEmpty() && userData.getApplicationPassword() != null && !userData.getApplicationPassword().isEmpty()) {
                ApplicationAuth appauth = new ApplicationAuth();
                appauth.setApplicationuser(userData.getApplicationUsername());
                appauth.setApplicationpassword(userData.getApplicationPassword());
                id.setAppidentity(appauth);
            }

            strongCredential.setIdentity(id);
            strongCredential.setTypeAuth("OTP");
            // Here the OTP is the StrongCredential value, not otpPwd on the identity as in
            // verifyPin.
            strongCredential.setValue(otpPassword);

            request.setCredential(strongCredential);
            // The new password is sent as given; any length or format rule is applied by the
            // gateway and comes back as a return code.
            request.setNewpassword(newPassword);

            try {
                // As in userStatus, a malformed primary URL or an IOException moves to the
                // secondary; other exceptions leave the method.
                URL url = new URL(strUrl1);
                logger.info("URL {}", url.getHost());
                logger.info("Enforce Mode {}", enforce_mode);
                logger.info("Enforce Mode value {}", netConf.getEnforceMode());
                response = client.changePassword(strUrl1, request);
            } catch (IOException ex) {
                logger.error("Errore Primario");
                logger.error(ex.getMessage(), ex);
                try {
                    response = client.changePassword(strUrl2, request);
                } catch (IOException ex1) {
                    logger.error("Errore Secondario");
                    logger.error(ex1.getMessage(), ex1);
                }
            }

            if (response != null) {

                // Only the return code decides the outcome below.
                strReturn = response.getReturn_code();
            }
        }
        // Example: return code "0024" throws ACPException("Invalid Password Length","0024"), and
        // "0000" simply returns.
        if(strReturn!=null){
            if(strReturn.equals("0000")){
                return;
            }
            else if(strReturn.equals("0002")){
                throw new ACPException("Invalid Credentials","0002");
            }
            else if(strReturn.equals("0025")){
                throw new ACPException("User Temporary Suspended","0025");
            }
            else if(strReturn.equals("0003")){
                throw new ACPException("Invalid OTP","0003");
            }
            else if(strReturn.equals("0005")){
                throw new ACPException("Invalid Delegating Credentials","0005");
            }

            else if(strReturn.equals("0006")){
                throw new ACPException("User Cert Change","0006");
            }
            else if(strReturn.equals("0007")){
                throw new ACPException("User Lock","0007");
            }
            else if(strReturn.equals("0008")){
                throw new ACPException("Delegating User Lock","0008");
            }
            else if(strReturn.equals("0009")){
                throw new ACPException("Invalid User Status","0009");
            }
            else if(strReturn.equals("0011")){
                throw new ACPException("User Cert Not Valid","0011");
            }
            else if(strReturn.equals("0021")){
                throw new ACPException("Password Expired","0021");
            }
            else if(strReturn.equals("0023")){
                throw new ACPException("Password Mismatch","0023");
            }
            else if(strReturn.equals("0024")){
                throw new ACPException("Invalid Password Length","0024");
            }
            else{
                throw new ACPException("UNKNOW ERROR","FFFF");
            }
        }else {
            throw new ACPException("Connection Error","FFFF");
        }
    }

    /**
     * Looks up authentication info by username and domain, authenticating with application
     * credentials only, and returns the credential key on "0000". Known failure codes become
     * ACPException with their own code, e.g. "0026" gives "Credential proxy not configured".
     * Unlisted codes give "FFFF" and no answer gives "Connection Error". There is no guard here,
     * so userData and netConf must be non-null.
     */
    public static String userAuthenticationInfo(UserData userData, NetworkConfig netConf, String asMustUrl) throws ACPException{
        UrlClient urlClient = new UrlClient(netConf, logger);

        URLCredentials urlCredentials = null;
        if(userData.getBasicAuthUsername()!=null && !userData.getBasicAuthUsername().isEmpty() && userData.getBasicAuthPassword()!=null && !userData.getBasicAuthPassword().isEmpty()){
            urlCredentials = new URLCredentials(userData.getBasicAuthUsername(),userData.getBasicAuthPassword(),null,null);
        }

        final boolean enforce_mode = (netConf.getEnforceMode()==null || netConf.getEnforceMode().equals("S"));
        GwClientI client = GwClient.getInstance(urlClient,logger,urlCredentials,ArubaTrustStore.getTSRS(userData.getDomain()),false,enforce_mode,userData.getUsername());

        UserAuthenticationInfoRequest request = new UserAuthenticationInfoRequest();
        request.setUsername(userData.getUsername());
        request.setDomain(userData.getDomain());

        // The application identity is always attached, even when its name and password are null or
        // empty, unlike the guarded checks elsewhere.
        ApplicationAuth appAuth = new ApplicationAuth();
        appAuth.setApplicationuser(userData.getApplicationUsername());
        appAuth.setApplicationpassword(userData.getApplicationPassword());

        request.setAppidentity(appAuth);

        // URL choice happens after the client is built, but follows the same forced-URL and parity
        // rule as certList.
        String strUrl1 = "", strUrl2 = "";
        if (asMustUrl != null) {
            strUrl1 = asMustUrl;
        } else if ((System.currentTimeMillis()) % 2 == 0) {
            strUrl1 = userData.getServerUrl1();
            strUrl2 = userData.getServerUrl2();
        } else {
            strUrl1 = userData.getServerUrl2();
            strUrl2 = userData.getServerUrl1();
        }

        UserAuthenticationInfoResponse response = null;

        try{
            // Fallback happens only on IOException, including a malformed primary URL; a null
            // answer from the primary is not retried.
            URL url = new URL(strUrl1);
            logger.info("URL {}",url.getHost());
            response = client.userAuthenticationInfo(strUrl1,request);
        } catch (IOException ex) {
            logger.error("Errore Primario");
            logger.error(ex.getMessage(), ex);
            try {
                response = client.userAuthenticationInfo(strUrl2,request);
            } catch (IOException ex1) {
                logger.error("Errore Secondario");
                logger.error(ex1.getMessage(), ex1);

            }
        }

        // A response without a return code is treated as no answer and ends in "Connection Error".
        if(response!=null && response.getReturn_code()!=null){
            if(response.getReturn_code().equals("0000")){
                return response.getCredentialKey();
            }
            else if(response.getReturn_code().equals("0015")){
                throw new ACPException("Invalid App Credentials","0015");

            }
            else if(response.getReturn_code().equals("0002")){
                throw new ACPException("Invalid Credentials","0002");
            }
            else if(response.getReturn_code().equals("0009")){
                throw new ACPException("Invalid User Status","0009");
            }
            else if(response.getReturn_code().equals("0007")){
                throw new ACPException("User Locked","0007");
            }
            else if(response.getReturn_code().equals("0026")){
                throw new ACPException("Credential proxy not configured","0026");
            }
            else if(response.getReturn_code().equals("0027")){
                throw new ACPException("Credential proxy not enabled","0027");
            }
            else{
                throw new ACPException("UNKNOW ERROR","FFFF");
            }
        }else {
            throw new ACPException("Connection Error","FFFF");
        }
    }

    /**
     * Maps a legacy ConfigParameter onto UserData. AS user, password and domain become the user
     * credentials, and getServerAS and getServerAS2 become server URLs 1 and 2. Basic-auth,
     * application and delegated settings are copied across; a null config gives null.
     */
    private static UserData toUserData(ConfigParameter conf){
        if(conf==null) return null;
        UserData userData = new UserData();
        userData.setUsername(conf.getUserNameAS());
        userData.setPassword(conf.getPasswordAS());
        userData.setDomain(conf.getUserDomainAS());
        userData.setServerUrl1(conf.getServerAS());
        userData.setServerUrl2(conf.getServerAS2());
        userData.setBasicAuthUsername(conf.getRemoteSignatureBasicAuthUser());
        userData.setBasicAuthPassword(conf.getRemoteSignatureBasicAuthPassword());
        userData.setApplicationUsername(conf.getApplicationUsername());
        userData.setApplicationPassword(conf.getApplicationPassword());
        userData.setDelegatedUsername(conf.getAsDelegatedUser());
        userData.setDelegatedPassword(conf.getAsDelegatedPassword());
        userData.setDelegatedDomain(conf.getAsDelegatedDomain());
        return userData;
    }
}
