package it.sellatec.ellips.capi.core;

/**
 * Signals that a certificate is expired. 
 *
 */
public class CertificateExpiredException extends CapiException {

  /**
   * Fixed message and CERT_EXPIRED code, so callers can test either the type or the code.
   */
  public CertificateExpiredException ()
  {
    super("Certificate is expired", CERT_EXPIRED);
  }

}
