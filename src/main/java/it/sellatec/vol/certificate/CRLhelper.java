/*
 * Supplies verifiers that check revocation by CRL, and also checks revocation by fetching CRLs
 * directly. getCrlForCertificate runs a fresh verifier over the shared certificate store and
 * returns the CRL it loaded. validateCertificateRevocation downloads each given address in turn,
 * parses it as an X.509 CRL and decides from the first one signed by the named issuer. The
 * inherited validateCertificate uses newVerifier and reports "NOT FOUND" when the status stays
 * unknown.
 */
package it.sellatec.vol.certificate;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.http.Verifier;
import it.sellatec.vol.utils.ConfigFile;
import zalmeno.validator.x509status.RevocationBean;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import it.sellatec.vol.network.HTTPShelper;
import it.sellatec.vol.network.Helper;
import it.sellatec.vol.network.LDAPhelper;

import org.slf4j.Logger;

/**
 * Revocation by CRL, fetched over HTTP or LDAP from the certificate's distribution points and kept
 * in the configured CRL folder.
 */
public class CRLhelper extends CertificateHelper {

	public CRLhelper(ConfigFile conf, Logger logger) {
		super(conf, logger);
	}

	@Override
	protected Verifier newVerifier(CertDB cdb) throws CapiException {
		Verifier verifier = new Verifier(new HttpsClient(cdb));
		verifier.setMode(Verifier.CRL_ONLINE_IF_NEEDED_MODE, false, true, true, null);
		// The configured crl.http.timeout, or 5000 when it is unset, is passed to setLdapParams.
		verifier.setLdapParams(conf.getIntElement("crl.http.timeout", 5000));
		String crlDir = conf.getElement("crl.dir", null);
		// A null or empty crl.dir leaves the verifier's CRL folder unset.
		if (crlDir != null && !crlDir.isEmpty())
			verifier.setCRLDirPath(crlDir);
		return verifier;
	}

	@Override
	protected String unknownRevocationStatus() {
		return "NOT FOUND";
	}

	/** The CRL that covers the certificate, from its distribution points. */
	public CRL getCrlForCertificate(Certificate cert) throws CapiException {
		// Each call builds its own verifier, but all of them share the certificate store that
		// openCertDB reads once.
		Verifier verifier = newVerifier(openCertDB());
		try {
			verifier.verify(cert.getDerEncoded(), true);
		} catch (CapiException e) {
			// A CapiException is rethrown as it is, so its code is kept; any other failure becomes
			// INTERNAL_ERR.
			throw e;
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
		// The verify call can finish without loading a CRL, so the caller gets an exception rather
		// than null.
		if (verifier.getCRL() == null)
			throw new CapiException("No CRL found for the certificate", CapiException.INTERNAL_ERR);
		return verifier.getCRL();
	}

	/**
	 * The revocation status, at the given date, of a certificate named by its serial number (hex)
	 * and issuer, in the first CRL of the given addresses that the issuer has signed.
	 */
	public RevocationBean validateCertificateRevocation(String serialnumber, String issuerdn, String[] urls, String signTS) {
		RevocationBean bean = new RevocationBean();
		bean.setSerialnumber(serialnumber);
		// Any failure with one address (download, parse, issuer name, serial or date) is logged,
		// and the next address is tried.
		for (String url : urls) {
			try {
				Helper helper = url.toLowerCase().startsWith("ldap")
						? new LDAPhelper(conf)
						: new HTTPShelper(conf, logger);
				X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
						.generateCRL(new ByteArrayInputStream(helper.retrieveData(url)));
				// A CRL from another issuer is skipped without any error.
				if (!crl.getIssuerX500Principal().equals(new X500Principal(issuerdn)))
					continue;
				bean.setCrlStatus("VALID");
				// The serial is read as hex, so "1A2B" is 6699. Text that is not hex throws, and
				// the next address is tried.
				X509CRLEntry entry = crl.getRevokedCertificate(new BigInteger(serialnumber, 16));
				Date at = new SimpleDateFormat(DATE_FORMAT).parse(signTS);
				// The certificate counts as revoked only if its revocation date is at or before
				// signTS. A revocation at 10:00 with a signing time of 10:00 counts, but one at
				// 10:01 does not.
				if (entry != null && !entry.getRevocationDate().after(at)) {
					bean.setCertRevoked(true);
					bean.setRevocationDate(entry.getRevocationDate());
					// The text is the reason's enum name, or "" when the entry carries no reason.
					bean.setRevocationReason(entry.getRevocationReason() == null ? "" : entry.getRevocationReason().toString());
					bean.setInvalidityReason("REVOKED");
				}
				return bean;
			} catch (Exception e) {
				logger.error("CRL " + url + ": " + e.getMessage());
			}
		}
		// This is reached for an empty array too, or when no address gave a usable CRL of this
		// issuer.
		bean.setCrlStatus("NOT FOUND");
		bean.setInvalidityReason("Unknown revocation status");
		return bean;
	}
}
