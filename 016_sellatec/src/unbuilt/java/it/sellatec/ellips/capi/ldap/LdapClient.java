package it.sellatec.ellips.capi.ldap;

import it.sellatec.ellips.capi.Trace;

import java.util.Date;
import java.util.Vector;

import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPInterruptedException;
import netscape.ldap.LDAPReferralException;
import netscape.ldap.LDAPSearchConstraints;
import netscape.ldap.LDAPSearchResults;
import netscape.ldap.LDAPSocketFactory;
import netscape.ldap.LDAPUrl;

/**
 * The <code>LdapClient</code> class implements basic LDAPv3 operations. 
 * Included operation are: Connect, Search, Read.  
 * <br>
 * Ex.:
 * <br>
 * 	   <br>
 *     public class Example {
 *         <br>
 * 	     public static void main (String[] args) {
 *           <br>
 *         try {
 *         	   <br>
 *             LdapClient.setDebug(true);
 *           	   <br>
 *             LdapClient  client = new LdapClient (servName, port, baseDN); 
 *          	   <br>
 *		       String[] uids = client.advSearch (filter, maxEntries);
 *          	   <br>
 * 	           System.out.println("found registry");
 * 	           <br>
 *             LdapEntry[] entries = client.advSearchEntries(filter, maxEntries);
 *          	   <br>
 *             LdapEntry nEntry = client.getEntry(dn)
 *            	   <br>
 *             nEntry.getAttribute("userPassword"); 
 *              <br>
 *              <br>
 *         } catch (CapiException e) {
 *         	   <br>
 *              <br>
 *         } finally {
 *         	 	<br>
 *         	 	client.close();
 *         	 	<br>
 *           	   }
 *          	   <br>
 *     	}
 * 	   }   
 *
 * @see LdapEntry
 * @see LdapFilter
 */

public class LdapClient {
	private LDAPConnection ld = null;
	private String baseDN = null;
	private String host = null;
	private int port = 389;
	private Integer timeout = null;
	
	static boolean  debug = false;
	
    /**
    * Initiates connection to LDAPV3 Server 
    * @param hostName - specifies  host name on which the LDAP is initilise  (server host's name). 
	* @param port - specifies    port number for the LDAP to use.
    * @param baseDN - specifies a base distinguished name for search operations.
    * @exception LdapException If an error occurs. 
    */
	
	public LdapClient (String hostName, int port,  String baseDN) throws LdapException {
            this (hostName, port, baseDN, 0);
	}
	

    /**
    * Initiates connection to LDAPV3 Server with a timeout value
    * @param hostName - specifies  host name on which the LDAP is initilise  (server host's name). 
	* @param port - specifies    port number for the LDAP to use.
    * @param baseDN - specifies a base distinguished name for search operations.
    * @param timeout - specifies  the operation timeout in milliseconds.
    * @exception LdapException If an error occurs. 
    */
	
	public LdapClient (String hostName, int port,  String baseDN, int timeout) throws LdapException {
            this (hostName, port, baseDN, timeout, null);
	}
	
    /**
    * Initiates connection to LDAPV3 Server with a timeout value using an LdapSocketFactory
    * @param hostName - specifies  host name on which the LDAP is initilise  (server host's name). 
	* @param port - specifies    port number for the LDAP to use.
    * @param baseDN - specifies a base distinguished name for search operations.
    * @param timeout - specifies  the operation timeout in milliseconds.
    * @param factory - An SocketFactory that creates an LdapConnection through a generic or Proxy socket
    * @exception LdapException If an error occurs. 
    */
	
