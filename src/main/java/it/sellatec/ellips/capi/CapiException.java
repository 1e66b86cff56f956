/*
 * Defines a checked exception that carries a numeric error code from the public constants below,
 * grouped by range (1xxx argument, 2xxx PIN and PUK, 10xxx token, 11xxx PKCS#11, 30xxx
 * certificate, 5xxxx envelope and others), plus an optional detail reason. Code can compare
 * getErrorCode against these constants instead of parsing messages. The package-level convert
 * overloads translate exceptions from the INI-file reader and from the PKCS#11 wrapper into these
 * codes, each choosing a fixed message and code from the source error number. A shared static
 * debug switch makes construction and conversion write trace lines through Trace.print.
 */
package it.sellatec.ellips.capi;

import it.sellatec.ellips.capi.util.IniFileException;
import it.sellatec.pkcs11.PKCS11Exception;

public class CapiException extends Exception {

  /**
   * Holds one of the public constants, or a raw negative vendor PKCS#11 code when convert is asked
   * to keep vendor codes; only the constructor assigns it, since there is no setter.
   */
  private int errorCode = 0;
  /**
   * -1 means no detail reason. Only the constructor and setDetailReason in this class change it.
   */
  private int detailReason = -1;
  /**
   * Shared by every instance and settable from anywhere in the package. When true, each
   * constructor call logs its code, message and reason, and each convert call also logs the source
   * error first, so one conversion produces two trace lines.
   */
  static boolean debug = false;

  // BASE SIGNATURE ERROR 1xxx
  public static final int NULL_ARGS = 1001;
  public static final int WRONG_ARGS = 1002;
  public static final int INTERNAL_ERR = 1003;
  public static final int NOT_SUPPORTED = 1004;
  public static final int USER_CANCELED = 1005;

  // TOKEN AUTHENTICATION ERROR 2xxx
  public static final int PIN_WRONG_OR_ALTERED = 2000;
  public static final int PIN_WRONG = 2001;
  public static final int PIN_BLOCK = 2003;
  public static final int PUK_WRONG = 2005;
  public static final int PIN_INVALID = 2006;
  public static final int PIN_EXPIRED = 2007;
  public static final int PUK_BLOCK = 2008;
  public static final int PUK_INVALID = 2009;
  public static final int PUK_EXPIRED = 2010;
  public static final int PIN_NOT_BLOCKED = 2011;
  public static final int REMOTE_SIG_INVALID_PASSWORD = 2012;
  public static final int REMOTE_SIG_INVALID_USER = 2013;

  // BASE ERROR 3xxx
  public static final int KEY_FORMAT = 3000;
  public static final int SIGN_ERROR = 3003;
  public static final int INVALID_SIGNATURE = 3010;
  public static final int INVALID_ALGORITHM = 3011;
  public static final int CIPH_ERROR = 3103;

  // FILE ERROR 4XXX
  public static final int FILE_READ_ERROR = 4000;
  public static final int FILE_WRITE_ERROR = 4001;
  public static final int FILE_NOT_FOUND = 4002;

  /**
   * This 5xxx value is a different range from the 5xxxx envelope codes further down, so compare
   * full values rather than leading digits.
   */
  public static final int B64_DECODE = 5001;

  // DATE-FORMAT 6XXX
  public static final int DATE_FORMAT = 6000;
  public static final int NUMBER_FORMAT = 6001;
  public static final int DATE_TIMEZONE = 6002;

  // TOKEN ERROR 10xxx
  public static final int TK_NOT_FOUND = 10000;
  public static final int TK_ALREADY_INITED = 10002;
  /**
   * Distinct from TK_NOT_INITIALIZED (10010): convert maps the "Library not initialized" case here
   * and the "Token is not initialized" case there.
   */
  public static final int TK_NOT_INITED = 10003;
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

  public static final int TK_INTERNAL_ERR = 10040;

  // FILESYSTEM ERROR 12xxx
  public static final int FS_PATH_NOT_EXIST = 12000;
  public static final int FS_PATH_NOT_A_DIR = 12001;
  public static final int FS_FILE_FORMAT = 12003;
  public static final int FS_FILE_SAVE = 12004;
  public static final int FS_NOT_SAME_TKID = 12005;
  public static final int FS_NOT_SAME_HMAC = 12006;

