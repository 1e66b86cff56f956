/*
 * Pairs a StrongCredential, which itself nests an Auth identity, with the newpassword string.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangePassword {
	private StrongCredential credential;
	/**
	 * Stored as given; nothing here compares it with an old password or checks its form.
	 */
	private String newpassword;

	public StrongCredential getCredential() {
		return credential;
	}

	public void setCredential(StrongCredential credential) {
		this.credential = credential;
	}

	public String getNewpassword() {
		return newpassword;
	}

	public void setNewpassword(String newpassword) {
		this.newpassword = newpassword;
	}
}
