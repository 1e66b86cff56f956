package it.sellatec.ellips.capi.http.arubautils.rest;

import it.sellatec.ellips.capi.http.arubautils.HttpRequest;

/**
 * A request for RestClient.sendRequest: an HttpRequest with the body kind ("JSON"...).
 */
public class RestClientRequest extends HttpRequest {

	private String type = null;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
