/*
 * Finds the validation steps of the pades package at runtime and returns them as a list. It scans
 * that package with the Reflections library for subtypes of ValidationStep, instantiates the ones
 * that are not also ValidationSubStep, and skips any class that fails to load or construct. The
 * list order follows the iteration order of the returned Set.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;
import zalmeno.validator.steps.ValidationSubStep;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import java.util.LinkedList;
import java.util.Set;

public class PadesStepStore implements ValidationStepStore{
	@Override
	public LinkedList<ValidationStep> getSteps() {
		LinkedList<ValidationStep> toRet = new LinkedList<ValidationStep>();

		// The scan uses the class loader of ValidationStep and filters its inputs to the pades
		// package.
		Reflections reflections = new Reflections(new ConfigurationBuilder()
				.forPackage("zalmeno.validator.steps.pades", ValidationStep.class.getClassLoader())
				.addClassLoaders(ValidationStep.class.getClassLoader())
				.filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.pades")));

		Set<Class<? extends ValidationStep>> subClasses = reflections
				.getSubTypesOf(ValidationStep.class);

		for (Class<? extends ValidationStep> subClass : subClasses) {
			try {
				// Verifico che la classe (sottoclasse di ValidationStep)
				// appartenga al package pades
				if (subClass.getName().startsWith(
						"zalmeno.validator.steps.pades.")) {
					try {
						// Verifico che la sottoclasse non estenda (oltre che a
						// ValidationStep)
						// anche ValidationSubStep. In caso contrario non verrà
						// eseguita
						if (!ValidationSubStep.class
								.isAssignableFrom(subClass)) {
							// Needs an accessible no-argument constructor. Abstract or
							// constructor-less types throw here and are caught below.
							ValidationStep istanza = subClass.newInstance();
							toRet.add((ValidationStep) istanza);
						}
					} catch (Throwable t) {
						t.printStackTrace();
						System.out.println("ERRORE CLASSE" + subClass.getName());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("ERRORE CLASSE" + subClass.getName());
			}
		}
		return toRet;
	}
}
