package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/**
 * The years the certification information is kept after the certificate expires.
 */
public class QcEuRetentionPeriod extends QcKnown {

	public QcEuRetentionPeriod(ASN1Encodable info) {
		super(QcStatements.QcEuRetentionPeriod, info);
	}

	@Override
	public String getValue() {
		return info != null ? ASN1Integer.getInstance(info).getValue().toString() : null;
	}
}
