package zalmeno.dts;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;

/**
 * The ats-hash-index-v3 attribute (ETSI EN 319 122-1) of an archive time-stamp v3: the hashes of
 * the certificates, CRLs and unsigned attributes the archive time-stamp covers.
 */
public class ATSHashIndexV3 extends Attribute {

	public static final ASN1ObjectIdentifier id_aa_ATSHashIndex_v3 = new ASN1ObjectIdentifier("0.4.0.19122.1.5");

	public ATSHashIndexV3(ASN1Set attrValues) {
		super(id_aa_ATSHashIndex_v3, attrValues);
	}
}
