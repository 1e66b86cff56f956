package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An OCSP response embedded in a signature: its id (digest of the encoding) and its DER content.
 */
public class RefOcsp {

	private String id;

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

	/**
	 * Equality is by id alone, and the other object's id must not be null.
	 */
	@Override
	@JsonIgnore
	public boolean equals(Object obj) {
		if (obj instanceof RefOcsp) {
			RefOcsp refObj = (RefOcsp) obj;
			return refObj.getId().equals(this.getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
