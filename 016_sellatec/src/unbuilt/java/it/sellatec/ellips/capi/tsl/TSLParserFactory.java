package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Trust Service List Parser Factory
 * <p>
 * This is a convenience factory class that led to import a whole set of
 * EU member state TSLs or a single TSL into the local Certificate database.
 * It provides the ability to choose the Service Type ID to consider when getting
 * certificates from the TSL, and even the list of states should have the certificate
 * imported into the database, the state(s) which shall cause certificate to be marked
 * as untrusted or to be removed from the database
 *
 */
public class TSLParserFactory {
	
	/**
	 * European CA SHA-256 digest
	 * this is the SHA-256 digest of the signer's Certificate that signed
	 * the European Commission TSL
	 */
	public static String EUSignerSha256="5d39e8f1166950e9973832ad266f06742cc4a9484869df61efcb849db2fc604a";
	
	/**
	 * Specifies TSL Service Type IDs to consider, null to consider ANY service TypeID
	 */
	protected String serviceTypeIDs[]=null;
	
	/**
	 * Define the certificate status string to import into
	 * the local database
	 */
	protected String toImportState[]={"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited"};
	
	/**
	 * Define the certificate status string to repudiate (untrust)
	 * into the local certificate database
	 */
	protected String toUntrustState[]={"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked"};
	
	/**
	 * Define the certificate status string to remove from
	 * the local database
	 */
	protected String toRemoveState[]={"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased"};
	
	/**
	 * Indicates use of proxy for parsing of remote list of list (LoTL)
	 */
	 //Indicates the use of an HTTP proxy , true specifies the use of an HTTP Proxy, false for direct Internet access
	private boolean hasProxy=false;
	//The HTTP Proxy host address
	private String proxyhost;
	//The HTTP Proxy port
	private int proxyport;
	//The HTTP Proxy realm
	private String proxyrealm;
	//The password of the Proxy User
	private String proxypwd;
	//The domain of the Proxy User
	private String proxyuserdomain;
	//The Proxy User name
	private String proxyuser;
	//The semicolon seperated list of the hosts that does not require proxy setting
	private String[] proxynohosts;
	//The java proxy instance
	private Proxy proxy=null;
	
	/**
	 * if in debug mode, it prints strings showing certificates elements
	 */
	public static boolean debug=false;
	
	/**
	 * Define the certificate status strings to consider as untrusted list
	 * Use null to skip untrusting
	 */
	public void setToUntrustStates(String[] toUntrustState) {
		// A null array skips untrusting. Entries are compared case-insensitively with each service
		// status, and a status listed twice is handled twice.
		this.toUntrustState=toUntrustState;
	}

	/**
	 * Define the certificate status strings to consider as trusted list
	 * Use null to skip importing
	 */
	public void setToImportStates(String[] toImportState) {
		// A null array skips importing. The array is kept by reference, so later changes to it
		// affect parsing.
		this.toImportState=toImportState;
	}
	
	/**
	 * Define the certificate status strings to consider as removed list
	 * Use null to skip removing
	 */
	public void setToRemoveStates(String[] toRemoveState) {
		this.toRemoveState=toRemoveState;
	}
	
	/**
	 * Set the Service Type ID to consider when getting certificates from a TSL
	 * use null to consider ANY
	 */
	public void setServiceTypeIDs(String[] ids) {
		serviceTypeIDs=ids;
	}
	
	/**
	 * Specifies the TSL URL of the list of list (LoTL) to parse national lists
	 */
	public void setURL_ListOfList(String url) {
		// TSL.URL_ListOfList is static, so this changes the list of lists for every factory
		// instance.
		TSL.URL_ListOfList=url;
	}
	
	/**
	 * Sets the proxy params
	 */
	public void setProxyParams(boolean hasproxy, String proxyhost, int proxyport, String proxyrealm, String proxyuser, String proxypwd, String proxyuserdomain, String proxynohosts) throws Exception {
		hasProxy = hasproxy;
		this.proxyhost = proxyhost;
		this.proxyport = proxyport;
		this.proxyrealm = proxyrealm;
		this.proxypwd = proxypwd;
		if (proxyuserdomain == null)
			this.proxyuserdomain = " ";
		else
			this.proxyuserdomain = proxyuserdomain;
		if (proxyuser == null)
			this.proxyuser = "";
		else
			this.proxyuser = proxyuser;
		this.proxynohosts = toHostArray(proxynohosts);
		
		if (hasProxy) {
			//Set proxy parameters if proxy is required
			InetSocketAddress sockaddr = new InetSocketAddress(proxyhost, proxyport);
			proxy=new java.net.Proxy(Proxy.Type.HTTP, sockaddr);
		}

        //userName and password is used if the proxy requires Authentication
        if(proxyuser!=null && proxyuser.trim().length()>0){
			Authenticator.setDefault(new SimpleAuthenticator(proxyuser, proxypwd));			
        }
	}

