package zalmeno.validator.bean;

import zalmeno.validator.constants.StatusValidation;

import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * Revocation status of a certificate as read from the CRLs or OCSP responses embedded in a
 * signature. validationType stays NONE when none of them covers the certificate.
 */
public class CertStatusValidation {
	private StatusValidation validationType = StatusValidation.NONE;
	private RefCRL crl;
	private BasicOCSPResp ocsp;
	private int reasonCode;
	private Date revocationDate;
	private boolean revoked = false;

	public StatusValidation getValidationType() {
		return validationType;
	}
	public void setValidationType(StatusValidation validationType) {
		this.validationType = validationType;
	}
	public RefCRL getCrl() {
		return crl;
	}
	public void setCrl(RefCRL crl) {
		this.crl = crl;
	}
	public BasicOCSPResp getOcsp() {
		return ocsp;
	}
	public void setOcsp(BasicOCSPResp ocsp) {
		this.ocsp = ocsp;
	}
	public int getReasonCode() {
		return reasonCode;
	}
	public void setReasonCode(int reasonCode) {
		this.reasonCode = reasonCode;
	}
	public Date getRevocationDate() {
		return revocationDate;
	}
	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}
	public boolean isRevoked() {
		return revoked;
	}
	public void setRevoked(boolean revoked) {
		this.revoked = revoked;
	}
}
