/*
 * Reports DPCM 45/2009 non-compliance only for qualified and graphometric signature profiles, and
 * only when the calculated validation date falls between Constants.DPCM_CNIPA_45_2009 and
 * Constants.DPCM_AGID_121_2019. The constructor registers a digest-algorithm sub-step in subSteps.
 * innerCheck turns the level that StepsUtils.retrieveWorstLevel gives for subMessage into a single
 * message: ERROR gives ES0005_NOCNIPA45, WARNING gives WS0001_NOCNIPA45VALID, and any other level
 * gives null. Outside that profile and date window the step returns null whatever subMessage
 * holds.
 */
package zalmeno.validator.steps.cades;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.core.StepSignatureDPCM45DigestAlgoCheck;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class CadesStepSignatureDPCM45Compliance extends SingleValidationSubStepImpl {

	public CadesStepSignatureDPCM45Compliance() {
		super(ValidationType.SIGNATURE);

		subSteps.add(new StepSignatureDPCM45DigestAlgoCheck());
	}

	/**
	 * Controlla la conformità della firma al DPCM 45/2009 per i profili di firma
	 * qualificata e grafometrica, nel periodo di vigenza del decreto
	 * 
	 * @param subMessage
	 * @return messaggio di errore o warning, null se conforme o non applicabile
	 */
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		format.setTimeZone(param.getTimeZone());
		Date validationDate = param.getCalculatedValidationDate().getDate();

		// Both date bounds are strict, so a validation date exactly equal to either constant falls
		// outside the window and the step returns null.
		if( (param.getProfile() == ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE  || param.getProfile() == ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE ) &&
			(validationDate.after(Constants.DPCM_CNIPA_45_2009) && validationDate.before(Constants.DPCM_AGID_121_2019))) {
			
			MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);

			if (level == MessageLevel.ERROR) {
				// The worst level is passed through unchanged, so the returned message carries the
				// same severity as the worst sub-message.
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.ES0005_NOCNIPA45);
			} else if (level == MessageLevel.WARNING) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.WS0001_NOCNIPA45VALID);
			} else {
				return null;
			}
			

			
		} else {
			return null;
		}
	}

}
