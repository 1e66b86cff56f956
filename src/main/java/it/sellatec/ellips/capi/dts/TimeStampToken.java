/*
 * Wraps the draft15_rfc time-stamp token and exposes it to CAPI callers. A token is built once
 * from bytes, DER or base64, such as the response data the DTS clients pass in, and the methods
 * then read fields from it, verify it against a TSA certificate, or compare it with a message.
 * Most methods delegate to the inner token and rethrow its ApiGeneralException as the zalmeno one,
 * keeping only the message. A few pass TSException through unchanged or declare no exception.
 */
package it.sellatec.ellips.capi.dts;

import it.sellatec.dts.draft15_rfc.crypto.api.TSException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import zalmeno.dts.util.ApiGeneralException;

import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.tsp.Accuracy;

/**
 * Class implementing the TST
 */
public class TimeStampToken {

    /**
     * RFC compliant tst version
     */
    public static final int RFC_VERSION = 1;

    /**
     * Set only by the constructor and never replaced, so every method reads the same inner token.
     */
    private it.sellatec.dts.draft15_rfc.client.TimeStampToken tst = null;

    /**
     * Accepts a DER encoded token, otherwise decodes it from base64
     */
    public TimeStampToken(byte[] pToken) throws ApiGeneralException {

        // Left as given when the input is already a DER sequence, and replaced by the decoded
        // bytes otherwise.
        byte[] ltoken = pToken;

        try {
            // Runs before any parsing so the security provider is registered before the inner
            // token decodes the bytes.
            ProvUtils.initializeSecurityProvider();
        } catch (CapiException e) {
            throw new ApiGeneralException(e.getMessage());
        }

        try {
            // The check runs on the untouched input: bytes starting as a DER sequence are parsed
            // directly, and anything else is first decoded as base64 text, where a decoding
            // failure arrives as CapiException.
            if (!Util.isDerSequence(pToken)) {
                ltoken = Util.base64Decode(ltoken);
            }
            tst = new it.sellatec.dts.draft15_rfc.client.TimeStampToken(ltoken);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        } catch (CapiException e1) {
            // The full exception and its stack go to the debug log under the "Client" logger,
            // because the rethrown exception below keeps only the message.
            Trace.getLogger("Client").debug(e1.getMessage(), e1);
            throw new ApiGeneralException(e1.getMessage());
        }

    }

