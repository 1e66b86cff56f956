/*
 * Builds the list of top-level CAdES validation steps by scanning the
 * zalmeno.validator.steps.cades package with Reflections for ValidationStep subtypes. It creates
 * one instance of each through its no-argument constructor. Sub-step types are left out, and a
 * class that cannot be instantiated is logged and skipped rather than stopping the scan, so the
 * result may be empty.
 */
package zalmeno.validator.steps.cades;

import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;
import zalmeno.validator.steps.ValidationSubStep;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import java.util.LinkedList;
import java.util.Set;

public class CadesStepStore implements ValidationStepStore {

	@Override
	public LinkedList<ValidationStep> getSteps() {
		LinkedList<ValidationStep> steps = new LinkedList<>();
		Reflections r = new Reflections(new ConfigurationBuilder()
				.forPackage("zalmeno.validator.steps.cades", ValidationStep.class.getClassLoader())
				.addClassLoaders(ValidationStep.class.getClassLoader())
				.filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.cades")));
		Set<Class<? extends ValidationStep>> classes = r.getSubTypesOf(ValidationStep.class);
		// The returned list follows this set's iteration order, which this code does not fix.
		for (Class<? extends ValidationStep> clazz : classes) {
			try {
				if (clazz.getName().startsWith("zalmeno.validator.steps.cades.")) {
					try {
						// Class.newInstance needs an accessible no-argument constructor; abstract
						// classes or interfaces in the package throw here and end up in the catch
						// below.
						if (!ValidationSubStep.class.isAssignableFrom(clazz))
							steps.add(clazz.newInstance());
					} catch (Throwable e) {
						EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).error(e.getMessage(), e);
						EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME)
								.info("ERRORE CLASSE" + clazz.getName());
					}
				}
			} catch (Exception e) {
				EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).error(e.getMessage(), e);
				EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).info("ERRORE CLASSE" + clazz.getName());
			}
		}
		return steps;
	}

}
