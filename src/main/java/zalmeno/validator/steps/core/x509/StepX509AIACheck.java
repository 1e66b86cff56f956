/*
 * Checks the Authority Information Access extension of the signer certificate. It first looks up
 * the issuer's certificate in the certificate database, then warns when the AIA extension is
 * missing or empty. When the issuer is found there and is self-signed it stops; otherwise it warns
 * if no caIssuer value can be read. Signatures with no format or in TST format, a missing signer
 * certificate or a missing issuer skip the check.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.security.cert.CertificateEncodingException;
import java.util.LinkedList;

public class StepX509AIACheck extends SingleValidationSubStepImpl {

    /**
     * Costruttore di default
     */
    public StepX509AIACheck() {
        super(ValidationType.CERTIFICATE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
        if (param == null || param.getSignerCertificate() == null) {
            return null;
        }
        // A signature without a format or with timestamp format is not subject to this check; when
        // there is no signature at all the check still runs.
        if (param.getSignature() != null && (param.getSignature().getFormat() == null ||
            param.getSignature().getFormat().equals(SignatureFormat.TST))) {
			return null;
		}

		if (param.getSignerCertificate().getIssuer() == null) {
			return null;
		}

        CertDBItem root = null;
        try {
            // Encoding or lookup failures leave root null, which only means the self-signed
            // shortcut below cannot apply.
            root = param.getCertDB().contains(
                    param.getSignerCertificate().getIssuer().getCert().getInternalCert().getEncoded());
        } catch (CertificateEncodingException ex) {
            root = null;
        } catch (CapiException ex) {
            root = null;
        }

        // A failure while reading the AIA extension itself ends the step with no message, unlike
        // an empty result, which warns.
        try {
            String[] aiaInfos = param.getSignerCertificate().getCert().getAuthorityInfoAccess();

            if (aiaInfos == null || aiaInfos.length == 0) {
                return new ValidatorMessage(
                        param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0007_AIA_NOT_PRESENT);
            } 


            // Se l'emittente è una CA radice presente nel CertDB
            // non chiedo il caIssuer
            if ((root != null && root.getCertificate() != null 
                        // caso peculiare: self signed
                        && root.getCertificate().getSubjectDN().equals(root.getCertificate().getIssuerDN())) 
                ) {
                return null;
            }

            boolean aiaValid = false;

            // A missing or empty caIssuer value and a failure while reading it are all treated as
            // absent.
            try {
                String caIssuer = param.getSignerCertificate().getCert().getCaIssuer();

                if (caIssuer != null && !caIssuer.isEmpty()) {
                    aiaValid = true;
                }

            } catch (CapiException ex) {
                aiaValid = false;
            }

            if (!aiaValid) {
                return new ValidatorMessage(
                        param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WC0015_CAISSUER_NOT_PRESENT);
            }

        } catch (CapiException e) {
            // se l'AIA non è valorizzata
            return null;
        }

        return null;
    }
}
