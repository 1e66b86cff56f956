/*
 * Heads the time-stamp details section as step order 2, and applies only to the TST signature
 * format. The constructor adds the sub-step that lists the details. innerCheck always returns the
 * IS0013 marker at level NONE.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order = 2)
@StepContext(formats = {ValidationSignatureFormats.TST})
public class TimeStampStepSignatureDetails extends SignatureValidationStep {

	public TimeStampStepSignatureDetails() {
		super();
		subSteps.add(new TimeStampStepSignatureDetailsInfo());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessages, ValidationContextParameters param) {
		// The result does not depend on subMessages or on the signature, so the section heading is
		// emitted even when the sub-step returns nothing.
		return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.NONE,
				ValidatorMessageEnum.IS0013_MARK_DETAILS);
	}

}
