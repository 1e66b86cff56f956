/*
 * Returns an ERROR with the no-byte-range code when the PAdES data of a signature reports that not
 * all document revisions are covered. A missing parameter object, a missing signature or a
 * signature without PAdES-specific data all return null, so the check stays silent for non-PAdES
 * signatures.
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

public class PadesStepSignatureAllRevisionsCoveredCheck extends SingleValidationSubStepImpl {

	

	public PadesStepSignatureAllRevisionsCoveredCheck() {
		
		super(ValidationType.SIGNATURE);
	}

	
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) { 
		

		// Each null guard falls through to the final null return rather than raising, so
		// incomplete context counts as nothing to report.
		if(param!=null && param.getSignature()!=null) {
			SignatureInformation signInfo = param.getSignature();
			if(signInfo.getPadesSpecific()!=null) {
				if(!signInfo.getPadesSpecific().isAllRevisionsCovered() ){
					return new ValidatorMessage( param.getConfig().getMessageFactory(),
							MessageLevel.ERROR, ValidatorMessageEnum.ES0011_FORMAT_PADES_NOTVALID_NOBYTERANGE);
				}
			}
		}
		return null;
	}

}
