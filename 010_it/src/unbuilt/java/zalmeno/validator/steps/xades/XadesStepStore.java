/*
 * Builds the list of top-level XAdES validation steps by scanning the classpath for ValidationStep
 * subtypes in the xades step package and creating each through its no-argument constructor.
 * Classes that cannot be created are reported on the console and skipped rather than stopping the
 * scan.
 */
package zalmeno.validator.steps.xades;

import zalmeno.validator.steps.ValidationStep;
import zalmeno.validator.steps.ValidationStepStore;
import zalmeno.validator.steps.ValidationSubStep;

import org.reflections.Reflections;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import java.util.LinkedList;
import java.util.Set;

public class XadesStepStore implements ValidationStepStore {

	@Override
	public LinkedList<ValidationStep> getSteps() {
	    LinkedList<ValidationStep> list=new LinkedList();
            // The scan uses the loader of ValidationStep, so step classes must be visible to that
            // same loader to be found.
            ClassLoader contestCL = ValidationStep.class.getClassLoader();
            Reflections reflections = new Reflections(new ConfigurationBuilder()
                    .forPackage("zalmeno.validator.steps.xades", contestCL)
                    .addClassLoaders(contestCL)
                    .filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.xades")));
            Set<Class<? extends ValidationStep>> classes = reflections.getSubTypesOf(ValidationStep.class);
            // The list follows the set's iteration order; nothing here sorts the steps.
            for (Class clazz : classes) {
                try {
                    // The trailing dot keeps only classes in this package or its subpackages, not
                    // ones in a sibling package whose name merely starts the same way.
                    if(clazz.getName().startsWith("zalmeno.validator.steps.xades.")){
                        try{
                            // sub-steps are run by their parent steps, not listed on their own
                            if(!ValidationSubStep.class.isAssignableFrom(clazz)){
                                // Abstract classes, interfaces and classes without an accessible
                                // no-argument constructor throw here; the catch below logs them
                                // and continues, so the returned list just omits them.
                                ValidationStep step = (ValidationStep) clazz.newInstance();
                                list.add(step);
                            }
                        }catch(Throwable e){
                            e.printStackTrace();
                            System.out.println("ERRORE CLASSE"+clazz.getName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("ERRORE CLASSE"+clazz.getName());
                }
            }
		return list;
	}
}
