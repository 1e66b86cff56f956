/*
 * Mutable bean holding one set of credentials: a user and password, an OTP value with its OTP
 * type, an HSM type, and a delegated user, password and domain. Every field is a String that
 * starts as null, and each getter returns exactly the reference its setter last stored. It has no
 * methods beyond plain get and set pairs, and no field is checked against another.
 */
package it.sellatec.ellips.capi.rs.util;

public class Auth {
	private String user;
	private String userPWD;
	private String otpPwd;
	private String typeOtpAuth;
	private String typeHSM;
	/**
	 * The delegated fields keep their underscores in the accessor names, so the methods are
	 * getDelegated_user and setDelegated_user rather than camel case.
	 */
	private String delegated_user;
	private String delegated_password;
	private String delegated_domain;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUserPWD() {
		return userPWD;
	}

	public void setUserPWD(String userPWD) {
		this.userPWD = userPWD;
	}

	public String getOtpPwd() {
		return otpPwd;
	}

	public void setOtpPwd(String otpPwd) {
		this.otpPwd = otpPwd;
	}

	public String getTypeOtpAuth() {
		return typeOtpAuth;
	}

	public void setTypeOtpAuth(String typeOtpAuth) {
		this.typeOtpAuth = typeOtpAuth;
	}

	public String getTypeHSM() {
		return typeHSM;
	}

	public void setTypeHSM(String typeHSM) {
		this.typeHSM = typeHSM;
	}

	public String getDelegated_user() {
		return delegated_user;
	}

	public void setDelegated_user(String delegated_user) {
		this.delegated_user = delegated_user;
	}

	public String getDelegated_password() {
		return delegated_password;
	}

	public void setDelegated_password(String delegated_password) {
		this.delegated_password = delegated_password;
	}

	public String getDelegated_domain() {
		return delegated_domain;
	}

	public void setDelegated_domain(String delegated_domain) {
		this.delegated_domain = delegated_domain;
	}
}
