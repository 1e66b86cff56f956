package zalmeno.validator.steps.extra;

import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * This class implements the document format extra check step<br>
 * 
 *
 */
@StepOrder(order=0)
public class ExtraStepDocumentFormat extends SingleValidationStepImpl{
    
    public ExtraStepDocumentFormat(){
            super(ValidationType.DOCUMENT);
    }
     
    /**
     * Executes the extra document format check
     * @param subMessage the messages relative to the n-1 step
     * @param param the parameters which define the execution context
     * @return Validator Message
     */
    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
               
        //check document
        if (param.getDoc() instanceof ParsedTransientDocument && ((ParsedTransientDocument)param.getDoc()).isInvalidFormat()) {
            return new ValidatorMessage(
                    param.getConfig().getMessageFactory(), MessageLevel.ERROR, 
                    ValidatorMessageEnum.EA0003_INVALID_DATA);            
        }
        return null;
    }
}
