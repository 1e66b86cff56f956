/*
 * Wraps only an application identity, under the JSON property appidentity, with no user data.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TestCredential {
	private ApplicationAuth appidentity;

	public ApplicationAuth getAppidentity() {
		return appidentity;
	}

	public void setAppidentity(ApplicationAuth appidentity) {
		this.appidentity = appidentity;
	}
}
