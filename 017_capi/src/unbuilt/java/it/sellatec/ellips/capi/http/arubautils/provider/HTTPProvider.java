/*
 * Abstract base for HTTP clients that holds a NetworkConfig and a logger, builds an
 * SSLSocketFactory from this instance's trust managers, and exposes the one abstract request
 * method subclasses must implement. The urlRequest and downloadHttp overloads collect the body in
 * memory and delegate to the six-argument urlRequest. Trust state flows one way: setTrustStore or
 * setSslTrustAllRoot changes tm and clears defaultSocketFactory, and the next getDefaultSF builds
 * a fresh SSLContext from the current tm. Two static maps are shared by every instance of every
 * subclass, and each is locked on itself around every read and write.
 */
package it.sellatec.ellips.capi.http.arubautils.provider;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.NullTrustManager;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HTTPProvider {

	/**
	 * Public line terminator for callers and subclasses that build HTTP header or multipart text.
	 */
	public static final String CRLF = "\r\n";
	protected NetworkConfig conf;
	protected Logger logger;
	/**
	 * One shared trust manager wrapped in one shared array; setSslTrustAllRoot compares tm to this
	 * exact array with ==, so it must stay a single static instance.
	 */
	protected static final	NullTrustManager nullManager=new NullTrustManager();
	protected static final TrustManager[] nullTrustManager={nullManager};
	/**
	 * Fallback used by the constructor when no logger is supplied.
	 */
	private static final Logger logger2=LoggerFactory.getLogger(HTTPProvider.class);
	/**
	 * The config is stored as given; setProxyConfiguration later writes into it, so it must be
	 * non-null before that is called.
	 */
	public HTTPProvider(NetworkConfig conf,Logger slogger){
		this.conf=conf;
		if (slogger==null){
			logger=logger2;
		} else {
			logger=slogger;
		}
	}
    /**
     * Lazily built factory; null means getDefaultSF will build a new one on its next call.
     */
    protected SSLSocketFactory defaultSocketFactory=null;
    protected boolean sslHallHostVerified=false;
    protected boolean sslTrustAllRoot=false;
    /**
     * Trust managers handed to SSLContext.init; null makes JSSE use its default trust managers.
     */
    protected TrustManager[] tm=null;
	/**
	 * Arrays and KeyStore keep Object identity for equals and hashCode, so both caches only hit
	 * for the very same array or KeyStore instance.
	 */
	protected static HashMap<TrustManager[],SSLSocketFactory> sfactorymap=new HashMap<TrustManager[], SSLSocketFactory>();
	protected static HashMap<KeyStore,TrustManager[]> trustmanagermap=new HashMap<KeyStore, TrustManager[]>();
     /**
      * verifica che l"hostname nel certificato del server coincida con il server. il default è false
      */
    public boolean isSslHallHostVerified() {
        return sslHallHostVerified;
    }
    public void setSslHallHostVerified(boolean sslHallHostVerified) {
            // Only records the flag; unlike the trust setters it does not clear
            // defaultSocketFactory.
            this.sslHallHostVerified = sslHallHostVerified;
    }
    /**
     * seleziona se trustare il certificato del server in automatico. . il default è false
     */
    public boolean isSslTrustAllRoot() {
            return sslTrustAllRoot;
    }
    public void setSslTrustAllRoot(boolean sslTrustAllRoot) {
            // Forces the next getDefaultSF to build a context with the new setting.
            defaultSocketFactory=null;
            // getDefaultSSLContext puts the shared trust-all array in tm; turning the mode off
            // drops it back to null (JSSE defaults), while an array set by setTrustStore is kept.
            if (!sslTrustAllRoot && tm==nullTrustManager){
                    tm=null;
            }
            this.sslTrustAllRoot = sslTrustAllRoot;
    }
    protected SSLSocketFactory getDefaultSF(){
            // If context creation fails the field stays null, so every later call tries again and
            // may return null.
            if (defaultSocketFactory==null){
                    SSLContext sc=getDefaultSSLContext();
                    if (sc!=null){
                            defaultSocketFactory=sc.getSocketFactory();
                    }
            }
            return defaultSocketFactory;
    }
    protected SSLContext getDefaultSSLContext(){
            try{
                    SSLContext sc=null;
                    // A missing java.vm.vendor property throws a NullPointerException here, which
                    // the catch below turns into a null return.
                    if (System.getProperty("java.vm.vendor").contains("IBM")){
                            sc=SSLContext.getInstance("TLSv1");
                    }else {
                            sc = SSLContext.getInstance("SSL");
                    }
                    // Trust-all overwrites tm, discarding any array from setTrustStore; both
                    // branches pass no key managers and the default SecureRandom.
                    if (sslTrustAllRoot){
                            tm = nullTrustManager;
                            sc.init(null,tm,null);
                    } else {
                            sc.init(null,tm,null);
                    }	
                    return sc;
            } catch (Exception ex){
    			// Any failure is logged and yields null rather than an exception.
    			logger.error(ex.getMessage(), ex);
                    return null;
            }
    }
    /**
     * Reuses the cached trust managers for this KeyStore instance if present. Otherwise it tries
     * SunX509 from the SunJSSE provider, then IbmX509 from any provider, and caches the result. If
     * both fail it throws IllegalArgumentException wrapping the second error, and tm may already
     * hold nothing new.
     */
    public void setTrustStore(KeyStore store){
        boolean createTM=false;
    	TrustManager[] cached;
    	synchronized(trustmanagermap){
    		cached=trustmanagermap.get(store);
    	}
    	if (cached!=null){
    		// The factory is cleared so the next getDefaultSF picks up the cached array.
    		defaultSocketFactory=null;
    		tm=cached;
    		return;
    	}
        TrustManagerFactory tmf=null;
            // Cleared before the attempt, so the factory is rebuilt even if building the trust
            // managers fails.
            defaultSocketFactory=null;
            try {
            tmf=TrustManagerFactory.getInstance("SunX509","SunJSSE");
            tmf.init(store);
            tm=tmf.getTrustManagers();
            createTM=true;
        }catch (Exception ex){
            try{
            	logger.debug("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");
                tmf=TrustManagerFactory.getInstance("IbmX509");
                tmf.init(store);
                tm=tmf.getTrustManagers();
                createTM=true;
            } catch (Exception ex2){
    			logger.error(ex2.getMessage(), ex2);
    			throw new IllegalArgumentException(ex2.getMessage(), ex2);
            }
        }
        if (createTM){
        	// Later calls with the same KeyStore instance skip the factory lookup and reuse this
        	// array.
        	synchronized(trustmanagermap){
        		trustmanagermap.put(store,tm);
        	}
        }
    }


    /**
     * Streams the body into memory through the five-argument overload with no progress notifier.
     * The returned object is the delegate's result, and its data is set only when the status
     * equals "OK"; exceptions from the delegate propagate unchanged.
     */
    public UrlReturn downloadHttp(URL url,RequestData rdate,URLCredentials credentials)
    		throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException,
			CertificateException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException  {
    	UrlReturn objReturn=new UrlReturn();
    	objReturn.setStatus("KO");
    	try (ByteArrayOutputStream objOut=new ByteArrayOutputStream()) {
        objReturn=this.downloadHttp(url, rdate, credentials, objOut, null);
        objOut.close();
        if (objReturn.getStatus().equals("OK")) objReturn.setData(objOut.toByteArray());
    	}
        return objReturn;
	}
    
    protected void setProxyConfiguration(String connectionType,String host,String port,String proxyType){
    	if (connectionType.equalsIgnoreCase("http")){
 
    		conf.setProxy(host);
    		conf.setProxyPort(port);
    		conf.setProxyType(proxyType);
    	}else if (connectionType.equalsIgnoreCase("ldap")){
    		conf.setLdapProxy(host);
    		conf.setLdapProxyPort(port);
    		conf.setLdapProxyType(proxyType);
    	}
    }
    public void setNetworkConfig(NetworkConfig config){
    	// Only the reference is swapped; SSL state and cached factories are untouched.
    	conf=config;
    }
/**
 * 
 * @param url
 * @param method per selezionare il metodo
 * @param rdate
 * @param credentials
 * @return
 * @throws MalformedURLException
 * @throws IOException
 * @throws KeyStoreException
 * @throws NoSuchAlgorithmException
 * @throws NoSuchProviderException
 * @throws CertificateException
 * @throws UnrecoverableKeyException
 * @throws KeyManagementException
 * @throws URISyntaxException
 */
    public UrlReturn urlRequest(URL url,String method,RequestData rdate,URLCredentials credentials)
    		throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException,
			CertificateException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException  {
    	UrlReturn objReturn=new UrlReturn();
    	objReturn.setStatus("KO");
    	try (ByteArrayOutputStream objOut=new ByteArrayOutputStream()) {
        // Same as the three-argument downloadHttp, but it forwards the chosen method.
        objReturn=this.urlRequest(url,method, rdate, credentials, objOut, null);
        if (objReturn.getStatus().equals("OK")) objReturn.setData(objOut.toByteArray());
    	}
        return objReturn;
	}

    public UrlReturn downloadHttp(URL url,RequestData rdate,URLCredentials credentials,OutputStream os, DownloadProgressNotifier notifier)
    		throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException,
			CertificateException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException  {
    	// A null method is passed through, and how null is treated is left to the implementing
    	// subclass.
    	return this.urlRequest(url, null, rdate, credentials, os, notifier);
	}
 /**
  * lancia estgiua una richiesta all'url.
  * @param url
  * @param method
  * @param rdate
  * @param credentials
  * @param os
  * @param notifier
  * @return
  * @throws MalformedURLException
  * @throws IOException
  * @throws KeyStoreException
  * @throws NoSuchAlgorithmException
  * @throws NoSuchProviderException
  * @throws CertificateException
  * @throws UnrecoverableKeyException
  * @throws KeyManagementException
  * @throws URISyntaxException
  */
   
    public abstract UrlReturn urlRequest(URL url,String method,RequestData rdate,URLCredentials credentials,OutputStream os, DownloadProgressNotifier notifier)
    		throws MalformedURLException, IOException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException,
			CertificateException, UnrecoverableKeyException,
			KeyManagementException, URISyntaxException ;

    /**
     * Each provider subclass implements these abstract operations; each comes in a URL-typed and a
     * String-typed overload.
     */
    public abstract Date getLastModifiedDate(URL url,URLCredentials credentials) 
			  throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,UnrecoverableKeyException, KeyManagementException, URISyntaxException ;
    
    public abstract Date getLastModifiedDate(String url,URLCredentials credentials) 
			  throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,UnrecoverableKeyException, KeyManagementException, URISyntaxException ;
    public abstract Long getContentLengthLong(URL url,URLCredentials credentials)
    		throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,UnrecoverableKeyException, KeyManagementException, URISyntaxException ;
    
    public abstract Long getContentLengthLong(String url,URLCredentials credentials)
    		throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,UnrecoverableKeyException, KeyManagementException, URISyntaxException ;
    
    public abstract Proxy fech_proxy(java.net.URL url);
    
    public abstract InputStream getInputStream(URL url,URLCredentials credentials) 
			  throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,UnrecoverableKeyException, KeyManagementException, URISyntaxException ;
    
    public abstract MultipartWrapper getMultipartWrapper(URL url,URLCredentials credentials)
    		 throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException,UnrecoverableKeyException, KeyManagementException, URISyntaxException ;
    
    public abstract HttpURLConnection getHttpURLConnection(URL url,URLCredentials credentials)
		    throws IOException, KeyManagementException,
		    KeyStoreException, NoSuchAlgorithmException,
		    UnrecoverableKeyException, URISyntaxException;

    protected SSLSocketFactory getSocketFactory(TrustManager[] tm){
    	// Returns null when this exact array has no factory yet.
    	synchronized(sfactorymap){
    		return sfactorymap.get(tm);
    	}
    }
    protected void setSocketFactory(TrustManager[] tm,SSLSocketFactory sf){
    	// Overwrites any factory already stored for the same array instance.
    	synchronized(sfactorymap){
    		sfactorymap.put(tm, sf);
    	}
    }
}