    /**
     * Takes the TSA certificate as a stream; the overload below takes it as bytes, and both hand
     * it to the inner token unchanged.
     */
    public boolean verify(byte[] pOriginalMsg, InputStream pTsaCert)
            throws ApiGeneralException {
        try {
            return tst.verify(pOriginalMsg, pTsaCert);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    public boolean verify(byte[] pOriginalMsg, byte[] pTsaCert)
            throws ApiGeneralException {
        try {
            return tst.verify(pOriginalMsg, pTsaCert);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * Verifies against a digest already computed by the caller instead of the original message.
     */
    public boolean verifyHash(byte[] pOriginalMsg, byte[] pTsaCert)
            throws ApiGeneralException {
        try {
            return tst.verifyHash(pOriginalMsg, pTsaCert);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @param pOriginalMsg byte[]
     * @param pTsaCert Object
     * @param digestAlg String
     * @param pNonce BigInteger
     * @return boolean
     * @throws ApiGeneralException
     */
    public boolean verify(byte[] pOriginalMsg, Object pTsaCert,
            String digestAlg, BigInteger pNonce) throws ApiGeneralException {

        // Passes null as the signing certificate, so this is the five-argument verify with no
        // signing certificate supplied.
        return verify(pOriginalMsg, null, pTsaCert, digestAlg, pNonce);

    }

    /**
     * @param pOriginalMsg byte[]
     * @param pSigningCert byte[]
     * @param pTsaCert Object
     * @param digestAlg String
     * @param pNonce BigInteger
     * @return boolean
     * @throws ApiGeneralException
     */
    public boolean verify(byte[] pOriginalMsg, byte[] pSigningCert,
            Object pTsaCert, String digestAlg, BigInteger pNonce)
            throws ApiGeneralException {

        try {
            // The TSA certificate is typed Object here and handed through as is; the inner token
            // decides which forms it accepts.
            return tst.verify(pOriginalMsg, pSigningCert, pTsaCert, digestAlg,
                    pNonce);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @param pOriginalMsg byte[]
     * @param pSigningCert byte[]
     * @param pTsaCert byte[]
     * @param digestAlg String
     * @param pNonce BigInteger
     * @return boolean
     * @throws ApiGeneralException
     */
    public boolean verifyHash(byte[] pOriginalMsg, byte[] pSigningCert,
            byte[] pTsaCert, String digestAlg, BigInteger pNonce)
            throws ApiGeneralException {

        try {
            // The digest counterpart of the five-argument verify, with the TSA certificate as
            // bytes.
            return tst.verifyHash(pOriginalMsg, pSigningCert, pTsaCert,
                    digestAlg, pNonce);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @return String
     * @throws ApiGeneralException
     */
    public String getTimeStamp() throws ApiGeneralException {
        try {
            return tst.getTimeStamp();
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @return String
     * @throws ApiGeneralException
     */
    public String getPolicyId() throws ApiGeneralException {
        try {
            return tst.getPolicyId();
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @return BigInteger
     * @throws ApiGeneralException
     */
    public BigInteger getSerialNumber() throws ApiGeneralException {
        try {
            return tst.getSerialNumber();
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @return String
     * @throws ApiGeneralException
     */
    public String getTSAName() throws ApiGeneralException {
        try {
            return tst.getTSAName();
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @return BigInteger
     * @throws ApiGeneralException
     */
    public BigInteger getNonce() throws ApiGeneralException {
        try {
            return tst.getNonce();
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    public int getStatus() throws ApiGeneralException {
        try {
            // The status is read from the inner token as is; this class defines no meaning for its
            // values.
            return tst.getStatus();
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    public byte[] toByteArray(boolean asPem) throws ApiGeneralException {
        try {
            // The DTS clients call this with false to get the bytes from which each client builds
            // its own TimeStampToken.
            return tst.toByteArray(asPem);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @param toCMS boolean
     * @param asPem boolean
     * @return byte[]
     */
    public byte[] toByteArray(boolean toCMS, boolean asPem)
            throws ApiGeneralException {
        try {
            return tst.toByteArray(toCMS, asPem);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @return String
     */
    @Override
    public String toString() {
        // No exception mapping here, so a failure in the inner toString reaches the caller
        // unchanged.
        return tst.toString();
    }

    /**
	 * 
	 * @param verbose boolean
	 */
    public static void setDebug(boolean verbose) {
        // Static, so it affects every inner token, not only this instance.
        it.sellatec.dts.draft15_rfc.client.TimeStampToken.setDebug(verbose);
    }

    /**
     * @return byte[]
     * @throws ApiGeneralException
     */
    public byte[] getTSACert() throws ApiGeneralException {
        try {
            return tst.getTSACert();
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @return String[]
     * @throws ApiGeneralException
     */
    public String[] listCertificates() throws ApiGeneralException {
        try {
            return tst.listCertificates();
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    public boolean compare(byte[] msg, boolean isDigest, String digestAlg) {
        // isDigest tells the inner token whether msg is already a hash under digestAlg; no
        // exception is mapped here.
        return tst.compare(msg, isDigest, digestAlg);
    }

    public boolean compare(InputStream msgStream, String digestAlg) {
        return tst.compare(msgStream, digestAlg);
    }

    public it.sellatec.dts.draft15_rfc.client.TimeStampToken getInternalTst() {
        // Returns the wrapped object itself, so any change made through it is seen by this wrapper
        // as well.
        return tst;
    }

    public boolean verifySignature(byte[] pTsaCert) throws ApiGeneralException {
        try {
            return tst.verifySignature(pTsaCert);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }
    }

    public byte[] getHashedMessage() {
        // Passed through without exception mapping, as with compare.
        return tst.getHashedMessage();
    }

    /**
     * TSException propagates directly from this method and the three after it, unlike the
     * ApiGeneralException mapping used elsewhere.
     */
    public String getSignerDigestAlg() throws TSException {
        return tst.getSignerDigestAlg();
    }

    public boolean hasSigningCertificateV2() throws TSException {
        return tst.hasSigningCertificateV2();
    }

    public boolean hasSigningCertificate() throws TSException {
        return tst.hasSigningCertificate();
    }

    public String getSigningCertificateV2HashAlg() throws TSException {
        return tst.getSigningCertificateV2HashAlg();
    }

    /**
     * The accuracy comes back as the Bouncy Castle ASN.1 type, so callers depend on that library.
     */
    public Accuracy getAccuracy() throws ApiGeneralException {
        try {
            return tst.getAccuracy();
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }
    }

    /**
     * True when the token carries the ETSI time-stamp statement (with an accuracy).
     */
    public boolean isEIDASCompliance() {
        // Read straight from the inner token's flag, with no exception mapping.
        return tst.isEidas_compliance();
    }

}
