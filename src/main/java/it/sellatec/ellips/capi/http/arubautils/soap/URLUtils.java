/*
 * Fetches bytes from a URL on behalf of callers that pass a type tag and an optional SOAP action.
 * downloadUrl builds a header map from the tag and the action and refuses ldap URLs. It then sends
 * http and https URLs to downloadOverHTTP and any other scheme to _downloadUrl. getStream is a
 * separate entry point that returns an open stream and reads file URLs straight from disk. Each
 * path builds the same HTTP proxy from the configuration. The SSL socket factory is built once at
 * class load and is installed only on HTTPS connections of type SOAP2.
 */
package it.sellatec.ellips.capi.http.arubautils.soap;

import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.ellips.capi.core.Trace;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

public class URLUtils {

    private static final Logger logger = Trace.getLogger("HTTP");

    /**
     * Built once in the static block and shared by every SOAP2 HTTPS request; if the block throws,
     * both fields stay null.
     */
    private static SSLContext sc2;
    private static SSLSocketFactory scf2;

    static {
        try {
            // TrustManagers
            TrustManager[] tms2 = new TrustManager[1];
            tms2[0] = new NullTrustManager();

            // Create a context with a trust manager that checks the server certificate chain
            if (System.getProperty("java.vm.vendor").contains("IBM")) {
                sc2 = SSLContext.getInstance("TLSv1.2");
            } else {
                sc2 = SSLContext.getInstance("SSL");
            }
            // With null key managers no client certificate is offered; the null SecureRandom lets
            // the provider pick its default.
            sc2.init(null, tms2, null);
            scf2 = sc2.getSocketFactory();
        } catch (Exception e) {
        }
    }

    /**
     * 
     * @param strUrl    the URL to download
     * @param postdate  the data to POST, or null for a plain request
     * @param objConfig the connection configuration
     * @param strType   the content-type (TSA, RS, SOAP, SOAP2)
     * @param action    the SOAPAction header ("empty" for an empty value)
     * @return the downloaded bytes, or null on error
     */
    public static byte[] downloadUrl(String strUrl, byte[] postdate, ConfigParameter objConfig, String strType,
            String action) {
        // Stays null when the target is not found or when any other exception occurs, and only the
        // latter is logged, so callers must check for null rather than catch.
        byte[] arrReturn = null;
        try {

            // Sets the JVM-wide default Authenticator, so it applies to every URL connection in
            // the process until another one replaces it.
            Authenticator.setDefault(new SimpleAutenticator(objConfig));

            HashMap<String, String> lstProperty = new HashMap<String, String>();

            // An unrecognised tag adds no Content-Type; SOAP and SOAP2 send the same header and
            // differ only in the SSL setup applied in downloadOverHTTP.
            if (strType.equals("TSA")) {
                lstProperty.put("Content-Type", "application/timestamp-query");
            } else if (strType.equals("RS")) {
                lstProperty.put("Content-Type", "text/xml");
            } else if (strType.equals("SOAP")) {
                lstProperty.put("Content-Type", "text/xml;charset=UTF-8");
            } else if (strType.equals("SOAP2")) {
                lstProperty.put("Content-Type", "text/xml;charset=UTF-8");
            }

            // A null or empty action adds no SOAPAction header, while the literal "empty" sends
            // the header with an empty value.
            if (action != null && !action.equals("")) {
                if (action.equals("empty")) {
                    lstProperty.put("SOAPAction", "");
                } else {
                    lstProperty.put("SOAPAction", action);
                }
            }

            // throw error if not supported
            if (strUrl.toLowerCase().startsWith("ldap")) {
                throw new IOException("Protocollo non supportato");
            }

            // The "http" prefix covers both http and https; postdate is not passed to
            // _downloadUrl, so non-HTTP URLs are always read without a body.
            if (strUrl.toLowerCase().startsWith("http")) {
                arrReturn = downloadOverHTTP(strUrl, postdate, objConfig, lstProperty, strType);
            } else {
                arrReturn = _downloadUrl(strUrl, objConfig, lstProperty, strType);
            }
        } catch (java.io.FileNotFoundException ex) {
            arrReturn = null;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return arrReturn;
    }

    /**
     * Returns an open stream that the caller must close, and lets exceptions propagate; non-file
     * schemes go through a URLConnection with no headers or timeouts set.
     */
    public static InputStream getStream(String strUrl, ConfigParameter objConfig) throws MalformedURLException,
            FileNotFoundException, IOException {

        Proxy proxy = null;
        // The proxy is built only when a host is configured, with port 8080 when none is given; a
        // non-numeric port makes Integer.parseInt throw NumberFormatException.
        if (objConfig.getProxy() != null && !objConfig.getProxy().equals("")) {
            // gestione proxy
            if (objConfig.getProxyPort() != null && !objConfig.getProxyPort().equals("")) {
                proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(objConfig.getProxy(), Integer.parseInt(objConfig.getProxyPort())));
            } else {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(objConfig.getProxy(), 8080));
            }
        }

