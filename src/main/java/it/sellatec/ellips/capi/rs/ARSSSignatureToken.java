/*
 * Exposes a remote signing web service through the TokenSpi token interface, so callers can list a
 * certificate, obtain a private-key handle and sign digests as if with a local token.
 * initializeLib must run first: it validates the URLs, builds the shared Auth identity, chooses a
 * server, and stores the certificate list, authentication methods and chosen URL in a static
 * LRUMap keyed by user, domain and salted password hash, so tokens with the same credentials reuse
 * one lookup. openSession stores a PIN as OTP and may obtain a server session id; doSign then
 * sends the digest taken from a DigestInfo to the chosen server. Every remote call has a JSON REST
 * variant and a hand-built SOAP variant, picked once per instance from the first URL. Many
 * key-management and storage operations throw CapiException 1004 or UnsupportedOperationException.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;
import zalmeno.rest.RestException;
import zalmeno.rest.SimpleRest;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.rs.util.ArssReturn;
import it.sellatec.ellips.capi.rs.util.AuthMethodsReturn;
import it.sellatec.ellips.capi.rs.util.BodyRequestAuthMethod;
import it.sellatec.ellips.capi.rs.util.BodyRequestListCert;
import it.sellatec.ellips.capi.rs.util.BodyRequestOpenSession;
import it.sellatec.ellips.capi.rs.util.BodyRequestSendCredential;
import it.sellatec.ellips.capi.rs.util.Cert;
import it.sellatec.ellips.capi.rs.util.CredentialsType;
import it.sellatec.ellips.capi.rs.util.SignHashInnerRequest;
import it.sellatec.ellips.capi.rs.util.SignHashRequest;
import it.sellatec.ellips.capi.rs.util.SignHashReturn;
import it.sellatec.ellips.capi.rs.util.UserCertList;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Only writes to the static login map are synchronized; the per-instance identity, session OTP,
 * session id and transport fields are written by initializeLib, openSession and doSign without any
 * locking.
 */
@Deprecated
public class ARSSSignatureToken extends TokenSpi implements VerifiedSignatureToken {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Shared by every parse in the class; each parse asks it for a new DocumentBuilder, and its
     * features are fixed once in the static block below.
     */
    private static final DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();

    static {
        // responses are parsed without DOCTYPE declarations
        try {
            // When the parser does not recognise this feature the exception is only logged at
            // debug level, and the factory keeps its default settings.
            df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            logger.debug("Unable to disable DOCTYPE declarations: " + e.getMessage());
        }
    }

    public static final String TOKEN_RS = "ARSSAutomaticSignatureToken";

    /**
     * Static, so shared across all instances: initializeLib reads and fills it, invalidaCache
     * removes entries, and writes in initializeLib happen inside synchronized (resps). It is
     * constructed with a size argument of 50.
     */
    private static final LRUMap<String, LoginCache> resps = new LRUMap(50);

    /**
     * PIN limits reported by getMaxPINLen and getMinPINLen; the minimum of 0 admits an empty PIN.
     */
    private static final int MAX_PIN_LENGHT = 100;
    private static final int MIN_PIN_LENGHT = 0;
    private static final int MAX_RSA_KEY_LENGTH = 2048;
    private static final int MIN_RSA_KEY_LENGTH = 768;

    /**
     * Returned by getSerialNumber for every instance, whatever the identity.
     */
    private static final String SERIAL_NUMBER = "0";

    /**
     * Authentication
     */
    private String user;
    private String domain;
    private String password;
    private String cns_otp;
    /**
     * Set only by openPublicSession; it alone makes isSessionOpen true without an OTP, and
     * closeSession clears it.
     */
    private boolean publicSessionOpen = false;

    /**
     * Authentication
     */
    private String delegatedUser;
    private String delegatedDomain;
    /**
     * Copied into identity's delegated fields by initializeLib only when no own password is given;
     * the TokenParameters path also sets delegatedPassword directly before delegating to the array
     * form.
     */
    private String delegatedPassword;
    
    /**
     * Null until initializeLib finishes; afterwards it may be an entry shared with other instances
     * through resps. getCert, getPrivateKey, listObjects, doSign, openSession and the getters
     * dereference it, so they need initializeLib to have run.
     */
    private LoginCache login = null;

    /**
     * Session id text returned by the server's opensession call; when non-null it is added as
     * session_id to each sign request, and closeSession or a "KO-" reply resets it to null.
     */
    private String openSession = null;

    /**
     * Static and read only when initializeLib constructs the UrlClient, so setDefaultNetworkConfig
     * affects initializations made after it, on every instance.
     */
    private static NetworkConfig netConf = new NetworkConfig();
    private UrlClient urlClient = null;

    /**
     * OpenSession
     */
    protected String sessionOtp = null;

    /**
     * Identity sent with every SignService request
     */
    private Auth identity = null;

    /**
     * Basic-auth credentials for the remote endpoint, passed to every HTTP call; stays null unless
     * args 10 and 11 are both non-empty.
     */
    private URLCredentials cred = null;

    /**
     * Key into resps, built in initializeLib and reused by invalidaCache; empty until
     * initialization reaches it.
     */
    private String cacheKey = "";

    /**
     * True when the first URL contains the REST service path; each dispatcher (signop, certlistop,
     * auth_methods, opensession) reads it to choose REST or SOAP.
     */
    private boolean useRestService = false;
    /**
     * Created only in REST mode, so the REST helpers rely on useRestService having been true at
     * initialization.
     */
    private SimpleRest simplerest = null;

    /**
     * Returns null when the index lies beyond the array or the element is null, and returns empty
     * or blank strings unchanged. For example, with a six-element array, index 7 gives null rather
     * than an ArrayIndexOutOfBoundsException.
     */
    private String argsResolver(final String[] args, final int index) {
        if (args.length < (index + 1) || args[index] == null) {
            return null;
        }

        return args[index];
    }

    /**
     * Maps its parameters onto the positional layout of initializeLib(String[]): selected_url goes
     * to both index 0 and index 1, while index 2 (forced URL) and index 6 (OTP) are null. With
     * equal URLs in 0 and 1, the fallback between first and second server retries the same
     * address.
     */
    public ARSSSignatureToken(final String user, final String domain, final String password,
            final String delegated_user, final String delegated_domain, final String delegated_password,
            final String selected_url, final String basic_auth_remote_user, final String basic_auth_remote_pwd) throws CapiException {
        this.initializeLib(new String[]{
            selected_url,
            selected_url,
            null,
            user,
            domain,
            password,
            null,
            delegated_user,
            delegated_domain,
            delegated_password,
            basic_auth_remote_user,
            basic_auth_remote_pwd
        });
    }

    /**
     * Leaves the token uninitialized; initializeLib must be called before any method that reads
     * login or identity.
     */
    public ARSSSignatureToken() {
    }

