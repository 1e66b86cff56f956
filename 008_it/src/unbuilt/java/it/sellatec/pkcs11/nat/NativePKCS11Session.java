package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11SessionInfo;
import it.sellatec.pkcs11.PKCS11Slot;

/**
 * This class represents a session opened to a PKCS#11 slot.
 * Not for direct use.
 */
public class NativePKCS11Session extends PKCS11Session {

    /** The slot the session was opened to. */
    protected NativePKCS11Slot slot;

    /** The session ID (handle). */
    protected int sessionID;

    /**
     * Constructor.
     * @param slot The slot the session is opened to.
     * @param sessionID The session ID.
     */
    protected NativePKCS11Session(NativePKCS11Slot slot, int sessionID) {
        // Sessions are built only through this protected constructor, from this package or a
        // subclass. The slot is stored as given, with no null check.
        this.slot = slot;
        // The session handle is kept as a plain int and is not validated here. Every object
        // created or found through this session is tied to it.
        this.sessionID = sessionID;
    }

    /**
     * get the slot the session was opened to.
     * @return The slot.
     */
    @Override
    public PKCS11Slot getSlot() {
        // Returns the concrete native slot through its PKCS11Slot supertype.
        return slot;
    }

    /**
     * closes this session.
     */
    @Override
    public native void close() throws PKCS11Exception;

    /**
     * get information about this session.
     * @return The session information struct.
     */
    @Override
    public native PKCS11SessionInfo getInfo() throws PKCS11Exception;

    /**
     * get the cryptographic state of this session.
     * @return The cryptographic state.
     */
    @Override
    public native byte[] getOperationState() throws PKCS11Exception;

    /**
     * Imports the cryptographic state of this session.
     * @param operationState The cryptographic state.
     * @param encryptionKey The encryption key.
     * @param authenticationKey The hmac key.
     */
    @Override
    public native void setOperationState(byte[] operationState, PKCS11Object encryptionKey, PKCS11Object authenticationKey) throws PKCS11Exception;

    /**
     * Logs in to this session.
     * @param user The actor of the operation.
     * @param pin The PIN code.
     */
    @Override
    public native void login(boolean user, String pin) throws PKCS11Exception;

    /**
     * Logout from this session.
     */
    @Override
    public native void logout() throws PKCS11Exception;

    /**
     * Sets an initial PIN on this token.
     * @param pin The new PIN code.
     */
    @Override
    public native void initPIN(String pin) throws PKCS11Exception;

    /**
     * Sets a new PIN on this token.
     * @param oldPin The old PIN code.
     * @param newPin The new PIN code.
     */
    @Override
    public native void setPIN(String oldPin, String newPin) throws PKCS11Exception;

    /**
     * Initializes an encrypt operation.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param key The encryption key.
     */
    @Override
    public native void encryptInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception;

