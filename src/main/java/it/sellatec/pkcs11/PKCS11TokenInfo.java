package it.sellatec.pkcs11;

/**
 * Information about a token 
 * 
 * Usually you would refer to a token by its label. 
 */
public class PKCS11TokenInfo {
	/**
	 *  true if the token has its own random number generator
	 */
	public static final int RNG = 0x00000001;
	/**
	 * true if the token is write-protected
	 */
	public static final int WRITE_PROTECTED = 0x00000002;
	/**
	 * true if there are some cryptographic functions that a user MUST be logged in to
	 * perform
	 */
	public static final int LOGIN_REQUIRED = 0x00000004;
	/**
	 * true if the normal user PIN has been initialized
	 */
	public static final int USER_PIN_INITIALIZED = 0x00000008;
	public static final int EXCLUSIVE_EXISTS = 0x00000010;
	/**
	 * true if a successful save of a session's cryptographic operations state always
	 * contains all keys needed to restore the state of the
	 * session
	 */
	public static final int RESTORE_KEY_NOT_NEEDED = 0x00000020;
	/**
	 *  true if the token has its own hardware clock
	 */
	public static final int CLOCK_ON_TOKEN = 0x00000040;
	/**
	 * true if token supports parallel sessions
	 */
	public static final int SUPPORTS_PARALLEL = 0x00000080;
	/**
	 * true if the token has a "protected authentication path", whereby a user can
	 * log into the token without passing a PIN through the Cryptoki library
	 */
	public static final int PROTECTED_AUTHENTICATION_PATH = 0x00000100;
	/**
	 * true if a single session with the token can perform dual cryptographic operations
	 */
	public static final int DUAL_CRYPTO_OPERATIONS = 0x00000200;
	
	/**
	 * Label by which token is usually known
	 */
	private String label;
	/**
	 * Enumeration of manufacturer of token
	 */
	private String manufacturer;
	/**
	 * Model of token
	 */
	private String model;
	/**
	 * Character-string serial number of token
	 */
	private String serialNumber;
	/**
	 * bit flags indicating capabilities and status of the device.
	 */
	private int flags;
	/**
	 * Maximum number of sessions that can be opened with the token at one time by a single
	 * application, or UNAVAILABLE_INFORMATION if the token does not
	 * know.
	 */
	private int maxSessionCount;
	/**
	 * Number of sessions that this application currently has open with the
	 * token, or UNAVAILABLE_INFORMATION if the token does not know.
	 */
	private int sessionCount;
	/**
	 * Maximum number of read/write sessions that can be opened with the token at one
	 * time by a single application, or EFFECTIVELY_INFINITE if the
	 * device has no such limit, or UNAVAILABLE_INFORMATION if the
	 * device does not know.
	 */
	private int maxRwSessionCount;
	/**
	 * Number of read/write sessions that this application currently has open with the
	 * token, or UNAVAILABLE_INFORMATION if the device does not know.
	 */
	private int rwSessionCount;
	/**
	 * Maximum length, in bytes, of the PIN.
	 */
	private int maxPinLen;
	/**
	 * Minimum length, in bytes, of the PIN.
	 */
	private int minPinLen;
	/**
	 * Total amount of public memory on the token, in bytes, or
	 * UNAVAILABLE_INFORMATION if the token does not know.
	 */
	private int totalPublicMemory;
	/**
	 * Amount of free (unused) public memory on the token, in bytes, or
	 * UNAVAILABLE_INFORMATION if the token does not know.
	 */
	private int freePublicMemory;
	/**
	 * Total amount of private memory on the token, in bytes, or
	 * UNAVAILABLE_INFORMATION if the token does not know.
	 */
	private int totalPrivateMemory;
	/**
	 * Amount of free (unused) private memory on the token, in bytes, or
	 * UNAVAILABLE_INFORMATION if the token does not know.
	 */
	private int freePrivateMemory;
	/**
	 * Hardware version number of token.
	 */
	private int hardwareVersion;
	/**
	 * Firmware version number of token.
	 */
	private int firmwareVersion;
	/**
	 * (if present) the time reported by the token's real-time clock, or
	 * <code>null</code> if no real time clock exists in the token.
	 * If CLOCK_ON_TOKEN is not set in this object's 
	 * <code>flags</code>, then this object's 
	 * <code>utcTime</code> must be <code>null</code>
	 */
	private String utcTime;

	
	public static final int UNAVAILABLE_INFORMATION = -1;
	public static final int EFFECTIVELY_INFINITE = 0;
	
	static final int[] flagBits = {
	};
	
	static final String[] flagNames = {
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
	};
	
