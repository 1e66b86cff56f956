package it.sellatec.ellips.capi.core;

/**
 * Credential wrapping a one-time password. Unlike the recovery credential, its value can be
 * replaced after construction.
 */
public class StaticSessionCredential implements SessionCredentials {

	private String sessionOtp;

	public StaticSessionCredential(String otp) {
		super();
		this.sessionOtp = otp;
	}

	/**
	 * @return the sessionOtp
	 */
	public String getSessionOtp() {
		return sessionOtp;
	}

	/**
	 * @param sessionOtp the sessionOtp to set
	 */
	public void setSessionOtp(String sessionOtp) {
		this.sessionOtp = sessionOtp;
	}

}
