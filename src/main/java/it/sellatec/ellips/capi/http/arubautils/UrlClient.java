/*
 * Fetches the contents of a URL for callers that expect a result object instead of exceptions,
 * delegating HTTP work to an HTTPProvider picked from the NetworkConfig at construction. The
 * public downloadUrl waits for any proxy selection still running, then _downloadUrlInt parses the
 * string. It sends http/https to the provider, reads other schemes through a plain URLConnection
 * or FileInputStream, and falls back to an LDAP CRL search when the string cannot be parsed. The
 * download and request methods catch everything and return a UrlReturn marked "OK" or "KO", while
 * the metadata and stream accessors pass provider exceptions straight through. conf, provider and
 * logger are shared by all methods, and getFinalURL optionally resolves redirects before the real
 * request.
 */
package it.sellatec.ellips.capi.http.arubautils;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.http.HttpsTrustManagerInterface;
import it.sellatec.ellips.capi.http.arubautils.provider.ApacheHttpClientProvider;
import it.sellatec.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import it.sellatec.ellips.capi.http.arubautils.provider.HTTPProvider;
import it.sellatec.ellips.capi.http.arubautils.provider.HTTPUrlConnectionProvider;
import it.sellatec.ellips.capi.http.arubautils.provider.MultipartWrapper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

public class UrlClient {

	private static final Logger defaultLogger = Trace
			.getLogger("HTTP");

	/**
	 * Starts as the constructor's logger or the shared one; setConf replaces it with the config's
	 * logger and setLogger with any given value.
	 */
	private Logger logger = null;

	NetworkConfig conf = null;

	TrustManager[] tm = null;

	/**
	 * Stays null when conf is null or the provider name matches neither known suffix; every
	 * delegating method dereferences it.
	 */
	HTTPProvider provider = null;

	/**
	 * Builds with a fresh NetworkConfig, so the provider is chosen from that config's default
	 * provider name.
	 */
	public UrlClient() {
		this(new NetworkConfig(), defaultLogger);
	}

	public UrlClient(NetworkConfig conf) {
		this(conf, defaultLogger);
	}

	/**
	 * A null logger falls back to the shared "HTTP" logger, so this.logger is non-null right after
	 * construction.
	 */
	public UrlClient(NetworkConfig conf, Logger logger) {
		this.conf = conf;
		if (logger == null) {
			this.logger = defaultLogger;
		} else
			this.logger = logger;
		this.logger.debug("Inizializzazione provider HTTP");
		if (conf != null) {
			// Matching is by suffix, so "x.y.ApacheHttpClientProvider" selects the Apache
			// provider; a null name defaults to the HttpURLConnection one.
			if (conf.getProvidername() == null
					|| conf.getProvidername().endsWith("HTTPUrlConnectionProvider")) {
				provider = new HTTPUrlConnectionProvider(conf, this.logger);
				this.logger.debug("provider oracle");
			} else if (conf.getProvidername().endsWith("ApacheHttpClientProvider")) {
				this.logger.debug("provider apache");
				provider = new ApacheHttpClientProvider(conf, this.logger);
			}
		}
	}

	/**
	 * Pure delegation; the provider must have been created by the constructor.
	 */
	public boolean isSSLTrustAllRoot() {
		return provider.isSslTrustAllRoot();
	}

	/**
	 * Se true il sistema e` configurato per accettare la una connnessione ssl
	 * senza alcun controllo sulla catena di certificazione server
	 *
	 * @param sslTrustAllRoot
	 */
	public void setSSLTrustAllRoot(boolean sslTrustAllRoot) {
		provider.setSslTrustAllRoot(sslTrustAllRoot);
	}

	/**
	 * Like the other SSL flags, the value lives only in the provider.
	 */
	public boolean isSSLHallHostVerified() {
		return provider.isSslHallHostVerified();
	}

	public void setSSLHallHostVerified(boolean sslHallHostVerified) {
		provider.setSslHallHostVerified(sslHallHostVerified);
	}

