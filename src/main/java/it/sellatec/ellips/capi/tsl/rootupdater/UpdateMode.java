package it.sellatec.ellips.capi.tsl.rootupdater;

/**
 * Where RootUpdater takes the trusted roots from: the trusted lists themselves (TSL), the
 * certificate DB published on the update site (ATSL) or its signed form (ATSL_SIGNED), or a DB
 * file in the TSL folder (DEBUG).
 */
public enum UpdateMode {
	TSL,
	ATSL,
	ATSL_SIGNED,
	DEBUG
}
