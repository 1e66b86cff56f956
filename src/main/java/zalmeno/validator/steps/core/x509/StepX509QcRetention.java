/*
 * Reports the retention period from the signer certificate's QC statements as one informational
 * message. It returns null when the certificate carries none.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class StepX509QcRetention extends SingleValidationSubStepImpl {

    public StepX509QcRetention() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        // Missing parameters or certificate produce no message at all rather than an error, as in
        // the limit and SSCD steps.
        if((param==null)||(param.getSignerCertificate()==null)||(param.getSignerCertificate().getCert()==null)) 
            return null;
        String retention = param.getSignerCertificate().getCert().getQcStatementRetention();
        // The retention text is passed through unchanged as the message argument.
        if ( retention !=null) {
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0005_CERT_RETENTION_PERIOD, retention);
        }
        return null;
    }

}
