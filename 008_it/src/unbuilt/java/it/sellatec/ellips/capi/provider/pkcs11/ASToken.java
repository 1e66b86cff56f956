/*
 * Wraps a PKCS#11 token so an alias's RSA credential can sign, decrypt and supply its certificate
 * or public key. A static init loads the native library into a field that every instance shares
 * and registers the security providers; destroy undoes both. Each instance loads its own three
 * credential objects for thealias through getRSAcredential, which also records the session and
 * slot that later calls use. getRSACred keeps them loaded with a PIN, so doSign, doDecrypt,
 * getPrivateKey and getPublicKey work until releaseRSACred clears them. getCertificate and
 * getPublicKeyInfo load without a PIN and release straight after.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.provider.ServerToken;
import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

public class ASToken extends ServerToken {
    private static Logger logger = Trace.getLogger("ASToken");
    static final int MAX_RSAKEY_BUFLEN = 4096;
    static final String asp11library = "cryptoki";

    static final int PKCS11_CERT = 1;

    static final int PKCS11_PUBK = 2;

    static final int PKCS11_PRIVK = 3;

    /**
     * Passes the alias to ServerToken; this class reads it back as thealias to choose which
     * credential to fetch from the token.
     */
    public ASToken(final String alias) throws CapiException {
        super(alias);
    }

    /**
     * Loads the library once per process, and a second call fails with 10002 until destroy runs. A
     * PKCS11Exception keeps its own code through toCapiException, while any other exception or
     * linking Error from the load becomes 11000. Other failures in the outer block become 10040,
     * and a CapiException passes through unchanged.
     */
    public static final void init() throws CapiException {
        if (debug)
            sprint("initializing...");
        boolean initdone = false;
        synchronized (tksem) {
            // controlla prima di tutto se il token è inizializzato
            if (initk != null)
                throw new CapiException("Token already initialized",
                        10002);
            // The lock is held across the slow library load and the marker is set only once it
            // succeeds. A concurrent init then waits and fails instead of loading the library twice.
        try {
            // Registra il security provider
            if (debug)
                sprint("... security provider ...");
            ASProvider devProvider = new ASProvider();
            TokenSpi.addProvider(devProvider, 2);
            TokenSpi.addProvider(new BouncyCastleProvider(), 3);
            // Dà inizio all'inizializzazione della libreria reale
            try {
                if (debug)
                    sprint("loading library " + asp11library);
                pkcs11 = new NativePKCS11(asp11library);
                if (debug)
                    sprint("loaded  library");
                String bridgev = "bridge v" + pkcs11.getBridgeVersion();
                if (debug)
                    sprint(bridgev);
            } catch (PKCS11Exception e) {
                logger.debug(null, e);
                throw e.toCapiException(false, true);
            } catch (Exception e) {
                logger.debug(null, e);
                throw new CapiException("Cannot link Library",
                        11000);
            } catch (UnsatisfiedLinkError e) {
                logger.debug(null, e);
                throw new CapiException("Cannot link Library",
                        11000);
            } catch (Error e) {
                logger.debug(null, e);
                throw new CapiException("Cannot link Library",
                        11000);
            }
            
            if (debug)
                sprint("Initialization done.");
            // The marker is set only after the load succeeds. It holds the completion time as
            // text, and every instance method checks it for null.
            initk = "init done at " + System.currentTimeMillis();
            initdone = true;
        } catch (CapiException e) {
            if (debug)
                sprint("Initialization failed:");
            logger.debug(null, e);
            throw e;
        } catch (Exception e) {

            logger.debug(null, e);
            throw new CapiException("initialization failure",
                    10040);
        } finally {
            // On failure the marker stays null, so a later init can try again.
            if (!initdone)
                initk = null;
        }
        }
    }

    /**
     * When the token is not initialized, this only resets initk. Unload failures are logged and
     * swallowed, so pkcs11 is still cleared and the provider named SELLATEC is still removed. The
     * BouncyCastle provider that init added is not removed here.
     */
    public static final void destroy() throws CapiException {
        if (debug)
            sprint("destroying...");
        synchronized (tksem) {
            if (initk != null) {
                // prima la libreria reale...
                try {
                    if (debug)
                        sprint("unloading library...");
                    ((NativePKCS11) pkcs11).unloadLibrary();
                } catch (Exception e) {
                    logger.debug(null, e);
                } catch (Error e) {
                    logger.debug(null, e);
                }
                pkcs11 = null;
                if (debug)
                    sprint("removing provider...");
                // poi il provider di sicurezza
                TokenSpi.removeProvider("SELLATEC");
            }
            initk = null;
        }
        if (debug)
            sprint("done.");
    }

    /**
     * Loads this alias's credential with the PIN and keeps it, so the private key must be present.
     * A null PIN is rejected with 1001 before the token is touched.
     */
    public final void getRSACred(final String PIN) throws CapiException {
        if (debug)
            print("getRSACred");
        if (initk == null)
            throw new CapiException("Token not initialized",
                    10003);
        if (PIN == null)
            throw new CapiException("Null parameters",
                    1001);
        getRSAcredential(PIN, true);
    }

    /**
     * Close failures are only logged, so all five credential fields are still cleared. After this,
     * doSign, doDecrypt and getPrivateKey fail with 10021 until getRSACred runs again.
     */
    public final void releaseRSACred() throws CapiException {
        if (debug)
            print("releaseRSACred");
        if (initk == null)
            throw new CapiException("Token not initialized",
                    10003);
        try {

            if (session != null)
                session.close();
        } catch (Exception e) {
            logger.debug(null, e);
        }
        tokenslot = null;
        session = null;
        prvk = null;
        pubk = null;
        crtk = null;
    }

    /**
     * Reads attribute 17 of the certificate object as raw bytes. No init check is made here. When
     * no credential is loaded, crtk is null and the resulting NullPointerException is reported as
     * Object not found, 10022.
     */
    public final byte[] getRSAKeyCert() throws CapiException {
        // chiede al PKCS#11
        try {
            return crtk.getByteArrayAttributeValue(17);

        } catch (NullPointerException e) {
            logger.debug(null, e);
            throw new CapiException("Object not found",
                    10022);
            
        } catch (PKCS11Exception e) {
            logger.debug(null, e);
            throw e.toCapiException(false, true);
        } catch (Exception e1) {
            logger.debug(null, e1);
            throw new CapiException("Internal error",
                    1003);
        }
    }

    /**
     * Loads the credential without a PIN, reads the certificate and returns it Base64-encoded, or
     * null if the token gave no bytes. The finally block releases the credential even on success,
     * which also discards any credential an earlier getRSACred loaded on this instance.
     */
    public final String getCertificate() throws CapiException {
        if (debug)
            print("getCertificate");
        // if initialized
        if (initk == null)
            throw new CapiException("Token not initialized",
                    10003);
        byte[] cert = null;
        try {
            getRSAcredential(null, false);
            cert = getRSAKeyCert();
        } catch (CapiException e) {
            logger.debug(null, e);
            throw e;
        } catch (Exception e) {
            logger.debug(null, e);
            throw new CapiException("Internal error",
                    10040);
        } finally {
            releaseRSACred();
        }
        if (cert != null) {
            // converti in base64...
            String b64cert = Util.base64EncodeStr(cert);
            return b64cert;
        }
        return null;
    }

    /**
     * Follows the same load, read and release sequence as getCertificate, but parses the bytes as
     * a Certificate and returns its SubjectPublicKeyInfo string.
     */
    public final String getPublicKeyInfo() throws CapiException {
        if (debug)
            print("getPublicKeyInfo");
        // if initialized
        if (initk == null)
            throw new CapiException("Token not initialized",
                    10003);
        byte[] cert = null;
        try {
            getRSAcredential(null, false);
            cert = getRSAKeyCert();
        } catch (CapiException e) {
            logger.debug(null, e);
            throw e;
        } catch (Exception e) {
            logger.debug(null, e);
            throw new CapiException("Internal error",
                    10040);
        } finally {
            releaseRSACred();
        }
        if (cert != null) {
            Certificate c = new Certificate(cert);
            return c.getSubjectPublicKeyInfo();
        }
        return null;
    }

    /**
     * Returns a handle bound to this token, not key material. AS_RSACipher recognizes this type at
     * init and routes its doFinal back to doSign or doDecrypt.
     */
    public PrivateKey getPrivateKey() throws CapiException {
        if (prvk == null)
            throw new CapiException("Object not found",
                    10021);
        AS_PrivateKey apk = new AS_PrivateKey(this);
        return apk;
    }

    /**
     * Signs the given bytes with the loaded private key, in the session that getRSAcredential
     * recorded from the certificate object. The token writes into a fixed 512-byte buffer.
     */
    public byte[] doSign(final byte[] digest) throws CapiException {
        if (debug)
            print("doSign alias=" + thealias);
        if (prvk == null)
            throw new CapiException("Object not found",
                    10021);
        try {
            session.signInit(1, null, prvk);
            if (debug)
                print("signing RSA LENGTH: in=" + digest.length);
            int len = 512;
            byte[] buf = new byte[len];
            int n = session.sign(digest, 0, digest.length, buf, 0);
            // PATCH: il buffer in output è di fatto di 512byte
            if (debug)
                print("signed  OK        :  n =" + n);
            // Only the n bytes the token reports are returned. For a 2048-bit key n is 256, so the
            // caller gets a 256-byte array, not the 512-byte buffer.
            byte[] signed = new byte[n];
            System.arraycopy(buf, 0, signed, 0, n);
            return signed;
        } catch (PKCS11Exception e3) {
            logger.debug(null, e3);
            throw e3.toCapiException(false, true);
        }
    }

    /**
     * Mirrors doSign, using decryptInit and decrypt on the same session. The result is trimmed to
     * the reported n, so a 256-byte ciphertext that decrypts to a 36-byte block yields a 36-byte
     * array.
     */
    public byte[] doDecrypt(final byte[] digest) throws CapiException {
        if (debug)
            print("doDecrypt alias=" + thealias);
        if (prvk == null)
            throw new CapiException("Object not found",
                    10021);
        try {
            session.decryptInit(1, null, prvk);
            if (debug)
                print("LENGTH: in=" + digest.length);
            int len = 512;
            byte[] buf = new byte[len];
            int n = session.decrypt(digest, 0, digest.length, buf, 0);
            // PATCH: il buffer in output è di fatto di 512byte
            if (debug)
                print("decrypt OK        :  n =" + n);
            byte[] result = new byte[n];
            System.arraycopy(buf, 0, result, 0, n);
            return result;
        } catch (PKCS11Exception e3) {
            logger.debug(null, e3);
            throw e3.toCapiException(false, true);
        }
    }

    /**
     * Abilitazione dei trace di debug.
     */
    private static boolean debug = false;

    /**
     * Variabile di controllo per l'inizializzazione del token.
     */
    private static volatile String initk = null;
    /**
     * Semaforo per l'inizializzazione del token.
     */
    private static String tksem = "semaphore for init and destroy";

    /**
     * Shared by all instances. init sets it and destroy clears it.
     */
    private static PKCS11 pkcs11 = null;

    /**
     * Slot.
     */
    private PKCS11Slot tokenslot = null;
    /**
     * Session.
     */
    private PKCS11Session session = null;

    /**
     * Oggetto della chiave privata.
     */
    private PKCS11Object prvk = null;
    /**
     * Oggetto della chiave pubblica.
     */
    private PKCS11Object pubk = null;

    /**
     * Oggetto del certificato.
     */
    private PKCS11Object crtk = null;

    /**
     * Logs at info level whatever the debug flag is, so every caller guards the call with debug
     * itself. sprint below is the static twin used by init and destroy.
     */
    public void print(final String s) {
        logger.info(System.currentTimeMillis() + ":[ASToken]" + s);
    }

    static void sprint(final String s) {
        logger.info(System.currentTimeMillis() + ":[ASToken]" + s);
    }

    /**
     * Fetches the credential array for thealias, passing 6 and passing the PIN only when withPIN
     * is true. All five fields are either set together or cleared together in the finally block,
     * so a failed call never leaves a partial credential. A failure also drops any credential that
     * was loaded before the call.
     */
    private void getRSAcredential(final String PIN, final boolean withPIN)
            throws CapiException {
        if (debug)
            print("getRSAcredential");

        boolean done = false;
        try {
            if (debug)
                print("getting alias:" + thealias);
            PKCS11Object[] objs =
                    pkcs11.getRSAcredential(thealias, 6,
                            withPIN ? PIN : null);
            // Index 0 is the private key, 1 the public key and 2 the certificate. Any other
            // length, or a null array, is rejected with 10023.
            if ((objs == null) || (objs.length != 3))
                throw new CapiException("array not found",
                        10023);

            prvk = objs[0];
            // Without a PIN, a missing private key is accepted, which is the path getCertificate
            // and getPublicKeyInfo take. The public key and the certificate are required in both
            // cases.
            if (withPIN && (prvk == null))
                throw new CapiException("private key object not found",
                        10021);

            pubk = objs[1];
            if (pubk == null)
                throw new CapiException("public key object not found",
                        10021);

            crtk = objs[2];
            if (crtk == null)
                throw new CapiException("certificate object not found",
                        10022);

            // The session comes from the certificate object. doSign and doDecrypt later reuse it
            // with the private key.
            session = crtk.getSession();
            if (session == null)
                throw new CapiException("session object not found",
                        10040);
            tokenslot = session.getSlot();
            if (tokenslot == null)
                throw new CapiException("slot object not found",
                        10040);
            if (debug)
                print("get alias:" + thealias);

            done = true;
        }
        // if something goes wrong
        catch (CapiException e4) {
            logger.debug(null, e4);
            throw e4;
        } catch (PKCS11Exception e3) {
            logger.debug(null, e3);
            throw e3.toCapiException(false, true);
        } catch (Exception e5) {
            logger.debug(null, e5);
            throw new CapiException("Internal error",
                    10040);
        } finally {
            if (!done) {
                tokenslot = null;
                session = null;
                prvk = null;
                pubk = null;
                crtk = null;
            }
        }
    }

    /**
     * Needs a loaded public key. Since getCertificate and getPublicKeyInfo release theirs, in
     * practice this works between getRSACred and releaseRSACred. Attributes 288 and 290 are read
     * as modulus and exponent and turned into a standard RSA PublicKey through the JCA KeyFactory.
     * Library errors keep their code, and anything else becomes 1003.
     */
    public PublicKey getPublicKey() throws CapiException {
        if (debug)
            print("getPublicKey...");
        if (pubk == null)
            throw new CapiException("Object not found",
                    10021);
        PublicKey pk = null;

        BigInteger exp = null;
        BigInteger mod = null;
        try {
            if (debug)
                print("getting BigInteger Modulus key...");
            mod = pubk.getBigIntegerAttributeValue(288);
            if (debug)
                print("getting BigInteger PubExponent key...");
            exp = pubk.getBigIntegerAttributeValue(290);
            if (debug)
                print("RSAPubKey ...");
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            pk = kf.generatePublic(keySpec);

            return pk;
        } catch (PKCS11Exception e) {
            logger.debug(null, e);
            throw e.toCapiException(false, true);
        } catch (Exception e1) {
            logger.debug(null, e1);
            throw new CapiException("Internal error",
                    1003);
        }
    }

    /**
     * Sets the flag for this class and for AS_RSACipher together.
     */
    public static void setDebug(boolean debugFlag) {
        debug = debugFlag;
        AS_RSACipher.debug = debugFlag;
    }
}
