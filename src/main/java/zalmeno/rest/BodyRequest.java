/*
 * Collects the body, content type and credentials of a POST request into the fields inherited from
 * RestRequest, which sends the request when a result is asked for. Each setter returns this, so
 * calls can be chained before asObject.
 */
package zalmeno.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 *  Contiene le informazioni necessarie per effettuare una chiamata REST
 *
 */

public class BodyRequest extends RestRequest{
	
	public BodyRequest(UrlClient client,String url,Logger logger) {
		super(client, url,"POST",logger);
	}
	
	/**
	 * The object is turned into JSON with Gson, without HTML escaping, and encoded as UTF-8 bytes.
	 * For any other content type the method returns null and sets nothing.
	 */
	public BodyRequest body(Object obj, String contentType) {
		if(contentType.equals("application/json")) {
    	Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    	byte[] request_byte = gson.toJson(obj).getBytes(StandardCharsets.UTF_8);
    	return this.body(request_byte,contentType);
		}else if(contentType.equals("application/xml")) {
			return null;
		}
		return null;
	}
	
	public BodyRequest body(InputStream is, String contentType) {
		this.contentType = contentType;
		body_content=is;
		return this;
	}
	
	public BodyRequest body(byte[] content, String contentType) {
		this.contentType = contentType;
		body_content=new ByteArrayInputStream(content);
		return this;
	}
	
	/**
	 * Without a content type, the body is sent as application/octet-stream.
	 */
	public BodyRequest body(InputStream is) {
		return this.body(is,"application/octet-stream");
	}
	
	public BodyRequest body(byte[] content) {
		return this.body(content,"application/octet-stream");
	}
	
	public BodyRequest auth(URLCredentials cred) {
		this.cred=cred;
		return this;
	}


}
