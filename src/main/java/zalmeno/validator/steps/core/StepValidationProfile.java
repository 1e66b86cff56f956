/*
 * Turns the validation profile chosen for the request into a label from the configuration's
 * message factory and reports it as an INFO message under the validation-profile code. The step is
 * declared at order 100 for the CADES, PADES and XADES formats. The profile is read from the
 * shared context parameters, and the step leaves them unchanged.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Reports the selected validation profile as an INFO message.
 */
@StepOrder(order = 100)
@StepContext(formats = {ValidationSignatureFormats.CADES, ValidationSignatureFormats.PADES,ValidationSignatureFormats.XADES})
public class StepValidationProfile extends SingleValidationSubStepImpl {

    public StepValidationProfile() {
        super(ValidationType.SIGNATURE);
    }

    // The returned message is the step's only output. subMessage is never touched.
    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        // ALL_PROFILES produces no message; every other profile is
        // announced.
        if (param.getProfile() != ValidationProfile.ALL_PROFILES)
        {
            // A profile not matched below keeps the label for all profiles.
            String profileName = param.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0005_VALIDATION_PROFILE_ALL);
            // A null profile also gets this far, because null is not ALL_PROFILES. It then matches
            // none of the branches and keeps the all-profiles label.
            if (param.getProfile() == ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE)
            {
                profileName = param.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0001_VALIDATION_PROFILE_QUALIFIED);
            }
            else if (param.getProfile() == ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE)
            {
                profileName = param.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0002_VALIDATION_PROFILE_CNS);
            }
            else if (param.getProfile() == ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE)
            {
                profileName = param.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0003_VALIDATION_PROFILE_FEA);
            }
            else if (param.getProfile() == ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE)
            {
                profileName = param.getConfig().getMessageFactory().getMessage(ValidatorMessageEnum.IA0004_VALIDATION_PROFILE_GRAPHOMETRIC);
            }
            // For example, the CNS profile yields an IS0014 message whose argument is the IA0002
            // label.
            return new ValidatorMessage(param.getConfig().getMessageFactory(),MessageLevel.INFO, ValidatorMessageEnum.IS0014_VALIDATION_PROFILE,profileName);
        }
        // Returning null means the step adds no message for ALL_PROFILES.
        return null;
    }
}
