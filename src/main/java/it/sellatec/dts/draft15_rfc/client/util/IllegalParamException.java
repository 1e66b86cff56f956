package it.sellatec.dts.draft15_rfc.client.util;

/**
 * The exception thrown by API functions when illegal or not
 * well formed parameters are passed to arguments when invoking API functions. <br>
 *
 */
public class IllegalParamException extends RuntimeException {

    /**
     * Contructor.
     *
     * @param paramName     The illegal parameter name
     * @param paramValue    The illegal parameter value
     */
    public IllegalParamException(String paramName, String paramValue) {
        // Builds "Parameter <name>: illegal value <value>"; a null argument shows as the text
        // null.
        super("Parameter "+paramName+": illegal value "+paramValue);
    }
}
