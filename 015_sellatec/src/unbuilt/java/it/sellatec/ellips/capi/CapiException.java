/*
 * Carries an integer error code and an optional detail reason for the CAPI layer, together with
 * the full catalogue of those codes grouped by area. Static factories turn lower-level failures
 * into these codes: IniFileException codes map to token or file-store codes. PKCS#11 return values
 * map to PIN, PUK, token, attribute and mechanism codes. Vendor-defined PKCS#11 values keep their
 * own code only for smart cards. Message texts sit in a table that the static initializer fills
 * through decode. Tracing in the constructor and in the factories is gated by the static
 * traceEnabled flag, which the initializer sets to false.
 */
package it.sellatec.ellips.capi;

import it.sellatec.ellips.capi.util.IniFileException;
import it.sellatec.pkcs11.PKCS11Exception;

/**
 * General CAPI exception.
 */
public class CapiException extends Exception {

	/**
	 * Error code.
	 */
	private int errorCode = 0;
	/**
	 * Some error codes enclose more info in this detail code.
	 */
	private int detailReason = -1;


	/**
	 * The creator.
	 */
	public CapiException(String string, int code) {
		// Passes -1 as the reason, the same value the field starts with, so getDetailReason gives
		// -1 whenever no reason was supplied.
		this(string, code, -1);
	}

	/**
	 * The message may be null; fromIniException always passes null, so getMessage on those
	 * instances returns null.
	 */
	public CapiException(String string, int code, int reason) {
		super(string);
		errorCode = code;
		detailReason = reason;
		// The trace text is built from the code, messages[48], the message and the reason, in that
		// order. For example, code 2001 with reason -1 puts "2001" at the start and "-1" at the
		// end.
		if(traceEnabled)
			trace(""+code+messages[48]+string+""+reason+"");
	}

	/**
	 * Returns the error code.
	 */
	public int getErrorCode() {
		return(errorCode);
	}

	/**
	 * Returns -1 unless a reason was given at construction or set later through setDetailReason.
	 */
	public int getDetailReason() {
		return(detailReason);
	}

	/**
	 * Only the detail reason can be changed after construction; the error code stays as given.
	 */
	public void setDetailReason(int value) {
		detailReason = value;
	}

	/**
	 * Constants for error codes to return.
	 */
	// parameters errors
    public static final int NULL_ARGS = 1001;
    public static final int WRONG_ARGS = 1002;
    public static final int INTERNAL_ERR = 1003;
    public static final int NOT_SUPPORTED = 1004;
	public static final int USER_CANCELED = 1005;

	// PIN errors
	public static final int PIN_WRONG_OR_ALTERED = 2000;
	/**
	 * The PIN codes and their PUK counterparts below are chosen by fromPkcs11Exception according
	 * to its inOuterClass flag.
	 */
	public static final int PIN_WRONG = 2001;
	public static final int PIN_BLOCK = 2003;
	public static final int PUK_WRONG = 2005;
	public static final int PIN_INVALID = 2006;
	public static final int PIN_EXPIRED = 2007;
	public static final int PUK_BLOCK = 2008;
	public static final int PUK_INVALID = 2009;
	public static final int PUK_EXPIRED = 2010;
	public static final int PIN_NOT_BLOCKED = 2011;

	// key errors
	public static final int KEY_FORMAT = 3000;
	public static final int SIGN_ERROR = 3003;
	public static final int INVALID_SIGNATURE = 3010;
	public static final int INVALID_ALGORITHM = 3011;
	public static final int CIPH_ERROR = 3103;

	// file errors
	public static final int FILE_READ_ERROR = 4000;
	public static final int FILE_WRITE_ERROR = 4001;
	public static final int FILE_NOT_FOUND = 4002;

	public static final int B64_DECODE = 5001;

	// parsing errors
	public static final int DATE_FORMAT = 6000;
	public static final int NUMBER_FORMAT = 6001;
	public static final int DATE_TIMEZONE = 6002;

	// token errors
	public static final int TK_NOT_FOUND = 10000;
	public static final int TK_ALREADY_INITED = 10002;
	public static final int TK_NOT_INITED = 10003;
	/**
	 * Distinct from TK_NOT_INITED: fromPkcs11Exception gives 10010 for PKCS#11 value 258 and 10003
	 * for value 400.
	 */
	public static final int TK_NOT_INITIALIZED = 10010;
	public static final int TK_NOT_INSERTED = 10011;
	public static final int TK_REMOVED = 10012;
	public static final int TK_NOT_LOGGED = 10013;
	public static final int TK_SLOT_UNVAILABLE = 10014;

