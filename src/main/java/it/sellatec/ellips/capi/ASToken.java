package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Token whose RSA key and certificate live behind a native PKCS#11 library. The static init and
 * destroy manage one shared bridge for the whole process. Each instance holds the objects for its
 * own alias only between acquiring and releasing credentials.
 */
public class ASToken extends ServerToken {
	/**
	 * Defines the max buffer size for RSA public keys.
	 */
	final static int MAX_RSAKEY_BUFLEN = 4096;
	static final int PKCS11_CERT = 1;
	static final int PKCS11_PRIVK = 3;
	static final int PKCS11_PUBK = 2;
	private static boolean debug = false;
	private static PKCS11 pkcs11 = null;
	private static String tksem = "semaphore for init and destroy";
	/**
	 * A non-null value means init has been claimed or completed. Only its nullness is ever tested;
	 * the timestamp text is informational.
	 */
	private static String initk = null;
	static final String asp11library = "cryptoki";

	private PKCS11Slot tokenslot = null;

	// associated sessions to handle PKCS11 module
	private PKCS11Session session = null;
	private PKCS11Object prvk = null;
	private PKCS11Object pubk = null;
	private PKCS11Object crtk = null;

	/**
	 * @param alias
	 * @throws CapiException
	 */
	public ASToken(final String alias) throws CapiException {
		super(alias);
	}

	/**
	 * Initialisation.
	 * 
	 * @throws CapiException
	 */
	public final static void init() throws CapiException {
		if (debug)
			sprint("initializing...");

		// Stays false unless every step below succeeds, so the finally block clears the marker and
		// a later init can retry.
		boolean checked = false;
		synchronized (tksem) {
			// Thrown before the try, so the finally below does not clear the marker that the
			// earlier successful init set.
			if (initk != null)
				throw new CapiException("Token already initialized", 10002);
			// The marker is set inside the lock before the slow library load, so a concurrent
			// second init fails with 10002 instead of loading the library twice.
			initk = "init done at " + System.currentTimeMillis(); // mark as
																	// initialised
		}
		try {
			// procedures here are:
			// - inject the Sellatec security provider into the JCA/JCE framework
			// - ...
			if (debug)
				sprint("... security provider ...");
			// set a security provider
			TokenSpi.addProvider(new it.sellatec.ellips.capi.ASProvider(), 2);
			
			TokenSpi.addProvider(new BouncyCastleProvider(),3);

			try {
				if (debug)
					sprint("loading library " + asp11library);
				// create the PKCS11 bridge instance
				pkcs11 = new NativePKCS11(asp11library);
				if (debug)
					sprint("loaded  library");

				// The bridge version is queried even with debug off, so a bridge that cannot
				// answer fails init here.
				String bridgeInfo = "bridge v"
						+ pkcs11.getBridgeVersion();
				if (debug)
					sprint(bridgeInfo);
			} catch (PKCS11Exception e) {
				if (debug)
					Trace.print(e);
				throw CapiException.convert(e, false, true);
			} catch (Exception e) {
				if (debug)
					Trace.print(e);
				throw new CapiException("Cannot link Library",
						11000);
			} catch (java.lang.UnsatisfiedLinkError e) { // to trap the java.lang.UnsatisfiedLinkError
				if (debug)
					Trace.print(e);
				throw new CapiException("Cannot link Library",
						11000);
			} catch (java.lang.Error e) { // to trap any other linkage error
				if (debug)
					Trace.print(e);
				throw new CapiException("Cannot link Library",
						11000);
			} // try
			if (debug)
				sprint("Initialization done.");
			checked = true;
		} catch (CapiException e) {
			if (debug)
				sprint("Initialization failed:");
			if (debug)
				Trace.print(e);
			// Rethrown unchanged so the converted or 11000 code reaches the caller; other
			// exceptions become 10040.
			throw e;
		} catch (Exception e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("initialization failure",
					10040);
		} finally {
			if (!checked) {
				TokenSpi.removeProvider("SELLATEC");
				initk = null; // allow subsequent invocation
			}
		}
	} // init

