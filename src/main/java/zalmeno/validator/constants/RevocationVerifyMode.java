package zalmeno.validator.constants;

/**
 * Order of the revocation checks (the verify.mode setting holds one of these names).
 */
public enum RevocationVerifyMode {
	OCSPFIRST,
	CRLFIRST,
	OCSPONLY,
	CRLONLY
}
