package it.sellatec.ellips.capi.pdf.report;

/**
 * One line of the certificate details of a report page: a label and its value.
 */
public class CertificateDetailsInfo {

	private final String key;
	private final String value;

	public CertificateDetailsInfo(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
