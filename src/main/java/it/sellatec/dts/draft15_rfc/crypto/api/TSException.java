package it.sellatec.dts.draft15_rfc.crypto.api;

/**
 * command exception class
 */
public class TSException extends Exception {
	
	/**
	 * A failure number from the PKIStatusInfo list, or -1 when none was given.
	 */
	private int failureInfo;

	/**
	 * creates Exception object
	 * 
	 * @param value error message
	 */
	public TSException(String value) {
		this(value, -1);
	}
	
	/**
	 * creates Exception object
	 * 
	 * @param value error message
	 * @param failureInfo error failure info (@see PKIStatusInfo)
	 */
	public TSException(String value, int failureInfo) {
		super(value);
		this.failureInfo = failureInfo;
	}
	
	public int getFailureInfo() {
		return failureInfo;
	}

}
