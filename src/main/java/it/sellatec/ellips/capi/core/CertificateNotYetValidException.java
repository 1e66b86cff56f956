package it.sellatec.ellips.capi.core;

/**
 * Signals that a certificate is not yet valid.
 *
 */
public class CertificateNotYetValidException extends CapiException {

  /**
   * Fixed message and CERT_NOT_YET_VALID code, so callers can test either the type or the code.
   */
  public CertificateNotYetValidException()
  {
    super("Certificate is not yet valid", CERT_NOT_YET_VALID);
  }

}
