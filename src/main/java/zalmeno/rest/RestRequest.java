/*
 * Runs an HTTP call through UrlClient and buffers the reply so it can be parsed. Subclass setters
 * fill body_content, contentType and cred. asObject then calls requestToStream, which builds the
 * request data, gives the client a fresh CacheOutputStream to write the response into, and returns
 * the cached bytes. Gson then reads those bytes as UTF-8 JSON.
 */
package zalmeno.rest;

import com.google.gson.Gson;

import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

public abstract class RestRequest{

	private UrlClient client;
	private String method;
	private String url;
	protected InputStream body_content = null;
	protected String contentType = null;
	protected Logger logger = null;
	/**
	 * Response buffer sized 2000000. It stays null if its creation in the constructor failed.
	 */
	private CacheOutputStream os = null;
	protected URLCredentials cred = null;
	
	
	RestRequest(UrlClient client,String url,String method, Logger logger) {
		this.client=client;
		this.url=url;
		this.method=method;
		this.logger=logger;
		try {
			os=new CacheOutputStream(2000000);
		} catch (IOException ex) {
			logger.error(ex.getMessage(),ex);
		}
	}
	
	public String asDocument() {
		return null;
	}
	
	public String asJson() {
		return null;
	}

    /**
     * Only POST carries request data; for other methods the client gets null data. The previous
     * buffer is closed and replaced, so each call starts with an empty one.
     */
    private InputStream requestToStream() throws RestException {
    	RequestData data = null;
    	if(method.equals("POST")) {
    		data=new RequestData();
    		data.setPostStream(body_content);
    		data.setContentType(contentType);
    		data.setType("JSON");
    	}
    	if(os!=null) {
    		os.close();
    		try {
				os=new CacheOutputStream(2000000);
			} catch (IOException ex) {
				logger.error(ex.getMessage(),ex);
				throw new RestException("Unable to create outputstream",ex,null,null,null,HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
    	}
    	UrlReturn objReturn=client.downloadHttpUrl(url,data,cred,os,null);
    	// Any status other than OK becomes a RestException carrying the client's status code,
    	// message and error data.
    	if(objReturn.getStatus().equals("OK")) {
			try {
				return os.getCache();
			} catch (IOException ex) {
				throw new RestException("Rest Caused By --> "+ex.getMessage(),ex,null,null,null,HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}else {
			throw new RestException("Rest unable to connect to server code:"+objReturn.getStatus_code(),objReturn.getStatusMessage(),objReturn.getErrordata(),objReturn.getStatus(),objReturn.getStatus_code());
		}
    }
	
	
	/**
	 * A read error while parsing is logged, and the method returns null.
	 */
	public <T> T asObject(Class<T> typeOfT) throws RestException {
		InputStream is=requestToStream();
		if(is!=null) {
			Gson gson = new Gson();
			try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
				return gson.fromJson(reader, typeOfT);
			} catch (IOException ex) {
				logger.error(ex.getMessage(),ex);
			}
		}
		return null;
	}
	
	/**
	 * Releases the response buffer when the object is finalized.
	 */
	@Override
	public void finalize() {
		if(os!=null) {
			os.close();
		}
	}
}
