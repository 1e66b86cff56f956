/*
 * Answers true to every host-name and certificate question, so a caller that consults it goes on
 * past mismatched hosts, invalid, expired or not-yet-valid certificates, and untrusted
 * certificates.
 */
package it.sellatec.vol.network;

import it.sellatec.ellips.capi.http.HttpsTrustManagerInterface;

public class HttpsTrustAll implements HttpsTrustManagerInterface {

	@Override
	public boolean continueWithInvalidHost(String reqName, String realName) {
		return true;
	}

	@Override
	public boolean continueWithInvalidCert(byte[] cert, boolean notYetValid,
			boolean expired) {
		return true;
	}

	@Override
	public boolean continueWithUntrustedCert(byte[] cert) {
		return true;
	}

	@Override
	public boolean canGoOn() {
		return true;
	}
}
