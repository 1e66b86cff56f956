/*
 * Warns when the signer certificate's public key is shorter than 2048 bits, but only for
 * certificates whose notBefore lies strictly between the AgID 189 deadline and the AgID 121 date.
 * Elliptic-curve keys are exempt, and a null algorithm name skips the check.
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
 * Controllo lunghezza minima della chiave (non EC) per i certificati AgID 189
 */
public class StepX509DPCM189KeyLengthCompliance extends SingleValidationSubStepImpl {

    /**
     * Default constructor
     */
    public StepX509DPCM189KeyLengthCompliance() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {

        if (param == null || param.getSignerCertificate() == null) {
            return null;
        }

        Date notBefore = param.getSignerCertificate().getCert().getInternalCert().getNotBefore();

        if (notBefore.after(Constants.DPCM_AGID_189_2017_DEADLINE) && notBefore.before(Constants.DPCM_AGID_121_2019)) {
            String encAlg = param.getSignerCertificate().getCert().getPublicKey().getAlgorithm();

            if (encAlg != null) {
                // For example, a 1024-bit RSA key is below 2048 and yields the EC0016 message at
                // WARNING level, while a 2048-bit key passes.
                int minKeyLength = 2048;

                if (encAlg.equalsIgnoreCase("EC")) {
                    // A minimum of zero means an EC key of any length passes the comparison below.
                    minKeyLength = 0;
                }

                if (param.getSignerCertificate().getCert().getKeyLength() < minKeyLength) {
                    return new ValidatorMessage(
                            param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.EC0016_INVALID_CERT_KEY_LENGTH);
                }

            }
        }

        return null;
    }
}
