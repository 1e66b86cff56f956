package it.sellatec.ellips.capi.A1.util;


import java.io.IOException;
import java.io.InputStream;

/**
 * This class turns a stream of bytes into an input stream of base 64.  Each
 * base 64 character is encoded as 6 bits, from the leftmost bit to the
 * rightmost bit.  3 bytes are packaged together and encoded together, as 4
 * characters from a reduced alphabet determined by the lookup table.  Any
 * remaining bits from the data source are shown as '=' in the string.  The
 * stream output is also terminated with '='s.
 * 
 */


public class B64EncoderInputStream extends InputStream
{

	 /**
     * This constructor read bytes from the input stream parameter and returns them as if they were base 64 encoded. 
     * @param input the stream to read bytes from
     */
    public B64EncoderInputStream(InputStream input)
        throws IOException
    {
    	bitCount = 0;
    	charCount = 0;
    	in = input;
    }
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
    int currentByte;
    InputStream in = null;

    /**
     * Reads the next character from the stream.
     *
     * @return the character read
     * @throws IOException if unable to read the stream
     */
    @Override
    public int read()
        throws IOException
    {
        boolean flag = B64EncoderOutputStream.flag;
        // look at the bit count
        
    	int b=0;
        // if fewer than 6 bits are buffered, read another byte
        if ( bitCount < 6 )
        {
            // the number of bits has dropped below 6, add another 8 bits to it
        	currentByte = in.read();
            if ( currentByte < 0 ) { // end of data: pad if no bits are left to process
                if (bitCount <= 0) {
                    if ((charCount & 3) == 0)
                        return currentByte;
                   	b = '=';         // otherwise add some =s and be done
                   	charCount++;
                   	return b;
                }
            } else {
               	bitBuffer |= currentByte << 8 - bitCount;         // add bits to the group
               	bitCount += 8; 
            }
        }

        // get a base64 character out of the 6 bit key, count the number of characters in the string, and return it
        currentByte = (bitBuffer >> 10) & 63;
        bitBuffer <<= 6;                                    // remove them from buffer
        bitCount -= 6;                                      // fixup count
        charCount++;
        int code = EncodeLookUp[currentByte];
        if (B64EncoderOutputStream.w != 0)
            B64EncoderOutputStream.flag = !flag;
        return code;                                        // and return the code
    }

    /**
     * Reads all remaining characters from the stream, and check to make sure
     * they are available in the stream.  Equivalent to calling read(buff, 0,
     * buff.length)
     * 
     * @param buff the place to put the values from the stream
     * @return the number of characters read from the stream
     * @throws IOException if unable to read the stream
     */
    @Override
    public int read(byte buff[])
        throws IOException
    {
        return read(buff, 0, buff.length);
    }

    /**
     * Reads the remaining characters from the stream, place the read
     * characters in buff, starting at buff index offset, for a maximum of length
     * items.
     * 
     * @param buff the place to put the values from the stream
     * @param offset the index in buff to start putting characters
     * @param length the maximum number of characters to read from the stream
     * @return the number of characters read from the stream
     * @throws IOException if unable to read the stream
     */
    @Override
    public int read(byte buff[], int offset, int length)
        throws IOException
    {
        // initialize the return value
        
        int sofar = 0; // number of elements filled

        // read in the data until we try to read more than the bytes wrapped
        do {
            // quit when we've read enough already
            if (sofar >= length)
                return sofar;

            // get the next char
            int next = read();
            if (next < 0)           // end of data (check)
            {
                // if we've read any number of characters, return the
                // number; otherwise -1 (which is what we just read)
                if (sofar == 0)
                    return -1;
                return sofar;
            }

            if ( next > 127 )
            	buff[offset+sofar] = (byte)(next-256);
            else
            	buff[offset+sofar] = (byte)next;
            sofar++;
        } while (true);
    }

    /**
     * Returns an estimate of the number of bytes left in the stream.
     *
     * @return the available bytes of the wrapped stream, plus one if a character is buffered
     * @throws IOException if unable to access the stream
     */
    @Override
    public int available()
        throws IOException
    {
        // the value is at least the number we already have
        return in.available() + (bitCount < 6 ? 0 : 1);
    }

    /**
     * Close the stream, closing the wrapped stream as well.
     * 
     * @throws IOException if unable to close the wrapped stream
     */
    @Override
    public void close()
        throws IOException
    {
        // close the stream we're wrapping
        in.close();
    }

    /**
     * A mark is no supported in this stream.
     */
    @Override
    public boolean markSupported()
    {
        return false;
    }

    /**
     * Skips a number of characters in the stream.  The stream is not skipped
     * any if less than zero.  This operation can be expensive.
     * 
     * @param n the number of characters to skip
     * @return the number of characters actually skipped
     * @throws IOException if unable to skip the characters in the stream
     */
    @Override
    public long skip(long n)
        throws IOException
    {
        // read up to the number of characters, and count the number we
        // actually do read
        long r = 0;
        for (;;)
        {
            if (r >= n)
                return r;
            int d = read();
            if (d < 0)
                break;
            r++;
        }

        return r;
    }
}
