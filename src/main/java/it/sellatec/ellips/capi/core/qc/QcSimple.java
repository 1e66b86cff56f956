/*
 * Wraps a QC statement with no dedicated subclass, exposing its raw OID and the info's string
 * form, or null.
 */
package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;

public class QcSimple extends QcStatement {


	public QcSimple(String oid, ASN1Encodable info) {
		super(oid, info);
	}

	public String getOid() {
		return super.oid;
	}


	public String getValue() {
		if (info != null)
			return info.toString();
		return null;
	}
}
