/*
 * Links a native PKCS#11 library, loaded under the name "cryptoki", into the Java security
 * framework and exposes one aliased RSA credential for signing, decryption and certificate export.
 * The static init loads the library and registers ASProvider and BouncyCastle, and destroy unloads
 * the library and removes ASProvider; initStatus, guarded by lock, records whether init has run.
 * Each instance then loads its alias's private key, public key and certificate objects into
 * fields, which doSign, doDecrypt, getPrivateKey and getPublicKey read until releaseRSACred clears
 * them. The order the code expects is init, then getRSACred, then key use, then releaseRSACred,
 * and destroy at the end.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.ServerToken;
import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.vol.utils.Constants;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

/**
 * All instances share the static library and initStatus, while each holds its own session and key
 * objects, so one instance serves one alias.
 */
public class ASToken extends ServerToken {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);


    private static boolean debug = false;
    /**
     * Null means not initialized, and any non-null text means init has claimed the token;
     * getRSACred, releaseRSACred, getCertificate and getPublicKeyInfo refuse with 10003 while it
     * is null.
     */
    private static String initStatus = null;
    /**
     * Monitor that keeps init's check-and-set of initStatus and destroy's teardown from
     * interleaving; the library loading in init runs outside it.
     */
    private static String lock = "semaphore for init and destroy";
    /**
     * Shared by all instances; init sets it and destroy nulls it, so instance calls after destroy
     * have no library to reach.
     */
    private static PKCS11 library = null;
    /**
     * Per-instance credential state, filled by loadRSACredential and cleared together by
     * releaseRSACred or by a failed load; doSign and doDecrypt depend on session and
     * privateKeyObject.
     */
    private PKCS11Slot slot = null;
    private PKCS11Session session = null;
    private PKCS11Object privateKeyObject = null;
    private PKCS11Object publicKeyObject = null;
    private PKCS11Object certificateObject = null;

    // ----------------------------------------------------
    public void print(String s) {
        // Info-level line with a millisecond timestamp prefix; the callers in this class reach it
        // only when debug is on.
        logger.info(System.currentTimeMillis() + ":[ASToken]" + s);
    } // print

    // ----------------------------------------------------
    private static void logMessage(String str) {
        logger.info(System.currentTimeMillis() + ":[" + "ASToken" + "]" + str);
    } // logMessage

    // ------------------------------
    public ASToken(String alias) throws CapiException {
        super(alias);

    }

    // ------------------------------
    public final static void init() throws CapiException {


        if (debug) {
            logMessage("initializing...");
        }
        // The status is claimed before the library is loaded, so a second or concurrent init fails
        // at once with 10002 instead of loading the library twice.
        synchronized (lock) {
            if (initStatus != null) {
                throw new CapiException("Token already initialized",
                        10002);
            }
            initStatus = "init done at " + System.currentTimeMillis();
        }
        try {
            try {
                if (debug) {
                    logMessage("... security provider ...");
                }
                // ASProvider supplies the Cipher.RSA that routes to the token, and it is the
                // provider removed again on failure and by destroy, while BouncyCastle stays
                // registered.
                ASProvider asProvider = new ASProvider();
                TokenSpi.addProvider(asProvider, 2);
                TokenSpi.addProvider(new BouncyCastleProvider(), 3);

                // esegue il link alla libreria
                try {
                    if (debug) {
                        logMessage("loading library cryptoki");
                    }
                    // Any failure while loading, including link errors and other Errors, becomes
                    // CapiException 11000, except a PKCS11Exception, which is converted with its
                    // own code.
                    library = NativePKCS11.getInstance("cryptoki", true);

                    if (debug) {
                        logMessage("loaded  library");
                    }
                    // The version read sits inside the same try, so a bridge that fails to answer
                    // is reported like a load failure.
                    String version = "bridge v" + library.getBridgeVersion();
                    if (debug) {
                        logMessage(version);
                    }
                } catch (PKCS11Exception pe) {
                    logger.debug(pe.getMessage() + " code: " + pe.getCode(), pe);
                    throw (pe.toCapiException(false, true));
                } catch (Exception ex) {
                    logger.debug(ex.getMessage(), ex);
                    throw (new CapiException("Cannot link Library",
                            11000));
                } catch (UnsatisfiedLinkError e) {
                    logger.debug(e.getMessage(), e);
                    throw (new CapiException("Cannot link Library",
                            11000));
                } catch (Error err) {
                    logger.debug(err.getMessage(), err);
                    throw (new CapiException("Cannot link Library",
                            11000));
                }
                if (debug) {
                    logMessage("Initialization done.");
                }

            } catch (CapiException ee) {
                if (debug) {
                    logMessage("Initialization failed:");
                }
                // CapiExceptions from the inner block pass through unchanged, while any other
                // Exception becomes 10040.
                logger.debug(ee.getMessage(), ee);
                throw (ee);
            } catch (Exception eee) {
                logger.debug(eee.getMessage(), eee);
                throw (new CapiException("initialization failure",
                        10040));
            }
        } catch (Throwable t) {
            // a failed initialization may be retried
            TokenSpi.removeProvider(ASProvider.NAME);
            initStatus = null;
            // Rethrowing t fits the throws CapiException clause because the inner blocks let only
            // CapiException or unchecked throwables escape.
            throw t;
        }

    } // init

    // ------------------------------
    public final static void destroy() throws CapiException {
        if (debug) {
            logMessage("destroying...");
        }
        synchronized (lock) {
            if (initStatus != null) { // avoids double destroy
                try {
                    // destroy cryptoki library
                    if (debug) {
                        logMessage("unloading library...");
                    }
                    ((NativePKCS11) library).unloadLibrary();
                } catch (Exception ex) {
                    // Unload failures are only logged, so the library reference is still dropped
                    // and the provider still removed.
                    logger.debug(ex.getMessage(), ex);
                } catch (Error err) {
                    logger.debug(err.getMessage(), err);
                }
                library = null;

                if (debug) {
                    logMessage("removing provider...");
                }
                TokenSpi.removeProvider(ASProvider.NAME);
            }
            // Reset even when it is already null, so repeating destroy does nothing harmful and a
            // new init is allowed afterwards.
            initStatus = null;
        }
        if (debug) {
            logMessage("done.");
        }

    } // destroy

    /**
     * Loads all three objects with the PIN and requires the private key; after it returns,
     * getPrivateKey, doSign and doDecrypt work until releaseRSACred. A null pin is refused with
     * 1001 before the library is called.
     */
    public final void getRSACred(String pin) throws CapiException {

        if (debug) {
            print("getRSACred");
        }
        if (initStatus == null) {
            throw new CapiException("Token not initialized",
                    10003);
        }

        if (pin == null) {
            throw new CapiException("Null parameters", 1001);
        }

        loadRSACredential(pin, true);

    }

    /**
     * Closes the session on a best-effort basis, with close errors only logged, and nulls every
     * credential field even when nothing was loaded; afterwards doSign and doDecrypt fail with
     * 10021.
     */
    public final void releaseRSACred() throws CapiException {

        if (debug) {
            print("releaseRSACred");
        }
        if (initStatus == null) {
            throw new CapiException("Token not initialized",
                    10003);
        }
        try {
            // rilascia la sessione
            if (session != null) {
                session.close();
            } // if
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
        }
        slot = null;
        session = null;
        privateKeyObject = null;
        publicKeyObject = null;
        certificateObject = null;
    } // releaseRSACred

    /**
     * Fetches an array of private key, public key and certificate for the inherited thealias,
     * passing 6 as given and the PIN only when needPrivate is true.
     */
    private void loadRSACredential(String pin, boolean needPrivate)
            throws CapiException {

        if (debug) {
            print("getRSAcredential");
        }
        try {
            try {
                if (debug) {
                    print("getting alias:" + thealias);
                }

                PKCS11Object[] keyArray = library.getRSAcredential(thealias,
                        6,
                        (needPrivate ? pin : null));
                // A null array or one whose length is not 3 fails with 10023 before any field is
                // set.
                if (keyArray == null || keyArray.length != 3) {
                    throw new CapiException("array not found",
                            10023);
                }

                privateKeyObject = keyArray[0];
                // Without a private-key request a null private entry is accepted, so
                // certificate-only loads succeed without a PIN.
                if (needPrivate && (privateKeyObject == null)) {
                    throw new CapiException("private key object not found",
                            10021);
                }

                publicKeyObject = keyArray[1];
                if (publicKeyObject == null) {
                    throw new CapiException("public key object not found",
                            10021);
                }

                certificateObject = keyArray[2];
                if (certificateObject == null) {
                    throw new CapiException("certificate object not found",
                            10022);
                }

                // Session and slot come from the certificate object, so later signing and
                // decryption run in the session that found the certificate.
                session = certificateObject.getSession();
                if(session ==null ){
                    throw new CapiException("session object not found",
                            10040);
                }
                slot = session.getSlot();
                if(slot ==null ){
                    throw new CapiException("slot object not found",
                            10040);
                }

                if (debug) {
                    print("get alias:" + thealias);
                }
            } catch (CapiException ce) {
                logger.debug(ce.getMessage(), ce);
                throw ce;
            } catch (PKCS11Exception pe) {
                logger.debug(pe.getMessage() + " code: " + pe.getCode(), pe);
                throw (pe.toCapiException(false, true));
            } catch (Exception ex) {
                logger.debug(ex.getMessage(), ex);
                throw (new CapiException("Internal error", 10040));
            } // try
        } catch (Throwable t) {
            // a partially loaded credential is discarded
            slot = null;
            session = null;
            privateKeyObject = null;
            publicKeyObject = null;
            certificateObject = null;
            throw t;
        }
    } // loadRSACredential

    // ----------------------------------------------------
    public final byte[] getRSAKeyCert() throws CapiException {
        try {
            // Returns attribute 17 of the certificate object as raw bytes, which getCertificate
            // base64-encodes and getPublicKeyInfo parses; with no loaded credential the field is
            // null and the resulting NullPointerException is reported as 10022.
            return certificateObject.getByteArrayAttributeValue(17);
        } catch (NullPointerException ex) {
            logger.debug(ex.getMessage(), ex);
            throw (new CapiException("Object not found",
                    10022));
        } catch (PKCS11Exception pe) {
            logger.debug(pe.getMessage() + " code: " + pe.getCode(), pe);
            throw (pe.toCapiException(false, true));
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            throw (new CapiException("Internal error", 1003));
        }
    } // getRSAKeyCert

    /**
     * Loads without a PIN, reads the certificate bytes and releases in finally, returning base64
     * text, or null when the attribute is null. It shares the credential fields, so it replaces
     * and then clears any credential held from getRSACred, which must be called again before
     * signing.
     */
    public final String getCertificate() throws CapiException {
        if (debug) {
            print("getCertificate");
        }
        if (initStatus == null) {
            throw new CapiException("Token not initialized",
                    10003);
        }

        byte[] cer;
        try {
            loadRSACredential(null, false);
            cer = getRSAKeyCert();
        } catch (CapiException ex) {
            logger.debug(ex.getMessage(), ex);
            throw (ex);
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            throw (new CapiException("Internal error",
                    10040));
        } finally {
            releaseRSACred();
        }
        String out = null;
        if (cer != null) {
            out = Util.base64EncodeStr(cer);
        }
        return out;
    } //getCertificate

    /**
     * Same load, read and release path as getCertificate, with the same effect on a held
     * credential, but the bytes are parsed into a Certificate and its SubjectPublicKeyInfo string
     * is returned.
     */
    public final String getPublicKeyInfo() throws CapiException {
        if (debug) {
            print("getPublicKeyInfo");
        }
        if (initStatus == null) {
            throw new CapiException("Token not initialized",
                    10003);
        }

        byte[] cer;
        try {
            loadRSACredential(null, false);
            cer = getRSAKeyCert();
        } catch (CapiException ex) {
            logger.debug(ex.getMessage(), ex);
            throw (ex);
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            throw (new CapiException("Internal error",
                    10040));
        } finally {
            releaseRSACred();
        }
        String out = null;
        if (cer != null) {
            Certificate c = new Certificate(cer);
            out = c.getSubjectPublicKeyInfo();
        }
        return out;
    } //getPublicKeyInfo


    /**
     * The returned AS_PrivateKey is built from this token, and AS_RSACipher takes its token from
     * such a key to route doFinal to doSign or doDecrypt.
     */
    public PrivateKey getPrivateKey() throws CapiException {
        if (privateKeyObject == null) {
            throw (new CapiException("Object not found",
                    10021));
        }

        return new AS_PrivateKey(this);

    }

    public PublicKey getPublicKey() throws CapiException {
        if (debug) {
            print("getPublicKey...");
        }

        if (publicKeyObject == null) {
            throw (new CapiException("Object not found",
                    10021));
        }

        try {
            if (debug) {
                print("getting BigInteger Modulus key...");
            }
            // Rebuilds a software RSA public key from the device object's attributes 288 and 290,
            // used as modulus and exponent. It needs a loaded credential, since the field is
            // otherwise null and the call fails with 10021.
            BigInteger modulus = publicKeyObject
                    .getBigIntegerAttributeValue(288);

            if (debug) {
                print("getting BigInteger PubExponent key...");
            }
            BigInteger pubExponent = publicKeyObject
                    .getBigIntegerAttributeValue(290);

            if (debug) {
                print("RSAPubKey ...");
            }
            RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modulus,
                    pubExponent);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            return keyFactory.generatePublic(pubSpec);

        } catch (PKCS11Exception pe) {
            logger.debug(pe.getMessage() + " code: " + pe.getCode(), pe);
            throw (pe.toCapiException(false, true));
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            throw (new CapiException("Internal error", 1003));
        }
    }

    /**
     * Runs a sign operation with mechanism 1 on the credential's session over the whole input. The
     * result goes into a 512-byte buffer and is trimmed to the returned length m; for example, a
     * 256-byte result from a 2048-bit key yields a 256-byte array.
     */
    public byte[] doSign(byte[] in) throws CapiException {

        if (debug) {
            print("doSign alias=" + thealias);
        }

        if (privateKeyObject == null) {
            throw (new CapiException("Object not found",
                    10021));
        }

        try {

            session.signInit(1, null,
                    privateKeyObject);

            byte[] signature, out;
            if (debug) {
                print("signing RSA LENGTH: in=" + in.length);
            }
            signature = new byte[512];
            int m = session.sign(in, 0, in.length, signature, 0);
            if (debug) {
                print("signed  OK        :  n =" + m);
            }
            out = new byte[m];
            System.arraycopy(signature, 0, out, 0, m);
            return out;

        } catch (PKCS11Exception pe) {
            logger.debug(pe.getMessage() + " code: " + pe.getCode(), pe);
            throw (pe.toCapiException(false, true));
        }

    } // doSign

    /**
     * Mirrors doSign with a decrypt operation, so it has the same 512-byte buffer, trimming to m
     * and need for a loaded private key.
     */
    public byte[] doDecrypt(byte[] in) throws CapiException {
        if (debug) {
            print("doDecrypt alias=" + thealias);
        }

        if (privateKeyObject == null) {
            throw (new CapiException("Object not found",
                    10021));
        }

        try {
            session.decryptInit(1, null,
                    privateKeyObject);

            byte[] decrypted, out;
            if (debug) {
                print("LENGTH: in=" + in.length);
            }
            decrypted = new byte[512];
            int m = session.decrypt(in, 0, in.length, decrypted, 0);
            if (debug) {
                print("decrypt OK        :  n =" + m);
            }
            out = new byte[m];
            System.arraycopy(decrypted, 0, out, 0, m);
            return out;
        } catch (PKCS11Exception pe) {
            logger.debug(pe.getMessage() + " code: " + pe.getCode(), pe);
            throw (pe.toCapiException(false, true));
        }
    } // doDecrypt

    /**
     * Used to set debug status.
     *
     * @param enabled boolean
     */
    public static void setDebug(boolean enabled) {
        debug = enabled;
        // Also copies the flag into the package-visible static AS_RSACipher.debug, which all
        // cipher instances share.
        AS_RSACipher.debug = enabled;
    } // setDebug

}
