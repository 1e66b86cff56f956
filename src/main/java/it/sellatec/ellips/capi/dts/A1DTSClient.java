/*
 * Time-stamps data through an A1 connection rather than a host/port TSA. setServer stores a URL
 * and an HTTP object, and each byte-array time-stamp call opens a fresh A1Connection with them,
 * sends a "SIG_DTS" request asking for a time-stamp in return, and wraps the returned bytes in a
 * TimeStampToken. The message and hash variants differ only in the hash flag set on the request.
 * Host/port setup, timeouts and stream input are rejected with IllegalParamException, and a
 * CapiException from the connection surfaces as IOException.
 */
package it.sellatec.ellips.capi.dts;

import it.sellatec.ellips.capi.A1.A1Connection;
import it.sellatec.ellips.capi.A1.A1Request;
import it.sellatec.ellips.capi.A1.A1Response;
import it.sellatec.ellips.capi.core.CapiException;
import zalmeno.dts.util.DTMProtocolException;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import zalmeno.dts.util.ApiGeneralException;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Random;

public class A1DTSClient implements DTSClient {

    /**
     * Stays null until setServer(String, HTTP) runs; both sending paths hand it straight to
     * A1Connection, so that setServer call must come first.
     */
    private String tsaUrl = null;

    private HTTP http = null;

    /**
     * Shared by every instance and seeded with the clock when the class loads; it only feeds
     * request ids, so nothing makes those ids distinct.
     */
    private final static Random idGenerator = new Random(new Date().getTime());

    public void setServer(final String tsaUrl, final HTTP http)
            throws IllegalParamException {

        this.tsaUrl = tsaUrl;
        this.http = http;

    }

    /**
     * This operation is not supported for a CAPI implementation
     */
    public void setServer(final String tsaAddress, final int port)
            throws IllegalParamException {
        // Always throws, so a caller that configures a TSA by host and port, as Client supports,
        // fails here.
        throw new IllegalParamException(
                "Not implemented, use setServer(String tsaUrl, HTTP http) instead");

    }

    /**
     * This operation is not supported for a CAPI implementation
     */
    public void setTimeout(final long ms) throws IllegalParamException {
        throw new IllegalParamException("Not implemented");
    }

    public TimeStampToken timeStamp(final String hashName, final String pdp,
            final byte[] msg) throws IllegalParamException,
            ApiGeneralException, IOException, DTMProtocolException,
            InterruptedException {

        return timeStamp(hashName, pdp, msg, null, true);
    }

    /**
     * This operation is not supported for a CAPI implementation
     */
    public TimeStampToken timeStamp(final String hashName, final String pdp,
            final InputStream msg) throws IllegalParamException,
            ApiGeneralException, IOException, InterruptedException,
            DTMProtocolException {

        // Delegates to the five-argument stream overload, which always throws, so stream input is
        // never sent.
        return timeStamp(hashName, pdp, msg, null, true);
    }

    public TimeStampToken timeStamp(final String hashName, final String pdp,
            final byte[] msg, final BigInteger nonce, final boolean certReq)
            throws IllegalParamException, ApiGeneralException, IOException,
            InterruptedException, DTMProtocolException {
        final A1Connection connection = new A1Connection(http, tsaUrl);
        try {
            connection.open();
            final A1Request req = new A1Request();
            req
                    .setAction("SIG_DTS");
            req.setData(msg);
            // nextInt(100000) yields 0 to 99999, sent as decimal text: 4217 becomes "4217", and
            // two requests can get the same id.
            req.setId(String.valueOf(idGenerator.nextInt(100000)));
            req
                    .setReturnType("RETURN_TSTAMP");
            // false marks the data as the raw message; timeStampHash sends the same request with
            // true.
            req.setHash(false);
            final A1Response res = connection.sendRequest(req);

            // The response payload goes to the TimeStampToken constructor, which accepts DER bytes
            // or base64 text.
            return new TimeStampToken(res.getData());
        } catch (final CapiException e) {
            // Only the message is carried over; the CapiException itself is not attached as the
            // cause.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * This operation is not supported for a CAPI implementation
     */
    public TimeStampToken timeStamp(final String hashName, final String pdp,
            final InputStream msgStream, final BigInteger nonce,
            final boolean certReq) throws IllegalParamException,
            ApiGeneralException, IOException, InterruptedException,
            DTMProtocolException {
        throw new IllegalParamException("Not implemented");

    }

    public TimeStampToken timeStampHash(final String hashName,
            final String pdp, final byte[] hash) throws IllegalParamException,
            ApiGeneralException, IOException, DTMProtocolException,
            InterruptedException {

        return timeStampHash(hashName, pdp, hash, null, true);

    }

    public TimeStampToken timeStampHash(final String hashName,
            final String pdp, final byte[] hash, final BigInteger nonce,
            final boolean certReq) throws IllegalParamException,
            ApiGeneralException, IOException, InterruptedException,
            DTMProtocolException {
        final A1Connection connection = new A1Connection(http, tsaUrl);
        try {
            connection.open();
            final A1Request req = new A1Request();
            req
                    .setAction("SIG_DTS");
            req.setData(hash);
            req.setId(String.valueOf(idGenerator.nextInt(100000)));
            req
                    .setReturnType("RETURN_TSTAMP");
            // Tells the server the data is already a digest, so it is time-stamped as given rather
            // than hashed again.
            req.setHash(true);
            final A1Response res = connection.sendRequest(req);

            return new TimeStampToken(res.getData());
        } catch (final CapiException e) {
            throw new IOException(e.getMessage());
        }
    }

}
