/*
 * Groups the checks for PAdES signatures validated before DM 121/2019. The constructor registers a
 * digest-algorithm check and the DPCM45 CMS signed-data check as sub-steps, and innerCheck
 * summarises subMessage. When the profile is qualified or graphometric and the validation date
 * lies strictly between Constants.DPCM_CNIPA_45_2009 and Constants.DPCM_AGID_121_2019, any worst
 * level other than INFO is returned as ES0005 at that same level.
 */
package zalmeno.validator.steps.pades;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationType;
import zalmeno.validator.steps.SingleValidationSubStepImpl;
import zalmeno.validator.steps.StepsUtils;
import zalmeno.validator.steps.ValidationContextParameters;
import zalmeno.validator.steps.core.StepSignatureDPCM45DigestAlgoCheck;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.vol.utils.Constants;

import java.util.Date;
import java.util.LinkedList;

public class PadesStepSignatureDPCM45Compliance extends SingleValidationSubStepImpl {

	

	public PadesStepSignatureDPCM45Compliance() {
		
		super(ValidationType.SIGNATURE);
		this.subSteps.add(new StepSignatureDPCM45DigestAlgoCheck());
		this.subSteps.add(new PadesStepSignatureDPCM45CMSSignedDataCheck());
	}

	
	@Override
	protected ValidatorMessage innerCheck(LinkedList<ValidatorMessage> subMessage, ValidationContextParameters param) { 
		Date validationDate = param.getCalculatedValidationDate().getDate();
		
		// il controllo si applica solo ai profili QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE o GRAPHOMETRIC_SIGNATURE_PROFILE
		// con data di validazione successiva al DPCM 45/2009 e precedente al DM 121/2019
				
		if((param.getProfile()==ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE || param.getProfile()==ValidationProfile.GRAPHOMETRIC_SIGNATURE_PROFILE) && validationDate.after(Constants.DPCM_CNIPA_45_2009) && validationDate.before(Constants.DPCM_AGID_121_2019)) {
			// Example: a WARNING and an INFO in subMessage give a WARNING ES0005, while INFO
			// messages alone give no result.
			MessageLevel level = StepsUtils.retrieveWorstLevel(subMessage);
			if(level!=MessageLevel.INFO) {
				return new ValidatorMessage( param.getConfig().getMessageFactory(),
						level, ValidatorMessageEnum.ES0005_NOCNIPA45);
			}
		}
		
		
		return null;
	}

}
