/*
 * Collects the ASiC validation steps at run time by scanning the zalmeno.validator.steps.asic
 * package for ValidationStep subtypes. It creates one instance of each class that is not a
 * ValidationSubStep. A class that fails to construct is logged and skipped, so the returned list
 * can be shorter than the set found, or empty.
 */
package zalmeno.validator.steps.asic;

import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;
import zalmeno.validator.steps.ValidationSubStep;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import java.util.LinkedList;
import java.util.Set;

public class AsicStepStore implements ValidationStepStore {

	@SuppressWarnings("unchecked")
	public LinkedList<ValidationStep> getSteps() {

		LinkedList<ValidationStep> steps = new LinkedList<ValidationStep>();
		Reflections r = new Reflections(new ConfigurationBuilder()
				.forPackage("zalmeno.validator.steps.asic", ValidationStep.class.getClassLoader())
				.addClassLoaders(ValidationStep.class.getClassLoader())
				.filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.asic")));
		Set<Class<? extends ValidationStep>> vSteps = r.getSubTypesOf(ValidationStep.class);

		for (Class<? extends ValidationStep> vs : vSteps) {
			try {
				// Trailing dot excludes sibling packages sharing the prefix, such as "asicx".
				if (vs.getName().startsWith("zalmeno.validator.steps.asic.")) {
					try {
						// sub-steps are not instantiated as standalone steps
						if (!ValidationSubStep.class.isAssignableFrom(vs)) {
							// newInstance needs an accessible no-argument constructor, and any
							// error it raises, including one thrown inside that constructor, is
							// caught just below.
							steps.add((ValidationStep) vs.newInstance());
						}
					} catch (Throwable t) {
						logger.error(t.getMessage(), t);
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		// Order follows the scanned set's iteration order.
		return steps;
	}
}
