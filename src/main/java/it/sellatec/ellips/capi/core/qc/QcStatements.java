package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The QC statements this library reads (ETSI EN 319 412-5 and RFC 3739), with their OIDs.
 */
public enum QcStatements {
	QcEuCompliance("0.4.0.1862.1.1"),
	QcEuLimitValue("0.4.0.1862.1.2"),
	QcEuRetentionPeriod("0.4.0.1862.1.3"),
	QcSSCD("0.4.0.1862.1.4"),
	QcPDS("0.4.0.1862.1.5"),
	QcType("0.4.0.1862.1.6"),
	PkixQCSyntaxv1("1.3.6.1.5.5.7.11.1"),
	PkixQCSyntaxv2("1.3.6.1.5.5.7.11.2");

	private final ASN1ObjectIdentifier oid;

	private QcStatements(String oid) {
		this.oid = new ASN1ObjectIdentifier(oid);
	}

	public ASN1ObjectIdentifier getOid() {
		return oid;
	}

	/**
	 * @return the statement with the given OID, or null if it is not one of these
	 */
	public static QcStatements retrieveByID(ASN1ObjectIdentifier oid) {
		for (QcStatements qc : values()) {
			if (qc.oid.equals(oid))
				return qc;
		}
		return null;
	}
}
