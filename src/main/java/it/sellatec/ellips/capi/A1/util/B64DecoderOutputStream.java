package it.sellatec.ellips.capi.A1.util;

import java.io.IOException;
import java.io.OutputStream;

public class B64DecoderOutputStream extends OutputStream
{

	// decoding buffer
	int len, buf;

	// destination output stream
	OutputStream out=null;

	// create the filtering stream
	public B64DecoderOutputStream(OutputStream outStream){
		// set destination stream
		len=0;
		out=outStream;
	}

	// write a single char
	public void write(int val) throws IOException
	{
		// '=' is skipped wherever it appears, not only at the end; any other character outside the
		// alphabet throws.
		if (val==61) { // 61 is '=' in ASCII, this character is not decoded and is ignored
			return;
		}

		// decode the read char in a 6bit value
		if (val==43)
			val=62;
		else if (val==47)
			val=63;
		else if (val>64 && val<91)
			val=val-65;
		else if (val>96 && val<123)
			val=val-71;
		else if (val>47 && val<58)
			val=val+4;
		else
			throw new IOException("Decoding error: value "+val+" is outside charset");

		// store the decoded 6bit value into buffer
		buf=buf|(val<<(10-len));
		// Bits stay left-aligned from bit 15 as in the input decoder. Fewer than 8 leftover bits
		// are never written.
		len=len+6;

		// if we still have not enough data in the 8 bit buffer, return
		if (len<8) {
			return;
		}

		// decode a full byte value
		val=(buf>>8)&0xFF;
		buf=buf<<8;
		len=len-8;

		out.write(val);

	}

	// flush data on this stream
	public void flush() throws IOException {
		out.flush();
	}

	// close the stream
	public void close() throws IOException {
		out.close();
	}

	// write to the stream from the dedicated buffer
	public void write(byte[] b) throws IOException {
		write(b,0,b.length);
	}

	// decode and write data from buffer
	public void write(byte[] b,int off,int len) throws IOException {

		int dato;

		// write the provided buffer data
		for(int i=0;i<len;i++){

			// read next byte of data
			dato=b[off+i];

			// Bytes above 127 become 128..255, so the error message reports the unsigned value.
			if (dato<0) {
				// translate to unsigned value if necessary
				 dato+=256;
			}

			write(dato);

		}

	}

}
