package it.sellatec.vol.network;

import it.sellatec.vol.exception.NetworkException;

/**
 * Fetches data (a CRL, a certificate, a document) from a network address.
 */
public interface Helper {

    /** The data at the address set with setUrl. */
    byte[] retrieveData() throws NetworkException;

    byte[] retrieveData(String url) throws NetworkException;

    void setUrl(String url);

    String getUrl();
}
