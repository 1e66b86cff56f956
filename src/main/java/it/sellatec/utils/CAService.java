/*
 * Base class that holds the connection settings a CA service client needs: the remote command
 * names, the server address, the proxy host and port, and the proxy credentials. proxySettings
 * splits a "host:port" string. setProxyCredentials decodes the password and installs a JVM-wide
 * proxy Authenticator. setServer stores the address and replaces the default HTTPS socket factory.
 * Subclasses implement execute and parseError and read the address and proxy fields. The
 * Authenticator reads proxyhost and proxyport only when a request arrives, so proxySettings may be
 * called before or after setProxyCredentials.
 */
package it.sellatec.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.fp.SaveOutput;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Abstract class which handles connection parameters and errors
 */
public abstract class CAService 
{
    /**
     * The command names are null here. The shown subclass fills in every one except GET_P12.
     */
    public String LOGIN = null;
    public String GET_SUBJECT_DN = null;
    public String GET_P12 = null;
    public String REQUEST_CER = null;
    public String P10_RENEW_CER = null;
    public String SEND_CARD_SN = null;
    public String RETRIEVE_CER = null;
    public String LOGOUT = null;
    protected String address = null;
    protected boolean hasProxy = false;
    protected String proxyhost = null;
    /**
     * Port used when proxySettings is never called with a usable host, or when the host string has
     * no colon.
     */
    protected int proxyport = 8080;
    protected String proxyuser = null;
    private String proxypwd = null;
    
    /**
     * The password arrives base64 encoded. A null or empty password is not decoded. If decoding
     * fails, the encoded text stays in proxypwd and only a trace line is written. The
     * Authenticator is installed only when the user name is non-empty.
     */
    public void setProxyCredentials(String proxyuser, String proxypwd)
    {
    	this.proxyuser = proxyuser;
    	this.proxypwd = proxypwd;
        if (this.proxypwd != null && this.proxypwd.length() > 0)
        {
            try
            {
            	this.proxypwd = Util.newString(Util.base64Decode(Util.getBytes(this.proxypwd)));
            }
            catch (CapiException ce)
            {
                CAService.trace("Unable to decode base64 encoded pwd");
            }
        }
        if (this.proxyuser != null && this.proxyuser.length() > 0)
        {
            CAService.trace("proxyuser defined ... (" + this.proxyuser + ")");
            // This installs a JVM-wide default Authenticator. It replaces any earlier one and
            // answers with these credentials only the configured proxy (host and port).
            Authenticator.setDefault(new Authenticator()
            {
                // Because the host and port checks run on every request, a later proxySettings
                // call changes which proxy gets the credentials. Returning null declines to
                // authenticate server requests and any other host or port.
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    if (getRequestorType() != RequestorType.PROXY
                        || CAService.this.proxyhost == null
                        || !CAService.this.proxyhost.equalsIgnoreCase(getRequestingHost())
                        || getRequestingPort() != CAService.this.proxyport)
                        return null;
                    return new PasswordAuthentication(CAService.this.proxyuser, CAService.this.proxypwd.toCharArray());
                }
            });
        }
    }
    
    /**
     * Example: "gw:3128" gives host "gw" and port 3128, and "gw" alone gives port 8080. "gw:" or
     * "gw:x" fails parseInt and becomes CapiException 91008. hasProxy is always stored, but when
     * it is false or the host is blank, the stored host and port are left as they were.
     */
    public void proxySettings(boolean hasProxy, String proxyh) throws CapiException
    {
        this.hasProxy = hasProxy;
        int proxyp = 8080;
        if (hasProxy && proxyh != null && !proxyh.trim().equals(""))
        {
            trace("proxy configured");
            int sep = proxyh.indexOf(":");
            if (sep != -1)
            {
                try
                {
                    proxyp = Integer.parseInt(proxyh.substring(sep + 1));
                    proxyh = proxyh.substring(0, sep);
                }
                catch (Exception e)
                {
                    trace("Invalid Proxy port: " + proxyh.substring(sep + 1));
                    e.printStackTrace();
                    throw new CapiException("Invalid Proxy port: " + proxyh.substring(sep + 1), 
                    91008);
                }
            }
            this.proxyhost = proxyh;
            this.proxyport = proxyp;
        }
    }
     
    /**
     * The new default factory applies to every HttpsURLConnection the JVM opens from then on, not
     * just to this service.
     */
    public void setServer(String addr)
    {
        address = addr;
        // TLS debugging is process-wide, so it is switched on only while tracing is on (trace.flag).
        if (SaveOutput.isTraceOn())
        {
            Properties sysprops = System.getProperties();
            sysprops.put("javax.net.debug", "ssl,handshake,data,trustmanager");
            trace("set javax.net.debug");
        }
        // Install an SSL context using the default certificate validation
        try
        {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make the context use the platform's default ones.
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Subclasses run the named remote command with params here, and parseError throws when a
     * response map reports an error.
     */
    public abstract Object execute(String cmd, Vector params) 
    throws CapiException, Exception;
    
    public abstract void parseError(HashMap ret) 
    throws SPXmlMessages;
        
    
    /**
     * Static, so it can be called from any context, and each line is tagged for the shared log.
     */
    protected static void trace(String msg)
    {
        SaveOutput.println("[CAService]" + msg);
    }
}