  //P11 ERROR 11xxx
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

  // CERTIFICATE ERROR 30xxx
  public static final int CERT_EXPIRED = 30000;
  public static final int CERT_NOT_YET_VALID = 30001;

  public static final int CERT_FORMAT = 30002;
  public static final int CERT_VERIFY = 30003;
  public static final int CERT_VERIFY_ISS = 30004;

  public static final int CERT_INTERNAL_ERR = 30005;
  public static final int CERT_SUBJ_KEYID_INVALID = 30006;

  public static final int CERT_ALTERED = 30007;

  // CRL ERROR 31xxx
  public static final int CRL_FORMAT = 31000;
  public static final int CRL_VERIFY = 31001;
  public static final int CRL_VERIFY_ISS = 31002;
  public static final int CRL_INTERNAL_ERR = 31003;

  public static final int CRL_NOT_REVOKED = 31004;
  public static final int CRL_RETRIEVE_ERR = 31005;
  public static final int CRL_EXPIRED = 31006;
  public static final int CRL_NOT_YET_VALID = 31007;

  public static final int OCSP_FAILED = 31008;

  /**
   * These values are not in numeric order (31009, 31012, 31010, 31011); only uniqueness matters,
   * because codes are compared by value.
   */
  public static final int CRL_WITHOUT_EXPIRED_CERTS = 31009;
  public static final int CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD = 31012;
  public static final int OCSP_WITHOUT_ARCHIVE_CUTOFF = 31010;
  public static final int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 31011;

  // ENVELOPES ERROR 5xxxx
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

  public static final int ENV_NOT_CIPHERED = 51001;
  public static final int ENV_ALREADY_CIPHERED = 51002;
  public static final int ENV_INVALID_CIPHER = 51010;

  // CDB ERROR 8xxxx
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
  public static final int CDB_NO_CHAIN = 80020;
  public static final int CDB_BROKEN_OR_UNTRUSTED_CHAIN = 80021;
  
  /**
   * The 821xx values form a separate status block inside the 8xxxx CDB range, apart from the 800xx
   * error codes above.
   */
  public static final int CDB_VERIFYSTATUS_VERIFIED = 82100;
  public static final int CDB_VERIFYSTATUS_TRUSTED = 82101;
  public static final int CDB_VERIFYSTATUS_UNTRUSTED = 82111;
  public static final int CDB_VERIFYSTATUS_NOT_EVAL_OR_INHERIT = 82112;
  public static final int CDB_VERIFYSTATUS_UNSUPPORTED_CRIT_EXT = 82113;
  public static final int CDB_VERIFYSTATUS_NO_ISSUER_FOUND = 82114;
  
  
//LDAP Errors 90XXX
  public static final int LDAP_NO_USER = 90000;
  public static final int LDAP_WRONG_PWD = 90001;
  public static final int LDAP_UNAVAILABLE = 90002;
  public static final int LDAP_UNKNOWN = 90003;
  public static final int LDAP_WRONG_TYPE = 90004;
  public static final int LDAP_CONNECTION = 90005;
  public static final int LDAP_NO_SUCH_FIELD = 90006;
  public static final int LDAP_MALFORMED_URL = 90010;
  public static final int LDAP_INTERRUPTED = 90020;

  // HTTP ERROR 91xxx
  public static final int HTTP_NO_LOCALHOSTNAME = 91000;
  public static final int HTTP_FAILED_RECOVER = 91001;
  public static final int HTTP_FAILED_CONNECT = 91002;
  public static final int HTTP_FAILED_IO = 91003;
  public static final int HTTP_404 = 91004;
  public static final int HTTP_403 = 91005;
  public static final int HTTP_407 = 91006;
  public static final int HTTP_ERROR = 91007;
  public static final int HTTP_PROXY_ERROR = 91008;
  
  //HTTPS ERROR 92xxx
  public static final int HTTPS_SSLHANDSHAKE_ERROR = 92000;
  public static final int HTTPS_SERVER_NOT_AUTHENTICATED = 92001;
  public static final int HTTPS_SSL_PROTOCOL_ERROR = 92002;
  public static final int HTTPS_SSL_KEY_ERROR = 92003;

