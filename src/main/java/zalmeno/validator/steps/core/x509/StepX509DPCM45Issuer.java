/*
 * Warns when the signer certificate was issued strictly between the DPCM 45 date and the AgID 189
 * start date and its issuer certificate does not carry exactly one country name and exactly one
 * organization value. The attributes are read from the issuer certificate's own issuer DN, and a
 * read failure counts as invalid. Outside the window, or without a param, signer certificate or
 * issuer, no message is returned.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class StepX509DPCM45Issuer extends SingleValidationSubStepImpl {

    /**
     * Default constructor
     */
    public StepX509DPCM45Issuer() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {

        ValidatorMessage msg = null;

        if (param == null || (param.getSignerCertificate() == null)) {
            return msg;
        }

        if (param.getSignerCertificate().getCert().getInternalCert().getNotBefore().after(Constants.DPCM_CNIPA_45_2009) &&
                param.getSignerCertificate().getCert().getInternalCert().getNotBefore().before(Constants.DPCM_AGID_189_2017_STARTDATE)) {

            // Without a known issuer the check cannot run, so it is skipped instead of warned.
            if (param.getSignerCertificate().getIssuer() == null) {
                return msg;
            }

            boolean valid = false;
            try {
                String[] countryName = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute(X509ObjectIdentifiers.countryName.getId());
                String[] organizationName = param.getSignerCertificate().getIssuer().getCert().getIssuerDNAttribute(X509ObjectIdentifiers.organization.getId());

                // For example, an issuer DN with one C and two O values gives organizationName
                // length 2, so valid stays false and WC0016 is returned at WARNING level.
                if (countryName != null && countryName.length == 1 && organizationName != null && organizationName.length == 1) {
                    valid = true;
                }
            } catch (CapiException ex) {
                valid = false;
            }

            if (!valid) {
                msg = new ValidatorMessage(
                        param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0016_INVALID_ISSUER_DPCM45);
            }
        }

        return msg;
    }
}
