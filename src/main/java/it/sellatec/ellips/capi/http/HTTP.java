package it.sellatec.ellips.capi.http;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

public class HTTP {
	private static Logger logger = Trace.getLogger("HTTP");
	/** Debug output of the HTTPS and OCSP clients. */
	public static boolean httpdebug = false;
	/**
	 * Shared by every instance built with the no-argument constructor, so settings written into
	 * this config by one instance are seen by the others.
	 */
	public static NetworkConfig defaultConfig= new NetworkConfig(logger, false, "HTTPUrlConnectionProvider");
	// configurazione di rete dell'istanza
	private NetworkConfig config= null;
	
	UrlClient client= null;
	
	/**
	 * The network configuration this instance posts with (the DTS clients take it over).
	 */
	public NetworkConfig getConfig() {
		return config;
	}

	public HTTP(){
		this(defaultConfig);
	}
	/**
	 * The given config is used as is, not copied, and the UrlClient is built on it once.
	 */
	public HTTP(NetworkConfig defaultConfig) {
		config= defaultConfig;
		client= new UrlClient(config);
		// The trust store is set only for these subclasses. A CertDBException is logged, not
		// thrown, so the object is still built without a trust store.
		if (this instanceof HttpsClient || this instanceof HttpOCSPClient) {
			try {
				client.setTrustStore(((HttpsClient)this).getCDB(), ((HttpsClient)this).getTmi());
			} catch (CertDBException ex) {
				logger.error(null, ex);
			}
		}
	}

	
	/**
	 * Setta i parametri del proxy se presenti e attivi.
	 * IMPORTANTE: l'indirizzo del proxy non deve contenere 'http://' o 'https://' !
	 *
	 * @param hasProxy Indica se usare il proxy
	 * @param proxyhost Indirizzo del proxy
	 * @param proxyport Porta del proxy
	 *
	 * @param proxyrealm The realm used for proxy authentication
	 * @param proxyuser Username to use for proxy authentication
	 * @param proxypwd Password to use for proxy authentication
	 * @param proxyuserdomain Domain to use for proxy authentication
	 * @param proxynonhosts Hosts to pass directly and do not use proxy
	 */
	
	public void setProxyParams(boolean hasProxy, String proxyhost, int proxyport,
			String proxyrealm, String proxyuser, String proxypwd, String proxyuserdomain, String proxynonhosts) {
		// The flag and the excluded hosts stay on the instance. Host, port, user, password and excluded
		// hosts go into the config and are shared with every HTTP object using it.
		this.hasProxy=hasProxy;
		this.proxynohosts = this.toHostArray(proxynonhosts);
		config.setProxy(proxyhost);
		config.setProxyPort(proxyport+"");
		config.setUserProxy(proxyuser);
		config.setPasswordProxy(proxypwd);
		config.setProxynohosts(this.proxynohosts);
		
	}
	
	/**
	 * Setta la username e la password per l'autenticazione al proxy, se richieste
	 * @param proxyuser Username per l'autenticazione basic
	 * @param proxypwd Password per l'autenticazione basic
	 * @param proxyuserdomain Dominio per l'autenticazione basic
	 */
	public void setProxyCredentials(String proxyuser, String proxypwd, String proxyuserdomain) {
		logger.debug("setProxyCredentials user: "+proxyuser);
		// A null user becomes "" so the length checks in doGet and doPost treat it as "no proxy
		// user". A null domain becomes three spaces.
		if (proxyuser == null) this.proxyuser = "";
		else this.proxyuser = proxyuser;
		
		this.proxypwd = proxypwd;
		
		if (proxyuserdomain == null) this.proxyuserdomain = "   ";
		else this.proxyuserdomain = proxyuserdomain;
		config.setUserProxy(this.proxyuser);
		config.setPasswordProxy(this.proxypwd);
	}
	
	public void setProxyAuthenticationOnlyBasic(boolean onlyBasic) {
		this.onlyBasicAuthentProxy = onlyBasic;
	}
	
	
	
	public void setBasicAuthParams(String user, String pwd) {
		this.user = user;
		this.pwd = pwd;
	}
	
	public void setPostTimeOut(int timeout) {
		this.postTimeout = timeout;
	}
	
	
	/**
	 * Imposta il content type atteso dal get.
	 * Passare il parametro se si vuole fare un controllo sul content-type
	 * @param getContentCheck
	 */
	public void setGetContentCheck(String getContentCheck) {
		this.getContentCheck = getContentCheck;
	}
	
	/**
	 * Imposta il content type atteso per il post.
	 * @param postAccept
	 */
	public void setPostAccept(String postAccept) {
		this.postAccept = postAccept;
	}
	
	
	/**
	 * Imposta il content type atteso per il get.
	 * @param getAccept
	 */
	public void setGetAccept(String getAccept) {
		this.getAccept = getAccept;
	}
	
