package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * A selector that tries its candidates with a matcher; name is the name of the signature or
 * time-stamp file being parsed.
 */
public interface EventHandlerSelectorWithMatcher extends EventHandlerSelector {
	InputHandler selectHandler(FileSignatureMatcher matcher, String name);
}
