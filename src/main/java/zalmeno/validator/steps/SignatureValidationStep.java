package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

/**
 * A top-level single step that checks a signature.
 */
public abstract class SignatureValidationStep extends SingleValidationStepImpl {

	public SignatureValidationStep() {
		super(ValidationType.SIGNATURE);
	}
}
