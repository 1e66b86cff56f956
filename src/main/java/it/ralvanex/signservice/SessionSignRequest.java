/*
 * Wraps a whole SignRequest with a session string, so the nested request keeps its own identity,
 * certID and data.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionSignRequest {
	private String session;
	private SignRequest request;

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public SignRequest getRequest() {
		return request;
	}

	public void setRequest(SignRequest request) {
		this.request = request;
	}
}
