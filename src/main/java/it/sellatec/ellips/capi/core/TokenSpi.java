package it.sellatec.ellips.capi.core;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.slf4j.Logger;

/**
 * JCE abstraction layer.
 *
 */
public abstract class TokenSpi {

	/**
	 * PEM header for certification request
	 */
	private static final String HEADER =
			"-----BEGIN NEW CERTIFICATE REQUEST-----";
	
	/**
	 * PEM trailer for certification request
	 */
	private static final String TRAILER =
			"-----END NEW CERTIFICATE REQUEST-----";


    /**
     * One logger, named by Constants.CAPI_LOGGER_NAME rather than by this class, is shared by all
     * instances and by the static helpers.
     */
    private static Logger logger =
        EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    
    // Instance id
    private String id = null;
	

	/**
	 * Initialise crypto device.
	 * 
	 * @param lib_name shared object to be used
	 *
	 * @throws CapiException onerror
	 */
	@Deprecated
	public abstract void initializeLib(String [] lib_name)
		throws CapiException;
	
	/**
	 * Initialise crypto device.
	 * 
	 * @param lib_name shared object to be used
	 * @param do_auth if true get an authentication device
	 *
	 * @throws CapiException onerror
	 */
	@Deprecated
	public abstract void initializeLib(String [] lib_name, boolean do_auth)
		throws CapiException;
	
	/**
	 * Initialize crypto device.
	 *
	 * @param parameters the {@code TokenParameters} to use to initialize the
	 *                   token
	 * @throws CapiException onerror
	 */
	public abstract void initializeLib(TokenParameters parameters)
			throws CapiException;
	
	
	/**
	 * Finalize crypto device.
	 */
	public abstract void finalizeLib();
	
	
	/**
	 * Get info of Crypto device.
	 *
	 * @return an array of strings containing information about crypto device
	 */
	public abstract String [] getLibInfo();
	
	
	/**
	 * Get crypto library module name.
	 *
	 * @return crypto library name
	 */
	public abstract String getLibName();
	
		
	/**
	 * Is token inserted.
	 *
	 * @return true if a token is inserted otherwise false
	 * @throws CapiException on error
	 */
	public abstract boolean isTokenInserted() throws CapiException;
	
		
	/**
	* Get the label of the current env.
	*
	* @return the label of current token
	* @throws CapiException on error
	*/
	public abstract String getLabel() throws CapiException;
	
	
	/**
	 * Get device serial number.
	 * 
	 * @return device serial number
	 * @throws CapiException onerror
	 */ 
	public abstract String getSerialNumber()
		throws CapiException;
	
	/**
	* Get free space on token.
	*
	* @return number of bytes free on token
	* @throws CapiException on error
	*/
	public abstract int getFreeSpace() throws CapiException;
	
	/**
	* Change user pin.
	*
	* @param old_pin the old pin code
	* @param new_pin the new pin code
	* @exception CapiException on error
	*/
	public abstract void changePIN(String old_pin, String new_pin)
		throws CapiException;
	
	/**
	* Change user puk.
	*
	* @param old_puk the old puk code
	* @param new_puk the new puk code
	* @exception CapiException on error
	*/
	public abstract void changePUK(String old_puk, String new_puk)
		throws CapiException;
	
	/**
	* Get maximum RSA key length.
	*
	* @return maximum RSA key length (bits)
	* @throws CapiException on error
	*/
	public abstract int getMaxRSAKeyLength()
		throws CapiException;
	
	/**
	* Get minimum RSA key length.
	*
	* @return minimum RSA key length (bits)
	* @throws CapiException on error
	*/
	public abstract int getMinRSAKeyLength()
		throws CapiException;
			
	/**
	* Unblock PIN on current token.
	*
	* @param puk the user puk
	* @param pin the new pin
	* @exception CapiException on error
	*/
	public abstract void unblockPIN(String puk, String pin)
		throws CapiException;
	
		
	/**
	* Get maximum PIN length.
	*
	* @return maximum PIN length
	* @throws CapiException on error
	*/
	public abstract int getMaxPINLen()
		throws CapiException;
	
