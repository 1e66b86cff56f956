/*
 * Adapts a remote signing service to the TokenSpi interface so that callers can use it like a
 * local token. Either initializeLib form stores the service URL, the user credentials, the
 * transaction id, an OTP or verified-session value and a suspend flag, then calls initialize(),
 * which builds the REST proxy and loads the user's certificates into cert_resp. getCert,
 * listObjects, exist and getPrivateKey read that cached list. doSign sends the hash taken from a
 * DigestInfo to the service. closeSession clears the list and the transaction id, so reuse needs
 * another initializeLib. Most key-management and storage operations throw CapiException with code
 * 1004.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;
import zalmeno.oss.bean.ClientCredentials;
import zalmeno.oss.bean.FeaCertificate;
import zalmeno.oss.bean.InputParams;
import zalmeno.oss.bean.ListFeaCertificateRequest;
import zalmeno.oss.bean.ListFeaCertificateResponse;
import zalmeno.oss.bean.SignDocRequest;
import zalmeno.oss.bean.SignDocResult;
import zalmeno.oss.client.OSSFERestProxy;
import zalmeno.oss.enumerators.ParamsEnum;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.SessionCredentials;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * Implementation of Token Interface for FEA Signature
 *
*/

public class FeaSignatureToken extends TokenSpi {

    
    /**
     * Static, so the two-argument constructor's non-null logger replaces it for every instance,
     * including ones already built.
     */
    private static Logger     logger             = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME); 
    public static final String TOKEN_RS          = "RemoteSignatureToken";
    /**
     * The PIN bounds are only reported through getMaxPINLen and getMinPINLen, because every
     * PIN-based session method here throws.
     */
    private static final int MAX_PIN_LENGHT     = 100;             
    private static final int MIN_PIN_LENGHT     = 0;               
    /**
     * The key-length bounds are only reported by getMaxRSAKeyLength and getMinRSAKeyLength, since
     * both genKeyPair overloads throw.
     */
    private static final int MAX_RSA_KEY_LENGTH = 2048;
    private static final int MIN_RSA_KEY_LENGTH = 768;
    /**
     * Returned by getSerialNumber, so every instance reports the same serial.
     */
    private static final String SERIAL_NUMBER    = "0";

    /**
     * Set by openPublicSession and cleared by closeSession, with no network call in either.
     */
    private boolean      public_session_open = false;
    private String       app1_url = "";
    private String       app2_url = "";
    /**
     * Endpoint used for both listCerts and signDoc. initializeLib checks its syntax, but
     * setSelected_url replaces it with no check.
     */
    private String       selected_url = "";

    private String       user;
    private String       password;
    /**
     * In doSign a non-empty otp wins; otherwise verifiedsession is sent instead.
     */
    private String       otp;
    private String       verifiedsession;
    private String       alias;
    
	/**
	 * Shared by all instances and read only when initialize creates a UrlClient, so a
	 * setDefaultNetworkConfig call affects later initializations but not clients already built.
	 */
	private static NetworkConfig netConf = new NetworkConfig();
    private UrlClient net_client = null;
    /**
     * Null until initialize runs, and doSign calls it directly, so initializeLib must come first.
     */
    private OSSFERestProxy client = null;
    /**
     * Null means no list is loaded or the session was closed. listObjects and exist then throw
     * 10013, while getCert and getPrivateKey return null.
     */
    private FeaCertificate[] cert_resp = null;
    /**
     * Sent with both the listing and the signing request. A non-empty value is what isSessionOpen
     * reports as open.
     */
    private String transactionId = null;
    private boolean suspendAfterSign = false;
    
    /**
     * Null when the no-argument constructor is used. It is handed unchanged to the proxy in
     * initialize.
     */
    private URLCredentials cred = null;
    
    /** Creates a new instance of FeaSignatureToken */
    public FeaSignatureToken() {
    }
    
    
    /**
     * A null log keeps the current static logger instead of clearing it.
     */
    public FeaSignatureToken(Logger log, URLCredentials creds) {
    	if (log != null)
    		logger = log;
    	this.cred = creds;
    }
    
    /**
     * Returns the argument at the given index, or null if it is missing.
     */
    private String argsResolver(String[] args, int index) {
        // Bounds-checks the index instead of letting the array access throw. For example, with a
        // 6-element array and index 7, 6 < 8 gives null.
        if (args.length < index+1) return null;
        if (args[index] == null) return null;
        return args[index];
    }
    

    /**
     * Creates the service client and loads the list of certificates.
     */
    private void initialize() throws CapiException {

        // Both initializeLib forms reject an empty password before this runs, so the password
        // branch below is taken on every normal path.
        ClientCredentials identity = new ClientCredentials();
        identity.setClientuser(user);
        if (password != null && !password.equals(""))
            identity.setClientpwd(password);

        // A new UrlClient is built on each initialize, using whatever static netConf is current at
        // that moment.
        net_client = new UrlClient(netConf, logger);
        client = new OSSFERestProxy(logger, net_client, cred,  ArubaTrustStore.getTSRS(), true);

        // calling fea api
        
        try {
            // load list of certificates
            ListFeaCertificateRequest certsReq = new ListFeaCertificateRequest();
            // The transaction id is sent with the listing request as well as with each sign
            // request.
            certsReq.setCredentials(identity);
            certsReq.setTransactionid(transactionId);
            
            ListFeaCertificateResponse certsResp = client.listCerts(selected_url, certsReq);
            // check on certResponse
            if (certsResp == null || certsResp.getCode() == null) {
                logger.error("Empty Response");
                // A null response or null code is treated as a network failure. cert_resp is not
                // touched on this path, so a list from an earlier initialization stays cached.
                throw new CapiException("Network Error", -2147483136);
            } else {
                // Only a null code is rejected, so any non-null code is accepted and its
                // certificates are stored as returned.
                cert_resp = certsResp.getFeaCerts();
            }

        } catch (IOException ex) {
        	// An IOException aborts initialisation with a network error. The list is left empty
        	// rather than null.
        	cert_resp = new FeaCertificate[0];
            // Logged through java.util.logging rather than the class logger, so this entry goes to
            // a different log.
            java.util.logging.Logger.getLogger(FeaSignatureToken.class.getName()).log(Level.SEVERE, null, ex);
            // Same code as the empty-response case, so callers can only tell the two apart by the
            // message.
            throw new CapiException("Network Error", -2147483136);
        }
    }
    

    /**
     * initializeLib
     * 
     * @param args
     * @see it.sellatec.ellips.capi.core.TokenSpi#initializeLib(java.lang.String[])
     */
    public void initializeLib(String[] args) throws CapiException {
    	
    	//Sono mancanti alcuni parametri ...
        if (args == null || args.length < 5 || args[0] == null || args[1] == null || args[3] == null || args[4] == null ||
        		!(argsResolver(args,5) != null || (argsResolver(args,7) != null && argsResolver(args,8) != null && argsResolver(args,9) != null)))
            throw new CapiException("Wrong args", 1001);
        
        // load url from... 
        try {
            // The guard above needs at least 5 elements, with elements 0, 1, 3 and 4 non-null,
            // plus either element 5 or all of elements 7, 8 and 9. Elements 7 to 9 are only
            // checked, never read. Layout: 0 URL, 1 user, 2 password, 3 transaction id, 4 OTP, 5
            // verified session, 6 suspend flag. For example, a 5-element array fails with 1001
            // because elements 5 and 7 both resolve to null.
            selected_url = argsResolver(args,0);
            if (Util.isNullOrEmpty(selected_url))
                throw new CapiException("Empty URL: \"" + args[0] + "\"", 1002);
            // check url
            new URL(selected_url);
            // The URL object is built only to check syntax and then dropped. selected_url is
            // assigned before the check, so a rejected URL stays stored in the field.
            logger.debug ("Selected url: " + selected_url);
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \"" + args[0] + "\"", 1002);
        }
        
        // load username
        user = argsResolver(args,1);
        // The URL is already stored when this check fails, so a failed call leaves the earlier
        // fields partly updated.
        if (Util.isNullOrEmpty(user))
            throw new CapiException("Wrong Username", 1002);

        password = argsResolver(args,2);
        // The guard does not check element 2, so a null password passes it and is rejected only
        // here.
        if (Util.isNullOrEmpty(password)) 
            throw new CapiException("Wrong Password", 1002);

        transactionId = argsResolver(args,3);
        // The guard requires element 4 to be non-null, but it may be empty. In that case doSign
        // falls back to the verified session value.
        otp = argsResolver(args,4);
        verifiedsession = argsResolver(args,5);
        // Only a case-insensitive "true" enables suspension; a missing element or any other text
        // gives false.
        suspendAfterSign = argsResolver(args,6) != null? argsResolver(args,6).equalsIgnoreCase("true") : false;

        //initialize Client and load list of certificates
        initialize();
        
    }
    
    
    /**
     * initializeLib
     *
     * @param args
     * @see it.sellatec.ellips.capi.core.TokenSpi#initializeLib(java.lang.String[])
     */
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        logger.debug("initializeLib() with tokenSoftSia parameter");
        // The tokenSoftSia flag does not change behaviour; the arguments are passed on unchanged.
        initializeLib(args);
    }

    /**
     * initialize the login tokenparameter instance
     * @param tokenParameters initialization parameters
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    public void initializeLib(TokenParameters tokenParameters) throws CapiException {

        // A null argument also fails here, because instanceof is false for null.
        if(!(tokenParameters instanceof FeaInitializeParameters))
            throw new CapiException("Wrong args", 1001);

        // load url from...
        try {
            // Unlike the array form, this path does not require a transaction id, OTP or verified
            // session, so any of them may be null.
            selected_url = ((FeaInitializeParameters) tokenParameters).getServiceUrl();
            if (Util.isNullOrEmpty(selected_url))
                throw new CapiException("Empty URL: \"" + ((FeaInitializeParameters) tokenParameters).getServiceUrl() + "\"", 1002);
            // check url
            new URL(selected_url);
            logger.debug ("Selected url: " + selected_url);
        } catch (MalformedURLException e) {
            throw new CapiException("Not valid URL: \"" + ((FeaInitializeParameters) tokenParameters).getServiceUrl() + "\"", 1002);
        }

        // load username
        user = ((FeaInitializeParameters) tokenParameters).getUsername();
        if (Util.isNullOrEmpty(user))
            throw new CapiException("Wrong Username", 1002);

        password = ((FeaInitializeParameters) tokenParameters).getPassword();
        if (Util.isNullOrEmpty(password))
            throw new CapiException("Wrong Password", 1002);

        // A null or empty transaction id here makes isSessionOpen return false even after
        // initialization succeeds.
        transactionId = ((FeaInitializeParameters) tokenParameters).getTransactionId();
        otp = ((FeaInitializeParameters) tokenParameters).getOtp();
        verifiedsession = ((FeaInitializeParameters) tokenParameters).getVerifiedSession();
        suspendAfterSign = ((FeaInitializeParameters) tokenParameters).isSuspendAfterSign();

        //initialize Client and load list of certificates
        initialize();

    }

    /**
     * finalize
     * 
     * @see it.sellatec.ellips.capi.core.TokenSpi#finalizeLib()
     * 
     */
    public void finalizeLib() {
        try {
            // Any CapiException from closing is only logged at debug level, so finalizeLib never
            // throws.
            closeSession();
        } catch (CapiException e) {
            logger.debug("Error closing session: " + e.getMessage());
        }
    }


    /**
     * getLibInfo
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getLibInfo()
     */
    public String[] getLibInfo() {
        final String tokenType = "FEA Signature";
        final String libraryName = "";
        final String libraryDescription = "Ellips FEA Signature Token";
        final String libraryVersion = "1.0";
        final String libraryManufacturer = "Example Vendor";
        final String slotDescription = "";
        final String slotManufacturer = "Example Vendor";
        final String tokenModel = "";
        final String tokenManufacturer = "Example Vendor";

        // The nine values always come in this fixed order: type, library name, description,
        // version, library manufacturer, slot description, slot manufacturer, model and token
        // manufacturer.
        final String[] retval = {tokenType, libraryName,
                libraryDescription, libraryVersion,
                libraryManufacturer, slotDescription,
                slotManufacturer,    tokenModel,
                tokenManufacturer};
        return retval;
    }


    /**
     * getLibName
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getLibName()
     */
    public String getLibName() {
        return null;
    }


    /**
     * isTokenInserted
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#isTokenInserted()
     */
    public boolean isTokenInserted() throws CapiException {
        //there is always a token inserted
        return true;
    }


    /**
     * getLabel
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getLabel()
     */
    public String getLabel() throws CapiException {
        // Code 1004 marks every unsupported operation in this class; only the message changes.
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }


    /**
     * getSerialNumber
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getSerialNumber()
     */
    public String getSerialNumber() throws CapiException {
        return SERIAL_NUMBER;
    }

    /**
     * getFreeSpace
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getFreeSpace()
     */
    public int getFreeSpace() throws CapiException {
        // Returns -1 rather than a size.
        return -1;
    }

    /**
     * changePIN
     *
     * @param oldPin
     * @param newPin
     * @see it.sellatec.ellips.capi.core.TokenSpi#changePIN(java.lang.String,
     * java.lang.String)
     */
    public void changePIN(String oldPin, String newPin) throws CapiException {
        throw new CapiException("Remote Signature doesn't support PIN changing", 1004);
    }


    /**
     * changePUK
     *
     * @param oldPuk
     * @param newPuk
     * @see it.sellatec.ellips.capi.core.TokenSpi#changePUK(java.lang.String,
     * java.lang.String)
     */
    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        throw new CapiException("Remote Signature doesn't support PUK changing", 1004);
    }


    /**
     * getMaxRSAKeyLength
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getMaxRSAKeyLength()
     */
    public int getMaxRSAKeyLength() throws CapiException {
        return MAX_RSA_KEY_LENGTH;
    }


    /**
     * getMinRSAKeyLength
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getMinRSAKeyLength()
     */
    public int getMinRSAKeyLength() throws CapiException {
        return MIN_RSA_KEY_LENGTH;
    }


    /**
     * unblockPIN
     *
     * @param PUK
     * @param newPin
     * @see it.sellatec.ellips.capi.core.TokenSpi#unblockPIN(java.lang.String,
     * java.lang.String)
     */
    public void unblockPIN(String PUK, String newPin) throws CapiException {
        throw new CapiException("Remote Signature doesn't support unblocking", 1004);
    }


    /**
     * getMaxPINLen
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getMaxPINLen()
     */
    public int getMaxPINLen() throws CapiException {
        return MAX_PIN_LENGHT;
    }


    /**
     * getMinPINLen
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getMinPINLen()
     */
    public int getMinPINLen() throws CapiException {
        return MIN_PIN_LENGHT;
    }


    /**
     * canImport
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#canImport()
     */
    public boolean canImport() {
        // Import and export are refused here, and the matching impCred and expCred both throw
        // 1004.
        return false;
    }


    /**
     * canExport
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#canExport()
     */
    public boolean canExport(String alias) {
        return false;
    }


    /**
     * Returns how the token can be unblocked.
     *
     * @return
     */
    public int canUnblock() {
        return 0;
    }


    /**
     * genKeyPair
     *
     * @param alias
     * @param type
     * @param bits
     * @param mode
     * @see it.sellatec.ellips.capi.core.TokenSpi#genKeyPair(java.lang.String,
     * int, int, int)
     */
    public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException {
        // Key pairs cannot be created; both genKeyPair overloads throw 1004.
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
    }


    /**
     * genKeyPair
     *
     * @param alias
     * @param algo
     * @param type
     * @param bits
     * @param mode
     * @see it.sellatec.ellips.capi.core.TokenSpi#genKeyPair(java.lang.String,
     * zalmeno.enroll.constants.KeyAlgo, int, int, int)
     */
    public void genKeyPair(String alias, KeyAlgo algo, int type, int bits, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
    }


    /**
     * impCred
     *
     * @param alias
     * @param sk
     * @param type
     * @param mode
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#impCred(java.lang.String,
     * java.security.PrivateKey, int, int)
     */
    public String impCred(String alias, PrivateKey sk, int type, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support importing credentials", 1004);
    }


    /**
     * expCred
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#expCred(java.lang.String)
     */
    public PrivateKey expCred(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support exporting a PrivateKey", 1004);
    }


    /**
     * openSession
     *
     * @param asSO
     * @param pin
     * @see it.sellatec.ellips.capi.core.TokenSpi#openSession(boolean,
     * java.lang.String)
     */
    public void openSession(boolean asSO, String pin) throws CapiException {
        // PIN sessions are refused. Session state comes from the transaction id given to
        // initializeLib instead.
        throw new CapiException("openSession not supported", 1004);
    }


    @Override
    public SessionCredentials openSessionWithExtendedAuth(boolean asSO, String pin, ExtendedCredentials extendedCredentials) throws CapiException {
        // Returns null and records no state, in line with requiredExtendedAuth returning false.
        return null;
    }

    /**
     * openSession
     *
     * @param asSO
     * @param pin
     * @param slot
     * @see it.sellatec.ellips.capi.core.TokenSpi#openSession(boolean,
     * java.lang.String, int)
     */
    public void openSession(boolean asSO, String pin, int slot) throws CapiException {
        throw new CapiException("openSession not supported with slot information", 1004);
    }


    /**
     * openSessionAuthPath
     *
     * @param asSO
     * @see it.sellatec.ellips.capi.core.TokenSpi#openSessionAuthPath(boolean)
     */
    public void openSessionAuthPath(boolean asSO) throws CapiException {
        throw new CapiException("authentication path not supported", 1004);
    }


    /**
     * openPublicSession
     *
     * @see it.sellatec.ellips.capi.core.TokenSpi#openPublicSession()
     */
    public void openPublicSession() throws CapiException {
        // Only sets the flag; no service call is made and the certificate list is not reloaded.
        public_session_open = true;
    }


    /**
     * closeSession
     *
     * @see it.sellatec.ellips.capi.core.TokenSpi#closeSession()
     */
    public void closeSession() throws CapiException {
        // Credentials, URL and proxy are kept, but clearing cert_resp makes listObjects and exist
        // throw 10013 and getCert return null. A later doSign would send a null transaction id.
        // Calling initializeLib again restores both values.
        logger.debug("Closing session");

        //reset certificate list
        cert_resp = null;
        transactionId = null;
        //reset public session
        public_session_open = false;
    }


    /**
     * isSessionOpen
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#isSessionOpen()
     */
    public boolean isSessionOpen() throws CapiException {
        // Reports only whether a transaction id is held, not whether certificates were loaded.
        return !Util.isNullOrEmpty(transactionId);
    }


    /**
     * resetToken
     *
     * @param puk
     * @see it.sellatec.ellips.capi.core.TokenSpi#resetToken(java.lang.String)
     */
    public void resetToken(String puk) throws CapiException {
    }


    /**
     * getPrivateKey
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getPrivateKey(java.lang.String)
     */
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        // returns a key handle that delegates signing to this token
        if (cert_resp != null && cert_resp.length > 0) {
            // The alias is not checked against the list. Any alias gets a handle as long as at
            // least one certificate is loaded.
            Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);
            ret.setCryptoDev(this);
            return ret;
        }
        // Null when the list is empty or was never loaded or has been cleared.
        return null;
    }


    /**
     * setCert
     *
     * @param alias
     * @param cert
     * @param mode
     * @param ckapriv
     * @see it.sellatec.ellips.capi.core.TokenSpi#setCert(java.lang.String,
     * byte[], int, boolean)
     */
    public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException {
        throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
    }

    /**
     * setCert
     *
     * @param alias
     * @param cert
     * @param mode
     * @param id
     * @param ckapriv
     * @see it.sellatec.ellips.capi.core.TokenSpi#setCert(java.lang.String,
     * it.sellatec.ellips.capi.core.Certificate, int, byte[], boolean)
     */
    public void setCert(String alias, Certificate cert, int mode, byte[] id, boolean ckapriv) throws CapiException {
    }


    /**
     * Throws 1004, while the setCert overload that takes a Certificate silently does nothing.
     */
    @Override
    public String installCertificate(Certificate certificate) throws CapiException {
        throw new CapiException("Remote Signature doesn't support install certificates into the token", 1004);
    }


    /**
     * getCert
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getCert(java.lang.String)
     */
    public String getCert(String alias) throws CapiException {

        // A null alias or a missing or empty list gives null rather than an exception.
        if (alias == null || cert_resp == null || cert_resp.length == 0)
            return null;

        String ret = null;
        for (FeaCertificate feaCertificate : cert_resp) {
            // The match is exact and case-sensitive, and the first match wins, so a duplicate
            // alias later in the list is never returned.
            if (feaCertificate.getAlias().equals(alias)) {
                // Returns the certificate bytes as Base64 text, with no PEM header or footer.
                ret = new String(Base64.encode(feaCertificate.getCertificate()));
                break;
            }
        }

        // Null when no certificate carries the alias.
        return ret;
    }


    /**
     * doSign
     *
     * @param digest
     * @param alias
     * @param mode
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#doSign(byte[], java.lang.String,
     * int)
     */
    public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException {
        try {

            logger.debug("mode:"+ mode);
            // The digest parameter holds an encoded DigestInfo (algorithm identifier plus hash),
            // not a bare hash.
            logger.debug("DigestInfo:"+new String(Base64.encode(digest)));
            logger.debug("alias:"+alias);

            ASN1Sequence     seq = ASN1Sequence.getInstance(digest);
            // Only the inner hash is sent to the service. For example, a 51-byte SHA-256
            // DigestInfo yields the 32-byte hash, and the algorithm identifier is dropped.
            DigestInfo dinfo = new DigestInfo(seq);
            logger.debug("digest:"+new String(Base64.encode(dinfo.getDigest())));

            SignDocRequest req = new SignDocRequest();

            // The credentials are rebuilt on every call from the stored user and password.
            ClientCredentials identity = new ClientCredentials();
            identity.setClientuser(user);
            identity.setClientpwd(password);
            req.setCredentials(identity);

            req.setTransactionid(transactionId);
            req.setSuspendAfterSign(suspendAfterSign);

            // authenticate with the OTP if present, otherwise with the verified session
            InputParams otpParam = new InputParams();
            // With neither value set, as the TokenParameters path allows, the VERIFIEDSESSION
            // parameter is sent with a null value.
            if (otp != null && !"".equals(otp)) {
                otpParam.setName(ParamsEnum.OTP);
                otpParam.setValue(otp);
            }else{
                otpParam.setName(ParamsEnum.VERIFIEDSESSION);
                otpParam.setValue(verifiedsession);
            }
            // Exactly one authentication parameter is sent per request.
            InputParams[] params = {otpParam};
            req.setParams(params);

            req.setDocumenthash(dinfo.getDigest());
            // A network failure surfaces as an IOException and is turned into the network-error
            // code below.
            SignDocResult resp = client.signDoc(selected_url, req);
            logger.debug("return_code"+ resp.getCode());
            // Only "0000" returns the signature. "0003" and "1030" throw their own errors. Any
            // other code falls through to an unknown error, and an IOException is a network error.
            if (resp.getCode().equals("0000")) {
                    // The signed hash is returned exactly as the service sent it.
                    return (resp.getSignedhash());
            } else if (resp.getCode().equals("0003")) {//Invalid OTP
                // Invalid-OTP failures get their own code, 2014, so callers can prompt for a new
                // OTP.
                throw new CapiException("Invalid OTP", 2014);
            } else if (resp.getCode().equals("1030")) {//Max Signed Reached
                // The limit case reuses 10040, the same code listObjects uses for internal errors.
                throw new CapiException("Max Signed Reached", 10040);
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(),ex);
            throw new CapiException("Network Error", -2147483136);
        }
        // An unknown return code ends here with the same numeric code as a network error; only the
        // message tells them apart.
        throw new CapiException("Unknown error", -2147483136);
    }


    /**
     * doDecrypt
     *
     * @param digest
     * @param alias
     * @param mode
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#doDecrypt(byte[],
     * java.lang.String, int)
     */
    public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
    }


    /**
     * getKeyUsage
     *
     * @param alias
     * @param testCert
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getKeyUsage(java.lang.String,
     * boolean)
     */
    public int getKeyUsage(String alias, boolean testCert) throws CapiException {
        // Key usage and length cannot be read because the service only returns certificates and
        // aliases.
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }


    /**
     * getKeyLength
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getKeyLength(java.lang.String)
     */
    public int getKeyLength(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }


    /**
     * instCert
     *
     * @param alias
     * @param cert
     * @param forceNonRep
     * @param overwrite
     * @see it.sellatec.ellips.capi.core.TokenSpi#instCert(java.lang.String,
     * it.sellatec.ellips.capi.core.Certificate, boolean, boolean)
     */
    public void instCert(String alias, Certificate cert, boolean forceNonRep, boolean overwrite) throws CapiException {
        throw new CapiException("Remote Signature doesn't support installing certificates", 1004);
    }


    /**
     * generateID
     *
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#generateID()
     */
    public String generateID(String[] param) {
        // Joins elements 2 and 3 with "@". A missing element becomes the text "null", so
        // {"a","b","c"} gives "c@null".
        return argsResolver(param, 2)+"@"+argsResolver(param, 3);
    }

    @Override
    public boolean requiredExtendedAuth() {
        // No extended authentication, consistent with openSessionWithExtendedAuth returning null.
        return false;
    }

    /**
     * getPublicKey
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getPublicKey(java.lang.String)
     */
    public PublicKey getPublicKey(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving public keys", 1004);
    }


    /**
     * setCkaId
     *
     * @param label
     * @param newLabel
     * @param newId
     * @see it.sellatec.ellips.capi.core.TokenSpi#setCkaId(java.lang.String,
     * java.lang.String, byte[])
     */
    public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {
    }


    /**
     * exist
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#exist(java.lang.String)
     */
    public boolean exist(String alias) throws CapiException {
        // Filter 2 matches the type that getObjectType gives every alias, so all loaded aliases
        // are compared. With no list loaded this throws 10013 rather than returning false.
        for (String id : listObjects(null, (byte) 2)) {
            if (alias.equals(id)) return true;
        }
        return false;
    }

    /**
     * listObjects
     *
     * @param expr
     * @param filter
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#listObjects(java.lang.String,
     * byte)
     */
    public String[] listObjects(String expr, byte filter) throws CapiException {
        // Unlike getCert, which returns null, a missing list is an error here.
        if (cert_resp == null) throw new CapiException("Session not opened", 10013);
        try {
            // The array is sized for the whole list, filled from the front with matches only, then
            // trimmed to the match count.
            String[] aliases = new String[cert_resp.length], ret = null;
            // An empty loaded list gives an empty array, not an error.
            if (cert_resp.length == 0) return aliases;
            int i = 0;
            for (FeaCertificate feaCertificate : cert_resp) {
                String alias = feaCertificate.getAlias();
                // getObjectType always gives 2, so any filter with bit 2 set keeps every alias and
                // filter 1 keeps none (2 & 1 = 0). expr is a substring match, and null matches
                // every alias.
                if ((getObjectType(alias) & filter) != 0 && (expr == null || alias.indexOf(expr) >= 0)) {
                    aliases[i++] = alias;
                }
            }

            // A list with no matches returns an empty array rather than the oversized one.
            if (i == 0) {
                return new String[0];
            }

            ret = new String[i];
            // Copies only the first i slots, which hold the matches.
            for (int j = 0; j < i; j++) ret[j] = aliases[j];
            return ret;
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            // Any exception, including a runtime one such as a null alias reaching indexOf, is
            // logged at debug level and rethrown as 10040.
            throw new CapiException("Internal error", 10040);
        }
    }


    /**
     * deleteObject
     *
     * @param alias
     * @see it.sellatec.ellips.capi.core.TokenSpi#deleteObject(java.lang.String)
     */
    public void deleteObject(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }


    /**
     * getObjectType
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getObjectType(java.lang.String)
     */
    public byte getObjectType(String alias) throws CapiException {
        // Every alias is reported as type 2, which is what exist and listObjects filter on.
        return 2;
    }


    /**
     * getObjectID
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getObjectID(java.lang.String)
     */
    public String getObjectID(String alias) throws CapiException {
        // The object id is the alias itself, so ids and aliases are interchangeable here.
        return alias;
    }


    /**
     * getObjectSize
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getObjectSize(java.lang.String)
     */
    public int getObjectSize(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }


    /**
     * getData
     *
     * @param alias
     * @return
     * @see it.sellatec.ellips.capi.core.TokenSpi#getData(java.lang.String)
     */
    public byte[] getData(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support exporting certificates", 1004);
    }


    /**
     * setData
     *
     * @param alias
     * @param data
     * @param type
     * @see it.sellatec.ellips.capi.core.TokenSpi#setData(java.lang.String,
     * byte[], int)
     */
    public void setData(String alias, byte[] data, int type) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing genric data", 1004);
    }


    /**
     * renameObject
     *
     * @param object_id
     * @param object_alias
     * @param object_type
     * @see it.sellatec.ellips.capi.core.TokenSpi#renameObject(java.lang.String,
     * java.lang.String, int)
     */
    public void renameObject(String object_id, String object_alias, int object_type) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    /**
     * Returns null without raising an error, unlike the other certReq overloads, which throw
     * UnsupportedOperationException.
     */
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, Provider provider) throws CapiException {
        return null;
    }

    /**
     * Returns an empty array rather than throwing, so callers get no request bytes.
     */
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int bits, String cka_id, GeneralNames[] altnames, String sigAlg) throws CapiException {
        return new byte[0];
    }

    /**
     * Static: it changes the configuration for later initialize calls on every instance, but not
     * for clients already built.
     */
    public static void setDefaultNetworkConfig(NetworkConfig conf) {
        netConf = conf;
    }
    
    
	public String getSelected_url() {
		return selected_url;
	}


	/**
	 * Bypasses the URL check in initializeLib. The next listCerts or signDoc call uses the new
	 * value.
	 */
	public void setSelected_url(String selected_url) {
		this.selected_url = selected_url;
	}

    public String certReq(String alias, X500Name subject) throws CapiException {
        // Throws UnsupportedOperationException, which is unchecked, rather than a CapiException
        // like the other unsupported methods.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key, PrivateKey signingKey) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
