package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.core.StepCertificatePresence;
import zalmeno.validator.steps.core.StepSignatureDigestAlgorithmCheck;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Runs the PAdES format sub-steps listed below and folds their messages into a single summary
 * message.
 */
public class PadesStepSignatureETSICompliance extends SingleValidationSubStepImpl {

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
		MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
		// Any worst level other than INFO becomes ES0009 at that level.
		if(!level.equals(MessageLevel.INFO)) {
			return new ValidatorMessage( param.getConfig().getMessageFactory(),
					level, ValidatorMessageEnum.ES0009_FORMAT_NOTVALID);
		}
		else {
			//anche se non ci sono errori potrebbero esserci informazioni aggiuntive ( nei subMessages)
			if(subMessage.size()>0) {
				// This is reached only when the worst level is INFO. Any sub-message then yields
				// IS0017 so the extra information is kept; an empty list yields null.
				return new ValidatorMessage( param.getConfig().getMessageFactory(),
						level, ValidatorMessageEnum.IS0017_ADDITIONAL_INFORMATION);
			}
		}
		return null;
	}

}
