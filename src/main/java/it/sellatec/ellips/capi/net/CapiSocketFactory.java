/*
 * Creates sockets whose proxy is chosen per calling thread, from a map shared by all instances
 * that is keyed by the thread id as a decimal string. Callers fill that map through
 * getThreadNetworkConfig before a socket is made. Each createSocket call looks up the current
 * thread's entry and builds an HTTP or SOCKS proxy from its LDAP proxy host, port and type. A
 * thread with no usable entry gets a direct connection. getDefault returns a new instance each
 * time, so the static map is the only state that carries over between calls.
 */
package it.sellatec.ellips.capi.net;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

public class CapiSocketFactory
        extends SocketFactory {

    /**
     * Keys are String.valueOf of a thread id, so thread 42 reads and writes the entry "42"; every
     * factory instance and every thread sees the same map.
     */
    private static Map<String, NetworkConfig> threadNetworkConfig;

    static {
        // The synchronized wrapper lets threads put and get entries concurrently, since each
        // single call is done under the map's lock.
        threadNetworkConfig = Collections.synchronizedMap(new HashMap<String, NetworkConfig>());
    }

    /**
     * Returns a new instance of this socket factory.
     *
     * @return the <code>SocketFactory</code>
     */
    public static SocketFactory getDefault() {
        return new CapiSocketFactory();
    }

    public Socket createSocket()
            throws IOException {
        // A thread that never registered gets null here and falls to the else branch, so its
        // socket uses no proxy.
        NetworkConfig networkConfig = threadNetworkConfig.get(String.valueOf(Thread.currentThread().getId()));
        Proxy proxy = null;
        // A proxy is used when both host and port are non-empty and the type is http or socks; the
        // port must then parse as a decimal int.
        if (networkConfig != null &&
            ((networkConfig.getLdapProxy() != null && !networkConfig.getLdapProxy().isEmpty()) &&
             (networkConfig.getLdapProxyPort() != null && !networkConfig.getLdapProxyPort().isEmpty())) &&
            getType(networkConfig.getLdapProxyType()) != Proxy.Type.DIRECT) {
            proxy = new Proxy(getType(networkConfig.getLdapProxyType()),
                              new InetSocketAddress(networkConfig.getLdapProxy(), Integer.parseInt(networkConfig.getLdapProxyPort())));
        } else {
            proxy = Proxy.NO_PROXY;
        }
        // The socket is returned unconnected; the caller connects it.
        return new Socket(proxy);
    }

    public Socket createSocket(InetAddress host, int port)
            throws IOException {
        NetworkConfig networkConfig = threadNetworkConfig.get(String.valueOf(Thread.currentThread().getId()));
        Proxy proxy = null;
        // Same proxy rule as the no-argument method, applied before connecting.
        if (networkConfig != null &&
            ((networkConfig.getLdapProxy() != null && !networkConfig.getLdapProxy().isEmpty()) &&
             (networkConfig.getLdapProxyPort() != null && !networkConfig.getLdapProxyPort().isEmpty())) &&
            getType(networkConfig.getLdapProxyType()) != Proxy.Type.DIRECT) {
            proxy = new Proxy(getType(networkConfig.getLdapProxyType()),
                              new InetSocketAddress(networkConfig.getLdapProxy(), Integer.parseInt(networkConfig.getLdapProxyPort())));
        } else {
            proxy = Proxy.NO_PROXY;
        }
        Socket socket = new Socket(proxy);
        // Connects with no timeout, through the proxy if one was chosen.
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        NetworkConfig networkConfig = threadNetworkConfig.get(String.valueOf(Thread.currentThread().getId()));
        Proxy proxy = null;
        if (networkConfig != null &&
            ((networkConfig.getLdapProxy() != null && !networkConfig.getLdapProxy().isEmpty()) &&
             (networkConfig.getLdapProxyPort() != null && !networkConfig.getLdapProxyPort().isEmpty())) &&
            getType(networkConfig.getLdapProxyType()) != Proxy.Type.DIRECT) {
            proxy = new Proxy(getType(networkConfig.getLdapProxyType()),
                              new InetSocketAddress(networkConfig.getLdapProxy(), Integer.parseInt(networkConfig.getLdapProxyPort())));
        } else {
            proxy = Proxy.NO_PROXY;
        }
        Socket socket = new Socket(proxy);
        // The InetSocketAddress built from a host name tries to resolve that name when it is
        // constructed.
        socket.connect(new InetSocketAddress(host, port));
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        throw(new java.lang.UnsupportedOperationException("Not supported yet."));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        throw(new java.lang.UnsupportedOperationException("Not supported yet."));
    }

    /**
     * Returns the live map rather than a copy, so a caller registers settings by putting them
     * under String.valueOf(Thread.currentThread().getId()).
     */
    public static Map<String, NetworkConfig> getThreadNetworkConfig() {
        return(threadNetworkConfig);
    }

    /**
     * Matching is by case-sensitive prefix: "https" gives HTTP, "socks5" gives SOCKS, and "HTTP"
     * or "ftp" give DIRECT, which makes createSocket use no proxy.
     */
    private Proxy.Type getType(String type) {
        if(type.startsWith("http")) {
            return(Proxy.Type.HTTP);
        } else if(type.startsWith("socks")) {
            return(Proxy.Type.SOCKS);
        } else {
            return(Proxy.Type.DIRECT);
        }
    }

}
