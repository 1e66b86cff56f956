package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.ServerToken;
import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.vol.utils.Constants;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

/**
 * This class contains the PKCS11 device management <br>
 * These methods create a link between this wrapper (java) and PKCS#11 library
 */
public class ASToken extends ServerToken {

	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public void print(String s) {
		logger.info(System.currentTimeMillis() + ":[ASToken]" + s);
	}

	static void sprint(String s) {
		logger.info(System.currentTimeMillis() + ":[ASToken]" + s);
	}

	static final int MAX_RSAKEY_BUFLEN = 4096;
	static final int PKCS11_CERT = 1;
	static final int PKCS11_PUBK = 2;
	static final int PKCS11_PRIVK = 3;
	static final String asp11library = "cryptoki";

	private static boolean debug = false; // SET true TO ENABLE TRACING
	private static String initk = null; // flag for initialization

	/** semaphore for init and destroy */
	private static String tksem = "semaphore for init and destroy";

	/** PKCS#11 library */
	private static PKCS11 pkcs11 = null;

	// - - - - - - - - - - - - - - -
	/**
	 * PKCS#11 slots with token present
	 */
	private PKCS11Slot tokenslot = null;

	/**
	 * PKCS#11 session connected to a token
	 */
	private PKCS11Session session = null;

	/**
	 * PKCS#11 object representing a smartcard private key
	 */
	private PKCS11Object prvk = null;

	/**
	 * PKCS#11 object representing a smartcard public key
	 */
	private PKCS11Object pubk = null;

	/**
	 * PKCS#11 object representing a smartcard certificate
	 */
	private PKCS11Object crtk = null;

	/**
	 * Constructor for ASToken.
	 * 
	 * @param alias String
	 * @throws CapiException
	 */
	public ASToken(String alias) throws CapiException {
		super(alias);
	}

	/**
	 * Initialize the API (register the security providers and load the PKCS#11 library)
	 * 
	 * @throws CapiException
	 */
	public final static void init() throws CapiException {
		if (debug)
			sprint("initializing...");

		boolean initdone;
		// The flag is claimed under the lock before any provider or library work, so a second or
		// concurrent init fails with 10002 instead of loading the library twice.
		synchronized (tksem) {
			if (initk != null) {
				throw new CapiException("Token already initialized", 10002);
			}
			initk = "init done at " + System.currentTimeMillis();
			initdone = false;
		}
		try {
			if (debug)
				sprint("... security provider ...");

			// ASProvider
			ASProvider devProvider = new ASProvider();
			TokenSpi.addProvider(devProvider, 2);
			TokenSpi.addProvider(new BouncyCastleProvider(), 3);

			// 1. get pkcs11 implementation interface
			try {
				if (debug)
					sprint("loading library " + asp11library);
				pkcs11 = NativePKCS11.getInstance(asp11library, true);
				if (debug)
					sprint("loaded  library");
				String bridgev = "bridge v" + pkcs11.getBridgeVersion();
				if (debug)
					sprint(bridgev);

			} catch (PKCS11Exception e) {
				logger.debug(e.getMessage() + " code: " + e.getCode(), e);
				throw e.toCapiException(false, true);
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("Cannot link Library", 11000);
			} catch (UnsatisfiedLinkError e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("Cannot link Library", 11000);
			} catch (Error e) {
				logger.debug(e.getMessage(), e);
				throw new CapiException("Cannot link Library", 11000);
			}
			if (debug)
				sprint("Initialization done.");

			initdone = true;
		} catch (CapiException e) {
			if (debug)
				sprint("Initialization failed:");

			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("initialization failure", 10040);

		} finally {
			// Any failure after the flag was claimed clears it again and removes the provider it
			// added. A failed init leaves the token uninitialized, so init can be called again.
			if (!initdone) {
				TokenSpi.removeProvider(ASProvider.NAME);
				initk = null;
			}
		}
	}

	/**
	 * Releases all resources used by the API: unloads the PKCS#11 library and removes the provider.
	 * 
	 * @throws CapiException
	 */

	public final static void destroy() throws CapiException {
		if (debug)
			sprint("destroying...");

		synchronized (tksem) {
			// Calling destroy on an uninitialized token does nothing and does not throw.
			if (initk != null) {// only for initialized tokens
				try {
					if (debug)
						sprint("unloading library...");
					((NativePKCS11) pkcs11).unloadLibrary();
				} catch (Exception e) {
					logger.debug(e.getMessage(), e);
				} catch (Error e) {
					logger.debug(e.getMessage(), e);
				}
				pkcs11 = null;

				if (debug)
					sprint("removing provider...");
				TokenSpi.removeProvider("SELLATEC");
			}
			initk = null;
		}

		if (debug)
			sprint("done.");
	}

	/**
	 * This method accesses the private key<br>
	 * 
	 * @param PIN password for the smartcard private key
	 * @throws CapiException
	 */
	public final void getRSACred(String PIN) throws CapiException {
		if (debug)
			print("getRSACred");

		if (initk == null)
			throw new CapiException("Token not initialized", 10003);

		// Get credentials Keys and Certificate
		if (PIN == null)
			throw new CapiException("Null parameters", 1001);

		getRSAcredential(PIN, true);
	}

