/*
 * Exception for envelope errors that passes its message and numeric code straight to
 * CapiException.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

public class EnvelopeException extends CapiException
{
	public static final int 	ENV_IO_ERR 			= 50024;
	
	public EnvelopeException(String message, int errorCode)
	{
		super(message, errorCode);
	}
}