	public static final int TK_ALIAS_NOT_DATA = 10020;
	public static final int TK_ALIAS_NOT_KEY = 10021;
	public static final int TK_ALIAS_NOT_CERT = 10022;
	public static final int TK_ALIAS_NOT_EXIST = 10023;
	public static final int TK_ALIAS_ALREADY_EXIST = 10024;
	public static final int TK_ALIAS_NOT_KEY_CERT = 10025;

	public static final int TK_MEMORY_FULL = 10030;
	public static final int TK_UNSUPPORTED_KEY_LEN = 10031;
	public static final int TK_KEY_GEN_ERR = 10032;
	public static final int TK_CERT_NOT_MATCHING = 10033;
	public static final int TK_UNSUPPORTED_MODE = 10034;
	public static final int TK_PKCS12_FORMAT = 10035;
	public static final int TK_PKCS12_WRONG_PIN = 10036;
	public static final int TK_WRONG_KEY_USAGE = 10037;
	public static final int TK_INVALID_USE = 10038;

	/**
	 * The fallback code for any PKCS#11 value that no case matches, and for vendor values when the
	 * device is not a smart card.
	 */
	public static final int TK_INTERNAL_ERR = 10040;

	// fs token errors
	public static final int FS_PATH_NOT_EXIST = 12000;
	/**
	 * fromIniException produces FS_FILE_FORMAT, FS_NOT_SAME_TKID and FS_NOT_SAME_HMAC.
	 */
	public static final int FS_PATH_NOT_A_DIR = 12001;
	public static final int FS_FILE_FORMAT = 12003;
	public static final int FS_FILE_SAVE = 12004;
	public static final int FS_NOT_SAME_TKID = 12005;
	public static final int FS_NOT_SAME_HMAC = 12006;

	// p11 token errors
	public static final int P11_LIBRARY = 11000;
	public static final int P11_DEVICE_ERROR = 11001;
	public static final int P11_NOT_SUPPORTED = 11002;
	public static final int P11_INVALID_SLOT = 11003;
	public static final int P11_INVALID_TOKEN = 11004;
	public static final int P11_ATTR_READ_ONLY = 11010;
	public static final int P11_ATTR_SENSITIVE = 11011;
	public static final int P11_KEY_UNEXTRACTABLE = 11012;
	public static final int P11_INVALID_MECHANISM = 11013;
	public static final int P11_LOGIN_ERROR = 11014;

	// cert errors
	public static final int CERT_EXPIRED = 30000;
	public static final int CERT_NOT_YET_VALID = 30001;
	public static final int CERT_FORMAT = 30002;
	public static final int CERT_VERIFY = 30003;
	public static final int CERT_VERIFY_ISS = 30004;
	public static final int CERT_INTERNAL_ERR = 30005;
	public static final int CERT_SUBJ_KEYID_INVALID = 30006;
	public static final int CERT_ALTERED = 30007;

	// CRL errors
	public static final int CRL_FORMAT = 31000;
	public static final int CRL_VERIFY = 31001;
	public static final int CRL_VERIFY_ISS = 31002;
	public static final int CRL_INTERNAL_ERR = 31003;
	public static final int CRL_NOT_REVOKED = 31004;
	public static final int CRL_RETRIEVE_ERR = 31005;
	public static final int CRL_EXPIRED = 31006;
	public static final int CRL_NOT_YET_VALID = 31007;

	// OCSP errors
	public static final int OCSP_FAILED = 31008;
	
	public static final int CRL_WITHOUT_EXPIRED_CERTS = 31009;
	public static final int CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD = 31012;

	public static final int OCSP_WITHOUT_ARCHIVE_CUTOFF = 31010;
	public static final int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 31011;

	// envelope errors
	public static final int ENV_NO_DATA = 50000;
	public static final int ENV_NOT_SIGNED = 50001;
	public static final int ENV_ALREADY_SIGNED = 50002;
	public static final int ENV_PDF_ALREADY_CLOSED = 50003;
	public static final int ENV_PDF_ERR = 50004;
	public static final int ENV_INVALID_SIGNER = 50010;
	public static final int ENV_WRONG_TYPE = 50021;
	public static final int ENV_ENCODING_ERR = 50022;
	public static final int ENV_FORMAT = 50023;
	public static final int ENV_IO_OR_ENCODING_ERR = 50025;
	public static final int ENV_NOT_ALLOWED = 50026;
	public static final int ENV_FATAL = 50040;
	public static final int ENV_ALG_SHA1_FORBIDDEN = 50041;

	public static final int ENV_INTERNAL_ERR = 50050;
	public static final int ENV_RESOURCE_RETRIEVE_ERR = 50051;
	public static final int ENV_INTERRUPTED = 50052;
	public static final int ENV_CANNOT_GET_TIMESTAMP = 50053;

