package it.sellatec.ellips.capi.core;

import org.slf4j.Logger;

/**
 * Checked exception carrying a numeric code from the constants below, grouped by thousands: 1000
 * for arguments, 2000 for PIN and PUK, 3000 for keys and signing, and so on up to 93000. The
 * vendor codes start at 0x80000200, which has the sign bit set, so as an int they are negative:
 * 0x80000200 is -2147483136. A check such as code >= 90000 therefore never matches them.
 * Some codes, such as CRL_NOT_REVOKED and the CDB_VERIFYSTATUS_* values, describe a status and
 * not a failure.
 */
public class CapiException extends Exception {
	/**
	 * Static and shared by every instance, so it is not part of the serialized exception state.
	 * Every constructor that reaches the four-argument form logs through it.
	 */
	private static Logger logger = Trace.getLogger("Util");

	/**
	 * Detail reason defaults to -1 and there is no cause.
	 */
	public CapiException(String msg, int errorCode) {
		this(msg, errorCode, -1);
	}

	/**
	 * The reason is stored as the detail reason.
	 */
	public CapiException(String msg, int errorCode, int reason) {
		this(msg, errorCode, reason, null);
	}

	/**
	 * Keeps the cause but leaves the reason at -1 in the log line.
	 */
	public CapiException(String msg, int errorCode, Throwable cause) {
		this(msg, errorCode, -1, cause);
	}

	/**
	 * Every other constructor except the String-only one delegates here. This is the one place
	 * where errorCode is assigned and the creation is logged.
	 */
	public CapiException(String msg, int errorCode, int reason, Throwable cause) {
		// Passing cause to super makes getCause() and printed stack traces include the wrapped
		// exception. A null cause simply leaves the chain empty.
		super(msg, cause);
		// Field initializers have already run by this point, so this overwrites the default 0.
		this.errorCode = errorCode;
		this.detailReason = reason;
		// Runs on every construction, even if the exception is never thrown. The string is built
		// whatever the log level is. For example, code 1002, message "bad input" and the default
		// reason log as "1002: bad input(-1)". A null message prints as "null".
		logger.debug(errorCode + ": " + msg + "(" + reason + ")");
		// The cause is logged through its toString, so only its class and message appear here, not
		// its stack trace.
		if (cause != null)
			logger.debug("Inner exception is: " + cause);
	}

	/**
	 * Returns the int given to the constructor. No check ties it to the constants below, so any
	 * value can come back.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The reason given to the constructor, -1 if none was given, unless setDetailReason has been
	 * called since.
	 */
	public int getDetailReason() {
		return detailReason;
	}

	/**
	 * Sets the detail reason after construction, so readers may see a value set after the
	 * exception was created.
	 */
	public void setDetailReason(int reason) {
		this.detailReason = reason;
	}

	/**
	 * The four-argument constructor replaces this 0. The value 0 is not one of the defined codes.
	 */
	private int errorCode = 0;

	/**
	 * -1 means no detail reason has been set.
	 */
	private int detailReason = -1;

	static boolean debug = false;

    public CapiException(String invalid_Xades_Mode) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

	// 1000 errors
	/**
	 * 1001 some mandatory agument was null
	 */
	public final static int NULL_ARGS = 1001;

	/**
	 * 1002 some mandatory agument was wrong
	 */
	public final static int WRONG_ARGS = 1002;

	/**
	 * 1003 an internal error occurred
	 */
	public final static int INTERNAL_ERR = 1003;

	/**
	 * 1004 some feature not supported
	 */
	public final static int NOT_SUPPORTED = 1004;

	/**
	 * 1005 user canceled the operation (e.g. canc the pin prompt)
	 */
	public final static int USER_CANCELED = 1005;

	// 2000 errors
	/**
	 * 2000 The key file is wrong or is altered
	 */
	public final static int PIN_WRONG_OR_ALTERED = 2000;

	/**
	 * 2001 The PIN passed is wrong
	 */
	public final static int PIN_WRONG = 2001;

	/**
	 * 2003 The PIN requested is blocked
	 */
	public final static int PIN_BLOCK = 2003;

	/**
	 * 2005 The PUK passed is wrong
	 */
	public final static int PUK_WRONG = 2005;

	/**
	 * 2006 The PIN used to log into the token is wrong
	 */
	public final static int PIN_INVALID = 2006;

