/*
 * Client for a remote HSM back-end service. It covers six operations: token certificate listing,
 * credential validation, opening and closing sessions, signing and decryption. Each operation
 * serializes its request bean to JSON and POSTs it through the shared UrlClient, with the caller's
 * credentials, to baseUrl joined with "HsmBEService/webresources/hsmutils/" and the operation
 * name. The reply body is then read back into the matching result bean. Failures never propagate:
 * they are logged, and the method returns either null (tokenCert) or a preset error object. The
 * instance holds no per-call state, so the same object can serve different base URLs and
 * credentials.
 */
package zalmeno.capi.hsmservice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.capi.hsmservice.beans.HsmCertificate;
import zalmeno.capi.hsmservice.beans.HsmCloseSession;
import zalmeno.capi.hsmservice.beans.HsmDecrypt;
import zalmeno.capi.hsmservice.beans.HsmDecryptReturn;
import zalmeno.capi.hsmservice.beans.HsmOpenSession;
import zalmeno.capi.hsmservice.beans.HsmOpenSessionReturn;
import zalmeno.capi.hsmservice.beans.HsmSign;
import zalmeno.capi.hsmservice.beans.HsmSignReturn;
import zalmeno.capi.hsmservice.beans.HsmTokenCert;
import zalmeno.capi.hsmservice.beans.HsmUtilsReturn;
import zalmeno.capi.hsmservice.beans.HsmValidateCredentials;

import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import org.slf4j.Logger;

public class HsmLigthwareClient {
	
	private UrlClient client;
	private Logger logger;
	/**
	 * Shared by every call and configured once in the constructor, so that null fields of request
	 * beans are left out of each JSON body.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	
	public HsmLigthwareClient(UrlClient client,Logger logger) {
		this.client = client;
		this.logger = logger;
		this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		
	}
	
	/**
	 * Returns the certificates parsed from a JSON array, or null on any failure. There is no null
	 * check on the reply data, so a reply without a body also ends in an exception that is logged,
	 * giving null.
	 */
	public HsmCertificate[] tokenCert(URLCredentials creds,String baseUrl, HsmTokenCert request) {
		UrlReturn reply = null;
		try {
            RequestData requestData = new RequestData();
            requestData.setPostdata(mapper.writeValueAsBytes(request));
			requestData.setType("JSON");
			reply = client.urlRequest(createUrl(baseUrl,"HsmBEService/webresources/hsmutils/token_certs"), "POST", requestData,creds);
			// new String(byte[]) decodes the body with the platform default charset before Jackson
			// parses it.
			return mapper.readValue(new String(reply.getData()),HsmCertificate[].class);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}
	
	/**
	 * Starts from an error result with code "0001" and message "General Error". The server's own
	 * result replaces it only when a body arrives and parses. Any exception, such as a
	 * serialization, transport or parse failure or a null baseUrl in createUrl, is logged and the
	 * preset error is returned.
	 */
	public HsmUtilsReturn validateCredentials(URLCredentials creds,String baseUrl, HsmValidateCredentials request) {
		HsmUtilsReturn objReturn = new HsmUtilsReturn();
	  	objReturn.setCode("0001");
		objReturn.setMsg("General Error");
		UrlReturn reply = null;
		try {
            RequestData requestData = new RequestData();
            requestData.setPostdata(mapper.writeValueAsBytes(request));
			requestData.setType("JSON");
			reply = client.urlRequest(createUrl(baseUrl,"HsmBEService/webresources/hsmutils/validate_credentials"), "POST", requestData,creds);
			// When the reply carries no data the code stays "0001" and only the message becomes
			// "Network Error", so callers cannot tell the two cases apart by code alone.
			if (reply.getData()!=null)
				return mapper.readValue(new String(reply.getData()),HsmUtilsReturn.class);
			objReturn.setMsg("Network Error");	
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return objReturn;
	}
	
	/**
	 * Same flow as validateCredentials; on success the parsed HsmOpenSessionReturn also carries
	 * the session id issued by the server.
	 */
	public HsmOpenSessionReturn openSession(URLCredentials creds,String baseUrl, HsmOpenSession request) {
		HsmOpenSessionReturn objReturn = new HsmOpenSessionReturn();
	  	objReturn.setCode("0001");
		objReturn.setMsg("General Error");
		UrlReturn reply = null;
		try {
            RequestData requestData = new RequestData();
            requestData.setPostdata(mapper.writeValueAsBytes(request));
			requestData.setType("JSON");
			reply = client.urlRequest(createUrl(baseUrl,"HsmBEService/webresources/hsmutils/open_session"), "POST", requestData,creds);
			if (reply.getData()!=null)
				return mapper.readValue(new String(reply.getData()),HsmOpenSessionReturn.class);
			objReturn.setMsg("Network Error");	
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return objReturn;
	}
	
	public HsmUtilsReturn closeSession(URLCredentials creds,String baseUrl, HsmCloseSession request) {
		HsmUtilsReturn objReturn = new HsmUtilsReturn();
	  	objReturn.setCode("0001");
		objReturn.setMsg("General Error");
		UrlReturn reply = null;
		try {
            RequestData requestData = new RequestData();
            requestData.setPostdata(mapper.writeValueAsBytes(request));
			requestData.setType("JSON");
			reply = client.urlRequest(createUrl(baseUrl,"HsmBEService/webresources/hsmutils/close_session"), "POST", requestData,creds);
			if (reply.getData()!=null)
				return mapper.readValue(new String(reply.getData()),HsmUtilsReturn.class);
			objReturn.setMsg("Network Error");	
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return objReturn;
	}
	
	/**
	 * Same preset-error flow as the other operations, posting to the "sign" endpoint and parsing
	 * an HsmSignReturn.
	 */
	public HsmSignReturn sign(URLCredentials creds,String baseUrl, HsmSign request) {
		HsmSignReturn objReturn = new HsmSignReturn();
	  	objReturn.setCode("0001");
		objReturn.setMsg("General Error");
		UrlReturn reply = null;
		try {
            RequestData requestData = new RequestData();
            requestData.setPostdata(mapper.writeValueAsBytes(request));
			requestData.setType("JSON");
			reply = client.urlRequest(createUrl(baseUrl,"HsmBEService/webresources/hsmutils/sign"), "POST", requestData,creds);
			if (reply.getData()!=null)
				return mapper.readValue(new String(reply.getData()),HsmSignReturn.class);
			objReturn.setMsg("Network Error");	
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return objReturn;
	}
	
	public HsmDecryptReturn decrypt(URLCredentials creds,String baseUrl, HsmDecrypt request) {
		HsmDecryptReturn objReturn = new HsmDecryptReturn();
	  	objReturn.setCode("0001");
		objReturn.setMsg("General Error");
		UrlReturn reply = null;
		try {
            RequestData requestData = new RequestData();
            requestData.setPostdata(mapper.writeValueAsBytes(request));
			requestData.setType("JSON");
			reply = client.urlRequest(createUrl(baseUrl,"HsmBEService/webresources/hsmutils/decrypt"), "POST", requestData,creds);
			if (reply.getData()!=null)
				return mapper.readValue(new String(reply.getData()),HsmDecryptReturn.class);
			objReturn.setMsg("Network Error");	
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		return objReturn;
	}
	
	private String createUrl(String base, String path) {
		if (base.endsWith("/")) 
			return base+path;
		else return base+"/"+path;
	}
	

}
