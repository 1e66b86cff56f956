/*
 * Flags CAdES signatures whose signer info carries signed attributes but lacks the ESS
 * signing-certificate-v2 attribute. The method scans the authenticated attribute set once, reads
 * each attribute's type identifier, and records which known attributes appear. After the scan it
 * returns a WARNING message only when signed attributes were found without the v2 signing
 * certificate; every other path returns null, meaning nothing to report.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.SignedData;

/**
 * Controllo tecnico su CADES: se sono presenti signed attributes
 * (contentType, messageDigest, signing-time o signingCertificate)
 * verifica la presenza di:
 * <p>ESSCertVersion2</p>
 *
 */
public class TimeStampStepSignatureSignedDataCheck extends SingleValidationSubStepImpl {

    /**
     * Default constructor
     */
    public TimeStampStepSignatureSignedDataCheck() {
        super(ValidationType.SIGNATURE);
    }

    @Override
    protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {

        // Without a signature or its signer info there is nothing to inspect, so the step returns
        // no message instead of failing.
        if (param == null || param.getSignature() == null ||
                param.getSignature().getSignerInfoData() == null) {
            return null;
        }

        SignerInfoData data = param.getSignature().getSignerInfoData();


        // An absent attribute set means no signed attributes at all, which is not reported.
        if (data.getSignerInfo().getAuthenticatedAttributes() != null) {
            ASN1Set sAttrs = data.getSignerInfo().getAuthenticatedAttributes();
            boolean hasSignedAttrs = false;
            boolean hasSigningCert = false;
            boolean hasSigningCertV2 = false;

            // ciclo sulle signedAttrs per individuare
            // gli attributi attivi
            for (int i = 0; i < sAttrs.size(); i++) {

                // Each attribute is a SEQUENCE whose first element is the attribute type OID; its
                // string form is compared with the identifiers below.
                String id = "";
                // Both DER and DL sequence types are accepted, and element 0 is read the same way
                // from either.
                if (sAttrs.getObjectAt(i) instanceof DERSequence) {
                    id = ((DERSequence) sAttrs.getObjectAt(i)).getObjectAt(0).toString();
                } else {
                    id = ((DLSequence) sAttrs.getObjectAt(i)).getObjectAt(0).toString();
                }

                // individuo gli attributi presenti
                if (id.equals(CMSAttributes.messageDigest.getId()) ||
                        id.equals(CMSAttributes.signingTime.getId()) ||
                        id.equals(CMSAttributes.contentType.getId())) {
                    hasSignedAttrs = true;
                }
                // The v1 signing certificate also counts as a signed attribute, but it does not
                // satisfy the v2 requirement.
                if (id.equals(SignedData.id_aa_signingCertificate.getId())) {
                    hasSignedAttrs = true;
                    hasSigningCert = true;
                }
                // Only the v2 signing certificate clears the warning.
                if (id.equals(SignedData.id_aa_signingCertificateV2.getId())) {
                    hasSignedAttrs = true;
                    hasSigningCertV2 = true;
                }
            }

            // signed attributes presenti
            // ma assenza di
            // ESSCertVersion2
            if (hasSignedAttrs && !hasSigningCertV2) {
                // For example, attributes contentType, messageDigest and signingCertificate (v1)
                // leave hasSignedAttrs true and hasSigningCertV2 false, so this WS0006 warning is
                // returned; adding signingCertificateV2 makes the method return null.
                return new ValidatorMessage(
                        param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0006_CADES_NOSIGNCERTV2);
            }
        }

        return null;
    }
}