	/**
	 * 2007 The PIN used to log into the token is expired
	 */
	public final static int PIN_EXPIRED = 2007;

	/**
	 * 2008 The PUK used to log into the token is blocked
	 */
	public final static int PUK_BLOCK = 2008;

	/**
	 * 2009 The PUK used to log into the token is wrong
	 */
	public final static int PUK_INVALID = 2009;

	/**
	 * 2010 The PUK used to log into the token is expired
	 */
	public final static int PUK_EXPIRED = 2010;

	/**
	 * 2011 The PIN requested is not blocked, so it cannot be reset
	 */
	public final static int PIN_NOT_BLOCKED = 2011;

	/**
	 * 2012 remote signing device: invalid password (wrong password used, or
	 * already used that time)
	 */
	public final static int REMOTE_SIG_INVALID_PASSWORD = 2012;

	/**
	 * 2013 remote signing device: invalid user
	 */
	public final static int REMOTE_SIG_INVALID_USER = 2013;

	/**
	 * 2014 remote signing device: wrong OTP
	 */
	public final static int REMOTE_SIG_INVALID_OTP = 2014;

	/**
	 * 2015 remote signing device: wrong username or password (for
	 * login/change-password, see error names below)
	 */
	public final static int REMOTE_SIG_INVALID_LOGIN = 2015;

	/**
	 * 2016 remote signing device: invalid PIN (only for local login)
	 */
	public final static int REMOTE_SIG_INVALID_PIN = 2016;

	/**
	 * 2017 remote signing device: password expired; use changepwd to replace it
	 */
	public final static int REMOTE_SIG_PASSWORD_EXPIRED = 2017;

	/** 2018 remote signing device: invalid session id */
	public final static int REMOTE_SIG_INVALID_SESSION = 2018;

	/** 2019 remote signing device: operational status blocked */
	public final static int REMOTE_SIG_OPERATIONAL_STATUS_BLOCKED = 2019;

	/** 2020 remote signing device: timeout expired for the operation */
	public final static int REMOTE_SIG_TIMEOUT = 2020;

	/** 2021 remote signing device: in a session, max request per user exceeded */
	public final static int REMOTE_SIG_MAX_REQUEST_EXCEEDED = 2021;

	// 3000 errors
	/**
	 * 3000 The key format is not supported
	 */
	public final static int KEY_FORMAT = 3000;

	/**
	 * 3003 Serious error while using the private key (file does not open or
	 * altered)
	 */
	public final static int SIGN_ERROR = 3003;

	/**
	 * 3010 Signature is not valid on data
	 */
	public final static int INVALID_SIGNATURE = 3010;

	/**
	 * 3011 Requested signature mode is not supported
	 */
	public final static int INVALID_ALGORITHM = 3011;

	/**
	 * 3103 Error while ciphering
	 */
	public final static int CIPH_ERROR = 3103;

	// 4000 errors
	/**
	 * 4000 Cannot read a file
	 */
	public final static int FILE_READ_ERROR = 4000;

	/**
	 * 4001 Cannot write on a file
	 */
	public final static int FILE_WRITE_ERROR = 4001;

	/**
	 * 4002 Cannot find a file
	 */
	public final static int FILE_NOT_FOUND = 4002;

	// 5000 errors
	/**
	 * 5001 Cannot decode data from BASE64 encoding
	 */
	public final static int B64_DECODE = 5001;

	// 6000 errors
	/**
	 * 6000 An invalid formatted (or unknown format) date has been received
	 */
	public final static int DATE_FORMAT = 6000;

	/**
	 * 6001 An invalid formatted (or unknown format) number has been received
	 */
	public final static int NUMBER_FORMAT = 6001;

	/**
	 * 6002 An invalid formatted timezone has been received. You might consider
	 * use java 1.3.x for using the old format timezone
	 */
	public final static int DATE_TIMEZONE = 6002;

	// 10000 errors
	/**
	 * 10000 Cannot read key-store
	 */
	public final static int TK_NOT_FOUND = 10000;

	/**
	 * 10001 Unused
	 */

	/**
	 * 10002 Key have been already initialized
	 */
	public final static int TK_ALREADY_INITED = 10002;

