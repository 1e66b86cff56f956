package it.sellatec.ellips.capi.signature;

/**
 * What a signature is made over.
 */
public enum SignatureType {
	DOCUMENT
}
