/*
 * Base for sub-steps that report a list of messages: sub-step messages go unfiltered to
 * innerChecks, whose list is returned unchanged, so merging them is the subclass's job. Because
 * the step stores skip ValidationSubStep types, they never instantiate these classes.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

public abstract class MultipleValidationSubStepImpl extends ValidationSubStep implements MultipleValidationStep {

    public MultipleValidationSubStepImpl(ValidationType type) {
        super(type);
    }
    
    @Override
    public List<ValidatorMessage> checks(ValidationContextParameters param){
		List<ValidatorMessage> objReturn = new LinkedList<ValidatorMessage>();
		try{
			LinkedList<ValidatorMessage> subMessage = checkSubSteps(param);
			// Nothing is appended after innerChecks, and a null return reaches the caller as null.
			objReturn = innerChecks(subMessage, param);
		} catch (Throwable ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("ValidationStep \"{}\" ha generato un errore non gestito: ", getClass().getName(), ex);
			}
			// A throwable before innerChecks returns leaves only this error in the fresh list.
			objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName()));
		}
    	
		return objReturn;	
    }
	
	protected abstract List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param);
    
}
