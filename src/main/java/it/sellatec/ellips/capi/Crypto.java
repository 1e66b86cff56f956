package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.util.encoders.Hex;

/**
 * 
 * Utility class to perform different operations using the smart card, such as 
 * - signature calculation using either the private key associated with a certain alias 
 * - signature verification providing the signed data and the X509 certificate
 * - computation of a digest according to the algorithm specified
 */
public class Crypto {
	/*
	 * List of supported algorithms for the
	 * {@link #hash(byte[], String)} method
	 */
	public final static String HASH_ALG_SHA1 = "SHA-1";
	/**
	 * Names are upper-cased before lookup in hash(), so case does not matter. Note "SHA256" has no
	 * hyphen here, unlike Crypto_ISO9796d2PSSSigner.HASH_ALG_SHA256, so the two sets of names are
	 * not interchangeable.
	 */
	public final static String HASH_ALG_MD2 = "MD2";
	public final static String HASH_ALG_MD5 = "MD5";
	public final static String HASH_ALG_RIPEMD128 = "RIPEMD128";
	public final static String HASH_ALG_RIPEMD160 = "RIPEMD160";
	public final static String HASH_ALG_SHA256 = "SHA256";
	/**
	 * Shared by all instances. When false, nothing is traced and caught exceptions are only turned
	 * into CapiException codes.
	 */
	static boolean debug = false;

	public Crypto() {
		if (debug)
			print("constructor OK");
	}

	/**
	 * Builds the digital signature of an array of bytes.
	 * 
	 * The private key associated with the alias parameter is used to calculate
	 * the digital signature of the data passed as byte array The input byte
	 * array must be a message digest, i.e. it must have been produced by one of
	 * the algorithms listed above using the method
         *
         * {@link #hash(byte[], String) }
	 * 
	 * 
	 * @param alias
	 * @param data
	 * @return
	 * @throws CapiException
	 */
	public byte[] sign(String alias, byte[] data) throws CapiException {

		if (debug)
			print("sign using alias " + alias);
		// Both arguments are required. data reaches the cipher unchanged, so it must already be
		// the bytes to sign (a digest), not the raw message.
		if (data == null || alias == null) {
			throw new CapiException("Null parameters", 1001);
		}

		// A null result means no token holds this alias. It is reported as 10003 before any key is
		// touched.
		TokenSpi tokenspi = Token.getTokenSpi(alias);
		if (tokenspi == null)
			throw new CapiException("Token not initialized",
					10003);

		// The token is locked while the key is fetched and the cipher runs, so concurrent
		// signatures on the same token are serialised.
		synchronized (tokenspi) {
			return signHash(data, tokenspi.getPrivateKey(alias));

		}
	}

	/**
	 * Verifies the signature computed on the provided byte array
	 * 
	 * @param hash
	 *            the message digest
	 * @param signature
	 * @param certificate
	 * @throws CapiException
	 *             in case of unsuccessfull verification or other error
	 */