	/**
	 * Finalisation.
	 * 
	 * @throws CapiException
	 */
	public final static void destroy() throws CapiException {
		if (debug)
			sprint("destroying...");
		synchronized (tksem) {
			// Calling destroy when not initialised does nothing except reset the marker. A null
			// bridge, possible while an init is still loading, ends up in the catch and is only
			// logged.
			if (initk != null) {
				try {
					if (debug)
						sprint("unloading library...");
					( (NativePKCS11) pkcs11).unloadLibrary();
				} catch (Exception e) {
					if (debug)
						Trace.print(e);
				} catch (Error e) {
					if (debug)
						Trace.print(e);
				}
				;
				pkcs11 = null;
				if (debug)
					sprint("removing provider...");
				
				// Only the provider named SELLATEC is removed; the BouncyCastle provider added by
				// init stays registered.
				TokenSpi.removeProvider("SELLATEC");
			}
			initk = null; // mark as not initialized, even on
							// finalization failure
		}
		if (debug)
			sprint("done.");
	} // destroy

	// **************************************************************
	/**
	 * Get the RSA Key and Certificate on token.
	 * 
	 * @param pin
	 *            PIN for normal user session.
	 * @throws CapiException
	 */
	@Override
	protected final void getRSACred(String pin) throws CapiException {
		if (debug)
			print("getRSACred");
		if (initk == null)
			throw new CapiException("Token not initialized",
					10003);

		if (pin == null) { // just to be safe
			throw new CapiException("Null parameters",
					1001);
		}

		// A PIN is passed and the private key is mandatory, unlike the certificate-only reads
		// below.
		getRSAcredential(pin, true);

	} // getRSACred

	/**
	 * Release current RSA Key and Certificate on token.
	 * 
	 * @throws CapiException
	 */
	@Override
	protected final void releaseRSACred() throws CapiException {
		if (debug)
			print("releaseRSACred");
		if (initk == null)
			throw new CapiException("Token not initialized",
					10003);
		try {
			// Close failures are only logged; all references are cleared regardless, so calling
			// this twice is harmless.
			if (session != null) {
				session.close();
			}
		} catch (Exception e) {
			if (debug)
				Trace.print(e);
		} // should not happen
		tokenslot = null; // free reference
		session = null; // free reference
		prvk = null; // free reference
		pubk = null; // free reference
		crtk = null; // free reference
	} // releaseRSACred

