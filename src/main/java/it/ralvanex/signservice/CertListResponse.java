/*
 * Carries status, return code and description strings alongside a key, a usage, an extended
 * authentication flag and an array of Certificato entries.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CertListResponse {
	private String status;
	private String return_code;
	private String description;
	private String key;
	private String usage;
	/**
	 * Primitive, so it reads false when the JSON omits it; its property name comes from
	 * isRequireExtendedAuth.
	 */
	private boolean requireExtendedAuth;
	/**
	 * Null when the reply has no certlist; the getter returns this same array, so changes made by
	 * the caller show up here.
	 */
	private Certificato[] certlist;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReturn_code() {
		return return_code;
	}

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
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

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public boolean isRequireExtendedAuth() {
		return requireExtendedAuth;
	}

	public void setRequireExtendedAuth(boolean requireExtendedAuth) {
		this.requireExtendedAuth = requireExtendedAuth;
	}

	public Certificato[] getCertlist() {
		return certlist;
	}

	public void setCertlist(Certificato[] certlist) {
		this.certlist = certlist;
	}
}