	public PKCS11TokenInfo(
			String label,
			String manufacturer,
			String model,
			String serialNumber,
			int flags,
			int maxSessionCount,
			int sessionCount,
			int maxRwSessionCount,
			int rwSessionCount,
			int maxPinLen,
			int minPinLen,
			int totalPublicMemory,
			int freePublicMemory,
			int totalPrivateMemory,
			int freePrivateMemory,
			int hardwareVersion,
			int firmwareVersion,
			String utcTime
			 ){
			this.label = label;
			this.manufacturer = manufacturer;
			this.model = model;
			this.serialNumber = serialNumber;
			this.flags = flags;
			this.maxSessionCount = maxSessionCount;
			this.sessionCount = sessionCount;
			this.maxRwSessionCount = maxRwSessionCount;
			this.rwSessionCount = rwSessionCount;
			this.maxPinLen = maxPinLen;
			this.minPinLen = minPinLen;
			this.totalPublicMemory = totalPublicMemory;
			this.freePublicMemory = freePublicMemory;
			this.totalPrivateMemory = totalPrivateMemory;
			this.freePrivateMemory = freePrivateMemory;
			this.hardwareVersion = hardwareVersion;
			this.firmwareVersion = firmwareVersion;
			this.utcTime = utcTime;		
	}

	public String label()
	{
		return label;
	}
	
	public String manufacturer()
	{
		return manufacturer;
	}
	
	public String model()
	{
		return model;
	}
	
	public String serialNumber()
	{
		return serialNumber;
	}
	
	public int flags()
	{
		return flags;
	}
	
	public int maxSessionCount()
	{
		return maxSessionCount;
	}
	
	public int sessionCount()
	{
		return sessionCount;
	}
	
	public int maxRwSessionCount()
	{
		return maxRwSessionCount;
	}
	
	public int rwSessionCount()
	{
		return rwSessionCount;
	}
	
	public int maxPinLen()
	{
		return maxPinLen;
	}
	
	public int minPinLen()
	{
		return minPinLen;
	}
	
	public int totalPublicMemory()
	{
		return totalPublicMemory;
	}
	
	public int freePublicMemory()
	{
		return freePublicMemory;
	}
	
	public int totalPrivateMemory()
	{
		return totalPrivateMemory;
	}
	
	public int freePrivateMemory()
	{
		return freePrivateMemory;
	}
	
	public int hardwareVersion()
	{
		return hardwareVersion;
	}
	
	public int firmwareVersion()
	{
		return firmwareVersion;
	}
	
	public String utcTime()
	{
		return utcTime;
	}
	
	/**
	 * Returns a textual representation of a TokenInfo object.
	 */
	@Override
	public String toString()
	{
		return strings[6] + label 
		+ strings[15] + manufacturer
		+ strings[4] + model
		+ strings[12] + serialNumber
		+ strings[10] + flagsToString(strings[19]) 
		+ strings[9] + formatOptionalValue(this.maxSessionCount) 
		+ strings[8] + formatValue(this.sessionCount) 
		+ strings[13] + formatOptionalValue(this.maxRwSessionCount) 
		+ strings[3] + formatValue(this.rwSessionCount) 
		+ strings[5] + this.maxPinLen
		+ strings[14] + this.minPinLen
		+ strings[2] + formatValue(this.totalPublicMemory)
		+ strings[1] + formatValue(this.freePublicMemory) 
		+ strings[7] + formatValue(this.totalPrivateMemory) 
		+ strings[16] + formatValue(this.freePrivateMemory) 
		+ strings[18] + PKCS11.versionToString(this.hardwareVersion) 
		+ strings[11] + PKCS11.versionToString(this.firmwareVersion)
		+ (utcTime == null ? "" : (strings[17] + this.utcTime));
		}
	
	/**
	 * Pretty-prints the flags.
	 */
	public String flagsToString(String delimiter)
	{
		return PKCS11.flagsToString(this.flags, flagBits, flagNames, delimiter);
	}

	/**
	 * Formats a count that may be EFFECTIVELY_INFINITE or UNAVAILABLE_INFORMATION.
	 */
	String formatOptionalValue(int value)
	{
		return value == EFFECTIVELY_INFINITE 
			? strings[0]
			: formatValue(value);	
	}	
		
	/**
	 * Formats a value that may be UNAVAILABLE_INFORMATION.
	 */
	String formatValue(int value)
	{
		return value == UNAVAILABLE_INFORMATION 
			? strings[20]
			: Integer.toString(value);
	}
	
	private static char[] toXorChars(String constant) {
		char[] retVal = constant.toCharArray();
		if (retVal.length == 1)
			retVal[0] ^= '\\';
		return retVal;
	}
	
	private static String decode(char[] value){
		for (int ii=0, m5=0; ii<value.length; ii++, m5 = ii%5)
			value[ii] ^= (m5==0) ? ' '
		            : ((m5==1) ? '\u0017'
		            : ((m5 == 2) ? 'n'
		            : ((m5 == 3) ? '\u000e' : '\\')));
		return (new String(value)).intern();
	}
	
	private static final String[] strings = {
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
	};
}