	public LdapClient (String hostName, int port,  String baseDN, int timeout, LDAPSocketFactory factory) throws LdapException {
            this.baseDN = baseDN;
            host = hostName;
            this.port = port;
            this.timeout =  new Integer (timeout);
	
            try {
                if (factory!=null) {
                    if (debug)
                        print ("LDAPConnection through proxy.");
                    ld = new LDAPConnection (factory);
                } else
                    ld = new LDAPConnection ();
		ld.setOption (LDAPConnection.TIMELIMIT, this.timeout);
                ld.setConnSetupDelay (0);
		if (debug)
                    print ("Changed timeout limit to "+timeout+" ms.");
		if (debug)
                    print ("Started LDAP operation at "+new Date ());
                ld.connect (hostName, port);
                if (debug)
                    print ("Ended LDAP operation at "+new Date ());
           } catch (LDAPInterruptedException e) {
          	if (debug)
			Trace.print (e);
		throw new LdapException (e.getMessage (), 90020);	
          } catch (LDAPException e) {
		if (debug)
			Trace.print (e);
		switch (e.getLDAPResultCode ()) {
			case LDAPException.CONNECT_ERROR:
				throw new LdapException ("Cannot contact server", 90002);
			case LDAPException.NO_SUCH_OBJECT: 
				throw new LdapException ("The specified user does not exist.", 90000);
			case LDAPException.INVALID_CREDENTIALS:
				throw new LdapException ("Invalid password.", 90001);
			case LDAPException.UNAVAILABLE:
				throw new LdapException ("Cannot contact server", 90002);
			default:
				throw new LdapException (e.getMessage ()+" (LDAPException "+e.getLDAPResultCode ()+")", 90003);
		}
           } catch (Exception e) {
		if (debug)
			Trace.print (e);
		throw new LdapException (e.getMessage (), 90003);
           } catch (Error e) {
		if (debug)
			Trace.print (e);
		throw new LdapException (e.getMessage (), 90003);
           }
	}
	
   /**
    * Seaches in the specified entries(s) in the DIT for all entries whose commonName contains a specified string. 
    * @param name only entries whose commonName contains "name" are returned.
    * @return The String[] containing Distinguished Names (DNs) of the entries found.
    * @exception LdapException If an error occurs. 
    */  

	public String[] search (String name) throws LdapException {
		if (name!=null && name.length ()>=1)
                    return advSearch ("(cn=*"+escapeFilterValue (name)+"*)");
		else
                    return advSearch ("(cn=*)");
	}
   

    /**
     * Seaches in the specified entry(ies) in the DIT for all entries that match a specified criteria limited of maxEntries. 
     * @param name  only entries whose commonName contains "name" are returned.
     * @param maxEntries limited the number of results.
     * @return The String[] containing Distinguished Names (DNs) of the entries found.
     * @exception LdapException If an error occurs. 
     */ 
	
	public String[] search (String name, int maxEntries) throws LdapException {
            if (name!=null && name.length ()>=1  && !name.equals ("*"))
                return advSearch ("(cn=*"+escapeFilterValue (name)+"*)", maxEntries);
		else
                return advSearch ("(cn=*)", maxEntries);
		}
	
    
    /**
     * Seaches in the specified entries(s) in the DIT for all entries that match a specified criteria limited of maxEntries and object class . 
     * @param name only entries whose commonName contains "name" are returned.
     * @param maxEntries limited the number of results.
     * @param objClass LdapEntry.CA_TYPE or LdapEntry.USER_TYPE.
     * @return The String[] containing Distinguished Names (DNs) of the entries found.
     * @exception LdapException If an error occurs. 
     */ 
	
	public String[] search (String name, int maxEntries, int objClass) throws LdapException {
		if (objClass==LdapEntry.CA_TYPE)
                    return advSearch ("(& (cn=*"+escapeFilterValue (name)+"*) "
                        +"(| (objectclass="+LdapEntry.ca_objcl+") "
                        +"(objectclass="+LdapEntry.ca_objcl2+") ) )",maxEntries);
		else
                    if (objClass==LdapEntry.USER_TYPE)
                    	return advSearch ("(& (cn=*"+escapeFilterValue (name)+"*) "
			                        +"(objectclass="+LdapEntry.user_objcl+") )",maxEntries);
                    else
                    	throw new LdapException ("Unsupported search type", 90004);
	}
	
    
    /**
     * Process a boolean LDAP query. 
     * @param filter an LDAP Filter query.
     * @return The String[] containing Distinguished Names (DNs) of the entries found.
     * @exception LdapException If an error occurs. 
     */ 
	
	public String[] advSearch (String filter) throws LdapException {
		return advSearch (filter, -1);
	}
    

    /**
     * Process a boolean LDAP query. 
     * @param filter  an LDAP Filter query. 
     * @param maxEntries limited the number of results.
     * @return The String[] containing Distinguished Names (DNs) of the entries found.
     * @exception LdapException If an error occurs. 
     */ 

