package it.sellatec.ellips.capi.core;

/**
 * Credentials that open a signing session on a token; each token checks the concrete type it
 * needs.
 */
public interface SessionCredentials {
}
