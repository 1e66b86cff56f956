/*
 * Digest check for qualified and graphometric profiles on validation dates strictly after the
 * DPCM_AGID_121_2019 constant. It maps the signer's algorithm identifier to a DigestAlgorithm and
 * grades it by severity: unknown or forbidden algorithms give errors, supported but not
 * recommended ones give an informational note, and recommended ones give nothing. Missing
 * signature or signer data gives an unmanaged error.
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

public class StepSignatureDigestAlgorithmCheck extends SingleValidationSubStepImpl {
	
	private enum HASH_ALGORITHMS {
		SHA_256,
		SHA_512
	};

	public StepSignatureDigestAlgorithmCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		Date validationDate = param.getCalculatedValidationDate().getDate();

		if (param.getProfile() != ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE && param.getProfile() != ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE)
			return null;

		// Dates on or before the constant are left to StepSignatureDPCM45DigestAlgoCheck.
		if (!validationDate.after(Constants.DPCM_AGID_121_2019))
			return null;

		if (param.getSignature() == null)
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());

		SignerInfoData data = param.getSignature().getSignerInfoData();

		// A missing signer-info object or algorithm identifier falls through to the unmanaged
		// error at the end of the method.
		if (data != null && data.getDigestAlgo() != null) {

			final DigestAlgorithm digAlgUsed = DigestAlgorithm.valueFromCadesId(data.getDigestAlgo());
			
			// A null lookup means the identifier is unknown, so the raw identifier string is put
			// into the not-supported message.
			if (digAlgUsed == null)
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0029_DIGEST_ALGORITHM_NOT_SUPPORTED, data.getDigestAlgo(), this.getClass().getName());
			else {
				// Forbidden is tested before recommended, so a forbidden algorithm always produces
				// the error rather than the informational note.
				if (digAlgUsed.isForbidden())
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.ES0030_DIGEST_ALGORITHM_FORBIDDEN, digAlgUsed.name(), this.getClass().getName());
				else if (!digAlgUsed.isRecommended())
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO, ValidatorMessageEnum.IS0016_DIGEST_ALGORITHM_NOT_RECOMMENDED, digAlgUsed.name(), this.getClass().getName());
			}

			// Reached only for an algorithm that is supported, not forbidden and recommended.
			return null;
		}

		return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
	}
}
