/*
 * Wraps a native PKCS#11 return value in an unchecked exception and translates it two ways: into
 * readable text for the exception message, and into a CapiException. describeError builds the
 * message once, at construction, by searching the parallel knownCodes and knownMessages arrays,
 * and it takes a separate path for codes whose sign bit is set. toCapiException switches on the
 * stored code and groups related native codes under one CapiException number. In that switch, the
 * puk flag picks the PUK forms of PIN errors, and the vendor flag decides whether vendor-range
 * codes keep their own number. The String constructor skips the table and stores VENDOR_DEFINED.
 */
package it.sellatec.pkcs11;

import it.sellatec.ellips.capi.core.CapiException;

/** 
 ** PKCS11 exception class, wraps native error 
 **/
public class PKCS11Exception extends RuntimeException {

/** PKCS#11 error codes */
public final static int OK                                                     =  0x00000000;
/**
 * Several of these constants are case labels in toCapiException, so two of them sharing a value
 * would stop that switch from compiling.
 */
public final static int CANCEL                                                 =  0x00000001;
public final static int HOST_MEMORY                                            =  0x00000002;
/**
 * SLOT_ID_INVALID has its own toCapiException case, P11_INVALID_SLOT, while CANCEL, HOST_MEMORY,
 * GENERAL_ERROR and FUNCTION_FAILED have none.
 */
public final static int SLOT_ID_INVALID                                        =  0x00000003;
public final static int GENERAL_ERROR                                          =  0x00000005;
public final static int FUNCTION_FAILED                                        =  0x00000006;
public final static int ARGUMENTS_BAD                                          =  0x00000007;
public final static int NO_EVENT                                               =  0x00000008;
public final static int NEED_TO_CREATE_THREADS                                 =  0x00000009;
/**
 * No constant exists between 0x0A and 0x10, so a value such as 0xB ends in the Unknown error
 * branch of describeError.
 */
public final static int CANT_LOCK                                              =  0x0000000A;

/**
 * Of the four attribute codes, toCapiException maps only ATTRIBUTE_READ_ONLY and
 * ATTRIBUTE_SENSITIVE; the type and value codes reach its default.
 */
public final static int ATTRIBUTE_READ_ONLY                                    =  0x00000010;
public final static int ATTRIBUTE_SENSITIVE                                    =  0x00000011;
public final static int ATTRIBUTE_TYPE_INVALID                                 =  0x00000012;
public final static int ATTRIBUTE_VALUE_INVALID                                =  0x00000013;

/**
 * DATA_INVALID maps to TK_INVALID_USE, while DATA_LEN_RANGE has no case and becomes
 * TK_INTERNAL_ERR.
 */
public final static int DATA_INVALID                                           =  0x00000020;
public final static int DATA_LEN_RANGE                                         =  0x00000021;

/**
 * Each of the three device codes gets its own CapiException number: P11_DEVICE_ERROR,
 * TK_MEMORY_FULL and TK_REMOVED.
 */
public final static int DEVICE_ERROR                                           =  0x00000030;
public final static int DEVICE_MEMORY                                          =  0x00000031;
public final static int DEVICE_REMOVED                                         =  0x00000032;

/**
 * Neither encrypted-data code has a case, so both end in toCapiException's default branch.
 */
public final static int ENCRYPTED_DATA_INVALID                                 =  0x00000040;
public final static int ENCRYPTED_DATA_LEN_RANGE                               =  0x00000041;

/**
 * Of these four, only FUNCTION_NOT_SUPPORTED is mapped, to P11_NOT_SUPPORTED.
 */
public final static int FUNCTION_CANCELED                                      =  0x00000050;
public final static int FUNCTION_NOT_PARALLEL                                  =  0x00000051;
public final static int FUNCTION_PARALLEL                                      =  0x00000052;
public final static int FUNCTION_NOT_SUPPORTED                                 =  0x00000054;

/**
 * Only KEY_SIZE_RANGE, KEY_FUNCTION_NOT_PERMITTED, KEY_NOT_WRAPPABLE and KEY_UNEXTRACTABLE have
 * cases; the other key codes become TK_INTERNAL_ERR.
 */
public final static int KEY_HANDLE_INVALID                                     =  0x00000060;
public final static int KEY_SIZE_RANGE                                         =  0x00000062;
public final static int KEY_TYPE_INCONSISTENT                                  =  0x00000063;
public final static int KEY_NOT_NEEDED                                         =  0x00000064;
public final static int KEY_CHANGED                                            =  0x00000065;
public final static int KEY_NEEDED                                             =  0x00000066;
public final static int KEY_INDIGESTIBLE                                       =  0x00000067;
public final static int KEY_FUNCTION_NOT_PERMITTED                             =  0x00000068;
public final static int KEY_NOT_WRAPPABLE                                      =  0x00000069;
public final static int KEY_UNEXTRACTABLE                                      =  0x0000006A;

/**
 * Both mechanism codes share P11_INVALID_MECHANISM and the message "Unsupported mechanism".
 */
public final static int MECHANISM_INVALID                                      =  0x00000070;
public final static int MECHANISM_PARAM_INVALID                                =  0x00000071;

/**
 * OBJECT_HANDLE_INVALID and the two operation-state codes have no toCapiException case.
 */
public final static int OBJECT_HANDLE_INVALID                                  =  0x00000082;
public final static int OPERATION_ACTIVE                                       =  0x00000090;
public final static int OPERATION_NOT_INITIALIZED                              =  0x00000091;

/**
 * All five PIN codes from 0xA0 to 0xA4 have toCapiException cases, and each one's message and
 * number depend on the puk flag.
 */
public final static int PIN_INCORRECT                                          =  0x000000A0;
public final static int PIN_INVALID                                            =  0x000000A1;
public final static int PIN_LEN_RANGE                                          =  0x000000A2;
public final static int PIN_EXPIRED                                            =  0x000000A3;
public final static int PIN_LOCKED                                             =  0x000000A4;

/**
 * SESSION_CLOSED, SESSION_COUNT, SESSION_HANDLE_INVALID and SESSION_EXISTS are mapped in
 * toCapiException; the exclusive, parallel and read-only session codes are not.
 */
public final static int SESSION_CLOSED                                         =  0x000000B0;
public final static int SESSION_COUNT                                          =  0x000000B1;
public final static int SESSION_EXCLUSIVE_EXISTS                               =  0x000000B2;
public final static int SESSION_HANDLE_INVALID                                 =  0x000000B3;
public final static int SESSION_PARALLEL_NOT_SUPPORTED                         =  0x000000B4;
public final static int SESSION_READ_ONLY                                      =  0x000000B5;
public final static int SESSION_EXISTS                                         =  0x000000B6;
public final static int SESSION_READ_ONLY_EXISTS                               =  0x000000B7;
public final static int SESSION_READ_WRITE_SO_EXISTS                           =  0x000000B8;

/**
 * Signature and template codes have no case in toCapiException and end as TK_INTERNAL_ERR.
 */
public final static int SIGNATURE_INVALID                                      =  0x000000C0;
public final static int SIGNATURE_LEN_RANGE                                    =  0x000000C1;

public final static int TEMPLATE_INCOMPLETE                                    =  0x000000D0;
public final static int TEMPLATE_INCONSISTENT                                  =  0x000000D1;

/**
 * All three token codes are mapped, and write-protected and unrecognized share P11_INVALID_TOKEN.
 */
public final static int TOKEN_NOT_PRESENT                                      =  0x000000E0;
public final static int TOKEN_NOT_RECOGNIZED                                   =  0x000000E1;
public final static int TOKEN_WRITE_PROTECTED                                  =  0x000000E2;

public final static int UNWRAPPING_KEY_HANDLE_INVALID                          =  0x000000F0;
public final static int UNWRAPPING_KEY_SIZE_RANGE                              =  0x000000F1;
public final static int UNWRAPPING_KEY_TYPE_INCONSISTENT                       =  0x000000F2;

/**
 * All six user codes have cases; four of them, together with SESSION_COUNT, collapse to
 * P11_LOGIN_ERROR.
 */
public final static int USER_ALREADY_LOGGED_IN                                 =  0x00000100;
public final static int USER_NOT_LOGGED_IN                                     =  0x00000101;
public final static int USER_PIN_NOT_INITIALIZED                               =  0x00000102;
public final static int USER_TYPE_INVALID                                      =  0x00000103;
public final static int USER_ANOTHER_ALREADY_LOGGED_IN                         =  0x00000104;
public final static int USER_TOO_MANY_TYPES                                    =  0x00000105;

/**
 * Like the unwrapping codes above, the wrapped and wrapping key codes have no toCapiException
 * case.
 */
public final static int WRAPPED_KEY_INVALID                                    =  0x00000110;
public final static int WRAPPED_KEY_LEN_RANGE                                  =  0x00000112;
public final static int WRAPPING_KEY_HANDLE_INVALID                            =  0x00000113;
public final static int WRAPPING_KEY_SIZE_RANGE                                =  0x00000114;
public final static int WRAPPING_KEY_TYPE_INCONSISTENT                         =  0x00000115;

public final static int RANDOM_SEED_NOT_SUPPORTED                              =  0x00000120;
public final static int RANDOM_NO_RNG                                          =  0x00000121;

public final static int INSERTION_CALLBACK_SET                                 =  0x00000140;
public final static int INSERTION_CALLBACK_NOT_SUPPORTED                       =  0x00000141;

/**
 * Of these four, only INFORMATION_SENSITIVE is mapped, and it shares P11_ATTR_SENSITIVE with
 * ATTRIBUTE_SENSITIVE.
 */
public final static int BUFFER_TOO_SMALL                                       =  0x00000150;
public final static int SAVED_STATE_INVALID                                    =  0x00000160;
public final static int INFORMATION_SENSITIVE                                  =  0x00000170;
public final static int STATE_UNSAVEABLE                                       =  0x00000180;

/**
 * Both library-state codes have cases, with the distinct numbers TK_ALREADY_INITED and
 * TK_NOT_INITED.
 */
public final static int CRYPTOKI_NOT_INITIALIZED                               =  0x00000190;
public final static int CRYPTOKI_ALREADY_INITIALIZED                           =  0x00000191;
/**
 * MUTEX_NOT_LOCKED's message is the last entry of knownMessages, so the search loop ends after
 * checking it.
 */
public final static int MUTEX_BAD                                              =  0x000001A0;
public final static int MUTEX_NOT_LOCKED                                       =  0x000001A1;

/**
 * As an int this is Integer.MIN_VALUE, with only the sign bit set, so every code in the vendor
 * range is a negative int.
 */
public final static int VENDOR_DEFINED                                         =  0x80000000;

/**
 * knownCodes and knownMessages are matched by position: message i describes knownCodes[i]. A new
 * code needs its message inserted at the same index in both arrays.
 */
private static int[]    knownCodes = new int[] {
    OK,
    CANCEL,
    HOST_MEMORY,
    SLOT_ID_INVALID,
    GENERAL_ERROR,
    FUNCTION_FAILED,
    ARGUMENTS_BAD,
    NO_EVENT,
    NEED_TO_CREATE_THREADS,
    CANT_LOCK,
    ATTRIBUTE_READ_ONLY,
    ATTRIBUTE_SENSITIVE,
    ATTRIBUTE_TYPE_INVALID,
    ATTRIBUTE_VALUE_INVALID,
    DATA_INVALID,
    DATA_LEN_RANGE,
    DEVICE_ERROR,
    DEVICE_MEMORY,
    DEVICE_REMOVED,
    ENCRYPTED_DATA_INVALID,
    ENCRYPTED_DATA_LEN_RANGE,
    FUNCTION_CANCELED,
    FUNCTION_NOT_PARALLEL,
    FUNCTION_PARALLEL,
    FUNCTION_NOT_SUPPORTED,
    KEY_HANDLE_INVALID,
    KEY_SIZE_RANGE,
    KEY_TYPE_INCONSISTENT,
    KEY_NOT_NEEDED,
    KEY_CHANGED,
    KEY_NEEDED,
    KEY_INDIGESTIBLE,
    KEY_FUNCTION_NOT_PERMITTED,
    KEY_NOT_WRAPPABLE,
    KEY_UNEXTRACTABLE,
    MECHANISM_INVALID,
    MECHANISM_PARAM_INVALID,
    OBJECT_HANDLE_INVALID,
    OPERATION_ACTIVE,
    OPERATION_NOT_INITIALIZED,
    PIN_INCORRECT,
    PIN_INVALID,
    PIN_LEN_RANGE,
    PIN_EXPIRED,
    PIN_LOCKED,
    SESSION_CLOSED,
    SESSION_COUNT,
    SESSION_EXCLUSIVE_EXISTS,
    SESSION_HANDLE_INVALID,
    SESSION_PARALLEL_NOT_SUPPORTED,
    SESSION_READ_ONLY,
    SESSION_EXISTS,
    SESSION_READ_ONLY_EXISTS,
    SESSION_READ_WRITE_SO_EXISTS,
    SIGNATURE_INVALID,
    SIGNATURE_LEN_RANGE,
    TEMPLATE_INCOMPLETE,
    TEMPLATE_INCONSISTENT,
    TOKEN_NOT_PRESENT,
    TOKEN_NOT_RECOGNIZED,
    TOKEN_WRITE_PROTECTED,
    UNWRAPPING_KEY_HANDLE_INVALID,
    UNWRAPPING_KEY_SIZE_RANGE,
    UNWRAPPING_KEY_TYPE_INCONSISTENT,
    USER_ALREADY_LOGGED_IN,
    USER_NOT_LOGGED_IN,
    USER_PIN_NOT_INITIALIZED,
    USER_TYPE_INVALID,
    USER_ANOTHER_ALREADY_LOGGED_IN,
    USER_TOO_MANY_TYPES,
    WRAPPED_KEY_INVALID,
    WRAPPED_KEY_LEN_RANGE,
    WRAPPING_KEY_HANDLE_INVALID,
    WRAPPING_KEY_SIZE_RANGE,
    WRAPPING_KEY_TYPE_INCONSISTENT,
    RANDOM_SEED_NOT_SUPPORTED,
    RANDOM_NO_RNG,
    INSERTION_CALLBACK_SET,
    INSERTION_CALLBACK_NOT_SUPPORTED,
    BUFFER_TOO_SMALL,
    SAVED_STATE_INVALID,
    INFORMATION_SENSITIVE,
    STATE_UNSAVEABLE,
    CRYPTOKI_NOT_INITIALIZED,
    CRYPTOKI_ALREADY_INITIALIZED,
    MUTEX_BAD,
    MUTEX_NOT_LOCKED,
    VENDOR_DEFINED
};

/**
 * This array holds one entry fewer than knownCodes. VENDOR_DEFINED, the last code, has no message
 * here, so the table search never reaches it.
 */
private static String[] knownMessages = new String[] {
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

/**
 * The native return value as received. For exceptions built from a string it is VENDOR_DEFINED.
 */
private int code;

/**
 ** Creates the exception for a native error code.
 **/
public PKCS11Exception(int code, boolean tried_reset) {
    // The message is fixed at construction from the code. tried_reset only changes how
    // describeError words vendor codes.
    super(describeError(code, tried_reset));
    // The code is stored unchanged, so toCapiException can switch on the exact native value even
    // when the message is generic.
    this.code = code;
}

/**
 * Example: new PKCS11Exception(0xA0) has the message "Pin is incorrect" and getCode() 0xA0.
 */
public PKCS11Exception(int code) {
	// tried_reset defaults to false, so vendor-range codes produce the message without their hex
	// value.
	this(code, false);
}

/**
 * toCapiException(puk, true) also yields TK_INTERNAL_ERR here, because VENDOR_DEFINED itself has
 * no case and falls to default.
 */
public PKCS11Exception(String str) {
	// The caller's text becomes the message. Because the code is VENDOR_DEFINED, toCapiException
	// maps this exception to the general token error.
	super(str);
	this.code = VENDOR_DEFINED;
}

/**
 ** Get error code for the exception.
 **/
public int getCode() {
    return(this.code);
}

/**
 ** Get a description for the error code.
 **/
private static String describeError(int code, boolean vendor) {
    // The mask test is true exactly when code is negative. Example with vendor true: 0x80000200 is
    // printed unsigned by Integer.toHexString, giving "Vendor defined error (0x80000200)".
    if (vendor && (code & VENDOR_DEFINED) == VENDOR_DEFINED) {
        return("Vendor defined error (0x" + Integer.toHexString(code) + ")");
    } else {
        // Any code with the sign bit set is reported without its hex value. This check precedes
        // the table search.
        if ((code & VENDOR_DEFINED) == VENDOR_DEFINED)
            return("Vendor defined error");
        // The linear search is bounded by knownMessages.length, which keeps the index within both
        // arrays.
        for (int i = 0; i < knownMessages.length; i++)
            if (knownCodes[i] == code)
                return(knownMessages[i]);
        // Codes missing from the table, such as 0x4 or 0x61, get their value in lower-case hex.
        // For example, 4 yields "Unknown error (0x4)".
        return("Unknown error (0x" + Integer.toHexString(code) + ")");
    }
}

/**
 * Example: a PIN_LOCKED exception returns a CapiException with the message "Locked PIN" and the
 * number PIN_BLOCK.
 */
public CapiException toCapiException() {
	// Treats the failure as a PIN failure and maps vendor codes to the general token error.
	return toCapiException(false, false);
}

/**
 * With puk true, the four PIN cases report the PUK message and number; vendor stays false, so
 * vendor codes still become TK_INTERNAL_ERR.
 */
public CapiException toCapiException(boolean puk) {
	return toCapiException(puk, false);
}

/**
 * The result carries a fixed short message chosen by the case instead of this exception's message,
 * and this exception is not passed to the CapiException constructor.
 */
public CapiException toCapiException(boolean puk, boolean vendor) {
	CapiException ce = null;
	String message = null;
    int ctCode = getCode();
    // Every path assigns ce, so the result is never null. Codes not listed fall to default with
    // TK_INTERNAL_ERR.
    switch (ctCode) {
	case PIN_INCORRECT:
		// puk only switches the PIN cases to their PUK message and number; every other case
		// ignores it.
		message = puk?"Wrong PUK":"Wrong PIN";
		ce = new CapiException(message, (puk?CapiException.PUK_WRONG:CapiException.PIN_WRONG));
		break;
	// Invalid characters and an out-of-range length produce the same invalid PIN or PUK result.
	case PIN_INVALID:
	case PIN_LEN_RANGE:
		message = puk?"Invalid PUK":"Invalid PIN";
		ce = new CapiException(message, (puk?CapiException.PUK_INVALID:CapiException.PIN_INVALID));
    	break;
	// Example: PIN_LOCKED with puk true gives "Locked PUK" and PUK_BLOCK.
	case PIN_LOCKED:
		message = puk?"Locked PUK":"Locked PIN";
		ce = new CapiException(message, (puk?CapiException.PUK_BLOCK:CapiException.PIN_BLOCK));
    	break;
	case PIN_EXPIRED:
		message = puk?"Expired PUK":"Expired PIN";
		ce = new CapiException(message, (puk?CapiException.PUK_EXPIRED:CapiException.PIN_EXPIRED));
		break;
	// An existing session is reported the same way as an already initialized library.
	case CRYPTOKI_ALREADY_INITIALIZED:
	case SESSION_EXISTS:
		message = "Library already init";
		ce = new CapiException(message, CapiException.TK_ALREADY_INITED);
    	break;
	case CRYPTOKI_NOT_INITIALIZED:
		message = "Library not initialized";
		ce = new CapiException(message, CapiException.TK_NOT_INITED);
    	break;
	// A closed or invalid session is reported as not logged in, the same as USER_NOT_LOGGED_IN.
	case SESSION_CLOSED:
	case SESSION_HANDLE_INVALID:
	case USER_NOT_LOGGED_IN:
    	message = "User not logged in";
    	ce = new CapiException(message, CapiException.TK_NOT_LOGGED);
    	break;
	// A bad slot, P11_INVALID_SLOT, and an empty slot, TK_NOT_INSERTED, get different numbers.
	case SLOT_ID_INVALID:
		message = "Invalid slot";
		ce = new CapiException(message, CapiException.P11_INVALID_SLOT);
    	break;
	case TOKEN_NOT_PRESENT:
		message = "Token not inserted";
		ce = new CapiException(message, CapiException.TK_NOT_INSERTED);
    	break;
	case TOKEN_WRITE_PROTECTED:
	case TOKEN_NOT_RECOGNIZED:
		message = "Token is not valid";
		ce = new CapiException(message, CapiException.P11_INVALID_TOKEN);
    	break;
	// TK_NOT_INITIALIZED here is a different constant from TK_NOT_INITED, which
	// CRYPTOKI_NOT_INITIALIZED uses.
	case USER_PIN_NOT_INITIALIZED:
		message = "Token is not initialized";
		ce = new CapiException(message, CapiException.TK_NOT_INITIALIZED);
    	break;
    case SESSION_COUNT:
    case USER_ALREADY_LOGGED_IN:
	case USER_ANOTHER_ALREADY_LOGGED_IN:
	case USER_TOO_MANY_TYPES:
	case USER_TYPE_INVALID:
		// no login
		message = "cannot login";
		ce = new CapiException(message, CapiException.P11_LOGIN_ERROR);
    	break;
	// A key that cannot be wrapped and one that is unextractable both give P11_KEY_UNEXTRACTABLE.
	case KEY_NOT_WRAPPABLE:
    case KEY_UNEXTRACTABLE:
		message = "Cannot extract key";
		ce = new CapiException(message, CapiException.P11_KEY_UNEXTRACTABLE);
    	break;
	case DEVICE_MEMORY:
		message = "No space on device";
		ce = new CapiException(message, CapiException.TK_MEMORY_FULL);
    	break;
	case KEY_SIZE_RANGE:
		message = "Unsupported key size";
		ce = new CapiException(message, CapiException.TK_UNSUPPORTED_KEY_LEN);
    	break;
	case MECHANISM_INVALID:
	case MECHANISM_PARAM_INVALID:
		message = "Unsupported mechanism";
		ce = new CapiException(message, CapiException.P11_INVALID_MECHANISM);
    	break;
	// The message names the label for any read-only attribute, since only the code is available
	// here.
	case ATTRIBUTE_READ_ONLY:
		message = "Cannot modify label";
		ce = new CapiException(message, CapiException.P11_ATTR_READ_ONLY);
    	break;
	case FUNCTION_NOT_SUPPORTED:
		message = "Function not supported";
		ce = new CapiException(message, CapiException.P11_NOT_SUPPORTED);
    	break;
	case DEVICE_ERROR:
		message = "Problem on device";
		ce = new CapiException(message, CapiException.P11_DEVICE_ERROR);
    	break;
	case DEVICE_REMOVED:
		message = "Token removed";
		ce = new CapiException(message, CapiException.TK_REMOVED);
    	break;
	case INFORMATION_SENSITIVE:
	case ATTRIBUTE_SENSITIVE:
		message = "Cannot read private data";
		ce = new CapiException(message, CapiException.P11_ATTR_SENSITIVE);
    	break;
	case DATA_INVALID:
		message = "Data is Invalid";
		ce = new CapiException(message, CapiException.TK_INVALID_USE);
    	break;
	// This shares TK_INVALID_USE with DATA_INVALID, so only the message tells the two apart.
	case KEY_FUNCTION_NOT_PERMITTED:
		message = "Function not permitted for this type of key";
		ce = new CapiException(message, CapiException.TK_INVALID_USE);
    	break;
	// vendor codes: reported as such only when vendor is set, else general error
	case VENDOR_DEFINED+0x200:
		// The break sits inside the if. With vendor unset, control falls through every later
		// vendor case, each if also false, into default. A new vendor case must keep this shape
		// and stay above default.
		if (vendor) {
    		// Example with vendor true: code 0x80000200 stops here with AS_VENDOR_NET_ERR and
    		// number 0x80000200; with vendor false the same code ends in default as
    		// TK_INTERNAL_ERR.
    		message = "AS_VENDOR_NET_ERR";
    		// Vendor cases pass the native code through as the CapiException number instead of a
    		// fixed one.
    		ce = new CapiException(message, ctCode);
    		// Without this break, a true vendor flag would also run the next case and overwrite
    		// message and ce.
    		break;
    	}
	case VENDOR_DEFINED+0x201:
		if (vendor) {
    		message = "AS_VENDOR_NET_UNK";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x202:
		if (vendor) {
    		message = "AS_VENDOR_NET_CONN";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x203:
		if (vendor) {
    		message = "AS_VENDOR_NET_RCV";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x204:
		if (vendor) {
    		message = "AS_VENDOR_NET_SND";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x205:
		if (vendor) {
    		message = "AS_VENDOR_NET_NOSOCK";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x206:
		if (vendor) {
    		message = "AS_VENDOR_NET_ARGS";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x207:
		if (vendor) {
    		message = "AS_VENDOR_NET_LIB";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x208:
		if (vendor) {
    		message = "AS_VENDOR_NET_MEM";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x209:
		if (vendor) {
    		message = "AS_VENDOR_NET_MSGS";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x20A:
		if (vendor) {
    		message = "AS_VENDOR_NET_TIMEOUT";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x20B:
		if (vendor) {
    		message = "AS_VENDOR_NET_WND";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x20C:
		if (vendor) {
    		message = "AS_VENDOR_NET_AGAIN";
    		ce = new CapiException(message, ctCode);
    		break;
		}
	case VENDOR_DEFINED+0x20D:
		if (vendor) {
    		message = "AS_VENDOR_NET_QUIT";
    		ce = new CapiException(message, ctCode);
    		break;
		}
	case VENDOR_DEFINED+0x20E:
		if (vendor) {
    		message = "AS_VENDOR_NO_SERVER";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x20F:
		if (vendor) {
			message = "AS_VENDOR_NO_CARD_FOUND";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	case VENDOR_DEFINED+0x210:
		if (vendor) {
			message = "AS_VENDOR_REMOTE_CALL_ERROR";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	// Offsets 0x211 and 0x212 have no case, so they always reach default.
	case VENDOR_DEFINED+0x213:
		if (vendor) {
			message = "AS_VENDOR_INVALID_MAC";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	// This is the last vendor case, so with vendor false, control leaving it lands straight on
	// default.
	case VENDOR_DEFINED+0x214:
		if (vendor) {
			message = "AS_VENDOR_NO_MAC_KEY";
    		ce = new CapiException(message, ctCode);
    		break;
    	}
	// Every vendor case also reaches this default when vendor is false.
	default:
		// Codes with no case at all come straight here, for example OK, CANCEL, HOST_MEMORY or
		// SIGNATURE_INVALID, as does the VENDOR_DEFINED code set by the String constructor.
		message = "General error on Token";
		ce = new CapiException(message, CapiException.TK_INTERNAL_ERR);
	}
	return ce;
}

}
