/*
 * Exposes a PKCS#11 session as a Java object whose public operations each forward to a private
 * native stub of the same name, adding the function-list pointer taken from the owning slot as the
 * first argument. The stubs are instance methods, so any session state they need reaches them
 * through this object rather than through their arguments. Multi-part operations follow the
 * PKCS#11 model: an Init call, then single-part or Update calls, then Final, all on the same
 * session. The key-pair methods turn the stub's Object array into a typed array. The PIN4 and
 * token-parameter methods differ: they pass the library handler of the slot's PKCS11 object, check
 * for null strings, and compute byte lengths in Java.
 */
package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11SessionInfo;
import it.sellatec.pkcs11.PKCS11Slot;

/**
 * Implementation of the abstract <i>PKCS11Session</i> class based on the native PKCS#11
 * interface to the PKCS#11 libraries. This class does not present any publicly available 
 * constructor; instead, PKCS#11 sessions can be managed through the corresponding methods of a
 * PKCS#11 slot object.
 */

public class NativePKCS11Session extends PKCS11Session {
    
    /** The slot this session is attached to */
    protected NativePKCS11Slot slot;
    
    /** 
     * The handle of the session
     */
    protected int sessionID;
    
    /**
     * Constructor.
     */
    protected NativePKCS11Session(NativePKCS11Slot nativeSlot, int handle) {
        /* save object references */
        slot = nativeSlot;
        
        /* save handle */
        sessionID = handle;
    }
    
    /**
     * {@inheritDoc}
     */
    public PKCS11Slot getSlot() {
        // Returns the concrete native slot under the abstract type; getFunctionList and the PIN4
        // and token-parameter methods read this same reference on every call.
        return slot;
    }
    
    /*
     * Wrappers for PKCS#11 stub functions.
     */
     
