package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Tells whether a candidate document is the one the current signature or time-stamp refers to.
 */
public interface FileSignatureMatcher {
	boolean match(InputHandler inputHandler);

	/** The signature or time-stamp being parsed. */
	InputHandler getCurrentHandler();

	/** The digest of the referred document that the signature or time-stamp holds. */
	byte[] getCurrentHash();
}
