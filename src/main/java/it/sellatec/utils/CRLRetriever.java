/*
 * Obtains a certificate revocation list for the end-entity certificate given at construction,
 * choosing by mode between no check, a locally stored file, or a download from the
 * distribution-point URLs inside that certificate plus an optional fallback URL. getCRL dispatches
 * on the mode, and the online path runs getCRLOnlineAndTry, then getCRLOnline, which filters URLs
 * with getOrderedCDP and fetches them through downloadCRLHttp (via manageGet) or downloadCRLLdap
 * (optionally through a SOCKS proxy). Each candidate then passes verifyCRL and the
 * issuing-distribution-point check before its bytes are saved. The crl field holds the last CRL
 * read or parsed and is shared by all paths, while the order and protocols fields set by
 * setOrderAndProtocols drive URL filtering. Failures surface as CapiException or as
 * CRLRetrieverException carrying a message key.
 */
package it.sellatec.utils;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.ldap.LdapEntry;
import it.sellatec.ellips.capi.ldap.ProxySocketFactory;
import it.sellatec.ellips.fp.FPConfigFile;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.HttpsTrustManagerAdapter;
import it.sellatec.ellips.fp.SaveOutput;
import it.sellatec.ellips.fp.SettingsProxy;
import it.sellatec.ellips.fp.ShowDBCertDialog;
import it.sellatec.ellips.fp.ShowDBCertWK;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Download of CRL by CDP, CRL backup and verification.
 */
public class CRLRetriever {

  /**
   * Constants for the 4 different modes the CRLRetriever can work.
   */
  //No verification
  public static final int CRL_NO_VERIFY_MODE        = 0;
  //Verification with previously stored CRL
  public static final int CRL_OFFLINE_ONLY_MODE     = 1;
  //Verification online only if necessary
  public static final int CRL_ONLINE_IF_NEEDED_MODE = 2;
  //Verification only online
  public static final int CRL_ONLINE_ALWAYS_MODE    = 3;

  /**
   * Constructor.
   * @param cert byte array with DER encoded user certificate (optional)
   * @param parentDialog dialog used by the HTTPS trust manager
   */
  public CRLRetriever (byte [] cert, ShowDBCertDialog parentDialog) throws CapiException
  {
    this.thecert = cert;
    this.url = null;
    this.crl = null;
    this.parentDialog = parentDialog;

    // Defaults: the LDAP timeout 10000 goes to every LdapClient unchanged, and URLs are kept in
    // CDP order with the default protocol list HTTP then LDAP:.
    setLdapParams(10000);

    setOrderAndProtocols(false, null);
  }

  public void setLdapParams(int timeout)  
  {
	 // Read only when downloadCRLLdap builds its client, so a change takes effect on the next LDAP
	 // download.
	 ldaptimeout = timeout;
  }

