/*
 * Aggregates eight certificate sub-steps, covering validation time, chain, DPCM and ETSI
 * compliance, time validity, status and key usage, into one reliability verdict. The worst level
 * among their messages selects the result: ERROR gives EC0003, WARNING gives WC0003, and any other
 * level gives IC0002. The message carries that same level, so this step always returns a message.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.steps.CertificateValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Step cumulativo di verifica dell'affidabilità di un certificato.
 */
@StepOrder(order = 30)
public class StepX509CertificateReliable extends CertificateValidationStep {
    /**
     * Default constructor
     */
    public StepX509CertificateReliable() {

        subSteps.add(new StepX509ValidationTime());
        subSteps.add(new StepX509CertificateChain());
        subSteps.add(new StepX509DPCM45Compliance());
        subSteps.add(new StepX509DPCM189Compliance());
        subSteps.add(new StepX509ETSICompliance());
        subSteps.add(new StepX509TimeValidity());
        subSteps.add(new StepX509Status());
		subSteps.add(new StepX509KeyUsage());
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        // For example, one WARNING from the status sub-step and INFO from all the others yields
        // WARNING here and so the WC0003 message.
        MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);

        if(level == MessageLevel.ERROR){
            return new ValidatorMessage(
                            param.getConfig().getMessageFactory(), level, 
                            ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE);
        }
         
        if(level == MessageLevel.WARNING){
            return new ValidatorMessage( 
                            param.getConfig().getMessageFactory(), level, 
                            ValidatorMessageEnum.WC0003_STATUS_WARNING);
        } 
          
        // Reached for INFO or any level other than ERROR and WARNING.
        return new ValidatorMessage(
                        param.getConfig().getMessageFactory(), level,
                        ValidatorMessageEnum.IC0002_CERT_IS_RELIABLE);
 
    }
}