    /**
     * Encrypt a single block of data.
     * @param in Input buffer.
     * @param inOfs Input buffer offset.
     * @param inLen Input length.
     * @param out The output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int encrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Encrypt a new chunk of data and update the encrypted data buffer.
     * @param in Input buffer.
     * @param inOfs Input buffer offset.
     * @param inLen Input length.
     * @param out The output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int encryptUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Terminate the multipart operation and fill the output buffer.
     * @param out The output buffer.
     * @param outOfs Output buffer offset.
     * @return Output length.
     */
    @Override
    public native int encryptFinal(byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Initializes a decrypt operation.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param key The decryption key.
     */
    @Override
    public native void decryptInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception;

    /**
     * Decrypt a single block of data.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int decrypt(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Decrypt a new chunk of data and update the decrypted data buffer.
     * @param in Input buffer.
     * @param inOfs Input buffer offset.
     * @param inLen Input length.
     * @param out The output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int decryptUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Terminate the multipart operation and fill the output buffer.
     * @param out The output buffer.
     * @param outOfs Output buffer offset.
     * @return Output length.
     */
    @Override
    public native int decryptFinal(byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Initialize a digest operation.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     */
    @Override
    public native void digestInit(int mechanism, Object parameter) throws PKCS11Exception;

    /**
     * Digest a single block of data.
     * @param in Input buffer.
     * @param inOfs Input buffer offset.
     * @param inLen Input length.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int digest(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Digest a new chunk of data.
     * @param in Input buffer.
     * @param inOfs Input buffer offset.
     * @param inLen Input length.
     */
    @Override
    public native void digestUpdate(byte[] in, int inOfs, int inLen) throws PKCS11Exception;

    /**
     * Digest a key.
     * @param key The key to digest.
     */
    @Override
    public native void digestKey(PKCS11Object key) throws PKCS11Exception;

    /**
     * Terminate the multipart operation and fill the output buffer.
     * @param out The output buffer.
     * @param outOfs Output buffer offset.
     * @return Output length.
     */
    @Override
    public native int digestFinal(byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Initializes a signature operation.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param key The signature key.
     */
    @Override
    public native void signInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception;

    /**
     * Sign a single block of data and return the signature.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int sign(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Add a new chunk of data to the signature operation.
     * @param in Input buffer.
     * @param inOfs Input buffer offset.
     * @param inLen Input length.
     */
    @Override
    public native void signUpdate(byte[] in, int inOfs, int inLen) throws PKCS11Exception;

    /**
     * Terminate the multipart operation and fill the output buffer.
     * @param out The output buffer.
     * @param outOfs Output buffer offset.
     * @return Output length.
     */
    @Override
    public native int signFinal(byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Initializes a sign recover operation.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param key The sign key.
     */
    @Override
    public native void signRecoverInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception;

    /**
     * Sign a single block of data, without generating an explicit signature.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int signRecover(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Initializes a signature verification operation.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param key The verification key.
     */
    @Override
    public native void verifyInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception;

    /**
     * Verify a single block of data and verify the given signature.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     * @param signature Signature buffer.
     * @param sigOfs Signature offset.
     * @param sigLen Signature length.
     * @return true if the signature is acceptable, false otherwise.
     */
    @Override
    public native boolean verify(byte[] in, int inOfs, int inLen, byte[] signature, int sigOfs, int sigLen) throws PKCS11Exception;

    /**
     * Add a new chunk of data to the verification operation.
     * @param in Input buffer.
     * @param inOfs Input buffer offset.
     * @param inLen Input length.
     */
    @Override
    public native void verifyUpdate(byte[] in, int inOfs, int inLen) throws PKCS11Exception;

    /**
     * Terminate the multipart operation and verify the given signature.
     * @param signature Signature buffer.
     * @param sigOfs Signature offset.
     * @param sigLen Signature length.
     * @return true if the signature is acceptable, false otherwise.
     */
    @Override
    public native boolean verifyFinal(byte[] signature, int sigOfs, int sigLen) throws PKCS11Exception;

    /**
     * Initializes a verify recover operation.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param key The verification key.
     */
    @Override
    public native void verifyRecoverInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception;

    /**
     * Verify a signature on a single block of data, returning the recovered data.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int verifyRecover(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Continue a multipart digest and encrypt operation.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int digestEncryptUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;
    
    /**
     * Continue a multipart decrypt and digest operation.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int decryptDigestUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;
    
    /**
     * Continue a multipart sign and encrypt operation.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int signEncryptUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;
    
    /**
     * Continue a multipart decrypt and verify operation.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @return Output length.
     */
    @Override
    public native int decryptVerifyUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws PKCS11Exception;

    /**
     * Generate a secret key.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param types The attribute types.
     * @param values The attribute values.
     * @return The generated key.
     */
    @Override
    public native PKCS11Object generateKey(int mechanism, Object parameter, int[] types, Object[] values) throws PKCS11Exception;

    /**
     * Generate a public/private key pair.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param publicTypes The attribute types for the public key.
     * @param publicValues The attribute values for the public key.
     * @param privateTypes The attribute types for the private key.
     * @param privateValues The attribute values for the private key.
     * @return An array including the public and private keys.
     */
    @Override
    public native PKCS11Object[] generateKeyPair(int mechanism, Object parameter, int[] publicTypes, Object[] publicValues, int[] privateTypes, Object[] privateValues) throws PKCS11Exception;

    /**
     * Unlike generateKeyPair, no mechanism parameter and no attribute templates are passed. isCa
     * is the only other input, and the result is again an array of key objects.
     */
    @Override
    public native PKCS11Object[] generateKeyPairOB(int mechanism, boolean isCa) throws PKCS11Exception;
    
    /**
     * Wrap a key.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param wrappingKey The wrapping key.
     * @param key The key to wrap.
     * @param wrapped The wrapped key.
     * @param wrappedOffset Offset in the wrapped buffer.
     * @return the length of the key data.
     */
    @Override
    public native int wrapKey(int mechanism, Object parameter, PKCS11Object wrappingKey, PKCS11Object key, byte[] wrapped, int wrappedOffset) throws PKCS11Exception;

    /**
     * Unwrap a key.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param unwrappingKey The unwrapping key.
     * @param wrapped The wrapped key.
     * @param wrappedOffset Offset in the wrapped buffer.
     * @param wrappedLen Length of the wrapped buffer.
     * @param types The attribute types.
     * @param values The attribute values.
     * @return The unwrapped key.
     */
    @Override
    public native PKCS11Object unwrapKey(int mechanism, Object parameter, PKCS11Object unwrappingKey, byte[] wrapped, int wrappedOffset, int wrappedLen, int[] types, Object[] values) throws PKCS11Exception;
    
    /**
     * Derive a key from an existing key.
     * @param mechanism The mechanism ID.
     * @param parameter The mechanism parameter.
     * @param baseKey The base key.
     * @param types The attribute types.
     * @param values The attribute values.
     * @return The derived key.
     */
    @Override
    public native PKCS11Object deriveKey(int mechanism, Object parameter, PKCS11Object baseKey, int[] types, Object[] values) throws PKCS11Exception;

    /**
     * Seed the RNG with this data.
     * @param in Input buffer.
     * @param inOfs Input offset.
     * @param inLen Input length.
     */
    @Override
    public native void seedRandom(byte[] in, int inOfs, int inLen) throws PKCS11Exception;

    /**
     * Generate a new random buffer.
     * @param out Output buffer.
     * @param outOfs Output offset.
     * @param outLen Output length.
     */
    @Override
    public native void generateRandom(byte[] out, int outOfs, int outLen) throws PKCS11Exception;

    /**
     * Part of the parallel function management mechanism.
     * @return true if there is pending parallel operations.
     */
    @Override
    public native boolean getFunctionStatus() throws PKCS11Exception;

    /**
     * Part of the parallel function management mechanism.
     * Terminate pending parallel operations.
     */
    @Override
    public native void cancelFunction() throws PKCS11Exception;

    /**
     * The template comes as two arrays, attribute types and their values, in the same shape as
     * generateKey and unwrapKey, so the two must line up by index.
     */
    @Override
    public native PKCS11Object createObject(int[] attributeList, Object[] values) throws PKCS11Exception;

    /**
     * The serial number is passed twice, once as text and once as hex. The certificate is passed
     * as raw bytes together with a numeric type and a signature algorithm name.
     */
    @Override
    public native void installCertificate(long cardId, byte[] cert, long type, String signAlg, String fields, String serialnumberinstring, String serialnumberinhex) throws PKCS11Exception;

    /**
     * Follows the PKCS#11 find sequence: findObjectsInit, then findObject one result at a time,
     * then findObjectsFinal. PKCS#11 allows one active search per session, so findObjectsFinal
     * must run before another findObjectsInit.
     */
    @Override
    public native void findObjectsInit(int[] types, Object[] values) throws PKCS11Exception;

    /**
     * Returns one object per call. It belongs inside an active search started by findObjectsInit.
     */
    @Override
    public native PKCS11Object findObject() throws PKCS11Exception;

    /**
     * Ends the active search and must follow findObjectsInit before any new search on this
     * session.
     */
    @Override
    public native void findObjectsFinal() throws PKCS11Exception;

    /**
     * Same as login, but the PIN is a byte array instead of a String, so the caller can overwrite
     * it after the call. user selects the role as in login.
     */
    @Override
    public native void loginellips(boolean user, byte[] pin) throws PKCS11Exception;

    /**
     * Same as setPIN, but both PINs are byte arrays that the caller can overwrite after the call.
     */
    @Override
    public native void setPINellips(byte[] oldPin, byte[] newPin) throws PKCS11Exception;

    /**
     * No PIN is passed at all. user selects the role as in login.
     */
    @Override
    public native void loginAuthPath(boolean user) throws PKCS11Exception;

    /**
     * Takes the status as a plain int; getCardStatus reads the same kind of value back.
     */
    @Override
    public native void setCardStatus(int cardStatus) throws PKCS11Exception;

    @Override
    public native int getCardStatus() throws PKCS11Exception;

    @Override
    public native PKCS11Object getIdentrusObject() throws PKCS11Exception;

}
