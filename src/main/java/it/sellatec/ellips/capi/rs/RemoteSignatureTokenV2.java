/*
 * Acts as a signing token whose keys live on a remote signing service reached through a GwClientI
 * client. initializeLib validates the user id and passwords, picks one of up to two service URLs
 * and fetches the user's certificate list. That list is kept in a static cache shared by all
 * instances, together with the allowed auth methods and an optional automatic PIN decrypted from a
 * local key store. openSession or openSessionWithExtendedAuth then store the password, OTP or
 * remote session id, which retrieveIdByPassword puts into every later request built by doSign,
 * verifiedSignature, xmlVerifiedSignature and doDecrypt, whose return codes become CapiException
 * codes. A static failover map blacklists an unreachable URL for five minutes, and the static
 * listCerts queries both URLs without building a token.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.arubacipherservice.DecryptReq;
import zalmeno.arubacipherservice.DecryptRet;
import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;
import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.SessionCredentials;
import it.sellatec.ellips.capi.core.StaticSessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.signservice.ApplicationAuth;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertListResponse;
import it.ralvanex.signservice.Certificato;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.CloseSessionRequest;
import it.ralvanex.signservice.CreateSessionReturn;
import it.ralvanex.signservice.SessionSignRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;
import it.ralvanex.signservice.TempPwdRequestEx;
import it.ralvanex.signservice.TempPwdResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * Implementation of Remote Signature token SPI. The token supports remote
 * session, simple session and double method login to retrieve the key pin, if
 * available otherwise you need to supply an otp.
 *
 */
public class RemoteSignatureTokenV2 extends TokenSpi implements VerifiedSignatureToken {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Cache statica per contenere i response di aruba.
     */
    private static final LRUMap<String, LoginCache> resps = new LRUMap<String, LoginCache>(50);
    /**
     * Maps a service URL to the moment until which it counts as unreachable. initializeLib and
     * listCerts add an entry only when none exists and remove it once that URL answers, so an
     * entry keeps its first expiry until a successful call clears it. Both maps are static, so
     * every token in the JVM shares them.
     */
    private static final LRUMap<String, FailoverCache> failovers = new LRUMap<String, FailoverCache>(50);
    public static final String TOKEN_RS = "RemoteSignatureToken";

    /**
     * Fixed limits returned by getMaxPINLen, getMinPINLen, getMaxRSAKeyLength and
     * getMinRSAKeyLength; nothing in this class checks a PIN or key against them.
     */
    private static final int MAX_PIN_LENGHT = 100;
    private static final int MIN_PIN_LENGHT = 0;
    private static final int MAX_RSA_KEY_LENGTH = 2048;
    private static final int MIN_RSA_KEY_LENGTH = 768;
    /**
     * Every instance reports this same serial number through getSerialNumber.
     */
    private static final String SERIAL_NUMBER = "0";
    /**
     * Set by openPublicSession and cleared by closeSession; once login is set, this flag alone
     * makes isSessionOpen true without any password.
     */
    private boolean public_session_open = false;
    /**
     * signature owner (user part of the user id)
     */
    private String user;
    /**
     * domain name
     */
    private String domain;
    /**
     * delegated user
     */
    private String delegatedUser;
    /**
     * delegated domain
     */
    private String delegatedDomain;
    /**
     * Optional application credentials; retrieveIdByPassword attaches them to a request identity
     * only when both user and password are non-empty.
     */
    private String applicationUser;
    /**
     * App password
     */
    private String applicationPassword;
    /**
     * contains an interactive pin ( OTP )
     */
    private String sessionOtp = null;
    /**
     * Remote session id from openSessionWithExtendedAuth, or the temporary password in middleware
     * mode. When set, signing without an automatic PIN goes through signop2 with it, and
     * closeSession asks the service to close it.
     */
    private String sessionId = null;
    /**
     * Password placed in each request identity; a non-empty value together with a non-null login
     * makes isSessionOpen true. Cleared by closeSession.
     */
    private String sessionPassword = null;
    private UrlClient net_client = null;
    /**
     * Created in initializeLib, so every method that calls the service needs initializeLib to have
     * run first.
     */
    private GwClientI client = null;
    private ApplicationAuth appidentity = null;
    /**
     * Contiene i descrittori dei certificati
     */
    private LoginCache login = null;
    /**
     * Chiave per ricercare il fattore (automaticPin) aruba lato cache.
     */
    private String cacheKey = null;
    /**
     * Cache per le private key
     */
    private HashMap<String, PrivateKey> keyCache = new HashMap<String, PrivateKey>();

    /**
     * Constructor.
     */
    public RemoteSignatureTokenV2() {
        super();
    }

    /**
     * Constructor.
     */
    public RemoteSignatureTokenV2(RemoteHsmInitializeParameters param) throws CapiException {
        this();
        // All validation, network calls and cache setup happen in initializeLib, so a token built
        // this way is ready for openSession.
        this.initializeLib(param);
    }

    @Override
    public void initializeLib(String[] args) throws CapiException {
        // Only the TokenParameters overload is supported; both string-array forms always fail with
        // code 1004.
        throw new CapiException("This token doesn't support this initialization mode", 1004);
    }

