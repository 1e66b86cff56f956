/*
 * Checks that a PAdES signature's SubFilter is one of three accepted values, compared ignoring
 * case. It returns ERROR ES0010 when the SubFilter is missing or is any other value. It returns
 * null when the value is accepted or when the parameters, the signature or its PAdES-specific data
 * are absent.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class PadesStepSignatureSubFilterCheck extends SingleValidationSubStepImpl
{
    public PadesStepSignatureSubFilterCheck()
    {
        super(ValidationType.SIGNATURE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage,
            ValidationContextParameters param)
    {
        if (param != null && param.getSignature() != null)
        {
            SignatureInformation signInfo = param.getSignature();
            if (signInfo.getPadesSpecific() != null)
            {
                // A null SubFilter fails at once, before any comparison. For example,
                // "etsi.cades.detached" passes, while "adbe.x509.rsa_sha1" does not match any of
                // the three values and fails.
                if (signInfo.getPadesSpecific().getSubFilter() == null
                        || (!signInfo.getPadesSpecific().getSubFilter().equalsIgnoreCase("adbe.pkcs7.detached")
                                && !signInfo.getPadesSpecific().getSubFilter().equalsIgnoreCase("adbe.pkcs7.sha1")
                                && !signInfo.getPadesSpecific().getSubFilter().equalsIgnoreCase("ETSI.CAdES.detached")))
                {
                    return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0010_FORMAT_PADES_NOTVALID_SUBFILTER);
                }
            }
        }

        // Null means this sub-step adds no message. This covers both an accepted SubFilter and
        // missing signature data.
        return null;
    }

}
