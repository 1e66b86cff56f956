package it.sellatec.pkcs11;

/**
 * This class represents a PKCS#11 Session. In PKCS#11 a session is the connection between an application and a token.
 */
public abstract class PKCS11Session {

    /**
     * Only subclasses construct sessions; callers get them from PKCS11Slot.openSession. Each
     * operation family (encrypt, decrypt, digest, sign, signRecover, verify, verifyRecover) is
     * started with its Init method. It then takes either one single-part call or any number of
     * Update calls followed by Final. The combined digestEncrypt, decryptDigest, signEncrypt and
     * decryptVerify updates continue operations already started through the matching Init methods.
     * The result-producing calls write into a caller buffer at the given offset and return the
     * number of bytes written. findObject returns null once findObjectsInit's matches are
     * exhausted, and findObjectsFinal ends the search.
     */
    protected PKCS11Session() {
    }

    /**
     * Returns the slot associated with this session.
     *
     * @return the slot assigned to this seesion.
     */
    public abstract PKCS11Slot getSlot();

    /**
     * Closes this session.
     *
     * @exception PKCS11Exception if closing fails.
     */
    public abstract void close() throws PKCS11Exception;

    /**
     * Gets the state of the session.
     *
     * @exception PKCS11Exception if the session state cannot be read.
     */
    public abstract PKCS11SessionInfo getInfo() throws PKCS11Exception;

    /**
     * Get the current operation state of the session.
     *
     * @return the state as byte array
     * @exception PKCS11Exception if the session state cannot be read.
     */
    public abstract byte[] getOperationState() throws PKCS11Exception;

    /** Set the operation state of this session.
     *
     * @param opState the state.
     * @param encryptionKey the encryption key.
     * @param authenticationKey the authentication key.
     * @exception PKCS11Exception if the session state cannot be set.
     */
    public abstract void setOperationState(byte[] opState, PKCS11Object encryptionKey, PKCS11Object authenticationKey) 
	throws PKCS11Exception;

    /** Authenticates the user to the token.
     *
     * @param userType the user type.
     * @param pin the PIN.
     * @exception PKCS11Exception if the login fails.
     */
    public abstract void login(boolean userType, String pin) throws PKCS11Exception;

    /** Logs the user out from the token.
     *
     * @exception PKCS11Exception if the logout fails.
     */
    public abstract void logout() throws PKCS11Exception;

    /** Initializes the Cryptoki user's pin.
     *
     * @param pin the users pin value.
     * @exception PKCS11Exception if initialization fails.
     */
    public abstract void initPIN(String pin) throws PKCS11Exception;

    /** Set a new Cryptoki user's pin.
     *
     * @param oldPin the old pin value.
     * @param newPin the new pin value.
     * @exception PKCS11Exception if setting pin fails.
     */
    public abstract void setPIN(String oldPin, String newPin) throws PKCS11Exception;

    /**
     * Initializes the encryption using the specified mechanism and key.
     *
     * @param mechanism
     *            the encryption mechanism.
     * @param encParam
     *            the encryption parameter (used e.g. for the IV in case of CBC mode).
     * @param key
     *            the key.
     * @exception PKCS11Exception
     *            if initializing the encryption fails.
     */
    public abstract void encryptInit(int mechanism, Object encParam, PKCS11Object key)
            throws PKCS11Exception;


    /**
     * Encrypts a block of data. encryptInit() must have been called before. 
     *
     * @param dataArray the data to be encrypted.
     * @param dataOffset the offset within the array.
     * @param dataLen the number of bytes to be read.
     * @param resultData the buffer to write the encrypted data to.
     * @param resultOffset the writing offset within the result buffer.
     * @return the number of encrypted bytes.
     * @exception PKCS11Exception if encryption fails.
     */
    public abstract int encrypt(byte[] dataArray, int dataOffset, int dataLen, byte[] resultData, int resultOffset) throws PKCS11Exception;