    private native void close(long fl) throws PKCS11Exception;
    /**
     * Every private stub takes the pointer fl first; only the public overloads of the same name
     * supply it, so callers cannot pass a different pointer.
     */
    private native PKCS11SessionInfo getInfo(long fl) throws
        PKCS11Exception;
    /**
     * Returns the raw byte state that setOperationState later takes back, together with the two
     * key objects.
     */
    private native byte[] getOperationState(long fl) throws
        PKCS11Exception;
    private native void setOperationState(long fl, byte[] state, 
        PKCS11Object key1, PKCS11Object key2) throws
        PKCS11Exception;
    private native void login(long fl, boolean u, String pin) throws
        PKCS11Exception;
    private native void loginContextSpecific(long fl, String pin) throws
        PKCS11Exception;
    private native void logout(long fl) throws PKCS11Exception;
    private native void initPIN(long fl, String pin) throws
        PKCS11Exception;
    private native void setPIN(long fl, String oldpin, String newpin) throws
        PKCS11Exception;
    /**
     * Init stubs take the mechanism as an int code and its parameter as an untyped Object, so Java
     * performs no type check on p and the native side decides what it accepts.
     */
    private native void encryptInit(long fl, int mech, Object p, PKCS11Object key) throws
        PKCS11Exception;
    /**
     * Single-part and update stubs share the shape input array, offset, length, output array,
     * offset; no output length is passed, so only the output array and its offset describe the
     * destination, and the int result comes straight from native code.
     */
    private native int encrypt(long fl, byte[] h1, int o1, int l1, byte[] h2, int o2)
        throws PKCS11Exception;
    private native int encryptUpdate(long fl, byte[] h1, int o1, int l1, byte[] h2, int o2)
        throws PKCS11Exception;
    private native int encryptFinal(long fl, byte[] h, int o) throws
        PKCS11Exception;
    private native void decryptInit(long fl, int mech, Object p, PKCS11Object key) throws
        PKCS11Exception;
    private native int decrypt(long fl, byte[] h1, int o1, int l1, byte[] h2, int o2)
        throws PKCS11Exception;
    private native int decryptUpdate(long fl, byte[] h1, int o1, int l1, byte[] h2, int o2)
        throws PKCS11Exception;
    private native int decryptFinal(long fl, byte[] h, int o) throws
        PKCS11Exception;
    private native void digestInit(long fl, int mech, Object p) throws
        PKCS11Exception;
    private native int digest(long fl, byte[] h1, int o1, int l1, byte[] h2, int o2)
        throws PKCS11Exception;
    /**
     * Update stubs for digest, sign and verify take only input and return nothing, because these
     * operations accumulate data until their Final call.
     */
    private native void digestUpdate(long fl, byte[] h, int o, int l) throws
        PKCS11Exception;
    private native void digestKey(long fl, PKCS11Object key) throws
        PKCS11Exception;
    private native int digestFinal(long fl, byte[] h, int o) throws
        PKCS11Exception;
    private native void signInit(long fl, int mech, Object p, PKCS11Object key) throws
        PKCS11Exception;
    private native int sign(long fl, byte[] h1, int o1, int l1, byte[] h2, int o2)
        throws PKCS11Exception;
    private native void signUpdate(long fl, byte[] h, int o, int l) throws
        PKCS11Exception;
    private native int signFinal(long fl, byte[] h, int o) throws 
        PKCS11Exception;
    private native void signRecoverInit(long fl, int mech, Object p, PKCS11Object key)
        throws PKCS11Exception;
    private native int signRecover(long fl, byte[] h1, int o1, int l1, byte[] h2, int o2)
        throws PKCS11Exception;
    private native void verifyInit(long fl, int mech, Object p, PKCS11Object key) 
        throws PKCS11Exception;
    /**
     * Unlike the other single-part stubs, verify receives a second length, since the signature is
     * an input too, and it returns a boolean instead of an int.
     */
    private native boolean verify(long fl, byte[] h1, int o1, int l1, byte[] h2, int o2, 
        int l2) throws PKCS11Exception;
    private native void verifyUpdate(long fl, byte[] h, int o, int l) throws
        PKCS11Exception;
    private native boolean verifyFinal(long fl, byte[] h, int o, int l) throws
        PKCS11Exception;
    private native void verifyRecoverInit(long fl, int mech, Object p, PKCS11Object key)
        throws PKCS11Exception;
    private native int verifyRecover(long fl, byte[] h1, int o1, int l1, byte[] h2, int o2) 
        throws PKCS11Exception;
    /**
     * The four dual-function stubs reuse the six-argument update shape of encryptUpdate.
     */
    private native int digestEncryptUpdate(long fl, byte[] h1, int o1, int l1, byte[] 
        h2, int o2) throws PKCS11Exception;
    private native int decryptDigestUpdate(long fl, byte[] h1, int o1, int l1, byte[] 
        h2, int o2) throws PKCS11Exception;
    private native int signEncryptUpdate(long fl, byte[] h1, int o1, int l1, byte[] 
        h2, int o2) throws PKCS11Exception;
    private native int decryptVerifyUpdate(long fl, byte[] h1, int o1, int l1, byte[] 
        h2, int o2) throws PKCS11Exception;
    /**
     * Templates travel as two arrays, an int array of attribute types and an Object array of
     * values, rather than as one structure.
     */
    private native PKCS11Object generateKey(long fl, int mech, Object p, 
        int[] types, Object[] values) throws PKCS11Exception;
    /**
     * Returns a plain Object array; the public overload converts it element by element.
     */
    private native Object[] generateKeyPair(long fl, int mech, Object p,
        int[] pub_types, Object[] pub_values, int[] priv_types, 
        Object[] priv_values) throws PKCS11Exception;
	/**
	 * Takes an int kID and an isSeal flag in place of a mechanism and templates; its result is
	 * converted the same way as generateKeyPair's.
	 */
	private native Object[] generateKeyPairOB(long fl, int kID, 
		boolean isSeal) throws PKCS11Exception;
    private native int wrapKey(long fl, int mech, Object p, PKCS11Object wrappingKey, 
        PKCS11Object key, byte[] wrapped, int off) throws PKCS11Exception;
    private native PKCS11Object unwrapKey(long fl, int mech, Object p, 
        PKCS11Object unwrappingKey, byte[] wrapped, int off, int len, 
        int[] types, Object[] values) throws PKCS11Exception;
    private native PKCS11Object deriveKey(long fl, int mech, Object p, PKCS11Object baseKey,
        int[] types, Object[] values) throws PKCS11Exception;
    private native void seedRandom(long fl, byte[] seed, int off, int len) 
        throws PKCS11Exception;
    private native void generateRandom(long fl, byte[] next, int off, int len) 
        throws PKCS11Exception;
    private native boolean getFunctionStatus(long fl) throws PKCS11Exception;
    private native void cancelFunction(long fl) throws PKCS11Exception;
    private native PKCS11Object createObject(long fl, int[] types, Object[] values) 
        throws PKCS11Exception;
    /**
     * Unlike the other stubs, this one takes an object handle as a long and a separate long length
     * next to the byte array.
     */
    private native void installCertificate(long fl, long hObject, byte[] value, 
    long len, String label, String issuer, String serial, String subject) throws PKCS11Exception;
    /**
     * The search stubs share one sequence: init with a template, fetch objects one at a time, then
     * final.
     */
    private native void findObjectsInit(long fl, int[] types, Object[] values) 
        throws PKCS11Exception;
    private native PKCS11Object findObject(long fl) throws PKCS11Exception;
    private native void findObjectsFinal(long fl) throws PKCS11Exception;

