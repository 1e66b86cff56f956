package it.sellatec.ellips.capi.core;

/**
 * Unchecked counterpart of CapiException, carrying the same numeric error codes.
 */
public class CapiRuntimeException extends RuntimeException {

	private final int errorCode;

	public CapiRuntimeException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
