/*
 * An unchecked exception that carries a raw PKCS#11 return code and turns it into readable text
 * when it is built. The int constructors pass the code to errorMessage. That method first tests
 * the sign bit for vendor codes, then scans the parallel codes and messages arrays for a match,
 * and otherwise falls back to an "Unknown error" text with the code in hex. The message-only
 * constructor skips the tables and records VENDOR_DEFINED as the code. The static arrays are only
 * read, so lookups need no set-up and no call order.
 */
package it.sellatec.pkcs11;

/**
 *  PKCS11 Errors referenced from PKCS11 Function calls.
 * <p>
 *  NOTE <code>Exception</code> Messages are supplied by named codes.
 */
public class PKCS11Exception  extends RuntimeException {
  /**
   * These are the numeric codes a PKCS#11 call returns. getCode() yields one of them, or whatever
   * int was passed to the constructor.
   */
  public static final int OK = 0x00000000;
  /**
   * The first ten codes sit at the head of codes in this order. CANCEL (1) is found at index 1 and
   * takes messages[1], "Function should be canceled".
   */
  public static final int CANCEL = 0x00000001;
  public static final int HOST_MEMORY = 0x00000002;
  public static final int SLOT_ID_INVALID = 0x00000003;
  /**
   * From here on a code's value and its array index differ: GENERAL_ERROR is 5 but sits at index
   * 4. The lookup therefore searches by value and never uses the code as an index.
   */
  public static final int GENERAL_ERROR = 0x00000005;
  public static final int FUNCTION_FAILED = 0x00000006;
  public static final int ARGUMENTS_BAD = 0x00000007;
  public static final int NO_EVENT = 0x00000008;
  public static final int NEED_TO_CREATE_THREADS = 0x00000009;
  public static final int CANT_LOCK = 0x0000000A;

