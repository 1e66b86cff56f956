package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * A QC statement of one of the known types; getValue gives its content as text (null for the
 * statements that are only a flag).
 */
public abstract class QcKnown extends QcStatement {

	private final QcStatements type;

	public QcKnown(QcStatements type, ASN1Encodable info) {
		super(type.getOid().getId(), info);
		this.type = type;
	}

	public QcStatements getType() {
		return type;
	}

	public String getValue() {
		return info != null ? info.toString() : null;
	}
}
