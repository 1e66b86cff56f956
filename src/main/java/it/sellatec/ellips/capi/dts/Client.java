package it.sellatec.ellips.capi.dts;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import zalmeno.dts.util.DTMProtocolException;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import zalmeno.dts.util.ApiGeneralException;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * DTS clients. All clients have a short constructor that sets up some 
 * predefined defaults (timeout, tsa host and port), with possibility to
 * override by calling setServer(host, port)
 *
 */
public class Client implements DTSClient {

    /**
     * 318 is the TCP port assigned to the time-stamp protocol.
     */
    public static final int RFC_DEFAULT_PORT = 318;

    /**
     * minimum allowed timeout
     */
    public static final long MIN_TIMEOUT = 100L;

    /**
     * default timeout
     */
    public static final long DEFAULT_TIMEOUT = 5000L;

    /**
     * maximum timeout allowed
     */
    public static final long MAX_TIMEOUT = 60000L;

    /**
     * Every operation delegates to this object. It is non-null once the constructor returns
     * normally.
     */
    private it.sellatec.dts.draft15_rfc.client.Client cli15 = null;

    private static final String DEFAULT_HOST = "tsa.vendor.example";

    /**
     * The order matters. The provider is registered first, then cli15 is created, then the server
     * and timeout are set. Both setters dereference cli15, so they must come after its creation.
     */
    public Client() throws IllegalParamException {
        super();
        try {
            // The provider is registered before the library client exists. A failure here aborts
            // construction as an IllegalParamException with the original message only.
            ProvUtils.initializeSecurityProvider();
        } catch (CapiException e) {
            throw new IllegalParamException(e.getMessage());
        }
        try {
            cli15 = new it.sellatec.dts.draft15_rfc.client.Client();
        } catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException e) {
            throw new IllegalParamException(e.getMessage());
        }
        // These defaults can be overridden afterwards with either setServer overload or with
        // setTimeout.
        setServer(DEFAULT_HOST, RFC_DEFAULT_PORT);
        setTimeout(DEFAULT_TIMEOUT);
    }

    /**
     * @param host tsa hostname
     * @param port tsa port
     * @throws IllegalParamException
     *
     */
    public void setServer(final String host, final int port)
            throws IllegalParamException {
        try {
            // Each method here maps the library's exception types to this package's types of the
            // same name, keeping only the message. DTMProtocolException, IOException and
            // InterruptedException pass through unwrapped.
            cli15.setServer(host, port);
        } catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException e) {
            throw new IllegalParamException(e.getMessage());
        }
    }

    public void setServer(final String tsaUrl, HTTP phttp)
            throws IllegalParamException {

        try {
            // Delegates the URL and HTTP transport to cli15, which replaces the host and port set
            // earlier.
            cli15.setServer(tsaUrl, phttp);
        } catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException e) {
            throw new IllegalParamException(e.getMessage());
        }

    }

    public void setTimeout(long timeout) throws IllegalParamException {
        try {
            // The value is forwarded as is. Any range check is left to cli15.
            cli15.setTimeout(timeout);
        } catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException e) {
            throw new IllegalParamException(e.getMessage());
        }

    }

    /**
     * @param alg digest algorithm name
     * @param pdp String
     * @param msg message to time-stamp
     * @return TimeStampToken
     * @throws IllegalParamException
     * @throws ApiGeneralException
     * @throws IOException
     * @throws DTMProtocolException
     */
    public TimeStampToken timeStamp(final String alg, final String pdp,
            final byte[] msg) throws IllegalParamException,
            ApiGeneralException, IOException, DTMProtocolException,
            InterruptedException {

        // Passes no nonce and asks for the TSA certificate (certReq true).
        return timeStamp(alg, pdp, msg, null, true);

    }

    /**
     * @param alg digest algorithm name
     * @param pdp String
     * @param msg message to time-stamp
     * @return TimeStampToken
     * @throws IllegalParamException
     * @throws ApiGeneralException
     * @throws IOException
     * @throws DTMProtocolException
     */
    public TimeStampToken timeStamp(final String alg, final String pdp,
            final InputStream msg) throws IllegalParamException,
            ApiGeneralException, IOException, InterruptedException,
            DTMProtocolException {

        return timeStamp(alg, pdp, msg, null, true);

    }

    /**
     * @param alg digest algorithm name
     * @param pdp String
     * @param msg message to time-stamp
     * @param nonce requested nonce
     * @param certReq boolean
     * @return TimeStampToken
     * @throws IllegalParamException
     * @throws ApiGeneralException
     * @throws IOException
     * @throws DTMProtocolException
     */
    public TimeStampToken timeStamp(final String alg, final String pdp,
            final byte[] msg, final BigInteger nonce, final boolean certReq)
            throws IllegalParamException, ApiGeneralException, IOException,
            InterruptedException, DTMProtocolException {

        it.sellatec.dts.draft15_rfc.client.TimeStampToken tst15 = null;
        try {
            tst15 = cli15.timeStamp(alg, pdp, msg, nonce, certReq);
            // The library token is re-encoded with asPem false. That output is passed to this
            // package's TimeStampToken constructor, which takes DER bytes directly and decodes
            // anything else as base64.
            return new TimeStampToken(tst15.toByteArray(false));
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        } catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException e) {
            throw new IllegalParamException(e.getMessage());
        }

    }

    /**
     * @param alg digest algorithm name
     * @param pdp String
     * @param msg message to time-stamp
     * @param nonce requested nonce
     * @param certReq boolean
     * @return TimeStampToken
     * @throws IllegalParamException
     * @throws ApiGeneralException
     * @throws IOException
     * @throws DTMProtocolException
     */
    public TimeStampToken timeStamp(final String alg, final String pdp,
            final InputStream msg, final BigInteger nonce,
            final boolean certReq) throws IllegalParamException,
            ApiGeneralException, IOException, InterruptedException,
            DTMProtocolException {

        it.sellatec.dts.draft15_rfc.client.TimeStampToken tst15 = null;
        try {
            tst15 = cli15.timeStamp(alg, pdp, msg, nonce, certReq);
            return new TimeStampToken(tst15.toByteArray(false));
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        } catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException e) {
            throw new IllegalParamException(e.getMessage());
        }

    }

    /**
     * @param alg digest algorithm name
     * @param pdp String
     * @param hash hash to time-stamp
     * @return TimeStampToken
     * @throws IllegalParamException
     * @throws ApiGeneralException
     * @throws IOException
     * @throws DTMProtocolException
     */
    public TimeStampToken timeStampHash(final String alg, final String pdp,
            final byte[] hash) throws IllegalParamException,
            ApiGeneralException, IOException, DTMProtocolException,
            InterruptedException {

        return timeStampHash(alg, pdp, hash, null, true);

    }

    /**
     * @param alg digest algorithm name
     * @param pdp String
     * @param hash hash to time-stamp
     * @param nonce requested nonce
     * @param certReq boolean
     * @return TimeStampToken
     * @throws IllegalParamException
     * @throws ApiGeneralException
     * @throws IOException
     * @throws DTMProtocolException
     */
    public TimeStampToken timeStampHash(final String alg, final String pdp,
            final byte[] hash, final BigInteger nonce, final boolean certReq)
            throws IllegalParamException, ApiGeneralException, IOException,
            InterruptedException, DTMProtocolException {

        it.sellatec.dts.draft15_rfc.client.TimeStampToken tst = null;
        try {
            // hash must already be a digest made with alg; it is not hashed again here.
            tst = cli15.timeStampHash(alg, pdp, hash, nonce, certReq);
            return new TimeStampToken(tst.toByteArray(false));
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        } catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException e) {
            throw new IllegalParamException(e.getMessage());
        }
    }

    /**
     * @param alg digest algorithm name
     * @param pdp String
     * @param msg message to time-stamp
     * @param certReq boolean
     * @param nonce requested nonce
     * @param checkNonce boolean
     * @return String
     * @throws IllegalParamException
     * @throws ApiGeneralException
     */
    public String getRequest(final String alg, final String pdp,
            final byte[] msg, final boolean certReq, final BigInteger nonce,
            boolean checkNonce) throws IllegalParamException,
            ApiGeneralException {

        byte[] rc = null;
        try {
            rc = cli15.getRequest(alg, pdp, msg, certReq, nonce, checkNonce);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        } catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException e) {
            throw new IllegalParamException(e.getMessage());
        }
        // The encoded request is turned into a String with Util. sendRequest turns it back with
        // Util.getBytes, so a request built here can be passed straight to sendRequest.
        return Util.newString(rc);

    }

    /**
     * @param alg digest algorithm name
     * @param pdp String
     * @param msg message to time-stamp
     * @param nonce nonce
     * @param certReq certReq
     * @return String
     * @throws IllegalParamException
     * @throws ApiGeneralException
     */
    public String getRequest(final String alg, final String pdp,
            final InputStream msg, final BigInteger nonce,
            final boolean certReq) throws IllegalParamException,
            ApiGeneralException {

        byte[] rc = null;
        try {
            rc = cli15.getRequest(alg, pdp, msg, nonce, certReq);
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        } catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException e) {
            throw new IllegalParamException(e.getMessage());
        }
        return Util.newString(rc);
    }

    /**
     * @param req String
     * @return TimeStampToken
     * @throws ApiGeneralException
     * @throws IOException
     */
    public TimeStampToken sendRequest(final String req)
            throws ApiGeneralException, IOException, InterruptedException {
        it.sellatec.dts.draft15_rfc.client.TimeStampToken tst15 = null;
        try {
            // A CapiException from the conversion back to bytes is reported as
            // ApiGeneralException, like a failure inside cli15.
            byte[] bReq = it.sellatec.ellips.capi.core.Util.getBytes(req);
            tst15 = cli15.sendRequest(bReq);
            return new TimeStampToken(tst15.toByteArray(false));
        } catch (CapiException e) {
            throw new ApiGeneralException(e.getMessage());
        } catch (it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException e) {
            throw new ApiGeneralException(e.getMessage());
        }

    }

    /**
     * @param verbose boolean
     *
     */
    public static void setDebug(final boolean verbose) {
        // This is static and switches debug output for every underlying library client, not just
        // one instance.
        it.sellatec.dts.draft15_rfc.client.Client.setDebug(verbose);
    }

}
