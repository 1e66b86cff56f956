/*
 * Holds a one-time password string as ExtendedCredentials, returned unchanged by getOtp.
 */
package it.sellatec.ellips.capi.rs;

import it.sellatec.ellips.capi.core.ExtendedCredentials;

public class OtpCredentials implements ExtendedCredentials {
	private String otp;

	public OtpCredentials(String otp) {
		this.otp = otp;
	}
	
	public String getOtp() {
		return this.otp;
	}
}
