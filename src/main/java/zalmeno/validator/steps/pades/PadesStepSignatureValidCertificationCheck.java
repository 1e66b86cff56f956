/*
 * Compares what later document revisions changed against the certification level of this PAdES
 * signature. The checks run in a fixed order, and the first matching change decides the single
 * returned message. An object update gives an error, and form, annotation or signature additions
 * give warnings only at certification levels that forbid them. If nothing matches, or the data is
 * absent, it returns null.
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
import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;

import java.util.LinkedList;

public class PadesStepSignatureValidCertificationCheck extends SingleValidationSubStepImpl
{
    /**
     * Check if a certification signature was updated after the signing
     * 
     */
	public PadesStepSignatureValidCertificationCheck()
	{
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage,
            ValidationContextParameters param)
	{
		if (param!=null && param.getSignature()!=null)
		{
			SignatureInformation signInfo=param.getSignature();
			if (signInfo.getPadesSpecific()!=null)
			{
				PadesSpecific thisPadesSpec=signInfo.getPadesSpecific();
				// The object-update check comes first and ignores the certification level, so it
				// outranks every warning below.
				if (thisPadesSpec.isNextRevisionsUpdateObject())
				{
				    return new ValidatorMessage(param.getConfig().getMessageFactory(),MessageLevel.ERROR,ValidatorMessageEnum.ES0017_INVALID_MODIFICATION_AFTER_SIGNING);
				}
				else if (thisPadesSpec.isNextRevisionsUpdateForm() && thisPadesSpec.getCertificationLevel().getLevelValue()==PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED.getLiv())
				{
				    // A form update is flagged only at the no-changes level. Under the
				    // form-filling level it falls through, and yields no message unless an
				    // annotation update or signature check matches.
				    return new ValidatorMessage(param.getConfig().getMessageFactory(),MessageLevel.WARNING,ValidatorMessageEnum.WS0018_FORM_UPDATE_NOT_ALLOWED_AFTER_CERTIFICATION);
				}				
				else if (thisPadesSpec.isNextRevisionsUpdateAnnotation() && (thisPadesSpec.getCertificationLevel().getLevelValue()==PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED.getLiv()
                        || thisPadesSpec.getCertificationLevel().getLevelValue()==PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING.getLiv()) )
				{
				    // Annotation updates warn under both the no-changes and form-filling levels.
				    // For example, a form-filling certification followed by an added annotation
				    // gets WS0019, whereas a form fill alone gets nothing.
				    return new ValidatorMessage(param.getConfig().getMessageFactory(),MessageLevel.WARNING,ValidatorMessageEnum.WS0019_ANNOTATION_UPDATE_NOT_ALLOWED_AFTER_CERTIFICATION);
				}				
				else if (thisPadesSpec.isNextRevisionsSigned() && thisPadesSpec.getCertificationLevel().getLevelValue()==PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED.getLiv())
				{
				    // A later signature warns only at the no-changes level, and only when no
				    // earlier branch matched.
				    return new ValidatorMessage(param.getConfig().getMessageFactory(),MessageLevel.WARNING,ValidatorMessageEnum.WS0017_SIGNATURES_NOT_ALLOWED_AFTER_CERTIFICATION);
				}				
			}
		}
				
		// No message is produced when no change flag fits a forbidding level.
		return null;
	}
}
