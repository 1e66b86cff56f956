/*
 * Implements Helper by downloading bytes over HTTP(S) with UrlClient, using one NetworkConfig that
 * the constructor builds and every request reuses. The shorter constructors pass through to the
 * two full ones, one for each config type; the timeout defaults to crl.http.timeout or 5000, and
 * isSogeiProxy defaults to false. The http.proxy.* settings apply only when http.proxy is "true"
 * and isSogeiProxy is false; otherwise they are set to empty values. retrieveData() uses the URL
 * stored by setUrl. Any status other than "OK" logs an error and returns null.
 */
package it.sellatec.vol.network;

import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.vol.exception.NetworkException;
import it.sellatec.vol.utils.ConfigFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class HTTPShelper implements Helper {

	private NetworkConfig netConfig = null;
	private Logger logger;
	private String url = null;

	public HTTPShelper(ConfigFile conf, Logger log) {
		this(conf, conf.getIntElement("crl.http.timeout", 5000), log);
	}

	public HTTPShelper(ConfigFile conf, int timeout,
			Logger log) {
		this(conf, timeout, log, false);
	}
	
	public HTTPShelper(ConfigFile conf, Logger log, boolean isSogeiProxy) {
		this(conf, conf.getIntElement("crl.http.timeout", 5000), log, isSogeiProxy);
	}
	
	public HTTPShelper(ValidatorConfig conf, Logger log, boolean isSogeiProxy) {
		this(conf, conf.getIntElement("crl.http.timeout", 5000), log, isSogeiProxy);
	}

	
	public HTTPShelper(ConfigFile conf, int timeout, Logger log, boolean isSogeiProxy) {
		String px_host = conf.getElement("http.proxy.host",null);
		int px_port = conf.getIntElement("http.proxy.port",8080);
		String px_user = conf.getElement("http.proxy.user",null);
		String px_pass = conf.getElement("http.proxy.pass",null);
		String px_noph = conf.getElement("http.proxy.noProxyHosts",null);
		// The split does not trim: "a.com, b.com" yields "a.com" and " b.com" with a leading
		// space.
		String[] px_nohosts = px_noph != null ? px_noph.split(",") : null;
		// Boolean.valueOf is true only for "true", in any case; "yes" or "1" gives false.
		boolean useHttpProxy = Boolean.valueOf(conf.getElement("http.proxy", "false"));
		boolean useAutoHttpProxy = Boolean.valueOf(conf.getElement("http.proxy.auto", "false"));
		netConfig = new NetworkConfig(log != null ? log : LoggerFactory.getLogger(HTTPShelper.class), false);
		
		// isSogeiProxy overrides http.proxy=true, and the proxy fields are then set to empty
		// strings rather than left unset.
		if (useHttpProxy && !isSogeiProxy)
		{
			netConfig.setProxy(px_host);
			// The port is passed as text, so the default becomes "8080".
			netConfig.setProxyPort("" + px_port);
			netConfig.setPasswordProxy(px_pass);
			netConfig.setUserProxy(px_user);
			netConfig.setProxynohosts(px_nohosts);
		}
		else
		{
			netConfig.setProxy("");
			netConfig.setProxyPort("");
			netConfig.setPasswordProxy("");
			netConfig.setUserProxy("");
			netConfig.setProxynohosts(null);
		}
		
		// Automatic discovery and the timeout are set whichever proxy branch ran.
		netConfig.setAutomaticProxyDiscovery(useAutoHttpProxy);
		netConfig.setConnectionTimeOut("" + timeout);
		
		if (log == null) {
			logger = LoggerFactory.getLogger(HTTPShelper.class);
		} else {
			logger = log;
		}
	}
	
	public HTTPShelper(ValidatorConfig conf, int timeout, Logger log, boolean isSogeiProxy) {
		// Starts from the NetworkConfig held by the ValidatorConfig and creates one only when that
		// is null. Unlike the ConfigFile variant, it also sets the proxy type.
		netConfig = conf.getNetConfiguration();
		
		String px_host = conf.getElement("http.proxy.host",null);
		int px_port = conf.getIntElement("http.proxy.port",8080);
		String px_user = conf.getElement("http.proxy.user",null);
		String px_pass = conf.getElement("http.proxy.pass",null);
		String px_type = conf.getElement("http.proxy.type",null);
		String px_noph = conf.getElement("http.proxy.noProxyHosts",null);
		String[] px_nohosts = px_noph != null ? px_noph.split(",") : null;
		boolean useHttpProxy = Boolean.valueOf(conf.getElement("http.proxy", "false"));
		boolean useAutoHttpProxy = Boolean.valueOf(conf.getElement("http.proxy.auto", "false"));

		if (netConfig == null)
			netConfig = new NetworkConfig(log != null ? log : LoggerFactory.getLogger(HTTPShelper.class), false);
		
		if (useHttpProxy && !isSogeiProxy)
		{
			netConfig.setProxy(px_host);
			netConfig.setProxyType(px_type);
			netConfig.setProxyPort("" + px_port);
			netConfig.setPasswordProxy(px_pass);
			netConfig.setUserProxy(px_user);
			netConfig.setProxynohosts(px_nohosts);
		}
		else
		{
			netConfig.setProxy("");
			netConfig.setProxyType("");
			netConfig.setProxyPort("");
			netConfig.setPasswordProxy("");
			netConfig.setUserProxy("");
			netConfig.setProxynohosts(null);
		}
		
		netConfig.setAutomaticProxyDiscovery(useAutoHttpProxy);
		netConfig.setConnectionTimeOut("" + timeout);
		
		if (log == null) {
			logger = LoggerFactory.getLogger(HTTPShelper.class);
		} else {
			logger = log;
		}
	}

	@Override
	public byte[] retrieveData() throws NetworkException {
		return retrieveData(this.url);
	}
	
	@Override
	public byte[] retrieveData(String url) throws NetworkException {
		// A new client is built per call. Its status must equal "OK" exactly; otherwise the status
		// code is logged and null is returned instead of an exception.
		UrlClient client = new UrlClient(netConfig, logger);
		UrlReturn ret = client.downloadUrl(url, null, null);
		if (!ret.getStatus().equals("OK")) {
			logger.error("Errore Download code :" + ret.getStatus_code());
			return null;
		}
		return ret.getData();
	}

	public byte[] postAuthData(String url,String username, String password, byte[]content, String contentType) throws NetworkException {
		UrlClient client = new UrlClient(netConfig, logger);
		// Only username and password are given; the other two credential fields are null.
		URLCredentials creds = new URLCredentials(username, password, null, null);
		RequestData rdata = new RequestData();
		rdata.setContentType(contentType);
		rdata.setPostdata(content);
		UrlReturn ret = client.downloadUrl(url, rdata, creds);
		if (!ret.getStatus().equals("OK")) {
			logger.error("Errore Download code :" + ret.getStatus_code());
			return null;
		}
		return ret.getData();
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		return this.url;
	}

}
