package it.sellatec.ellips.capi.http.arubautils.provider;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.http.SellatecTrustManager;
import it.sellatec.ellips.capi.http.HttpsTrustManagerInterface;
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

public abstract class HTTPProvider {
    public static final String CRLF = "\r\n";

    protected NetworkConfig conf;
    protected Logger logger;
    private static final Logger logger2 = Trace.getLogger("HTTP");
	 
    protected SSLSocketFactory defaultSocketFactory = null; 

    protected boolean sslHallHostVerified = false; 
    protected boolean sslTrustAllRoot = false;  

    protected TrustManager[] tm = null;
    
    protected static final TrustManager NULLTRUSTMANAGER = new NullTrustManager();
    
    protected static HashMap<TrustManager[], SSLSocketFactory> sfactorymap = new HashMap<TrustManager[], SSLSocketFactory>();    // usare con cautela

    public HTTPProvider(NetworkConfig conf, Logger logger) {
        this.conf = conf;
        if(logger == null){
        	this.logger = logger2;
        }else{
        	this.logger = logger;
        }
    }

    /**
     * Se true scarica solo quando il certificato presentato dal server
     * contiene il nome del server con cui sta parlando
     * 
     * @return
     */
    public boolean isSslHallHostVerified() {
        return sslHallHostVerified;
    }

    /**
     * Se vero e' possibile il download senza eseguire la verifica
     * del certificato del server, utilizzare con cautela
     * 
     * @param sslHallHostVerified
     */
    public void setSslHallHostVerified(boolean sslHallHostVerified) {
        this.sslHallHostVerified = sslHallHostVerified;
    }

    /**
     * Se true trustAllRoot == true si puo' scaricare da un server dichiarando 
     * un endpoint di tipo https (attenzione!) senza verificare che 
     * il certificato del server abbia una catena valida 
     * 
     * @return
     */
    public boolean isSslTrustAllRoot() {
        return sslTrustAllRoot;
    }

    /**
     * Se vero MyRIA non effettua la verifica della catena del certificato (si espone al rischio di attacchi MITM).
     * 
     * Utilizzare con cautela
     * 
     * @param sslTrustAllRoot
     */
    public void setSslTrustAllRoot(boolean sslTrustAllRoot) {
        defaultSocketFactory = null;
        this.sslTrustAllRoot = sslTrustAllRoot;
    }
    
