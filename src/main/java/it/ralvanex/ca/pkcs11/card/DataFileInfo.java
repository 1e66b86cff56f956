package it.ralvanex.ca.pkcs11.card;

/**
 * A data object read from a card: its CKA_ID and its CKA_VALUE in Base64.
 */
public class DataFileInfo {

	private String id;

	private String content;

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
