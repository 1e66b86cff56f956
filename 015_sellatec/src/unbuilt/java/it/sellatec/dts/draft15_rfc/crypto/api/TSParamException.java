package it.sellatec.dts.draft15_rfc.crypto.api;

public class TSParamException extends TSException {

	/**
	 * Built once at class load; entry 0 prefixes each message and entry 1 separates the code from
	 * the reason.
	 */
	private static String[] strings = { 
		decryptString("".toCharArray()),
		decryptString("".toCharArray()),
	};
	
	/**
	 * Goes through the one-argument TSException constructor, so failureInfo stays -1.
	 */
	public TSParamException( final String code, final String reason )
	{
		super(strings[0]+code+strings[1]+reason);
	};
	
	/**
	 * Uses the same per-position XOR scheme as MessageImprint but with its own five keys. For
	 * example, index 4 falls to the default key 0x6D. The passed array is modified in place.
	 */
	private static String decryptString(char[] xorEncoded)
	{
		char[] ch = xorEncoded;
		char key;
		for(int i = 0, length = ch.length; i<length; i++)
		{
			switch(i%5)
			{
				case 0:
					key = 0x0078;	/* 120	*/
					break;
				case 1:
					key = 0x0060;	/* 96	*/
					break;
				case 2:
					key = 0x000C;	/* 12	*/
					break;
				case 3:
					key = 0x0040;	/* 64	*/
					break;
				default:
					key = 0x006D;	/* 109	*/
			}
			ch[i] ^= key;
		}
		
		return ((String)(new String(ch)).intern()).intern();
	};

}
