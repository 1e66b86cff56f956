/*
 * Carries a CapiException inside an Error, built either from a message and code or from an
 * existing exception.
 */
package it.sellatec.ellips.capi.core;

/**
 * this class represents an internal CAPI error
 */
public class CapiError extends Error
{
	public CapiError(String message, int errCode)
	{
		super(message);
		exc = new CapiException(message, errCode);
	}

	public CapiError(CapiException e)
	{
		super(e.getMessage());
		exc = e;
	}

	public CapiException getCapiException()
	{
		return exc;
	}

	/**
	 * Returning the wrapped exception here makes it appear as the cause in printed stack traces.
	 */
	public Throwable getCause()
	{
		return exc;
	}

	// ==== private section =====
	private CapiException exc = null;
}
