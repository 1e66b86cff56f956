package it.sellatec.ellips.capi.http.arubautils;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;

import java.net.Authenticator;
import java.net.ProxySelector;
import java.net.URI;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConfig implements KeyStore.LoadStoreParameter {

	private String proxyType = "direct";

	private String proxy = "";

	private String proxyPort = "";

	private String userProxy = "";

	private String passwordProxy = "";

	private String ldapProxyType = "direct";

	private String ldapProxy = "";

	private String ldapProxyPort = "";

	private String ldapUserProxy = "";

	private String ldapPasswordProxy = "";

	private String connectionTimeOut = "20000";

	private String readTimeOut = "25000";

	private String enforceMode = "S";

	private boolean preferBasic = true;

	/**
	 * Shared by every instance; each constructor that installs it also replaces its logger, so the
	 * latest such instance's logger is used.
	 */
	private static final InternalAutenticator auth = new InternalAutenticator();

	private Logger logger = null;

	private String defaultSchema = null;

	private ProxyAutenticator proxyauthenticator;

	private boolean automaticProxyDiscover = false;

	private volatile ProxySelector defaultproxyselector = null;

	private volatile boolean proxyselectorinprogress = false;

	private String providername;

	private String[] proxynohosts = null;

	private boolean changed = false;

	private boolean followRedirect = true;

	public NetworkConfig() {

		this(null, false);

	}

	public NetworkConfig(Logger logger, boolean usedefaultautenticator) {

		this(logger, usedefaultautenticator, null);

	}

	public NetworkConfig(Logger log, boolean usedefaultautenticator, String provider) {
		// A null provider falls back to the zalmeno.urlutils.defaultprovider system property,
		// which may itself be unset and leave the name null.
		if (provider == null) {
			provider = System.getProperty("zalmeno.urlutils.defaultprovider");
		}

		if (log == null) {
			logger = LoggerFactory.getLogger(NetworkConfig.class);

		} else {
			logger = log;

		}

		providername = provider;

		// The no-argument constructor also reaches this branch; Authenticator.setDefault is
		// JVM-wide and replaces any default authenticator set elsewhere.
		if (!usedefaultautenticator) {
			auth.setLogger(logger);
			Authenticator.setDefault(auth);

		}

		// Kept so that setPreferBasic(false) can restore it; if reading throws, it stays null and
		// the error is only logged.
		try {
			defaultSchema = System.getProperty("http.auth.preference");
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

	}

	public ProxySelector getDefaultproxyselector() {
		// wait up to about 2 seconds for a running proxy discovery
		int maxRetry = 20;
		// After the wait, the stored value is returned even if discovery is still running, so it
		// can be null or left from an earlier run; an interrupt ends the wait and restores the
		// interrupt flag.
		while (proxyselectorinprogress && maxRetry > 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			maxRetry--;
		}
		return defaultproxyselector;
	}

	public synchronized boolean isAutomaticProxyDiscovery() {
		return automaticProxyDiscover;
	}

	public synchronized void setAutomaticProxyDiscovery(boolean automaticProxyDiscover) {
		if (automaticProxyDiscover) {
			// Raised before the thread starts, so a getDefaultproxyselector call made right after
			// this waits instead of reading the old value.
			proxyselectorinprogress = true;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {

						ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();

						// PAC cache: 32 entries, 5 minutes, cached per host
						int pacCacheEntries = 32;
						long pacCacheTimeout = 5 * 60 * 1000;

						BufferedProxySelector.CacheScope cacheScope = BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST;

						proxySearch.setPacCacheSettings(pacCacheEntries, pacCacheTimeout, cacheScope);

						defaultproxyselector = proxySearch.getProxySelector();
					} finally {
						// Cleared even when the search throws, so waiters are released; after a
						// failure the previous selector, possibly null, stays in place.
						proxyselectorinprogress = false;
					}
				}
			});
			thread.start();
		} else {
			// A search thread that has already started is not stopped; it can still store a
			// selector and clear the flag when it ends.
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
		// When a provider name is set and does not end with HTTPUrlConnectionProvider, nothing
		// changes, not even preferBasic.
		if (providername == null || providername.endsWith("HTTPUrlConnectionProvider")) {
			try {
				// false restores the value read at construction, or removes the property if there
				// was none; the change applies to the whole JVM.
				if (preferBasic)
					System.setProperty("http.auth.preference", "BASIC");
				else if (defaultSchema == null)
					System.clearProperty("http.auth.preference");
				else
					System.setProperty("http.auth.preference", defaultSchema);
				this.preferBasic = preferBasic;
			} catch (Exception ex) {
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

	public void setLdapPasswordProxy(String ldapPassword) {
		this.ldapPasswordProxy = ldapPassword;
	}

	public String getLdapProxy() {
		return ldapProxy;
	}

	public void setLdapProxy(String ldapProxy) {
		// a "scheme://host" value also sets the proxy type
		if (ldapProxy != null && !ldapProxy.isEmpty()) {
			if ((ldapProxy.startsWith("http") || ldapProxy.startsWith("socks")) && ldapProxy.contains("://")) {
				String type = ldapProxy.substring(0, ldapProxy.indexOf(":"));
				ldapProxy = ldapProxy.substring(ldapProxy.indexOf("//") + 2);
				setLdapProxyType(type);
			}
		}
		this.ldapProxy = ldapProxy;
	}

	public String getLdapProxyPort() {
		return ldapProxyPort;
	}

	public void setLdapProxyPort(String ldapPort) {
		this.ldapProxyPort = ldapPort;
	}

	public String getLdapUserProxy() {
		return ldapUserProxy;
	}

	public void setLdapUserProxy(String ldapUser) {
		this.ldapUserProxy = ldapUser;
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
		if (proxy != null && !proxy.isEmpty()) {
			if ((proxy.startsWith("http") || proxy.startsWith("socks")) && proxy.contains("://")) {
				String type = proxy.substring(0, proxy.indexOf(":"));
				proxy = proxy.substring(proxy.indexOf("//") + 2);
				setProxyType(type);
			}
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

		// The only KeyStore.LoadStoreParameter method; no protection parameter is offered, so
		// callers get null.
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

			} catch (Exception e) {
				logger.debug(null, e);
			}
			return ret;
		} else {
			return true;
		}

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
		// Null or empty keeps the current type; otherwise a lowercase prefix decides, so 'HTTPS'
		// gives http, 'SOCKS4' gives socks and anything else gives direct.
		if (proxyType != null && !proxyType.isEmpty()) {
			proxyType = proxyType.toLowerCase();
			if (proxyType.startsWith("socks"))
				this.proxyType = "socks";
			else if (proxyType.startsWith("http"))
				this.proxyType = "http";
			else
				this.proxyType = "direct";
		}
	}

	public String getLdapProxyType() {
		return ldapProxyType;
	}

	public void setLdapProxyType(String proxyType) {
		if (proxyType != null && !proxyType.isEmpty()) {
			proxyType = proxyType.toLowerCase();
			if (proxyType.startsWith("http"))
				ldapProxyType = "http";
			else if (proxyType.startsWith("socks"))
				ldapProxyType = "socks";
			else
				ldapProxyType = "direct";
		}
	}

	/**
	 * True only when host and port both match exactly; any null gives false, while a new instance,
	 * with all four values empty, gives true.
	 */
	public boolean isSameProxy() {
		if ((proxy != null) && (proxyPort != null) && (ldapProxy != null) && (ldapProxyPort != null))
			return (proxy.equals(ldapProxy)) && (proxyPort.equals(ldapProxyPort));
		else
			return false;
	}

	public boolean isFollowRedirect() {
		return followRedirect;
	}

	public void setFollowRedirect(boolean followRedirect) {
		this.followRedirect = followRedirect;
	}

}
