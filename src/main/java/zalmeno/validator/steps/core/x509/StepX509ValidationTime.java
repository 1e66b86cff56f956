/*
 * Fixes the date against which the certificate is validated and reports its source as info
 * messages. If no calculated date exists yet, it takes the caller's requested date, or the current
 * system time when there is none. It stores that date in the context so later steps read the same
 * date. If a calculated date already exists, it only reports its source. A missing signer
 * certificate yields ES0008 and sets no date.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class StepX509ValidationTime extends MultipleValidationSubStepImpl {

	public StepX509ValidationTime() {
		super(ValidationType.CERTIFICATE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage,
			ValidationContextParameters param) {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		format.setTimeZone(param.getTimeZone());

		LinkedList<ValidatorMessage> objReturn = new LinkedList<ValidatorMessage>();

		if (param != null) {

			if (param.getSignerCertificate() != null) {
				ValidationDate vDate;
				if (param.getCalculatedValidationDate() == null) {
					if (param.getValidationDate() == null) {
						// With no requested date, the current time becomes the calculated date
						// with source SYSTEM.
						vDate = new ValidationDate(new Date(), DateSource.SYSTEM);
						param.setCalculatedValidationDate(vDate);
						objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
								ValidatorMessageEnum.IC0011_CERT_VALIDATION_SYSTEM_DATE,
								param.getCalculatedValidationDate().getDate()));
					} else {
						// Only the date is taken from the requested validation date, and the
						// source is always recorded as CUSTOM.
						vDate = new ValidationDate(param.getValidationDate().getDate(), DateSource.CUSTOM);
						param.setCalculatedValidationDate(vDate);
						objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
								ValidatorMessageEnum.IC0012_CERT_VALIDATION_CUSTOM_DATE,
								param.getCalculatedValidationDate().getDate()));
					}
				} else {

					// A date already set with source SYSTEM is reported with IC0011 and also with
					// IC0016, which carries the signature date.
					if (param.getCalculatedValidationDate().getDateSource() == DateSource.SYSTEM) {
						objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
								ValidatorMessageEnum.IC0011_CERT_VALIDATION_SYSTEM_DATE,
								param.getCalculatedValidationDate().getDate()));
						objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
								ValidatorMessageEnum.IC0016_CERT_VALIDATION, param.getSignature().getSignatureDate()));
					}

					if (param.getCalculatedValidationDate().getDateSource() == DateSource.CUSTOM) {
						objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
								ValidatorMessageEnum.IC0012_CERT_VALIDATION_CUSTOM_DATE,
								param.getCalculatedValidationDate().getDate()));
					}

					// The source checks are separate ifs, but one source matches at most one of
					// them; a source other than these three adds no message.
					if (param.getCalculatedValidationDate().getDateSource() == DateSource.TIMESTAMP) {
						objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
								ValidatorMessageEnum.IC0013_CERT_VALIDATION_TIMESTAMP_DATE,
								param.getCalculatedValidationDate().getDate()));
					}
				}

			} else {
				// Without a signer certificate the calculated date stays unset, so
				// StepX509TimeValidity would find none.
				objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0008_NOSIGNERCERTIFICATE));
			}
		} else {
			objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
		}
		return objReturn;
	}

}
