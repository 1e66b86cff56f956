/*
 * Sends HTTP and HTTPS requests through Apache HttpClient for the provider abstraction it extends.
 * Every public operation first builds a fresh CloseableHttpClient in initProvider, which reads
 * timeouts from conf, gets or builds an SSL socket factory, picks a proxy (by probing the
 * configured ProxySelector or from a fixed host and port) and registers proxy and server
 * credentials. retriveResponse then builds the request line, query, body and headers and executes
 * it. urlRequest copies a 200 body into the caller's stream and turns any other status into an
 * HttpStatusException, while the HEAD helpers read single headers. The inner HttpsURLConnection
 * exposes the same machinery through the java.net connection API and resends when its buffered
 * body changes. The timeout fields and usingProxy are instance state that initProvider rewrites
 * and that all calls on one provider share.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.http.arubautils.HttpAdditionalInfoUtils;
import it.sellatec.ellips.capi.http.arubautils.HttpStatusException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.Parameters;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.auth.win.WindowsCredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

import sun.net.www.ParseUtil;
import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;

/**
 * conf, logger, tm, sslTrustAllRoot, sslHallHostVerified, sfactorymap, NULLTRUSTMANAGER and the
 * socket factory cache methods are used here but not declared in this class, so they come from the
 * inherited HTTPProvider side.
 */
public class ApacheHttpClientProvider extends HTTPProvider {

	/**
	 * Milliseconds, handed to RequestConfig; initProvider overwrites both values from conf, so
	 * later requests on the same provider reuse whatever the last initProvider call settled on.
	 */
	int connectionTimeOut = 3000;
	int readTimeOut = 5000;
	/**
	 * Only ever set to true, when a client is built with a proxy, so once one request went through
	 * a proxy it stays true for this provider.
	 */
	boolean usingProxy = false;

	public ApacheHttpClientProvider(NetworkConfig conf, Logger logger) {
		super(conf, logger);
	}

