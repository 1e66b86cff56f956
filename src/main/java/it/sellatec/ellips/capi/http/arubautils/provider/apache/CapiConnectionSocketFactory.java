/*
 * Creates plain sockets for Apache HttpClient, routed through a proxy described by NetworkConfig
 * when one is set. createSocket chooses the proxy. connectSocket reuses the socket it is given or
 * creates one, binds it if a local address is supplied, and connects it with the timeout.
 */
package it.sellatec.ellips.capi.http.arubautils.provider.apache;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.HttpHost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

public class CapiConnectionSocketFactory implements ConnectionSocketFactory {
    /**
     * May be null, in which case every socket is direct.
     */
    private NetworkConfig config = null;

    public CapiConnectionSocketFactory(NetworkConfig config) {
        this.config = config;
    }
    
    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        Proxy proxy = null;
        // A non-empty host together with a non-empty port selects a proxy, unless its type is
        // direct. The port must then parse as an integer, and the proxy type must be non-null.
        if (config != null && ((config.getProxy() != null && !config.getProxy().isEmpty()) &&
                (config.getProxyPort() != null && !config.getProxyPort().isEmpty()))) {            
            InetSocketAddress addr = new InetSocketAddress(config.getProxy(),
                    Integer.parseInt(config.getProxyPort()));
            Proxy.Type type = getType(config.getProxyType());
            // Example: type "https" with a host and a port set gives an HTTP proxy, "socks5" gives
            // SOCKS, and "none" gives a direct socket even though a host and a port are set.
            proxy = type == Proxy.Type.DIRECT ? Proxy.NO_PROXY : new Proxy(type, addr);
        }
        else {
            proxy = Proxy.NO_PROXY;
        }

        return new Socket(proxy);
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context) throws IOException, ConnectTimeoutException {
        Socket sock;
        if (socket != null) {
            sock = socket;
        } else {
            sock = createSocket(context);
        }
        if (localAddress != null) {
            // if not null, to bind to the given address
            sock.bind(localAddress);
        }
        try {
            sock.connect(remoteAddress, connectTimeout);
        } catch (SocketTimeoutException ex) {
            // A connect timeout is rethrown as HttpClient's ConnectTimeoutException, carrying the
            // target host and its resolved address.
            throw new ConnectTimeoutException(ex, host, new InetAddress[] {remoteAddress.getAddress()});
        }
        return sock;
    }

    /**
     * The match is on a case-sensitive prefix, so "HTTP" or "Socks" both yield DIRECT.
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