    /**
     * These two take PINs as byte arrays instead of Strings, so no character-set conversion
     * happens in Java.
     */
    private native void loginellips(long fl, boolean user, byte[] pin) throws PKCS11Exception;
    private native void setPINellips(long fl, byte[] oldpin, byte[] newpin) throws PKCS11Exception;
    private native void loginAuthPath(long fl, boolean isAut) throws PKCS11Exception; 
    private native void setCardStatus(long fl, int status) throws PKCS11Exception; 
    private native int getCardStatus(long fl) throws PKCS11Exception;
    private native PKCS11Object getIdentrusObject(long fl) throws PKCS11Exception;
    /**
     * These stubs are protected rather than private, and their public wrappers pass the library
     * handler rather than the function-list pointer as fl; each string is paired with an explicit
     * long length.
     */
    protected native long initPIN4(long fl, String admin, long adminlen, String pin, long newlen, byte user, byte reset) throws PKCS11Exception;
    protected native void initPIN4Bit(long fl, String puk, long pukLen, String newPin, long newPinLen) throws PKCS11Exception;
    protected native void setPIN4(long fl, String pin, long pinLen, String newPin, long newPinLen) throws PKCS11Exception;
    protected native String getTokenParam(long fl, String pName, long pNameLen) throws PKCS11Exception;
    protected native void setTokenParam(long fl, String pName, long pNameLen, String pValue, long pValueLen) throws PKCS11Exception;
    /**
     * Helper for the getting the function list pointer.
     */
    long getFunctionList() {     
        // Asks the slot on each call instead of caching the pointer, so every stub receives
        // whatever the slot currently returns.
        return slot.getFunctionList();
    }
    
    /*
     * Override functions from superclass.
     */

     public void close() throws PKCS11Exception {
        // Forwards the close request; nothing on the Java side marks the session as closed, so
        // later calls still reach native code.
        close(getFunctionList());
    }

    public PKCS11SessionInfo getInfo() throws PKCS11Exception {   
        return getInfo(getFunctionList());
    }

    public byte[] getOperationState() throws PKCS11Exception {
        return getOperationState(getFunctionList());
    }

    public void setOperationState(byte[] opstate, PKCS11Object encryptionKey,
        PKCS11Object authenticationKey) throws PKCS11Exception {
        // Under PKCS#11, these are the encryption and authentication keys needed to resume the
        // saved state. The byte array must come from getOperationState.
        setOperationState(getFunctionList(), opstate, encryptionKey, authenticationKey);
    }

    /**
     * The user flag and the PIN string reach the stub unchanged; Java does not check the PIN for
     * null or length.
     */
    public void login(boolean user, String pin) throws PKCS11Exception {
        login(getFunctionList(), user, pin);
    }

    public void loginContextSpecific(String pin) throws PKCS11Exception {
        loginContextSpecific(getFunctionList(), pin);
    }

