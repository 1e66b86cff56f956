package it.sellatec.ellips.capi.datahandlers.inputs.filter;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A decoding step an InputHandler applies to each stream it hands out (InputHandler.addFilter).
 */
public abstract class InputFilter {

	public abstract FilterInputStream applayFilter(InputStream input);
}
