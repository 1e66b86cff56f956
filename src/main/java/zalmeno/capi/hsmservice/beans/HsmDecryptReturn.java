/*
 * Adds the decrypted bytes, mapped by Jackson to Base64 text, to the code and msg inherited from
 * HsmUtilsReturn.
 */
package zalmeno.capi.hsmservice.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HsmDecryptReturn extends HsmUtilsReturn {
	private byte[] decryptedData;

	public byte[] getDecryptedData() {
		return decryptedData;
	}

	public void setDecryptedData(byte[] decryptedData) {
		this.decryptedData = decryptedData;
	}
}
