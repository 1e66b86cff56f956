/*
 * Checks that a CAdES signer's signed attributes have the expected form, then turns the outcome of
 * its two sub-steps into one result. The constructor registers a signer-certificate presence check
 * and a CMS SignedData check. innerCheck first inspects the signer's attributes directly. If those
 * pass, it maps the worst level in internalMessages to an error or warning code, picked by whether
 * the calculated validation date falls before Constants.DPCM_AGID_121_2019. A null return means no
 * problem was found.
 */
package zalmeno.validator.steps.cades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.core.StepCertificatePresence;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.CMSAttributes;

public class CadesStepSignatureETSICompliance extends SingleValidationSubStepImpl {
	
	public CadesStepSignatureETSICompliance() {
		super(ValidationType.SIGNATURE);
		
		// verifico che ci sia il certificato del firmatario
		subSteps.add(new StepCertificatePresence());
		
		subSteps.add(new CadesStepSignatureETSICMSSignedDataCheck());

		
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> internalMessages, ValidationContextParameters param) {
	    if(param != null && param.getSignature() != null && param.getSignature().getSignerInfoData() != null) {
			if(param.getSignature().getSignerInfoData().getSignerInfo() != null){
				if(param.getSignature().getSignerInfoData().getSignerInfo().getAuthenticatedAttributes() != null) {
				        //Se ci sono, recupero l'oid
						boolean countersignVerificato = false;
						// Despite their names, countersignVerificato records whether messageDigest
						// is among the signed attributes, and ecominciaConSubject records whether
						// contentType is.
						boolean ecominciaConSubject = false;
						ASN1Set s = param.getSignature().getSignerInfoData().getSignerInfo().getAuthenticatedAttributes();
						 for(int i = 0;i<s.size();i++) {
							 
								// Each attribute is a SEQUENCE whose first element is the
								// attribute type OID. The set may hold DER or DL sequences, so
								// both are read the same way, and the OID's string form is
								// compared with the CMS attribute OIDs below.
								String oid;
								if( s.getObjectAt(i) instanceof DERSequence) {
									DERSequence attribute = (DERSequence) s.getObjectAt(i);
									oid = ((DERSequence) attribute).getObjectAt(0).toString();
								} else {
									DLSequence attribute = (DLSequence) s.getObjectAt(i);
									oid = ((DLSequence) attribute).getObjectAt(0).toString();
								}

				        	if(oid.equals(CMSAttributes.messageDigest.getId())) {
				        		countersignVerificato = true;
				        	}
				        	if(oid.equals(CMSAttributes.contentType.getId())) {
				        		ecominciaConSubject = true;
				        	}
						 }
			
						// messageDigest is required for every signature, but contentType only when
						// the signature is not a counter-signature. A counter-signature carrying
						// only messageDigest passes, while a plain signature with messageDigest
						// but no contentType gets ES0007.
						if(  (!param.getSignature().isCounterSignature() && !ecominciaConSubject) || !countersignVerificato) {
							return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
											  ValidatorMessageEnum.ES0007_INVALIDFILEFORMAT);
												
						}
					  
					
				}else if (param.getSignature().getSignerInfoData().getSignerInfo().getUnauthenticatedAttributes() != null) {
					// attributi in unsigned attributes
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
							  ValidatorMessageEnum.ES0007_INVALIDFILEFORMAT);
				}
			}
		 }
	    
	    // Reached when no attribute check above failed; the worst level of the collected messages
	    // decides the result, and any level other than ERROR or WARNING yields no message.
	    MessageLevel worstLevel = StepsUtils.retrieveWorstLevel(internalMessages);
	    Date calculatedDate = param.getCalculatedValidationDate().getDate();
		// For example, an ERROR with a date before the DPCM constant is reported as ES0005 at
		// ERROR level, and from that date on as ES0007.
		if(worstLevel == MessageLevel.ERROR) {
			//Data di firma
			//Se firma prima del dpcm
			if(calculatedDate.before(Constants.DPCM_AGID_121_2019)) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), worstLevel,
					  ValidatorMessageEnum.ES0005_NOCNIPA45);
			}else {
				//Altrimenti formato non conforme
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
						  ValidatorMessageEnum.ES0007_INVALIDFILEFORMAT);
			}
		}else if(worstLevel == MessageLevel.WARNING){
			//Data di firma
			//Se firma prima del dpcm
			if(calculatedDate.before(Constants.DPCM_AGID_121_2019)) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), worstLevel,
					  ValidatorMessageEnum.WS0001_NOCNIPA45VALID);
			}else {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), worstLevel,
						  ValidatorMessageEnum.WS0002_NOEIDAS);
			}
		}
		return null;
	}

}
