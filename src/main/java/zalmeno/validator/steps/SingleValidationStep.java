package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

/**
 * A step that gives at most one message (null for none).
 */
public interface SingleValidationStep {
	ValidatorMessage check(ValidationContextParameters param);
}
