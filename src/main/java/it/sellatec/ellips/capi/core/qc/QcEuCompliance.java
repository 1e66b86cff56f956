package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * The QcEuCompliance statement: its presence is the information.
 */
public class QcEuCompliance extends QcKnown {

	public QcEuCompliance(ASN1Encodable info) {
		super(QcStatements.QcEuCompliance, info);
	}

	@Override
	public String getValue() {
		return null;
	}
}
