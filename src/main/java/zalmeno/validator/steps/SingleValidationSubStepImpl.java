/*
 * Same flow as the single-message step base, applied to sub-steps: profile-filtered sub-step
 * messages feed innerCheck and become notes on its result, while a throwable yields an EA0002
 * error. Being a ValidationSubStep, it is left out of the lists built by the step stores.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public abstract class SingleValidationSubStepImpl extends ValidationSubStep implements SingleValidationStep {

    public SingleValidationSubStepImpl(ValidationType type) {
        super(type);
    }
    
    @Override
    public ValidatorMessage check(ValidationContextParameters param){
		ValidatorMessage objReturn = null;
		try{ 
			LinkedList<ValidatorMessage> subMessage = checkSubSteps(param);
			// A sub-message tagged for a different profile is removed here and is neither seen by
			// innerCheck nor kept as a note.
			subMessage = StepsUtils.filterMessageByProfile(subMessage, param.getProfile());
			objReturn = innerCheck(subMessage, param);
			if(objReturn!=null){
				// Notes are added in the order of the filtered list.
				for (ValidatorMessage subMsg : subMessage)
					objReturn.addNotes(subMsg);				
				if (logger.isDebugEnabled()) {
					logger.debug("ValidationStep  \"{}\" ha generato un messaggio codice {} livello {}:", getClass().getName(), objReturn.getMessageCode(), objReturn.getLevel().toString());
				}
			}
		} catch (Throwable ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("ValidationStep \"{}\" ha generato un errore non gestito: ", getClass().getName(), ex);
			}
			// The error replaces any partly annotated result.
			objReturn = new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, getClass().getName());
		}
		
		return objReturn;
     }
	
	protected abstract ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param);
    
}
