/*
 * Built from an application identity and a domain string, with no user identity.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialListQuery {
	/**
	 * JSON name appidentity, the same as the matching member of Auth and TestCredential.
	 */
	private ApplicationAuth appidentity;
	private String domain;

	public ApplicationAuth getAppidentity() {
		return appidentity;
	}

	public void setAppidentity(ApplicationAuth appidentity) {
		this.appidentity = appidentity;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