	/**
	* Get minimum PIN length.
	*
	* @return minimum PIN length
	* @throws CapiException on error
	*/
	public abstract int getMinPINLen() throws CapiException;
	
	
	/**
	 * Open session with the token using given pin code.
	 * 
	 * @param is_ro true to open ro session they open a rw session
	 * @param pin pin code
	 * @throws CapiException onError
	 */
	public abstract void openSession(boolean is_ro, String pin)
		throws CapiException;
	
	/**
	 * Open session with the token using given pin code.
	 *
	 * @param is_ro true to open ro session they open a rw session
	 * @param pin pin code
	 * @param session_Type type of session
	 * @throws CapiException onError
	 */
	public abstract void openSession(boolean is_ro,
									 String pin,
									 int session_Type)
			throws CapiException;
	
	/**
	 * Access token without PIN, e.g. on readers that enter the PIN via
	 * secure path.
	 * 
	 * @param is_ro true to open ro session they open a rw session
	 * @throws CapiException onerror
	 */
	public abstract void openSessionAuthPath(boolean is_ro)
		throws CapiException;
	
	
	/**
	* perform a public session
		@throws CapiException on exception
	*/
	public abstract void openPublicSession()
		throws CapiException;
	
	/**
	 * Close current session with the token.
	 * 
	 * @throws CapiException on error
	 */
	public abstract void closeSession() throws CapiException;
	
	/**
	 * Check for an active session with a token.
	 * 
	 * @return true if session is open
	 * @throws CapiException on error
	 */
	public abstract boolean isSessionOpen() throws CapiException;
	
	/** 
	* Get a data object.
	*
	* @param alias of the data object
	* @return the data object
	* @throws CapiException on error
	*/
	public abstract byte[] getData(String alias)
		throws CapiException;
	
	/**
	* Store a data object.
	*
	* @param alias of the data object
	* @param data the data object
	* @param data_id the data id to update or -1 if new
	* @throws CapiException on error
	*/
	public abstract void setData(
		String alias,
		byte[] data,
		int data_id) throws CapiException;
	
	/**
	 * Get a certificate.
	 *
	 * @param alias the certificate name
	 * @return the certificate bytes
	 * @exception CapiException on error
	 */
	public abstract String getCert(String alias)
		throws CapiException;
	
	/**
	 * Store a certificate. The certificate is stored into the specified
	 * certificate. If no certificate with such name exists on the card, a new
	 * one is created.
	 * Certificate in user credential is identified by cert_id.
	 * 
	 * @param alias		the name that identifies the certificate
	 * @param content	the certificate to be stored
	 * @param cert_id	user credential number on token
	 * @param isCA	true if the certificate is a CA certificate
	 * @throws CapiException onerror
	 * @deprecated
	 */
	@Deprecated
	public abstract void setCert(
		String alias,
		byte[] content,
		int cert_id,
		boolean isCA) throws CapiException;
	
		
	/**
	 * Store a given certificate in the token at first empty position in
	 * type 4 obj.
	 *
	 * @param cert X509 representation of cert to be stored
	 * @throws CapiException onerror
	 *
	 * @return name (alias) of the key pair associated to given certificate
	 */
	public abstract String installCertificate(Certificate cert)
		throws CapiException;
	
	
	/**
	* indicate on the crypto device can import keys
	*
	* @return true if the crypto device can import keys
	*/
	public abstract boolean canImport();
	
	/** 
	* indicate on the crypto device can export keys
	*
	* @param alias_key	the private key on the crypto device
	* @return true if a token can support exports keys
	* 
	*/
	public abstract boolean canExport(String alias_key);
	
	/** 
	* check if the token can unblock the pin
	*
	* @return 0 if not, 1 if use puk, 2 if use puk and new pin
	*/
	public abstract int canUnblock();
	
	/**
	 * Generate a key pair on token.
	 * 
	 * @param alias		the key pair alias
	 * @param key_usage signing =1, encryption =2, signing & encryption=3
	 * @param key_len	the length of the key to be generated
	 * @param type		key algorithm
	 * @throws CapiException onerror
	 */
	public abstract void genKeyPair(
		String alias,
		int key_usage,
		int key_len,
		int type)
		throws CapiException;
	
