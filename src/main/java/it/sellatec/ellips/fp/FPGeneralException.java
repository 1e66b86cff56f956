/*
 * A checked exception that carries a numeric error code next to its message. The code is set once
 * by the constructor and read back with getErrorCode. The negative constants are codes that
 * callers may pass, but nothing here checks that a given code is one of them.
 */
package it.sellatec.ellips.fp;

public class FPGeneralException extends Exception {

	/**
	 * The only constructor always overwrites this, so the 0 default is never what getErrorCode
	 * returns.
	 */
	private int errCode = 0;
	
	public static final int GENERAL_ERROR = -1;
	public static final int CAPI_ERROR = -2;
	public static final int TK_NO_ACCESS = -3;
	public static final int CRED_NOT_VALID = -4;
	public static final int NO_CRED_FOUND = -5;
	public static final int OBJ_NOT_CERT = -6;
	public static final int CERT_REVOKED = -7;
	public static final int CRL_ERROR = -8;
	public static final int CRL_OFFLINE_ERROR = -9;
	public static final int CERT_REV_NOW = -10;
	public static final int CERT_REV_SIGNTIME = -11;
	public static final int CERT_REV_EVERYTIME = -12;
	public static final int CERT_INVALID_NOW = -13;
	public static final int CERT_INVALID_SIGNTIME = -14;
	public static final int OCSP_ERROR = -15;
	public static final int CERTSTATUS_UNKNOWN = -16;
	
	
	public FPGeneralException(String message, int errorCode) {
        super(message);
        this.errCode = errorCode;
    }
	
	public int getErrorCode(){
		return errCode;
	}

}
