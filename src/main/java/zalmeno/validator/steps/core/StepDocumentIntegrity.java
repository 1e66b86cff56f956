/*
 * Document-level step, ordered second and declared for every format and profile, that checks
 * whether the signed document was altered. It finds the signature's reference entry whose id
 * equals the validated document's id and reports an invalid digest when that entry's digest did
 * not match.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.annotations.StepContext;
import zalmeno.validator.steps.annotations.StepOrder;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

@StepContext(formats = ValidationSignatureFormats.ALL_SIGNATURE_FORMATS, profiles = ValidationProfile.ALL_PROFILES, priority = 0)
@StepOrder(order = 2)
public class StepDocumentIntegrity extends SingleValidationStepImpl {


	public StepDocumentIntegrity() {
		super(ValidationType.DOCUMENT);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		// Controllo che l'hash del documento corrisponda con quello
		// nella firma
		try {

			// Stays false when no reference entry has the document's id, so an unreferenced
			// document produces no message.
			boolean docCorrupted = false; // pqr default documento ok

			for (ReferenceDoc doc : param.getSignature().getRefDocs()) {
				if (doc.getId().equals(param.getDoc().getId())) {
					// se il digest di ritorno non coincide lo segnalo come documento modificato
					docCorrupted = !doc.isMessageDigestMatch();
					// Only the first reference with a matching id is considered.
					break;
				}
			}

			if (docCorrupted) {
				return new ValidatorMessage(param.getConfig().getMessageFactory() , MessageLevel.ERROR, ValidatorMessageEnum.ED0001_INVALID_DIGEST);
			}
		} catch (Throwable e) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}

		return null;
	}
}
