/*
 * Contract for codecs that write encoded or decoded bytes, from an array range or a String, to an
 * output stream and return an int.
 */
package it.sellatec.ellips.capi.http.bc;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder
{
	int encode(byte[] data, int off, int length, OutputStream out)
             throws IOException;

	int decode(byte[] data, int off, int length, OutputStream out)
             throws IOException;

	int decode(String data, OutputStream out)
             throws IOException;
}