	/**
	 * 10003 Key have not been already initialized
	 */
	public final static int TK_NOT_INITED = 10003;

	/**
	 * 10010 Key-db internal error: key store is not initalized
	 */
	public final static int TK_NOT_INITIALIZED = 10010;

	/**
	 * 10011 Key-db internal error: key store is empty
	 */
	public final static int TK_NOT_INSERTED = 10011;

	/**
	 * 10012 Key-db internal error: key store is empty
	 */
	public final static int TK_REMOVED = 10012;

	/**
	 * 10013 Key-db internal error: operation not logged in
	 */
	public final static int TK_NOT_LOGGED = 10013;

	/**
	 * 10014 Key-db internal error: the slot selected is unavailable and not
	 * inited
	 */
	public final static int TK_SLOT_UNVAILABLE = 10014;

	/**
	 * 10015 Key-db internal error: load of objects from is inconsistent
	 */
	public final static int TK_SLOT_NOT_EXPECTED_OBJECT = 10015;

	/**
	 * 10020 Key-db internal error: alias selected does not refer to a data
	 * element
	 */
	public final static int TK_ALIAS_NOT_DATA = 10020;

	/**
	 * 10021 Key-db internal error: alias selected does not refer to a private
	 * key
	 */
	public final static int TK_ALIAS_NOT_KEY = 10021;

	/**
	 * 10022 Key-db internal error: alias selected does not refer to a
	 * certificate
	 *
	 */
	public final static int TK_ALIAS_NOT_CERT = 10022;

	/**
	 * 10023 Key-db internal error: alias not exist
	 */
	public final static int TK_ALIAS_NOT_EXIST = 10023;

	/**
	 * 10024 Key-db internal error: alias already exist
	 */
	public final static int TK_ALIAS_ALREADY_EXIST = 10024;

	/**
	 * 10025 Key-db internal error: alias selected does not refer to the pair
	 * key-certificate
	 */
	public final static int TK_ALIAS_NOT_KEY_CERT = 10025;

	/**
	 * 10030 Key-db internal error: there are no more memory available in the
	 * token
	 */
	public final static int TK_MEMORY_FULL = 10030;

	/**
	 * 10031 Key-db does not support the key length required
	 */
	public final static int TK_UNSUPPORTED_KEY_LEN = 10031;

	/**
	 * 10032 Key-db generation error: random basis generation error
	 */
	public final static int TK_KEY_GEN_ERR = 10032;

	/**
	 * 10033 Key-db does not match certificate with public key
	 */
	public final static int TK_CERT_NOT_MATCHING = 10033;

	/**
	 * 10034 Key-db does not support the method required
	 */
	public final static int TK_UNSUPPORTED_MODE = 10034;

	/**
	 * 10035 pkcs12 file read but contents is wrong
	 */
	public final static int TK_PKCS12_FORMAT = 10035;

	/**
	 * 10036 pkcs12 key wrong pin
	 */
	public final static int TK_PKCS12_WRONG_PIN = 10036;

	/**
	 * 10037 Key-db not right use
	 */
	public final static int TK_WRONG_KEY_USAGE = 10037;

	/**
	 * 10038 Key-db invalid use
	 */
	public final static int TK_INVALID_USE = 10038;

	/**
	 * 10040 Key-db internal error
	 */
	public final static int TK_INTERNAL_ERR = 10040;

    // 12 000 errors
    /**
    * 12000 specified path does not exists
    */
    public final static int FS_PATH_NOT_EXIST = 12000;

    /**
    * 12001 specified path does not represent a directory
    */
    public final static int FS_PATH_NOT_A_DIR = 12001;

/**
    * 12003 format not correct
    */

    public final static int FS_FILE_FORMAT = 12003;

    /**
     * 12004 cannot save tk into directory
     */
    public final static int FS_FILE_SAVE = 12004;

    /**
     * 12005 tkid different from cached
     */
    public final static int FS_NOT_SAME_TKID = 12005;

    /**
     * 12006 hmac code different
     */
    public final static int FS_NOT_SAME_HMAC = 12006;
	/*
	 * 11 000 errors: list of p11 errors related to a physical device or
	 * implementation
	 */
	/**
	 * 11000 P11 generic error: library problems
	 */
	public final static int P11_LIBRARY = 11000;

	/**
	 * 11001 P11 generic error
	 */
	public final static int P11_DEVICE_ERROR = 11001;

