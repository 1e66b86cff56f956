package zalmeno.validator.steps.xades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.core.StepCertificatePresence;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Runs the XAdES format sub-steps listed below and folds their messages into a single summary
 * message.
 */
public class XadesStepSignatureETSICompliance extends SingleValidationSubStepImpl {

	public XadesStepSignatureETSICompliance() {

		super(ValidationType.SIGNATURE);
		subSteps.add(new StepCertificatePresence());
		subSteps.add(new XadesStepSignatureReferenceCheck());
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
		// Any worst level other than INFO becomes ES0009 at that level.
		if (!level.equals(MessageLevel.INFO)) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(),
					level, ValidatorMessageEnum.ES0009_FORMAT_NOTVALID);
		}
		// Only INFO messages: they are kept as notes of IS0017; no message at all gives null.
		if (subMessage.size() > 0) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(),
					level, ValidatorMessageEnum.IS0017_ADDITIONAL_INFORMATION);
		}
		return null;
	}

}
