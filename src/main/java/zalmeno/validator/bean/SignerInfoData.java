/*
 * Pairs a digest algorithm name with a Bouncy Castle CMS SignerInfo; both fields are
 * package-visible and start null.
 */
package zalmeno.validator.bean;

import org.bouncycastle.asn1.cms.SignerInfo;

public class SignerInfoData {
	String digestAlgo;
	SignerInfo signerInfo;
	public String getDigestAlgo() {
		return digestAlgo;
	}
	public void setDigestAlgo(String digestAlgo) {
		this.digestAlgo = digestAlgo;
	}
	public SignerInfo getSignerInfo() {
		return signerInfo;
	}
	public void setSignerInfo(SignerInfo signerInfo) {
		this.signerInfo = signerInfo;
	}

}
