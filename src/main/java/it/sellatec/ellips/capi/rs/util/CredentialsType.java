package it.sellatec.ellips.capi.rs.util;

/**
 * Credential kinds sent as the "type" of a sendCredential request; the names are the typeAuth
 * values the gateway calls use.
 */
public enum CredentialsType {
	OTP, CNS, CNS2
}
