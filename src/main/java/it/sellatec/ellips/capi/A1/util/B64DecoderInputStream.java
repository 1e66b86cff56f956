package it.sellatec.ellips.capi.A1.util;

import java.io.IOException;
import java.io.InputStream;

public class B64DecoderInputStream extends InputStream 
{
	// decoding buffer
	int len, buf, val;

	// source input stream
	InputStream in=null;
	
	/**
	 * Character that stopped decoding, or -1 if none. Once it is set, every later read() returns
	 * -1 without touching the source.
	 */
	int unhandled=-1;

	// create the filtering stream
	public B64DecoderInputStream(InputStream inStream) throws IOException {
		// set source stream
		len=0;
		in=inStream;
		unhandled=-1;
	}

	// read a single char
	public int read() throws IOException {

		// decode only if necessary
		while(len<8) {

			// return if there is no data to be read from input
			if (unhandled>=0) return (-1);

			// read next value from stream
			val=in.read();

			// end of file?
			if (val<0)
				return(-1);

			// terminates the b64 stream ?
			if (val==61)
				return(-1);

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
			else {
				unhandled=val;
				return(-1);
			}

			// store the decoded 6bit value into buffer
			buf=buf|(val<<(10-len));
			len=len+6;
		}

		// decode a full byte value
		val=(buf>>8)&0xFF;
		// Pending bits stay left-aligned from bit 15, so bits 15..8 always hold the next byte. For
		// example, 'T' (19) is shifted by 10 and 'W' (22) by 4, giving len 12 and byte 77;
		// shifting by 8 moves the last 4 bits up.
		buf=buf<<8;
		len=len-8;

		return val;
	}

	// read from the stream to the dedicated buffer
	public int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	// read data from stream into buffer, return the number of read bytes
	public int read(byte[] b,int off,int len) throws IOException {

		// The parameter len hides the bit-count field here. -1 is returned only when no byte could
		// be read.
		int target=len;
		int returned=0;
		int dato;

		// fill the provided buffer with read data
		for(int i=0;i<target;i++){

			// read next byte of data
			dato=read();

			// return read data, if any
			if (dato>=0) {
				// translate to signed value if necessary
				if (dato>127)
					b[off+i]=(byte)(dato-256);
				else
					b[off+i]=(byte)dato;

				// count for the returned data
				returned++;

			} else {

				// return what read, if anything
				if (returned==0)
					return(-1);
				else
					break;

			}

		}

		// return the amount of data read from stream
		return returned;
	}

	// return the number of available bytes
	public int available() throws IOException {
		return in.available()+(len>>3);
	}

	// close the stream
	public void close() throws IOException {
		in.close();
	}

	// cannot mark this stream
	public boolean markSupported() {
		return false;
	}

	// skip data on this stream
	public long skip(long n) throws IOException {
		long i;
		long r=0;
		for(i=0;i<n;i++) {
			long z=read();
			if (z>=0)
				r++;
			else
				break;
		}
		return(r);
	}

	// retrieve the char that stopped decoding, or -1 if none
	public int GetUnhandledChar() {
		return (unhandled);
	}

}
