/*
 * Holds one validation message as a key, its arguments, a severity level and a profile. It renders
 * the text through a MessageFactory each time getMessage or toString runs, so the text is never
 * stored. Follow-up messages can be attached to it as notes.
 */
package it.sellatec.ellips.capi.core.msg;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.Constants;

import java.util.LinkedList;

import org.slf4j.Logger;

public class ValidatorMessage {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private ZalmenoMessage   messageEnum;
	private Object[]           args;
	private MessageLevel       level;
	private LinkedList<ValidatorMessage> notes = new LinkedList<ValidatorMessage>();
	private int                priority = 0;
	private ValidationProfile profile;
	private MessageFactory mf;


	public ValidatorMessage(MessageFactory mf, MessageLevel level, ZalmenoMessage messageEnum, ValidationProfile profile, Object... args) {
		this.messageEnum  = messageEnum;
		this.args         = args;
		this.level        = level;
		this.profile      = profile;
		this.mf = mf;
		// Without a factory, an English one using the default bundle is created. If that fails,
		// the error is only logged.
		if (mf == null) {
			try {
				this.mf = new MessageFactory(LanguagesCode.EN);
			} catch (VolException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}


	public ValidatorMessage(MessageFactory mf, MessageLevel level, ZalmenoMessage messageEnum, Object... args) {
		// Messages built without a profile apply to ValidationProfile.ALL_PROFILES.
		this(mf, level, messageEnum, ValidationProfile.ALL_PROFILES, args);
	}


	@Override
	public String toString() {
		return getMessage();
	}


	public String getMessage() {
		return mf.getMessage(messageEnum, args);
	}


	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}

	public MessageLevel getLevel() {
		return level;
	}

	public void setLevel(MessageLevel level) {
		this.level = level;
	}


	public String getMessageCode() {
		return messageEnum.getCode();
	}


	@JsonIgnore
	public ETSISubIndication getMessageEtsiCode() {
		// Only valid when messageEnum is a ValidatorMessageEnum; for a ReportMessageEnum, for
		// example, the cast throws ClassCastException.
		return ((ValidatorMessageEnum) messageEnum).getEtsiSubIndication();
	}


	@JsonIgnore
	public void addNotes(ValidatorMessage msg) {
		notes.add(msg);
	}


	/**
	 * Returns the live list, so changes made by the caller alter this message's notes.
	 */
	public LinkedList<ValidatorMessage> getNotes() {
		return notes;
	}

	public int getPriority() {
		return priority;
	}


	@JsonIgnore
	public ValidationProfile getProfile() {
		return profile;
	}
}
