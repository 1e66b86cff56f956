package it.sellatec.ellips.capi.dts.util;

import zalmeno.dts.CapiDtsException;

/**
 * Exception raised when method receives illegal parameters (incorrect type, 
 * null value, etc.)
 */
public class IllegalParamException 
extends CapiDtsException {

	/**
	 * Constructor.
	 *
	 * @param message String message describin illegal parameter
	 */
	public IllegalParamException(String message) {
		super(message, 1002);
	}//IllegalParamException

	/**
	 * Constructor.
	 * 
	 * @param param String name of parameter
	 * @param value String wrong given value
	 */
	public IllegalParamException(String param, String value) {
		super("Parameter " + param + ": illegal value " + value, 
			  1002);
	}//IllegalParamException

}
