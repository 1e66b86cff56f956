/*
 * Wraps a Properties table of configuration keys and derives from it the language, time zone,
 * message factory, proxy settings and certificate store. Values are read through getElement, which
 * trims them and follows "@" links to other keys; the typed getters build on it. The table can be
 * loaded from and saved to fullPath, inherit defaults from a parent config, or come from a
 * ConfigFile. Network settings and the message factory are built lazily and cached.
 */
package zalmeno.validator;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.ProxyAutenticator;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.ConfigFile;
import it.sellatec.vol.utils.Constants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;

public class ValidatorConfig {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    protected static final String FALSE = "false";
    protected static final String TRUE = "true";

    protected static final String EQ_SEP = "=";
    protected static final String LINK_INDICATOR = "@";

    /**
     * When a key is missing here, lookups fall back to the defaults table given at construction.
     */
    protected Properties configdb = null;
    protected NetworkConfig netConf = null;
    /**
     * The file that loadConfigFile reads and saveConfigFile overwrites.
     */
    protected String fullPath = null;

    private LanguagesCode language = LanguagesCode.EN;
    /**
     * Cached. It is built from language on first use and dropped by setLanguage.
     */
    private MessageFactory mf = null;
    /**
     * Only the ConfigFile constructor reads the timeZone property. Otherwise this keeps its
     * default until setTimeZone is called.
     */
    private TimeZone timeZone = Constants.DEFAULT_TIMEZONE;

    public ValidatorConfig() {
        this.fullPath = null;
        configdb = new Properties();
    }

    public ValidatorConfig(String confFilePath) {

        this.fullPath = confFilePath;
        configdb = new Properties();
    }

    public ValidatorConfig(ValidatorConfig parent, String fileName) {

        this.fullPath = fileName;
        // The parent's table becomes the defaults by reference. Keys added to the parent later are
        // still seen here unless this table defines them itself.
        configdb = new Properties(parent.configdb);
    }

    public ValidatorConfig(ConfigFile configFile) {

        // The ConfigFile table serves as defaults, and putAll also copies its entries in. They
        // become this table's own entries, so saveConfigFile writes them.
        configdb = new Properties(configFile.getConfigDB());
        configdb.putAll(configFile.getConfigDB());

        if (configdb.getProperty("timeZone", null) != null)
            timeZone = TimeZone.getTimeZone(configdb.getProperty("timeZone"));

        // Because netConf is set here, getNetConfiguration returns this instance for configs built
        // this way. Its proxy type, "8080" port default and LDAP proxy keys are therefore never
        // applied.
        netConf = new NetworkConfig(logger, false);

        String proxynohosts = configdb.getProperty("http.proxy.noProxyHosts", null);

        netConf.setProxynohosts(proxynohosts != null ? proxynohosts.split(",") : null);
        netConf.setAutomaticProxyDiscovery(configdb.getProperty("http.proxy.auto", "false").equalsIgnoreCase("true")
            ? true : false);
        netConf.setProxy(configdb.getProperty("http.proxy.host", null));
        netConf.setProxyPort(configdb.getProperty("http.proxy.port", null));
        netConf.setUserProxy(configdb.getProperty("http.proxy.user", null));
        netConf.setPasswordProxy(configdb.getProperty("http.proxy.pass", null));

        if (configdb.getProperty("language", null) != null) {
            try {
                // The match is case-insensitive here, so "it" gives IT. An unknown code falls back
                // to EN.
                language = LanguagesCode.valueOf(configdb.getProperty("language", null).toUpperCase());
            } catch (IllegalArgumentException ex) {
                language = LanguagesCode.EN;
            } catch (NullPointerException ex) {
                language = LanguagesCode.EN;
            }
        }
    }

    public void loadConfigFile() throws FileNotFoundException, IOException {

        InputStream input = null;
        try {
            // A null fullPath makes this throw NullPointerException. Loaded keys are added to the
            // table and replace any existing keys with the same name.
            input = new FileInputStream(fullPath);
            // load a properties file
            configdb.load(input);
        } finally {
            if (input != null)
                input.close();
        }
    }

    public String getElement(String elementTag) {

        return getElement(elementTag, null);
    }

    public String getElement(String elementTag, String defaultValue) {

        // legge una riga di configurazione nella forma CHIAVE=VALORE
        String prop = configdb.getProperty(elementTag, defaultValue);
        if (prop != null) {
            prop = prop.trim();
            // A value starting with "@" names another key. With a=@b and b= x, getElement("a")
            // trims and resolves to "x". If b is missing, defaultValue is returned.
            if (prop.startsWith(LINK_INDICATOR)) {
                // ottiene il nome della chiave
                prop = prop.substring(LINK_INDICATOR.length());
                // e ottiene il corrispondente valore
                prop = getElement(prop, defaultValue);
            }
        }
        return prop;
    }

