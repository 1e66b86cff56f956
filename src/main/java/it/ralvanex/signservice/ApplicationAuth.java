/*
 * Holds an application's user and password as a JSON bean whose property names, applicationuser
 * and applicationpassword, come from the getters; unknown incoming properties are dropped.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationAuth {
	private String applicationuser;
	private String applicationpassword;

	public String getApplicationuser() {
		return applicationuser;
	}

	public void setApplicationuser(String applicationuser) {
		this.applicationuser = applicationuser;
	}

	public String getApplicationpassword() {
		return applicationpassword;
	}

	public void setApplicationpassword(String applicationpassword) {
		this.applicationpassword = applicationpassword;
	}
}
