/*
 * Pairs an LdapEntry with a name string and forwards distinguished-name, certificate and email
 * lookups to the wrapped entry. The no-argument constructor leaves the entry null, so setLdapEntry
 * must be called before any forwarding getter; otherwise those getters throw NullPointerException.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.ldap.LdapEntry;
import it.sellatec.ellips.capi.ldap.LdapException;

public class FPLdapEntry {
	
	private LdapEntry ldapEntry;
	private String ldapName;
	
	public FPLdapEntry(){}
	
	public FPLdapEntry(LdapEntry ldapEntry, String ldapName){
		this.ldapEntry = ldapEntry;
		this.ldapName = ldapName;
	}
	
	public String getDistinguishedName(){
		return ldapEntry.getDistinguishedName();
	}
	
	/**
	 * The index is passed through unchanged, so which certificate it selects and how an
	 * out-of-range value is handled are up to LdapEntry.
	 */
	public byte[] getX509Certificate(int index) throws LdapException{
		return ldapEntry.getX509Certificate(index);
	}
	
	public String getEmailAddress() throws LdapException{
		return ldapEntry.getEmailAddress();
	}

	public LdapEntry getLdapEntry() {
		return ldapEntry;
	}

	public void setLdapEntry(LdapEntry ldapEntry) {
		this.ldapEntry = ldapEntry;
	}

	public String getLdapName() {
		return ldapName;
	}

	public void setLdapName(String ldapName) {
		this.ldapName = ldapName;
	}
	

}
