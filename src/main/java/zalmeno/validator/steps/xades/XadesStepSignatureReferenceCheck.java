package zalmeno.validator.steps.xades;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.xades.bean.XadesSignatureReference;
import zalmeno.validator.xades.bean.XadesSignerInfoData;
import zalmeno.validator.xades.bean.XadesSigningCertificate;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.RFC4519Utils;

import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

/**
 * Controllo del riferimento SignedProperties, KeyInfo e SigningCertificate
 * Obbligatorietà dei riferimenti
 * ETSI TS 101 903 V1.4.1 5.2.8 - "shall be signed"
 * DPCM 30-03-2009 Allegato 2 art.2.4 lettera p
 * - shall be protected including signed properties
 * DPCM 30-03-2009 Allegato 2 art.2.4 lettera i
 * - shall include a reference to the subject's public key certificate
 * DPCM 30-03-2009 Allegato 2 art.2.5 lettera g)
 * - shall be protected including signed properties (si intende richiamare 2.4 lettera p)
 * Quindi si ha:
 * - riferimento obbligatorio al keyinfo se KeyInfo è presente
 * - se KeyInfo non è presente, verifica che vi sia cmq un riferimento ad un validation data o ad un digestvalue corrispondente al certificato del firmatario
 * - riferimento obbligatorio al signed properties
 */
public class XadesStepSignatureReferenceCheck extends MultipleValidationSubStepImpl{

    public XadesStepSignatureReferenceCheck() {
        super(ValidationType.SIGNATURE);
    }

