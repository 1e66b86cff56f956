package it.sellatec.vol.volstream;

import java.io.OutputStream;

/**
 * Discards what is written to it.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
