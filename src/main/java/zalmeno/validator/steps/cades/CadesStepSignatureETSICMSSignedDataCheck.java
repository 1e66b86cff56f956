/*
 * Checks that the CMS signed attributes of a CAdES signature follow ETSI rules, for qualified and
 * graphometric profiles only. For any other profile, or for a validation date before
 * Constants.DPCM_CNIPA_45_2009, it returns null. A missing signature or missing signer info data
 * gives the unmanaged error EA0002, and absent signed attributes give warning WS0004. Otherwise
 * the attribute OIDs are scanned once into flags, then checked in a fixed order, and the first
 * failing check decides the single warning returned.
 */
package zalmeno.validator.steps.cades;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.SignedData;

/**
 * Step che controlla il rispetto delle specifiche dellstandard ETSI (firme
 * CAdES) da parte del CMS in fase di verifica della firma
 * 
 */

public class CadesStepSignatureETSICMSSignedDataCheck extends SingleValidationSubStepImpl {

	public CadesStepSignatureETSICMSSignedDataCheck() {
		super(ValidationType.SIGNATURE);
	}

	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		/* check parameters */
		if (param == null) {
			
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,
					this.getClass().getName());

		}
		
		Date validationDate = param.getCalculatedValidationDate().getDate();
		
		// The profile test gates every check below, so a signature under another profile is never
		// inspected here.
		if((param.getProfile() != null && param.getProfile() == ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE ) || param.getProfile() == ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE  ) {
			//prima del DPCM 45/2009 il controllo non si applica
			if(validationDate.before(Constants.DPCM_CNIPA_45_2009)) {
				return null;
			}
			
			if (param.getSignature() == null) {

				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,
						this.getClass().getName());

			}
	
			/* check presenza dei signed attributes */
			if (param.getSignature().getSignerInfoData() == null) {
	
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR,
						this.getClass().getName());
	
			}
	
			if (param.getSignature().getSignerInfoData().getSignerInfo().getAuthenticatedAttributes() == null) {
	
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0004_CADES_NOSIGNEDATTRS);
	
			}
	
			// Each signed attribute is a sequence whose first element is the attribute type OID.
			// Its string form is compared against the known CMS attribute OIDs to set the flags.
			ASN1Set auth = param.getSignature().getSignerInfoData().getSignerInfo().getAuthenticatedAttributes();
			boolean messageDigest = false, contentType = false, signingCert = false, signingCertv2 = false, signingTime = false;
			for (int i = 0; i < auth.size(); i++) {
	
				String nomeAtt = null;
	
				// Elements that are not a DERSequence are cast to DLSequence.
				if (auth.getObjectAt(i) instanceof DERSequence) {
					nomeAtt = ((DERSequence) auth.getObjectAt(i)).getObjectAt(0).toString();
				} else {
					nomeAtt = ((DLSequence) auth.getObjectAt(i)).getObjectAt(0).toString();
				}
	
				if (nomeAtt.equals(CMSAttributes.messageDigest.getId()))
					messageDigest = true;
				if (nomeAtt.equals(CMSAttributes.contentType.getId()))
					contentType = true;
	
				if (nomeAtt.equals(SignedData.id_aa_signingCertificate.getId()))
					signingCert = true;
	
				if (nomeAtt.equals(SignedData.id_aa_signingCertificateV2.getId()))
					signingCertv2 = true;
	
				if (nomeAtt.equals(CMSAttributes.signingTime.getId()))
					signingTime = true;
	
			}
	
				// Checks return on the first failure. For example, a signature lacking both
				// signing time and any signing-certificate attribute gets only WS0007, never
				// WS0005.
				if (!signingTime) {
	
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0007_NOSIGNTIME);
					
				}
				
				// Either signing-certificate attribute version satisfies this check.
				if ( !signingCertv2 && !signingCert ) {

					
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0005_CADES_NOSIGNCERT);
					
				}
				
				// A v1-only signing certificate is warned about only before
				// Constants.DPCM_AGID_121_2019. With messageDigest, contentType, signingTime and a
				// v1 signingCertificate present, an earlier date yields WS0006, while a later one
				// reaches the countersignature check and, for a plain signature, returns null.
				if (!signingCertv2 && validationDate.before(Constants.DPCM_AGID_121_2019)) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING,
							ValidatorMessageEnum.WS0006_CADES_NOSIGNCERTV2);
				}
				
				// A countersignature must not carry a content-type attribute; if it does, this
				// yields WS0020.
				if(param.getSignature().isCounterSignature() && contentType) {
					
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0020_COUNTER_SIGNATURE_WITH_CONTENT_TYPE);
					
				}
			
			
		}
		// Reached for unchecked profiles and when all attribute checks pass.
		return null;



	}

}
