/*
 * Carries the outcome of a revocation lookup for one certificate: a revoked flag, the revocation
 * date, reasons, a CRL status, a serial number and an attached CrlBean. It is a plain mutable bean
 * with no equals, hashCode or toString of its own, so two instances compare by identity.
 */
package zalmeno.validator.x509status;

import java.util.Date;

public class RevocationBean {

    private boolean certRevoked = false;
    private Date revocationDate = null;
    /**
     * The validation date is kept as text, unlike revocationDate, which is a Date. No format is
     * enforced here.
     */
    private String validationDate = "";
    private String serialnumber = "";
    private String revocationReason = "";
    private String invalidityReason = "";
    private String crlStatus = "";
    /**
     * Starts as an empty CrlBean rather than null, but setCrlBean accepts null.
     */
    private CrlBean crlBean = new CrlBean(); // crl bean

    public boolean getCertRevoked() {
        return certRevoked;
    }

    public void setCertRevoked(boolean certRevoked) {
        this.certRevoked = certRevoked;
    }

    public void setCrlStatus(String crlStatus) {
        this.crlStatus = crlStatus;
    }

    public String getCrlStatus() {
        return crlStatus;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public String getSerialnumber() {
        return serialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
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

    public String getValidationDate() {
        return validationDate;
    }

    public void setValidationDate(String validationDate) {
        this.validationDate = validationDate;
    }

}
