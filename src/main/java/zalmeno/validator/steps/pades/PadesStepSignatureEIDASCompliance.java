/*
 * Summarises the eIDAS checks for a PAdES signature. The constructor registers the subfilter check
 * as its only sub-step, and innerCheck returns WS0002 at the worst level found in subMessage
 * whenever that level is not INFO.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class PadesStepSignatureEIDASCompliance extends SingleValidationSubStepImpl {

	public PadesStepSignatureEIDASCompliance() {
		
		super(ValidationType.SIGNATURE);
		subSteps.add(new PadesStepSignatureEIDASSubFilterCheck());
	}


	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) { 
			// No profile or date filter applies here. For example, a worst level of WARNING yields
			// a WARNING WS0002, and INFO yields null.
			MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
			if(level!=MessageLevel.INFO) {
				return new ValidatorMessage( param.getConfig().getMessageFactory(),
						 level, ValidatorMessageEnum.WS0002_NOEIDAS);
			}
		return null;
	}

}
