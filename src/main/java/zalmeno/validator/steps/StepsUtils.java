/*
 * Helpers shared by the step bases: ranking messages by worst level, reducing sub-messages to one
 * format-compliance summary, and keeping only messages meant for a validation profile.
 */
package zalmeno.validator.steps;

import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;
import java.util.List;

public class StepsUtils {

	/**
	 * The summary of a format-compliance step: any worst level other than INFO becomes ES0009 at
	 * that level; only INFO sub-messages are kept as notes of IS0017; no message at all gives null.
	 */
	public static ValidatorMessage formatCompliance(List<ValidatorMessage> subMessage, ValidationContextParameters param) {
		MessageLevel level = retrieveWorstLevel(subMessage);
		// For [INFO, WARNING] the worst level is WARNING, so ES0009 comes back at WARNING; two
		// INFO messages give IS0017 at INFO; an empty list gives null.
		if (!level.equals(MessageLevel.INFO)) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(),
					level, ValidatorMessageEnum.ES0009_FORMAT_NOTVALID);
		}
		if (subMessage.size() > 0) {
			return new ValidatorMessage(param.getConfig().getMessageFactory(),
					level, ValidatorMessageEnum.IS0017_ADDITIONAL_INFORMATION);
		}
		return null;
	}

	public static MessageLevel retrieveWorstLevel(List<ValidatorMessage> msgs) {
		MessageLevel objRet = MessageLevel.INFO;

		for (ValidatorMessage msg : msgs) {
			// ERROR returns at once as nothing ranks higher, so for [WARNING, ERROR, INFO] the
			// loop stops at the second message. Levels other than ERROR and WARNING count as INFO,
			// and an empty list gives INFO.
			if (msg.getLevel() == MessageLevel.ERROR) {
				return MessageLevel.ERROR;
			}
			if (msg.getLevel() == MessageLevel.WARNING) {
				objRet = MessageLevel.WARNING;
			}
		}
		return objRet;
	}
	
	public static LinkedList<ValidatorMessage> filterMessageByProfile (List<ValidatorMessage> msgs, ValidationProfile profile){
		LinkedList<ValidatorMessage> objReturn = new LinkedList<ValidatorMessage>();
		for(ValidatorMessage msg : msgs){
			// A new list keeps the original order; with a null profile only messages tagged
			// ALL_PROFILES or with a null profile pass.
			if(msg.getProfile() == ValidationProfile.ALL_PROFILES || msg.getProfile() == profile)
				objReturn.add(msg);
		}
		return objReturn;
		
	}

}
