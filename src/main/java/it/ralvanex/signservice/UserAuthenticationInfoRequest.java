/*
 * Names a user by username and domain, sent with an application identity rather than an Auth.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAuthenticationInfoRequest {
	private String username;
	private String domain;
	/**
	 * Same JSON name, appidentity, as in CredentialListQuery and TestCredential, so one
	 * ApplicationAuth object serves all three.
	 */
	private ApplicationAuth appidentity;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public ApplicationAuth getAppidentity() {
		return appidentity;
	}

	public void setAppidentity(ApplicationAuth appidentity) {
		this.appidentity = appidentity;
	}
}
