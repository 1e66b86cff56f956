/*
 * Top-level validity step for PAdES signatures, marked for the PADES format at order 1. The
 * constructor fills subSteps with format, integrity, certification, compliance, profile and
 * graphometric sub-steps. innerCheck then turns the messages collected in subMessage into a single
 * verdict. Any ERROR yields ES0001, and anything else yields IS0005 at the worst level found.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.steps.core.StepFormat;
import zalmeno.validator.steps.core.StepSignatureIntegrityRelaxedCheck;
import zalmeno.validator.steps.core.StepValidationProfile;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepContext(formats=ValidationSignatureFormats.PADES)
@StepOrder(order=1)
public class PadesStepSignatureValidity extends SignatureValidationStep
{
    public PadesStepSignatureValidity()
    {
        super();
        // The shared format check is added first, ahead of the PAdES-specific integrity checks.
        this.subSteps.add(new StepFormat());
        this.subSteps.add(new PadesStepSignatureIntegrity());
        this.subSteps.add(new StepSignatureIntegrityRelaxedCheck());
        this.subSteps.add(new PadesStepSignatureValidCertificationCheck());
        this.subSteps.add(new PadesStepSignatureETSICompliance());
        this.subSteps.add(new PadesStepSignatureDPCM45Compliance());
        this.subSteps.add(new PadesStepSignatureEIDASCompliance());
        this.subSteps.add(new StepValidationProfile());
        this.subSteps.add(new PadesStepGraphometricData());
    }
    
    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param)
    {
        // The worst level across all sub-step messages drives the verdict. A single ERROR from any
        // sub-step marks the whole signature invalid.
        MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
        if (level == MessageLevel.ERROR)
        {
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0001_INVALID_SIGNATURE);
        }
        
        // An unreliable signer certificate sets the level to WARNING. For example, all-INFO
        // sub-steps plus EC0003 on the certificate give IS0005 at WARNING.
        if (param.getSignerCertificate() != null && param.getSignerCertificate().hasMessage(ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE))
           level = MessageLevel.WARNING;
        
        // The valid-signature code is kept even when the level is WARNING, so callers must read
        // the level as well as the code.
        return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.IS0005_SIGN_VALID);
    }
}
