/*
 * Decides whether a CAdES signature is ETSI-compliant by combining a structural check on its own
 * attributes with the levels found in subMessage. The constructor adds a certificate-presence
 * sub-step and the CMS signed-data check to subSteps. innerCheck first scans the signed attributes
 * for message-digest and content-type OIDs and returns ES0007 when they break the rules. If signed
 * attributes are absent but unsigned ones exist, it also returns ES0007. Otherwise it maps the
 * worst subMessage level to a message chosen by whether the validation date is before
 * Constants.DPCM_AGID_121_2019.
 */
package zalmeno.validator.steps.cades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.core.StepCertificatePresence;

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

public class CadesStepSignatureETSICompliance extends SingleValidationSubStepImpl{
	
	public CadesStepSignatureETSICompliance() {
		super(ValidationType.SIGNATURE);
		
		subSteps.add(new StepCertificatePresence());
		subSteps.add(new CadesStepSignatureETSICMSSignedDataCheck());
	}
	
	
	/**
	 * Controlla se la firma è una firma ETSI
	 * 
	 * @param subMessage
	 * @return messaggio di errore o warning, null se conforme
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		/* check paramerter */
		
		/*
		 * Controllo canonicità
		 */

		if (param != null && param.getSignature() != null && param.getSignature().getSignerInfoData() != null
				&& param.getSignature().getSignerInfoData().getSignerInfo() != null
				&& param.getSignature().getSignerInfoData().getSignerInfo().getAuthenticatedAttributes() != null) {
			// Only the OID in the first element of each attribute sequence is read. Elements that
			// are not a DERSequence are cast to DLSequence.
			ASN1Set auth = param.getSignature().getSignerInfoData().getSignerInfo().getAuthenticatedAttributes();
			
			boolean messageDigest=false,contentType=false;
			
			for (int i = 0; i < auth.size(); i++) {

				String nomeAtt = null;

				if (auth.getObjectAt(i) instanceof DERSequence) {
					nomeAtt = ((DERSequence) auth.getObjectAt(i)).getObjectAt(0).toString();
				} else {
					nomeAtt = ((DLSequence) auth.getObjectAt(i)).getObjectAt(0).toString();
				}

				if (nomeAtt.equals(CMSAttributes.messageDigest.getId()))
					messageDigest = true;

				if (nomeAtt.equals(CMSAttributes.contentType.getId()))
					contentType = true;

			}

			// messageDigest is always required, but contentType is required only outside
			// countersignatures. A countersignature with a digest but no content type passes,
			// while any signature without a digest fails.
			if ((!param.getSignature().isCounterSignature() && !contentType) || !messageDigest)
				return new ValidatorMessage(param.getConfig().getMessageFactory(),MessageLevel.ERROR,ValidatorMessageEnum.ES0007_INVALIDFILEFORMAT);

		} else if (param != null && param.getSignature() != null && param.getSignature().getSignerInfoData() != null
				&& param.getSignature().getSignerInfoData().getSignerInfo() != null
				&& param.getSignature().getSignerInfoData().getSignerInfo().getUnauthenticatedAttributes() != null) {

			// Unsigned attributes without any signed attributes are treated as an invalid file
			// format.
			return new ValidatorMessage(param.getConfig().getMessageFactory(),MessageLevel.ERROR, ValidatorMessageEnum.ES0007_INVALIDFILEFORMAT);
		}
		
		// Reached when the attribute checks pass or when signer info is too incomplete to check,
		// so the result then rests on subMessage alone.
		MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
		Date validationDate=param.getCalculatedValidationDate().getDate();
		
		if (level == MessageLevel.ERROR) {
			// Before the date, an ERROR maps to ES0005; on or after it, the ERROR maps to ES0007.
			if(validationDate.before(Constants.DPCM_AGID_121_2019))
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.ES0005_NOCNIPA45);
			else
				return new ValidatorMessage(param.getConfig().getMessageFactory(),MessageLevel.ERROR,ValidatorMessageEnum.ES0007_INVALIDFILEFORMAT);
		} else if (level == MessageLevel.WARNING) {
			// Before the date, a WARNING maps to WS0001; on or after it, the WARNING maps to
			// WS0002.
			if(validationDate.before(Constants.DPCM_AGID_121_2019))
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.WS0001_NOCNIPA45VALID);
			else
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.WS0002_NOEIDAS);
			
		} else {
			// Any level other than ERROR or WARNING counts as compliant and returns null.
			return null;
		}


	}

}
