package it.ralvanex.ca.utils;

import it.ralvanex.ca.constants.SysProps;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.tsa.TSAData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application settings: remote signature servers and credentials, TSA, proxy, CRL cache, language
 * and PKCS#11 options. The values are kept in a properties file in the folder given to the
 * constructor (user home/.arDigiSign by default) and written back by save(). A value never set is
 * null, unless a default is given by a system property (SysProps.ZALMENO_DEFAULT_*).
 */
public class ConfigParameter {

	/** Passphrase part used with the secret store for the values encrypted for this user */
	public static final String USER_NAME = System.getProperty(SysProps.USER_NAME);

	/** Name of the settings file in the configuration folder */
	public static final String CONFIG_FILE_NAME = "config.properties";

	private static final String AS_SERVER1 = "remote.sign.server1";
	private static final String AS_SERVER2 = "remote.sign.server2";
	private static final String AS_MUST_URL = "remote.sign.must.url";
	private static final String AS_USERNAME = "remote.sign.username";
	private static final String AS_PASSWORD = "remote.sign.password";
	private static final String AS_DOMAIN = "remote.sign.domain";
	private static final String AS_DELEGATED_USER = "remote.sign.delegated.username";
	private static final String AS_DELEGATED_PASSWORD = "remote.sign.delegated.password";
	private static final String AS_DELEGATED_DOMAIN = "remote.sign.delegated.domain";
	private static final String AS_APP_USERNAME = "remote.sign.application.username";
	private static final String AS_APP_PASSWORD = "remote.sign.application.password";
	private static final String AS_BASIC_USER = "remote.sign.basic.auth.username";
	private static final String AS_BASIC_PASSWORD = "remote.sign.basic.auth.password";
	private static final String AS_ENFORCE_MODE = "remote.sign.enforce.mode";

	private static final String TSA_URL = "tsa.url";
	private static final String TSA_USER = "tsa.user";
	private static final String TSA_PASSWORD = "tsa.password";
	private static final String TSA_POLICY = "tsa.policy";
	private static final String TSA_ALT_URL = "tsa.alternative.url";
	private static final String TSA_ALT_USER = "tsa.alternative.user";
	private static final String TSA_ALT_PASSWORD = "tsa.alternative.password";
	private static final String TSA_REQUEST_URL = "tsa.request.url";

	private static final String PROXY_HOST = "http.proxy.host";
	private static final String PROXY_PORT = "http.proxy.port";
	private static final String PROXY_USER = "http.proxy.user";
	private static final String PROXY_PASSWORD = "http.proxy.pass";
	private static final String PROXY_NO_HOSTS = "http.proxy.noProxyHosts";
	private static final String PROXY_AUTO = "http.proxy.auto";
	private static final String SOCKS_HOST = "socks.proxy.host";
	private static final String SOCKS_PORT = "socks.proxy.port";
	private static final String SOCKS_USER = "socks.proxy.user";
	private static final String SOCKS_PASSWORD = "socks.proxy.pass";
	private static final String CONNECTION_TIMEOUT = "http.connection.timeout";
	private static final String READ_TIMEOUT = "http.read.timeout";
	private static final String BASIC_USER = "http.basic.user";
	private static final String BASIC_PASSWORD = "http.basic.pass";

	private static final String CRL_CACHE = "crl.cache";
	private static final String CRL_ON_MEMORY = "crl.memory";
	private static final String PREFER_OCSP = "ocsp.prefer";
	private static final String LANGUAGE = "language";
	private static final String LOGGER_LEVEL_STATUS = "logger.level.status";
	private static final String P11_OVERRIDE = "p11.override";
	private static final String IGNORE_ATR = "p11.ignore.atr";

	private final int runtimeType;
	private final Logger logger;
	private final File configFile;
	private final Properties values = new Properties();
	private NetworkConfig netConf = null;

	/**
	 * Settings of the default folder
	 * @param runtimeType the kind of runtime (0 = application started from a signature key)
	 */
	public ConfigParameter(int runtimeType) {
		this(runtimeType, null, null);
	}

	/**
	 * @param runtimeType the kind of runtime (0 = application started from a signature key)
	 * @param logger the logger to use, a default one if null
	 * @param folder the folder of the settings file, user home/.arDigiSign if null
	 */
	public ConfigParameter(int runtimeType, Logger logger, File folder) {
		this.runtimeType = runtimeType;
		this.logger = (logger != null) ? logger : LoggerFactory.getLogger(ConfigParameter.class);
		if (folder == null)
			folder = new File(System.getProperty(SysProps.USER_HOME), ".arDigiSign");
		configFile = new File(folder, CONFIG_FILE_NAME);
		load();
	}

