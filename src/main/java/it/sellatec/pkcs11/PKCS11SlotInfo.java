package it.sellatec.pkcs11;

/** 
 * Information about a slot.
 */
public class PKCS11SlotInfo {

    /** Slot flag.*/
    public static final int TOKEN_PRESENT = 0x00000001;
    /** Slot flag.*/
    public static final int REMOVABLE_DEVICE = 0x00000002;
    /** Slot flag.*/
    public static final int HW_SLOT = 0x00000004;


  /**
   * Paired by index with _flagN for PKCS11.formatFlags; adding a flag means adding its name at the
   * same position.
   */
  private static int _flagV[] = {
    TOKEN_PRESENT,
    REMOVABLE_DEVICE,
    HW_SLOT
  };

  private static String _flagN[] = {
    "TOKEN_PRESENT",
    "REMOVABLE_DEVICE",
    "HW_SLOT"
  };
  
  /** The slot description */
  private String description;

  /** The manufacturerer */
  private String manufacturer;

  /** The flags */
  private int flags;

  /** The hardware version */
  private int hardwareVersion;

  /** The firmware version */
  private int firmwareVersion;

  /**
   * All values are stored as given. The version ints are only interpreted by PKCS11.formatVersion
   * in toString.
   */
  public PKCS11SlotInfo (String description, String manufacturer,
		   int flags, 
		   int hardwareVersion, int firmwareVersion) {
    this.description = description;
    this.manufacturer = manufacturer;
    this.flags = flags;
    this.hardwareVersion = hardwareVersion;
    this.firmwareVersion = firmwareVersion;
  }

  /** 
   * Returns the description.
   *
   * @return the description.
   */
  public String description() {
    return description;
  }



  /** 
   * Returns the manufacturer.
   *
   * @return the manufacturer.
   */
  public String manufacturer() {
    return manufacturer;
  }



  /** 
   * Returns the flags.
   *
   * @return the flags.
   * @see #TOKEN_PRESENT
   * @see #REMOVABLE_DEVICE
   * @see #HW_SLOT
   */
  public int flags() {
    return flags;
  }



  /** 
   * Returns the hardware version.
   *
   * @return the hardware version.
   */
  public int hardwareVersion() {
    return hardwareVersion;
  }



  /** 
   * Returns the firmware version.
   *
   * @return the firmware version.
   */
  public int firmwareVersion() {
    return firmwareVersion;
  }



  /** 
   * Returns true, if there is a token present in this slot.
   **/
  public boolean tokenPresent() {
    // Each accessor tests one bit, so several can be true at once: flags 0x5 gives tokenPresent
    // and hardwareSlot both true.
    if ((flags & TOKEN_PRESENT) != 0)
      return true;
    else
      return false;
  }



  /** 
   * Returns true, if this slot is a removable device.
   **/
  public boolean removableDevice() {
    if ((flags & REMOVABLE_DEVICE) != 0)
      return true;
    else
      return false;
  }



  /** 
   * Returns true, if this slot is a hardware slot.
   **/
  public boolean hardwareSlot() {
    if ((flags & HW_SLOT) != 0)
      return true;
    else
      return false;
  }



  /** 
   * Returns the string representation of this slot information.
   * 
   * @return the string representation of this slot information.
   */
  @Override
  public String toString() {
    // Multi-line output with no trailing newline after the firmware line.
    return "PKCS11SlotInfo:\n"
      + "    Description:       " + description + "\n"
      + "    Manufacturer:      " + manufacturer  + "\n"
      + "    Flags:             " + flagsToString (" | ") + "\n"
      + "    Hardware version:  " + PKCS11.formatVersion (hardwareVersion) + "\n"
      + "    Firmware version:  " + PKCS11.formatVersion (firmwareVersion);
  }


  /** 
   * Returns the flags as string.
   */
  public String flagsToString(String seperator) {
    return PKCS11.formatFlags(flags, _flagV, _flagN, seperator);
  }

}
