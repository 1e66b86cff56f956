/*
 * Decodes Base64 characters written to it and passes the resulting bytes to a wrapped stream,
 * using the same six-bit buffering as the input decoder. '=' is dropped and any other non-alphabet
 * character throws IOException. Bits short of a full byte stay buffered, because flush and close
 * do not write them.
 */
package it.sellatec.ellips.capi.A1.util;

import java.io.IOException;
import java.io.OutputStream;

public class B64DecoderOutputStream extends OutputStream{

	int            len;
	int            buf;

	OutputStream out=null;

	public B64DecoderOutputStream(OutputStream outputstream) {
		len = 0;
		out=outputstream;
	}

	//Write value
	public void write(int val) throws IOException{
		if (val==61) return; // = padding

		if (val==43)                 { val = 62; } // translate chars
		else if (val==47)            { val = 63; } 
		else if (val>=65 && val<=90) { val=val-65; }
		else if (val>=97 && val<=122){ val=val-71; }
		else if (val>=48 && val<=57) { val=val+4; }
		else {
			 throw new IOException("Decoding error: value " + val + " is outside charset");
		}

		buf |= (val << (10 - len));
		len += 6;

		if (len < 8) return;

		val=(buf >> 8) & 0xff;
		buf		 <<= 8;
		len -= 8;

		//scrive pacchetto
		out.write(val);
	}

	// flush
	public void flush() throws java.io.IOException{
		out.flush();
	}

	// close()
	public void close() throws java.io.IOException{
		out.close();
	}

	//Write array of bytes
	public void write(byte []val) throws IOException{
		write(val,0,val.length);
	}

	//Write array of bytes offset lenght
	public void write(byte []val,int offset,int len) throws IOException{
		int i=0;
		while (i<len) {
			// Signed bytes are widened to 0..255 before the single-byte write; for example, -1
			// becomes 255, which is outside the alphabet and throws.
			write((int)val[offset+i]>=0?val[offset+i++]:val[offset+i++]+256);
		}
	}
}
