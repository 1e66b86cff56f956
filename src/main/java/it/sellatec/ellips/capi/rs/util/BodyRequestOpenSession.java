/*
 * Holds a single Auth identity, left null until setIdentity is called.
 */
package it.sellatec.ellips.capi.rs.util;

public class BodyRequestOpenSession {
	private Auth identity;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}
}
