/*
 * Decides TLS server trust in two stages. A chain is checked first against the JVM default trust
 * store. Only if that check fails is it checked against a key store holding just the PEM
 * certificate embedded below. That certificate is parsed once, in the static initializer, into
 * roots. If parsing fails, roots stays null, the fallback is disabled and getAcceptedIssuers
 * returns null. trustManager builds a new TrustManagerFactory on every call, so one server check
 * may create one or two factories.
 */
package it.sellatec.ellips.capi.http.arubautils.soap;

import it.sellatec.ellips.capi.core.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
 * Trust manager that accepts every client certificate chain, verifies server
 * chains against the platform trust store or the embedded root certificate,
 * and reports the embedded root certificate as the accepted issuer.
 */
public class NullTrustManager implements TrustManager, X509TrustManager {

  private static final Logger logger = Trace.getLogger("General");

  /**
   * PEM text parsed by the static initializer; its line breaks and BEGIN/END markers are part of
   * the format CertificateFactory reads.
   */
  private static final String root =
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
     * Either null or a one-element array; it is shared by the fallback check and
     * getAcceptedIssuers.
     */
    private static X509Certificate[] roots = null;

    static{
      // A parse failure is logged and roots is reset to null instead of failing class loading, so
      // the platform trust store check still works on its own.
      try{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
        roots = new X509Certificate[1];
        ByteArrayInputStream in = new ByteArrayInputStream(root.getBytes());
        X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
        roots[0] = cert;
      }
      catch(CertificateException ex){
				logger.error(ex.getMessage(),ex);
        roots = null;
      }
    }

  private static X509Certificate[] retriveRoot(){
    return roots;
  }

  /**
   * With embedded false the key store stays null, and init(null) makes the factory use the JVM
   * default trust store. With embedded true, only the single embedded certificate is trusted.
   */
  private static X509TrustManager trustManager(boolean embedded) throws CertificateException{
    try{
      KeyStore ks = null;
      if(embedded){
        ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null stream and password creates an empty key store, which must exist
        // before an entry can be set.
        ks.load(null, null);
        // Requires roots non-null; checkServerTrusted reaches this path only after its null check.
        ks.setCertificateEntry("root", roots[0]);
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ks);
      // Uses the first X509TrustManager the factory offers; if there is none, the final throw is
      // reached.
      for(TrustManager tm : tmf.getTrustManagers()){
        if(tm instanceof X509TrustManager){
          return (X509TrustManager)tm;
        }
      }
    }
    catch(IOException ex){
      // IO and security errors are wrapped so that callers, including checkServerTrusted, see only
      // CertificateException.
      throw new CertificateException(ex);
    }
    catch(GeneralSecurityException ex){
      throw new CertificateException(ex);
    }
    throw new CertificateException("No X509TrustManager available");
  }


  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType)
                          throws CertificateException{
  }


  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType)
                          throws CertificateException{
    try{
      trustManager(false).checkServerTrusted(chain, authType);
    }
    catch(CertificateException ex){
      // With no parsed certificate there is no fallback, so the default store's exception is
      // rethrown unchanged.
      if(roots == null){
        throw ex;
      }
      // If this second check also fails, its exception propagates and the first one is discarded.
      trustManager(true).checkServerTrusted(chain, authType);
    }
  }


  /**
   * Reports only the embedded certificate, not the platform store's issuers, and returns null when
   * parsing failed.
   */
  @Override
  public X509Certificate[] getAcceptedIssuers(){
    return retriveRoot();
  }
}
