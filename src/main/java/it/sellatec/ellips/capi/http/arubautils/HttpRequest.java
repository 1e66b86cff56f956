/*
 * Plain mutable holder; getParameters returns the list itself, so callers add header parameters to
 * it in place.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A request for HttpClient: method, body and header parameters.
 */
public class HttpRequest {

	private String method = null;

	private InputStream body = null;

	private List<Parameters> parameters = new ArrayList<Parameters>();

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public InputStream getBody() {
		return body;
	}

	public void setBody(InputStream body) {
		this.body = body;
	}

	public List<Parameters> getParameters() {
		return parameters;
	}

	/**
	 * Unlike RequestData.setParam, a null list is stored as is, and the initial empty list is
	 * replaced.
	 */
	public void setParameters(List<Parameters> parameters) {
		this.parameters = parameters;
	}
}