    /**
     * Continues a multiple-part encryption. encryptInit() must have been called before. 
     *
     * @param dataArray the data to be encrypted.
     * @param dataOffset the offset within the array.
     * @param dataLen the number of bytes to be read.
     * @param resultData the buffer to write the encrypted data to.
     * @param resultOffset the writing offset within the result buffer.
     * @return the number of encrypted bytes.
     * @exception PKCS11Exception if encrytion fails.
     */
    public abstract int encryptUpdate(byte[] dataArray, int dataOffset, int dataLen, byte[] resultData, int resultOffset) throws PKCS11Exception;

    /**
     * Finishes a multiple-part encryption. encryptInit() must have been called before. 
     *
     * @param resultData the buffer to write the encrypted data to.
     * @param resultOffset the writing offset within the result buffer.
     * @return the number of encrypted bytes.
     * @exception PKCS11Exception if encrytion fails.
     */
    public abstract int encryptFinal(byte[] resultData, int resultOffset) throws PKCS11Exception;


    /** Initializes the decryption using the specified mechanism and key.
     *
     * @param decParam the decryption parameter.
     * @param mechanism the decryption mechans.
     * @param key the key to use.
     * @exception PKCS11Exception if initializeing the decryption fails.
     */
    public abstract void decryptInit(int mechanism, Object decParam, PKCS11Object key) throws PKCS11Exception;

    /**
     * Decrypts a block of data. decryptInit() must have been called before.
     *
     * @param encData the data to be decrypted.
     * @param encDataOffset the offset within the array.
     * @param encDataLen the number of bytes to be read.
     * @param resultData the buffer to write the decrypted data to.
     * @param resultOffset the writing offset within the result buffer.
     * @return the number of decrypted bytes.
     * @exception PKCS11Exception if decryption fails.
     */
    public abstract int decrypt(byte[] encData, int encDataOffset, int encDataLen, byte[] resultData, int resultOffset) throws PKCS11Exception;

    /**
     * Continues a multiple-part decryption. decryptInit() must have been called before.
     *
     * @param encData the data to be decrypted.
     * @param encDataOffset the offset within the array.
     * @param encDataLen the number of bytes to be read.
     * @param resultData the buffer to write the decrypted data to.
     * @param resultOffset the writing offset within the result buffer.
     * @return the number of decrypted bytes.
     * @exception PKCS11Exception if decryption fails.
     */
    public abstract int decryptUpdate(byte[] encData, int encDataOffset, int encDataLen, byte[] resultData, int resultOffset) throws PKCS11Exception;

    /**
     * Finishes a multiple-part decryption. decryptInit() must have been called before.
     *
     * @param resultData the buffer to write the decrypted data to.
     * @param resultOffset the writing offset within the result buffer.
     * @return the number of decrypted bytes.
     * @exception PKCS11Exception if decryption fails.
     */
    public abstract int decryptFinal(byte[] resultData, int resultOffset) throws PKCS11Exception;
    

    /** Initializes a digesting operation.
     *
     * @param digestType the algorithm for the digest.
     * @param digestParam the parameter for the digest.
     * @exception PKCS11Exception if initialization fails.
     */
    public abstract void digestInit(int digestType, Object digestParam) throws PKCS11Exception;

    /** Digests a data block. The data bytes are not changed by this method.
     *
     * @param data the input data.
     * @param dataOffset the input data offset.
     * @param dataLen the input data length.
     * @param digest the buffer to write the digest to.
     * @param digestOffset the writing offset within the digest buffer.
     * @return the size of the digest written to the given digest buffer.
     * @exception PKCS11Exception if digesting fails.
     */
	public abstract int digest(byte[] data, int dataOffset, int dataLen, byte[] digest, int digestOffset) 
	throws PKCS11Exception;

    /**
     * Digests a data block. This method can be called multiple times before {@link #digestFinal} is called.
     *
     * @param data the input data.
     * @param dataOffset the input data offset.
     * @param dataLen the input data length.
     * @exception PKCS11Exception if digesting fails.
     */
    public abstract void digestUpdate(byte[] data, int dataOffset, int dataLen) throws PKCS11Exception;

    /**
     * Digests the given key. This method can be called multiple times before {@link #digestFinal} is called.
     *
     * @param key the key to be digested.
     * @exception PKCS11Exception if digesting the key fails.
     */
    public abstract void digestKey(PKCS11Object key) throws PKCS11Exception;

