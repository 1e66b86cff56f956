package zalmeno.validator.steps;

import it.ralvanex.ca.utils.Rebound;

import java.util.LinkedList;
import java.util.Set;

/**
 * Same as the core store, for steps.extra. Order follows the iteration order of the discovered
 * set, and failing classes are printed and skipped.
 */
public class ExtraValidationStepStore implements ExtraStepStore {

	@Override
	public LinkedList<ValidationStep> getSteps() {
		LinkedList<ValidationStep> objReturn = new LinkedList<ValidationStep>();
		Rebound ref = new Rebound("zalmeno.validator.steps.extra", ValidationStep.class.getClassLoader());
		Set<Class<? extends ValidationStep>> subTypes = ref.getSubClassesOf(ValidationStep.class);
		for (Class classType : subTypes) {
			// The trailing dot keeps packages that merely share the name prefix out of the list.
			if (classType.getName().startsWith("zalmeno.validator.steps.extra.")) {
				try {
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