  /**
   * Gaps in the numbering, such as 0x04 or 0x61, have no constant, and they format as unknown
   * errors.
   */
  public static final int ATTRIBUTE_READ_ONLY = 0x00000010;
  public static final int ATTRIBUTE_SENSITIVE = 0x00000011;
  public static final int ATTRIBUTE_TYPE_INVALID = 0x00000012;
  public static final int ATTRIBUTE_VALUE_INVALID = 0x00000013;
  /**
   * Codes are grouped by their high hex digit: 0x2x for data, 0x3x for device, 0x4x for encrypted
   * data and so on. Only the values listed here resolve to messages; 0x22, for example, is not
   * listed and gives "Unknown error (0x22)".
   */
  public static final int DATA_INVALID = 0x00000020;
  public static final int DATA_LEN_RANGE = 0x00000021;
  public static final int DEVICE_ERROR = 0x00000030;
  public static final int DEVICE_MEMORY = 0x00000031;
  public static final int DEVICE_REMOVED = 0x00000032;
  public static final int ENCRYPTED_DATA_INVALID = 0x00000040;
  public static final int ENCRYPTED_DATA_LEN_RANGE = 0x00000041;
  public static final int FUNCTION_CANCELED = 0x00000050;
  public static final int FUNCTION_NOT_PARALLEL = 0x00000051;
  public static final int FUNCTION_PARALLEL = 0x00000052;
  public static final int FUNCTION_NOT_SUPPORTED = 0x00000054;
  public static final int KEY_HANDLE_INVALID = 0x00000060;
  public static final int KEY_SIZE_RANGE = 0x00000062;
  public static final int KEY_TYPE_INCONSISTENT = 0x00000063;
  public static final int KEY_NOT_NEEDED = 0x00000064;
  public static final int KEY_CHANGED = 0x00000065;
  public static final int KEY_NEEDED = 0x00000066;
  public static final int KEY_INDIGESTIBLE = 0x00000067;
  public static final int KEY_FUNCTION_NOT_PERMITTED = 0x00000068;
  public static final int KEY_NOT_WRAPPABLE = 0x00000069;
  public static final int KEY_UNEXTRACTABLE = 0x0000006A;
  public static final int MECHANISM_INVALID = 0x00000070;
  public static final int MECHANISM_PARAM_INVALID = 0x00000071;
  /**
   * OBJECT_HANDLE_INVALID is the only listed code in the 0x8x range, so 0x80 and 0x81 format as
   * unknown errors.
   */
  public static final int OBJECT_HANDLE_INVALID = 0x00000082;
  public static final int OPERATION_ACTIVE = 0x00000090;
  public static final int OPERATION_NOT_INITIALIZED = 0x00000091;
  /**
   * Worked lookup: PIN_INCORRECT is 0xA0, or 160. The scan finds it at codes[40], and messages[40]
   * is "Pin is incorrect".
   */
  public static final int PIN_INCORRECT = 0x000000A0;
  public static final int PIN_INVALID = 0x000000A1;
  public static final int PIN_LEN_RANGE = 0x000000A2;
  public static final int PIN_EXPIRED = 0x000000A3;
  public static final int PIN_LOCKED = 0x000000A4;
  public static final int SESSION_CLOSED = 0x000000B0;
  public static final int SESSION_COUNT = 0x000000B1;
  public static final int SESSION_EXCLUSIVE_EXISTS = 0x000000B2;
  public static final int SESSION_HANDLE_INVALID = 0x000000B3;
  public static final int SESSION_PARALLEL_NOT_SUPPORTED = 0x000000B4;
  public static final int SESSION_READ_ONLY = 0x000000B5;
  public static final int SESSION_EXISTS = 0x000000B6;
  public static final int SESSION_READ_ONLY_EXISTS = 0x000000B7;
  public static final int SESSION_READ_WRITE_SO_EXISTS = 0x000000B8;
  public static final int SIGNATURE_INVALID = 0x000000C0;
  public static final int SIGNATURE_LEN_RANGE = 0x000000C1;
  public static final int TEMPLATE_INCOMPLETE = 0x000000D0;
  public static final int TEMPLATE_INCONSISTENT = 0x000000D1;
  public static final int TOKEN_NOT_PRESENT = 0x000000E0;
  public static final int TOKEN_NOT_RECOGNIZED = 0x000000E1;
  public static final int TOKEN_WRITE_PROTECTED = 0x000000E2;
  public static final int UNWRAPPING_KEY_HANDLE_INVALID = 0x000000F0;
  public static final int UNWRAPPING_KEY_SIZE_RANGE = 0x000000F1;
  public static final int UNWRAPPING_KEY_TYPE_INCONSISTENT = 0x000000F2;
  /**
   * Values above 0xFF are still small positive ints. The sign-bit test in errorMessage lets them
   * through to the table scan like any other code.
   */
  public static final int USER_ALREADY_LOGGED_IN = 0x00000100;
  public static final int USER_NOT_LOGGED_IN = 0x00000101;
  public static final int USER_PIN_NOT_INITIALIZED = 0x00000102;
  public static final int USER_TYPE_INVALID = 0x00000103;
  public static final int USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104;
  public static final int USER_TOO_MANY_TYPES = 0x00000105;
  public static final int WRAPPED_KEY_INVALID = 0x00000110;
  public static final int WRAPPED_KEY_LEN_RANGE = 0x00000112;
  public static final int WRAPPING_KEY_HANDLE_INVALID = 0x00000113;
  public static final int WRAPPING_KEY_SIZE_RANGE = 0x00000114;
  public static final int WRAPPING_KEY_TYPE_INCONSISTENT = 0x00000115;
  public static final int RANDOM_SEED_NOT_SUPPORTED = 0x00000120;
  public static final int RANDOM_NO_RNG = 0x00000121;
  public static final int INSERTION_CALLBACK_SET = 0x00000140;
  public static final int INSERTION_CALLBACK_NOT_SUPPORTED = 0x00000141;
  public static final int BUFFER_TOO_SMALL = 0x00000150;
  public static final int SAVED_STATE_INVALID = 0x00000160;
  public static final int INFORMATION_SENSITIVE = 0x00000170;
  public static final int STATE_UNSAVEABLE = 0x00000180;
  public static final int CRYPTOKI_NOT_INITIALIZED = 0x00000190;
  public static final int CRYPTOKI_ALREADY_INITIALIZED = 0x00000191;
  public static final int MUTEX_BAD = 0x000001A0;
  /**
   * MUTEX_NOT_LOCKED is the last code with a message. Its text is the final element of messages,
   * and the entry after it in codes is VENDOR_DEFINED.
   */
  public static final int MUTEX_NOT_LOCKED = 0x000001A1;

  /**
   * This is the int sign bit, so every code with it set is a negative int and is handled as
   * vendor-specific.
   */
  public static final int VENDOR_DEFINED = 0x80000000;
  
  /**
   * This holds the raw code as given. For message-only exceptions it is VENDOR_DEFINED.
   */
  int  code;
  
  /**
   * For example, new PKCS11Exception(0x80000001) gets the message "Vendor defined error", while
   * getCode() still returns 0x80000001, which as an int is -2147483647.
   */
  public PKCS11Exception(int code) {
    // With the flag false, a vendor code gets the plain "Vendor defined error" text, without its
    // hex value.
    this(code, false);
  }
  
