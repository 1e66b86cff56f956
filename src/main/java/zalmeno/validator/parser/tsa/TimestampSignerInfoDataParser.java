/*
 * Extracts the first signer's SignerInfo and its digest algorithm OID from raw bytes that hold
 * either a full timestamp response or bare CMS signed data.
 */
package zalmeno.validator.parser.tsa;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.parser.SignerInfoDataParser;

import java.util.Collection;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * The Class TimestampSignerInfoDataParser.
 */
public class TimestampSignerInfoDataParser extends SignerInfoDataParser {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * zalmeno.validator.parser.SignerInfoDataParser#parse(byte[])
	 */
	@Override
	public SignerInfoData parse(byte[] rawSignature) {
		SignerInfoData objReturn = null;

		try {

			TimeStampResponse resp = null;
			CMSSignedData pkcs7SignedData = null;

			// The bytes are tried first as a timestamp response and then as CMS signed data; if
			// both fail, the outer catch returns null.
			try {
				resp = new TimeStampResponse(rawSignature);
				pkcs7SignedData = resp.getTimeStampToken().toCMSSignedData();
			} catch (Exception e) {
				pkcs7SignedData = new CMSSignedData(rawSignature);
			}

			if (pkcs7SignedData == null) {
				return null;
			}

			SignerInformationStore sig_infos = pkcs7SignedData.getSignerInfos();
			Collection signerColl = sig_infos.getSigners();
			Vector<SignerInformation> signerInformVector = new Vector<>(signerColl);
			if (signerInformVector.size() < 1) {
				// non verifico nulla
				return null;
			}

			// Only the first signer is used; any further signers are ignored.
			SignerInformation sigInfo = signerInformVector.elementAt(0);

			// The signer is re-encoded and read back as the ASN.1 SignerInfo structure that the
			// result keeps.
			SignerInfo si = new SignerInfo(
					(ASN1Sequence) ASN1Sequence.fromByteArray(sigInfo.toASN1Structure().getEncoded()));

			objReturn = new SignerInfoData();
			objReturn.setDigestAlgo(si.getDigestAlgorithm().getAlgorithm().getId());
			objReturn.setSignerInfo(si);

		} catch (Exception e) {
			return null;
		}

		return objReturn;
	}

}
