/*
 * Java side of one PKCS#11 slot in a loaded NativePKCS11 library. Each public operation fetches
 * the function-list handle from the owning NativePKCS11 at call time and forwards it to a private
 * native method of the same name. Slot info is read once in the constructor and cached; token
 * info, serial, mechanisms and sessions are fetched by a native call every time. setPinRules,
 * control and control2 pass the library handler instead of the function list.
 */
package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Notifyable;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;

/**
 * Implements a PKCS11 slot, or card reader.
 * 
 */
public class NativePKCS11Slot extends PKCS11Slot {

  /** 
   * The PKCS11 library handler.
   * 
   */
  protected NativePKCS11 pkcs11;
  
  /** 
   * The slot ID.
   */
  protected int slotID;
    
  /** 
   * The slot info.
   */
  private PKCS11SlotInfo info;
  
  /**
   * Constructor for a PKCS11 slot.
   * @param pkcs11
   *  The PKCS11 library handler.
   * @param slotID
   *  The slot ID.
   */
  protected NativePKCS11Slot(NativePKCS11 pkcs11, int slotID) {
    // Both fields are set before the native getInfo call, because getFunctionList dereferences
    // pkcs11 and the native method runs on this object.
    this.pkcs11 = pkcs11;
    this.slotID = slotID;  
    // A single snapshot: getInfo() returns this same object for the slot's lifetime, so it does
    // not follow later changes.
    this.info = getInfo(getFunctionList());
  }
  
  /**
   * Gets the PKCS11 library associated with this slot.
   * @return The PKCS11 library associated with this slot.
   */
  NativePKCS11 getPKCS11() {
    return this.pkcs11;
  }

  /*******************************************************************************************
   *     NATIVE METHODS
   *******************************************************************************************/
  private native PKCS11SlotInfo getInfo(long functionListHandle) throws PKCS11Exception;
  
  private native PKCS11TokenInfo getTokenInfo(long functionListHandle) throws PKCS11Exception;

  private native String getTokenSN(long functionListHandle) throws PKCS11Exception;

  private native int[] getMechanismList(long functionListHandle) throws PKCS11Exception;

  private native PKCS11MechanismInfo getMechanismInfo(long functionListHandle, int mech) throws PKCS11Exception;

  private native void initToken(long functionListHandle, String soPIN, String label) throws PKCS11Exception;
  
  private native PKCS11Session openSession(long functionListHandle, int flags, PKCS11Notifyable listener, Object app) throws PKCS11Exception;
  
  private native void closeAllSessions(long functionListHandle) throws PKCS11Exception;
  
  private native long setPinRules(long functionListHandle);
  
  private native long control(long functionListHandle, int controlCode, byte[] data, long dataLength) throws PKCS11Exception;
  
  private native long control2(long functionListHandle, String ReaderName, int controlCode, byte[] data, long dataLength) throws PKCS11Exception;
  /*******************************************************************************************/
  
  /**
   * Gets the native PKCS11 slot ID.
   * @return The PKCS11 slot ID.
   */
  public int getNativeID() {
    return this.slotID;
  }

  /**
   * Gets the function list handle.
   * @return The function list handle.
   */
  long getFunctionList() {
    // Not stored in the slot; read from the library on each call, so every native call gets the
    // handle the library holds at that moment.
    return this.pkcs11.getFunctionList();
  }
  
  
  /****************************************************************************************
   *     PUBLIC INTERFACE
   ***************************************************************************************/
  @Override
  public PKCS11SlotInfo getInfo() throws PKCS11Exception {
    // Returns the cached snapshot; no native call happens here despite the throws clause.
    return info;
  }

  @Override
  public PKCS11TokenInfo getTokenInfo() throws PKCS11Exception {
    // Makes a native call on each invocation, unlike getInfo().
    return getTokenInfo(getFunctionList());
  }
  
  @Override
  public String getTokenSN() throws PKCS11Exception {
    return getTokenSN(getFunctionList());
  }
  
  @Override
  public int[] getMechanismList() throws PKCS11Exception {
    return getMechanismList(getFunctionList());
  }
  
  @Override
  public PKCS11MechanismInfo getMechanismInfo(int mech) throws PKCS11Exception {
    return getMechanismInfo(getFunctionList(), mech);
  }

  @Override
  public void initToken(String soPIN, String label) throws PKCS11Exception {
    initToken(getFunctionList(), soPIN, label);
  }

  @Override
  public PKCS11Session openSession(int flags, PKCS11Notifyable listener, Object app) throws PKCS11Exception {
    // flags, listener and app are passed to the native layer unchanged, and the session object
    // comes back from native code.
    return openSession(getFunctionList(), flags, listener, app);
  }

  @Override
  public void closeAllSessions() throws PKCS11Exception {
    closeAllSessions(getFunctionList());
  }
  
  /**
   * These three wrappers pass getLibraryHandler() of the owning library rather than the
   * function-list handle, and declare no checked exception.
   */
  public long setPinRules(){
    return setPinRules(getPKCS11().getLibraryHandler());
  }
  
  public long control(int controlCode, byte[] data, long dataLength){
    return control(getPKCS11().getLibraryHandler(), controlCode, data, dataLength);
  }
  
  /**
   * Adds a reader name to the native call; dataLength travels separately and is not derived from
   * data.length here.
   */
  public long control2(String ReaderName, int controlCode, byte[] data, long dataLength){
    return control2(getPKCS11().getLibraryHandler(), ReaderName, controlCode, data, dataLength);
  }
  
  
  
}
