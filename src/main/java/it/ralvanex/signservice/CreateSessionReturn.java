/*
 * Holds a return_code and a sessionId, both as strings.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateSessionReturn {
	private String return_code;
	/**
	 * Camel case here, unlike session_id in CloseSessionRequest, so the two JSON names differ.
	 */
	private String sessionId;

	public String getReturn_code() {
		return return_code;
	}

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