	/**
	 * Builds the request from method, URL, optional RequestData and credentials, applies timeouts
	 * and headers, and executes it on the given client; the caller owns the returned response and
	 * must close it.
	 */
	private CloseableHttpResponse retriveResponse(final CloseableHttpClient httpclient, String method, URL url, RequestData rdate, URLCredentials credentials) throws URISyntaxException, IOException {
		HttpRequestBase req = null;
		CloseableHttpResponse response = null;
		final String methodTO;
		// With no explicit method, a body implies POST and anything else GET; an explicit method
		// is upper-cased, so "put" becomes "PUT".
		if(method==null){
			if(rdate!=null && rdate.getPostdata()!=null){
				methodTO = "POST";
			} else{
				methodTO = "GET";
			}
		} else{
			methodTO = method.toUpperCase();
		}
		HttpRequestBase request;
		// A body forces an entity-enclosing request; rdate.getParam() must then be non-null
		// because it is iterated, and its entries go into the query string even for POST.
		if(rdate!=null && rdate.getPostdata()!=null){
			URIBuilder builder = new URIBuilder(url.toURI());
			for(Parameters p: rdate.getParam()){
				builder.addParameter(p.getNama(), p.getValue());
			}
			// Anonymous subclass so any verb string in methodTO can be sent, including ones
			// without a dedicated HttpClient class.
			HttpEntityEnclosingRequestBase preq = new  HttpEntityEnclosingRequestBase() {

				@Override
				public String getMethod() {

					return methodTO;
				}
			};
			preq.setURI(builder.build());
			// BufferedHttpEntity makes the byte-array body repeatable, so the client can resend
			// it, for instance after an authentication challenge.
			BufferedHttpEntity entity = new BufferedHttpEntity(new InputStreamEntity(new ByteArrayInputStream(rdate.getPostdata())));
			preq.setEntity(entity);
			request = preq;
		} else{
			URIBuilder builder = new URIBuilder(url.toURI());
			// rdate may be null here, as getInputStream passes, in which case the URL is used
			// unchanged.
			if(rdate!=null){
				for(Parameters p: rdate.getParam()){
					builder.addParameter(p.getNama(), p.getValue());
				}
			}
			request = new  HttpRequestBase() {
				@Override
				public String getMethod() {
					return methodTO;
				}
			};
			request.setURI(builder.build());
		}
		// The connect timeout also bounds the wait for a pooled connection; in HttpClient a value
		// of 0 means no timeout at all.
		RequestConfig.Builder builder = RequestConfig.custom();
		builder.setConnectTimeout(connectionTimeOut);
		builder.setConnectionRequestTimeout(connectionTimeOut);
		builder.setSocketTimeout(readTimeOut);

		builder.setRedirectsEnabled(true);
		RequestConfig config = builder.build();
		request.setConfig(config);
		if(logger.isDebugEnabled()){
			logger.debug("Executing request " + request.getRequestLine() + " to " + request);
		}
		// The type picks a Content-Type; for "TSA" with both user and password, a Basic header is
		// built from "user:password", e.g. user "a" and password "b" give "Basic YTpi". Other type
		// strings add nothing.
		if(rdate!=null && rdate.getType()!=null){
			if(rdate.getType().equals("TSA")){
				request.addHeader("Content-Type", "application/timestamp-query");
				if(credentials!=null && 
				   credentials.getUser()!=null && credentials.getPassword()!=null){
					request.addHeader("Authorization", "Basic " + new String(Base64.encode((credentials.getUser() + ":" + credentials.getPassword()).getBytes())));
				}
			} else if(rdate.getType().equals("SOAP")){
				request.addHeader("Content-Type", "text/xml;charset=UTF-8");
			} else if(rdate.getType().equals("JSON")){
				request.addHeader("Content-Type", "application/json");
			} else if(rdate.getType().equals("OCSP")){
				request.addHeader("Content-Type", "application/ocsp-request");
			}
			// An empty action adds no header, while the literal "empty" sends a SOAPAction header
			// with an empty value.
			if(rdate.getSoapAction() != null && !rdate.getSoapAction().equals("") ){
				if(rdate.getSoapAction().equals("empty")){
					request.addHeader("SOAPAction", "");
				}else{
					request.addHeader("SOAPAction", rdate.getSoapAction());
				}
			}
		}
		// setHeader replaces any header of that name, so an explicit accept header or content type
		// overrides the one chosen from the type above.
		if(rdate!=null && rdate.getAcceptHeader() != null){
			request.setHeader(HttpHeaders.ACCEPT, rdate.getAcceptHeader());
		}
		if(rdate!=null && rdate.getContentType() != null){
			request.setHeader(HttpHeaders.CONTENT_TYPE, rdate.getContentType());
		}
		// Applied last with setHeader, so these additional headers override every header set
		// earlier in this method.
		HashMap<String, String> reqHeaders = HttpAdditionalInfoUtils.listAdditionalHeaders();
		if(reqHeaders != null){
			for(String key: reqHeaders.keySet()){
				request.setHeader(key,  reqHeaders.get(key));
			}
		}
		// Any Throwable, including runtime errors, is logged with its stack and rethrown as an
		// IOException carrying only a fixed message.
		try{

			response = httpclient.execute(request);
			logger.debug("----------------------------------------");
			logger.debug(response.getStatusLine().toString());
		} catch(Throwable ex){
			logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			throw new IOException("Errore http");
		}
		return response;
	}

