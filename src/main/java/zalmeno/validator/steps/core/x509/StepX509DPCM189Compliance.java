/*
 * Aggregates six sub-steps (key length, version, issuer identity, subject DN, AIA, extensions)
 * into an AgID 189 compliance verdict, but only for signer certificates whose notBefore falls
 * strictly between the AgID 189 deadline and the AgID 121 date. Inside that window an ERROR worst
 * level gives EC0022 and a WARNING gives WC0014, both at that level and tagged with the qualified
 * profile. INFO, or any certificate outside the window, gives no message.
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
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

/**
 * Step cumulativo di verifica della conformità AgID 189 per i certificati
 * emessi nel periodo di validità della normativa.
 */
public class StepX509DPCM189Compliance  extends SingleValidationSubStepImpl {

    /**
     * Default constructor
     */
    public StepX509DPCM189Compliance() {
        super(ValidationType.CERTIFICATE);
        subSteps.add(new StepX509DPCM189KeyLengthCompliance());
        subSteps.add(new StepX509VersionCompliance());
        subSteps.add(new StepX509IssuerIdentityCheck());
        subSteps.add(new StepX509SubjectDNCheck());
        subSteps.add(new StepX509AIACheck());
        subSteps.add(new StepX509ExtensionsCheck());
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {

        // The worst sub-step level is computed before the date test; outside the window it is
        // ignored.
        MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
        Date notBefore = param.getSignerCertificate().getCert().getInternalCert().getNotBefore();

        // Both comparisons are strict, so a notBefore exactly equal to either boundary date falls
        // outside the window and no message is produced, whatever the sub-steps reported.
        if (notBefore.after(Constants.DPCM_AGID_189_2017_DEADLINE) && notBefore.before(Constants.DPCM_AGID_121_2019)) {
            if(level == MessageLevel.ERROR){
                return new ValidatorMessage(
                        param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.EC0022_NOAGID189,
                        ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);                
            }
            if(level == MessageLevel.WARNING){
                return new ValidatorMessage(
                        param.getConfig().getMessageFactory(), level,
                        ValidatorMessageEnum.WC0014_CERT_NOT_COMPLIANT_AGID189,
                        ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE);                
            } 
        }
        return null;
    }
}
