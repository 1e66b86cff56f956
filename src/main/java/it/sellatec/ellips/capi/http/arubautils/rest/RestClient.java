/*
 * Sends REST and JSON requests through a UrlClient given by the caller. The constructor changes
 * that client's SSL trust settings, so every other user of the same UrlClient sees them too, and
 * it reads the debug flag once. Each send method builds a RequestData, calls downloadUrl and maps
 * the UrlReturn. The deprecated methods catch every exception and only log it, while sendRequest
 * lets exceptions propagate.
 */
package it.sellatec.ellips.capi.http.arubautils.rest;

import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {
	
	/**
	 * Without a caller logger, output goes under UrlClient's logger name, not RestClient's.
	 */
	private static final Logger defaultLogger = LoggerFactory.getLogger(UrlClient.class);
    private Logger logger = null;
    private UrlClient client = null;
    /**
     * Only the exact value "true" turns this on. Any other value, or no property at all, leaves it
     * false.
     */
    boolean debug = false;
	
	public RestClient(UrlClient client, KeyStore cdb, boolean ignorecert) {
		this(client,cdb,ignorecert,null);
		
	}
	
	public RestClient(UrlClient client, KeyStore cdb, boolean ignorecert, Logger logger)
	{
		if(logger==null) {
			this.logger = defaultLogger;
		}else {
			this.logger = logger;
		}
		this.client = client;
		// With ignorecert true, both SSL setters are called and cdb is ignored. Otherwise a
		// non-null cdb becomes the truststore, and a null one leaves the client unchanged.
		if(ignorecert) {
			client.setSSLTrustAllRoot(ignorecert);
			client.setSSLHallHostVerified(ignorecert);
		}
		else {
			if(cdb!=null) {
				client.setTrustStore(cdb);
			}
		}
		if(System.getProperties().getProperty("zalmeno.asb.gw.debug")!=null) {
			debug = System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true");
		}
	}
	
	/**
	 * Effettua una chiamata REST
	 */
	@Deprecated
	public String sendJson(String url,String value, URLCredentials cred) {
		String strReturn="";
		try {
			RequestData rdata = new RequestData();
			// A null value throws here, and the catch below turns it into a logged empty result.
			rdata.setPostdata(value.getBytes("UTF8"));
			rdata.setType("JSON");
			if(debug) {
				logger.debug(value);
			}
			UrlReturn ret = client.downloadUrl(url,rdata, cred);
			// Success means the status starts with "OK". Any other status leaves the empty string,
			// so callers cannot tell failure from an empty body.
			if(ret.getStatus().startsWith("OK")) {
				strReturn=new String(ret.getData(),"UTF-8");
			}
			else {
				logger.error(ret.getStatusMessage());
			}
		}
		catch (Exception ex) {
			logger.info(ex.getMessage());
		}
		return strReturn;
	}
	
	/**
	 * Effettua una chiamata REST
	 */
	@Deprecated
	public byte[] sendJsonByte(String url,byte[] value, URLCredentials cred) {
		// Stays null on any failure or non-OK status.
		byte[] arrReturn=null;
		try {
			RequestData rdata = new RequestData();
			rdata.setPostdata(value);
			rdata.setType("JSON");
			if(debug) {
				logger.debug(new String(value,"UTF-8"));
			}
			UrlReturn ret = client.downloadUrl(url,rdata, cred);
			if(ret.getStatus().startsWith("OK")) {
				arrReturn=ret.getData();
			}
			else {
				logger.error(ret.getStatusMessage());
			}
		}
		catch (Exception ex) {
			logger.info(ex.getMessage());
		}
		return arrReturn;
	}

	@Deprecated
	public RestResponse sendRawJson(String url, byte[] value, URLCredentials cred) {
		// Always returns a response. An exception sets the status to "KO" with the exception's
		// message.
		RestResponse response=new RestResponse();
		try {
			RequestData rdata = new RequestData();
			rdata.setPostdata(value);
			rdata.setType("JSON");
			if(debug) {
				logger.debug(new String(value,"UTF-8"));
			}
			UrlReturn ret = client.downloadUrl(url,rdata, cred);
			response.setStatus(ret.getStatus());
			response.setMessage(ret.getStatusMessage());
			if(ret.getStatus().startsWith("OK")) {
				response.setResponseData(ret.getData());
			}
			else {
				logger.error(ret.getStatusMessage());
				// Error data is copied only on a non-OK status and only when present.
				if(ret.getErrordata()!=null) {
					response.setErrorData(ret.getErrordata());
				}
			}
		}
		catch (Exception ex) {
			logger.info(ex.getMessage());
			response.setStatus("KO");
			response.setMessage(ex.getMessage());
		}
		return response;
	}
	
	/**
	 * Effettua una chiamata REST
	 */
	public RestResponse sendRequest(String url, RestClientRequest request, URLCredentials cred) {
		RestResponse response = new RestResponse();
		RequestData data = new RequestData();
		data.setParam(request.getParameters());
		String method = request.getMethod();
		// Type and body are sent only for POST or PUT. For GET, DELETE and similar calls, a body
		// set on the request is dropped.
		if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
			data.setType(request.getType());
			if(request.getBody()!=null) {
				data.setPostStream(request.getBody());
			}
		}
		UrlReturn ret = client.downloadUrl(url, data, cred, method);
		response.setStatus(ret.getStatus());
		response.setMessage(ret.getStatusMessage());
		// Data and error data are copied whatever the status, so callers must check the status
		// themselves.
		response.setResponseData(ret.getData());
		response.setErrorData(ret.getErrordata());
		return response;
	}
}