	// cipher envelope errors
	public static final int ENV_NOT_CIPHERED = 51001;
	public static final int ENV_ALREADY_CIPHERED = 51002;
	public static final int ENV_INVALID_CIPHER = 51010;

	// cdb errors
	public static final int CDB_INTERNAL_ERR = 80000;
	public static final int CDB_PWD_WRONG_OR_ALTERED = 80001;
	public static final int CDB_PWD_WRONG = 80002;
	public static final int CDB_FILE_FORMAT = 80003;
	public static final int CDB_FILE_NOT_FOUND = 80004;
	public static final int CDB_READ_ERROR = 80005;
	public static final int CDB_WRITE_ERROR = 80006;
	public static final int CDB_FILE_ALTERED = 80007;
	public static final int CDB_INVALID_TYPE = 80008;
	public static final int CDB_INVALID_TRUST = 80009;
	public static final int CDB_CANNOT_ADD = 80010;
	public static final int CDB_ALREADY_IN = 80011;
	public static final int CDB_UNKNOWN_TYPE = 80012;
	
	// validation errors
	public static final int CDB_NO_CHAIN = 80020;
	public static final int CDB_BROKEN_OR_UNTRUSTED_CHAIN = 80021;
	
	// validation verify statuses
	public static final int CDB_VERIFYSTATUS_VERIFIED = 82100;
	public static final int CDB_VERIFYSTATUS_TRUSTED = 82101;
	public static final int CDB_VERIFYSTATUS_UNTRUSTED = 82111;
	public static final int CDB_VERIFYSTATUS_NOT_EVAL_OR_INHERIT = 82112;
	public static final int CDB_VERIFYSTATUS_UNSUPPORTED_CRIT_EXT = 82113;
	public static final int CDB_VERIFYSTATUS_NO_ISSUER_FOUND = 82114;

	// LDAP errors
	public static final int LDAP_NO_USER = 90000;
	public static final int LDAP_WRONG_PWD = 90001;
	public static final int LDAP_UNAVAILABLE = 90002;
	public static final int LDAP_UNKNOWN = 90003;
	public static final int LDAP_WRONG_TYPE = 90004;
	public static final int LDAP_CONNECTION = 90005;
	public static final int LDAP_NO_SUCH_FIELD = 90006;
	public static final int LDAP_MALFORMED_URL = 90010;
	public static final int LDAP_INTERRUPTED = 90020;

	// HTTP errors
	public static final int HTTP_NO_LOCALHOSTNAME = 91000;
	public static final int HTTP_FAILED_RECOVER = 91001;
	public static final int HTTP_FAILED_CONNECT = 91002;
	public static final int HTTP_FAILED_IO = 91003;
	public static final int HTTP_404 = 91004;
	public static final int HTTP_403 = 91005;
	public static final int HTTP_407 = 91006;
	public static final int HTTP_ERROR = 91007;
	public static final int HTTP_PROXY_ERROR = 91008;

	// HTTPS errors
	public static final int HTTPS_SSLHANDSHAKE_ERROR = 92000;
	public static final int HTTPS_SERVER_NOT_AUTHENTICATED = 92001;
	public static final int HTTPS_SSL_PROTOCOL_ERROR = 92002;
	public static final int HTTPS_SSL_KEY_ERROR = 92003;

	// DTS errors
	public static final int DTS_ERROR = 93000;
	public static final int DTS_NO_SRV = 93001;
	public static final int DTS_NO_ALG = 93002;

	/**
	 * Some internal vendor codes.
	 */
	static final int vendorCode0 = 0x80000200;
	static final int vendorCode1 = 0x80000201;
	static final int vendorCode2 = 0x80000202;
	static final int vendorCode3 = 0x80000203;
	static final int vendorCode4 = 0x80000204;
	static final int vendorCode5 = 0x80000205;
	static final int vendorCode6 = 0x80000206;
	static final int vendorCode7 = 0x80000207;
	static final int vendorCode8 = 0x80000208;
	static final int vendorCode9 = 0x80000209;
	static final int vendorCode10 = 0x8000020a;
	static final int vendorCode11 = 0x8000020b;
	static final int vendorCode12 = 0x8000020c;
	static final int vendorCode13 = 0x8000020d;
	static final int vendorCode14 = 0x8000020e;
	static final int vendorCode15 = 0x8000020f;
	static final int vendorCode16 = 0x80000210;
	static final int vendorCode19 = 0x80000213;
	static final int vendorCode20 = 0x80000214;

	public static int lastErrorCode;