	public String[] advSearch (String filter, int maxEntries) throws LdapException {
            Vector v = new Vector ();
	
            try {
                LDAPSearchResults res = null;
                if (maxEntries<=0)
                    res = ld.search (baseDN,
                        LDAPConnection.SCOPE_SUB,
                        filter,
                        null,                   
                        false);
                else {
                    LDAPSearchConstraints  lstc = ld.getSearchConstraints ();
                    lstc.setMaxResults (maxEntries);
                    if (debug)
                        print ("searching filter="+filter+" maxEntries="+maxEntries);
                    res = ld.search (baseDN,
                        LDAPConnection.SCOPE_SUB,
                        filter,
                        null,                                  
                        false,
                        lstc);
                }
			
            int count = 0;
            while (res.hasMoreElements()) {
                LDAPEntry findEntry = null;	
                try {
                    if (debug)
                        print (count+" getting next entry");	
                    findEntry = res.next();	
                    String entryDN = findEntry.getDN ();	
                    if (debug)
                        print (" get entry "+entryDN);	
                    if (maxEntries>0) {
                        if (count++<maxEntries)
                            v.addElement (entryDN);				
                    } else
                        v.addElement (entryDN);
                    } catch (LDAPReferralException e) {
                        if (debug)
                            print ("Search reference: "+e.getMessage());	
                    } catch (LDAPException e) {
                        if (debug)
                            print ("Error: "+e.getMessage());	
                    }
                }
            } catch (LDAPInterruptedException e) {
            	if (debug)
			Trace.print (e);
		throw new LdapException (e.getMessage (), 90020);	
            } catch (LDAPException e) {
            	if (debug)
			Trace.print (e);
		throw new LdapException (e.getMessage (), 90005);	
            } catch (Exception e) {
		if (debug)
			Trace.print (e);
		throw new LdapException (e.getMessage (), 90003);	
            }
		
			int size = v.size ();
			if (debug)
				print (size+" found entries");	
			String[] dns = new String[size];
			for (int i=0; i<size; i++)
				dns[i] = (String) v.elementAt (i);
			return dns;
	}
	
    /**
     * Process a boolean LDAP query. 
     * @param filter an LDAP Filter query.
     * @param maxEntries limited the number of results.
     * @return The LdapEntry[] entries found satifying query condition.
     * @exception LdapException If an error occurs. 
     */ 
	
	public LdapEntry[] advSearchEntries (String filter, int maxEntries) throws LdapException {
		Vector v = new Vector ();
                
		try {
                    LDAPSearchResults res = null;
                    if (maxEntries<=0)
                        res = ld.search (baseDN,
				LDAPConnection.SCOPE_SUB,
				filter,
				null,								   			   
                                false);
                    else {
                        LDAPSearchConstraints  lstc = ld.getSearchConstraints ();
			lstc.setMaxResults (maxEntries);
			if (debug)
                            print ("searching filter="+filter+" maxEntries="+maxEntries);
                            res = ld.search (baseDN,
				LDAPConnection.SCOPE_SUB,
				filter,
				null,								   			   
				false,
				lstc);
                    }
                    int count = 0;
                    while (res.hasMoreElements()) {
			LDAPEntry findEntry = null;	
			try {
                            if (debug)
                                print (count+" getting next entry");	
                            findEntry = res.next();				
                            if (maxEntries>0) {
				if (count++<maxEntries)
                                    v.addElement (findEntry);				
                            } else
				v.addElement (findEntry);
				} catch (LDAPReferralException e) {
                                    if (debug)
					print ("Search reference: "+e.getMessage());	
				} catch (LDAPException e) {
                                    if (debug)
                                        print ("Error: "+e.getMessage());	
				}
                    }
		} catch (LDAPInterruptedException e) {
                    if (debug) 
			Trace.print (e);
                    throw new LdapException (e.getMessage (), 90020);	
		} catch (LDAPException e) {
                    if (debug) 
                        Trace.print (e);
                    throw new LdapException (e.getMessage (), 90005);	
		} catch (Exception e) {
                    if (debug) 
                        Trace.print (e);
                    throw new LdapException (e.getMessage (), 90003);	
		}
		
		int size = v.size ();
		if (debug)
			print (size+" found entries");	
		LdapEntry[] entrys = new LdapEntry[size];
		for (int i=0; i<size; i++)
			entrys[i] = new LdapEntry ((LDAPEntry) v.elementAt (i));
		return entrys;
	}
	
    
    /**
     * Gets a specific LDAPEntry given its DN.
     * @param dn the DN of the wanted entry. 
     * @return The LdapEntry entry (if present on the server).
     * @exception LdapException If an error occurs. 
     */ 
		
