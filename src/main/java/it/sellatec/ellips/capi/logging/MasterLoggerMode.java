/*
 * Defines three enum modes whose ordinals follow declaration order: NewOnly 0, DefaultConfig 1,
 * All 2.
 */
package it.sellatec.ellips.capi.logging;

public enum MasterLoggerMode {
	NewOnly, DefaultConfig, All
}