	/**
	 * Package-private, so other classes in the package can switch tracing on. It gates tracing in
	 * the constructor and in both factory families.
	 */
	static boolean traceEnabled;

	/**
	 * Messages table.
	 */
	private static String[] messages;
	static {
		int i = 0;
		// The table has 51 slots, indexes 0 to 50, and each line fills the next slot in order. The
		// indexes have fixed roles: 48 and 49 are constructor trace prefixes, 50 and 12 are
		// factory trace prefixes, 9 separates the code from the text in both factory traces, and
		// the rest are the messages fromPkcs11Exception chooses. Inserting or removing a line
		// would shift every later index.
		String[] menc = new String[51];
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		menc[i++] = decode("");
		// The field is assigned only after all 51 entries are decoded.
		messages = menc;
		traceEnabled = false;
	}

	/**
	 * Decodes a message by xoring its chars with a rotating 5-value key.
	 */
	private static String decode(String encoded) {
		// Each char is XORed with a key chosen by its position mod 5 (21, 29, 117, 15, 118); for
		// example, position 7 uses 117. Applying the same pass twice gives back the input. intern
		// returns the canonical String instance.
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int key;
			switch(i % 5) {
				case 0:
					key = 21;
					break;
				case 1:
					key = 29;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 15;
					break;
				default:
					key = 118;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return(new String(chars).intern());
	}

	/**
	 * Maps the file-store error code: 0 gives TK_REMOVED (10012), 1 gives FS_NOT_SAME_TKID, 2
	 * gives FS_NOT_SAME_HMAC, and any other value, such as 7, gives FS_FILE_FORMAT (12003). The
	 * result carries no message and has detail reason -1.
	 */
	static CapiException fromIniException(IniFileException ex) {
		if(traceEnabled)
			Trace.print(messages[50]+ex.getErrorCode()+messages[9]+ex.getMessage());
		int errorCode = -1;
		int errCode = ex.getErrorCode();
		switch(errCode) {
			case 0:
				errorCode = TK_REMOVED;
			break;
			case 1:
				errorCode = FS_NOT_SAME_TKID;
			break;
			case 2:
				errorCode = FS_NOT_SAME_HMAC;
			break;
			default:
				errorCode = FS_FILE_FORMAT;
		}
		return(new CapiException(null, errorCode));
	}

	/**
	 * Both flags default to false, so PIN errors keep their PIN codes and vendor values collapse
	 * to TK_INTERNAL_ERR.
	 */
	static CapiException fromPkcs11Exception(PKCS11Exception ex) {
		return(fromPkcs11Exception(ex, false, false));
	}
	/**
	 * Keeps isSmartCard false, so only the PIN-versus-PUK choice is controlled by the caller.
	 */
	static CapiException fromPkcs11Exception(PKCS11Exception ex, boolean inOuterClass) {
		return(fromPkcs11Exception(ex, inOuterClass, false));
	}
	/**
	 * The first switch matches standard PKCS#11 return values, and the second, inside its default
	 * branch, handles vendor-defined values. Every path sets both message and errorCode before the
	 * single return.
	 */
	static CapiException fromPkcs11Exception(PKCS11Exception ex, boolean inOuterClass, boolean isSmartCard) {
		if(traceEnabled)
			Trace.print(messages[12]+ex.getCode()+messages[9]+ex.getMessage());
		int errorCode = -1;
		String message = null;
		// PKCS#11 return values (CKR_*)
		switch(ex.getCode()) {
			// The labels are decimal forms of CKR values; for example, 160 is 0xA0
			// (CKR_PIN_INCORRECT) and 164 is 0xA4 (CKR_PIN_LOCKED). Grouped labels let several CKR
			// values share one CAPI code.
			case 3:
				message = messages[0];
				errorCode = CapiException.P11_INVALID_SLOT;
				break;
			case 16:
				message = messages[17];
				errorCode = CapiException.P11_ATTR_READ_ONLY;
				break;
			case 17:
			case 368:
				message = messages[8];
				errorCode = CapiException.P11_ATTR_SENSITIVE;
				break;
			case 48:
				message = messages[3];
				errorCode = CapiException.P11_DEVICE_ERROR;
				break;
			case 49:
				message = messages[34];
				errorCode = CapiException.TK_MEMORY_FULL;
				break;
			case 50:
				message = messages[39];
				errorCode = CapiException.TK_REMOVED;
				break;
			case 84:
				message = messages[32];
				errorCode = CapiException.P11_NOT_SUPPORTED;
				break;
			case 98:
				message = messages[33];
				errorCode = CapiException.TK_UNSUPPORTED_KEY_LEN;
				break;
			case 104:
				message = messages[20];
				errorCode = CapiException.TK_INVALID_USE;
				break;
			case 105:
			case 106:
				message = messages[1];
				errorCode = CapiException.P11_KEY_UNEXTRACTABLE;
				break;
			case 112:
			case 113:
				message = messages[10];
				errorCode = CapiException.P11_INVALID_MECHANISM;
				break;
			case 160:
				// With inOuterClass set, the PUK code and message replace the PIN ones; for
				// example, 160 gives PUK_WRONG (2005) instead of PIN_WRONG (2001).
				message = inOuterClass ? messages[35] : messages[2];
				errorCode = inOuterClass ? PUK_WRONG : PIN_WRONG;
				break;
			case 161:
			case 162:
				message = inOuterClass ? messages[21] : messages[25];
				errorCode = inOuterClass ? PUK_INVALID : PIN_INVALID;
				break;
			case 164:
				message = inOuterClass ? messages[4] : messages[40];
				errorCode = inOuterClass ? PUK_BLOCK : PIN_BLOCK;
				break;
			case 163:
				message = inOuterClass ? messages[26] : messages[30];
				errorCode = inOuterClass ? PUK_EXPIRED : PIN_EXPIRED;
				break;
			case 176:
			case 179:
			case 257:
				message = messages[31];
				errorCode = CapiException.TK_NOT_LOGGED;
				break;
			case 177:
			case 256:
			case 259:
			case 260:
			case 261:
				message = messages[46];
				errorCode = CapiException.P11_LOGIN_ERROR;
				break;
			case 258:
				message = messages[38];
				errorCode = CapiException.TK_NOT_INITIALIZED;
				break;
			case 224:
				message = messages[5];
				errorCode = CapiException.TK_NOT_INSERTED;
				break;
			case 225:
			case 226:
				message = messages[7];
				errorCode = CapiException.P11_INVALID_TOKEN;
				break;
			case 182:
			case 401:
				message = messages[29];
				errorCode = CapiException.TK_ALREADY_INITED;
				break;
			case 400:
				message = messages[42];
				errorCode = CapiException.TK_NOT_INITED;
				break;
			// Any value not listed above goes to a second switch on the same value, which tests
			// the vendor constants.
			default:
				// vendor codes keep their own code only for smart cards
				switch(ex.getCode()) {
					// Each vendor case breaks only inside its isSmartCard block. When the flag is
					// false, control falls through every later case to default. For example,
					// vendorCode3 with isSmartCard false runs through cases 4 to 20 and ends as
					// TK_INTERNAL_ERR (10040) with messages[45]. When the flag is true, the raw
					// negative vendor value becomes the error code.
					case vendorCode0:
						if(isSmartCard) {
							message = messages[36];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode1:
						if(isSmartCard) {
							message = messages[15];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode2:
						if(isSmartCard) {
							message = messages[22];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode3:
						if(isSmartCard) {
							message = messages[16];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode4:
						if(isSmartCard) {
							message = messages[14];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode5:
						if(isSmartCard) {
							message = messages[27];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode6:
						if(isSmartCard) {
							message = messages[37];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode7:
						if(isSmartCard) {
							message = messages[23];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode8:
						if(isSmartCard) {
							message = messages[43];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode9:
						if(isSmartCard) {
							message = messages[11];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode10:
						if(isSmartCard) {
							message = messages[18];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode11:
						if(isSmartCard) {
							message = messages[24];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode12:
						if(isSmartCard) {
							message = messages[44];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode13:
						if(isSmartCard) {
							message = messages[47];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode14:
						if(isSmartCard) {
							message = messages[28];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode15:
						if(isSmartCard) {
							message = messages[13];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode16:
						if(isSmartCard) {
							message = messages[19];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode19:
						if(isSmartCard) {
							message = messages[6];
							errorCode = ex.getCode();
							break;
						}
					case vendorCode20:
						if(isSmartCard) {
							message = messages[41];
							errorCode = ex.getCode();
							break;
						}
					// This branch also catches the unlisted vendor values and any other unknown
					// PKCS#11 value.
					default:
						message = messages[45];
						errorCode = CapiException.TK_INTERNAL_ERR;
				}
		}
		// Uses the two-argument constructor, so the detail reason is -1 and the PKCS#11 exception
		// is not attached as the cause.
		return(new CapiException(message, errorCode));
	}


	/**
	 * Called only from the constructor, and only when traceEnabled is set; the message is prefixed
	 * with messages[49].
	 */
	private void trace(String msg) {
		Trace.print(messages[49]+msg);
	}
	
}