  //DTS ERROR 93xxx
  public static final int DTS_ERROR = 93000;
  public static final int DTS_NO_SRV = 93001;
  public static final int DTS_NO_ALG = 93002;

  // vendor-defined PKCS#11 return codes
  static final int AS_VENDOR_NET_ERR = 0x80000200;
  static final int AS_VENDOR_NET_UNK = AS_VENDOR_NET_ERR + 1;
  static final int AS_VENDOR_NET_CONN = AS_VENDOR_NET_ERR + 2;
  static final int AS_VENDOR_NET_RCV = AS_VENDOR_NET_ERR + 3;
  static final int AS_VENDOR_NET_SND = AS_VENDOR_NET_ERR + 4;
  static final int AS_VENDOR_NET_NOSOCK = AS_VENDOR_NET_ERR + 5;
  static final int AS_VENDOR_NET_ARGS = AS_VENDOR_NET_ERR + 6;
  static final int AS_VENDOR_NET_LIB = AS_VENDOR_NET_ERR + 7;
  static final int AS_VENDOR_NET_MEM = AS_VENDOR_NET_ERR + 8;
  static final int AS_VENDOR_NET_MSGS = AS_VENDOR_NET_ERR + 9;
  static final int AS_VENDOR_NET_TIMEOUT = AS_VENDOR_NET_ERR + 10;
  static final int AS_VENDOR_NET_WND = AS_VENDOR_NET_ERR + 11;
  static final int AS_VENDOR_NET_AGAIN = AS_VENDOR_NET_ERR + 12;
  static final int AS_VENDOR_NET_QUIT = AS_VENDOR_NET_ERR + 13;
  static final int AS_VENDOR_NO_SERVER = AS_VENDOR_NET_ERR + 14;
  static final int AS_VENDOR_NOCARD_FOUND = AS_VENDOR_NET_ERR + 15;
  static final int AS_VENDOR_REMOTE_CALLE = AS_VENDOR_NET_ERR + 16;
  static final int AS_VENDOR_INVALID_MAC = AS_VENDOR_NET_ERR + 19;
  static final int AS_VENDOR_NO_MAC_KEY = AS_VENDOR_NET_ERR + 20;


  /**
   * Leaves the detail reason at -1, the "no detail" marker; every convert overload builds its
   * result through this form.
   */
  public CapiException(String message, int errorCode) {
    this(message , errorCode , -1);
  }

  public CapiException(String message, int errorCode, int detailReason) {
    super(message);
    this.errorCode = errorCode;
    this.detailReason = detailReason;
    // With debug on, new CapiException("Wrong PIN", 2001, 5) logs "[CapiException]2001: Wrong
    // PIN(5)"; a null message appears as the text "null".
    if (debug)
      print("" + errorCode + ": " + message + "(" + detailReason + ")");
  }

  /**
   * After convert(e, isPuk, true) this may be a negative vendor value rather than one of the
   * positive group constants.
   */
  public int getErrorCode() {
    return this.errorCode;
  }

  /**
   * Returns -1 unless a reason was passed to the three-argument constructor or set later through
   * setDetailReason.
   */
  public int getDetailReason() {
    return this.detailReason;
  }

  /**
   * Lets a reason be attached after construction, for example to an exception returned by convert,
   * whose reason is always -1. The field is not final, so the value can still change after the
   * exception has been thrown and caught.
   */
  public void setDetailReason(int detailReason) {
    this.detailReason = detailReason;
  }

  /**
   * The INI exception's message appears only in the debug trace. The result has a null message, a
   * detail reason of -1 and no cause attached, so only the mapped code survives.
   */
  static CapiException convert(IniFileException e) {
    if (debug)
      Trace.print("[CapiException] converting from IniFile exception " +
                  e.getErrorCode() + ":\n" + e.getMessage());
    String message = null;
    int code;
    int reason = -1;

    // 0 maps to TK_REMOVED, 1 to FS_NOT_SAME_TKID and 2 to FS_NOT_SAME_HMAC; any other value,
    // negatives included, maps to FS_FILE_FORMAT. For example, code 7 yields 12003.
    switch (e.getErrorCode()) {
      case 0:
        code = CapiException.TK_REMOVED;
        break;
      case 1:
        code = CapiException.FS_NOT_SAME_TKID;
        break;
      case 2:
        code = CapiException.FS_NOT_SAME_HMAC;
        break;
      default:
        code = CapiException.FS_FILE_FORMAT;
        break;
    }

    return new CapiException(message, code);
  }

