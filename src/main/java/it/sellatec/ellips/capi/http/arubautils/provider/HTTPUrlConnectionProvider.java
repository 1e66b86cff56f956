/*
 * Opens and configures HttpURLConnection instances, runs requests on them and turns HTTP failures
 * into exceptions. Every public request method first calls initProvider, which applies timeouts,
 * registers the configuration and credentials in the shared auth maps, picks or builds a TLS
 * socket factory, chooses a proxy and opens the connection. Then retriveInputStream sets headers,
 * method and body and opens the response stream. urlRequest copies that stream into the caller's
 * OutputStream and collects cookies. Keyless socket factories are cached through the inherited
 * getSocketFactory/setSocketFactory, guarded by HTTPProvider.sfactorymap.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import it.sellatec.ellips.capi.http.arubautils.HttpAdditionalInfoUtils;
import it.sellatec.ellips.capi.http.arubautils.HttpStatusException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.Parameters;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.http.util.StreamUtils;

import java.io.ByteArrayOutputStream;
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
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * <p>Concrete implementation for HttpURLConnection provider for the standard Java runtime.
 * 
 * <p>This class uses HttpURLConnection class.
 */
public class HTTPUrlConnectionProvider extends HTTPProvider {

  public HTTPUrlConnectionProvider(NetworkConfig conf, Logger logger) {
    super(conf, logger);
  }
  
