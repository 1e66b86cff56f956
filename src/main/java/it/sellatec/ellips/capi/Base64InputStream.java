package it.sellatec.ellips.capi;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter input stream that decodes Base64 encoded content.
 */
class Base64InputStream extends InputStream {
	private InputStream input;

	/** Buffer containing the decoded bytes of the current block */
	private int[] buffer = new int[3];

	/** Read position and number of unconsumed bytes in the buffer */
	private int bufferPos, bufferCount;

	/** Decoded values of the current four-character Base64 block */
	private int[] quad = new int[4];



	/**
	 * Message of the exception thrown when the input ends inside a
	 * four-character block
	 */
	private static String message;

	static {
		// de-obfuscates the constant string
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 105; break;
				case 1: key = 27; break;
				case 2: key = 68; break;
				case 3: key = 19; break;
				default: key = 31; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		message = new String(chars).intern();
	}

	/**
	 * Base64 decoding lookup table constructed from Base64 bytes (0-9,A-Z,a-z,+
	 * and /) and their associated index values (0 to 63). Table contains values
	 * of -1 for all the other characters.
	 */
	private static final int[] decodeTable = new int[256];
	static {
		for (char ch = 0; ch < 256; ch++)
			decodeTable[ch] = -1;

		int value = 0;

		for (char ch = 'A'; ch <= 'Z'; ch++)
			decodeTable[ch] = value++;

		for (char ch = 'a'; ch <= 'z'; ch++)
			decodeTable[ch] = value++;

		for (char ch = '0'; ch <= '9'; ch++)
			decodeTable[ch] = value++;

		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}


    /**
     * Constructs a new Base64InputStream reading the Base64 encoded input
     * from the given stream.
     *
     * @param in  stream of Base64 encoded content
     */
	public Base64InputStream(InputStream in) {
		input = new BufferedInputStream(in, 1024);
	}

    /**
     * Returns plaintext result of decoding the Base64 encoded text string
     *
     * @param encoded Base64 encoded text string
     * @return plaintext result of decoding the text string
     */
	public static String decode(String encoded) throws IOException {
		
		Base64InputStream be64is = new Base64InputStream(new ByteArrayInputStream(encoded.getBytes()));
		
		try {
			StringBuffer			sb;
			int				ch;
			for (sb = new StringBuffer(); (ch = be64is.read()) != -1; sb = sb.append((char) ch));
			
			return sb.toString();
		}
		finally {
			be64is.close();
		}
	}

	/**
	 * Reads the next byte of plaintext data from the Base64 decoded text
	 * stream. Returns -1 when reached the end of the stream as set by the input
	 * stream being sampled. Throws an IOException if the input stream ends
	 * inside a four-character block.
	 *
	 * @return the next byte of data or -1 if the end of the stream is reached.
	 *     
	 */
	public int read() throws IOException {
		if (bufferCount == 0) {
			int count = 0;

			while (count < 4) {
				int ch = input.read();

				if (ch == -1) {
					if ((count % 4) != 0)
						throw new IOException(message);
					if (count == 0)
						return -1;
					break;
				}

				quad[count] = decodeTable[ch];
				// characters outside the alphabet are skipped, the '=' padding is kept
				if (quad[count] == -1 && ch != '=')
					continue;
				count++;
			}
			buffer[bufferCount++] = ((quad[0] << 2) & 0xFC) | ((quad[1] >> 4) & 0x03);

			if (quad[2] != -1) {
				buffer[bufferCount++] = ((quad[1] << 4) & 0xF0) | ((quad[2] >> 2) & 0x0F);

				if (quad[3] != -1)
					buffer[bufferCount++] = ((quad[2] << 6) & 0xC0) | (quad[3] & 0x3F);
			}

			bufferPos = 0;
		}

		bufferCount--;

		return buffer[bufferPos++];
	}
}
