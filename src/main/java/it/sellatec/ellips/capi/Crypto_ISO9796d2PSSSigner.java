/*
 * Signs and verifies streamed data with RSA keys through Sellatec_ISO9796d2PSSSigner, which
 * handles padding over a Sellatec_RSACipher that applies none. Both sign and verify pick a digest
 * from the name fixed at construction, read the stream in BLOCK_LEN chunks into the signer, and
 * close the stream even when reading fails. The implicit flag must be set before a call to take
 * effect. Verify leaves its outcome in instance fields for the two getters, and sign clears them,
 * so the getters only describe the latest call on this instance.
 */
package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Signs and verifies streamed data through Sellatec_ISO9796d2PSSSigner over RSA keys. After verify,
 * the recovered message and whether it was complete are kept on the instance.
 */
public class Crypto_ISO9796d2PSSSigner {
	/**
	 * The constructor accepts exactly these three names, ignoring case, so "sha-256" is accepted
	 * but "SHA256" is rejected with code 3011.
	 */
	public final static String HASH_ALG_SHA1 = "SHA-1";
	public final static String HASH_ALG_SHA256 = "SHA-256";
	public final static String HASH_ALG_RIPEMD160 = "RIPEMD160";

	/**
	 * Passed to each new signer in sign and verify.
	 */
	private boolean implicit = false;
	private String digestAlg = HASH_ALG_SHA1;
	/**
	 * Set from the signer after verification. It stays false if verify throws before reading the
	 * signer's state.
	 */
	private boolean hasFullMessage = false;
	private byte[] recoveredMessage = null;

	/**
	 * Static, so it applies to every instance at once.
	 */
	public static boolean debug = false;

	

	/**
	 * A null name throws NullPointerException from equalsIgnoreCase rather than a CapiException.
	 */
	public Crypto_ISO9796d2PSSSigner(String digestAlg) throws CapiException {
		if (digestAlg.equalsIgnoreCase(HASH_ALG_SHA1)
				|| digestAlg.equalsIgnoreCase(HASH_ALG_SHA256)
				|| digestAlg.equalsIgnoreCase(HASH_ALG_RIPEMD160)) {

			this.digestAlg = digestAlg;
		} else {
			throw new CapiException("Digest Algorithm: " + digestAlg
					+ " not supported", 3011);
		}
		if (debug)print("constructor OK");

	}

	public void setImplicit(boolean implicit) {
		this.implicit = implicit;
	}

	public void verify(InputStream inputStream, byte[] signature,
			byte[] certificate, int BLOCK_LEN) throws CapiException {
		if (debug)print("verify");
		Token.initializeSecurityProvider();
		// A non-RSA key fails the cast below, and the catch-all turns that into code 3010.
		Certificate cert = new Certificate(certificate);
		PublicKey pubKey = cert.getPublicKey();

		boolean ok = false;
		Sellatec_RSACipher rsaCipher;

		try {
			BigInteger exp = ((RSAPublicKey) pubKey).getPublicExponent();
			BigInteger mod = ((RSAPublicKey) pubKey).getModulus();

			// No padding here because the ISO 9796-2 signer removes the padding itself.
			rsaCipher = new Sellatec_RSACipher(); // RSAcipher che
													// permette doUpdate di
													// RSA

			rsaCipher.engineSetPadding("NOPADDING"); // tanto l'unpadding lo
														// fa il signer.

			Digest digest = null;

			// Same three names as the constructor, so the final else branch only runs if digestAlg
			// differs from them.
			if (digestAlg.equalsIgnoreCase(HASH_ALG_SHA1)) {
				digest = new SHA1Digest();
			} else if (digestAlg.equalsIgnoreCase(HASH_ALG_SHA256)) {
				digest = new SHA256Digest();
			} else if (digestAlg.equalsIgnoreCase(HASH_ALG_RIPEMD160)) {
				digest = new RIPEMD160Digest();
			} else {
				throw new CapiException("Digest Algorithm: " + digestAlg
						+ " not supported", 3011);
			}

			// false marks these as public-key parameters.
			RSAKeyParameters cipherParameters = new RSAKeyParameters(false,
					mod, exp);
			// Cleared before verifying so that a failure cannot leave values from an earlier call.
			recoveredMessage = null;
			hasFullMessage = false;
			Sellatec_ISO9796d2PSSSigner iso9796d2PSSSigner = null;
			iso9796d2PSSSigner = new Sellatec_ISO9796d2PSSSigner(rsaCipher,
					digest, digest.getDigestSize(), implicit

					);
			iso9796d2PSSSigner.init(false, cipherParameters, pubKey);
			byte[] block = new byte[BLOCK_LEN];
			int len = 0;
			try {
			// Zero-length reads are skipped. A short read passes only its len bytes, so stale
			// bytes from the previous block are never included.
			while ((len = inputStream.read(block)) != -1) {
				if (len == 0)
					continue;
				if (len == block.length)
					iso9796d2PSSSigner.update(block, 0, block.length);
				else {// last block partially filled
					if (debug) print("Crypto: hash last block read;len =" + len);
					iso9796d2PSSSigner.update(block, 0, len);

				}

			}
			} finally {
			// Closed after reading, even when reading fails, so callers must not reuse the stream.
			inputStream.close();
			}
			// A false result still lets the recovered message be stored below before the exception
			// at the end, so the getters describe the rejected signature too.
			ok = iso9796d2PSSSigner.verifySignature(signature);
			if (ok) {
				if (debug) print("signature successfully verified");
			} else {
				if (debug) print("signature verify failed");
			}
			if (debug) Trace.print("hasFullMessage: "
					+ iso9796d2PSSSigner.hasFullMessage());
			hasFullMessage = iso9796d2PSSSigner.hasFullMessage();
			recoveredMessage = iso9796d2PSSSigner.getRecoveredMessage();
		} catch (CapiException ce) {
			if (debug) Trace.print(ce);
			throw ce;
		} catch (NoSuchAlgorithmException e) {
			if (debug) Trace.print(e);
			throw new CapiException("Internal error. " + e.getMessage(),
					1003);
		} catch (NoSuchPaddingException e) {
			if (debug) Trace.print(e);
			throw new CapiException("Internal error. " + e.getMessage(),
					1003);
		} catch (BadPaddingException e) {
			if (debug) Trace.print(e);
			throw new CapiException("Invalid signature. " + e.getMessage(),
					3010);
		} catch (IllegalBlockSizeException e) {
			if (debug) Trace.print(e);
			throw new CapiException("Invalid signature. " + e.getMessage(),
					3010);
		} catch (InvalidKeyException e) {
			if (debug) Trace.print(e);
			throw new CapiException("Invalid key format. " + e.getMessage(),
					3000);
		} catch (Exception e) {
			if (debug) Trace.print(e);
			throw new CapiException("Invalid signature. " + e.getMessage(),
					3010);
		}

		if (!ok) {
			throw new CapiException("Invalid signature",
					3010);
		}

	}

