package zalmeno.validator.steps.xades;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

/**
 * Folds the messages of its sub-steps into one DPCM 45/2009 message, for the qualified and
 * graphometric profiles while the decree was in force. The digest-algorithm sub-step of the
 * CAdES and PAdES siblings reads a single CMS digest algorithm, which a XAdES signature does not
 * have, so it is not added here.
 */
public class XadesStepSignatureDPCM45Compliance extends SingleValidationSubStepImpl {

	public XadesStepSignatureDPCM45Compliance() {
		super(ValidationType.SIGNATURE);
	}

	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) {
		Date validationDate = param.getCalculatedValidationDate().getDate();

		if ((param.getProfile() == ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE || param.getProfile() == ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE)
				&& validationDate.after(Constants.DPCM_CNIPA_45_2009) && validationDate.before(Constants.DPCM_AGID_121_2019)) {
			// ERROR gives ES0005, WARNING gives WS0001, and any other level gives no message.
			MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
			if (level == MessageLevel.ERROR) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.ES0005_NOCNIPA45);
			} else if (level == MessageLevel.WARNING) {
				return new ValidatorMessage(param.getConfig().getMessageFactory(), level, ValidatorMessageEnum.WS0001_NOCNIPA45VALID);
			}
		}
		return null;
	}

}
