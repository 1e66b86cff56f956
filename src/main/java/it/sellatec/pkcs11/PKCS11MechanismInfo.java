package it.sellatec.pkcs11;

public class PKCS11MechanismInfo {
    /**
     * Each flag constant is a distinct single bit, so callers combine them with bitwise OR and
     * test them with AND against flags(); for example ENCRYPT|SIGN is 256+2048=2304.
     */
    public static final int HW = 1;
    public static final int ENCRYPT = 256;
    public static final int DECRYPT = 512;
    public static final int DIGEST = 1024;
    public static final int SIGN = 2048;
    public static final int SIGN_RECOVER = 4096;
    public static final int VERIFY = 8192;
    public static final int VERIFY_RECOVER = 16384;
    public static final int GENERATE = 32768;
    public static final int GENERATE_KEY_PAIR = 65536;
    public static final int WRAP = 131072;
    public static final int UNWRAP = 262144;
    public static final int DERIVE = 524288;
    /**
     * This value is Integer.MIN_VALUE, so only the sign bit is set, and a flags value with it set
     * is negative.
     */
    public static final int EXTENSION = -2147483648;
    /**
     * toString reads these labels in reverse index order, 2 then 1 then 0.
     */
    private static String[] labels={decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars(""))};
    static final int[] flagValues = {};
    static final String[] flagNames = {decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars("")),decodeString(encodeChars(""))};
    private int minKeyBits;
    private int maxKeyBits;
    private int flagBits;

    /**
     * The values are stored exactly as given, with no check that min is not greater than max.
     */
    public PKCS11MechanismInfo(int min,int max,int flags) {
        super();
        this.minKeyBits=min;
        this.maxKeyBits=max;
        this.flagBits=flags;
    }
    public int minKeySize() {
        return this.minKeyBits;
    }
    public int maxKeySize() {
        return this.maxKeyBits;
    }
    public int flags() {
        return this.flagBits;
    }
    @Override
    public String toString() {
        return labels[2]+this.minKeyBits+labels[1]+this.maxKeyBits+labels[0]+this.flagsToString("");
    }
    public String flagsToString(String separ) {
        // The shared PKCS11 formatter does the work, using this class's value and name tables.
        return PKCS11.flagsToString(flagBits,flagValues,flagNames,separ);
    }

    /**
     * Only a one-char string is changed here, by XOR with 0x4c; combined with decodeString's key
     * 0x15 at index 0, that char ends up XORed with 0x59.
     */
    private static char[] encodeChars(String s) {
        char[] result=s.toCharArray();
        if(result.length==1) result[0]^=0x4c;
        return result;
    }
    // XORs each char with a repeating five-value key
    private static String decodeString(char[] s) {
        for(int i=0,l=s.length;i<l;++i) {
            // The key repeats every five chars, so index 7 gets 7%5=2, which is 0x11.
            s[i] ^= switch(i%5) {
                case 0 -> 0x15;
                case 1 -> 0x7b;
                case 2 -> 0x11;
                case 3 -> 0x0a;
                default -> 0x4c;
            };
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(s).intern();
    }

}
