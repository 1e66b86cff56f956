/*
 * Digest check for qualified and graphometric signature profiles on validation dates before the
 * DPCM_AGID_121_2019 constant. In that window the signer's digest algorithm must equal the SHA-256
 * or SHA-512 identifier; anything else gives the no-SHA-256 error.
 * StepSignatureDigestAlgorithmCheck handles dates after the same constant.
 */
package zalmeno.validator.steps.core;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

public class StepSignatureDPCM45DigestAlgoCheck extends SingleValidationSubStepImpl {


	public StepSignatureDPCM45DigestAlgoCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		// The calculated validation date is dereferenced before the profile test, so it must be
		// non-null for every profile.
		Date validationDate = param.getCalculatedValidationDate().getDate();

		if (param.getProfile() != ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE && param.getProfile() != ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE)
			return null;
		// Dates on or after the constant are left to the newer digest check.
		if (!validationDate.before(Constants.DPCM_AGID_121_2019)) {
			return null;
		}

		if (param.getSignature() == null) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}

		SignerInfoData data = param.getSignature().getSignerInfoData();

		// Missing signer-info data is reported with the same no-SHA-256 error as a wrong
		// algorithm, not as an unmanaged error.
		if (data == null)
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0006_NOSHA256, this.getClass().getName());

		// The stored algorithm string is compared directly to the two identifiers, so any other
		// digest, including other SHA-2 sizes, yields the error below.
		if (data.getDigestAlgo().equals(DigestAlgorithm.SHA256.getId()) || data.getDigestAlgo().equals(DigestAlgorithm.SHA512.getId())) {
			return null;
		}

		return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0006_NOSHA256, this.getClass().getName());
	}
}
