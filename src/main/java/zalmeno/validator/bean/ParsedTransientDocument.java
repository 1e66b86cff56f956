/*
 * Wraps an input handler as a document identified by the SHA-1 digest of its content, with the
 * handler name as suffix and short name when present.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

public class ParsedTransientDocument extends TransientDocument{

	

	@JsonIgnore
	private boolean invalidFormat = false;
	
	
	public ParsedTransientDocument(InputHandler inputHandler) {
		this.inputHandler = inputHandler;
		String id = null;
		// Any failure while reading or digesting is swallowed and id stays null; with name a.p7m,
		// digest D becomes D_a.p7m.
		try {
			id = Utils.calculateDigest(inputHandler.getInputAsNewStream(), Constants.SHA1);
			if(inputHandler.getName()!=null){
				id+="_"+inputHandler.getName();
			}
		} catch (Throwable e) {}
		setId(id);
		if(inputHandler.getName()!=null){
			setShortName(inputHandler.getName());
		}
	}

	@JsonIgnore
	public InputHandler getInputHandler() {
		return inputHandler;
	}

	@JsonIgnore
	public boolean isInvalidFormat() {
		return invalidFormat;
	}

	@JsonIgnore
	public void setInvalidFormat(boolean invalidFormat) {
		this.invalidFormat = invalidFormat;
	}
}
