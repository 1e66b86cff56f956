/*
 * Adapts a remote HSM service, reached over HTTP through HsmLigthwareClient, to the TokenSpi token
 * interface. initializeLib(TokenParameters) must run first, either directly or through the
 * parameter constructor: it picks one of one or two URLs, validates the identity's user id and
 * password, and caches the account's certificates as Base64 strings keyed by certificate id.
 * openSession then opens a remote session with a PIN and keeps the session id and PIN in fields;
 * doDecrypt sends data with both to the same URL, and closeSession only clears them locally.
 * getCert, getPrivateKey, listObjects and exist read only the certificate cache, while many other
 * token operations throw CapiException 1004 or UnsupportedOperationException.
 */
package it.sellatec.ellips.capi.rs;

import zalmeno.capi.hsmservice.HsmLigthwareClient;
import zalmeno.capi.hsmservice.beans.HsmCertificate;
import zalmeno.capi.hsmservice.beans.HsmDecrypt;
import zalmeno.capi.hsmservice.beans.HsmDecryptReturn;
import zalmeno.capi.hsmservice.beans.HsmOpenSession;
import zalmeno.capi.hsmservice.beans.HsmOpenSessionReturn;
import zalmeno.capi.hsmservice.beans.HsmTokenCert;
import zalmeno.capi.hsmservice.beans.HsmUtilsReturn;
import zalmeno.capi.hsmservice.beans.HsmValidateCredentials;
import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class HsmBeToken extends TokenSpi {
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Token type name that RemoteSignatureTokenManagerImpl.initToken compares against to create an
     * instance of this class.
     */
    public final static String TOKEN_RS = "HsmBeToken";
	
	/**
	 * Reported through getMaxPINLen and getMinPINLen; nothing in this class checks a PIN against
	 * these limits.
	 */
	private static final int MAX_PIN_LENGHT = 100;
	private static final int MIN_PIN_LENGHT = 0;
	private static final int MAX_RSA_KEY_LENGTH = 2048;
	private static final int MIN_RSA_KEY_LENGTH = 768;
        /**
         * Returned by getSerialNumber for every instance, whatever account is logged on.
         */
        private static final String SERIAL_NUMBER="0";
        /**
         * Set by openPublicSession and cleared by closeSession; it makes isSessionOpen report true
         * without any remote session, but it does not let doDecrypt run.
         */
        private boolean public_session_open = false;
        
        /**
         * Set by initializeLib, sent with openSession and doDecrypt requests, and returned by
         * generateID.
         */
        private String userid;
        /**
         * Stays null until initializeLib(TokenParameters) succeeds as far as creating the client,
         * so openSession on a token built with the no-argument constructor fails with a
         * NullPointerException.
         */
        private HsmLigthwareClient client = null;
        /**
         * URL chosen in initializeLib, possibly switched to the alternate after a "0001" retry;
         * every later request goes to this one URL.
         */
        private String selectedUrl;
        /**
         * A non-null value means a remote session is open; openSession skips the remote call while
         * it is set, and doDecrypt refuses to run while it is null.
         */
        private String sessionid;
        /**
         * PIN from the successful openSession, resent with every decrypt request and cleared by
         * closeSession.
         */
        private String sessionPassword;
        /**
         * Certificate id to Base64 text of the certificate bytes from the service; filled only in
         * initializeLib and never cleared, so it survives closeSession and finalizeLib.
         */
        private HashMap <String,String> lstCert = new HashMap<String, String>();

	/**
	 * Leaves the token uninitialized; initializeLib(TokenParameters) must be called before any
	 * session or decrypt call.
	 */
	public HsmBeToken() {}

        /**
         * Runs the full initialization, including the credential check and certificate download
         * over the network, so logon and argument errors surface from the constructor.
         */
        public HsmBeToken(RemoteHsmInitializeParameters param) throws CapiException {
            initializeLib(param);
        }
        
        
	@Override
	public void initializeLib(String[] args) throws CapiException {
		// Not supported
            throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
		// Not supported
            throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Accepts only RemoteHsmInitializeParameters; any other parameter type throws
	 * UnsupportedOperationException before any field is touched.
	 */
	@Override
	public void initializeLib(TokenParameters param) throws CapiException {
            String alternateUrl = null;
            
            if(param instanceof RemoteHsmInitializeParameters ){
                RemoteHsmInitializeParameters par = (RemoteHsmInitializeParameters) param;
                
                if(par==null){
                    throw  new CapiException("Wrong args", 1001); 
                }
                
                // Identity, user id, password and url1 are all required and each missing value
                // gives CapiException 1001, while url2 is optional.
                if(par.getIdentity()==null){
                    throw  new CapiException("Wrong args", 1001); 
                }
                
                if(par.getIdentity().getUserid()==null){
                    throw  new CapiException("Wrong args usern", 1001); 
                }
                
                if(par.getIdentity().getPassword()==null){
                    throw  new CapiException("Wrong args", 1001); 
                }
                
                if(par.getUrl1()==null){
                    throw  new CapiException("Wrong args", 1001); 
                }
                
                // pick one of the two urls at random; the other one is kept for a retry
                if(par.getUrl2()!=null){
                    // Parity of the clock decides the order: at an even millisecond count such as
                    // 1000 url1 is tried first with url2 as fallback, and at 1001 the order is
                    // reversed.
                    if(System.currentTimeMillis() % 2 == 0){
                        selectedUrl = par.getUrl1();
                        alternateUrl = par.getUrl2();
                    } else {
                        selectedUrl = par.getUrl2();
                        alternateUrl = par.getUrl1();
                    }
                } else {
                    // With no url2, alternateUrl stays null, so the "0001" retry below cannot
                    // happen.
                    selectedUrl = par.getUrl1();
                }
                
                // Stored before any network call, so the field stays set even when the logon below
                // fails.
                userid   = par.getIdentity().getUserid();
                
                UrlClient urlClient = new UrlClient(par.getNetworkConfig(), logger);
                urlClient.setSSLHallHostVerified(false);
                urlClient.setSSLTrustAllRoot(false);
                
                client = new HsmLigthwareClient(urlClient, logger);

                
                // Logon uses the identity's password; the PIN given later to openSession is a
                // separate value.
                HsmValidateCredentials req = new HsmValidateCredentials();
                req.setUserid(par.getIdentity().getUserid());
                req.setPassword(par.getIdentity().getPassword());

                HsmUtilsReturn ret = client.validateCredentials(null, selectedUrl, req);
                
                //retry in automatic mode
                if(ret!=null && ret.getCode()!=null && ret.getCode().equals("0001") && alternateUrl!=null ){
                    // At most one retry; selectedUrl moves to the alternate whatever the second
                    // answer is, and a failed second answer still ends in the exception below.
                    ret = client.validateCredentials(null, alternateUrl, req);
                    selectedUrl = alternateUrl;
                }
                
                
                // Only code "0000" counts as success; a null answer, a null code or any other
                // code, including a second "0001", throws 2016 before the certificate cache is
                // touched.
                if(!(ret!=null && ret.getCode()!=null && ret.getCode().equals("0000"))){
                    throw new CapiException("Hsm Failed To Logon", 2016);
                }
                
                //recupero lista certificati
                HsmTokenCert tokenCertRequest = new HsmTokenCert();
                tokenCertRequest.setUserid(par.getIdentity().getUserid());
                tokenCertRequest.setPassword(par.getIdentity().getPassword());
                
                // Fetched from the URL that accepted the logon; a null array leaves the cache as
                // it was.
                HsmCertificate[] arrCert = client.tokenCert(null, selectedUrl, tokenCertRequest);

                if(arrCert!=null){
                    for(HsmCertificate cert: arrCert){
                        // A repeated certificate id overwrites the earlier entry, and a second
                        // initializeLib adds to the existing entries without removing any.
                        lstCert.put(cert.getId(), new String(Base64.encode(cert.getCertificate())));
                    }
                }
            
            } else {
                throw new UnsupportedOperationException("Not supported yet.");
            }

	}

	@Override
	public void finalizeLib() {
		// Not supported
            
	}

	@Override
	public String[] getLibInfo() {
		// Fixed descriptive values; library name, slot description and token model are empty
		// strings.
		final String 
        tokenType                   = "Hsm Be Service Token",
        libraryName                 = "",
        libraryDescription          = "Ellips Hsm Be Service Token",
        libraryVersion              = "1.0",
        libraryManufacturer         = "RalvaNex S.p.A.",
        
        slotDescription             = "",
        slotManufacturer            = "RalvaNex S.p.A.",

        tokenModel                  = "",
        tokenManufacturer           = "RalvaNex S.p.A.";
		return new String[] {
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
		// Reports true without contacting the service.
		return true;
	}

	@Override
	public String getLabel() throws CapiException {
            throw new CapiException("Ellips Hsm Be Service Token doesn't support retrieving key's information", 1004);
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
		throw new CapiException("Ellips Hsm Be Service Token doesn't support PIN changing", 1004);
	}

	@Override
	public void changePUK(String oldPuk, String newPuk) throws CapiException {
            throw new CapiException("Ellips Hsm Be Service Token doesn't support PUK changing", 1004);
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
            throw new CapiException("Ellips Hsm Be Service Token doesn't support unblocking", 1004);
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
	public void openSession(boolean asSO, String pin) throws CapiException {
            
            if(sessionid==null){
                HsmOpenSession req = new HsmOpenSession();
                req.setUserid(userid);
                req.setPassword(pin);
                
                HsmOpenSessionReturn ret = client.openSession(null, selectedUrl, req);
                if(ret!=null && ret.getCode()!=null && ret.getCode().equals("0000") ){
                    //ok
                    sessionid = ret.getSessionid();
                    sessionPassword = pin;
                    
                } else {
                    //Call to openSession failed.
                    logger.error("cannot open session: "+  (!(ret!=null && ret.getCode()!=null && ret.getCode().equals("0000"))) );
                    logger.error("return code : "+(ret!=null ? ret.getCode() : null));
                    throw new CapiException("Invalid Pin", 2016);
                }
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
            // Sets only the local flag and opens no remote session, so doDecrypt still throws
            // 10013 afterwards.
            public_session_open = true;
	}

	@Override
	public void closeSession() throws CapiException {
            
            
           // Clears local state only; no request reaches the service, and the certificate cache is
           // kept.
           logger.debug("Closing session");
           sessionid = null;
           sessionPassword = null;
           public_session_open = false;
             

	}

	@Override
	public boolean isSessionOpen() throws CapiException {
            // An empty session id counts as closed here, while openSession and doDecrypt test the
            // id only for null.
            return (sessionid!=null && !sessionid.isEmpty()) || public_session_open;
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
            // Reads the cache only, so it works without a session; an unknown alias gives null.
            if(lstCert.get(alias)!=null){
                return lstCert.get(alias);
            }
            
            return null;
	}
        @Override
	public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException {
		throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
	}

	@Override
	public String installCertificate(Certificate cert) throws CapiException {
		throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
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
            
        if(lstCert.get(alias)!=null){
            
            // Builds a key handle that holds no secret material, only the alias, the RSA public
            // key of the cached certificate and this token as the device to call back; an unknown
            // alias gives null.
            Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);
            
            // Turns the cached Base64 text back into the certificate bytes from the service; the
            // cast below throws ClassCastException if the certificate key is not RSA.
            Certificate certf = new Certificate(Base64.decode(this.getCert(alias)));
            ret.setPublicInfo((RSAPublicKey) certf.getInternalCert().getPublicKey());
            ret.setCryptoDev(this);
            

            return ret;
            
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
		throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
	}

	@Override
	public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException {
            
            // Needs a successful openSession; a public session alone does not set the id.
            if(sessionid==null){
                throw  new CapiException("Session not opened", 10013); 
            }
            
            HsmDecrypt req = new HsmDecrypt();
            req.setUserid(userid);
            req.setPassword(sessionPassword);
            req.setSessionid(sessionid);
            // The data goes out as given, and alias and mode are not part of the request.
            req.setByteToDecrypt(digest);
            
            HsmDecryptReturn ret = client.decrypt(null, selectedUrl, req);
            
            if(!(ret!=null && ret.getCode()!=null && ret.getCode().equals("0000")) ){
                logger.error("cannot decrypt: "+  (!(ret!=null && ret.getCode()!=null && ret.getCode().equals("0000"))) );
                logger.error("return code : "+(ret!=null ? ret.getCode() : null));
                // Code "0002" maps to CapiException 2015, and any other failure, including a null
                // answer, maps to 1003.
                if(ret!=null && ret.getCode()!=null && ret.getCode().equals("0002")){
                    throw  new CapiException("Internal Login", 2015); 
                }
                
                throw  new CapiException("Internal Error", 1003);
                
            }
            
            // Returned exactly as the service answered, with no length or padding handling here.
            return ret.getDecryptedData();
            

	}

	@Override
	public String[] listObjects(String expr, byte filter) throws CapiException {
		
		try {
			
			// expr and filter are ignored; every cached id is returned in HashMap iteration order,
			// which is not sorted, and an empty cache gives an empty array rather than null.
			if (lstCert.size() > 0) {
				String[] res = new String[lstCert.size()];


				int i = 0;
                                for(String key : lstCert.keySet()){
                                    res[i] = key;
                                    i++;
                                }

				return res;

			} else {
				return new String[0];
			}
			
		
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
		// Reports 2 for any alias, known or not; exist passes the same value as its filter.
		return 2;
	}

	@Override
	public String getObjectID(String alias) throws CapiException {
		// The alias itself serves as object id, matching the certificate ids used as cache keys.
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

	/**
	 * Accepts the call and does nothing, with no exception.
	 */
	@Override
	public void setCert(String alias, Certificate cert, int mode, byte[] id, boolean ckapriv) throws CapiException {
		
	}

	/**
	 * Accepts the call and does nothing, with no exception.
	 */
	@Override
	public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {
		
	}

	@Override
	public boolean exist(String alias) throws CapiException {
		
		// With an empty cache the loop never runs and the result is false even for a null alias;
		// with entries present, a null alias throws NullPointerException.
		String[] certs = listObjects(null, (byte) 2);
		for (String id : certs) {
			if (alias.equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String generateID(String[] args) {
                // args is ignored; the result is null before initializeLib has stored a user id.
                return userid;
	}

	@Override
	public void resetToken(String puk) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, Provider prov) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String certReq(String alias, X500Name subject) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey rsaPub, PrivateKey rPrv) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String certReq(X500Name subject, PublicKey rsaPub, PrivateKey rPrv, String sigDev) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String commonName, GeneralNames[] subjectAlternativeNames, String challengePassword) throws CapiException {
		// Returns an empty array rather than throwing, so callers get no request bytes.
		return new byte[0];
	}

	public boolean requiredExtendedAuth() {
		return false;
	}

	@Override
	public RecoverySessionCredential openSessionWithExtendedAuth(boolean asSO, String pin, ExtendedCredentials cred) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public String[] getAuth_methods() {
		return null;
	}


}