	/**
	 * Generate a key pair on the specified device.
	 * 
	 * @param alias		the key pair alias
	 * @param algo		the key algorithm
	 * @param key_usage obsolete
	 * @param key_len	the length of the key to be generated
	 * @param foo		obsolete
	 * @throws CapiException onerror
	 */
	public abstract void genKeyPair(
		String alias,
		KeyAlgo algo,
		int key_usage,
		int key_len,
		int foo)
		throws CapiException;
	
	/**
	 * Import a credential.
	 * 
	 * @param alias the credential alias
	 * @param key the credential to import
	 * @param key_usage signing =1, encryption =2, signing & encryption=3
	 * @param type key algorithm in terms of crypto lib key type
	 * @return the hex representation of key pair id
	 * @throws CapiException onerror
	 */
	public abstract String impCred(
		String alias,
		PrivateKey key,
		int key_usage,
		int type)
		throws CapiException;
	
	/**
	 * Export a credential.
	 * 
	 * @param alias key pair alias
	 * @return the exported private key
	 * @throws CapiException onerror
	 */
	public abstract PrivateKey expCred(String alias)
		throws CapiException;
	
	/**
	 * Retrieve public key of a key pair given its alias.
	 *
	 * @param alias of key pair
	 * @return public key of requested key pair
	 * @throws CapiException on error
	 */
	public abstract PublicKey getPublicKey(String alias)
			throws CapiException;

	/**
	 * Retrieve private key of a key pair given its alias.
	 *
	 * @param alias of key pair
	 * @return private key of requested key pair
	 * @throws CapiException on error
	 */
	public abstract PrivateKey getPrivateKey(String alias)
            throws CapiException;

    /**
	 * Install a certificate into the token.
	 * If cert_id match an existing credential then it will be replaced with the
	 * new one.
	 * 
	 * @param alias		the certificate name
	 * @param cert		the certificate to be stored
	 * @param store_ca	true if top CA certificate must be stored onto token
	 * @param replace	true if alias must be forced
	 * @throws CapiException onerror
	 * @deprecated
	 */
	@Deprecated
	public abstract void instCert(
		String alias,
		Certificate cert,
		boolean store_ca,
		boolean replace)
		throws CapiException;
	
	
	/**
	* Get key usage of an object
	*
	* @param alias	key alias
	* @param is_priv true if private key
	*
	* @return 0, 1, 2, 3
	*
	* @throws CapiException on error
	*/
	public abstract int getKeyUsage(
		String alias,
		boolean is_priv)
		throws CapiException;

    /**
	* Get key lenght of an object
	*
	* @param alias	key alias
	* @return key lenght
	*
	* @throws CapiException on error
	*/
	public abstract int getKeyLength(String alias)
		throws CapiException;
	
	
//
// Crypto Module
//
	
	/**
	* Create a PKCS #1 signature of given data.
	*
	* @param data the bytes to be signed
	* @param alias alias of key to be used
	* @param sign_mech the cek signing mechanism
	* @return signed bytes
	* @throws CapiException on error
	*/
	public abstract byte[] doSign(
		byte[] data,
		String alias,
		int sign_mech)
		throws CapiException;
	
	/**
	* Do a PKCS #1 decryption of given data.
	*
	* @param data data to decrypt
	* @param alias alias of key to be used
	* @param decrypt_mech decrypt mechanism
	* @return decrypted bytes
	*	throws CapiException on error
	*/
	public abstract byte[] doDecrypt(
		byte[] data,
		String alias,
		int decrypt_mech)
		throws CapiException;
	
	
//
// Object manipulation functions
//
	
	/**
	 * Retrieve current token objects.
	 *
	 * @param filter a filter on returned items (not implemented yet)
	 * @param what_to_retrieve if 0 returns Public keys               1
	 *                                     returns Private keys       2
	 *                                     returns Certificates       3
	 *                                     returns Public and Private 4
	 *                                     returns Data               5
	 *                                     returns all                6
	 *                                     (not tested yet)
	 * @return an array containing requested obj list
	 * @throws CapiException on error
	 */
	public abstract String [] listObjects(
		String filter,
		byte what_to_retrieve)
		throws CapiException;
	
