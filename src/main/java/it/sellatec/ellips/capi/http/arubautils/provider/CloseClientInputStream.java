package it.sellatec.ellips.capi.http.arubautils.provider;

import it.sellatec.ellips.capi.core.Util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * This class is the means to close an http client when closing
 * an inner stream.
 * Closing this stream closes the underlying client too.
 *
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

        Util.closeQuietly(client);
        if (connection != null) {
            connection.disconnect();
        }
    }
}
