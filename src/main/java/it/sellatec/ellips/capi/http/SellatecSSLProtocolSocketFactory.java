package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.certdb.CertDB;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.X509Certificate;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Customized JSSE SSLSocketFactory for "https".
 * Perfoms hostname check and gets application help for cert validity.
 *
 */
public class SellatecSSLProtocolSocketFactory
implements SecureProtocolSocketFactory {

	/**
	 * Certificate Database "devoted" to Https operations.
	 * Used for server certificate chain verify and application import.
	 */
	private CertDB cdb = null;
	/**
	 * Interface class to let application choose whether to continue
	 * in case of invalid/expired or untrusted server certificates or not.
	 * If null continue is not allowed.
	 */
	private HttpsTrustManagerInterface tmi = null;

	/**
	 * Trace Switch.
	 * Set to true to trace method calls.
	 */
	private static boolean traceOn = false;

	/**
	 * DNS resolution switch.
	 * Set to true to skip resolution of the server hostname.
	 */
	private static boolean skipDNSLookUp = false;

	/**
	 * Default constructor.
	 * Builds factory with no certificate db
	 * and no HttpsTrustManager application.
	 * Application will be warned but its calls will be aborted
	 * in case of invalid/expired/untrusted server certificates.
	 */
	public SellatecSSLProtocolSocketFactory(){
		super();
	}//SellatecSSLProtocolSocketFactory

	/**
	 * Constructor.
	 *
	 * @param cdb CertDB charon application certdb
	 * @param tmi HttpsTrustManagerInterface application interface class
	 * to let choose in case of invalid/expired/untrusted
	 * server certificates.
	 * @see HttpsTrustManagerInterface
	 */
	public SellatecSSLProtocolSocketFactory(CertDB cdb, HttpsTrustManagerInterface tmi){
		this();
		this.cdb = cdb;
		this.tmi = tmi;
	}//SellatecSSLProtocolSocketFactory


	/**
	 * Private method returning SSLSocketFactory class with our TrustManager
	 * @return SSLSocketFactory with Act TrustManager
	 */
	//--------------------------------
	private SSLSocketFactory getActSSLSocketFactory() {

		SSLSocketFactory factory = null;

		SSLContext ctx = null;
		try {
			ctx = SSLContext.getInstance("SSL");
			ctx.init( null, new TrustManager[] {new SellatecTrustManager(cdb, tmi)}, null);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		factory = ctx.getSocketFactory();
		return factory;
	}//getActSSLSocketFactory
	//====================================



	/**
	 * Creates an SSL Socket from the given factory.
	 * Works like DefaultSSLProtocolSocketFactory but closes the socket and throws
	 * SSLPeerUnverifiedException in case of hostname not verified. 
	 * 
	 * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
	 */
	//---------------------------------
	public Socket createSocket(String host, int port, InetAddress clientHost,
			int clientPort) throws IOException, UnknownHostException {

		SSLSocketFactory factory = getActSSLSocketFactory();
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(host, port, clientHost, clientPort);
		verifyHostnameOrClose(sslSocket);
		return sslSocket;
	}//createSocket


	/**
	 * Creates an SSL Socket from the given factory.
	 * Works like DefaultSSLProtocolSocketFactory but closes the socket and throws
	 * SSLPeerUnverifiedException in case of hostname not verified. 
	 * 
	 * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(java.lang.String, int)
	 */
	//---------------------------------
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {

		SSLSocketFactory factory = getActSSLSocketFactory();
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(host, port);
		verifyHostnameOrClose(sslSocket);
		return sslSocket;
	}//createSocket

	/**
	 * Creates an SSL Socket from the given factory.
	 * Works like DefaultSSLProtocolSocketFactory but closes the socket and throws
	 * SSLPeerUnverifiedException in case of hostname not verified. 
	 * 
	 * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int, org.apache.commons.httpclient.params.HttpConnectionParams)
	 */
	//-------------------------------------
	public Socket createSocket(final String host, 
			final int port,
			final InetAddress clientHost, 
			final int clientPort,
			final HttpConnectionParams params
	)
	throws IOException, UnknownHostException, ConnectTimeoutException {
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null");
		}
		int timeout = params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, clientHost, clientPort);
		} else {
			Socket socket = getActSSLSocketFactory().createSocket();
			socket.bind(new InetSocketAddress(clientHost, clientPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
			verifyHostnameOrClose((SSLSocket)socket);
			return socket;
		}

	}//createSocket



	/**
	 * Creates an SSL Socket from the socket passed.
	 * Works like DefaultSSLProtocolSocketFactory but closes the socket and throws
	 * SSLPeerUnverifiedException in case of hostname not verified. 
	 * 
	 * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
	 */
	//---------------------------------------
	public Socket createSocket(
			Socket socket,
			String host, 
			int port, 
			boolean autoClose) throws IOException, UnknownHostException {

		SSLSocketFactory factory = getActSSLSocketFactory();
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
		verifyHostnameOrClose(sslSocket);
		return sslSocket;
	}//createSocket

	/**
	 * Runs verifyHostname and closes the socket when the check fails or the application declines.
	 * @param sslSocket SSLSocket connected
	 * @throws SSLPeerUnverifiedException if the application says FALSE
	 */
	private void verifyHostnameOrClose(SSLSocket sslSocket) throws IOException
	{
		boolean valid = false;
		try {
			valid = verifyHostname(sslSocket);
		}//try
		finally {
			if (!valid)
				sslSocket.close();
		}//finally
		if (!valid)
			throw new SSLPeerUnverifiedException("HTTPS server not accepted by the application");
	}//verifyHostnameOrClose

	/**
	 * Check hostname using SSL Session time and compare it with certificate common name.
	 * @param sslSocket SSLSocket connected
	 * @return boolean true if hostname verified and app say TRUE
	 * @throws SSLPeerUnverifiedException  if host and CN don't match and app say FALSE
	 */
	private boolean verifyHostname(SSLSocket sslSocket)
	throws SSLPeerUnverifiedException, UnknownHostException
	{
		trace(" verifyHostname... getting session");
		SSLSession sslSession = sslSocket.getSession();
		trace(" verifyHostname... getting peer host");
		String host = sslSession.getPeerHost();
		trace(" verifyHostname... host="+host);
		try {
			if(!SellatecSSLProtocolSocketFactory.skipDNSLookUp)
				InetAddress.getByName(host);
			else
				trace(" DNS resolution skipped");
		} catch (UnknownHostException e) {
			Trace.getLogger("HTTP").debug(e.getMessage(), e);
			throw new UnknownHostException(
					"Could not resolve SSL sessions server hostname: " + host);
		}//catch
		X509Certificate[] certChain = sslSession.getPeerCertificateChain();
		if ((certChain == null) || (certChain.length == 0)) {
			throw new SSLPeerUnverifiedException("No server certificates found!");
		}
		
		byte[] cert = null;
		try{
			cert = certChain[0].getEncoded();
		}//try
		catch(CertificateEncodingException e){
			throw new SSLPeerUnverifiedException("Bad SSL server certificates found!");
		}//catch
		sameHost(host, cert);
		
		boolean ret = true;
		if(tmi != null){
			ret = tmi.canGoOn();
		}//if
		
		return ret;
	}//verifyHostname
	//====================================

	/**
	 * Method for debug reasons.
	 *
	 * @param chain X509Certificate[]
	 */
	private void debugParam(X509Certificate[] chain) {
		trace("Server certificate chain:");
		for (int i = 0; i < chain.length; i++) {
			trace("-------- X509Certificate[" +
					i + "]=\n" + chain[i]);
		}//for -i
	}//debugParam


	/**
	 * Verifies that the hostname used to connect to the HTTPS server is the same as the
	 * one present in the server certificate.
	 *
	 * @param hostname String server hostname
	 * @param cert byte[] server certificate DER Encoded
	 */
	private void sameHost(String hostname, byte[] cert)
	throws SSLPeerUnverifiedException {

		String expected = hostname; // for tm callback
		String certHostname = null;

		try {
			trace("[isSameHost] hostname: " + hostname);
			Certificate c = new Certificate(cert);
			trace("[isSameHost] getting CN ..." );
			certHostname = c.getSubjectCommonName();
			trace("[isSameHost]      CN : " + certHostname);
			if(hostname.equalsIgnoreCase(certHostname)){
				trace("[isSameHost] Verified.");
				return;
			}//if - Legit
		}//try
		catch(CapiException e) {
			Trace.getLogger("HTTP").debug(e.getMessage(), e);
		}//catch
		catch(Exception e) {
			Trace.getLogger("HTTP").debug(e.getMessage(), e);
		}//catch
		
		if ((tmi != null) && tmi.continueWithInvalidHost(hostname, certHostname)) {
			return;
		}//if
		else {
			throw new SSLPeerUnverifiedException("HTTPS hostname invalid: expected '"+expected+"', received '"+certHostname+"'");
		}//else
	
	}//sameHost



	/**
	 * Utility method for debug and tracing reasons.
	 * Print string on system out if trace property set to true.
	 *
	 * @param s String string to print on system out
	 */
	private void trace(String s) {
		if (traceOn)
			Trace.getLogger("HTTP").debug("[ActSSLPSF]" + s);
	}//trace

	/**
	 * Sets trace on/off state.
	 *
	 * @param t true if trace
	 */
	public static void setTrace(boolean t) {
		traceOn = t;
	}//setTrace

	/**
	 * Do not perform DNS resolution.
	 * Default performs DNS resolution of server hostname.
	 * Note: that if the machine has no DNS server configured
	 * it is necessary to set this value to true.
	 * 
	 * @param skipDNSLookUp if true do not resolve server host name.
	 */
	public static void skipDNSLookUp(boolean skipDNSLookUp) {
		SellatecSSLProtocolSocketFactory.skipDNSLookUp = skipDNSLookUp;
	}//skipDNSLookUp
	
}
