package it.sellatec.ellips.capi.core.qc;

/**
 * Where a PKI Disclosure Statement is published, and its language (ISO 639-1 code).
 */
public class PdsLocation {

	private final String url;
	private final String language;

	public PdsLocation(String url, String language) {
		this.url = url;
		this.language = language;
	}

	public String getUrl() {
		return url;
	}

	public String getLanguage() {
		return language;
	}
}