    @Override
    protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {

        List<ValidatorMessage> msgs=new LinkedList<ValidatorMessage>();

        if (param==null || param.getSignature()==null || param.getSignature().getSignerInfoData()==null) {
            return msgs;
        }

        XadesSignerInfoData data=(XadesSignerInfoData)param.getSignature().getSignerInfoData();

        if (data==null || data.getReferences()==null || data.getReferences().size()<1) {
            msgs.add(new it.sellatec.ellips.capi.core.msg.ValidatorMessage( param.getConfig().getMessageFactory(),  it.sellatec.ellips.capi.core.msg.MessageLevel.ERROR, it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum.ES0020_NO_REFERENCES_FOUND, new Object[]{getClass().getName()}));
            return msgs;
        }

        boolean hasReferenceToKeyInfo = false;
        boolean hasReferenceToSignedProps = false;
        boolean hasSigningCertificatePropForKeyInfoCert = false;

        //If there is no SignedProperties in the SignerInfo, no reference to it is required
        if (!data.hasSignedProperties()) {
            hasReferenceToSignedProps=true;
        }

        for (XadesSignatureReference ref:data.getReferences()) {

            if (ref.getType()!=null && ref.getType().equals("http://uri.etsi.org/01903#SignedProperties")
                    && ref.getURI()!=null && data.getSignedPropsId()!=null && ref.getURI().equals("#"+data.getSignedPropsId())) {
                hasReferenceToSignedProps=true;
            } else {
                if (data.getKeyInfoId()!=null && ref.getURI()!=null && ref.getURI().equals("#"+data.getKeyInfoId())) {
                    hasReferenceToKeyInfo=true;
                }
            }
        }

        if (data.getSigningCertificates()!=null && data.getSigningCertificates().size()>0) {

            //Every signing certificate reference has to match a certificate of the signer's chain
            boolean allSigningCertsMatch=true;

            //Issuer Name sometimes is NOT present in the signing certificate attribute
            boolean allIssuerNamePresent=true;

            for (XadesSigningCertificate signCert:data.getSigningCertificates()) {
                /* Version 1: the reference is matched by issuer name, serial number and digest,
                 * walking up the signer's certificate chain.
                 * Version 2: the reference is matched by the digest of the signer's certificate.
                 * References without issuer name, or of unknown version, are skipped with a warning.
                 * */

                boolean signingCertMatch=false;

                if (param.getSignerCertificate()!=null) {
                    ValidatedCertificate validatedCert=param.getSignerCertificate();

                    try {
                        switch (signCert.getVersion()) {
                            case 1: {
                                if (signCert.getIssuerName()==null) {
                                    allIssuerNamePresent=false;
                                    continue;
                                } else {
                                    if (RFC4519Utils.compareDN(validatedCert.getCertIssuer(),signCert.getIssuerName()) &&
                                            validatedCert.getCert().getSerialNumber().equals(signCert.getSerialNumber())) {
                                        MessageDigest md=MessageDigest.getInstance(DigestAlgorithm.valueFromXadesId(signCert.getDigestMethod()).getId(), ProvUtils.bcProvider);
                                        byte[] digestedData=md.digest(Base64.decode(validatedCert.getCert().getEncoded()));
                                        if (signCert.getDigestValue().equals(new String(Base64.encode(digestedData)))) {
                                            hasSigningCertificatePropForKeyInfoCert=true;
                                            signingCertMatch=true;
                                        }
                                    }
                                    while (validatedCert.getIssuer()!=null && !signingCertMatch) {
                                        validatedCert=validatedCert.getIssuer();

                                        if (RFC4519Utils.compareDN(validatedCert.getCertIssuer(),signCert.getIssuerName()) &&
                                                validatedCert.getCert().getSerialNumber().equals(signCert.getSerialNumber())) {
                                            try {
                                                MessageDigest md=MessageDigest.getInstance(DigestAlgorithm.valueFromXadesId(signCert.getDigestMethod()).getId(), ProvUtils.bcProvider);
                                                byte[] digestedData=md.digest(Base64.decode(validatedCert.getCert().getEncoded()));
                                                if (signCert.getDigestValue().equals(new String(Base64.encode(digestedData)))) {
                                                    hasSigningCertificatePropForKeyInfoCert=true;
                                                    signingCertMatch=true;
                                                }
                                            } catch (Throwable ex) {
                                                //NOOP
                                            }
                                        }
                                    }
                                }

                                break;
                            }
                            case 2: {
                                MessageDigest digest=MessageDigest.getInstance(DigestAlgorithm.valueFromXadesId(signCert.getDigestMethod()).getId(), ProvUtils.bcProvider);
                                byte[] certDigest=digest.digest(validatedCert.getCert().getInternalCert().getEncoded());
                                if (signCert.getDigestValue().equals(Base64.toBase64String(certDigest))) {
                                    hasSigningCertificatePropForKeyInfoCert=true;
                                    signingCertMatch=true;
                                }

                                break;
                            }
                            default: {
                                allIssuerNamePresent=false;
                                continue;
                            }
                        }
                    } catch (Throwable ex) {
                        //NOOP
                    }
                }

                if (!signingCertMatch) {
                    allSigningCertsMatch=false;
                    break;
                }

            }

            if (!allSigningCertsMatch) {
                msgs.add(new it.sellatec.ellips.capi.core.msg.ValidatorMessage( param.getConfig().getMessageFactory(),  it.sellatec.ellips.capi.core.msg.MessageLevel.ERROR, it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum.ES0023_XADES_ALL_SIGNING_CERTS_NOT_MATCH, new Object[]{getClass().getName()}));
            }
            if (!allIssuerNamePresent) {
                msgs.add(new it.sellatec.ellips.capi.core.msg.ValidatorMessage( param.getConfig().getMessageFactory(),  it.sellatec.ellips.capi.core.msg.MessageLevel.WARNING, it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum.WS0015_NO_ISSUER_NAME, new Object[]{getClass().getName()}));
            }
        }

        // Verifica che sia presente un riferimento al keyinfo
        if(data.hasKeyInfo()==true && hasReferenceToKeyInfo==false && hasSigningCertificatePropForKeyInfoCert==false) {
            msgs.add(new it.sellatec.ellips.capi.core.msg.ValidatorMessage( param.getConfig().getMessageFactory(),  it.sellatec.ellips.capi.core.msg.MessageLevel.ERROR, it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum.ES0021_NO_REFERENCE_FOR_KEYINFO_FOUND, new Object[]{getClass().getName()}));
        } else if (data.hasKeyInfo()==false && hasSigningCertificatePropForKeyInfoCert==false) {
            msgs.add(new it.sellatec.ellips.capi.core.msg.ValidatorMessage( param.getConfig().getMessageFactory(),  it.sellatec.ellips.capi.core.msg.MessageLevel.ERROR, it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum.ES0021_NO_REFERENCE_FOR_KEYINFO_FOUND, new Object[]{getClass().getName()}));
        }

        // Verifica che sia presente un riferimento al signed properties
        if(hasReferenceToSignedProps==false) {
            msgs.add(new it.sellatec.ellips.capi.core.msg.ValidatorMessage( param.getConfig().getMessageFactory(),  it.sellatec.ellips.capi.core.msg.MessageLevel.ERROR, it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum.ES0022_NO_REFERENCE_FOR_SIGNEDPROPS_FOUND, new Object[]{getClass().getName()}));
        }

        return msgs;

    }


}
