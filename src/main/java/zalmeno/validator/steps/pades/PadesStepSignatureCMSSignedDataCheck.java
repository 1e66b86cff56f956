/*
 * Checks the CMS structure of a PAdES signature against the rules used for validation dates after
 * Constants.DPCM_AGID_121_2019. A signature with multiple signers fails first. Then, for the
 * ETSI.CAdES.detached subfilter only, the signed (authenticated) attributes of the signer info are
 * scanned by OID, and an ERROR is returned when mandatory attributes are missing or disallowed
 * ones are present. It mirrors PadesStepSignatureDPCM45CMSSignedDataCheck, which covers earlier
 * dates, except that here a commitment-type attribute is rejected only when the PAdES reason is
 * also set.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.bean.PadesSpecific;
import zalmeno.validator.bean.SignatureInformation;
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

public class PadesStepSignatureCMSSignedDataCheck extends SingleValidationSubStepImpl {

	public PadesStepSignatureCMSSignedDataCheck() {
		
		super(ValidationType.SIGNATURE);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) { 

		if(param!=null && param.getSignature()!=null && param.getSignature().getPadesSpecific()!=null  ) {
			SignatureInformation signInfo = param.getSignature();
			PadesSpecific padesSpec = signInfo.getPadesSpecific();
			// Unlike the signature, the calculated validation date is not null-checked, so the
			// context must supply it before this step runs.
			Date validationDate = param.getCalculatedValidationDate().getDate();
			// after is strict, so a validation date exactly equal to the constant is handled
			// neither here nor by the DPCM45 variant, which uses before.
			if (validationDate.after(Constants.DPCM_AGID_121_2019)) // dopo il DM 121/2019
			{
				
				// presenza firme multiple per busta
				if(padesSpec.isMultipleSigners() ) {
					return new ValidatorMessage( param.getConfig().getMessageFactory(),
							MessageLevel.ERROR, ValidatorMessageEnum.ES0013_FORMAT_PADES_NOTVALID_CMSMULTISIGNERS);
				}
				
				// getSubFilter() must be non-null at this point. The comparison ignores case, and
				// any other subfilter skips the attribute checks and returns null.
				if(signInfo.getPadesSpecific().getSubFilter().equalsIgnoreCase(
						"ETSI.CAdES.detached")) {// siamo su cades detached o cades fisicamente detached
					//verifica presenza attributi signed e unsigned
					ASN1Set uAttrs = signInfo.getSignerInfoData().getSignerInfo().getUnauthenticatedAttributes();
					ASN1Set sAttrs =  signInfo.getSignerInfoData().getSignerInfo().getAuthenticatedAttributes();

					// Unsigned attributes present without any signed attributes are reported as
					// missing signed attributes. When both sets are absent, the step passes.
					if(uAttrs!=null && sAttrs==null) {
						return new ValidatorMessage( param.getConfig().getMessageFactory(),
								MessageLevel.ERROR, ValidatorMessageEnum.ES0015_FORMAT_PADES_NOTVALID_MISSINGSIGNEDATTRS);

					}
					// Each flag turns true the first time its OID is seen. Repeated OIDs set the
					// same flag again, and unlisted OIDs leave every flag unchanged.
					if(sAttrs!=null) {
						boolean haveMessageDigest=false;
						boolean haveContentType=false;
						boolean haveSigningCertificate=false;
						boolean haveSigningCertificateV2=false;
						boolean haveSigningTime=false;
						boolean haveCounterSignature=false;
						boolean haveContentReference=false;
						boolean haveContentIdentifier=false;
						boolean haveContentHint=false;
						boolean haveCommitmentType=false;
						boolean haveSignerLocation=false;

						
						for(int i=0;i<sAttrs.size();i++) {
							String id = "";
							// The first element of each attribute sequence is its type OID, whose
							// toString is compared with the dotted getId() forms. Any element that
							// is not a DERSequence is cast to DLSequence.
							if(sAttrs.getObjectAt(i) instanceof DERSequence) {
								id=((DERSequence)sAttrs.getObjectAt(i)).getObjectAt(0).toString();
							}
							else {
								id=((DLSequence)sAttrs.getObjectAt(i)).getObjectAt(0).toString();
							}
							if(id.equals(CMSAttributes.messageDigest.getId())) {
								haveMessageDigest=true;
							}
							else if (id.equals(CMSAttributes.contentType.getId())) {
								haveContentType=true;
							}
							else if (id.equals(CMSAttributes.signingTime.getId())) {
								haveSigningTime=true;
							}
							else if (id.equals(SignedData.id_aa_signingCertificate.getId())) {
								haveSigningCertificate=true;
							}
							else if (id.equals(SignedData.id_aa_signingCertificateV2.getId())) {
								haveSigningCertificateV2=true;
							}
							else if (id.equals(SignedData.pkcs_9_at_counterSignature.getId())) {
								haveCounterSignature=true;
							}
							else if (id.equals(SignedData.id_aa_contentReference.getId())) {
								haveContentReference=true;
							}
							else if (id.equals(SignedData.id_aa_contentIdentifier.getId())) {
								haveContentIdentifier=true;
							}
							else if (id.equals(SignedData.id_aa_contentHint.getId())) {
								haveContentHint=true;
							}
							else if (id.equals(SignedData.id_aa_ets_commitmentType.getId())) {
								haveCommitmentType=true;
							}
							else if (id.equals(SignedData.id_aa_ets_signerLocation.getId())) {
								haveSignerLocation=true;
							}
						}
						// attributi signed obbligatori mancanti o attributi signed non ammessi
						if(!haveContentType || ! haveMessageDigest || (!haveSigningCertificate && ! haveSigningCertificateV2)) {
							return new ValidatorMessage( param.getConfig().getMessageFactory(),
									MessageLevel.ERROR, ValidatorMessageEnum.ES0015_FORMAT_PADES_NOTVALID_MISSINGSIGNEDATTRS);
						}
						else if(haveCounterSignature || haveContentReference || haveContentIdentifier  || haveContentHint || 
								( param.getSignature().getPadesSpecific().getReason()!=null && haveCommitmentType) || haveSignerLocation) {
							return new ValidatorMessage( param.getConfig().getMessageFactory(),
									MessageLevel.ERROR, ValidatorMessageEnum.ES0016_FORMAT_PADES_NOTVALID_UNESPECTEDSIGNEDATTRS);
						}     

					}

				}
			}
		}
		return null;
	}

}
