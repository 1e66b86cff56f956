package zalmeno.capi.gui.utils;

import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.vol.Validator;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.ConfigFile;

/**
 * Turns the desktop program's settings into the verification settings, and keeps the one
 * Validator the program verifies with.
 */
public class ConfigValidatorHelper {

	private static Validator validator = null;

	/**
	 * @param conf the program's settings
	 * @param cdbPath the certificate store of the profile
	 * @param rootUrl where the trusted lists are downloaded from, or null
	 * @param tmpDir the folder, under the system's temporary folder, for the verification's files
	 */
	public static ConfigFile arubaToVol(ConfigParameter conf, String cdbPath, String rootUrl, String tmpDir) {
		ConfigFile vol = new ConfigFile((String) null);
		vol.setElement("certdb.file", cdbPath);
		vol.setElement("usedatesign", "1");
		vol.setElement("verify.mode", "S".equalsIgnoreCase(conf.getPreferOCSP()) ? "OCSPFIRST" : "CRLFIRST");
		vol.setElement("verify.revocation", "true");
		if (rootUrl != null)
			vol.setElement("root.url", rootUrl);
		if (tmpDir != null)
			vol.setElement("tmp.dir", tmpDir);
		if (conf.getConnectionTimeOut() != null && !conf.getConnectionTimeOut().isEmpty())
			vol.setElement("crl.http.timeout", conf.getConnectionTimeOut());

		NetworkConfig net = conf.getNetConf();
		boolean proxy = net.getProxy() != null && !net.getProxy().isEmpty();
		vol.setElement("http.proxy", String.valueOf(proxy));
		vol.setElement("http.proxy.auto", String.valueOf(net.isAutomaticProxyDiscovery()));
		if (proxy) {
			vol.setElement("http.proxy.host", net.getProxy());
			vol.setElement("http.proxy.port", net.getProxyPort());
			vol.setElement("http.proxy.user", net.getUserProxy());
			vol.setElement("http.proxy.pass", net.getPasswordProxy());
		}
		boolean ldapProxy = net.getLdapProxy() != null && !net.getLdapProxy().isEmpty();
		vol.setElement("ldap.proxy", String.valueOf(ldapProxy));
		if (ldapProxy) {
			vol.setElement("ldap.proxy.host", net.getLdapProxy());
			vol.setElement("ldap.proxy.port", net.getLdapProxyPort());
			vol.setElement("ldap.proxy.user", net.getLdapUserProxy());
			vol.setElement("ldap.proxy.pass", net.getLdapPasswordProxy());
		}
		return vol;
	}

	/**
	 * Creates the Validator over the given settings; with reload false an existing one is kept.
	 */
	public static synchronized void initValidator(ConfigFile volConf, boolean reload) throws VolException {
		if (validator == null || reload)
			validator = new Validator(volConf, ArubaSignLogger.get());
	}

	public static synchronized Validator getValidator() {
		return validator;
	}
}
