/*
 * Wraps the RFC signed-data sub-step. Any worst level other than INFO in its messages becomes a
 * single ES0009 format message at that same level.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class TimeStampStepSignatureRFCCompliance extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureRFCCompliance() {
		super(ValidationType.SIGNATURE);
		subSteps.add(new TimeStampStepSignatureRFCSignedDataCheck());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
		// Null means compliant. Otherwise the message keeps the sub-step's worst level rather than
		// always being an ERROR.
		if (level != MessageLevel.INFO) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), level,
					ValidatorMessageEnum.ES0009_FORMAT_NOTVALID);
		}
		return null;
	}

}
