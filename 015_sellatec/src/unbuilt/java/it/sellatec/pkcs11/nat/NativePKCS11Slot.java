package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Notifyable;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;

/**
 * 
 * A class representing the PKCS#11 Slot type.
 *
 */

public class NativePKCS11Slot
  extends PKCS11Slot
{
  /** a reference to the PKCS11 object this slot belongs to. */
  protected NativePKCS11 pkcs11;

  /** an internal handle idenitifying the slot inside the PKCS#11 library. */
  protected int slotID;

  /**
   * Class constructor.
   *
   * @param pkcs11 the NativePKCS11 object this slot belongs to.
   * @param slotID an internal handle identifying the slot inside the PKCS#11 library.
   */
  protected NativePKCS11Slot(NativePKCS11 pkcs11, int slotID)
  {
    this.pkcs11 = pkcs11;
    this.slotID = slotID; 
  }

  /**
   * Returns the PKCS11 object this slot belongs to.
   *
   * @return the NativePKCS11 object this slot belongs to.
   */
  public PKCS11 getPKCS11() {
    return pkcs11;
  }
  
  /* slot and token management functions */
  public native PKCS11SlotInfo getInfo()
    throws PKCS11Exception;
  public native PKCS11TokenInfo getTokenInfo()
    throws PKCS11Exception;
  public native String getTokenSN()
    throws PKCS11Exception;
  public native int[] getMechanismList()
    throws PKCS11Exception;
  public native PKCS11MechanismInfo getMechanismInfo(int type)
    throws PKCS11Exception;
  public native void initToken(String PIN, String label)
    throws PKCS11Exception;
  public native PKCS11Session openSession(int flags, PKCS11Notifyable application, Object notify)
    throws PKCS11Exception;
  public native void closeAllSessions()
    throws PKCS11Exception;
  
}
