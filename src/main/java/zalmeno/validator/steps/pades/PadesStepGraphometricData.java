/*
 * Reports, as an INFO message, that a PAdES signature carries graphometric data, but only when
 * validation runs under the graphometric signature profile. The annotations tie the step to the
 * PAdES format with order 100, and innerCheck returns null in every other case.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order= 100 )
@StepContext(formats={ValidationSignatureFormats.PADES})
public class PadesStepGraphometricData extends SingleValidationSubStepImpl  {

	public PadesStepGraphometricData() {
		super(ValidationType.SIGNATURE);
	}



	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) { 

		// equals is called on the profile, so getProfile() must not be null; any other profile
		// ends the check with no message.
		if (!param.getProfile().equals(ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE))
		{
			return null;
		}
		// Only the flag on the signature decides the outcome; graphometric data seen under another
		// profile is never reported.
		if (param.getSignature().isContainsGraphometricInfo()){
			return new ValidatorMessage( param.getConfig().getMessageFactory(),
					MessageLevel.INFO, ValidatorMessageEnum.IS0015_GRAPHOMETRIC_DATA);
		}




		return null;
	}

}
