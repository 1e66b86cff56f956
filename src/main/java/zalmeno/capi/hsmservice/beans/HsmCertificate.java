/*
 * Pairs an id with a certificate's bytes as a Jackson-bound bean. Unknown JSON properties are
 * skipped when it is read, and the bytes map to Base64 text.
 */
package zalmeno.capi.hsmservice.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HsmCertificate {
	private String id;
	private byte[] certificate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}
}
