package zalmeno.validator;

/**
 * Where a validation date comes from.
 */
public enum DateSource {
	SYSTEM,
	CUSTOM,
	TIMESTAMP,
	RSVERIFIED
}
