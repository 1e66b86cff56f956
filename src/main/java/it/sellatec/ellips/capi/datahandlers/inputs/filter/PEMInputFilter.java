package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Filter that wraps the input in a {@link PEMInputStream}.
 * 
 */
public class PEMInputFilter extends InputFilter {

	@Override
	public FilterInputStream applayFilter(InputStream input) {
		// PEMInputStream must extend FilterInputStream to fit the declared return type.
		return new PEMInputStream(input);
	}

}