    /**
     * Writes the digest computed since the last call to {@link #digestInit} to the digest buffer.
     *
     * @param digest the buffer to write the digest to.
     * @param offset the writing offset within the digest buffer.
     * @return the length of the digest written to the given digest buffer.
     * @exception PKCS11Exception if finalizing the digest fails.
     */
    public abstract int digestFinal(byte[] digest, int offset) throws PKCS11Exception;

    /**
     * Initializes the signing of fixed length data blocks.
     *
     * @param mechanism the signature mechanism to be used.
     * @param signatureParam additional data for the signing method, may be null.
     * @param key the key for generating the signature.
     * @exception PKCS11Exception if initialization fails.
     */
    public abstract void signInit(int mechanism, Object signatureParam, PKCS11Object key) throws PKCS11Exception;

    /**
     * Signs a data block. The data bytes are not changed by this method. Call this method after {@link #signInit}. This
     * method finalizes the signing operation.
     *
     * @param data the input data.
     * @param dataOffset the input data offset.
     * @param dataLen the input data length.
     * @param signature the buffer to write the signature to.
     * @param signatureOffset the writing offset within the signature buffer.
     * @return the length of the signature written to the given signature buffer.
     * @exception PKCS11Exception if signing fails.
     */
	public abstract int sign (byte[] data, int dataOffset, int dataLen, byte[] signature, int signatureOffset) 
	throws PKCS11Exception;

    /**
     * Signs a data block. The data bytes are not changed by this method. Call this method after {@link #signInit}.
     * <B>NOTE: </B>This method can be called multiple times before {@link #signFinal} is called.
     *
     * @param data the signature input data.
     * @param dataOffset the signature input data offset.
     * @param dataLen the signature input data length.
     * @exception PKCS11Exception if updating the signing fails.
     */
    public abstract void signUpdate(byte[] data, int dataOffset, int dataLen) throws PKCS11Exception;

    /**
     * Finalizes the signing of a data block. Call this method after {@link #signUpdate} calling. This method finalizes
     * the signing operation.
     *
     * @param signature the buffer to write the signature to.
     * @param signatureOffset the writing offset within the signature buffer.
     * @return the length of the signature written to the given signature buffer.
     * @exception PKCS11Exception if finalizing the signing fails.
     */
    public abstract int signFinal(byte[] signature, int signatureOffset) throws PKCS11Exception;

    /**
     * Initializes the signature and recovering of fixed length data blocks.
     *
     * @param mechanism the signature mechanism to be used.
     * @param signatureParam additional data for the signing method, may be null.
     * @param key the key for generating the signature.
     * @exception PKCS11Exception if initialization fails.
     */
    public abstract void signRecoverInit(int mechanism, Object signatureParam, PKCS11Object key)
            throws PKCS11Exception;

    /**
     * Signs and recovers the given data block to the signature.
     *
     * @param data the input data.
     * @param dataOffset the input data offset.
     * @param dataLen the input data length.
     * @param signature the buffer to write the signature to.
     * @param signatureOffset the writing offset within the signature buffer.
     * @return the length of the signature written to the given signature buffer.
     * @exception PKCS11Exception if signing or recovering fails.
     */
    public abstract int signRecover(byte[] data, int dataOffset, int dataLen, byte[] signature, int signatureOffset)
            throws PKCS11Exception;


	/**
     * Initializes the verifying of a signature for a fixed length data block.
     *
     * @param mechanism the signature mechanism that is to be used for creating the signature.
     * @param signatureParam additional data for the signing method, may be null.
     * @param key the key used for signing.
     * @exception PKCS11Exception if initialization fails.
     */
    public abstract void verifyInit(int mechanism, Object signatureParam, PKCS11Object key) throws PKCS11Exception;


	/**
	 * Verifies whether the given signature is correct for the input data, using 
	 * the key that was initialised in the verifyInit method. 
	 *
     * @param data the data to be verified.
     * @param dataOffset the data offset.
     * @param dataLen the data length.
     * @param signature the signature to verify.
     * @param signatureOffset the offset of the signature data within the array.
     * @param signatureLen the number of bytes of the signature data to be read.
     * @return the signature was correct or not.
     * @exception PKCS11Exception if verifying fails.
	 */
    public abstract boolean verify(byte[] data, int dataOffset, int dataLen, byte[] signature, int signatureOffset, int signatureLen) 
	throws PKCS11Exception;