  /**
   * Uses PIN wording for the PIN/PUK group and collapses every vendor code into the generic token
   * error.
   */
  static CapiException convert(PKCS11Exception e) {
    return convert(e, false, false);
  }

  /**
   * isPuk changes the result only for the five codes 0x00a0 to 0x00a4, switching each PIN code to
   * its PUK counterpart; vendor codes still collapse.
   */
  static CapiException convert(PKCS11Exception e, boolean isPuk) {
    return convert(e, isPuk, false);
  }

  /**
   * The result's message is always fixed text chosen here, never the PKCS#11 exception's message,
   * and the source exception is not attached as a cause. Any code not listed maps to
   * TK_INTERNAL_ERR.
   */
  static CapiException convert(PKCS11Exception e, boolean isPuk,
                               boolean vendor) {
    if (debug)
      Trace.print("[CapiException] converting from Pkcs11 exception " +
                  e.getCode() + ":\n" + e.getMessage());

    int code;
    int reason = -1;
    String message = null;

    // vendor codes are reported as-is only when requested, otherwise they fall through to the generic error
    switch (e.getCode()) {
      // Worked case: for AS_VENDOR_NET_ERR + 3 with vendor false, control enters at
      // AS_VENDOR_NET_RCV, skips every if block and lands in the 0xffffffff/default group, giving
      // 10040 and "General error on Token". With vendor true it stops at the first if and keeps
      // the raw negative code with the message "AS_VENDOR_NET_RCV".
      case AS_VENDOR_NET_ERR:
        if (vendor) {
          message = "AS_VENDOR_NET_ERR";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_UNK:
        if (vendor) {
          message = "AS_VENDOR_NET_UNK";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_CONN:
        if (vendor) {
          message = "AS_VENDOR_NET_CONN";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_RCV:
        if (vendor) {
          message = "AS_VENDOR_NET_RCV";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_SND:
        if (vendor) {
          message = "AS_VENDOR_NET_SND";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_NOSOCK:
        if (vendor) {
          message = "AS_VENDOR_NET_NOSOCK";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_ARGS:
        if (vendor) {
          message = "AS_VENDOR_NET_ARGS";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_LIB:
        if (vendor) {
          message = "AS_VENDOR_NET_LIB";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_MEM:
        if (vendor) {
          message = "AS_VENDOR_NET_MEM";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_MSGS:
        if (vendor) {
          message = "AS_VENDOR_NET_MSGS";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_TIMEOUT:
        if (vendor) {
          message = "AS_VENDOR_NET_TIMEOUT";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_WND:
        if (vendor) {
          message = "AS_VENDOR_NET_WND";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_AGAIN:
        if (vendor) {
          message = "AS_VENDOR_NET_AGAIN";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NET_QUIT:
        if (vendor) {
          message = "AS_VENDOR_NET_QUIT";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NO_SERVER:
        if (vendor) {
          message = "AS_VENDOR_NO_SERVER";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_NOCARD_FOUND:
        if (vendor) {
          // The message spelling differs from the constant name, so match on the code, not the
          // string.
          message = "AS_VENDOR_NO_CARD_FOUND";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_REMOTE_CALLE:
        if (vendor) {
          message = "AS_VENDOR_REMOTE_CALL_ERROR";
          code = e.getCode();
          break;
        }
      case AS_VENDOR_INVALID_MAC:
        if (vendor) {
          message = "AS_VENDOR_INVALID_MAC";
          code = e.getCode();
          break;
        }
      // This last vendor case must stay directly above the 0xffffffff/default group, because the
      // non-vendor path from every earlier vendor label relies on falling into it.
      case AS_VENDOR_NO_MAC_KEY:
        if (vendor) {
          message = "AS_VENDOR_NO_MAC_KEY";
          code = e.getCode();
          break;
        }
      case 0xffffffff:
      // A default placed mid-switch does not affect selection: the labels after it are still
      // matched by value, and only unmatched codes and vendor fall-through end here.
      default:
        message = "General error on Token";
        code = CapiException.TK_INTERNAL_ERR;
        break;
      case 0x0190:
        message = "Library not initialized";
        code = CapiException.TK_NOT_INITED;
        break;
      case 0x00b6:
      case 0x0191:
        message = "Library already init";
        code = CapiException.TK_ALREADY_INITED;
        break;
      // These five source codes share one result; each group from here on ends in break, so
      // reordering the groups does not change any mapping.
      case 0x00b1:
      case 0x0100:
      case 0x0103:
      case 0x0104:
      case 0x0105:
        message = "cannot login";
        code = CapiException.P11_LOGIN_ERROR;
        break;
      case 0x00b0:
      case 0x00b3:
      case 0x0101:
        message = "User not logged in";
        code = CapiException.TK_NOT_LOGGED;
        break;
      // For this group both wording and code depend on isPuk. For example, 0x00a4 gives PIN_BLOCK
      // (2003) by default and PUK_BLOCK (2008) when isPuk is true.
      case 0x00a0:
        message = (isPuk ? "Wrong PUK" : "Wrong PIN");
        code = (isPuk ? CapiException.PUK_WRONG : CapiException.PIN_WRONG);
        break;
      case 0x00a1:
      case 0x00a2:
        message = (isPuk ? "Invalid PUK" : "Invalid PIN");
        
        code = (isPuk ? CapiException.PUK_INVALID : CapiException.PIN_INVALID);
        break;
      case 0x00a3:
        message = (isPuk ? "Expired PUK" : "Expired PIN");
        code = (isPuk ? CapiException.PUK_EXPIRED : CapiException.PIN_EXPIRED);
        break;
      case 0x00a4:
        message = (isPuk ? "Locked PUK" : "Locked PIN");
        code = (isPuk ? CapiException.PUK_BLOCK : CapiException.PIN_BLOCK);
        break;
      case 0x0030:
        message = "Problem on device";
        code = CapiException.P11_DEVICE_ERROR;
        break;
      case 0x0031:
        message = "No space on device";
        code = CapiException.TK_MEMORY_FULL;
        break;
      case 0x0010:
        message = "Cannot modify label";
        code = CapiException.P11_ATTR_READ_ONLY;
        break;
      case 0x0003:
        message = "Invalid slot";
        code = CapiException.P11_INVALID_SLOT;
        break;
      case 0x00e1:
      case 0x00e2:
        message = "Token is not valid";
        code = CapiException.P11_INVALID_TOKEN;
        break;
      case 0x0011:
      case 0x0170:
        message = "Cannot read private data";
        code = CapiException.P11_ATTR_SENSITIVE;
        break;
      case 0x0069:
      case 0x006a:
        message = "Cannot extract key";
        code = CapiException.P11_KEY_UNEXTRACTABLE;
        break;
      case 0x0070:
      case 0x0071:
        message = "Unsupported mechanism";
        code = CapiException.P11_INVALID_MECHANISM;
        break;
      case 0x0062:
        message = "Unsupported key size";
        code = CapiException.TK_UNSUPPORTED_KEY_LEN;
        break;
      case 0x00e0:
        message = "Token not inserted";
        code = CapiException.TK_NOT_INSERTED;
        break;
      case 0x0068:
        message = "Function not permitted for this type of key";
        code = CapiException.TK_INVALID_USE;
        break;
      // This is the same TK_REMOVED code that convert(IniFileException) produces for INI error 0,
      // so the two sources cannot be told apart by code alone.
      case 0x0032:
        message = "Token removed";
        code = CapiException.TK_REMOVED;
        break;
      case 0x0102:
        message = "Token is not initialized";
        code = CapiException.TK_NOT_INITIALIZED;
        break;
      case 0x0054:
        message = "Function not supported";
        code = CapiException.P11_NOT_SUPPORTED;
        break;
    }

    // Every path through the switch assigns both message and code, which the compiler requires
    // before this use; the detail reason stays -1.
    return new CapiException(message, code);
  }

  /**
   * Used only by the constructor's debug line. The tag has no trailing space, so output reads
   * "[CapiException]2001: ...". The static convert methods call Trace.print directly with their
   * own tag.
   */
  private void print(String message) {
    Trace.print("[CapiException]" + message);
  }

}
