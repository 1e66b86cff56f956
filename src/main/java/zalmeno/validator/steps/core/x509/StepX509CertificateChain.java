/*
 * Turns the outcome of its chain-validation sub-step into one certificate-chain verdict: any worst
 * level other than INFO among the sub-messages becomes an EC0029 message at that same level,
 * tagged with the current profile, and INFO yields no message.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 *
 * This step links subStepStructure and sub-steps result in order to determine signerCertificate level
 *
 */
public class StepX509CertificateChain extends SingleValidationSubStepImpl {

    /**
     * Default constructor
     */
    public StepX509CertificateChain(){
        super(ValidationType.CERTIFICATE);
        // The chain validation itself is done by this sub-step; its messages reach innerCheck as
        // subMessage.
        subSteps.add(new StepX509ValidateCertificateChain());
    }
    
    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
        if (level != MessageLevel.INFO) {
            return new ValidatorMessage(
                    param.getConfig().getMessageFactory(), level, 
                    ValidatorMessageEnum.EC0029_INVALID_CERTIFICATE_CHAIN, param.getProfile());
        }
        return null;
    }
}
