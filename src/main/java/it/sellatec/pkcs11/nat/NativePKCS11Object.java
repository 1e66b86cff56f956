package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;

import java.math.BigInteger;
import java.util.Date;

/**
 * A token object backed by a native C token.
 */
public class NativePKCS11Object extends PKCS11Object {

	/** The session to which the object belongs. */
	protected NativePKCS11Session session;

	/** The internal identifier of the object. */
	protected int objectID;

	/**
	 * Create a new native backed PKCS #11 token object.
	 * 
	 * @param nativeSession The session to which the object belongs.
	 * @param id The internal identifier of the object.
	 */
	protected NativePKCS11Object(NativePKCS11Session nativeSession, int id) {
		// Only the session is stored, so the function list is looked up again through the session
		// on every call.
		session = nativeSession;
		objectID = id;
	}

	/**
	 * Get the session to which the object belongs.
	 * 
	 * @return the session to which the object belongs.
	 */
	@Override
	public PKCS11Session getSession() {
		return session;
	}
	
	/**
	 * Create a copy of this object, setting some initial attributes.
	 * @param newAttributes The initial attributes to set.
	 * @return The new object.
	 * @throws PKCS11Exception In case of error.
	 */
	private native PKCS11Object copy(long functionList, int[] newAttributes, Object[] newValues) throws PKCS11Exception;

	/**
	 * Destroys the object.
	 * @throws PKCS11Exception In case of error.
	 */
	private native void destroy(long functionList) throws PKCS11Exception;

	/**
	 * Get the size of the object.
	 * @return The size of the object, in bytes.
	 * @throws PKCS11Exception In case of error.
	 */
	private native int size(long functionList) throws PKCS11Exception;

	/**
	 * Get the value of an attribute of the object.
	 * @param attribute The identifier of the attribute to get.
	 * @return The value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native Object getAttributeValue(long functionList, int attribute) throws PKCS11Exception;

	/**
	 * Get the boolean value of an attribute of the object.
	 * @param attribute The identifier of the attribute to get.
	 * @return The boolean value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native boolean getBoolAttributeValue(long functionList, int attribute) throws PKCS11Exception;

	/**
	 * Get the integer value of an attribute of the object.
	 * @param attribute The identifier of the attribute to get.
	 * @return The integer value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native int getIntAttributeValue(long functionList, int attribute) throws PKCS11Exception;

	/**
	 * Get the String value of an attribute of the object.
	 * @param attribute The identifier of the attribute to get.
	 * @return The value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native String getStringAttributeValue(long functionList, int attribute) throws PKCS11Exception;

	/**
	 * Get the byte array value of an attribute of the object.
	 * @param attribute The identifier of the attribute to get.
	 * @return The value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native byte[] getByteArrayAttributeValue(long functionList, int attribute) throws PKCS11Exception;

	/**
	 * Get the date value of an attribute of the object.
	 * @param attribute The identifier of the attribute to get.
	 * @return The date value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native Date getDateAttributeValue(long functionList, int attribute) throws PKCS11Exception;

	/**
	 * Get the BigInteger value of an attribute.
	 * @param attribute The identifier of the attribute to get
	 * @return The value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native BigInteger getBigIntegerAttributeValue(long functionList, int attribute) throws PKCS11Exception;

	/**
	 * Set the value of an attribute of the object.
	 * @param attribute The identifier of the attribute.
	 * @param newValue The new value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native void setAttributeValue(long functionList, int attribute, Object newValue) throws PKCS11Exception;

	/**
	 * Set the values of multiple attributes of the object.
	 * @param attributes The identifiers of the attributes to change.
	 * @param values The new values of the attributes.
	 * @throws PKCS11Exception In case of error.
	 */
	private native void setAttributeValues(long functionList, int[] attributes, Object[] values) throws PKCS11Exception;

	/**
	 * Set a boolean value of an attribute of the object.
	 * @param attribute The identifier of the attribute.
	 * @param newValue The new boolean value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native void setBoolAttributeValue(long functionList, int attribute, boolean newValue) throws PKCS11Exception;

	/**
	 * Set a integer value of an attribute of the object.
	 * @param attribute The identifier of the attribute.
	 * @param newValue The new integer value of the attribute.
	 * @throws PKCS11Exception In case of error.
	 */
	private native void setIntAttributeValue(long functionList, int attribute, int newValue) throws PKCS11Exception;
	
	/**
	 * Every wrapper below calls this on each operation rather than caching the value, so each
	 * native call gets whatever the owning session returns at that moment. A null session makes
	 * every operation fail here.
	 */
	long getFunctionList() {
		return session.getFunctionList();
	}
	
	@Override
	public PKCS11Object copy(int[] attributes, Object[] values) throws PKCS11Exception {
		// The public methods share names with the private natives and differ only by the leading
		// long argument. Dropping that argument here would resolve the call to this same method,
		// which would recurse without end.
		return copy(getFunctionList(), attributes, values);
	}

	@Override
	public void destroy() throws PKCS11Exception {
		destroy(getFunctionList());
	}

	@Override
	public int size() throws PKCS11Exception {
		return size(getFunctionList());
	}

	@Override
	public Object getAttributeValue(int attribute) throws PKCS11Exception {
		return getAttributeValue(getFunctionList(), attribute);
	}

	@Override
	public void setAttributeValues(int[] attributes, Object[] values) throws PKCS11Exception {
		// The two arrays are paired by position: attributes[i] is set to values[i].
		setAttributeValues(getFunctionList(), attributes, values);
	}

	@Override
	public void setAttributeValue(int attribute, Object newValue) throws PKCS11Exception {
		setAttributeValue(getFunctionList(), attribute, newValue);
	}

	@Override
	public boolean getBoolAttributeValue(int attribute) throws PKCS11Exception {
		// The attribute identifier is passed through unchanged. The Java type that comes back is
		// fixed by which getter is called, not by the attribute.
		return getBoolAttributeValue(getFunctionList(), attribute);
	}

	@Override
	public int getIntAttributeValue(int attribute) throws PKCS11Exception {
		return getIntAttributeValue(getFunctionList(), attribute);
	}

	@Override
	public String getStringAttributeValue(int attribute) throws PKCS11Exception {
		return getStringAttributeValue(getFunctionList(), attribute);
	}

	@Override
	public byte[] getByteArrayAttributeValue(int attribute) throws PKCS11Exception {
		return getByteArrayAttributeValue(getFunctionList(), attribute);
	}

	@Override
	public Date getDateAttributeValue(int attribute) throws PKCS11Exception {
		return getDateAttributeValue(getFunctionList(), attribute);
	}

	@Override
	public BigInteger getBigIntegerAttributeValue(int attribute) throws PKCS11Exception {
		return getBigIntegerAttributeValue(getFunctionList(), attribute);
	}

	@Override
	public void setBoolAttributeValue(int attribute, boolean newValue) {
		// Unlike the other wrappers, this override and setIntAttributeValue declare no
		// PKCS11Exception, though the native they call does.
		setBoolAttributeValue(getFunctionList(), attribute, newValue);
	}

	@Override
	public void setIntAttributeValue(int attribute, int newValue) {
		setIntAttributeValue(getFunctionList(), attribute, newValue);
	}

}
