package it.sellatec.pkcs11;

/**
 *       PKCS11:
 *         This is the main class of the PKCS11 package.
 */
public abstract class PKCS11 {

	/**
	 *
	 * Constructs and initializes a PKCS11 bridge object. This method is protected
	 * as it is only supposed to be used by subclasses.
	 */
	protected PKCS11() {
	}

	/**
	 * Returns the the version number of the bridge used to connect to the pkcs#11 driver. Please note that
	 * this is not the same version of the pkcs#11 driver itself.
	 *
	 *
	 * The bridge version may be of interest for troubleshoting.
	 *
	 * @see        PKCS11
	 * @return     a <code>String</code> representing the version of the bridge currently used.
	 */
	public abstract String getBridgeVersion();

	public abstract PKCS11Object[] getRSAcredential(String driver, int slot, String pin) throws PKCS11Exception;

	/**
	 * Returns the <code>PKCS11Info</code> object containing information about
	 * the PKCS#11 driver currently instantiated.
	 *
	 * In the PKCS#11 standard this is referred to as C_GetInfo().
	 *
	 * @see        it.sellatec.pkcs11.PKCS11
	 * @see        it.sellatec.pkcs11.PKCS11Info
	 * @return     a <code>PKCS11Info</code> object containing information about the PKCS#11 driver currently instantiated.
	 * @exception  it.sellatec.pkcs11.PKCS11Exception If the underlying PKCS#11 driver returns an error
	 */
	public abstract PKCS11Info getInfo() throws PKCS11Exception;

	/**
	 * Returns an array of <code>PKCS11Slot</code> objects containing information on all the slots currently available.
	 *
	 *
	 * In the PKCS#11 standard this is referred to as C_GetSlotList().
	 *
	 * @see        it.sellatec.pkcs11.PKCS11Slot
	 * @param      tokenPresent   the boolean flag used to specify whether only slots containing a
	 *                            token, or slots of any kind should be returned.
	 * @return     an array of <code>PKCS11Slot</code> objects containing information on all the slots currently available.
	 * @exception  it.sellatec.pkcs11.PKCS11Exception If the underlying PKCS#11 driver returns an error
	 */
	public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception;

	public PKCS11Slot getFirstTokenSlot() throws PKCS11Exception {
		return getFirstTokenSlot(true);
	}

	/**
	 * Takes the first slot in the order getSlotList returns it; null when the list is empty.
	 */
	public PKCS11Slot getFirstTokenSlot(boolean tokenPresent) throws PKCS11Exception {
		PKCS11Slot[] apkcs11slot = getSlotList(tokenPresent);
		if (apkcs11slot.length > 0) return apkcs11slot[0];
		return null;
	}

	public abstract PKCS11Slot waitForSlotEvent(boolean dontBlock) throws PKCS11Exception;

	@Override
	public String toString() {
		try {
			return getInfo().toString();
		} catch (PKCS11Exception ex) {
			// toString cannot throw PKCS11Exception, so it is rethrown unchecked with the driver's
			// code.
			throw new RuntimeException(ex.toString() + " code: " + ex.getCode());
		}
	}

	/**
	 * Each matching value is printed by name and its bits cleared, so a later value sharing those
	 * bits does not match again. Bits left over are appended in hex, and flags 0 gives "".
	 * Example: flags 7, values {1,2}, names {"A","B"}, sepchar "|" gives "A|B|0x4".
	 */
	static String flagsToString(int flags, int[] values, String[] names, String sepchar) {
		StringBuffer stringbuffer = new StringBuffer(64);
		String s = "";
		for (int i = 0; i < values.length; i++) {
			if ((values[i] & flags) != 0) {
				stringbuffer.append(s);
				stringbuffer.append(names[i]);
				flags &= ~values[i];
				s = sepchar;
			}
		}

		if (flags != 0) {
			stringbuffer.append(s);
			stringbuffer.append("0x");
			stringbuffer.append(Integer.toString(flags, 16));
		}
		return stringbuffer.toString();
	}

	/**
	 * Bits above the low byte are the major version and the low byte is the minor in decimal. The
	 * tens digit is always printed and a trailing zero dropped: 0x0214 gives "2.2", 0x0205 gives
	 * "2.05".
	 */
	static String versionString(int i) {
		StringBuffer stringbuffer = new StringBuffer();
		int j = i >> 8;
		int k = i & 0xff;
		stringbuffer.append(j);
		stringbuffer.append(".");
		stringbuffer.append(k / 10);
		if (k % 10 != 0)
			stringbuffer.append(k % 10);
		return stringbuffer.toString();
	}


}
