/*
 * Decodes raw DER bytes as a CMS SignerInfo and returns it in a SignerInfoData together with its
 * digest algorithm OID; if decoding fails for any reason, it returns null instead of throwing.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.parser.SignerInfoDataParser;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.SignerInfo;

public class CMSSignerInfoDataParser extends SignerInfoDataParser{
	
	public SignerInfoData parse(byte[] rawSignature) {
		SignerInfoData objReturn = null;
		try {
			SignerInfo si = SignerInfo.getInstance(ASN1Sequence.fromByteArray(rawSignature));
			objReturn = new SignerInfoData();
			objReturn.setDigestAlgo(si.getDigestAlgorithm().getAlgorithm().getId());
			objReturn.setSignerInfo(si);
		} catch (Exception e) {
			//Ignore
		}
		
		return objReturn;
	}
	
}
