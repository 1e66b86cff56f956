package it.sellatec.ellips.capi.ldap;

import it.sellatec.ellips.capi.core.Trace;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPEntry;

public class LdapEntry {
	static final String ca_objcl  = "ca";
	static final String ca_objcl2 = "certificationAuthority";
	static final String user_objcl = "person";

		
	public static final int CA_TYPE   = 1;
	public static final int USER_TYPE = 0;
	
	private LDAPEntry entry = null;
	static boolean debug = false;
     
	/**
	* Constructor. Do not invoke explicitly. It is automatically invoked by the LdapClient search methods.
	* @see LdapClient
	*/

	protected LdapEntry (LDAPEntry e) { 
            entry = e;
	}
    
    /**
    * Returns the Distinguish Name of the LdapEntry.
    * @return Distinguish Name.
    */

	public String getDistinguishedName () {
		if (debug)
			print ("getDistinguishedName");	
		return entry.getDN ();
	}

    /**
     * Returns the type of the LdapEntry.
     * @return LdapEntry.USER_TYPE if a User entry, LdapENtry.CA_TYPE if a Certificate Authority entry, -1 otherwise.
     */

	public int getType () throws LdapException {
		int count = 0;
		String oc = getAttribute (count, "objectclass");
		
		while (oc!=null) {
			if (oc.equalsIgnoreCase (user_objcl))
				return USER_TYPE;
			if (oc.equalsIgnoreCase (ca_objcl) || oc.equalsIgnoreCase (ca_objcl2))
				return CA_TYPE;
			count++;
			oc = getAttribute (count, "objectclass");
		}
		return -1;
	}
	
    /**
     * Returns the specified User Certificate stored in the LdapEntry.
     * @param index the index of the certificate stored into the LdapEntry.
     * @return a byte[] containing the DER encoding of the certificate.
     */

	public byte[] getX509Certificate (int index) throws LdapException {
		if (debug)
			print ("getX509Certificate: index= "+index);	
		return getBinAttribute (index,"userCertificate");
	}
	
     /**
     * Returns the specified CA Certificate stored in the LdapEntry.
     * @param index the index of the certificate stored into the LdapEntry.
     * @return a byte[] containing the DER encoding of the certificate.
     */

	public byte[] getX509CACertificate (int index) throws LdapException {
		if (debug)
			print ("getX509CACertificate: index= "+index);	
		return getBinAttribute (index,"caCertificate");
	}
	
     /**
     * Returns the specified Certificate Revocation List stored in the LdapEntry.
     * @param index the index of the CRL stored into the LdapEntry.
     * @return a byte[] containing the DER encoding of the CRL.
     */

	public byte[] getX509CRL (int index) throws LdapException {
		if (debug)
			print ("getX509CRL: index= "+index);	
		return getBinAttribute (index,"certificateRevocationList");
	}
	
     /**
     * Returns the Email Address stored in the LdapEntry.
     * @return a String containing the Email Address.
     */

	public String getEmailAddress () throws LdapException {
		if (debug)
			print ("getEmailAddress");	
		try {	
			String mail = getAttribute ("mail");
			if (mail != null)
				return mail;
		} catch (LdapException e) {
			if (debug)
				Trace.getLogger("LDAP").debug(e.getMessage(), e);	
		}
		try {	
			return getAttribute ("rfc822mailbox");
		} catch (LdapException e) {
			if (debug)
				Trace.getLogger("LDAP").debug(e.getMessage(), e);	
			throw new LdapException ("Cannot find Email attribute", 90006);
		}
	}

    /**
    * Returns the specified attribute of type byte[] stored in the LdapEntry.
    * @param attribute - specifies the name of the attribute. 
    * @return a byte[] containing the value of the requested attribute.
    */

	public byte[] getBinAttribute (String attribute) throws LdapException {
		return getBinAttribute (0,attribute);
	}
		
   /**
    * Returns the specified attribute of type String stored in the LdapEntry.
    * @param attribute - specifies the name of the attribute. 
    * @return a String containing the value of the requested attribute.
    */

	public String getAttribute (String attribute) throws LdapException {
		return getAttribute (0,attribute);
	}
	
	
   /**
    * Set the new Certificates values on the LdapEntry.
    * @param cchain - a list containing the DER-encoded cetrificates.
    */

	public void resetX509Certificates (Object[] cchain) throws LdapException {
		if (debug)
			print ("resetCertificatesAttribute ...");	
		String dn = entry.getDN ();
		LDAPAttribute a = new LDAPAttribute ("userCertificate");
		for (int i=0; i<cchain.length; i++) 
			a.addValue ((byte[]) cchain[i]);
		LDAPAttributeSet s = (LDAPAttributeSet) entry.getAttributeSet ().clone ();
		s.remove ("userCertificate");
		s.remove ("userCertificate;binary");
		s.add (a);
		entry = new LDAPEntry (dn, s);
	}
	
     /**
     * Returns the specified attribute of type byte[] stored in the LdapEntry given its position.
     * @param index the position index of the attribute to be returned in case of multiple values.
     * @param attribute - specifies the name of the attribute. 
     * @return a byte[] containing the value of the requested attribute.
     */

	public byte[] getBinAttribute (int index, String attribute) throws LdapException {
		if (debug)
			print ("getBinAttribute: index= "+index+" attr="+attribute);	
		
		try {			
			LDAPAttribute a = entry.getAttribute (attribute);
                        
			if (a==null) {
			    if (!attribute.endsWith (";binary")) {
			        String newAtt = attribute+";binary";
			        if (debug)
			            print ("getBinAttribute: trying attr="+newAtt);	
			        a = entry.getAttribute (newAtt);
			    }
			    if (a==null)
			        throw new LdapException ("NoSuchAttribute", 90006);	
			}
	
			Enumeration vals = a.getByteValues ();
			int i = 0;
			while (vals.hasMoreElements ()) {
                            if (i==index)
                    	        return (byte[]) vals.nextElement ();
                            vals.nextElement ();	
                            i++;
			}
			return null;
		} catch (LdapException e) {
			if (debug)
                Trace.getLogger("LDAP").debug(e.getMessage(), e);	
			throw e;			
		} catch (Exception e1) {
			if (debug)
                            Trace.getLogger("LDAP").debug(e1.getMessage(), e1);
                            throw new LdapException (e1.getMessage (), 90006);	
		}
	}

       /**
   	* Returns the specified attribute of type String stored in the LdapEntry given its position.
   	* @param index the position index of the attribute to be returned in case of multiple values.
   	* @param attribute - specifies the name of the attribute. 
        * @return a String containing the value of the requested attribute.
   	*/
	
	public String getAttribute (int index, String attribute) throws LdapException {
		try {
			LDAPAttribute a = entry.getAttribute (attribute);
			if (a==null)
			    return null;

			Enumeration vals =  a.getStringValues (); 
			int i = 0;
			while (vals.hasMoreElements ()) {
                            if (i==index)
                                return (String) vals.nextElement ();
                            vals.nextElement ();	
                            i++;   
			}
			return null;
                        
                        
                } catch (Exception e1) {
                    if (debug)
                        Trace.getLogger("LDAP").debug(e1.getMessage(), e1);
                    throw new LdapException (e1.getMessage (), 90006);	
                }
	}
	
	private static void  print (String msg) {
            Trace.getLogger("LDAP").debug("[LdapEntry] "+msg);
	}
	
	@Override
	public String toString() {
		return "[LdapEntry]:"+entry;
	}
}
