package it.sellatec.dts.draft15_rfc.crypto.api;

/**
 * Carries failure info -1. The message reads, for example, "Parameter data: illegal value null".
 */
public class TSParamException extends TSException {


	/**
	 * creates ParamException object
	 * 
	 * @param param parameter name
	 * @param value parameter value
	 */
	public TSParamException(String param, String value) {
		super("Parameter " + param + ": illegal value " + value);
	}

}
