package it.sellatec.ellips.capi.core;

import java.io.OutputStream;

/**
 * Base64 encodes (doEncode true) or decodes what is written to it into the wrapped stream.
 */
public class Base64OutputStream extends org.apache.commons.codec.binary.Base64OutputStream {

	public Base64OutputStream(OutputStream out, boolean doEncode) {
		super(out, doEncode);
	}
}