  public void setOrderAndProtocols(boolean order, String[]  protocols)  
  {
	  // A supplied array is kept by reference and its elements are uppercased in place, so the
	  // caller's array changes too; every element must be non-null or toUpperCase throws.
	  this.order = order;
	  this.protocols = protocols;
	  if (this.protocols == null)
	  {
		  this.protocols = new String[2];
	      //protocol order
          this.protocols[0] = "HTTP";
          this.protocols[1] = "LDAP:";
	  }
	  for(int i=0; i < this.protocols.length; i++)
	  {
		  // Uppercased because getOrderedCDP compares them with startsWith against uppercased
		  // URLs.
		  this.protocols[i] = this.protocols[i].toUpperCase();
		  trace("Protocol at index " + i + ": " + this.protocols[i]);
	  }
  }



  
  /**
   * Get a Certificate Revocation List.
   * In case of download retrieve, the CRL is saved to the file name provided
   * and checked against the CRL DP inisde the end entity certificate.
   * @param mode crl verification mode: CRL_NO_VERIFY_MODE/
   * CRL_OFFLINE_ONLY_MODE/ CRL_ONLINE_IF_NEEDED_MODE/ CRL_ONLINE_ALWAYS_MODE
   * @param CAcert byte array with CA parent certificate (optional)
   * @param crlFileName CRL File name location
   * @param tryCDPurl fallback CDP URL
   * @return the CRL, or null when no verification is requested.
   */
  public CRL getCRL (int mode, byte [] CAcert, String crlFileName, String tryCDPurl) 
throws CapiException, CRLRetrieverException
  {
      switch (mode)
      {
      case CRL_NO_VERIFY_MODE:
      {
        return null;
	  }
      case CRL_OFFLINE_ONLY_MODE:
      {
        // Only a FILE_NOT_FOUND code is mapped to CRL_OFFLINE_ERROR; any other CapiException from
        // reading or parsing propagates unchanged. This mode checks the signature only, never
        // thisUpdate or nextUpdate.
        try {
            crl = readCRL(crlFileName);
        }
        catch (CapiException e)
        {
           trace("Exception reading offline CRL: "+e.getMessage());
	       if (e.getErrorCode() == CapiException.FILE_NOT_FOUND)
	         throw new CRLRetrieverException("CRLRetriever.Error.CRLFileNotFound", CRLRetrieverException.CRL_OFFLINE_ERROR);
           else
              throw e;
        }
        // verifyCRL returns false only for a non-Capi exception, and with a null CAcert it returns
        // true without any check.
        if (verifyCRL(crl, CAcert))
        {
          return crl;
        }
        throw new CRLRetrieverException("CRLRetriever.Error.CRLFileNotFound", CRLRetrieverException.CRL_OFFLINE_ERROR);
      }
      case CRL_ONLINE_IF_NEEDED_MODE:
      {
        // Every failure in this block, including a false from verifyCRL, a ParseException and the
        // not-yet-valid and expired exceptions thrown below, ends in the online download at the
        // bottom of the case; those two exceptions only serve to log the reason.
        try {
          //read offline CRL
          crl = readCRL(crlFileName);
          //verify offline CRL
          if (verifyCRL(crl, CAcert))
          {
            //check CRL offline validity
            trace("[getCRL] Verifying CRL offline validity today...");
              // The dates are fetched as strings in this pattern and parsed back with the same
              // pattern, so the two format strings must stay identical.
              String format = "yyyyMMddHHmmss";

            SimpleDateFormat df = new SimpleDateFormat(format);
            Date thisUpdate = df.parse(crl.getThisUpdate (format));
            Date nextUpdate = df.parse(crl.getNextUpdate (format));
            Date today = new Date();
            // before and after are strict, so a CRL whose thisUpdate or nextUpdate equals the
            // current second still counts as valid.
            if (today.before(thisUpdate))
            {
              trace("[getCRL] CRL offline not yet valid today.");
                throw new CRLRetrieverException("CRLRetriever.Error.CRLNotYetValid", CRLRetrieverException.CRL_ERROR);
            }
            else if (today.after(nextUpdate))
            {
              trace("[getCRL] CRL offline expired today.");
                throw new CRLRetrieverException("CRLRetriever.Error.CRLExpired", CRLRetrieverException.CRL_ERROR);
            }
            else
            {
              trace("[getCRL] CRL offline is valid. CRL download not necessary");
              return crl;
            }
          }
        }
        catch (Exception Exc)
        {
		  trace("Exception usign offline CRL: "+Exc.getMessage()+"\n Trying to get online CRL...");
          //retry getting online CRL ...
        }
        return getCRLOnlineAndTry(CAcert, crlFileName, tryCDPurl);
      }
      case CRL_ONLINE_ALWAYS_MODE:
      {
        return getCRLOnlineAndTry(CAcert, crlFileName, tryCDPurl);
      }
      default:
      {
        // Any int other than the four mode constants ends here.
        throw new CRLRetrieverException("CRLRetriever.Error.UnsupportedMode", CRLRetrieverException.CRL_ERROR);
      }
      }
  }

  /**
   * Written on each LDAP download and read later by the SOCKS Authenticator; the password is
   * replaced only when a non-empty value is read, so an older value stays otherwise.
   */
  private String proxySocksUser = null;
  private String proxySocksPwd  = null;

  private byte[]      thecert   = null;
  private String      url       = null;
  /**
   * Holds the last CRL read or parsed; getCRLOnline and getCRLOnlineAndTry return this field.
   */
  private CRL         crl     = null;
  private int ldaptimeout = 0;


