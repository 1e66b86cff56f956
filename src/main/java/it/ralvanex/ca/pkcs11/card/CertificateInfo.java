/*
 * Deprecated plain bean that pairs an ID string with an X509 string, both null until set.
 */
package it.ralvanex.ca.pkcs11.card;

@Deprecated
public class CertificateInfo {
	private String ID;
	private String X509;
	
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getX509() {
		return X509;
	}
	public void setX509(String x509) {
		X509 = x509;
	}
}
