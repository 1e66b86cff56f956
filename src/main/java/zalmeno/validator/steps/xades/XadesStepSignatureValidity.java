/*
 * Checks XAdES signature validity as a composite step. The constructor queues the format,
 * integrity, DPCM, ETSI and eIDAS compliance and validation-profile sub-steps, and innerCheck
 * folds their messages into one verdict. That verdict is ES0001 when the worst sub-message level
 * is ERROR. Otherwise it is IS0005 at that worst level, set to WARNING when the signer certificate
 * carries an unreliable-certificate message.
 */
package zalmeno.validator.steps.xades;

import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.steps.SignatureValidationStep;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;
import zalmeno.validator.steps.core.StepFormat;
import zalmeno.validator.steps.core.StepSignatureIntegrity;
import zalmeno.validator.steps.core.StepValidationProfile;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepOrder(order=1)
@StepContext(formats={ValidationSignatureFormats.XADES})
public class XadesStepSignatureValidity extends SignatureValidationStep {

    public XadesStepSignatureValidity() {

        subSteps.add(new StepFormat());

        subSteps.add(new StepSignatureIntegrity());

        //Conformità normativa
        subSteps.add(new XadesStepSignatureDPCM45Compliance());
        subSteps.add(new XadesStepSignatureETSICompliance());
        subSteps.add(new XadesStepSignatureEIDASCompliance());

        subSteps.add(new StepValidationProfile());

    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {

        MessageLevel level=StepsUtils.retrieveWorstLevel(subMessage);

        // An ERROR level returns the invalid-signature message at once, so the signer-certificate
        // check below is skipped.
        if (level==MessageLevel.ERROR) {
            return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0001_INVALID_SIGNATURE);
        }

        //Controllo se il signercertificate è in warning
        if (param.getSignerCertificate()!=null && param.getSignerCertificate().hasMessage(ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE)) {
            // Overwrites the level outright, so an INFO result becomes WARNING; ERROR never
            // reaches here.
            level=MessageLevel.WARNING;
        }

        return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.IS0005_SIGN_VALID);

    }

}
