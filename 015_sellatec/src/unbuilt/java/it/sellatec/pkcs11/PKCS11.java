package it.sellatec.pkcs11;

/**
 * The central class of this Java PKCS #11 interface.
 */
public abstract class PKCS11 {

    private static String unknownBitsLabel = "" ;

    protected PKCS11() {}

    public abstract String getBridgeVersion();

    public abstract PKCS11Object[] getRSAcredential(String label, int usage, String pin)
            throws PKCS11Exception;

    /**
     * Return some basic information about the PKCS #11 implementation.
     */
    public abstract PKCS11Info getInfo() throws PKCS11Exception;

    /**
     * Return list of slots.  If @param tokenPresent is true, returned slots
     * will have token present.
     */
    public abstract PKCS11Slot[] getSlotList(boolean tokenPresent)
            throws PKCS11Exception;

    /**
     * Method to get a default ("first") token slot, i.e. a slot with a token
     * (token recognizable) present.
     * This is a convenience method for a typical case of one present token in a
     * PC/SC implementation with one reader.
     */
    public PKCS11Slot getFirstTokenSlot()  throws PKCS11Exception {
        return getFirstTokenSlot(true);
    }

    /**
     * Method to get a default ("first") slot; if tokenPresent is true, a slot
     * with a token present. Returns null if there is no such slot.
     * This is a convenience method for a typical case of one present token in a
     * PC/SC implementation with one reader.
     */
    public PKCS11Slot getFirstTokenSlot(boolean tokenPresent)
            throws PKCS11Exception
    {
        PKCS11Slot[] slots = getSlotList(tokenPresent);
        if(slots.length <= 0) return null;
        return slots[0];
    }
    
    /**
     * Wait for a slot event to occur, e.g. a token is inserted into a reader.
     * 
     * <p>
     * A flag determines if the method should block until a slot event occurs, or if
     * it should execute immediately. In the latter case, null is returned if no slot
     * event has occured  since the last call to this method (with this flag) or to
     * getSlotList(), after which a slot event has occured.
     * 
     */
    public abstract PKCS11Slot waitForSlotEvent(boolean block)
            throws PKCS11Exception;

    public String toString() {
        try {
            return getInfo().toString();
        }
        catch (PKCS11Exception pkcse) {
            throw new RuntimeException(pkcse.toString());
        }
    }

    /**
     * Convert PKCS #11 bit flags to a human-readable string.
     */
    static String flagsToString
            (int flags, int[] values, String[] names, String sep) {
        StringBuffer sb = new StringBuffer(64);
        String delim = "";
        for(int c = 0; c < values.length; ++c) {
            if ((values[c] & flags) != 0) {
                sb.append(delim);
                delim = sep;
                sb.append(names[c]);
                flags &= ~values[c];
            }
        }
        if (flags != 0) {
            sb.append(delim);
            sb.append(unknownBitsLabel).append(Integer.toString(flags, 16));
        }
        return sb.toString();
    }

    static String versionToString(int version) {
        StringBuffer sb = new StringBuffer();
        int mj = version >> 8;
        int mn = version & 0xff;
        sb.append(mj).append(".").append(mn / 10);
        if ((mn % 10) != 0) {
            sb.append(mn % 10);
        }
        return sb.toString();
    }
}
