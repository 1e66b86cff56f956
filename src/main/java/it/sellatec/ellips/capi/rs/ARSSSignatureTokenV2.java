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
import java.util.HashMap;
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
 * Token to use the remote-signature service provided by Aruba.
 */
public class ARSSSignatureTokenV2 extends TokenSpi implements VerifiedSignatureToken {

    /**
     * Logger used for any debug/error info.
     */
    private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Shared by every instance; each parse below takes a fresh DocumentBuilder from it. It is not
     * namespace aware, so getElementsByTagName matches only unprefixed tag names such as "return".
     */
    private static final DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();

    static {
        // Server responses must not be able to pull in external entities
        try {
            // With this feature on, a reply that contains a DOCTYPE fails to parse, and the
            // parsing methods then log the error and keep their default result. A parser that
            // rejects the feature only logs at debug level here.
            df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            logger.debug(e.getMessage(), e);
        }
        // Applied whether or not the DOCTYPE feature above was accepted, so entity references are
        // not expanded in either case.
        df.setExpandEntityReferences(false);
    }

    /**
     * Name for this token.
     */
    public final static String TOKEN_RS = "ARSSAutomaticSignatureToken";
    /**
     * Shared by all token instances and built with a limit of 50 entries; it maps cacheKey to the
     * login result. All writes happen inside synchronized (resps) in initializeLib, while reads
     * may happen outside it.
     */
    private static final LRUMap<String, LoginCache> resps = new LRUMap<String, LoginCache>(50);
    /**
     * Bounds reported by getMaxPINLen and getMinPINLen; this class does not check the PIN passed
     * to openSession against them.
     */
    private static final int MAX_PIN_LENGHT = 100;
    private static final int MIN_PIN_LENGHT = 0;
    /**
     * Bounds reported by getMaxRSAKeyLength and getMinRSAKeyLength; keys are never generated here.
     */
    private static final int MAX_RSA_KEY_LENGTH = 2048;
    private static final int MIN_RSA_KEY_LENGTH = 768;
    /**
     * Fixed value returned by getSerialNumber for every instance.
     */
    private static final String SERIAL_NUMBER = "0";
    /**
     * Set from args slot 3 in the private initializeLib, the part of the user id before its last
     * '@'.
     */
    private String user;
    private String domain;
    private String password;
    /**
     * Filled from args slot 6, which initializeLib(TokenParameters) leaves null, so the identity
     * gets no OTP on that path until openSession sets one.
     */
    private String cns_otp; //Cloud OTP Service
    /**
     * Set by openPublicSession; makes isSessionOpen return true even though no PIN was given.
     */
    private boolean publicSessionOpen = false;
    /**
     * Delegator fields from args slots 7 to 9; they reach the identity only when the delegator
     * password is non-null.
     */
    private String delegatedUser;
    private String delegatedDomain;
    private String delegatedPassword;
    /**
     * The cached login of this token, possibly the same object held by other instances with the
     * same cacheKey. Methods that read it assume a successful initializeLib has already run.
     */
    private ARSSSignatureTokenV2.LoginCache login = null;
    /**
     * Session id returned by the open-session call; when non-null it is added as session_id to
     * every sign request.
     */
    private String openSession = null;
    private UrlClient urlClient = null;
    /**
     * PIN given to openSession; doSign copies it into the identity's OTP field before each
     * request.
     */
    protected String sessionOtp = null;
    /**
     * Built once in initializeLib and reused for every request; openSession and doSign overwrite
     * its OTP field in place.
     */
    private Auth identity = null;
    /**
     * Basic-auth credentials passed to every HTTP call; stays null unless both basic-auth user and
     * password are non-empty.
     */
    private URLCredentials cred = null;
    /**
     * Key into resps for this token; invalidaCache removes the entry under it.
     */
    private String cacheKey = "";
    /**
     * Chosen once from URL 1 in initializeLib; every dispatcher (signop, certlistop, auth_methods,
     * opensession) branches on it.
     */
    private boolean useRestService = false;
    /**
     * Created only in REST mode, so the REST methods, including the public send_credentialRest,
     * need the token to have been initialized with a REST URL.
     */
    private SimpleRest simplerest = null;
    /**
     * Consulted by getPrivateKey before it searches the certificate list.
     */
    private HashMap<String, PrivateKey> keyCache = new HashMap<String, PrivateKey>();

    /**
     * The default constructor.
     */
    public ARSSSignatureTokenV2() {

    }

    /**
     * Builds a ARSS Automatic Signature token.
     *
     * @param params initialization parameters.
     * @throws CapiException if something goes wrong.
     */
    public ARSSSignatureTokenV2(RemoteHsmInitializeParameters params) throws CapiException {
        // Runs the full initialization, which contacts the service unless a cached login exists
        // for the same credentials.
        initializeLib(params);
    }

    /**
     * Unsupported.
     *
     * @param args ignored.
     * @throws CapiException something goes wrong.
     */
    @Override
    public void initializeLib(String[] args) throws CapiException {
        // String-array initialization is refused; this token needs RemoteHsmInitializeParameters.
        throw new CapiException("This token doesn't support this initialization mode", 1004);
    }

