/*
 * Implements a remote signing token that logs in to a signing service over HTTP, lists the user's
 * certificates, opens an OTP-based session and asks the service to sign digests.
 * initializeLib(TokenParameters) checks the remote HSM parameters and splits user@domain
 * identities. It packs them into a twelve-slot string array that doLogin reads by position.
 * doLogin builds the Auth identity, picks an endpoint by whichever one returns the certificate
 * list, and stores the resulting LoginCache in a static LRU map shared by all instances.
 * openSession records the OTP that doSign later puts on the identity for each signature request.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.rest.SimpleRest;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

import org.bouncycastle.util.encoders.Base64;

/**
 * Holds per-instance state (identity, login, session id, OTP, cache key) on top of the shared
 * static login cache, so two instances with the same credentials share one LoginCache.
 */
public class ARSSSignatureTokenV2 extends ARSSToken {

    /**
     * Cache per la sessione di login
     */
    private static final LRUMap<String, LoginCache> loginCacheMap = new LRUMap<String, LoginCache>(50);

    /**
     * Cache per la chiave private
     */
    private HashMap<String, PrivateKey> privateKeyCache = new HashMap<String, PrivateKey>();

    /**
     * Leaves the token without a login; getPrivateKey throws 2026 until
     * initializeLib(TokenParameters) has run.
     */
    public ARSSSignatureTokenV2() {
        super();
    }

    /**
     * Costruttore che inizializza subito il token con i parametri dati.
     *
     * @param remHsmParams
     * @throws CapiException
     */
    public ARSSSignatureTokenV2(RemoteHsmInitializeParameters remHsmParams) throws CapiException {
        super();
        // Validation and login run during construction, so the constructor fails with the same
        // CapiException codes as initializeLib.
        this.initializeLib(remHsmParams);
    }

    /**
     * Only the TokenParameters form is accepted; both string-array forms always fail with code
     * 1004.
     */
    public void initializeLib(String[] args) throws CapiException {
        throw new CapiException("This token doesn't support this initialization mode",
                1004);
    }

    public void initializeLib(String[] args, boolean isUnmanaged) throws CapiException {
        throw new CapiException("This token doesn't support this initialization mode",
                1004);
    }

