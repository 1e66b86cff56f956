/*
 * Holds the arguments of a decrypt call: user id, password, session id and the bytes to decrypt.
 * They are Jackson-bound properties, and unknown JSON properties are ignored on reading.
 */
package zalmeno.capi.hsmservice.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HsmDecrypt {
	private String userid;
	private String password;
	private String sessionid;
	private byte[] byteToDecrypt;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public byte[] getByteToDecrypt() {
		return byteToDecrypt;
	}

	public void setByteToDecrypt(byte[] byteToDecrypt) {
		this.byteToDecrypt = byteToDecrypt;
	}
}
