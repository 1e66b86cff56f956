/*
 * Builds the verification report for one certificate: the constructor decodes the Base64 DER once
 * and copies the certificate's descriptive data into fields, while the outcome fields start false
 * or empty until the validator, or VolProxyClient after a remote check, sets them. Dates are
 * strings in DATE_FORMAT, the serial number is hexadecimal, and subject attributes that may repeat
 * keep only their first value. A certificate the library cannot read stops construction with a
 * VolException, so no bean exists without its certificate data.
 */
package it.sellatec.vol.bean;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.vol.exception.VolException;
import zalmeno.validator.x509status.CrlBean;

/**
 * A certificate as the verification reports it: the data read from the certificate, and the
 * outcome of its checks (validity period, trust, revocation) that the validator records.
 */
public class CertificateBean {

    /**
     * The same pattern as SignedEnvelopeI.DATE_FORMAT, used for the validity dates.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss zzz";

    private Certificate certif;
    private String certName = "";
    private String cert_issuer = "";
    private String cert_serno = "";
    private String cert_valfrom = "";
    private String cert_valuntil = "";
    private int cert_keyUsage = 0;
    private String[] cert_polic = null;
    private boolean cert_qualified = false;
    private boolean cert_notSha256ValidCert = false;
    /**
     * cf, organization and state stay null when the subject has no such attribute.
     */
    private String cf = null;
    private String organization = null;
    private String state = null;
    private String subPublicKeyInfo = "";

    /**
     * The outcome of the checks starts false or empty, meaning nothing is proven yet, until a
     * setter records the result.
     */
    private boolean certValid = false;
    private boolean certTimeValid = false;
    private boolean cerTrust = false;
    private boolean certCorrupted = false;
    private boolean certRevoked = false;
    private boolean root = false;
    private boolean rootGraphometric = false;
    private boolean keyUsageIgnored = false;
    private String invalidityReason = "";
    private String revocationDate = "";
    private String revocationReason = "";
    private String crlStatus = "";
    /**
     * Each bean starts with its own empty CrlBean, which setCrlBean can replace.
     */
    private CrlBean crlBean = new CrlBean();

    /**
     * @param encoded the certificate, DER in Base64
     * @throws VolException when it is no certificate
     */
    public CertificateBean(String encoded) throws VolException {
        try {
            // The Base64 text is decoded to DER before parsing; every field below is read from
            // this one parsed object.
            certif = new Certificate(Util.base64DecodeStr(encoded));
            certName = certif.getSubjectCommonName();
            cert_issuer = certif.getIssuerDN();
            // Serial number in hexadecimal, e.g. 255 gives "ff".
            cert_serno = certif.getSerialNumber().toString(16);
            cert_valfrom = certif.getValidityNotBefore(DATE_FORMAT);
            cert_valuntil = certif.getValidityNotAfter(DATE_FORMAT);
            cert_keyUsage = certif.getKeyUsageBits();
            cert_polic = certif.getPolicies(' ');
            cert_qualified = certif.isQualified();
            cert_notSha256ValidCert = certif.isSha1InvalidCert();
            // Only the first value of each of these subject attributes is kept, through first().
            cf = first(certif.getSubjectSerialNumber());
            organization = first(certif.getSubjectOrganization());
            state = first(certif.getSubjectCountry());
            subPublicKeyInfo = certif.getSubjectPublicKeyInfo();
        } catch (CapiException e) {
            // Any CapiException while reading becomes a VolException whose message reports a
            // corrupt or unreadable certificate, with the cause attached.
            throw new VolException("Certificato corrotto o illeggibile", e);
        }
    }

    private static String first(String[] values) {
        // Null for a null or empty array, so {"A", "B"} gives "A" and {} gives null.
        return values == null || values.length == 0 ? null : values[0];
    }

    public Certificate getCertif() {
        return certif;
    }

    public void setCertif(Certificate certif) {
        this.certif = certif;
    }

    public String getCertName() {
        return certName;
    }

    public String getCert_issuer() {
        return cert_issuer;
    }

    public String getCert_serno() {
        return cert_serno;
    }

    public String getCert_valfrom() {
        return cert_valfrom;
    }

    /**
     * Lets a remote check replace the date read from the certificate in the constructor.
     */
    public void setCert_valfrom(String cert_valfrom) {
        this.cert_valfrom = cert_valfrom;
    }

    public String getCert_valuntil() {
        return cert_valuntil;
    }

    public void setCert_valuntil(String cert_valuntil) {
        this.cert_valuntil = cert_valuntil;
    }

    public int getCert_keyUsage() {
        return cert_keyUsage;
    }

    public String[] getCert_polic() {
        return cert_polic;
    }

    public boolean isCert_qualified() {
        return cert_qualified;
    }

    public boolean isCert_notSha256ValidCert() {
        return cert_notSha256ValidCert;
    }

    public String getCf() {
        return cf;
    }

    public String getOrganization() {
        return organization;
    }

    public String getState() {
        return state;
    }

    public String getSubPublicKeyInfo() {
        return subPublicKeyInfo;
    }

    public boolean getCertValid() {
        return certValid;
    }

    public void setCerValid(boolean certValid) {
        this.certValid = certValid;
    }

    public boolean getCertTimeValid() {
        return certTimeValid;
    }

    public void setCertTimeValid(boolean certTimeValid) {
        this.certTimeValid = certTimeValid;
    }

    public boolean getCerTrust() {
        return cerTrust;
    }

    public void setCerTrust(boolean cerTrust) {
        this.cerTrust = cerTrust;
    }

    public boolean getCertCorrupted() {
        return certCorrupted;
    }

    public void setCertCorrupted(boolean certCorrupted) {
        this.certCorrupted = certCorrupted;
    }

    public boolean getCertRevoked() {
        return certRevoked;
    }

    public void setCertRevoked(boolean certRevoked) {
        this.certRevoked = certRevoked;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    public void setRootGraphometric(boolean rootGraphometric) {
        this.rootGraphometric = rootGraphometric;
    }

    public void setKeyUsageIgnored(boolean keyUsageIgnored) {
        this.keyUsageIgnored = keyUsageIgnored;
    }

    public String getInvalidityReason() {
        return invalidityReason;
    }

    public void setInvalidityReason(String invalidityReason) {
        this.invalidityReason = invalidityReason;
    }

    public String getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(String revocationDate) {
        this.revocationDate = revocationDate;
    }

    public String getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(String revocationReason) {
        this.revocationReason = revocationReason;
    }

    public String getCrlStatus() {
        return crlStatus;
    }

    /**
     * VolProxyClient stores the remote check's status string here; it defaults to empty.
     */
    public void setCrlStatus(String crlStatus) {
        this.crlStatus = crlStatus;
    }

    public CrlBean getCrlBean() {
        return crlBean;
    }

    /**
     * Replaces the default empty CrlBean.
     */
    public void setCrlBean(CrlBean crlBean) {
        this.crlBean = crlBean;
    }
}
