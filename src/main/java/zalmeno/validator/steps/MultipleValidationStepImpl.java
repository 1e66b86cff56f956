/*
 * Base for steps that report a list of messages: it runs the sub-steps, hands their messages to
 * the subclass's checks, and when that returns messages appends the sub-step messages after them.
 * Sub-step messages are not filtered by profile here, and any throwable becomes an EA0002 error
 * naming the step class.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

public abstract class MultipleValidationStepImpl extends ValidationStep implements MultipleValidationStep {

	public MultipleValidationStepImpl(ValidationType type) {
		super(type);
	}

	@Override
	public List<ValidatorMessage> checks(ValidationContextParameters param) {
		List<ValidatorMessage> objReturn = new LinkedList<ValidatorMessage>();
		try {
			LinkedList<ValidatorMessage> subMessage = checkSubSteps(param);
			objReturn = checks(subMessage, param);
			// If the subclass returns null or an empty list, the sub-step messages are dropped and
			// that result is returned unchanged, so callers may get null.
			if (objReturn != null && objReturn.size() > 0) {
				objReturn.addAll(subMessage);
				if (logger.isDebugEnabled()) {
					logger.debug("MultipleValidationStepImpl \"{}\" ha generato i seguenti messaggi",
							getClass().getName());
					for (ValidatorMessage msg : objReturn) {
						logger.debug("Messaggio codice {} livello {}:", msg.getMessageCode(), msg.getLevel());
					}
				}
			}
		} catch (Throwable ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("ValidationStep \"{}\" ha generato un errore non gestito: ", getClass().getName(), ex);
			}
			// If the throwable came before the subclass returned, objReturn is still the fresh
			// empty list and ends up holding just this error.
			objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName()));
		}

		return objReturn;
	}

	protected abstract List<ValidatorMessage> checks(List<ValidatorMessage> subMessage,
			ValidationContextParameters param);
}