	/**
	* Delete an object.
	*
	* @param alias_obj the alias object to delete
	* @throws CapiException on error
	*/
	public abstract void deleteObject(String alias_obj)
		throws CapiException;
	
	/**
	 * Get the type of an object on the token.
	 *
	 * @param alias_obj the alias object
	 * @return object type:
	 *                     0     Public key (others Public objects too)
	 *                     1     Private key or Security Officer Key
	 *                           Private Objects too)
	 *                     2     Data (PIN too - not implemented)
	 *                     3     Certificate
	 *                     4     Key Pair (Certificate too)
	 * @exception CapiException on error
	 */
	public abstract byte getObjectType(String alias_obj)
		throws CapiException;
	
	/**
	* Get the id (CKA_ID) of an object
	*
	* @param alias_obj object alias
	* @return the id of specified object
	* @exception CapiException on error
	*/
	public abstract String getObjectID(String alias_obj)
		throws CapiException;
	
	/**
	* Get the size of an object.
	*
	* @param alias_obj object alias
	* @return the size of the object
	* @exception CapiException on error
	*/
	public abstract int getObjectSize(String alias_obj)
		throws CapiException;
	
	/**
	* Rename an object.
	*
	* @param oldalias old alias
	* @param newalias new alias
	* @param obj_type object type as returned by getObjectType
	* @exception CapiException on error
	*/
		
	public abstract void renameObject(
		String oldalias,
		String newalias,
		int obj_type)
		throws CapiException;
	
	/**
	 * Install certificate in specified credential.
	 * 
	 * @param alias the certificate name
	 * @param cert the certificate to be put into card
	 * @param cred_num credential number
	 * @param id the key id
	 * @param replace true if an existing certificate must be replaced
	 * @exception CapiException on error
	 */
	public abstract void setCert(
		String alias,
		Certificate cert,
		int cred_num,
		byte[] id,
		boolean replace)
		throws CapiException;

    /**
     * Set CKA-ID attribute of a keypair.
     *
     * @param newLabel New label
     * @param newId New explicit CKA_ID
     */
    public abstract void setCkaId(String label, String newLabel, byte[] newId)
            throws CapiException;
	
	/**
	* Test if a give object name exists.
	* 
	* @param alias the alias to test
	* @return true if alias exist otherwise returns false
	*/
	public abstract boolean exist(String alias)
		throws CapiException;
	
//
//		MISC auxiliary UTILS
//
	
	/**
	* Generate a new binary id for inserting new obj into token.
	*
	* @param old_objs old obj list
	* @return	an hexadecimal id to use for new object
	*/
	public abstract String generateID(String [] old_objs);
	
	
	/**
	 * Whether the token requires extended authentication.
	 * 
	 */
	public abstract boolean requiredExtendedAuth();
	
	/**
	 * Open a session using extended credentials.
	 * 
	 */
	public abstract SessionCredentials openSessionWithExtendedAuth(
			boolean is_ro,
			String pin,
			ExtendedCredentials extendedCredentials) throws CapiException;
	
	
	/**
	 * Method used to implement SmartCard hard reset.
	 * 
	 * @param new_pin This should be the new PIN you want it to be set on the token
	 * @throws CapiException
	 */
	public abstract void resetToken(String new_pin) throws CapiException;
	
