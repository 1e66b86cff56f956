/*
 * Collects the outcome of each check made while verifying a signature as boolean flags, and folds
 * them into two verdicts. A verifier records results through the setters. Callers then read single
 * flags through the getters, or call isStandardValid or isRelaxedValid for an overall answer. Most
 * flags hold true when their check passed, but four hold true when something was found or failed,
 * so the verdicts negate them. The defaults make a freshly built instance report valid under both
 * verdicts until a setter records a failure.
 */
package it.sellatec.ellips.capi.pkcs7.RFC5652;

public class VerificationResult {

    /**
     * Every flag starts in its passing state and no setter is required, so any flag left unset
     * counts as passed in both verdicts.
     */
    private boolean validSigningTime = true;

    private boolean derEncodedSignedAttributes = true;

    private boolean dataEncapsulatedInSignature = true;

    // ContentType
    private boolean contentTypePresent = true;
    /**
     * Unlike its neighbours, this flag starts false and is negated in isStandardValid, so setting
     * it true fails the standard verdict. isRelaxedValid does not read it at all.
     */
    private boolean signedAttributesContainContentType = false;
    private boolean contentTypeValueOfObjectIdentifier = true;
    private boolean contentTypeMatchEContentType = true;

    private boolean cmsAlgorithmProtectASignedAttribute = true;
    private boolean cmsAlgorithmProtectOnlyOneInstance = true;
    private boolean cmsAlgorithmProtectAttributeContainExactlyOneValue = true;
    /**
     * These two flags record failure rather than success: both start false, and both verdicts need
     * them to stay false.
     */
    private boolean digestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed = false;
    private boolean signatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed = false;

    // MessageDigest
    private boolean messageDigestSignedAttributeTypePresent = true;
    private boolean messageDigestValueOfOctetString = true;
    private boolean messageDigestMatchCalculatedValue = true;

    /**
     * Also inverted: setting this true makes both verdicts fail, while
     * counterSignatureContainAttributeValue below it must stay true.
     */
    private boolean counterSignatureASignedAttribute = false;
    private boolean counterSignatureContainAttributeValue = true;

    private boolean processMimeObjectToCreateSignature = true;

    /**
     * Like signatureVerified below, these flags are required true by both verdicts.
     */
    private boolean createContentVerifier = true;
    private boolean createDigestCalculator = true;

    private boolean signatureVerified = true;

    public boolean isDataEncapsulatedInSignature() {
        return dataEncapsulatedInSignature;
    }

    public void setDataEncapsulatedInSignature(boolean dataEncapsulatedInSignature) {
        this.dataEncapsulatedInSignature = dataEncapsulatedInSignature;
    }

    public boolean isDerEncodedSignedAttributes() {
        return derEncodedSignedAttributes;
    }

    /**
     * The argument is stored unchanged, so passing true records the signed attributes as
     * DER-encoded. Only isStandardValid reads this flag.
     */
    public void setDerEncodedSignedAttributes(boolean equalsEncodedSignedAttributes) {
        this.derEncodedSignedAttributes = equalsEncodedSignedAttributes;
    }

    public boolean isContentTypePresent() {
        return contentTypePresent;
    }

    public void setContentTypePresent(boolean contentTypePresent) {
        this.contentTypePresent = contentTypePresent;
    }

    public boolean isSignedAttributesContainContentType() {
        return signedAttributesContainContentType;
    }

    public void setSignedAttributesContainContentType(boolean signedAttributesContainContentType) {
        this.signedAttributesContainContentType = signedAttributesContainContentType;
    }

    public boolean isContentTypeValueOfObjectIdentifier() {
        return contentTypeValueOfObjectIdentifier;
    }

    public void setContentTypeValueOfObjectIdentifier(boolean contentTypeValueOfObjectIdentifier) {
        this.contentTypeValueOfObjectIdentifier = contentTypeValueOfObjectIdentifier;
    }

    public boolean isContentTypeMatchEContentType() {
        return contentTypeMatchEContentType;
    }

    public void setContentTypeMatchEContentType(boolean contentTypeMatchEContentType) {
        this.contentTypeMatchEContentType = contentTypeMatchEContentType;
    }

    public boolean isCmsAlgorithmProtectASignedAttribute() {
        return cmsAlgorithmProtectASignedAttribute;
    }

    public void setCmsAlgorithmProtectASignedAttribute(boolean cmsAlgorithmProtectASignedAttribute) {
        this.cmsAlgorithmProtectASignedAttribute = cmsAlgorithmProtectASignedAttribute;
    }

    public boolean isCmsAlgorithmProtectOnlyOneInstance() {
        return cmsAlgorithmProtectOnlyOneInstance;
    }

    public void setCmsAlgorithmProtectOnlyOneInstance(boolean cmsAlgorithmProtectOnlyOneInstance) {
        this.cmsAlgorithmProtectOnlyOneInstance = cmsAlgorithmProtectOnlyOneInstance;
    }

    public boolean isCmsAlgorithmProtectAttributeContainExactlyOneValue() {
        return cmsAlgorithmProtectAttributeContainExactlyOneValue;
    }

    public void setCmsAlgorithmProtectAttributeContainExactlyOneValue(boolean cmsAlgorithmProtectAttributeContainExactlyOneValue) {
        this.cmsAlgorithmProtectAttributeContainExactlyOneValue = cmsAlgorithmProtectAttributeContainExactlyOneValue;
    }

