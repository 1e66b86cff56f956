/*
 * Groups six sub-steps into one PAdES compliance step: two shared core checks followed by four
 * PDF-specific ones. Their messages are reduced to a single result through
 * StepsUtils.formatCompliance.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.core.StepCertificatePresence;
import zalmeno.validator.steps.core.StepSignatureDigestAlgorithmCheck;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * Runs the PAdES format sub-steps listed below and folds their messages into a single summary
 * message.
 */
public class PadesStepSignatureETSICompliance extends SingleValidationSubStepImpl {

	/**
	 * A new PAdES format check becomes part of this summary only once it is added to this list.
	 */
	public PadesStepSignatureETSICompliance() {

		super(ValidationType.SIGNATURE);
		subSteps.add(new StepCertificatePresence());
		subSteps.add(new StepSignatureDigestAlgorithmCheck());
		subSteps.add(new PadesStepSignatureCMSSignedDataCheck());
		subSteps.add(new PadesStepSignatureSubFilterCheck());
		subSteps.add(new PadesStepSignatureCertInDictionatyCheck());
		subSteps.add(new PadesStepSignatureAllRevisionsCoveredCheck());
	}


	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) { 
		// subMessage holds the messages gathered from the sub-steps registered in the constructor,
		// and the one message built from them is this step's result.
		return StepsUtils.formatCompliance(subMessage, param);
	}

}
