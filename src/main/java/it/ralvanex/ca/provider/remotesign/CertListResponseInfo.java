/*
 * Carries a certificate-list response as a mutable bean: a Certificato array plus description,
 * key, return code, status and service URL strings, each stored and returned as given.
 */
package it.ralvanex.ca.provider.remotesign;

import it.ralvanex.signservice.Certificato;

public class CertListResponseInfo {
	/**
	 * The setter keeps the passed array reference and the getter returns that same reference, so
	 * element changes made by the caller show here too.
	 */
	private Certificato[] certlist;
	private String description;
	private String key;
	private String return_code;
	private String status;
	private String serviceurl;

	public Certificato[] getCertlist() {
		return certlist;
	}

	public void setCertlist(Certificato[] certlist) {
		this.certlist = certlist;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getReturn_code() {
		return return_code;
	}

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getServiceurl() {
		return serviceurl;
	}

	public void setServiceurl(String serviceurl) {
		this.serviceurl = serviceurl;
	}
}
