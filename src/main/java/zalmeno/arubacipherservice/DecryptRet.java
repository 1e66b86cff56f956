/*
 * Holds the reply to a decrypt request: a return code and the decrypted value as a String. Both
 * are plain Jackson-bound properties, and unknown JSON properties are ignored.
 */
package zalmeno.arubacipherservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DecryptRet {
	private String return_code;
	private String decryptedValue;

	public String getReturn_code() {
		return return_code;
	}

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
	}

	public String getDecryptedValue() {
		return decryptedValue;
	}

	public void setDecryptedValue(String decryptedValue) {
		this.decryptedValue = decryptedValue;
	}
}
