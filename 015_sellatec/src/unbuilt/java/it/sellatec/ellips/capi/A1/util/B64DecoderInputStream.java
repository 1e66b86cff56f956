package it.sellatec.ellips.capi.A1.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class turns a stream of base 64 into an input stream.  Each byte is
 * encoded as 6 bits, from the leftmost bit to the rightmost bit.  3 bytes
 * are packaged together and encoded together, as 4 characters from a
 * reduced alphabet determined by the lookup table.  Any missing bits from
 * the data source are shown as '=' in the string.  The stream encoded is
 * also terminated with '='s.
 * 
 */


public class B64DecoderInputStream extends InputStream
{

    /**
     * Create a new stream to read input with.
     * 
     * @param input the stream reading this for input
     * @throws IOException if unable to access the stream for read
     */
    public B64DecoderInputStream(InputStream input)
        throws IOException
    {
    	
    	bitCount = 0;
    	
        // set the input stream
        in = input;

        // no invalid character met yet
        unhandledChar = -1;
        
    }

 

    /**
     * Reads the next character from the stream.
     *
     * @return the next character, or -1 if there are no more
     * @throws IOException if unable to read the stream
     */
    @Override
    public int read()
        throws IOException
    {
    	
        // collect 6-bit values until at least 8 bits are available
        
        while ( bitCount < 8 ) {
            int b64 = GetUnhandledChar();

            if (b64 >= 0)                                   // stopped by an invalid character
                return -1;
            b64 = in.read();
            currentByte = b64;

            if (b64 < 0)                                    // premature EOF
                return -1;

            if (this.currentByte == 61)
                return -1;                                  // it's the padding, end of data

            // compute 6-bit value as part of group of 4 numbers
            if (this.currentByte == 43)
                this.currentByte = 62;
            else if (this.currentByte == 47)
                this.currentByte = 63;
            else if (this.currentByte >= 65 && this.currentByte <= 90)
                this.currentByte = this.currentByte - 65;
            else if (this.currentByte >= 97 && this.currentByte <= 122)
                this.currentByte = this.currentByte - 71;
            else if (this.currentByte < 48 || this.currentByte > 57) {
                this.unhandledChar = this.currentByte;
                return -1;
            }
            else
                this.currentByte = this.currentByte + 4;

            bitBuffer |= currentByte << 10 - bitCount;         // add bits to the group
            bitCount += 6;                                     // add to set of valid bits gotten
        }

        // get the bits out of the buffer (leftmost 8 bits)
        currentByte = (bitBuffer >> 8) & 0xFF;
        bitBuffer <<= 8;                                    // remove them from buffer
        bitCount -= 8;                                      // fixup count
        return currentByte;
    }

    /**
     * Reads all remaining characters from the stream, and check to make sure
     * they are available in the stream.  Equivalent to calling read(buf, 0,
     * buf.length).
     * 
     * @param buf the place to put the values from the stream
     * @return the number of characters read from the stream
     * @throws IOException if unable to read the available bytes from the stream
     */
    @Override
    public int read(byte buf[])
        throws IOException
    {
        return read(buf, 0, buf.length);
    }

    /**
     * Reads the remaining characters from the stream, place the read
     * characters in buf, starting at buf index offset, for a maximum of length
     * items.
     * 
     * @param buf the place to put the values from the stream
     * @param offset the index in buf to start putting characters
     * @param length the maximum number of characters to read from the stream
     * @return the number of characters read from the stream
     * @throws IOException if unable to read the available bytes from the stream
     */
    @Override
    public int read(byte buf[], int offset, int length)
        throws IOException
    {
        // initialize the return value
    	
        int sofar = 0; // number of elements filled
        
       do {
            if (sofar >= length)        // if we read all the user wants
            {
                return sofar;
            }
            
            // get a character, check if we reached the end of stream
            int next = read();

            if (next < 0)
                if (sofar == 0)
                    return -1;                              // no more to read, none read
                else
                    return sofar;                           // user has all that can be read

            // put in the next character, increase index in read
            if ( next > 127)
            	buf[offset+sofar] = (byte)(next-256); 
            else
                buf[offset+sofar] = (byte)next;
            sofar++;
        } while (true);                                  // keep going
    }

    /**
     * Returns an estimate of the number of bytes left in the stream.  This is
     * the value of the wrapped stream plus the whole bytes still buffered.
     *
     * @return the estimated number of bytes left
     * @throws IOException if the stream cannot be accessed
     */
    @Override
    public int available()
        throws IOException
    {
        // the value is at least the number we already have
        return in.available() + (bitCount >> 3);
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
     * A mark is not supported in this stream.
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
     * @throws IOException if unable to skip characters in the stream
     */
    @Override
    public long skip(long n)
        throws IOException
    {
        // read up to the number of characters, and count the number we
        // actually do read
    	
        long r = 0;

        while (r < n)
        {
        	int d = read();

            if (d < 0)
                break;
            r++;
        }

        return r;
    }

    /**
     * Returns the invalid character that stopped decoding, or -1 if none.
     */
    public int GetUnhandledChar(){
    	return this.unhandledChar;
    }
    /**
     * the stream to read for characters
     */
    InputStream in = null;

    /**
     * a buffer of bits read from the stream
     */
    int bitBuffer;

    /**
     * the number of bits present in the buffer
     */
    int bitCount;

    /**
     * the last character or value read from the data source
     */
    int currentByte;

    /**
     * the invalid character that stopped decoding, or -1
     */
    int unhandledChar;

}
