package zalmeno.rest;

/**
 * A failed REST call: the status of the transport ("KO"), its message, the HTTP status code and
 * the body of the error reply.
 */
public class RestException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String statusMessage;

	private final byte[] errorData;

	private final String status;

	private final int statusCode;

	public RestException(String message, Throwable cause, String statusMessage, byte[] errorData, String status,
			int statusCode) {
		super(message, cause);
		this.statusMessage = statusMessage;
		this.errorData = errorData;
		this.status = status;
		this.statusCode = statusCode;
	}

	public RestException(String message, String statusMessage, byte[] errorData, String status, int statusCode) {
		this(message, null, statusMessage, errorData, status, statusCode);
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public byte[] getErrorData() {
		return errorData;
	}

	public String getStatus() {
		return status;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
