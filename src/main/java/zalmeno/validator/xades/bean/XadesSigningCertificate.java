package zalmeno.validator.xades.bean;

import java.math.BigInteger;

/**
 * A Cert entry of the xades:SigningCertificate (version 1) or xades:SigningCertificateV2
 * (version 2) property: issuer and serial (version 2 keeps the IssuerSerialV2 text as issuer
 * name), digest method and Base64 digest value of the certificate.
 */
public class XadesSigningCertificate {
	private int version;
	private String issuerName;
	private BigInteger serialNumber;
	private String digestMethod;
	private String digestValue;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDigestMethod() {
		return digestMethod;
	}

	public void setDigestMethod(String digestMethod) {
		this.digestMethod = digestMethod;
	}

	public String getDigestValue() {
		return digestValue;
	}

	public void setDigestValue(String digestValue) {
		this.digestValue = digestValue;
	}
}
