package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.util.Date;

/**
 * This class represents a PKCS#11 object loaded in a token.
 * Not for direct use.
 */
public class NativePKCS11Object extends PKCS11Object {

    /** The session where the object is loaded. */
    protected NativePKCS11Session session;

    /** The internal object ID. */
    protected int objectID;

    /**
     * Constructor.
     * @param session The session.
     * @param objectID The object ID.
     */
    protected NativePKCS11Object(NativePKCS11Session session, int objectID) {
        // The session is stored as given, with no null check, and getSession returns it unchanged.
        // The object handle is only meaningful together with this session.
        this.session = session;
        // The handle is kept as a plain int and is not validated here.
        this.objectID = objectID;
    }

    /**
     * get the session where the object is loaded.
     * @return The session.
     */
    @Override
    public PKCS11Session getSession() {
        // Returns the concrete native session through its PKCS11Session supertype, so callers see
        // only the generic interface.
        return session;
    }

    /**
     * Returns a copy of this object.
     * @param types The attribute types.
     * @param values The attribute values.
     * @return The object copy.
     */
    @Override
    public native PKCS11Object copy(int[] types, Object[] values) throws PKCS11Exception;

    /**
     * Destroys this object.
     */
    @Override
    public native void destroy() throws PKCS11Exception;

    /**
     * Get the size of this object (including attributes).
     * @return The object size in bytes.
     */
    @Override
    public native int size() throws PKCS11Exception;

    /**
     * Get an attribute value.
     * @param type The attribute type.
     * @return The attribute value.
     */
    @Override
    public native Object getAttributeValue(int type) throws PKCS11Exception;

    /**
     * Shortened version of <code>getAttributeValue</code> for boolean values.
     * @param type The attribute type.
     * @return The attribute value.
     */
    @Override
    public native boolean getBoolAttributeValue(int type) throws PKCS11Exception;

    /**
     * Shortened version of <code>getAttributeValue</code> for integer values.
     * @param type The attribute type.
     * @return The attribute value.
     */
    @Override
    public native int getIntAttributeValue(int type) throws PKCS11Exception;

    /**
     * Shortened version of <code>getAttributeValue</code> for string values.
     * @param type The attribute type.
     * @return The attribute value.
     */
    @Override
    public native String getStringAttributeValue(int type) throws PKCS11Exception;

    /**
     * Shortened version of <code>getAttributeValue</code> for binary values.
     * @param type The attribute type.
     * @return The attribute value.
     */
    @Override
    public native byte[] getByteArrayAttributeValue(int type) throws PKCS11Exception;

    /**
     * Shortened version of <code>getAttributeValue</code> for date values.
     * @param type The attribute type.
     * @return The attribute value.
     */
    @Override
    public native Date getDateAttributeValue(int type) throws PKCS11Exception;

    /**
     * Shortened version of <code>getAttributeValue</code> for BigInteger values.
     * @param type The attribute type.
     * @return The attribute value.
     */
    @Override
    public native BigInteger getBigIntegerAttributeValue(int type) throws PKCS11Exception;

    /**
     * set an attribute value.
     * @param type The attribute type.
     * @param value The attribute value.
     */
    @Override
    public native void setAttributeValue(int type, Object value) throws PKCS11Exception;

    /**
     * set several attribute values at a time.
     * @param types The attribute type list.
     * @param values The attribute values.
     */
    @Override
    public native void setAttributeValues(int[] types, Object[] values) throws PKCS11Exception;

    /**
     * Shortened version of <code>setAttributeValue</code> for boolean values.
     * @param type The attribute type.
     * @param value The attribute value.
     */
    @Override
    public native void setBoolAttributeValue(int type, boolean value) throws PKCS11Exception;

    /**
     * Shortened version of <code>setAttributeValue</code> for integer values.
     * @param type The attribute type.
     * @param value The attribute value.
     */
    @Override
    public native void setIntAttributeValue(int type, int value) throws PKCS11Exception;
}
