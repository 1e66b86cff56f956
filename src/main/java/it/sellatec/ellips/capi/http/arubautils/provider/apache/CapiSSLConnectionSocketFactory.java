/*
 * An SSL socket factory for Apache HttpClient that creates its underlying socket through a proxy
 * from NetworkConfig, choosing it the same way as the plain socket factory. The TLS layer itself
 * is still handled by SSLConnectionSocketFactory.
 */
package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class CapiSSLConnectionSocketFactory extends SSLConnectionSocketFactory {
    /**
     * Only the three-argument constructor sets this; with the other two it stays null and every
     * socket is direct.
     */
    private NetworkConfig config = null;

    public CapiSSLConnectionSocketFactory(SSLContext context, HostnameVerifier verifier, NetworkConfig config) {
        super(context, verifier);
        this.config = config;
    }

    public CapiSSLConnectionSocketFactory(SSLContext context, HostnameVerifier verifier) {
        super(context, verifier);
    }

    public CapiSSLConnectionSocketFactory(SSLContext sslContext) {
        super(sslContext);
    }
    
    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        Proxy proxy = null;
        // A non-empty host together with a non-empty port selects a proxy, unless its type is
        // direct. The port must then be numeric.
        if (config != null && ((config.getProxy() != null && !config.getProxy().isEmpty()) &&
                (config.getProxyPort() != null && !config.getProxyPort().isEmpty()))) {            
            InetSocketAddress addr = new InetSocketAddress(config.getProxy(),
                    Integer.parseInt(config.getProxyPort()));
            Proxy.Type type = getType(config.getProxyType());
            proxy = type == Proxy.Type.DIRECT ? Proxy.NO_PROXY : new Proxy(type, addr);
        }
        else {
            proxy = Proxy.NO_PROXY;
        }

        // The socket returned here is neither connected nor secured yet; the inherited
        // connectSocket connects it and then layers TLS over it.
        return new Socket(proxy);
    }

    /**
     * The match is on a case-sensitive prefix: "https" gives HTTP, "socks4" gives SOCKS, and
     * anything else gives DIRECT.
     */
    private Proxy.Type getType(String type) {
        if (type.startsWith("http")) {
            return Proxy.Type.HTTP;
        }
        else if (type.startsWith("socks")) {
            return Proxy.Type.SOCKS;
        }
        else {
            return Proxy.Type.DIRECT;
        }
    }
}
