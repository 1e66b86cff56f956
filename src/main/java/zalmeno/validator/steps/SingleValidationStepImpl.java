/*
 * Base for steps that report one message: sub-step messages are filtered to the current profile,
 * passed to innerCheck, and attached as notes to the message it returns. A null from innerCheck
 * means the step reports nothing, and any throwable is replaced by an EA0002 error naming the
 * class.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public abstract class SingleValidationStepImpl extends ValidationStep implements SingleValidationStep {

	public SingleValidationStepImpl(ValidationType type) {
		super(type);
	}

	@Override
	public ValidatorMessage check(ValidationContextParameters param) {
		ValidatorMessage objReturn = null;
		try {
			LinkedList<ValidatorMessage> subMessage = checkSubSteps(param);
			// Only messages tagged ALL_PROFILES or the context's profile survive, both as input to
			// innerCheck and as notes.
			subMessage = StepsUtils.filterMessageByProfile(subMessage, param.getProfile());
			objReturn = innerCheck(subMessage, param);
			// With a null result the filtered sub-messages are dropped entirely.
			if (objReturn != null) {
				for (ValidatorMessage subMsg : subMessage) {
					objReturn.addNotes(subMsg);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("ValidationStep \"{}\" ha generato un messaggio codice {} livello {}:",
							getClass().getName(), objReturn.getMessageCode(), objReturn.getLevel().toString());
				}
			}
		} catch (Throwable ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("ValidationStep \"{}\" ha generato un errore non gestito: ", getClass().getName(), ex);
			}
			// This replaces any message already built, so notes attached before the failure are
			// lost.
			objReturn = new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName());
		}

		return objReturn;
	}

	protected abstract ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param);
}
