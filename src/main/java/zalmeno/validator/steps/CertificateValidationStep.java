package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

/**
 * A top-level single step that checks a certificate.
 */
public abstract class CertificateValidationStep extends SingleValidationStepImpl {

	public CertificateValidationStep() {
		super(ValidationType.CERTIFICATE);
	}
}
