/*
 * Flags a signature time-stamp for the 45/2009 rules when its validation date falls strictly
 * between Constants.DPCM_CNIPA_45_2009 and Constants.DPCM_AGID_121_2019. The constructor registers
 * two sub-steps: a digest-algorithm check and a signed-data check. innerCheck then sums up the
 * messages passed in subMessage into at most one message.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class TimeStampStepSignatureDPCM45Compliance extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureDPCM45Compliance() {
		super(ValidationType.SIGNATURE);
		subSteps.add(new TimeStampStepSignatureDPCM45DigestAlgoCheck());
		subSteps.add(new TimeStampStepSignatureSignedDataCheck());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		f.setTimeZone(param.getTimeZone());
		Date validationDate = param.getCalculatedValidationDate().getDate();
		// Both bounds are exclusive, so a date equal to either constant skips the check. Inside
		// the window, any worst level other than INFO is copied into WS0009. Otherwise the step
		// returns null, meaning no finding.
		if (validationDate.after(Constants.DPCM_CNIPA_45_2009) && validationDate.before(Constants.DPCM_AGID_121_2019)) {
			MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
			if (level != MessageLevel.INFO) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level,
						ValidatorMessageEnum.WS0009_TIMESTAMP_NOCNIPAVALID);
			}
		}
		return null;
	}

}
