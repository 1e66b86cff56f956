package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;

/**
 * A step run by its parent step rather than by the Validator: the stores leave sub-steps out, and
 * each parent builds its own in its constructor.
 */
public abstract class ValidationSubStep extends ValidationStep {

	public ValidationSubStep(ValidationType type) {
		super(type);
	}
}
