/*
 * Holds one session's values as a mutable bean: an int error code and four strings for temporary
 * password, temporary OTP, user name and domain, each stored and returned unchecked.
 */
package it.ralvanex.ca.provider.remotesign;

public class CNSSession {
	/**
	 * Reads 0 until setError_code is called; the string fields read null until set.
	 */
	private int error_code;
	private String tmp_password;
	private String tmp_otp;
	private String user_name;
	private String domain;

	public int getError_code() {
		return error_code;
	}

	public void setError_code(int error_code) {
		this.error_code = error_code;
	}

	public String getTmp_password() {
		return tmp_password;
	}

	public void setTmp_password(String tmp_password) {
		this.tmp_password = tmp_password;
	}

	public String getTmp_otp() {
		return tmp_otp;
	}

	public void setTmp_otp(String tmp_otp) {
		this.tmp_otp = tmp_otp;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
