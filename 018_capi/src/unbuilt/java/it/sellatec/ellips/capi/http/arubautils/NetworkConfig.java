/*
 * Holds the network settings for outgoing connections: an HTTP proxy and a separate LDAP proxy
 * with hosts, ports and credentials, connect and read timeouts kept as strings, redirect and
 * enforce flags, and a list of hosts that bypass the proxy. The constructor can install one
 * InternalAutenticator, shared by every instance, as the JVM default Authenticator. That
 * authenticator later reads the proxy fields of the config registered for a host or thread and may
 * write new credentials back, setting the changed flag. Automatic discovery runs ProxySearch on a
 * background thread, and getDefaultproxyselector waits for it briefly. setPreferBasic edits the
 * JVM-wide http.auth.preference property and can restore the value read at construction.
 */
package it.sellatec.ellips.capi.http.arubautils;

import com.btr.proxy.search.ProxySearch;

import java.net.Authenticator;
import java.net.ProxySelector;
import java.net.URI;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing KeyStore.LoadStoreParameter lets an instance be passed where the keystore API
 * expects one; getProtectionParameter returns null, so it carries no password.
 */
public class NetworkConfig implements KeyStore.LoadStoreParameter {

    /**
     * Normalised by setProxyType to "http", "socks" or "direct"; starts as direct.
     */
    private String proxyType = "direct";
    private String proxy = "";
    private String proxyPort = "";
    private String userProxy = "";
    private String passwordProxy = "";
    /**
     * Takes the same three values as proxyType, set by setLdapProxyType or by a scheme prefix
     * given to setLdapProxy.
     */
    private String ldapProxyType = "direct";
    private String ldapProxy = "";
    private String ldapProxyPort = "";
    private String ldapUserProxy = "";
    private String ldapPasswordProxy = "";

    /**
     * Timeouts are kept as strings, here 20000 and 25000; nothing in this class parses or checks
     * them.
     */
    private String connectionTimeOut = "20000";
    private String readTimeOut = "25000";
    private String enforceMode = "S";
    private boolean preferBasic = true;

    /**
     * Static, so every NetworkConfig shares one authenticator; each instance built without the
     * default authenticator sets its own logger on it and installs it JVM-wide, so the last such
     * instance decides where it logs.
     */
    private static final InternalAutenticator auth = new InternalAutenticator();
    private Logger logger = null;
    /**
     * Value of http.auth.preference read at construction, put back by setPreferBasic(false).
     */
    private String defaultSchema = null;
    private ProxyAutenticator proxyauthenticator;
    private boolean automaticProxyDiscover = false;
    private ProxySelector defaultproxyselector = null;
    /**
     * Set before the discovery thread starts and cleared in its finally block;
     * getDefaultproxyselector polls it to decide whether to wait.
     */
    private boolean proxyselectorinprogress = false;
    private String providername;
    /**
     * Host names that bypass the proxy, matched exactly and case-insensitively by isProxyHost;
     * null means every host goes through the proxy.
     */
    private String[] proxynohosts = null;
    /**
     * Set to true by InternalAutenticator when it replaces the stored proxy credentials with ones
     * from the ProxyAutenticator.
     */
    private boolean changed = false;
    private boolean followRedirect = false;

    public NetworkConfig() {
        this(null, false);
    }

    public NetworkConfig(Logger logger, boolean usedefaultautenticator) {
        this(logger, usedefaultautenticator, null);
    }

    /**
     * A null provider falls back to the zalmeno.urlutils.defaultprovider system property, which
     * may itself be unset; a null providername still lets setPreferBasic act. Passing false for
     * usedefaultautenticator replaces the JVM default Authenticator with the shared one.
     */
    public NetworkConfig(Logger logger, boolean usedefaultautenticator, String provider) {
        if (provider == null) {
            provider = System.getProperty("zalmeno.urlutils.defaultprovider");
        }
        if (logger == null) {
            this.logger = LoggerFactory.getLogger(NetworkConfig.class);
        }else {
            this.logger = logger;
        }
        this.providername = provider;
        if (usedefaultautenticator == false) {
            auth.setLogger(this.logger);
            Authenticator.setDefault(auth);
        }

        try {
            // Read once here so setPreferBasic(false) can restore it even after
            // setPreferBasic(true) has overwritten the property.
            defaultSchema = System.getProperty("http.auth.preference");
        } catch (Exception ex) {
            logger.error(null, ex);
        }

    }

