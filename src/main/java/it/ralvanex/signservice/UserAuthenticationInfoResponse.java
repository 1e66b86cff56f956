/*
 * Holds a return_code and a credentialKey string; nothing else in an incoming reply is kept.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAuthenticationInfoResponse {
	private String return_code;
	/**
	 * Null when the JSON has no credentialKey member, as for any missing object property.
	 */
	private String credentialKey;

	public String getReturn_code() {
		return return_code;
	}

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
	}

	public String getCredentialKey() {
		return credentialKey;
	}

	public void setCredentialKey(String credentialKey) {
		this.credentialKey = credentialKey;
	}
}