	/**
	 * set the Read Time Out value for http connections
	 */
	public static void setReadTO(int timeout) {
		// Static and forwarded to TSL, so the timeout applies to all instances.
		TSL.setReadTO(timeout);
	}

	/**
	 * Splits on ';' and trims each host; null gives an empty array. StringTokenizer drops empty
	 * tokens, so "a;;b" gives {"a","b"}, but "a; ;b" gives {"a","","b"} after trimming.
	 */
	private String[] toHostArray(String str) {
		if(str==null)
			return new String[0];
		try{
			StringTokenizer st=new StringTokenizer(str,";");
			String rtn[]=new String[st.countTokens()];
			int i=0;
			while(st.hasMoreTokens()) {
				rtn[i]=st.nextToken().trim();
				i++;
			}
			return rtn;
		} catch(Exception e){
			Trace.print(e);
		}
		return new String[0];
	}

	/**
	 * Parses the Trust Service List at TSL.URL_ListOfList, checks its signer
	 * against the given SHA-256 digest and returns the Vector of available
	 * "Trust Service List - Location" contained in this TSL which represents
	 * the "List of List" (LOTL)
	 */
	public Vector<String> parseListOfList(String LOTLsha256) throws CapiException {
		Date issueTime=null;
		int sequenceNumber;
		
		try {			
			print("[manageListOfList] Parsing TSL " + TSL.URL_ListOfList);
			TSL lotl=new TSL(TSL.URL_ListOfList, null, false, null, proxy);

            X509Certificate tslSignercert=lotl.getTslSignerCertificate();
            
			// The signer digest is checked before any content is read, so an unexpected signer
			// stops the whole run with code 3010.
			if (!lotl.verifySignerCertificateDigest("SHA256", LOTLsha256)) {
				print("[manageListOfList] NOT AUTHENTICATED EUROPEAN TSL signer: " + tslSignercert.getSubjectDN().getName());
				throw new CapiException("NOT AUTHENTICATED EUROPEAN TSL signer: " + tslSignercert.getSubjectDN().getName(), 3010);
			}

			issueTime=lotl.getIssueDate();
			print("[manageListOfList] TSL issued at: " + issueTime.toString());
			sequenceNumber=lotl.getSequenceNumber();
			print("[manageListOfList] TSL sequence number: " + sequenceNumber);
			
			Date notbefore=lotl.getSignTime();
			print("TSL SignTime: " + notbefore.toString());
			
			Vector<String> vEUserTSL=lotl.getTSLLocations();
			print("[manageListOfList] Found " + vEUserTSL.size() + " TSL Locations");
			//they are national TSL 
			return vEUserTSL;
    	} catch(CapiException e) {
    		print("[manageListOfList] Exception " + e.getMessage() + " code:" + e.getErrorCode() + " parsing TSL " + TSL.URL_ListOfList);
    		throw e;
    	}
	}

	/**
	 * Parse a Trust Service List storing all "Trusted" (accredited) certificate
	 * using the selected local certificate database. If the CertDB instance is
	 * opened in read-only mode then no storing is done at all.
	 * In all cases, this method use the memory CertDB instance to check if certificate had
	 * already been added.
	 * Note: It parses all European member state TSL as well
	 * 
	 * @param list of european member state list (use parseListOfList() of this class to get it)
	 * @param database file path
	 * @param database psw
	 * @param true if the database must be used in read only mode
	 * @return number of new certificates added
	 */
	public int parseEULists(Vector<String> vTSLURL, String dbFile, String psw, boolean readOnlyDatabase) throws Exception  {
		CertDB dbTSL = new CertDB(dbFile, psw, readOnlyDatabase);
		if (dbTSL == null) {
			throw new CapiException("[parseEULists] Cannot get database of Trusted CA", 80000);
		}
		return parseEULists(vTSLURL, dbTSL, dbFile, psw);
	}

