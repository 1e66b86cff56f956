/*
 * Sub-step, ordered third and declared for the TST format group, that reports whether the
 * signature is intact based on the signature's corrupted flag. Timestamps use their own mark
 * codes, and a corrupted timestamp can also be flagged as not related to the document. It returns
 * a list rather than a single message, so one call can produce two errors.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

@StepOrder(order = 3)
@StepContext(formats= ValidationSignatureFormats.TST)
public class StepSignatureIntegrity extends MultipleValidationSubStepImpl {


	public StepSignatureIntegrity() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		LinkedList<ValidatorMessage> msg = new LinkedList<ValidatorMessage>();

		// An empty list, not null, is returned here, so the caller simply adds nothing.
		if (param == null || param.getSignature() == null) {
			return msg;
		}
		// Verifico se la firma e' corrotta (il docuemnto e' gia' stato verificato)
		if (param.getSignature().getFormat() == SignatureFormat.TST) {
			// An intact timestamp yields exactly one informational message.
			if (!param.getSignature().isCorrupted())
				msg.add( new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0004_MARK_INTACT));
			else {
				msg.add( new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0004_MARK_CORRUPTED));

				// The extra error is added only when timestamp-specific data exists and says the
				// timestamp is unrelated to the document, so a corrupted timestamp yields one or
				// two messages.
				if (param.getSignature().getTstSpecific() != null && !param.getSignature().getTstSpecific().isRelatedToDoc())
					msg.add( new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0025_NOTIMESTAMPRELATED));
			}
		} else {
			// Non-timestamp formats always yield exactly one message, intact or corrupted.
			if (!param.getSignature().isCorrupted())
				msg.add( new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0003_SIGN_INTACT));
			else
				msg.add( new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0003_SIGN_CORRUPTED));
		}

		return msg;
	}
}
