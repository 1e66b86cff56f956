package it.sellatec.ellips.capi.core.msg;

/**
 * Severity of a validator message; NONE marks a message that carries no outcome.
 */
public enum MessageLevel {
	NONE,
	INFO,
	WARNING,
	ERROR
}
