package it.sellatec.vol.certificate;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.Verifier;
import it.sellatec.vol.bean.CertificateBean;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.ConfigFile;

import org.bouncycastle.asn1.x509.CRLReason;
import org.slf4j.Logger;

/**
 * Checks a certificate at a date with the library's Verifier (chain in the certificate store,
 * validity, revocation) and reports the outcome as a CertificateBean. The subclasses choose how
 * revocation is checked: CRLhelper by CRL, OCSPhelper by OCSP.
 */
public abstract class CertificateHelper {

	protected static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss zzz";

	protected final ConfigFile conf;
	protected final Logger logger;

	protected CertificateHelper(ConfigFile conf, Logger logger) {
		this.conf = conf;
		this.logger = logger;
	}

	/** A verifier over the configured certificate store, set for this helper's revocation check. */
	protected abstract Verifier newVerifier(CertDB cdb) throws CapiException;

	/** The crlStatus reported when the revocation status could not be found. */
	protected abstract String unknownRevocationStatus();

	private CertDB certDB = null;

	/** The configured certificate store, read once. */
	protected synchronized CertDB openCertDB() throws CapiException {
		if (certDB == null)
			certDB = new CertDB(conf.getElement("certdb.file"), conf.getElement("certdb.pwd"), false);
		return certDB;
	}

	/**
	 * @param cert the certificate
	 * @param date the date of the check, in the validator's format dd/MM/yyyy HH:mm:ss zzz
	 * @param checkCertificate false checks the revocation only
	 * @param isRsVerified the signature comes from a remote signature already verified
	 */
	public CertificateBean validateCertificate(Certificate cert, String date, boolean checkCertificate, boolean isRsVerified) {
		CertificateBean bean;
		try {
			bean = new CertificateBean(cert.getEncoded());
		} catch (CapiException | VolException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		try {
			Verifier verifier = newVerifier(openCertDB());
			verifier.setSignTime(date, DATE_FORMAT);
			int[] status = verifier.verify(cert.getDerEncoded(), !checkCertificate);
			certificateStatus(bean, status[0], checkCertificate || isRsVerified);
			revocationStatus(bean, status[1], verifier);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			bean.setCerValid(false);
			bean.setInvalidityReason("Unknown " + e.getMessage());
			bean.setCrlStatus(unknownRevocationStatus());
		}
		return bean;
	}

	private static void certificateStatus(CertificateBean bean, int status, boolean checked) {
		bean.setCertTimeValid(true);
		bean.setCerTrust(true);
		bean.setCerValid(true);
		switch (status) {
		case Verifier.CERT_EXPIRED_AT_SIGNTIME:
		case Verifier.CERT_EXPIRED_NOW:
			invalid(bean, "Expired");
			bean.setCertTimeValid(false);
			break;
		case Verifier.CERT_NOT_YET_VALID_AT_SIGNTIME:
		case Verifier.CERT_NOT_YET_VALID_NOW:
			invalid(bean, "Not yet valid");
			bean.setCertTimeValid(false);
			break;
		case Verifier.CERT_UNTRUSTED:
		case Verifier.CDB_NO_CHAIN:
		case Verifier.CDB_BROKEN_OR_UNTRUSTED_CHAIN:
			bean.setCerTrust(false);
			invalid(bean, "Untrusted");
			break;
		case Verifier.CDB_TEMPORALLY_INVALID_CHAIN_AT_NOW:
		case Verifier.CDB_TEMPORALLY_INVALID_CHAIN_AT_SIGNTIME:
			invalid(bean, "Chain not valid at the date");
			break;
		case Verifier.CERT_ALTERED:
		case Verifier.CERT_SUBJ_KEYID_INVALID:
			bean.setCertCorrupted(true);
			invalid(bean, "Altered");
			break;
		case Verifier.CERT_NOT_VERIFIED:
			if (checked)
				invalid(bean, "Not verified");
			break;
		default:
			break;
		}
	}

	private void revocationStatus(CertificateBean bean, int status, Verifier verifier) {
		switch (status) {
		case Verifier.CERT_NOT_REVOKED:
		case Verifier.CERT_NOT_VERIFIED:
			bean.setCrlStatus("VALID");
			bean.getCrlBean().setCrlValid(true);
			break;
		case Verifier.CERT_REVOKED:
			bean.setCertRevoked(true);
			bean.setCrlStatus("REVOKED");
			bean.setRevocationReason(String.valueOf(verifier.getRevReason()));
			if (verifier.getRevTime() != null)
				bean.setRevocationDate(verifier.getRevTime().toString());
			invalid(bean, verifier.getRevReason() == CRLReason.certificateHold ? "Suspended" : "Revoked");
			break;
		case Verifier.CERT_NOT_REVOKED_AT_SIGNTIME_REVOKED_NOW:
			bean.setCrlStatus("OCSP_CHECK");
			invalid(bean, "Not revoked at signing time but revoked now");
			break;
		case Verifier.OCSP_WITHOUT_ARCHIVE_CUTOFF:
			bean.setCrlStatus("OCSP_CHECK");
			invalid(bean, "OCSP response without cutoff extension");
			break;
		default:
			bean.setCrlStatus(unknownRevocationStatus());
			invalid(bean, "Unknown revocation status");
			break;
		}
	}

	private static void invalid(CertificateBean bean, String reason) {
		bean.setCerValid(false);
		bean.setInvalidityReason(bean.getInvalidityReason().isEmpty() ? reason : bean.getInvalidityReason() + "\n" + reason);
	}
}
