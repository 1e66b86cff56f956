/*
 * Decides whether the signer certificate qualifies for the CNS advanced electronic signature
 * profile by checking whether it is a CNS or a CIE authentication certificate. Either match
 * returns an INFO IC0020 message. No match, or any exception raised during the checks, falls
 * through to an ERROR EC0024 message, so the step always reports one of the two, both tagged with
 * the CNS profile.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.CertificateValidationStep;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Check if the signer certificate is used for CNS or CIE authentication
 */
@StepOrder(order = 35)
@StepContext(profiles = {ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE},
            formats = {ValidationSignatureFormats.CADES,
                ValidationSignatureFormats.PADES,
                ValidationSignatureFormats.XADES})
public class StepX509CnsOid extends CertificateValidationStep {

    
    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {

        try {
            // CNS is tested first, so a certificate matching both tests still yields a single INFO
            // message.
            if (param.getSignerCertificate().getCert().isCNSAuthentication()) {
                logger.debug("authentication done by CNS");
                return new ValidatorMessage(
                        param.getConfig().getMessageFactory(), MessageLevel.INFO, 
                        ValidatorMessageEnum.IC0020_CERT_IS_CNS_COMPLIANT, ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE);
            }
            
            if (param.getSignerCertificate().getCert().isCIEAuthentication()) {
                logger.debug("authentication done by CIE");
                return new ValidatorMessage(
                        param.getConfig().getMessageFactory(), MessageLevel.INFO, 
                        ValidatorMessageEnum.IC0020_CERT_IS_CNS_COMPLIANT, ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE);
            }

            
        } catch (Exception e) {
            // in caso di errore il certificato non è considerato conforme
        }

        // Reached when neither test matched or when a test threw, for example because the signer
        // certificate was missing, since the catch above swallows every exception.
        return new ValidatorMessage(
                param.getConfig().getMessageFactory(), MessageLevel.ERROR, 
                ValidatorMessageEnum.EC0024_CERT_IS_NOT_CNS_COMPLIANT, ValidationProfile.CNS_ADVANCED_ELECTRONIC_SIGNATURE_PROFILE);
    }
}
