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

/**
 * Collects the top-level CAdES validation steps by reflection.
 */
public class CadesStepStore implements ValidationStepStore {

	/**
	 * Ritorna gli step di validazione CAdES presenti nel package corrente,
	 * escluse le SubStep
	 * 
	 * @return lista degli step CAdES
	 */
	public LinkedList<ValidationStep> getSteps() {
		// The list follows the set's iteration order, not StepOrder.
		LinkedList<ValidationStep> steps = new LinkedList<ValidationStep>();

		/* Utilizzo la Reflection per recuperare gli step del modulo corrente */
		Reflections reflections = new Reflections(new ConfigurationBuilder()
				.forPackage("zalmeno.validator.steps.cades", ValidationStep.class.getClassLoader())
				.addClassLoaders(ValidationStep.class.getClassLoader())
				.filterInputsBy(new FilterBuilder().includePackage("zalmeno.validator.steps.cades")));
		// Seleziono tutte le sottoclassi dell'interfaccia ValidationStep per recuperare
		// tutti gli step anche se implementano direttamente l'interfaccia
		Set<Class<? extends ValidationStep>> subTypes = reflections.getSubTypesOf(ValidationStep.class);

		/*
		 * Ciclo su tutte le classi trovate
		 */
		for (Class classType : subTypes) {
			try {
				/*
				 * Seleziono le classi che interessano
				 */
				if (classType.getName().startsWith("zalmeno.validator.steps.cades.")) {
					/*
					 * Costruisco l'oggetto della classe e lo aggiungo alla lista da ritornare solo
					 * se non è una istanza di una SubStep.
					 */
					try {

						// SubSteps are skipped because parent steps create them in their
						// constructors. newInstance needs an accessible no-argument constructor.
						if (!ValidationSubStep.class.isAssignableFrom(classType)) {
							steps.add((ValidationStep) classType.newInstance());
						}
					} catch (Throwable ex) {
						// A class that fails to instantiate is logged and left out, and the
						// remaining steps are still returned.
						EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).error(ex.getMessage(), ex);
						EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME)
								.info("ERRORE CLASSE" + classType.getName());
					}
				}

			} catch (Exception ex) {
				EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).error(ex.getMessage(), ex);
				EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME).info("ERRORE CLASSE" + classType.getName());

			}
		}
		return steps;
	}

}
