/*
 * Builds the list of informational messages describing a time-stamp token. These cover its date,
 * policy, serial number, certificate hash algorithm and eIDAS status, and the accuracy when the
 * token is eIDAS-compliant. The list is built in a fixed order, and items the token lacks are
 * simply left out.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.MultipleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Utils;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.tsp.Accuracy;

public class TimeStampStepSignatureDetailsInfo extends MultipleValidationSubStepImpl {

	public TimeStampStepSignatureDetailsInfo() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected List<ValidatorMessage> innerChecks(LinkedList<ValidatorMessage> subMessage,
			ValidationContextParameters param) {
		List<ValidatorMessage> msgs = new LinkedList<>();
		// Missing context, or a signature without TST-specific data, yields an empty list rather
		// than an error.
		if (param == null || param.getSignature() == null || param.getSignature().getTstSpecific() == null) {
			return msgs;
		}
		TimeStampToken tstToken = null;
		try {
			// A token that cannot be parsed also yields an empty list; other steps report parse
			// errors.
			tstToken = new TimeStampToken(param.getSignature().getSignatureInfo());
		} catch (CapiException ex) {
			return msgs;
		}
		msgs.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
				ValidatorMessageEnum.IS0007_MARK_DATE, param.getSignature().getSignatureDate()));
		if (tstToken.getPolicyId() != null)
			msgs.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
					ValidatorMessageEnum.IS0008_MARK_POLICY_ID, tstToken.getPolicyId()));
		if (tstToken.getSerialNumber() != null)
			msgs.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
					ValidatorMessageEnum.IS0009_MARK_SERIAL_NUMBER, tstToken.getSerialNumber().toString(16)));
		try{
			if (tstToken.getSigningCertificateV2HashAlg() != null)
				msgs.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
						ValidatorMessageEnum.IS0010_MARK_HASH_ALGORITHM,
						Utils.oidToHashAlgName(tstToken.getSigningCertificateV2HashAlg())));
		}catch(CapiException e) {
		}
		// A non-compliant token gets two warnings and no accuracy line; accuracy is read only on
		// the compliant branch.
		if (tstToken.isEIDASCompliance() == false) {
			msgs.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING,
					ValidatorMessageEnum.WS0010_TIMESTAMP_NOEIDASCOMPLIANCE));
			msgs.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING,
					ValidatorMessageEnum.WS0011_TIMESTAMP_VALIDITY));
		} else {
			msgs.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
					ValidatorMessageEnum.IS0011_MARK_EIDAS_COMPLIANCE));
			try {
				Accuracy accuracy = tstToken.getAccuracy();
				if (accuracy != null && accuracy.getSeconds() != null) {
					ASN1Integer sec = accuracy.getSeconds();
					// Only the seconds component of Accuracy is read, and it is converted to
					// milliseconds for display. An accuracy of 1 second prints "1000"; the millis
					// and micros fields are ignored.
					BigInteger msec = sec.getValue();
					msgs.add(new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
							ValidatorMessageEnum.IS0012_MARK_ACCURACY,
							String.format("%d", (msec.intValue() * 1000))));
				}

			} catch (ApiGeneralException e) {
				// accuracy is optional information, skip it
			}
		}
		return msgs;
	}

}
