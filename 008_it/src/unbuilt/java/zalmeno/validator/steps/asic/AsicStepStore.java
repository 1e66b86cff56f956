/*
 * Builds the list of validation steps for this package. It scans the classpath for ValidationStep
 * subtypes under zalmeno.validator.steps.asic and creates each one through its no-argument
 * constructor. Sub-steps are left out. A class that fails to load or construct is logged and
 * skipped, so the list can be shorter than the scan result. Steps are added in the set's iteration
 * order.
 */
package zalmeno.validator.steps.asic;

import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;
import zalmeno.validator.steps.ValidationSubStep;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Steps are found by scanning the zalmeno.validator.steps.asic package at run time rather than
 * by listing them.
 */
public class AsicStepStore implements ValidationStepStore{
		
	public LinkedList<ValidationStep> getSteps() {
		LinkedList<ValidationStep> objReturn=new LinkedList<ValidationStep>();
		// The scan is narrowed to the package twice, by forPackage and by the input filter, and
		// both use the class loader that loaded ValidationStep.
		Reflections reflections = new Reflections(new ConfigurationBuilder()
				.forPackage("zalmeno.validator.steps.asic", ValidationStep.class.getClassLoader())
				.addClassLoaders(ValidationStep.class.getClassLoader())
				.filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.asic")));
		 @SuppressWarnings({ "unchecked" })
		Set<Class<? extends ValidationStep>> subTypes = reflections.getSubTypesOf(ValidationStep.class);
		 @SuppressWarnings("unchecked")
		 Iterator<Class> it = (Iterator)subTypes.iterator();
		 Class classType;
		 while(it.hasNext()) {
			 try {
				 classType = (Class)(it.next());
				 // The trailing dot keeps only this package and its subpackages, so a sibling such
				 // as zalmeno.validator.steps.asicx is not matched.
				 if(classType.getName().startsWith("zalmeno.validator.steps.asic.")) {
					 try {
						// ValidationSubStep implementations are not added here.
						if(!ValidationSubStep.class.isAssignableFrom(classType)) {
							objReturn.add((ValidationStep)(classType.newInstance()));
						}
					} catch(Throwable ex) {logger.error(ex.getMessage(),ex);}
				 }
			} catch (Exception ex) {
				logger.error(ex.getMessage(),ex);
			}
		  }
		return objReturn;
	}

}
