package it.sellatec.dts.draft15_rfc.crypto.api;

/**
 * This class is a particular case of {@link TSException}, and is used in order to signal
 * that a wrong parameter was passed to a method of one of the TSP objects.
 * <p>
 * TSParamException inherits from Exception, so that it must be declared in a
 * <tt>throws</tt> clause and can be catched by
 * <tt>try { ... } catch</tt> blocks.
 */
public class TSParamException extends TSException {

    /**
     * Constructs a TSParamException with the specified parameter name and value.
     *
     * @param parameterName the name of the invalid parameter
     * @param parameterValue the value of the invalid parameter
     */
    public TSParamException(String parameterName, String parameterValue) {
        // The failure code is always -1 here. For example, ("hashAlgorithm", "SHA-512") gives
        // "Parameter hashAlgorithm: illegal value SHA-512".
        super("Parameter " + parameterName + ": illegal value " + parameterValue);
    }
}
