/*
 * Aggregates the qualified-certificate statement checks into one legal-validity verdict for the
 * signer certificate. The constructor registers six QC sub-steps whose messages arrive as
 * subMessage, and innerCheck weighs their worst level against the worst level already recorded on
 * the signer certificate. A certificate with ERROR on its own messages gets no further message, an
 * ERROR from the sub-steps gives EC0001, and otherwise a positive message is issued at the
 * sub-steps' worst level, with a code that depends on the profile.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.CertificateValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Step cumulativo di verifica della validità legale di un certificato.
 */
@StepOrder(order = 40)
@StepContext(profiles = {ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE,
                ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE},
            formats = {ValidationSignatureFormats.CADES,
                ValidationSignatureFormats.PADES, ValidationSignatureFormats.XADES})
public class StepX509CertificateHasLegalValidity extends CertificateValidationStep {
    /**
     * Default constructor
     */
    public StepX509CertificateHasLegalValidity() {
        subSteps.add(new StepX509QcQualified());
        subSteps.add(new StepX509QcLimit());
        subSteps.add(new StepX509QcRetention());
        subSteps.add(new StepX509QcSSCD());
        subSteps.add(new StepX509QcPDS());
        subSteps.add(new StepX509QcStatementType());
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        if (param == null) {
            return new ValidatorMessage(
                            param.getConfig().getMessageFactory(), MessageLevel.ERROR, 
                            ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
        }
        
        // A missing signer certificate is reported as an unmanaged ERROR naming this class.
        if (param.getSignerCertificate() == null) {
            return new ValidatorMessage(
                            param.getConfig().getMessageFactory(), MessageLevel.ERROR, 
                            ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
        }
        
        // Messages already attached to the signer certificate carry earlier results, where ERROR
        // marks it as not reliable; that outcome takes precedence over the sub-step outcome below.
        MessageLevel levelRealiableStepsMsg = StepsUtils.retrieveWorstLevel(param.getSignerCertificate().getMessages());

        MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);

        if (levelRealiableStepsMsg == MessageLevel.ERROR) {
            // certificato non affidabile: nessun messaggio aggiuntivo
            return null;
        }
        if (level == MessageLevel.ERROR) {
            return new ValidatorMessage(
                            param.getConfig().getMessageFactory(), MessageLevel.ERROR, 
                            ValidatorMessageEnum.EC0001_CERT_NOT_VALID);
        }
          
        // A WARNING passes through unchanged: with a WARNING from one QC sub-step under the
        // qualified profile the result is IC0001 at WARNING level, while any other profile gets
        // IC0019 instead.
        if (param.getProfile()==ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE) {
            return new ValidatorMessage(
                    param.getConfig().getMessageFactory(), level,
                    ValidatorMessageEnum.IC0001_CERT_HAS_LEGAL_VALIDITY);
        } else { 
            return new ValidatorMessage(
                    param.getConfig().getMessageFactory(), level, 
                    ValidatorMessageEnum.IC0019_CERT_IS_VALID_FOR_PROFILE);
        }
        
    }
}
