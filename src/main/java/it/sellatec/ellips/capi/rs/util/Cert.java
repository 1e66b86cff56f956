/*
 * Holds an id string and a value string for one certificate entry; both start as null.
 */
package it.sellatec.ellips.capi.rs.util;

public class Cert {
	private String id;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
