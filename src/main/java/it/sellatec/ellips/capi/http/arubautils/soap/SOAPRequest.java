/*
 * Holds an HTTP request for a SOAP call, adds the SOAP action, and sets the method to POST on
 * construction.
 */
package it.sellatec.ellips.capi.http.arubautils.soap;

import it.sellatec.ellips.capi.http.arubautils.HttpRequest;

public class SOAPRequest extends HttpRequest {

	private String action;

	public SOAPRequest() {
		this.setMethod("POST");
	}

	public String getAction() {

		return this.action;
	}

	public void setAction(String _action) {

		this.action = _action;
	}

}
