package zalmeno.validator.constants;

/**
 * Format of a parsed signature.
 */
public enum SignatureFormat {
	CADES,
	PADES,
	XADES,
	TST
}
