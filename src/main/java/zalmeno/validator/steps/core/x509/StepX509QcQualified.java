/*
 * Checks whether the signer certificate is marked compliant and reports the outcome against the
 * qualified electronic signature profile. A compliant certificate gives an info message and any
 * other an error. Unlike the optional QC statement steps, this one never returns null: missing
 * parameters or a missing signer certificate become an unmanaged-error message naming this class.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Estrae il qcCompliance
 */
public class StepX509QcQualified extends SingleValidationSubStepImpl  {
    
    public StepX509QcQualified() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        // Without parameters there is no configuration to take a message factory from, so the
        // error is built with a null factory.
        if(param == null) return new ValidatorMessage(null, MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
        if(param.getSignerCertificate() == null) return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
        if(param.getSignerCertificate().getCert().isCompliant()) {
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IC0003_CERT_IS_COMPLIANCE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);
        } else {
            // Non-compliance is an error rather than a missing info message, and it carries this
            // class name besides the profile.
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0004_CERT_NOT_COMPLIANCE, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, this.getClass().getName());
        }
    }

}
