/*
 * Holds descriptive data about one certificate revocation list as plain strings plus a validity
 * flag, so dates, serial and version stay in whatever text form the filling code chose. It is
 * attached to CertificateStatus and RevocationBean. CertificateStatus.applyToValidate forwards it
 * only when the verification type is "CRL". Every string starts as "" rather than null, but the
 * setters accept null, and equals and hashCode tolerate it.
 */
package zalmeno.validator.x509status;

import java.util.Objects;

public class CrlBean {

    /* A bean containing main CRL informations */
    private String issuerDn = "";
    /**
     * thisUpdate and nextUpdate are stored as text, so comparing or ordering them requires parsing
     * by the caller. Nothing here keeps nextUpdate later than thisUpdate.
     */
    private String thisUpdate = "";
    private String nextUpdate = "";
    private String serial = "";
    private String signAlgName = "";
    private String crlStatusExplained = "";
    private String expiredCertsOnCRL = "";
    private String issuingDistributionPointName = "";
    /**
     * downloadedUrl and cacheFile take part in equals and hashCode, but toString never prints
     * them.
     */
    private String downloadedUrl = "";
    private String version = "";
    private String cacheFile = "";
    /**
     * Defaults to false, so a freshly created bean reports an invalid list until setCrlValid says
     * otherwise.
     */
    private boolean crlValid = false;

    public boolean isCrlValid() {
        return crlValid;
    }

    public void setCrlValid(boolean crlValid) {
        this.crlValid = crlValid;
    }

    /**
     * The accessors for issuerDn use the name IssuerDN, and getSigAlgName/setSigAlgName read and
     * write the signAlgName field.
     */
    public String getIssuerDN() {
        return issuerDn;
    }

    public void setIssuerDN(String issuerDn) {
        this.issuerDn = issuerDn;
    }

    public String getThisUpdate() {
        return thisUpdate;
    }

    public void setThisUpdate(String thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    public String getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(String nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSigAlgName() {
        return signAlgName;
    }

    public void setSigAlgName(String signAlgName) {
        this.signAlgName = signAlgName;
    }

    public String getCrlStatusExplained() {
        return crlStatusExplained;
    }

    public void setCrlStatusExplained(String crlStatusExplained) {
        this.crlStatusExplained = crlStatusExplained;
    }

    public String getExpiredCertsOnCRL() {
        return expiredCertsOnCRL;
    }

    public void setExpiredCertsOnCRL(String expiredCertsOnCRL) {
        this.expiredCertsOnCRL = expiredCertsOnCRL;
    }

    public String getIssuingDistributionPointName() {
        return issuingDistributionPointName;
    }

    public void setIssuingDistributionPointName(String issuingDistributionPointName) {
        this.issuingDistributionPointName = issuingDistributionPointName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Labels appear in alphabetical order, then the validity flag last with no trailing
        // newline. downloadedUrl and cacheFile are left out.
        String ret = "CrlBean:\n"
                + "crl status explained: " + getCrlStatusExplained() + "\n"
                + "expired certificates on CRL: " + getExpiredCertsOnCRL() + "\n"
                + "issuer DN: " + getIssuerDN() + "\n"
                + "issuing distribution point name: " + getIssuingDistributionPointName() + "\n"
                + "next update: " + getNextUpdate() + "\n"
                + "serial: " + getSerial() + "\n"
                + "signature algorithm name: " + getSigAlgName() + "\n"
                + "this update: " + getThisUpdate() + "\n"
                + "version: " + getVersion() + "\n"
                + "is valid: " + isCrlValid();

        return ret;

    }

    public String getDownloadedUrl() {
        return downloadedUrl;
    }

    public void setDownloadedUrl(String downloadedUrl) {
        this.downloadedUrl = downloadedUrl;
    }

    public String getCacheFile() {
        return this.cacheFile;
    }

    public void setCacheFile(String cacheFile) {
        this.cacheFile = cacheFile;
    }

    /**
     * Field-by-field equality over all twelve members, treating two null strings as equal. A null
     * argument or an object of another type is never equal. CertificateStatus.equals relies on
     * this when comparing attached beans.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CrlBean)) {
            return false;
        }
        final CrlBean other = (CrlBean) obj;
        if ((this.issuerDn == null) ? (other.issuerDn != null) : !this.issuerDn.equals(other.issuerDn)) {
            return false;
        }
        if ((this.thisUpdate == null) ? (other.thisUpdate != null) : !this.thisUpdate.equals(other.thisUpdate)) {
            return false;
        }
        if ((this.nextUpdate == null) ? (other.nextUpdate != null) : !this.nextUpdate.equals(other.nextUpdate)) {
            return false;
        }
        if ((this.serial == null) ? (other.serial != null) : !this.serial.equals(other.serial)) {
            return false;
        }
        if ((this.signAlgName == null) ? (other.signAlgName != null) : !this.signAlgName.equals(other.signAlgName)) {
            return false;
        }
        if ((this.crlStatusExplained == null) ? (other.crlStatusExplained != null) : !this.crlStatusExplained.equals(other.crlStatusExplained)) {
            return false;
        }
        if ((this.expiredCertsOnCRL == null) ? (other.expiredCertsOnCRL != null) : !this.expiredCertsOnCRL.equals(other.expiredCertsOnCRL)) {
            return false;
        }
        if ((this.issuingDistributionPointName == null) ? (other.issuingDistributionPointName != null) : !this.issuingDistributionPointName.equals(other.issuingDistributionPointName)) {
            return false;
        }
        if ((this.downloadedUrl == null) ? (other.downloadedUrl != null) : !this.downloadedUrl.equals(other.downloadedUrl)) {
            return false;
        }
        if ((this.version == null) ? (other.version != null) : !this.version.equals(other.version)) {
            return false;
        }
        if ((this.cacheFile == null) ? (other.cacheFile != null) : !this.cacheFile.equals(other.cacheFile)) {
            return false;
        }
        if (this.crlValid != other.crlValid) {
            return false;
        }
        return true;
    }

    /**
     * Mixes the same twelve fields as equals, starting at 7 with hash = 53 * hash + part. Example:
     * a first field whose hash is h gives 53*7+h = 371+h before the next field. Booleans add 1 or
     * 0, and null strings add 0 via Objects.hashCode.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.issuerDn);
        hash = 53 * hash + Objects.hashCode(this.thisUpdate);
        hash = 53 * hash + Objects.hashCode(this.nextUpdate);
        hash = 53 * hash + Objects.hashCode(this.serial);
        hash = 53 * hash + Objects.hashCode(this.signAlgName);
        hash = 53 * hash + Objects.hashCode(this.crlStatusExplained);
        hash = 53 * hash + Objects.hashCode(this.expiredCertsOnCRL);
        hash = 53 * hash + Objects.hashCode(this.issuingDistributionPointName);
        hash = 53 * hash + Objects.hashCode(this.downloadedUrl);
        hash = 53 * hash + Objects.hashCode(this.version);
        hash = 53 * hash + Objects.hashCode(this.cacheFile);
        hash = 53 * hash + (this.crlValid ? 1 : 0);
        return hash;
    }

}
