/*
 * Answers every authentication request with the same user name and password, built once in the
 * constructor. The connection reference is stored but not read by the shown methods.
 */
package it.sellatec.ellips.capi.A1;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

	class ConnectionAuthenticator extends Authenticator {
	    public ConnectionAuthenticator(A1Connection connection, String user, String password) {
			this.connection = connection;
			// A null password throws NullPointerException here, at construction.
			passwordAuthentication = new PasswordAuthentication(user, password.toCharArray());
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
	        return passwordAuthentication;
	    }
	    final A1Connection connection;
	    private PasswordAuthentication passwordAuthentication;
	}