    /**
     * Unsupported.
     *
     * @param args ignored.
     * @param tokenSoftSia ignored.
     * @throws CapiException something goes wrong.
     */
    @Override
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        // Refused for the same reason as the single-argument string form.
        throw new CapiException("This token doesn't support this initialization mode", 1004);
    }

    /**
     * Initializes the ARSS token.
     *
     * @param param the configuration parameters to initilize the remote-signature token.
     * @throws CapiException if something goes wrong.
     */
    @Override
    public void initializeLib(TokenParameters param) throws CapiException {
        // Slot layout read by the private initializeLib: 0 chosen URL, 1 other URL, 2 forced URL,
        // 3 user, 4 domain, 5 password, 6 cloud OTP, 7 to 9 delegator user, domain and password,
        // 10 and 11 basic-auth user and password. Slots 2 and 6 stay null on this path.
        String[] localArgs = new String[12];

        RemoteHsmInitializeParameters hsmParams;

        // Any other TokenParameters subtype gets UnsupportedOperationException rather than a
        // CapiException.
        if (param instanceof RemoteHsmInitializeParameters) {
            hsmParams = (RemoteHsmInitializeParameters) param;
            if (hsmParams == null) {
                throw new CapiException("Wrong args", 1001);
            }
            // Identity and user id are mandatory; each missing value is reported as code 1001.
            if (hsmParams.getIdentity() == null) {
                throw new CapiException("Wrong args", 1001);
            }
            if (hsmParams.getIdentity().getUserid() == null) {
                throw new CapiException("Wrong args usr", 1001);
            }
            // A null own password is accepted only with a delegator that has a password; for
            // example, password null and delegator password "x" passes, password null and no
            // delegator fails with "Wrong args pwd".
            if (hsmParams.getIdentity().getPassword() == null) {
                if (hsmParams.getIdentity().getDelegatedBy() == null) {
                    throw new CapiException("Wrong args pwd", 1001);
                }

                if (hsmParams.getIdentity().getDelegatedBy().getPassword() == null) {
                    throw new CapiException("Wrong args Delegated Password", 1001);
                }
            }

            // URL 1 is mandatory, URL 2 optional.
            if (hsmParams.getUrl1() == null) {
                throw new CapiException("Wrong args", 1001);
            }

            urlClient = new UrlClient(hsmParams.getNetworkConfig(), logger);

            String selectedUrl;

            // With two URLs the choice depends only on whether the current time in milliseconds is
            // even (URL 1) or odd (URL 2).
            if (hsmParams.getUrl2() != null) {
                if (System.currentTimeMillis() % 2 == 0) {
                    selectedUrl = hsmParams.getUrl1();
                } else {
                    selectedUrl = hsmParams.getUrl2();
                }
            } else {
                selectedUrl = hsmParams.getUrl1();
            }

            String userId = hsmParams.getIdentity().getUserid();
            // The split uses the last '@': "a@b@dom" gives user "a@b" and domain "dom". indexTok
            // >= 1 rejects "@dom" and ids with no '@' (index -1); the length check rejects
            // "user@".
            int indexTok = userId.lastIndexOf("@");
            if (indexTok >= 1 && indexTok != userId.length() - 1) {
                String domain = userId.substring(indexTok + 1);
                String user = userId.substring(0, indexTok);
                String password = hsmParams.getIdentity().getPassword();

                // Slot 0 gets the chosen URL and slot 1 the other one (url1 again when there is no
                // url2), so the fallback in the private initializeLib goes to the other host.
                localArgs[0] = selectedUrl;
                // Example: url1 "A", url2 "B", selected "B" gives slot 1 "A"; selected "A" gives
                // slot 1 "B".
                localArgs[1] = selectedUrl.equals(hsmParams.getUrl1()) && hsmParams.getUrl2() != null ? hsmParams.getUrl2() : hsmParams.getUrl1();
                localArgs[3] = user;
                localArgs[4] = domain;
                localArgs[5] = password;

                //Delegation:
                if (hsmParams.getIdentity().getDelegatedBy() != null) {

                    // The delegator id is split the same way, and a missing or misplaced '@' gives
                    // code 2012.
                    String delegatedId = hsmParams.getIdentity().getDelegatedBy().getUserid();
                    int indexTok2 = delegatedId.lastIndexOf("@");
                    if (indexTok2 >= 1 && indexTok2 != delegatedId.length() - 1) {

                        localArgs[7] = delegatedId.substring(0, indexTok2);
                        localArgs[8] = delegatedId.substring(indexTok2 + 1);
                        // If the own password is set and the delegator has none, slot 9 is null
                        // and the private initializeLib then adds no delegation fields to the
                        // identity.
                        localArgs[9] = hsmParams.getIdentity().getDelegatedBy().getPassword();
                    } else {
                        throw new CapiException("Invalid delegated user domain, @ expected", 2012);
                    }

                }

                //Basic Auth:
                localArgs[10] = hsmParams.getBasicAuthUser();
                // Basic auth is applied later only when both values are non-empty.
                localArgs[11] = hsmParams.getBasicAuthPwd();

                // The same network configuration is passed on so the client created there matches
                // the one built above.
                initializeLib(localArgs, hsmParams.getNetworkConfig());
            } else {
                throw new CapiException("Invalid user domain, @ expected", 2012);
            }

        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * internal implementation, initializes the token.
     *
     * @param args
     * @param networkConfig
     * @throws CapiException
     */
    private void initializeLib(final String[] args, NetworkConfig networkConfig) throws CapiException {

        initProviders(this);
        // HTTP client used by sendXml and, in REST mode, wrapped by SimpleRest; its trust store is
        // set once the domain is known.
        urlClient = new UrlClient(networkConfig, logger);

        // Slots 0, 1, 3 and 4 are required here; the password in slot 5 may be null and is checked
        // later together with the delegator password.
        if (args == null || args.length < 5 || args[0] == null || args[1] == null || args[3] == null || args[4] == null) {
            throw new CapiException("Wrong args", 1001);
        }

        String arss1_url = "";
        String selected_url = "";
        try {

            //Url 1
            arss1_url = argsResolver(args, 0);
            // argsResolver returns null for a missing slot, so both null and blank URL 1 end as
            // code 1002.
            if (arss1_url == null || arss1_url.trim().equals("")) {
                throw new CapiException("Not valid URL: \"" + args[0] + "\"", 1002);
            }
            // The URL object only checks the syntax; a MalformedURLException is reported with the
            // raw slot value.
            URL url = new URL(arss1_url);
            logger.debug("App1 url: " + arss1_url);
            // The transport is decided from URL 1 alone, so URL 2 and any forced URL are called
            // with the same protocol.
            if (arss1_url.contains("/rest/ArubaSignService")) {
                useRestService = true;
                simplerest = new SimpleRest(urlClient, logger);
            } else {
                useRestService = false;
            }

        } catch (MalformedURLException e) {
            // Not valid URL
            throw new CapiException("Not valid URL: \"" + args[0] + "\"", 1002);
        }

        String arss2_url = "";
        try {

            //Url 2
            arss2_url = argsResolver(args, 1);
            // URL 2 is optional at this level; a blank value is skipped, and a malformed one fails
            // with 1002.
            if (arss2_url != null && !arss2_url.trim().equals("")) {
                URL url = new URL(arss2_url);
                logger.debug("App2 url: " + arss2_url);
            }
        } catch (MalformedURLException e) {
            // Not valid URL
            throw new CapiException("Not valid URL: \"" + args[1] + "\"", 1002);
        }

        try {

            //Forced Url            
            selected_url = argsResolver(args, 2);
            // A forced URL in slot 2 bypasses the even/odd choice below and gets no fallback.
            if (selected_url != null && !selected_url.trim().equals("")) {
                URL url = new URL(selected_url);
                logger.debug("Forced url: " + selected_url);
            }
        } catch (MalformedURLException e) {
            // Not valid URL
            throw new CapiException("Not valid URL: \"" + args[2] + "\"", 1002);
        }

        user = argsResolver(args, 3);
        domain = argsResolver(args, 4);
        password = argsResolver(args, 5);
        cns_otp = argsResolver(args, 6); //Cloud OTP
        delegatedUser = argsResolver(args, 7);
        delegatedDomain = argsResolver(args, 8);
        delegatedPassword = argsResolver(args, 9);

        String remoteBasicAuthUser = argsResolver(args, 10);
        String remoteBasicAuthPassword = argsResolver(args, 11);
        // Both values must be non-empty; for example a user with an empty password leaves cred
        // null and requests go without basic auth.
        if (remoteBasicAuthUser != null && !remoteBasicAuthUser.isEmpty() && remoteBasicAuthPassword != null && !remoteBasicAuthPassword.isEmpty()) {
            this.cred = new URLCredentials(remoteBasicAuthUser, remoteBasicAuthPassword, null, null);
        }

        // The trust store is chosen by domain and must be in place before the first request below.
        urlClient.setTrustStore(ArubaTrustStore.getTSRS(domain));

        CertsListRequest req = new CertsListRequest();
        CertListResponse cert_resp = null;
        String[] auth_methods  = null;

        identity = new Auth();
        identity.setDomain(domain);
        identity.setUser(user);

        // Without a cloud OTP the identity carries no OTP until openSession supplies one.
        if (cns_otp != null) { //Cloud OTP
            identity.setOtpPwd(cns_otp);
        }
        if (password != null) {
            identity.setUserPWD(password);
        }

        // Delegation fields are set only as a group, and only when the delegator password is
        // present.
        if (delegatedPassword != null) {
            identity.setDelegated_user(delegatedUser);
            identity.setDelegated_domain(delegatedDomain);
            identity.setDelegated_password(delegatedPassword);
        }

        // At least one of the two passwords is required; both null gives code 1002.
        if (delegatedPassword == null && password == null) {
            throw new CapiException("Wrong password", 1002);
        }

        req.setIdentity(identity);

        // Example: user "mario", domain "dom", no delegation, password "pw" gives "mariodom--"
        // followed by the hex salted SHA-256 of "pw". The delegator password is hashed only when
        // the own password is null. The key has no URL or basic-auth part, so the same credentials
        // share one entry across hosts.
        cacheKey = user + domain
                + (delegatedUser != null ? delegatedUser : "-")
                + (delegatedDomain != null ? delegatedDomain : "-")
                + (password != null ? this.digestWithSalt(password) : this.digestWithSalt(delegatedPassword));
        
        // Unlocked fast path; a hit returns without any network call, leaving auth methods and the
        // selected URL as cached.
        login = resps.get(cacheKey);
        if (login != null) {
            return;
        }

        synchronized (resps) {
            // Checked again under the lock so that threads waiting on the same key reuse the entry
            // stored by the first one instead of logging in again.
            login = resps.get(cacheKey);
            if (login != null) {
                return;
            }

            // With a forced URL, a null result or IOException ends initialization as a network
            // error and no other host is tried.
            if (selected_url != null && !selected_url.trim().equals("")) {
                //Se è forzato un url si usa quello
                try {
                    cert_resp = certlistop(selected_url, req);
                    if (cert_resp == null) {
                        throw new CapiException("Network Error", -2147483136);
                    }
                } catch (IOException ex) {
                    throw new CapiException("Network Error", -2147483136);
                }
            } else if (System.currentTimeMillis() % 2 == 0 || arss2_url == null || arss2_url.trim().equals("")) {
                //Scelta delle url pari/dispari 
                //Prima ARSS1
                try {
                    // Reached when the time is even or there is no URL 2: URL 1 first. Only
                    // IOException is caught here; a CapiException from certlistop passes straight
                    // out.
                    cert_resp = certlistop(arss1_url, req);
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
                // certlistopRest and certlistopSoap never return null, so in practice this
                // fallback runs after an IOException on URL 1, and only when URL 2 is set.
                if (cert_resp == null) {
                    if (arss2_url != null) {
                        try {
                            cert_resp = certlistop(arss2_url, req);
                            if (cert_resp == null) {
                                throw new CapiException("Network Error", -2147483136);
                            }

                            // Records which host answered; it is stored in LoginCache and used for
                            // every later call of this login.
                            selected_url = arss2_url;
                        } catch (IOException ex) {
                            logger.error(ex.getMessage(), ex);
                            throw new CapiException("Network Error", -2147483136);
                        }
                    }

                } else {
                    // URL 1 answered, even if its return code is an error; the code is checked
                    // after the auth methods.
                    selected_url = arss1_url;
                }
            } else {
                //Prima ARSS2
                try {
                    // url2 first, url1 as fallback. An IOException on url2 is logged so the
                    // fallback can still run.
                    cert_resp = certlistop(arss2_url, req);
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }

                // Same fallback rule as above, with URL 1 as the second host.
                if (cert_resp == null) {
                    try {
                        cert_resp = certlistop(arss1_url, req);
                        if (cert_resp == null) {
                            throw new CapiException("Network Error", -2147483136);
                        }

                        selected_url = arss1_url;
                    } catch (IOException ex) {
                        throw new CapiException("Network Error", -2147483136);
                    }
                } else {
                    selected_url = arss2_url;
                }
            }
            // From here selected_url names the host that answered the certificate list.
            logger.debug("Selezionato URL :" + selected_url);

             try {
                 // Auth methods come from the same host. An IOException is only logged, so
                 // auth_methods stays null and that null is cached with the login.
                 auth_methods = auth_methods(selected_url,identity);
                 for (String method : auth_methods)   
                 {
                     logger.debug("Method enable :"+method);
                }
                

            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }

            // "0002" becomes 2006 and any other non-"0000" code 10000. Both certificate-list
            // variants keep their default "0002" when no certificate was found or the reply could
            // not be read, so those cases also surface as 2006.
            if (!cert_resp.getReturn_code().equals("0000")) {
                if (cert_resp.getReturn_code().equals("0002")) {
                    throw new CapiException("Invalid Credentials", 2006);
                }
                throw new CapiException("Invalid User", 10000);
            }

            // Only a successful login is cached; a failed one leaves no entry, so the next
            // initialization contacts the service again.
            login = new LoginCache(cert_resp,auth_methods,selected_url);

            resps.put(cacheKey, login);
        }
    }

    @Override
    public void finalizeLib() {
        // Clears only the local session state; the cached login in resps remains for other
        // instances.
        try {
            closeSession();
        } catch (CapiException e) {
            logger.debug("Error closing session: " + e.getMessage());
        }
    }

    @Override
    public String[] getLibInfo() {
        // Nine entries in the fixed order expected by getLibInfo callers: token type, library
        // name, description, version and manufacturer, slot description and manufacturer, token
        // model and manufacturer.
        String tokenType = "ARSS Signature";
        String libraryName = "";
        String libraryDescription = "Ellips ARSS Signature Token";
        String libraryVersion = "1.0";
        String libraryManufacturer = "Sellatec S.p.A.";
        String slotDescription = "";
        String slotManufacturer = "Sellatec S.p.A.";
        String tokenModel = "";
        String tokenManufacturer = "Sellatec S.p.A.";

        return new String[]{tokenType, libraryName, libraryDescription, libraryVersion, libraryManufacturer,
            slotDescription, slotManufacturer, tokenModel, tokenManufacturer};
    }

    @Override
    public String getLibName() {
        return null;
    }

    @Override
    public boolean isTokenInserted() throws CapiException {
        // The token is remote, so it is reported as present without any check.
        return true;
    }

    @Override
    public String getLabel() throws CapiException {
        throw new CapiException(
                "ARSS Signature doesn't support retrieving key's information", 1004);
    }

    @Override
    public String getSerialNumber() throws CapiException {
        return SERIAL_NUMBER;
    }

    @Override
    public int getFreeSpace() throws CapiException {
        // -1 is returned because the token has no storage to measure.
        return -1;
    }

    @Override
    public void changePIN(final String oldPin, final String newPin) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support PIN changing", 1004);
    }

    @Override
    public void changePUK(final String oldPuk, final String newPuk) throws CapiException {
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

    @Override
    public void openSession(final boolean asSO, final String pin) throws CapiException {
        // A stale session id is dropped only when no session is open; with an open session the old
        // id stays until the call below replaces it.
        if (!isSessionOpen()) {
            openSession = null;
        }

        try {
            //Verifica pin
            TempPwdRequest req = new TempPwdRequest();
            // The shared identity gets the PIN as OTP, so the open-session request and later
            // requests built from it carry this PIN.
            req.setIdentity(identity);
            identity.setOtpPwd(pin);
            // sessionOtp is set before the remote call, so isSessionOpen is true from here on. An
            // IOException below clears it again and fails.
            sessionOtp = pin;

            // With a delegated user no open-session call is made: sessionOtp stays set and
            // openSession stays as it was, so signing relies on the OTP in each request.
            if(Util.isNullOrEmpty(identity.getDelegated_user())){
                //NEW RS: se è presente delegated_user, NON chiamare la opensession.
                openSession = opensession(login.getSelectedUrl(), req);
                if (openSession == null) {
                    sessionOtp = null;
                    throw new CapiException("Network Error", -2147483136);
                }

                // KO-0004 and KO-0003 keep the session open through sessionOtp but without a
                // session id, so sign requests then carry only the OTP. Any reply not starting
                // with "KO-" is taken as the session id.
                if (openSession.startsWith("KO-0004") || openSession.startsWith("KO-0003")) {
                    openSession = null;
                } else if (openSession.startsWith("KO-0024")) {
                    //PIN valido struccato, si apre la sessione vuota
                } else if (openSession.startsWith("KO-")) {
                    // Other KO codes clear both fields and throw with the code appended, e.g.
                    // "ErrorKO-0010".
                    String koCode = openSession;
                    openSession = null;
                    sessionOtp = null;
                    throw new CapiException("Error" + koCode, -2147483136);
                }
            }

        } catch (IOException ex) {
            // Any IOException from the request clears both fields, so isSessionOpen reports false
            // again.
            logger.error(ex.getMessage(), ex);
            openSession = null;
            sessionOtp = null;
            throw new CapiException("Network Error", -2147483136);
        }
    }

    @Override
    public void openSession(final boolean asSO, final String pin, int slot) throws CapiException {
        // Slot selection has no meaning for this token and is refused with 1004.
        throw new CapiException("openSession not supported with slot information", 1004);
    }

    @Override
    public void openSessionAuthPath(final boolean asSO) throws CapiException {
        throw new CapiException("authentication path not supported", 1004);
    }

    @Override
    public void openPublicSession() throws CapiException {
        // No server contact; isSessionOpen becomes true while sessionOtp stays null, so sign
        // requests then carry no OTP.
        publicSessionOpen = true;
    }

    @Override
    public void closeSession() throws CapiException {
        logger.debug("Closing session");
        // Clears local state only; no request is sent to the service.
        sessionOtp = null;
        openSession = null;
        publicSessionOpen = false;
    }

    @Override
    public boolean isSessionOpen() throws CapiException {
        // True for a PIN session started by openSession or a public session.
        return sessionOtp != null || publicSessionOpen;
    }

    @Override
    public byte[] getData(final String alias) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support exporting certificates",
                1004);
    }

    @Override
    public void setData(final String alias, final byte[] data, final int mode) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support storing genric data",
                1004);
    }

    @Override
    public String getCert(final String alias) throws CapiException {
        // Requires a completed initializeLib, since login is read directly. The certificate list
        // holds one entry at most; its decoded bytes are Base64-encoded again, and an unknown
        // alias returns null.
        if (login.getResp() != null) {
            for (Certificato cert : login.getResp().getCertlist()) {
                if (cert.getId().equals(alias)) {
                    return new String(org.bouncycastle.util.encoders.Base64.encode(cert.getContent()));
                }
            }
        }

        return null;
    }

    @Override
    public void setCert(final String alias, final byte[] cert, final int mode,
            boolean ckapriv) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support setting certificates into the token",
                1004);
    }

    @Override
    public String installCertificate(Certificate cert)
            throws CapiException {

        throw new CapiException("ARSS Signature doesn't support setting certificates into the token",
                1004);

    }

    @Override
    public boolean canImport() {
        return false;
    }

    @Override
    public boolean canExport(final String alias) {
        return false;
    }

    @Override
    public int canUnblock() {
        return 0;
    }

    @Override
    public void genKeyPair(final String alias, final int type, final int bits, final int mode)
            throws CapiException {
        throw new CapiException("ARSS Signature doesn't support generating key pair",
                1004);
    }

    @Override
    public void genKeyPair(final String alias, final KeyAlgo algo, final int type, final int bits,
            final int mode) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support generating key pair",
                1004);
    }

    @Override
    public String impCred(final String alias, final PrivateKey sk, final int type, final int mode)
            throws CapiException {
        throw new CapiException("ARSS Signature doesn't support importing credentials",
                1004);
    }

    @Override
    public PrivateKey expCred(final String alias) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support exporting a PrivateKey",
                1004);
    }

    @Override
    public PublicKey getPublicKey(final String alias) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support retrieving public keys",
                1004);
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) throws CapiException {
        // Requires a completed initializeLib. A cached key for the alias is returned first;
        // otherwise an unknown alias returns null.
        if (login.getResp() != null) {
            if (keyCache.get(alias) != null) {
                return keyCache.get(alias);
            }

            for (Certificato cert : login.getResp().getCertlist()) {
                if (cert.getId().equals(alias)) {
                    // The handle carries only the alias and the public key; the private key itself
                    // stays on the service.
                    Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);
                    // Round trip through getCert: the stored bytes are Base64-encoded and decoded
                    // back, then parsed as a certificate.
                    Certificate certf = new Certificate(org.bouncycastle.util.encoders.Base64.decode(this.getCert(alias)));
                    // The cast means a certificate whose public key is not RSA fails here with
                    // ClassCastException.
                    ret.setPublicInfo((RSAPublicKey) certf.getInternalCert().getPublicKey());
                    // Links the handle to this token instance.
                    ret.setCryptoDev(this);

                    return ret;

                }
            }
        }

        return null;
    }

    @Override
    public void instCert(final String alias, final Certificate c, final boolean enforceKeyUsage,
            final boolean ckapriv) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support installing certificates",
                1004);
    }

    @Override
    public int getKeyUsage(final String alias, final boolean testCert) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support retrieving key's information",
                1004);
    }

    @Override
    public int getKeyLength(final String alias) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support retrieving key's information",
                1004);
    }

    @Override
    public byte[] doSign(final byte[] digest, final String alias, final int mode)
            throws CapiException {
        try {
            // The digest argument is logged Base64-encoded at debug level.
            logger.debug("mode:" + mode);
            logger.debug("DigestInfo:" + new String(org.bouncycastle.util.encoders.Base64.encode(digest)));
            logger.debug("alias:" + alias);

            // The input must be a DER-encoded DigestInfo, not a bare hash; bytes that are not a
            // valid sequence make Bouncy Castle throw an unchecked exception, which this method
            // does not catch.
            ASN1Sequence seq = ASN1Sequence.getInstance(digest);
            DigestInfo dinfo = new DigestInfo(seq);

            logger.debug("digest:" + new String(org.bouncycastle.util.encoders.Base64.encode(dinfo.getDigest())));
            SignRequest req = new SignRequest();
            req.setIdentity(identity);
            // Uses the PIN from the last openSession, or null after closeSession or a public
            // session.
            identity.setOtpPwd(sessionOtp);
            req.setCertID(alias);
            // Only the hash bytes are sent; the algorithm identifier in the DigestInfo is dropped
            // and both transports declare SHA-256, so callers need a SHA-256 digest.
            req.setDataToSign(dinfo.getDigest());

            // Always the host recorded in the cached login, not the URL currently configured.
            SignResponse resp = signop(login.getSelectedUrl(), req);

            logger.debug("return_code" + resp.getReturn_code());

            // "0000" returns the signature. "0002" is also what signop reports when there was no
            // usable reply. Any other code removes the cached login for this key and throws,
            // so the next token initialized with the same credentials logs in again.
            if (resp.getReturn_code().equals("0000")) {

                return resp.getSignData();
            } else if (resp.getReturn_code().equals("0002")) {
                // Thrown with an empty message, so callers tell this case apart by code 2006.
                throw new CapiException("", 2006);
            } else {
                invalidaCache();
            }

        } catch (IOException ex) {
            // A network failure does not touch the cache; only an unexpected return code clears
            // it.
            logger.error(ex.getMessage(), ex);
            throw new CapiException("Network Error", -2147483136);
        }

        // Reached only after invalidaCache, for return codes other than "0000" and "0002".
        throw new CapiException("Internal Error", 1003);
    }

    @Override
    public byte[] doDecrypt(final byte[] digest, final String alias, final int mode)
            throws CapiException {
        throw new CapiException("ARSS Signature doesn't support the Decrypt functionality",
                1004);
    }

    @Override
    public String[] listObjects(final String expr, final byte filter) throws CapiException {

        // Requires a successful initialization; a null response is reported as code 10013.
        if (login.getResp() == null) {
            throw new CapiException("Session not opened", 10013);
        }

        try {

            int i = 0;

            // Sized for the whole list and filled from the front; i counts the accepted labels.
            String[] labels = new String[login.getResp().getCertlist().length];

            // An empty certificate list returns the zero-length array directly.
            if (login.getResp().getCertlist().length == 0) {
                return labels;
            }

            for (Certificato cert : login.getResp().getCertlist()) {
                String label = cert.getId();
                // getObjectType returns 2 for every label, so a filter with bit 2 set (2 or 3)
                // keeps all labels and a filter of 1 keeps none.
                if ((getObjectType(label) & filter) == 0) {
                    continue;
                }
                // A null expr keeps all labels; otherwise it is a substring match, e.g. expr "abc"
                // keeps "xabcx".
                if (expr == null || label.indexOf(expr) >= 0) {
                    labels[i] = label;
                    i++;
                }
            }

            if (i == 0) {
                return new String[0];
            }

            // Trims the result to the i accepted labels in list order.
            String[] res = new String[i];
            for (int j = 0; j < i; j++) {

                res[j] = labels[j];
            }

            return res;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("Internal error", 10040);
        }
    }

    @Override
    public void deleteObject(final String alias) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support storing objects",
                1004);
    }

    @Override
    public byte getObjectType(final String alias) throws CapiException {
        // Every object is reported as type 2, which is what exist and listObjects filter on.
        return 2;
    }

    @Override
    public String getObjectID(final String alias) throws CapiException {
        // The certificate id serves as both alias and object id.
        return alias; //Id = Object
    }

    @Override
    public int getObjectSize(final String alias) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support storing objects",
                1004);
    }

    @Override
    public void renameObject(final String old_alias, final String new_alias, final int ck_type)
            throws CapiException {
        throw new CapiException("ARSS Signature doesn't support storing objects",
                1004);
    }

    @Override
    public void setCert(String alias, Certificate c, int ck_type, byte[] id, boolean enforceCertAttrib) throws CapiException {

    }

    @Override
    public void setCkaId(String alias, String newAlias, byte[] newID) throws CapiException {

    }

    @Override
    public boolean exist(String alias)
            throws CapiException {

        // Filters with type 2, which every label has, so this checks the alias against all
        // certificate ids.
        for (String id : listObjects(null, (byte) 2)) {
            if (alias.equals(id)) {
                return true;
            }
        }

        return false;

    }

    @Override
    public String generateID(String[] args) {
        // Joins slots 2 and 3 with '@'; a missing slot prints as "null", e.g. {"a","b","c"} gives
        // "c@null".
        return argsResolver(args, 2) + "@" + argsResolver(args, 3);
    }

    public String[] getAuth_methods() {
        // From the cached login; null when the auth-methods lookup failed during initialization.
        return login.getAuthMethods();
    }

    @Override
    public byte[] verifiedSignature(byte[] bytes, String alias) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality",
                1004);
    }

    public String getSelected_url() {
        // The host stored at login, shared by all instances using the same cache entry.
        return login.getSelectedUrl();
    }

    private SignResponse signop(String arss_url, SignRequest req) throws IOException {

        // Same dispatch rule as the other operations: useRestService, fixed at initialization.
        if (useRestService) {
            return signopRest(arss_url, req);
        } else {
            return signopSoap(arss_url, req);
        }
    }

    private SignResponse signopRest(String arss_url, SignRequest req) throws IOException {

        SignResponse objReturn = new SignResponse();
        // Default result when the REST call fails or returns nothing; doSign turns it into code
        // 2006.
        objReturn.setReturn_code("0002");

        SignHashRequest request = new SignHashRequest();
        SignHashInnerRequest innerRequest = new SignHashInnerRequest();
        // Hash type fixed to SHA-256, matching the SOAP request.
        innerRequest.setHashtype(Constants.SHA256);
        innerRequest.setCertID(req.getCertID());
        innerRequest.setHash(new String(org.bouncycastle.util.encoders.Base64.encode(req.getDataToSign())));
        innerRequest.setRequirecert(false);
        // The session id from openSession is attached only when one exists.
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
            // A RestException is only logged, leaving the default "0002" in the result.
            SignHashReturn response = simplerest.post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(SignHashReturn.class);

            if (response != null) {
                objReturn.setReturn_code(response.getReturn_code());
                objReturn.setStatus(response.getStatus());
                // The server's return code is copied even when no signature comes back; the
                // signature is decoded only if present.
                if (response.getSignature() != null) {
                    objReturn.setSignData(org.bouncycastle.util.encoders.Base64.decode(response.getSignature()));
                }
                objReturn.setCert_id(response.getCertID());
                objReturn.setDescription(response.getDescription());
            }
        } catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
        }

        return objReturn;

    }

    private SignResponse signopSoap(String arss_url, SignRequest req) throws IOException {

        SignResponse objReturn = new SignResponse();
        // Stays "0002" unless a signature element is found in the reply.
        objReturn.setReturn_code("0002");

        // Built by string concatenation; user-supplied values go through xmlEscape, while the
        // Base64 hash needs no escaping because its alphabet has no XML special characters.
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:signhash>\n"
                + "         <SignHashRequest>\n"
                + "            <certID>" + xmlEscape(req.getCertID()) + "</certID>\n"
                + "            <hash>" + new String(org.bouncycastle.util.encoders.Base64.encode(req.getDataToSign())) + "</hash>\n"
                + "            <hashtype>SHA256</hashtype>\n"
                + "           <identity>\n";

        // OTP element only when the identity has one, i.e. after openSession or with a cloud OTP.
        if (req.getIdentity().getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + xmlEscape(req.getIdentity().getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        // The typeOtpAuth element holds the domain when one is set, otherwise the identity's own
        // typeOtpAuth; at most one of the two is written.
        if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(req.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (req.getIdentity().getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(req.getIdentity().getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + xmlEscape(req.getIdentity().getUser()) + "</user>\n";

        if (req.getIdentity().getUserPWD() != null) {
            xml += "          \t<userPWD>" + xmlEscape(req.getIdentity().getUserPWD()) + "</userPWD>\n";
        }

        // Delegation elements appear only when the corresponding identity fields are set.
        if (req.getIdentity().getDelegated_domain() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_domain>" + xmlEscape(req.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
        }
        if (req.getIdentity().getDelegated_password() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_password>" + xmlEscape(req.getIdentity().getDelegated_password()) + "</delegated_password>\n";
        }
        if (req.getIdentity().getDelegated_user() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_user>" + xmlEscape(req.getIdentity().getDelegated_user()) + "</delegated_user>\n";
        }

        xml += "         </identity>\n"
                + "            <requirecert>false</requirecert>\n";

        // Reuses the session from openSession so the service can match this request to it.
        if (openSession != null) { //Riuso sessione
            xml += "            <session_id>" + openSession + "</session_id>\n";
        }
        xml += "         </SignHashRequest>\n"
                + "      </arub:signhash>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";

        // A failed HTTP exchange yields null and the default "0002" result.
        String xml_ret = sendXml(arss_url, xml);

        if (xml_ret != null) {
            try {

                DocumentBuilder db = df.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));

                // The first unprefixed "return" element anywhere in the reply holds the result.
                NodeList nl = doc.getElementsByTagName("return");

                if (nl.getLength() > 0) {
                    NodeList nl2 = doc.getElementsByTagName("return");
                    if (nl2.getLength() > 0) {
                        Element objElStat = (Element) nl2.item(0);

                        NodeList nl_signature = objElStat.getElementsByTagName("signature");
                        NodeList nl_id = objElStat.getElementsByTagName("ide");

                        String signature = null;
                        String id = null;

                        if (nl_signature.getLength() > 0) {
                            signature = ((Element) nl_signature.item(0)).getTextContent();

                        }
                        if (nl_id.getLength() > 0) {
                            id = ((Element) nl_id.item(0)).getTextContent();
                        }

                        // Success is decided by the presence of a signature, not by a code in the
                        // reply; the id element, if any, becomes the certificate id.
                        if (signature != null) {
                            objReturn.setReturn_code("0000");
                            objReturn.setSignData(org.bouncycastle.util.encoders.Base64.decode(signature));
                            objReturn.setCert_id(id);

                        }

                    }

                }
            } catch (Exception ex) {
                // Parse or decode errors are only logged; the result keeps "0002".
                logger.error(ex.getMessage(), ex);
            }
        }

        return objReturn;

    }

    private String sendXml(String arss_url, String xml) throws UnsupportedEncodingException {

        RequestData rdata = new RequestData();
        // SOAP action set to an empty quoted string; the body is encoded as UTF-8.
        rdata.setSoapAction("\"\"");
        rdata.setPostdata(xml.getBytes("UTF8"));
        rdata.setType("SOAP");

        UrlReturn ret = urlClient.downloadUrl(arss_url, rdata, cred);

        // A status starting with "OK" counts as success; the reply bytes are decoded with the
        // platform default charset. Any other status gives null.
        if (ret.getStatus().startsWith("OK")) {
            return new String(ret.getData());
        }
        return null;
    }

    private CertListResponse certlistop(String arss_url, CertsListRequest req) throws IOException, CapiException {

        // Dispatch by the transport fixed at initialization.
        if (useRestService) {
            return certlistopRest(arss_url, req);
        } else {
            return certlistopSoap(arss_url, req);
        }
    }

    private CertListResponse certlistopRest(String arss_url, CertsListRequest req) throws IOException {

        CertListResponse objReturn = new CertListResponse();
        // Stays "0002" when the call fails or no certificate comes back.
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
            UserCertList response = simplerest.post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(UserCertList.class);

            if (response != null) {
                byte[] value = null;
                String id = null;

                // Takes the first non-null certificate, app1 before app2.
                List<Cert> app1 = response.getApp1();
                List<Cert> app2 = response.getApp2();
                if (app1 != null && app1.size() > 0 && app1.get(0) != null) {
                    value = org.bouncycastle.util.encoders.Base64.decode(app1.get(0).getValue());
                    id = app1.get(0).getId();
                } else if (app2 != null && app2.size() > 0 && app2.get(0) != null) {
                    value = org.bouncycastle.util.encoders.Base64.decode(app2.get(0).getValue());
                    id = app2.get(0).getId();
                }

                // Only one certificate is kept, so the cached list has at most one entry.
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
            // A RestException is only logged; the default "0002" then becomes code 2006 in
            // initializeLib.
            logger.error(ex.getMessage(), ex);
        }
        return objReturn;

    }

    private CertListResponse certlistopSoap(String arss_url, CertsListRequest req) throws IOException, CapiException {

        CertListResponse objReturn = new CertListResponse();
        // Stays "0002" unless a certificate value is parsed from the reply.
        objReturn.setReturn_code("0002");
        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:listCert>\n"
                + "         <Identity>\n";

        // Same identity block as in signopSoap, wrapped in an Identity element.
        if (req.getIdentity().getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + xmlEscape(req.getIdentity().getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(req.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (req.getIdentity().getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(req.getIdentity().getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + xmlEscape(req.getIdentity().getUser()) + "</user>\n";

        if (req.getIdentity().getUserPWD() != null) {
            xml += "          \t<userPWD>" + xmlEscape(req.getIdentity().getUserPWD()) + "</userPWD>\n";
        }

        if (req.getIdentity().getDelegated_domain() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_domain>" + xmlEscape(req.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
        }
        if (req.getIdentity().getDelegated_password() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_password>" + xmlEscape(req.getIdentity().getDelegated_password()) + "</delegated_password>\n";
        }
        if (req.getIdentity().getDelegated_user() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_user>" + xmlEscape(req.getIdentity().getDelegated_user()) + "</delegated_user>\n";
        }

        xml += "         </Identity>\n"
                + "      </arub:listCert>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";

        // Unlike the other SOAP operations, a null reply here ends with CapiException 1003, which
        // initializeLib does not catch for fallback.
        String xml_ret = sendXml(arss_url, xml);

        if (xml_ret != null) {
            try {

                DocumentBuilder db = df.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));

                // The first unprefixed "return" element holds the app1 and app2 entries.
                NodeList nl = doc.getElementsByTagName("return");

                if (nl.getLength() > 0) {
                    NodeList nl2 = doc.getElementsByTagName("return");
                    if (nl2.getLength() > 0) {
                        Element objElStat = (Element) nl2.item(0);

                        NodeList nl_app1 = objElStat.getElementsByTagName("app1");

                        String value = null;
                        String id = null;

                        if (nl_app1.getLength() > 0) {
                            // Takes value and id from the first app1 element; if either child is
                            // missing, the resulting exception is caught below and the result
                            // stays "0002".
                            value = ((Element) nl_app1.item(0)).getElementsByTagName("value").item(0).getTextContent();
                            id = ((Element) nl_app1.item(0)).getElementsByTagName("id").item(0).getTextContent();

                        } else {
                            // app2 is looked at only when the reply has no app1 element at all.
                            NodeList nl_app2 = objElStat.getElementsByTagName("app2");

                            if (nl_app2.getLength() > 0) {
                                value = ((Element) nl_app2.item(0)).getElementsByTagName("value").item(0).getTextContent();
                                id = ((Element) nl_app2.item(0)).getElementsByTagName("id").item(0).getTextContent();
                            }

                        }

                        // The value is Base64-decoded into the certificate bytes; a decode error
                        // is also caught and logged.
                        if (value != null) {
                            objReturn.setReturn_code("0000");

                            Certificato[] cert = new Certificato[1];
                            cert[0] = new Certificato();
                            cert[0].setId(id);
                            cert[0].setContent(org.bouncycastle.util.encoders.Base64.decode(value));
                            objReturn.setCertlist(cert);

                        }

                    }

                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

            return objReturn;
        } else {
            throw new CapiException("Network Error", 1003);
        }

    }

    /**
     * Asks the selected host to send a credential of the given type to the user. Works only in
     * REST mode and after initialization, since it uses simplerest and the cached URL.
     */
    public void send_credentialRest(String type) throws IOException {

        BodyRequestSendCredential request = new BodyRequestSendCredential();
        // The identity sent here carries whatever OTP openSession or doSign last stored on it.
        request.setIdentity(toARSSAuth(identity));
        request.setType(CredentialsType.valueOf(type));

        // Uses the host stored at login, like the other calls after initialization.
        String url = login.getSelectedUrl();
        if (url.endsWith("/")) {
            url += "sendCredential";
        } else {
            url += "/sendCredential";
        }
        try {

            ArssReturn response = simplerest.post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(ArssReturn.class);

            // Only status "0000" counts as success; anything else throws IOException. A
            // RestException is logged and also ends as IOException.
            if (response != null && response.getStatus() != null && response.getStatus().equals("0000")) {

            } else {
                throw new IOException("Internal Error");
            }

        } catch (RestException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }

    }

    /**
     * SOAP counterpart of send_credentialRest, with the type string escaped into the request; it
     * requires a completed initialization for the cached URL.
     */
    public void send_credential(String type) throws IOException, CapiException {

        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:sendCredential>\n"
                + "         <Identity>              \n";
        if (identity.getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + xmlEscape(identity.getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        if (identity.getTypeOtpAuth() != null && identity.getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(identity.getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (identity.getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(identity.getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + xmlEscape(identity.getUser()) + "</user>\n";

        if (identity.getUserPWD() != null) {
            xml += "          \t<userPWD>" + xmlEscape(identity.getUserPWD()) + "</userPWD>\n";
        }

        if (identity.getDelegated_domain() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_domain>" + xmlEscape(identity.getDelegated_domain()) + "</delegated_domain>\n";
        }
        if (identity.getDelegated_password() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_password>" + xmlEscape(identity.getDelegated_password()) + "</delegated_password>\n";
        }
        if (identity.getDelegated_user() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_user>" + xmlEscape(identity.getDelegated_user()) + "</delegated_user>\n";
        }

        xml += "         </Identity>\n"
                + "         <type>" + xmlEscape(type) + "</type>\n"
                + "      </arub:sendCredential>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";

        // A null reply ends as CapiException 1003.
        String xml_ret = sendXml(login.getSelectedUrl(), xml);

        if (xml_ret != null) {
            try {

                DocumentBuilder db = df.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));

                // The first return_code element decides: "0000" returns normally, any other code
                // throws 1003. A reply with no return_code element also returns normally.
                NodeList nl = doc.getElementsByTagName("return_code");

                if (nl.getLength() > 0) {

                    String return_code = nl.item(0).getTextContent();
                    if (return_code.equals("0000")) {

                    } else {
                        throw new CapiException("Internal Error", 1003);
                    }

                }
            } catch (CapiException ex) {
                // Rethrown so the catch-all below does not swallow the 1003; parse errors are only
                // logged and the method returns normally.
                throw ex;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        } else {
            throw new CapiException("Network Error", 1003);
        }
    }

    private String[] auth_methods(String arss_url, Auth identity) throws IOException {

        // Dispatch by transport; the result is stored in LoginCache by initializeLib.
        if (useRestService) {
            return auth_methodsRest(arss_url, identity);
        } else {
            return auth_methodsSoap(arss_url, identity);
        }

    }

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

            AuthMethodsReturn response = simplerest.post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(AuthMethodsReturn.class);

            // A missing reply or any code other than "0000" is an IOException, which initializeLib
            // only logs.
            if (response != null && response.getReturn_code() != null && response.getReturn_code().equals("0000")) {

                if (response.getMethods() != null) {

                    for (String method : response.getMethods())
                    {
                        // Null entries are dropped, so the array holds only real method names.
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
            // Wrapped as IOException so both transports fail the same way toward initializeLib.
            throw new IOException(ex);
        }

        return arrReturn.toArray(new String[arrReturn.size()]);

    }

    private String[] auth_methodsSoap(String arss_url, Auth identity) throws IOException {

        List<String> arrReturn = new ArrayList<String>();

        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:auth_methods>\n"
                + "             <identity>\n";
        if (identity.getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + xmlEscape(identity.getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        if (identity.getTypeOtpAuth() != null && identity.getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(identity.getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (identity.getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(identity.getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + xmlEscape(identity.getUser()) + "</user>\n";

        if (identity.getUserPWD() != null) {
            xml += "          \t<userPWD>" + xmlEscape(identity.getUserPWD()) + "</userPWD>\n";
        }

        if (identity.getDelegated_domain() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_domain>" + xmlEscape(identity.getDelegated_domain()) + "</delegated_domain>\n";
        }
        if (identity.getDelegated_password() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_password>" + xmlEscape(identity.getDelegated_password()) + "</delegated_password>\n";
        }
        if (identity.getDelegated_user() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_user>" + xmlEscape(identity.getDelegated_user()) + "</delegated_user>\n";
        }

        xml += "         </identity>\n"
                + "    </arub:auth_methods>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";

        // A null reply skips parsing and returns an empty array.
        String xml_ret = sendXml(arss_url, xml);

        if (xml_ret != null) {
            try {

                DocumentBuilder db = df.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));

                NodeList nl = doc.getElementsByTagName("return_code");

                // A reply without a return_code element also yields an empty array.
                if (nl.getLength() > 0) {

                    String return_code = nl.item(0).getTextContent();
                    if (return_code.equals("0000")) {
                        // Collects the text of every "methods" element in document order.
                        NodeList nl2 = doc.getElementsByTagName("methods");

                        for (int i = 0; i < nl2.getLength(); i++) {

                            arrReturn.add(nl2.item(i).getTextContent());

                        }

                    } else {
                        throw new CapiException("Internal Error", 1003);
                    }

                }
            } catch (CapiException ex) {
                // A non-"0000" code becomes an IOException; any other parse error is only logged
                // and returns the names gathered so far.
                logger.error(ex.getMessage(), ex);
                throw new IOException(ex);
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
     * Its result string is what openSession checks for a session id or a KO- code.
     */
    private String opensessionRest(String arss_url, TempPwdRequest req) throws IOException {

        BodyRequestOpenSession request = new BodyRequestOpenSession();
        request.setIdentity(toARSSAuth(req.getIdentity()));

        // Built from the host stored in the cached login.
        String url = login.getSelectedUrl();
        if (url.endsWith("/")) {
            url += "opensession";
        } else {
            url += "/opensession";
        }

        String ret = null;

        try {
            // The whole reply body is read as a string, so it is either the session id or a KO-
            // code.
            ret = simplerest.post(url)
                    .body(request, "application/json")
                    .auth(cred)
                    .asObject(String.class);
        } catch (RestException ex) {
            // Becomes IOException, which openSession turns into a network error after clearing the
            // session.
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex);
        }

        return ret;

    }

    private String opensessionSoap(String arss_url, TempPwdRequest req) throws IOException {

        String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <arub:opensession>\n"
                + "         <Identity>\n";
        if (req.getIdentity().getOtpPwd() != null) {
            xml += "             \t<otpPwd>" + xmlEscape(req.getIdentity().getOtpPwd()) + "</otpPwd>\n";
        }
        xml += "          \t<typeHSM>COSIGN</typeHSM>\n";
        if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain() == null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(req.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
        }
        if (req.getIdentity().getDomain() != null) {
            xml += "          \t<typeOtpAuth>" + xmlEscape(req.getIdentity().getDomain()) + "</typeOtpAuth>\n";
        }

        xml += "          \t<user>" + xmlEscape(req.getIdentity().getUser()) + "</user>\n";

        if (req.getIdentity().getUserPWD() != null) {
            xml += "          \t<userPWD>" + xmlEscape(req.getIdentity().getUserPWD()) + "</userPWD>\n";
        }

        if (req.getIdentity().getDelegated_domain() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_domain>" + xmlEscape(req.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
        }
        if (req.getIdentity().getDelegated_password() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_password>" + xmlEscape(req.getIdentity().getDelegated_password()) + "</delegated_password>\n";
        }
        if (req.getIdentity().getDelegated_user() != null) { //DELEGA LEGGERA
            xml += "          \t<delegated_user>" + xmlEscape(req.getIdentity().getDelegated_user()) + "</delegated_user>\n";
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

                // The text of the first unprefixed "return" element is the session id or a KO-
                // code; with no such element the result is null and openSession reports a network
                // error.
                NodeList nl = doc.getElementsByTagName("return");

                if (nl.getLength() > 0) {
                    NodeList nl2 = doc.getElementsByTagName("return");

                    Element objElStat = (Element) nl2.item(0);
                    String session_id = objElStat.getTextContent();

                    return session_id;
                } else {
                    return null;
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                return null;
            }

        }

        return null;

    }

    @Override
    public byte[] xmlVerifiedSignature(byte[] bytes, String string) throws CapiException {
        throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality",
                1004);
    }

    @Override
    public CertificationRequest generatePKCS10CertificationRequest(X500Name name, PublicKey publicKey, PrivateKey privateKey) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(X500Name name, PublicKey rsapk, PrivateKey rsask, String provname) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(String alias, X500Name name) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String commonName,
            GeneralNames[] subjectAlternativeNames, String challengePasssword) throws CapiException {
        // Returns an empty array instead of throwing, unlike the other certificate-request
        // methods.
        return new byte[0];
    }

    @Override
    public String certReq(X500Name name, PublicKey rsapk, PrivateKey rsask, Provider prov) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void resetToken(String puk) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * One certificate from the list: id is the alias used by getCert, getPrivateKey, listObjects
     * and doSign; content holds the decoded certificate bytes.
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
     * Result of a certificate-list call; the list is set only together with return code "0000",
     * and stays null otherwise.
     */
    private class CertListResponse {

        private ARSSSignatureTokenV2.Certificato[] certslist;
        private String return_code;

        public ARSSSignatureTokenV2.Certificato[] getCertlist() {
            return certslist;
        }

        public void setCertlist(ARSSSignatureTokenV2.Certificato[] certslist) {
            this.certslist = certslist;
        }

        public String getReturn_code() {
            return return_code;
        }

        public void setReturn_code(String return_code) {
            this.return_code = return_code;
        }

    }

    /**
     * Copies the SOAP-side identity into the REST bean with the HSM type fixed; a null identity
     * gives null.
     */
    private it.sellatec.ellips.capi.rs.util.Auth toARSSAuth(Auth auth) {
        if(auth == null){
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
     * This token never asks for extended authentication.
     */
    public boolean requiredExtendedAuth() {
        return false;
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean asSO, String string, ExtendedCredentials ec) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Immutable after construction and shared through resps by every instance that logs in with
     * the same cacheKey.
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

        /**
         * @return the resp
         */
        public CertListResponse getResp() {
            return resp;
        }

        /**
         * @return the authMethods
         */
        public String[] getAuthMethods() {
            return authMethods;
        }

        /**
         * @return the selectedUrl
         */
        public String getSelectedUrl() {
            return selectedUrl;
        }

    }

    /**
     * Prefixes a fixed string, hashes with SHA-256 and returns hex, so the cache key holds a
     * digest rather than the password; the bytes come from the platform default charset.
     */
    private String digestWithSalt(String message) throws CapiException {
        String message2 = "SALT_PLACEHOLDER" + message;

        return Util.dumpHex(Util.digestStreams(Constants.SHA256, new InputStream[]{new ByteArrayInputStream(message2.getBytes())}));
    }

    private void invalidaCache() {
        // Removes only the map entry; instances that already hold this LoginCache keep using it.
        resps.remove(cacheKey);
    }
    
    /**
     * Null for an index beyond the array or a null slot, e.g. a length-5 array with index 6 gives
     * null.
     */
    private String argsResolver(String[] args, int index) {
        if (args.length >= index + 1 && args[index] != null) {
            return args[index];
        }
        return null;
    }

    /**
     * Escapes the XML special characters of a value placed into a SOAP request.
     */
    private static String xmlEscape(String value) {
        // Quotes and apostrophes are escaped too, so values are usable inside text and attribute
        // values alike.
        if (value == null) {
            return null;
        }
        // '&' is replaced first so the entities added by the later replacements are not escaped
        // twice: "a<b&c" becomes "a&lt;b&amp;c". Null stays null.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
