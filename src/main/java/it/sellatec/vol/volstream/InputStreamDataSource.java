/*
 * Wraps an open InputStream and a fixed content type as a javax.activation DataSource that can
 * only be read; asking for an output stream always fails with IOException.
 */
package it.sellatec.vol.volstream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only data source over a stream, of the given content type.
 */
public class InputStreamDataSource implements DataSource {

    private final InputStream in;
    private final String contentType;

    public InputStreamDataSource(InputStream in, String contentType) {
        this.in = in;
        this.contentType = contentType;
    }

    @Override
    public InputStream getInputStream() {
        // The same stream object comes back on every call, so a second reader sees only what
        // earlier readers left unread.
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only data source");
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getName() {
        // A fixed name, the same for every instance, whatever the stream holds.
        return "InputStreamDataSource";
    }
}
