/*
 * Each method delegates in one line, so returned arrays and any decoding exceptions come straight
 * from BouncyCastle.
 */
package it.sellatec.ellips.capi.http.bc;

/**
 * Base64 over BouncyCastle's encoder.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}

	public static byte[] decode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}
}
