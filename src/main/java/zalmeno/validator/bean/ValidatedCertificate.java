/*
 * Holds a CAPI certificate with its display fields as strings and the outcome of the revocation,
 * time and trust checks, on top of the message list of ValidatedBean. The status values live in
 * one CertificateStatus object that any status setter creates on first use. Most status getters
 * throw CapiException while it is still null, so a status value must be stored before one is read.
 * newInstance fills the string fields from a Certificate. Two instances are equal when their
 * wrapped internal certificates are equal, and the issuer field can link instances into a chain.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.x509status.CertificateStatus;
import zalmeno.validator.x509status.CrlBean;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.vol.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ValidatedCertificate extends ValidatedBean {

	/**
	 * Serial number as a hex string, produced by Util.bigIntToHexStr in newInstance.
	 */
	private String certSerial = null;
	/**
	 * Start of validity as formatted text (dd/MM/yyyy HH:mm:ss zzz in the zone of
	 * Constants.DEFAULT_TIMEZONE), not as a Date.
	 */
	private String certNotBefore = null;
	/**
	 * End of validity, formatted the same way as certNotBefore.
	 */
	private String certNotAfter = null;
	private String certSubject = null;
	private String certIssuer = null;
	/**
	 * Name taken from Certificate.getName in newInstance, kept apart from the subject DN in
	 * certSubject.
	 */
	private String certName = null;
	/**
	 * Issuer as another instance of this class; newInstance leaves it null, so any chain is linked
	 * by the caller.
	 */
	private ValidatedCertificate issuer;

	// Caratteristiche riassunte dal controllo di OCSP/CRL

	private CertificateStatus certStatus = null;

	/**
	 * Wrapped CAPI certificate, left out of JSON by the annotated getter; equals compares the
	 * internal certificates reached through it.
	 */
	private Certificate cert = null;
	
	/**
	 * Indicates if the RSA signature verification of the certificate succeeded
	 */
	private boolean rsVerified = false;

	/**
	 * 
	 * @return the internal bean CAPI Certificate
	 */
	@JsonIgnore
	public Certificate getCert() {
		return cert;
	}

	public void setCert(Certificate cert) {
		this.cert = cert;
	}

	public String getCertSerial() {
		return certSerial;
	}

	public void setCertSerial(String certSerial) {
		this.certSerial = certSerial;
	}

	public String getCertNotBefore() {
		return certNotBefore;
	}

	public void setCertNotBefore(String certNotBefore) {
		this.certNotBefore = certNotBefore;
	}

	public String getCertNotAfter() {
		return certNotAfter;
	}

	public void setCertNotAfter(String certNotAfter) {
		this.certNotAfter = certNotAfter;
	}

	public String getCertSubject() {
		return certSubject;
	}

	public void setCertSubject(String certSubject) {
		this.certSubject = certSubject;
	}

	public String getCertIssuer() {
		return certIssuer;
	}

	public void setCertIssuer(String certIssuer) {
		this.certIssuer = certIssuer;
	}

	public ValidatedCertificate getIssuer() {
		return issuer;
	}

	public void setIssuer(ValidatedCertificate issuer) {
		this.issuer = issuer;
	}

	/**
	 * Nome subject riassunto dalla capi
	 * 
	 * @return
	 */
	public String getCertName() {
		return certName;
	}

	public void setCertName(String name) {
		this.certName = name;
	}

	/**
	 * Before any status setter has run, this throws CapiException with CERT_INTERNAL_ERR rather
	 * than returning false; the other status getters follow the same rule.
	 */
	public boolean isCertRevoked() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getCertRevoked();
	}

	/**
	 * Each status setter creates the shared CertificateStatus if needed, so calling any one of
	 * them, even with false or null, makes every status getter stop throwing; values never set
	 * then come from the CertificateStatus defaults.
	 */
	public void setCertRevoked(boolean certRevoked) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setCertRevoked(certRevoked);
	}

	public boolean isCertTimeValid() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getCertTimeValid();
	}

	public void setCertTimeValid(boolean certTimeValid) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setCertTimeValid(certTimeValid);
	}

	public boolean isCertCorrupted() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getCertCorrupted();
	}

	public void setCertCorrupted(boolean certCorrupted) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setCertCorrupted(certCorrupted);
	}

	public boolean isCertTrusted() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getCertTrusted();
	}

	public void setCertTrusted(boolean certTrusted) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setCertTrusted(certTrusted);
	}

	public boolean isCertValid() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getCertValid();
	}

	public void setCertValid(boolean certValid) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setCertValid(certValid);
	}

	/**
	 * Reads a plain field rather than the shared status object, so it needs no earlier status
	 * setter; newInstance copies it from the Certificate.
	 */
	public boolean isRsVerified() throws CapiException {
		return this.rsVerified;
	}

	public void setRsVerified(boolean rsVerified) {
		this.rsVerified = rsVerified;
	}

	public Date getRevocationDate() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getRevocationDate();
	}

	public void setRevocationDate(Date revocationDate) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setRevocationDate(revocationDate);
	}

	public String getRevocationReason() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getRevocationReason();
	}

	public void setRevocationReason(String revocationReason) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setRevocationReason(revocationReason);
	}

	/**
	 * Unlike the other status getters, this one creates an empty CertificateStatus instead of
	 * throwing, so calling it also lets the other status getters return values.
	 */
	public String getInvalidityReason() throws CapiException {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		return this.certStatus.getInvalidityReason();
	}

	public void setInvalidityReason(String invalidityReason) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setInvalidityReason(invalidityReason);
	}

	public String getCrlStatus() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getCrlStatus();
	}

	public void setCrlStatus(String crlStatus) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setCrlStatus(crlStatus);
	}

	public String getVerificationType() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getVerificationType();
	}

	public void setVerificationType(String verificationType) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setVerificationType(verificationType);
	}

	public CrlBean getCrlBean() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.getCrlBean();
	}

	public void setCrlBean(CrlBean crlBean) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setCrlBean(crlBean);
	}

	public boolean isCheckAnotherHelper() throws CapiException {
		if (this.certStatus == null)
			throw new CapiException(
					"Undefined certificate status. CRL/OCSPHelper was not called",
					CapiException.CERT_INTERNAL_ERR);
		return this.certStatus.isCheckAnotherHelper();
	}

	public void setCheckAnotherHelper(boolean checkAnotherHelper) {
		if (this.certStatus == null)
			this.certStatus = new CertificateStatus();
		this.certStatus.setCheckAnotherHelper(checkAnotherHelper);
	}

	/**
	 * Copies the issuer and subject DN, both validity dates, the serial in hex, the name and the
	 * RSA verification flag from cert; certStatus stays null, so the status getters still throw
	 * until a status value is stored.
	 */
	public static ValidatedCertificate newInstance(Certificate cert) {
		SimpleDateFormat df;

		// Initialization
		ValidatedCertificate vCertificate = new ValidatedCertificate();
		try {
			// The zzz pattern appends the zone name, and setting Constants.DEFAULT_TIMEZONE makes
			// the same instant format the same way whatever the JVM default zone is.
			df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			df.setTimeZone(Constants.DEFAULT_TIMEZONE);
			vCertificate.setCert(cert);
			vCertificate.setCertIssuer(cert.getIssuerDN());
			vCertificate.setCertSubject(cert.getSubjectDN());
			// Both validity dates come from the object returned by getInternalCert, not from the
			// CAPI wrapper itself.
			vCertificate
					.setCertNotAfter(df.format(cert
							.getInternalCert()
							.getNotAfter()));
			vCertificate
					.setCertNotBefore(df.format(cert
							.getInternalCert()
							.getNotBefore()));
			vCertificate.setCertSerial(Util.bigIntToHexStr(cert
					.getSerialNumber()));
			vCertificate.setCertName(cert.getName());
			vCertificate.setRsVerified(cert.isRsVerified());			
		} catch (CapiException exception) {

		}
		// If a CapiException is thrown part way through, the fields set before it keep their
		// values, the later ones stay null, and the partly filled instance is still returned.
		return vCertificate;

	}

	@Override
	public boolean equals(Object anObject) {
		// Equality rests only on the internal certificates and ignores messages, status and the
		// string fields; both instances need a Certificate set, because getCert is dereferenced
		// with no null check.
		if (anObject instanceof ValidatedCertificate 
				&& ((ValidatedCertificate)anObject).getCert().getInternalCert().equals(this.getCert().getInternalCert()))
			return true;
		return false;
	}
	
}
