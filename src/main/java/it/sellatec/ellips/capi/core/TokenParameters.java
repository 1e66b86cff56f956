package it.sellatec.ellips.capi.core;

/**
 * Parameters a token implementation receives in initializeLib; each implementation checks the
 * concrete type it needs.
 */
public interface TokenParameters {
}
