/*
 * Warns, with WS0003, that the subfilter of a PAdES signature is not one accepted for eIDAS when
 * it is adbe.pkcs7.detached or adbe.pkcs7.sha1, compared ignoring case.
 * PadesStepSignatureEIDASCompliance registers this step as its sub-step. A missing parameter
 * object, signature, PAdES data or subfilter returns null, as does any other subfilter such as
 * ETSI.CAdES.detached.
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

public class PadesStepSignatureEIDASSubFilterCheck extends SingleValidationSubStepImpl {

	public PadesStepSignatureEIDASSubFilterCheck() {
		
		super(ValidationType.SIGNATURE);
	}

	
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) { 
		

		if(param!=null && param.getSignature()!=null) {
			SignatureInformation signInfo = param.getSignature();
			// The subfilter is null-checked before the comparisons, so a PAdES signature without
			// one passes instead of failing.
			if(signInfo.getPadesSpecific()!=null && signInfo.getPadesSpecific().getSubFilter()!=null){
				if(signInfo.getPadesSpecific().getSubFilter().equalsIgnoreCase(
						"adbe.pkcs7.detached") || 
						signInfo.getPadesSpecific().getSubFilter().equalsIgnoreCase(
								"adbe.pkcs7.sha1")) {
					return new ValidatorMessage( param.getConfig().getMessageFactory(),
							MessageLevel.WARNING, ValidatorMessageEnum.WS0003_PADES_NOTEIDAS_SUBFILTER);
				}
			}
		}
		return null;
	}

}
