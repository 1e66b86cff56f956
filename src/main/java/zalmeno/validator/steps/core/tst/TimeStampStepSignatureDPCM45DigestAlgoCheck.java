/*
 * Checks the hash algorithms used around a time-stamp against a SHA-256 rule. First the signer's
 * digest algorithm must be SHA-256 or SHA-512. Then the parsed TimeStampToken must carry a
 * SigningCertificateV2 hash and a message imprint that are both SHA-256. Passing returns null, a
 * token that cannot be read returns an ERROR, and every other outcome gives the WS0008 warning.
 */
package zalmeno.validator.steps.core.tst;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.util.LinkedList;

public class TimeStampStepSignatureDPCM45DigestAlgoCheck extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureDPCM45DigestAlgoCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessages, ValidationContextParameters param) {
		if (param == null) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		if (param.getSignature() == null) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		SignerInfoData sid = param.getSignature().getSignerInfoData();
		// With no signer info there is no algorithm to test, so the result is the same warning as
		// a non-SHA-256 algorithm.
		if (sid == null) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING,
					ValidatorMessageEnum.WS0008_TIMESTAMP_NOSHA256, this.getClass().getName());
		}
		// The signer algorithm is compared by OID string, so SHA-384 or SHA-1 skip the token
		// checks and fall through to the warning.
		if (sid.getDigestAlgo().equals(DigestAlgorithm.SHA256.getId())
				|| sid.getDigestAlgo().equals(DigestAlgorithm.SHA512.getId())) {
			TimeStampToken tstToken = null;
			try {
				// The token is rebuilt from the raw signature info, and a parse failure is
				// reported as an invalid time-stamp.
				tstToken = new TimeStampToken(param.getSignature().getSignatureInfo());
			} catch (CapiException ex) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0027_INVALID_TIMESTAMP, this.getClass().getName());
			}
			try {
				// All four conditions must hold, so SHA-512 in either field is not enough. For
				// example, signer SHA-512 with a SHA-1 imprint misses this return and ends in
				// WS0008.
				if (tstToken.getSigningCertificateV2HashAlg() != null
						&& tstToken.getSigningCertificateV2HashAlg().equals(DigestAlgorithm.SHA256.getId())
						&& tstToken.getInternalTst().getTimeStampInfo().getMessageImprintAlgOID().getId() != null
						&& tstToken.getInternalTst().getTimeStampInfo().getMessageImprintAlgOID().getId()
								.equals(DigestAlgorithm.SHA256.getId())) {
					return null;
				}
			} catch (CapiException ex) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0027_INVALID_TIMESTAMP, this.getClass().getName());
			} catch (Exception ex) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
			}
		}

		// Reached when the signer algorithm is not SHA-256/512, or when the token's certificate
		// hash or imprint is missing or not SHA-256.
		return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING,
				ValidatorMessageEnum.WS0008_TIMESTAMP_NOSHA256, this.getClass().getName());

	}
}
