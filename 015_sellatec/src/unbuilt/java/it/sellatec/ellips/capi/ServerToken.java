/*
 * Declares an abstract token holding a string, whose subclasses supply the certificate, RSA keys,
 * data encryption and decryption, and PIN handling, reporting failures as CapiException.
 */
package it.sellatec.ellips.capi;

import java.security.PrivateKey;
import java.security.PublicKey;

public abstract class ServerToken {

    String token = null;
    
    /**
     * Stores the given string unchanged; although declared to throw CapiException, this
     * constructor itself never throws.
     */
    public ServerToken(String token2) throws CapiException {
			this.token = token2;
    }
    
    abstract String getCertificate() throws CapiException;
    
    abstract void getRSACred(String pin) throws CapiException;
    
    abstract void releaseRSACred() throws CapiException;
    
    abstract byte[] getRSAKeyCert() throws CapiException;

    abstract PublicKey getPublicKey() throws CapiException;
    
    abstract PrivateKey getPrivateKey() throws CapiException;
    
    abstract byte[] encryptData(byte[] data) throws CapiException;
    
    abstract byte[] decryptData(byte[] ciphertext) throws CapiException;

    abstract void setPin(String pin);
}
