/*
 * CAdES sub-step, ordered third, that adds up to two warnings using BouncyCastle: signed
 * attributes not in DER form, and a signing time outside the signer certificate's validity. Each
 * check runs in its own try block, so a failure in one does not suppress the other. Any exception
 * is only logged at debug level and adds no warning. When the signature, its signer-info data or
 * its SignerInfo is missing, it returns null, which checkSubSteps treats as no messages.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

@StepOrder(order = 3)
@StepContext(formats= ValidationSignatureFormats.CADES)
public class StepSignatureIntegrityRelaxedCheck extends MultipleValidationSubStepImpl {


	public StepSignatureIntegrityRelaxedCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		
		if(param.getSignature() ==null)
			return null;
		if(param.getSignature().getSignerInfoData()==null)
			return null;
		if(param.getSignature().getSignerInfoData().getSignerInfo()==null)
			return null;
		
		LinkedList<ValidatorMessage> msg = new LinkedList<ValidatorMessage>();
		boolean isOk;
		try {
			// The DER check runs only when signed attributes are present; without them, no warning
			// of this kind is possible.
			if(param.getSignature().getSignerInfoData().getSignerInfo().getAuthenticatedAttributes()!=null) {
				isOk =isDERSignedAttributes(param.getSignature());
				if (!isOk)
					msg.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0013_NO_RFC5652_SIGNEDATTRIBUTES));				
			}
		} catch (Throwable ex) {
			logger.debug(ex.getMessage());
		}
		
		try {
			// A null signer certificate makes isValidSigningTime throw when it reads the
			// certificate, which is caught below, so no signing-time warning is added.
			isOk = isValidSigningTime(param.getSignature(), param.getSignerCertificate());
			if (!isOk)
				msg.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING, ValidatorMessageEnum.WS0014_NO_VALID_SIGNINGTIME));
		} catch (Throwable ex) {
			logger.debug(ex.getMessage());
		}
		

		return msg;
	}
	
	/**
	 * Re-encodes the signed-attribute set in DER and in its default encoding and returns true only
	 * when the byte arrays are identical. Any encoding failure counts as not DER.
	 */
	protected boolean isDERSignedAttributes(SignatureInformation si){
		try {
			ASN1Set signedAttributeSet = si.getSignerInfoData().getSignerInfo().getAuthenticatedAttributes();
		    
		    byte[] encSigAttr1 = signedAttributeSet.getEncoded(ASN1Encoding.DER);
		    
		    byte[] encSigAttr2 = signedAttributeSet.getEncoded();
		    
		    boolean bIdentical = Arrays.equals(encSigAttr1, encSigAttr2);
		    
		    if (bIdentical)
				return true;
			return false;			
		} catch (Exception ex) {			
			return false;
		}   		
	}
	
	/**
	  			Signers SHOULD generate signatures always including a signing time, and this signing time should be
	  			within the certificate validity time.
	 */
	protected boolean isValidSigningTime(SignatureInformation si, ValidatedCertificate cert) {
	    
		SignerInformationVerifier verifier = null;
		
		try {
			// Builds the verifier from the signer certificate with the BouncyCastle provider; if
			// the verifier cannot be built, the signing time is treated as invalid.
			verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider).build(cert.getCert().getInternalCert());
		} catch (OperatorCreationException ex) {			
			return false;
		}
		
		Time signingTime;
		try {		
			SignerInfo info = si.getSignerInfoData().getSignerInfo();			
			signingTime = getSigningTime(info);
		} catch (Exception ex) {			
			// A malformed or duplicated signing-time attribute makes getSigningTime throw, which
			// is reported here as an invalid signing time.
			return false;
		}  
		
		// With no signing-time attribute, or no certificate tied to the verifier, the method
		// returns true, so an absent signing time raises no warning.
		if (verifier.hasAssociatedCertificate() && (signingTime != null)) {
            X509CertificateHolder dcv = verifier.getAssociatedCertificate();
            // isValidOn checks the signing time against the certificate's notBefore and notAfter
            // dates.
            if(dcv.isValidOn(signingTime.getDate()) == false){            	            	
                return  false;
            }
        }
		return true;
    }
	
	private static Time getSigningTime(SignerInfo info)  throws CMSException {

	    // Returns null when the signed attributes lack a signing time, and throws CMSException
	    // when the attribute value is not a valid Time structure.
	    ASN1Primitive validSigningTime = getSingleValuedSignedAttribute(CMSAttributes.signingTime,"signing-time", info);

        if (validSigningTime == null) {
            return null;
        }

        try {

            return Time.getInstance(validSigningTime);
        }
        catch (IllegalArgumentException e) {
            throw new CMSException("signing-time attribute value not a valid 'Time' structure");
        }
    }
	
	/**
	 * Returns the single value of the given attribute from the signed attributes. It returns null
	 * when the signed attributes are absent or the attribute does not appear. It throws
	 * CMSException when the attribute also appears unsigned, appears more than once, or has other
	 * than one value.
	 */
	private static ASN1Primitive getSingleValuedSignedAttribute(ASN1ObjectIdentifier attrOID, String printableName, SignerInfo info) throws CMSException {

        AttributeTable unsignedAttrTable = null;
        if (info.getUnauthenticatedAttributes() != null) { 
            unsignedAttrTable = new AttributeTable(info.getUnauthenticatedAttributes());
        }
        // The attribute must not appear among the unsigned attributes at all, even if a signed
        // copy also exists.
        if (unsignedAttrTable != null && unsignedAttrTable.getAll(attrOID).size() > 0)  {
            throw new CMSException("The " + printableName + " attribute MUST NOT be an unsigned attribute");
        }

        AttributeTable signedAttrTable = null;
        if (info.getAuthenticatedAttributes() != null) { 
            signedAttrTable = new AttributeTable(info.getAuthenticatedAttributes());
        }

        if (signedAttrTable == null) {
            return null;
        }

        ASN1EncodableVector v = signedAttrTable.getAll(attrOID);

        // Zero instances give null, exactly one instance is unwrapped, and two or more throw.
        switch (v.size())
        {
            case 0:
                return null;
            case 1:
            {
                Attribute t = (Attribute)v.get(0);
                ASN1Set attrValues = t.getAttrValues();
                // One attribute holding two values, for example, throws instead of picking the
                // first.
                if (attrValues.size() != 1)  {
                    throw new CMSException("A " + printableName + " attribute MUST have a single attribute value");
                }
                return attrValues.getObjectAt(0).toASN1Primitive();
            }
            default:
                throw new CMSException("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the " + printableName + " attribute");
        }
    }
}