    public void logout() throws PKCS11Exception {
        logout(getFunctionList());
    }

    public void initPIN(String pin) throws PKCS11Exception {
        initPIN(getFunctionList(), pin);
    }

    public void setPIN(String oldpin, String newpin) throws PKCS11Exception {
        setPIN(getFunctionList(), oldpin, newpin);
    }

    /**
     * Starts the encryption operation that encrypt, or encryptUpdate followed by encryptFinal,
     * completes under PKCS#11.
     */
    public void encryptInit(int mech, Object p, PKCS11Object key) throws PKCS11Exception {
        encryptInit(getFunctionList(), mech, p, key);
    }

    /**
     * Offsets and the length are not range-checked here; they go straight to the stub.
     */
    public int encrypt(byte[] data, int doff, int dlen, byte[] enc, int eoff)
        throws PKCS11Exception {
        return encrypt(getFunctionList(), data, doff, dlen, enc, eoff);
    }

    public int encryptUpdate(byte[] part, int poff, int plen, byte[] enc, int eoff)
        throws PKCS11Exception {
        return encryptUpdate(getFunctionList(), part, poff, plen, enc, eoff);
    }

    /**
     * Writes the last output block into last from loff and ends the multi-part encryption begun
     * with encryptInit.
     */
    public int encryptFinal(byte[] last, int loff) throws PKCS11Exception {
        return encryptFinal(getFunctionList(), last, loff);
    }

    /**
     * Decryption mirrors encryption: decryptInit, then decrypt or decryptUpdate calls, then
     * decryptFinal.
     */
    public void decryptInit(int mech, Object p, PKCS11Object key) throws PKCS11Exception {
        decryptInit(getFunctionList(), mech, p, key);
    }

    public int decrypt(byte[] enc, int encoff, int enclen, byte[] data, int doff)
        throws PKCS11Exception {
        return decrypt(getFunctionList(), enc, encoff, enclen, data, doff);
    }

    public int decryptUpdate(byte[] enc, int encoff, int enclen, byte[] part, int partoff)
        throws PKCS11Exception {
        return decryptUpdate(getFunctionList(), enc, encoff, enclen, part, partoff);
    }

    public int decryptFinal(byte[] last, int loff) throws PKCS11Exception {
        return decryptFinal(getFunctionList(), last, loff);
    }

    /**
     * Digest initialisation takes no key; digestKey can later feed a key object into the same
     * operation.
     */
    public void digestInit(int mech, Object p) throws PKCS11Exception {
        digestInit(getFunctionList(), mech, p);
    }

    public int digest(byte[] data, int doff, int dlen, byte[] hash, int hoff)
        throws PKCS11Exception {
        return digest(getFunctionList(), data, doff, dlen, hash, hoff);
    }

    public void digestUpdate(byte[] part, int poff, int plen) throws PKCS11Exception {
        digestUpdate(getFunctionList(), part, poff, plen);
    }

    public void digestKey(PKCS11Object key) throws PKCS11Exception {
        digestKey(getFunctionList(), key);
    }

    public int digestFinal(byte[] digest, int doff) throws PKCS11Exception {
        return digestFinal(getFunctionList(), digest, doff);
    }

    /**
     * Signing follows the same order: signInit, then sign or signUpdate calls ending with
     * signFinal.
     */
    public void signInit(int mech, Object p, PKCS11Object key) throws PKCS11Exception {
        signInit(getFunctionList(), mech, p, key);
    }

    public int sign(byte[] data, int doff, int dlen, byte[] sig, int soff)
        throws PKCS11Exception {
        return sign(getFunctionList(), data, doff, dlen, sig, soff);
    }

    public void signUpdate(byte[] part, int poff, int plen) throws PKCS11Exception {
        signUpdate(getFunctionList(), part, poff, plen);
    }

    public int signFinal(byte[] sig, int soff) throws PKCS11Exception {
        return signFinal(getFunctionList(), sig, soff);
    }

    /**
     * signRecoverInit prepares the single-part signRecover call that follows it.
     */
    public void signRecoverInit(int mech, Object p, PKCS11Object key) throws PKCS11Exception {
        signRecoverInit(getFunctionList(), mech, p, key);
    }