    public boolean isDigestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed() {
        return digestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed;
    }

    public void setDigestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed(boolean digestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed) {
        this.digestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed = digestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed;
    }

    public boolean isSignatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed() {
        return signatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed;
    }

    public void setSignatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed(
            boolean signatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed) {
        this.signatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed = signatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed;
    }

    public boolean isMessageDigestSignedAttributeTypePresent() {
        return messageDigestSignedAttributeTypePresent;
    }

    public void setMessageDigestSignedAttributeTypePresent(boolean messageDigestSignedAttributeTypePresent) {
        this.messageDigestSignedAttributeTypePresent = messageDigestSignedAttributeTypePresent;
    }

    public boolean isMessageDigestValueOfOctetString() {
        return messageDigestValueOfOctetString;
    }

    public void setMessageDigestValueOfOctetString(boolean messageDigestValueOfOctetString) {
        this.messageDigestValueOfOctetString = messageDigestValueOfOctetString;
    }

    public boolean isMessageDigestMatchCalculatedValue() {
        return messageDigestMatchCalculatedValue;
    }

    public void setMessageDigestMatchCalculatedValue(boolean messageDigestMatchCalculatedValue) {
        this.messageDigestMatchCalculatedValue = messageDigestMatchCalculatedValue;
    }

    public boolean isCounterSignatureASignedAttribute() {
        return counterSignatureASignedAttribute;
    }

    public void setCounterSignatureASignedAttribute(boolean counterSignatureASignedAttribute) {
        this.counterSignatureASignedAttribute = counterSignatureASignedAttribute;
    }

    public boolean isCounterSignatureContainAttributeValue() {
        return counterSignatureContainAttributeValue;
    }

    public void setCounterSignatureContainAttributeValue(boolean counterSignatureContainAttributeValue) {
        this.counterSignatureContainAttributeValue = counterSignatureContainAttributeValue;
    }

    public boolean isProcessMimeObjectToCreateSignature() {
        return processMimeObjectToCreateSignature;
    }

    public void setProcessMimeObjectToCreateSignature(boolean processMimeObjectToCreateSignature) {
        this.processMimeObjectToCreateSignature = processMimeObjectToCreateSignature;
    }

    public boolean isCreateContentVerifier() {
        return createContentVerifier;
    }

    public void setCreateContentVerifier(boolean createContentVerifier) {
        this.createContentVerifier = createContentVerifier;
    }

    public boolean isCreateDigestCalculator() {
        return createDigestCalculator;
    }

    public void setCreateDigestCalculator(boolean createDigestCalculator) {
        this.createDigestCalculator = createDigestCalculator;
    }

    public boolean isSignatureVerified() {
        return signatureVerified;
    }

    public void setSignatureVerified(boolean verifyResult) {
        this.signatureVerified = verifyResult;
    }

    public boolean isValidSigningTime() {
        return validSigningTime;
    }

    /**
     * The argument is stored unchanged: passing true records a valid signing time, despite the
     * parameter name. Only isStandardValid reads this flag.
     */
    public void setValidSigningTime(boolean wrongSigningTime) {
        this.validSigningTime = wrongSigningTime;
    }

    /**
     * Strict verdict: the conjunction of every pass flag with the negation of the four failure
     * flags, so any single failing check makes it false. For example, after
     * setValidSigningTime(false) on a fresh instance, this returns false while isRelaxedValid
     * still returns true.
     */
    public boolean isStandardValid() {
        return validSigningTime
        && derEncodedSignedAttributes
        && dataEncapsulatedInSignature
        && contentTypePresent
        && !signedAttributesContainContentType
        && contentTypeValueOfObjectIdentifier
        && contentTypeMatchEContentType && cmsAlgorithmProtectASignedAttribute
        && cmsAlgorithmProtectOnlyOneInstance
        && cmsAlgorithmProtectAttributeContainExactlyOneValue
        && !digestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed
        && !signatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed && messageDigestSignedAttributeTypePresent
        && messageDigestValueOfOctetString && messageDigestMatchCalculatedValue && !counterSignatureASignedAttribute
        && counterSignatureContainAttributeValue && processMimeObjectToCreateSignature && createContentVerifier
        && createDigestCalculator && signatureVerified;
    }

    /**
     * Lenient verdict: the same conjunction as isStandardValid minus three terms: the signing-time
     * flag, the DER-encoding flag and the negated signedAttributesContainContentType flag. A
     * result that fails only on those still counts as valid here, but every other check must pass.
     */
    public boolean isRelaxedValid() {
        return dataEncapsulatedInSignature
        && contentTypePresent
        && contentTypeValueOfObjectIdentifier
        && contentTypeMatchEContentType && cmsAlgorithmProtectASignedAttribute
        && cmsAlgorithmProtectOnlyOneInstance
        && cmsAlgorithmProtectAttributeContainExactlyOneValue
        && !digestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed
        && !signatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed && messageDigestSignedAttributeTypePresent
        && messageDigestValueOfOctetString && messageDigestMatchCalculatedValue && !counterSignatureASignedAttribute
        && counterSignatureContainAttributeValue && processMimeObjectToCreateSignature && createContentVerifier
        && createDigestCalculator && signatureVerified;
    }
}
