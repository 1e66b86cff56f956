package it.sellatec.dts.draft15_rfc.crypto.api;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ApiCrypto {

    /**
     * Initialises the crypto API: the digests below ask for the "BC" provider, registered here
     * when missing (the clients construct an ApiCrypto for this).
     */
    public ApiCrypto() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }


    /**
     * Make a digest of a byte array
     *
     * @param fileb     file byte array
     * @param algorithm digest algorithm to be used
     * @return the digest value
     */
    @SuppressWarnings("deprecation")
    public byte[] makeDigest(byte[] fileb, String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
        // A provider registered as "BC" must exist, otherwise NoSuchProviderException is thrown.
        MessageDigest md = java.security.MessageDigest.getInstance(algorithm, "BC");
        md.update(fileb);
        return md.digest();
    }

    /**
     * Make a  digest of an input stream
     */
    @SuppressWarnings("deprecation")
    public byte[] makeDigest(InputStream is2Hash, String algorithm, int bufferSize) throws NoSuchAlgorithmException, IOException, NoSuchProviderException {

        MessageDigest md = java.security.MessageDigest.getInstance(algorithm, "BC");
        // bufferSize must be positive. A zero-length buffer makes read return 0 every time, and
        // the loop never reaches -1.
        byte buffer[] = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = is2Hash.read(buffer)) != -1) {
            if (bytesRead == 0) {
                continue;
            }
            // A full buffer is passed directly. A short read is copied to an exact-size array, so
            // stale bytes are never hashed. For example, a 4096-byte buffer with a final read of
            // 100 hashes 100 bytes.
            if (bytesRead == buffer.length) {
                md.update(buffer);
            } else {
                byte subBuffer[] = new byte[bytesRead];
                System.arraycopy(buffer, 0, subBuffer, 0, bytesRead);
                md.update(subBuffer);
            }
        }
        // The caller's stream is closed here and cannot be read again after hashing.
        is2Hash.close();
        return md.digest();
    }

    /**
     * @see capi util class
     */
    public byte[] encodeBase64(byte[] bArray) {
        // A null input gives a null result instead of an exception.
        if (bArray == null) {
            return null;
        } else {
            return it.sellatec.ellips.capi.core.Util.base64Encode(bArray);
        }
    }


}
