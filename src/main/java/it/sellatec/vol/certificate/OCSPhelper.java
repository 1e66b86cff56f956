/*
 * Supplies verifiers that check revocation by OCSP through HttpOCSPClient over the shared
 * certificate store, with OCSP asked first. When the status cannot be found, the inherited
 * validateCertificate reports "OCSP_CHECK".
 */
package it.sellatec.vol.certificate;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HttpOCSPClient;
import it.sellatec.ellips.capi.http.Verifier;
import it.sellatec.vol.utils.ConfigFile;

import org.slf4j.Logger;

/**
 * Revocation by OCSP, asking the responder that the certificate names.
 */
public class OCSPhelper extends CertificateHelper {

	public OCSPhelper(ConfigFile conf, Logger logger) {
		super(conf, logger);
	}

	@Override
	protected Verifier newVerifier(CertDB cdb) throws CapiException {
		Verifier verifier = new Verifier(new HttpOCSPClient(cdb));
		verifier.setMode(Verifier.CRL_NO_VERIFY_MODE, true, false, false, null);
		verifier.setOCSPFirst(true);
		return verifier;
	}

	@Override
	protected String unknownRevocationStatus() {
		// This is the same text that CertificateHelper sets for its OCSP signing-time cases.
		return "OCSP_CHECK";
	}
}
