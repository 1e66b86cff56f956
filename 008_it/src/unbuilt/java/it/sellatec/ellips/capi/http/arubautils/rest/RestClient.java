/*
 * Sends JSON bodies through one shared UrlClient and returns the reply as a String, as raw bytes
 * or as a RestResponse. The constructor configures certificate trust on that client once, so every
 * later send uses that setup. Each send method wraps the body in a RequestData of type JSON and
 * treats a status beginning with "OK" as success. On failure each one logs the cause instead of
 * throwing.
 */
package it.sellatec.ellips.capi.http.arubautils.rest;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {

	/**
	 * Used whenever the constructor receives a null logger.
	 */
	private static final Logger logger2 = LoggerFactory.getLogger(UrlClient.class.getName());
	private Logger logger = null;
	private UrlClient client = null;
	/**
	 * When true, each outgoing body is logged at debug level before sending.
	 */
	boolean debug=false;
	
	public RestClient(UrlClient client,  CertDB cdb, boolean ignorecert){
		this(client,cdb,ignorecert,null);
	}

	public RestClient(UrlClient client,  CertDB cdb, boolean ignorecert, Logger logger){
		if (logger==null){
			this.logger = logger2;
		}
		else{
			this.logger =logger;
		}
		this.client =client;
		// TRUST SP SSL
		if (ignorecert){
			this.client.setSSLTrustAllRoot(ignorecert);
			this.client.setSSLHallHostVerified(ignorecert);
		}
		else{
			if (cdb!=null){
				try {
					this.client.setTrustStore(cdb, null);
				} catch (CertDBException ex) {
					this.logger.error(ex.getMessage(),ex);
				}
			}
		}
		
		// Only the exact value "true" turns debug on. Any other value, or a missing property,
		// leaves it false.
		if (System.getProperties().getProperty("zalmeno.asb.gw.debug")!=null){ 
			debug = System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true");
		}
	}
	
	
	public String sendJson(String url,String value,URLCredentials cred){
		// Stays empty on a non-OK status or on any exception, so an empty reply and a failure look
		// the same to the caller.
		String strReturn = "";
		try {
			RequestData rdata = new RequestData();
			rdata.setPostdata(value.getBytes("UTF8"));
			rdata.setType("JSON");
			if (debug==true){
				logger.debug(value);
			}
			UrlReturn ret=client.downloadUrl(url, rdata, cred);
			if (ret.getStatus().startsWith("OK")==true){
				strReturn =new String(ret.getData(), "UTF-8");
			}
			else{
				logger.error(ret.getStatusMessage());
			}

		} catch (Exception ex) {
			logger.info(ex.getMessage());
		}
		return strReturn;
	}
	
	@Deprecated
	public byte[] sendJsonByte(String url,byte[] value,URLCredentials cred) {
		// Failure gives null here, unlike the empty string that sendJson returns.
		byte[] arrReturn = null;
		try {
			RequestData rdata = new RequestData();
			rdata.setPostdata(value);
			rdata.setType("JSON");
			if (debug==true){
				logger.debug(new String(value, "UTF-8"));
			}
			UrlReturn ret=client.downloadUrl(url, rdata, cred);
			if (ret.getStatus().startsWith("OK")==true){
				arrReturn =ret.getData();
			}
			else{
				logger.error(ret.getStatusMessage());
			}
		} catch (Exception ex) {
			logger.info(ex.getMessage());
		}
		return arrReturn;
	}
	
	public RestResponse sendRawJson(String url,byte[] value,URLCredentials cred){

		// Always returned. Status and message are copied even on success, and error data is copied
		// only when the reply carries some.
		RestResponse response=new RestResponse();
		UrlReturn ret;
		try {
			RequestData rdata = new RequestData();
			rdata.setPostdata(value);
			rdata.setType("JSON");
			if (debug==true){
				logger.debug(new String(value, "UTF-8"));
			}
			ret = client.downloadUrl(url, rdata, cred);
			response.setStatus(ret.getStatus());
			response.setMessage(ret.getStatusMessage());
			if (ret.getStatus().startsWith("OK")==true){
				response.setResponseData(ret.getData());
			}
			else{
				logger.error(ret.getStatusMessage());
				if (ret.getErrordata()!=null){
					response.setErrorData(ret.getErrordata());
				}
			}
					
			
		} catch (Exception ex) {
			logger.info(ex.getMessage());
			// Any exception becomes a response with status KO that carries the exception message.
			response.setStatus("KO");
			response.setMessage(ex.getMessage());
		}
		
		return response;
		
	}
	

}
