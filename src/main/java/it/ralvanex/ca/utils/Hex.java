package it.ralvanex.ca.utils;

/**
 * Hexadecimal representation of binary data
 */
public class Hex {

	/**
	 * @return the bytes as upper case hexadecimal digits, two a byte
	 */
	public static String getHex(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.toHexString(data).toUpperCase();
	}
}
