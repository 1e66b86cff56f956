package it.sellatec.vol.exception;

/**
 * A CRL, certificate or list could not be fetched from the network.
 */
public class NetworkException extends Exception {

    public NetworkException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