	/**
	 * method to renew a credential storing a new one
	 *
	 * @param serial_number alias of old credential
	 * @param new_keys if true new keys will be generated and stored
	 *                 otherwise old keys will be reused
	 * @param key_id alias for a new key if it will be stored
	 * @param type type of Key algorithm
	 * @return certification request for new certificate info
	 *         to be sent to card reference Authority
	 * @exception  CapiException on error
	 * 
	 */
	public String reqRenew(
		String serial_number,
		boolean new_keys,
		String key_id,
		int type)
		throws CapiException {

		// The AND keeps only object types with bit value 4 set, which per getObjectType means a
		// key pair with a certificate. Types 0 to 3 are rejected with 10025 before any certificate
		// is read or key generated.
		if ((getObjectType(serial_number) & 4) == 0)
				throw new CapiException(
						"Alias is not a credential with installed cert", 10025);
		
		// get certificate profile
		Certificate user_cert =
			new Certificate(Util.getBytes(getCert(serial_number)));

		// prepare pkcs10 request for CA
		// using new key pair on token
		if (new_keys) {

			// generate keys
			genKeyPair(
				key_id,
				getKeyUsage(serial_number, false),
				getKeyLength(serial_number),
				type);
			
			// With new_keys the request is signed with the pair just generated under key_id. Its
			// subject comes from the old certificate, and the new pair copies the public key usage
			// and key length of the old credential, so only the algorithm type can change.
			return certReq(key_id, user_cert.getX500SubjectName());
		}
		
		// Without new_keys the existing pair under serial_number is reused, so the request carries
		// the same public key as the current certificate.
		return certReq(serial_number, user_cert.getX500SubjectName());
	}

	/**
	* Generate a PKCS#10 certification request
	* using given subject, public key and crypto keys.
	*
	* @param subject the X509Name of the certificate request
	* @param publicKey public key
	* @param privateKey private key
	* @throws Exception on error
	* @return a PKCS#10 certification request as a BC CertificationRequest
	* @deprecated
	*/
	@Deprecated
	public abstract CertificationRequest generatePKCS10CertificationRequest(
		X500Name subject,
			PublicKey publicKey,
			PrivateKey privateKey) throws Exception;
	
	/**
	* Generate a PKCS#10 certification request
	* using given subject, public key and crypto keys.
	*
	* @param subject the X509Name of the certificate request
	* @param publicKey public key
	* @param privateKey private key
	* @param signAlgo signature algorithm
	* @throws CapiException on error
	* @return a PKCS#10 certification request as a string
	* @deprecated
	*/
	@Deprecated
	public abstract String certReq(
		X500Name subject,
			PublicKey publicKey,
			PrivateKey privateKey,
			String signAlgo) throws CapiException;
		
		

	/**
	* Generate a PKCS#10 certification request
	* using given subject, public key and crypto keys.
	*
	* @param subject the X509Name of the certificate request
	* @param publicKey public key
	* @param privateKey private key
	* @param signAlgo Bouncy Castle provider
	* @throws CapiException on error
	* @return a PKCS#10 certification request as a string
	* @deprecated
	*/
	@Deprecated
	public abstract String certReq(
		X500Name subject,
			PublicKey publicKey,
			PrivateKey privateKey,
			Provider signAlgo) throws CapiException;
	
	
	/**
	* Generate a PKCS #10 certificate request from given subject and
	* credential on token.
	*
	* @param cred_id the credential on token
	* @param subject x.500 name
	* @return PKCS #10 request
	* @deprecated
	*/
	@Deprecated
	public abstract String certReq(
		String cred_id,
		X500Name subject) throws CapiException;

	/**
	* 
	* Generate a keypair (if keyId is not null)
	* and store it on card using keyId as CKA_LABEL
	* and generates a PKCS#10 certification request
	* using supplied keyLength as bitsize.
	* 
	* @param keyType key type
	* @param algor key algorithm
	* @param keyLength keylength
	* @param keyId privKey CKA_LABEL attribute (null = generate no keypair)
	* @param exts extensions (or null)
	* @param subjectName subject X500 name
	* @return an array of bytes containing a certRequest
	*
	*/
	public abstract byte[] generateCertificateRequest(
			KeyType keyType,
			KeyAlgo algor,
			int keyLength,
			String keyId,
			GeneralNames[] exts,
			String subjectName) throws CapiException;
	