    @Override
    public void initializeLib(final String[] args) throws CapiException {
        initProviders(this);

        // Built from the static netConf as it is at this moment; each call replaces the previous
        // client.
        urlClient = new UrlClient(netConf, logger);
        String arss1_url = "", arss2_url = "", selected_url = "";
        // Indexes 0, 1, 3 and 4 (first URL, second URL, user, domain) are required and the array
        // needs at least five elements. The password at index 5 may be null here, but then a
        // delegated password at index 9 is needed further down.
        if (args == null || args.length < 5 || args[0] == null || args[1] == null || args[3] == null || args[4] == null) {
            throw new CapiException("Wrong args", 1001);
        }

        try {
            arss1_url = argsResolver(args, 0);
            if (arss1_url == null || arss1_url.trim().equals("")) {
                throw new CapiException("Not valid URL: \"" + args[0] + "\"", 1002);
            }

            // The URL object is built only to validate the syntax; a MalformedURLException is
            // reported as CapiException 1002 quoting args[0].
            new URL(arss1_url);
            logger.debug("App1 url: " + arss1_url);
            // The transport is decided from the first URL alone and holds for every later call of
            // this instance, including calls made against the second URL.
            if (arss1_url.contains("/rest/ArubaSignService")) {
                useRestService = true;
                simplerest = new SimpleRest(urlClient, logger);
            } else {
                useRestService = false;
            }
        } catch (MalformedURLException mue) {
            throw new CapiException("Not valid URL: \"" + args[0] + "\"", 1002);
        }
        
        try {
            // The second and forced URLs are optional and are checked for syntax only when
            // non-blank.
            arss2_url = argsResolver(args, 1);
            if (arss2_url != null && !arss2_url.trim().equals("")) {
                new URL(arss2_url);
                logger.debug("App2 url: " + arss2_url);
            }
        } catch (MalformedURLException mue) {
            throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
        }
        
        try {
            selected_url = argsResolver(args, 2);
            if (selected_url != null && !selected_url.trim().equals("")) {
                new URL(selected_url);
                logger.debug("Forced url: " + selected_url);
            }
        } catch (MalformedURLException mue) {
            throw new CapiException("Not valid URL: \"" + args[2] + "\"", 1002);
        }

        // Identity
        user = argsResolver(args, 3);
        // Positions 5 and 6 hold the password and the OTP; either may be null.
        domain = argsResolver(args, 4);
        password = argsResolver(args, 5);
        cns_otp = argsResolver(args, 6);

        //delegated identity
        delegatedUser = argsResolver(args, 7);
        delegatedDomain = argsResolver(args, 8);
        delegatedPassword = argsResolver(args, 9);

        // basic auth
        String remoteBasicAuthUser = argsResolver(args, 10);
        String remoteBasicAuthPassword = argsResolver(args, 11);
        // Basic auth is used only when both parts are present and non-empty; one part alone is
        // ignored.
        if (remoteBasicAuthUser != null && !remoteBasicAuthUser.isEmpty() && remoteBasicAuthPassword != null && !remoteBasicAuthPassword.isEmpty()) {
            cred = new URLCredentials(remoteBasicAuthUser, remoteBasicAuthPassword, null, null);
        }

        // The trust store is chosen by domain and set before the first request, so the certificate
        // lookup below already uses it.
        urlClient.setTrustStore(ArubaTrustStore.getTSRS(domain));
        CertsListRequest req = new CertsListRequest();
        CertListResponse cert_resp = null;
        String[] auth_methods = null;

        // A new Auth object per initialization; openSession and doSign later write the OTP into
        // this same object, so every request built from it afterwards carries that OTP.
        identity = new Auth();
        identity.setDomain(domain);
        identity.setUser(user);
        if (cns_otp != null) {
            identity.setOtpPwd(cns_otp);
        }

        // An own password wins: the delegated fields are set only when password is null, and with
        // neither present initialization fails with 1002 before any network call.
        if (password != null) {
            identity.setUserPWD(password);
        } else if (delegatedPassword != null) {
            // Utilizzo l'identità delegata
            identity.setDelegated_user(delegatedUser);
            identity.setDelegated_domain(delegatedDomain);
            identity.setDelegated_password(delegatedPassword);
        } else {
            throw new CapiException("Wrong Password", 1002);
        }

        req.setIdentity(identity);

        // The cache key is the user name and domain followed by the hex SHA-256 of the salted password, or of
        // the salted delegated password when there is no password. Two tokens with the same user,
        // domain and password therefore share one login result, including the chosen URL.
        cacheKey = identity.getUser() + "@" + identity.getDomain() + (identity.getUserPWD() != null ? digestWithSalt(identity.getUserPWD()) : digestWithSalt(identity.getDelegated_password()));
        // Fast path without the lock. The same lookup is repeated inside the synchronized block so
        // that two threads initializing with one key contact the server only once.
        login = resps.get(cacheKey);
        if (login != null) {
            return;
        }
        // The lock is the static map itself, so lookups for different users also wait for each
        // other.
        synchronized (resps) {

            login = resps.get(cacheKey);
            if (login != null) {
                return;
            }

            // controllo se passato url deve utilizzare quello
            if (selected_url != null && !selected_url.trim().equals("")) {
                // A forced URL is used alone, with no fallback: a null result or an IOException
                // becomes CapiException 0x80000200.
                try {
                    cert_resp = certlistop(selected_url, req);
                    if (cert_resp == null) {
                        throw new CapiException("Network Error", 0x80000200);
                    }
                } catch (IOException ex) {
                    throw new CapiException("Network Error", 0x80000200);
                }
            } else if (System.currentTimeMillis() % 2 != 0 && arss2_url != null && !arss2_url.trim().equals("")) {
                try {
                    cert_resp = certlistop(arss2_url, req);
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }

                // After a failed second URL, the first URL becomes the chosen one only if it
                // answers; otherwise initialization fails with 0x80000200.
                if (cert_resp == null) {
                    try {
                        cert_resp = certlistop(arss1_url, req);
                        if (cert_resp == null) {
                            throw new CapiException("Network Error", 0x80000200);
                        }

                        selected_url = arss1_url;
                    } catch (IOException ex) {
                        throw new CapiException("Network Error", 0x80000200);
                    }

                } else {
                    selected_url = arss2_url;
                }
            } else {
                try {
                    cert_resp = certlistop(arss1_url, req);
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }

                if (cert_resp == null) {

                    // When the first URL fails and arss2_url is null, no retry happens and
                    // cert_resp stays null; the null passes the return-code check below and is
                    // cached as the login's certificate response.
                    if (arss2_url != null) {
                        try {
                            cert_resp = certlistop(arss2_url, req);
                            if (cert_resp == null) {
                                throw new CapiException("Network Error", 0x80000200);
                            }

                            selected_url = arss2_url;
                        } catch (IOException ex) {
                            throw new CapiException("Network Error", 0x80000200);
                        }
                    }
                } else {
                    selected_url = arss1_url;
                }
            }
            logger.debug("Selezionato URL :" + selected_url);

            try {
                // Authentication methods come from the chosen URL; an IOException is only logged,
                // leaving auth_methods null, and the login is cached anyway, so getAuth_methods
                // can return null.
                auth_methods = auth_methods(selected_url, identity);
                for (String method : auth_methods) {
                    logger.debug("Method enable :" + method);
                }
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }

            // Any return code other than "0000" ends with 2006, whether or not it is "0025". For
            // example, a REST lookup that finds no certificate yields "0002" from certlistopRest
            // and so fails here.
            if (cert_resp != null && !cert_resp.getReturn_code().equals("0000")) {
                if (cert_resp.getReturn_code().equals("0025")) {
                    throw new CapiException("Invalid Credentials", 2006);
                } else {
                    throw new CapiException("Invalid Credentials", 2006);
                }
            }
            // Stored under cacheKey, so later tokens with the same user, domain and password skip
            // every network call above and reuse this URL and certificate list.
            login = new LoginCache(cert_resp, auth_methods, selected_url);
            resps.put(cacheKey, login);
        }
    }