	/**
	 * Only new URL can throw here, because the private downloadUrl(URL) catches everything itself;
	 * so the LDAP branch runs when the text is not a URL java.net.URL can parse, for example a
	 * scheme with no handler.
	 */
	private UrlReturn _downloadUrlInt(String url, RequestData rdate,
			URLCredentials credentials) {
		UrlReturn objReturn = new UrlReturn();
		// Preset so that a failed LDAP-less path still returns "KO" even if the catch is reached
		// before any assignment.
		objReturn.setStatus("KO");
		try {
			objReturn = downloadUrl(new URL(url), rdate, credentials);
		} catch (Throwable ex) {
			if (url.toLowerCase().startsWith("ldap")) {
				objReturn = downloadLdap(url);
			} else {
				objReturn.setStatus("KO");
				objReturn.setStatusMessage(ex.getMessage());
				logger.error(ex.getMessage(), ex);
			}
		}
		return objReturn;
	}

	/**
	 * Never throws; waits for proxy selection so the download uses the proxy that selection
	 * settles on.
	 */
	public UrlReturn downloadUrl(String url, RequestData rdate,
			URLCredentials credentials) {
		// Without a config there is no proxy state to wait for, so the request goes straight out.
		if (this.conf != null) {
			// durante la ricerca del proxy si tenta subito, poi si attende la fine
			if (this.conf.isProxyselectorinprogress()) {
				UrlReturn objReturn = _downloadUrlInt(url, rdate, credentials);
				// A "KO" from the early attempt is discarded, and the request is repeated after
				// selection finishes.
				if (objReturn.getStatus().equals("OK"))
					return objReturn;
			}
			// Polls once a second until proxy selection ends, with no upper bound. An interrupt is
			// logged, the interrupt flag is restored and polling stops.
			while (this.conf.isProxyselectorinprogress()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					logger.error(ex.getMessage(), ex);
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		// Runs after selection ends or after an interrupt, so a request is always made even when
		// waiting was cut short.
		return _downloadUrlInt(url, rdate, credentials);
	}

	/**
	 * A request with the given method (GET, POST, PUT...); never throws, like urlRequest.
	 */
	public UrlReturn downloadUrl(String url, RequestData rdate,
			URLCredentials credentials, String method) {
		return urlRequest(url, method, rdate, credentials);
	}

	/**
	 * Streams the body into os, reporting to notifier, with no redirect probe and no wait for
	 * proxy selection.
	 */
	public UrlReturn downloadHttpUrl(String url, RequestData rdate,
			URLCredentials credentials, OutputStream os,
			DownloadProgressNotifier notifier) {
		UrlReturn objReturn = new UrlReturn();
		objReturn.setStatus("KO");
		try {
			// Checked only when assertions are enabled; otherwise a null provider fails with a
			// NullPointerException, which the catch turns into "KO".
			assert (provider != null) : "http provider must not be null";
			return provider.downloadHttp(new URL(url), rdate, credentials, os, notifier);
		} catch (Throwable ex) {
			objReturn.setStatus("KO");
			objReturn.setStatusMessage(ex.getMessage());
			// An HTTP error status keeps its code and error body in the result, and the log shows
			// the underlying cause when one exists.
			if (ex instanceof HttpStatusException) {
				objReturn.setStatus_code(((HttpStatusException) ex)
						.getStatus_code());
				objReturn.setErrordata(((HttpStatusException) ex).getErrodata());
				logger.debug("Error Status Code {}",
						((HttpStatusException) ex).getStatus_code());
				if (ex.getCause() == null)
					logger.error(ex.getMessage(), ex);
				else
					logger.error(ex.getMessage(), ex.getCause());
			} else {
				logger.error(ex.getMessage(), ex);
			}
			logger.error("impossible contattare l''url :{}", url);
		}
		return objReturn;

	}

	/**
	 * Runs the given method against the provider and turns any failure into a "KO" result with the
	 * message set.
	 */
	public UrlReturn urlRequest(String url, String method, RequestData rdate,
			URLCredentials credentials) {
		UrlReturn objReturn = new UrlReturn();
		objReturn.setStatus("KO");
		try {
			assert (provider != null) : "http provider must not be null";
			// The probe makes its own connections before the real request, so a redirected URL
			// costs one extra round trip per hop.
			if (conf.isFollowRedirect()) {
				try {
					URL uu = getFinalURL(new URL(url));
					url = uu.toString();
				} catch (MalformedURLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
			return provider.urlRequest(new URL(url), method, rdate, credentials);
		} catch (Throwable ex) {
			objReturn.setStatus("KO");
			objReturn.setStatusMessage(ex.getMessage());
			if (ex instanceof HttpStatusException) {
				objReturn.setStatus_code(((HttpStatusException) ex)
						.getStatus_code());
				objReturn.setErrordata(((HttpStatusException) ex).getErrodata());
				logger.debug("Error Status Code {}",
						((HttpStatusException) ex).getStatus_code());
				if (ex.getCause() == null)
					logger.error(ex.getMessage(), ex);
				else
					logger.error(ex.getMessage(), ex.getCause());
			} else {
				logger.error(ex.getMessage(), ex);
			}
			logger.error("impossible contattare l''url :{}", url);
		}
		return objReturn;
	}

	/**
	 * Same flow as the other urlRequest, with the response body written to os and progress sent to
	 * notifier.
	 */
	public UrlReturn urlRequest(String url, String method, RequestData rdate,
			URLCredentials credentials, OutputStream os,
			DownloadProgressNotifier notifier) {
		UrlReturn objReturn = new UrlReturn();
		objReturn.setStatus("KO");
		try {
			assert (provider != null) : "http provider must not be null";
			if (conf.isFollowRedirect()) {
				try {
					URL uu = getFinalURL(new URL(url));
					url = uu.toString();
				} catch (MalformedURLException ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
			return provider.urlRequest(new URL(url), method, rdate, credentials, os, notifier);
		} catch (Throwable ex) {
			objReturn.setStatus("KO");
			objReturn.setStatusMessage(ex.getMessage());
			if (ex instanceof HttpStatusException) {
				objReturn.setStatus_code(((HttpStatusException) ex)
						.getStatus_code());
				objReturn.setErrordata(((HttpStatusException) ex).getErrodata());
				logger.debug("Error Status Code {}",
						((HttpStatusException) ex).getStatus_code());
				if (ex.getCause() == null)
					logger.error(ex.getMessage(), ex);
				else
					logger.error(ex.getMessage(), ex.getCause());
			} else {
				logger.error(ex.getMessage(), ex);
			}
			logger.error("impossible contattare l''url :{}", url);
		}
		return objReturn;
	}

	/**
	 * Lowercasing first means "HTTP" and "HTTPS" both reach the provider, as does any scheme
	 * beginning with "http".
	 */
	private UrlReturn downloadUrl(URL url, RequestData rdate,
			URLCredentials credentials) {
		UrlReturn objReturn = new UrlReturn();
		objReturn.setStatus("KO");
		try {
			String protocol = url.getProtocol();
			if (protocol.toLowerCase().startsWith("http"))
				objReturn = downloadHttp(url, rdate, credentials);
			else
				objReturn = _downloadUrl(url);

		} catch (Throwable ex) {
			objReturn.setStatus("KO");
			objReturn.setStatusMessage(ex.getMessage());
			if (ex instanceof HttpStatusException) {
				objReturn.setStatus_code(((HttpStatusException) ex)
						.getStatus_code());
				objReturn.setErrordata(((HttpStatusException) ex).getErrodata());
				logger.debug("Error Status Code {}",
						((HttpStatusException) ex).getStatus_code());
				if (ex.getCause() == null)
					logger.error(ex.getMessage(), ex);
				else
					logger.error(ex.getMessage(), ex.getCause());
			} else {
				logger.error(ex.getMessage(), ex);
			}
			logger.error("impossible contattare l''url :{}", url);
		}
		return objReturn;
	}

	/**
	 * Exceptions are left to the caller's catch, which fills the "KO" result.
	 */
	private UrlReturn downloadHttp(URL url, RequestData rdate,
			URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, CertificateException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		if (conf.isFollowRedirect()) {
			url = getFinalURL(url);
		}
		return provider.downloadHttp(url, rdate, credentials);
	}

	/**
	 * Handles schemes other than http, reading the whole body into memory; status stays "KO"
	 * unless a stream was opened.
	 */
	private UrlReturn _downloadUrl(URL url) throws MalformedURLException,
			IOException {
		UrlReturn ret = new UrlReturn();
		ret.setStatus("KO");

		byte[] arrReturn = null;
		Proxy proxy = null;

		NetworkConfig objConfig = this.getConf();
		// A proxy host with no port uses 8080; a non-numeric port makes parseInt throw, which
		// downloadUrl(URL) reports as "KO".
		if (objConfig.getProxy() != null && !objConfig.getProxy().equals("")) {
			if (objConfig.getProxyPort() != null
					&& !objConfig.getProxyPort().equals("")) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(objConfig
						.getProxy(), Integer.parseInt(objConfig.getProxyPort())));
			} else {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(objConfig
						.getProxy(), 8080));
			}
		}

		if (conf.isFollowRedirect()) {
			// For a non-HTTP URL the cast inside getFinalURL fails, which is logged as a warning
			// and leaves the URL unchanged.
			url = getFinalURL(url);
		}
		InputStream objIn = null;
		URL objDownload = url;
		// Percent escapes are decoded so spaces and similar characters reach the file system as
		// real characters.
		String fileUrl = URLDecoder.decode(objDownload.getFile(), "UTF-8");
		if (Platform.isWindows())
			fileUrl = fileUrl.substring(1);
		if (url.getProtocol().toLowerCase().startsWith("file"))
			objIn = new FileInputStream(fileUrl);
		else {
			URLConnection objConn = null;
			// The proxy built above is only used on this branch; file URLs ignore it.
			if (proxy == null)
				objConn = objDownload.openConnection();
			else
				objConn = objDownload.openConnection(proxy);

			objIn = objConn.getInputStream();
			if (objIn != null) {// get cookie
				List<String> cookieList = new ArrayList<String>();
				Map<String, List<String>> headerFields = objConn
						.getHeaderFields();
				for (Map.Entry<String, List<String>> headerFieldEntry : headerFields
						.entrySet()) {
					// The header name is compared without case, and the status line's null key
					// never matches.
					if ("Set-Cookie".equalsIgnoreCase(headerFieldEntry.getKey())) {
						for (String headerValue : headerFieldEntry.getValue()) {
							logger.debug("Cookie found: " + headerValue);
							cookieList.add(headerValue);
						}
					}
				}
				ret.setCookieList(cookieList);

			}
		}
		// Reads in 512-byte chunks until -1; an empty body still ends as "OK" with zero bytes of
		// data.
		if (objIn != null) {
			byte[] buffer = new byte[512];
			ByteArrayOutputStream objOut = new ByteArrayOutputStream();
			try {
				int letti = objIn.read(buffer);
				while (letti != -1) {
					objOut.write(buffer, 0, letti);
					letti = objIn.read(buffer);
				}
			} finally {
				// Closing in finally releases the file or connection stream even when a read fails
				// midway.
				objIn.close();
			}
			arrReturn = objOut.toByteArray();
			ret.setStatus("OK");
			ret.setStatusMessage("OK");
			ret.setData(arrReturn);
		}
		return ret;
	}

	/**
	 * Looks up a certificate revocation list over anonymous LDAP and returns its raw bytes.
	 */
	private UrlReturn downloadLdap(String strUrl) {
		byte[] arrReturn = null;
		UrlReturn ret = new UrlReturn();

		DirContext ctx = null;
		try {
			ret.setStatus("KO");
			NetworkConfig objConfig = this.getConf();
			if (conf != null && conf.isAutomaticProxyDiscovery()) {
				ProxySelector sel = conf.getDefaultproxyselector();
				if (sel != null) {
					URI uri = new URI(strUrl);

					Proxy proxy = null;
					for (Iterator<Proxy> it = sel.select(uri).iterator(); it.hasNext();) {
						proxy = it.next();
						// The first SOCKS proxy offered for the URI wins. The settings are
						// JVM-wide system properties and so affect every later socket in the
						// process.
						if (proxy.type() == Proxy.Type.SOCKS) {
							String ip = ((InetSocketAddress) proxy
									.address()).getAddress().getHostAddress();
							String port = ((InetSocketAddress) proxy
									.address()).getPort()
									+ "";

							System.setProperty("socksProxyHost", ip);
							System.setProperty("socksProxyPort", port);

							break;
						}

					}
				}
			}
			// An LDAP proxy of type "socks" in the config overrides whatever discovery set, with
			// host and port applied independently.
			if ("socks".equals(objConfig.getLdapProxyType()) && objConfig.getLdapProxy() != null
					&& !objConfig.getLdapProxy().equals("")) {
				System.setProperty("socksProxyHost", objConfig.getLdapProxy());

			}
			if ("socks".equals(objConfig.getLdapProxyType()) && objConfig.getLdapProxyPort() != null
					&& !objConfig.getLdapProxyPort().equals("")) {
				System.setProperty("socksProxyPort", objConfig
						.getLdapProxyPort());
			}

			Properties env = new Properties();

			env.put(Context.INITIAL_CONTEXT_FACTORY,
					"com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, strUrl);
			// Anonymous bind with pooling off and a 5000 ms connect limit, so an unreachable
			// server fails after about five seconds.
			env.put(Context.SECURITY_AUTHENTICATION, "none");
			env.put("com.sun.jndi.ldap.connect.pool", "false");
			env.put("com.sun.jndi.ldap.connect.pool.maxsize", "20");
			env.put("com.sun.jndi.ldap.connect.pool.timeout", "5000");
			env.put("com.sun.jndi.ldap.connect.timeout", "5000");

			env.put("com.sun.jndi.ldap.connect.pool.debug", "fine");
			// Asks JNDI to return userCertificate values as byte arrays rather than strings.
			env.put("java.naming.ldap.attributes.binary", "userCertificate");

			ctx = new InitialDirContext(env);
			// Search the container
			String base = strUrl;
			// The full URL string serves as the search base, and the filter matches entries that
			// have a binary certificateRevocationList.
			NamingEnumeration results = ctx.search(base,
					"(certificateRevocationList;binary=*)", null);
			// keep the CRL found in the search results
			while (results.hasMore()) {
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				Attribute attr = attributes.get("certificateRevocationList;binary");
				// Each match overwrites the previous one, so with two entries holding CRLs the
				// second one is returned.
				if (attr != null) {
					logger.debug(" CRL = {}", ((byte[]) attr.get()).length);
					arrReturn = (byte[]) attr.get();
				}

			}
			// Close our JNDI context
			ctx.close();
			// Nulling the context stops the finally block from closing it a second time.
			ctx = null;
			// If no entry had the attribute, the result stays "KO" with no message set.
			if (arrReturn != null) {
				ret.setStatus("OK");
				ret.setStatusMessage("OK");
				ret.setData(arrReturn);
			}

		} catch (Exception ex) {
			ret.setStatus("KO");
			ret.setStatusMessage(ex.getMessage());
			logger.error(ex.getMessage(), ex);
			logger.error("impossible contattare l''url :{}", strUrl);
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException ex) {
					logger.error(null, ex);
				}
			}
		}

		return ret;
	}


	public NetworkConfig getConf() {
		return conf;
	}

	/**
	 * Only the config and logger are replaced; the provider keeps the one it was built with and is
	 * not rebuilt.
	 */
	public void setConf(NetworkConfig conf) {
		this.conf = conf;
		if (this.conf != null)
			this.logger = this.conf.getLogger();
	}

	/**
	 * Silently does nothing when either the store or the provider is null.
	 */
	public void setTrustStore(CertDB cdb, HttpsTrustManagerInterface tmi)
			throws CertDBException {
		if (cdb != null && provider != null)
			provider.setTrustStore(cdb, tmi);
	}

	public void setTrustStore(KeyStore store) {
		if (store != null && provider != null)
			provider.setTrustStore(store);
	}

	/**
	 * Connection timeout in ms, kept in the NetworkConfig the providers read on each request.
	 */
	public void setConnectionTimeout(long cTimeout) {
		// conf must be non-null; the value is stored as text, so 5000 becomes "5000".
		conf.setConnectionTimeOut(String.valueOf(cTimeout));
	}

	/**
	 * Read timeout in ms, kept in the NetworkConfig the providers read on each request.
	 */
	public void setReadTimeout(long rTimeout) {
		// Same precondition and conversion as the connection timeout.
		conf.setReadTimeOut(String.valueOf(rTimeout));
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	private Date getLastModifiedDate(URL url, URLCredentials credentials)
			throws IOException, MalformedURLException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		return provider.getLastModifiedDate(url, credentials);
	}

	public Date getLastModifiedDate(String url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		return provider.getLastModifiedDate(url, credentials);
	}

	/**
	 * Unlike the download methods, provider exceptions propagate to the caller here and in the
	 * accessors below.
	 */
	public Long getContentLengthLong(URL url, URLCredentials credentials)
			throws IOException, MalformedURLException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		return provider.getContentLengthLong(url, credentials);
	}

	public Long getContentLengthLong(String url, URLCredentials credentials)
			throws IOException, MalformedURLException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		return provider.getContentLengthLong(url, credentials);
	}

