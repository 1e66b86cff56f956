/*
 * Applies only to TST signatures. It checks that the timestamp signer certificate has
 * digitalSignature key usage, exactly one extended key usage equal to the OID named in the code
 * comment, and non-empty policies, authority key identifier and subject key identifier. A
 * violation yields a single EC0013 error only when the calculated validation date lies strictly
 * between the DPCM_CNIPA_45_2009 and DPCM_AGID_121_2019 constants. Otherwise, and for any other
 * signature, the method returns null.
 */
package zalmeno.validator.steps.core.x509;

import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class StepX509TimestampKeyUsageCompliance extends SingleValidationSubStepImpl {

	public StepX509TimestampKeyUsageCompliance() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage,
			ValidationContextParameters param) {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		fmt.setTimeZone(param.getTimeZone());
		Date validationDate = param.getCalculatedValidationDate() != null
				? param.getCalculatedValidationDate().getDate() : null;

		if (param != null && param.getSignerCertificate() != null && param.getSignature() != null
				&& param.getSignature().getFormat() != null
				&& param.getSignature().getFormat().equals(SignatureFormat.TST)
				&& param.getSignerCertificate().getCert() != null && validationDate != null) {
			Certificate cert = param.getSignerCertificate().getCert();
			// A failure rendering the key usage leaves an empty string, which then fails the
			// digitalSignature test below.
			String keyUsage = "";
			try {
				keyUsage = param.getSignerCertificate().getCert()
						.keyUsageToString(cert.getKeyUsage());
			} catch (CapiException e) {
				keyUsage = "";
			}

			String[] extKeyUsage;
			try {
				extKeyUsage = cert.getExtendedKeyUsage();
				// check della dpcm 45: key usage digitalSignature, unico extended key usage
				// 1.3.6.1.5.5.7.3.8, policy, authority key identifier e subject key identifier presenti

				if (!keyUsage.contains("digitalSignature")
						|| !(extKeyUsage.length == 1 && extKeyUsage[0].equalsIgnoreCase("1.3.6.1.5.5.7.3.8"))
						|| !(cert.getPolicies(';').length != 0) || !(cert.getAuthorityKeyIdentifier().length != 0)
						|| !(cert.getSubjectKeyIdentifier().length != 0)) {
					// Both date bounds are strict, so a date equal to either constant raises no
					// error.
					if (validationDate.after(Constants.DPCM_CNIPA_45_2009)
							&& validationDate.before(Constants.DPCM_AGID_121_2019)) {
						return new ValidatorMessage(param.getConfig().getMessageFactory(),
								MessageLevel.ERROR,
								ValidatorMessageEnum.EC0013_CERT_TSA_NOCNIPA45, this.getClass().getName());
					}
				}
			} catch (CapiException ex) {
				// Failures reading the extended key usage, policies or identifiers are logged and
				// then judged by the same date window, so they count as a violation.
				logger.error(ex.getMessage(), ex);
				if (validationDate.after(Constants.DPCM_CNIPA_45_2009)
						&& validationDate.before(Constants.DPCM_AGID_121_2019)) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(),
							MessageLevel.ERROR,
							ValidatorMessageEnum.EC0013_CERT_TSA_NOCNIPA45, this.getClass().getName());
				}
			}
		}
		// Null means no message, including when no calculated validation date is set.
		return null;
	}
}