    /**
     * Waits at most 20 polls of 100 ms, about two seconds, for a running discovery to finish, then
     * returns the selector as it stands: null if discovery is off, still running, or found
     * nothing. An interrupt is ignored and just uses up one poll.
     */
    public ProxySelector getDefaultproxyselector() {
        int maxRetry = 20;
        while (proxyselectorinprogress == true && maxRetry > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
            maxRetry--;
        }

        return defaultproxyselector;
    }

    public boolean isAutomaticProxyDiscovery() {
        return this.automaticProxyDiscover;
    }

    /**
     * Passing true starts discovery on a new thread and returns at once; the selector appears only
     * when that thread ends. Passing false drops any selector found earlier.
     */
    public synchronized void setAutomaticProxyDiscovery(boolean automaticProxyDiscover) {
        if (automaticProxyDiscover) {
            proxyselectorinprogress = true;
            Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
                        // PAC results are cached for up to 32 entries, each kept 1000*60*5 =
                        // 300000 ms, five minutes.
                        proxySearch.setPacCacheSettings(32, 1000 * 60 * 5);
                        defaultproxyselector = proxySearch.getProxySelector();
                    } finally {
                        // Cleared in finally so a failing search still releases callers waiting in
                        // getDefaultproxyselector.
                        proxyselectorinprogress = false;
                    }
                }
            });

            th.start();
        } else {
            defaultproxyselector = null;
            proxyselectorinprogress = false;
        }
        this.automaticProxyDiscover = automaticProxyDiscover;

    }

    public ProxyAutenticator getProxyauthenticator() {
        return proxyauthenticator;
    }

    public void setProxyauthenticator(ProxyAutenticator proxyauthenticator) {
        this.proxyauthenticator = proxyauthenticator;
    }

    public boolean isPreferBasic() {
        return preferBasic;
    }

    public void setPreferBasic(boolean preferBasic) {
        // Acts only when no provider name is set or it ends with HTTPUrlConnectionProvider; for
        // any other provider both the system property and the preferBasic field stay as they were.
        if (this.providername == null || this.providername.endsWith("HTTPUrlConnectionProvider") == true) {
            try {
                if (preferBasic) {
                    // This is a JVM-wide system property, so it affects every connection in the
                    // process, not only those using this config.
                    System.setProperty("http.auth.preference", "BASIC");
                } else {
                    // If the saved value is null, the property was unset and is cleared again.
                    if (defaultSchema == null) {
                        System.clearProperty("http.auth.preference");
                    } else {
                        System.setProperty("http.auth.preference", defaultSchema);
                    }
                }
                this.preferBasic = preferBasic;
            } catch (Exception ex) {
                // If the property cannot be changed, for example when System.setProperty throws
                // SecurityException, the field records false so it never claims a preference that
                // was not applied.
                logger.error(null, ex);
                this.preferBasic = false;
            }
        }
    }

    public InternalAutenticator getAuth() {
        return auth;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getEnforceMode() {
        return enforceMode;
    }

    public void setEnforceMode(String enforceMode) {
        this.enforceMode = enforceMode;

    }

    public String getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(String connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public String getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(String readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public String getLdapPasswordProxy() {
        return ldapPasswordProxy;
    }

    public void setLdapPasswordProxy(String socksPasswordProxy) {
        this.ldapPasswordProxy = socksPasswordProxy;
    }

    public String getLdapProxy() {
        return ldapProxy;
    }

    public void setLdapProxy(String ldapProxy) {
        if (ldapProxy != null && !ldapProxy.isEmpty() && ldapProxy.contains(":") && (ldapProxy.startsWith("http") || ldapProxy.startsWith("socks"))) {
            String type = ldapProxy.substring(0, ldapProxy.indexOf(":"));
            ldapProxy = ldapProxy.substring(ldapProxy.indexOf("//")+2);
            setLdapProxyType(type);
        }
        this.ldapProxy = ldapProxy;
    }

    public String getLdapProxyPort() {
        return ldapProxyPort;
    }

    public void setLdapProxyPort(String socksProxyPort) {
        this.ldapProxyPort = socksProxyPort;
    }

    public String getLdapUserProxy() {
        return ldapUserProxy;
    }

    public void setLdapUserProxy(String socksUserProxy) {
        this.ldapUserProxy = socksUserProxy;
    }

    public String getPasswordProxy() {
        return passwordProxy;
    }

    public void setPasswordProxy(String passwordProxy) {
        this.passwordProxy = passwordProxy;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        if (proxy != null && !proxy.isEmpty() && proxy.contains(":") && (proxy.startsWith("http") || proxy.startsWith("socks"))) {
            String type = proxy.substring(0, proxy.indexOf(":"));
            proxy = proxy.substring(proxy.indexOf("//")+2);
            setProxyType(type);
        }
        this.proxy = proxy;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getUserProxy() {
        return userProxy;
    }

    public void setUserProxy(String userProxy) {
        this.userProxy = userProxy;
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }

    boolean isProxyselectorinprogress() {
        return proxyselectorinprogress;
    }

    public String getProvidername() {
        return providername;
    }

    public void setProvidername(String providername) {
        this.providername = providername;
    }

    public String[] getProxynohosts() {
        return proxynohosts;
    }

    public void setProxynohosts(String[] proxynohosts) {
        this.proxynohosts = proxynohosts;
    }

    /**
     * Returns false only when proxynohosts is set and the URL's host equals one of its entries,
     * ignoring case; there is no wildcard or suffix matching. A null list, a URL that does not
     * parse, or one with no host (the resulting exception is caught) all give true, so the proxy
     * is used.
     */
    public boolean isProxyHost(String url) {
        if (proxynohosts != null) {
            boolean ret = true;
            try {
                logger.debug("isProxyHost URL: " + url);
                URI u = new URI(url);
                String host = u.getHost();
                logger.debug("URL host:" + host);
                for (int i = 0; i < proxynohosts.length; i++) {
                    if (host.equalsIgnoreCase(proxynohosts[i])) {
                        logger.debug("nonProxyHost:" + host);
                        return false;
                    }
                }
                return ret;
            } catch (Exception e) {
                logger.debug(null, e);
                return ret;
            }
        }
        return true;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        // Null or empty input keeps the current type; other values are lower-cased and matched by
        // prefix, so "SOCKS5" gives "socks", "https" gives "http" and "ftp" gives "direct".
        if (proxyType != null && !proxyType.isEmpty()) {
            proxyType = proxyType.toLowerCase();
            if (proxyType.startsWith("socks")) {
                this.proxyType = "socks";
            } else if (proxyType.startsWith("http")) {
                this.proxyType = "http";
            } else {
                this.proxyType = "direct";
            }
        }
    }

    public String getLdapProxyType() {
        return ldapProxyType;
    }

    public void setLdapProxyType(String proxyType) {
        // Same mapping as setProxyType with http tested first; the two prefixes cannot both match,
        // so the order does not change the result.
        if (proxyType != null && !proxyType.isEmpty()) {
            proxyType = proxyType.toLowerCase();
            if (proxyType.startsWith("http")) {
                this.ldapProxyType = "http";
            } else if (proxyType.startsWith("socks")) {
                this.ldapProxyType = "socks";
            } else {
                this.ldapProxyType = "direct";
            }
        }
    }

    public boolean isSameProxy() {
        // Host and port strings are compared exactly, so "8080" and "08080" differ; any null field
        // gives false.
        if (proxy == null || proxyPort == null || ldapProxy == null || ldapProxyPort == null) {
            return false;
        }
        return proxy.equals(ldapProxy) && proxyPort.equals(ldapProxyPort);
    }

    public boolean isFollowRedirect() {
        return followRedirect;
    }

    public void setFollowRedirect(boolean followRedirect) {
        this.followRedirect = followRedirect;
    }

}