	/**
	 * @return the requestType
	 */
	public String getRequestType() {
		return requestType;
	}
	/**
	 * @param requestType the requestType to set
	 */
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	
	public byte[] doGet(String url, String saveToFileName) throws CapiException {
		return doGet(url, saveToFileName, true);
	}
	
	public byte[] doGet(String url, String saveToFileName, boolean canEscape) throws CapiException {
		URLCredentials cred= null;
		if (url == null) throw new CapiException("Null URL", 1001);
		// The check ignores case and also accepts "https". It is a prefix test only; URI parsing
		// below rejects the rest with the same code, 1002.
		if(! url.toUpperCase().startsWith("HTTP")) throw new CapiException("Invalid URL", 1002);
		URI uri;
		try {
			uri = new URI(url);
			uri.toString();
		} catch (Exception e) {
			throw new CapiException("Invalid URL", 1002);
		}
		logger.debug("doGet from URL: "+url);
		// The local host lookup runs only on the proxy path, and a failure there aborts the
		// request with 91000.
		if (hasProxy && isProxyHost(url)) {
			logger.debug("Passing through proxy: "+proxyhost+":"+proxyport);
			if (proxyuser != null && proxyuser.length()>0) {
				logger.debug("proxyuser defined ... ("+proxyuser+")");
				if (this.onlyBasicAuthentProxy) {
					logger.debug("onlyBasicAuthentProxy is TRUE ...");
					config.setPreferBasic(true);
				}
			}
			String localHostName= null;
			try {
		        InetAddress thisIp = InetAddress.getLocalHost();
		        localHostName = thisIp.getHostName();
		        logger.debug("Local host name: "+localHostName);
	        } catch (Exception e) {
	        	throw new CapiException("Error getting Local Host name", 91000);
	        }
		}
		
		//Basic authentication
		if (user != null && user.length()>0){
			logger.debug("Basic authentication requested for user " + user);
			cred= new URLCredentials(user, pwd, null, null);
			logger.debug("Basic authentication activated.");
		}
		
		
		// The timeout is written into the config, so it persists for later requests and for GET as
		// well, not only POST; 0 leaves the config untouched.
		if (postTimeout != 0) config.setConnectionTimeOut(postTimeout+"");
		// Execute request
		UrlReturn ret= null;
		RequestData pdata= null;
		if (this.getAccept!=null) {
			pdata= new RequestData();
			pdata.setAcceptHeader(this.getAccept);
		}
		
		int statusCode = -1;
		String contentType = "";
		int attempt= -1;
		// fino a 3 tentativi, si esce al primo esito positivo
		for (attempt=0; statusCode == -1 && attempt<3; attempt++) {
				logger.debug("doGet attempt:"+attempt);
				ret= client.downloadUrl(url, pdata, cred);
				logger.debug("status code:"+ret.getStatus());
				if (ret!=null && ret.getStatus().equals("OK")) break;
		}
		
		if (ret!=null && ret.getStatus().equals("OK")){
			if (ret.getContentType() != null) contentType = ret.getContentType();
			if (getContentCheck != null && ! contentType.trim().endsWith(getContentCheck.trim())) {
				logger.debug("Content-type: " + contentType + " different from " + getContentCheck);
				throw new CapiException("HTTP ContentTypeMismatch", 91007);
			}
			logger.debug("Getting response body...");
			byte[] responseBody = ret.getData();
			logger.debug("Terminated doGet from URL: " + url);
			if (saveToFileName!=null) {
				logger.debug("saving to:"+saveToFileName);
				Util.saveToFile(responseBody, saveToFileName);
			}
				
			return responseBody;
		} else {
			// A proxied URL that fails three times is reported as a proxy error (91008); otherwise
			// as 91004.
			if (attempt==3) {
				if (hasProxy && isProxyHost(url)) {
					throw new CapiException("Unaspected proxy error during HTTP GET", 91008);
				}
				throw new CapiException("File not found", 91004); 
			}
			throw new CapiException("HTTP GET error: "+ret.getStatus(), 91007);
		}
	}
	
