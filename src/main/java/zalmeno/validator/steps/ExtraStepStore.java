package zalmeno.validator.steps;

import java.util.LinkedList;

/**
 * A set of steps for documents without signatures, found by ServiceLoader apart from the
 * ValidationStepStores.
 */
public interface ExtraStepStore {
	LinkedList<ValidationStep> getSteps();
}