	private void load() {
		if (!configFile.isFile())
			return;
		try (InputStream in = new FileInputStream(configFile)) {
			values.load(in);
		} catch (IOException ex) {
			logger.error("Unable to read " + configFile.getAbsolutePath() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Writes the settings into the settings file, creating its folder if needed
	 */
	public void save() throws IOException {
		File folder = configFile.getParentFile();
		if (folder != null && !folder.exists() && !folder.mkdirs())
			throw new IOException("Unable to create " + folder.getAbsolutePath());
		try (OutputStream out = new FileOutputStream(configFile)) {
			values.store(out, null);
		}
	}

	private String get(String key) {
		return values.getProperty(key);
	}

	private String get(String key, String def) {
		return values.getProperty(key, def);
	}

	private void set(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.setProperty(key, value);
	}

	/**
	 * The network settings (proxy, SOCKS proxy for LDAP, timeouts) as one object shared by the
	 * connections; later setter calls are applied to it.
	 */
	public synchronized NetworkConfig getNetConf() {
		if (netConf == null) {
			NetworkConfig conf = new NetworkConfig(logger, false);
			conf.setProxy(get(PROXY_HOST));
			conf.setProxyPort(get(PROXY_PORT));
			conf.setUserProxy(get(PROXY_USER));
			conf.setPasswordProxy(get(PROXY_PASSWORD));
			conf.setProxynohosts(splitHosts(get(PROXY_NO_HOSTS)));
			conf.setLdapProxy(get(SOCKS_HOST));
			conf.setLdapProxyPort(get(SOCKS_PORT));
			conf.setLdapUserProxy(get(SOCKS_USER));
			conf.setLdapPasswordProxy(get(SOCKS_PASSWORD));
			if (!isEmpty(get(SOCKS_HOST)))
				conf.setLdapProxyType("socks");
			if (get(CONNECTION_TIMEOUT) != null)
				conf.setConnectionTimeOut(get(CONNECTION_TIMEOUT));
			if (get(READ_TIMEOUT) != null)
				conf.setReadTimeOut(get(READ_TIMEOUT));
			if (getEnforceMode() != null)
				conf.setEnforceMode(getEnforceMode());
			conf.setAutomaticProxyDiscovery(Boolean.parseBoolean(get(PROXY_AUTO)));
			netConf = conf;
		}
		return netConf;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String[] splitHosts(String hosts) {
		return isEmpty(hosts) ? null : hosts.split(";");
	}

	// ---------------------------------------------------------------- remote signature

	public String getServerAS() {
		return get(AS_SERVER1);
	}

	public String getServerAS2() {
		return get(AS_SERVER2);
	}

	/** The only server to use, without switching to the other one; null if not set */
	public String getAsMustUrl() {
		return get(AS_MUST_URL);
	}

	public String getUserNameAS() {
		return get(AS_USERNAME);
	}

	public String getPasswordAS() {
		return get(AS_PASSWORD);
	}

	public String getUserDomainAS() {
		return get(AS_DOMAIN, System.getProperty(SysProps.ZALMENO_DEFAULT_RSDOMAIN));
	}

	public String getAsDelegatedUser() {
		return get(AS_DELEGATED_USER);
	}

	public String getAsDelegatedPassword() {
		return get(AS_DELEGATED_PASSWORD);
	}

	public String getAsDelegatedDomain() {
		return get(AS_DELEGATED_DOMAIN);
	}

	public String getApplicationUsername() {
		return get(AS_APP_USERNAME);
	}

	public String getApplicationPassword() {
		return get(AS_APP_PASSWORD);
	}

	public String getRemoteSignatureBasicAuthUser() {
		return get(AS_BASIC_USER);
	}

	public String getRemoteSignatureBasicAuthPassword() {
		return get(AS_BASIC_PASSWORD);
	}

	/** "S" (or not set) when the remote signature server must be trusted through the trust store */
	public String getEnforceMode() {
		return get(AS_ENFORCE_MODE);
	}

	// ---------------------------------------------------------------- TSA

	public String getTSAUrl() {
		return get(TSA_URL, System.getProperty(SysProps.ZALMENO_DEFAULT_TSAURL));
	}

	public void setTSAUrl(String url) {
		set(TSA_URL, url);
	}

	public String getTSAUser() {
		return get(TSA_USER);
	}

	public void setTSAUser(String user) {
		set(TSA_USER, user);
	}

	public String getTSAPassword() {
		return get(TSA_PASSWORD);
	}

	public void setTSAPassword(String password) {
		set(TSA_PASSWORD, password);
	}

	public String getTSAPolicy() {
		return get(TSA_POLICY);
	}

	public void setTSAPolicy(String policy) {
		set(TSA_POLICY, policy);
	}

	public String getTSAAlternativeUrl() {
		return get(TSA_ALT_URL);
	}

	public void setTSAAlternativeUrl(String url) {
		set(TSA_ALT_URL, url);
	}

	public String getTSAAlternativeUser() {
		return get(TSA_ALT_USER);
	}

	public String getTSAAlternativePassword() {
		return get(TSA_ALT_PASSWORD);
	}

	/** The TSA to ask whatever the failover state; null to use the TSA url and its alternative */
	public String getRequestTsaUrl() {
		return get(TSA_REQUEST_URL);
	}

	public TSAData getTSAData() {
		return new TSAData(getTSAUrl(), getTSAAlternativeUrl(), getTSAPolicy(), getTSAUser(), getTSAPassword(),
				getTSAAlternativeUser(), getTSAAlternativePassword());
	}

	// ---------------------------------------------------------------- network

	public String getProxy() {
		return get(PROXY_HOST);
	}

	public void setProxy(String proxy) {
		set(PROXY_HOST, proxy);
		if (netConf != null)
			netConf.setProxy(proxy);
	}

	public String getProxyPort() {
		return get(PROXY_PORT);
	}

	public void setProxyPort(String port) {
		set(PROXY_PORT, port);
		if (netConf != null)
			netConf.setProxyPort(port);
	}

	public String getUserProxy() {
		return get(PROXY_USER);
	}

	public void setUserProxy(String user) {
		set(PROXY_USER, user);
		if (netConf != null)
			netConf.setUserProxy(user);
	}

	public String getPasswordProxy() {
		return get(PROXY_PASSWORD);
	}

	public void setPasswordProxy(String password) {
		set(PROXY_PASSWORD, password);
		if (netConf != null)
			netConf.setPasswordProxy(password);
	}

	public void setProxyNoHosts(String[] hosts) {
		set(PROXY_NO_HOSTS, hosts == null ? null : String.join(";", hosts));
		if (netConf != null)
			netConf.setProxynohosts(hosts);
	}

	public void setAutomaticProxyDiscovery(boolean automatic) {
		set(PROXY_AUTO, String.valueOf(automatic));
		if (netConf != null)
			netConf.setAutomaticProxyDiscovery(automatic);
	}

	public void setSocksProxy(String proxy) {
		set(SOCKS_HOST, proxy);
		if (netConf != null) {
			netConf.setLdapProxy(proxy);
			if (!isEmpty(proxy))
				netConf.setLdapProxyType("socks");
		}
	}

	public void setSocksProxyPort(String port) {
		set(SOCKS_PORT, port);
		if (netConf != null)
			netConf.setLdapProxyPort(port);
	}

	public void setSocksUserProxy(String user) {
		set(SOCKS_USER, user);
		if (netConf != null)
			netConf.setLdapUserProxy(user);
	}

	public void setSocksPasswordProxy(String password) {
		set(SOCKS_PASSWORD, password);
		if (netConf != null)
			netConf.setLdapPasswordProxy(password);
	}

	public String getConnectionTimeOut() {
		return get(CONNECTION_TIMEOUT);
	}

	public String getReadTimeOut() {
		return get(READ_TIMEOUT);
	}

	/** HTTP basic authentication user for the servers that ask for it */
	public String getBasicuser() {
		return get(BASIC_USER, "");
	}

	public String getBasicpwd() {
		return get(BASIC_PASSWORD, "");
	}

	// ---------------------------------------------------------------- certificate status, language

	/** "S" to keep a cache of the downloaded CRLs, "F" not to */
	public String getCacheCRL() {
		return get(CRL_CACHE);
	}

	public void setCacheCRL(String cacheCRL) {
		set(CRL_CACHE, cacheCRL);
	}

	/** "S" to keep the cached CRLs in memory, "F" not to */
	public String getCrlOnMemory() {
		return get(CRL_ON_MEMORY);
	}

	public void setCrlOnMemory(String crlOnMemory) {
		set(CRL_ON_MEMORY, crlOnMemory);
	}

	/** "S" to ask OCSP before the CRL, "F" not to */
	public String getPreferOCSP() {
		return get(PREFER_OCSP);
	}

	public void setPreferOCSP(String preferOCSP) {
		set(PREFER_OCSP, preferOCSP);
	}

	public String getLang() {
		return get(LANGUAGE);
	}

	public void setLang(String lang) {
		set(LANGUAGE, lang);
	}

	/**
	 * @return 0 to delete the old logs, 2 to log at DEBUG level, 1 (default) to keep the logs at INFO level
	 */
	public int getLoggerLevelStatus() {
		try {
			return Integer.parseInt(get(LOGGER_LEVEL_STATUS, "1").trim());
		} catch (NumberFormatException ex) {
			return 1;
		}
	}

	// ---------------------------------------------------------------- PKCS#11

	/** A PKCS#11 module to use in place of the one found for the card, empty for none */
	public String getP11Override() {
		return get(P11_OVERRIDE, "");
	}

	/** The ATRs to ignore in the card search */
	public String getIgnoreAtr() {
		return get(IGNORE_ATR, System.getProperty(SysProps.ZALMENO_DEFAULT_IGNOREATR, ""));
	}

	public int getRuntimeType() {
		return runtimeType;
	}
}
