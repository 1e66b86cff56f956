package it.sellatec.ellips.capi.core;

import zalmeno.validator.bean.ValidatedCertificate;

/**
 * Mutable holder tying a token, an alias on it and its certificate together. The constructor
 * stores the arguments as given, with no null checks.
 */
public class KeyHandler {
	private TokenSpi tk;
	private String alias;
	private ValidatedCertificate cert;
	
	public KeyHandler(TokenSpi tk, String alias, ValidatedCertificate cert) {
		super();
		this.tk = tk;
		this.alias = alias;
		this.cert = cert;
	}

	/**
	 * @return the tk
	 */
	public TokenSpi getTk() {
		return tk;
	}

	/**
	 * @param tk the tk to set
	 */
	public void setTk(TokenSpi tk) {
		this.tk = tk;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the cert
	 */
	public ValidatedCertificate getCert() {
		return cert;
	}

	/**
	 * @param cert the cert to set
	 */
	public void setCert(ValidatedCertificate cert) {
		this.cert = cert;
	}
}
