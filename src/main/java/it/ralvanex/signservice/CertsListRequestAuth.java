/*
 * Identifies the caller by an application identity rather than a user Auth, and adds a separate
 * username string.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CertsListRequestAuth {
	private ApplicationAuth identity;
	private String username;

	public ApplicationAuth getIdentity() {
		return identity;
	}

	public void setIdentity(ApplicationAuth identity) {
		this.identity = identity;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
