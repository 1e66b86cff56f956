package it.sellatec.ellips.capi.signature;

/**
 * Where the signed data stands with respect to the signature.
 */
public enum SignatureMode {
	DETACHED,
	DETACHED_INTERNAL,
	ENVELOPED,
	ENVELOPING
}
