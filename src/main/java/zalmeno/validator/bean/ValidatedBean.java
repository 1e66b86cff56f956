package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.util.LinkedList;

/**
 * Base for validation results. Messages collect in a list with duplicates skipped. Validity and
 * warnings come only from message levels, so an empty list counts as valid and warning-free.
 */
public abstract class ValidatedBean {

	protected LinkedList<ValidatorMessage> messages = new LinkedList<ValidatorMessage>();

	/**
	 * 
	 * @return the validation messages of this bean
	 */
	public LinkedList<ValidatorMessage> getMessages() {
		return messages;

	}

	/**
	 * The list will be fully copied into this object.
	 * 
	 * @param list
	 */
	public void setMessages(LinkedList<ValidatorMessage> list) {
		// Appends and keeps existing messages. Each item goes through addMessage, so entries equal
		// to ones already held are dropped.
		for (int i = 0; i < list.size(); i++)
			addMessage(list.get(i));
	}

	
	@JsonIgnore
	public void addMessage(ValidatorMessage msg) {
		// Duplicate detection uses ValidatorMessage.equals and a linear scan.
		if(!messages.contains(msg))
			messages.add(msg);
	}
	
	/**
	 * Checks if the bean instance is valid from the validation process point of
	 * view. A bean is valid if there is no Error in the list of messages. This
	 * includes also only Warning messages and other minor messages.
	 * 
	 * @return true if no message with level set to Error is found
	 */
	public boolean isValid() {
		boolean blnValid = true;
		for (ValidatorMessage msg : this.messages) {
			if (msg.getLevel() == MessageLevel.ERROR) {
				blnValid = false;
				break;
			}
		}
		return blnValid;
	}

	/**
	 * Checks if the bean has internal warning messages
	 * 
	 * @return true if warnings are found
	 */
	public boolean hasBeanWarnings() {
		boolean blnValid = false;
		for (ValidatorMessage msg : this.messages) {
			if (msg.getLevel() == MessageLevel.WARNING) {
				blnValid = true;
				break;
			}
		}
		return blnValid;
	}
	
	public boolean hasMessage(ValidatorMessageEnum messageCode) {
		return this.hasMessage(messageCode.getCode());
	}
	
	protected boolean hasMessage(String messageCode) {
		boolean blnFound = false;
		for(ValidatorMessage msg : this.messages) {
			// The first message with the code wins. getMessageByCode returns null when no message
			// matches.
			if(msg.getMessageCode().equals(messageCode)) {
				blnFound = true;
				break;
			}
		}
		return blnFound;
	} 
	
	public String getMessageByCode(ValidatorMessageEnum messageCode) {
		String msgValue = null;
		for(ValidatorMessage msg : this.messages) {
			if(msg.getMessageCode().equals(messageCode.getCode())) {
				msgValue = msg.getMessage();
				break;
			}
		}
		return msgValue;
	}
}