	/**
	 * Parse a Trust Service List storing all "Trusted" (accredited) certificate
	 * using an existing CertDB database instance. If the CertDB instance is
	 * opened in read-only mode then no storing is done at all.
	 * In all cases, this method use the memory CertDB instance to check if certificate had
	 * already been added.
	 * Note: It parses all European member state TSL as well
	 * 
	 * @param list of european member state list (use parseListOfList() of this class to get it)
	 * @param database CertDB instance
	 * @param datbase file path where CertDB database is stored
	 * @param database psw the database password of the CertDB instance
	 * @return number of new certificates added
	 */
	public int parseEULists(Vector<String> vTSLURL, CertDB dbTSL, String dbFile, String psw) {
		int nCertsAdded=0;
		//now EU member state TSL
		for (int i=0;i<vTSLURL.size();i++) {
			try {
				nCertsAdded+=parseEUStateList(vTSLURL.elementAt(i), dbTSL, dbFile, psw);
			} catch(Exception e1) {
				print("[parseEULists] Exception parsing State Member TSL - " + vTSLURL.elementAt(i) + " - " + e1.getMessage());
			}
		}
		
		return nCertsAdded;
	}
	
	/**
	 * Parse a Trust Service List storing all "Trusted" (accredited) certificate
	 * using the selected local certificate database. If the CertDB instance is
	 * opened in read-only mode then no storing is done at all.
	 * In all cases, this method use the memory CertDB instance to check if certificate had
	 * already been added.
	 * 
	 * @param url location of the TSL XML file
	 * @param database file path
	 * @param database psw
	 * @param true if the database must be used in read only mode
	 * @return number of new certificates added
	 */
	public int parseEUStateList(String EUStateListURL, String dbFile, String psw, boolean readOnlyDatabase) throws Exception  {
		CertDB dbTSL = new CertDB(dbFile, psw, readOnlyDatabase);
		if (dbTSL == null) {
			throw new CapiException("[parseEUStateList] Cannot get database of Trusted CA", 80000);
		}
		return parseEUStateList(EUStateListURL, dbTSL, dbFile, psw);
	}