	// ***************************************************************
	/**
	 * Get User Certificate
	 * 
	 * @return the encoded certificate bytes.
	 * @throws CapiException
	 */
	@Override
	protected final byte[] getRSAKeyCert() throws CapiException {

		// No init check here; if credentials were never acquired, crtk is null and the
		// NullPointerException maps to 10022.
		try {
			byte[] certbytes = crtk
					.getByteArrayAttributeValue(17); // CKA_VALUE
			return certbytes;
		} catch (NullPointerException e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Object not found",
					10022);
		} catch (PKCS11Exception e) { // should not happen
			if (debug)
				Trace.print(e);
			throw CapiException.convert(e, false, true);
		} catch (Exception e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Internal error",
					1003);
		}
	} // getRSAKeyCert

	/**
	 * Get the Certificate Base64 encoded.
	 * 
	 * @return (String) Base64 Certificate.
	 * @throws CapiException
	 */
	@Override
	public final String getCertificate() throws CapiException {
		if (debug)
			print("getCertificate");
		if (initk == null)
			throw new CapiException("Token not initialized",
					10003);
		Object result = null;
		byte[] certb = null;
		try {
			// No PIN is passed and the private key is optional. The finally always releases, which
			// also drops credentials that getRSACred acquired earlier on this instance.
			getRSAcredential(null, false);
			certb = getRSAKeyCert();
		} catch (CapiException e) {
			if (debug)
				Trace.print(e);
			throw e;
		} catch (Exception e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		} finally {
			releaseRSACred();
		}
		// An absent value yields null rather than an exception.
		if (certb != null) {
			return Util.base64EncodeStr(certb);
		} else
			return null;
	}

	// ***************************************************************
	/**
	 * Get Publickey Info
	 * 
	 * @return (String) Subject public key info of the certificate.
	 * @throws CapiException
	 */
	public final String getPublicKeyInfo() throws CapiException {
		if (debug)
			print("getPublicKeyInfo");
		if (initk == null)
			throw new CapiException("Token not initialized",
					10003);
		Object result = null;
		byte[] certb = null;
		try {
			getRSAcredential(null, false);
			certb = getRSAKeyCert();
		} catch (CapiException e) {
			if (debug)
				Trace.print(e);
			throw e;
		} catch (Exception e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		} finally {
			releaseRSACred();
		}
		if (certb != null) {
			Certificate cer = new Certificate(certb);
			return cer.getSubjectPublicKeyInfo();
		} else
			return null;
	}

	// *****************************************************************
	//
	// CRYPTOGRAPHIC OPERATIONS
	//
	// *****************************************************************

	@Override
	PrivateKey getPrivateKey() throws CapiException {
		// Requires credentials acquired with a private key and not yet released. A new wrapper is
		// built on every call.
		if (prvk == null) {
			throw new CapiException("Object not found",
					10021);
		}
		return new AS_PrivateKey(this);
	} // getPrivateKey

	/**
	 * Do Signature RSA
	 * 
	 * @param buffer
	 *            to be signed
	 * @return bytearray with signed buffer if successful
	 * @throws CapiException
	 *             if failed
	 */
	@Override
	byte[] doSign(byte[] buffer) throws CapiException {
		if (debug)
			print("doSign alias=" + thealias);
		if (prvk == null) { // should never happen
			throw new CapiException("Object not found",
					10021);
		}
		try {
			// sign
			session.signInit(1, null, prvk); // CKM_RSA_PKCS
			if (debug)
				print("signing RSA LENGTH: in=" + buffer.length);
			// The output fits moduli up to 4096 bits. For example, a 2048-bit key gives n = 256,
			// and only those bytes are returned.
			byte[] as_outsign = new byte[512]; // contains the signature on sign
												// return
			int n = session.sign(buffer, 0, buffer.length, as_outsign, 0);
			if (debug)
				print("signed  OK        :  n =" + n);
			byte[] signed = new byte[n];
			System.arraycopy(as_outsign, 0, signed, 0, n);
			return signed;
		} catch (PKCS11Exception e) { // should never happen
			if (debug)
				Trace.print(e);
			throw CapiException.convert(e, false, true);
		}
	} // sign

	/**
	 * Do decryption.
	 * 
	 * @param buffer
	 *            to be decrypted
	 * @return bytearray with clear text buffer if successful
	 * @throws CapiException
	 *             if failed
	 */

	@Override
	byte[] doDecrypt(byte[] buffer) throws CapiException {
		if (debug)
			print("doDecrypt alias=" + thealias);
		if (prvk == null) { // should never happen
			throw new CapiException("Object not found",
					10021);
		}
		try {
			session.decryptInit(1, null, prvk); // CKM_RSA_PKCS
			if (debug)
				print("LENGTH: in=" + buffer.length);
			// Recovered plaintext is never longer than the modulus, so 512 bytes covers keys up to
			// 4096 bits.
			byte[] decrypted = new byte[512];
			int n = session.decrypt(buffer, 0, buffer.length, decrypted, 0);
			if (debug)
				print("decrypt OK        :  n =" + n);
			byte[] body = new byte[n];
			System.arraycopy(decrypted, 0, body, 0, n);
			return body;
		} catch (PKCS11Exception e) { // should never happen
			if (debug)
				Trace.print(e);
			throw CapiException.convert(e, false, true);
		}
	}// doDecrypt

	// *****************************************************************
	//
	// OBJECT LOCATION
	//
	// *****************************************************************

	/**
	 * Given an alias identifying a RSA key on token, get the corresponding
	 * RivateKey, Publickey and PKCS11 objects for certificate, and set the
	 * sessions, slotes, rsakey, pubkey and certificare accordingly. The alias
	 * of keys and certificate must of course match.
	 * 
	 * @param pin
	 *            PIN for normal user reference session (null for deferred login
	 *            on pinpads)
	 * @param checkpersistence
	 *            if true the pin is passed on and the private key is required
	 * @throws CapiException
	 *             if cannot establish certificate object, and rsa keys.
	 */
	private void getRSAcredential(final String pin,
			final boolean checkpersistence) throws CapiException {
		if (debug)
			print("getRSAcredential");
		boolean ok = false;
		try {
			if (debug)
				print("getting alias:" + thealias);
			// GET KEYS
			// get a reference session if needed, or pass null to wait for
			// pinpads;
			PKCS11Object[] objs = pkcs11.getRSAcredential(thealias,
					6,
					checkpersistence ? pin : null);
			// Exactly three entries are expected, in order: private key, public key, certificate.
			if (objs == null || objs.length != 3)
				throw new CapiException("array not found",
						10023);
			this.prvk = objs[0];
			// A missing private key is accepted only for certificate-only reads.
			if (checkpersistence && this.prvk == null)
				throw new CapiException("private key object not found",
						10021);
			this.pubk = objs[1];
			if (this.pubk == null)
				throw new CapiException("public key object not found",
						10021);
			this.crtk = objs[2];
			if (this.crtk == null)
				throw new CapiException("certificate object not found",
						10022);
			// get reference to the session and token
			this.session = this.crtk.getSession();
			if (this.session == null)
				throw new CapiException("session object not found",
						10040);
			this.tokenslot = this.session.getSlot();
			if (this.tokenslot == null)
				throw new CapiException("slot object not found",
						10040);

			if (debug) {
				print("get alias:" + thealias);
			}
			ok = true;

		} catch (CapiException e) {
			if (debug)
				Trace.print(e);
			throw e;
		} catch (PKCS11Exception e) {
			if (debug)
				Trace.print(e);
			throw CapiException.convert(e, false, true);
		} catch (Exception e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Internal error",
					10040);
		} finally {
			// Any failure clears every field, so the instance never keeps a partial set of
			// credentials.
			if (!ok) {
				this.tokenslot = null;
				this.session = null;
				this.prvk = null;
				this.pubk = null;
				this.crtk = null;
			}
		}
	}

	/**
	 * Get Public Key
	 * 
	 * @return Public_Key extracted from Token (CKO_PUBLIC_KEY)
	 * @throws CapiException
	 */
	@Override
	PublicKey getPublicKey() throws CapiException {
		if (debug)
			print("getPublicKey...");
		// Valid only between a successful credential fetch and the next release.
		if (this.pubk == null)
			throw new CapiException("Object not found",
					10021);

		// get params for RSA-PublicKeySpec
		BigInteger modul = null;
		BigInteger pubex = null;
		PublicKey pub = null;
		KeyFactory kf = null;
		try {
			if (debug)
				print("getting BigInteger Modulus key...");
			modul = pubk
					.getBigIntegerAttributeValue(288); // CKA_MODULUS
			if (debug)
				print("getting BigInteger PubExponent key...");
			pubex = pubk
					.getBigIntegerAttributeValue(290); // CKA_PUBLIC_EXPONENT
			if (debug)
				print("RSAPubKey ...");
			// The key is rebuilt from modulus and exponent, so no private material leaves the
			// token.
			RSAPublicKeySpec ks = new RSAPublicKeySpec(modul, pubex);
			kf = KeyFactory.getInstance("RSA");
			pub = kf.generatePublic(ks);
			return pub;
		} catch (PKCS11Exception e) {
			if (debug)
				Trace.print(e);
			throw CapiException.convert(e, false, true);
		} catch (Exception e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Internal error",
					1003);
		}
	}// getPublicKey

	// *****************************************************************
	//
	// COMMON & UTILITY `
	//
	// *****************************************************************

	/**
	 * Instance print method
	 * 
	 * @param msg
	 *            is the message to log
	 */
	@Override
	void print(final String msg) {
		Trace.print(System.currentTimeMillis() + ":[ASToken]" + msg);
	} // print

	/**
	 * Static print method
	 * 
	 * @param msg
	 *            is the message to log
	 */
	static void sprint(final String msg) {
		Trace.print(System.currentTimeMillis() + ":[ASToken]" + msg);
	} // print

	/**
	 * @param debug1 sets debug active
	 */
	public static void setDebug(boolean debug1) {
		
		// Also switches the cipher's trace flag, so one call controls both classes.
		debug = debug1;
		AS_RSACipher.debug = debug1;
	}

} // class
