package it.sellatec.ellips.capi.http.arubautils;

import java.security.KeyStore;

/**
 * Credentials for a request: user and password for HTTP Basic (or the proxy), and an optional
 * key store with its password for TLS client authentication.
 */
public class URLCredentials {

	private String user = null;

	private String password = null;

	private KeyStore keystore = null;

	private String keystorepwd = null;

	public URLCredentials(String user, String password, KeyStore keystore, String keystorepwd) {
		this.user = user;
		this.password = password;
		this.keystore = keystore;
		this.keystorepwd = keystorepwd;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	public String getKeystorepwd() {
		return keystorepwd;
	}
}
