package it.sellatec.pkcs11;

/**
 * Provides general information about a slot.
 * <p>
 * In a dialog with the user, you should refer to a slot by its slot description.
 * <p>
 * This is an "immutable" class; it does not allow you to change the information it represents.
 */
public class PKCS11SlotInfo {

    /**
	 * True if a token is present in the slot.
     */
	public static final int TOKEN_PRESENT = 1;
    /**
	 * The reader supports removable devices
     */
	public static final int REMOVABLE_DEVICE = 2;
    /**
	 * This slot is a hardware slot, as opposed to a pure software slot
     * implemented in Cryptoki.
     */
	public static final int HW_SLOT = 4;
	
	static int[] flagBits = {
		TOKEN_PRESENT, REMOVABLE_DEVICE, HW_SLOT
		};
	
	static String[] flagNames = {
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		};
	
	private String description;
	private String manufacturer;
	private int flags;
	private int hardwareVersion;
	private int firmwareVersion;

	public PKCS11SlotInfo(String description, String manufacturer, int flags,
			int hardwareVersion, int firmwareVersion)
	{
		this.description = description;
		this.manufacturer = manufacturer;
		this.flags = flags;
		this.hardwareVersion = hardwareVersion;
		this.firmwareVersion = firmwareVersion;
	}
	
	public String description() {
		return this.description;
	}
	
	public String manufacturer() {
		return this.manufacturer;
	}
	
	public int flags() {
		return this.flags;
	}
	
	public int hardwareVersion() {
		return this.hardwareVersion;
	}

	public int firmwareVersion() {
		return this.firmwareVersion;
	}

	public boolean tokenPresent()
	{
		return (flags & TOKEN_PRESENT) != 0;
	}
	
	public boolean removableDevice()
	{
		return (flags & REMOVABLE_DEVICE & 0xFF) != 0;
	}
	
	public boolean hardwareSlot()
	{
		return (flags & HW_SLOT & 0xFF) != 0;
	}
	
	/**
	 * Returns a readable description of the slot information.
	 */
	@Override
	public String toString()
	{
		return strings[2] + description
		+ strings[3] + manufacturer
		+ strings[4] + flagsToString(strings[5])
		+ strings[1] + PKCS11.versionToString(hardwareVersion)
		+ strings[0] + PKCS11.versionToString(firmwareVersion);
	}
	
	public String flagsToString(String delimiter)
	{
		return PKCS11.flagsToString(this.flags, flagBits, flagNames, delimiter);
	}
	
	private static char[] toXorChars(String constant) {
		char[] retVal = constant.toCharArray();
		if (retVal.length < 2)
			retVal[0] ^= 'z';
		return retVal;
	}
	
	private static String decode(char[] value){
		for (int ii=0, m5=0; ii<value.length; ii++, m5 = ii%5)
			value[ii] ^= (m5==0) ? 'G'
		            : ((m5==1) ? '\u001d'
		            : ((m5 == 2) ? '`'
		            : ((m5 == 3) ? 'a' : 'z')));
		return (new String(value)).intern();
	}
	
	private static final String[] strings = {
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 
		decode(toXorChars("")), 		
	};
}
