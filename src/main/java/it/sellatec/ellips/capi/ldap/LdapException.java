package it.sellatec.ellips.capi.ldap;

import it.sellatec.ellips.capi.core.CapiException;

public class LdapException extends CapiException {
    
    /**
     * Constructs a LdapException object.
     * @param msg a String describing the error.
     * @param code an int containing an internal code 
     */

	public LdapException (String msg, int code) {
            super (msg, code);
	}
}