  /**
   * Default connect and read timeouts in milliseconds, passed into initProvider. initProvider only
   * changes its parameters of the same name, so these fields keep their values across calls.
   */
  int connectionTimeOut = 3000;
  int readTimeOut = 5000;
  
  
  /**
   * Builds the request headers, applies the method, writes any body, then opens the response
   * stream. Later steps overwrite earlier ones for the same header name, because
   * setRequestProperty replaces values. The order is: type-derived headers, then Accept and
   * explicit Content-Type, then the RequestData parameters, then the additional headers.
   */
  private InputStream retriveInputStream(HttpURLConnection httpConn,String method,RequestData rdate,URLCredentials credentials) throws IOException{
    
    InputStream objIn;
    
    // Headers are gathered in a map first, so a later put for the same key, such as an explicit
    // Content-Type, replaces the type-derived one before anything reaches the connection.
    HashMap<String,String>  lstProperty = new HashMap<String, String>();
    if(rdate != null && rdate.getType() != null) {
      if(rdate.getType().equals("TSA")){
        
        lstProperty.put("Content-Type", "application/timestamp-query");
        
        if(credentials != null && credentials.getUser() != null && credentials.getPassword() != null) {
          // Basic credentials are Base64 of "user:password" encoded with the platform default
          // charset. User "a" and password "b" encode the text "a:b".
          lstProperty.put("Authorization", "Basic " + new String(Base64.encode((credentials.getUser() + ":" + credentials.getPassword()).getBytes())));  
        }
        
      } else if(rdate.getType().equals("SOAP")){
        
        lstProperty.put("Content-Type", "text/xml;charset=UTF-8");
      
      } else if(rdate.getType().equals("JSON")){
        
        lstProperty.put("Content-Type", "application/json");
      
      } else if(rdate.getType().equals("OCSP")){
        
        lstProperty.put("Content-Type", "application/ocsp-request");
        
      }
      
      // An empty SOAP action adds no header. The literal value "empty" sends a SOAPAction header
      // with an empty value.
      if(rdate.getSoapAction() != null && !rdate.getSoapAction().equals("")) {
        if(rdate.getSoapAction().equals("empty")){
          lstProperty.put("SOAPAction", "");
        } else {
          lstProperty.put("SOAPAction", rdate.getSoapAction());       
        }        
      }
      
    }
    
    if(rdate != null && rdate.getAcceptHeader() != null) {
      lstProperty.put("Accept",  rdate.getAcceptHeader());
    }
    
    if(rdate != null && rdate.getContentType() != null) {
      
      lstProperty.put("Content-Type", rdate.getContentType());
      
      // Adds Basic auth for timestamp queries only when no type is set. With type "TSA" the header
      // was already added above.
      if(rdate.getContentType().equals("application/timestamp-query") 
          && rdate.getType() == null
          && credentials != null 
          && credentials.getUser() != null 
          && credentials.getPassword() != null) {
        
        lstProperty.put("Authorization", "Basic " + new String(Base64.encode((credentials.getUser() + ":" + credentials.getPassword()).getBytes())));
      }
      
    }
        
    for(String strKey : lstProperty.keySet()){
      httpConn.setRequestProperty(strKey, lstProperty.get(strKey));
    }
  
    if(rdate != null) {
      // Runs whenever rdate is non-null, so getParam must then return a non-null collection.
      for(Parameters p : rdate.getParam()) {
        httpConn.setRequestProperty(p.getNama(), p.getValue());
      }
    }
    
    // Applied last, so these headers override any header of the same name set above.
    HashMap<String,String> headers = HttpAdditionalInfoUtils.listAdditionalHeaders();
    if(headers != null){
      for(String key : headers.keySet()){
        httpConn.setRequestProperty(key, headers.get(key));
      }  
    }
        
    
    if(method != null) {
      // The method is uppercased, so "post" is sent as "POST".
      httpConn.setRequestMethod(method.toUpperCase());
    }
    
    
    // A body is sent only when postdata or a post stream exists. A null method then defaults to
    // POST, while an explicit method is kept. The byte array wins over the stream when both are
    // set.
    if(rdate != null && (rdate.getPostdata() != null || rdate.getPostStream() != null) ){
      if(method == null) {
          httpConn.setRequestMethod("POST");
      }
      httpConn.setDoOutput(true);
      httpConn.setDoInput(true);      
      OutputStream objStream = null;
      try {
        objStream = httpConn.getOutputStream();        
        if(rdate.getPostdata() != null) {
          objStream.write(rdate.getPostdata());
        } else {
          StreamUtils.copyStream(rdate.getPostStream(), objStream);
        }
      } finally {
        // Closing in finally releases the request stream even when the write fails.
        if(objStream != null) {
          objStream.close();
        }
      }
      
    }
    
    // For error statuses getInputStream throws IOException, which urlRequest catches to read the
    // error body.
    objIn = httpConn.getInputStream();
    
    return objIn;
    
  }
  
  
  /**
   * Returns a UrlReturn whose status stays "KO" until the whole body has been copied to os. HTTP
   * error codes surface as HttpStatusException. Other I/O failures are rethrown unchanged.
   */
  @Override
  public UrlReturn urlRequest(URL url,String method,RequestData rdate,URLCredentials credentials,OutputStream os,DownloadProgressNotifier notifier)
      throws MalformedURLException, IOException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException,
      CertificateException, UnrecoverableKeyException,
      KeyManagementException, URISyntaxException {
    
    InputStream objIn = null;
    UrlReturn ret = new UrlReturn();
    ret.setStatus("KO");    
    HttpURLConnection httpConn = initProvider(connectionTimeOut, readTimeOut, url, credentials,(rdate == null ? null : rdate.getType()));
    try {
      objIn = retriveInputStream(httpConn, method, rdate, credentials);
      // The total size is -1 when the server sends no length, and the notifier receives that value
      // as is. A first notification with 0 bytes is sent before reading starts.
      long size = httpConn.getContentLength();
      long currentSize = 0;
      if(notifier != null) {
        notifier.notify(size, currentSize);
      }
      if(objIn != null) {
        try {
          // Copies the body in 64000-byte reads. For a 150000-byte body whose reads fill the
          // buffer, the notifier sees 0, 64000, 128000 and 150000.
          byte[] buffer = new byte[64000];
          int letti = objIn.read(buffer);   
          for(;letti != -1;letti = objIn.read(buffer)) {
            if(notifier != null) {
              currentSize = currentSize + letti;
              notifier.notify(size, currentSize);
            }          
            os.write(buffer, 0, letti);
          }
          objIn.close();
          ret.setStatus("OK");
          ret.setStatusMessage("OK");
          
          List<String> cookieList = new ArrayList<String>();
          Map<String, List<String>> headerFields = httpConn.getHeaderFields();
          
          // Header names are compared case-insensitively. The status-line entry has a null key,
          // which equalsIgnoreCase rejects.
          for (Map.Entry<String,List<String>> headerFieldEntry : headerFields.entrySet()) {
              if ("Set-Cookie".equalsIgnoreCase(headerFieldEntry.getKey())) {
                  for (String headerValue : headerFieldEntry.getValue()) {
                      logger.debug("Cookie found: " + headerValue);
                      cookieList.add(headerValue);
                  }
              }
          }
          
          ret.setCookieList(cookieList);
          ret.setContentType(httpConn.getContentType());
          
          String urlpath = url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
          conf.getAuth().getOldCredential().remove(urlpath);
        } finally {
          objIn.close();
        }
      }
      
    } catch (IOException ex) {
      logger.debug("IOException nella chiamata all'url "+url.toString() + " : " + ex.getMessage(), ex);
      
      // A response code other than 200 and -1 means the server sent an error status. Its body is
      // read into errordata and wrapped with the code and cause. With 200 or -1 the original
      // exception is rethrown.
      if(httpConn.getResponseCode() != HttpURLConnection.HTTP_OK && httpConn.getResponseCode() != -1) {
        
        InputStream inerr = null;
        try {
          
          
          inerr = httpConn.getErrorStream();
          if(inerr != null) {
            byte[] buffererr = new byte[64000];
            int letti = inerr.read(buffererr);
            ByteArrayOutputStream objOuterr = new ByteArrayOutputStream();
            for(;letti != -1;letti = inerr.read(buffererr)) {
              objOuterr.write(buffererr, 0 , letti);
            }        
            ret.setErrordata(objOuterr.toByteArray());
          }
        } catch(Exception e) {
          
        } finally {
          if(inerr != null) {
            try{
              inerr.close();
            }catch(Exception e) {}
          }
        }
        
        HttpStatusException httperror = new HttpStatusException(httpConn.getResponseCode(),ret.getErrordata(),ex);            
        throw httperror;    
      } else {
        throw ex;
      }
    }
    
    return ret;
  }

  
  /**
   * Always logs an error and throws IOException, whatever the arguments.
   */
  private Object getNewHttpClient(URL url,Proxy p,int connectTimeout,boolean useCache) throws IOException{
    logger.error("UNSUPPORTED PROXY FECH JDK 9");
    throw new IOException("UNSUPPORTED PROXY FECH JDK 9");
  }
  
  
  /**
   * Sends a HEAD request. getLastModified returns 0 when the header is absent, which yields a Date
   * at the epoch.
   */
  @Override
  public Date getLastModifiedDate(URL url, URLCredentials credentials)
      throws MalformedURLException, IOException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException,
      KeyManagementException {
    HttpURLConnection httpConn = initProvider(connectionTimeOut, readTimeOut, url, credentials, null);
    httpConn.setRequestMethod("HEAD");
    httpConn.connect();
    return new Date(httpConn.getLastModified());
  }
  
  
  /**
   * Applies the setup steps in a fixed order. The proxy must be chosen before openConnection,
   * which binds it to the connection. Timeouts and the socket factory are applied to the opened
   * connection.
   */
  private HttpURLConnection initProvider(int connectionTimeOut, int readTimeOut, URL url,URLCredentials credentials,String type) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException{
    logger.debug("Init Provider [START]");
    HttpURLConnection httpConn = null;
    
    SSLSocketFactory sf = null;
    Proxy proxy = null;
    
      
    // Overrides happen only when both configured values are non-null. "0" disables that timeout.
    // Other numbers replace the default only at or above a minimum: 3000 for connect and 2000 for
    // read. A read value of "1500" keeps 5000, and "8000" gives 8000. Non-numeric values are
    // ignored.
    if(conf.getConnectionTimeOut() != null && conf.getReadTimeOut() != null){
      if(conf.getConnectionTimeOut().equals("0")){
        connectionTimeOut=0;  
      }
      if(conf.getReadTimeOut().equals("0")){
        readTimeOut=0;
      }
      
      try{
        int val = Integer.parseInt(conf.getConnectionTimeOut());
        if(val >= 3000){
          connectionTimeOut = val;
        }  
      }catch(Exception e){}
      
      try{
      
        int val = Integer.parseInt(conf.getReadTimeOut());
        if(val >= 2000){
          readTimeOut = val;
        }  
      }catch(Exception e){}
      
      
      
    }
    
    // Registers the configuration under the current thread id as a string, so lookups made during
    // this thread's request can find it.
    conf.getAuth().getConfig_forthread().put("" + Thread.currentThread().getId(), conf);
    
    // Credentials with a non-empty user are stored under thread name plus host, port, default port
    // and protocol. The "TSA" type is skipped, because retriveInputStream sends those credentials
    // as a header instead.
    if(credentials != null && credentials.getUser() != null && !credentials.getUser().equals("")) {
      if(type != null && type.equals("TSA")){
        logger.debug("Per la TSA Aggiunte credenziali in HEADER");
      } else {
        logger.debug("Aggiute Credenziali per utente :{} thread id {}",credentials.getUser(), Thread.currentThread().getId());
        String t_name = Thread.currentThread().getName();
        String urlpath = t_name + url.getHost() + url.getPort() + url.getDefaultPort() + url.getProtocol();
        conf.getAuth().getCredentilas().put(urlpath, credentials);
      }
    }
    
    
    if(url.getProtocol().equals("https")){
      KeyManager[] km = null;
      // A client keystore enables a client key. SunX509 from SunJSSE is tried first, and any
      // failure falls back to IbmX509. If the fallback fails too, its exception propagates.
      if(credentials != null && credentials.getKeystore() != null && !credentials.getKeystore().equals("")){

        KeyManagerFactory kmf = null;
        
        try {
          
          kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
          kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray());
          km = kmf.getKeyManagers();
          
        } catch(Exception ex){
          logger.debug("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");
          
          kmf = KeyManagerFactory.getInstance("IbmX509");
          kmf.init(credentials.getKeystore(), credentials.getKeystorepwd().toCharArray()); 
          km = kmf.getKeyManagers();
        }
      }
      
      // L'istanza biblioteca SSL client senza chiave utilizza una cache
      if(km == null) {
        sf = getSocketFactory(tm);
      }
      // Double-checked lookup: the cache is checked again inside the lock, so concurrent threads
      // build and store at most one keyless factory for the same tm.
      if(sf == null) {
        
        synchronized(HTTPProvider.sfactorymap){

          if(km == null) {
            sf = getSocketFactory(tm);
          }
          
          if(sf == null) {
            
            SSLContext sc = null;
            // IBM VMs get a "TLSv1.2" context and all others "SSL". A null key manager array means
            // no client certificate is presented.
            if(System.getProperty("java.vm.vendor").contains("IBM")){
              sc = SSLContext.getInstance("TLSv1.2");
            } else {
              sc = SSLContext.getInstance("SSL");
            }
            
            sc.init(km, tm, null);
            
            sf = sc.getSocketFactory();
            
            // Only keyless factories go to the cache, so a factory holding a client key is rebuilt
            // on every call.
            if(km == null) {
              // Non va in cache le istanze di biblioteche con chiavi privare
              setSocketFactory(tm, sf);
            }
          
          }
            
        
        }
      }

    }
    