	/**
	 * 11002 P11 method not supported: please try another implementation
	 */
	public final static int P11_NOT_SUPPORTED = 11002;

	/**
	 * 11003 P11 the slot requested does not exist in the device/library
	 * selected
	 */
	public final static int P11_INVALID_SLOT = 11003;

	/**
	 * 11004 P11 the token requested does not exist in the device/library
	 * selected
	 */
	public final static int P11_INVALID_TOKEN = 11004;

	/**
	 * 11010 P11 attribute requested read-only
	 */
	public final static int P11_ATTR_READ_ONLY = 11010;

	/**
	 * 11011 P11 attribute requested sensitive
	 */
	public final static int P11_ATTR_SENSITIVE = 11011;

	/**
	 * 11012 P11 key requested unextractable
	 */
	public final static int P11_KEY_UNEXTRACTABLE = 11012;

	/**
	 * 11013 P11 mechanism required is not supported
	 */
	public final static int P11_INVALID_MECHANISM = 11013;

	/**
	 * 11014 P11 cannot login into the device: check pin (or you selected the
	 * wrong P11 library)
	 */
	public final static int P11_LOGIN_ERROR = 11014;

	// 30 000 errors
	/**
	 * 30000 Certificate expired
	 */
	public final static int CERT_EXPIRED = 30000;

	/**
	 * 30001 Certificate not yet valid
	 */
	public final static int CERT_NOT_YET_VALID = 30001;

	/**
	 * 30002 Certificate in wrong format (or in unknown format)
	 */
	public final static int CERT_FORMAT = 30002;

	/**
	 * 30003 Certificate not verified (error was not in the issuer)
	 */
	public final static int CERT_VERIFY = 30003;

	/**
	 * 30004 Certificate not verified, error was in the issuer
	 */
	public final static int CERT_VERIFY_ISS = 30004;

	/**
	 * 30005 Certificate verify error: internal error occourred (error used for
	 * verify staus)
	 */
	public final static int CERT_INTERNAL_ERR = 30005;

	/**
	 * 30006 Subject key identifier not valid (error used for verify staus)
	 */
	public final static int CERT_SUBJ_KEYID_INVALID = 30006;

	/**
	 * 30007 Issuer of the certificate not found or altered
	 */
	public final static int CERT_ALTERED = 30007;

	/**
	 * 30008 Certificate not found
	 */
	public final static int CERT_NOT_FOUND = 30008;

	// 31 000 errors: all CRL related Errors
	/**
	 * 31000 CRL format not valid
	 */
	public final static int CRL_FORMAT = 31000;

	/**
	 * 31001 CRL verification failure not in the issuer
	 */
	public final static int CRL_VERIFY = 31001;

	/**
	 * 31002 CRL verification failure on the issuer
	 */
	public final static int CRL_VERIFY_ISS = 31002;

	/**
	 * 31003 CRL internal error
	 */
	public final static int CRL_INTERNAL_ERR = 31003;

	/**
	 * 31004 Certificate is NOT revoked (answer from CRL or OCSP R-T)
	 */
	public final static int CRL_NOT_REVOKED = 31004;

	/**
	 * 31005 Recover error: cannot open or get CRL
	 */
	public final static int CRL_RETRIEVE_ERR = 31005;

	/**
	 * 31006 Expired CRL Error
	 */
	public final static int CRL_EXPIRED = 31006;

	/**
	 * 31007 Not yet valid CRL Error
	 */
	public final static int CRL_NOT_YET_VALID = 31007;

	/**
	 * 31008 OCSP has failed for code or net error
	 */
	public final static int OCSP_FAILED = 31008;

    /**
     * 31009 CRL does not contain expired certificates
     */
    public final static int CRL_WITHOUT_EXPIRED_CERTS = 31009;
    /**
     * 31012 Certificate expired before the date in the CRL extension ExpiredCertsOnCRL
     */
    public final static int CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD = 31012;

    /**
     * 31010 OCSP Failed due to not requesting an older expired certificate for archiving policies
     */
    public final static int OCSP_WITHOUT_ARCHIVE_CUTOFF = 31010;

    /**
     * 31011 OCSP Failed due to certificate expired too long time ago to be verified by the responder
     */
    public final static int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 31011;

