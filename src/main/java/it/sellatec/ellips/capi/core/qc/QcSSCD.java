package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * The QcSSCD statement: its presence is the information.
 */
public class QcSSCD extends QcKnown {

	public QcSSCD(ASN1Encodable info) {
		super(QcStatements.QcSSCD, info);
	}

	@Override
	public String getValue() {
		return null;
	}
}
