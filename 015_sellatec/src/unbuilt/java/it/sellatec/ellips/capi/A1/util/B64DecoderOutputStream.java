package it.sellatec.ellips.capi.A1.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class turns a stream of base 64 into an output stream.  Each byte is
 * encoded as 6 bits, from the leftmost bit to the rightmost bit.  3 bytes
 * are packaged together and encoded together, as 4 characters from a
 * reduced alphabet determined by the lookup table.  Any missing bits from
 * the data source are shown as '=' in the string.
 * 
 */


public class B64DecoderOutputStream extends OutputStream
{

    /**
     * Create a new stream to output decoded data.
     * 
     * @param output the stream for writing the decoded data to
     */
    public B64DecoderOutputStream(OutputStream output)
    {
    	bitCount = 0;
        // set the internal fields
        out = output;
    }

    /**
     * Writes the next character to the stream.
     * 
     * @param b the next character
     * @throws IOException if unable to write the stream or if the character is not base 64
     */
    @Override
    public void write(int b)
        throws IOException
    {
        
        if (b == '=')                                       // padding is ignored
            return;

        // compute the 6-bit value of the character
        if (b == '+')
            b = 62;
        else if (b == '/')
            b = 63;
        else if (b >= 'A' && b <= 'Z')
            b = b - 65;
        else if (b >= 'a' && b <= 'z')
            b = b - 71;
        else if (b >= '0' && b <= '9')
            b = b + 4;
        else
            throw new IOException(messageParts[1] + b + messageParts[0]);

        bitBuffer |= b << 10 - bitCount;
        bitCount += 6;
        // wait until at least 8 bits are available
        if ( bitCount < 8){
        	return;
        }
        // get the bits out of the buffer (leftmost 8 bits)
        b = (bitBuffer >> 8) & 0xFF;
        bitBuffer <<= 8;                                    // remove them from buffer
        bitCount -= 8;                                      // fixup count
        out.write(b);
    }

    /**
     * Flush the output stream and the one wrapped.
     * There is only a partial set of 8 bits left at this point. 
     * It is awaiting further input to return the next 8 bits. 
     * 
     * @throws IOException if unable to write the wrapped stream.
     */
    @Override
    public void flush()
        throws IOException
    {
        // flush the wrapped output stream
        out.flush();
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
        out.close();
    }

    /**
     * This method adds the data to the stream, one character at a time.
     * 
     * @param b the data to write
     * @throws IOException if unable to write the stream or if the data is not base 64
     */
    @Override
    public void write(byte b[])
        throws IOException
    {
        
        write(b, 0, b.length);
    }

    /**
     * Write the data to the stream, one character at a time, for length
     * characters starting at off.
     * 
     * @param b the data to write
     * @param off the offset to begin output writing from it.
     * @param length the number of characters to write
     * @throws IOException if unable to write the stream or if the data is not base 64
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

    /**
     * the number of bits present in the buffer
     */
    int bitCount;

    /**
     * a buffer of bits written to the stream
     */
    int bitBuffer;

    /**
     * the stream receiving the decoded bytes
     */
    OutputStream out = null;

	private static String[] messageParts;

	static {
		// decode the obfuscated message parts
		String[] encoded = { "", "" };
		messageParts = new String[encoded.length];
		for (int k = 0; k < encoded.length; k++) {
			char[] chars = encoded[k].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 65;
						break;
					case 1:
						key = 110;
						break;
					case 2:
						key = 111;
						break;
					case 3:
						key = 35;
						break;
					default:
						key = 120;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			messageParts[k] = new String(chars).intern();
		}
	}

}
