/*
 * Checks that the calculated validation date falls inside the signer certificate's validity
 * period, records the outcome on the validated certificate and returns error messages. It reads
 * the date that StepX509ValidationTime stores in the context, so it relies on that date having
 * been calculated earlier.
 */
package zalmeno.validator.steps.core.x509;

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

public class StepX509TimeValidity extends MultipleValidationSubStepImpl {

	public StepX509TimeValidity() {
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
				Date validationDate;
				ValidationDate vDate = param.getCalculatedValidationDate();
				try {
					// The flag is set true first and cleared only for an out-of-range date, so it
					// stays true if an exception stops the check.
					param.getSignerCertificate().setCertTimeValid(true);
					validationDate = vDate.getDate();

					// Both bounds are inclusive because before and after are strict: a validation
					// date equal to notAfter still counts as valid.
					if (validationDate.before(param.getSignerCertificate().getCert()
							.getInternalCert().getNotBefore()) || validationDate.after(param
									.getSignerCertificate().getCert().getInternalCert()
									.getNotAfter())) {
						param.getSignerCertificate().setCertTimeValid(false);
						objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
								MessageLevel.ERROR,
								ValidatorMessageEnum.EC0005_CERT_NOT_TIME_VALID));
						objReturn.add(new ValidatorMessage(param.getConfig().getMessageFactory(),
								MessageLevel.INFO,
								ValidatorMessageEnum.IC0014_CERT_VALIDATION_TO_DATE));
					}

				} catch (Exception ex) {

					// A null calculated date makes vDate.getDate() throw, and that lands here as
					// the generic EA0002 error naming this class.
					objReturn.add(
							new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
									ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
				}
			} else {
				// A missing signer certificate gets the same generic error, not a specific one.
				objReturn.add(
						new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
								ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
			}
		} else {

			objReturn.add(
					new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName()));
		}
		return objReturn;
	}

}
