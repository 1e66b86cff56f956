/*
 * Checked exception for the LDAP classes that carries a numeric error code and an optional detail
 * reason. All constructors chain to the four-argument one, with the reason defaulting to -1 and
 * the cause to null when not given.
 */
package it.sellatec.ellips.capi.ldap;

public class LdapException extends Exception 
{

	/**
	 * NULL_ARGS stands apart from the 900xx LDAP codes; of those, LdapClient and LdapEntry use
	 * LDAP_UNKNOWN, LDAP_NO_SUCH_FIELD and LDAP_MALFORMED_URL.
	 */
	public static final int NULL_ARGS = 1001; 
	
	public static final int LDAP_NO_USER = 90000;
	public static final int LDAP_WRONG_PWD = 90001;
	public static final int LDAP_UNAVAILABLE = 90002;
	public static final int LDAP_UNKNOWN = 90003;
	public static final int LDAP_WRONG_TYPE = 90004;
	public static final int LDAP_CONNECTION = 90005;
	public static final int LDAP_NO_SUCH_FIELD = 90006;
	public static final int LDAP_MALFORMED_URL = 90010;

	public static final int LDAP_INTERRUPTED = 90020;


	public LdapException(String message, int errorCode) {
		this(message,errorCode,-1);
	}
	
	public LdapException(String message, int errorCode, int reason) {
		this(message,errorCode,reason,null);
	}
	
	public LdapException(String message, int errorCode, Throwable innerException) {
		this(message,errorCode,-1,innerException);
	}
	
	public LdapException(String message, int errorCode, int reason, Throwable innerException) {
		super(message, innerException);
		this.errorCode = errorCode;
		this.detailReason = reason;
	}

	public int getErrorCode() {
		return errorCode;
	}
	public int getDetailReason() {
		return this.detailReason;
	}
	
	private int errorCode = 0;
	private int detailReason = -1;
}
