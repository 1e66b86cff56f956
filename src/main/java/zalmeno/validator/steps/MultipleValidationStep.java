package zalmeno.validator.steps;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.List;

/**
 * A step that gives a list of messages.
 */
public interface MultipleValidationStep {
	List<ValidatorMessage> checks(ValidationContextParameters param);
}
