/*
 * Builds the list of top-level XAdES validation steps by scanning the
 * zalmeno.validator.steps.xades package for ValidationStep subtypes. It creates one instance of
 * each class that is not a ValidationSubStep, and any class that fails along the way is printed
 * and skipped.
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

    public XadesStepStore() {
    }

    @Override
    public LinkedList<ValidationStep> getSteps() {
        LinkedList<ValidationStep> objReturn=new LinkedList<ValidationStep>();
        Reflections ref=new Reflections(new ConfigurationBuilder()
                .forPackage("zalmeno.validator.steps.xades", ValidationStep.class.getClassLoader())
                .addClassLoaders(ValidationStep.class.getClassLoader())
                .filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.xades")));
        Set<Class<? extends ValidationStep>> subTypes=ref.getSubTypesOf(ValidationStep.class);
        for (Class classType:subTypes) {
            try {
                // The trailing dot keeps out classes from sibling packages whose names begin with
                // the same prefix.
                if (classType.getName().startsWith("zalmeno.validator.steps.xades.")) {
                    try {
                        if (!ValidationSubStep.class.isAssignableFrom(classType)) {
                            // Each step is built through its no-argument constructor. If building
                            // one fails, the error is printed and that class is left out, so the
                            // list can end up empty.
                            objReturn.add((ValidationStep)classType.newInstance());
                        }
                    }
                    catch (Throwable ex) {
                        ex.printStackTrace();
                        System.out.println("ERRORE CLASSE"+classType.getName());
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("ERRORE CLASSE"+classType.getName());
            }
        }
        // The order here comes from the scan, not from any StepOrder annotation.
        return objReturn;
    }
}
