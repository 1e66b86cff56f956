/*
 * Plain mutable holder with no checks; the byte arrays are stored and returned as given, without
 * copying.
 */
package it.sellatec.ellips.capi.http.arubautils;

/**
 * The answer HttpClient builds from a UrlReturn.
 */
public class HttpResponse {

	private String status = null;

	private String message = null;

	private byte[] responseData = null;

	private byte[] errorData = null;

	/**
	 * Stays 0 until setStatusCode is called; 0 is not a valid HTTP status, so it can mark that no
	 * code was recorded.
	 */
	private int statusCode = 0;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}

	public byte[] getErrorData() {
		return errorData;
	}

	public void setErrorData(byte[] errorData) {
		this.errorData = errorData;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
