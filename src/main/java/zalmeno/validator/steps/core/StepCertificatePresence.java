/*
 * Signature-level sub-step that reports a missing signer certificate. It raises an error when the
 * signer name is empty or equals the no-certificate marker string and no signer certificate was
 * resolved. Timestamp signatures get a timestamp-specific error code instead of the signer one.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

public class StepCertificatePresence extends SingleValidationSubStepImpl {


	public StepCertificatePresence() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		// All three conditions must hold: a null signer name skips the check, and a resolved
		// certificate suppresses the error even when the name is empty or the marker string.
		if ((param.getSignature().getSignerName() != null) && 
				((param.getSignature().getSignerName().isEmpty() || param.getSignature().getSignerName().equals("NO_CERT_FOUND_INSIDE_SIGNATURE")) &&
						(param.getSignerCertificate() == null))) {
				if (param.getSignature().getFormat() == SignatureFormat.TST)
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0024_NOTIMESTAMPCERTIFICATE);
				else
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0008_NOSIGNERCERTIFICATE);
			}			
			
		// Null means the certificate is present or the check does not apply, so no message is
		// added.
		return null;
	}

}
