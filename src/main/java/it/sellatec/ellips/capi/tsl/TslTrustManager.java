/*
 * Wraps the platform's default X509 trust manager and hands each client check, server check and
 * accepted-issuers query straight to it. The TSL passed in is only kept in the tsl field.
 */
package it.sellatec.ellips.capi.tsl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TslTrustManager implements X509TrustManager{
	
	final TSL tsl;
	
	private final X509TrustManager defaultTrustManager;
	
	
	TslTrustManager(TSL aTsl){
		tsl = aTsl;
		// Resolved once per instance, so a failure to find a trust manager surfaces from the
		// constructor.
		defaultTrustManager = loadDefaultTrustManager();
	}

	
	/**
	 * Initialising the factory with a null KeyStore makes it use the JRE default trust store. The
	 * first X509TrustManager found is returned, and a security error or finding none ends in
	 * IllegalStateException.
	 */
	private static X509TrustManager loadDefaultTrustManager(){
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] tms = tmf.getTrustManagers();
			for (int i = 0; i < tms.length; i++) {
				if (tms[i] instanceof X509TrustManager) {
					return (X509TrustManager) tms[i];
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}
	
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}
	
	
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
	}
	
	
	public X509Certificate[] getAcceptedIssuers(){
		return defaultTrustManager.getAcceptedIssuers();
	}
}
