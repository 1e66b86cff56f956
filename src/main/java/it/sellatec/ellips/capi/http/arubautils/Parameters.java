package it.sellatec.ellips.capi.http.arubautils;

/**
 * A name/value pair sent as a request header.
 */
public class Parameters {

	private String name = null;

	private String value = null;

	public Parameters(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/**
	 * Same as getName(): the providers call it by this name.
	 */
	public String getNama() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
