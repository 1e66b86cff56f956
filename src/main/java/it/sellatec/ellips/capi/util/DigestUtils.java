/*
 * Computes message digests over a stream or a byte array with the JCA MessageDigest named by the
 * DigestAlgorithm's toString. Results come back as raw bytes, as lowercase or uppercase hex, or as
 * Base64 through toBase64. Every byte-array and hex overload ends in calculate(DigestAlgorithm,
 * InputStream).
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
	
	/** A digest value in Base64, as XML signature manifests carry it. */
	public static String toBase64(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.toBase64String(data);
	}

	private static String toHex(byte[] data, boolean capitalize) {
		StringBuilder buf = new StringBuilder();
		for(int i=0; i < data.length; i++) {
			// Starts with the high nibble; the do-while runs twice per byte and switches to the
			// low nibble, so 0xAF gives "af" and each byte yields exactly two characters.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		}
		String hex = buf.toString();
		// Letters are built lowercase, so only capitalize changes the result.
		return capitalize ? hex.toUpperCase() : hex.toLowerCase();
	}
	
	public static byte[] calculate(DigestAlgorithm algo, InputStream is) throws NoSuchAlgorithmException, IOException {
		// If no installed provider knows the name, this throws NoSuchAlgorithmException.
		MessageDigest algorithm = MessageDigest.getInstance(algo.toString());
		
		BufferedInputStream bis = new BufferedInputStream(is);
		// Reading to the end through DigestInputStream feeds every byte to the digest; the stream
		// is not closed here, so closing it is left to the caller.
		DigestInputStream dis = new DigestInputStream(bis, algorithm);
		while (dis.read() != -1) ;
		return algorithm.digest();
	}
	
	public static byte[] calculate(DigestAlgorithm algo, byte[] message) throws IOException, NoSuchAlgorithmException {
		ByteArrayInputStream is = new ByteArrayInputStream(message);
		byte[] arrReturn = null;

		try {
			arrReturn = calculate(algo, is);
		} finally {
			// Sits in finally, so the wrapper stream is handed to Util.closeQuietly even when
			// digesting throws.
			Util.closeQuietly(is);
		}
		
		return arrReturn;
	}
	
	public static String calculateHexString(DigestAlgorithm algo, InputStream is) throws IOException, NoSuchAlgorithmException {
		byte[] arrReturn = calculate(algo, is);
		return toHex(arrReturn, false);
	}
	
	public static String calculateHexString(DigestAlgorithm algo, InputStream is, boolean capitalize) throws IOException, NoSuchAlgorithmException {
		byte[] arrReturn = calculate(algo, is);
		return toHex(arrReturn, capitalize);
	}
	
	public static String calculateHexString(DigestAlgorithm algo, byte [] message) throws IOException, NoSuchAlgorithmException {
		byte[] arrReturn = calculate(algo, message);
		return toHex(arrReturn, false);
	}
	
	public static String calculateHexString(DigestAlgorithm algo, byte [] message, boolean capitalize) throws IOException, NoSuchAlgorithmException {
		byte[] arrReturn = calculate(algo, message);
		return toHex(arrReturn, capitalize);
	}
}