	/**
	 * 
	 * @param url
	 * @param contentType
	 * @param postFileStream
	 * @param saveToFileName è null se non si vuole salvare la risposta su file
	 * @return il corpo della risposta
	 * @throws CapiException
	 */
	public byte[] doPost(String url, String contentType, InputStream postFileStream, String saveToFileName) throws CapiException {
		URLCredentials cred= null;
	
		RequestData rdata= new RequestData();
		
		// A null url fails here with a NullPointerException, which the catch below reports as
		// 91007.
		if (! url.toUpperCase().startsWith("HTTP")) {
			throw new CapiException("Invalid URL", 1002);
		}
		
		try {
			
			// The whole body is read into memory before the request is sent.
			if (postFileStream!=null) rdata.setPostdata(Streams.readAll(postFileStream));
			rdata.setContentType(contentType);
			logger.debug("doPOST to URL Http:" + url);
			
			if (hasProxy && isProxyHost(url)) {
				logger.debug("Passing through proxy: " + proxyhost + ":" + proxyport);

				if (proxyuser != null && proxyuser.length()>0) {
					logger.debug("proxyuser defined ...");
					if (this.onlyBasicAuthentProxy) {
						logger.debug("onlyBasicAuthentProxy is TRUE ...");
						config.setPreferBasic(true);
					}
				}
				String localHostName= null;
				try {
			        InetAddress thisIp = InetAddress.getLocalHost();
			        localHostName = thisIp.getHostName();
			        logger.debug("Local host name: "+localHostName);
		        } catch (Exception e) {
		        	throw new CapiException("Error getting Local Host name", 91000);
		        }
			}
			
			//Basic authentication
			if (user != null && user.length()>0){
				logger.debug("Basic authentication requested for user " + user);
				cred= new URLCredentials(user, pwd, null, null);
				logger.debug("Basic authentication activated.");
			}
			
			if (postTimeout != 0) config.setConnectionTimeOut(postTimeout+"");
			
			if (postAccept!=null) rdata.setAcceptHeader(postAccept);
			if (requestType!=null) rdata.setType(requestType);
			
			
			// A null return would fail at the next line with a NullPointerException, which is also
			// reported as 91007.
			UrlReturn ret= client.downloadUrl(url, rdata, cred);
			logger.debug("Response status code: " + ret.getStatus());
			logger.debug("Response status message: "+ret.getStatusMessage());

			byte[] responseBody= null;
			if (ret!=null && ret.getStatus().equals("OK")) {
				responseBody= ret.getData();
				logger.debug("Terminated doPost to URL Http:" + url);
				if (saveToFileName!=null) {
					logger.debug("saving to:"+saveToFileName);
					Util.saveToFile(responseBody, saveToFileName);
				}
			} else {
				logger.debug("Unexpected failure: "+ret.getStatus());
				throw new CapiException("HTTP Post failure: "+ ret.getStatus(), 91007);
			}
			
			return responseBody;
		} catch (ConnectException e) {
			if (hasProxy && isProxyHost(url)) {
				throw new CapiException("FailedConnect during HTTP POST through proxy",  91002);
			}
			throw new CapiException("FailedConnect during HTTP POST",  91002);
		} catch (SSLPeerUnverifiedException e) { throw new CapiException("Server not authenticated", 92001); }
		catch (SSLProtocolException e) { throw new CapiException("HTTPS SSL Protocol error", 92002); }
		catch (SSLHandshakeException e) { throw new CapiException("HTTPS Handshake error", 92000); }
		catch (SSLKeyException e) { throw new CapiException("HTTPS Key error", 92003); }
		catch (IOException e) { throw new CapiException("FailedIO during HTTP POST "+e.getMessage(), 91003); }
        catch (NullPointerException e) { throw new CapiException("HttpsClient socket not trusted", 91007); 
	    }
		catch (IllegalArgumentException e) { throw new CapiException("HTTP Post: invalid address", 91007); }
		catch (CapiException e) { throw e; }
		catch (Exception e) { throw new CapiException(e.getMessage(), 91007); }
		finally {
			// The stream is closed on every path. A null stream or a failed close is
			// only logged.
			try {
				postFileStream.close();
			} catch (Exception e) {
				logger.debug("Failed closing postFileStream");
			}
		}
	}
	
	
	/**
	 * Restiruisce il system proxy in formato "host:port" se attivo ed esiste.
	 * Altrimenti null.
	 * Utilizza la libreria proxy-vole (com.github.markusbernhardt.proxy)
	 * 
	 */
	public static String getSystemProxy(Proxy.Type type) {
		logger.debug("[getSystemProxy] begin ... ");
		Proxy foundproxy= null;
		try {
			ProxySearch ps= new ProxySearch();
			// Strategies are tried in the order added: browser and Java settings first on Windows,
			// desktop settings on Linux, and OS default alone elsewhere.
			if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) { 
				ps.addStrategy(ProxySearch.Strategy.IE); 
				ps.addStrategy(ProxySearch.Strategy.FIREFOX);
				ps.addStrategy(ProxySearch.Strategy.JAVA);
				ps.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
			} else if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.LINUX) { 
				ps.addStrategy(ProxySearch.Strategy.GNOME);
				ps.addStrategy(ProxySearch.Strategy.KDE);
				ps.addStrategy(ProxySearch.Strategy.FIREFOX);
				ps.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
			} else {
				ps.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
			}
			
