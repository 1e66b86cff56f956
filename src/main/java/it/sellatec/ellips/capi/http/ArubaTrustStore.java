package it.sellatec.ellips.capi.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Trust store for the remote signature services: the one named by the standard
 * javax.net.ssl.trustStore settings, else the JDK's cacerts. The same store serves every domain.
 */
public class ArubaTrustStore {

	public static KeyStore getTSRS() {
		return getTSRS(null);
	}

	/**
	 * Null when no store can be read; the callers then keep the default trust.
	 */
	public static KeyStore getTSRS(String domain) {
		String path = System.getProperty("javax.net.ssl.trustStore");
		String pwd = System.getProperty("javax.net.ssl.trustStorePassword");
		String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		if (path == null || path.isEmpty()) {
			path = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security"
					+ File.separator + "cacerts";
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			KeyStore ks = KeyStore.getInstance(type);
			ks.load(in, pwd == null ? null : pwd.toCharArray());
			return ks;
		} catch (IOException | GeneralSecurityException ex) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
	}
}
