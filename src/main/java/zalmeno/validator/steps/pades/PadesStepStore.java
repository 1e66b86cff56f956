/*
 * Collects the top-level PAdES validation steps by scanning the zalmeno.validator.steps.pades
 * package for ValidationStep subtypes. It instantiates every class that is not a
 * ValidationSubStep. The result follows the scanned set's iteration order, not any StepOrder
 * value. A class that cannot be created is reported and left out, and the remaining steps are
 * still returned.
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

/**
 * Finds steps by scanning this package for ValidationStep subclasses instead of listing them.
 */
public class PadesStepStore implements ValidationStepStore
{
    @SuppressWarnings(
            {"unchecked",
            "rawtypes" })
    public LinkedList<ValidationStep> getSteps()
    {
        LinkedList<ValidationStep> objReturn=new LinkedList<ValidationStep>();
        // The scan and its input filter name the same package, and the class loader of
        // ValidationStep is used to find the step classes.
        Reflections ref=new Reflections(new ConfigurationBuilder()
                .forPackage("zalmeno.validator.steps.pades", ValidationStep.class.getClassLoader())
                .addClassLoaders(ValidationStep.class.getClassLoader())
                .filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.pades")));
        Set<Class<? extends ValidationStep>> subTypes = ref.getSubTypesOf(ValidationStep.class);
		for (Class classType : subTypes)
        {
			try
            {
				// Keeps only classes in this package or its subpackages. Sub-steps are skipped, so
				// only top-level steps are created, each through its no-arg constructor.
				if (classType.getName().startsWith("zalmeno.validator.steps.pades."))
                {
					try
                    {
						if (!ValidationSubStep.class.isAssignableFrom(classType))
                        {
							objReturn.add( (ValidationStep) classType.newInstance());
						}
					}
                    catch (Throwable  ex)
                    {
						// Failures go to standard error and standard output rather than a logger,
						// and they do not stop the loop.
						ex.printStackTrace();
						System.out.println("ERRORE CLASSE" + classType.getName());
					}
				}
			}
            catch (Exception ex)
            {
				ex.printStackTrace();
				System.out.println("ERRORE CLASSE" + classType.getName());
			}
		}
		
		return objReturn;
    }
}