			ProxySelector psel= ps.getProxySelector();
			// A fixed http URL is only used to ask the selector which proxy applies; no connection
			// is made.
			List<Proxy> l = psel.select(new URL("http://www.yahoo.com/").toURI());
			if (l != null ) {
				// DIRECT and other-type entries are skipped. The first entry of the requested type
				// with an address wins, for example "proxy.local:3128".
				for (Iterator iter = l.iterator(); iter.hasNext();) {
					Proxy proxy = (Proxy) iter.next();
					logger.debug("[getSystemProxy] proxy type : " + proxy.type());
					if (proxy.type().equals(Proxy.Type.DIRECT)) {
						logger.debug("[getSystemProxy] DIRECT Proxy");
					} else if (proxy.type().equals(type)) {
						InetSocketAddress addr = (InetSocketAddress) proxy.address();
						if (addr != null) {
							logger.debug("[getSystemProxy] proxy hostname : " + addr.getHostName());
							logger.debug("[getSystemProxy] proxy port : " + addr.getPort());
							return addr.getHostName() + ":" + addr.getPort(); 
						} else {
							logger.debug("[getSystemProxy] No Proxy");	
						}
					} else {
						logger.debug("[getSystemProxy] No Proxy " + type.toString());
					}
				}
			} else {
				logger.debug("[getSystemProxy] No Proxy");
				foundproxy = null;
				return null;
			}
			return null;
		} catch (Exception e) {
			logger.debug(null, e);
			return null;
		}
	}
	
	
	private boolean hasProxy = false;
	private boolean onlyBasicAuthentProxy = false;
	
	private String proxyhost = null;
	private int proxyport = 8080;
	private String proxyrealm = null;
	private String proxyuser = null;
	private String proxypwd = null;
	private String proxyuserdomain = null;
	/**
	 * Contiene l'elenco degli host da raggiungere direttamente
	 * senza passare per il webproxy.
	 */
	private String[] proxynohosts = null;


	private String user = null;
	private String pwd = null;

	private String getContentCheck = null;
	private String postAccept = null;
	private String getAccept = null;
	private String requestType= null;
	
	// Timeout di connessione (0 = non impostato)
	private int postTimeout = 0;
	
	/**
	 * Splits on ';' and trims each entry; StringTokenizer skips empty tokens. For example, "a.it;
	 * b.it;;c" gives ["a.it","b.it","c"]. Null gives an empty array.
	 */
	private String[] toHostArray(String hosts){
		if (hosts==null) return new String[0];

		try{
			StringTokenizer tokenH= new StringTokenizer(hosts, ";");
			String[] ret= new String[tokenH.countTokens()];
			int i= 0;
			while (tokenH.hasMoreTokens()) {
				ret[i]= tokenH.nextToken().trim();
				i++;
			}
			return ret;
		}
		catch (Exception e) {
			logger.debug(null, e);
			return new String[0];
		}
	}
	
	private String getHostString(String url) {
		try{
			URI u =  new URI(url);
			String host= u.getHost() ;
			logger.debug("URL host: " + host);
			return host;
		}
		catch (Exception e) {
			logger.debug(null, e);
			return null;
		}
	}
	
	private int getHostPort(String url) {
		try{
			URI u =  new URI(url);
			int port= u.getPort() ;
			// With no explicit port, an https prefix gives 443 and anything else gives 80. An
			// unparsable URL gives -1.
			if (port == -1) {
				if (url.toUpperCase().startsWith("HTTPS"))
					port = 443;
				else 
					port = 80;
			}
			logger.debug("host port: " + port);
			return port;
		}
		catch (Exception e) {
			logger.debug(null, e);
			return -1;
		}
	}

	
	/**
	 * Defaults to true: any parse or lookup failure means the proxy is used. Matching is
	 * whole-host and ignores case, with no wildcards.
	 */
	private boolean isProxyHost(String url){
		boolean ret= true;
		try{
			logger.debug("isProxyHost URL: " + url);
			URI u =  new URI(url);
			String host= u.getHost() ;
			logger.debug("URL host:" + host);
			for (int i= 0; i < proxynohosts.length; i++) {
				if (host.equalsIgnoreCase(proxynohosts[i])) {
					logger.debug("nonProxyHost:" + host);
					return false;
				}
			}
		}
		catch (Exception e) {
			logger.debug(null, e);
		}
		return ret;
	}
	
	
	/**
	 * Only logs when true; it does not change the logger level.
	 */
	public static void setDebug(boolean value) {
		if (value) {
			logger.error("LOGGER SET LEVEL DA RIPRISTINARE");
		}
	}
	/**
	 * Affects only instances created afterwards with the no-argument constructor.
	 */
	public static void setDefaultConfig(NetworkConfig defaultConfig) {
		HTTP.defaultConfig = defaultConfig;
	}
}
