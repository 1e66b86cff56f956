package it.sellatec.ellips.capi.http.arubautils;

import java.util.List;

/**
 * Result of a request: status "OK" or "KO", a message, the body, the body of an error reply,
 * the HTTP status code of a failed request, the cookies the server set and the content type of
 * an HTTP reply.
 */
public class UrlReturn {

	private String status = null;

	private String statusMessage = null;

	private byte[] data = null;

	private byte[] errordata = null;

	private int status_code = 0;

	private List<String> cookieList = null;

	private String contentType = null;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getErrordata() {
		return errordata;
	}

	public void setErrordata(byte[] errordata) {
		this.errordata = errordata;
	}

	public int getStatus_code() {
		return status_code;
	}

	public void setStatus_code(int status_code) {
		this.status_code = status_code;
	}

	public List<String> getCookieList() {
		return cookieList;
	}

	public void setCookieList(List<String> cookieList) {
		this.cookieList = cookieList;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
