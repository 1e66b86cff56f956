package it.sellatec.ellips.capi.pkcs7;

import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;

/**
	* It represents a signer info extending
	* org.bouncycastle.cms.SignerInformation.<br/>
	* It supports the storage of client-provided signed content in
	* BinaryData/detached signature contexts, as this data is not available
	* through original SignerInformation class.
	*/
public class CapiSignerInformation extends SignerInformation {
	
	private CMSTypedData signedContent = null;
	
	public CapiSignerInformation(SignerInformation info, CMSTypedData signedContent) {
		super(info);
		this.signedContent = signedContent;
	}
	
	public CMSTypedData getSignedContent() {
		return this.signedContent;
	}
	
}
