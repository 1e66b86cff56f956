/*
 * Checked exception for ini-file failures that carries an integer error code and can turn itself
 * into a CapiException, whose numeric code is chosen from that error code; the message is not
 * carried over.
 */
package it.sellatec.ellips.capi.util.ini;

import it.sellatec.ellips.capi.core.CapiException;

public class IniFileException extends Exception {
       
	public static final int REMOVED=0;
	public static final int NOT_SAME_TKID=1;
	public static final int NOT_SAME_HMAC=2;
	public static final int NO_HMAC=3;
       
	public IniFileException(String message, int errorCode) {
		super(message);
		this.errorCode=errorCode;
	}
	public int getErrorCode() {
		return errorCode;
	}
	private int errorCode=-1;


	public CapiException toCapiException() {
		String msg=null;
		int code=-1;
		// NO_HMAC and any other code not listed fall to the default, 12003.
		switch (this.getErrorCode()) {
		case IniFileException.REMOVED:
		  code=10012;
		  break;
		case IniFileException.NOT_SAME_TKID:
		  code=12005;
		  break;
		case IniFileException.NOT_SAME_HMAC:
		  code=12006;
		  break;
		default:
		  code=12003;
		  break;
		}
		return new CapiException(msg,code);
	}


	}