	// 50 000 errors all related to Envelope Errors
	/**
	 * 50000 error: no data contained into the envelope
	 */
	public final static int ENV_NO_DATA = 50000;

	/**
	 * 50001 error: envelope does not contain a signature
	 */
	public final static int ENV_NOT_SIGNED = 50001;

	/**
	 * 50002 error: envelope already contains one or more signatures. Sign it
	 * before adding and check cosigners' policy, required policy and
	 * timestamps.
	 */
	public final static int ENV_ALREADY_SIGNED = 50002;

	/**
	 * 50003 error: PDF already closed.
	 */
	public final static int ENV_PDF_ALREADY_CLOSED = 50003;

	/**
	 * 50004 error managing pdf. Please check PDF dependencies.
	 */
	public final static int ENV_PDF_ERR = 50004;

	/**
	 * 50010 error: the signer does not correspond to certificates chain saved
	 * into the envelope
	 */
	public final static int ENV_INVALID_SIGNER = 50010;

	/**
	 * 50021 error: envelope is not of expected type
	 */
	public final static int ENV_WRONG_TYPE = 50021;

	/**
	 * 50022 error: encoding not recognized (but format is proper)
	 */
	public final static int ENV_ENCODING_ERR = 50022;

	/**
	 * 50023 error: envelope is not of expected format
	 */
	public final static int ENV_FORMAT = 50023;

	/**
	 * 50025 error: generic I/O error with expected format and encoding
	 */
	public final static int ENV_IO_OR_ENCODING_ERR = 50025;

	/**
	 * 50026 error: envelope process not allowed
	 */
	public final static int ENV_NOT_ALLOWED = 50026;

	/**
	 * 50040 error: envelope error fatal
	 */
	public final static int ENV_FATAL = 50040;

	/**
	 * 50041 fatal error: used a forbidden algorithm (SHA-1)
	 */
	public final static int ENV_ALG_SHA1_FORBIDDEN = 50041;

	/**
	 * 50050 error: internal error
	 */
	public final static int ENV_INTERNAL_ERR = 50050;

	/**
	 * 50051 error: http error
	 */
	public final static int ENV_RESOURCE_RETRIEVE_ERR = 50051;

	/**
	 * 50052 error: operation interrupted
	 */
	public final static int ENV_INTERRUPTED = 50052;

    /**
     * 50053 error: tsa did not respond to our timestamp request
     */
    public final static int ENV_CANNOT_GET_TIMESTAMP = 50053;

	/**
	 * 51001 error: Envelope not ciphered
	 */
	public final static int ENV_NOT_CIPHERED = 51001;

	/**
	 * 51002 error: Envelope was already ciphered
	 */
	public final static int ENV_ALREADY_CIPHERED = 51002;

	/**
	 * 51010 error: your cipher does not correspond to certificates chain saved
	 * into envelope
	 */
	public final static int ENV_INVALID_CIPHER = 51010;

	// 80 000 error - errors related to trusted certificates databases
	/**
	 * 80000 error: Trustcertstore internal error
	 */
	public final static int CDB_INTERNAL_ERR = 80000;

	/**
	 * 80001 error: The key file is wrong (or perhaps altered)
	 */
	public final static int CDB_PWD_WRONG_OR_ALTERED = 80001;

	/**
	 * 80002 error: The password passed is wrong
	 */
	public final static int CDB_PWD_WRONG = 80002;

	/**
	 * 80003 error: Trustcertstore not ready to be used. File is wrong (or you
	 * are trying to open a store created by another implementation or algorithm
	 * of Signum)
	 */
	public final static int CDB_FILE_FORMAT = 80003;

	/**
	 * 80004 error: Trustcertstore file not found
	 */
	public final static int CDB_FILE_NOT_FOUND = 80004;

	/**
	 * 80005 error: Trustcertstore not ready to be used. File is invalid
	 * formatted
	 */
	public final static int CDB_READ_ERROR = 80005;

	/**
	 * 80006 error: Trustcertstore error while writing file
	 */
	public final static int CDB_WRITE_ERROR = 80006;

	/**
	 * 80007 error: Trustcertstore file altered: integritycheck failed.
	 */
	public final static int CDB_FILE_ALTERED = 80007;

