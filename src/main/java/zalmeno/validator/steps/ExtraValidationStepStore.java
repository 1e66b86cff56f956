/*
 * Builds the extra step list the same way as the core store, scanning
 * zalmeno.validator.steps.extra for concrete ValidationStep types that are not sub-steps and
 * creating one instance of each. The list carries no defined order.
 */
package zalmeno.validator.steps;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import java.util.LinkedList;
import java.util.Set;

public class ExtraValidationStepStore implements ExtraStepStore {

	@Override
	public LinkedList<ValidationStep> getSteps() {
		LinkedList<ValidationStep> objReturn = new LinkedList<ValidationStep>();
		Reflections ref = new Reflections(new ConfigurationBuilder()
				.forPackage("zalmeno.validator.steps.extra", ValidationStep.class.getClassLoader())
				.addClassLoaders(ValidationStep.class.getClassLoader())
				.filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.extra")));
		Set<Class<? extends ValidationStep>> subTypes = ref.getSubTypesOf(ValidationStep.class);
		for (Class classType : subTypes) {
			// The prefix with its trailing dot admits this package and its subpackages only.
			if (classType.getName().startsWith("zalmeno.validator.steps.extra.")) {
				try {
					// Sub-steps are skipped; a class whose constructor fails or that cannot be
					// instantiated is reported on the console and the loop goes on.
					if (!ValidationSubStep.class.isAssignableFrom(classType))
					objReturn.add((ValidationStep) classType.newInstance());
				} catch (Throwable ex) {
					ex.printStackTrace();
					System.out.println("ERRORE CLASSE " + classType.getName());
				}
			}
		}

		return objReturn;
	}

}