    protected SSLSocketFactory getDefaultSF() {
        if (defaultSocketFactory == null) {
            try {
                SSLContext sc = null;
                if (System.getProperty("java.vm.vendor").contains("IBM")  ) { 
                    sc = SSLContext.getInstance("TLSv1.2");
                } else {
                    sc = SSLContext.getInstance("SSL");
                }
                if(sslTrustAllRoot){   // non usare questa forzatura (rischio di man in the middle 
                                       //se si disabilita il controllo del certitificato SSL) 
                    TrustManager[] ntm = new TrustManager[1];
            		ntm[0] = new NullTrustManager();
        		    sc.init(null, ntm, null);
                }
                else	
                    sc.init(null, tm, null);   // se non ci sono tm, get default tm  verra' usata

                defaultSocketFactory = sc.getSocketFactory();
            }
            catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return defaultSocketFactory;
    }


    protected SSLSocketFactory getSocketFactory(TrustManager[] tm) {
    	synchronized (sfactorymap) {
    		return sfactorymap.get(tm);
    	}
    }
    
    protected void setSocketFactory(TrustManager[] tm, SSLSocketFactory sf) {
    	
    	synchronized (sfactorymap) {
    		sfactorymap.put(tm, sf);
    	}
    	
    }
    
    /**
     * setTrustStore
     * 
     * @param cdb
     * @param tmi
     * @throws CertDBException
     */
    public void setTrustStore(CertDB cdb, HttpsTrustManagerInterface tmi) throws CertDBException {
    	defaultSocketFactory = null;
    	tm = new TrustManager[1];
    	tm[0] = new SellatecTrustManager(cdb, tmi);
    }

    
	/**
	 * setTrustStore
	 * 
	 * @param store
	 */
	public void setTrustStore(KeyStore store) {
		TrustManagerFactory tmf = null;
		defaultSocketFactory = null;
		try {
			tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
			tmf.init(store);
			tm = tmf.getTrustManagers();
		}catch (Exception ex) {
			try {
				logger.error(null, ex);
				logger.debug("Impossibile istanziare il provider ORACLE provo a instaziare il provider IBM");

				tmf = TrustManagerFactory.getInstance("IbmX509");
				tmf.init(store);
				tm = tmf.getTrustManagers();

			} catch (Exception ex2) {
				logger.error(null, ex2);
				throw new IllegalArgumentException(ex2.getMessage(), ex2);
			}
		}
	}
	
	/**
     * Costruisce un client HTTP per lo scaricamento di un contenuto il contenuto in posizione url.
     * 
     * @param url
     * @param rdate      (dati della request es IF-MODIFIED-SiNCE oppure IF-NONE_MATCH)
     * @param credentials (usato solo nel caso di client https, contiene username/password)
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
    public UrlReturn downloadHttp(URL url, RequestData rdate, URLCredentials credentials) 
            throws MalformedURLException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
        ByteArrayOutputStream objOut = null;
        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try {
            objOut = new ByteArrayOutputStream();
            
            objReturn = downloadHttp(url, rdate, credentials, objOut, null);
            objOut.close();
            if (objReturn.getStatus().equals("OK")) {
                objReturn.setData(objOut.toByteArray());
            }
        } finally {
            objOut.close();
        }
        return objReturn;
    }

    /**
     * @param url
     * @param method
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
    public UrlReturn urlRequest(URL url, String method, RequestData rdate, URLCredentials credentials)
        throws MalformedURLException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
        ByteArrayOutputStream objOut = null;
        UrlReturn objReturn = new UrlReturn();
        objReturn.setStatus("KO");
        try {
            objOut = new ByteArrayOutputStream();

            objReturn = urlRequest(url, method, rdate, credentials, objOut, null);
            objOut.close();
            if (objReturn.getStatus().equals("OK")) {
                objReturn.setData(objOut.toByteArray());
            }
        }
        finally
        {
            objOut.close();
        }
        return objReturn;
    }

    /**
     * Scaricamento su stream di output.
     *
     * @param url
     * @param rdate
     * @param credentials
     * @param os
     * @param notifier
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
    public UrlReturn downloadHttp(URL url, RequestData rdate, URLCredentials credentials, OutputStream os, DownloadProgressNotifier notifier)
            throws MalformedURLException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {

        return urlRequest(url, null, rdate, credentials, os, notifier);
    }

    /**
     * Costruisce un client HTTP allo scopo di poter interrogare l'url con modalita' method.
     * 
     * @param url
     * @param method GET/PUT/POST etc.
     * @param rdate      (dati della request es IF-MODIFIED-SiNCE oppure IF-NONE_MATCH)
     * @param credentials (usato solo nel caso di client https, contiene username/password)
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
    public abstract UrlReturn urlRequest(URL url, String method, RequestData rdate, URLCredentials credentials, OutputStream os, DownloadProgressNotifier notifier) 
                                                      throws MalformedURLException, IOException, KeyStoreException,
                                                            NoSuchAlgorithmException, NoSuchProviderException,
                                                            CertificateException, UnrecoverableKeyException, KeyManagementException, URISyntaxException;

    /**
     * Costruisce un client HTTP per il download della last modified date
     * 
     * @param url
     * @param credentials (usato solo nel caso di client https, contiene username/password)
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     * @throws URISyntaxException 
     */
    public abstract Date getLastModifiedDate(URL url, URLCredentials credentials)  
                                                  throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, 
                                                  UnrecoverableKeyException, KeyManagementException, URISyntaxException;


    
    /**
     * Costruisce un client HTTP per il download della last modified date
     * 
     * @param url
     * @param credentials (usato solo nel caso di client https, contiene username/password)
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     * @throws URISyntaxException 
     */
    public abstract Date getLastModifiedDate(String url, URLCredentials credentials)  
                                                  throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, 
                                                  UnrecoverableKeyException, KeyManagementException, URISyntaxException;
  
	/**
	 * Trova il content length della risorsa in esame
	 * 
	 * @param url
	 * @param credentials
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 * @throws URISyntaxException
	 */
	public abstract Long getContentLengthLong(URL url, URLCredentials credentials) 
            throws MalformedURLException, IOException, KeyStoreException, 
                   NoSuchAlgorithmException, UnrecoverableKeyException, 
                   KeyManagementException, URISyntaxException;

	/**
	 * Trova il content length della risorsa in esame
	 * 
	 * @param url
	 * @param credentials
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 * @throws URISyntaxException
	 */
	public abstract Long getContentLengthLong(String url, URLCredentials credentials) 
            throws MalformedURLException, IOException, KeyStoreException, 
                   NoSuchAlgorithmException, UnrecoverableKeyException, 
                   KeyManagementException, URISyntaxException;
	

	
	/**
	 * Se flagproxy e verso il next_host, restituisce il proxy.
	 * Altrimenti null
	 * 
	 * @param url
	 * @return
	 */
	public abstract Proxy fech_proxy(URL url);

    /**
     * Restituisce uno stream relativo al risultato del download di una URL.
     *
     * @param url
     * @param credentials
     * @return
     * @throws MalformedURLException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     * @throws URISyntaxException
     */
    public abstract InputStream getInputStream(URL url, URLCredentials credentials)
        throws MalformedURLException, IOException, KeyStoreException,
               NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException;

    public abstract MultipartWrapper getMultipartWrapper(URL url, URLCredentials credentials)
            throws MalformedURLException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException;

    /**
     * Restituisce un HTTPUrlConnection relativo allo scaricamento della URL.
     *
     * @param url
     * @param credentials
     * @return
     * @throws IOException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws URISyntaxException
     */
    public abstract HttpURLConnection getHttpURLConnection(URL url, URLCredentials credentials)
        throws IOException, KeyManagementException, KeyStoreException,
               NoSuchAlgorithmException, UnrecoverableKeyException, URISyntaxException;
}
