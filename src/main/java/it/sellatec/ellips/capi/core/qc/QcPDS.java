/*
 * The info is read as a sequence of two-element sequences, URL first and language second. Each one
 * becomes a PdsLocation, kept in encoding order. getValue joins them one per line as "language:
 * url".
 */
package it.sellatec.ellips.capi.core.qc;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

/**
 * The PKI Disclosure Statements: SEQUENCE OF { url IA5String, language PrintableString }.
 */
public class QcPDS extends QcKnown {

	public QcPDS(ASN1Encodable info) {
		super(QcStatements.QcPDS, info);
	}

	public List<PdsLocation> getLocations() {
		List<PdsLocation> ret = new ArrayList<PdsLocation>();
		if (info == null)
			return ret;
		for (ASN1Encodable e : ASN1Sequence.getInstance(info).toArray()) {
			ASN1Sequence loc = ASN1Sequence.getInstance(e);
			// Both elements are cast to ASN1String, so any other element type throws
			// ClassCastException.
			ret.add(new PdsLocation(((ASN1String) loc.getObjectAt(0)).getString(),
					((ASN1String) loc.getObjectAt(1)).getString()));
		}
		return ret;
	}

	@Override
	public String getValue() {
		// With a null info or no locations the result is an empty string, not null.
		StringBuilder sb = new StringBuilder();
		for (PdsLocation l : getLocations())
			sb.append(l.getLanguage()).append(": ").append(l.getUrl()).append('\n');
		return sb.toString();
	}
}
