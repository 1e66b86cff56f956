/*
 * Pairs an Auth identity with a CredentialsType, whose constants are OTP, CNS and CNS2; either
 * field may be left null.
 */
package it.sellatec.ellips.capi.rs.util;

public class BodyRequestSendCredential {
	private Auth identity;
	private CredentialsType type;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	public CredentialsType getType() {
		return type;
	}

	public void setType(CredentialsType type) {
		this.type = type;
	}
}
