/*
 * Wraps an input stream so that reads from it return Base64-decoded bytes.
 */
package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.FilterInputStream;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64InputStream;

/**
 * Filter used to decode Base64 input.
 * 
 */
public class Base64InputFilter extends InputFilter {

	@Override
	public FilterInputStream applayFilter(InputStream input) {
		// The single-argument constructor decodes rather than encodes.
		return new Base64InputStream(input);
	}

}