	/**
	 * 80008 error: invalid cert type (maybe you are tring to add a non x509)
	 */
	public final static int CDB_INVALID_TYPE = 80008;

	/**
	 * 80009 error: invalid untrust cert (wrong alias)
	 */
	public final static int CDB_INVALID_TRUST = 80009;

	/**
	 * 80010 error: cannot add cert into certstore
	 */
	public final static int CDB_CANNOT_ADD = 80010;

	/**
	 * 80011 error: cert already into certstore
	 */
	public final static int CDB_ALREADY_IN = 80011;

	/**
	 * 80012 error: cert type not recognized
	 */
	public final static int CDB_UNKNOWN_TYPE = 80012;

	/**
	 * 80020 wrong certificate chain (internal error verifying)
	 */
	public final static int CDB_NO_CHAIN = 80020;

	/**
	 * 80021 no trusted certificates chain to verify chain
	 */
	public final static int CDB_BROKEN_OR_UNTRUSTED_CHAIN = 80021;

	/**
	 * 82100 certificate chain and trust okay
	 */
	public final static int CDB_VERIFYSTATUS_VERIFIED = 82100;

	/**
	 * 82101 certificate chain okay and root is in trust certstore
	 */
	public final static int CDB_VERIFYSTATUS_TRUSTED = 82101;

	/**
	 * 82111 not trusted certificate chain
	 */
	public final static int CDB_VERIFYSTATUS_UNTRUSTED = 82111;

	/**
	 * 82112 certificate chain broken: issuer does not match
	 */
	public final static int CDB_VERIFYSTATUS_NOT_EVAL_OR_INHERIT = 82112;

	/**
	 * 82113 critical extension not managed found in issuer certificate
	 */
	public final static int CDB_VERIFYSTATUS_UNSUPPORTED_CRIT_EXT = 82113;

    /**
	 * 82114 certificate chain broken: not issuer found for certificate
	 */
	public final static int CDB_VERIFYSTATUS_NO_ISSUER_FOUND = 82114;

	// 90 000 errors: errors on LDAP directory service
	/**
	 * 90000 There are no LDAP users or tokens specified
	 */
	public final static int LDAP_NO_USER = 90000;

	/**
	 * 90001 Wrong LDAP user/password
	 */
	public final static int LDAP_WRONG_PWD = 90001;

	/**
	 * 90002 Unavailable LDAP service
	 */
	public final static int LDAP_UNAVAILABLE = 90002;

	/**
	 * 90003 Unknown exception while communicating with LDAP
	 */
	public final static int LDAP_UNKNOWN = 90003;

	/**
	 * 90004 Not valid LDAP field requested
	 */
	public final static int LDAP_WRONG_TYPE = 90004;

	/**
	 * 90005 LDAP connection error
	 */
	public final static int LDAP_CONNECTION = 90005;

	/**
	 * 90006 No information available
	 */
	public final static int LDAP_NO_SUCH_FIELD = 90006;

	/**
	 * 90010 Malformed LDAP URL detected
	 */
	public final static int LDAP_MALFORMED_URL = 90010;

	/**
	 * 90020 LDAP Directory service is not connected yet
	 */
	public final static int LDAP_INTERRUPTED = 90020;

	// 91 000 errors: http errors
	/**
	 * 91000 Cannot get the local host name
	 */
	public final static int HTTP_NO_LOCALHOSTNAME = 91000;

	/**
	 * 91001 failover failed
	 */
	public final static int HTTP_FAILED_RECOVER = 91001;

	/**
	 * 91002 unresponsive remote host
	 */
	public final static int HTTP_FAILED_CONNECT = 91002;

	/**
	 * 91003 error on I/O streams
	 */
	public final static int HTTP_FAILED_IO = 91003;

	/**
	 * 91004 Error 404: the URL called was not found on the remote host
	 */
	public final static int HTTP_404 = 91004;

	/**
	 * 91005 Error 403: the URL called was not accessible on the remote host
	 */
	public final static int HTTP_403 = 91005;

	/**
	 * 91006 Error 407: unauthorized proxy (check proxy name and port)
	 */
	public final static int HTTP_407 = 91006;

	/**
	 * 91007 generic http error
	 */
	public final static int HTTP_ERROR = 91007;
	/**
	 * 91008 proxy error
	 */
	public final static int HTTP_PROXY_ERROR = 91008;

