/*
 * Placeholder helper whose every method throws CapiException with code 1004 and the same message.
 * A token holding it therefore fails on each delegated operation, including session opening,
 * signing, listing and key or certificate lookup, until a different helper is installed.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Dummy implementation of an ExternalServerHelper to provide in case the real implementation is not inserted
 */

public class DummyExternalServerHelper extends ExternalServerHelper {
    
    public void openSession(boolean asSO, String pin) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }
    
    
    public byte[] doSign(byte[] digest, String alias, int mode)
            throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }
    
    public String[] listObjects(String expr, byte type) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }
    
    
    /**
     * ExternalServerToken.finalizeLib catches this exception, so at shutdown it is only logged.
     */
    public void closeSession() throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }
    
    
    /**
     * Because this throws, the token's getPrivateKey, which calls getCert first, also fails with
     * code 1004 instead of returning null.
     */
    public String getCert(String alias) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }
    
    public boolean isSessionOpen() throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }
    
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }
    
    public boolean exist(String alias) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }
    
    public PublicKey getPublicKey(String alias) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }
    
}
