package it.sellatec.pkcs11;

/** 
 * Information about a session.
 */
public class PKCS11SessionInfo {

    /** Exclusive session type */
    public static final int EXCLUSIVE_SESSION = 0x00000001;
    /** Read-write session type*/
    public static final int RW_SESSION = 0x00000002;
    /** Session type */
    public static final int SERIAL_SESSION = 0x00000004;
    /** Insertion callback flag.*/
    public static final int INSERTION_CALLBACK = 0x00000008;

    /** Session state */
    public static final int RO_PUBLIC_SESSION = 0;
    /** Session state */
    public static final int RO_USER_FUNCTIONS = 1;
    /** Session state */
    public static final int RW_PUBLIC_SESSION = 2;
    /** Session state */
    public static final int RW_USER_FUNCTIONS = 3;
    /** Session state */
    public static final int RW_SO_FUNCTIONS = 4;

    /**
     * Flag bits and their names, paired by index, for PKCS11.formatFlags; both arrays must stay
     * aligned.
     */
    private static final int[] _flagV = { EXCLUSIVE_SESSION, RW_SESSION, SERIAL_SESSION, INSERTION_CALLBACK };
    private static final String[] _flagN = { "EXCLUSIVE_SESSION", "RW_SESSION", "SERIAL_SESSION", "INSERTION_CALLBACK" };

    /**
     * Indexed directly by the state value, so the order must match RO_PUBLIC_SESSION (0) through
     * RW_SO_FUNCTIONS (4).
     */
    private static final String[] _stateN = { "RO_PUBLIC_SESSION", "RO_USER_FUNCTIONS", "RW_PUBLIC_SESSION",
            "RW_USER_FUNCTIONS", "RW_SO_FUNCTIONS"
    };


    private int state;
    private int flags;
    private int deviceError;

    /**
     * Values are stored as given, with no range check; unknown states still print via
     * stateToString.
     */
    public PKCS11SessionInfo(int state, int flags, int deviceError) {
      this.state = state;
      this.flags = flags;
      this.deviceError = deviceError;
    }

    /**
     * Returns the session state.
     *
     * @return the session state.
     */
    public int state() {
        return state;
    }


    /**
     * Returns the session flags.
     *
     * @return the session flags.
     * @see #EXCLUSIVE_SESSION
     * @see #SERIAL_SESSION
     * @see #RW_SESSION
     * @see #INSERTION_CALLBACK
     */
    public int flags() {
        return flags;
    }

    /**
     * Returns the device error.
     *
     * @return the device error.
     */
    public int deviceError() {
        return deviceError;
    }

    /**
     * Returns the string representation of this session information.
     *
     * @return the string representation of this session information.
     */
    @Override
    public String toString() {
        // E.g. state 3 with deviceError 0 gives "state=RW_USER_FUNCTIONS, flags=...,
        // deviceError=0".
        return "state=" + stateToString() + ", flags=" + flagsToString("|") + ", deviceError=" + deviceError;
    }

    /**
     * Returns the flags as string.
     */
    public String flagsToString(String seperator) {
        // The separator is passed through unchanged; toString uses "|".
        return PKCS11.formatFlags(flags, _flagV, _flagN, seperator);
    }

    /**
     * Returns the state as string.
     */
    public String stateToString() {
        return stateToString(state);
    }
 
    /** 
     * Returns the state as string.
     */
    public static String stateToString(int state) {
        // The upper bound 4 is the last index of _stateN. Out-of-range states print in decimal,
        // e.g. 7 gives "7".
        if ((state < 0) || (state > 4))
            return Integer.toString(state);
        else
            return _stateN[state];
    }
}
