/*
 * Aggregates three DPCM 45 sub-steps (digest algorithm, subject DN, issuer) into one verdict: any
 * worst level other than INFO becomes EC0010 at that same level, tagged with the qualified
 * profile, and INFO gives no message.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Step cumulativo di verifica della conformità al DPCM 45.
 */
public class StepX509DPCM45Compliance extends SingleValidationSubStepImpl {
    
    public StepX509DPCM45Compliance() {
        super(ValidationType.CERTIFICATE);
        
        subSteps.add(new StepX509DPCM45DigestAlgorithmCompliance());
        subSteps.add(new StepX509DPCM45SubjectDN());
        subSteps.add(new StepX509DPCM45Issuer());
     }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
        
        // A WARNING from the issuer sub-step alone is therefore reported as EC0010 at WARNING
        // level, not raised to ERROR.
        if (level != MessageLevel.INFO) {
            return new ValidatorMessage(
                    param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.EC0010_NOCNIPA45, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
        }

        return null;
    }
}
