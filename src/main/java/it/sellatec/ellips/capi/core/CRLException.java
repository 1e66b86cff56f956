package it.sellatec.ellips.capi.core;

/**
 * this class represents an Exception related to CRL
 */
public class CRLException extends CapiException
{
	/**
	 * Adds no state; message and code go straight to CapiException.
	 */
	public CRLException(String errMsg, int errCode)
	{
		super(errMsg, errCode);
	}
}
