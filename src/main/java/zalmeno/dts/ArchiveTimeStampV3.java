package zalmeno.dts;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;

/**
 * The archive-time-stamp-v3 unsigned attribute (ETSI EN 319 122-1): a time-stamp token whose own
 * signer carries the ats-hash-index-v3 attribute.
 */
public class ArchiveTimeStampV3 extends Attribute {

	public static final ASN1ObjectIdentifier id_aa_ets_archiveTimestampV3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4");

	public ArchiveTimeStampV3(ASN1Set attrValues) {
		super(id_aa_ets_archiveTimestampV3, attrValues);
	}

	/**
	 * The ats-hash-index-v3 among the unsigned attributes of the time-stamp token's first signer,
	 * or null when it has none.
	 */
	public ATSHashIndexV3 getAtsHashIndexV3() {
		ContentInfo token = ContentInfo.getInstance(getAttrValues().getObjectAt(0));
		SignedData signedData = SignedData.getInstance(token.getContent());
		SignerInfo signer = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
		if (signer.getUnauthenticatedAttributes() == null) {
			return null;
		}
		Attribute index = new AttributeTable(signer.getUnauthenticatedAttributes()).get(ATSHashIndexV3.id_aa_ATSHashIndex_v3);
		return index == null ? null : new ATSHashIndexV3(index.getAttrValues());
	}
}
