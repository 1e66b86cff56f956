/*
 * Each element of the info sequence is read as an OID and kept, in order, as its dotted string.
 * getValue prints that list with List.toString, e.g. "[0.4.0.1862.1.6.1]".
 */
package it.sellatec.ellips.capi.core.qc;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * The types of the qualified certificate (esign 0.4.0.1862.1.6.1, eseal .2, web .3) as OIDs.
 */
public class QcType extends QcKnown {

	public QcType(ASN1Encodable info) {
		super(QcStatements.QcType, info);
	}

	public List<String> getTypes() {
		List<String> ret = new ArrayList<String>();
		// A null info gives an empty list, so getValue returns "[]".
		if (info == null)
			return ret;
		for (ASN1Encodable e : ASN1Sequence.getInstance(info).toArray())
			ret.add(ASN1ObjectIdentifier.getInstance(e).getId());
		return ret;
	}

	@Override
	public String getValue() {
		return getTypes().toString();
	}
}