    public int getIntElement(String elementTag, int defaultValue) {

        try {
            // A missing key gives null, which parseInt rejects. Absent, empty and non-numeric
            // values therefore all return defaultValue.
            return Integer.parseInt(getElement(elementTag));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getBinElement(String elementTag, boolean defaultValue) {

        String res = getElement(elementTag);

        if (res == null)
            return defaultValue;

        res = res.toLowerCase();

        // Only "true", in any case, counts as true. Any other present value, such as "yes" or "1",
        // gives false rather than defaultValue.
        if (TRUE.equals(res))
            return true;
        else
            return false;
    }

    public String[] getElements(String elementTag, String defaultValue, int numElements) {

        String[] res = new String[numElements];

        for (int i = 0; i < numElements; i++) {

            int temp = i + 1;

            // Keys are numbered from 1: tag "ocsp" with 3 reads ocsp1, ocsp2 and ocsp3. Each
            // missing key gets defaultValue.
            res[i] = getElement(elementTag + temp, defaultValue);
        }

        return res;
    }

    public void setElement(String elementTag, String elementValue) {

        // A null value deletes the key from this table only, so a value inherited from the
        // defaults stays visible.
        if (elementValue == null)
            configdb.remove(elementTag.trim());
        else
            configdb.setProperty(elementTag.trim(), elementValue.trim());
    }

    public void setBinElement(String elementTag, boolean elementValue) {

        if (elementValue)
            configdb.setProperty(elementTag.trim(), TRUE);
        else
            configdb.setProperty(elementTag.trim(), FALSE);
    }

    public boolean saveConfigFile() {

        try (FileOutputStream configFile = new FileOutputStream(fullPath, false)) {
            // Properties.store writes only this table's own entries, not inherited defaults. The
            // file is truncated first.
            configdb.store(configFile, null);
            return true;

        } catch (FileNotFoundException e) {
            // Errors are printed, not thrown; callers see only the false return.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setLanguage(LanguagesCode language) {
        this.language = language;
        configdb.setProperty("language", language.name());
        // Clearing the cache makes the next getMessageFactory call use the new language.
        mf = null;
    }

    public LanguagesCode getLanguage() {

        // The stored property takes precedence over the field and is compared case-sensitively, so
        // "it" there yields EN. This call also overwrites the field.
        String lang = configdb.getProperty("language", language.name());
        if (LanguagesCode.DE.name().equals(lang))
            language = LanguagesCode.DE;
        else if (LanguagesCode.IT.name().equals(lang))
            language = LanguagesCode.IT;
        else if (LanguagesCode.EN.name().equals(lang))
            language = LanguagesCode.EN;
        else
            language = LanguagesCode.EN;
        return language;
    }

    public MessageFactory getMessageFactory() {
        if (mf == null) {
            try {
                // On VolException, mf stays null and null is returned. The next call tries again.
                mf = new MessageFactory(language);
            } catch (VolException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
        return mf;
    }

    public NetworkConfig getNetConfiguration() {

        if (netConf == null) {

            netConf = new NetworkConfig(logger, false);

            netConf.setProxy(configdb.getProperty("http.proxy.host", null));
            netConf.setProxyType(configdb.getProperty("http.proxy.type", ""));
            // The port defaults to "8080" here, while the ConfigFile constructor leaves it null
            // when unset.
            netConf.setProxyPort(configdb.getProperty("http.proxy.port", "8080"));
            netConf.setUserProxy(configdb.getProperty("http.proxy.user", null));
            netConf.setPasswordProxy(configdb.getProperty("http.proxy.pass", null));

            String proxynohosts = configdb.getProperty("http.proxy.noProxyHosts", null);

            netConf.setProxynohosts(proxynohosts != null ? proxynohosts.split(",") : null);
            netConf.setAutomaticProxyDiscovery(configdb.getProperty("http.proxy.auto", "false")
                .equalsIgnoreCase("true") ? true : false);

            netConf.setLdapProxy(configdb.getProperty("ldap.proxy.host", null));
            netConf.setLdapProxyType(configdb.getProperty("ldap.proxy.type", ""));
            netConf.setLdapProxyPort(configdb.getProperty("ldap.proxy.port", "8080"));
            netConf.setLdapUserProxy(configdb.getProperty("ldap.proxy.user", null));
            netConf.setLdapPasswordProxy(configdb.getProperty("ldap.proxy.pass", null));
        }
        return netConf;
    }

    public void setNetConfiguration(NetworkConfig netConf) {
        this.netConf = netConf;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public void setProxyAuthenticator(ProxyAutenticator auth) {

        // netConf must already exist, through the ConfigFile constructor, getNetConfiguration or
        // setNetConfiguration. Otherwise this throws NullPointerException.
        netConf.setProxyauthenticator(auth);
    }

    public CertDB getCertDB() throws CapiException {

        CertDB certDB = null;

        // Both values go through getElement, so either may be an "@" link to another key.
        String name = getElement("certdb.file");
        String pwd = getElement("certdb.pwd");

        try {
            certDB = CertDB.getInstance(name, pwd, false, true);
            return certDB;
        } catch (CertDBException e) {
            throw new CapiException("Impossibile trovare il certdb", CapiException.INTERNAL_ERR, e);
        }
    }
}
