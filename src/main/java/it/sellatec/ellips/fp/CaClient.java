package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Client for a CA server; the CA URL must be specified.
 */

public class CaClient {
    
    public CaClient(String caUrl) throws CapiException, FPGeneralException {
        
        // Only null is rejected, with code -8; the URL is not stored.
        if ((caUrl == null)) {
            throw new FPGeneralException(FPMainFrame.dictionary.getString("CaClient.Error.HostNotSpec"), -8);
        } 
    }
}
