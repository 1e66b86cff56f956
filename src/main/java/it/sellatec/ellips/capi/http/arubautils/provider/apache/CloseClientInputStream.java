/*
 * Wraps a stream in a buffer and, on close, also releases whatever produced it: a Closeable client
 * or an HttpURLConnection, whichever the chosen constructor stored. Each constructor sets only one
 * of the two fields, so close acts on at most one owner, after the buffered stream itself.
 */
package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A buffered stream whose close also closes the owning client.
 */
class CloseClientInputStream extends BufferedInputStream {

    private Closeable client = null;
    private HttpURLConnection connection = null;

    public CloseClientInputStream(Closeable client, InputStream in) {
        super(in);
        this.client = client;
    }

    public CloseClientInputStream(Closeable client, InputStream in, int size) {
        super(in, size);
        this.client = client;
    }

    public CloseClientInputStream(HttpURLConnection connection, InputStream in) {
        super(in);
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // The stream closes first. Any failure closing the client is swallowed.
        try {if (client != null) client.close();} catch (Throwable t) {}
        // This step is reached only if super.close() returned normally, because an IOException
        // there leaves the method before the client or connection is touched.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
