/*
 * Names the data to sign, a certificate id and a signing mechanism, plus the Auth identity they go
 * with.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignRequest {
	private Auth identity;
	private String certID;
	/**
	 * Sent as Base64 in JSON; the accessors share the array, so changes made by the caller after
	 * setting are seen here.
	 */
	private byte[] dataToSign;
	private String signMech;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
	}

	public byte[] getDataToSign() {
		return dataToSign;
	}

	public void setDataToSign(byte[] dataToSign) {
		this.dataToSign = dataToSign;
	}

	public String getSignMech() {
		return signMech;
	}

	public void setSignMech(String signMech) {
		this.signMech = signMech;
	}
}
