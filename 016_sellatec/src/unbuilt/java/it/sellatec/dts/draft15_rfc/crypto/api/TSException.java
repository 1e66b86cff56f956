package it.sellatec.dts.draft15_rfc.crypto.api;

/**
 * This class is the general exception type that signals that something went wrong 
 * during some TS-related operation, such as a request creation or its analysis.
 * <p>
 * TSException inherits from {@link java.lang.Exception Exception}, so that it must 
 * be declared in a <code>throws</code> clause and can be catched by
 * <code>try ... catch</code> blocks.
 */
public class TSException extends Exception {

    /**
     * Callers in this package pass 0 for an unsupported algorithm, 2 for invalid values or
     * lengths, and 5 for parsing or encoding errors. -1 means no code was given.
     */
    private int failureInfo;

    /**
     * Constructs a TSException with the specified detail message and a default failure info value of -1.
     *
     * @param message the detail message
     */
    public TSException(String message) {
        // The default failure code is -1.
        this(message, -1);
    }

    /**
     * Constructs a TSException with the specified detail message and failure info.
     *
     * @param message the detail message
     * @param failureInfo the failure info associated with this exception
     */
    public TSException(String message, int failureInfo) {
        super(message);
        this.failureInfo = failureInfo;
    }

    /**
     * Returns the failure info associated with this exception.
     *
     * @return the failure info as an int
     */
    public int getFailureInfo() {
        return failureInfo;
    }
}
