package zalmeno.validator.x509status;

import zalmeno.validator.ValidationDate;

import it.sellatec.ellips.capi.core.Certificate;

/**
 * One way of finding a certificate's revocation status (OCSP, CRL).
 */
public interface X509StatusValidator {
	CertificateStatus checkStatus(Certificate cert, ValidationDate validationDate);
}
