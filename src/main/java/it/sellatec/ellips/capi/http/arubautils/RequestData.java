package it.sellatec.ellips.capi.http.arubautils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What a request sends: a body (bytes or a stream), its kind for the providers ("TSA", "SOAP",
 * "JSON", "OCSP"), content type, SOAP action, Accept header and extra header parameters.
 */
public class RequestData {

	private byte[] postdata = null;

	private InputStream postStream = null;

	private String type = null;

	private String contentType = null;

	private String soapAction = null;

	private String acceptHeader = null;

	private List<Parameters> param = new ArrayList<Parameters>();

	public RequestData() {
	}

	public RequestData(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getPostdata() {
		return postdata;
	}

	public void setPostdata(byte[] postdata) {
		this.postdata = postdata;
	}

	public InputStream getPostStream() {
		return postStream;
	}

	public void setPostStream(InputStream postStream) {
		this.postStream = postStream;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getAcceptHeader() {
		return acceptHeader;
	}

	public void setAcceptHeader(String acceptHeader) {
		this.acceptHeader = acceptHeader;
	}

	public List<Parameters> getParam() {
		return param;
	}

	/**
	 * A null list is kept as an empty one: the providers walk it without a check.
	 */
	public void setParam(List<Parameters> param) {
		this.param = param == null ? new ArrayList<Parameters>() : param;
	}
}
