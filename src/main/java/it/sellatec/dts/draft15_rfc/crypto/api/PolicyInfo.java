package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.slf4j.Logger;

/*
 * 
 * PolicyInformation ::= SEQUENCE {
 * policyIdentifier CertPolicyId,
 * policyQualifiers SEQUENCE SIZE (1..MAX) OF
 * PolicyQualifierInfo OPTIONAL }
 * 
 * CertPolicyId ::= OBJECT IDENTIFIER
 * 
 * PolicyQualifierInfo ::= SEQUENCE {
 * policyQualifierId PolicyQualifierId,
 * qualifier ANY DEFINED BY policyQualifierId }
 * 
 * PolicyQualifierId ::=
 * OBJECT IDENTIFIER ( id-qt-cps | id-qt-unotice )
 * 
 * Qualifier ::= CHOICE {
 * cPSuri CPSuri,
 * userNotice UserNotice }
 * 
 * CPSuri ::= IA5String
 * 
 * UserNotice ::= SEQUENCE {
 * noticeRef NoticeReference OPTIONAL,
 * explicitText DisplayText OPTIONAL}
 * 
 * NoticeReference ::= SEQUENCE {
 * organization DisplayText,
 * noticeNumbers SEQUENCE OF INTEGER }
 * 
 * DisplayText ::= CHOICE {
 * ia5String IA5String (SIZE (1..200)),
 * visibleString VisibleString (SIZE (1..200)),
 * bmpString BMPString (SIZE (1..200)),
 * utf8String UTF8String (SIZE (1..200)) }
 */
public class PolicyInfo {

	private static Logger logger = Trace.getLogger("Client");

	/*
	 * number of PolicyInformation fields expected
	 */
	private static final int MIN_FIELDS_EXPECTED = 1; // ID needed

	/**
	 * Holds the policy identifier and optional qualifiers, and every accessor reads from it.
	 */
	private PolicyInformation internalPI = null;

	/**
	 * creates the object with specified data. Only policy identifier is set.
	 * 
	 * @param id
	 */
	public PolicyInfo(String id) {
		this(id, null);
	}

	/**
	 * creates the object with specified data.
	 * 
	 * @param id  policy id
	 * @param cps Policy qualifier, currently only CPSuri is managed
	 */
	public PolicyInfo(String id, String cps) {

		PolicyQualifierInfo pq = null;
		if (cps != null) {
			// The CPS text is wrapped as an IA5String before it is turned into a qualifier.
			String pqStr = new DERIA5String(cps).getString();
			pq = new PolicyQualifierInfo(pqStr);
		}

		ASN1ObjectIdentifier policyIdentifier = new ASN1ObjectIdentifier(id);
		// A malformed dotted identifier makes ASN1ObjectIdentifier throw IllegalArgumentException.
		// With a null cps, no qualifiers are set.
		this.internalPI = new PolicyInformation(policyIdentifier, pq == null ? null : new DERSequence(pq));

	}

	/**
	 * creates the object by parsing provided data.
	 * 
	 * @param pi
	 * @throws TSException
	 */
	public PolicyInfo(ASN1Primitive pi) throws TSException {

		try {
			// Any parsing failure, including a non-sequence argument, is reported as code 5.
			this.internalPI = org.bouncycastle.asn1.x509.PolicyInformation.getInstance((ASN1Sequence) pi);
		} catch (Exception e) {
			throw new TSException("PolicyInfo coding error", 5);
		}

	}

	/**
	 * returns policy identifier in PolicyInformation
	 * 
	 * @return policy identifier object
	 */
	public ASN1ObjectIdentifier getPolicyId() {
		return this.internalPI.getPolicyIdentifier();
	}

	/**
	 * returns policy id in PolicyInformation as string (point separated)
	 * 
	 * @return id string
	 */
	public String getPolicyIdStr() {
		return this.getPolicyId().getId();
	}

	/**
	 * returns policy qualifier in PolicyInformation
	 * 
	 * @return
	 */
	private ASN1Sequence getPolicyQualifiers() {
		return this.internalPI.getPolicyQualifiers();
	}

	private String[] getQualifiers() {

		ASN1Sequence pq = this.getPolicyQualifiers();
		// Returns null when the qualifiers field is absent.
		if (pq == null)
			return null;
		String res[] = new String[pq.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = pq.getObjectAt(i).toString();
		}
		return res;
	}

	/**
	 * returns the object's data as String.
	 * Currently only results for CPSuri are managed
	 * 
	 * @return data string
	 */
	public String toString() {
		String s = "PolicyInformation ID = " + this.getPolicyIdStr();
		String[] quals = this.getQualifiers();
		// Only the first qualifier is printed.
		if (quals == null || quals.length < 1)
			return s;
		s += "\nPolicyQualifierInfo[0] = " + quals[0];
		return s;
	}

	/**
	 * returns the object's data as Asn.1 internal format
	 * 
	 * @return Asn.1 format data
	 */
	public ASN1Primitive toASN1Primitive() {
		return this.internalPI.toASN1Primitive();
	}

	/**
	 * returns the object's data as DER coded byte array
	 * 
	 * @return data value
	 * @throws TSException
	 */
	public byte[] toByteArray() throws TSException {
		try {
			byte value[] = this.internalPI.getEncoded("DER");

			return value;
		} catch (Exception e) {
			logger.debug(null, e);
			throw new TSException("PolicyInfo coding error", 5);
		}
	}

}
