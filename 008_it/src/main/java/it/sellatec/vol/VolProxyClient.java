package it.sellatec.vol;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.vol.bean.CertificateBean;
import it.sellatec.vol.exception.VolException;

import org.slf4j.Logger;

/**
 * Client of the remote certificate check that Validator uses when "verify.proxycertverify" is set
 * (endpoint in "verify.proxycertverify.endpoint"). The request/response format of that service is
 * not known from the code that calls it, so no check is sent: VerifyCertificate fails with a
 * VolException, which Validator reports as a failed certificate check.
 */
public class VolProxyClient {

	private final String endpoint;
	private final Logger logger;

	public VolProxyClient(String endpoint, Logger logger) {
		this.endpoint = endpoint;
		this.logger = logger;
	}

	public CertificateBean VerifyCertificate(Certificate cert, String date) throws VolException, CapiException {
		logger.error("remote certificate check at " + endpoint + " is not available");
		throw new VolException("remote certificate check not available: " + endpoint);
	}
}
