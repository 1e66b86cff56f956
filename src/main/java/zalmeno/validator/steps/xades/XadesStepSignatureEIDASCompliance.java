package zalmeno.validator.steps.xades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Summarises its sub-steps into WS0002 at the worst level found in subMessage, like the PAdES
 * sibling (whose only sub-step checks the PDF subfilter, which XAdES has not).
 */
public class XadesStepSignatureEIDASCompliance extends SingleValidationSubStepImpl {

	public XadesStepSignatureEIDASCompliance() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
		if (level != MessageLevel.INFO) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.WS0002_NOEIDAS);
		}
		return null;
	}

}
