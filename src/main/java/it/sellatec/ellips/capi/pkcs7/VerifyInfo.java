/*
 * Carries the overall verdict of a signature verification, together with a failure reason,
 * signing-certificate attribute flags and a detailed VerificationResult. Validity is fixed at
 * construction, while setReason can change the reason later. Each instance starts with its own new
 * VerificationResult, which callers fill in or replace.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.pkcs7.RFC5652.VerificationResult;

public class VerifyInfo {

    /**
     * Each reason carries a fixed integer code returned by value(); UNDEFINED (-1) is the default
     * when no reason is given.
     */
    public enum FailureReason {
        UNDEFINED(-1), WRONG_SIGNATURE(1), MISSING_SIGNER_CERT(2), INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE(3);

        private final int value;

        private FailureReason(int x) {
            value = x;
        }

        public int value() {
            return value;
        }
    }

    private boolean isValid = false;

    private boolean hasSigningCertificate = false;

    private boolean hasSigningCertificateV2 = false;

    /**
     * These two flags are separate from the similarly named flags in VerificationResult, and
     * nothing here copies values between them.
     */
    private boolean RFC5652_SignedAttrDER = true;

    private boolean validSigningTime = true;

    FailureReason reason = FailureReason.UNDEFINED;

    private VerificationResult verificationResult;

    protected VerifyInfo(boolean isValid) {
        this(isValid, FailureReason.UNDEFINED);
    }

    protected VerifyInfo(boolean isValid, FailureReason reasonCode) {
        this.isValid = isValid;
        reason = reasonCode;
        // Each VerifyInfo gets its own instance, so getVerificationResult returns non-null unless
        // setVerificationResult(null) is called.
        verificationResult = new VerificationResult();
    }

    Boolean isValid() {
        return isValid;
    }

    FailureReason getReason() {
        return reason;
    }

    void setReason(FailureReason code) {
        this.reason = code;
    }

    boolean hasSigningCertificate() {
        return this.hasSigningCertificate;
    }

    boolean hasSigningCertificateV2() {
        return hasSigningCertificateV2;
    }

    void setSigningCertificate(boolean has) {
        this.hasSigningCertificate = has;
    }

    void setSigningCertificateV2(boolean has) {
        this.hasSigningCertificateV2 = has;
    }

    public void setRFC5652_SignedAttrDER(boolean value) {
        RFC5652_SignedAttrDER = value;
    }

    boolean hasRFC5652_SignedAttrDER() {
        return RFC5652_SignedAttrDER;
    }

    public boolean isValidSigningTime() {
        return validSigningTime;
    }

    public void setValidSigningTime(boolean validSigningTime) {
        this.validSigningTime = validSigningTime;
    }

    public VerificationResult getVerificationResult() {
        return verificationResult;
    }

    public void setVerificationResult(VerificationResult verificationResult) {
        this.verificationResult = verificationResult;
    }
}
