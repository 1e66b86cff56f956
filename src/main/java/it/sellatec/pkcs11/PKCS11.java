package it.sellatec.pkcs11;

/**
 ** Main interface between the bridge library and PKCS11 applications
 **/
public abstract class PKCS11 {

	protected PKCS11() {
	}

	/**
	 ** Returns the version of the PKCS11 bridge implementation.
	 **/
	public abstract String getBridgeVersion();

	/**
	 ** Obtains the RSA credential objects.
     **/
	public abstract PKCS11Object[] getRSAcredential(String param, int paramType, String pin) throws PKCS11Exception;
	/**
	 ** Obtains information on the PKCS11 library.
	 **/
	public abstract PKCS11Info getInfo() throws PKCS11Exception;

	/**
	 ** Obtains the list of currently available slots. token if true, restrict
	 ** the list to slots in which a token is present, if false get the entire
	 ** list of installed slots.
	 **/
	public abstract PKCS11Slot[] getSlotList(boolean tokenPresent)
			throws PKCS11Exception;

	/**
	 ** Obtains the first slot at index 0 in the list. Behaves equivalent to
	 ** getSlotList(true)[0]. Returns null if there is no slot with a token.
	 **/
	public PKCS11Slot getFirstTokenSlot() throws PKCS11Exception {
		return getFirstTokenSlot(true);
	}

	/**
	 ** Obtains the first slot of getSlotList(tokenPresent). Null if the list
	 ** is empty.
	 **/
	public PKCS11Slot getFirstTokenSlot(boolean tokenPresent)
			throws PKCS11Exception {
		// An empty list yields null rather than an exception.
		PKCS11Slot[] list = getSlotList(tokenPresent);
		if (list.length > 0) {
			return list[0];
		}
		return null;
	}

	/**
	 ** Obtains the slot in which there was a change of status.
	 **/
	public abstract PKCS11Slot waitForSlotEvent(boolean blocking)
			throws PKCS11Exception;

	/**
	 ** Returns a representation of the PKCS11 interface including version
	 ** information.
	 **/
	@Override
	public String toString() {
		try {
			PKCS11Info info = getInfo();
			return info.toString();
		} catch (PKCS11Exception ex) {
			// A getInfo failure surfaces as an unchecked RuntimeException with the native code in
			// its text.
			throw new RuntimeException(ex.toString() + " code: " + ex.getCode());
		}
	}

	// helper for generating strings from flags
	static String formatFlags(int flags, int[] values, String[] names,
			String separator) {
		// values and names are parallel, so names needs at least values.length entries. Each
		// matched value's bits are cleared, so only unnamed bits reach the hex tail. Example:
		// flags 0x7, values {1, 2}, names {"A", "B"}, separator "|" gives "A|B|0x4". Flags 0 gives
		// an empty string.
		StringBuffer sb = new StringBuffer(64);
		String sep = "";
		for (int i = 0; i < values.length; i++) {
			if ((values[i] & flags) != 0) {
				sb.append(sep);
				sb.append(names[i]);
				flags &= ~values[i];
				sep = separator;
			}
		}
		// flags left over?
		if (flags != 0) {
			sb.append(sep);
			sb.append("0x");
			sb.append(Integer.toString(flags, 16));
		}
		return sb.toString();
	}

	// helper to create a version string
	static String formatVersion(int version) {
		StringBuffer sb = new StringBuffer();
		// The high byte is major and the low byte is minor. Minor prints as its tens digit, plus
		// its units digit only when that is non-zero. Example: 0x0214 gives "2.2", 0x020B gives
		// "2.11", and 0x0205 gives "2.05".
		int major = version >> 8;
		int minor = version & 0xFF;
		sb.append(major);
		sb.append(".");
		sb.append(minor / 10);
		if (minor % 10 != 0) {
			sb.append(minor % 10);
		}
		return sb.toString();
	}

	// the names the 008/012/016 and 015 info classes call these helpers by
	static String flagsToString(int flags, int[] values, String[] names, String separator) {
		return formatFlags(flags, values, names, separator);
	}

	static String versionString(int version) {
		return formatVersion(version);
	}

	static String versionToString(int version) {
		return formatVersion(version);
	}

}
