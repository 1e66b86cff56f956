package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.util.Date;

/**
 * 
 * A class representing the PKCS#11 Object type.
 * The instance of this class contain the handle of an object existing in the
 * PKCS#11 handling library and all the methods operating on that object are implemented
 * by using native code.
 * 
 *
 */
public class NativePKCS11Object
  extends PKCS11Object
{
  /** a reference to the PKCS11Session this object belongs to. */
  protected NativePKCS11Session session;

  /** an internal handle idenitifying the object inside the PKCS#11 library. */
  protected int objectID;

  /**
   * Creates a new instance of the current class.
   *
   * @param session the session the object belongs to.
   * @param objectID an internal handle identifying the object inside the PKCS#11 library.
   */
  protected NativePKCS11Object(NativePKCS11Session session, int objectID)
  {
    this.session = session;
    this.objectID = objectID;
  }

  public PKCS11Session getSession() {
    return session;
  }

  /* PKCS#11 object management functions */
  public native PKCS11Object copy(int[] attrTypes, Object[] attributes)
    throws PKCS11Exception;
  public native void destroy()
    throws PKCS11Exception;
  public native int size()
    throws PKCS11Exception;
  public native Object getAttributeValue(int attrType)
    throws PKCS11Exception;
  public native boolean getBoolAttributeValue(int attrType)
    throws PKCS11Exception;
  public native int getIntAttributeValue(int attrType)
    throws PKCS11Exception;
  public native String getStringAttributeValue(int attrType)
    throws PKCS11Exception;
  public native byte[] getByteArrayAttributeValue(int attrType)
    throws PKCS11Exception;
  public native Date getDateAttributeValue(int attrType)
    throws PKCS11Exception;
  public native BigInteger getBigIntegerAttributeValue(int attrType)
    throws PKCS11Exception;
  public native void setAttributeValue(int attrType, Object attrValue)
    throws PKCS11Exception;
  public native void setAttributeValues(int[] attrTypes, Object[] attrValues)
    throws PKCS11Exception;
  public native void setBoolAttributeValue(int attrType, boolean attrValue)
    throws PKCS11Exception;
  public native void setIntAttributeValue(int attrType, int attrValue)
    throws PKCS11Exception;
}
