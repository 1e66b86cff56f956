/*
 * Builds the settings of a root updater and writes them to a Java properties file. The builder is
 * staged: createConfigFile returns a HomeFolderBuilder, and the three with methods must be called
 * in order (home folder, cert DB file, cert DB password) before the optional setters and save can
 * be reached. Every setter returns the same instance, so calls can be chained. save turns each
 * field into one string property and writes them out in one pass.
 */
package it.sellatec.ellips.capi.tsl.rootupdater.config;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.sellatec.ellips.capi.tsl.rootupdater.UpdateMode;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import quarotro.SecretStore;

public class RootUpdaterConfigFile implements
                                  HomeFolderBuilder,
                                  CertDBFileBuilder,
                                  CertDBPasswordBuilder

{
    /**
     * These three are set only through the staged with methods. save hands them straight to
     * Properties.setProperty, which throws NullPointerException on a null value, so none of them
     * may be null when save runs.
     */
    private String homeFolder;
    private String certDBFilePath;
    private String certDBPassword;
    private NetworkConfig networkConfig = new NetworkConfig();
    private boolean forceHttpsConnection = false;
    private String reportFileName = "LastUpdateReport.txt";
    /**
     * URL of the Italian TSL, when a custom one is wanted.
     */
    private String customTSLItaUrl = "";
    /**
     * Certificate used to validate the Italian TSL, when a custom one is wanted.
     */
    private String customTSLItaCert = "";
    /**
     * Maximum of days of tolerance for an EU TSL update.
     */
    private int maxDaysFromLastUpdateEU = 30;
    /**
     * Setting this variable to "true", we force the updater to proceed with the update of all TSLs.
     */
    private boolean forcedUpdate  = false;
    /**
     * Enables progress reporting for each file.
     */
    private boolean fileProgressEnabled = false;
    /**
     * Enables printing of the TSL endpoints.
     */
    private boolean printTSLEndpoints = false;
    /**
     * This variable controls the way the TSL is updated.
     */
    private UpdateMode updateMode = UpdateMode.ATSL_SIGNED;
    /**
     * TSL endpoints to be ignored.
     */
    private ArrayList<String> ignorelist = new ArrayList<String>();

    /**
     * Appender for the log file.
     */
    private File fileAppender = null;

    /**
     * Level for logging.
     */
    private LoggerLevel loggerLevel = LoggerLevel.INFO; 

    /**
     * Enables the console appender for logging.
     */
    private boolean consoleAppender = false;

    /**
     * A private constructor makes createConfigFile the only way in, so the staged order cannot be
     * skipped.
     */
    private RootUpdaterConfigFile()
    {
    }

    /**
     * The static type HomeFolderBuilder exposes only withHomeFolder, so the setters and save stay
     * out of reach until the three mandatory steps are done.
     */
    public static HomeFolderBuilder createConfigFile()
    {
        return new RootUpdaterConfigFile();
    }

    /**
     * Existing contents of configFile are replaced rather than merged. An IOException from opening
     * or writing the file reaches the caller.
     */
    public void save(
        File configFile
    ) throws IOException
    {
        Properties properties = new Properties();
        properties.setProperty("homeFolder", homeFolder);
        properties.setProperty("certdb.file", certDBFilePath);
        properties.setProperty("certdb.pwd", certDBPassword);
        properties.setProperty("reportFileName", reportFileName);
        // Without setNetworkConfig, the defaults of a new NetworkConfig (no proxy) are written.
        properties.setProperty("proxyType", networkConfig.getProxyType());
        properties.setProperty("proxyHost", networkConfig.getProxy());
        properties.setProperty("proxyPort", networkConfig.getProxyPort());
        properties.setProperty("proxyUser", networkConfig.getUserProxy());
        // The proxy password is not stored as returned by getPasswordProxy: it is stored as the
        // output of SecretStore.CryptByPassword, given ConfigParameter.USER_NAME and a fixed
        // string. The LDAP proxy password below is handled the same way.
        properties.setProperty(
            "proxyPassword",
            SecretStore.CryptByPassword(
                ConfigParameter.USER_NAME,
                "<CONFIG_ENCRYPTION_PASSWORD>",
                networkConfig.getPasswordProxy()
            )
        );
        properties.setProperty("ldapProxyType", networkConfig.getLdapProxyType());
        properties.setProperty("ldapProxyHost", networkConfig.getLdapProxy());
        properties.setProperty("ldapProxyPort", networkConfig.getLdapProxyPort());
        properties.setProperty("ldapProxyUser", networkConfig.getLdapUserProxy());
        properties.setProperty(
            "ldapProxyPassword",
            SecretStore.CryptByPassword(
                ConfigParameter.USER_NAME,
                "<CONFIG_ENCRYPTION_PASSWORD>",
                networkConfig.getLdapPasswordProxy()
            )
        );
        properties.setProperty("connectionTimeOut", networkConfig.getConnectionTimeOut());
        // Booleans are written as the literal strings "true" or "false".
        properties.setProperty("forceHttpsConnection", forceHttpsConnection ? "true" : "false");
        properties.setProperty("customTSLItaUrl", customTSLItaUrl);
        properties.setProperty("customTSLItaCert", customTSLItaCert);
        properties.setProperty("maxDaysFromLastUpdateEU", String.valueOf(maxDaysFromLastUpdateEU));
        properties.setProperty("forcedUpdate", forcedUpdate ? "true" : "false");
        properties.setProperty("fileProgressEnabled", fileProgressEnabled ? "true" : "false");
        properties.setProperty("printTSLEndpoints", printTSLEndpoints ? "true" : "false");
        // Enums are stored by constant name, so the default is written as updateMode=ATSL_SIGNED.
        // Renaming a constant would change what this writes.
        properties.setProperty("updateMode", updateMode.name());
        // Each URL gets a trailing separator: the list ["a","b"] gives "a;b;", and an empty list
        // gives "". A null list makes this loop throw NullPointerException.
        String ignoreTSLList = "";
        for (String url : ignorelist)
        {
            ignoreTSLList += url + ";";
        }
        properties.setProperty("ignorelist", ignoreTSLList);
        // fileAppender defaults to null, and then no "fileAppender" line is written (no log file).
        if (fileAppender != null)
        {
            properties.setProperty("fileAppender", fileAppender.getPath());
        }
        properties.setProperty("level", loggerLevel.name());
        properties.setProperty("consoleAppender", consoleAppender ? "true" : "false");
        // try-with-resources closes the stream even when store throws. Properties.store also
        // writes a comment header before the key=value lines.
        try (FileOutputStream out = new FileOutputStream(configFile))
        {
            properties.store(
                out,
                ""
            );
        }
    }

    /**
     * The given list is kept by reference, so changes the caller makes to it before save still
     * appear in the file.
     */
    public RootUpdaterConfigFile setIgnoreTSLList(
        ArrayList<String> ignoreTSL
    )
    {
        this.ignorelist = ignoreTSL;
        return this;
    }

    /**
     * Replacing the default NetworkConfig means save reads every proxy, LDAP proxy and timeout
     * value from this object instead.
     */
    public RootUpdaterConfigFile setNetworkConfig(
        NetworkConfig networkConfig
    )
    {
        this.networkConfig = networkConfig;
        return this;
    }

    public RootUpdaterConfigFile setForceHttpsConnection(
        boolean force
    )
    {
        this.forceHttpsConnection = force;
        return this;
    }

    public RootUpdaterConfigFile setCustomTSLItaUrl(
        String customTSLItaUrl
    )
    {
        this.customTSLItaUrl = customTSLItaUrl;
        return this;
    }

    public RootUpdaterConfigFile setCustomTSLItaCert(
        String customTSLItaCert
    )
    {
        this.customTSLItaCert = customTSLItaCert;
        return this;
    }

    public RootUpdaterConfigFile setMaxDaysFromLastUpdateEU(
        int maxDaysFromLastUpdateEU
    )
    {
        this.maxDaysFromLastUpdateEU = maxDaysFromLastUpdateEU;
        return this;
    }

    public RootUpdaterConfigFile setReportFileName(
        String reportFileName
    )
    {
        this.reportFileName = reportFileName;
        return this;
    }

    public RootUpdaterConfigFile setForcedUpdate(
        boolean forcedUpdate
    )
    {
        this.forcedUpdate = forcedUpdate;
        return this;
    }

    public RootUpdaterConfigFile setFileProgressEnabled(
        boolean fileProgressEnabled
    )
    {
        this.fileProgressEnabled = fileProgressEnabled;
        return this;
    }

    public RootUpdaterConfigFile setPrintTSLEndpoints(
        boolean printTSLEndpoints
    )
    {
        this.printTSLEndpoints = printTSLEndpoints;
        return this;
    }

    public RootUpdaterConfigFile setUpdateMode(
        UpdateMode updateMode
    )
    {
        this.updateMode = updateMode;
        return this;
    }

    public RootUpdaterConfigFile setLoggerFileAppender(
        File appender
    )
    {
        this.fileAppender = appender;
        return this;
    }

    public RootUpdaterConfigFile setLoggerLevel(
        LoggerLevel level
    )
    {
        this.loggerLevel = level;
        return this;
    }

    public RootUpdaterConfigFile setLoggerConsoleAppender(
        boolean appender
    )
    {
        this.consoleAppender = appender;
        return this;
    }

    /**
     * First mandatory step; the returned type allows only withCertDBFile next.
     */
    @Override
    public CertDBFileBuilder withHomeFolder(
        String path
    )
    {
        this.homeFolder = path;
        return this;
    }

    /**
     * Second mandatory step; the returned type allows only withCertDBPassword next.
     */
    @Override
    public CertDBPasswordBuilder withCertDBFile(
        String file
    )
    {
        this.certDBFilePath = file;
        return this;
    }

    /**
     * Last mandatory step; it returns the full type, which opens up the optional setters and save.
     */
    @Override
    public RootUpdaterConfigFile withCertDBPassword(
        String password
    )
    {
        this.certDBPassword = password;
        return this;
    }
}
