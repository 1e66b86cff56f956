package it.sellatec.ellips.capi.http.arubautils;

import java.io.IOException;

/**
 * A reply with an HTTP status other than 200: the status code and the body of the error reply.
 */
public class HttpStatusException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int status_code;

	private final byte[] errodata;

	public HttpStatusException(int status_code, byte[] errodata, Throwable cause) {
		super("HTTP status " + status_code, cause);
		this.status_code = status_code;
		this.errodata = errodata;
	}

	public int getStatus_code() {
		return status_code;
	}

	public byte[] getErrodata() {
		return errodata;
	}
}
