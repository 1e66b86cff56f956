/*
 * Deprecated mutable settings holder with a PKCS#11 override string, an ignore-ATR string and an
 * integer runtime type.
 */
package it.ralvanex.ca.pkcs11.card;

@Deprecated
public class CardUtilsConfig {
	private String p11Override = null;
	private String ignoreATR = null;
	private int runtimeType;
	
	/**
	 * The strings start empty, not null, and the runtime type starts at 1.
	 */
	public CardUtilsConfig() {
		this.p11Override = "";
		this.ignoreATR = "";
		this.runtimeType = 1;
	}
	
	public String getP11Override() {
		return p11Override;
	}

	public void setP11Override(String p11Override) {
		this.p11Override = p11Override;
	}

	public String getIgnoreATR() {
		return ignoreATR;
	}

	public void setIgnoreATR(String ignoreATR) {
		this.ignoreATR = ignoreATR;
	}

	public int getRuntimeType() {
		return runtimeType;
	}

	public void setRuntimeType(int runtimeType) {
		this.runtimeType = runtimeType;
	}
}