	/**
	 * Parse a Trust Service List storing all "Trusted" (accredited) certificate
	 * using an existing CertDB database instance. If the CertDB instance is
	 * opened in read-only mode then no storing is done at all.
	 * In all cases, this method use the memory CertDB instance to check if certificate had
	 * already been added.
	 * 
	 * @param url location of the TSL XML file
	 * @param database CertDB instance
	 * @param datbase file path where CertDB database is stored
	 * @param database psw the database password of the CertDB instance
	 * @return number of new certificates added
	 */
	public int parseEUStateList(String EUStateListURL, CertDB dbTSL, String dbFile, String psw) throws Exception {
		//Parse a EU State Member TSL; return the number of new imported certificates
		print("Parsing TSL " + EUStateListURL);
		 
		int importedCert=0;
		int statusLength=0;
        TSL euTSL=new TSL(EUStateListURL, null, true, serviceTypeIDs, proxy);
		Date issueTime=euTSL.getIssueDate();
        
        if (issueTime != null)
        	print("TSL issued at: " + issueTime.toString());
        int sequenceNumber=euTSL.getSequenceNumber();
        print("[parse] TSL sequence number: " + sequenceNumber);

        X509Certificate tslSignerCert=euTSL.getTslSignerCertificate();
        print("[parse] TSL signer: " + tslSignerCert.getSubjectDN().getName());

        //Get TSL Provider
        Vector<TrustServiceProvider> tsp=euTSL.getTrustServiceProvider();
        // No providers means nothing to do: returns 0 without touching the database.
        if(tsp==null|| tsp.size()==0) {
        	print("[parse] No TrustServiceProviders");
        	print("[parse] Found " + importedCert + " certificates in TSL " + EUStateListURL);
            return 0;
        }
        
        print("Found " + tsp.size() + " TrustServiceProviders");
        
        for(int j=0; j<tsp.size(); j++) {
			String providername = ((TrustServiceProvider) tsp.elementAt(j)).getName();

			print("[parse] TSL provider: " + providername);
			//get TSL service
			Vector<TSPService> vsvc = ((TrustServiceProvider) tsp.elementAt(j)).getTSPService();
			print("[parse] Found " + vsvc.size() + " TSL service");
			Vector<X509Certificate> vcert;
			//get each TSL service certificate
			for (int i = 0; i < vsvc.size(); i++) {
				String name = ((TSPService)vsvc.elementAt(i)).getName();
				print("[parse] TSL service: " + name);

				// For each service, import, untrust and remove run in that order, each with its
				// own status list. A status present in more than one list gets every matching
				// action.
				statusLength = (toImportState == null) ? 0 : toImportState.length;
				for (int si = 0; si < statusLength; si++) {
					if (((TSPService) vsvc.elementAt(i)).getStatus().compareToIgnoreCase(toImportState[si]) == 0) {
						vcert = ((TSPService) vsvc.elementAt(i)).getCertificates();
						if (vcert != null) {
							print("[parse] TSL service accredited certificate: found " + vcert.size() + " certificates");

							for (int iCert = 0; iCert < vcert.size(); iCert++) {
								try {
									// Only a true result counts. An exception reopens the database
									// and moves on to the next certificate.
									if (importCert(dbTSL, vcert.get(iCert).getEncoded())) {
										importedCert++;	
									}
								} catch (Exception e) {
									e.printStackTrace();
									//restore
									dbTSL = new CertDB(dbFile, psw, false);
									print("[parse] certDB successfully restored");
								}
							}
						}
					}
				}

				statusLength = (toUntrustState == null) ? 0 : toUntrustState.length;
				for (int si = 0; si < statusLength; si++) {
					if (((TSPService) vsvc.elementAt(i)).getStatus().compareToIgnoreCase(toUntrustState[si]) == 0) {
						vcert = ((TSPService) vsvc.elementAt(i)).getCertificates();
						if (vcert != null) {
							print("[parse] TSL service accreditationrevoked certificate: found " + vcert.size() + " certificates");
							CertDBItem cdbi;
							for (int iCert = 0; iCert < vcert.size(); iCert++) {
								try {
									// Only certificates already in the database are affected;
									// unknown ones are ignored.
									cdbi = dbTSL.contains(vcert.get(iCert).getEncoded());
									if (cdbi != null) {
										//already exists
										cdbi.setTrust(0);
										dbTSL.store();
									}
								} catch (Exception e) {
									e.printStackTrace();
									// restore
									dbTSL = new CertDB(dbFile, psw, false);
									print("[parse] certDB successfully restored");
								}
							}
						}
					}
				}

				statusLength = (toRemoveState == null) ? 0 : toRemoveState.length;
				for (int si = 0; si < statusLength; si++) {
					if (((TSPService) vsvc.elementAt(i)).getStatus().compareToIgnoreCase(toRemoveState[si]) == 0) {
						vcert = ((TSPService) vsvc.elementAt(i)).getCertificates();
						if (vcert != null) {
							print("[parse] TSL service accreditationceased certificate: found " + vcert.size() + " certificates");
							CertDBItem cdbi;
							for (int iCert = 0; iCert < vcert.size(); iCert++) {
								try {
									cdbi = dbTSL.contains(vcert.get(iCert).getEncoded());
									if (cdbi != null) {
										//already exists
										dbTSL.delete(cdbi);
										dbTSL.store();
									}
								} catch (Exception e) {
									e.printStackTrace();
									// restore
									dbTSL = new CertDB(dbFile, psw, false);
									print("[parse] certDB successfully restored");
								}
							}
						}
					}
				}
			}
        }        

        print("[parse] Found " + importedCert + " certificates in TSL " + EUStateListURL);
		return importedCert;
	}

	
	/**
	 * Returns true only when the certificate was added and stored, and false when it is refused.
	 * The listed CapiException codes are rethrown so the caller reopens the database.
	 */
	private boolean importCert(CertDB db, byte[] bcert) throws CapiException {

	    try {
	        CertDBItem toImport;
    		try {
    			//check first if certificate can be imported or not
    			toImport = db.canImport(bcert);
    		} catch(CapiException e) {
    			// Any canImport error other than 80012 skips the certificate without adding it.
    			if (e.getErrorCode() != 80012) {
    				print("[importCert] Error " + e.getErrorCode() + " on certificate: " + e.getMessage());
    				return false;
    			}
    			//cert already exists; build a new item for it
    			toImport = new CertDBItem(null, bcert);
    			toImport.setType(4);
    			toImport.setTrust(2);
    		}
            //Save it
            new Certificate(bcert);
			// Both paths end with an empty CDP and trust 2 before add and store.
			toImport.setCDP("");
            toImport.setTrust(2);
            db.add(toImport);
            db.store();
			print("[importCert] successfully done.");
			return true;
	    } catch(CapiException e) {
	    	print("[importCert] Error importing certificate: " + e.getMessage());
		    int errCode = e.getErrorCode();
		    // These codes are rethrown so parseEUStateList reopens the database; other codes are
		    // only logged and the method returns false.
		    if (errCode == 80000 ||
		    	errCode == 80003 ||
		    	errCode == 80004 ||
		    	errCode == 80005 ||
		    	errCode == 80006 ||
		    	errCode == 80007) {
		    	//restore disk database and continue
				print("[importCert] restoring certDB...");
		    	throw e;
		    } else {
				print("[importCert] Capi Exception " + e.getErrorCode() + " importing cert: " + e.getMessage());
		    }
	    }
	    return false;
	}
	
	/**
	 * Prints only while the static debug flag is on; setDebug changes it for every instance.
	 */
	private void print(String msg) {
	   if (debug)
			Trace.print("[TSLParserFactory] " + msg);
	}

	public static void setDebug(boolean debugFlag) {
		debug=debugFlag;
	}
}