	/*
	 * chiama internamente lo "Sellatec_ISO9796d2PSSSigner" ( file a parte )
	 */
	public byte[] sign(String alias, InputStream inputStream, int BLOCK_LEN)
			throws CapiException {

		// Any exception other than CapiException is rethrown with its message and code 50040.
		try {

			Token.initializeSecurityProvider();

			TokenSpi tokenspi = Token.getTokenSpi(alias);
			if (tokenspi == null)
				throw new CapiException("Token not initialized",
						10003);
			PrivateKey privKey = null;
			PublicKey pubKey = null;
			// Only the key lookups hold the token lock. Padding, hashing and the RSA operation run
			// after it is released.
			synchronized (tokenspi) {
				privKey = tokenspi.getPrivateKey(alias);
				if (debug) print("getPrivateKey done.");
				// prendo la pubKey.
				pubKey = tokenspi.getPublicKey(alias);
				if (debug) print("getPublicKey done.");
			}

			// The private key must implement RSAPrivateKey, otherwise the cast fails and sign
			// reports code 50040.
			BigInteger exp = ((RSAPrivateKey) privKey).getPrivateExponent();

			((RSAPublicKey) pubKey).getPublicExponent();
			// The modulus comes from the public key for the same alias, so both lookups must
			// succeed.
			BigInteger mod = ((RSAPublicKey) pubKey).getModulus();

			Sellatec_RSACipher rsaCipher = new Sellatec_RSACipher(); // RSAcipher che
														// permette doUpdate di
														// RSA
			rsaCipher.engineSetPadding("NOPADDING"); // tanto il padding lo
														// fa il signer.

			Digest digest = null;

			if (digestAlg.equalsIgnoreCase(HASH_ALG_SHA1)) {
				digest = new SHA1Digest();
			} else if (digestAlg.equalsIgnoreCase(HASH_ALG_SHA256)) {
				digest = new SHA256Digest();
			} else if (digestAlg.equalsIgnoreCase(HASH_ALG_RIPEMD160)) {
				digest = new RIPEMD160Digest();
			} else {
				throw new CapiException("Digest Algorithm: " + digestAlg
						+ " not supported", 3011);
			}


			// true marks these as private-key parameters.
			RSAKeyParameters cipherParameters = new RSAKeyParameters(true, mod,
					exp);
			// The signer's debug flag is static and is only ever switched on here, never off.
			if (debug){
				Sellatec_ISO9796d2PSSSigner.setDebug(true);
			}
			// Cleared because sign recovers nothing, so after a sign the getters return false and
			// null.
			recoveredMessage = null;
			hasFullMessage = false;
			Sellatec_ISO9796d2PSSSigner iso9796d2PSSSigner = null;
			iso9796d2PSSSigner = new Sellatec_ISO9796d2PSSSigner(rsaCipher,
					digest, digest.getDigestSize(), implicit

					);
			iso9796d2PSSSigner.init(true, cipherParameters, privKey);

			byte[] block = new byte[BLOCK_LEN];
			int len = 0;

			try {
			while ((len = inputStream.read(block)) != -1) {
				if (len == 0)
					continue;
				if (len == block.length)
					iso9796d2PSSSigner.update(block, 0, block.length);
				else {// last block partially filled

					iso9796d2PSSSigner.update(block, 0, len);

				}

			}
			} finally {
			inputStream.close();
			}

			// Produced only after the whole stream has been fed to the signer.
			byte[] s = iso9796d2PSSSigner.generateSignature();

			return s;
		} catch (CapiException ce) {
			throw ce;
		} catch (Exception ce) {
			if (debug) print(ce);
			if (debug) print("CapiException in sign ... " + ce.getMessage());
			throw new CapiException(ce.getMessage(), 50040);
		}
	}

	/**
	 * Meaningful only after verify on this instance.
	 */
	public boolean hasFullMessage() {

		return hasFullMessage;
	}

	/**
	 * Null after sign, or if verify failed before reaching the signer's result.
	 */
	public byte[] getRecoveredMessage() {

		return recoveredMessage;
	}

	private void print(String msg) {
		Trace.print("[Crypto_ISO9796d2PSSSigner] " + msg);
	}

	private void print(Exception ex) {
		Trace.print(ex);
	}

	/**
	 * Enables or disables the debugging mode
	 * 
	 * @param mode
	 */
	public static void setDebug(boolean mode) {
		// Also read by every instance's print checks, since the field is static.
		debug = mode;
	}
}
