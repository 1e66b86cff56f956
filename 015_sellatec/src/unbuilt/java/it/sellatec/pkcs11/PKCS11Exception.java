package it.sellatec.pkcs11;

public class PKCS11Exception extends RuntimeException {
    public static final int OK = 0;
    public static final int CANCEL = 1;
    public static final int HOST_MEMORY = 2;
    public static final int SLOT_ID_INVALID = 3;
    public static final int GENERAL_ERROR = 5;
    public static final int FUNCTION_FAILED = 6;
    public static final int ARGUMENTS_BAD = 7;
    public static final int NO_EVENT = 8;
    public static final int NEED_TO_CREATE_THREADS = 9;
    public static final int CANT_LOCK = 10;
    public static final int ATTRIBUTE_READ_ONLY = 16;
    public static final int ATTRIBUTE_SENSITIVE = 17;
    public static final int ATTRIBUTE_TYPE_INVALID = 18;
    public static final int ATTRIBUTE_VALUE_INVALID = 19;
    public static final int DATA_INVALID = 32;
    public static final int DATA_LEN_RANGE = 33;
    public static final int DEVICE_ERROR = 48;
    public static final int DEVICE_MEMORY = 49;
    public static final int DEVICE_REMOVED = 50;
    public static final int ENCRYPTED_DATA_INVALID = 64;
    public static final int ENCRYPTED_DATA_LEN_RANGE = 65;
    public static final int FUNCTION_CANCELED = 80;
    public static final int FUNCTION_NOT_PARALLEL = 81;
    public static final int FUNCTION_PARALLEL = 82;
    public static final int FUNCTION_NOT_SUPPORTED = 84;
    public static final int KEY_HANDLE_INVALID = 96;
    public static final int KEY_SIZE_RANGE = 98;
    public static final int KEY_TYPE_INCONSISTENT = 99;
    public static final int KEY_NOT_NEEDED = 100;
    public static final int KEY_CHANGED = 101;
    public static final int KEY_NEEDED = 102;
    public static final int KEY_INDIGESTIBLE = 103;
    public static final int KEY_FUNCTION_NOT_PERMITTED = 104;
    public static final int KEY_NOT_WRAPPABLE = 105;
    public static final int KEY_UNEXTRACTABLE = 106;
    public static final int MECHANISM_INVALID = 112;
    public static final int MECHANISM_PARAM_INVALID = 113;
    public static final int OBJECT_HANDLE_INVALID = 130;
    public static final int OPERATION_ACTIVE = 144;
    public static final int OPERATION_NOT_INITIALIZED = 145;
    public static final int PIN_INCORRECT = 160;
    public static final int PIN_INVALID = 161;
    public static final int PIN_LEN_RANGE = 162;
    public static final int PIN_EXPIRED = 163;
    public static final int PIN_LOCKED = 164;
    public static final int SESSION_CLOSED = 176;
    public static final int SESSION_COUNT = 177;
    public static final int SESSION_EXCLUSIVE_EXISTS = 178;
    public static final int SESSION_HANDLE_INVALID = 179;
    public static final int SESSION_PARALLEL_NOT_SUPPORTED = 180;
    public static final int SESSION_READ_ONLY = 181;
    public static final int SESSION_EXISTS = 182;
    public static final int SESSION_READ_ONLY_EXISTS = 183;
    public static final int SESSION_READ_WRITE_SO_EXISTS = 184;
    public static final int SIGNATURE_INVALID = 192;
    public static final int SIGNATURE_LEN_RANGE = 193;
    public static final int TEMPLATE_INCOMPLETE = 208;
    public static final int TEMPLATE_INCONSISTENT = 209;
    public static final int TOKEN_NOT_PRESENT = 224;
    public static final int TOKEN_NOT_RECOGNIZED = 225;
    public static final int TOKEN_WRITE_PROTECTED = 226;
    public static final int UNWRAPPING_KEY_HANDLE_INVALID = 240;
    public static final int UNWRAPPING_KEY_SIZE_RANGE = 241;
    public static final int UNWRAPPING_KEY_TYPE_INCONSISTENT = 242;
    public static final int USER_ALREADY_LOGGED_IN = 256;
    public static final int USER_NOT_LOGGED_IN = 257;
    public static final int USER_PIN_NOT_INITIALIZED = 258;
    public static final int USER_TYPE_INVALID = 259;
    public static final int USER_ANOTHER_ALREADY_LOGGED_IN = 260;
    public static final int USER_TOO_MANY_TYPES = 261;
    public static final int WRAPPED_KEY_INVALID = 272;
    public static final int WRAPPED_KEY_LEN_RANGE = 274;
    public static final int WRAPPING_KEY_HANDLE_INVALID = 275;
    public static final int WRAPPING_KEY_SIZE_RANGE = 276;
    public static final int WRAPPING_KEY_TYPE_INCONSISTENT = 277;
    public static final int RANDOM_SEED_NOT_SUPPORTED = 288;
    public static final int RANDOM_NO_RNG = 289;
    public static final int INSERTION_CALLBACK_SET = 320;
    public static final int INSERTION_CALLBACK_NOT_SUPPORTED = 321;
    public static final int BUFFER_TOO_SMALL = 336;
    public static final int SAVED_STATE_INVALID = 352;
    public static final int INFORMATION_SENSITIVE = 368;
    public static final int STATE_UNSAVEABLE = 384;
    public static final int CRYPTOKI_NOT_INITIALIZED = 400;
    public static final int CRYPTOKI_ALREADY_INITIALIZED = 401;
    public static final int MUTEX_BAD = 416;
    public static final int MUTEX_NOT_LOCKED = 417;
    public static final int VENDOR_DEFINED = Integer.MIN_VALUE;
    static final int[] errorCodes;
    static final String[] errorMessages;
    int code;
    public static int state;
    private static String[] prefixes = {xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};

    public PKCS11Exception(final int code, final boolean error) {
        super(errorMessage(code, error));
        this.code = code;
    }

    public PKCS11Exception(final int code) {
        this(code, false);
    }

    public PKCS11Exception(final String message) {
        super(message);
        this.code = Integer.MIN_VALUE;
    }

    public int getCode() {
        return this.code;
    }

    static String errorMessage(final int code, final boolean error) {
        final int flag = state;
        int start = error ? 1 : 0;
        if (flag == 0) {
            if (error) {
                return PKCS11Exception.prefixes[1] + Integer.toHexString(code) + "";
            }
            if ((code & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                return PKCS11Exception.prefixes[0];
            }
            start = 0;
        }
        for (int i = start; i < PKCS11Exception.errorMessages.length; ++i) {
            if (PKCS11Exception.errorCodes[i] == code) {
                return PKCS11Exception.errorMessages[i];
            }
            if (flag != 0) {
                break;
            }
        }
        return PKCS11Exception.prefixes[2] + Integer.toHexString(code) + "";
    }

    private static char[] toXorChars(final String input) {
        final char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 'B');
        }
        return chars;
    }

    // XORs the characters with a repeating five-character key.
    private static String xorDecode(final char[] input) {
        for (int i = 0, l = input.length; i < l; ++i) {
            char key = 'B';
            switch (i % 5) {
                case 0:
                    key = '3';
                    break;
                case 1:
                    key = '\u0002';
                    break;
                case 2:
                    key = 'O';
                    break;
                case 3:
                    key = ')';
                    break;
                default:
                    key = 'B';
                    break;
            }
            input[i] = (char) (input[i] ^ key);
        }
        return new String(input).intern();
    }
    static {
        errorCodes = new int[]{};
        errorMessages = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
    }
}
