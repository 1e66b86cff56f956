package it.ralvanex.ca.pkcs11;

import it.sellatec.pkcs11.nat.NativePKCS11;

/**
 * Start-up access to the PKCS#11 layer.
 */
public class PKCS11Utils {

	private PKCS11Utils() {
	}

	/**
	 * Loads the JNI bridge (unless "it.ralvanex.actalisjpkcs11noload" says otherwise, as in
	 * NativePKCS11) and, when libPath is given, the PKCS#11 library at libPath, initialized.
	 *
	 * @return the library at libPath, or null when none is given
	 */
	public static NativePKCS11 getPKCS11(String libPath) {
		if (libPath == null) {
			String noLoad = System.getProperty("it.ralvanex.actalisjpkcs11noload");
			if (noLoad == null || noLoad.equals("false")) {
				System.loadLibrary("actalisjpkcs11");
			}
			return null;
		}
		return NativePKCS11.getInstance(libPath, true);
	}
}
