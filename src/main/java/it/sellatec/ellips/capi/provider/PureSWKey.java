/*
 * A software private key that is held as an in-memory key object, as a PIN-protected PKCS#8
 * encoding kept in the inherited encoded and pin fields, or as both, and each form is built from
 * the other when needed. Encoded bytes are decoded as RSA first and then as EC. A generated pair
 * keeps only its private half, and the public key is always rebuilt from the private key. init
 * must run before doFinal, because init creates and keys the shared Cipher with the private key.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.enroll.constants.KeyAlgo;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.util.KeyUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class PureSWKey extends AbstractSWKey {

    /**
     * Leaves pkey null, so the first call to getPrivateKeySpi or getPublicKey decodes it from the
     * encoded field.
     */
    public PureSWKey() {
        super();
    }
    private PrivateKey pkey = null;
    private Cipher rsa = null;

    public PureSWKey(String alias, String pin, byte[] encoded) {
        super(alias, pin, encoded);
        // Decodes at once, so a wrong PIN or bad encoding throws RuntimeException from the
        // constructor itself.
        pkey = decodePrivateKey();
    }

    public PureSWKey(String alias, KeyAlgo algo, String pin, int bits) {
        super(alias, pin, null);
        KeyPair pair;
        try {
            // The public half is dropped; getPublicKey rebuilds it from the private key, and
            // encoded stays null until getEncoded creates it.
            pair = TokenSpi.genSoftKeyPair(algo, bits);
            pkey = pair.getPrivate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public PureSWKey(String alias, String pin, PrivateKey pkey) {
        super(alias, pin, null);
        this.pkey = pkey;
    }

    @Override
    public void init(String alg, int mode) {
        try {
            rsa = Cipher.getInstance(alg, ProvUtils.bcProvider);
            // The Cipher is always keyed with the private key, whatever the mode, and any
            // algorithm or key error is rethrown unchecked.
            rsa.init(mode, getPrivateKeySpi());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] doFinal(byte[] bytes, int mode) {
        try {
            // The mode argument is not used. If init was never called, rsa is null and the
            // resulting NullPointerException is wrapped in a RuntimeException.
            return rsa.doFinal(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private PrivateKey decodePrivateKey() {
        try {
            PKCS8EncodedKeySpec keySpec = TokenSpi.fromPKCS8(encoded, pin);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePrivate(keySpec);
        } catch (Exception e) {
            // Not an RSA key: try EC, reporting the RSA failure if both fail
            try {
                // The spec is rebuilt from encoded and pin for the EC attempt, so the
                // PIN-protected decode runs twice on this path.
                PKCS8EncodedKeySpec keySpec = TokenSpi.fromPKCS8(encoded, pin);
                KeyFactory kf = KeyFactory.getInstance("EC");
                return kf.generatePrivate(keySpec);
            } catch (Exception e2) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public PrivateKey getPrivateKeySpi() {
        if (pkey == null) {
            pkey = decodePrivateKey();
        }
        return pkey;
    }

    @Override
    public PublicKey getPublicKey() {
        if (pkey == null) {
            pkey = decodePrivateKey();
        }

        // An EC key is rebuilt by KeyUtils. An RSA CRT key is rebuilt here from the modulus and
        // public exponent.
        if (!(pkey instanceof RSAPrivateCrtKey)) {
            try {
                return KeyUtils.rebuildPublicKeyFromPrivate(pkey);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The modulus and public exponent are enough to rebuild the RSA public key without the
        // private parts.
        BigInteger mod = ((RSAPrivateCrtKey) pkey).getModulus();
        BigInteger exp = ((RSAPrivateCrtKey) pkey).getPublicExponent();

        RSAPublicKeySpec rsaPubKeySpec = new RSAPublicKeySpec(mod, exp);

        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(rsaPubKeySpec);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] getEncoded() {
        // The encoding is created once and cached. Later calls return the cached bytes even if pin
        // has changed since, and they return null when there is neither an encoding nor a key.
        if ((encoded == null) && (pkey != null)) {
            try {
                encoded = TokenSpi.toPKCS8(pkey, pin);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return encoded;
    }

    @Override
    public byte[] getForcedEncoded(String newPin) {
        // The new PIN is stored first. When a key object is held, the encoding is rebuilt under
        // that PIN; otherwise the existing encoding is returned as it is.
        pin = newPin;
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
