/*
 * Wraps the attributes and DN of one directory entry built by LdapClient and reads values from
 * them as String or byte[]. String getters return null when an attribute or value is missing,
 * while binary getters throw LdapException with LDAP_NO_SUCH_FIELD after also trying the
 * ";binary"-suffixed name. getType classifies the entry by its objectclass values, and
 * resetX509Certificates swaps in a new attribute set with replaced certificates.
 */
package it.sellatec.ellips.capi.ldap;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

public class LdapEntry {

	static final String ca_objcl = "ca"; 
	static final String ca_objcl2 = "certificationAuthority";
	static final String user_objcl = "person";
	
	public static final int CA_TYPE = 1;
	public static final int USER_TYPE = 0; 
	
	
	/**
	 * Protected, so instances are created by LdapClient in this package rather than by outside
	 * callers.
	 */
	protected LdapEntry( Attributes attrs, String DN )
	{
		this.attrs = attrs;
		this.DN = DN;
	}

	public String getDistinguishedName()
	{
		return DN;
	}
	
	/**
	 * Walks objectclass values in order and returns on the first one that equals person
	 * (USER_TYPE) or ca/certificationAuthority (CA_TYPE), ignoring case; -1 when none match or
	 * objectclass is absent. Example: values top, person give USER_TYPE at index 1.
	 */
	public int getType() throws LdapException
	{
		int i = 0; String obj = getAttribute(i, "objectclass");
		
		while(obj != null){
			if(obj.equalsIgnoreCase(user_objcl))
				return USER_TYPE;
			else if (obj.equalsIgnoreCase(ca_objcl) || 
					obj.equalsIgnoreCase(ca_objcl2)) 
				return CA_TYPE; 
			obj = (++i < attrs.get("objectclass").size()) ? getAttribute(i, "objectclass") : null; 
		}

		return -1;
	}

  public byte[] getX509Certificate(int index) throws LdapException
	{
		return getBinAttribute(index, "userCertificate");
	}

	public byte[] getX509CACertificate(int index) throws LdapException
	{
		 return this.getBinAttribute(index, "caCertificate");
	}

	public byte[] getX509CRL(int index) throws LdapException
	{
		return this.getBinAttribute(index, "certificateRevocationList");
	}

	/**
	 * Falls back to rfc822mailbox when mail is missing or cannot be read.
	 */
	public String getEmailAddress() throws LdapException
	{
		try
		{
			String mail = getAttribute("mail");
			// Returns null when neither attribute is present; the catch runs only when reading
			// mail throws, such as for a non-String value.
			return mail != null ? mail : getAttribute("rfc822mailbox");
		}
		catch (LdapException e)
		{
			try
			{
				return getAttribute("rfc822mailbox");
			}
			catch (LdapException ex)
			{
				throw new LdapException("Cannot find Email attribute", LdapException.LDAP_NO_SUCH_FIELD);
			}
		}
	}

	public byte[] getBinAttribute(String attr) throws LdapException {
		return getBinAttribute(0, attr);
	}

	public String getAttribute(String attr) throws LdapException {
		return getAttribute(0, attr);
	}

	/**
	 * Replaces the userCertificate values, keeping the other attributes; each element must be a byte[].
	 */
	public void resetX509Certificates(Object[] attrValues) throws LdapException {
		// Builds the new set on a clone and assigns it only at the end, so a ClassCastException
		// from a non-byte[] element leaves the entry unchanged.
		Attributes attributes = (Attributes) attrs.clone();
		// Both names are removed because certificate values may be stored under either.
		attributes.remove("userCertificate");
		attributes.remove("userCertificate;binary");
		// An ordered attribute keeps the array's order, so getX509Certificate(i) returns
		// attrValues[i].
		BasicAttribute certAttr = new BasicAttribute("userCertificate", true);
		for(int i=0; i<attrValues.length; i++)
			certAttr.add((byte[])(byte[])attrValues[i]);
		attributes.put(certAttr);

		attrs = attributes;
	}

	public byte[] getBinAttribute(int index, String attr) throws LdapException {
		try
		{
			Attribute anAttr = attrs.get(attr);
			if(anAttr == null)
			{
				// Falls back to the ;binary name, e.g. userCertificate becomes
				// userCertificate;binary; a name already ending in ;binary is not suffixed twice.
				if (!attr.endsWith(";binary")) 
				{
					attr = attr + ";binary";
					anAttr = attrs.get(attr);
				}
				if (anAttr == null)
					throw new LdapException("NoSuchAttribute", LdapException.LDAP_NO_SUCH_FIELD);
			}

			if(anAttr.get(index) == null)
				return null;

			// Any failure here, including the NoSuchAttribute thrown above or a value that is not
			// byte[], is rewrapped with LDAP_NO_SUCH_FIELD.
			return (byte[])(byte[])anAttr.get(index);
		} 
		catch(Exception e){throw new LdapException(e.getMessage(), LdapException.LDAP_NO_SUCH_FIELD, e);}
	}

	public String getAttribute(int index, String attr) throws LdapException
	{
		try
		{
			// Unlike getBinAttribute, a missing attribute or null value yields null; a non-String
			// value fails the cast and becomes LDAP_NO_SUCH_FIELD.
			if(attrs.get(attr) == null)
				return null;

			if(attrs.get(attr).get(index) == null)
				return null; 

			return (String)attrs.get(attr).get(index);
		} catch(Exception e){throw new LdapException(e.getMessage(), LdapException.LDAP_NO_SUCH_FIELD, e);}
	}


	private Attributes attrs = null;
	private String DN = null;

	@Override
	public String toString() {
		return "[LdapEntry]:" + this.attrs.toString();
	}
}
