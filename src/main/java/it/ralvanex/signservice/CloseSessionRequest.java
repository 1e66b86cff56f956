/*
 * Holds a session_id string together with an Auth identity.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CloseSessionRequest {
	private Auth identity;
	/**
	 * The underscore stays in the JSON name because Jackson derives it from getSession_id.
	 */
	private String session_id;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}
}
