/*
 * Reports a bad argument, and both constructors give it the WRONG_ARGS code.
 */
package zalmeno.dts.util;

import zalmeno.dts.CapiDtsException;

import it.sellatec.ellips.capi.core.CapiException;

public class IllegalParamException extends CapiDtsException {
    public IllegalParamException(String message) {
        super(message, CapiException.WRONG_ARGS);
    }

    public IllegalParamException(String param, String value) {
        // For param "mode" and value "x" the message reads "Parameter mode: illegal value x".
        super("Parameter " + param + ": illegal value " + value, CapiException.WRONG_ARGS);
    }
}