  /**
   * The flag only chooses the message text. The code is kept unchanged for getCode().
   */
  public PKCS11Exception(int code, boolean vendorDefinedMessage ) {
    // errorMessage is static, so it can run inside the super call before any field is set. The
    // text is fixed here, and a later change to code would not change what getMessage() returns.
    super( errorMessage(code, vendorDefinedMessage) );
    // Java requires the super call to come first, so the code can only be stored after the message
    // is built.
    this.code = code;
  }

  /**
   * A message-only exception reports VENDOR_DEFINED from getCode(), so callers cannot tell it from
   * a real vendor error by code alone.
   */
  public PKCS11Exception( String message ) {
    // The text is used as given, with no table lookup and no hex code added to it.
    super( message );
    this.code = VENDOR_DEFINED;
  }
  
  /**
   * A vendor code comes back as a negative int. Testing it with the same mask errorMessage uses,
   * (code & VENDOR_DEFINED) == VENDOR_DEFINED, matches any code that has the sign bit set.
   */
  public int getCode() { return code; }

  /**
   * The checks run in a fixed order: vendor code with the flag, vendor code without it, table
   * scan, then unknown. VENDOR_DEFINED itself is caught by the mask test before the loop, and its
   * index lies past messages.length anyway, so it needs no message. The scan is linear, so its
   * cost grows with the number of codes.
   */
  static String errorMessage( int code, boolean vendorDefinedMessage ) {
    // Integer.toHexString prints the unsigned two's-complement form in lower case. With the flag
    // true, code 0x800000A0 gives "Vendor defined error (0x800000a0)".
    if ( vendorDefinedMessage && (code & VENDOR_DEFINED) == VENDOR_DEFINED )
      return( "Vendor defined error (0x" + Integer.toHexString( code ) +")");
    
    // Any code with the high bit set, e.g. 0x80000001, stops here and is never looked up in the
    // tables. Other codes are matched by position: codes[i] takes messages[i].
    if ( (code & VENDOR_DEFINED) == VENDOR_DEFINED )
      return( "Vendor defined error" );
    else
      for ( int i = 0; i < messages.length; i++ )
        if ( codes[i] == code )
          return( messages[i] );
    // This is reached for codes not in the table; for example, 4 gives "Unknown error (0x4)".
    return("Unknown error (0x" + Integer.toHexString(code)+")");
  }
  
  /**
   * codes[i] pairs with messages[i]. The array ends with VENDOR_DEFINED, which has no message, and
   * the lookup stops at messages.length. A new code must go before VENDOR_DEFINED, with its
   * message at the same index, or every later message shifts.
   */
  static final int[] codes = {
      OK, CANCEL, HOST_MEMORY,  SLOT_ID_INVALID, GENERAL_ERROR,
      FUNCTION_FAILED, ARGUMENTS_BAD, NO_EVENT, NEED_TO_CREATE_THREADS, CANT_LOCK,

      ATTRIBUTE_READ_ONLY, ATTRIBUTE_SENSITIVE,  ATTRIBUTE_TYPE_INVALID, 
      ATTRIBUTE_VALUE_INVALID, DATA_INVALID, DATA_LEN_RANGE,
      DEVICE_ERROR, DEVICE_MEMORY, DEVICE_REMOVED,
      ENCRYPTED_DATA_INVALID, ENCRYPTED_DATA_LEN_RANGE, FUNCTION_CANCELED,
      FUNCTION_NOT_PARALLEL, FUNCTION_PARALLEL, FUNCTION_NOT_SUPPORTED,
      KEY_HANDLE_INVALID, KEY_SIZE_RANGE, KEY_TYPE_INCONSISTENT, KEY_NOT_NEEDED,
      KEY_CHANGED, KEY_NEEDED, KEY_INDIGESTIBLE,KEY_FUNCTION_NOT_PERMITTED,
      KEY_NOT_WRAPPABLE, KEY_UNEXTRACTABLE,
      MECHANISM_INVALID, MECHANISM_PARAM_INVALID,
      OBJECT_HANDLE_INVALID,
      OPERATION_ACTIVE, OPERATION_NOT_INITIALIZED,
      PIN_INCORRECT, PIN_INVALID, PIN_LEN_RANGE, PIN_EXPIRED, PIN_LOCKED,
      SESSION_CLOSED, SESSION_COUNT, SESSION_EXCLUSIVE_EXISTS, SESSION_HANDLE_INVALID,
      SESSION_PARALLEL_NOT_SUPPORTED, SESSION_READ_ONLY, SESSION_EXISTS,
      SESSION_READ_ONLY_EXISTS, SESSION_READ_WRITE_SO_EXISTS,
      SIGNATURE_INVALID, SIGNATURE_LEN_RANGE,
      TEMPLATE_INCOMPLETE, TEMPLATE_INCONSISTENT,
      TOKEN_NOT_PRESENT, TOKEN_NOT_RECOGNIZED, TOKEN_WRITE_PROTECTED,
      UNWRAPPING_KEY_HANDLE_INVALID, UNWRAPPING_KEY_SIZE_RANGE, 
      UNWRAPPING_KEY_TYPE_INCONSISTENT,
      USER_ALREADY_LOGGED_IN, USER_NOT_LOGGED_IN, USER_PIN_NOT_INITIALIZED,
      USER_TYPE_INVALID, USER_ANOTHER_ALREADY_LOGGED_IN, USER_TOO_MANY_TYPES,
      WRAPPED_KEY_INVALID, WRAPPED_KEY_LEN_RANGE, WRAPPING_KEY_HANDLE_INVALID,
      WRAPPING_KEY_SIZE_RANGE, WRAPPING_KEY_TYPE_INCONSISTENT,
      RANDOM_SEED_NOT_SUPPORTED,  RANDOM_NO_RNG, INSERTION_CALLBACK_SET,
      INSERTION_CALLBACK_NOT_SUPPORTED, BUFFER_TOO_SMALL, SAVED_STATE_INVALID,
      INFORMATION_SENSITIVE, STATE_UNSAVEABLE,
      CRYPTOKI_NOT_INITIALIZED, CRYPTOKI_ALREADY_INITIALIZED,
      MUTEX_BAD, MUTEX_NOT_LOCKED, VENDOR_DEFINED };

