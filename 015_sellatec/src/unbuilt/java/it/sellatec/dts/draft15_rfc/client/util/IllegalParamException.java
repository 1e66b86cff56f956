package it.sellatec.dts.draft15_rfc.client.util;

/**
 * Exception thrown when
 * illegal parameters are passed
 *
 */
public class IllegalParamException extends RuntimeException
{
	private static String[] messages =
	{
	decode(""),
	decode("")
	};

	public static int guard = 0;

	// strings are kept in encoded form and restored at class load
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0: key = 68; break;
				case 1: key = 7; break;
				case 2: key = 40; break;
				case 3: key = 60; break;
				default: key = 101; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * constructs the exception
	 * @param param The parameter
	 * @param range The range the parameter must fall into
	 */
	public IllegalParamException(String param, String range)
	{
		super(messages[0] +
		      param +
		      messages[1] +
			  range);
	}

}