	/**
	 * Check or not code and keyUsage.
	 * 
	 * @param code session type (1 for signature / 2 for cipher)
	 * @param keyUsage key usage
	 * @return true/false check
	 */
	public boolean checkKeyUsage(
		int code,
		int keyUsage) {
		
		int kusg4signature = 3;
		// Both masks are tested with a bitwise AND, so one shared bit is enough. 3 covers bits 0
		// and 1; 412 is binary 110011100, bits 2, 3, 4, 7 and 8. A keyUsage of 3 passes for code 1
		// but fails for code 2, and 4 does the reverse.
		int kusg4ciphering = 412;
			
		logger.debug("checkKeyUsage type=" + code
				+ " keyUsage=" + keyUsage);
		
		switch (code) {
			
			case 1:
				// Both masks are positive, so the AND is never negative and "> 0" means "not
				// zero".
				if ((keyUsage & kusg4signature) > 0)
					return true;
				else
					return false;
			case 2:
				if ((keyUsage & kusg4ciphering) > 0)
					return true;
				else
					return false;
			// Any other code, including 0 and negatives, skips the check and accepts every key
			// usage.
			default:
				return true;
		}
	}

			

	//
	// UTILITY STATIC FUNCTIONS
	//

	/**
	 * Add a Security Provider to the Java runtime at the required
	 * position (starting from 1).
	 * 
	 * @param p:
	 *  the Provider to insert
	 * @param position:
	 *  position where to put the Provider
	 * @throws CapiException on error
	 */
	public final static void addProvider(Provider p, int position)
		throws CapiException {
		
		String jvm_version = null;
		logger.debug("getting system properties ...");
		try {
			jvm_version = System.getProperty("java.version");
			logger.debug("Java version is " + jvm_version);
            if (jvm_version == null) { // Default
                jvm_version = "1.6";
            }
		}
		catch (Exception e) {
			logger.debug(e.getMessage());
            jvm_version = "1.6";
        }
        logger.debug("adding provider ");

		// The third argument is ignored by that overload, so null serves as well as any value.
		addProvider(p, position, null);
	}

	/**
	 * Add a Security Provider to the Java runtime at the required
	 * position (starting from 1).
	 * 
	 * @param p:
	 *  the Provider to insert
	 * @param position:
	 *  position where to put the Provider
	 * @param dummyVal:
	 *  unused
	 * @throws CapiException on error
	 */
	public final synchronized static void addProvider (Provider p,
                                                       int position,
                                                       String dummyVal)
		throws CapiException {
		// remove SunRsaSign provider if installed
		if (Security.getProvider("SunRsaSign") != null)
			removeProvider("SunRsaSign");
		
		// retrieve provider name
		String name = null;
		// SunRsaSign is removed on every call, before the presence check, so even an early return
		// leaves it uninstalled. The scan below runs on the list without it.
		Provider temp_p = null;
		name = p.getName();
		// This runs under the TokenSpi class lock, so calls through either addProvider overload do
		// not interleave their remove and insert steps. Other code that changes Security providers
		// directly is not held off.
		Provider provs[] = Security.getProviders();

		for (int i = 0; i < provs.length; i++) {
			
			temp_p = provs[i];

			// Names are matched ignoring case. A match whose 1-based slot i + 1 is no greater than
			// position returns without touching p; a match further down falls through and is
			// removed and reinserted.
			if (temp_p.getName().compareToIgnoreCase(name) == 0) {
				logger.debug("found Provider "
						+ name + " at idx " + i
						+ ". Comparing to requested position "
						+ position);
				if (i + 1 <= position) {
					logger.debug("already present Provider name = "
							+ name + " at position " + position);
					return;
				}
			}
		}
		
		// remove old provider if present (will be overwritten)
		removeProvider(name);
		// Any installed provider with this name, even a different instance, has just been removed,
		// so p replaces it rather than sitting beside it.
		logger.debug("addingProvider name="
				+ name);

		// insertProviderAt counts from 1 and returns the slot actually taken, or -1 if a provider
		// with this name is still installed. A position below 1 or past the end of the list
		// appends the provider instead, so the result differs from position and 1003 is thrown
		// although the provider stays installed. Example: with 5 providers, asking for 9 appends
		// at 6 and fails.
		int insAt = Security.insertProviderAt(p, position);
		if (insAt < 0 || insAt != position) {
			throw new CapiException(
				"Cannot set JCE provider at position " + position +
				" result is " + insAt, 1003);
		}
	}
	
