package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.ldap.LdapEntry;

/**
 * Holder pairing a recipient certificate with the LDAP entry found for it; fromLDAP tells whether
 * LDAP user information is available.
 */
public class RecipientEntry {
    /**
     * Certificato utente
     */
    public CertDBItem cdb=null;     
    /**
     * Flag indicante se le informazioni sull'utente sono reperibili su LDAP
     */
    public boolean fromLDAP=false;   
    /**
     * Descrittore dell'entry LDAP recuperata
     */
    public LdapEntry ldapEntry=null;
    
	public RecipientEntry(CertDBItem recipient, boolean LDAPUserInfoAvailable, LdapEntry ldapEntry)
    {
    	cdb=recipient;
    	fromLDAP=LDAPUserInfoAvailable;
    	this.ldapEntry=ldapEntry;    	
    }
}