    /**
     * The tokenSoftSia flag is only logged; the behaviour equals initializeLib(String[]).
     */
    public void initializeLib(final String[] args, final boolean tokenSoftSia) throws CapiException {
        logger.debug("initializeLib() with tokenSoftSia parameter");
        initializeLib(args);
    }

    /**
     * Accepts only RemoteHsmInitializeParameters and rewrites them into the positional array form.
     * The user id must contain '@' and is split at the last one: "u@a@b" gives user "u@a" and
     * domain "b". Either an own password or a delegating identity with a password is required;
     * these checks fail with 1001 or 2012 before any network call.
     */
    @Override
    public void initializeLib(final TokenParameters param) throws CapiException {
        String alternateUrl = null;
        if (param instanceof RemoteHsmInitializeParameters) {
            RemoteHsmInitializeParameters par = (RemoteHsmInitializeParameters) param;
            String[] localArgs = null;
            String selectedUrl;

            if (par == null) {
                throw new CapiException("Wrong args", 1001);
            }

            if (par.getIdentity() == null) {
                throw new CapiException("Wrong args", 1001);
            }

            if (par.getIdentity().getUserid() == null) {
                throw new CapiException("Wrong args userid", 1001);
            }

            if (par.getIdentity().getPassword() == null) {
                if (par.getIdentity().getDelegatedBy() == null) {
                    throw new CapiException("Wrong args Password", 1001);
                } else if (par.getIdentity().getDelegatedBy().getPassword() == null) {
                    throw new CapiException("Wrong args Delegated Password", 1001);
                }
            }

            if (par.getUrl1() == null) {
                throw new CapiException("Wrong args", 1001);
            }

            // With two URLs the parity of the current millisecond picks one, and that single
            // choice goes into both index 0 and index 1, so the array-based fallback retries the
            // same address.
            if (par.getUrl2() != null) {
                if (System.currentTimeMillis() % 2L == 0) {
                    selectedUrl = par.getUrl1();
                    alternateUrl = par.getUrl2();
                } else {
                    selectedUrl = par.getUrl2();
                    alternateUrl = par.getUrl1();
                }
            } else {
                selectedUrl = par.getUrl1();
            }

            String userId = par.getIdentity().getUserid();

            int indexTok = userId.lastIndexOf("@");

            if (indexTok == -1) {
                throw new CapiException("Invalid User Axpect @", 2012);
            }
            // initializeLib(String[]) sets these fields again from localArgs; user and domain
            // there come from this same split.
            this.domain = userId.substring(indexTok + 1);
            this.user = userId.substring(0, indexTok);

            this.password = par.getIdentity().getPassword();

            // Delegation needs a ten-element array so indexes 7 to 9 exist; otherwise six elements
            // suffice, and argsResolver turns the missing positions into null. Index 2 stays null,
            // so no forced URL applies.
            if (par.getIdentity().getDelegatedBy() != null) {
                String delegatedId = par.getIdentity().getDelegatedBy().getUserid();

                indexTok = delegatedId.lastIndexOf("@");

                if (indexTok == -1) {
                    throw new CapiException("Invalid Delegated ID Axpect @", 2012);
                }
                
                this.delegatedPassword = par.getIdentity().getDelegatedBy().getPassword();

                localArgs = new String[10];
                localArgs[7] = delegatedId.substring(0, indexTok);
                localArgs[8] = delegatedId.substring(indexTok + 1);
                localArgs[9] = delegatedPassword;
            } else {
                localArgs = new String[6];
            }
            localArgs[0] = selectedUrl;
            localArgs[1] = selectedUrl;
            localArgs[3] = user;
            localArgs[4] = domain;
            localArgs[5] = password;

            // user, domain and password in the array come from this instance's fields, so a null
            // own password together with a delegation continues with the delegated credentials.
            this.initializeLib(localArgs);
        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Only resets the session fields through closeSession; the cached login in resps stays
     * available to other tokens.
     */
    @Override
    public void finalizeLib() {
        try {
            closeSession();
        } catch (CapiException e) {
            // ignored
            logger.debug("Error closing session: " + e.getMessage());
        }
    }

    /**
     * Fixed nine-element description, in the order type, library name, description, version,
     * library maker, slot description, slot maker, model and token maker.
     */
    @Override
    public String[] getLibInfo() {

        String tokenType = "ARSS Signature";
        String libraryName = "";
        String libraryDescription = "Ellips ARSS Signature Token";
        String libraryVersion = "1.0";
        String libraryManufacturer = "Sellatec S.p.A.";
        String slotDescription = "";
        String slotManufacturer = "Sellatec S.p.A.";
        String tokenModel = "";
        String tokenManufacturer = "Sellatec S.p.A.";

        return new String[]{tokenType, libraryName, libraryDescription, libraryVersion,
            libraryManufacturer, slotDescription, slotManufacturer, tokenModel, tokenManufacturer};
    }

    @Override
    public String getLibName() {
        // not supported
        return null;
    }

    /**
     * Always true, as there is no physical device to detect.
     */
    @Override
    public boolean isTokenInserted() throws CapiException {
        // not supported
        return true;
    }

    @Override
    public String getLabel() throws CapiException {
        throw new CapiException("ARSS Signature doesn't support retrieving key's information", 1004);
    }

    @Override
    public String getSerialNumber() throws CapiException {
        return SERIAL_NUMBER;
    }

    /**
     * -1 reports that no free-space figure is available.
     */
    @Override
    public int getFreeSpace() throws CapiException {
        // Space on the token not set
        return -1;
    }

    @Override
    public void changePIN(final String oldPin, final String newPin) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support PIN changing", 1004);
    }

    @Override
    public void changePUK(final String oldPuk, final String newPuk) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support PUK changing", 1004);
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
    public void unblockPIN(final String PUK, final String newPin) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support unblocking", 1004);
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
     * Opens a session using the given PIN as OTP.
     *
     * @param asSO
     * @param userPin
     * @throws CapiException
     */
    @Override
    public void openSession(final boolean asSO, final String userPin) throws CapiException {
        // When no session is open, a leftover session id is discarded before a new one is
        // requested.
        if (!isSessionOpen()) {
            openSession = null;
        }

        try {
            TempPwdRequest req = new TempPwdRequest();
            req.setIdentity(identity);

            // The PIN goes into the shared identity and into sessionOtp; doSign later copies
            // sessionOtp back into identity before each signature.
            identity.setOtpPwd(userPin);
            sessionOtp = userPin;

            // A server session is requested only for non-delegated identities; with a delegated
            // user the OTP is stored and no network call is made.
            if (Util.isNullOrEmpty(identity.getDelegated_user())) {
                openSession = opensession(login.getSelectedUrl(), req);
                if (openSession == null) {
                    sessionOtp = null;
                    throw new CapiException("Network Error", 0x80000200);
                }
                // "KO-0004" and "KO-0003" keep the OTP and leave no session id, so signing
                // continues with the OTP alone; any other "KO-" text clears both and raises
                // 0x80000200, as does a null reply.
                if (openSession.startsWith("KO-0004") || openSession.startsWith("KO-0003")) {
                    openSession = null;
                } else if (openSession.startsWith("KO-")) {
                    String error = openSession;
                    openSession = null;
                    sessionOtp = null;
                    throw new CapiException("Error" + error, 0x80000200);
                }
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            openSession = null;
            sessionOtp = null;
            throw new CapiException("Network Error", 0x80000200);
        }
    }

    @Override
    public void openSession(final boolean asSO, final String userPin, final int slot) throws CapiException {
        // not supported
        throw new CapiException("openSession not supported with slot information", 1004);
    }

    @Override
    public void openSessionAuthPath(final boolean asSO) throws CapiException {
        // not supported
        throw new CapiException("authentication path not supported", 1004);
    }

    /**
     * Only sets a flag; there is no server contact and no OTP, so signing afterwards sends no
     * otpPwd.
     */
    @Override
    public void openPublicSession() throws CapiException {
        publicSessionOpen = true;
    }

    /**
     * The OTP written into identity by openSession is not cleared here, but doSign overwrites it
     * with the now-null sessionOtp before signing.
     */
    @Override
    public void closeSession() throws CapiException {
        logger.debug("Closing session");
        sessionOtp = null;
        openSession = null;
        publicSessionOpen = false;
    }

    /**
     * Open means an OTP is stored or a public session was requested; the server session id plays
     * no part.
     */
    @Override
    public boolean isSessionOpen() throws CapiException {
        return sessionOtp != null || publicSessionOpen;
    }

    @Override
    public byte[] getData(final String ckaId) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support exporting certificates", 1004);
    }

    @Override
    public void setData(final String ckaId, final byte[] data, final int dataType) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support storing genric data", 1004);
    }