    // Loopback hosts by these two literal names always connect directly. Otherwise
    // conf.isProxyHost decides whether this URL uses a proxy at all.
    if(!url.getHost().equals("localhost") && !url.getHost().equals("127.0.0.1") ){
    
      if(conf.isProxyHost(url.toString())){
        
        if(conf.isAutomaticProxyDiscovery()){

          logger.debug("Tentativo selezione proxy automatica");
          
          Object http =  null;
          
          ProxySelector sel = conf.getDefaultproxyselector();
          
          proxy = null;
          if(sel != null){
            
            URI uri = null;
            try{
              uri = url.toURI();
              
            }catch(URISyntaxException ex){
              logger.error(ex.getMessage(),ex);
            }
            
            // Takes the first selector entry that is not NO_PROXY and copies it. If the list holds
            // only NO_PROXY, or the URI conversion failed and an empty list is used, proxy stays
            // null and the connection is direct.
            for (Iterator<Proxy> it1 = (uri == null ? new ArrayList<Proxy>() : sel.select(uri)).iterator(); it1.hasNext();) {
              proxy = it1.next();
              try {
                
                if(proxy == Proxy.NO_PROXY) {
                  proxy = null;
                } else {
                  proxy = new Proxy(proxy.type(),proxy.address());
                  
                  logger.debug("Utilizzo il proxy : " + proxy.type() + " - " + proxy.address());
                  break;
                }
                
                
              } catch (Exception ioex) {
                logger.error("Errore connessione proxy:"+proxy.address(),ioex);
                
                if(proxy != Proxy.NO_PROXY) {
                  // Reports the failed proxy to the selector. After the last entry, proxy is reset
                  // to null so the connection goes direct.
                  sel.connectFailed(uri, proxy.address(), new IOException(ioex));
                  if(!it1.hasNext()) {
                    proxy = null;
                    break;                
                  }
                } else {
                  proxy = null;
                }
              }
            }
            
            
          }
          
          
        } else {
          // Manual proxy: requires a non-empty host and uses port 8080 when no port is configured.
          // A non-numeric port makes parseInt throw, and that exception leaves the method.
          if(conf.getProxy() != null && ! conf.getProxy().equals("")){
            if(conf.getProxyPort() != null && !conf.getProxyPort().equals("")){
              if(logger.isDebugEnabled()){
                logger.debug("Richiesta proxy non automatica:"+conf.getProxy()+":"+conf.getProxyPort());
              }
              proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(conf.getProxy(), Integer.parseInt(conf.getProxyPort())));    
            } else {
              
              if(logger.isDebugEnabled()){
                logger.debug("Richiesta poroxy non automatica:"+conf.getProxy()+":8080");
              }
              proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(conf.getProxy(), 8080));  
            }
            
          }
          
        }
        
      }
    
    }

    URL objDownload;
    URLConnection objConn;
    
    objDownload = url;
    objConn = null;
  
    if(proxy == null){
      logger.debug("Connessione diretta.");
      objConn = objDownload.openConnection();  
    } else {
      
      objConn = objDownload.openConnection(proxy);
      
    }
    
    // The cast expects an http or https URL. Any other protocol yields a connection that is not an
    // HttpURLConnection.
    httpConn = (HttpURLConnection)objConn;
    
    
    
    
    httpConn.setInstanceFollowRedirects( true );
  
    httpConn.setConnectTimeout(connectionTimeOut);                
    httpConn.setReadTimeout(readTimeOut);
  
    if(sf != null){
      
      // The factory is applied only to HTTPS connections. An http URL never builds one anyway.
      if(httpConn instanceof HttpsURLConnection){
        ((HttpsURLConnection)httpConn).setSSLSocketFactory(sf);
        
        
      }
    }
    
    
    logger.debug("Init Provider [END]");
    

    return httpConn; 
    
  }

  /**
   * Sends a HEAD request. Reading the length connects implicitly and returns -1 when the server
   * sends no length.
   */
  @Override
  public Long getContentLengthLong(URL url, URLCredentials credentials)
      throws MalformedURLException, IOException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException,
      KeyManagementException {
    HttpURLConnection httpConn = initProvider(connectionTimeOut, readTimeOut, url, credentials, null);
    httpConn.setRequestMethod("HEAD");
    long content = httpConn.getContentLengthLong();
    return Long.valueOf(content);
  }

  /**
   * Runs the same automatic selection as initProvider, but for any URL: it ignores localhost and
   * isProxyHost. It returns the first non-NO_PROXY entry as a copy, or null when there is no
   * selector or no usable entry.
   */
  @Override
  public Proxy fech_proxy(URL url) {
    
    int connectionTimeOut = 3000;
    int readTimeOut = 5000;
    
    
    Proxy proxy = null;
    
        logger.debug("Tenattivo selezione proxy automatica");
        
        Object http =  null;
        
        ProxySelector sel = conf.getDefaultproxyselector();
        
        proxy = null;
        if(sel != null){
          
          URI uri = null;
          try{
            uri = url.toURI();
            
          }catch(URISyntaxException ex){
            logger.error(ex.getMessage(),ex);
          }
          
          for (Iterator<Proxy> it1 = sel.select(uri).iterator(); it1.hasNext();) {
            proxy = it1.next();
            try {
              
              if(proxy == Proxy.NO_PROXY) {
                proxy = null;
              } else {
                proxy = new Proxy(proxy.type(),proxy.address());
                
                logger.debug("Utilizzo il proxy : " + proxy.type() + " - " + proxy.address().toString());
                return proxy;
              }
              
              
            } catch (Exception ioex) {
              logger.error("Errore connessione proxy:"+proxy.address(),ioex);
              
              if(proxy != Proxy.NO_PROXY) {
                sel.connectFailed(uri, proxy.address(), new IOException(ioex));
                if(!it1.hasNext()) {
                  proxy = null;
                  break;                
                }
              } else {
                proxy = null;
              }
            }
          }
          
          return proxy;
          
        }
        
    return proxy;
    
  }

  /**
   * String overload. The URL constructor throws MalformedURLException for bad input before any
   * connection is made.
   */
  @Override
  public Date getLastModifiedDate(String url, URLCredentials credentials)
      throws MalformedURLException, IOException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException,
      KeyManagementException, URISyntaxException {
    return getLastModifiedDate(new URL(url), credentials);
  }

  /**
   * Sends no RequestData and a null method, so only the additional headers are set and the default
   * method is used. The caller must close the returned stream.
   */
  @Override
  public InputStream getInputStream(URL url, URLCredentials credentials)
      throws MalformedURLException, IOException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException,
      KeyManagementException, URISyntaxException {
    
    HttpURLConnection httpConn = initProvider(connectionTimeOut, readTimeOut, url, credentials, null);
    return retriveInputStream(httpConn, null, null, credentials);
    
  }

  /**
   * Passes a fresh, unopened connection. The wrapper itself sets POST, multipart headers and
   * streaming mode.
   */
  @Override
  public MultipartWrapper getMultipartWrapper(URL url, URLCredentials credentials)
      throws MalformedURLException, IOException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException,
      KeyManagementException, URISyntaxException {
    HttpURLConnection httpConn = initProvider(connectionTimeOut, readTimeOut, url, credentials, null);
    return new HttpURLConnectionMultipartWrapper(httpConn);
  }

  @Override
  public Long getContentLengthLong(String url, URLCredentials credentials)
      throws MalformedURLException, IOException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException,
      KeyManagementException, URISyntaxException {
    return getContentLengthLong(new URL(url), credentials); 
  }

  @Override
  public HttpURLConnection getHttpURLConnection(URL url, URLCredentials credentials)
      throws IOException, KeyManagementException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException,
      URISyntaxException {

    // The type passed is not "TSA", so credentials with a user are stored in the auth map like any
    // other non-TSA request.
    return initProvider(connectionTimeOut, readTimeOut, url, credentials,"\r\n");
  
  }
  
  

}
