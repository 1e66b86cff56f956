/*
 * Specializes the generic HTTP client for SOAP calls. It supplies an empty SOAP response object,
 * and it maps each SOAP request's body, action and parameters into the request data that the base
 * class works with.
 */
package it.sellatec.ellips.capi.http.arubautils.soap;

import it.sellatec.ellips.capi.http.arubautils.HttpClient;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.security.KeyStore;

import org.slf4j.Logger;

public class SOAPClient extends HttpClient<SOAPRequest, SOAPResponse> {

	public SOAPClient(UrlClient urlClient, KeyStore trustStore, boolean overrideSSLCheck) {

		super(urlClient, trustStore, overrideSSLCheck);
	}

	public SOAPClient(UrlClient urlClient, KeyStore trustStore, boolean overrideSSLCheck, Logger urlClientLogger) {

		super(urlClient, trustStore, overrideSSLCheck, urlClientLogger);
	}

	@Override
	protected SOAPResponse buildEmptyResponse() {

		return new SOAPResponse();
	}

	@Override
	protected RequestData buildRequestData(SOAPRequest httpRequest) {

		RequestData rdata = new RequestData();
		rdata.setPostStream(httpRequest.getBody());
		rdata.setSoapAction(httpRequest.getAction());
		rdata.setParam(httpRequest.getParameters());
		// Labels the request data as SOAP. The request body becomes the POST stream, and the
		// action becomes its SOAP action.
		rdata.setType("SOAP");
		return rdata;
	}
}
