/*
 * Result holder for a hash-signing call, carrying a return code, a status, the signature, the
 * certificate id and a description, all as strings.
 */
package it.sellatec.ellips.capi.rs.util;

public class SignHashReturn {
	/**
	 * Each of these fields is null until its setter runs, and the class does not check any of them
	 * against another.
	 */
	private String return_code;
	private String status;
	private String signature;
	private String certID;
	private String description;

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

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