    @Override
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        throw new CapiException("This token doesn't support this initialization mode", 1004);
    }

    /**
     * Sets up the token for one user. It checks the parameters, splits the user id, chooses the
     * URL, builds the client and cache key, then either reuses a cached LoginCache or fetches the
     * certificate list and caches it. Only RemoteHsmInitializeParameters is accepted; any other
     * type throws UnsupportedOperationException. On success the login field holds the certificate
     * list, auth methods, chosen URL and the automatic PIN if one could be decrypted.
     */
    @Override
    public void initializeLib(TokenParameters param) throws CapiException {
        String automaticOtp = null;
        CertListResponse certResp = null;
        String[] authMethods = null;
        String selectedUrl;
        String alternateUrl = null;
        if (param instanceof RemoteHsmInitializeParameters) {
            RemoteHsmInitializeParameters hsmParams = (RemoteHsmInitializeParameters) param;
            if (hsmParams == null) {
                throw new CapiException("Wrong args", 1001);
            }
            if (hsmParams.getIdentity() == null) {
                throw new CapiException("Wrong args", 1001);
            }
            if (hsmParams.getIdentity().getUserid() == null) {
                throw new CapiException("Wrong args usr", 1001);
            }
            // A missing password is allowed only when a delegating identity with its own password
            // is given; that password then authenticates the requests.
            if (hsmParams.getIdentity().getPassword() == null) {
                if (hsmParams.getIdentity().getDelegatedBy() == null) {
                    throw new CapiException("Wrong args psw", 1001);
                }
                if (hsmParams.getIdentity().getDelegatedBy().getPassword() == null) {
                    throw new CapiException("Wrong args delegated psw", 1001);
                }
            }

            if (hsmParams.getUrl1() == null) {
                throw new CapiException("Wrong args", 1001);
            }


            String userId = hsmParams.getIdentity().getUserid();
            // The last @ splits the id, so the domain never contains @ while the user part may:
            // 'a@b@c' gives user 'a@b' and domain 'c'. An id without @ gives -1, one starting with
            // @ gives 0; both are below 1 and fail. A trailing @ fails too, since it would leave
            // an empty domain.
            int indexTok = userId.lastIndexOf("@");

            if ((indexTok < 1) || (indexTok == (userId.length() - 1))) {
                throw new CapiException("Invalid user domain, @ expected", 2012);
            }

            domain = userId.substring(indexTok + 1);
            user = userId.substring(0, indexTok);

            // With two URLs, the parity of the domain's hashCode fixes which one is tried first,
            // so a given domain always starts on the same URL: a hash of 98 is even and picks
            // url1, while 97 is odd and picks url2. Java's % keeps the sign, so a negative odd
            // hash gives -1, which is not 0 and also picks url2.
            if (hsmParams.getUrl2() != null) {
                // question: make decision here 

                if ((domain.hashCode() % 2) == 0) {
                    selectedUrl = hsmParams.getUrl1();
                    alternateUrl = hsmParams.getUrl2();
                } else {
                    alternateUrl = hsmParams.getUrl1();
                    selectedUrl = hsmParams.getUrl2();

                }
                // check if not blacklist 

                FailoverCache cache = failovers.get(selectedUrl);
                // if primary url is blacklisted and alternate url in not blacklisted
                // selected alternate url

                if ((cache != null) && (cache.getExpiredDate().after(new Date()))) {
                    // The preferred URL failed less than five minutes ago, since its FailoverCache
                    // expiry is still in the future, so the two URLs swap and the other one is
                    // tried first.
                    String tmp = selectedUrl;
                    selectedUrl = alternateUrl;
                    alternateUrl = tmp;

                }
            } else {
                // With a single URL there is no alternate, so if that URL fails below,
                // initializeLib ends with the network error.
                selectedUrl = hsmParams.getUrl1();
            }
            if (hsmParams.getApplicationUser() != null) {
                this.applicationUser = hsmParams.getApplicationUser();
            }
            if (hsmParams.getApplicationPassword() != null) {
                this.applicationPassword = hsmParams.getApplicationPassword();
            }
            Auth identity = null;

            // For a delegated login the delegated password authenticates the requests; the
            // delegate id is only checked for containing some @, with no check on where it sits.
            if (hsmParams.getIdentity().getDelegatedBy() != null) {
                String delegateId = hsmParams.getIdentity().getDelegatedBy().getUserid();
                int indexTok2 = delegateId.lastIndexOf("@");

                if (indexTok2 == -1) {
                    throw new CapiException("Invalid delegated user domain, @ expected", 2012);
                }

                delegatedDomain = delegateId.substring(indexTok2 + 1);
                // delegatedUser must be set before retrieveIdByPassword runs, because that method
                // reads it to decide whether the password goes into the user field or the
                // delegated field.
                delegatedUser = delegateId.substring(0, indexTok2);
                identity = retrieveIdByPassword(hsmParams.getIdentity().getDelegatedBy().getPassword());
            } else {
                identity = retrieveIdByPassword(hsmParams.getIdentity().getPassword());
            }
            net_client = new UrlClient(hsmParams.getNetworkConfig(), logger);
            URLCredentials creds = null;
            // Basic authentication is added only when both its user and password are non-empty;
            // otherwise creds stays null.
            if (!Util.isNullOrEmpty(hsmParams.getBasicAuthUser()) && !Util.isNullOrEmpty(hsmParams.getBasicAuthPwd())) {
                creds = new URLCredentials(hsmParams.getBasicAuthUser(), hsmParams.getBasicAuthPwd(), null, null);
            }

            // The client is given a trust store chosen by the user's domain and the enforce-mode
            // flag from the parameters.
            client = GwClient.getInstance(net_client, logger, creds, ArubaTrustStore.getTSRS(domain), false, hsmParams.isEnforceMode(), user);
            // The key joins user, domain, URL, delegate parts and a salted digest of the password
            // actually sent. A cached login is therefore reused only for the same credentials and
            // URL, and openSession later checks its pin against the key's tail.
            cacheKey = createCacheKey(user, domain, selectedUrl, identity);

            // This first lookup is unsynchronized; a hit skips every network call.
            login = resps.get(cacheKey);
            if (login != null) {

                // A hit without an automatic PIN is completed here: the response key is decrypted
                // with this call's key store and the entry is stored again. Entries written by
                // listCerts are one such case, because listCerts never decrypts a PIN.
                if ((login.getResp() == null) || (login.getAutomaticOtp() == null)) {

                    automaticOtp = decryptPin(login.getResp().getKey(), hsmParams.getStore(), hsmParams.getStorePassword());
                    login = new LoginCache(login.getResp(), login.getAuthMethods(), login.getSelectedUrl(), automaticOtp, login.getUsage());
                    synchronized (resps) {
                        resps.put(cacheKey, login);
                    }
                }

            } else {
                // On a miss the key is looked up again under the lock, so a thread that finds an
                // entry filled by another thread in the meantime reuses it instead of querying the
                // service.
                synchronized (resps) {
                    login = resps.get(cacheKey);
                    if (login != null) {
                        if ((login.getResp() != null) && (login.getAutomaticOtp() == null)) {
                            automaticOtp = decryptPin(login.getResp().getKey(), hsmParams.getStore(), hsmParams.getStorePassword());
                            login = new LoginCache(login.getResp(), login.getAuthMethods(), login.getSelectedUrl(), automaticOtp, login.getUsage());
                            resps.put(cacheKey, login);
                        }
                        // Returning here leaves login set from the shared entry and skips the rest
                        // of the method.
                        return;
                    }
                    CertsListRequest req = new CertsListRequest();
                    req.setIdentity(identity);
                    try {
                        // An IOException is only logged so that the alternate URL can still be
                        // tried; certResp then stays null.
                        certResp = client.certlistop(selectedUrl, req);
                    } catch (IOException ex) {
                        logger.warn("Impossibile contattare l'url " + selectedUrl, ex);
                    }
                    // try get response from alternate url
                    if ((certResp == null) && (alternateUrl != null)) {
                        // Switching URL also switches the cache key, so the response is stored
                        // under the URL that actually served it. The failed URL is blacklisted for
                        // five minutes unless it already has an entry.
                        cacheKey = createCacheKey(user, domain, alternateUrl, identity);
                        if (failovers.get(selectedUrl) == null) {
                            failovers.put(selectedUrl, new FailoverCache(selectedUrl));

                        }
                        selectedUrl = alternateUrl;
                        try {
                            certResp = client.certlistop(selectedUrl, req);
                        } catch (IOException ex) {
                            logger.warn("Impossibile contattare l'url " + selectedUrl, ex);
                        }
                    }

                    // No response here means every available URL failed; otherwise the URL that
                    // answered is taken off the blacklist.
                    if (certResp == null) {
                        throw new CapiException("Network Error", -2147483136);
                    } else {
                        failovers.remove(selectedUrl);
                    }

                    // A missing return code counts as an error and carries the service description
                    // in its message; '0000' is the only success code.
                    if (certResp.getReturn_code() == null) {
                        throw new CapiException("Unknown error: " + certResp.getDescription(), 2012);
                    }
                    if ((certResp.getReturn_code() != null) && (!certResp.getReturn_code().equals("0000"))) {
                        // Each known failure code maps to its own CapiException code. 'FFFF' and
                        // any code not listed end as an unknown error, with the same code that the
                        // network error uses.
                        switch (certResp.getReturn_code()) {

                            case "0002":
                                throw new CapiException("Invalid user credential: " + user, 2012);
                            case "0025":
                                throw new CapiException("User Temporary Suspended", 2030);
                            case "0005":
                                throw new CapiException("Invalid delegated credentials: " + delegatedUser, 2016);
                            case "0007":
                                throw new CapiException("User is blocked", 2022);
                            case "0008":
                                throw new CapiException("Delegated user is blocked", 2022);
                            case "0009":
                                throw new CapiException("User is suspended or revoked: " + user, 2023);
                            case "0010":
                                throw new CapiException("Delegated user is suspended or revoked: " + delegatedUser, 2023);
                            case "0011":
                                throw new CapiException("Expired certificate", 2024);
                            case "0012":
                                throw new CapiException("HSM not available", -2147483136);

                            case "0015":
                                throw new CapiException("Invalid applicative credentials", 2025);
                            case "0018":
                                throw new CapiException("Operational status blocked", 2019);
                            case "0021":
                                // For an expired password the instance's login is still set, with
                                // no auth methods and no automatic PIN, before the exception is
                                // thrown; this entry is not put in the shared cache.
                                login = new LoginCache(certResp, authMethods, selectedUrl, automaticOtp, certResp.getUsage());
                                throw new CapiException("Password Expired", 2017);

                            case "FFFF":
                                throw new CapiException("Unknown error", -2147483136);
                            default:

                                throw new CapiException("Unknown error", -2147483136);
                        }
                    } else {
                        // Auth methods are fetched only when the usage is empty or anything other
                        // than 'cipher', compared ignoring case. A failure here is logged and
                        // leaves authMethods null rather than failing the login.
                        if ((Util.isNullOrEmpty(certResp.getUsage())) || (!certResp.getUsage().equalsIgnoreCase("cipher"))) {
                            logger.debug("Selezionato URL :" + selectedUrl);
                            try {
                                authMethods = client.auth_methods(selectedUrl, identity);
                                if (authMethods != null) {
                                    for (String method : authMethods) {
                                        logger.debug("Method enable :" + method);
                                    }
                                }
                            } catch (IOException ex) {
                                logger.error(ex.getMessage(), ex);
                            }
                        }
                        CertListResponse certResp2 = null;
                        int numOfCerts = 1;
                        if (alternateUrl != null && !alternateUrl.equals(selectedUrl) && !failovers.containsKey(alternateUrl)) {
                            try {
                                certResp2 = client.certlistop(selectedUrl, req);
                                if (certResp2 != null) {
                                    numOfCerts++;
                                }
                            } catch (IOException ioe) {
                                logger.warn("Impossibile contattare l'url " + selectedUrl, ioe);
                            }
                        }
                        CertListResponse[] certResps = new CertListResponse[numOfCerts];
                        certResps[0] = certResp;
                        if (certResp2 != null) {
                            certResps[1] = certResp2;
                        }
                        // When present, the response key is decrypted into the automatic PIN with
                        // the caller's key store. A missing store or any decryption failure leaves
                        // it null, and openSession then refuses non-cipher logins.
                        if (certResp.getKey() != null) {
                            automaticOtp = decryptPin(certResp.getKey(), hsmParams.getStore(), hsmParams.getStorePassword());
                        }
                        login = new LoginCache(certResp, authMethods, selectedUrl, automaticOtp, certResp.getUsage());
                        // Stored under the key of the URL that answered, while still holding the
                        // lock.
                        resps.put(cacheKey, login);

                    }
                }
            }
        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    @Override
    public void finalizeLib() {
        // Errors from closing are only logged at debug level, so finalizeLib never throws.
        try {
            closeSession();
        } catch (CapiException e) {
            logger.debug("Error closing session: " + e.getMessage());
        }
    }

    /**
     * Returns the same fixed nine-element array on every call, whether or not the token was
     * initialized.
     */
    @Override
    public String[] getLibInfo() {
        // CAPI requirements 

        String tokenType = "Remote Signature";

        String libraryName = "";

        String libraryDescription = "Ellips Remote Signature Token";

        String libraryVersion = "1.0";

        String libraryManufacturer = "Sellatec S.p.A.";
        // end

        String slotDescription = "";

        String slotManufacturer = "Sellatec S.p.A.";

        String tokenModel = "";

        String tokenManufacturer = "Sellatec S.p.A.";

        return new String[]{
            tokenType,
            libraryName,
            libraryDescription,
            libraryVersion,
            libraryManufacturer,
            slotDescription,
            slotManufacturer,
            tokenModel,
            tokenManufacturer
        };
    }

    @Override
    public String getLibName() {

        return null;
    }

    @Override
    public boolean isTokenInserted() throws CapiException {
        // The token has no physical device, so it always reports itself as inserted.
        return true;
    }

    @Override
    public String getLabel() throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    @Override
    public String getSerialNumber() throws CapiException {
        return SERIAL_NUMBER;
    }

    @Override
    public int getFreeSpace() throws CapiException {
        return -1;
    }

    @Override
    public void changePIN(String oldPin, String newPin) throws CapiException {
        throw new CapiException("Remote Signature doesn't support PIN changing", 1004);
    }

    @Override
    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        throw new CapiException("Remote Signature doesn't support PUK changing", 1004);
    }

    @Override
    public int getMaxRSAKeyLength() throws CapiException {
        return MAX_RSA_KEY_LENGTH;
    }

    @Override
    public int getMinRSAKeyLength() throws CapiException {
        return MIN_RSA_KEY_LENGTH;
    }

    @Override
    public void unblockPIN(String PUK, String newPin) throws CapiException {
        throw new CapiException("Remote Signature doesn't support unblocking", 1004);
    }

    @Override
    public int getMaxPINLen() throws CapiException {
        return MAX_PIN_LENGHT;
    }

    @Override
    public int getMinPINLen() throws CapiException {
        return MIN_PIN_LENGHT;
    }

    /**
     * Checks the pin against the cached login and stores it as session
     * password, so that later operations use it to build the identity.
     */
    @Override
    public void openSession(boolean asSO, String pin) throws CapiException {
        // If a session is already open the call does nothing and the pin is not checked. Otherwise
        // login must be set by initializeLib, and the login must not need extended auth: a
        // non-cipher login needs an automatic PIN, and a cipher login needs isRequireExtendedAuth
        // to be false.
        if (!isSessionOpen()) {
            if (Util.isNullOrEmpty(login.getUsage()) || !login.getUsage().equalsIgnoreCase("cipher")) {
                // non-cipher case
                if (login.getAutomaticOtp() == null) {
                    throw new CapiException("Required Extended Auth user specific Method", -2147483136);
                }
            } else if (login.getUsage().equalsIgnoreCase("cipher") && login.getResp().isRequireExtendedAuth()) {
                throw new CapiException("Required Extende Auth user specific Method", -2147483136);
            }
            // The cache key ends with the salted digest of the password used in initializeLib,
            // which is the user password or, for a delegated login, the delegated password. Only
            // that same value is accepted as pin: initialized with 'p1', a pin of 'p2' gives a
            // different digest and code 2014.
            if (!cacheKey.endsWith(digestWithSalt(pin))) {
                throw new CapiException("Invalid password/OTP for cached object", 2014);
            }

            // From here on, retrieveIdByPassword sends this pin in every request.
            sessionPassword = pin;
        }

    }

    @Override
    public void openSession(boolean asSO, String pin, int slot) throws CapiException {
        throw new CapiException("openSession not supported with slot information", 1004);
    }

    @Override
    public void openSessionAuthPath(boolean asSO) throws CapiException {
        throw new CapiException("authentication path not supported", 1004);
    }

    @Override
    public void openPublicSession() throws CapiException {
        // Only sets the flag; later signing still builds its identity from sessionPassword, which
        // may be null.
        public_session_open = true;
    }

    @Override
    public void closeSession() throws CapiException {
        // A remote close is sent only when there is a session id and the client has no middleware
        // URL; in middleware mode sessionId holds a temporary password and nothing is sent.
        if ((sessionId != null) && ((client.getInfoMiddlewareUrl() == null) || ("".equals(client.getInfoMiddlewareUrl())))) {
            CloseSessionRequest closeReq = new CloseSessionRequest();
            closeReq.setIdentity(retrieveIdByPassword(sessionPassword));
            closeReq.setSession_id(sessionId);
            try {
                // The identity uses the current sessionPassword, so this call must run before the
                // fields are cleared below; network errors are logged and local state is still
                // reset.
                client.close_session(login.getSelectedUrl(), closeReq);
            } catch (IOException ex) {
                logger.error("Errore nella chiusura della sessione.");
            }
        }
        logger.debug("Closing session");
        // Session state is cleared whether or not the remote close succeeded. login and the shared
        // cache are kept, so openSession can be called again.
        sessionId = null;
        sessionOtp = null;
        sessionPassword = null;
        public_session_open = false;
    }

    @Override
    public boolean isSessionOpen() throws CapiException {
        // Both branches need login, so no session is ever open before initializeLib succeeds;
        // after that, either a non-empty password or a public session counts.
        return (login != null && !Util.isNullOrEmpty(sessionPassword)) || (login != null && public_session_open);
    }

    @Override
    public byte[] getData(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support exporting certificates", 1004);
    }

    @Override
    public void setData(String alias, byte[] data, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing genric data", 1004);
    }

    @Override
    public String getCert(String alias) throws CapiException {
        // Looks the alias up among the cached certificate ids and returns that certificate's
        // content Base64-encoded; an unknown alias, or a token without a login, gives null.
        if (login != null && login.getResp() != null) {
            for (Certificato cert : login.getResp().getCertlist()) {
                if (cert.getId().equals(alias)) {
                    return new String(Base64.encode(cert.getContent()));
                }
            }
        }
        return null;
    }

    @Override
    public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support setting certificates into the token", 1004);
    }

    @Override
    public void setCert(String alias, Certificate cert, int mode, byte[] id, boolean ckapriv) throws CapiException {
    }

    @Override
    public String installCertificate(Certificate cert) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support setting certificates into the token", 1004);
    }

    @Override
    public boolean canImport() {
        return false;
    }

    @Override
    public boolean canExport(String alias) {
        return false;
    }

    @Override
    public int canUnblock() {
        return 0;
    }

    @Override
    public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
    }

    @Override
    public void genKeyPair(String alias, KeyAlgo algo, int type, int bits, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);

    }

    @Override
    public String impCred(String alias, PrivateKey sk, int type, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support importing credentials", 1004);
    }

    @Override
    public PrivateKey expCred(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support exporting a PrivateKey", 1004);
    }

    @Override
    public PublicKey getPublicKey(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving public keys", 1004);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        // Key handles are cached per instance by alias, so repeated calls return the same object.
        // Only aliases present in the cached certificate list produce a handle; any other alias
        // returns null.
        if (login != null && login.getResp() != null) {
            if (keyCache.get(alias) != null) {
                return keyCache.get(alias);
            }
            for (Certificato cert : login.getResp().getCertlist()) {
                if (cert.getId().equals(alias)) {
                    Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);
                    // The certificate makes a round trip through getCert and Base64 to be parsed.
                    // Its public key is cast to RSAPublicKey, so a certificate with any other key
                    // type makes this throw ClassCastException.
                    Certificate certf = new Certificate(Base64.decode(getCert(alias)));
                    ret.setPublicInfo((RSAPublicKey) certf.getInternalCert().getPublicKey());
                    // The handle keeps this token as its crypto device.
                    ret.setCryptoDev(this);
                    keyCache.put(alias, ret);
                    return ret;
                }
            }
        }
        return null;
    }

    @Override
    public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean ckapriv) throws CapiException {
        throw new CapiException("Remote Signature doesn't support installing certificates", 1004);
    }

    @Override
    public int getKeyUsage(String alias, boolean testCert) throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    @Override
    public int getKeyLength(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    @Override
    public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException {
        // Needs an open session; otherwise it fails with code 10013. The input must be a DER
        // DigestInfo, and only its inner hash is sent: a 51-byte SHA-256 DigestInfo sends the
        // inner 32-byte hash.
        if (!isSessionOpen()) {
            throw new CapiException("Session not opened", 10013);
        }
        try {

            logger.debug("mode:" + mode);
            logger.debug("DigestInfo:" + new String(Base64.encode(digest)));
            logger.debug("alias:" + alias);
            // Malformed input makes this parsing throw; the Throwable catch below turns that into
            // a network error after dropping the cached login.
            ASN1Sequence seq = ASN1Sequence.getInstance(digest);
            DigestInfo dinfo = new DigestInfo(seq);

            logger.debug("digest:" + new String(Base64.encode(dinfo.getDigest())));
            SignRequest req = new SignRequest();
            // The identity is built fresh on every call from sessionPassword, so changes to the
            // session fields take effect on the next signature.
            Auth identity = retrieveIdByPassword(sessionPassword);
            req.setIdentity(identity);
            req.setCertID(alias);
            req.setDataToSign(dinfo.getDigest());
            SignResponse resp = null;
            // With an automatic PIN, that PIN goes into the identity as OTP and signop is used
            // without a session. Otherwise signop2 carries the session id from
            // openSessionWithExtendedAuth. In static-credential mode that id is null, and the OTP
            // is already in the identity.
            if (login.getAutomaticOtp() != null) {
                identity.setOtpPwd(login.getAutomaticOtp());
                resp = client.signop(login.getSelectedUrl(), req);
                logger.debug("return_code" + resp.getReturn_code());
            } else {
                SessionSignRequest sessionReq = new SessionSignRequest();
                sessionReq.setRequest(req);
                sessionReq.setSession(sessionId);
                resp = client.signop2(login.getSelectedUrl(), sessionReq);
            }
            // In middleware mode only a few codes are recognized; any other code ends as an
            // unknown error.
            if ((client.getInfoMiddlewareUrl() != null) && (!"".equals(client.getInfoMiddlewareUrl()))) {
                switch (resp.getReturn_code()) {
                    case "0000":
                        return resp.getSignData();
                    case "0002":
                        invalidaCache();
                        throw new CapiError("Invalid User", 2012);
                    case "0003":
                        throw new CapiException("Invalid OTP", 2014);
                    case "0025":
                        throw new CapiException("User Temporary Suspended", 2030);
                    case "0017":
                        throw new CapiException("Invalid session", 2018);
                    default:
                        break;
                }
                throw new CapiException("Unknown error", -2147483136);
            } else {
                // Codes saying the user, delegate, certificate or service state changed call
                // invalidaCache first, so the next initializeLib with the same credentials queries
                // the service instead of reusing the old login. Input and session errors such as
                // '0003' or '0017' keep the cached entry.
                switch (resp.getReturn_code()) {
                    case "0000":
                        return resp.getSignData();
                    case "0002":
                        invalidaCache();
                        throw new CapiException("Invalid Credentials: " + user, 2012);
                    case "0025":
                        invalidaCache();
                        throw new CapiException("User Temporary Suspended", 2030);
                    case "0003":
                        throw new CapiException("Invalid OTP", 2014);
                    case "0005":
                        invalidaCache();
                        throw new CapiException("Invalid delegated credentials", 2016);
                    case "0006":
                        invalidaCache();
                        throw new CapiException("Certificate is changed", 2026);
                    case "0007":
                        invalidaCache();
                        throw new CapiException("User is blocked", 2022);
                    case "0008":
                        invalidaCache();
                        throw new CapiException("Delegated user is blocked", 2022);
                    case "0009":
                        invalidaCache();
                        throw new CapiException("User is suspended or revoked: " + user, 2023);
                    case "0010":
                        invalidaCache();
                        throw new CapiException("Delegated user is suspended or revoked: " + delegatedUser, 2023);
                    case "0011":
                        invalidaCache();
                        throw new CapiException("Expired certificate", 2024);
                    case "0012":
                        invalidaCache();
                        throw new CapiException("HSM not available", -2147483136);
                    case "0013":
                        throw new CapiException("Invalid signature type", 3003);
                    case "0014":
                        throw new CapiException("Invalid verified signature type", 3003);
                    case "0015":
                        throw new CapiException("Invalid applicative credentials", 2025);
                    case "0016":
                        throw new CapiException("Invalid query", 3003);
                    case "0017":
                        throw new CapiException("Invalid session", 2018);
                    case "0018":
                        throw new CapiException("Operational status blocked", 2019);
                    case "0019":
                        throw new CapiException("Signature timeout", 2020);
                    case "0020":
                        throw new CapiException("Too many signature requests", 2021);
                    case "0021":
                        invalidaCache();
                        throw new CapiException("Password Expired", 2017);
                    case "FFFF":
                        break;
                    default:
                        break;
                }

                throw new CapiException("Unknown error", -2147483136);
            }
        } catch (CapiException t) {
            throw t;
        } catch (Throwable t) {
            invalidaCache();

            logger.error(t.getMessage(), t);
        }
        throw new CapiException("Network Error", -2147483136);
    }

    @Override
    public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException {

        // Needs an open session. The encrypted bytes and key alias are sent with the session
        // identity, plus the session id when one exists. Any return code other than '0000', or an
        // empty result, gives code 1003.
        if (!isSessionOpen()) {
            throw new CapiException("Session not opened", 10013);
        }
        Auth identity = retrieveIdByPassword(sessionPassword);
        DecryptReq request = new DecryptReq();
        request.setIdentity(identity);
        request.setEncryptedValue(digest);
        request.setKeyId(alias);
        DecryptRet response = null;
        try {
            if (sessionId != null) {
                request.setSessionId(sessionId);
            }
            response = client.decrypt(login.getSelectedUrl(), request);
        } catch (IOException ex) {
            throw new CapiException("Network Error", -2147483136);
        }
        if (response == null || response.getReturn_code() == null || !response.getReturn_code().equals("0000") || Util.isNullOrEmpty(response.getDecryptedValue())) {
            throw new CapiException("Cannot decrypt", 1003);
        }
        // The service returns the clear value as Base64 text, which is decoded here into raw
        // bytes.
        return it.sellatec.ellips.capi.http.bc.Base64.decode(response.getDecryptedValue());
    }

    @Override
    public String[] listObjects(String expr, byte filter) throws CapiException {
        // Needs a login with a cached response. Each certificate id is kept if its object type
        // shares a bit with filter, if expr is null or a substring of the id, and if it is not
        // already listed. getObjectType always gives 2, so filter 2 lists every distinct id and
        // filter 1 lists none.
        if (login == null || login.getResp() == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            List<String> labels = new ArrayList<String>();
            if (login.getResp() == null) {

                return labels.toArray(new String[0]);
            }
            for (Certificato cert : login.getResp().getCertlist()) {
                String label = cert.getId();
                if (((getObjectType(label) & filter) != 0)
                        && ((expr == null) || (label.indexOf(expr) >= 0))
                        && (!labels.contains(label))) {
                    labels.add(label);
                }
            }
            return labels.toArray(new String[0]);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 10040);
        }
    }

    @Override
    public void deleteObject(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    @Override
    public byte getObjectType(String alias) throws CapiException {
        // Every object reports type 2, which is the value listObjects and exist match against
        // their filter.
        return 2;
    }

    @Override
    public String getObjectID(String alias) throws CapiException {
        return alias;
    }

    @Override
    public int getObjectSize(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    @Override
    public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {
    }

    @Override
    public boolean exist(String alias) throws CapiException {
        // Goes through listObjects with filter 2, so it throws when there is no login rather than
        // returning false.
        for (String id : listObjects(null, (byte) 2)) {
            if (alias.equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String generateID(String[] args) {
        // Joins args[2] and args[3] with @. A missing or null element comes back from argsResolver
        // as null, which string concatenation prints, so a two-element array yields 'null@null'.
        return argsResolver(args, 2) + "@" + argsResolver(args, 3);
    }

    public String[] getAuthMethods() {
        // Before initializeLib succeeds this returns an empty array. Afterwards it can return
        // null, when no methods were fetched because the usage was cipher or the call failed.
        if (login != null) {
            return login.getAuthMethods();
        }
        return new String[0];
    }

    @Override
    public byte[] verifiedSignature(byte[] digest, String alias) throws CapiException {
        // Unlike doSign, the bytes are sent as given, with mechanism P7M_SINFO. Only '0000'
        // returns data and '0003' is reported as an invalid OTP; every other code ends as an
        // unknown error, and the cached login is never dropped here.
        if (!isSessionOpen()) {
            throw new CapiException("Session not opened", 10013);
        }
        try {

            SignRequest req = new SignRequest();
            Auth identity = retrieveIdByPassword(sessionPassword);
            req.setIdentity(identity);
            req.setCertID(alias);
            req.setDataToSign(digest);
            req.setSignMech("P7M_SINFO");

            if (login.getAutomaticOtp() != null) {
                identity.setOtpPwd(login.getAutomaticOtp());
                if (logger.isDebugEnabled()) {
                    logger.debug("signerinfo:" + new String(Base64.encode(digest)));
                }
                SignResponse resp = client.signop(login.getSelectedUrl(), req);
                logger.debug("return_code" + resp.getReturn_code());
                if (resp.getReturn_code().equals("0000")) {
                    return resp.getSignData();
                } else {
                    if (resp.getReturn_code().equals("0003")) {
                        throw new CapiError("Invalid OTP", 2014);
                    }
                }
            } else {
                SessionSignRequest sessionReq = new SessionSignRequest();
                sessionReq.setRequest(req);
                sessionReq.setSession(sessionId);
                SignResponse resp = client.signop2(login.getSelectedUrl(), sessionReq);
                logger.debug("return_code" + resp.getReturn_code());
                if (resp.getReturn_code().equals("0000")) {
                    return resp.getSignData();
                } else if (resp.getReturn_code().equals("0003")) {
                    throw new CapiError("Invalid OTP", 2014);
                }
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new CapiException("Network Error", -2147483136);
        }

        throw new CapiException("Unknown error", -2147483136);
    }

    @Override
    public byte[] xmlVerifiedSignature(byte[] input, String alias) throws CapiException {
        // Follows the same flow as verifiedSignature but with mechanism XML_SINFO; the input is
        // sent as given.
        if (!isSessionOpen()) {
            throw new CapiException("Session not opened", 10013);
        }
        try {

            SignRequest req = new SignRequest();
            Auth identity = retrieveIdByPassword(sessionPassword);
            req.setIdentity(identity);
            req.setCertID(alias);
            req.setDataToSign(input);
            req.setSignMech("XML_SINFO");

            if (login.getAutomaticOtp() != null) {
                identity.setOtpPwd(login.getAutomaticOtp());
                if (logger.isDebugEnabled()) {
                    logger.debug("xml_sinfo:" + new String(Base64.encode(input)));
                }
                SignResponse resp = client.signop(login.getSelectedUrl(), req);
                logger.debug("return_code" + resp.getReturn_code());
                if (resp.getReturn_code().equals("0000")) {
                    return resp.getSignData();
                } else {
                    if (resp.getReturn_code().equals("0003")) {
                        throw new CapiError("Invalid OTP", 2014);
                    }
                }
            } else {
                SessionSignRequest sessionReq = new SessionSignRequest();
                sessionReq.setRequest(req);
                sessionReq.setSession(sessionId);
                SignResponse resp = client.signop2(login.getSelectedUrl(), sessionReq);
                logger.debug("return_code" + resp.getReturn_code());
                if (resp.getReturn_code().equals("0000")) {
                    return resp.getSignData();
                } else if (resp.getReturn_code().equals("0003")) {
                    throw new CapiError("Invalid OTP", 2014);
                }
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new CapiException("Network Error", -2147483136);
        }

        throw new CapiException("Unknown error", -2147483136);
    }

    @Override
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key, PrivateKey signingKey) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(String alias, X500Name subject) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String CN, GeneralNames[] subjectAlternativeNames, String challengePasssword) throws CapiException {
        // Returns an empty array without contacting the service.
        return new byte[0];
    }

    /**
     * Builds a new identity for each request from the instance fields. Without delegation the
     * password is the user password, and the stored session OTP is added only when there is no
     * session id, which is static-credential mode. With delegation the password goes into the
     * delegated fields and no OTP is added here.
     */
    private Auth retrieveIdByPassword(String password) {
        Auth objRet = new Auth();
        if ((applicationUser != null) && (!"".equals(applicationUser)) && (applicationPassword != null) && (!"".equals(applicationPassword))) {
            // Each call also replaces the appidentity field.
            appidentity = new ApplicationAuth();
            appidentity.setApplicationuser(applicationUser);
            appidentity.setApplicationpassword(applicationPassword);
            objRet.setAppidentity(appidentity);
        }
        objRet.setUser(user);
        objRet.setDomain(domain);
        objRet.setTypeHSM("COSIGN");
        if (delegatedUser == null) {
            objRet.setUserPWD(password);
            if ((sessionOtp != null) && (sessionId == null)) {
                objRet.setOtpPwd(sessionOtp);
            }
        } else {
            objRet.setDelegated_domain(delegatedDomain);
            objRet.setDelegated_user(delegatedUser);
            objRet.setDelegated_password(password);
        }

        return objRet;
    }

    @Override
    public boolean requiredExtendedAuth() {
        // True only after initializeLib, when there is no automatic PIN and either the usage is
        // not 'cipher' or the service asks for extended auth. This mirrors the checks openSession
        // makes when no automatic PIN exists.
        return login != null && login.getAutomaticOtp() == null && (Util.isNullOrEmpty(login.getUsage()) || !login.getUsage().equalsIgnoreCase("cipher") || login.getResp().isRequireExtendedAuth());
    }

    protected void setStaticCredential(String pin, String otp) throws CapiException {
        // Static mode has no remote session: retrieveIdByPassword sends this pin and OTP in every
        // request while sessionId stays null.
        sessionOtp = otp;
        sessionPassword = pin;

    }

    @Override
    public SessionCredentials openSessionWithExtendedAuth(boolean asSO, String pin, ExtendedCredentials cred) throws CapiException {
        // If a session is already open, nothing changes and the current session id is returned
        // wrapped. Extended auth is refused when an automatic PIN exists. Without a middleware URL
        // three credential kinds work: a recovery credential resumes a session id, a static
        // credential stores the pin and OTP, and an OTP credential creates a remote session.
        if (!isSessionOpen()) {
            if (login.getAutomaticOtp() != null) {
                throw new CapiException("Extende Auth not Required", -2147483136);
            }
            if ((client.getInfoMiddlewareUrl() == null) || ("".equals(client.getInfoMiddlewareUrl()))) {
                try {
                    if (cred instanceof RecoverySessionCredential) {
                        // The id is taken as given; no call is made here, and the id is first sent
                        // with the next request.
                        sessionId = ((RecoverySessionCredential) cred).getSessionid();
                    } else if (cred instanceof StaticSessionCredential) {
                        setStaticCredential(pin,((StaticSessionCredential) cred).getSessionOtp());
                        // Returns early with the same object; sessionPassword was already set by
                        // setStaticCredential.
                        return (StaticSessionCredential) cred;
                    } else if (cred instanceof OtpCredentials) {

                        // Asks the service to create a session from the pin and the OTP.
                        TempPwdRequestEx req = new TempPwdRequestEx();
                        Auth identity = retrieveIdByPassword(pin);
                        req.setTypeAuth("OTP");
                        req.setValue(((OtpCredentials) cred).getOtp());
                        req.setIdentity(identity);
                        CreateSessionReturn ret = client.create_session(login.getSelectedUrl(), req);
                        // A network failure and the credential or suspension codes drop the cached
                        // login; a wrong OTP ('0003') keeps it so the user can retry.
                        if (ret == null) {
                            invalidaCache();
                            throw new CapiException("Network Error", -2147483136);
                        } else if (ret.getReturn_code().equals("0002")) {
                            invalidaCache();
                            throw new CapiException("Invalid Password", 2012);
                        } else if (ret.getReturn_code().equals("0025")) {
                            invalidaCache();
                            throw new CapiException("Invalid Password", 2030);
                        } else if (ret.getReturn_code().equals("0003")) {
                            throw new CapiException("Invalid Otp", 2014);
                        } else if (ret.getReturn_code().equals("0022")) {
                           // On code '0022' no session id is kept: the token falls back to static
                           // mode, storing the pin and OTP for every request, and returns a static
                           // credential instead.
                           setStaticCredential(pin, ((OtpCredentials) cred).getOtp());
                           return new StaticSessionCredential(((OtpCredentials) cred).getOtp());
                        } else if (!ret.getReturn_code().equals("0000")) {
                            throw new CapiException("Errore interno :" + ret.getReturn_code(), 1003);
                        }
                        // Only '0000' reaches this point; its session id is what signop2,
                        // doDecrypt and closeSession use.
                        sessionId = ret.getSessionId();
                    } else {
                        throw new CapiException("openSessionWithExtendedAuth is supported only with Otp or Session", 1004);
                    }
                } catch (IOException ex) {
                    invalidaCache();
                    throw new CapiException("Network Error", -2147483136);
                }
            } else {
                try {
                    // Middleware mode accepts only recovery and OTP credentials; a static
                    // credential is rejected with code 1004.
                    if (cred instanceof RecoverySessionCredential) {
                        sessionId = ((RecoverySessionCredential) cred).getSessionid();
                    } else if (cred instanceof OtpCredentials) {
                        TempPwdRequest req = new TempPwdRequest();
                        Auth identity = retrieveIdByPassword(pin);
                        // Here the OTP travels inside the identity, and the temporary password
                        // returned by the service is kept in sessionId.
                        identity.setOtpPwd(((OtpCredentials) cred).getOtp());
                        req.setIdentity(identity);
                        TempPwdResponse sessionResp = client.temppwd(login.getSelectedUrl(), req);
                        if (sessionResp == null) {
                            throw new CapiException("Network Error", -2147483136);
                        } else {
                            // The specific prefixes 'KO-2' and 'KO-3' are tested before the plain
                            // 'KO' catch-all. 'KO-1' is also checked before it, so any status
                            // starting with 'KO-1', such as 'KO-15', is reported as an invalid
                            // user.
                            if (sessionResp.getStatus().startsWith("KO-2")) {
                                throw new CapiException("Invalid Password", 2012);
                            } else if (sessionResp.getStatus().startsWith("KO-3")) {
                                throw new CapiException("Invalid Otp", 2014);
                            } else if (sessionResp.getStatus().startsWith("KO-1")) {
                                throw new CapiException("Invalid User", 2012);
                            } else if (sessionResp.getStatus().startsWith("KO")) {
                                throw new CapiException("Errore interno :" + sessionResp.getStatus(), 1003);
                            }
                            sessionId = sessionResp.getTmppwd();

                        }
                    } else {
                        throw new CapiException("openSessionWithExtendedAuth for InfoMiddleware is supported only with Otp", 1004);
                    }
                } catch (IOException ex) {
                    throw new CapiException("Network Error", -2147483136);

                }
            }
            // Reached after a resumed session, a created session or a temporary password; the pin
            // then serves as the session password for every request.
            sessionPassword = pin;
        }
        // The returned credential carries the session id, so a later token can resume the same
        // session by passing it back as a RecoverySessionCredential.
        return new RecoverySessionCredential(sessionId);
    }

    private static String decryptPin(String encryptedPin, KeyStore store, String keystorePassword) throws CapiException {
        try {
            // Without a key store there is no automatic PIN; the result is null and the user has
            // to use extended auth.
            if (store == null) {
                return null;
            }
            // the first key entry of the store decrypts the pin
            Enumeration<String> alias = store.aliases();
            String keyId;
            while (alias.hasMoreElements()) {
                keyId = alias.nextElement();
                // Aliases that hold only certificates are skipped. The first key entry is used
                // even if it cannot decrypt, because any failure returns null instead of trying
                // the next entry.
                if (store.isKeyEntry(keyId)) {
                    Key tokenKey = store.getKey(keyId, keystorePassword.toCharArray());
                    byte[] arrKey = Base64.decode(encryptedPin);
                    // RSA with PKCS#1 v1.5 padding. The input is Base64 text, and the clear bytes
                    // become a String using the platform default charset.
                    Cipher objChip = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    objChip.init(Cipher.DECRYPT_MODE, tokenKey);
                    byte[] arrClear = objChip.doFinal(arrKey);

                    return new String(arrClear);
                }
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, Provider prov) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void resetToken(String puk) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Records a URL failure. The constructor sets the expiry five minutes ahead, and the lookups
     * treat the URL as blacklisted while that moment is still in the future.
     */
    private static class FailoverCache {

        private String url;
        private Date expiredDate;

        public FailoverCache(String url) {
            this.url = url;
            Calendar cal = Calendar.getInstance();
            // 5 minutes as url expiration
            cal.add(Calendar.MINUTE, 5);
            expiredDate = cal.getTime();
        }

        public String getUrl() {
            return url;
        }

        public Date getExpiredDate() {
            return expiredDate;
        }

    }

    /**
     * Snapshot of a successful certificate list lookup, shared between tokens through resps. Its
     * fields are final, so a change means building a new instance and putting it back, as
     * initializeLib does when it adds the automatic PIN.
     */
    private static class LoginCache {

        /**
         * Response arss
         */
        private final CertListResponse resp;
        private final String[] authMethods;
        private final String selectedUrl;
        /**
         * Decrypted automatic PIN, or null when no key store was given, decryption failed or the
         * entry came from listCerts.
         */
        private final String automaticOtp;
        /**
         * Usage string from the response; 'cipher', in any case, changes which auth checks
         * openSession and requiredExtendedAuth apply.
         */
        private final String usage;

        public LoginCache(CertListResponse response, String[] authMeth,
                String selUrl, String autoOtp, String use) {
            this.resp = response;
            this.authMethods = authMeth;
            this.selectedUrl = selUrl;
            this.automaticOtp = autoOtp;
            this.usage = use;
        }

        public CertListResponse getResp() {
            return resp;
        }

        public String[] getAuthMethods() {
            return authMethods;
        }

        public String getSelectedUrl() {
            return selectedUrl;
        }

        public String getAutomaticOtp() {
            return automaticOtp;
        }

        public String getUsage() {
            return usage;
        }
    }

    /**
     * Puts a fixed prefix before the text, digests it with the algorithm named by Constants.SHA256
     * and renders the digest with Util.dumpHex. The same input always gives the same text, which
     * createCacheKey and openSession compare. getBytes uses the platform charset, so the result
     * for non-ASCII passwords depends on it.
     */
    private static String digestWithSalt(String message) throws CapiException {
        String message2 = "SALT_PLACEHOLDER" + message;
        return Util.dumpHex(
                Util.digestStreams(
                        Constants.SHA256,
                        new InputStream[]{new ByteArrayInputStream(message2.getBytes())}));
    }

    /**
     * Clear cache for current logged user.
     */
    private void invalidaCache() {
        // Only this token's key is removed from the shared map; the instance keeps its own login,
        // so only later initializeLib calls with the same key query the service again.
        resps.remove(cacheKey);
    }

    private String argsResolver(String[] args, int index) {
        // Returns null when the array is too short or the element is null; for example, index 3
        // needs an array length of at least 4.
        return (args.length >= index + 1) && (args[index] != null) ? args[index] : null;
    }

    /**
     * Return list of credentials, coming from rs service, associated to input
     * parameters.
     *
     * @param hsmParams identity, urls and network configuration
     * @return the certificate list responses of the reachable urls
     * @throws CapiException on invalid parameters or error return codes
     */
    public static List<CertListResponse> listCerts(RemoteHsmInitializeParameters hsmParams) throws CapiException {
        // Validates the parameters as initializeLib does, queries the preferred URL and, when a
        // second URL exists, queries the other one too. It returns the response of each URL that
        // answered: 0, 1 or 2 entries, and an empty list rather than an exception when neither is
        // reachable. Each successful response is cached under its URL's key with no automatic PIN,
        // so initializeLib with the same credentials can reuse it and decrypt the PIN then.
        List<CertListResponse> certs = new ArrayList<CertListResponse>();
        String user;
        String domain;
        String delegatedUser;
        String delegatedDomain;
        String applicationUser = null;
        String applicationPassword = null;
        String automaticOtp = null;
        CertListResponse certResp = null;
        ApplicationAuth appidentity;
        String[] authMethods = null;
        String cacheKey;
        LoginCache login = null;
        String selectedUrl = null;
        String alternateUrl = null;

        delegatedUser = null;
        delegatedDomain = null;
        if (hsmParams == null) {
            throw new CapiException("Wrong args", 1001);
        }
        if (hsmParams.getIdentity() == null) {
            throw new CapiException("Wrong args", 1001);
        }
        if (hsmParams.getIdentity().getUserid() == null) {
            throw new CapiException("Wrong args usr", 1001);
        }
        if (hsmParams.getIdentity().getPassword() == null) {
            if (hsmParams.getIdentity().getDelegatedBy() == null) {
                throw new CapiException("Wrong args psw", 1001);
            }
            if (hsmParams.getIdentity().getDelegatedBy().getPassword() == null) {
                throw new CapiException("Wrong args delegated psw", 1001);
            }
        }
        if (hsmParams.getUrl1() == null) {
            throw new CapiException("Wrong args", 1001);
        }
        String userId = hsmParams.getIdentity().getUserid();
        int indexTok = userId.lastIndexOf("@");
        if ((indexTok < 1) || (indexTok == (userId.length() - 1))) {
            throw new CapiException("Invalid user domain, @ expected", 2012);
        } else {
            domain = userId.substring(indexTok + 1);
            user = userId.substring(0, indexTok);

            if (hsmParams.getUrl2() != null) {
                // question: make decision here 

                if ((domain.hashCode() % 2) == 0) {
                    selectedUrl = hsmParams.getUrl1();
                    alternateUrl = hsmParams.getUrl2();
                } else {
                    alternateUrl = hsmParams.getUrl1();
                    selectedUrl = hsmParams.getUrl2();

                }
                // check if not blacklist 

                FailoverCache cache = failovers.get(selectedUrl);
                // if primary url is blacklisted and alternate url in not blacklisted
                // selected alternate url

                if ((cache != null) && (cache.getExpiredDate().after(new Date()))) {
                    String tmp = selectedUrl;
                    selectedUrl = alternateUrl;
                    alternateUrl = tmp;

                }
            } else {
                selectedUrl = hsmParams.getUrl1();
            }
            if (hsmParams.getApplicationUser() != null) {
                applicationUser = hsmParams.getApplicationUser();
            }
            if (hsmParams.getApplicationPassword() != null) {
                applicationPassword = hsmParams.getApplicationPassword();
            }
            // The identity is built inline with the same fields retrieveIdByPassword sets at
            // initialization, so createCacheKey yields the same keys initializeLib computes for
            // these credentials.
            Auth identity = new Auth();
            if (hsmParams.getIdentity().getDelegatedBy() != null) {
                String delegateId = hsmParams.getIdentity().getDelegatedBy().getUserid();
                int indexTok2 = delegateId.lastIndexOf("@");

                if (indexTok2 == -1) {
                    throw new CapiException("Invalid delegated user domain, @ expected", 2012);
                }

                delegatedDomain = delegateId.substring(indexTok2 + 1);
                delegatedUser = delegateId.substring(0, indexTok2);
                identity.setDelegated_domain(delegatedDomain);
                identity.setDelegated_user(delegatedUser);
                identity.setDelegated_password(hsmParams.getIdentity().getDelegatedBy().getPassword());
            } else {
                identity.setUserPWD(hsmParams.getIdentity().getPassword());
            }
            appidentity = null;
            if ((applicationUser != null) && (!"".equals(applicationUser)) && (applicationPassword != null) && (!"".equals(applicationPassword))) {
                appidentity = new ApplicationAuth();
                appidentity.setApplicationuser(applicationUser);
                appidentity.setApplicationpassword(applicationPassword);
                identity.setAppidentity(appidentity);
            }
            identity.setUser(user);
            identity.setDomain(domain);
            identity.setTypeHSM("COSIGN");
            UrlClient net_client = new UrlClient(hsmParams.getNetworkConfig(), logger);
            URLCredentials creds = null;
            if (!Util.isNullOrEmpty(hsmParams.getBasicAuthUser()) && !Util.isNullOrEmpty(hsmParams.getBasicAuthPwd())) {
                creds = new URLCredentials(hsmParams.getBasicAuthUser(), hsmParams.getBasicAuthPwd(), null, null);
            }

            GwClientI client = GwClient.getInstance(net_client, logger, creds, ArubaTrustStore.getTSRS(domain), false, hsmParams.isEnforceMode(), user);
            cacheKey = createCacheKey(user, domain, selectedUrl, identity);

            CertsListRequest req = new CertsListRequest();
            req.setIdentity(identity);
            try {
                // An IOException here is only logged; certResp stays null and the URL is
                // blacklisted below.
                certResp = client.certlistop(selectedUrl, req);
            } catch (IOException ex) {
                logger.warn("Impossibile contattare l'url " + selectedUrl, ex);
            }
            if (certResp != null) {
                failovers.remove(selectedUrl);
                // Unlike in initializeLib, most failure codes here map to the single code 2015;
                // credential, suspension, OTP and delegation errors keep their own codes. A null
                // return code is not treated as an error here.
                if (certResp.getReturn_code() != null && !certResp.getReturn_code().equals("0000")) {
                    switch (certResp.getReturn_code()) {
                        case "0002":
                            throw new CapiException("Invalid Credentials: " + user, 2012);
                        case "0025":
                            throw new CapiException("User Temporary Suspended", 2030);
                        case "0003":
                            throw new CapiException("Invalid OTP", 2014);
                        case "0005":
                            throw new CapiException("Invalid delegated credentials", 2016);
                        case "0006":
                            throw new CapiException("Certificate is changed", 2015);
                        case "0007":
                            throw new CapiException("User is blocked", 2015);
                        case "0008":
                            throw new CapiException("Delegated user is blocked", 2015);
                        case "0009":
                            throw new CapiException("User is suspended or revoked: " + user, 2015);
                        case "0010":
                            throw new CapiException("Delegated user is suspended or revoked: " + delegatedUser, 2015);
                        case "0011":
                            throw new CapiException("Expired certificate", 2015);
                        case "0012":
                            throw new CapiException("HSM not available", 2015);
                        case "0013":
                            throw new CapiException("Invalid signature type", 2015);
                        case "0014":
                            throw new CapiException("Invalid verified signature type", 2015);
                        case "0015":
                            throw new CapiException("Invalid applicative credentials", 2015);
                        case "0016":
                            throw new CapiException("Invalid query", 2015);
                        case "0017":
                            throw new CapiException("Invalid session", 2015);
                        case "0018":
                            throw new CapiException("Operational status blocked", 2015);
                        case "0019":
                            throw new CapiException("Signature timeout", 2015);
                        case "0020":
                            throw new CapiException("Too many signature requests", 2015);
                        case "0021":
                            login = new LoginCache(certResp, authMethods, selectedUrl, automaticOtp, certResp.getUsage());
                            throw new CapiException("Password Expired", 2017);

                        case "FFFF":
                            throw new CapiException("Unknown error", 2015);
                        default:
                            throw new CapiException("Unknown error", 2015);
                    }
                }
                if (Util.isNullOrEmpty(certResp.getUsage()) || !certResp.getUsage().equalsIgnoreCase("cipher")) {
                    logger.debug("Selezionato URL :" + selectedUrl);
                    try {
                        authMethods = client.auth_methods(selectedUrl, identity);
                        if (authMethods != null) {
                            for (String method : authMethods) {
                                logger.debug("Method enable :" + method);
                            }
                        }
                    } catch (IOException ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
                // This entry, cached under the first URL's key, also supplies the auth methods
                // reused for the alternate URL.
                login = new LoginCache(certResp, authMethods, selectedUrl, automaticOtp, certResp.getUsage());
                synchronized (resps) {
                    resps.put(cacheKey, login);
                }
            } else {
                if (failovers.get(selectedUrl) == null) {
                    failovers.put(selectedUrl, new FailoverCache(selectedUrl));
                }
            }
            // try bring the response from alterante url

            boolean recallAuthMethods = true;
            // When the first URL succeeded, its response goes first in the list, and its auth
            // methods and automatic PIN (always null here) are copied into the alternate entry.
            // The alternate URL is then neither asked for auth methods nor checked for its return
            // code.
            if (login != null) {
                certs.add(login.getResp());
                authMethods = login.getAuthMethods();
                automaticOtp = login.getAutomaticOtp();
                recallAuthMethods = false;
            }

            if (alternateUrl != null) {
                // The alternate URL is queried even when the first one succeeded, and gets its own
                // cache key.
                cacheKey = createCacheKey(user, domain, alternateUrl, identity);
                certResp = null;
                try {
                    certResp = client.certlistop(alternateUrl, req);
                } catch (IOException ex) {
                    logger.warn("Impossibile contattare l'url " + alternateUrl, ex);
                }
                if (certResp != null) {
                    failovers.remove(alternateUrl);
                    if (recallAuthMethods) {
                        if (certResp.getReturn_code() != null && !certResp.getReturn_code().equals("0000")) {
                            switch (certResp.getReturn_code()) {
                                case "0002":
                                    throw new CapiException("Invalid Credentials: " + user, 2012);
                                case "0025":
                                    throw new CapiException("User Temporary Suspended", 2030);
                                case "0003":
                                    throw new CapiException("Invalid OTP", 2014);
                                case "0005":
                                    throw new CapiException("Invalid delegated credentials: " + delegatedUser, 2016);
                                case "0006":
                                    throw new CapiException("Certificate is changed", 2015);
                                case "0007":
                                    throw new CapiException("User is blocked", 2015);
                                case "0008":
                                    throw new CapiException("Delegated user is blocked", 2015);
                                case "0009":
                                    throw new CapiException("User is suspended or revoked: " + user, 2015);
                                case "0010":
                                    throw new CapiException("Delegated user is suspended or revoked: " + delegatedUser, 2015);
                                case "0011":
                                    throw new CapiException("Expired certificate", 2015);
                                case "0012":
                                    throw new CapiException("HSM not available", 2015);
                                case "0013":
                                    throw new CapiException("Invalid signature type", 2015);
                                case "0014":
                                    throw new CapiException("Invalid verified signature type", 2015);
                                case "0015":
                                    throw new CapiException("Invalid applicative credentials", 2015);
                                case "0016":
                                    throw new CapiException("Invalid query", 2015);
                                case "0017":
                                    throw new CapiException("Invalid session", 2015);
                                case "0018":
                                    throw new CapiException("Operational status blocked", 2015);
                                case "0019":
                                    throw new CapiException("Signature timeout", 2015);
                                case "0020":
                                    throw new CapiException("Too many signature requests", 2015);
                                case "FFFF":
                                    throw new CapiException("Unknown error", 2015);
                                default:
                                    throw new CapiException("Unknown error", 2015);
                            }
                        }
                        if (Util.isNullOrEmpty(certResp.getUsage()) || !certResp.getUsage().equalsIgnoreCase("cipher")) {
                            logger.debug("Selezionato URL :" + alternateUrl);
                            try {
                                authMethods = client.auth_methods(alternateUrl, identity);
                                if (authMethods != null) {
                                    for (String method : authMethods) {
                                        logger.debug("Method enable :" + method);
                                    }
                                }
                            } catch (IOException ex) {
                                logger.error(ex.getMessage(), ex);
                            }
                        }
                    }
                    login = new LoginCache(certResp, authMethods, alternateUrl, automaticOtp, certResp.getUsage());
                    synchronized (resps) {
                        resps.put(cacheKey, login);
                    }
                } else {
                    // An unreachable alternate URL is blacklisted unless it already has an entry,
                    // and it adds nothing to the result.
                    if (failovers.get(alternateUrl) == null) {
                        failovers.put(alternateUrl, new FailoverCache(alternateUrl));
                    }
                }
                if (certResp != null) {
                    // login now holds the alternate entry, so this adds the alternate URL's
                    // response.
                    certs.add(login.getResp());
                }
            }
            return certs;
        }

    }

    /**
     * Concatenates user, domain and URL, then the delegated user and delegated domain (or '-' for
     * each when empty), then the salted digest of the user password, or of the delegated password
     * when no user password is set. The parts have no separators: user 'u', domain 'd', URL U1 and
     * no delegation give 'udU1--' followed by the digest text.
     */
    private static String createCacheKey(String user, String domain, String selectedUrl, Auth identity) throws CapiException {
        return user + domain + selectedUrl + (!Util.isNullOrEmpty(identity.getDelegated_user()) ? identity.getDelegated_user() : "-")
                + (!Util.isNullOrEmpty(identity.getDelegated_domain()) ? identity.getDelegated_domain() : "-") + (!Util.isNullOrEmpty(identity.getUserPWD()) ? digestWithSalt(identity.getUserPWD()) : digestWithSalt(identity.getDelegated_password()));
    }

}
