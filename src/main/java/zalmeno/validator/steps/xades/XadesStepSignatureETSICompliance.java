/*
 * Groups the certificate-presence and XAdES reference checks as sub-steps of one compliance step.
 * Their messages are reduced to a single result through StepsUtils.formatCompliance.
 */
package zalmeno.validator.steps.xades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.core.StepCertificatePresence;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;

import java.util.LinkedList;

/**
 * Runs the XAdES format sub-steps listed below and folds their messages into a single summary
 * message.
 */
public class XadesStepSignatureETSICompliance extends SingleValidationSubStepImpl {

	/**
	 * A new XAdES format check takes part in this summary only once it is added to this list.
	 */
	public XadesStepSignatureETSICompliance() {

		super(ValidationType.SIGNATURE);
		subSteps.add(new StepCertificatePresence());
		subSteps.add(new XadesStepSignatureReferenceCheck());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		return StepsUtils.formatCompliance(subMessage, param);
	}

}
