/*
 * Holds a decrypt request: an Auth identity, the encrypted bytes, a key id and a session id, as
 * Jackson-bound properties. Unknown JSON properties are skipped when it is read.
 */
package zalmeno.arubacipherservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import it.ralvanex.signservice.Auth;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DecryptReq {
	private Auth identity;
	/**
	 * Jackson maps a byte array to Base64 text by default.
	 */
	private byte[] encryptedValue;
	private String keyId;
	private String sessionId;

	public Auth getIdentity() {
		return identity;
	}

	public void setIdentity(Auth identity) {
		this.identity = identity;
	}

	public byte[] getEncryptedValue() {
		return encryptedValue;
	}

	public void setEncryptedValue(byte[] encryptedValue) {
		this.encryptedValue = encryptedValue;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
