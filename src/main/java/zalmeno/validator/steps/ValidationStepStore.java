package zalmeno.validator.steps;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * A set of validation steps, found by ServiceLoader.
 */
public interface ValidationStepStore {

	Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	LinkedList<ValidationStep> getSteps();
}