	/**
	 * Status starts as "KO" and becomes "OK" only when a 200 response with an entity is fully
	 * copied; a response without an entity returns "KO" without throwing.
	 */
	@Override
	public UrlReturn urlRequest(URL url, String method, RequestData rdate, URLCredentials credentials, OutputStream os, DownloadProgressNotifier notifier)
			throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		UrlReturn ret = new UrlReturn ();
		ret.setStatus("KO");
		try{
			httpclient = initProvider(connectionTimeOut, readTimeOut,url, credentials);
			response = retriveResponse(httpclient,method, url, rdate, credentials);
			// getContentLength gives -1 when the length is unknown; the notifier first sees (size,
			// 0) before any byte is read.
			long size = response.getEntity() != null ? response.getEntity().getContentLength() : -1;
			long currentSize = 0;
			if(notifier!=null){
				notifier.notify(size, currentSize);
			}
			InputStream objIn = response.getEntity() != null ? response.getEntity().getContent() : null;
			if(objIn != null)  {
				// Any status other than 200, including other 2xx codes, is read to the end and
				// thrown with its status code and body bytes.
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK ){
					byte[] buffer = new byte[64000];
					int letti = objIn.read(buffer);
					ByteArrayOutputStream objOut = new ByteArrayOutputStream();
					while(letti != -1) {
						objOut.write(buffer, 0, letti);
						letti = objIn.read(buffer);
					}
					objOut.close();
					throw new HttpStatusException(response.getStatusLine().getStatusCode(), objOut.toByteArray(), new Exception(""));
				} else{
					// The notifier gets a running total after each read; reads of 64000, 64000 and
					// 22000 bytes report 64000, 128000 and 150000. Actual chunk sizes depend on
					// the stream.
					byte[] buffer = new byte[64000];
					int letti = objIn.read(buffer);
					while(letti != -1) {
						if(notifier!=null){
							currentSize += letti;
							notifier.notify(size, currentSize);
						}    		     
						// os is only written, never closed or flushed here; the caller keeps
						// ownership of it.
						os.write(buffer, 0, letti);
						letti = objIn.read(buffer);
					}
					objIn.close();   
					// Every Set-Cookie header value is collected, matched case-insensitively, in
					// the order the response lists them.
					List<String> cookieList = new ArrayList<String>();
					Header[] headers = response.getAllHeaders();
					for (int i = 0; i < headers.length; i++) {
						Header header = headers[i];
						if("Set-Cookie".equalsIgnoreCase(header.getName()) ){
							logger.debug("Cookie found: " + header.getValue());
							cookieList.add(header.getValue());
						}
					}
					ret.setCookieList(cookieList);
					Header type = response.getFirstHeader("Content-Type");
					ret.setContentType(type != null ? type.getValue() : null);
					String urlpath = url.getHost()+ url.getPort() + url.getDefaultPort() + url.getProtocol();
					conf.getAuth().getOldCredential().remove(urlpath);
					ret.setStatus("OK");
					ret.setStatusMessage("OK");
				}
			}
		}
		finally{
			// Runs also when HttpStatusException is thrown, so response and client are released on
			// every path out of the try.
			if(response!=null){
				response.close();
			}
			if(httpclient!=null){
				httpclient.close();
			}
		}
		return ret;
	}

	/**
	 * Opens a sun.net HttpClient through the given proxy by reflection, first with the (URL,
	 * Proxy, int, boolean) form of New and, if that fails, with the form that also takes an
	 * HttpURLConnection; if both fail, the IOException carries both messages.
	 */
	private HttpClient getNewHttpClient(URL url, Proxy p, int connectTimeout,
			boolean useCache) throws IOException {
		try {
			Method old = HttpClient.class.getMethod("New", URL.class, Proxy.class, int.class, boolean.class);
			return (HttpClient) old.invoke(null, url, p, connectTimeout, useCache);
		} catch(Exception e){

			try{
				HttpURLConnection conn = new HttpURLConnection(url, p);

				Method newm = HttpClient.class.getMethod("New", URL.class, Proxy.class, int.class, boolean.class, HttpURLConnection.class);
				return (HttpClient) newm.invoke(null, url, p, connectTimeout, useCache, conn);
			} catch(Exception e2){
				throw new IOException(e2.getMessage() + "\n" + e.getMessage());
			}
		}

	}

	/**
	 * Sends a HEAD request on a new client and parses the Last-Modified header with the
	 * Date(String) constructor; the client is closed in every case.
	 */
	@Override
	public Date getLastModifiedDate(URL url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		CloseableHttpClient httpclient = initProvider(connectionTimeOut, readTimeOut,url, credentials);

		try{
			HttpHead request = new HttpHead(url.toString());
			HttpResponse  response = httpclient.execute(request);
			String lastModified = response.getFirstHeader("Last-Modified").getValue();
			return new Date(lastModified);
		} finally{
			httpclient.close();
		}

	}

	/**
	 * Same as the full overload with no response interceptor.
	 */
	private CloseableHttpClient initProvider(int connectionTimeOut,
			int readTimeOut, URL url, URLCredentials credentials) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, URISyntaxException {
		return initProvider(connectionTimeOut,readTimeOut, url, credentials, null);
	}
	/**
	 * Builds a new client per call: timeouts, SSL socket factory, proxy, credentials and hostname
	 * verifier, in that order, because the proxy chosen here feeds the credential scopes and
	 * builder settings that follow.
	 */
	private CloseableHttpClient initProvider(int connectionTimeOut,
			int readTimeOut, URL url, URLCredentials credentials,HttpResponseInterceptor interceptor) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, URISyntaxException {
		logger.debug("Init Apache Provider [START]");
		CloseableHttpClient httpclient= null ;
		SSLSocketFactory sf = null;
		HttpHost proxy = null;
		// Only when both conf values exist: "0" sets 0, a number below the floor (3000 connect,
		// 2000 read) keeps the current value, and non-numbers are ignored; e.g. connect "1000"
		// keeps 3000, "10000" sets 10000. Inside this method the bare timeout names are the
		// parameters, so the proxy probe below uses the values passed in.
		if(conf.getConnectionTimeOut()!= null && conf.getReadTimeOut()!=null){
			if(conf.getConnectionTimeOut().equals("0")){
				this.connectionTimeOut = 0;
			}				
			if(conf.getReadTimeOut().equals("0")){
				this.readTimeOut = 0;
			}	
			try{
				int val=Integer.parseInt(conf.getConnectionTimeOut());
				if(val>=3000){
					this.connectionTimeOut = val; 
				}
			} catch(Exception e){
			}
			try{
				int val=Integer.parseInt(conf.getReadTimeOut());
				if(val>=2000){
					this.readTimeOut = val; 
				}
			} catch(Exception e){}
		} else{
			// Every call in this class passes the current field values, so this branch leaves the
			// fields unchanged.
			this.connectionTimeOut = connectionTimeOut;
			this.readTimeOut = readTimeOut;
		}
		logger.debug("Configurato Time out");
		if(url.getProtocol().equals("https")){
			KeyManager[] km = null;
			// Client keys are loaded only for a non-empty keystore; the SunJSSE SunX509 factory is
			// tried first and any failure there falls back to IbmX509. getKeystorepwd() must be
			// non-null.
			if(credentials!=null && credentials.getKeystore()!=null && !credentials.getKeystore().equals("")){
				KeyManagerFactory kmf = null;
				try{
					kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
					kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());
					km =  kmf.getKeyManagers();
				} catch (Exception ex){
					logger.debug("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");
					kmf = KeyManagerFactory.getInstance("IbmX509");
					kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());
					km = kmf.getKeyManagers();
				}
			}
			// With sslTrustAllRoot the trust managers from this.tm are replaced by the single
			// NULLTRUSTMANAGER.
			TrustManager[] tm = this.tm;
			if(sslTrustAllRoot){
				tm = new TrustManager[1];
				tm[0] = NULLTRUSTMANAGER;
			}
			// The cached factory per trust-manager array is used only when no client keys are
			// loaded; the check is repeated under the sfactorymap lock so concurrent builders
			// create and store one factory per array, and factories with client keys are built
			// fresh and never cached.
			if(km==null){
				sf = getSocketFactory(tm);
			}
			if(sf==null) {
				synchronized (sfactorymap) {
					if(km==null){
						sf = getSocketFactory(tm);
					}
					if(sf==null){
						SSLContext sc = null;
						// On a VM whose vendor contains "IBM" the context is requested as
						// "TLSv1.2", otherwise as "SSL"; a null vendor property would throw here.
						if(System.getProperty("java.vm.vendor").contains("IBM")){
							sc = SSLContext.getInstance("TLSv1.2");
						} else{
							sc = SSLContext.getInstance("SSL");
						}
						sc.init(km,tm, null);
						sf = sc.getSocketFactory();
						if(km==null){
							setSocketFactory(tm,sf);
						}
					}
				}
			}
		}
		if(!(url.getHost().equals("localhost") || url.getHost().equals("127.0.0.1")) && conf.isProxyHost(url.toString())){
			if(conf.isAutomaticProxyDiscovery()){
				// Eseguo selezione proxy automatica
				logger.debug("Tenattivo selezione proxy automatica");

				HttpClient http = null;
				ProxySelector sel = conf.getDefaultproxyselector();
				Proxy ProxSel = null;
				if(sel!=null){
					URI uri = url.toURI();
					Iterator<Proxy> it1 = sel.select(uri).iterator();
					// Tries the selector's proxies in order and keeps the first one a probe
					// connection succeeds through; a failed non-direct entry is reported to the
					// selector, and if it was the last, no proxy is used.
					while (it1.hasNext()){
						ProxSel = it1.next();
						try {
							http = getNewHttpClient(url,ProxSel, connectionTimeOut, false);
							http.setReadTimeout(readTimeOut);
							http.closeServer();
							break;
						}
						catch (IOException ioex){
							logger.error("Errore connessione proxy:"+ProxSel.address(), ioex);
							if (ProxSel != Proxy.NO_PROXY){
								sel.connectFailed(uri, ProxSel.address(), ioex);
								if (!it1.hasNext()){
									proxy = null;
									ProxSel = null;
									break;
								}
							} else{
								proxy = null;
								ProxSel = null;
							}
						}
					}
				}
				// A DIRECT choice means no proxy; otherwise the HttpHost uses the resolved IP when
				// the address is resolved, else the host name.
				if(ProxSel!=null && ProxSel.type() != Proxy.Type.DIRECT){
					InetSocketAddress sa = (InetSocketAddress)ProxSel.address();
					proxy = new HttpHost(sa.getAddress() != null ? sa.getAddress().getHostAddress() : sa.getHostName(), sa.getPort());
				}
			} else if(conf.getProxy()!=null && !conf.getProxy().equals("")) {
				// An empty or missing port defaults to 8080 with scheme http; a non-numeric port
				// makes parseInt throw NumberFormatException.
				if(conf.getProxyPort()!=null && !conf.getProxyPort().equals("")){
					if(logger.isDebugEnabled()){
						logger.debug("Richiesta poroxy non automatica:"+conf.getProxy()+":"+conf.getProxyPort());
					}
					proxy = new HttpHost(conf.getProxy(), Integer.parseInt(conf.getProxyPort()),"http");
				} else{
					if(logger.isDebugEnabled()){
						logger.debug("Richiesta poroxy non automatica:"+conf.getProxy()+":"+8080);
					}
					proxy = new HttpHost(conf.getProxy(), 8080,"http");
				}
			}
		}
		logger.debug("Configurato Proxy");
		HttpClientBuilder cb= null;
		// On Windows the WinHttpClients builder is used even when integrated auth is unavailable,
		// in which case that fact is only logged.
		if(Platform.isWindows()) {
			if (!WinHttpClients.isWinAuthAvailable()) {
				logger.debug("Integrated Win auth is not supported!!!");
			}
			cb= WinHttpClients.custom();							  				   
		}
		else{ 
			cb= HttpClients.custom();
		}
		if(proxy != null){
			usingProxy = true;
		}
		cb.setProxy(proxy);

		CredentialsProvider credsProvider = null;
		if(Platform.isWindows()){
			credsProvider= new WindowsCredentialsProvider(new SystemDefaultCredentialsProvider());
		} else{
			credsProvider = new BasicCredentialsProvider();
		}
		// Proxy credentials are registered only with a non-empty proxy password, scoped to the
		// proxy host and port.
		if(proxy!=null ){
			if(conf.getPasswordProxy() != null && !conf.getPasswordProxy().isEmpty()){
				Credentials proxy_creds = new UsernamePasswordCredentials(conf.getUserProxy(), conf.getPasswordProxy());
				AuthScope authScope = new AuthScope(proxy);
				credsProvider.setCredentials(authScope, proxy_creds);
				cb.setProxy(proxy).setDefaultCredentialsProvider(credsProvider);
			} else{
				cb.setProxy(proxy);
			}
		}
		if(credentials!=null && credentials.getUser()!=null && !credentials.getUser().equals("")){
			Credentials creds = new UsernamePasswordCredentials(credentials.getUser(), credentials.getPassword());
			// url.getPort() is -1 without an explicit port, and AuthScope treats -1 as any port,
			// so the credentials then apply to every port of that host.
			AuthScope authScope = new AuthScope(new HttpHost(url.getHost(), url.getPort()));
			credsProvider.setCredentials(authScope, creds);
		}

		// Set unconditionally so the credentials provider is attached even when there is no proxy;
		// a null proxy leaves the client routing directly.
		cb.setProxy(proxy)
		.setDefaultCredentialsProvider(credsProvider);
		// BROWSER_COMPATIBLE is the default; sslHallHostVerified switches to ALLOW_ALL, which
		// accepts any host name in the certificate.
		X509HostnameVerifier hostNameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		if(sslHallHostVerified){
			hostNameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
		}
		// A prepared factory is wrapped in HttpClient's legacy SSLSocketFactory with the verifier;
		// without one, for https only the verifier is set and the builder's own SSL setup applies.
		if(sf!=null && url.toString().startsWith("https:")){

			org.apache.http.conn.ssl.SSLSocketFactory sfa= new  org.apache.http.conn.ssl.SSLSocketFactory(sf,hostNameVerifier);
			cb.setSSLSocketFactory(sfa); 

		} else if(url.toString().startsWith("https:")){
			cb.setHostnameVerifier(hostNameVerifier);
		}
		// Added last in the response chain; HttpsURLConnection uses this to read TLS session
		// details after each response.
		if(interceptor!=null){
			cb.addInterceptorLast(interceptor);
		}
		httpclient = cb.build();
		logger.debug("Init Apache Provider [END]");
		return httpclient;

	}

	/**
	 * Sends a HEAD request and parses Content-Length as a Long; a non-numeric value throws
	 * NumberFormatException, and the client is closed in every case.
	 */
	@Override
	public Long getContentLengthLong(URL url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		CloseableHttpClient httpclient =httpclient= initProvider(connectionTimeOut, readTimeOut,url, credentials);


		try{
			HttpHead request = new HttpHead(url.toURI());
			HttpResponse  response = httpclient.execute(request);
			String content = response.getFirstHeader("Content-Length").getValue();
			return new Long(content);
		} finally{
			httpclient.close();
		}
	}

	/**
	 * Runs the same proxy probe as initProvider with fixed 3000 and 5000 millisecond timeouts, but
	 * returns the Proxy itself, including a direct one; it returns null without a selector, with
	 * an empty selection or when probing leaves no entry.
	 */
	@Override
	public Proxy fech_proxy(URL url) {
		int connectionTimeOut = 3000;
		int readTimeOut = 5000;
		Proxy proxy = null;
		logger.debug("Tenattivo selezione proxy automatica");

		HttpClient http = null;
		ProxySelector sel = conf.getDefaultproxyselector();
		Proxy ProxSel = null;
		if(sel!=null){
			URI uri = ParseUtil.toURI(url);
			Iterator<Proxy> it1 = sel.select(uri).iterator();
			while (it1.hasNext()){
				ProxSel = it1.next();
				try {
					http = getNewHttpClient(url,ProxSel, connectionTimeOut, false);
					http.setReadTimeout(readTimeOut);
					http.closeServer();
					break;
				}
				catch (IOException ioex){
					logger.error("Errore connessione proxy:"+ProxSel.address(), ioex);
					if (ProxSel != Proxy.NO_PROXY){
						sel.connectFailed(uri, ProxSel.address(), ioex);
						if (!it1.hasNext()){
							proxy = null;
							ProxSel = null;
							break;
						}
					} else{
						proxy = null;
						ProxSel = null;
					}
				}
			}
		}
		if(ProxSel!=null){
			proxy = ProxSel;
		}
		return proxy;
	}
	
	/**
	 * Only turns the string into a URL, so a malformed string fails with MalformedURLException
	 * before any request.
	 */
	@Override
	public Date getLastModifiedDate(String url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		return getLastModifiedDate(new URL(url), credentials);
	}

	/**
	 * Sends a GET with no request data and returns the body wrapped with its response, whatever
	 * the status code; reading and closing the stream is up to the caller.
	 */
	@Override
	public InputStream getInputStream(URL url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		InputStream objRet = null;
		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;
		httpclient = initProvider(connectionTimeOut, readTimeOut, url, credentials);
		response = retriveResponse(httpclient, null, url, null, credentials);
		objRet = new CloseClientInputStream(response, response.getEntity().getContent());
		return objRet;
	}

	/**
	 * The client built here, with its proxy, SSL and credential setup, is handed with the URL to
	 * ApacheHttpClientMultipartWrapper.
	 */
	@Override
	public MultipartWrapper getMultipartWrapper(URL url, URLCredentials credentials) throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		CloseableHttpClient client = initProvider(connectionTimeOut, readTimeOut, url, credentials);
		return new ApacheHttpClientMultipartWrapper(client, url);
	}

	/**
	 * Only turns the string into a URL, so a malformed string fails with MalformedURLException
	 * before any request.
	 */
	@Override
	public Long getContentLengthLong(String url, URLCredentials credentials)
			throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException {
		return getContentLengthLong(new URL(url), credentials);
	
	}

	/**
	 * The adapter below is returned for http URLs too, since it routes everything through the
	 * Apache client.
	 */
	@Override
	public java.net.HttpURLConnection getHttpURLConnection(URL url,
			URLCredentials credentials) throws IOException, KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			URISyntaxException {
		return new HttpsURLConnection(url, credentials);
	}

	/**
	 * Adapts the Apache client to the HttpsURLConnection API: the client is built in the
	 * constructor, the request is sent lazily on the first response accessor, request properties
	 * and the written body are collected locally until then, and TLS details are filled by a
	 * response interceptor.
	 */
	private class HttpsURLConnection extends javax.net.ssl.HttpsURLConnection{

		private URLCredentials credentials;
		private Map<String, String> requestProperties = new HashMap<String, String>();

		/**
		 * These stay null until a response arrives over a connection with an SSL session; a plain
		 * http response leaves them null.
		 */
		private Certificate[] certificates = null;
		private Certificate[] localCertificates = null;
		private String cipherSuit;
		@Override
		public String getCipherSuite() {
			return cipherSuit;
		}

		@Override
		public Certificate[] getLocalCertificates() {
			return localCertificates;
		}

		@Override
		public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
			return certificates;
		}

		/**
		 * Holds the latest executed response; each exec replaces it.
		 */
		private CloseableHttpResponse response = null;
		private CloseableHttpClient client = null;
		private OutputStream out = new ConnectionOutputStream(); 
		/**
		 * Set by every write or flush on out and cleared by exec; execIfNeeded resends when it is
		 * true.
		 */
		private boolean changed = false;


		/**
		 * The interceptor copies peer certificates, cipher suite and local certificates from the
		 * live connection's SSL session into this object after each response.
		 */
		public HttpsURLConnection(URL url, URLCredentials credentials) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, URISyntaxException, UnrecoverableKeyException {
			super(url);
			this.credentials = credentials;
			client = ApacheHttpClientProvider.this.initProvider(connectionTimeOut, readTimeOut,url, credentials, new HttpResponseInterceptor(){
				public void process(HttpResponse hr, HttpContext hc) throws HttpException, IOException {
					ManagedHttpClientConnection routedConnection = (ManagedHttpClientConnection)
							hc.getAttribute(HttpCoreContext.HTTP_CONNECTION);
					if (routedConnection.isOpen()) {
						SSLSession sslSession = routedConnection.getSSLSession();
						if (sslSession != null) {
							certificates = sslSession.getPeerCertificates();
							cipherSuit = sslSession.getCipherSuite();
							localCertificates = sslSession.getLocalCertificates();
						}
					}
				}

			});
		}
		/**
		 * Closes the client, drops the local properties and clears the headers held by
		 * HttpAdditionalInfoUtils; connected becomes false even if closing fails.
		 */
		@Override
		public void disconnect() {
			try{
				client.close();
				requestProperties=null;
				HttpAdditionalInfoUtils.clearHeaders();
				response = null;
			} catch(IOException ex){
				logger.error(ex.getMessage(), ex);
			} finally{
				connected = false;
			}
		}

		@Override
		public boolean usingProxy() {
			return usingProxy;
		}

		/**
		 * Sends the request each time it is called, even when already connected, and wraps any
		 * failure in a new IOException.
		 */
		@Override
		public void connect() throws IOException {
			try{
				exec();
				connected = true;
			} catch(IOException ex){
				throw new IOException(ex);
			} catch(URISyntaxException ex){
				throw new IOException(ex);
			}
		}

		/** Sends the request on first use, and again when it changed since. */
		private void execIfNeeded() throws IOException, URISyntaxException {
			if(!connected){
				connect();
			} else if(changed){
				exec();
			}
		}

		/**
		 * The request method goes both into RequestData's type and the method argument, so none of
		 * the TSA, SOAP, JSON or OCSP header cases match; only a POST with buffered bytes sends a
		 * body.
		 */
		private void exec() throws IOException, URISyntaxException {
			RequestData data= new RequestData();
			data.setType(getRequestMethod());
			if(data.getType().equalsIgnoreCase("POST") && ((ByteArrayOutputStream) out).size()> 0){
				data.setPostdata(((ByteArrayOutputStream) out).toByteArray());
			}
			// Local request properties are merged into HttpAdditionalInfoUtils' additional headers
			// just before sending, replacing any earlier values for the same keys.
			HttpAdditionalInfoUtils.getAdditionalHeaders().putAll(requestProperties);   
			response = retriveResponse(client, getRequestMethod(), url, data, credentials);
			setResponseCode(response.getStatusLine().getStatusCode());
			setResponseMessage(response.getStatusLine().getReasonPhrase());
			changed = false;	
			// The buffer is replaced after each exchange, so a later write starts a new body
			// instead of appending to the one already sent.
			out.close();
			out = new ConnectionOutputStream();
		}

		/**
		 * Sets the field inherited from java.net.HttpURLConnection that getResponseCode returns.
		 */
		public void setResponseCode(int responseCode){
			this.responseCode = responseCode;
		}
		public void setResponseMessage(String responseMessage){
			this.responseMessage = responseMessage;
		}

		/**
		 * Reports the provider's current connect timeout, not a value given to setConnectTimeout
		 * on this connection.
		 */
		@Override
		public int getConnectTimeout() {
			return connectionTimeOut;
		}

		/**
		 * May trigger the exchange: the first call sends, and a later call resends if the body
		 * changed.
		 */
		@Override
		public int getResponseCode() throws IOException  {
			try{
				execIfNeeded();
			} catch(URISyntaxException ex){
				throw new IOException(ex);
			}
			return responseCode;
		}

		@Override
		public String getResponseMessage() throws IOException {
			try{
				execIfNeeded();
			} catch(URISyntaxException ex){
				throw new IOException(ex);
			}
			return responseMessage;
		}

		/**
		 * A response without an entity, such as one to HEAD, makes getEntity() return null; that
		 * NullPointerException is reported as an IOException.
		 */
		@Override
		public InputStream getInputStream() throws IOException {
			try{
				execIfNeeded();
				return response.getEntity().getContent();  
			} catch(NullPointerException ex){
				throw new IOException(ex);
			} catch(URISyntaxException ex){
				throw new IOException(ex);
			}

		}

		/**
		 * Like java.net connections, asking for the output stream turns a GET into a POST; the
		 * same buffer is returned until the next exec.
		 */
		@Override
		public OutputStream getOutputStream() throws IOException  {
			if(doOutput){

				if(getRequestMethod().equals("GET")){
					setRequestMethod("POST");
				}
				return out;
			}
			throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
		}

		/**
		 * Kept only in the local map until exec, a later value for the same key replaces the
		 * earlier one.
		 */
		@Override
		public void setRequestProperty(String key, String value) {
			requestProperties.put(key, value);
		}

		/**
		 * Marks the connection as changed on every write and on flush, so even a flush with no new
		 * bytes causes a resend on the next response accessor.
		 */
		private class ConnectionOutputStream extends ByteArrayOutputStream {

			@Override
			public void write(byte[] b) throws IOException {
				super.write(b);
				changed=true;
			}

			@Override
			public synchronized void write(int b) {
				super.write(b);
				changed=true;
			}

			@Override
			public synchronized void write(byte b[], int off, int len) {
				super.write(b, off, len);
				changed=true;
			}

			@Override
			public void flush() throws IOException {
				super.flush();
				changed=true;
			}

		}

	}
	
}
