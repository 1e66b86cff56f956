package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

/**
 * Chooses the document a detached signature or time-stamp refers to, e.g. by asking the user.
 */
public interface EventHandlerSelector {
	InputHandler selectHandler();
}
