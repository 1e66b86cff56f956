package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11SessionInfo;
import it.sellatec.pkcs11.PKCS11Slot;

/**
 * A JNI-backed PKCS#11 session.
 */
public class NativePKCS11Session extends PKCS11Session {
	/**
	 * The native handle is looked up through this slot on every call, so the slot must be
	 * non-null. With a null slot, every operation throws NullPointerException before reaching
	 * native code. Reassigning the field changes the handle used by later calls.
	 */
	protected NativePKCS11Slot slot;
	protected long sessionID;
	
	/**
	 * Stores the slot and session ID without validation. Because the constructor is protected,
	 * sessions come from this package or from subclasses.
	 */
	protected NativePKCS11Session(NativePKCS11Slot slot, long sessionID) {
		super();
		this.slot = slot;
		this.sessionID = sessionID;
	}
	
	/**
	 * Gets the PKCS#11 slot associated with this session.
	 */
	@Override
	public PKCS11Slot getSlot() {
		return this.slot;
	}
	
	/**
	 * Private native counterparts of the public methods. Each one takes the native handle first
	 * and the caller's remaining arguments unchanged. Methods with an output buffer return the
	 * number of bytes written starting at outOffset.
	 */
	private native void close(long sessionHandle) throws PKCS11Exception;
	private native PKCS11SessionInfo getInfo(long sessionHandle) throws PKCS11Exception;
	private native byte[] getOperationState(long sessionHandle) throws PKCS11Exception;
	private native void setOperationState(long sessionHandle, byte[] operationState, PKCS11Object encryptionKey,
			PKCS11Object authenticationKey) throws PKCS11Exception;
	private native void login(long sessionHandle, boolean securityOfficer, String pin) throws PKCS11Exception;
	private native void loginContextSpecific(long sessionHandle, String pin) throws PKCS11Exception;
	private native void logout(long sessionHandle) throws PKCS11Exception;
	private native void initPIN(long sessionHandle, String pin) throws PKCS11Exception;
	private native void setPIN(long sessionHandle, String oldPIN, String newPIN) throws PKCS11Exception;
	private native void encryptInit(long sessionHandle, int mechanism, Object mechanismParams, PKCS11Object key)
			throws PKCS11Exception;
	private native int encrypt(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception;
	private native int encryptUpdate(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf,
			int outOffset) throws PKCS11Exception;
	private native int encryptFinal(long sessionHandle, byte[] outBuf, int outOffset) throws PKCS11Exception;
	private native void decryptInit(long sessionHandle, int mechanism, Object mechanismParams, PKCS11Object key)
			throws PKCS11Exception;
	private native int decrypt(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception;
	private native int decryptUpdate(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf,
			int outOffset) throws PKCS11Exception;
	private native int decryptFinal(long sessionHandle, byte[] outBuf, int outOffset) throws PKCS11Exception;
	private native void digestInit(long sessionHandle, int mechanism, Object mechanismParams) throws PKCS11Exception;
	private native int digest(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception;
	private native void digestUpdate(long sessionHandle, byte[] inBuf, int inOffset, int inLen) throws PKCS11Exception;
	private native void digestKey(long sessionHandle, PKCS11Object key) throws PKCS11Exception;
	private native int digestFinal(long sessionHandle, byte[] outBuf, int outOffset) throws PKCS11Exception;
	private native void signInit(long sessionHandle, int mechanism, Object mechanismParams, PKCS11Object key)
			throws PKCS11Exception;
	private native int sign(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception;
	private native void signUpdate(long sessionHandle, byte[] inBuf, int inOffset, int inLen) throws PKCS11Exception;
	private native int signFinal(long sessionHandle, byte[] outBuf, int outOffset) throws PKCS11Exception;
	private native void signRecoverInit(long sessionHandle, int mechanism, Object mechanismParams, PKCS11Object key)
			throws PKCS11Exception;
	private native int signRecover(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf,
			int outOffset) throws PKCS11Exception;
	private native void verifyInit(long sessionHandle, int mechanism, Object mechanismParams, PKCS11Object key)
			throws PKCS11Exception;
	private native boolean verify(long sessionHandle, byte[] inBuf, int inDataOffset, int inDataLen, byte[] inSigBuf,
			int inSigOffset, int inSigLen) throws PKCS11Exception;
	private native void verifyUpdate(long sessionHandle, byte[] inBuf, int inOffset, int inLen) throws PKCS11Exception;
	private native boolean verifyFinal(long sessionHandle, byte[] inBuf, int inOffset, int inLen)
			throws PKCS11Exception;
	private native void verifyRecoverInit(long sessionHandle, int mechanism, Object mechanismParams, PKCS11Object key)
			throws PKCS11Exception;
	private native int verifyRecover(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf,
			int outOffset) throws PKCS11Exception;
	private native int digestEncryptUpdate(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf,
			int outOffset) throws PKCS11Exception;
	private native int decryptDigestUpdate(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf,
			int outOffset) throws PKCS11Exception;
	private native int signEncryptUpdate(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf,
			int outOffset) throws PKCS11Exception;
	private native int decryptVerifyUpdate(long sessionHandle, byte[] inBuf, int inOffset, int inLen, byte[] outBuf,
			int outOffset) throws PKCS11Exception;
	private native PKCS11Object generateKey(long sessionHandle, int mechanism, Object mechanismParams,
			int[] attrTypes, Object[] attrValues) throws PKCS11Exception;
	private native Object[] generateKeyPair(long sessionHandle, int mechanism, Object mechanismParams,
			int[] pubAttrTypes, Object[] pubAttrValues, int[] privAttrTypes, Object[] privAttrValues)
			throws PKCS11Exception;
	private native Object[] generateKeyPairOB(long sessionHandle, int mechanism, boolean afterFirtsTry)
			throws PKCS11Exception;
	private native int wrapKey(long sessionHandle, int mechanism, Object mechanismParams, PKCS11Object wrappingKey,
			PKCS11Object key, byte[] outBuf, int outOffset) throws PKCS11Exception;
	private native PKCS11Object unwrapKey(long sessionHandle, int mechanism, Object mechanismParams,
			PKCS11Object unwrappingKey, byte[] inBuf, int inOffset, int inLen, int[] attrTypes, Object[] attrValues)
			throws PKCS11Exception;
	private native PKCS11Object deriveKey(long sessionHandle, int mechanism, Object mechanismParams,
			PKCS11Object baseKey, int[] attrTypes, Object[] attrValues) throws PKCS11Exception;
	private native void seedRandom(long sessionHandle, byte[] seed, int offset, int length) throws PKCS11Exception;
	private native void generateRandom(long sessionHandle, byte[] data, int offset, int length)
			throws PKCS11Exception;
	private native boolean getFunctionStatus(long sessionHandle) throws PKCS11Exception;
	private native void cancelFunction(long sessionHandle) throws PKCS11Exception;
	private native PKCS11Object createObject(long sessionHandle, int[] attrTypes, Object[] attrValues)
			throws PKCS11Exception;
	private native void installCertificate(long sessionHandle, long certificateType, byte[] certificateValue,
			long certificateSlotNumber, String certificateLabel, String certificateID, String certificateIssuer,
			String certificateSerial) throws PKCS11Exception;
	private native void findObjectsInit(long sessionHandle, int[] attrTypes, Object[] attrValues)
			throws PKCS11Exception;
	private native PKCS11Object findObject(long sessionHandle) throws PKCS11Exception;
	private native void findObjectsFinal(long sessionHandle) throws PKCS11Exception;
	private native void loginellips(long sessionHandle, boolean securityOfficer, byte[] pin) throws PKCS11Exception;
	private native void setPINellips(long sessionHandle, byte[] oldPIN, byte[] newPIN) throws PKCS11Exception;
	private native void loginAuthPath(long sessionHandle, boolean withOnCard) throws PKCS11Exception;
	private native void setCardStatus(long sessionHandle, int status) throws PKCS11Exception;
	private native int getCardStatus(long sessionHandle) throws PKCS11Exception;
	private native PKCS11Object getIdentrusObject(long sessionHandle) throws PKCS11Exception;
	
	/**
	 * These protected natives take an explicit length next to each string. The public wrappers
	 * always fill it with getBytes().length of that same string, and use 0 for a null PUK in
	 * initPIN4. A subclass calling them directly must keep each length paired with its string.
	 */
	protected native long initPIN4(long slot_handle, String str, long str_len, String str_new, long str_new_len,
			byte bit_new, byte last_error) throws PKCS11Exception;
	
	protected native void initPIN4Bit(long slot_handle, String str, long str_len, String str_new, long str_new_len)
			throws PKCS11Exception;
	
	protected native void setPIN4(long slot_handle, String str, long str_len, String str_new, long str_new_len)
			throws PKCS11Exception;
	
	protected native String getTokenParam(long slot_handle, String pName, long pNameLen) throws PKCS11Exception;
	
	protected native void setTokenParam(long slot_handle, String pName, long pNameLen, String pValue, long pValueLen)
			throws PKCS11Exception;
	
	/**
	 * Returns the same value that every public session method passes as the native handle
	 * argument. That value is slot.getPkcs11Handle(), read again on each call rather than cached.
	 */
	final long getSessionHandle() {
		return this.slot.getPkcs11Handle();
	}
	
	/**
	 * Closes this session.
	 */
	@Override
	public void close() throws PKCS11Exception {
		// This class keeps no closed state. Calls made after close() still reach the native layer
		// with the same handle.
		this.close(this.slot.getPkcs11Handle());
	}
	
	/**
	 * Gets information about this session's state.
	 */
	@Override
	public PKCS11SessionInfo getInfo() throws PKCS11Exception {
		return this.getInfo(this.slot.getPkcs11Handle());
	}
	
	/**
	 * Get this session's state.
	 */
	@Override
	public byte[] getOperationState() throws PKCS11Exception {
		return this.getOperationState(this.slot.getPkcs11Handle());
	}
	
	/**
	 * Restores a previous session state.
	 * 
	 * @param operationState
	 *            previous session state
	 * @param encryptionKey
	 *            encryption key (optional)
	 * @param authenticationKey
	 *            authentication key (optional)
	 */
	@Override
	public void setOperationState(byte[] operationState, PKCS11Object encryptionKey, PKCS11Object authenticationKey)
			throws PKCS11Exception {
		this.setOperationState(this.slot.getPkcs11Handle(), operationState, encryptionKey, authenticationKey);
	}
	
	/**
	 * Authenticates this token to this session.
	 * 
	 * @param securityOfficer
	 *            if <code>true</code>, the PIN belongs to the security officer, otherwise it belongs to a normal
	 *            user of the token
	 * @param pin
	 *            the PIN
	 */
	@Override
	public void login(boolean securityOfficer, String pin) throws PKCS11Exception {
		this.login(this.slot.getPkcs11Handle(), securityOfficer, pin);
	}
	
	/**
	 * Takes only a PIN, with no user-type flag, unlike login. The PIN String is passed unchanged.
	 */
	public void loginContextSpecific(String pin) throws PKCS11Exception {
		this.loginContextSpecific(this.slot.getPkcs11Handle(), pin);
	}
	
	/**
	 * Removes this token's authentication to this session.
	 */
	@Override
	public void logout() throws PKCS11Exception {
		this.logout(this.slot.getPkcs11Handle());
	}
	
	@Override
	public void initPIN(String pin) throws PKCS11Exception {
		this.initPIN(this.slot.getPkcs11Handle(), pin);
	}
	
	/**
	 * Sets the value of the PIN currently used to authenticate on this session.
	 * 
	 * @param oldPIN
	 *            current PIN
	 * @param newPIN
	 *            new PIN
	 */
	@Override
	public void setPIN(String oldPIN, String newPIN) throws PKCS11Exception {
		this.setPIN(this.slot.getPkcs11Handle(), oldPIN, newPIN);
	}
	
	/**
	 * Initializes an encryption operation.
	 * 
	 * @param mechanism
	 *            the mechanism to use
	 * @param mechanismParams
	 *            the mechanism's parameters
	 * @param key
	 *            the encryption key
	 */
	@Override
	public void encryptInit(int mechanism, Object mechanismParams, PKCS11Object key) throws PKCS11Exception {
		// Under PKCS#11 an encryption runs as this init, then either one encrypt call or a series
		// of encryptUpdate calls ended by encryptFinal. Calling update or final without a
		// preceding init is out of order.
		this.encryptInit(this.slot.getPkcs11Handle(), mechanism, mechanismParams, key);
	}
	
	/**
	 * Encrypts data (single-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be encrypted
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int encrypt(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset) throws PKCS11Exception {
		return this.encrypt(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Encrypts data (multiple-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be encrypted
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 *@return the number of bytes of output data
	 */
	@Override
	public int encryptUpdate(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception {
		return this.encryptUpdate(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Finalizes an encryption operation.
	 * 
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int encryptFinal(byte[] outBuf, int outOffset) throws PKCS11Exception {
		return this.encryptFinal(this.slot.getPkcs11Handle(), outBuf, outOffset);
	}
	
	/**
	 * Initializes a decryption operation.
	 * 
	 * @param mechanism
	 *            the mechanism to use
	 * @param mechanismParams
	 *            the mechanism's parameters
	 * @param key
	 *            the decryption key
	 */
	@Override
	public void decryptInit(int mechanism, Object mechanismParams, PKCS11Object key) throws PKCS11Exception {
		// Same ordering as encryption: init, then either decrypt alone or decryptUpdate calls
		// ended by decryptFinal.
		this.decryptInit(this.slot.getPkcs11Handle(), mechanism, mechanismParams, key);
	}
	
	/**
	 * Decrypts data (single-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be decrypted
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int decrypt(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset) throws PKCS11Exception {
		return this.decrypt(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Decrypts data (multiple-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be decrypted
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int decryptUpdate(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception {
		return this.decryptUpdate(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Finalizes a decryption operation.
	 * 
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int decryptFinal(byte[] outBuf, int outOffset) throws PKCS11Exception {
		return this.decryptFinal(this.slot.getPkcs11Handle(), outBuf, outOffset);
	}
	
	/**
	 * Initializes a digest operation.
	 * 
	 * @param mechanism
	 *            the mechanism to use
	 * @param mechanismParams
	 *            the mechanism's parameters
	 */
	@Override
	public void digestInit(int mechanism, Object mechanismParams) throws PKCS11Exception {
		// Init, then either digest alone, or any mix of digestUpdate and digestKey calls ended by
		// digestFinal.
		this.digestInit(this.slot.getPkcs11Handle(), mechanism, mechanismParams);
	}
	
	/**
	 * Digests data (single-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be digested
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int digest(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset) throws PKCS11Exception {
		return this.digest(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Digests data (multiple-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be digested
	 */
	@Override
	public void digestUpdate(byte[] inBuf, int inOffset, int inLen) throws PKCS11Exception {
		this.digestUpdate(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen);
	}
	
	/**
	 * Digests data (multiple-part operation).
	 * 
	 * @param key
	 *            key containing data to be digested
	 */
	@Override
	public void digestKey(PKCS11Object key) throws PKCS11Exception {
		this.digestKey(this.slot.getPkcs11Handle(), key);
	}
	
	/**
	 * Finalizes a digest operation.
	 * 
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int digestFinal(byte[] outBuf, int outOffset) throws PKCS11Exception {
		return this.digestFinal(this.slot.getPkcs11Handle(), outBuf, outOffset);
	}
	
	/**
	 * Initializes a signature operation.
	 * 
	 * @param mechanism
	 *            the mechanism to use
	 * @param mechanismParams
	 *            the mechanism's parameters
	 * @param key
	 *            the key used for signing
	 */
	@Override
	public void signInit(int mechanism, Object mechanismParams, PKCS11Object key) throws PKCS11Exception {
		// Init, then either sign alone or signUpdate calls ended by signFinal.
		this.signInit(this.slot.getPkcs11Handle(), mechanism, mechanismParams, key);
	}
	
	/**
	 * Signs data (single-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be signed
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int sign(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset) throws PKCS11Exception {
		return this.sign(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Signs data (multiple-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be signed
	 */
	@Override
	public void signUpdate(byte[] inBuf, int inOffset, int inLen) throws PKCS11Exception {
		this.signUpdate(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen);
	}
	
	/**
	 * Finalizes a signing operation.
	 * 
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int signFinal(byte[] outBuf, int outOffset) throws PKCS11Exception {
		return this.signFinal(this.slot.getPkcs11Handle(), outBuf, outOffset);
	}
	
	/**
	 * Initializes a signature operation.
	 * 
	 * @param mechanism
	 *            the mechanism to use
	 * @param mechanismParams
	 *            the mechanism's parameters
	 * @param key
	 *            the key used for signing
	 */
	@Override
	public void signRecoverInit(int mechanism, Object mechanismParams, PKCS11Object key) throws PKCS11Exception {
		// signRecover is the single-part call that follows this init.
		this.signRecoverInit(this.slot.getPkcs11Handle(), mechanism, mechanismParams, key);
	}
	
	/**
	 * Signs data (single-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be signed
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int signRecover(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception {
		return this.signRecover(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Initializes a signature verification operation.
	 * 
	 * @param mechanism
	 *            the mechanism to use
	 * @param mechanismParams
	 *            the mechanism's parameters
	 * @param key
	 *            the key used for verification
	 */
	@Override
	public void verifyInit(int mechanism, Object mechanismParams, PKCS11Object key) throws PKCS11Exception {
		// Init, then either verify alone or verifyUpdate calls ended by verifyFinal. The result is
		// the boolean returned by the native call.
		this.verifyInit(this.slot.getPkcs11Handle(), mechanism, mechanismParams, key);
	}
	
	/**
	 * Verifies a signature.
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be verified
	 * @param inSigBuf
	 *            data buffer containing the signature
	 * @param inSigOffset
	 *            offset in the signature buffer
	 * @param inSigLen
	 *            length of the signature
	 * @return a flag showing if this operation was performed correctly
	 */
	@Override
	public boolean verify(byte[] inBuf, int inOffset, int inLen, byte[] inSigBuf, int inSigOffset, int inSigLen)
			throws PKCS11Exception {
		return this.verify(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, inSigBuf, inSigOffset, inSigLen);
	}
	
	/**
	 * Verifies a signature (multiple-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be verified
	 */
	@Override
	public void verifyUpdate(byte[] inBuf, int inOffset, int inLen) throws PKCS11Exception {
		this.verifyUpdate(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen);
	}
	
	/**
	 * Finalizes a signature verification operation.
	 * 
	 * @param inSigBuf
	 *            data buffer containing the signature
	 * @param inSigOffset
	 *            offset in the signature buffer
	 * @param inSigLen
	 *            length of the signature
	 * @return a flag showing if this operation was performed correctly
	 */
	@Override
	public boolean verifyFinal(byte[] inSigBuf, int inSigOffset, int inSigLen) throws PKCS11Exception {
		return this.verifyFinal(this.slot.getPkcs11Handle(), inSigBuf, inSigOffset, inSigLen);
	}
	
	/**
	 * Initializes a verify-recover operation.
	 * 
	 * @param mechanism
	 *            the mechanism to use
	 * @param mechanismParams
	 *            the mechanism's parameters
	 * @param key
	 *            the key used for verification
	 */
	@Override
	public void verifyRecoverInit(int mechanism, Object mechanismParams, PKCS11Object key) throws PKCS11Exception {
		// verifyRecover is the single-part call that follows this init. Its output is the
		// recovered data, not a boolean.
		this.verifyRecoverInit(this.slot.getPkcs11Handle(), mechanism, mechanismParams, key);
	}
	
	/**
	 * Verifies a signature and output the recovered signed data (single-part operation).
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be verified
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int verifyRecover(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception {
		return this.verifyRecover(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Does a combined digest and encryption.
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be processed
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int digestEncryptUpdate(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception {
		// The combined update calls here and below have no init or final of their own. They rely
		// on the matching pair of operations having been initialized, and those operations are
		// then ended through the separate final methods.
		return this.digestEncryptUpdate(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Does a combined decryption and digest operation.
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be processed
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int decryptDigestUpdate(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception {
		return this.decryptDigestUpdate(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Does a combined signing and encryption operation.
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be processed
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int signEncryptUpdate(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception {
		return this.signEncryptUpdate(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Does a combined decryption and verification operation.
	 * 
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be processed
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int decryptVerifyUpdate(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset)
			throws PKCS11Exception {
		return this.decryptVerifyUpdate(this.slot.getPkcs11Handle(), inBuf, inOffset, inLen, outBuf, outOffset);
	}
	
	/**
	 * Generates a secret key, creating a new key object.
	 * 
	 * @param mechanism
	 *            key generation mechanism
	 * @param mechanismParams
	 *            mechanism parameters (optional)
	 * @param attrTypes
	 *            types of the attributes that will be given to the new key object
	 * @param attrValues
	 *            values of the attributes that will be given to the new key object
	 * @return the generated key
	 */
	@Override
	public PKCS11Object generateKey(int mechanism, Object mechanismParams, int[] attrTypes, Object[] attrValues)
			throws PKCS11Exception {
		return this.generateKey(this.slot.getPkcs11Handle(), mechanism, mechanismParams, attrTypes, attrValues);
	}
	
	/**
	 * Generates a public/private key pair, creating new key objects.
	 * 
	 * @param mechanism
	 *            key generation mechanism
	 * @param mechanismParams
	 *            mechanism parameters (optional)
	 * @param pubAttrTypes
	 *            types of the attributes that will be given to the new public key object
	 * @param pubAttrValues
	 *            values of the attributes that will be given to the new public key object
	 * @param privAttrTypes
	 *            types of the attributes that will be given to the new private key object
	 * @param privAttrValues
	 *            values of the attributes that will be given to the new prviate key object
	 * @return the generated key pair; entries that are not {@link PKCS11Object}s are left <code>null</code>
	 */
	@Override
	public PKCS11Object[] generateKeyPair(int mechanism, Object mechanismParams, int[] pubAttrTypes,
			Object[] pubAttrValues, int[] privAttrTypes, Object[] privAttrValues) throws PKCS11Exception {
		// The native call returns an untyped Object[]. Each entry is copied only if it is a
		// PKCS11Object, and any other entry stays null in the copy. The returned array always has
		// the same length as the native result, so callers must null-check each element. A null
		// native result makes result.length throw NullPointerException.
		Object[] result = this.generateKeyPair(this.slot.getPkcs11Handle(), mechanism, mechanismParams, pubAttrTypes, pubAttrValues,
				privAttrTypes, privAttrValues);
		PKCS11Object[] key = new PKCS11Object[result.length];
		for (int index = 0; index < result.length; ++index) {
			if (result[index] instanceof PKCS11Object) {
				key[index] = (PKCS11Object) result[index];
			}
		}
		return key;
	}
	
	@Override
	public PKCS11Object[] generateKeyPairOB(int mechanism, boolean afterFirtsTry) throws PKCS11Exception {
		Object[] result;
		// Same conversion as generateKeyPair. The assignment inside the array-size expression
		// stores the native result in result before its length is read, so the loop below walks
		// the same array. afterFirtsTry is passed through unchanged.
		PKCS11Object[] key = new PKCS11Object[(result = this.generateKeyPairOB(this.slot.getPkcs11Handle(), mechanism, afterFirtsTry)).length];
		for (int i = 0; i < result.length; i++)
			if (result[i] instanceof PKCS11Object)
				key[i] = ((PKCS11Object) result[i]);
		return key;
	}
	
	/**
	 * Wraps (encrypts) a key.
	 * 
	 * @param mechanism
	 *            wrapping mechanism
	 * @param mechanismParams
	 *            mechanism parameters (optional)
	 * @param wrappingKey
	 *            the wrapping key
	 * @param key
	 *            the key to be wrapped
	 * @param outBuf
	 *            data buffer were the output will be stored
	 * @param outOffset
	 *            offset in the output buffer
	 * @return the number of bytes of output data
	 */
	@Override
	public int wrapKey(int mechanism, Object mechanismParams, PKCS11Object wrappingKey, PKCS11Object key,
			byte[] outBuf, int outOffset) throws PKCS11Exception {
		return this.wrapKey(this.slot.getPkcs11Handle(), mechanism, mechanismParams, wrappingKey, key, outBuf, outOffset);
	}
	
	/**
	 * Unwraps (decrypts) a key.
	 * 
	 * @param mechanism
	 *            wrapping mechanism
	 * @param mechanismParams
	 *            mechanism parameters (optional)
	 * @param unwrappingKey
	 *            the unwrapping key
	 * @param inBuf
	 *            data buffer
	 * @param inOffset
	 *            offset in the input buffer
	 * @param inLen
	 *            length of the data to be decrypted
	 * @param attrTypes
	 *            types of the attributes that will be given to the new key object
	 * @param attrValues
	 *            values of the attributes that will be given to the new key object
	 * @return the unwrapped key
	 */
	@Override
	public PKCS11Object unwrapKey(int mechanism, Object mechanismParams, PKCS11Object unwrappingKey, byte[] inBuf, int inOffset, int inLen,
			int[] attrTypes, Object[] attrValues) throws PKCS11Exception {
		return this.unwrapKey(this.slot.getPkcs11Handle(), mechanism, mechanismParams, unwrappingKey, inBuf, inOffset, inLen, attrTypes, attrValues);
	}
	
	/**
	 * Derives a key from an existing key.
	 * 
	 * @param mechanism
	 *            key deriving mechanism
	 * @param mechanismParams
	 *            mechanism parameters (optional)
	 * @param baseKey
	 *            the base key
	 * @param attrTypes
	 *            types of the attributes that will be given to the new key object
	 * @param attrValues
	 *            values of the attributes that will be given to the new key object
	 * @return the derived key
	 */
	@Override
	public PKCS11Object deriveKey(int mechanism, Object mechanismParams, PKCS11Object baseKey, int[] attrTypes, Object[] attrValues)
			throws PKCS11Exception {
		return this.deriveKey(this.slot.getPkcs11Handle(), mechanism, mechanismParams, baseKey, attrTypes, attrValues);
	}
	
	/**
	 * Mix additional seed material into the token's random number generator.
	 * 
	 * @param seed
	 *            seed material
	 * @param offset
	 *            offset in the data buffer
	 * @param length
	 *            length of the seed material
	 */
	@Override
	public void seedRandom(byte[] seed, int offset, int length) throws PKCS11Exception {
		// offset and length select the seed bytes inside the array and are forwarded without
		// bounds checks in Java.
		this.seedRandom(this.slot.getPkcs11Handle(), seed, offset, length);
	}
	
	/**
	 * Gets random data from the token.
	 * 
	 * @param data
	 *            buffer were to store the random data
	 * @param offset
	 *            offset in the data buffer
	 * @param length
	 *            length of the data
	 */
	@Override
	public void generateRandom(byte[] data, int offset, int length) throws PKCS11Exception {
		// The random bytes are written into data starting at offset, for length bytes; the array
		// is filled in place.
		this.generateRandom(this.slot.getPkcs11Handle(), data, offset, length);
	}
	
	/**
	 * Tests the status of this session.
	 */
	@Override
	public boolean getFunctionStatus() throws PKCS11Exception {
		return this.getFunctionStatus(this.slot.getPkcs11Handle());
	}
	
	/**
	 * Cancel a parallel function.
	 */
	@Override
	public void cancelFunction() throws PKCS11Exception {
		this.cancelFunction(this.slot.getPkcs11Handle());
	}
	
	/**
	 * Creates a new object with the given attributes.
	 * 
	 * @param attrTypes
	 *            types of the attributes, according to the PKCS#11 specifications
	 * @param attrValues
	 *            values of the attributes, according to the PKCS#11 specifications
	 * @return the new object
	 */
	@Override
	public PKCS11Object createObject(int[] attrTypes, Object[] attrValues) throws PKCS11Exception {
		return this.createObject(this.slot.getPkcs11Handle(), attrTypes, attrValues);
	}
	
	/**
	 * Installs a certificate.
	 * 
	 * @param certificateType
	 *            type of the certificate
	 * @param certificateValue
	 *            certificate data
	 * @param certificateSlotNumber
	 *            slot number
	 * @param certificateLabel
	 *            label
	 * @param certificateID
	 *            object id
	 * @param certificateIssuer
	 *            the certificate's issuer
	 * @param certificateSerial
	 *            certificate's serial number
	 */
	@Override
	public void installCertificate(long certificateType, byte[] certificateValue, long certificateSlotNumber,
			String certificateLabel, String certificateID, String certificateIssuer, String certificateSerial)
			throws PKCS11Exception {
		// All certificate fields are forwarded unchanged together with the slot's handle.
		// certificateSlotNumber is a separate argument and is not derived from this session's
		// slot.
		this.installCertificate(this.slot.getPkcs11Handle(), certificateType, certificateValue, certificateSlotNumber,
				certificateLabel, certificateID, certificateIssuer, certificateSerial);
	}
	
	/**
	 * Initializes an object search operation.
	 * 
	 * @param attrTypes
	 *            types of the attributes, according to the PKCS#11 specifications
	 * @param attrValues
	 *            values of the attributes, according to the PKCS#11 specifications
	 */
	@Override
	public void findObjectsInit(int[] attrTypes, Object[] attrValues) throws PKCS11Exception {
		// Starts a search whose matches are returned one per findObject call. The search is ended
		// with findObjectsFinal before another search starts.
		this.findObjectsInit(this.slot.getPkcs11Handle(), attrTypes, attrValues);
	}
	
	/**
	 * Finds objects matching the criteria given at {@link #findObjectsInit(int[], Object[])}.
	 * 
	 * @return the next matching object in the list
	 */
	@Override
	public PKCS11Object findObject() throws PKCS11Exception {
		// Returns one match per call, in the order given by the native layer, using the criteria
		// from the last findObjectsInit.
		return this.findObject(this.slot.getPkcs11Handle());
	}
	
	/**
	 * Finalizes an object search operation.
	 */
	@Override
	public void findObjectsFinal() throws PKCS11Exception {
		this.findObjectsFinal(this.slot.getPkcs11Handle());
	}
	
	/**
	 * The PIN arrives as raw bytes, so no charset conversion happens in Java and the caller
	 * decides the encoding.
	 */
	@Override
	public void loginellips(boolean securityOfficer, byte[] pin) throws PKCS11Exception {
		this.loginellips(this.slot.getPkcs11Handle(), securityOfficer, pin);
	}
	
	/**
	 * Both PINs are raw byte arrays passed unchanged, with no length arguments, unlike setPIN4.
	 */
	@Override
	public void setPINellips(byte[] oldPIN, byte[] newPIN) throws PKCS11Exception {
		this.setPINellips(this.slot.getPkcs11Handle(), oldPIN, newPIN);
	}
	
	/**
	 * securityOfficer is forwarded as the native withOnCard argument.
	 */
	@Override
	public void loginAuthPath(boolean securityOfficer) throws PKCS11Exception {
		this.loginAuthPath(this.slot.getPkcs11Handle(), securityOfficer);
	}
	
	/**
	 * The status int is passed unchanged; no range check is made here.
	 */
	@Override
	public void setCardStatus(int status) throws PKCS11Exception {
		this.setCardStatus(this.slot.getPkcs11Handle(), status);
	}
	
	@Override
	public int getCardStatus() throws PKCS11Exception {
		return this.getCardStatus(this.slot.getPkcs11Handle());
	}
	
	@Override
	public PKCS11Object getIdentrusObject() throws PKCS11Exception {
		return this.getIdentrusObject(this.slot.getPkcs11Handle());
	}
	
	/**
	 * Lengths sent to the native side are byte counts from String.getBytes() in the platform
	 * default charset, not character counts. "1234" gives 4, but under UTF-8 a PIN containing "é"
	 * counts 2 bytes for that one character. Unlike initPIN4Bit and setPIN4, a null pPUK is not
	 * rejected: it is sent as null with length 0. pNewPIN has no null check, so a null new PIN
	 * throws NullPointerException from getBytes() before the native call is reached.
	 */
	public void initPIN4(String pPUK, String pNewPIN, byte pBitNew, byte pLastError) throws PKCS11Exception {
		if (pPUK == null) {
			// This call and the other PIN4 and token-parameter calls pass the handle from
			// getPkcs11().getHandle(). The session-level methods above pass slot.getPkcs11Handle()
			// instead, so the two groups hand different handles to the native layer.
			this.initPIN4(this.slot.getPkcs11().getHandle(), null, 0L, pNewPIN, pNewPIN.getBytes().length, pBitNew, pLastError);
		} else {
			this.initPIN4(this.slot.getPkcs11().getHandle(), pPUK, pPUK.getBytes().length, pNewPIN,
					pNewPIN.getBytes().length, pBitNew, pLastError);
		}
	}
	
	/**
	 * Both arguments are required. The PUK is checked first, so when both are null the exception
	 * names the PUK. Null input is reported as PKCS11Exception rather than NullPointerException,
	 * so callers handle a single exception type.
	 */
	public void initPIN4Bit(String pPUK, String pNewPIN) throws PKCS11Exception {
		if (pPUK == null) {
			throw new PKCS11Exception("Invalid PUK Parameter");
		}
		if (pNewPIN == null) {
			throw new PKCS11Exception("Invalid NEW PIN Parameter");
		}
		// The lengths are computed here with getBytes(), so for non-ASCII characters they can be
		// larger than length() of the strings.
		this.initPIN4Bit(this.slot.getPkcs11().getHandle(), pPUK, pPUK.getBytes().length, pNewPIN, pNewPIN.getBytes().length);
	}
	
	/**
	 * Same null rules as initPIN4Bit. The current PIN is checked before the new one, and each null
	 * becomes a PKCS11Exception before the native call.
	 */
	public void setPIN4(String pPIN, String pNewPIN) throws PKCS11Exception {
		if (pPIN == null) {
			throw new PKCS11Exception("Invalid PIN Parameter");
		}
		if (pNewPIN == null) {
			throw new PKCS11Exception("Invalid NEW PIN Parameter");
		}
		// Both lengths are default-charset byte counts of the strings passed alongside them.
		this.setPIN4(this.slot.getPkcs11().getHandle(), pPIN, pPIN.getBytes().length, pNewPIN, pNewPIN.getBytes().length);
	}
	
	/**
	 * The argument named pPin is forwarded as the native pName parameter, and its null check
	 * reports "pName". Its length is the default-charset byte count, which can exceed
	 * pPin.length() for non-ASCII text.
	 */
	public String getTokenParam(String pPin) throws PKCS11Exception {
		if (pPin == null) {
			throw new PKCS11Exception("Invalid pName Parameter");
		}
		return this.getTokenParam(this.slot.getPkcs11().getHandle(), pPin, pPin.getBytes().length);
	}
	
	/**
	 * pPin is forwarded as the parameter name and pValue as its value. The name is checked before
	 * the value, so when both are null the message names pName. Both lengths are default-charset
	 * byte counts.
	 */
	public void setTokenParam(String pPin, String pValue) throws PKCS11Exception {
		if (pPin == null) {
			throw new PKCS11Exception("Invalid pName Parameter");
		}
		if (pValue == null) {
			throw new PKCS11Exception("Invalid pValue Parameter");
		}
		this.setTokenParam(this.slot.getPkcs11().getHandle(), pPin, pPin.getBytes().length, pValue, pValue.getBytes().length);
	}
}
