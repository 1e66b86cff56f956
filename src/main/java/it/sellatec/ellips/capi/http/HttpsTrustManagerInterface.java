package it.sellatec.ellips.capi.http;

/**
 * Asks the application what to do when an HTTPS server cannot be trusted as it is.
 */
public interface HttpsTrustManagerInterface {

	boolean continueWithInvalidHost(String reqName, String realName);

	boolean continueWithInvalidCert(byte[] cert, boolean notYetValid, boolean expired);

	boolean continueWithUntrustedCert(byte[] cert);

	boolean canGoOn();
}