  /**
   * One message per code, in the same order as codes, so this array is one element shorter.
   */
  static final String[] messages = {
      "Function has completed successfully",
      "Function should be canceled",
      "Not enough memory on host",
      "Slot ID is invalid",
      "Unrecoverable error",
      "The requested function could not be performed",
      "Supplied arguments not appropriate",
      "No new events available",
      "Native thread support required",
      "Locking not available",
      "Attribute is read-only",
      "Attribute is sensitive and cannot be revealed",
      "Attribute type is invalid",
      "Attribute value is invalid",
      "Data is invalid",
      "Invalid data length",
      "Device error",
      "Not enough memory on device",
      "Device has been removed",
      "Encrypted data is invalid",
      "Encrypted data length is out of range",
      "Function has been canceled",
      "No function is executing in parallel",
      "Function is executing in parallel",
      "The requested function is not supported",
      "Key handle is invalid",
      "Key size is out of range",
      "Key type is inconsistent with mechanism",
      "Key not needed, extraneous key supplied",
      "Key has been changed",
      "Key needed, no key supplied",
      "The value of the specified key cannot be digested",
      "Function not permitted for this key",
      "Key cannot be wrapped",
      "Key is unextractable",
      "Mechanism invalid",
      "Mechanism parameter is invalid",
      "Object handle is invalid",
      "Another operation is already active",
      "Operation has not been initialized",
      "Pin is incorrect",
      "New PIN cotains invalid characters",
      "New PIN length is out of range",
      "Pin has expired",
      "Pin is locked",
      "Session has been closed",
      "Session limits have been reached",
      "An exclusive session already exists",
      "Session handle is invalid",
      "Parallel execution is not supported",
      "Session is read-only",
      "A session with the token is already open",
      "A read-only session already exists and the SO cannot be logged in",
      "A read/write SO session already exists and the SO cannot be logged in",
      "Signature is invalid",
      "Signature length is out of range",
      "Template is incomplete",
      "Template is inconsistent",
      "Slot does not contain a token",
      "The token was not recognized",
      "Token is write-protected",
      "Unwrapping key handle is invalid",
      "Unwrapping key size is out of range",
      "Unwrapping key is inconsistent with mechanism",
      "A user is already logged in",
      "A user is not logged in",
      "The user's PIN has not been initialized",
      "User type is invalid",
      "Another user is already logged in",
      "Too many users logged in",
      "Wrapped key is invalid",
      "Wrapped key length is out of range",
      "Wrapping key handle is invalid",
      "Wrapping key size is invalid",
      "Wrapping key type is inconsistent with mechanism",
      "Random number generator does not accept seeding",
      "The token does not have a random number generator",
      "Insertion_CALLBACK_SET",
      "The slot does not support token insertion callbacks",
      "Buffer too small",
      "The saved operations state is invalid and cannot be restored",
      "The requested information is sensitive and cannot be revealed",
      "The operations state cannot be saved",
      "Cryptoki is not yet initialized",
      "Cryptoki is already initialized",
      "Mutex object is bad",
      "Mutex is not locked"
  };
}
