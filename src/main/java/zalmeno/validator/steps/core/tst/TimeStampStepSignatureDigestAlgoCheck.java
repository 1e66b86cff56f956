/*
 * Grades the hash algorithms of a time-stamp at three points, for validation dates after
 * Constants.DPCM_AGID_121_2019. The points are, in order: the signer's digest algorithm, the hash
 * of the token's ESS signing-certificate attribute, and the message imprint algorithm. Each point
 * uses the same ladder: an unknown OID gives ES0029 ERROR, a forbidden algorithm gives ES0030
 * ERROR, and a not-recommended one gives IS0016 INFO. The first finding is returned and the rest
 * are skipped. Null means every point passed, or the date was not after the constant.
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
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

public class TimeStampStepSignatureDigestAlgoCheck extends SingleValidationSubStepImpl {

	public TimeStampStepSignatureDigestAlgoCheck() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessages, ValidationContextParameters param) {
		if (param == null) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}
		if (param.getSignature() == null) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
					ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
		}

		Date validationDate = param.getCalculatedValidationDate().getDate();
		// The check is strictly after the constant, so a date equal to it returns null.
		if (validationDate.after(Constants.DPCM_AGID_121_2019)) {
			SignerInfoData sid = param.getSignature().getSignerInfoData();
			if (sid == null) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.WARNING,
						ValidatorMessageEnum.WS0008_TIMESTAMP_NOSHA256, this.getClass().getName());
			}

			// The OID is mapped through its CAdES identifier; an OID with no DigestAlgorithm entry
			// gives null.
			DigestAlgorithm da = DigestAlgorithm.valueFromCadesId(sid.getDigestAlgo());
			if (da == null) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0029_DIGEST_ALGORITHM_NOT_SUPPORTED, sid.getDigestAlgo(),
						this.getClass().getName());
			}

			if (da.isForbidden()) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0030_DIGEST_ALGORITHM_FORBIDDEN, da.name(),
						this.getClass().getName());
			}

			// Not-recommended is only INFO, but it still stops the step before the token is
			// examined.
			if (!da.isRecommended()) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
						ValidatorMessageEnum.IS0016_DIGEST_ALGORITHM_NOT_RECOMMENDED, da.name(),
						this.getClass().getName());
			}

			TimeStampToken tstToken = null;
			try {
				tstToken = new TimeStampToken(param.getSignature().getSignatureInfo());
			} catch (CapiException ex) {
				// A token that fails to parse here is reported as EA0002, not as ES0027 as in the
				// later block.
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.EA0002_UNMANAGED_ERROR, this.getClass().getName());
			}
			try {
				// V2 takes precedence and names its hash. A v1 attribute implies SHA-1. With
				// neither, da keeps the signer's algorithm, which already passed, so this stage
				// passes too.
				if (tstToken.hasSigningCertificateV2()) {
					da = DigestAlgorithm.valueFromCadesId(tstToken.getSigningCertificateV2HashAlg());
				} else if (tstToken.hasSigningCertificate()) {
					da = DigestAlgorithm.SHA1;
				}

				if (da == null) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.ES0029_DIGEST_ALGORITHM_NOT_SUPPORTED, "", this.getClass().getName());
				}

				if (da.isForbidden()) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.ES0030_DIGEST_ALGORITHM_FORBIDDEN, da.name(),
							this.getClass().getName());
				}

				if (!da.isRecommended()) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
							ValidatorMessageEnum.IS0016_DIGEST_ALGORITHM_NOT_RECOMMENDED, da.name(),
							this.getClass().getName());
				}

				da = DigestAlgorithm.valueFromCadesId(
						tstToken.getInternalTst().getTimeStampInfo().getMessageImprintAlgOID().getId());

				if (da == null) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.ES0029_DIGEST_ALGORITHM_NOT_SUPPORTED,
							tstToken.getInternalTst().getTimeStampInfo().getMessageImprintAlgOID().getId(),
							this.getClass().getName());
				}

				if (da.isForbidden()) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
							ValidatorMessageEnum.ES0030_DIGEST_ALGORITHM_FORBIDDEN, da.name(),
							this.getClass().getName());
				}

				if (!da.isRecommended()) {
					return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.INFO,
							ValidatorMessageEnum.IS0016_DIGEST_ALGORITHM_NOT_RECOMMENDED, da.name(),
							this.getClass().getName());
				}

			} catch (CapiException ex) {
				// Errors while reading the token's attributes are logged and reported as an
				// invalid time-stamp.
				logger.error("Errore verifica Digest Algo", ex);
				return new ValidatorMessage(param.getConfig().getMessageFactory(), MessageLevel.ERROR,
						ValidatorMessageEnum.ES0027_INVALID_TIMESTAMP, this.getClass().getName());
			}
		}

		return null;

	}
}
