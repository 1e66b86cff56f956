/*
 * A plain mutable holder that RestClient fills from a UrlReturn. Every field starts null, and the
 * getters return the stored arrays themselves, not copies.
 */
package it.sellatec.ellips.capi.http.arubautils.rest;

/**
 * Answer of a REST call: status "OK"/"KO", message, body and body of an error reply.
 */
public class RestResponse {

	private String status = null;

	private String message = null;

	private byte[] responseData = null;

	/**
	 * sendRawJson sets this only on a non-OK status, while sendRequest always assigns it, possibly
	 * null.
	 */
	private byte[] errorData = null;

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
}
