/*
 * Has the same identity member as TempPwdRequest plus a typeAuth, a string value and a binary
 * blobvalue.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TempPwdRequestEx {
	private Auth identity;
	private String typeAuth;
	private String value;
	/**
	 * Base64 text in JSON; null when absent, and the accessors pass the array itself without a
	 * copy.
	 */
	private byte[] blobvalue;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	public String getTypeAuth() {
		return typeAuth;
	}

	public void setTypeAuth(String typeAuth) {
		this.typeAuth = typeAuth;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public byte[] getBlobvalue() {
		return blobvalue;
	}

	public void setBlobvalue(byte[] blobvalue) {
		this.blobvalue = blobvalue;
	}
}