	public LdapEntry getEntry (String dn) throws LdapException {
            if (debug) 
                print ("getting entry:"+dn);
            LDAPEntry entry = null;
            try {          	
		entry = ld.read(dn);
            } catch (LDAPInterruptedException e) {
               if (debug) 
                    Trace.print (e);
                throw new LdapException (e.getMessage (), 90020);	
            } catch (LDAPException e) {
               if (debug) 
                    Trace.print (e);
                throw new LdapException (e.getMessage (), 90005);	
            } catch (Exception e) {
                if (debug) 
                    Trace.print (e);
                throw new LdapException (e.getMessage (), 90003);	
            }
	
            return new LdapEntry (entry);
	}
	
    /**
     * Closes connection with the remote Host LDAPV3 Server.
     */ 
	
	public void close () {	
            if (ld!=null && ld.isConnected()) 
		try {
                    ld.disconnect();
		} catch (LDAPException e) {
                    if (debug)
                        Trace.print (e);
		} catch (Exception e) {
                    if (debug)
                        Trace.print (e);
		}
				
	}
	
    /**
     * Enables additional debug traces
     * @param b true/false
     */ 
	
	public static void  setDebug (boolean b) {
            debug  = b;
            LdapEntry.debug = b;
            LdapFilter.debug = b;
	}
	
	
	/**
	 * Parse an LDAP CRL URL and return an array of tokens containing
	 * the host address, host port, DN, and user defined attributes.
	 * @param url the LDAP URL string to be parsed.
	 * @return a String array containing host address, host port, DN, default or user defined attributes.
	 * If the latter is not present, "certificateRevocationList;binary" is used.
	 * @exception LdapException if an error is occurred during the parsing.
	 */

	public static String[] parseUrl (String url) throws LdapException {
		if (debug)
		    print ("Parsing url= "+url);

		if (debug)
			print ("Checking forward slash into RDN ... ");	
		int slInd1 =  url.indexOf ("//",0);
		if (slInd1 == -1)
			throw new LdapException ("Malformed URL", 90010);	
		if (debug)
		    print ("found // at index "+slInd1);	
		int slInd2 =  url.indexOf ("/", slInd1+2);
		if (debug)
		    print ("found end_url at index "+slInd2);	
		int l =  url.indexOf ("?", slInd2+1);
		if (debug)
		    print ("found query symbol (?) at index "+l);	
		if ( slInd2!= -1 && url.length ()>slInd2) {
			int p = url.indexOf ("/", slInd2+1);
			if (p!=-1) {
				if (l!= -1 && p>l) {	
					if (debug)
					    print ("found slash in Query  ... admitted ");	
				} else {
					if (debug)
			             	   print ("found not admitted slash in URI ...");		
					String uri = url.substring (0,slInd2+1)+ url.substring (slInd2+1).replace ("/","%2f");
					url = uri;
					if (debug)
					    print ("escaped uri "+url);	
				}
			}			

        	}

        	String cd[] = new String[4];
        	LDAPUrl u = null;
		try {
			u =  new LDAPUrl (url);
		} catch (Exception e1) {
			throw new LdapException ("Malformed URL", 90010);	
		}
            
		cd[0] = u.getHost ();
		if (cd[0]==null) {
			if (debug)
			    print ("Host address not present");
			throw new LdapException ("Malformed URL: no server", 90010);
		}

		cd[1] = u.getPort ()+"";
			
		cd[2] = u.getDN ();
		if (cd[2]==null) {
			if (debug)
				print ("CRL DN not present");	
			cd[2]="";
        	}
			
		if (debug)
		    print ("url.getDN="+cd[2]);

                String atts[] = u.getAttributeArray ();
                if (atts==null || atts.length<1) {
                	if (debug)
				print ("CRL attribute not present, using default");	
                    cd[3] = "certificateRevocationList;binary";	
                } else
                    cd[3] = atts[0];		
		if (debug)
		    print ("URL= "+cd[0]+" "+cd[1]+" "+cd[2]+" "+cd[3]);
		return cd;
        }

	private static String escapeFilterValue (String value) {
		if (value==null)
			return value;
		StringBuffer sb = new StringBuffer ();
		for (int i=0; i<value.length (); i++) {
			char c = value.charAt (i);
			switch (c) {
				case '\\': sb.append ("\\5c"); break;
				case '*':  sb.append ("\\2a"); break;
				case '(':  sb.append ("\\28"); break;
				case ')':  sb.append ("\\29"); break;
				case '\0': sb.append ("\\00"); break;
				default:   sb.append (c);
			}
		}
		return sb.toString ();
	}

	private static void print (String msg) {
		Trace.print ("[LdapClient] "+msg);
	}
}