    private boolean hasProxy = false;
    private String proxyhost = null;
    private int proxyport = 8080;
    private String proxyrealm = null;
    private String proxyuser = null;
    private String proxypwd = null;
    private String proxydomain = null;
    private String[] protocols = null;
    private boolean order = false;
	/**
	 * Read by manageGet right after the proxy credential dialog returns; true makes every later
	 * 407 abort at once, since nothing here resets it.
	 */
	public boolean canceled_by_user = false;
    /**
     * Handed to a new HttpsTrustManagerAdapter for each HTTP download.
     */
    ShowDBCertDialog parentDialog = null;


  /**
   * Splits the URL into server, port, DN and attribute, fetches the entry for that DN and returns
   * its binary attribute; a null part or a non-numeric port gives AddressProblem.
   */
  private byte[] downloadCRLLdap(String url) throws CapiException, CRLRetrieverException
  {
    if (url == null)
    {
      throw new CRLRetrieverException("CRLRetriever.Error.HostNotSpec", CRLRetrieverException.CRL_ERROR);
    }
    trace("downloading from URL Ldap:"+url);
	String[] parsedUrl = null;
	String   server = null;
	// This default is always overwritten by the parsed port; a failed parse throws instead of
	// falling back to 389.
	int      port = 389;
	String   crlDn = null;
	String   crlEntry = null;

    try
    {
	  parsedUrl = LdapClient.parseUrl(url);
    }
    catch (CapiException Exc)
    {
      throw Exc;
    }


    if ((server = parsedUrl[0]) == null )
    {
      throw new CRLRetrieverException("CRLRetriever.Error.AddressProblem", CRLRetrieverException.CRL_ERROR);
    }
    try
    {
      port = Integer.parseInt(parsedUrl[1]);
    }
    catch (NumberFormatException numExc)
    {
      throw new CRLRetrieverException("CRLRetriever.Error.AddressProblem", CRLRetrieverException.CRL_ERROR);
    }
    if ((crlDn = parsedUrl[2]) == null)
    {
      throw new CRLRetrieverException("CRLRetriever.Error.AddressProblem", CRLRetrieverException.CRL_ERROR);
    }
    if ((crlEntry = parsedUrl[3]) == null)
    {
      throw new CRLRetrieverException("CRLRetriever.Error.AddressProblem", CRLRetrieverException.CRL_ERROR);
    }

    LdapClient cli = null;
    Proxy proxy = null;
    ProxySocketFactory proxySocketFactory = null;

	// Proxy settings are re-read from the shared configuration on each call.
	String proxyAddr = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP, null);
	int proxyPort = FPMainFrame.cfg.getIntElement(FPConfigFile.PROXY_SOCKS_LDAP_PORT,1080);
	this.proxySocksUser = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP_USER, null);
    String readproxySocksPwd = SettingsProxy.getClearPassword(FPConfigFile.PROXY_SOCKS_LDAP_PWD, true);
    String proxynonhosts = FPMainFrame.cfg.getElement(FPConfigFile.SOCKS_LDAP_NONHOST, "");
	// A SOCKS proxy is used only when an address is configured and the URL host is absent from
	// this ';'-separated exclusion list.
	String[] ldap_socks_proxy_nohosts = CRLRetriever.toHostArray(proxynonhosts);

    if (proxyAddr != null && !"".equals(proxyAddr) && isProxyLdapHost(url, ldap_socks_proxy_nohosts)){

		trace("PROXY_SOCKS_LDAP: "+proxyAddr + ":"+proxyPort);

		if(readproxySocksPwd!=null && readproxySocksPwd.length()>0){
			proxySocksPwd = readproxySocksPwd;
		}

		if(proxySocksUser!=null && proxySocksPwd!=null) {
			trace("PROXY_SOCKS_LDAP: setting authentication parameters");

			final String socksHost = proxyAddr;
			final int socksPort = proxyPort;
			// setDefault replaces the JVM-wide authenticator. This one answers only SOCKS5
			// requests for exactly this proxy host and port, returning null otherwise, and reads
			// the credential fields at request time, so a later call that updates them changes the
			// answer.
			Authenticator.setDefault(new Authenticator() {
				@Override
				 protected PasswordAuthentication getPasswordAuthentication() {
					if (!"SOCKS5".equalsIgnoreCase(getRequestingProtocol())
						|| !socksHost.equalsIgnoreCase(getRequestingHost())
						|| getRequestingPort() != socksPort) {
						return null;
					}
					return new PasswordAuthentication(proxySocksUser, proxySocksPwd.toCharArray());
				 }
			 });
		}

		proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyAddr, proxyPort));
		proxySocketFactory = new ProxySocketFactory(proxy);
		// Sockets come from the factory, so the LDAP traffic goes through the SOCKS proxy.
		cli = new LdapClient (server, port, "", ldaptimeout, proxySocketFactory);
		trace("Ldap connection through PROXY_SOCKS_LDAP: "+proxyAddr);
	}
	else{
		cli = new LdapClient (server, port, "", ldaptimeout);
	}

    LdapEntry entry = cli.getEntry(crlDn);
    trace("downloaded from URL Ldap:"+url);

	Runtime currRT = Runtime.getRuntime();
	// Only a hint to the JVM; the returned value does not depend on it.
	currRT.gc();
    return entry.getBinAttribute(0, crlEntry);
  }

    public static boolean isProxyLdapHost(String url,String[] ldap_socks_proxy_nohosts)
    {
	    try{
			 trace("isProxyLdapHost URL: "+url);
		     // Index 0 of parseUrl's result is the host, as in downloadCRLLdap.
		     String host = LdapClient.parseUrl(url)[0];
			 trace("URL host:"+host);
			 for (int i=0 ; i<ldap_socks_proxy_nohosts.length ; i++) {
				 // An exact, case-insensitive name match: with exclusions ["ldap.local"], host
				 // "LDAP.LOCAL" gives false, while "x.ldap.local" still gives true.
				 if(host.equalsIgnoreCase(ldap_socks_proxy_nohosts[i])){
                     trace("no ProxyLdapHost:"+host);
                     return false;
				 }
			 }
        }catch (Exception e){
          // A parse failure or a null list ends here and the method returns true, so the proxy is
          // used.
          Trace.getLogger("FileProtector").debug("Exception: ", e);
        }
        return true;
    }

  /**
   * Splits a ';' separated list of hosts.
   * @param hosts host list, may be null
   * @return the trimmed host names, empty if none
   */
    public static String[] toHostArray(String hosts)
    {
        if (hosts == null) return new String[0];
        try{
            // StringTokenizer skips empty tokens: "a; b ;;c" yields ["a","b","c"], and "" yields
            // an empty array.
            StringTokenizer tokenH = new StringTokenizer(hosts, ";");
            String[] ret = new String[tokenH.countTokens()];
            int i=0;
            while (tokenH.hasMoreTokens()) {
                ret[i] = tokenH.nextToken().trim();
                i++;
            }
            return ret;
        }catch(Exception e){
            e.printStackTrace();
        }
        return new String[0];
    }

  private byte[] downloadCRLHttp(String url) throws CapiException, CRLRetrieverException
  {
    if (url == null)
    {
      throw new CRLRetrieverException("CRLRetriever.Error.HostNotSpec", CRLRetrieverException.CRL_ERROR);
    }

	trace("downloading from HttpURL: "+url);
	HttpsClient.setDebug(true);
	// A new client is built per download, using the shared certificate database and the configured
	// port (default 443), and then gets the configured proxy settings.
	HttpsClient hc = new HttpsClient(FPMainFrame.cdb, FPMainFrame.cfg.getIntElement(FPConfigFile.CDB_SERVER_PORT,443),new HttpsTrustManagerAdapter(parentDialog));
	ShowDBCertWK.proxySettings(hc);

    byte[] res = null;
    try
    {
      // A null file name makes the body come back as bytes only, with nothing written to disk
      // here.
      res = this.manageGet(hc, url, null);
    }
    catch (CapiException capiExc)
    {
		capiExc.printStackTrace();
		// The original CapiException code is dropped; the caller sees only FailedIO.
		throw new CRLRetrieverException("CRLRetriever.Error.FailedIO", CRLRetrieverException.CRL_ERROR);
    }

	trace("downloaded from URL Http:"+url);
	return res;
  }

    /**
     * Performs the GET, asking the user for new proxy credentials
     * and retrying as long as the proxy rejects them.
     */
    protected byte[] manageGet(HttpsClient hc, String url, String saveToFileName) throws CapiException
    {
		byte[] resp = null;
		// Loops without a limit while the proxy answers 407 and the user does not cancel; any
		// other CapiException is rethrown on the first try.
		for(;;){
			try{

				resp = hc.doGet (url, saveToFileName);
				return resp;
			}catch(CapiException Exc) {
				if(Exc.getErrorCode() == CapiException.HTTP_407) {
						trace("[communicate] Exception: Invalid proxy credentials");
						ProxyCredDialog proxyCred = new ProxyCredDialog(null,this);
                        proxyCred.setVisible(true);
						trace("[swingFunctions]Executing REQUEST_PROXY_CRED...");

						if(this.canceled_by_user) {
							// Cancelling is reported as a CapiException with code 1005.
							throw new CapiException("Invalid proxy credentials", 1005);
						}

						trace("[communicate] setProxyCredentials .... ");

                	    // Credentials are re-read from the configuration after the dialog returns
                	    // and applied to the same client before the GET is repeated.
                	    String proxyuser = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER);
            	        String proxypwd = SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD,true);
    	                String proxydomain = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USERDOMAIN, null);
                    	hc.setProxyCredentials(proxyuser, proxypwd, proxydomain);

				}else{
					throw Exc;
				}
			}
		}
    }

    /**
     * returns an ordered array of crl URLs taken from the cdp
     * @param x509 certificate holding the CDP
     * @param order true: grouped by protocol, false: CDP order
     * @param prot accepted protocol prefixes
     * @return the filtered URLs
     */
    private String[] getOrderedCDP(Certificate x509, boolean order, String[] prot) throws CapiException, CRLRetrieverException
    {
        try {
            String[] urls = x509.getCdpURLs();
            // A certificate without CDP URLs yields an empty array, never null.
            if (urls==null) return new String[0];
            Vector v = new Vector();
            v.setSize(0);
            if(order==true)
            {
                trace("order protocol:");
                for(int j=0;j<prot.length;j++)
                {
                    // Grouped by prefix: a URL matching two prefixes is added once per prefix
                    // here.
                    for(int i=0;i<urls.length;i++)
                    {
                        String url = urls[i].toUpperCase();
                        //it could be a different order, but this order makes sense
                        if(url.startsWith(prot[j]))
                        {
                              trace(prot[j]+" adding:"+urls[i]);
                            v.addElement(urls[i]);
                        }
                    }
                }
            }
            else
            {
                trace("CDP order:");
                for(int i=0;i<urls.length;i++)
                {
                    String url = urls[i].toUpperCase();
                    for(int j=0;j<prot.length;j++)
                    {
                        if(url.startsWith(prot[j]))
                        {
                              trace(prot[j]+" adding:"+urls[i]);
                            v.addElement(urls[i]);
                            // Stops at the first matching prefix, so each URL is added at most
                            // once in this mode.
                            break;
                        }
                    }
                }
            }
            String[] list = new String[v.size()];
            for(int i=0;i<list.length;i++) list[i] = (String)v.elementAt(i);
            return list;
        }
        catch (CapiException ce)
        {
          throw ce;
        }
        catch (Exception exc)
        {
          exc.printStackTrace();
          throw new CRLRetrieverException("CRLRetriever.Error.OrderingCDP", CRLRetrieverException.CRL_ERROR);
        }
    }

  private boolean verifyCRL (CRL thecrl, byte [] cacert)
