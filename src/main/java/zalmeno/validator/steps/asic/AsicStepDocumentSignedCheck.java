/*
 * Declares a DOCUMENT-type validation step whose annotations apply it to every signature format
 * and profile, with priority 0 and order 3. Its innerCheck returns null and adds nothing to the
 * sub-message list.
 */
package zalmeno.validator.steps.asic;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

@StepContext(formats=ValidationSignatureFormats.ALL_SIGNATURE_FORMATS, 
profiles=ValidationProfile.ALL_PROFILES, priority=0)
@StepOrder(order=3)
public class AsicStepDocumentSignedCheck extends SingleValidationStepImpl {
	/**
	 * This public no-argument constructor is what lets AsicStepStore create the step through
	 * newInstance.
	 */
	public AsicStepDocumentSignedCheck() {
		super(ValidationType.DOCUMENT);
	}

	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		return null;
	}
}
