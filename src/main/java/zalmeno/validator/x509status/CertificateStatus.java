/*
 * Mutable holder for the result of one certificate revocation check. Each status validator fills
 * it in. X509StatusService then decides from crlStatus whether to accept it or ask the next
 * helper. applyToValidate copies part of it onto a ValidatedCertificate. equals and hashCode
 * compare it by value across all of its fields, including the nested CrlBean. Strings start empty
 * and dates start null, so a fresh instance reads as not valid, not revoked and not trusted.
 */
package zalmeno.validator.x509status;

import zalmeno.validator.bean.ValidatedCertificate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 *
 * Contains a revocation verify result.
 *
 */
public class CertificateStatus {

    /* -- data members ----------------------------------------------------- */

    /** true if the certificate is corrupted */
    private boolean certCorrupted = false;

    /** true if the certificate is valid (this is the overall result) */
    private boolean certValid = false;

    /**
     * true if the certificate is time-valid (the check date is inside validity
     * time)
     */
    private boolean certTimeValid = false;

    /** true if the certificate is trusted */
    private boolean certTrusted = false;

    /** true if the certificate is revoked */
    private boolean certRevoked = false;

    /** true if the system needs to perform a check with another helper */
    private boolean checkAnotherHelper = false;

    /** revocation date, available only if certRevoked is true. */
    private Date revocationDate = null;

    /**
     * Text reason for a revocation. It starts empty rather than null, and toString prints it
     * whether or not a revocation date is set.
     */
    private String revocationReason = "";
    /**
     * Why the certificate is judged invalid. X509StatusService writes "MISSING CONFIGURATION" here
     * when it has no helpers to run.
     */
    private String invalidityReason = "";

    /**
     * status code of the revocation check; "OFFLINE" and "NOT FOUND" make the
     * service try the next helper
     */
    private String crlStatus = "";

    /**
     * source of the revocation check; the crl bean is applied to a validated
     * certificate only if it is "CRL"
     */
    private String verificationType = "";

    /* information about the revocation source (applied only if
     * verificationType is "CRL")
     */
    private CrlBean crlBean = new CrlBean(); // crl bean

    /**
     * Date the check was evaluated against. It takes part in equals and hashCode, but toString
     * does not print it and applyToValidate does not transfer it.
     */
    private transient Date checkDate = null; // validation date

    /* ---- bean methods---- */

    public boolean getCertValid() {
        return certValid;
    }

    public void setCertValid (boolean certValid) {
        this.certValid = certValid;
    }

    public boolean getCertTrusted () {
        return certTrusted;
    }

    public void setCertTrusted (boolean certTrust) {
        certTrusted = certTrust;
    }

    public boolean getCertRevoked () {
         return certRevoked;
    }

    public void setCertRevoked (boolean certRevoked) {
        this.certRevoked = certRevoked;
    }

    public boolean getCertTimeValid () {
        return certTimeValid;
    }

    public void setCertTimeValid (boolean certTimeValid) {
        this.certTimeValid = certTimeValid;
    }

    public boolean getCertCorrupted () {
        return certCorrupted;
    }

    public void setCertCorrupted (boolean certCorrupted) {
        this.certCorrupted = certCorrupted;
    }

    /**
     * X509StatusService calls equals on this value, so a helper that leaves crlStatus null makes
     * the service throw NullPointerException.
     */
    public String getCrlStatus() {
         return crlStatus;
    }