    /**
     * Updates the verification operation with the provided input data.  Call this method after {@link #verifyInit}.
     * <B>NOTE: </B>This method can be called multiple times before {@link #verifyFinal} is called.
     *
     * @param data the verification input data.
     * @param dataOffset the verification input data offset.
     * @param dataLen the verification input data length.
     * @exception PKCS11Exception if updating the verification fails.
     */
    public abstract void verifyUpdate(byte[] data, int dataOffset, int dataLen) throws PKCS11Exception;


    /**
     * Finalize verification of the given signature.
     *
     * @param signatureValue the signature to verify.
     * @param signatureOffset the offset of the signature data within the array.
     * @param signatureLen the number of bytes of the signature data to be read.
     * @return the signature was correct or not.
     * @exception PKCS11Exception if finalizing verification fails.
     */
    public abstract boolean verifyFinal(byte[] signatureValue, int signatureOffset, int signatureLen) 
		throws PKCS11Exception;


    /**
     * Initializes the verifying and recovering of a signature for a fixed length data block.
     *
     * @param mechanism the signature mechanism that is to be used for creating the signature.
     * @param signatureParam additional data for the signing method, may be null.
     * @param key the key used for signing.
     * @exception PKCS11Exception if initialization fails.
     */
    public abstract void verifyRecoverInit(int mechanism, Object signatureParam, PKCS11Object key)
            throws PKCS11Exception;

    /**
     * Verifies/recovers the given signature over the provided input data.
     *
     * @param signatureValue the signature to be verified.
     * @param signatureOffset the signature data offset.
     * @param signatureLen the signature data length.
     * @param data the buffer to write the verified/recovered data to.
     * @param dataOffset the verified/recovered data offset.
     * @return the size of the verified/recovered data.
     * @exception PKCS11Exception if verifying/recovering fails.
     */
    public abstract int verifyRecover(byte[] signatureValue, int signatureOffset, int signatureLen, byte[] data, int dataOffset) throws PKCS11Exception;


    /**
     * Continues a multiple-part digest encrypting operation, by digesting the input and encrypting the digested data.
     *
     * @param in the data to be encrypted/digested
     * @param inOffset the encrypt/digest data offset.
     * @param inLen the encrypt/digest data length.
     * @param outEnc the buffer to write the encrypted data to.
     * @param outEncOffset the encrypted data offset.
     * @return the size of the encrypted data.
     * @exception PKCS11Exception if updating/finalizing fails.
     */
    public abstract int digestEncryptUpdate(byte[] in, int inOffset, int inLen, byte[] outEnc, int outEncOffset)
            throws PKCS11Exception;

    /**
     * Continues a multiple-part digest decrypting operation, by decrypting the input and digesting the decrypted data.
     *
     * @param encrypted the encrypted data to decrypt/digest
     * @param encryptedOffset the encrypted data offset.
     * @param encryptedLen the encrypted data length.
     * @param data the buffer to write the decrypted data to.
     * @param dataOffset the decrypted data offset.
     * @return the size of the decrypted data.
     * @exception PKCS11Exception if updating/finalizing fails.
     */
    public abstract int decryptDigestUpdate(byte[] encrypted, int encryptedOffset, int encryptedLen, byte[] data, int dataOffset)
            throws PKCS11Exception;

    /**
     * Continues a multi-part signing and encrypting operation.
     *
     * @param in the data to be encrypted/signed
     * @param inOffset the encrypt/sign data offset.
     * @param inLen the encrypt/sign data length.
     * @param outEnc the buffer to write the encrypted data to.
     * @param outEncOffset the encrypted data offset.
     * @return the size of the encrypted data.
     * @exception PKCS11Exception if updating/finalizing fails.
     */
    public abstract int signEncryptUpdate(byte[] in, int inOffset, int inLen, byte[] outEnc, int outEncOffset)
            throws PKCS11Exception;