    public int signRecover(byte[] data, int doff, int dlen, byte[] sig, int soff)
        throws PKCS11Exception {
        return signRecover(getFunctionList(), data, doff, dlen, sig, soff);
    }

    public void verifyInit(int mech, Object p, PKCS11Object key) throws PKCS11Exception {
        verifyInit(getFunctionList(), mech, p, key);
    }

    /**
     * Both input lengths are forwarded; the boolean result comes directly from the stub.
     */
    public boolean verify(byte[] hash, int hoff, int hlen, byte[] sig, int soff, int slen)
        throws PKCS11Exception {
        return verify(getFunctionList(), hash, hoff, hlen, sig, soff, slen);
    }

    public void verifyUpdate(byte[] part, int poff, int plen) throws PKCS11Exception {
        verifyUpdate(getFunctionList(), part, poff, plen);
    }

    /**
     * Ends a verification started by verifyInit and fed through verifyUpdate, checking the
     * signature in sig[soff..soff+slen).
     */
    public boolean verifyFinal(byte[] sig, int soff, int slen) throws PKCS11Exception {
        return verifyFinal(getFunctionList(), sig, soff, slen);
    }

    public void verifyRecoverInit(int mech, Object p, PKCS11Object key) throws PKCS11Exception {
        verifyRecoverInit(getFunctionList(), mech, p, key);
    }

    public int verifyRecover(byte[] sig, int soff, int slen, byte[] data, int doff)
        throws PKCS11Exception {
        return verifyRecover(getFunctionList(), sig, soff, slen, data, doff);
    }

    /**
     * Under PKCS#11 the dual-function calls need both operations active, for example digestInit
     * and encryptInit before digestEncryptUpdate.
     */
    public int digestEncryptUpdate(byte[] part, int poff, int plen, byte[] enc, int encoff) 
        throws PKCS11Exception {
        return digestEncryptUpdate(getFunctionList(), part, poff, plen, enc, encoff);
    }

    public int decryptDigestUpdate(byte[] enc, int encoff, int enclen, byte[] dec,
        int decoff) throws PKCS11Exception {
        return decryptDigestUpdate(getFunctionList(), enc, encoff, enclen, dec, decoff);
    }

    public int signEncryptUpdate(byte[] part, int poff, int plen, byte[] enc, int encoff) 
        throws PKCS11Exception {
        return signEncryptUpdate(getFunctionList(), part, poff, plen, enc, encoff);
    }

    public int decryptVerifyUpdate(byte[] enc, int encoff, int enclen, byte[] dec, int decoff) 
        throws PKCS11Exception  {
        return decryptVerifyUpdate(getFunctionList(), enc, encoff, enclen, dec, decoff);
    }

    public PKCS11Object generateKey(int mech, Object p, int[] types, Object[] values)
        throws PKCS11Exception {
        return generateKey(getFunctionList(), mech, p, types, values);
    }

    /**
     * The stub's array must not be null, since its length is read without a check.
     */
    public PKCS11Object[] generateKeyPair(int mech, Object p, 
        int[] pub_types, Object[] pub_values, int[] priv_types, Object[] priv_values) throws
        PKCS11Exception {

        /* call the stub */
        Object[] objs = generateKeyPair(getFunctionList(), mech, p, pub_types, 
            pub_values, priv_types, priv_values);
             
        /* convert result */
        PKCS11Object[] objRet = new PKCS11Object[objs.length];      
        // The output keeps the stub's length and positions: a two-element result [public key,
        // private key] gives a two-element PKCS11Object array in the same order.
        for (int i=0; i<objs.length; i++) {
            // Elements that are not PKCS11Object instances are skipped, leaving null at that index
            // instead of raising ClassCastException.
            if (objs[i] instanceof PKCS11Object)
                objRet[i] = (PKCS11Object)objs[i];
        }
        return objRet;
    }
	