	/**
	 * Remove a security provider.
	 * 
	 * @param name:
	 *  name of provider class to remove
	 */
	public final static void removeProvider (String name) {
		ProvUtils.removeProvider(name);
	}
	
	
	/**
	 * Generate a soft key pair for a given algorithm.
	 * 
	 * @param algor type of key to generate
	 * @param bits key length
	 * @throws CapiException on error
	 */
	public static KeyPair genSoftKeyPair(
		KeyAlgo algor,
		int bits)
		throws CapiException {
		
		// The timestamp pairs with the one logged after generation, so the debug log shows how
		// long generation took.
		logger.debug(System.currentTimeMillis()
			+ ":[TokenSpi] genSoftKeyPair bits=" + bits);

		KeyPair key_pair =	null;
		
		try {
			KeyPairGenerator key_gen;
			
			// Generate a public / private keypair
			if (algor == KeyAlgo.RSA) {
				
				// Generate RSA keys
				key_gen =
					KeyPairGenerator.getInstance(
						"RSA",
						ProvUtils.bcProvider);
				SecureRandom sec = new SecureRandom();
				key_gen.initialize(bits, sec);
			}
			else {
				
				// Generate EC keys
				key_gen =
					KeyPairGenerator.getInstance(
						"EC",
						ProvUtils.bcProvider);
				// Every algorithm other than KeyAlgo.RSA, null included, takes this EC branch.
				// Here bits selects the curve size, and a size the provider has no curve for is
				// rejected.
				SecureRandom sec = new SecureRandom();
				key_gen.initialize(bits, sec);		
			}
			
			key_pair = key_gen.generateKeyPair();
			logger.debug(
					System.currentTimeMillis() + ":"
					+ "[TokenSpi] key pair generated");
		}
		catch (InvalidParameterException e) { //Eventualmente vedere se ce' qlc piu' specifico
			// InvalidParameterException is a subclass of Exception, so it must be caught first. It
			// maps to 10031 naming the length; every other failure maps to 10032.
			logger.debug(e.getMessage(), e);
			throw new CapiException(
				"Invalid key length " + bits, 10031);
		}
		catch (Exception e) { //Eventualmente vedere se ce' qlc piu' specifico
			logger.debug(e.getMessage(), e);
			throw new CapiException(
					"Error during key pair generation", 10032);
		}
		
		// Never null: either generation succeeded or an exception was thrown above.
		return key_pair;
	}
	
	
	/**
	 * converts a private key to a PKCS#8 bytearray using a passphrase.
	 *
	 * @param key the private key to convert to PKCS#8
	 * @param pwd the passphrase to use
	 * @throws CapiException onerror
	 *
	 * @return the private key encrypted in a PKCS8 structure
	 */
	public static byte[] toPKCS8(
		PrivateKey key,
		final String pwd)
		throws CapiException {

		logger.debug(System.currentTimeMillis() + ":[TokenSpi] toPKCS8");

		/* PKCS#12 PBE with SHA-1 and 3-key Triple DES */
		String alg = "1.2.840.113549.1.12.1.3";
		// A fresh 20-byte salt per call means the same key and passphrase give different bytes
		// each time. Salt and iteration count are stored in params inside the
		// EncryptedPrivateKeyInfo, so fromPKCS8 needs only the passphrase.
		byte[] salt = new byte[20];
		new SecureRandom().nextBytes(salt);
		int iterationCount = 2048;


		PBEParameterSpec defParams =
					new PBEParameterSpec(salt, iterationCount);
		AlgorithmParameters params = null;
		EncryptedPrivateKeyInfo pInfo = null;

		try {
			// Parameters, key factory and cipher must all name the same PBE OID. The key factory
			// turns only the passphrase into a key, while the cipher takes salt and iteration
			// count from params.
			params = AlgorithmParameters.getInstance(alg, ProvUtils.bcProvider);
			params.init(defParams);
			PBEKeySpec pbeSpec = new PBEKeySpec(pwd.toCharArray());
			SecretKeyFactory keyFact =
				SecretKeyFactory.getInstance(alg, ProvUtils.bcProvider);
			Cipher cipher = Cipher.getInstance(alg, ProvUtils.bcProvider);
			// wrap encrypts the key's own encoding, so a private key whose encoding is not
			// available fails here and surfaces as 1003.
			cipher.init(Cipher.WRAP_MODE, keyFact.generateSecret(pbeSpec), params);
			byte[] wrappedKey = cipher.wrap(key);
			pInfo =
				new EncryptedPrivateKeyInfo(params, wrappedKey);
			return pInfo.getEncoded();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			// Every failure, a null pwd included, becomes 1003 carrying the underlying message.
			throw new CapiException(e.getMessage(), 1003);
		}
	}