	public Proxy fech_proxy(URL url) {
		return provider.fech_proxy(url);
	}

	public InputStream getInputStream(URL url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		return provider.getInputStream(url, credentials);
	}

	public MultipartWrapper getMultipartWrapper(URL url,
			URLCredentials credentials) throws MalformedURLException,
			IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		return provider.getMultipartWrapper(url, credentials);
	}

	public java.net.HttpURLConnection getHttpURLConnection(URL url,
			URLCredentials credentials) throws IOException,
			KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, URISyntaxException, UnrecoverableKeyException {
		return provider.getHttpURLConnection(url, credentials);
	}

	/**
	 * Each resolution starts with an empty visited set, so loop detection covers a single call
	 * only.
	 */
	private URL getFinalURL(URL url) {
		return getFinalURL(url, new HashSet<String>());
	}

	private URL getFinalURL(URL url, Set<String> visited) {
		HttpURLConnection con = null;
		// Stops on a repeat: for A→B→A, A and B are recorded, the second A is rejected and A is
		// returned.
		if (!visited.add(url.toString()))
			return url;
		try {
			final boolean originInSSL = url.toString().toLowerCase().startsWith("https");
			con = (HttpURLConnection) url.openConnection();
			// Each hop waits at most 5 s to connect and 5 s to read, and failures end the probe at
			// the current URL.
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			// Turning off automatic following is what lets the 3xx status and Location header be
			// seen here.
			con.setInstanceFollowRedirects(false);
			con.connect();
			@SuppressWarnings("unused")
			InputStream is = con.getInputStream();
			int resCode = con.getResponseCode();
			// Codes 301 to 309 count as redirects; 300 does not, so a Multiple Choices response is
			// left as the final URL.
			if (resCode > 300 && resCode <= 309) {
				String redirectUrl = con.getHeaderField("Location");
				// A redirect without Location cannot be followed, so the current URL stands.
				if (redirectUrl == null) {
					return url;
				}
				// no redirect from https to a non-https url
				if (originInSSL && !redirectUrl.toLowerCase().startsWith("https"))
					return url;

				// A relative Location such as "/new" cannot be parsed by new URL, so that hop
				// fails into the catch and the current URL is returned.
				return getFinalURL(new URL(redirectUrl), visited);
			}
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		} finally {
			// Each hop's connection is released before returning, including hops that threw.
			if (con != null)
				con.disconnect();
		}
		// Reached for non-redirect answers and for any probe failure, so the caller always gets a
		// usable URL.
		return url;
	}

}
