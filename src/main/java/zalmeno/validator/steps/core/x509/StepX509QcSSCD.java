/*
 * Emits one informational message when the signer certificate is flagged as SSCD. Otherwise it
 * returns null, including when parameters or certificate are missing.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class StepX509QcSSCD extends SingleValidationSubStepImpl {

    public StepX509QcSSCD() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        if((param==null)||(param.getSignerCertificate()==null)||(param.getSignerCertificate().getCert()==null)) 
            return null;
        // Only a positive flag is reported; a certificate without it gets neither a warning nor an
        // error from this step.
        if(param.getSignerCertificate().getCert().isSSCD()) {
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0006_CERT_SSCD);
        }
        return null;
    }

}
