package zalmeno.validator.constants;

/**
 * Source of a certificate's revocation status.
 */
public enum StatusValidation {
	NONE,
	EMBEDDED_CRL,
	EMBEDDED_OCSP
}
