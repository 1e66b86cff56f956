/*
 * Validates certificate chains against two X.509 trust managers in turn: one built from a single
 * PEM certificate embedded as a constant, and one backed by the platform's default trust store.
 * The certificate is parsed once in a static block and shared by every instance, while each
 * constructor call builds its own pair of managers. Client and server checks both go through one
 * routine. It accepts a chain as soon as either manager accepts it, and otherwise rethrows the
 * last rejection.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullTrustManager implements javax.net.ssl.TrustManager, javax.net.ssl.X509TrustManager {

    private static final Logger logger = LoggerFactory.getLogger(NullTrustManager.class);

    private static final String root = "-----BEGIN CERTIFICATE-----\n"
	    + "MIIEpjCCA46gAwIBAgIQaROHsnolGR1KH7nA4AD/eDANBgkqhkiG9w0BAQUFADBt\n"
	    + "MQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSgwJgYDVQQL\n"
	    + "DB9TZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIFNTTCAxMRowGAYDVQQDDBFBcnVi\n"
	    + "YVBFQyBTU0wgQ0EgMTAeFw0wOTAxMjkwMDAwMDBaFw0yOTAxMjkyMzU5NTlaMG0x\n"
	    + "CzAJBgNVBAYTAklUMRgwFgYDVQQKDA9BcnViYVBFQyBTLnAuQS4xKDAmBgNVBAsM\n"
	    + "H1NlcnZpemkgZGkgY2VydGlmaWNhemlvbmUgU1NMIDExGjAYBgNVBAMMEUFydWJh\n"
	    + "UEVDIFNTTCBDQSAxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8giP\n"
	    + "3QQJu7+gEZKKReAQ+Kwid7k/+YvN1+rS2oulGmFkT23FoeNyyzh4BmLBkTQUFrm6\n"
	    + "1a2RCRFvUs6hxqDzGGeGkuM7kLrlYtaUpF/8zJn3y23UQiEvkgvLnr9JdNdweY8Y\n"
	    + "EfabuNNBd4AXmekFmHYFJDpLclwmKqn4rCV/i6Fwh4683KsqwctNNSm2GlTeyAlI\n"
	    + "I+B8BIikhieO25DXVGj6gNvl/3KM7t82kHHzRspMlcn7K43bqHMq2pOaG0oVVv3b\n"
	    + "yuofp3LNKxsjnWxhGGF8r+Ww2wjIf7cR+202cznLSN9u40MkZmHz8q7/JSfffe5f\n"
	    + "Oyb/HSbfT5zTozAnKwIDAQABo4IBQDCCATwwPwYIKwYBBQUHAQEEMzAxMC8GCCsG\n"
	    + "AQUFBzABhiNodHRwOi8vb2NzcC5hcnViYXBlYy50cnVzdGl0YWxpYS5pdDASBgNV\n"
	    + "HRMBAf8ECDAGAQH/AgEAMEYGA1UdIAQ/MD0wOwYKKwYBBAGB6C0BBTAtMCsGCCsG\n"
	    + "AQUFBwIBFh9odHRwczovL2NhLmFydWJhcGVjLml0L2Nwcy5odG1sMG4GA1UdHwRn\n"
	    + "MGUwY6BhoF+GXWh0dHA6Ly9vbnNpdGVjcmwuYXJ1YmFwZWMudHJ1c3RpdGFsaWEu\n"
	    + "aXQvQXJ1YmFQRUNTcEFTZXJ2aXppZGljZXJ0aWZpY2F6aW9uZVNTTDEvTGF0ZXN0\n"
	    + "Q1JMLmNybDAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0OBBYEFOtWZ91JO3FXNft1Ewnr\n"
	    + "WBluB5jMMA0GCSqGSIb3DQEBBQUAA4IBAQA07wpdJO9EiZ0O5eQ7VL6YTRRfB0dI\n"
	    + "9UVgtdZhBpPXJAymnTI1r3vumbbp2ypWlhtfJahXc5mBFhGu0jBFTeNGS9ZrECad\n"
	    + "gZWyNwZY0ZaGeSczrthpvbiakuGx/D54pKSyTimHBH2hyp7lA0qpD5H/XffVZSie\n"
	    + "V4d8zhCWI3o0B8H5jd2cCUZipXfJAujaZvznjLwvkBHOWsvWavL/sNdoE+4lrz2F\n"
	    + "a0kTL1IQ97+mxKxEfdqtpr0bCmcjZ1SdhxWpj1wxOpEmluYpNnbGdepxZNzEnslP\n" + "eGtPni2yaBUqNVLGMwUdpXKQgqvcg8gyCIKgxMPuWPWqCyMME85LiCOF\n"
	    + "-----END CERTIFICATE-----\n";

    /**
     * Holds the parsed embedded certificate as a one-element array. It is left null when parsing
     * fails, which disables the root manager and makes getAcceptedIssuers return null.
     */
    private static java.security.cert.X509Certificate[] roots = null;

    static {
	try {
	    java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
	    roots = new java.security.cert.X509Certificate[1];
	    java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(root.getBytes());
	    java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) cf.generateCertificate(in);
	    roots[0] = cert;
	} catch (CertificateException ex) {
	    logger.error(null, ex);
	    // Discards the already allocated array, so later code treats the root as absent rather
	    // than seeing an array with a null slot.
	    roots = null;
	}
    }

    private final javax.net.ssl.X509TrustManager rootTrustManager;

    private final javax.net.ssl.X509TrustManager defaultTrustManager;

    private static java.security.cert.X509Certificate[] retrieveRoot() {
	return roots;
    }

    public NullTrustManager() {
	super();
	rootTrustManager = createRootTrustManager();
	// Passing a null store makes the factory fall back to the platform's default trust store.
	defaultTrustManager = createTrustManager(null);
    }

    private static javax.net.ssl.X509TrustManager createRootTrustManager() {
	java.security.cert.X509Certificate[] certs = retrieveRoot();
	// A missing root yields a null manager. The check then skips it and relies on the default
	// manager alone.
	if (certs == null || certs.length == 0 || certs[0] == null) {
	    return null;
	}
	try {
	    java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
	    // Loading with a null stream creates an empty store. A KeyStore must be loaded before
	    // entries can be set on it.
	    ks.load(null, null);
	    ks.setCertificateEntry("root", certs[0]);
	    return createTrustManager(ks);
	} catch (Exception ex) {
	    logger.error(null, ex);
	    return null;
	}
    }

    /**
     * Returns the first X509TrustManager produced by a default-algorithm factory for the given
     * store. It returns null if none is produced or if initialization throws, and callers treat
     * null as an unavailable manager.
     */
    private static javax.net.ssl.X509TrustManager createTrustManager(java.security.KeyStore ks) {
	try {
	    javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
		    .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
	    tmf.init(ks);
	    for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) {
		if (tm instanceof javax.net.ssl.X509TrustManager) {
		    return (javax.net.ssl.X509TrustManager) tm;
		}
	    }
	} catch (Exception ex) {
	    logger.error(null, ex);
	}
	return null;
    }

    private void check(java.security.cert.X509Certificate[] chain, String authType, boolean server) throws CertificateException {
	CertificateException failure = null;
	// Order matters here: the embedded root is tried first, and the first manager that accepts the
	// chain ends the check.
	for (javax.net.ssl.X509TrustManager tm : new javax.net.ssl.X509TrustManager[] { rootTrustManager, defaultTrustManager }) {
	    if (tm == null) {
		continue;
	    }
	    try {
		if (server) {
		    tm.checkServerTrusted(chain, authType);
		} else {
		    tm.checkClientTrusted(chain, authType);
		}
		return;
	    } catch (CertificateException ex) {
		// Only the latest rejection is kept. When both managers exist and both reject, the default
		// manager's exception is the one thrown.
		failure = ex;
	    }
	}
	// Reached only when no manager accepted. If both managers are null there is no rejection to
	// rethrow, so a generic exception is raised.
	throw failure != null ? failure : new CertificateException("No trust manager available");
    }

    // Accepts chains issued by the embedded root or by the platform's default trusted roots.
    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
	check(chain, authType, false);
    }

    // Accepts chains issued by the embedded root or by the platform's default trusted roots.
    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
	check(chain, authType, true);
    }

    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	// Advertises only the embedded root, not the default store's issuers. It returns null if the
	// root failed to parse.
	return retrieveRoot();
    }
}
