package it.sellatec.ellips.capi;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
* An actual pure-software credential provider.
*/
public class PureSWKey extends AbstractSWKey {
    /**
     * Decoded on demand from the inherited encoded bytes and pin, then cached; rsa stays null
     * until init() is called.
     */
    private PrivateKey pkey = null;
    private Cipher rsa = null;
    
    /**
    * Constructs an unusable-yet object.
    */
    public PureSWKey() {
        super();
    }
    
    /**
    * Constructs a new (soft) key with the given alias, using
    * the supplied PKCS#8, Ellips-encoded key in its protected
    * form.
    */
    public PureSWKey(String alias, String algo, byte[] enckey) {
        super(alias, algo, enckey);
        
        // Decoding happens eagerly here, so a wrong pin or corrupt data fails at construction as a
        // RuntimeException.
        pkey = decodePrivateKey();
    }
    
    /**
    * Generates an RSA key pair of <code>bits</code> size; uses the
    * supplied <code>alias</code> to reference the credential.
    */
    public PureSWKey(String alias, String algo, int bits) {
        super(alias, algo, null);
        
        try {
            // encoded starts null; getEncoded() builds it later from pkey and pin.
            pkey = TokenSpi.genSoftKeyPair(bits).getPrivate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
    * Constructs a new (soft) key with the given unprotected PrivateKey.
    */
    public PureSWKey(String alias, String algo, PrivateKey key) {
        super(alias, algo, null);
        pkey = key;
    }
    
    /**
    * Initializes the provider in a way that doFinal() will actually
    * do what the algorithm and direction parameters say.
    */
    public void init(String algo, int dir) {
        try {
            // Needs the "BC" provider registered; otherwise the NoSuchProviderException is wrapped
            // in a RuntimeException.
            rsa = Cipher.getInstance(algo, "BC");
            rsa.init(dir, getPrivateKeySpi());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
    * Encrypts/decrypts the input data using RSA - the padding modes are handled
    * by Cipher.getInstance()/init()/.
    */
    public byte[] doFinal(byte[] buf, int dir) {
        // dir is ignored; the direction comes from init(). Calling this before init() gives a
        // NullPointerException wrapped in a RuntimeException.
        try {
            return rsa.doFinal(buf);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private PrivateKey decodePrivateKey() {
        try {
            PKCS8EncodedKeySpec ps = TokenSpi.fromPKCS8(encoded, pin);
            return KeyFactory.getInstance("RSA").generatePrivate(ps);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public PrivateKey getPrivateKeySpi() {
        if (pkey == null)
            pkey = decodePrivateKey();
        
        return pkey;
    }
    
    public PublicKey getPublicKey() {
        if (pkey == null)
            pkey = decodePrivateKey();
        
        // The private key must be an RSAPrivateCrtKey. A plain RSAPrivateKey throws
        // ClassCastException here, outside the try.
        BigInteger mod = ((RSAPrivateCrtKey)pkey).getModulus();
        BigInteger exp = ((RSAPrivateCrtKey)pkey).getPublicExponent();
        RSAPublicKeySpec pspec = new RSAPublicKeySpec(mod, exp);
        
        try {
            return KeyFactory.getInstance("RSA").generatePublic(pspec);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public byte[] getEncoded() {
        // Encoded bytes are cached, so a later pin change does not re-encode; getForcedEncoded
        // does.
        if (encoded == null && pkey != null) {
            try {
                encoded = TokenSpi.toPKCS8(pkey, pin);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        return encoded;
    }
    
    public byte[] getForcedEncoded(String password) {
        // The pin is replaced even when pkey is null; in that case the previous encoded bytes are
        // returned unchanged.
        pin = password;
        
        if (pkey != null) {
            try {
                encoded = TokenSpi.toPKCS8(pkey, pin);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        return encoded;
    }
}
