/*
 * Collects the inputs for a hash-signing request: a certificate id, the hash and its hash type, an
 * Auth identity, a require-cert flag and a session id.
 */
package it.sellatec.ellips.capi.rs.util;

public class SignHashInnerRequest {
	private String certID;
	private String hash;
	private String hashtype;
	private Auth identity;
	/**
	 * A primitive boolean, so it reads false rather than null when never set, and its getter is
	 * named isRequirecert.
	 */
	private boolean requirecert;
	/**
	 * The underscore carries into the accessor names getSession_id and setSession_id.
	 */
	private String session_id;

	public String getCertID() {
		return certID;
	}

	public void setCertID(String certID) {
		this.certID = certID;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getHashtype() {
		return hashtype;
	}

	public void setHashtype(String hashtype) {
		this.hashtype = hashtype;
	}

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	public boolean isRequirecert() {
		return requirecert;
	}

	public void setRequirecert(boolean requirecert) {
		this.requirecert = requirecert;
	}

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}
}
