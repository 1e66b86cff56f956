package zalmeno.validator.parser.utils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.util.List;

/**
 * A selector that hands over all the documents a signature may refer to at once.
 */
public interface EventHandlerMultiSelector extends EventHandlerSelector {
	List<InputHandler> selectAllHandler();
}