	/**
	 * This method RELEASES smartcard PKCS11 variables<br>
	 * 
	 * @throws CapiException
	 */

	public final void releaseRSACred() throws CapiException {
		if (debug)
			print("releaseRSACred");

		if (initk == null)
			throw new CapiException("Token not initialized", 10003);

		// Close failures are logged and ignored so the fields below are always cleared. Calling
		// this with no open session only resets the fields.
		try {
			if (session != null)
				session.close();// close the session
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}

		// Release all credential objects
		tokenslot = null;
		session = null;
		prvk = null;
		pubk = null;
		crtk = null;
	}

	/**
	 * This method is used to read the raw certificate from PKCS#11 CKA_VALUE attribute<br>
	 * 
	 * @return a byte[] with "DER" encoding (X.509 v3 certificate structure)
	 * @throws CapiException
	 */
	public final byte[] getRSAKeyCert() throws CapiException {
		try {
			// When no credentials are loaded, crtk is null; the resulting NullPointerException is
			// reported as 10022.
			return crtk.getByteArrayAttributeValue(PKCS11Object.VALUE); // CKA_VALUE
		} catch (NullPointerException e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Object not found", 10022);
		} catch (PKCS11Exception e) {
			logger.debug(e.getMessage() + " code: " + e.getCode(), e);
			throw e.toCapiException(false, true);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 1003);
		}
	}

	/**
	 * It gets the credentials from the smartcard, then copies the certificate, encodes it with BASE64 and RELEASES all resources<br>
	 * 
	 * @return a string with the public certificate encoded with BASE64
	 * @throws CapiException
	 */
	public final String getCertificate() throws CapiException {
		if (debug)
			print("getCertificate");

		if (initk == null)
			throw new CapiException("Token not initialized", 10003);

		byte[] cert = null;
		try {
			// Get credentials
			getRSAcredential(null, false);
			cert = getRSAKeyCert();
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 10040);
		} finally {
			releaseRSACred();
		}
		// cert is null only if the attribute read returned null; that case yields null rather than
		// an exception.
		if (cert != null) {
			return Util.base64EncodeStr(cert);
		} else
			return null;
	}

	/**
	 * It gets the credentials from the smartcard, reads the certificate, returns its subject public key info and RELEASES all resources<br>
	 * 
	 * @return the subject public key info of the certificate
	 * @throws CapiException
	 */
	public final String getPublicKeyInfo() throws CapiException {
		if (debug)
			print("getPublicKeyInfo");
		if (initk == null)
			throw new CapiException("Token not initialized", 10003);

		byte[] cert = null;
		try {
			// Get credentials
			getRSAcredential(null, false);
			cert = getRSAKeyCert();
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 10040);
		} finally {
			releaseRSACred();
		}
		if (cert != null) {
			Certificate c = new Certificate(cert);
			return c.getSubjectPublicKeyInfo();
		} else
			return null;
	}

	/**
	 * This method creates a PKCS11 private key cryptodevice
	 * 
	 * @return a PrivateKey that implements the CryptoDevice private key Interface
	 * @throws CapiException
	 */
	public PrivateKey getPrivateKey() throws CapiException {
		// Requires getRSACred to have loaded the private key. AS_RSACipher routes operations on
		// the returned key back to doSign and doDecrypt of this token.
		if (prvk == null)
			throw new CapiException("Object not found", 10021);
		return new AS_PrivateKey(this);
	}

	/**
	 * This method signs with smartcard private key<br>
	 * 
	 * @param digest byte[] containing the digest
	 * @return a byte[] containing the signature
	 * @throws CapiException
	 */
	public byte[] doSign(byte[] digest) throws CapiException {
		if (debug)
			print("doSign alias=" + thealias);

		if (prvk == null)
			throw new CapiException("Object not found", 10021);

		// CKM_RSA_PKCS only adds PKCS#1 v1.5 padding, so digest must already hold everything to be
		// signed, such as a DigestInfo encoding.
		try {
			session.signInit(1, null, prvk);// CKM_RSA_PKCS
			if (debug)
				print("signing RSA LENGTH: in=" + digest.length);
			// 512 bytes holds a signature from an RSA key of up to 4096 bits (512 * 8), matching
			// MAX_RSAKEY_BUFLEN. The result is trimmed to the n bytes actually written, e.g. 256
			// for a 2048-bit key.
			int len = 512;
			byte[] buf = new byte[len];
			int n = session.sign(digest, 0, digest.length, buf, 0);
			if (debug)
				print("signed  OK        :  n =" + n);
			byte[] signed = new byte[n];
			System.arraycopy(buf, 0, signed, 0, n);
			return (signed);
		} catch (PKCS11Exception e) {
			logger.debug(e.getMessage() + " code: " + e.getCode(), e);
			throw e.toCapiException(false, true);
		}
	}

	/**
	 * This method decrypt with smartcard private key<br>
	 * 
	 * @param digest byte[] containing the digest
	 * @return a byte[] containing the decrypted (hash expected)
	 * @throws CapiException
	 */
	public byte[] doDecrypt(byte[] digest) throws CapiException {
		if (debug)
			print("doDecrypt alias=" + thealias);

		if (prvk == null)
			throw new CapiException("Object not found", 10021);
		try {
			session.decryptInit(1, null, prvk);// CKM_RSA_PKCS
			if (debug)
				print("LENGTH: in=" + digest.length);

			// The same 512-byte limit as in doSign applies; the plaintext is copied out at its
			// real length n.
			int len = 512;
			byte[] buf = new byte[len]; // result buffer

			int n = session.decrypt(digest, 0, digest.length, buf, 0);
			if (debug)
				print("decrypt OK        :  n =" + n);
			byte[] result = new byte[n];
			System.arraycopy(buf, 0, result, 0, n);
			return (result);

		} catch (PKCS11Exception e) {
			logger.debug(e.getMessage() + " code: " + e.getCode(), e);
			throw e.toCapiException(false, true);
		}
	}

	/**
	 * It obtains the private key, public key and certificate objects for the alias and stores these into internal objects
	 * 
	 * @param PIN String with user password for Private Key access. It can be null, if you want to get only the public key
	 * @param withPIN flag for access to private key
	 * @throws CapiException
	 */
	private void getRSAcredential(String PIN, boolean withPIN) throws CapiException {
		if (debug)
			print("getRSAcredential");

		boolean done = false;
		try {
			if (debug)
				print("getting alias:" + thealias);
			PKCS11Object[] objs = pkcs11.getRSAcredential(thealias, 6, withPIN ? PIN : null); // CKM_SHA1_RSA_PKCS

			// The library must return exactly three entries in the order private key, public key,
			// certificate. The index positions below rely on this.
			if (objs == null || objs.length != 3) // array not found
				throw new CapiException("array not found", 10023);

			// unpack authentication + signing Credentials
			prvk = objs[0]; // private key
			// Without a PIN the private key entry may be null; in that case only the public key
			// and the certificate are required.
			if (withPIN && prvk == null) {
				throw new CapiException("private key object not found", 10021);
			}
			pubk = objs[1]; // public key
			if (pubk == null) {
				throw new CapiException("public key object not found", 10021);
			}
			crtk = objs[2];// certificate
			if (crtk == null) {
				throw new CapiException("certificate object not found", 10022);
			}

			// cross check of credentials...
			session = crtk.getSession();
			if (session == null)
				throw new CapiException("session object not found", 10040);

			tokenslot = session.getSlot();
			if (tokenslot == null)
				throw new CapiException("slot object not found", 10040);

			if (debug)
				print("get alias:" + thealias);
			done = true;
		} catch (CapiException e) {
			logger.debug(e.getMessage(), e);
			throw e;
		} catch (PKCS11Exception e) {
			logger.debug(e.getMessage() + " code: " + e.getCode(), e);
			throw e.toCapiException(false, true);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 10040);
		} finally {
			// On any failure every credential field is cleared, so callers never see a partly
			// loaded set from this call or an earlier one.
			if (!done) {
				tokenslot = null;
				session = null;
				prvk = null;
				pubk = null;
				crtk = null;
			}
		}
	}

	/**
	 * Gets Public Key from Card and returns PubKey
	 */
	public PublicKey getPublicKey() throws CapiException {

		if (debug)
			print("getPublicKey...");

		// pubk is set only between a successful getRSACred and releaseRSACred. getCertificate and
		// getPublicKeyInfo clear it before returning.
		if (pubk == null)
			throw new CapiException("Object not found", 10021);

		PublicKey pk = null;
		BigInteger exp = null;
		BigInteger mod = null;

		try {
			if (debug)
				print("getting BigInteger Modulus key...");
			// CKA_MODULUS
			mod = pubk.getBigIntegerAttributeValue(PKCS11Object.MODULUS);
			if (debug)
				print("getting BigInteger PubExponent key...");
			// CKA_PUBLIC_EXPONENT
			exp = pubk.getBigIntegerAttributeValue(PKCS11Object.PUBLIC_EXPONENT);
			if (debug)
				print("RSAPubKey ...");
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
			// The key is rebuilt in software from modulus and exponent, so no token access follows
			// the two attribute reads.
			KeyFactory kf = KeyFactory.getInstance("RSA");
			pk = kf.generatePublic(keySpec);

			return pk;
		} catch (PKCS11Exception e) {
			logger.debug(e.getMessage() + " code: " + e.getCode(), e);
			throw e.toCapiException(false, true);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error", 1003);
		}
	}

	public static void setDebug(boolean debugFlag) {
		// Also switches tracing for AS_RSACipher, which keeps its own copy of the flag.
		debug = debugFlag;
		AS_RSACipher.debug = debugFlag;
	}

}
