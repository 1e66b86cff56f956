/*
 * Wraps an unexpected error from a SingleValidationStepImpl as an internal-error CapiException
 * whose text names that step's class.
 */
package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.CapiException;

public class ValidationStepException extends CapiException {

	public ValidationStepException(SingleValidationStepImpl origin, Throwable innerException) {
		super("Constraint Unexpected Error " + origin.getClass().getName(), CapiException.INTERNAL_ERR, innerException);
	}
}
