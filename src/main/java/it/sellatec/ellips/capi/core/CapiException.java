/*
 * Carries a numeric error code and an optional detail reason next to the message and cause, so
 * that failures across the library are told apart by number rather than by exception type. Every
 * constructor funnels into the four-argument one, which fills an omitted reason with -1 and an
 * omitted cause with null, then logs the code, message and reason at debug level. The code is
 * fixed once the exception is built, while the reason can be replaced later through
 * setDetailReason. The public constants define the codes, grouped into numeric bands by area.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

public class CapiException extends Exception {
	/**
	 * One static logger serves every instance, and each construction writes to it, so building an
	 * exception logs even if it is never thrown.
	 */
	private static Logger						logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/*
	 * Constructor
	 */

	public CapiException(String message, int errorCode) {
		// -1 is the same value the detailReason field starts with, so a code-only exception
		// reports getDetailReason() == -1, the "no reason" value used throughout this class.
		this(message, errorCode, -1);
	}

	public CapiException(String message, int errorCode, int reason) {
		// With no cause given, getCause() returns null and the inner-exception log line below is
		// skipped.
		this(message, errorCode, reason, null);
	}

	public CapiException(String message, int errorCode, Throwable innerException) {
		// The cause keeps the reason at -1; to give both, use the four-argument constructor.
		this(message, errorCode, -1, innerException);
	}

	public CapiException(String message, int errorCode, int reason, Throwable innerException) {
		// Passing the cause to the superclass makes getCause() return it and chains its stack
		// trace into this one; null is accepted.
		super(message, innerException);
		// The field initializers further down run right after super(...) and before these
		// assignments, so the passed values always replace the 0 and -1 defaults.
		this.errorCode = errorCode;
		this.detailReason = reason;
		// A call such as new CapiException("bad pin", PIN_WRONG) logs "2001: bad pin(-1)"; a null
		// message prints as "null".
		logger.debug("" + errorCode + ": " + message + "(" + reason + ")");
		if(innerException != null) {
			// The cause is logged through its toString, which gives its class and message but not
			// its stack trace.
			logger.debug("Inner exception is: " + innerException);
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getDetailReason() {
		return detailReason;
	}

	/**
	 * This is the only mutator, so the reason can be attached after construction, for example once
	 * a lower layer reports it, while the error code stays as first built.
	 */
	public void setDetailReason(int reason) {
		this.detailReason = reason;
	}

	private int		errorCode			= 0;
	private int		detailReason		= -1;

	static boolean	debug				= false;

	/*
	 * Internal errors
	 */
	public static final int	NULL_ARGS					= 1001;
	/**
	 * Codes 1001 to 1006 cover argument and flow problems; TokenHelper raises NULL_ARGS when a
	 * required alias, PIN or digest is null or the digest is empty.
	 */
	public static final int	WRONG_ARGS					= 1002;
	public static final int	INTERNAL_ERR				= 1003;
	public static final int	NOT_SUPPORTED				= 1004;
	public static final int	USER_CANCELED				= 1005;
	public static final int	WRONG_PAGE					= 1006;

	/*
	 * Token PKCS#11
	 */
	public static final int	PIN_WRONG_OR_ALTERED		= 2000;
	/**
	 * The 2000 band covers PIN and PUK states, and from 2012 onward it covers remote signing, with
	 * sessions, credentials, OTP and account status each given their own code.
	 */
	public static final int	PIN_WRONG					= 2001;
	public static final int	PIN_BLOCK					= 2003;
	public static final int	PUK_WRONG					= 2005;
	public static final int	PIN_INVALID					= 2006;
	public static final int	PIN_EXPIRED					= 2007;
	public static final int	PUK_BLOCK					= 2008;
	public static final int	PUK_INVALID					= 2009;
	public static final int	PUK_EXPIRED					= 2010;
	public static final int	PIN_NOT_BLOCKED				= 2011;
	public static final int	REMOTE_SIG_INVALID_CREDENTIALS=2012;

	public static final int	REMOTE_SIG_INVALID_OTP		= 2014;
	public static final int	REMOTE_SIG_INVALID_LOGIN	= 2015;
	public static final int	REMOTE_SIG_INVALID_PIN		= 2016;
	public static final int	REMOTE_SIG_PASSWORD_EXPIRED	= 2017;
	public static final int	REMOTE_SIG_INVALID_SESSION	= 2018;
	public static final int	REMOTE_SIG_OPERATIONAL_STATUS_BLOCKED=2019;

	public static final int	REMOTE_SIG_TIMEOUT			= 2020;
	public static final int	REMOTE_SIG_MAX_REQUEST_EXCEEDED=2021;
	public static final int	REMOTE_SIG_USER_LOCKED		= 2022;
	public static final int	REMOTE_SIG_INVALID_STATUS	= 2023;
	public static final int	REMOTE_SIG_INVALID_CERTIFICATE=2024;
	public static final int	REMOTE_SIG_INVALID_APP_CREDENTIALS=2025;

	public static final int	REMOTE_SIG_CERT_CHANGED		= 2026;
	public static final int	REMOTE_SIG_OPEN_SESSION_DENIED=2027;
	public static final int	REMOTE_SIG_PASSWORD_MISMATCH = 2028;
	public static final int	REMOTE_SIG_INVALID_PASSWORD_LENGTH = 2029;
	
	public static final int	REMOTE_SIG_TEMPORARY_SUSPENDED = 2030;
	
	/*
	 * Key handling
	 */
	public static final int	KEY_FORMAT					= 3000;
	/**
	 * The 3000 band covers key, signature, algorithm and cipher failures.
	 */
	public static final int	SIGN_ERROR					= 3003;
	public static final int	INVALID_SIGNATURE			= 3010;
	public static final int	INVALID_ALGORITHM			= 3011;
	public static final int	CIPH_ERROR					= 3103;

	/*
	 * File handling
	 */
	public static final int	FILE_READ_ERROR				= 4000;
	/**
	 * Codes 4000 to 4002 cover plain file I/O; the certificate database has its own file codes in
	 * the 80000 band.
	 */
	public static final int	FILE_WRITE_ERROR			= 4001;
	public static final int	FILE_NOT_FOUND				= 4002;

	/*
	 * Base 64
	 */
	public static final int	B64_DECODE					= 5001;

	/*
	 * Date and time
	 */
	public static final int	DATE_FORMAT					= 6000;
	/**
	 * NUMBER_FORMAT shares the 6000 band with the date codes, so parse failures of both kinds fall
	 * in one range.
	 */
	public static final int	NUMBER_FORMAT				= 6001;
	public static final int	DATE_TIMEZONE				= 6002;

	/*
	 * Token handling
	 */
	public static final int	TK_NOT_FOUND				= 10000;
	public static final int	TK_ALREADY_INITED			= 10002;
	/**
	 * TK_NOT_INITED and TK_NOT_INITIALIZED are separate codes: TokenHelper throws TK_NOT_INITED
	 * when it is handed a null token, and TK_NOT_INITIALIZED when no manager can create the
	 * requested token type or a manager fails while trying.
	 */
	public static final int	TK_NOT_INITED				= 10003;
	public static final int	TK_NOT_INITIALIZED			= 10010;
	public static final int	TK_NOT_INSERTED				= 10011;
	public static final int	TK_REMOVED					= 10012;
	public static final int	TK_NOT_LOGGED				= 10013;
	public static final int	TK_SLOT_UNVAILABLE			= 10014;
	public static final int	TK_SLOT_NOT_EXPECTED_OBJECT	= 10015;
	public static final int	TK_ALIAS_NOT_DATA			= 10020;
	public static final int	TK_ALIAS_NOT_KEY			= 10021;
	public static final int	TK_ALIAS_NOT_CERT			= 10022;
	public static final int	TK_ALIAS_NOT_EXIST			= 10023;
	public static final int	TK_ALIAS_ALREADY_EXIST		= 10024;
	public static final int	TK_ALIAS_NOT_KEY_CERT		= 10025;
	public static final int	TK_MEMORY_FULL				= 10030;
	public static final int	TK_UNSUPPORTED_KEY_LEN		= 10031;
	public static final int	TK_KEY_GEN_ERR				= 10032;
	public static final int	TK_CERT_NOT_MATCHING		= 10033;
	/**
	 * ProvUtils.addSellatecAsProvider throws TK_UNSUPPORTED_MODE when it is called with
	 * verifyOnlyMode set to false.
	 */
	public static final int	TK_UNSUPPORTED_MODE			= 10034;
	public static final int	TK_PKCS12_FORMAT			= 10035;
	public static final int	TK_PKCS12_WRONG_PIN			= 10036;
	public static final int	TK_WRONG_KEY_USAGE			= 10037;
	public static final int	TK_INVALID_USE				= 10038;
	public static final int	TK_INTERNAL_ERR				= 10040;

	/*
	 * FileStore handling
	 */
	public static final int	FS_PATH_NOT_EXIST			= 12000;
	/**
	 * The FileStore codes (12000) are listed before the PKCS#11 codes (11000), so the order of the
	 * listing is not the numeric order.
	 */
	public static final int	FS_PATH_NOT_A_DIR			= 12001;
	public static final int	FS_FILE_FORMAT				= 12003;
	public static final int	FS_FILE_SAVE				= 12004;
	public static final int	FS_NOT_SAME_TKID			= 12005;
	public static final int	FS_NOT_SAME_HMAC			= 12006;

	/*
	 * PKCS#11 handling
	 */
	public static final int	P11_LIBRARY					= 11000;
	public static final int	P11_DEVICE_ERROR			= 11001;
	public static final int	P11_NOT_SUPPORTED			= 11002;
	public static final int	P11_INVALID_SLOT			= 11003;
	public static final int	P11_INVALID_TOKEN			= 11004;
	public static final int	P11_ATTR_READ_ONLY			= 11010;
	public static final int	P11_ATTR_SENSITIVE			= 11011;
	public static final int	P11_KEY_UNEXTRACTABLE		= 11012;
	public static final int	P11_INVALID_MECHANISM		= 11013;
	public static final int	P11_LOGIN_ERROR				= 11014;

	/*
	 * X.509 handling
	 */
	public static final int	CERT_EXPIRED				= 30000;
	public static final int	CERT_NOT_YET_VALID			= 30001;
	public static final int	CERT_FORMAT					= 30002;
	public static final int	CERT_VERIFY					= 30003;
	public static final int	CERT_VERIFY_ISS				= 30004;
	public static final int	CERT_INTERNAL_ERR			= 30005;
	public static final int	CERT_SUBJ_KEYID_INVALID		= 30006;
	public static final int	CERT_ALTERED				= 30007;
	public static final int	CERT_NOT_FOUND				= 30008;

	/*
	 * CRL handling
	 */
	public static final int	CRL_FORMAT					= 31000;
	public static final int	CRL_VERIFY					= 31001;
	public static final int	CRL_VERIFY_ISS				= 31002;
	public static final int	CRL_INTERNAL_ERR			= 31003;
	public static final int	CRL_NOT_REVOKED				= 31004;
	public static final int	CRL_RETRIEVE_ERR			= 31005;
	public static final int	CRL_EXPIRED					= 31006;
	public static final int	CRL_NOT_YET_VALID			= 31007;
	public static final int	OCSP_FAILED					= 31008;
	public static final int	CRL_WITHOUT_EXPIRED_CERTS	= 31009;
	/**
	 * Within the CRL band the values are not listed in ascending order: 31012 comes before 31010
	 * and 31011.
	 */
	public static final int	CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD	= 31012;
	public static final int	OCSP_WITHOUT_ARCHIVE_CUTOFF	= 31010;
	public static final int	OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD	= 31011;

	/*
	 * EnvelopedData handling
	 */
	public static final int	ENV_NO_DATA					= 50000;
	public static final int	ENV_NOT_SIGNED				= 50001;
	public static final int	ENV_ALREADY_SIGNED			= 50002;
	public static final int	ENV_PDF_ALREADY_CLOSED		= 50003;
	public static final int ENV_PDF_ERR                 = 50004;
	/**
	 * The 50000 band covers signed or enveloped content, and from 51001 onward it covers
	 * encryption.
	 */
	public static final int	ENV_INVALID_SIGNER			= 50010;
	public static final int	ENV_WRONG_TYPE				= 50021;
	public static final int	ENV_ENCODING_ERR			= 50022;
	public static final int	ENV_FORMAT					= 50023;
	public static final int	ENV_IO_OR_ENCODING_ERR		= 50025;
	public static final int	ENV_NOT_ALLOWED				= 50026;
	public static final int	ENV_FATAL					= 50040;
	public static final int	ENV_ALG_SHA1_FORBIDDEN		= 50041;
	public static final int	ENV_INTERNAL_ERR			= 50050;
	public static final int	ENV_RESOURCE_RETRIEVE_ERR	= 50051;
	public static final int	ENV_INTERRUPTED				= 50052;
	public static final int	ENV_CANNOT_GET_TIMESTAMP    = 50053;
	public static final int	ENV_NOT_CIPHERED			= 51001;
	public static final int	ENV_ALREADY_CIPHERED		= 51002;
	public static final int	ENV_INVALID_CIPHER			= 51010;

	/*
	 * CertDatabase Handling
	 */
	public static final int	CDB_INTERNAL_ERR			= 80000;
	public static final int	CDB_PWD_WRONG_OR_ALTERED	= 80001;
	public static final int	CDB_PWD_WRONG				= 80002;
	public static final int	CDB_FILE_FORMAT				= 80003;
	public static final int	CDB_FILE_NOT_FOUND			= 80004;
	public static final int	CDB_READ_ERROR				= 80005;
	public static final int	CDB_WRITE_ERROR				= 80006;
	public static final int	CDB_FILE_ALTERED			= 80007;
	public static final int	CDB_INVALID_TYPE			= 80008;
	public static final int	CDB_INVALID_TRUST			= 80009;
	public static final int	CDB_CANNOT_ADD				= 80010;
	public static final int	CDB_ALREADY_IN				= 80011;
	public static final int	CDB_UNKNOWN_TYPE			= 80012;
	public static final int	CDB_NO_CHAIN				= 80020;
	public static final int	CDB_BROKEN_OR_UNTRUSTED_CHAIN = 80021;
	/**
	 * These codes sit in the CertDatabase band but carry verification status names, VERIFIED and
	 * TRUSTED among them, next to the failure codes above.
	 */
	public static final int CDB_VERIFYSTATUS_VERIFIED   = 82100;
	public static final int CDB_VERIFYSTATUS_TRUSTED    = 82101;
	public static final int CDB_VERIFYSTATUS_UNTRUSTED  = 82111;
	public static final int CDB_VERIFYSTATUS_NOT_EVAL_OR_INHERIT = 82112;
	public static final int CDB_VERIFYSTATUS_UNSUPPORTED_CRIT_EXT = 82113;
	public static final int CDB_VERIFYSTATUS_NO_ISSUER_FOUND    = 82114;

	/*
	 * LDAP module
	 */
	public static final int	LDAP_NO_USER				= 90000;
	public static final int	LDAP_WRONG_PWD				= 90001;
	public static final int	LDAP_UNAVAILABLE			= 90002;
	public static final int	LDAP_UNKNOWN				= 90003;
	public static final int	LDAP_WRONG_TYPE				= 90004;
	public static final int	LDAP_CONNECTION				= 90005;
	public static final int LDAP_NO_SUCH_FIELD          = 90006;
	/**
	 * The LDAP codes step to 90010 and 90020 for URL and interruption problems, leaving a gap
	 * after the lookup failures.
	 */
	public static final int	LDAP_MALFORMED_URL          = 90010;
	public static final int	LDAP_INTERRUPTED            = 90020;

	/*
	 * HTTP module
	 */
	public static final int	HTTP_NO_LOCALHOSTNAME       = 91000;
	public static final int	HTTP_FAILED_RECOVER         = 91001;
	public static final int	HTTP_FAILED_CONNECT         = 91002;
	public static final int	HTTP_FAILED_IO              = 91003;
	/**
	 * The HTTP status number appears only in the name: HTTP_404 has the value 91004, not 404.
	 */
	public static final int	HTTP_404                    = 91004;
	public static final int	HTTP_403                    = 91005;
	public static final int	HTTP_407                    = 91006;
	public static final int	HTTP_ERROR                  = 91007;
	public static final int HTTP_PROXY_ERROR           = 91008;

	/*
	 * HTTPS module
	 */
	public static final int	HTTPS_SSLHANDSHAKE_ERROR    = 92000;
	public static final int	HTTPS_SERVER_NOT_AUTHENTICATED = 92001;
	public static final int	HTTPS_SSL_PROTOCOL_ERROR    = 92002;
	public static final int	HTTPS_SSL_KEY_ERROR         = 92003;

	/*
	 * DTS Module
	 */
	public static final int DTS_ERROR            = 93000;
	public static final int DTS_NO_SRV           = 93001;
	public static final int DTS_NO_ALG           = 93002;

	/*
	 * Astrosign error codes
	 */

	
	public static final int	AS_VENDOR_NET_ERR          = 0x80000200;
	/**
	 * The base literal 0x80000200 has its top bit set, so this constant and every code derived
	 * from it is a negative int and sorts below all other codes here. Each code is the base plus a
	 * small offset, so AS_VENDOR_NET_TIMEOUT is the base plus 10.
	 */
	public static final int	AS_VENDOR_NET_UNK          = AS_VENDOR_NET_ERR + 0x1;
	public static final int	AS_VENDOR_NET_CONN         = AS_VENDOR_NET_ERR + 0x2;
	public static final int	AS_VENDOR_NET_RCV          = AS_VENDOR_NET_ERR + 0x3;
	public static final int	AS_VENDOR_NET_SND          = AS_VENDOR_NET_ERR + 0x4;
	public static final int	AS_VENDOR_NET_NOSOCK       = AS_VENDOR_NET_ERR + 0x5;
	public static final int	AS_VENDOR_NET_ARGS         = AS_VENDOR_NET_ERR + 0x6;
	public static final int	AS_VENDOR_NET_LIB          = AS_VENDOR_NET_ERR + 0x7;
	public static final int	AS_VENDOR_NET_MEM          = AS_VENDOR_NET_ERR + 0x8;
	public static final int	AS_VENDOR_NET_MSGS         = AS_VENDOR_NET_ERR + 0x9;
	public static final int	AS_VENDOR_NET_TIMEOUT      = AS_VENDOR_NET_ERR + 0xA;
	public static final int	AS_VENDOR_NET_WND          = AS_VENDOR_NET_ERR + 0xB;
	public static final int	AS_VENDOR_NET_AGAIN        = AS_VENDOR_NET_ERR + 0xC;
	public static final int	AS_VENDOR_NET_QUIT         = AS_VENDOR_NET_ERR + 0xD;
	public static final int	AS_VENDOR_NO_SERVER        = AS_VENDOR_NET_ERR + 0xE;
	public static final int	AS_VENDOR_NOCARD_FOUND     = AS_VENDOR_NET_ERR + 0xF;
	public static final int	AS_VENDOR_REMOTE_CALLE     = AS_VENDOR_NET_ERR + 0x10;

	/**
	 * These two codes continue at offsets 0x13 and 0x14 from the same base.
	 */
	public static final int	AS_VENDOR_INVALID_MAC      = AS_VENDOR_NET_ERR + 0x13;
	public static final int	AS_VENDOR_NO_MAC_KEY       = AS_VENDOR_NET_ERR + 0x14;

}