	public void verify(byte[] hash, byte[] signature, byte[] certificate)
			throws CapiException {
		if (debug)
			print("verify");

		// Registers the provider before the "BC" lookup below. If it is not registered,
		// getInstance throws NoSuchProviderException, which ends as 1003 through the generic
		// catch.
		Token.initializeSecurityProvider();

		if (hash == null || signature == null || certificate == null) {
			throw new CapiException("Null parameters", 1001);
		}

		Certificate cert = new Certificate(certificate);
		PublicKey pubKey = cert.getPublicKey();

		byte[] toBeUnwrapped = signature;

		// recupero lo hash dalla firma (toBeUnwrapped)
		Cipher rsaCipher;
		byte[] result = null;
		boolean ok = false;
		try {
			// Decrypting with the public key under PKCS#1 padding recovers exactly the bytes
			// signHash encrypted with the private key. The check is therefore a plain byte
			// comparison, and any structure around the digest must already be inside hash.
			rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");

			rsaCipher.init(Cipher.DECRYPT_MODE, pubKey);

			result = rsaCipher.doFinal(toBeUnwrapped);

			if (Util.equalsBlock(result, hash)) {
				ok = true;

			} else {
				if (debug)
					print("failed verify without errors:");
				if (debug)
					print("orig.hash: " + new String(Hex.encode(hash)));
				if (debug)
					print("resulting: " + new String(Hex.encode(result)));
			}
		} catch (NoSuchAlgorithmException e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Internal error", 1003);
		} catch (NoSuchPaddingException e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Internal error", 1003);
		} catch (BadPaddingException e) {
			// Padding and block-size failures are reported as 3010, the same code as a mismatch,
			// so callers cannot tell them apart.
			if (debug)
				Trace.print(e);
			throw new CapiException("Invalid signature",
					3010);
		} catch (IllegalBlockSizeException e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Invalid signature",
					3010);
		} catch (InvalidKeyException e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Invalid key format",
					3000);
		} catch (Exception e) {
			if (debug)
				Trace.print(e);
			throw new CapiException("Invalid signature",
					3010);
		}

		if (!ok) {
			throw new CapiException("Invalid signature",
					3010);
		}

	}

	/**
	 * computes a digest of the input array using the algorithm specified
	 * 
	 * @param data
	 *            - the data to hash
	 * @param algorithm
	 *            - the algorithm to use
	 * @return the computed digest
	 * @throws CapiException
	 */
	public byte[] hash(byte[] data, String algorithm) throws CapiException {
		if (debug)
			print("hash (byte[])");

		Token.initializeSecurityProvider();

		if (data == null || algorithm == null) {
			throw new CapiException("null params", 1001);
		}
		MessageDigest md = null;

		String providerName = "BC";
		try {
			// "sha-1" and "SHA-1" select the same digest. An unknown name becomes 3011.
			md = MessageDigest.getInstance(algorithm.toUpperCase(), providerName);
			if (debug)
				print("hash getInstance OK for " + algorithm + providerName);
			md.update(data);
			return md.digest();
		} catch (java.security.NoSuchAlgorithmException ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Invalid algorithm",
					3011);
		} catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Internal error", 1003);
		}
	}

	/**
	 * computes a digest of the input stream using the algorithm specified
	 * reading 512 bytes from the input stream at a time
	 * 
	 * @param inputStream 
         *              - the inputStream to hash
         * @param algorithm
	 *            - the algorithm to use
	 * @return the computed digest
	 * @throws CapiException
	 */
	public byte[] hash(InputStream inputStream, String algorithm)
			throws CapiException {
		// The block size only changes memory use and read calls, not the resulting digest.
		return hash(inputStream, algorithm, 512);

	}
	/**
	 * 
	 * computes a digest of the input stream using the algorithm specified
	 * reading BLOCK_LEN bytes from the input stream at a time
	 * 
	 * @param inputStream 
         *              - the inputStream to hash
	 * @param BLOCK_LEN 
         *              - the number of bytes to be read from the stream at a time
	 * @param algorithm
	 *            - the algorithm to use
	 * @return the computed digest
	 * @throws CapiException 
	 */
	public byte[] hash(InputStream inputStream, String algorithm, int BLOCK_LEN)
			throws CapiException {
		
		if (debug)
			print("hash (inputstream block= "+BLOCK_LEN+")");

		Token.initializeSecurityProvider();

		if (inputStream == null || algorithm == null) {
			throw new CapiException("null params", 1001);
		}
		MessageDigest md = null;

		String providerName = "BC";
		try {
			md = MessageDigest.getInstance(algorithm.toUpperCase(), providerName);
			if (debug)
				print("hash getInstance OK for " + algorithm + providerName);
			// BLOCK_LEN must be positive. A negative size fails here as 1003, and with 0 every
			// read returns 0 without ever reaching end of stream.
			byte[] block = new byte[BLOCK_LEN];
			int len = 0;
			while((len = inputStream.read(block)) != -1){
				// A zero-length read carries no data and is skipped.
				if (len == 0)
					continue;
				if (len == block.length)
					md.update(block);
				else{//last block partially filled
					if (debug) print("Crypto: hash last block read;len ="+len);
					// Only the first len bytes come from this read; the rest of block still holds
					// the previous read and must not be hashed. Example: 1300 bytes with 512-byte
					// blocks hash 512, 512, then 276.
					byte[] lastB = new byte[len];
					System.arraycopy(block, 0, lastB, 0, len);
					md.update(lastB);
				}
			
			}
			// The stream is closed here once fully read, so callers must not reuse it. It is
			// closed only on this path.
			inputStream.close();
			return md.digest();
		} catch (java.security.NoSuchAlgorithmException ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Invalid algorithm",
					3011);
		} catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Internal error", 1003);
		}
	}
	private byte[] signHash(byte[] hash, PrivateKey privKey)
			throws CapiException {

		try {
			// Raw PKCS#1 encryption with the private key from the "Sellatec" provider. The input is
			// padded and signed as given, with no digest computed here.
			Cipher cipher = Cipher
					.getInstance("RSA/ECB/PKCS1Padding", "Sellatec");
			cipher.init(Cipher.ENCRYPT_MODE, privKey);

			byte[] signed = cipher.doFinal(hash);

			return signed;
		} catch (java.security.NoSuchAlgorithmException ex) {
			if (debug)
				Trace.print(ex);
			
			throw new CapiException("Internal error", 1003);

		} catch (NoSuchPaddingException ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Internal error", 1003);
		} catch (BadPaddingException ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Invalid signature",
					3010);
		} catch (IllegalBlockSizeException ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Invalid signature",
					3010);
		} catch (InvalidKeyException ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Invalid key format",
					3000);
		} catch (Exception ex) {
			if (debug)
				Trace.print(ex);
			throw new CapiException("Invalid signature",
					3010);
		} catch (CapiError ce) {
			if (debug)
				Trace.print(ce);
			throw ce.getCapiException();
		}

	}

	private void print(String msg) {
		Trace.print("[Crypto] " + msg);
	}

}