    /**
     * Continues a multiple-part verify decrypting operation, by decrypting the input and verifying the decrypted data.
     *
     * @param encrypted the encrypted data to decrypt/verifyied
     * @param encryptedOffset the encrypted data offset.
     * @param encryptedLen the encrypted data length.
     * @param data the buffer to write the decrypted data to.
     * @param dataOffset the decrypted data offset.
     * @return the size of the decrypted data.
     * @exception PKCS11Exception if updating/finalizing fails.
     */
    public abstract int decryptVerifyUpdate(byte[] encrypted, int encryptedOffset, int encryptedLen, byte[] data, int dataOffset)
            throws PKCS11Exception;

    /**
     * Generates a secret key.
     *
     * @param keyGenerationMechanism the mechanism used for generation
     * @param keyGenerationParam additional parameter for the key generation
     * @param template the template for the new generated key
     * @param values additional values needed for the generated/derived key i.d. Java object of appropiate type
     * @return returns the handle to the genereated key.
     * @exception PKCS11Exception
     *                if key generation fails.
     */
    public abstract PKCS11Object generateKey(int keyGenerationMechanism, Object keyGenerationParam, int[] template, Object[] values) throws PKCS11Exception;


    /**
     * Generates a key-pair.
     *
     * @param keyPairGenerationMechanism the mechanism used for key-pair generation
     * @param keyPairGenerationParam additional parameter for the key-pair generation
     * @param publicKeyTemplate the template for the public key
     * @param publicKeyValues additional values needed for the public key. Object must be of appropiate type
     * @param privateKeyTemplate the template for the private key
     * @param privateKeyValues additional values needed for the private key
     * @return returns the handle to the public and private key in this order.
     * @exception PKCS11Exception if key pair generation fails.
     */
    public abstract PKCS11Object[] generateKeyPair(int keyPairGenerationMechanism, Object keyPairGenerationParam, int[] publicKeyTemplate,
            Object[] publicKeyValues, int[] privateKeyTemplate, Object[] privateKeyValues) 
	throws PKCS11Exception;


    /**
     * Generates a key-pair.
     *
     * @param keyPairGenerationMechanism the mechanism used for key-pair generation
     * @param pubOnly the public-only flag
     * @return returns the handle to the generated keys.
     * @exception PKCS11Exception if key pair generation fails.
     */
    public abstract PKCS11Object[] generateKeyPairOB(int keyPairGenerationMechanism, boolean pubOnly) 
	throws PKCS11Exception;

    /**
     * Wraps (encrypts) the given key for key transport.
     *
     * @param wrappingMechanism the wrapping mechanism.
     * @param wrappingParam the wrapping parameters
     * @param wrappingKey the key to be used for wrapping
     * @param keyToBeWrapped the key to be wrapped
     * @param wrapped the buffer to write the wrapped key to.
     * @param wrappedOffset the writing offset within the buffer.
     * @return the length of the wrapped key.
     * @exception PKCS11Exception if wrapping the key fails
     */
    public abstract int wrapKey(int wrappingMechanism, Object wrappingParam, PKCS11Object wrappingKey, PKCS11Object keyToBeWrapped, byte[] wrapped, int wrappedOffset) 
	throws PKCS11Exception;


    /**
     * Unwraps (decrypts) the given encrypted key and creates a key according to the specification.
     *
     * @param unwrappingMechanism the unwrapping mechanism to use
     * @param unwrappingParam the parameters to the unwrapping mechanism
     * @param unwrappingKey the key to be used to decrypt the encrypted key
     * @param wrappedKey the encrypted key to be decrypted
     * @param wrpOff the offset of the encrypted key within the array
     * @param wrpLen the length of the encrypted key
     * @param keyTemplate the key template containing information for the to be generated key
     * @param values additional values needed for the unwrapped key
     * @return the key resulting from the unwrapping operation
     * @exception PKCS11Exception if unwrapping fails.
     */
    public abstract PKCS11Object unwrapKey(int unwrappingMechanism, Object unwrappingParam, PKCS11Object unwrappingKey, byte[] wrappedKey, int wrpOff, int wrpLen, int[] keyTemplate, 
				   Object[] values) throws PKCS11Exception;


