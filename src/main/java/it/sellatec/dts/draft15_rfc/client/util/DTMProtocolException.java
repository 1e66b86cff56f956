package it.sellatec.dts.draft15_rfc.client.util;

import it.sellatec.dts.draft15_rfc.api.pki.DTMPException;

/**
 * Exception thrown on DTMP protocol errors
 *
 */
public class DTMProtocolException extends DTMPException
{

	/**
	 * Constructor for exception
	 * @param msg an informative message about what went wrong
	 */
	public DTMProtocolException(String msg)
	{
		super(msg);
	}

}
