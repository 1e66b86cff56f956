/*
 * Reports an ERROR (EC0009) when a signer certificate issued before the AgID 121 date is flagged
 * as an invalid SHA-1 certificate. A null param or signer certificate, a later notBefore, or a
 * certificate not so flagged gives no message.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

/**
 * Segnala i certificati emessi prima di AgID 121 che non rispettano i requisiti sull'algoritmo SHA-1.
 */
public class StepX509DPCM45DigestAlgorithmCompliance extends SingleValidationSubStepImpl {
    public StepX509DPCM45DigestAlgorithmCompliance() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {


        if (param != null && (param.getSignerCertificate() != null)) {
            Date certificateDate = param.getSignerCertificate().getCert().getInternalCert().getNotBefore();

            // The comparison is strict, so a notBefore exactly equal to the AgID 121 date is not
            // checked.
            if (certificateDate.before(Constants.DPCM_AGID_121_2019)) {
                // Whether a certificate counts as SHA-1 invalid is decided by the certificate
                // object; this step only maps its answer to a message.
                if (param.getSignerCertificate().getCert().isSha1InvalidCert()) {
                    return new ValidatorMessage(
                            param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EC0009_NOSHA256);
                }
            }
        }

        return null;
    }
}
