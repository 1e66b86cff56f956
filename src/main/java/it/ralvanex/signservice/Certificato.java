/*
 * Pairs a certificate id with its raw bytes.
 */
package it.ralvanex.signservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Certificato {
	private String id;
	/**
	 * Jackson reads and writes byte arrays as Base64 text; the accessors hand over the array
	 * itself.
	 */
	private byte[] content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
