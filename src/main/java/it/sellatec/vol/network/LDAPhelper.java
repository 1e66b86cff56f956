/*
 * Implements Helper by fetching one binary attribute of an LDAP entry named by an ldap URL. The
 * constructors read proxy settings only when ldap.proxy is "true". They try ldap.proxy.* first and
 * switch to crl.ldap.proxy.* when the host key is missing. retrieveData chooses one of three
 * client setups: no proxy, an explicit proxy host and port, or the ValidatorConfig's
 * NetworkConfig. LdapException is wrapped in NetworkException.
 */
package it.sellatec.vol.network;

import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.ldap.LdapEntry;
import it.sellatec.ellips.capi.ldap.LdapException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.NetworkException;
import it.sellatec.vol.utils.ConfigFile;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

public class LDAPhelper implements Helper {

	private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * Stays 0 unless the proxy is enabled, so a client without a proxy is always built with
	 * timeout 0.
	 */
	private int timeout = 0;
	private String ldapProxyHost = null;
	private String ldapProxyType = null;
	private String ldapProxyPort = null;
	private String ldapProxyUser = null;
	private String ldapProxyPass = null;
	private boolean useLdapProxy = false;
	private NetworkConfig networkConfig = null;

	String url = null;

	public LDAPhelper(final ConfigFile conf) {
		this.useLdapProxy = Boolean.valueOf(conf.getElement("ldap.proxy", "false"));

		if (useLdapProxy) {
			if (this.logger.isInfoEnabled())
				this.logger.info(("Use ldap proxy"));
			this.ldapProxyHost = conf.getElement("ldap.proxy.host");
			this.ldapProxyPort = conf.getElement("ldap.proxy.port");
			this.ldapProxyUser = conf.getElement("ldap.proxy.user");
			this.ldapProxyPass = conf.getElement("ldap.proxy.pass");
			this.ldapProxyType = conf.getElement("ldap.proxy.type");
			this.timeout = conf.getIntElement("crl.ldap.timeout", 5000);

			if (ldapProxyHost == null) {
				if (this.logger.isInfoEnabled())
					this.logger.info(("ldap.proxy.host == null use crl.ldap.proxy.host"));
				// The fallback replaces host, port, user and password, but keeps the type read
				// from ldap.proxy.type.
				this.ldapProxyHost = conf.getElement("crl.ldap.proxy.host");
				this.ldapProxyPort = conf.getElement("crl.ldap.proxy.port");
				this.ldapProxyUser = conf.getElement("crl.ldap.proxy.user");
				this.ldapProxyPass = conf.getElement("crl.ldap.proxy.pass");
				this.timeout = conf.getIntElement("crl.ldap.timeout", 5000);
			}			
		}
	}

	public LDAPhelper(final ValidatorConfig conf) {
		this.useLdapProxy = Boolean.valueOf(conf.getElement("ldap.proxy", "false"));

		if (useLdapProxy) {
			if (this.logger.isInfoEnabled())
				this.logger.info(("Use ldap proxy"));
			this.ldapProxyHost = conf.getElement("ldap.proxy.host");
			this.ldapProxyPort = conf.getElement("ldap.proxy.port");
			this.ldapProxyUser = conf.getElement("ldap.proxy.user");
			this.ldapProxyPass = conf.getElement("ldap.proxy.pass");
			this.ldapProxyType = conf.getElement("ldap.proxy.type");
			this.timeout = conf.getIntElement("crl.ldap.timeout", 5000);

			if (ldapProxyHost == null) {
				if (this.logger.isInfoEnabled())
					this.logger.info(("ldap.proxy.host == null use crl.ldap.proxy.host"));
				this.ldapProxyHost = conf.getElement("crl.ldap.proxy.host");
				this.ldapProxyPort = conf.getElement("crl.ldap.proxy.port");
				this.ldapProxyUser = conf.getElement("crl.ldap.proxy.user");
				this.ldapProxyPass = conf.getElement("crl.ldap.proxy.pass");
				this.timeout = conf.getIntElement("crl.ldap.timeout", 5000);
			}
			// The NetworkConfig is taken only when the proxy is enabled. If it is null,
			// retrieveData uses the explicit host and port path.
			this.networkConfig = conf.getNetConfiguration();

		}
	}

	@Override
	public byte[] retrieveData() throws NetworkException {
		return retrieveData(this.url);
	}

	@Override
	public byte[] retrieveData(String url) throws NetworkException {
		LdapClient cli = null;
		try {
			// Element 0 is used as the host, 1 as the port, 2 as the entry name and 3 as the
			// attribute name. An empty port means 389; a non-numeric port throws
			// NumberFormatException, which the LdapException catch does not wrap.
			final String[] parsedurl = LdapClient.parseUrl(url);
			int port = 389;
			if (parsedurl[1] != null && parsedurl[1].length() > 0)
				port = Integer.parseInt(parsedurl[1]);

			if (useLdapProxy && this.networkConfig == null) {
				cli = setLdapProxy(parsedurl[0], port, cli);
			} else if (useLdapProxy) {
				cli = new LdapClient(parsedurl[0], port, "",
						timeout, this.networkConfig);
			} else {
				cli = new LdapClient(parsedurl[0], port, "",timeout);
			}
			final LdapEntry entry = cli.getEntry(parsedurl[2]);
			// Returns the first value of the named binary attribute.
			return entry.getBinAttribute(0, parsedurl[3]);
		} catch (LdapException e) {
			throw new NetworkException(e);
		}
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		return this.url;
	}
	
	private LdapClient setLdapProxy(String urlAddress, int port, LdapClient client) throws LdapException{
		
		 // The client argument is overwritten. The timeout here is 0 whatever was configured, and
		 // a missing proxy port makes Integer.parseInt throw NumberFormatException.
		 client = new LdapClient(urlAddress, port, "", 0,
					ldapProxyHost, Integer.parseInt(ldapProxyPort));
		 
		 return client;
	}


}