    public void setCrlStatus(String crlStatus) {
        this.crlStatus = crlStatus;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public String getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(String revocationReason) {
        this.revocationReason = revocationReason;
    }

    public String getInvalidityReason() {
        return invalidityReason;
    }

    public void setInvalidityReason(String invalidityReason) {
        this.invalidityReason = invalidityReason;
    }

    public CrlBean getCrlBean() {
        return crlBean;
    }

    public void setCrlBean(CrlBean crlBean) {
        this.crlBean = crlBean;
    }

    public String getVerificationType() {
        return verificationType;
    }

    public void setVerificationType(String verificationType) {
        this.verificationType = verificationType;
    }

    public boolean isCheckAnotherHelper() {
        return this.checkAnotherHelper;
    }

    public void setCheckAnotherHelper(boolean checkAnotherHelper) {
        this.checkAnotherHelper = checkAnotherHelper;
    }

    @Override
    public String toString() {
        // A new formatter is built on each call and used only locally, so no SimpleDateFormat
        // instance is shared between calls. The zzz pattern appends the time-zone name of the
        // default zone.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

        String ret = "CertificateStatus:\n"
                + "corrupted: " + getCertCorrupted() + "\n"
                + "revoked: " + getCertRevoked() + "\n"
                + "time valid: " + getCertTimeValid() + "\n"
                + "trusted: " + getCertTrusted() + "\n"
                + "valid: " + getCertValid() + "\n"
                + "invalidity reason: " + getInvalidityReason() + "\n";

        // The revocation date line appears only when a date is set, so a status without one prints
        // no such line instead of printing "null".
        if (getRevocationDate() != null) {
            ret += "revocation date: " + df.format(getRevocationDate()) + "\n";
        }

        ret += "revocation reason: " + getRevocationReason() + "\n"
                + "check another helper: " + isCheckAnotherHelper() + "\n"
                + "verification type: " + getVerificationType() + "\n"
                + "crl status: " + getCrlStatus() + "\n";

        // The crl bean is printed last, with no trailing newline. After setCrlBean(null), the line
        // is simply left out.
        if (getCrlBean() != null) {
            ret += "crl bean: " + getCrlBean().toString();
        }

        return ret;
    }

    public Date getCheckDate() {
        return this.checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    /**
     * Applies the certificate status to a ValidatedCertificate object.
     *
     * @param vCert ValidatedCertificate to apply
     */
    public void applyToValidate(ValidatedCertificate vCert) {
        // Copies revocation, validity, reasons, CRL status, helper flag and verification type.
        // Corruption, time validity, trust and the check date are not transferred.
        vCert.setCertRevoked(getCertRevoked());
        vCert.setCertValid(getCertValid());
        vCert.setRevocationDate(getRevocationDate());
        vCert.setRevocationReason(getRevocationReason());
        vCert.setInvalidityReason(getInvalidityReason());
        vCert.setCrlStatus(getCrlStatus());
        // verificationType must be non-null here, because equals is called on it. Any value other
        // than exactly "CRL" (case-sensitive), including the empty default, clears the target's
        // crl bean. For "CRL", this status's own CrlBean reference is passed to the setter.
        if (!this.verificationType.equals("CRL")) {
            vCert.setCrlBean(null);
        } else {
            vCert.setCrlBean(this.getCrlBean());
        }
        vCert.setCheckAnotherHelper(this.isCheckAnotherHelper());
        vCert.setVerificationType(getVerificationType());
    }

    /**
     * Value equality over every field, including checkDate and crlBean, which is compared with
     * CrlBean.equals. Each String and Date field may be null, and two nulls count as equal. An
     * instance of a subclass also passes the instanceof test.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CertificateStatus)) {
            return false;
        }
        final CertificateStatus other = (CertificateStatus) obj;
        if ((this.revocationReason == null) ? (other.revocationReason != null) : !this.revocationReason.equals(other.revocationReason)) {
            return false;
        }
        if ((this.invalidityReason == null) ? (other.invalidityReason != null) : !this.invalidityReason.equals(other.invalidityReason)) {
            return false;
        }
        if ((this.crlStatus == null) ? (other.crlStatus != null) : !this.crlStatus.equals(other.crlStatus)) {
            return false;
        }
        if ((this.verificationType == null) ? (other.verificationType != null) : !this.verificationType.equals(other.verificationType)) {
            return false;
        }
        if (this.certCorrupted != other.certCorrupted) {
            return false;
        }
        if (this.certValid != other.certValid) {
            return false;
        }
        if (this.certTimeValid != other.certTimeValid) {
            return false;
        }
        if (this.certTrusted != other.certTrusted) {
            return false;
        }
        if (this.certRevoked != other.certRevoked) {
            return false;
        }
        if (this.checkAnotherHelper != other.checkAnotherHelper) {
            return false;
        }
        if (this.revocationDate == null ? other.revocationDate != null : !this.revocationDate.equals(other.revocationDate)) {
            return false;
        }
        if (this.checkDate == null ? other.checkDate != null : !this.checkDate.equals(other.checkDate)) {
            return false;
        }
        if (this.crlBean == null ? other.crlBean != null : !this.crlBean.equals(other.crlBean)) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same thirteen fields that equals compares, so equal statuses hash alike. Each
     * step computes hash = 37 * hash + part, with booleans as 1 or 0 and null objects as 0 via
     * Objects.hashCode. Example: starting from 3 with certCorrupted true gives 37*3+1 = 112 before
     * the next field is mixed in. Overflow wraps silently in int arithmetic.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 37 * hash + (this.certCorrupted ? 1 : 0);
        hash = 37 * hash + (this.certValid ? 1 : 0);
        hash = 37 * hash + (this.certTimeValid ? 1 : 0);
        hash = 37 * hash + (this.certTrusted ? 1 : 0);
        hash = 37 * hash + (this.certRevoked ? 1 : 0);
        hash = 37 * hash + (this.checkAnotherHelper ? 1 : 0);
        hash = 37 * hash + Objects.hashCode(this.revocationDate);
        hash = 37 * hash + Objects.hashCode(this.revocationReason);
        hash = 37 * hash + Objects.hashCode(this.invalidityReason);
        hash = 37 * hash + Objects.hashCode(this.crlStatus);
        hash = 37 * hash + Objects.hashCode(this.verificationType);
        hash = 37 * hash + Objects.hashCode(this.crlBean);
        hash = 37 * hash + Objects.hashCode(this.checkDate);
        return hash;
    }

}