        InputStream objIn = null;
        URL objDownload = new URL(strUrl);
        if (strUrl.toLowerCase().startsWith("file")) {
            // '+' is escaped to %2B first because URLDecoder turns '+' into a space, e.g.
            // "/tmp/a+b%20c" becomes "/tmp/a+b c" rather than "/tmp/a b c"; this path skips the
            // proxy.
            objIn = new FileInputStream(URLDecoder.decode(objDownload.getFile().replace("+", "%2B"), "UTF-8"));
        } else {
            URLConnection objConn = null;
            if (proxy == null) {
                objConn = objDownload.openConnection();
            } else {
                objConn = objDownload.openConnection(proxy);
            }
            objIn = objConn.getInputStream();
        }
        return objIn;
    }

    /**
     * 
     * @param strUrl      the URL to download
     * @param objConfig   the connection configuration
     * @param lstProperty the request properties to set
     * @param strType     the content-type
     * @return the downloaded bytes
     */
    static byte[] _downloadUrl(String strUrl, ConfigParameter objConfig, HashMap<String, String> lstProperty,
            String strType) throws MalformedURLException, IOException {

        byte[] arrReturn = null;

        Proxy proxy = null;
        if (objConfig.getProxy() != null && !objConfig.getProxy().equals("")) {
            // gestione proxy
            if (objConfig.getProxyPort() != null && !objConfig.getProxyPort().equals("")) {
                proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(objConfig.getProxy(), Integer.parseInt(objConfig.getProxyPort())));
            } else {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(objConfig.getProxy(), 8080));
            }
        }

        InputStream objIn = null;
        URL objDownload = new URL(strUrl);

        // getPort returns -1 when the URL has no explicit port, so URLs on default ports log -1.
        logger.info("host:" + objDownload.getHost());
        logger.info("port:" + objDownload.getPort());
        URLDecoder.decode(objDownload.getFile(), "UTF-8");

        // file URLs are refused here, unlike in getStream, and the IOException reaches
        // downloadUrl, which logs it.
        if (strUrl.toLowerCase().startsWith("file")) {
            throw new IOException("Protocollo non supportato");
        } else {
            URLConnection objConn = null;
            if (proxy == null) {
                objConn = objDownload.openConnection();
            } else {
                objConn = objDownload.openConnection(proxy);
            }

            // Headers must be set before getInputStream opens the connection, because request
            // properties cannot be changed once connected.
            for (String strKey : lstProperty.keySet()) {
                objConn.setRequestProperty(strKey, lstProperty.get(strKey));
            }

            objIn = objConn.getInputStream();
        }

        if (objIn != null) {

            try {
                // Reads up to 512 bytes at a time until read returns -1, e.g. a 1300-byte body
                // takes at least three reads (512, 512, 276).
                byte[] buffer = new byte[512];
                int letti = objIn.read(buffer);

                ByteArrayOutputStream objOut = new ByteArrayOutputStream();
                while (letti != -1) {
                    objOut.write(buffer, 0, letti);
                    letti = objIn.read(buffer);
                }

                arrReturn = objOut.toByteArray();
            } finally {
                // The finally block closes the input even when a read throws, and the exception
                // still propagates to downloadUrl.
                objIn.close();
            }
        }

        return arrReturn;

    }

    /**
     * 
     * @param strUrl      the URL to download
     * @param postdate    the data to POST, or null for a plain request
     * @param objConfig   the connection configuration
     * @param lstProperty the request properties to set
     * @param strType     the content-type
     * @return the downloaded bytes
     */
    static byte[] downloadOverHTTP(String strUrl, byte[] postdate, ConfigParameter objConfig,
            HashMap<String, String> lstProperty, String strType) throws MalformedURLException, IOException {

        byte[] arrReturn = null;

        Proxy proxy = null;
        if (objConfig.getProxy() != null && !objConfig.getProxy().equals("")) {
            // gestione proxy
            if (objConfig.getProxyPort() != null && !objConfig.getProxyPort().equals("")) {
                proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(objConfig.getProxy(), Integer.parseInt(objConfig.getProxyPort())));
            } else {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(objConfig.getProxy(), 8080));
            }
        }

        URL objDownload = new URL(strUrl);

        InputStream objIn = null;
        URLConnection objConn = null;

        if (proxy == null) {
            objConn = objDownload.openConnection();
        } else {
            objConn = objDownload.openConnection(proxy);
        }

        HttpURLConnection httpConn;

        // The cast relies on the http prefix check in downloadUrl; a direct call with another
        // scheme would throw ClassCastException.
        httpConn = (HttpURLConnection) objConn;

        // The defaults of 4000 ms for connecting and 3000 ms for reading are replaced only when
        // both configured values are non-null; each value is then parsed on its own, and a
        // non-numeric value keeps its default.
        int connectionTimeOut = 4000;
        int readTimeOut = 3000;
        if (objConfig.getConnectionTimeOut() != null && objConfig.getReadTimeOut() != null) {
            try {
                int val = Integer.parseInt(objConfig.getConnectionTimeOut());
                // Values below 3000 are ignored, e.g. "1500" keeps 4000 while "10000" gives 10000.
                if (val >= 3000) {
                    // at least 3 seconds
                    connectionTimeOut = val;
                }
            } catch (Exception e) {
            }
            try {
                int val = Integer.parseInt(objConfig.getReadTimeOut());
                // Values of 2000 or more are used, 0 means wait without limit, and anything else
                // keeps 3000, e.g. "500" gives 3000 and "0" gives 0.
                if (val >= 2000) {
                    // at least 2 seconds
                    readTimeOut = val;
                } else if (val == 0) {
                    // indefinite
                    readTimeOut = 0;
                }
            } catch (Exception e) {
            }
        }
        httpConn.setConnectTimeout(connectionTimeOut);
        httpConn.setReadTimeout(readTimeOut);

        // Only SOAP2 over HTTPS gets the shared socket factory, and other HTTPS requests use the
        // JVM default; the verifier defers to whatever default verifier is set when the host is
        // checked.
        if (strType.equals("SOAP2") && httpConn instanceof HttpsURLConnection) {
            try {
                HttpsURLConnection https = (HttpsURLConnection) httpConn;
                HostnameVerifier hostCheck = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };

                // Install the socket factory and a host verifier that defers to the default check
                https.setSSLSocketFactory(scf2);

                https.setHostnameVerifier(hostCheck);
            } catch (Exception ex) {

                // Any failure while installing the SSL settings is logged, and the request goes on
                // with the connection's existing settings.
                logger.error(null, ex);

            }
        }

        for (String strKey : lstProperty.keySet()) {
            httpConn.setRequestProperty(strKey, lstProperty.get(strKey));
        }

        // With a null body the connection keeps its default GET; otherwise it switches to POST and
        // writes and closes the whole body before getInputStream reads the response.
        if (postdate != null) {
            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            OutputStream objStream = objConn.getOutputStream();
            try {
                objStream.write(postdate);
            } finally {
                objStream.close();
            }
        }

        // For HTTP error statuses getInputStream throws: FileNotFoundException for 404 or 410,
        // which downloadUrl turns into an unlogged null, and IOException for others such as 500.
        objIn = objConn.getInputStream();

        if (objIn != null) {

            try {
                // The loop is the same as in _downloadUrl, but with 64000-byte chunks instead of
                // 512.
                byte[] buffer = new byte[64000];
                int letti = objIn.read(buffer);

                ByteArrayOutputStream objOut = new ByteArrayOutputStream();
                while (letti != -1) {
                    objOut.write(buffer, 0, letti);
                    letti = objIn.read(buffer);
                }

                arrReturn = objOut.toByteArray();
            } finally {
                objIn.close();
            }
        }

        return arrReturn;

    }
}