throws CapiException, CRLRetrieverException
  {
    try
    {
      
      // With a null CA certificate no signature check is made and the CRL is accepted.
      if (cacert != null)
      {
        //verify CRL vs CA cert
        trace("[verifyCRL] Verifying CRL vs CA cert...");
        thecrl.verify(cacert);
      }
      trace("[verifyCRL] ok.");
      return true;
    }
    catch (CapiException capiExc)
    {
        // CapiException passes through unchanged; any other exception is printed and turned into
        // false.
        throw capiExc;
    }
    catch (Exception Exc)
    {
      Exc.printStackTrace();
      return false;
    }
  }

  private CRL readCRL(String fileName) throws CapiException
  {
    try {
        trace("[readCRL] Reading CRL fileName:"+fileName);
        // The whole file is read and parsed; its CapiException, including FILE_NOT_FOUND, reaches
        // getCRL, which tells the cases apart by error code.
        byte[] crlBytes = Util.readFile(fileName);
        CRL crl = new CRL(crlBytes);
        trace("[readCRL] Read CRL");
        return crl;
    }
    catch (CapiException Exc)
    {
      throw Exc;
    }
  }

    /**
     * Download CRL from Internet/Intranet (downloaded CRL is saved to file)
     * @param CAcert byte[] CA certificate used to verify the CRL (optional)
     * @param crlFileName String filename where to store CRL backup
     * @return CRL
     */
  private CRL getCRLOnline(byte[] CAcert, String crlFileName) throws CapiException, CRLRetrieverException
  {
      Certificate x509 = new Certificate(thecert);
      // Only URLs matching the configured protocol prefixes are tried, in the order chosen by the
      // order flag.
      String[] cdpfiltered = this.getOrderedCDP(x509,this.order,this.protocols);
      if (cdpfiltered==null) throw new CRLRetrieverException("CRLRetriever.Error.HostNotSpec", CRLRetrieverException.CRL_ERROR);

      byte[] crlBytes = null;
      boolean found = false;
      //stores exception from try/catch inside the for
      CapiException ce = null;
      CRLRetrieverException cr = null;
      for (int i=0;i<cdpfiltered.length;i++)
      {
          try
          {
              String url = cdpfiltered[i].toUpperCase();
              if (url.startsWith("HTTP"))
              {
                  crlBytes = this.downloadCRLHttp(cdpfiltered[i]);
                  try
                  {
                      // A parse failure here, like an LDAP failure caught below, moves on to the
                      // next URL.
                      crl = new CRL(crlBytes);
                  }
                  catch (CapiException Exc)
                  {
                      ce = Exc;
                      continue;
                  }
               }
               else if (url.startsWith("LDAP:"))
               {
                  crlBytes = this.downloadCRLLdap(cdpfiltered[i]);
                  crl = new CRL(crlBytes);
               }
               else
               {
                   // Reached only when the protocol list holds a prefix other than HTTP or LDAP:.
                   trace("unsupported "+url);
               }
               //verify CRL integrity
               if (verifyCRL(crl, CAcert))
               {
                 //check CDP
                 if ((cdpfiltered[i]!=null)&&(crl.checkIssuingDistributionPoint(cdpfiltered[i], x509.getBasicConstraints())))
                 {
                     //here EE usage of the CRL is accepted: if correct until the end of this method the loop exits
                     //saving downloaded CRL to file
                     trace("saving CRL to fileName:"+crlFileName);
                     // The file is written only when a CA certificate was given, that is only
                     // after a signature check; found is set either way.
                     if (CAcert!=null) Util.saveToFile(crlBytes, crlFileName);
                     found = true;
                     break;
                 }
                 //else cycle to the next URL
              }
              else
              {
                // Cleared so that InvalidCRL is the error reported even if an earlier URL raised a
                // CapiException.
                ce = null;
                cr = new CRLRetrieverException("CRLRetriever.Error.InvalidCRL", CRLRetrieverException.CRL_ERROR);
                //stop cycling
                break;
              }
            }

            catch (CapiException Exc)
            {
              ce = Exc;
            }
            catch (CRLRetrieverException Exc)
            {
                cr = Exc;
            }
        }
        if (!found)
        {
            if (ce!=null) throw ce;
            if (cr!=null) throw cr;
            // Also reached when no URL passed the protocol filter.
            throw new CRLRetrieverException("CRLRetriever.Error.HostNotSpec", CRLRetrieverException.CRL_ERROR);
        }
        return crl;
    }

  private CRL getCRLOnlineAndTry(byte[] CAcert, String crlFileName, String tryCDPurl) throws CapiException, CRLRetrieverException
  {
    trace("[getCRLOnlineAndTry] Starting...");
    //check CA cert cdp failover integrity and extract crl url
    String tryurl = getTryCDP(tryCDPurl, protocols);
      trace("[getCRLOnlineAndTry] CA CDP available at : "+tryurl);
    if (tryurl==null)
    {
        // Without a usable fallback URL, errors from the CDP download propagate unchanged.
        return getCRLOnline(CAcert, crlFileName);
    }
    else
    {
        //download CRL following the CDP of the end entity
        try
        {
            return getCRLOnline(CAcert, crlFileName);
        }
        catch (Exception Exc)
        {
            // With a fallback available, any failure from the certificate's own CDP URLs is only
            // printed before the fallback is tried.
            Exc.printStackTrace();
        }

        boolean found = false;
        byte[] crlBytes = null;
        //stores the exception raised while using the fallback URL
        CapiException ce = null;
        CRLRetrieverException cr = null;

        try {
            CertDBItem c = new CertDBItem("local", CAcert);
            // For certificates where CertDBItem reports type 2, the CDP download is repeated
            // instead of using the fallback URL, and its exceptions are caught below.
            if (c.getType()==2)
            {
                //if it is a primary certificate the c/p CDP failover is not necessary
                //don't try to read it
                crl = getCRLOnline(CAcert, crlFileName);
                found = true;
            }
            else
            {
                String url = tryurl.toUpperCase();
                if (url.startsWith("HTTP"))
                {
                    crlBytes = this.downloadCRLHttp(tryurl);
                }
                else if (url.startsWith("LDAP:"))
                {
                    crlBytes = this.downloadCRLLdap(tryurl);
                }
                else
                {
                    trace("unsupported "+url);
                }
                crl = new CRL(crlBytes);
                //verify CRL integrity
                if (verifyCRL(crl, CAcert))
                {
                    //check CDP
                    Certificate x509 = new Certificate(thecert);
                    // The fallback CRL must name the fallback URL as its issuing distribution
                    // point, checked against the end-entity certificate's basic constraints.
                    if ((!crl.checkIssuingDistributionPoint(tryurl, x509.getBasicConstraints())))
                    {
                        ce = null;
                        cr = new CRLRetrieverException("CRLRetriever.Error.InvalidCRL", CRLRetrieverException.CRL_ERROR);
                    }
                    else
                    {
                        //here EE usage of the CRL is accepted
                        //saving downloaded CRL to file
                        trace("saving CRL to fileName:"+crlFileName);
                        // As in getCRLOnline, the CRL is saved only when a CA certificate was
                        // given.
                        if (CAcert!=null) Util.saveToFile(crlBytes, crlFileName);
                        found = true;
                    }
                }
                else
                {
                    ce = null;
                    cr = new CRLRetrieverException("CRLRetriever.Error.InvalidCRL", CRLRetrieverException.CRL_ERROR);
                }
            }
        }
        catch (CapiException Exc)
        {
            ce = Exc;
        }
        catch (CRLRetrieverException Exc)
        {
            cr = Exc;
        }
        if (!found)
        {
            // A CapiException is preferred over a CRLRetrieverException when both were recorded.
            if (ce!=null) throw ce;
            if (cr!=null) throw cr;
            throw new CRLRetrieverException("CRLRetriever.Error.HostNotSpec", CRLRetrieverException.CRL_ERROR);
        }
        return crl;
    }
}

    /**
     * Checks the fallback CDP URL against the accepted protocols.
     * @param url fallback CDP URL
     * @param prot accepted protocol prefixes
     * @return the URL if it matches a protocol, otherwise null
     */
    private String getTryCDP(String url, String[] prot)
    {
        try {
            trace("[getTryCDP] Verifying URL "+url);
            //retrieve CDP failover
            if ((url == null)
            ||
            (url.trim().length() == 0))
            {
                // A null or blank URL means no fallback.
                return null;
            }
            //check if it is compliant with given protocol(s)
            for(int j=0;j<prot.length;j++)
            {
                trace("[getTryCDP] Checking URL against protocol "+prot[j]);
                if (url.toUpperCase().startsWith(prot[j].toUpperCase()))
                {
                    return url;
                }
            }
        }
        catch (Exception Exc)
        {
            // Any exception, such as a null protocol list, is printed and gives null, so no
            // fallback is used.
            Exc.printStackTrace();
        }
        return null;
    }

  private static void trace(String msg)
  {
    // Every message gets the class tag; the method is static so the static helpers can log too.
    SaveOutput.println("[CRLRetriever]"+msg);
  }

}
