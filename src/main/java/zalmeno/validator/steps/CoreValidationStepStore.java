/*
 * Collects one instance of each ValidationStep subtype that Reflections finds in
 * zalmeno.validator.steps.core and its subpackages, leaving out ValidationSubStep types. The order
 * of the list follows the Set from the scan, which promises none.
 */
package zalmeno.validator.steps;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import java.util.LinkedList;
import java.util.Set;

public class CoreValidationStepStore implements ValidationStepStore {

	@Override
	public LinkedList<ValidationStep> getSteps() {
		LinkedList<ValidationStep> objReturn = new LinkedList<ValidationStep>();
		Reflections ref = new Reflections(new ConfigurationBuilder()
				.forPackage("zalmeno.validator.steps.core", ValidationStep.class.getClassLoader())
				.addClassLoaders(ValidationStep.class.getClassLoader())
				.filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.core")));
		Set<Class<? extends ValidationStep>> subTypes = ref.getSubTypesOf(ValidationStep.class);
		for (Class classType : subTypes) {
			// The trailing dot keeps out classes in sibling packages whose names merely begin with
			// core.
			if (classType.getName().startsWith("zalmeno.validator.steps.core.")) {
				try {
					// newInstance needs an accessible no-argument constructor; a class that cannot
					// be built is printed and skipped, so it does not stop the others.
					if (!ValidationSubStep.class.isAssignableFrom(classType))
					objReturn.add((ValidationStep) classType.newInstance());
				} catch (Throwable ex) {
					ex.printStackTrace();
					System.out.println("ERRORE CLASSE" + classType.getName());
				}
			}
		}

		return objReturn;
	}

}
