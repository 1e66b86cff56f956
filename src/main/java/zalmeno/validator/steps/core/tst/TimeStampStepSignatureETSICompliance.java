/*
 * Turns the results of the digest-algorithm sub-step into one eIDAS/ETSI compliance message, for
 * validation dates after Constants.DPCM_AGID_121_2019. The constructor registers that sub-step.
 * innerCheck uses StepsUtils.retrieveWorstLevel over subMessage to pick the outcome.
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

public class TimeStampStepSignatureETSICompliance extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureETSICompliance() {
		super(ValidationType.SIGNATURE);
		subSteps.add(new TimeStampStepSignatureDigestAlgoCheck());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		f.setTimeZone(param.getTimeZone());
		Date validationDate = param.getCalculatedValidationDate().getDate();
		// A worst level other than INFO is copied into WS0010. An INFO level with at least one
		// message, such as a not-recommended IS0016, gives IS0017 at INFO. An empty list, or an
		// earlier date, returns null.
		if (validationDate.after(Constants.DPCM_AGID_121_2019)) {
			MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
			if (level != MessageLevel.INFO) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level,
						ValidatorMessageEnum.WS0010_TIMESTAMP_NOEIDASCOMPLIANCE);
			} else if (subMessage.size() > 0) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level,
						ValidatorMessageEnum.IS0017_ADDITIONAL_INFORMATION);
			}
		}
		return null;
	}

}
