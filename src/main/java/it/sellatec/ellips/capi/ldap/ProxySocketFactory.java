package it.sellatec.ellips.capi.ldap;

import it.sellatec.ellips.capi.core.Trace;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSocketFactory;

/**
 * An implementation of an Ldap Socket factory to create an LDAP connection through a Proxy.
 * <br>
 * @see java.net.Proxy
 */

public class ProxySocketFactory implements LDAPSocketFactory {
    private Proxy proxy = null;
    private Socket sk = null;
    
    /**
     * Creates a socket connection
     * @param hostName the server to contact.
     * @param port the port number to use.
     * @return A Socket connected to the Server VIA Proxy.
     * @exception LDAPException If an error occurs.
     */

    public Socket makeSocket (String hostName, int port) throws LDAPException {
        if (proxy==null)
            throw new LDAPException ("Undefined proxy");  
        try {
            sk = new Socket (proxy); 
            InetSocketAddress isa = new InetSocketAddress (hostName, port);
            boolean unresolved = isa.isUnresolved();
            Trace.getLogger("LDAP").debug("[ProxySocketFactory] InetSocketAddress isUnresolved: "+unresolved);
            sk.connect (isa);
        } catch (IOException e){
            Trace.getLogger("LDAP").debug(e.getMessage(), e);
            throw new LDAPException ("IOException" + e.getMessage()); 
        } catch (Exception e){
            Trace.getLogger("LDAP").debug(e.getMessage(), e);
            throw new LDAPException ("Exception" + e.getMessage()); 
        }
        return sk;
    }   
     
    /**
    * Creates an LDAPSocketFactory that can be used in a LDAPConnection constructor.
    * @param proxy A proxy socket object.
    */
    
    public ProxySocketFactory (Proxy proxy) {
        this.proxy = proxy;
    }
}
