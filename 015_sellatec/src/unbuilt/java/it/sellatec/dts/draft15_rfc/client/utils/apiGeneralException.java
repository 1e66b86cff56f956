package it.sellatec.dts.draft15_rfc.client.utils;

public class apiGeneralException extends Exception
{
	public static int instanceCount = 0;

	private String message;
	private int errorCode;
	
	/** Constructor for the API exceptions.
	 * The default error code -1 will be used.
	 *
	 * @param _message The message which describes the error
	 */
	public apiGeneralException(String _message)
	{
		this(-1, _message);
	}

	/** Constructor for the API exceptions.
	 * @param _errorCode The error code
	 * @param _message The message which describes the error
	 */
	public apiGeneralException(int _errorCode, String _message)
	{
		errorCode = _errorCode;
		message = _message;
	}

	@Override
	public String getMessage()
	{ return message; }

	public int getErrorCode()
	{ return errorCode; }
}