    /**
     * Derives a key from a base key.
     *
     * @param mechanism the key derivation mechanism
     * @param keyDerivationParam additional parameter for the derivation operation
     * @param baseKey the base key from which the other key will be derived
     * @param template the key template for the derived key
     * @param values additional values needed for the derived key i.e. a Java object of the appropiate type.
     * @return the derived key.
     * @exception PKCS11Exception
     *                if deriving fails.
     */
    public abstract PKCS11Object deriveKey(int mechanism, Object keyDerivationParam, PKCS11Object baseKey, int[] template, Object[] values) throws PKCS11Exception;

    /**
     * Mix the given seed bytes into the tokens own state and entropy of token.
     *
     * @param seed the seed bytes.
     * @param offset the offset of the seed data within the array.
     * @param length the number of bytes of the seed data to be read.
     * @exception PKCS11Exception if seeding fails.
     */
    public abstract void seedRandom(byte[] seed, int offset, int length) throws PKCS11Exception;

    /**
     * Generate a predetermined number of random bytes.
     *
     * @param randomData the buffer to write the random data to.
     * @param offset the offset within the buffer.
     * @param length the number of bytes to be generated.
     * @exception PKCS11Exception if random generation fails.
     */
    public abstract void generateRandom(byte[] randomData, int offset, int length) throws PKCS11Exception;

    /**
     * Get the status of a parallel running function.
     *
     * @return the status return code of a parallel running function.
     * @exception PKCS11Exception if status query fails.
     */
    public abstract boolean getFunctionStatus() throws PKCS11Exception;

    /** Cancel a parallel running function.
     *
     * @exception PKCS11Exception if canceling fails.
     */
    public abstract void cancelFunction() throws PKCS11Exception;

    /**
     * Import an object to the token.
     *
     * @return the handle to interact with the object.
     * @exception PKCS11Exception if an error occurs during creation.
     */
    public abstract PKCS11Object createObject(int[] template, Object[] attributes) throws PKCS11Exception;


    /**
     * Installs an X.509 certificate.
     *
     * @param id the ID
     * @param encodedCertificate the DER encoded certificate bytes.
     * @param encodedCertificateLen the number of bytes.
     * @param subject the subject DN
     * @param issuer the issuer DN
     * @param label the label.
     * @param serialNumber the serialnumber within the issuers domain.
     * @exception PKCS11Exception if installing the certificate fails.
     */
    public abstract void installCertificate(long id, byte[] encodedCertificate, long encodedCertificateLen, 
					    String subject, String issuer, String label, String serialNumber) throws PKCS11Exception;


    /**
     * Starts a search for objects in this session.
     *
     * @param template the template to compare the objects with.
     * @param attributes additional atttributes for the template.
     * @exception PKCS11Exception if the search cannot be started.
     */
    public abstract void findObjectsInit(int[] template, Object[] attributes) throws PKCS11Exception;

    /**
     * Continues a search for token and session objects. findObjectsInit must have been called before.
     *
     * @return the next object if one matched the template criteria, or null if no more objects matching the template
     *         could be found.
     * @see #findObjectsInit
     * @see #findObjectsFinal
     * @exception PKCS11Exception if searching the object fails.
     */
    public abstract PKCS11Object findObject() throws PKCS11Exception;

    /**
     * Terminates a search for token and session objects.
     *
     * @exception PKCS11Exception if finishing the find operation fails.
     */
    public abstract void findObjectsFinal() throws PKCS11Exception;

	/** Logs the user in with a PIN given as bytes. */
	public abstract void loginellips(boolean userType, byte[] pin) throws PKCS11Exception;
	
	/** Changes the PIN, with old and new PIN given as bytes. */
	public abstract void setPINellips(byte[] oldPIN, byte[] newPIN) throws PKCS11Exception;
	
	/** Logs the user in without passing a PIN. */
	public abstract void loginAuthPath(boolean userType) throws PKCS11Exception;
	
	/**
	 * No status constants are defined here; the int is passed to the implementing class as given.
	 */
	public abstract void setCardStatus(int status) throws PKCS11Exception;
	
	/**
	 * Returns the status as a plain int; its values are not named in this package.
	 */
	public abstract int getCardStatus() throws PKCS11Exception;

	/**
	 * Returns one PKCS11Object; how it is located is left to the implementing class.
	 */
	public abstract PKCS11Object getIdentrusObject() throws PKCS11Exception;
	
}
