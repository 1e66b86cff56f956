/*
 * An LdapClient that also holds a name string. Each of the four constructors passes its connection
 * arguments (host, port, base DN, timeout, and optionally a socket factory and/or bind user and
 * credential) to the matching superclass constructor, then stores the name. The name is a plain
 * mutable property that nothing here uses for the connection.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.ldap.LdapException;

import netscape.ldap.LDAPSocketFactory;

public class FPLdapClient  extends LdapClient
{
	
	private String ldapName;
	
	public FPLdapClient(String host, int port, String baseDN,
			int timeout, LDAPSocketFactory factory,
			String ldapAuthUser, String ldapAuthCredential,String ldapName) throws LdapException {
		// The superclass constructor runs first, so if it throws LdapException no object is
		// created and the name is never stored.
		super(host, port, baseDN, timeout, factory, ldapAuthUser,
				ldapAuthCredential);
		this.ldapName=ldapName;
		
	}

	public FPLdapClient(String host, int port, String baseDN,
			int timeout, String ldapAuthUser, String ldapAuthCredential, String ldapName)
			throws LdapException {
		super(host, port, baseDN, timeout, ldapAuthUser, ldapAuthCredential);
		this.ldapName=ldapName;
	}

	public FPLdapClient(String host, int port, String baseDN,
			int timeout, String ldapName) throws LdapException {
		super(host, port, baseDN, timeout);
		this.ldapName=ldapName;
	}

	public FPLdapClient(String host, int port, String baseDN,
			int timeout, LDAPSocketFactory factory, String ldapName)
			throws LdapException {
		super(host, port, baseDN, timeout, factory);
		this.ldapName=ldapName;
	}

	public String getLdapName() {
		return ldapName;
	}

	public void setLdapName(String ldapName) {
		this.ldapName = ldapName;
	}
	
	
	
	

	

}
