package it.sellatec.pkcs11;

/**
 * A session handle can be in one of five possible states at any time:
 * <ul>
 * <li> R/O Public Session
 * <li> R/O User Functions
 * <li> R/W Public Session
 * <li> R/W User Functions
 * <li> R/W SO Functions
 * </ul>
 * 
 * A READ-ONLY session can only exists in the two R/O session states.
 * A READ-WRITE session can exists in any of the three R/W session states.
 * As a consequence, a SO (security officer) cannot open a READ-ONLY session. Only the
 * normal user can log into a READ-ONLY session.
 * <p>
 * In the public session states, the Cryptoki application has not yet been granted
 * access to the protected objects on the token. In the "User Functions" states, access to
 * private objects, as well as public objects, is allowed.
 * <p>
 * The following table shows the effect of the different session states on the access to objects :
 * Access to Session Objects
 * Type Of Session Object          R/O        R/O       R/W        R/W          R/W
 *                                 Public     User      Public     User         SO
 * Public                           R/O        RW        RW          RW          -
 * Private                          -          RW        -           RW          -
 * <p>
 * The following table shows the effect of the different session states on the access to objects :
 * Access to Token Objects
 * Type Of Token Object            R/O        R/O       R/W        R/W          R/W
 *                                 Public     User      Public     User         SO
 * Public                           R         RW        RW          RW           -
 * Private                           -        RW         -          RW           -
 */
public class PKCS11SessionInfo {

	public static final int EXCLUSIVE_SESSION    =     0x00000001;

	/**
	 * <code>CKF_RW_SESSION</code>	: 0x00000002
	 */
	public static final int RW_SESSION           =     0x00000002;
	
	/**
	 * <code>CKF_SERIAL_SESSION</code>	: 0x00000004
	 */
	public static final int SERIAL_SESSION       =     0x00000004;
	
	public static final int INSERTION_CALLBACK   =     0x00000008;
	
	public static final int RO_PUBLIC_SESSION = 0;

	public static final int RO_USER_FUNCTIONS = 1;

	public static final int RW_PUBLIC_SESSION = 2;

	public static final int RW_USER_FUNCTIONS = 3;

	public static final int RW_SO_FUNCTIONS = 4;
	
	private static final int[] flagBits = {
		EXCLUSIVE_SESSION, RW_SESSION, SERIAL_SESSION, INSERTION_CALLBACK
	};
	
	private static final String[] flagNames = {
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		};
	
	private static final String[] stateNames = {
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		};
	
	private int state;
	private int flags;
	private int deviceError;
	
	public PKCS11SessionInfo(int state, int flags, int deviceError) {
		this.state = state;
		this.flags = flags;
		this.deviceError = deviceError;
	}
	
	public int state() {
		return this.state;
	}

	public int flags() {
		return this.flags;
	}
	
	public int deviceError() {
		return this.deviceError;
	}
	
	/**
	 * Human-readable description of the session information.
	 */
	@Override
	public String toString()
	{
		return strings[2] + stateToString()
		+ strings[0] + flagsToString("")
		+ strings[1] + deviceError;
	}
	
	public String flagsToString(String delimiter) {
		return PKCS11.flagsToString(this.flags, flagBits, flagNames, delimiter);
	}
	
	public String stateToString() {
		return stateToString(this.state);
	}
	
	public static String stateToString(int value) {
		if (value >= 0 && value <= RW_SO_FUNCTIONS)
			return stateNames[value];
		return Integer.toString(value);
	}
	
	private static char[] toXorChars(String constant) {
		char[] retVal = constant.toCharArray();
		if (retVal.length < 2)
			retVal[0] ^= 'M';
		return retVal;
	}
	
	private static String decode(char[] value){
		for (int ii=0, m5=0; ii<value.length; ii++, m5 = ii%5)
			value[ii] ^= (m5==0) ? 'O'
		            : ((m5==1) ? 'x'
		            : ((m5 == 2) ? '\u007f'
		            : ((m5 == 3) ? '7' : 'M')));
		return (new String(value)).intern();
	}
	
	private static final String[] strings = {
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
	};

}
