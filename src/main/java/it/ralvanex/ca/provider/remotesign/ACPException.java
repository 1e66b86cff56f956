package it.ralvanex.ca.provider.remotesign;

/**
 * Error of a remote signature gateway call: the message and the gateway return code.
 */
public class ACPException extends Exception {

	private final String code;

	public ACPException(String message, String code) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
