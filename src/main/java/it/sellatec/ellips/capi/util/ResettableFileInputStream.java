package it.sellatec.ellips.capi.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An extension of InputStream for File I/O that implements reset functionality.
 *
 */
public class ResettableFileInputStream extends InputStream {

    /**
     * Every read moves this file's pointer, which lets reset seek back to any earlier position.
     */
    RandomAccessFile raFile;

    long mark;

    /**
     * Constructor.
     *
     * @param file a {@link java.io.File} object.
     * @throws java.io.IOException if any.
     */
    public ResettableFileInputStream(File file) throws IOException {
        raFile = new RandomAccessFile(file, "r");
    }

    /**
     * read.
     *
     * @return a int.
     * @throws java.io.IOException if any.
     */
    public int read() throws IOException {
        return raFile.read();
    }

    /**
     * mark.
     *
     * @param readlimit a int.
     */
    public synchronized void mark(int readlimit) {
        try {
            mark = readlimit;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * mark.
     */
    public synchronized void mark() {
        try {
            mark = raFile.getFilePointer();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * markSupported.
     *
     * @return a boolean.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * read.
     *
     * @param b a byte[] object.
     * @param off a int.
     * @param len a int.
     * @return a int.
     * @throws java.io.IOException if any.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        return raFile.read(b, off, len);
    }

    /**
     * read.
     *
     * @param b a byte[] object.
     * @return a int.
     * @throws java.io.IOException if any.
     */
    public int read(byte[] b) throws IOException {
        return raFile.read(b);
    }

    /**
     * reset.
     *
     * @throws java.io.IOException if any.
     */
    public synchronized void reset() throws IOException {
        raFile.seek(mark);
    }

    /**
     * available.
     *
     * @return a int.
     * @throws java.io.IOException if any.
     */
    public int available() throws IOException {
        // Counts the bytes from the current pointer to the end of the file, narrowed to int.
        return (int) (raFile.length() - raFile.getFilePointer());
    }

    /**
     * close.
     *
     * @throws java.io.IOException if any.
     */
    public void close() throws IOException {
        raFile.close();
    }

    /**
     * skip.
     *
     * @param n a long.
     * @return a long.
     * @throws java.io.IOException if any.
     */
    public long skip(long n) throws IOException {
        long position = raFile.getFilePointer() + n;

        // Clamps the skip at end of file. For example, at position 90 of a 100-byte file, skip(50)
        // moves to 100 and returns 10.
        if (raFile.getFilePointer() + n > raFile.length()) {
            n = raFile.length() - raFile.getFilePointer();
        }

        raFile.seek(raFile.getFilePointer() + n);
        return n;
    }

}
