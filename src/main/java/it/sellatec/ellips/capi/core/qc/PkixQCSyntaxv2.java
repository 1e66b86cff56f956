/*
 * This decodes exactly as the v1 class does and differs only in the registered statement type
 * passed to the constructor. Each getter parses info again on every call, and nothing is cached. A
 * null info gives a null identifier and an empty list. getValue exposes only the semantics
 * identifier.
 */
package it.sellatec.ellips.capi.core.qc;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.qualified.SemanticsInformation;

/**
 * The RFC 3739 pkixQCSyntax-v2 statement: the semantics identifier (e.g. 0.4.0.194121.1.1 for a
 * natural person, .1.2 for a legal person) and the name registration authorities.
 */
public class PkixQCSyntaxv2 extends QcKnown {

	public PkixQCSyntaxv2(ASN1Encodable info) {
		super(QcStatements.PkixQCSyntaxv2, info);
	}

	public String getSemanticsIdentifier() {
		if (info == null)
			return null;
		SemanticsInformation si = SemanticsInformation.getInstance(info);
		return si.getSemanticsIdentifier() != null ? si.getSemanticsIdentifier().getId() : null;
	}

	public List<String> getNameRegistrationAuthorities() {
		List<String> ret = new ArrayList<String>();
		if (info == null)
			return ret;
		GeneralName[] gn = SemanticsInformation.getInstance(info).getNameRegistrationAuthorities();
		// With no authorities encoded, the list stays empty rather than null.
		if (gn != null)
			for (GeneralName g : gn)
				ret.add(g.getName().toString());
		return ret;
	}

	@Override
	public String getValue() {
		return getSemanticsIdentifier();
	}
}