	// 92 000 errors: secure remote access problems
	/**
	 * 92000 Cannot negotiate SSL connection
	 */
	public final static int HTTPS_SSLHANDSHAKE_ERROR = 92000;

	/**
	 * 92001 Not found authenticated server
	 */
	public final static int HTTPS_SERVER_NOT_AUTHENTICATED = 92001;

	/**
	 * 92002 Cannot negotiate SSL protocol
	 */
	public final static int HTTPS_SSL_PROTOCOL_ERROR = 92002;

	/**
	 * 92003 SSL key error
	 */
	public final static int HTTPS_SSL_KEY_ERROR = 92003;

	// 93 000 errors: genric DTS module related errors
	/**
	 * 93000 DTS Error
	 */
	public final static int DTS_ERROR = 93000;

	/**
	 * 93001 No DTS server set
	 */
	public final static int DTS_NO_SRV = 93001;

	/**
	 * 93002 DTS protocol does not support required hashing algorithm
	 */
	public final static int DTS_NO_ALG = 93002;

	// 0x80000000 to 0x8000FFFF -> Vendor / API defined
	/**
	 * AS_VENDOR_NET_ERR Error from libcommon
	 */
	public final static int AS_VENDOR_NET_ERR = 0x80000200;
	/**
	 * AS_VENDOR_NET_UNK Generic Error
	 */
	public final static int AS_VENDOR_NET_UNK = 0x80000201;
	/**
	 * AS_VENDOR_NET_CONN Connection Error
	 */
	public final static int AS_VENDOR_NET_CONN = 0x80000202;
	/**
	 * AS_VENDOR_NET_RCV Receive Error
	 */
	public final static int AS_VENDOR_NET_RCV = 0x80000203;
	/**
	 * AS_VENDOR_NET_SND Send Error
	 */
	public final static int AS_VENDOR_NET_SND = 0x80000204;
	/**
	 * AS_VENDOR_NET_NOSOCK Socket Error
	 */
	public final static int AS_VENDOR_NET_NOSOCK = 0x80000205;
	/**
	 * AS_VENDOR_NET_ARGS Arguments Error
	 */
	public final static int AS_VENDOR_NET_ARGS = 0x80000206;
	/**
	 * AS_VENDOR_NET_LIB Library Error
	 */
	public final static int AS_VENDOR_NET_LIB = 0x80000207;
	/**
	 * AS_VENDOR_NET_MEM Memory Error
	 */
	public final static int AS_VENDOR_NET_MEM = 0x80000208;
	/**
	 * AS_VENDOR_NET_MSGS Message Error
	 */
	public final static int AS_VENDOR_NET_MSGS = 0x80000209;
	/**
	 * AS_VENDOR_NET_TIMEOUT Timeout Error
	 */
	public final static int AS_VENDOR_NET_TIMEOUT = 0x8000020a;
	/**
	 * AS_VENDOR_NET_WND Window Error
	 */
	public final static int AS_VENDOR_NET_WND = 0x8000020b;
	/**
	 * AS_VENDOR_NET_AGAIN Try Again Error
	 */
	public final static int AS_VENDOR_NET_AGAIN = 0x8000020c;
	/**
	 * AS_VENDOR_NET_QUIT Quit Error
	 */
	public final static int AS_VENDOR_NET_QUIT = 0x8000020d;
	/**
	 * AS_VENDOR_NO_SERVER Server not initialized
	 */
	public final static int AS_VENDOR_NO_SERVER = 0x8000020e;
	/**
	 * AS_VENDOR_NOCARD_FOUND Card not found
	 */
	public final static int AS_VENDOR_NOCARD_FOUND = 0x8000020f;
	/**
	 * AS_VENDOR_REMOTE_CALLE Remotely called error
	 */
	public final static int AS_VENDOR_REMOTE_CALLE = 0x80000210;

	// RESERVED 0x80000211
	// RESERVED 0x80000212

	/**
	 * AS_VENDOR_INVALID_MAC MAC of DSTU process does not match
	 */
	public final static int AS_VENDOR_INVALID_MAC = 0x80000213;

	/**
	 * AS_VENDOR_NO_MAC_KEY MAC key is not set
	 */
	public final static int AS_VENDOR_NO_MAC_KEY = 0x80000214;
}
