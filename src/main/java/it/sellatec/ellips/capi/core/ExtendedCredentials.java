package it.sellatec.ellips.capi.core;

/**
 * Credentials beyond a PIN (e.g. a one-time password) handed to openSessionWithExtendedAuth; each
 * token checks the concrete type it needs.
 */
public interface ExtendedCredentials {
}
