package it.sellatec.ellips.capi.ldap;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
 * Rappresenta un oggetto Certificate restituito dal server.
 * 
 * 
 */
public class LdapEntry {

	static final String ca_objcl = "ca";
	static final String ca_objcl2 = "certificationAuthority";
	static final String user_objcl = "person";

	// package access
	protected LdapEntry(Attributes attrs, String DN) {
		this.attrs = attrs;
		this.DN = DN;
	}

	public String getDistinguishedName() {
		return DN;
	}

	public static final int CA_TYPE = 1;
	public static final int USER_TYPE = 0;

	/**
	 * Returns the Entry Type.
	 * 
	 * @return int
	 * @throws LdapException
	 */
	public int getType() throws LdapException {
		String obj;

		int i = 0;
		// stop at the last objectclass value instead of reading past it
		Attribute objectClasses = attrs.get("objectclass");
		int count = objectClasses != null ? objectClasses.size() : 0;
		obj = i < count ? getAttribute(i, "objectclass") : null;
		while (obj != null) {

			if (obj.equalsIgnoreCase(user_objcl))
				return USER_TYPE;

			if (obj.equalsIgnoreCase(ca_objcl) || obj.equalsIgnoreCase(ca_objcl2))
				return CA_TYPE;

			i++;
			obj = i < count ? getAttribute(i, "objectclass") : null;
		}

		return -1;
	}

	/**
	 * Gets the value from the X509Certificate from the Entry.
	 * 
	 * @return byte[]
	 * @throws LdapException
	 * @param index
	 *            int
	 */
	public byte[] getX509Certificate(int index) throws LdapException {
		return getBinAttribute(index, "userCertificate");
	}

	public byte[] getX509CACertificate(int index) throws LdapException {
		return getBinAttribute(index, "caCertificate");
	}

	public byte[] getX509CRL(int index) throws LdapException {
		return getBinAttribute(index, "certificateRevocationList");
	}

	public String getEmailAddress() throws LdapException {
		try {
			String mail = getAttribute("mail");
			return mail != null ? mail : getAttribute("rfc822mailbox");
		} catch (LdapException ex) {
			try {
				return getAttribute("rfc822mailbox");
			} catch (LdapException ex1) {
				throw new LdapException("Cannot find Email attribute", 90006);
			}
		}
	}

	public byte[] getBinAttribute(String attr) throws LdapException {
		return getBinAttribute(0, attr);
	}

	/**
	 * Returns the first value of the given attribute.
	 * 
	 * @return java.lang.String
	 * @param attr
	 *            java.lang.String
	 * @exception LdapException
	 */
	public String getAttribute(String attr) throws LdapException {
		return getAttribute(0, attr);
	}

	/**
	 * Replaces the entry attributes with the given user certificates.
	 * 
	 * @param attrValues
	 *            java.lang.Object[]
	 * @exception LdapException
	 */
	public void resetX509Certificates(Object[] attrValues) throws LdapException {
		Attributes attributes = (Attributes) attrs.clone();
		attributes.remove("userCertificate");
		attributes.remove("userCertificate;binary");
		BasicAttribute certificates = new BasicAttribute("userCertificate", true);
		for (int i = 0; i < attrValues.length; i++) {
			certificates.add((byte[]) attrValues[i]);
		}
		attributes.put(certificates);
		this.attrs = attributes;
	}

	/**
	 * Returns the binary value at the given index, also trying the ";binary"
	 * variant of the attribute name.
	 * 
	 * @return byte[]
	 * @param index
	 *            int
	 * @param attr
	 *            java.lang.String
	 * @exception LdapException
	 */
	public byte[] getBinAttribute(int index, String attr) throws LdapException {
		try {
			Attribute anAttr = attrs.get(attr);
			if (anAttr == null) {
				if (!attr.endsWith(";binary")) {
					attr = attr + ";binary";
					anAttr = attrs.get(attr);
				}
				if (anAttr == null) {
					throw new LdapException("NoSuchAttribute", 90006);
				}
			}

			Object strReturn = null;
			if (anAttr.get(index) != null) {
				strReturn = anAttr.get(index);
			} else {
				return null;
			}

			return (byte[]) strReturn;
		} catch (Exception ex) {
			throw new LdapException(ex.getMessage(), 90006, ex);
		}
	}

	/**
	 * Returns the string value at the given index of the attribute.
	 * 
	 * @return java.lang.String
	 * @param attr
	 *            java.lang.String
	 * @exception LdapException
	 */
	public String getAttribute(int index, String attr) throws LdapException {
		try {

			Object strReturn = null;
			if (attrs.get(attr) == null) {
				return null;
			}
			if (attrs.get(attr).get(index) == null) {
				return null;
			}

			strReturn = attrs.get(attr).get(index);

			return (String) strReturn;
		} catch (Exception ex) {
			throw new LdapException(ex.getMessage(), 90006, ex);
		}
	}

	private Attributes attrs = null;
	private String DN = null;

	/**
	 * @return the String of the attributes.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[LdapEntry]:" + attrs.toString();
	}
}
