/*
 * Exception that carries a TSAMessageEnum, passing its default message to CapiException with the
 * fixed code 93000. The enum also supplies the error code, the short name and localized text.
 */
package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.vol.exception.VolException;

public class TSAException extends CapiException {
	
	private TSAMessageEnum msg = null;

	/**
	 * msg must not be null, because its default message is read in the super call.
	 */
	public TSAException(TSAMessageEnum msg) {
		super(msg.getDefaultMessage(), 93000);
		this.msg = msg;
	}


	public TSAException(TSAMessageEnum msg, Exception ex) {
		super(msg.getDefaultMessage(), 93000, ex);
		this.msg = msg;
	}
	
	public String getCode() {
		return msg.getErrCode();
	}
	
	public String getCodeName() {
		return msg.getShortName();
	}
	
	/**
	 * If building a MessageFactory for the language throws VolException, the enum's default
	 * message is returned.
	 */
	public String getMessage(LanguagesCode code) {
		try {
			MessageFactory mf = new MessageFactory(code);
			return getMessage(mf);
		} catch (VolException e) {
			// si ricade sul messaggio di default
		}
		return msg.getDefaultMessage();
	}
	
	public String getMessage(MessageFactory msgFact) {
		return msgFact.getMessage(this.msg);
	}

}