	/**
	 * extract a private key from a PKCS#8 bytearray using a passphrase.
	 *
	 * @param encKey the PKCS8 encrypted private key
	 * @param pwd the passphrase to use
	 * @throws CapiException onerror
	 *
	 * @return a key spec of the private key obtained
	 */
	public static PKCS8EncodedKeySpec fromPKCS8 (
		byte [] encKey,
		final String pwd)
		throws CapiException {

		// Only the key factory uses this fixed OID. The cipher takes its algorithm and parameters
		// from encKey, so the input must use the same PBE scheme as toPKCS8 for the derived key to
		// fit.
		String alg = "1.2.840.113549.1.12.1.3";
		logger.debug(System.currentTimeMillis() + ":[TokenSpi] fromPKCS8");
		EncryptedPrivateKeyInfo pInfo;


		try {
			pInfo = new EncryptedPrivateKeyInfo(encKey);

			PBEKeySpec pbeSpec = new PBEKeySpec(pwd.toCharArray());
			logger.debug("pInfo.getAlgName(): "
					+ pInfo.getAlgName());
			Cipher cipher =
				Cipher.getInstance(pInfo.getAlgName(), ProvUtils.bcProvider);
			SecretKeyFactory keyFact =
				SecretKeyFactory.getInstance(alg, ProvUtils.bcProvider);
			SecretKey secretKey = keyFact.generateSecret(pbeSpec);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, pInfo.getAlgParameters());
			// The spec holds the unencrypted PKCS#8 encoding; a KeyFactory for the key's algorithm
			// is still needed to get a PrivateKey.
			return pInfo.getKeySpec(cipher);
		}
		catch (Exception ex) {
			logger.debug(ex.getMessage(), ex);
			// All failures, including a wrong passphrase, malformed encKey or null pwd, map to
			// 3000 with a fixed message. The cause appears only in the debug log.
			throw new CapiException("Invalid encrypted key", 3000);
		}
	}


	/**
	 * helper for hashing data.
	 * 
	 * @param data the data bytes to hash
	 * @throws CapiException onerror
	 * @return the hashed bytes
	 */
	public byte [] hash(byte[] data) throws CapiException {

		logger.debug("calculating hash");
		byte[] digest;
		try {
			
			// A new MessageDigest per call means no shared state, so concurrent calls need no
			// locking. SHA-1 always yields 20 bytes.
			MessageDigest sha =
				MessageDigest.getInstance("SHA-1", ProvUtils.bcProvider);
				sha.update(data);
				digest = sha.digest();
		}
		catch (Exception e) {
    		logger.debug(e.getMessage(), e);
    		// Any failure becomes 1003 with a generic message; the cause is only logged.
    		throw new CapiException("Internal error", 1003);
    	}
		
		return digest;
	}


	/**
	 * initialize additional providers needed by TokenSpi provider.
	 * 
	 * @param cryptoDev the TokenSpi object (CapiProvider)
	 * 
	 * @throws CapiException on error
	 */
	public void initProviders(TokenSpi cryptoDev) throws CapiException {
		// The base version registers nothing and does not use cryptoDev.
		logger.debug("init security providers");
	}


	/**
	 * Set or overwrite instance id
	 * @param id the id of the instance
	 */
	public void setId(String id) {
		this.id = id;
	}


	/**
	 * Get id of the instance
	 * @return the id
	 */
	public String getId() {
		// Null until setId is called; each setId call overwrites it.
		return this.id;
	}


}
