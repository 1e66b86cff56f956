/*
 * Returns a WARNING, not an error, when a PAdES signature using the ETSI.CAdES.detached subfilter
 * has its certificate in the signature dictionary. Other subfilters, and a missing parameter
 * object, signature or PAdES data, produce no message.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.bean.PadesSpecific;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class PadesStepSignatureCertInDictionatyCheck extends SingleValidationSubStepImpl {

	public PadesStepSignatureCertInDictionatyCheck() {
		
		super(ValidationType.SIGNATURE);
	}

	
	
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) { 
		

		if(param!=null && param.getSignature()!=null) {
			SignatureInformation sigInfo = param.getSignature();
			PadesSpecific ps = sigInfo.getPadesSpecific();
			if(ps!=null) {
				// The subfilter is compared ignoring case but is not null-checked, so PAdES data
				// reaching this line must carry one. The dictionary flag is consulted only for
				// this subfilter.
				if(ps.getSubFilter().equalsIgnoreCase("ETSI.CAdES.detached")){
                    // certificato presente nel dizionario della firma
                    if(ps.isCertInDictionary()) {
                    	return new ValidatorMessage( param.getConfig().getMessageFactory(),
								MessageLevel.WARNING, ValidatorMessageEnum.WS0021_FORMAT_PADES_NOTVALID_CERTINDICTIONARY);
                    }
                }
				
			}
		}
		return null;
	}

}
