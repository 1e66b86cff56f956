/*
 * Holds a step's validation type and its list of sub-steps, orders steps by their class-level
 * StepOrder annotation, and runs the sub-steps to collect messages. Both annotation readers
 * inspect the runtime class of the step by reflection, so the annotation placed on a concrete
 * subclass is the one that counts. checkSubSteps walks subSteps in list order and merges every
 * non-null message into one list.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class ValidationStep implements Comparable<ValidationStep> {
	
	protected final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private ValidationType type;

	// ogni classe dovrà avere la sua lista di singoli step
	protected LinkedList<ValidationSubStep> subSteps = new LinkedList<ValidationSubStep>();

	public ValidationStep(ValidationType type) {
		this.type = type;
	}

	public ValidationType getType() {
		return type;
	}

	@Override
	public int compareTo(ValidationStep o) {
		// A step without StepOrder counts as order 100; e.g. an order-2 step against an
		// unannotated one gives 2 - 100 = -98, so annotated steps with small orders sort first.
		int this_order = (retrieveAnnotationOrder(this) == null ? 100 : retrieveAnnotationOrder(this).order());
		int comparable_order = (retrieveAnnotationOrder(o) == null ? 100 : retrieveAnnotationOrder(o).order());
		return (this_order - comparable_order);
	}

	public static StepContext retrieveAnnotationContext(ValidationStep contr) {
		StepContext objReturn = null;

		// Returns the first StepContext found on the class, or null when there is none; both
		// branches return the same variable, so the length test only skips the loop.
		if (contr.getClass().getAnnotations().length > 0) {
			for (Annotation anno : contr.getClass().getAnnotations()) {
				if (anno instanceof StepContext) {
					objReturn = (StepContext) anno;
					break;
				}
			}

			return objReturn;
		} else
			return objReturn;
	}

	public static StepOrder retrieveAnnotationOrder(ValidationStep contr) {
		StepOrder objReturn = null;

		// Same lookup as retrieveAnnotationContext but for StepOrder; null means no order
		// annotation, which compareTo treats as 100.
		if (contr.getClass().getAnnotations().length > 0) {
			for (Annotation anno : contr.getClass().getAnnotations()) {
				if (anno instanceof StepOrder) {
					objReturn = (StepOrder) anno;
					break;
				}
			}

			return objReturn;
		} else
			return objReturn;
	}

	protected LinkedList<ValidatorMessage> checkSubSteps(ValidationContextParameters param) {
		LinkedList<ValidatorMessage> subMessage = new LinkedList<ValidatorMessage>();

		for (ValidationSubStep step : subSteps) {
			// Every sub-step must be either a SingleValidationStep or a MultipleValidationStep,
			// because anything that is not the first is cast to the second.
			if (step instanceof SingleValidationStep) {
				ValidatorMessage msg = ((SingleValidationStep) step).check(param);
				// A null result means the sub-step has nothing to report, so it adds no entry.
				if (msg != null) {
					subMessage.add(msg);
				}
			} else {
				List<ValidatorMessage> msgs = ((MultipleValidationStep) step).checks(param);
				if (msgs != null) {
					subMessage.addAll(msgs);
				}
			}
		}

		return subMessage;
	}
}