    public void initializeLib(TokenParameters tParams) throws CapiException {
        // Slot layout read by doLogin: 0 primary url, 1 alternate url, 2 forced url, 3 user, 4
        // domain, 5 password, 6 OTP, 7 to 9 delegator user, domain and password, 10 and 11 basic
        // auth user and password.
        String[] args = new String[12];
        if (tParams instanceof RemoteHsmInitializeParameters) {
            RemoteHsmInitializeParameters remHsmParams = (RemoteHsmInitializeParameters) tParams;
            if (remHsmParams == null) {
                throw new CapiException("Wrong args", 1001);
            }
            if (remHsmParams.getIdentity() == null) {
                throw new CapiException("Wrong args, missing identity", 1001);
            }
            if (remHsmParams.getIdentity().getUserid() == null) {
                throw new CapiException("Wrong args, missing user", 1001);
            }
            // A missing password is allowed only when a delegator is given and that delegator has
            // a password; otherwise 1001.
            if (remHsmParams.getIdentity().getPassword() == null) {
                if (remHsmParams.getIdentity().getDelegatedBy() == null) {
                    throw new CapiException("Wrong args, missing password", 1001);
                } else {
                    if (remHsmParams.getIdentity().getDelegatedBy().getPassword() == null) {
                        throw new CapiException("Wrong args, missing delegated password", 1001);
                    }
                }
            }
            if (remHsmParams.getUrl1() == null) {
                throw new CapiException("Wrong args, missing url1", 1001);
            }

            urlClient = new UrlClient(remHsmParams.getNetworkConfig(), logger);

            // Clock parity gives a roughly even split between the two addresses; url1 is used
            // whenever url2 is unset.
            String url = remHsmParams.getUrl2() == null || System.currentTimeMillis() % 2 == 0 ? remHsmParams.getUrl1() : remHsmParams.getUrl2();

            String completeUser = remHsmParams.getIdentity().getUserid();
            // Splitting at the last "@" puts everything before it in the user, so "a@b@dom" gives
            // user "a@b" and domain "dom". "@dom" (index 0) and "user@" (separator at the end)
            // both fail with 2012.
            int userSeparator = completeUser.lastIndexOf("@");
            if (userSeparator > 0 && userSeparator != completeUser.length() - 1) {
                String domain = completeUser.substring(userSeparator + 1);
                String user = completeUser.substring(0, userSeparator);
                String password = remHsmParams.getIdentity().getPassword();

                // Slot 0 gets the chosen address and slot 1 the other one (url1 again when url2 is
                // unset). Slots 2 (forced url) and 6 (OTP) stay null, so doLogin does its own
                // endpoint selection.
                args[0] = url;
                args[1] = url.equals(remHsmParams.getUrl1()) && remHsmParams.getUrl2() != null ? remHsmParams.getUrl2() : remHsmParams.getUrl1();
                args[3] = user;
                args[4] = domain;
                args[5] = password;
                if (remHsmParams.getIdentity().getDelegatedBy() != null) {
                    String userDel = remHsmParams.getIdentity().getDelegatedBy().getUserid();
                    // The delegator's userid must follow the same user@domain rule, otherwise 2012
                    // is thrown before any network call.
                    userSeparator = userDel.lastIndexOf("@");
                    if (userSeparator > 0 && userSeparator != userDel.length() - 1) {
                        args[7] = userDel.substring(0, userSeparator);
                        args[8] = userDel.substring(userSeparator + 1);
                        args[9] = remHsmParams.getIdentity().getDelegatedBy().getPassword();
                    } else {
                        throw new CapiException("Invalid delegated user domain, @ expected", 2012);
                    }
                }

                // These may be null; doLogin builds basic-auth credentials only when both are
                // non-empty.
                args[10] = remHsmParams.getBasicAuthUser();
                args[11] = remHsmParams.getBasicAuthPwd();

                this.doLogin(args, remHsmParams.getNetworkConfig());
            } else {
                throw new CapiException("Invalid user domain, @ expected", 2012);
            }
        } else {
            // if this point is reached is because we need to implement a new kind
            // of parameter passing
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    private void doLogin(String[] args, NetworkConfig nc) throws CapiException {
        initProviders(this);

        urlClient = new UrlClient(nc, logger);

        // Slots 0, 1, 3 and 4 are mandatory; the forced url, password, OTP, delegation and
        // basic-auth slots may be null.
        if (args[0] == null || args[1] == null || args[3] == null || args[4] == null) {
            throw new CapiException("Wrong args", 1001);
        }

        String url1;
        String url2;
        String forcedUrl;
        String basicAuthUser;
        String basicAuthPwd;
        try {
            url1 = argsResolver(args, 0);
            if (url1 == null || url1.trim().equals("")) {
                throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
            }
            // The URL object is built only to validate the string; a MalformedURLException becomes
            // CapiException 1002.
            new URL(url1);
            logger.debug("App1 url: " + url1);
            // The REST transport is chosen from url1 alone; when its path contains the REST
            // service path, a SimpleRest client is built on the same urlClient, and url2 and the
            // forced url don't change the flag.
            if (url1.contains("/rest/ArubaSignService")) {
                useRestService = true;
                simplerest = new SimpleRest(urlClient, logger);
            } else {
                useRestService = false;
            }
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
        }

        try {
            url2 = argsResolver(args, 1);
            // url2 is optional: null or blank skips validation, and it is only logged when
            // present.
            if (url2 != null && !url2.trim().equals("")) {
                new URL(url2);
                logger.debug("App2 url: " + url2);
            }

        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
        }

        try {
            forcedUrl = argsResolver(args, 2);
            if (forcedUrl != null && !forcedUrl.trim().equals("")) {
                new URL(forcedUrl);
                logger.debug("Forced url: " + forcedUrl);
            }
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \"" + args[2] + "\"", 1002);
        }

        this.user = argsResolver(args, 3);
        this.domain = argsResolver(args, 4);
        this.password = argsResolver(args, 5);
        this.cns_otp = argsResolver(args, 6);
        this.delegatedUser = argsResolver(args, 7);
        this.delegatedDomain = argsResolver(args, 8);
        this.delegatedPassword = argsResolver(args, 9);

        basicAuthUser = argsResolver(args, 10);
        basicAuthPwd = argsResolver(args, 11);
        // When either value is null or empty, cred is left untouched and requests go without basic
        // auth.
        if (basicAuthUser != null && !basicAuthUser.isEmpty() && basicAuthPwd != null && !basicAuthPwd.isEmpty()) {
            cred = new URLCredentials(basicAuthUser, basicAuthPwd, null, null);
        }

        // The trust store is chosen per domain and set before the first request leaves this
        // method.
        urlClient.setTrustStore(ArubaTrustStore.getTSRS(domain));

        // ecco il corpo del login
        CertsListRequest auth_req = new CertsListRequest();
        CertListResponse lip = null;
        String[] auth_methods = null;


        identity = new Auth();
        identity.setDomain(domain);
        identity.setUser(user);
        // On the initializeLib path slot 6 is null, so no OTP is sent at login; openSession
        // supplies it later.
        if (cns_otp != null) {
            identity.setOtpPwd(cns_otp);
        }
        if (password != null) {
            identity.setUserPWD(password);
        }

        // Delegation fields go on the identity only when a delegated password exists, even if a
        // delegated user and domain were given.
        if (delegatedPassword != null) {
            identity.setDelegated_user(delegatedUser);
            identity.setDelegated_domain(delegatedDomain);
            identity.setDelegated_password(delegatedPassword);
        }

        // At least one of password or delegated password must be present, otherwise 1002.
        if (delegatedPassword == null && password == null) {
            throw new CapiException("Wrong password", 1002);
        }

        auth_req.setIdentity(identity);

        // Example: user "u", domain "d", no delegation and password p give "ud--" followed by
        // digestWithSalt(p). The password enters the key only through that digest, so a changed
        // password yields a new key and a fresh login.
        cacheKey = user
                + domain
                + (delegatedUser != null ? delegatedUser : "-")
                + (delegatedDomain != null ? delegatedDomain : "-")
                + (password != null ? digestWithSalt(password)
                        : digestWithSalt(delegatedPassword));

        // search in cache
        login = loginCacheMap.get(cacheKey);
        // Fast path without locking: a cached login for this key skips every network call.
        if (login != null) {
            return;
        }

        // go for cms cert list
        synchronized (loginCacheMap) {
            // Checked again under the lock so that concurrent logins with the same key make only
            // one certificate-list call; the lock is held across the network calls, so all logins
            // in the process wait on each other.
            login = loginCacheMap.get(cacheKey);
            if (login != null) {
                return;
            }

            // With no forced url the same clock parity picks which endpoint to try first. On the
            // url1-first branch an IOException is logged and url2 is tried next. On the url2-first
            // branch an IOException from url2 throws at once, and only a null response moves on to
            // url1.
            if (forcedUrl == null || forcedUrl.trim().equals("")) {
                if (System.currentTimeMillis() % 2 == 0 || url2 == null || url2.trim().equals("")) {
                    try {// get cert list
                        lip = certlistop(url1, auth_req);
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }

                    if (lip == null) {
                        // An IOException from url2 is only logged here, leaving lip null so the
                        // check after the selection throws the network error.
                        if (url2 != null) {
                            try {
                                lip = certlistop(url2, auth_req);
                                if (lip == null) {
                                    throw new CapiException("Network Error", 0x80000200);
                                }
                                // forcedUrl ends up as the endpoint that answered; it is stored in
                                // LoginCache and becomes the selected url that openSession and
                                // doSign call.
                                forcedUrl = url2;
                            } catch (IOException e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    } else {
                        forcedUrl = url1;
                    }
                } else {
                    try {
                        lip = certlistop(url2, auth_req);
                    } catch (IOException e) {
                        throw new CapiException("Network Error", 0x80000200);
                    }

                    if (lip == null) {
                        try {
                            lip = certlistop(url1, auth_req);
                            if (lip == null) {
                                throw new CapiException("Network Error", 0x80000200);
                            }
                            forcedUrl = url1;
                        } catch (IOException e) {
                            throw new CapiException("Network Error", 0x80000200);
                        }
                    } else {
                        forcedUrl = url2;
                    }
                }
            } else {
                try {
                    // An explicit forced url gets no fallback: a null response or IOException
                    // fails the login with 0x80000200.
                    lip = certlistop(forcedUrl, auth_req);
                    if (lip == null) {
                        throw new CapiException("Network Error", 0x80000200);
                    }
                } catch (IOException e) {
                    throw new CapiException("Network Error", 0x80000200);
                }
            }

            // nessun URL ha risposto
            if (lip == null) {
                // Reached when url1 failed and url2 was null or threw, since that path only logs
                // the exception.
                throw new CapiException("Network Error", 0x80000200);
            }

            logger.debug("Selezionato URL :" + forcedUrl);

            // fine scelta url

            // auth_methods
            try {
                // A failure here is only logged; auth_methods stays null and is cached that way in
                // LoginCache.
                auth_methods = auth_methods(forcedUrl, identity);
                for (String method : auth_methods) {
                    logger.debug("Method enable :" + method);
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }


            // "0000" means success; "0002" maps to 2006 and any other code to 10000. Failed logins
            // are not cached, so the next call contacts the service again.
            if (!lip.getReturn_code().equals("0000")) {
                // errore
                if (lip.getReturn_code().equals("0002")) {
                    throw new CapiException("Invalid Credentials",
                            2006);
                } else {
                    throw new CapiException("Invalid User",
                            10000);
                }
            } else {
                // The login goes both to this instance and to the shared map, where other
                // instances with the same key pick it up.
                login = new ARSSToken.LoginCache(lip, auth_methods, forcedUrl);
                loginCacheMap.put(cacheKey, login);

            }

        }

    }

    public void openSession(boolean isReadOnly, String pin) throws CapiException {


        if (!isSessionOpen()) {
            // la sessione non è più aperta, la invalido
            openSession = null;
        }

        TempPwdRequest temp_req;
        try {
            temp_req = new TempPwdRequest();
            temp_req.setIdentity(identity);


            // The pin is written to the identity and kept in sessionOtp, which doSign puts back on
            // the identity before every signature.
            identity.setOtpPwd(pin);
            this.sessionOtp = pin;

            // With delegation no temporary password is requested; sessionOtp is already set, so
            // isSessionOpen reports true.
            if (!Util.isNullOrEmpty(identity.getDelegated_user())) {

                // con delega non si richiede il tempPwd
                return;
            }
            // Requests the temporary password from the endpoint chosen at login; the returned
            // string becomes the session id unless it is a "KO-" code.
            openSession = opensession(login.getSelectedUrl(), temp_req);

            // KO-0004 and KO-0003 drop the session id but keep sessionOtp, so the session still
            // reads as open. KO-0024 keeps the returned string. Any other "KO-" clears both and
            // throws 0x80000200.
            if (openSession.startsWith("KO-0004") || openSession.startsWith("KO-0003")) {
                openSession = null;
            } else if (openSession.startsWith("KO-0024")) {
                // KO-0024: la sessione resta valida
            } else if (openSession.startsWith("KO-")) {
                String errorCode = openSession;
                openSession = null;
                sessionOtp = null;
                throw new CapiException("Error" + errorCode, 0x80000200);
            }
        } catch (IOException e) {
            // Network failures are only logged; because sessionOtp was set above, the caller still
            // sees an open session.
            logger.error(e.getMessage(), e);
        }
    }

    public boolean isSessionOpen() throws CapiException {
        // Any one of the three is enough: an OTP from openSession, the inherited publicSessionOpen
        // flag, or a stored session id.
        if (sessionOtp != null || publicSessionOpen || openSession != null) {
            return true;
        }
        return false;
    }

    @Override
    public PrivateKey getPrivateKey(String fingerprint) throws CapiException {

        // 2026 is also the code doSign uses after clearing a failed login, so callers can treat
        // both as "log in again".
        if (login == null) {
            throw new CapiException("Login not available", 2026);
        }
        // se la ho presa in passato non ricontatto certlist
        if (login.getResp() != null) {
            PrivateKey key;
            // The instance cache is looked up first. Otherwise a handle is built from the cached
            // certificate list, and the method returns null when no certificate id matches or when
            // the login has no response.
            key = privateKeyCache.get(fingerprint);
            // se l'ho trovata
            if (key != null) {
                return key;
            }
            // se non la trovo...
            for (Certificato c : login.getResp().getCertlist()) {
                if (c.getId().equals(fingerprint)) {

                    Sellatec_PrivateKey pk = new Sellatec_PrivateKey(fingerprint);

                    // The certificate returned by getCert for the same id is Base64-decoded. Its
                    // public key is cast to RSAPublicKey, so a non-RSA certificate raises
                    // ClassCastException.
                    Certificate x509 = new it.sellatec.ellips.capi.core.Certificate(
                            Base64.decode(this.getCert(fingerprint)));
                    pk.setPublicInfo((RSAPublicKey) x509.getInternalCert().getPublicKey());
                    // Binds the key handle to this token as its crypto device.
                    pk.setCryptoDev(this);
                    return pk;
                }
            }
        }
        return null;
    }

    public byte[] doSign(byte[] digest, String alias, int mode,
            byte[] signatureAlgoAndParams) throws CapiException {
        

        try {
            
            // Any non-null parameters raise UnsupportedOperationException, which the IOException
            // handler below does not catch, so retrieveHash only ever sees null here.
            if (signatureAlgoAndParams != null) {
                throw new UnsupportedOperationException("Not supported Signature Parameters");
            }
            
            logger.debug("mode:" + mode);
            logger.debug("alias:" + alias);
            digest = retrieveHash(digest, signatureAlgoAndParams);

            SignRequest sign_req = new SignRequest();
            sign_req.setIdentity(identity);
            // The OTP captured by openSession is put back on the shared identity for each request;
            // it is null if no session was opened.
            identity.setOtpPwd(sessionOtp);
            sign_req.setCertID(alias);
            sign_req.setDataToSign(digest);
            // Checked only after the request is built, so a missing login still throws 2026 before
            // any network call.
            if (login == null) {
                throw new CapiException("Login not available", 2026);
            }
            // Only "0000" returns signature bytes; every other code throws.
            SignResponse sign_resp = signop(login.getSelectedUrl(), sign_req);
            logger.debug("return_code" + sign_resp.getReturn_code());
            // "0002" keeps the cached login. "0003" with "Unable to get certificate" and "0035"
            // clear it and throw 2026. Any other code clears it and throws 2026.
            if (sign_resp.getReturn_code().equals("0000")) {
                return sign_resp.getSignData();
            } else if (sign_resp.getReturn_code().equals("0002")) {
                throw new CapiException(sign_resp.getDescription(),
                        2006);

            } else if (sign_resp.getReturn_code().equals("0003")
                    && sign_resp.getDescription().equalsIgnoreCase(
                            "Unable to get certificate")) {
                clearLogin();

                throw new CapiException(sign_resp.getDescription(),
                        2026);

            } else if (sign_resp.getReturn_code().equals("0035")) {
                clearLogin();
                throw new CapiException(sign_resp.getDescription(),
                        2026);

            } else {
                clearLogin();
                throw new CapiException(sign_resp.getDescription(),
                        2026);
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        // Reached only after an IOException was caught and logged, which is reported as network
        // error 0x80000200.
        throw new CapiException("Network Error", 0x80000200);
    }

    public String getOpenSessionId() {
        return openSession;
    }

    /**
     * Lets a caller set a session id directly, which makes isSessionOpen report true without
     * calling openSession.
     */
    public void setOpenSessionId(String openSession) {
        this.openSession = openSession;
    }

    /**
     * Rimuove il login dalla cache in seguito ad errori in firma.
     */
    private void clearLogin() {
        // Removing the shared entry makes the next doLogin with this key, from any instance,
        // contact the service again. Nulling the field makes getPrivateKey throw 2026 on this
        // instance.
        loginCacheMap.remove(cacheKey);
        login = null;
    }
}
