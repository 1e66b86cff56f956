/*
 * X509TrustManager that forwards every check to the first X509TrustManager produced by the
 * platform's default TrustManagerFactory with no explicit key store, so it accepts or rejects
 * exactly what the default trust store does. TSL.openStream installs it on HTTPS connections when
 * host checking is requested.
 */
package it.sellatec.ellips.capi.tsl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
* A TrustManager backed by the platform's default trust store, 
*  used for the https connections that download the TSL
*  
*/
class TslTrustManager implements X509TrustManager {

	/**
	 * Looked up once per instance; construction fails with IllegalStateException when no default
	 * trust manager can be obtained.
	 */
	private final X509TrustManager defaultTrustManager = getDefaultTrustManager();

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	};

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
	};

	/**
	 * Returns the certificate issuers accepted by the platform's default
	 * trust store.
	 **/
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

	private static X509TrustManager getDefaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			TrustManager[] tms = tmf.getTrustManagers();
			for (int i = 0; i < tms.length; i++) {
				if (tms[i] instanceof X509TrustManager)
					return (X509TrustManager) tms[i];
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage());
		}
		// Reached only when the factory returned no X509TrustManager at all.
		throw new IllegalStateException("No X509TrustManager available");
	}
}
