/*
 * Checks that the time-stamp's SignerInfo has signed (authenticated) attributes. At least one of
 * them must be messageDigest, signingTime, contentType or an ESS signing-certificate attribute (v1
 * or v2). If the attributes are missing or none match, the result is ES0026 at ERROR level.
 * Otherwise the result is null.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.SignedData;

public class TimeStampStepSignatureRFCSignedDataCheck extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureRFCSignedDataCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessages, ValidationContextParameters param) {
		// Missing context or signer info is not a finding here, so the step returns null.
		if (param == null || param.getSignature() == null || param.getSignature().getSignerInfoData() == null) {
			return null;
		}

		SignerInfoData sid = param.getSignature().getSignerInfoData();
		// Verifica se i signedAttrs sono presenti e checca la presenza di
		// messageDigest , signingTime , esscert ,
		// contentType
		if (sid.getSignerInfo().getAuthenticatedAttributes() == null) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.ES0026_TIMESTAMP_NOSIGNEDATTRS);
		}

		ASN1Set sAttrs = sid.getSignerInfo().getAuthenticatedAttributes();

		// One matching attribute is enough. For example, a set holding only contentType passes
		// even without messageDigest.
		boolean hasSignedAttrs = false;
		for (int i = 0; i < sAttrs.size(); i++) {
			String id = "";
			// Each attribute is a sequence whose first element is the attribute type OID; it may
			// be DER- or DL-encoded, hence the two casts.
			if (sAttrs.getObjectAt(i) instanceof DERSequence)
				id = ((DERSequence) sAttrs.getObjectAt(i)).getObjectAt(0).toString();
			else
				id = ((DLSequence) sAttrs.getObjectAt(i)).getObjectAt(0).toString();
			if (id.equals(CMSAttributes.messageDigest.getId()) || id.equals(CMSAttributes.signingTime.getId())
					|| id.equals(CMSAttributes.contentType.getId())
					|| id.equals(SignedData.id_aa_signingCertificate.getId())
					|| id.equals(SignedData.id_aa_signingCertificateV2.getId()))
				hasSignedAttrs = true;
		}
		// An attribute set with entries but none of the five listed types gives the same error as
		// an absent set.
		if (!hasSignedAttrs) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.ES0026_TIMESTAMP_NOSIGNEDATTRS);
		}
		return null;
	}
}