    /**
     * Searches the cached certificate list by id and returns the raw certificate bytes as Base64
     * text. It returns null when the list is absent or no id matches; the lookups build a list of
     * at most one entry.
     */
    @Override
    public String getCert(String ckaId) throws CapiException {
        if (login.getResp() != null) {
            for (Certificato cert : login.getResp().getCertlist()) {
                if (cert.getId().equals(ckaId)) {

                    return new String(Base64.encode(cert.getContent()));
                }
            }

        }
        return null;
    }

    @Override
    public void setCert(String label, byte[] value, int keyType, boolean isTrustStore) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support setting certificates into the token", 1004);
    }

    @Override
    public String installCertificate(final Certificate c) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support setting certificates into the token", 1004);
    }

    @Override
    public boolean canImport() {
        // not supported
        return false;
    }

    @Override
    public boolean canExport(final String ckaId) {
        // not supported
        return false;
    }

    @Override
    public int canUnblock() {
        // not supported
        return 0;
    }

    @Override
    public void genKeyPair(final String label, final int keyType, final int keyLen, final int keyUsage) throws CapiException {
        // not supported

        throw new CapiException("ARSS Signature doesn't support generating key pair", 1004);
    }

    @Override
    public void genKeyPair(final String label, final KeyAlgo keyAlgorithm, final int keyType, final int keyUsage,
            final int keyLen) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support generating key pair", 1004);
    }

    @Override
    public String impCred(final String alias, final PrivateKey sk, final int keyUsage, final int pubExp) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support importing credentials", 1004);
    }

    @Override
    public PrivateKey expCred(final String ckaId) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support exporting a PrivateKey", 1004);
    }

    @Override
    public PublicKey getPublicKey(final String alias) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support retrieving public keys", 1004);
    }

    /**
     * Returns a key handle without private material: it carries the alias, the RSA public key from
     * the matching certificate and this token via setCryptoDev. A non-RSA certificate key would
     * fail the cast with ClassCastException; an unknown alias or an absent list yields null.
     */
    @Override
    public PrivateKey getPrivateKey(final String alias) throws CapiException {
        if (login.getResp() != null) {
            for (Certificato cert : login.getResp().getCertlist()) {
                if (cert.getId().equals(alias)) {

                    Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);

                    // The bytes come from getCert as Base64 and are decoded again here to parse
                    // the certificate.
                    Certificate certf = new Certificate(Base64.decode(getCert(alias)));
                    ret.setPublicInfo((RSAPublicKey) certf.getInternalCert().getPublicKey());

                    ret.setCryptoDev(this);

                    return ret;
                }
            }
        }

        return null;
    }

    @Override
    public void instCert(final String alias, final Certificate c, final boolean enforceKeyUsage,
            final boolean forceEntryOverwriting) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support installing certificates", 1004);
    }

    @Override
    public int getKeyUsage(String alias, boolean forceKeyTypeCorrectness) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support retrieving key's information", 1004);
    }

    @Override
    public int getKeyLength(String alias) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support retrieving key's information", 1004);
    }

    /**
     * dataToBeSigned must be a DER-encoded DigestInfo; only its inner digest is sent, and the
     * transports label it as SHA256. The mechanism is only logged. Code "0000" returns the
     * signature, "0005" raises 2006, and any other code removes the shared login entry and returns
     * null, as does an IOException.
     */
    @Override
    public byte[] doSign(final byte[] dataToBeSigned, final String alias, final int mechanism) throws CapiException {
        try {
            logger.debug("mode:" + mechanism);
            logger.debug("DigestInfo:" + new String(Base64.encode(dataToBeSigned)));
            logger.debug("alias:" + alias);

            // Bytes that are not an ASN.1 sequence make this throw a runtime exception, which the
            // IOException handler below does not catch.
            ASN1Sequence seq = ASN1Sequence.getInstance(dataToBeSigned);

            DigestInfo dinfo = new DigestInfo(seq);
            logger.debug("digest:" + new String(Base64.encode(dinfo.getDigest())));
            SignRequest req = new SignRequest();
            req.setIdentity(identity);
            // Copies the current session OTP into the shared identity, so after closeSession no
            // OTP is sent.
            identity.setOtpPwd(sessionOtp);
            req.setCertID(alias);

            req.setDataToSign(dinfo.getDigest());

            SignResponse resp = signop(login.getSelectedUrl(), req);
            logger.debug("return_code" + resp.getReturn_code());

            if (resp.getReturn_code().equals("0000")) {
                return resp.getSignData();
            } else if (resp.getReturn_code().equals("0005")) {
                throw new CapiException("", 2006);
            } else {
                // Only the shared map entry is dropped; this instance keeps its login and URL
                // until it is initialized again.
                invalidaCache();
            }

        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    public byte[] doDecrypt(final byte[] dataToBeDecrypted, final String alias, final int mechanism) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support the Decrypt functionality", 1004);
    }

    /**
     * Lists certificate ids whose object type matches the objectType bit mask and, when
     * templateRegex is non-null, contain it as a plain substring (indexOf, not a regular
     * expression). getObjectType always gives 2, so objectType 2 lists every id and objectType 1
     * lists none. Without a cached certificate list it fails with 10013.
     */
    @Override
    public String[] listObjects(String templateRegex, byte objectType) throws CapiException {
        if (login.getResp() == null) {

            throw new CapiException("Session not opened", 10013);
        }
        try {

            // Sized for every certificate; the matches are copied into an exact-size array
            // afterwards.
            String[] labels = new String[login.getResp().getCertlist().length];

            if (login.getResp().getCertlist().length == 0) {
                return labels;
            }
            int i = 0;
            for (Certificato cert : login.getResp().getCertlist()) {
                String label = cert.getId();
                if ((getObjectType(label) & objectType) != 0) {
                    if (templateRegex != null && label.indexOf(templateRegex) < 0) {
                        continue;
                    }
                    labels[i] = label;
                    i++;
                }
            }

            String[] res;
            if (i == 0) {
                res = new String[0];
            } else {

                res = new String[i];
                for (int j = 0; j < i; j++) {
                    res[j] = labels[j];
                }
            }

            return res;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 10040);
        }
    }

    @Override
    public void deleteObject(String ckaID) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support storing objects", 1004);
    }

    /**
     * Every object reports type 2, which listObjects and exist compare against.
     */
    @Override
    public byte getObjectType(String ckaID) throws CapiException {
        return 2;
    }

    @Override
    public String getObjectID(String ckaID) throws CapiException {
        return ckaID;
    }

    @Override
    public int getObjectSize(String ckaID) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support storing objects", 1004);
    }

    @Override
    public void renameObject(String ckaID, String newLabel, int ckaOption) throws CapiException {
        // not supported
        throw new CapiException("ARSS Signature doesn't support storing objects", 1004);
    }

    @Override
    public void setCert(String label, Certificate cert, int ckaOption, byte[] ckaId, boolean forceEntryOverwriting) throws CapiException {
    }

    @Override
    public void setCkaId(String label, String newLabel, byte[] newCkaId) throws CapiException {
    }

    /**
     * Relies on listObjects with type 2 and no filter, so it throws 10013 when no certificate list
     * is cached.
     */
    @Override
    public boolean exist(String keyLabel) throws CapiException {
        for (String id : listObjects(null, (byte) 2)) {
            if (keyLabel.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins argument positions 2 and 3 with "@"; missing positions become the text "null", e.g. a
     * two-element array gives "null@null".
     */
    public String generateID(String[] args) {
        return argsResolver(args, 2) + "@" + argsResolver(args, 3);
    }

    /**
     * May return null when the authentication-method lookup failed during initialization.
     */
    public String[] getAuth_methods() {
        return login.getAuthMethods();
    }

    @Override
    public byte[] verifiedSignature(byte[] digest, String label) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality", 1004);
    }

    /**
     * Static: changes the configuration for all later initializeLib calls of every instance, not
     * the clients already built.
     */
    public static void setDefaultNetworkConfig(NetworkConfig conf) {
        netConf = conf;
    }

    /**
     * The URL chosen at initialization, possibly by an earlier token with the same cache key.
     */
    public String getSelected_url() {
        return login.getSelectedUrl();
    }

    /**
     * The transport follows useRestService, fixed at initialization.
     */
    private SignResponse signop(String arss_url, SignRequest req) throws IOException {

        if (useRestService) {
            return signopRest(arss_url, req);
        } else {
            return signopSoap(arss_url, req);
        }
    }

    /**
     * Starts from return code "0002" so any failure without a reply still reports a non-success
     * code. The endpoint is the base URL plus "signhash" with exactly one slash, e.g. ".../svc"
     * and ".../svc/" both give ".../svc/signhash". A RestException is logged and the "0002" result
     * returned.
     */
    private SignResponse signopRest(String arss_url, SignRequest req) throws IOException {
        SignResponse objReturn = new SignResponse();
        objReturn.setReturn_code("0002");

        SignHashRequest request = new SignHashRequest();
        SignHashInnerRequest innerRequest = new SignHashInnerRequest();

        // The hash type is fixed to SHA256 whatever digest algorithm the DigestInfo named.
        innerRequest.setHashtype(Constants.SHA256);
        innerRequest.setCertID(req.getCertID());
        innerRequest.setHash(new String(Base64.encode(req.getDataToSign())));
        innerRequest.setRequirecert(false);

        // session_id is sent only when openSession obtained one.
        if (openSession != null) {
            innerRequest.setSession_id(openSession);
        }

        it.sellatec.ellips.capi.rs.util.Auth auth = toARSSAuth(req.getIdentity());

        innerRequest.setIdentity(auth);

        request.setRequest(innerRequest);

        String url = arss_url;

        if (url.endsWith("/")) {
            url += "signhash";
        } else {
            url += "/signhash";
        }

        try {
            SignHashReturn response = simplerest
                    .post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(SignHashReturn.class);

            // A null body keeps "0002"; a reply without a signature keeps signData null.
            if (response != null) {
                objReturn.setReturn_code(response.getReturn_code());
                objReturn.setStatus(response.getStatus());
                if (response.getSignature() != null) {
                    objReturn.setSignData(Base64.decode(response.getSignature()));
                }
                objReturn.setCert_id(response.getCertID());
                objReturn.setDescription(response.getDescription());
            }
        } catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
        }

        return objReturn;
    }

    /**
     * Builds the SOAP envelope by string concatenation, escaping each user-supplied value; the
     * Base64 hash needs no escaping as its alphabet holds no XML special characters. The reply
     * counts as success only when the first "return" element contains a "signature" element; then
     * the code becomes "0000", otherwise "0002" is returned.
     */
    private SignResponse signopSoap(String arss_url, SignRequest req) throws IOException {
        SignResponse objReturn = new SignResponse();
        objReturn.setReturn_code("0002");

        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:signhash>\n"
                + "         <SignHashRequest>\n"
                + "            <certID>" + escapeXml(req.getCertID()) + "</certID>\n"
                + "            <hash>" + new String(Base64.encode(req.getDataToSign())) + "</hash>\n"
                + "            <hashtype>SHA256</hashtype>\n"
                + "           <identity>\n";
        // Optional identity elements are emitted only when set.
        if (req.getIdentity().getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + escapeXml(req.getIdentity().getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";

        // The domain is written as typeOtpAuth; the identity's own typeOtpAuth is used only when
        // there is no domain, so at most one such element appears.
        if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (req.getIdentity().getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + escapeXml(req.getIdentity().getUser()) + "</user>\n";

        if (req.getIdentity().getUserPWD() != null) {
            xml += "          \t<userPWD>" + escapeXml(req.getIdentity().getUserPWD()) + "</userPWD>\n";
        }

        if (req.getIdentity().getDelegated_domain() != null) {
            xml += "          \t<delegated_domain>" + escapeXml(req.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
        }

        if (req.getIdentity().getDelegated_password() != null) {
            xml += "          \t<delegated_password>" + escapeXml(req.getIdentity().getDelegated_password()) + "</delegated_password>\n";
        }

        if (req.getIdentity().getDelegated_user() != null) {
            xml += "          \t<delegated_user>" + escapeXml(req.getIdentity().getDelegated_user()) + "</delegated_user>\n";
        }
        xml += "         </identity>\n"
                + "            <requirecert>false</requirecert>\n";
        if (openSession != null) {
            xml += "            <session_id>" + escapeXml(openSession) + "</session_id>\n";
        }
        xml += "         </SignHashRequest>\n"
                + "      </arub:signhash>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";

        // sendXml gives null for a non-OK status, which leaves "0002".
        String xml_ret = sendXml(arss_url, xml);
        if (xml_ret != null) {
            try {

                // A new builder per call from the shared factory, since a DocumentBuilder is not
                // meant to be shared between threads.
                DocumentBuilder db = df.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));

                NodeList nl = doc.getElementsByTagName("return");
                if (nl.getLength() > 0) {
                    NodeList nl_return = doc.getElementsByTagName("return");
                    if (nl_return.getLength() > 0) {
                        Element objElStat = ((Element) nl_return.item(0));
                        NodeList nl_signature = objElStat.getElementsByTagName("signature");
                        // The certificate id is read from an "ide" element; its absence leaves
                        // cert_id null without affecting success.
                        NodeList nl_id = objElStat.getElementsByTagName("ide");

                        String signature = null;
                        String id = null;

                        if (nl_signature.getLength() > 0) {
                            signature = ((Element) nl_signature.item(0)).getTextContent();
                        }

                        if (nl_id.getLength() > 0) {
                            id = ((Element) nl_id.item(0)).getTextContent();
                        }

                        if (signature != null) {
                            objReturn.setReturn_code("0000");
                            objReturn.setSignData(Base64.decode(signature));
                            objReturn.setCert_id(id);
                        }
                    }

                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        }

        return objReturn;
    }

    /**
     * Posts the envelope as UTF-8 with an empty quoted SOAPAction and returns the body only when
     * the status text starts with "OK"; any other status gives null. The body is decoded with the
     * platform default charset.
     */
    private String sendXml(String arss_url, String xml) throws UnsupportedEncodingException {
        RequestData rdata = new RequestData();
        rdata.setSoapAction("\"\"");
        rdata.setPostdata(xml.getBytes("UTF8"));
        rdata.setType("SOAP");

        UrlReturn ret = urlClient.downloadUrl(arss_url, rdata, cred);
        if (ret.getStatus().startsWith("OK")) {
            return new String(ret.getData());
        }

        return null;
    }

    /**
     * Only the SOAP variant throws CapiException, for a missing reply; the REST variant reports
     * failures through the "0002" code.
     */
    private CertListResponse certlistop(String arss_url, CertsListRequest req) throws IOException, CapiException {
        if (useRestService) {
            return certlistopRest(arss_url, req);
        } else {
            return certlistopSoap(arss_url, req);
        }
    }

    /**
     * Takes the first certificate of app1, or failing that the first of app2, so the result holds
     * at most one certificate; e.g. an empty app1 and an app2 of [c] gives c. With neither, or
     * after a RestException, the code stays "0002" and no list is set.
     */
    private CertListResponse certlistopRest(String arss_url, CertsListRequest req) throws IOException {
        CertListResponse objReturn = new CertListResponse();
        objReturn.setReturn_code("0002");

        BodyRequestListCert request = new BodyRequestListCert();
        request.setIdentity(toARSSAuth(req.getIdentity()));

        String url = arss_url;

        if (url.endsWith("/")) {
            url += "listCert";
        } else {
            url += "/listCert";
        }

        try {
            UserCertList response = simplerest
                    .post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(UserCertList.class);

            if (response != null) {
                byte[] value = null;
                String id = null;

                List<Cert> app1 = response.getApp1();
                List<Cert> app2 = response.getApp2();

                // The first element must also be non-null; a null first entry in app1 moves on to
                // app2.
                if (app1 != null && app1.size() > 0 && app1.get(0) != null) {
                    value = Base64.decode(app1.get(0).getValue());
                    id = app1.get(0).getId();

                } else if (app2 != null && app2.size() > 0 && app2.get(0) != null) {
                    value = Base64.decode(app2.get(0).getValue());
                    id = app2.get(0).getId();
                }

                if (value != null) {
                    objReturn.setReturn_code("0000");
                    Certificato[] cert = new Certificato[1];

                    cert[0] = new Certificato();
                    cert[0].setId(id);
                    cert[0].setContent(value);
                    objReturn.setCertlist(cert);

                }
            }
        } catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
        }

        return objReturn;
    }

    /**
     * Same selection as the REST variant, reading the first "app1" element, else the first "app2",
     * and taking its "value" and "id" children. A missing child raises a NullPointerException
     * inside the try, which is logged and yields "0002"; a null reply raises CapiException 1003
     * instead.
     */
    private CertListResponse certlistopSoap(String arss_url, CertsListRequest req) throws IOException, CapiException {
        CertListResponse objReturn = new CertListResponse();
        objReturn.setReturn_code("0002");

        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:listCert>\n"
                + "         <Identity>\n";
        if (req.getIdentity().getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + escapeXml(req.getIdentity().getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";

        if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (req.getIdentity().getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + escapeXml(req.getIdentity().getUser()) + "</user>\n";

        if (req.getIdentity().getUserPWD() != null) {
            xml += "          \t<userPWD>" + escapeXml(req.getIdentity().getUserPWD()) + "</userPWD>\n";
        }

        if (req.getIdentity().getDelegated_domain() != null) {
            xml += "          \t<delegated_domain>" + escapeXml(req.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
        }

        if (req.getIdentity().getDelegated_password() != null) {
            xml += "          \t<delegated_password>" + escapeXml(req.getIdentity().getDelegated_password()) + "</delegated_password>\n";
        }

        if (req.getIdentity().getDelegated_user() != null) {
            xml += "          \t<delegated_user>" + escapeXml(req.getIdentity().getDelegated_user()) + "</delegated_user>\n";
        }
        xml += "         </Identity>\n"
                + "      </arub:listCert>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";

        String xml_ret = sendXml(arss_url, xml);
        if (xml_ret != null) {
            try {

                DocumentBuilder db = df.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));

                NodeList nl = doc.getElementsByTagName("return");
                if (nl.getLength() > 0) {
                    NodeList nl_return = doc.getElementsByTagName("return");
                    if (nl_return.getLength() > 0) {
                        Element objElStat = ((Element) nl_return.item(0));
                        NodeList nl_app1 = objElStat.getElementsByTagName("app1");
                        String value = null;
                        String id = null;
                        if (nl_app1.getLength() > 0) {
                            value = ((Element) nl_app1.item(0)).getElementsByTagName("value").item(0).getTextContent();
                            id = ((Element) nl_app1.item(0)).getElementsByTagName("id").item(0).getTextContent();
                        } else {
                            NodeList nl_app2 = objElStat.getElementsByTagName("app2");
                            if (nl_app2.getLength() > 0) {
                                value = ((Element) nl_app2.item(0)).getElementsByTagName("value").item(0).getTextContent();
                                id = ((Element) nl_app2.item(0)).getElementsByTagName("id").item(0).getTextContent();
                            }
                        }

                        if (value != null) {
                            objReturn.setReturn_code("0000");
                            Certificato[] cert = new Certificato[1];

                            cert[0] = new Certificato();
                            cert[0].setId(id);
                            cert[0].setContent(Base64.decode(value));
                            objReturn.setCertlist(cert);

                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        } else {
            // This network failure is a CapiException, not an IOException, so the IOException
            // fallbacks in initializeLib do not catch it.
            throw new CapiException("Network Error", 1003);
        }

        return objReturn;

    }

    /**
     * Asks the server to deliver credentials of the given type through REST, to the URL chosen at
     * initialization. type must equal a CredentialsType constant name, otherwise valueOf throws
     * IllegalArgumentException. It needs initializeLib to have run in REST mode, since it uses
     * login and simplerest.
     */
    public void send_credentialRest(String type) throws IOException {
        BodyRequestSendCredential request = new BodyRequestSendCredential();
        request.setIdentity(toARSSAuth(identity));
        request.setType(CredentialsType.valueOf(type));

        String url = login.getSelectedUrl();

        if (url.endsWith("/")) {
            url += "sendCredential";
        } else {
            url += "/sendCredential";
        }

        try {
            ArssReturn response = simplerest
                    .post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(ArssReturn.class);

            // Only a status of "0000" counts as sent; anything else raises IOException. A
            // RestException is logged and rethrown as an IOException.
            if (response != null
                    && response.getStatus() != null
                    && response.getStatus().equals("0000")) {

            } else {
                throw new IOException("Internal Error");
            }
        } catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }
    }

    /**
     * SOAP counterpart of send_credentialRest, sending the identity with its current OTP and the
     * escaped type to the chosen URL. A null reply or a return_code other than "0000" raises 1003;
     * a reply without return_code counts as success, and parse errors are only logged.
     */
    public void send_credential(String type) throws IOException, CapiException {
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:sendCredential>\n"
                + "         <Identity>              \n";
        if (identity.getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + escapeXml(identity.getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";

        if (identity.getTypeOtpAuth() != null && identity.getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(identity.getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (identity.getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(identity.getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + escapeXml(identity.getUser()) + "</user>\n";

        if (identity.getUserPWD() != null) {
            xml += "          \t<userPWD>" + escapeXml(identity.getUserPWD()) + "</userPWD>\n";
        }

        if (identity.getDelegated_domain() != null) {
            xml += "          \t<delegated_domain>" + escapeXml(identity.getDelegated_domain()) + "</delegated_domain>\n";
        }

        if (identity.getDelegated_password() != null) {
            xml += "          \t<delegated_password>" + escapeXml(identity.getDelegated_password()) + "</delegated_password>\n";
        }

        if (identity.getDelegated_user() != null) {
            xml += "          \t<delegated_user>" + escapeXml(identity.getDelegated_user()) + "</delegated_user>\n";
        }

        xml += "         </Identity>\n"
                + "         <type>" + escapeXml(type) + "</type>\n"
                + "      </arub:sendCredential>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";

        String xml_ret = sendXml(login.getSelectedUrl(), xml);
        if (xml_ret != null) {
            try {

                DocumentBuilder db = df.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));
                NodeList nl = doc.getElementsByTagName("return_code");
                if (nl.getLength() > 0) {

                    String return_code = nl.item(0).getTextContent();
                    if (!return_code.equals("0000")) {
                        throw new CapiException("Internal Error", 1003);
                    }
                }
            } catch (CapiException ex) {
                // The 1003 thrown inside the try is rethrown here, ahead of the generic catch that
                // would otherwise swallow it.
                throw ex;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        } else {
            throw new CapiException("Network Error", 1003);
        }

    }

    /**
     * Both variants return an array and signal failure with IOException; the SOAP one may also
     * return an empty array.
     */
    private String[] auth_methods(String arss_url, Auth identity) throws IOException {
        if (useRestService) {
            return auth_methodsRest(arss_url, identity);
        } else {
            return auth_methodsSoap(arss_url, identity);
        }
    }

    /**
     * A reply with code "0000" yields its non-null method names in order; any other code or a null
     * reply raises IOException, and a RestException is wrapped in one.
     */
    private String[] auth_methodsRest(String arss_url, Auth identity) throws IOException {
        List<String> arrReturn = new ArrayList<String>();

        BodyRequestAuthMethod request = new BodyRequestAuthMethod();
        request.setIdentity(toARSSAuth(identity));

        String url = arss_url;

        if (url.endsWith("/")) {
            url += "authMethods";
        } else {
            url += "/authMethods";
        }

        try {
            AuthMethodsReturn response = simplerest
                    .post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(AuthMethodsReturn.class);

            if (response != null
                    && response.getReturn_code() != null
                    && response.getReturn_code().equals("0000")) {
                if (response.getMethods() != null) {
                    for (String method : response.getMethods()) {
                        if (method != null) {
                            arrReturn.add(method);
                        }
                    }
                }
            } else {
                throw new IOException("Internal Error");
            }
        } catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }

        return arrReturn.toArray(new String[arrReturn.size()]);
    }

    /**
     * Collects the text of every "methods" element anywhere in the reply once return_code is
     * "0000". A reply without return_code, a null reply or a parse error gives an empty array; a
     * non-"0000" code raises IOException.
     */
    private String[] auth_methodsSoap(String arss_url, Auth identity) throws IOException {
        List<String> arrReturn = new ArrayList<String>();

        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:auth_methods>\n"
                + "             <identity>\n";
        if (identity.getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + escapeXml(identity.getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";

        if (identity.getTypeOtpAuth() != null && identity.getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(identity.getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (identity.getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(identity.getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + escapeXml(identity.getUser()) + "</user>\n";

        if (identity.getUserPWD() != null) {
            xml += "          \t<userPWD>" + escapeXml(identity.getUserPWD()) + "</userPWD>\n";
        }

        if (identity.getDelegated_domain() != null) {
            xml += "          \t<delegated_domain>" + escapeXml(identity.getDelegated_domain()) + "</delegated_domain>\n";
        }

        if (identity.getDelegated_password() != null) {
            xml += "          \t<delegated_password>" + escapeXml(identity.getDelegated_password()) + "</delegated_password>\n";
        }

        if (identity.getDelegated_user() != null) {
            xml += "          \t<delegated_user>" + escapeXml(identity.getDelegated_user()) + "</delegated_user>\n";
        }
        xml += "         </identity>\n"
                + "    </arub:auth_methods>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";

        String xml_ret = sendXml(arss_url, xml);
        if (xml_ret != null) {
            try {

                DocumentBuilder db = df.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));
                NodeList nl = doc.getElementsByTagName("return_code");

                if (nl.getLength() > 0) {
                    String return_code = nl.item(0).getTextContent();
                    if (!return_code.equals("0000")) {
                        throw new IOException("Internal Error");
                    }
                    NodeList nl_methods = doc.getElementsByTagName("methods");
                    for (int i = 0; i < nl_methods.getLength(); i++) {
                        arrReturn.add(nl_methods.item(i).getTextContent());
                    }
                }
            } catch (IOException ex) {
                // Rethrown before the generic catch so a non-"0000" code reaches the caller
                // instead of being logged.
                throw ex;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        }

        return arrReturn.toArray(new String[arrReturn.size()]);
    }

    private String opensession(String arss_url, TempPwdRequest req) throws IOException {
        if (useRestService) {
            return opensessionRest(arss_url, req);
        } else {
            return opensessionSoap(arss_url, req);
        }
    }

    /**
     * The endpoint is built from login.getSelectedUrl() plus "opensession", and the raw response
     * body is returned as a String, so openSession tests the "KO-" prefixes on that text. A
     * RestException becomes an IOException.
     */
    private String opensessionRest(String arss_url, TempPwdRequest req) throws IOException {
        BodyRequestOpenSession request = new BodyRequestOpenSession();
        request.setIdentity(toARSSAuth(req.getIdentity()));

        String url = login.getSelectedUrl();

        if (url.endsWith("/")) {
            url += "opensession";
        } else {
            url += "/opensession";
        }

        String ret = null;

        try {
            ret = simplerest
                    .post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(String.class);

            return ret;
        } catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }
    }

    /**
     * Returns the full text content of the first "return" element, which openSession treats as a
     * session id or a "KO-" code; a null reply or a parse error gives null.
     */
    private String opensessionSoap(String arss_url, TempPwdRequest req) throws IOException {

        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:opensession>\n"
                + "         <Identity>\n";
        if (req.getIdentity().getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + escapeXml(req.getIdentity().getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";

        if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (req.getIdentity().getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + escapeXml(req.getIdentity().getUser()) + "</user>\n";

        if (req.getIdentity().getUserPWD() != null) {
            xml += "          \t<userPWD>" + escapeXml(req.getIdentity().getUserPWD()) + "</userPWD>\n";
        }

        if (req.getIdentity().getDelegated_domain() != null) {
            xml += "          \t<delegated_domain>" + escapeXml(req.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
        }

        if (req.getIdentity().getDelegated_password() != null) {
            xml += "          \t<delegated_password>" + escapeXml(req.getIdentity().getDelegated_password()) + "</delegated_password>\n";
        }

        if (req.getIdentity().getDelegated_user() != null) {
            xml += "          \t<delegated_user>" + escapeXml(req.getIdentity().getDelegated_user()) + "</delegated_user>\n";
        }
        xml += "         </Identity>\n"
                + "      </arub:opensession>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";

        String xml_ret = sendXml(arss_url, xml);
        if (xml_ret != null) {
            try {

                DocumentBuilder db = df.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));

                NodeList nl = doc.getElementsByTagName("return");

                if (nl.getLength() > 0) {
                    NodeList nl_return = doc.getElementsByTagName("return");
                    Element objElStat = ((Element) nl_return.item(0));

                    return objElStat.getTextContent();
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        }

        return null;
    }

    @Override
    public byte[] xmlVerifiedSignature(byte[] digest, String label) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality", 1004);
    }

    @Override
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey rsapk, PrivateKey rsask) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String providerName) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(String label, X500Name subject) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns an empty array instead of throwing, unlike the certReq methods.
     */
    @Override
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keyLength, String keyLabel, GeneralNames[] attributes, String oid) throws CapiException {
        return new byte[0];
    }

    @Override
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, Provider provider) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void resetToken(String keyLabel) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * One certificate as read from a cert-list reply: the server's id and the decoded certificate
     * bytes.
     */
    private class Certificato {

        private String id;
        private byte[] content;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public byte[] getContent() {
            return content;
        }

        public void setContent(byte[] content) {
            this.content = content;
        }

    }

    /**
     * Result of a cert-list lookup; return_code "0000" marks success, and the list is set only in
     * that case.
     */
    private class CertListResponse {

        private Certificato[] certslist;
        private String return_code;

        public Certificato[] getCertlist() {
            return certslist;
        }

        public void setCertlist(Certificato[] certlist) {
            this.certslist = certlist;
        }

        public String getReturn_code() {
            return return_code;
        }

        public void setReturn_code(String return_code) {
            this.return_code = return_code;
        }

    }

    /**
     * Copies the SignService Auth into the REST Auth bean field by field, with the HSM type always
     * set to the same constant; a null input gives null.
     */
    private it.sellatec.ellips.capi.rs.util.Auth toARSSAuth(Auth auth) {
        if (auth == null) {
            return null;
        }

        it.sellatec.ellips.capi.rs.util.Auth arssAuth = new it.sellatec.ellips.capi.rs.util.Auth();
        arssAuth.setDelegated_domain(auth.getDelegated_domain());
        arssAuth.setDelegated_password(auth.getDelegated_password());
        arssAuth.setDelegated_user(auth.getDelegated_user());
        arssAuth.setOtpPwd(auth.getOtpPwd());
        arssAuth.setTypeHSM("COSIGN");
        arssAuth.setTypeOtpAuth(auth.getTypeOtpAuth());
        arssAuth.setUser(auth.getUser());
        arssAuth.setUserPWD(auth.getUserPWD());

        return arssAuth;
    }

    /**
     * Always false; openSessionWithExtendedAuth is not supported.
     */
    public boolean requiredExtendedAuth() {
        return false;
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean asSO, String userPin, ExtendedCredentials credential) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Login result shared through resps: certificate response (may be null), authentication
     * methods (may be null) and chosen URL. It is never modified after construction, so tokens
     * sharing it see the same values.
     */
    private class LoginCache {

        private CertListResponse resp;
        private String[] authMethods;
        private String selectedUrl;

        public LoginCache(CertListResponse resp, String[] authMethods, String selectedUrl) {
            this.resp = resp;
            this.authMethods = authMethods;
            this.selectedUrl = selectedUrl;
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

    }

    /**
     * Prefixes a fixed salt to the message and returns the hex SHA-256 of its default-charset
     * bytes, so the cache key holds a digest instead of the password. Identical passwords give
     * identical digests, which is what lets tokens share an entry.
     */
    private String digestWithSalt(String message) throws CapiException {
        String message2 = "dkajfw39o2jn1ndwndvcp" + message;
        return Util.dumpHex(Util.digestStreams(Constants.SHA256, new InputStream[]{new ByteArrayInputStream(message2.getBytes())}));
    }

    // escapes XML special characters in values placed into SOAP requests
    private static String escapeXml(String value) {
        // Null stays null, and concatenating it into an envelope writes the text null, so a null
        // user is sent as the element text null.
        if (value == null) {
            return null;
        }
        // '&' is replaced first so that the entities added by the later replacements are not
        // escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Drops the shared entry for this user, domain and password, so every token using that key logs in
     * again.
     */
    private void invalidaCache() {
        // Tokens that already hold the removed LoginCache keep using it; only later initializeLib
        // calls with this key contact the server again.
        resps.remove(cacheKey);
    }
}