	/**
	 * Same conversion as generateKeyPair, applied to the result of the kID and isSeal stub.
	 */
	public PKCS11Object[] generateKeyPairOB(int kID, boolean isSeal) throws PKCS11Exception {

		/* call the stub */
		Object[] objs = generateKeyPairOB(getFunctionList(), kID, isSeal);
             
		/* convert result */
		PKCS11Object[] objRet = new PKCS11Object[objs.length];      
		for (int i=0; i<objs.length; i++) {
			if (objs[i] instanceof PKCS11Object)
				objRet[i] = (PKCS11Object)objs[i];
		}
		return objRet;
    }

    /**
     * The wrapped key is written into wrapped from woff; no space check happens in Java.
     */
    public int wrapKey(int mech, Object p, PKCS11Object wrappingKey, PKCS11Object key, 
        byte[] wrapped, int woff) throws PKCS11Exception {
        return wrapKey(getFunctionList(), mech, p, wrappingKey, key, wrapped, woff);
    }

    /**
     * Reads the wrapped bytes from wrapped[off..off+len) and builds the new key from the type and
     * value arrays.
     */
    public PKCS11Object unwrapKey(int mech, Object p, PKCS11Object unwrappingKey, 
        byte[] wrapped, int off, int len, int[] types, Object[] values) throws 
        PKCS11Exception {
        return unwrapKey(getFunctionList(), mech, p, unwrappingKey, wrapped, off,
            len, types, values);
    }

    /**
     * Builds the derived key from baseKey using the same two-array template form as generateKey.
     */
    public PKCS11Object deriveKey(int mech, Object p, PKCS11Object baseKey, int[] types, 
        Object[] values) throws PKCS11Exception {
        return deriveKey(getFunctionList(), mech, p, baseKey, types, values);
    }

    /**
     * Seeding and random generation both work on a slice given by offset and length of the
     * caller's array.
     */
    public void seedRandom(byte[] seed, int off, int len) throws PKCS11Exception {
        seedRandom(getFunctionList(), seed, off, len);
    }

    public void generateRandom(byte[] next, int off, int len) 
        throws PKCS11Exception {
        generateRandom(getFunctionList(), next, off, len);
    }

    /**
     * Function status and cancellation take no arguments beyond the pointer and act on the session
     * as a whole.
     */
    public boolean getFunctionStatus() throws PKCS11Exception {
        return getFunctionStatus(getFunctionList());
    }

    public void cancelFunction() throws PKCS11Exception {
        cancelFunction(getFunctionList());
    }

    /**
     * Creates an object from the two template arrays and returns the stub's PKCS11Object as is.
     */
    public PKCS11Object createObject(int[] types, Object[] values) 
        throws PKCS11Exception {
        return createObject(getFunctionList(), types, values);
    }

    /**
     * The caller supplies len separately from value, so it is not derived from value.length here.
     */
    public void installCertificate(long objectHandle, byte[] value, 
        long len, String label, String issuer, String serial, String subject) throws PKCS11Exception {
        installCertificate(getFunctionList(), objectHandle, value, len, label, issuer, serial, subject);
    }

    /**
     * Call this once before findObject; findObjectsFinal ends the search so another can be
     * started.
     */
    public void findObjectsInit(int[] types, Object[] values) throws PKCS11Exception {
        findObjectsInit(getFunctionList(), types, values);
    }

    public PKCS11Object findObject() throws PKCS11Exception {
        return findObject(getFunctionList());
    }

    public void findObjectsFinal() throws PKCS11Exception {
        findObjectsFinal(getFunctionList());
    }
    
    /**
     * The PIN bytes are passed without copying or clearing, so the caller keeps ownership of the
     * array.
     */
    public void loginellips(boolean isUser, byte[] pin) throws PKCS11Exception {
        loginellips(getFunctionList(), isUser, pin);
    }

    public void setPINellips(byte[] oldpin, byte[] newpin) 
        throws PKCS11Exception {
        setPINellips(getFunctionList(), oldpin, newpin);
    }
    
    /**
     * The isAut flag is forwarded as is; Java passes no PIN for this login.
     */
    public void loginAuthPath(boolean isAut) throws PKCS11Exception {
        loginAuthPath(getFunctionList(), isAut);
    }

