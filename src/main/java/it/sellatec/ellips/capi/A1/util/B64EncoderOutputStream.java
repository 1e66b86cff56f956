package it.sellatec.ellips.capi.A1.util;


import java.io.IOException;
import java.io.OutputStream;

/**
 * This class turns a stream of bytes into an output stream of base 64. Each
 * base 64 character is encoded as 6 bits, from the leftmost bit to the
 * rightmost bit. 3 bytes are packaged together and encoded together, as 4
 * characters from a reduced alphabet determined by the lookup table. Any
 * remaining bits from the data source are shown as '=' in the string. The
 * stream output is also terminated with '='s.
 *
 */

public class B64EncoderOutputStream extends OutputStream {

    /**
     * This constructor writes bytes base 64 encoded to the output stream parameter.
     * @param output the stream receiving the encoded characters
     */
    public B64EncoderOutputStream(OutputStream output) {
        bitCount = 0;
        charCount = 0;
        out = output;
    }

    public static boolean flag;
    /** Counts the writes made while flag is set; B64EncoderInputStream reads it. */
    public static int w;

    public static final int[] EncodeLookUp = new int[] {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
        'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd',
        'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
        'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
        'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', '+', '/'};

    int bitCount;
    int charCount;
    int bitBuffer;
    OutputStream out = null;

    /**
     * Write the next byte to the stream.
     *
     * @param b the byte to write
     * @throws IOException if cannot write to the stream.
     */
    @Override
    public void write(int b)
        throws IOException
    {

        // or on the low 8 bits of b to the left-most at the proper offset in the bits
        // buffer
        bitBuffer |= (b & 0xff) << 8 - bitCount;
        bitCount += 8;

        for ( ; bitCount >= 6; ) {
            // get another 6 bits from the bits buffer
            b = (bitBuffer >> 10) & 63;
            bitBuffer <<= 6;                                    // remove them from buffer
            bitCount -= 6;                                      // fixup count
            charCount++;
            // get a base64 character out of the 6 bit key.
            //  count the number of characters in the string, and write it to the stream.
            out.write(EncodeLookUp[b]);
            if (flag) {
                w++;
                break;
            }
        }
    }

    /**
     * Flush the wrapped stream. Bits still buffered are not written.
     *
     * @throws IOException if cannot write to the underlying stream.
     */
    @Override
    public void flush()
        throws IOException
    {
        // flush the wrapped output stream
        out.flush();
    }

    /**
     * Flush the possible data not written to the stream, including trailing 2 or 1 = to express the theoretically
     * fact the base64 data consists 1/3 of the last byte  or 2/3 of the last byte written
     * Hence finally write the padding parts to the stream using '='s.
     * @throws IOException if cannot write to the underlying stream.
     */
    public void padOut()
        throws IOException
    {
        // look at the bit count
        if (bitCount > 0) {

            bitCount = 0;
            // encode a base64 character out of the 6 bit key.
            // count the number of characters in the string, and write it to the stream.
            out.write(EncodeLookUp[(bitBuffer >> 10) & 63]);

            charCount++;
        }

        while ((charCount & 3) != 0) {
            // quit when we've written enough
            charCount++;
            out.write('=');         // otherwise add some =s and be done

        }
        return;
    }

    /**
     * Close this stream, in the process padding the stream with trailing = as
     * necessary to express the fact that base64 data consists 1/3 of the last byte
     * or 2/3 of the last byte written.
     * @throws IOException if cannot write to the underlying stream.
     */
    @Override
    public void close()
        throws IOException
    {
        padOut();
        out.close();       // close the stream we're wrapping
    }

    /**
     * Write multiple bytes to the stream by breaking them into individual bytes,
     * and then writing them to the stream.
     *
     * @param b the data to write
     * @throws IOException if cannot write to the underlying stream.
     */
    @Override
    public void write(byte b[])
        throws IOException
    {
        write(b, 0, b.length);
    }

    /**
     * Method to write multiple bytes to the stream by breaking them into individual bytes,
     * and then writing them to the stream, starting at off and then writing length bytes.
     *
     *
     * @param b the data to write
     * @param off the start offset in the data
     * @param length the number of bytes to write
     * @throws IOException if cannot write to the underlying stream.
     */
    @Override
    public void write(byte b[], int off, int length)
        throws IOException
    {

        for (int i = 0; i < length; i++)
        {
            // do the actual write of the character
            int insert = b[off + i];                       // get the next character of input
            if (insert < 0){
                insert = insert + 256;
            }
            this.write(insert);                                     // write it to the stream

        }
        return;
    }

}
