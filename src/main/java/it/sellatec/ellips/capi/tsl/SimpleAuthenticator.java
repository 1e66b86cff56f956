/*
 * Answers every java.net credential request with the one username and password given at
 * construction.
 */
package it.sellatec.ellips.capi.tsl;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class SimpleAuthenticator extends Authenticator {

	private String password = null;
	private String username = null;


	public SimpleAuthenticator (String username, String pwd) {
		this.username = username;
		this.password = pwd;
	}


	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// A null password throws NullPointerException here, when credentials are asked for, not in
		// the constructor.
		return new PasswordAuthentication(username, password.toCharArray());
	}

}
