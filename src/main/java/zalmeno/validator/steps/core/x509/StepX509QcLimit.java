/*
 * Reports the limit value from the signer certificate's QC statements as one informational
 * message. When there is nothing to report, the step returns null rather than a message.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Estrae il valore limite (QcLimitValue)
 */
public class StepX509QcLimit extends SingleValidationSubStepImpl  {

    public StepX509QcLimit() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        // Missing parameters, signer certificate or parsed certificate leave nothing to extract,
        // so the step stays silent instead of raising an error.
        if((param==null)||(param.getSignerCertificate()==null)||(param.getSignerCertificate().getCert()==null)) 
            return null;
        
        String limit = param.getSignerCertificate().getCert().getQcStatementLimitValue();
        // Any non-null limit text, even an empty one, is passed through unchanged as the message
        // argument.
        if ( limit !=null) {
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0004_CERT_LIMIT_VALUE, limit);
        }
        return null;
    }

}
