/*
 * Checked exception that carries a message plus an integer failure code, which defaults to -1;
 * MessageImprint reads its public static debug flag when checking algorithms.
 */
package it.sellatec.dts.draft15_rfc.crypto.api;

public class TSException extends Exception 
{
	private int													failureInfo;
	public static boolean												debug = false;
	
	public TSException(String msg)
	{
		this(msg, -1);
	};
	
	public TSException(String msg, int failureInfo)
	{
		super(msg);
		this.failureInfo = failureInfo;
	};
	
	public int getFailureInfo() { return failureInfo; }
}
