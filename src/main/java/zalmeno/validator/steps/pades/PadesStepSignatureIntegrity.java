/*
 * Reports whether the signature is intact from its corrupted flag. It returns INFO IS0003 when the
 * flag is clear and ERROR ES0003 when it is set.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class PadesStepSignatureIntegrity extends SingleValidationSubStepImpl
{
    public PadesStepSignatureIntegrity()
    {
        // The step is registered with the SIGNATURE validation type.
        super(ValidationType.SIGNATURE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param)
    {
        if (!param.getSignature().isCorrupted())
        {
            // Unlike a silent pass, this step always yields a message, so an intact signature is
            // recorded at INFO level.
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0003_SIGN_INTACT);
        }
        else
        {
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0003_SIGN_CORRUPTED);
        }
    }


}
