/*
 * Combines the timestamp sub-checks into one verdict for timestamp-token (TST) validations. The
 * constructor queues the format, integrity, certificate, compliance, digest-algorithm and profile
 * sub-steps. innerCheck then merges the worst level among the messages it receives with the worst
 * level among the signer certificate's own messages, so the mark is valid only if neither reaches
 * ERROR.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.steps.core.tst.TimeStampStepSignatureDPCM45Compliance;
import zalmeno.validator.steps.core.tst.TimeStampStepSignatureDigestAlgoCheck;
import zalmeno.validator.steps.core.tst.TimeStampStepSignatureETSICompliance;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order = 1)
@StepContext(formats = {ValidationSignatureFormats.TST})
public class StepTimeStampValidity extends SignatureValidationStep {

    public StepTimeStampValidity() {
        super();
        // Sub-steps are added in this order, and a check that relies on an earlier one must stay
        // after it.
        subSteps.add(new StepFormat());
        subSteps.add(new StepSignatureIntegrity());
        subSteps.add(new StepSignatureIntegrityRelaxedCheck());
        subSteps.add(new StepCertificatePresence());
        subSteps.add(new TimeStampStepSignatureDPCM45Compliance());
        subSteps.add(new TimeStampStepSignatureETSICompliance());
        subSteps.add(new TimeStampStepSignatureDigestAlgoCheck());
        subSteps.add(new StepValidationProfile());
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
        // Defaulting to ERROR makes a missing signer certificate force the invalid branch even
        // when every sub-message is clean.
        MessageLevel certTsaLevel = MessageLevel.ERROR;
        if (param.getSignerCertificate() != null){
            certTsaLevel = StepsUtils.retrieveWorstLevel(param.getSignerCertificate().getMessages());
        }
        if (level != MessageLevel.ERROR && certTsaLevel != MessageLevel.ERROR){
            // The valid message keeps the worst sub-level, so a WARNING among the sub-messages
            // yields a valid mark at WARNING level.
            return new ValidatorMessage(param.getConfig().getMessageFactory(),level,ValidatorMessageEnum.IS0006_MARK_VALID);
        }
        else{
            // The error cause is split so that a timestamp with no signer certificate is reported
            // as not verifiable rather than invalid.
            if (param.getSignerCertificate() == null){
                return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0028_NOT_VERIFICABLE_TIMESTAMP);
            }
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0027_INVALID_TIMESTAMP);
        }
    }
}
