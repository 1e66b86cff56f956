/*
 * Checks TLS peer certificate chains against one root certificate embedded as PEM text. A static
 * initializer parses that PEM once, when the class loads. It keeps the certificate in a
 * one-element array for getAcceptedIssuers. It also builds an in-memory KeyStore holding only that
 * certificate, and gets an X509TrustManager delegate from it through the default
 * TrustManagerFactory. Both check methods forward to that delegate, and all instances share this
 * static state.
 */
package it.ralvanex.ca.provider.remotesign;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

/**
 * Has no instance fields, so every instance behaves the same and creating more of them adds no
 * state.
 */
public class NullTrustManager implements TrustManager, X509TrustManager
{
	// ====================================================================
	// logger
	// ====================================================================
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	// ====================================================================
	// root certificate
	// ====================================================================
	private static final String ROOT =
			"-----BEGIN CERTIFICATE-----\n" +
                    "MIIEpjCCA46gAwIBAgIQaROHsnolGR1KH7nA4AD/eDANBgkqhkiG9w0BAQUFADBt\n" +
                    "MQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSgwJgYDVQQL\n" +
                    "DB9TZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIFNTTCAxMRowGAYDVQQDDBFBcnVi\n" +
                    "YVBFQyBTU0wgQ0EgMTAeFw0wOTAxMjkwMDAwMDBaFw0yOTAxMjkyMzU5NTlaMG0x\n" +
                    "CzAJBgNVBAYTAklUMRgwFgYDVQQKDA9BcnViYVBFQyBTLnAuQS4xKDAmBgNVBAsM\n" +
                    "H1NlcnZpemkgZGkgY2VydGlmaWNhemlvbmUgU1NMIDExGjAYBgNVBAMMEUFydWJh\n" +
                    "UEVDIFNTTCBDQSAxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8giP\n" +
                    "3QQJu7+gEZKKReAQ+Kwid7k/+YvN1+rS2oulGmFkT23FoeNyyzh4BmLBkTQUFrm6\n" +
                    "1a2RCRFvUs6hxqDzGGeGkuM7kLrlYtaUpF/8zJn3y23UQiEvkgvLnr9JdNdweY8Y\n" +
                    "EfabuNNBd4AXmekFmHYFJDpLclwmKqn4rCV/i6Fwh4683KsqwctNNSm2GlTeyAlI\n" +
                    "I+B8BIikhieO25DXVGj6gNvl/3KM7t82kHHzRspMlcn7K43bqHMq2pOaG0oVVv3b\n" +
                    "yuofp3LNKxsjnWxhGGF8r+Ww2wjIf7cR+202cznLSN9u40MkZmHz8q7/JSfffe5f\n" +
                    "Oyb/HSbfT5zTozAnKwIDAQABo4IBQDCCATwwPwYIKwYBBQUHAQEEMzAxMC8GCCsG\n" +
                    "AQUFBzABhiNodHRwOi8vb2NzcC5hcnViYXBlYy50cnVzdGl0YWxpYS5pdDASBgNV\n" +
                    "HRMBAf8ECDAGAQH/AgEAMEYGA1UdIAQ/MD0wOwYKKwYBBAGB6C0BBTAtMCsGCCsG\n" +
                    "AQUFBwIBFh9odHRwczovL2NhLmFydWJhcGVjLml0L2Nwcy5odG1sMG4GA1UdHwRn\n" +
                    "MGUwY6BhoF+GXWh0dHA6Ly9vbnNpdGVjcmwuYXJ1YmFwZWMudHJ1c3RpdGFsaWEu\n" +
                    "aXQvQXJ1YmFQRUNTcEFTZXJ2aXppZGljZXJ0aWZpY2F6aW9uZVNTTDEvTGF0ZXN0\n" +
                    "Q1JMLmNybDAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0OBBYEFOtWZ91JO3FXNft1Ewnr\n" +
                    "WBluB5jMMA0GCSqGSIb3DQEBBQUAA4IBAQA07wpdJO9EiZ0O5eQ7VL6YTRRfB0dI\n" +
                    "9UVgtdZhBpPXJAymnTI1r3vumbbp2ypWlhtfJahXc5mBFhGu0jBFTeNGS9ZrECad\n" +
                    "gZWyNwZY0ZaGeSczrthpvbiakuGx/D54pKSyTimHBH2hyp7lA0qpD5H/XffVZSie\n" +
                    "V4d8zhCWI3o0B8H5jd2cCUZipXfJAujaZvznjLwvkBHOWsvWavL/sNdoE+4lrz2F\n" +
			"a0kTL1IQ97+mxKxEfdqtpr0bCmcjZ1SdhxWpj1wxOpEmluYpNnbGdepxZNzEnslP\n" +
			"eGtPni2yaBUqNVLGMwUdpXKQgqvcg8gyCIKgxMPuWPWqCyMME85LiCOF\n" +
			"-----END CERTIFICATE-----\n";
			
	/**
	 * Filled by the static initializer, and set back to null if the PEM cannot be parsed;
	 * getAcceptedIssuers returns whatever it holds.
	 */
	private static X509Certificate[] roots = null;
	
	/**
	 * Stays null if any initialization step throws or the factory returns no X509TrustManager;
	 * retrieveDelegate turns that null into a CertificateException.
	 */
	private static X509TrustManager delegate = null;
	
	// ====================================================================
	// root certificate loading
	// ====================================================================
	static
	{
		// Each failure is logged and not rethrown, so loading the class still succeeds and the
		// problem shows up later when a trust check runs.
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			roots = new X509Certificate[1];
			// generateCertificate reads the PEM header, Base64 body and footer from this stream.
			ByteArrayInputStream in = new ByteArrayInputStream(ROOT.getBytes(Charset.defaultCharset()));
			X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
			roots[0] = cert;
			
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty keystore, so the embedded root becomes
			// its only entry.
			ks.load(null, null);
			// Stored as a trusted certificate entry; the alias only has to be unique within this
			// keystore.
			ks.setCertificateEntry("root", cert);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initializing with this keystore makes the embedded root the only trust anchor, in
			// place of the JVM's default trusted certificates.
			tmf.init(ks);
			// Takes the first X509TrustManager and skips other TrustManager kinds; if none is
			// found, delegate stays null.
			for (TrustManager tm : tmf.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					delegate = (X509TrustManager)tm;
					break;
				}
			}
		}
		catch (CertificateException ex) { logger.error(ex.getMessage(), ex); roots = null; }
		catch (GeneralSecurityException ex) { logger.error(ex.getMessage(), ex); }
		catch (IOException ex) { logger.error(ex.getMessage(), ex); }
	}
	
    /**
     * Returns the shared array itself, which is null if the PEM could not be parsed.
     */
    private static X509Certificate[] retrieveRoot() { return roots; }
    
    private static X509TrustManager retrieveDelegate() throws CertificateException
    {
    	// Checked on every call, so a failed static initialization shows up as a rejected
    	// certificate and not as a NullPointerException.
    	if (delegate == null) throw new CertificateException("No trust anchor available");
    	return delegate;
    }
    
    // ====================================================================
    // X509TrustManager implementation
    // ====================================================================
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
    	// validate against the root certificate
    	retrieveDelegate().checkClientTrusted(chain, authType);
    }
    
    /**
     * Accepts the server chain only if the delegate can build a path to the embedded root;
     * otherwise its CertificateException propagates to the caller.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
    	// validate against the root certificate
    	retrieveDelegate().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
    	// Advertises only the embedded root as an acceptable issuer; the result may be null after
    	// a parse failure.
    	return retrieveRoot();
    }
}
