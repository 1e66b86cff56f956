package it.sellatec.ellips.capi.logging;

/*
 * This enumeration will contain the set of logging levels
 * This are only dummy values that will be used to sort out the list of the log to show to the user
 */
public enum LoggerLevel {
	/**
	 * Levels are declared in ascending severity, so ordinal order is severity order, with NONE
	 * last.
	 */
	TRACE,
	DEBUG,
	INFO,
	WARN,
	ERROR,
	NONE
}
