/*
 * Decodes Base64 text from a wrapped stream into bytes on demand. Each alphabet character adds six
 * bits to a bit buffer, and read() returns a byte once eight bits are waiting; the array read and
 * skip both loop over read(). Decoding stops at '=', at end of input, or at any other character,
 * which is kept for GetUnhandledChar.
 */
package it.sellatec.ellips.capi.A1.util;

import java.io.IOException;
import java.io.InputStream;

public class B64DecoderInputStream extends InputStream {

	int            len;
	int            buf;
	int            val;

	InputStream in=null;
	int unhandled=-1;

	public B64DecoderInputStream(InputStream inputstream) throws IOException {
		len = 0;
		in=inputstream;
		unhandled=-1;
	}

	// read() single byte
	public int read() throws java.io.IOException{
		while (len < 8) {
			// Once a non-alphabet character has been seen, every later call that needs more input
			// reports end of stream.
			if (unhandled>=0) return -1;
			val=in.read();
			if (val<0) return -1;
			if (val==61) return -1; // octet padding ?
			if (val==43) val = 62; // translate chars
			else if (val==47) val = 63;
			else if (val>=65 && val<=90) val=val-65;
			else if (val>=97 && val<=122) val=val-71;
			else if (val>=48 && val<=57) val=val+4;
			else {
				unhandled=val;
				return -1;
			}
			// New bits go just below the len bits already held, counting down from bit 15. With
			// len 0 they fill bits 15..10, and with len 6 they fill bits 9..4, so bits 15..8
			// always hold the next byte.
			buf |= (val << (10 - len));
			len += 6;
		}

		val=(buf >> 8) & 0xff;
		buf		 <<= 8;
		len -= 8;
		return val;
	}

	// read() array of bytes
	public int read(byte b[]) throws java.io.IOException{
		return read(b,0,b.length);
	}

	// read() with offset and lenght
	public int read(byte b[],int offset,int len) throws java.io.IOException{
		int ret=0,i=0;
		while (i<len) {
			int val=read();
			if (val<0) 
					if (ret==0) return -1;
					else break;

					if (val>127) b[offset+i]=(byte)(val-256);
					else b[offset+i]=(byte)val;

					//incremento segnalino
					ret++;

					i++;
		}
		return ret;
	}

	// available()
	public int available() throws java.io.IOException{
		return in.available()+(len>>3);
	}

	// close()
	public void close() throws java.io.IOException{
		in.close();
	}

	// markSupported()
	public boolean markSupported(){
		return false;
	}

	public long skip(long n) throws java.io.IOException{
		long m=0;
		long i=0;

		while (i<n) {
			if (read() <0) break;
			m++;
			i++;
		}
		return m;
	}

	public int GetUnhandledChar() {
		return unhandled;
	}

}