    /**
     * The status int is forwarded unchanged; getCardStatus returns the stub's int directly.
     */
    public void setCardStatus(int status) throws PKCS11Exception {
        setCardStatus(getFunctionList(), status);
    }

    public int getCardStatus() throws PKCS11Exception {
        return getCardStatus(getFunctionList());
    }

    public PKCS11Object getIdentrusObject() throws PKCS11Exception {
        return getIdentrusObject(getFunctionList());
    }

    /**
     * Sets a new PIN through the library handler, optionally authorised by the PUK
     * (a null PUK is passed on with length 0).
     */
    public void initPIN4(String pPuk, String pNewPin, byte p11UserType, byte unlockOnly) throws PKCS11Exception {
		/* call the stub */
		if (pPuk == null) {
			// A null PUK becomes a null string with length 0; pNewPin must be non-null because
			// getBytes is called on it, and the long the stub returns is not passed on.
			initPIN4(slot.getPKCS11().getLibraryHandler(), null, 0L, pNewPin, pNewPin.getBytes().length, p11UserType, unlockOnly);
		} else {
			// Lengths are byte counts in the default charset, not character counts: "1234" gives
			// 4, while a PIN with a non-ASCII letter can give more bytes than characters.
			initPIN4(slot.getPKCS11().getLibraryHandler(), pPuk, pPuk.getBytes().length, pNewPin, pNewPin.getBytes().length, p11UserType, unlockOnly);
		}
		return;
	}
	
	/**
	 * Unlike initPIN4, this method requires a PUK and rejects null with a PKCS11Exception before
	 * any native call.
	 */
	public void initPIN4Bit(String pPuk, String pNewPin) throws PKCS11Exception {
		/* call the stub */
		if (pPuk == null) {
			throw new PKCS11Exception("Invalid PUK Parameter");
		}
		
		if (pNewPin == null) {
			throw new PKCS11Exception("Invalid NEW PIN Parameter");
		}
		
		// Both strings are known to be non-null here, so getBytes cannot fail; each length is its
		// default-charset byte count.
		initPIN4Bit(slot.getPKCS11().getLibraryHandler(), pPuk, pPuk.getBytes().length, pNewPin, pNewPin.getBytes().length);
		return;
	}

	/**
	 * Both the current and the new PIN are required; a null for either stops the call in Java with
	 * a PKCS11Exception.
	 */
	public void setPIN4(String pPin, String pNewPin) throws PKCS11Exception {
		/* call the stub */
		if (pPin == null) {
			throw new PKCS11Exception("Invalid PIN Parameter");
		}
		
		if (pNewPin == null) {
			throw new PKCS11Exception("Invalid NEW PIN Parameter");
		}
		
		// Passes the library handler rather than the function-list pointer, like the other PIN4
		// methods.
		setPIN4(slot.getPKCS11().getLibraryHandler(), pPin, pPin.getBytes().length, pNewPin, pNewPin.getBytes().length);
		return;
	}
	
	/**
	 * Rejects a null name before the native call; the returned string is whatever the stub
	 * produces.
	 */
	public String getTokenParam(String pName) throws PKCS11Exception {
		/* call the stub */
		if (pName == null) {
			throw new PKCS11Exception("Invalid pName Parameter");
		}
		
		// For the name "ab" the stub receives length 2, taken from the default-charset bytes.
		return getTokenParam(slot.getPKCS11().getLibraryHandler(), pName, pName.getBytes().length);
	}
	
	/**
	 * Both name and value are required; either being null ends the call with a PKCS11Exception.
	 */
	public void setTokenParam(String pName, String pValue) throws PKCS11Exception {
		if (pName == null) {
			throw new PKCS11Exception("Invalid pName Parameter");
		}
		
		if (pValue == null) {
			throw new PKCS11Exception("Invalid pValue Parameter");
		}
		
		// Each string travels with its own byte length, so name and value may differ in encoding
		// size from their character counts.
		setTokenParam(slot.getPKCS11().getLibraryHandler(), pName, pName.getBytes().length, pValue, pValue.getBytes().length);
		return;
	}
}
