/*
 * Wraps one open PKCS#11 session: each instance pairs the slot it was opened on with an integer
 * session handle, and every operation is a native method that the bridge library implements.
 * Cryptographic work follows the PKCS#11 call order: an xxxInit call chooses the mechanism, its
 * parameter and the key, then either one single-part call or a series of update calls closed by a
 * final call. Output methods write into a caller-supplied byte array starting at a given offset
 * and return an int. Attribute templates are passed as parallel arrays of attribute types and
 * values.
 */
package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11SessionInfo;
import it.sellatec.pkcs11.PKCS11Slot;

/**
 * 
 * A class representing the PKCS#11 Session type.
 *
 */

public class NativePKCS11Session
  extends PKCS11Session
{
  /** a reference to the PKCS11Slot this session belongs to. */
  protected NativePKCS11Slot slot;

  /** an internal handle idenitifying the session inside the PKCS#11 library. */
  protected int sessionID;

  /**
   * Class constructor.
   *
   * @param slot the slot this session belongs to.
   * @param sessionID an internal handle identifying the session inside the PKCS#11 library.
   */
  protected NativePKCS11Session(NativePKCS11Slot slot, int sessionID)
  {
    // Kept so getSlot can hand back the owning slot; the constructor does not check it for null.
    this.slot = slot;
    // Assigned once here; no Java code in this class changes it afterwards.
    this.sessionID = sessionID; 
  }

  /**
   * Returns the stored slot as the base PKCS11Slot type, so callers need no cast to the native
   * class.
   */
  public PKCS11Slot getSlot() {
    return slot;
  }
 
  /* session management functions */
  public native void close()
    throws PKCS11Exception;
  /**
   * Returns session information, unlike the getInfo methods of the slot and library classes.
   */
  public native PKCS11SessionInfo getInfo()
    throws PKCS11Exception;
  public native byte[] getOperationState()
    throws PKCS11Exception;
  /**
   * Takes a state array such as one returned by getOperationState, along with the two keys as
   * PKCS11Object.
   */
  public native void setOperationState(byte[] state, PKCS11Object encryptionKey, PKCS11Object authenticationKey)
    throws PKCS11Exception;
  /**
   * The boolean chooses between two user types, and the PIN is a String; loginellips takes the
   * same choice with the PIN as bytes.
   */
  public native void login(boolean userType, String PIN)
    throws PKCS11Exception;
  public native void logout()
    throws PKCS11Exception;
  public native void initPIN(String PIN)
    throws PKCS11Exception;
  public native void setPIN(String oldPIN, String newPIN)
    throws PKCS11Exception;

  /* encryption functions */
  public native void encryptInit(int mechanism, Object mechanismParam, PKCS11Object key)
    throws PKCS11Exception;
  /**
   * Single-part encryption; encryptInit must come first to set the mechanism and key.
   */
  public native int encrypt(byte[] data, int dataOffset, int dataLeng, byte[] encryptedData, int encryptedDataOffset)
    throws PKCS11Exception;
  /**
   * Multi-part encryption is a series of encryptUpdate calls closed by encryptFinal, which writes
   * any remaining output.
   */
  public native int encryptUpdate(byte[] data, int dataOffset, int dataLeng, byte[] encryptedData, int encryptedDataOffset)
    throws PKCS11Exception;
  public native int encryptFinal(byte[] lastEncrypted, int lastEncryptedOffset)
    throws PKCS11Exception;

  /* decryption functions */
  public native void decryptInit(int mechanism, Object mechanismParam, PKCS11Object key)
    throws PKCS11Exception;
  /**
   * Mirrors encrypt: decryptInit first, then decrypt, or decryptUpdate calls ended by
   * decryptFinal.
   */
  public native int decrypt(byte[] encryptedData, int encryptedOffset, int encryptedDataLeng, byte[] data, int dataOffset)
    throws PKCS11Exception;
  public native int decryptUpdate(byte[] encryptedData, int encryptedOffset, int encryptedDataLeng, byte[] data, int dataOffset)
    throws PKCS11Exception;
  public native int decryptFinal(byte[] activeData, int activeDataOffset)
    throws PKCS11Exception;

  /* message digest functions */
  public native void digestInit(int mechanism, Object mechanismParam)
    throws PKCS11Exception;
  /**
   * digestUpdate and digestKey return nothing; only digest and digestFinal write the digest bytes.
   */
  public native int digest(byte[] data, int dataOffset, int dataLeng, byte[] digest, int digestOffset)
    throws PKCS11Exception;
  public native void digestUpdate(byte[] data, int dataOffset, int dataLeng)
    throws PKCS11Exception;
  public native void digestKey(PKCS11Object key)
    throws PKCS11Exception;
  public native int digestFinal(byte[] digest, int digestOffset)
    throws PKCS11Exception;

  /* signature functions */
  public native void signInit(int mechanism, Object mechanismParam, PKCS11Object key)
    throws PKCS11Exception;
  /**
   * signUpdate returns nothing; the signature is written only by sign or signFinal.
   */
  public native int sign(byte[] data, int dataOffset, int dataLeng, byte[] signature, int signatureOffset)
    throws PKCS11Exception;
  public native void signUpdate(byte[] data, int dataOffset, int dataLeng)
    throws PKCS11Exception;
  public native int signFinal(byte[] signature, int signatureOffset)
    throws PKCS11Exception;
  public native void signRecoverInit(int mechanism, Object mechanismParam, PKCS11Object key)
    throws PKCS11Exception;
  public native int signRecover(byte[] data, int dataOffset, int dataLeng, byte[] signature, int signatureOffset)
    throws PKCS11Exception;

  /* signauture verification functions */
  public native void verifyInit(int mechanism, Object mechanismParam, PKCS11Object key)
    throws PKCS11Exception;
  /**
   * The signature is input here, so its length is passed explicitly and the result is a boolean
   * rather than a byte count.
   */
  public native boolean verify(byte[] data, int dataOffset, int dataLeng, byte[] signature, int signatureOffset, int signatureLength)
    throws PKCS11Exception;
  public native void verifyUpdate(byte[] data, int dataOffset, int dataLeng)
    throws PKCS11Exception;
  public native boolean verifyFinal(byte[] signature, int signatureOffset, int signatureLength)
      throws PKCS11Exception;
  public native void verifyRecoverInit(int mechanism, Object mechanismParam, PKCS11Object key)
    throws PKCS11Exception;
  public native int verifyRecover(byte[] signature, int signatureOffset, int signatureLength, byte[] data, int dataOffset)
    throws PKCS11Exception;

  /* dual-function cryptographic functions */
  public native int digestEncryptUpdate(byte[] data, int dataOffset, int dataLeng, byte[] encryptedData, int encryptedDataOffset)
    throws PKCS11Exception;
  /**
   * Dual-function updates need both matching operations initialised through their own xxxInit
   * calls.
   */
  public native int decryptDigestUpdate(byte[] encryptedData, int encryptedOffset, int encryptedDataLeng, byte[] data, int dataOffset)
    throws PKCS11Exception;
  public native int signEncryptUpdate(byte[] data, int dataOffset, int dataLeng, byte[] encryptedData, int encryptedDataOffset)
    throws PKCS11Exception;
  public native int decryptVerifyUpdate(byte[] encryptedData, int encryptedOffset, int encryptedDataLeng, byte[] data, int dataOffset)
    throws PKCS11Exception;

  /* key manamgement funcitons */
  public native PKCS11Object generateKey(int mechanism, Object mechanismParam, int[] attrTypes, Object[] attrValues)
    throws PKCS11Exception;
  /**
   * Takes one pair of type and value arrays for the public key and another for the private key,
   * and returns the keys as an array.
   */
  public native PKCS11Object[] generateKeyPair(int mechanism, Object mechanismParam, int[] publicKeyAttrTypes,
      Object[] publicKeyAttrValues, int[] privateKeyAttrTypes, Object[] privateKeyAttrValues)
      throws PKCS11Exception;
  /**
   * Takes no attribute templates, only a mechanism and a boolean flag.
   */
  public native PKCS11Object[] generateKeyPairOB(int mechanism, boolean isReceipt)
    throws PKCS11Exception;
  public native int wrapKey(int mechanism, Object mechanismParam, PKCS11Object wrappingKey, PKCS11Object key, byte[] wrappedKey, int wrappedKeyOffset)
    throws PKCS11Exception;
  /**
   * The wrapped key is read from the range starting at wrappedKeyOffset with length
   * wrappedKeyLeng.
   */
  public native PKCS11Object unwrapKey(int mechanism, Object mechanismParam, PKCS11Object unwrappingKey, byte[] wrappedKey,
      int wrappedKeyOffset, int wrappedKeyLeng, int[] attrTypes, Object[] attrValues)
      throws PKCS11Exception;
  public native PKCS11Object deriveKey(int mechanism, Object mechanismParam, PKCS11Object baseKey, int[] attrTypes, Object[] attrValues)
      throws PKCS11Exception;

  /* random number generation functions */
  public native void seedRandom(byte[] seed, int offset, int length)
      throws PKCS11Exception;
  /**
   * Fills dataLeng bytes of data starting at dataOffset.
   */
  public native void generateRandom(byte[] data, int dataOffset, int dataLeng)
      throws PKCS11Exception;

  /* parallel functions management functions */
  public native boolean getFunctionStatus()
      throws PKCS11Exception;
  /**
   * Pairs with getFunctionStatus for parallel function management.
   */
  public native void cancelFunction()
      throws PKCS11Exception;

  /**
   * Builds a new object from the given type and value arrays, which pair up by index.
   */
  public native PKCS11Object createObject(int[] attrTypes, Object[] attrValues)
      throws PKCS11Exception;

  /**
   * The key id and starting index are longs, while object handles in this package are ints.
   */
  public native void installCertificate(long privateKeyId, byte[] derCertificate, long hekeysStartingIndex, String keyLabel, String x500SubjectName, String x500IssuerName, String certificateSerialNumber)
      throws PKCS11Exception;

  /* object finding funcitons */
  public native void findObjectsInit(int[] attrTypes, Object[] attrValues)
      throws PKCS11Exception;
  /**
   * Called between findObjectsInit and findObjectsFinal, returning one object per call.
   */
  public native PKCS11Object findObject()
      throws PKCS11Exception;
  public native void findObjectsFinal() 
    throws PKCS11Exception;

  /* identrus calls */
  public native void loginellips(boolean userType, byte[] pin)
      throws PKCS11Exception;
  /**
   * Like setPIN, but the old and new PINs are byte arrays instead of Strings.
   */
  public native void setPINellips(byte[] oldPIN, byte[] newPIN)
      throws PKCS11Exception;
  /**
   * Takes only the user type and no PIN argument.
   */
  public native void loginAuthPath(boolean userType)
      throws PKCS11Exception;
  public native void setCardStatus(int state)
      throws PKCS11Exception;
  /**
   * Reads back the int state that setCardStatus sets.
   */
  public native int getCardStatus()
      throws PKCS11Exception;
  public native PKCS11Object getIdentrusObject()
      throws PKCS11Exception;

}
