package it.sellatec.ellips.capi.signature;

/**
 * Signature levels in ascending order: callers compare them with compareTo, so a level later in
 * the list includes the data of the earlier ones (T adds a time-stamp, LT the validation data, LTA
 * an archive time-stamp).
 */
public enum SignatureLevel {
	BES,
	T,
	LT,
	LTA
}
