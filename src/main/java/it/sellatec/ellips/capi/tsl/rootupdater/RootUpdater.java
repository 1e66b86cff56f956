/*
 * Keeps a local password-protected certificate database (the cdb) of trusted root certificates
 * current, in one of three ways: it downloads a prebuilt cdb from a fixed server (ATSL, or
 * ATSL_SIGNED where the download is a signed envelope that is validated first), it parses the
 * national and European trusted lists into a fresh temporary cdb (TSL), or it loads a local debug
 * cdb (DEBUG). Every constructor ends in initialize, which fixes the working folder and state
 * files and opens the cdb; setters then tune mode, report, progress and ignore lists before
 * doUpdate runs. doUpdate asks isUpdateNeeded, builds the temporary cdb for the chosen mode,
 * merges history from the live cdb, then copies the result over the cdb file and refreshes it.
 * Report lines, the progress file and an optional GUI are fed throughout by writeToReport and
 * updateProgress, and main drives all of this from a configuration file under a single-instance
 * lock.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.Validator;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.constants.ValidationProfile;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBDiff;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.sellatec.ellips.capi.tsl.ParsingResults;
import it.sellatec.ellips.capi.tsl.TSL;
import it.sellatec.ellips.capi.tsl.TSLParserFactory;
import it.sellatec.ellips.capi.tsl.TSLPointer;
import it.sellatec.ellips.capi.tsl.TSLServiceType;
import it.sellatec.ellips.capi.tsl.TSLStatus;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.ConfigFile;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.FileUtils;
import it.ralvanex.ca.utils.LockApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.bouncycastle.util.encoders.Base64;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.slf4j.Logger;

import quarotro.SecretStore;

/**
 * The logger field is static and initialize reassigns it, so the most recently constructed
 * instance (or main) decides which logger every instance writes to.
 */
public class RootUpdater
{
    /**
     * After initialize this holds homeFolder plus the subfolder when one is given; the cdb, the
     * index and marker files, and the report and merge files are all placed inside it.
     */
    protected String homeFolder = null;
    protected static Logger logger = null;
    /**
     * Opened once in initialize and kept for the life of the instance; doUpdate copies a new file
     * over it and then calls refresh so this same handle sees the new content.
     */
    protected CertDB cdb = null; // the underlying database file
    protected String cdbName = null;
    protected File cdbFile = null;
    /**
     * Used to open the live cdb, to create temporary cdbs in TSL and DEBUG modes, and as the new
     * password of a downloaded ATSL cdb, so any file copied over the live one opens with this
     * password.
     */
    protected String cdbPassword = null;
    /**
     * Set to empty in initialize; doUpdate tries the custom national list only when both this URL
     * and the certificate below are non-empty.
     */
    protected String customTSLItaUrl = null;
    /**
     * Base64 text of one certificate, decoded and imported into a throwaway cdb that is handed to
     * the custom list pointer as its CA store.
     */
    protected String customTSLItaCert = null;
    /**
     * An empty name turns the report off, because writeToReport returns false before touching any
     * file.
     */
    protected String reportFileName = "";
    /**
     * An empty name means no difference file is written after the merge step.
     */
    protected String mergeFileName = "";
    // files storing last update dates, progress, report, merge differences and TSL endpoints
    protected File indexLastUpdFile = null;
    /**
     * Holds a timestamp written after each successful ATSL or ATSL_SIGNED update; when it is
     * missing in those modes, isRebuildFromScratchNeeded asks for a full download.
     */
    protected File lastUpdFile = null;
    /**
     * Rewritten whole on every updateProgress call while file progress is enabled, holding two
     * lines: the step counter and the status text.
     */
    protected File progressFile = null;
    protected File reportFile = null;
    protected File mergeFile = null;
    /**
     * Deleted and recreated on every European pass when endpoint printing is on, then filled with
     * one endpoint per line.
     */
    protected File tslEndPointFile = null;

    // local cdb filename used in DEBUG mode
    protected final String DEBUG_CDB_NAME = "cert_debug.cdb";

    /**
     * Holds the NetworkConfig used for every download in this class; initialize always sets it,
     * which is why the state setters below only guard against null.
     */
    protected TSLParserFactory parserFactory = null;
    /**
     * When true, isTSLUpdated reports an update and doUpdateNationalTSL parses each list whatever
     * the stored and remote dates say.
     */
    protected boolean forcedUpdate = false;
    protected boolean fileProgressEnabled = false;
    protected boolean printTSLEndpoints = false;
    
    /**
     * When true, doUpdateNationalTSL adds warnings to the report about which service types do or
     * do not carry additional service information.
     */
    protected boolean checkAdditionalSrvInfo = false;

    /**
     * A null value turns off both archiving of downloaded national lists and the fallback to an
     * archived copy for ignored lists; archived files are named like FR-00001.xml, FR-00002.xml
     * and so on.
     */
    protected String TSLHistoryFolder = null;
    
    // numbers of progress and total number 

    protected int iProgressStep;
    /**
     * Starts at 1 and is set to 33 in TSL mode; a progress ratio is iProgressStep divided by this,
     * so step 3 of 33 gives about 0.09.
     */
    protected int totProgressSteps;
    
    /**
     * Created once in initialize and filled with one TSLInfo per national list from the finally
     * block of doUpdateNationalTSL; doUpdate does not replace it, so entries from successive runs
     * accumulate.
     */
    protected RootUpdaterReport report = null;

    /**
     * Optional; when null, progress reaches only the progress file, and doUpdate neither shows nor
     * closes a window.
     */
    protected RootUpdaterGUI updaterGUI = null;

    /**
     * Defaults to ATSL_SIGNED; doUpdate may switch it to ATSL for this and every later call when
     * the signed-envelope parser cannot be loaded.
     */
    protected UpdateMode updateMode = UpdateMode.ATSL_SIGNED;
    
    // update code. One of these constants should be returned by an internal update routine call
    protected final int UPD_DONE = 0;
    /**
     * UPD_ERROR and UPD_UNKNOWN both count as errors in the European summary.
     */
    protected final int UPD_ERROR = 1;
    protected final int UPD_SKIP = 2;
    protected final int UPD_UNKNOWN = 3;
    /**
     * UPD_IGNORED comes only from the European loop when an ignored list has no archived copy, and
     * UPD_ARCHIVED comes from parsing an archived copy; the summary counts both as ignored.
     */
    protected final int UPD_IGNORED = 4;
    protected final int UPD_ARCHIVED = 5;
    
    /**
     * The three fixed endpoints serve the plain cdb used in ATSL mode, the signed cdb used in
     * ATSL_SIGNED mode, and a checksum text compared with the MD5 of the plain download.
     */
    protected final String arubaCDBServerUrl = "https://updates.example/cdb/cert.cdb";
    protected final String arubaCDBSignedServerUrl = "https://updates.example/cdb/cert.cdb.p7m";
    protected final String arubaCDBChecksumServerUrl = "https://updates.example/cdb/checksum.txt";


    /*
     * array containing endpoints of end-user TSL to ignore ( i.e. do not try to
     * parse anymore)
     */
    protected List<String> ignoreTSL = new LinkedList<String>();
    
    /*
     * array containing endpoints of end-user TSL to ignore ( i.e. NO signature validation)
     */
    protected List<String> ignoreVerificationTSL = new LinkedList<String>();
    
    /*
    single TSL url parsed in place of the italian one (debug)
    */
    protected String debugTSL ="";
    
    /**
     * Uses a fixed default cdb password, the same literal doUpdate uses to open a freshly
     * downloaded ATSL cdb before re-keying it.
     */
    public RootUpdater(String homeFolder, String cdbName) throws CapiException
    {
        this(homeFolder, cdbName, "1234567890AAbbCCdd", null);
    }

    public RootUpdater(String homeFolder, String cdbName, String cdbPwd)
        throws CapiException
    {
        this(homeFolder, cdbName, cdbPwd, null);
    }

    public RootUpdater(String homeFolder, String cdbName, String cdbPwd,
                       NetworkConfig netConf) throws CapiException
    {
        this(homeFolder, cdbName, cdbPwd, netConf, null);
    }

    /**
     * Unless a subfolder is named, these chained constructors place all files under homeFolder in
     * a TSL subfolder.
     */
    public RootUpdater(String homeFolder, String cdbName, String cdbPwd,
                       NetworkConfig netConf, Logger log) throws CapiException
    {
        this(homeFolder, "TSL", cdbName, cdbPwd, netConf, log);
    }
    
    public RootUpdater(String homeFolder, String subFolder, String cdbName, String cdbPwd,
            NetworkConfig netConf, Logger log) throws CapiException
    {
        this(homeFolder, subFolder, cdbName, cdbPwd, null, netConf, log);
    }
    
    /**
     * The default cdb is copied in by initialize only when no cdb file exists in the working
     * folder yet.
     */
    public RootUpdater(String homeFolder, String cdbName, File defaultCdb, 
			   String cdbPwd, NetworkConfig netConf, Logger log) throws CapiException
    {
        this(homeFolder, "TSL", cdbName, cdbPwd, defaultCdb, netConf, log);
    }

    /**
     * Every file-based constructor ends here; the ValidatorConfig constructors reach initialize
     * directly.
     */
    public RootUpdater(String homeFolder, String subFolder, String cdbName, String cdbPwd,File defaultCdb, 
            NetworkConfig netConf, Logger log) throws CapiException
    {
      initialize(homeFolder, subFolder, cdbName, cdbPwd, netConf, log, defaultCdb);
    }
   
    public RootUpdater(String homeFolder, ValidatorConfig config) throws CapiException {
    	this(homeFolder, config, null);
    }

    /**
     * A NetworkConfig supplied in config wins; otherwise one is built from the http.proxy and
     * ldap.proxy keys, where a proxy is enabled only when its flag equals "true" ignoring case and
     * the port defaults to 8080.
     */
    public RootUpdater(String homeFolder, ValidatorConfig config, Logger log) throws CapiException
    {
       // Code 1003 is the code used for every setup error in this class.
       if (config == null) throw new CapiException("No config specified", 1003);
       NetworkConfig netConf = config.getNetConfiguration();
       if (netConf == null) {
              netConf = new NetworkConfig(log, false);
              boolean bEnableHttpProxy = false;
              //controllo se è presente il proxy http 
              if (config.getElement("http.proxy", null)!=null) {
                      String httpProxyEnabled = config.getElement("http.proxy", null);
                      if (httpProxyEnabled.equalsIgnoreCase("true"))  bEnableHttpProxy = true;
              }
              
              if  (bEnableHttpProxy) {
                     String px_host = "";
                  if (config.getElement("http.proxy.host", null)!=null) px_host = config.getElement("http.proxy.host",null);
                  int px_port = config.getIntElement("http.proxy.port", 8080);
                  String px_user = "";
                  if (config.getElement("http.proxy.user", null)!=null) px_user = config.getElement("http.proxy.user",null);
                  String px_pass = "";
                  if (config.getElement("http.proxy.pass", null)!=null) px_pass = config.getElement("http.proxy.pass",null);
                  String px_no_proxy_hosts = "";
                  if (config.getElement("http.proxy.noProxyHosts", null)!=null) px_no_proxy_hosts = config.getElement("http.proxy.noProxyHosts", null);
                  netConf.setProxy(px_host);
                  netConf.setProxyPort(px_port+"");
                  netConf.setUserProxy(px_user);
                  netConf.setPasswordProxy(px_pass);
                  // The no-proxy list is split on commas, so "a,b" gives two hosts, while an empty
                  // value gives a single empty entry.
                  netConf.setProxynohosts(px_no_proxy_hosts.split(","));   
               }
              boolean bEnableLdapProxy = false;
              if (config.getElement("ldap.proxy", null)!=null) {
                  String ldapProxyEnabled = config.getElement("ldap.proxy", null);
                  if (ldapProxyEnabled.equalsIgnoreCase("true"))  bEnableLdapProxy = true;
              }
              if (bEnableLdapProxy) {
                      String px_host = "";
                  if (config.getElement("ldap.proxy.host", null)!=null) px_host = config.getElement("ldap.proxy.host",null);
                  int px_port = config.getIntElement("ldap.proxy.port", 8080);
                  String px_user = "";
                  if (config.getElement("ldap.proxy.user", null)!=null) px_user = config.getElement("ldap.proxy.user", null);
                  String px_pass = "";
                  if (config.getElement("ldap.proxy.pass", null)!=null) px_pass = config.getElement("ldap.proxy.pass", null);
                  netConf.setLdapProxy(px_host);
                  netConf.setLdapProxyPort(px_port+"");
                  netConf.setLdapUserProxy(px_user);
                  netConf.setLdapPasswordProxy(px_pass);
              }
       }
       
       // Only the file name of certdb.file is used; a value such as /data/TSL/cert.cdb becomes
       // cert.cdb, and that file is looked up under homeFolder.
       String certdbfilepath = config.getElement("certdb.file");
       File certdbFile = new File(certdbfilepath);
       String pwd = config.getElement("certdb.pwd");
       
	    // An empty subfolder puts the cdb and state files directly in homeFolder, unlike the
	    // file-based constructors, which default to a TSL subfolder.
	    initialize(homeFolder, "", certdbFile.getName(), pwd, netConf, log, null);
    }

    /**
     * Validates the folder, name and password before anything is created; all three throw 1003 on
     * null or empty input, so no folder or file is touched for bad arguments.
     */
    private void initialize(String homeFolder, String subFolder, String cdbName, String cdbPwd,
            NetworkConfig netConf, Logger log, File defaultCDB) throws CapiException
    {
        if (Util.isNullOrEmpty(homeFolder)) {
            throw new CapiException("TSL home folder wrong or not specified",
                                    1003);
        }

        if (Util.isNullOrEmpty(cdbName)) {
            throw new CapiException("cdb name wrong or not specified",
                                    1003);
        }

        if (Util.isNullOrEmpty(cdbPwd)) {
            throw new CapiException("cdb password wrong or not specified",
                                    1003);
        }

        // Sets the static logger before any logging below, because the folder and cdb steps log
        // through it.
        if (log == null) {
            logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
        } else {
            logger = log;
        }
        customTSLItaUrl = "";
        customTSLItaCert = "";
        this.parserFactory = new TSLParserFactory();

        // A missing network configuration becomes one without a proxy, so the parser factory is
        // never left without one.
        if (netConf == null) {
            netConf = new NetworkConfig(logger, false);
        }

        this.parserFactory.setNetworkConfig(netConf);

        fileProgressEnabled = false;
        reportFileName = "";
        mergeFileName = "";
        this.report = new RootUpdaterReport();
        iProgressStep = 0;
        totProgressSteps = 1;

        this.cdbName = cdbName;
        this.homeFolder = homeFolder;
        // The subfolder is joined with the platform separator, so "home" and "TSL" give home/TSL
        // on Unix and home\TSL on Windows.
        if(!Util.isNullOrEmpty(subFolder))
        	this.homeFolder = homeFolder + File.separator + subFolder;
        
        File TSLFolder = new File(this.homeFolder);

        try {
            // A SecurityException from the existence check or mkdirs becomes a CapiException, so a
            // caller sees one exception type for setup failures.
            if (!TSLFolder.exists()) {
                TSLFolder.mkdirs();
                logger.info("TSL folder created");
            }
        } catch (SecurityException ex) {
            logger.error("Unable to create TSL folder: " + ex.getMessage());
            throw new CapiException("Unable to create TSL folder",
                                    1003,
                                    ex);
        }

        // Every state file has a fixed name inside the working folder, so two instances pointed at
        // the same folder share them.
        cdbFile = new File(TSLFolder + File.separator + this.cdbName);
        indexLastUpdFile = new File(TSLFolder + File.separator + "lastUpdIndex.ini");
        lastUpdFile = new File(TSLFolder + File.separator + "atslLastUpd.txt");
        progressFile = new File(TSLFolder + File.separator + "progress.txt");
        tslEndPointFile = new File(
            TSLFolder + File.separator + "tslEndPoints.txt");

        forcedUpdate = false; // update anyway (if required)
        cdbPassword = cdbPwd;
        try {
        	// The default cdb is copied only when the working folder has none yet; it is then
        	// opened with false as the third argument because the copied file already exists.
        	if(!cdbFile.exists() && defaultCDB != null && defaultCDB.exists()) {
        		logger.info(String.format("Using the cdb %s. Its size is %d KB", defaultCDB.getAbsolutePath(), (defaultCDB.length()/1024l)));
        		Utils.copyFile(defaultCDB, cdbFile);
        		cdb = CertDB.getInstance(cdbFile.getAbsolutePath(), cdbPassword, false, true);
        		logger.info("The installer's cdb was copied to default cdb folder");
        	} else {
        		logger.info("create cdb " + !cdbFile.exists());
        		// When no file exists, the third argument is true, and the log line above then
        		// reads "create cdb true"; otherwise the existing file is opened.
        		cdb = CertDB.getInstance(cdbFile.getAbsolutePath(), cdbPassword, !cdbFile.exists(), true);        		        		
        	}        	
          
        } catch (CertDBException ex) {        	
            throw new CapiException("Error opening or loading cdb file", 1003, ex);
        }
        catch (IOException ex) {
        	throw new CapiException("Error copying cdb file", 1003, ex);
        }
        catch (Exception ex) {
        	throw new CapiException("General cdb file error", 1003, ex);
        }       
    }

    public void setReportFileName(String fileName)
    {
        reportFileName = fileName;
    }

    public String getReportFileName()
    {
        return reportFileName;
    }

    public void setMergeDiffFileName(String fileName)
    {
        mergeFileName = fileName;
    }

    public String getMergeDiffFileName()
    {
    	return mergeFileName;
    }
    
    public String getTSLHistoryFolder() {
		return TSLHistoryFolder;
	}

	public void setTSLHistoryFolder(String tSLHistoryFolder) {
		TSLHistoryFolder = tSLHistoryFolder;
	}
    public void setForcedUpdate(boolean bForce)
    {
        forcedUpdate = bForce;
    }

    public boolean isForcedUpdate()
    {
        return forcedUpdate;
    }
    
    /**
     * Delegates to the parser factory, so the flag applies to every later download that goes
     * through it.
     */
    public void setForceHTTPSConnections(boolean bVal) {
    	if (parserFactory != null) parserFactory.setForceHTTPSConnections(bVal);
    }
    
    public boolean isCheckAdditionalSrvInfo() {
		return checkAdditionalSrvInfo;
	}

	public void setCheckAdditionalSrvInfo(boolean checkAdditionalSrvInfo) {
		this.checkAdditionalSrvInfo = checkAdditionalSrvInfo;
	}

	public boolean isForcedToHTTPSConnections() {
    	if (parserFactory != null) {
    		return parserFactory.isForcedToHTTPSConnections();
    	}
    	return false;
    }
    
    /**
     * TSLStatus keeps its state lists statically, so this and the three setters below change
     * behaviour for every RootUpdater in the JVM, not only this one.
     */
    public void setUntrustedStates(String[] untrustState) throws CapiException
    {
        if (this.parserFactory == null) {
            throw new CapiException("ParserFactory not initialized",
                                    1003);
        }
        TSLStatus.setUntrustedStates(untrustState); // static function
    }

    public void setTrustedStates(String[] trustState) throws CapiException
    {
        if (this.parserFactory == null) {
            throw new CapiException("ParserFactory not initialized",
                                    1003);
        }
        TSLStatus.setTrustedStates(trustState); // static function
    }

    public void setWarningStates(String[] warningState) throws CapiException
    {
        if (this.parserFactory == null) {
            throw new CapiException("ParserFactory not initialized",
                                    1003);
        }
        TSLStatus.setWarningStates(warningState); // static function
    }

    public void setRemoveStates(String[] removeState) throws CapiException
    {
        if (this.parserFactory == null) {
            throw new CapiException("ParserFactory not initialized",
                                    1003);
        }
        TSLStatus.setRemoveStates(removeState); // static function
    }

    public String getTSLUrlDSIta()
    {
        return TSL.URL_DSList.getUrl();
    }

    /**
     * TSL.URL_DSList is a shared static pointer, so changing the URL here also changes it for
     * every other instance and for the report lines in doUpdate.
     */
    public void setTSLUrlDSIta(String url)
    {
        TSL.URL_DSList.setUrl(url);
    }

    public String getTSLUrlEU()
    {
        return TSL.URL_ListOfList.getUrl();
    }

    public void setTSLUrlEU(String url)
    {
        TSL.URL_ListOfList.setUrl(url);
    }

    /**
     * The same number of milliseconds is used for both the read timeout and the connection
     * timeout.
     */
    public void setConnectionTimeout(int mSec)
    {
        this.parserFactory.setReadTimeout(mSec);
        this.parserFactory.setConnectionTimeout(mSec);
    }

    public void enableFileProgress()
    {
        this.fileProgressEnabled = true;
    }

    public void disableFileProgress()
    {
        this.fileProgressEnabled = false;
    }

    public boolean isProgressEnabled()
    {
        return this.fileProgressEnabled;
    }

    public File getProgressFile()
    {
        return this.progressFile;
    }

    /**
     * A missing or empty cdb, or a missing marker file, wins first; after that TSL mode asks
     * whether either the national or the European list changed, the ATSL modes check their own
     * download URL, DEBUG always answers true, and any other mode answers false.
     */
    public boolean isUpdateNeeded()
    {
    	if (this.isRebuildFromScratchNeeded()) {
    		return true;
    	}
    	
        switch (updateMode) {
        case TSL:
            return isTSLUpdated(TSL.URL_DSList.getUrl()) ||
                       isTSLUpdated(TSL.URL_ListOfList.getUrl());
        case ATSL:
            return isTSLUpdated(arubaCDBServerUrl);
        case ATSL_SIGNED:
            return isTSLUpdated(arubaCDBSignedServerUrl);
        case DEBUG:
            return true;
        default:
            break;
        }

        return false;
    }
    
    /**
     * The checks run in order: missing cdb file, empty cdb, then the marker file for the mode;
     * DEBUG mode is subject only to the first two.
     */
    protected boolean isRebuildFromScratchNeeded() {

        /*
         * controllo se l'utente ha cancellato il file del cdb: in quel caso
         * devo riscaricare tutto da zero
         */
        if (!this.cdbFile.exists()){
        	logger.info("no cdb file found in " + this.cdbFile.getAbsolutePath() + ". It will be rebuilt from scratch");
            return true;
        }
        
        if(cdb.getSize() == 0) {
        	logger.info("cdb is empty. It will be rebuilt from scratch");
            return true;
        }

        // TSL mode relies on lastUpdIndex.ini, which setLastTSLUpdateDate writes after each
        // national list is checked.
        if (updateMode.equals(UpdateMode.TSL)) {
            // controllo se è presentte il file di indice
            if (!this.indexLastUpdFile.exists()){
            	logger.info("no index file found. Cdb will be rebuilt from scratch");
                return true;
            }
        } else if (updateMode.equals(UpdateMode.ATSL) ||
                       updateMode.equals(UpdateMode.ATSL_SIGNED)) {
            if (!lastUpdFile.exists()){
            	logger.info("no update file found. Cdb will be downloaded");
                return true;
            }
        }

        return false;
    }
    /*
     * this is for debug purpose
     */
    public void setDebugTSL(String tslURL) {
        debugTSL=tslURL;
    }
    
    public String getDebugTSL() {
    	return debugTSL;
    }

    public CertDB getCertificateDB()
    {
        return cdb;
    }

    /**
     * set a custom GUI (a window with progress bar)
     * @param updaterGUI
     */
    public void setGUI(RootUpdaterGUI updaterGUI)
    {
        this.updaterGUI = updaterGUI;
    }

    /**
     * Returns true when the update ran or was not needed and false on any failure; every Throwable
     * from the update body is caught, logged and reported instead of thrown.
     */
    public boolean doUpdate()
    {
    	
    	long startTime = System.currentTimeMillis();
    	String atslTargetUrl = this.arubaCDBServerUrl;

    	File tempCdbFile = null;
    	File signedCdbFile = null;
    	CertDB tempCdb = null;
        // The parser class is probed by reflective instantiation; if it is missing or fails, the
        // mode drops to ATSL for this and every later call, and the plain URL is used.
        if (updateMode == UpdateMode.ATSL_SIGNED) {
            try {
                Class.forName("it.sellatec.ellips.capi.cms.parser.CadesParserBuilder").newInstance();
                atslTargetUrl = this.arubaCDBSignedServerUrl;
            } catch (Throwable ex) {
            	logger.error("Selezionata modalità ATSL_SIGNED senza capi-cms nel classpath", ex);
            	writeToReport("Selezionata modalità ATSL_SIGNED senza capi-cms nel classpath");
            	writeToReport("Passaggio a modalità ATSL");
                updateMode = UpdateMode.ATSL;
                atslTargetUrl = this.arubaCDBServerUrl;
            } 
        } else if (updateMode == UpdateMode.ATSL) {
            atslTargetUrl = this.arubaCDBServerUrl;
        }

        File TSLFolder = new File(this.homeFolder);

        // init report
        if (!reportFileName.isEmpty()) {
            this.reportFile = new File(
                TSLFolder + File.separator + reportFileName);

            if (this.reportFile.exists()) {
                this.reportFile.delete();
            }

            try {
                this.reportFile.createNewFile();
            } catch (IOException ex) {
                logger.error("unable to create the report file! " +
                             ex.getMessage());
            }

            // The header timestamp uses the default time zone from Constants, as the per-list
            // dates in doUpdateNationalTSL do.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
  
            writeToReport(String.format("--- TSL Update Report - %s",
                                        sdf.format(new Date())));
            writeToReport("--- -----------------");
	        writeToReport("mode: " + this.updateMode.name());
	        
            if (this.updateMode == UpdateMode.TSL) {
            	
            	writeToReport(String.format("Italian TSL DS URL: %s",
	                    TSL.URL_DSList.getUrl()));
            	
            	writeToReport(String.format("European TSL URL: %s",
	                    TSL.URL_ListOfList.getUrl()));
            	if (!customTSLItaUrl.isEmpty()) {
                    writeToReport(String.format("Italian Custom TSL DS URL: %s",
                        	    customTSLItaUrl));            		
            	}
            } else {
                writeToReport(String.format("Aruba TSL URL: %s", atslTargetUrl));
            }
            writeToReport("Force using https url: " + this.parserFactory.isForcedToHTTPSConnections());
            writeToReport("Progress enabled: " + isProgressEnabled());
            writeToReport(String.format("Forced update: " + isForcedUpdate()));
            writeToReport("--- -----------------");

        }

        // The old difference file is deleted before the update, so a run that finds no differences
        // does not leave a stale diff behind.
        if(!mergeFileName.isEmpty()) {
        	this.mergeFile = new File(
            TSLFolder + File.separator + mergeFileName);
	        if (this.mergeFile.exists()) {
	        	this.mergeFile.delete();
	        }
        }
        
	        
        // nothing to update
        if (!isUpdateNeeded()) {
        	
        	updateProgress(1.0, "done", ""); 
            logger.debug("TSL update not required");
            
            writeToReport("No update done because not required");
            writeToReport("\n--- END");
            return true;
        }

        // The GUI is shown only when an update will really run; the finally block below closes it.
        if (this.updaterGUI != null) {
            this.updaterGUI.updateTitle("CA root certificate update");
            this.updaterGUI.showGUI();

            updateProgress(0.0, "initialization...", "");
        }

        logger.debug("TSL update started");

        try {
        	
        
		        if ((updateMode == UpdateMode.ATSL) || 
		        		(updateMode == UpdateMode.ATSL_SIGNED)) {
		        	
		        	boolean downloaded = false;
		        	FileOutputStream tmpOutStream = null;
					
		        	writeToReport("\nUPDATE ARUBA TSL");
	                writeToReport("--------------"); 
		        	updateProgress(0.1, "downloading the root database", "get updated root database from Aruba");

		            // Up to five download attempts; the progress ratio is (6 - trials) / 10, so
		            // the first attempt shows 0.2 and the fifth shows 0.6, which matches the value
		            // set after the loop.
		            int trials = 5;
		            while ((downloaded == false) && (trials > 0)){
		            	trials--;
		            	
		            	updateProgress((6- trials)/10f, "downloading the root database", "get updated root database from Aruba");
	        			// Proxy user and password from the network configuration are passed as
	        			// download credentials; the other two slots are null.
	        			URLCredentials creds = new URLCredentials(this.parserFactory.getNetworkConfig().getUserProxy(), this.parserFactory.getNetworkConfig().getPasswordProxy(), null, null);
	        			UrlClient uClient = new UrlClient(this.parserFactory.getNetworkConfig(), logger);
	        			UrlReturn ret = uClient.downloadUrl(atslTargetUrl, new RequestData(), creds);
	        			
	        			// A status other than "OK" just starts the next attempt, with the counter
	        			// already decremented.
	        			if (!ret.getStatus().equals("OK")) {
	        				logger.error("Error downloading cert.cdb!");
	        			} else {
	        				try {
					        	// In signed mode the envelope goes to a .p7m temp file and
					        	// validateCdb writes the extracted cdb to another temp file, which
					        	// then becomes tempCdbFile; an invalid signature throws and ends
					        	// the whole update rather than retrying.
					        	if (updateMode == UpdateMode.ATSL_SIGNED) {
					        		signedCdbFile = TmpFileUtils.createTempFile("ATSL_", ".p7m");
					        		tmpOutStream = new FileOutputStream(signedCdbFile);   														
									tmpOutStream.write(ret.getData());
									tempCdbFile = validateCdb(signedCdbFile);	
									logger.debug("atsl signed cdb downloaded to " + tempCdbFile.getAbsolutePath());
								} else {
									tempCdbFile = TmpFileUtils.createTempFile("ATSL_", ".cdb");
									tmpOutStream = new FileOutputStream(tempCdbFile); 
									tmpOutStream.write(ret.getData());
									
									// In plain mode the checksum is fetched separately and
									// compared as exact text with getMD5 of the downloaded file;
									// on any mismatch, continue still runs the finally below and
									// then tries again.
									UrlReturn checkRet = uClient.downloadUrl(arubaCDBChecksumServerUrl, new RequestData(), creds);
									
									if (!checkRet.getStatus().equals("OK")) {
									    //error
										logger.error("Error downloading checksum.txt!");
										continue;
									} else {
										logger.debug("atsl cdb downloaded to " + tempCdbFile.getAbsolutePath());
										String remoteMd5 = new String(checkRet.getData());
										String cdbMd5 = FileUtils.getMD5(tempCdbFile);
										if (remoteMd5.equals(cdbMd5)) {
											logger.debug("checksum ok");
										} else {
											logger.error("Error md5 do not match!");
											continue;
										}
									}
								}																														     			
							} finally {
								Util.closeQuietly(tmpOutStream);
							}											 
							// Reached only after the signature check or the checksum match, so a
							// corrupted download never ends the loop.
							downloaded = true;					 			
	        			}
		            }
				     
				   if (downloaded == false){
					   logger.error("CertDB update Error");
					   return false;
				   }
					 
			   updateProgress(0.6,"downloading the root database", "get updated root database from Aruba");
			 
			   // The downloaded cdb is opened with the fixed default password and re-keyed to this
			   // instance's password, so the live cdb still opens with cdbPassword once the file
			   // has been copied over it.
			   tempCdb = CertDB.getInstance(tempCdbFile.getAbsolutePath(), "1234567890AAbbCCdd", false, false);
			   tempCdb.changePwd("1234567890AAbbCCdd", this.cdbPassword);
			   updateProgress(0.9,"downloading the root database", "get updated root database from Aruba");
			 	  
			 	  
		        } else if (updateMode == UpdateMode.TSL) {

		            updateProgress(0.0, "start update...", "");
		            
		            // 33 is a fixed estimate of the steps in TSL mode: one for the national list
		            // plus one for each entry of the European list.
		            totProgressSteps = 33;
		            // prepare the temporary cdb file where parsed certificates
		            // are stored
		            writeToReport("\nITALIAN TSL");
	                writeToReport("--------------"); 
		            updateProgress((double)iProgressStep/totProgressSteps, "update italian TSL...", "checking italian TSL");

		            // The temp file is deleted right after creation so that getInstance, called
		            // with true as the third argument, starts from a path with no file.
		            tempCdbFile = TmpFileUtils.createTempFile("nextCDB_", ".cdb");
		            tempCdbFile.delete();
		            tempCdb = CertDB.getInstance(tempCdbFile.getAbsolutePath(), cdbPassword, true, false); 

		            int iRet = UPD_ERROR;

		            // The custom list needs both its URL and its certificate; the certificate is
		            // imported into a throwaway cdb that becomes the pointer's CA store, and on
		            // any failure the standard national list is parsed instead.
		            if ((customTSLItaUrl.length() > 0) &&
		                    (customTSLItaCert.length() > 0)) {
		                try {
		                    writeToReport(String.format("parse custom TSL %s", customTSLItaUrl));
		                    TSLPointer customTSLPointer = new TSLPointer(customTSLItaUrl);
		                    CertDB db;
		
		                    File tmp = TmpFileUtils.createTempFile("tmp", ".cdb");
		                    tmp.delete();
		                    db = CertDB.getInstance(tmp.getAbsolutePath(),
		                                            "temporaneo", true, false);
		                    CertDBItem item = db.canImport(Base64.decode(
		                                                            customTSLItaCert));
		                    db.add(item);
		                    tmp.delete();
		                    customTSLPointer.setCacerts(db);
		                    logger.info(String.format(
		                            "parsing custom italian TSL",
		                            customTSLPointer.getUrl()));
		                    iRet = doUpdateNationalTSL(customTSLPointer, tempCdb);
		                } catch (Exception ex) {
			                    writeToReport(String.format(
			                            "custom TSL %s not parsable: %s",
			                            customTSLItaUrl, ex.getMessage()));
			
			                    writeToReport(String.format(
			                            "retry with standard one: %s",
			                            TSL.URL_DSList.getUrl()));
				                iRet = doUpdateNationalTSL(TSL.URL_DSList, tempCdb);
			            }
	            	} else 	if (!debugTSL.isEmpty()) {
	            		logger.info(String.format("debug of TSL " + debugTSL));

		                TSLPointer ptr = new TSLPointer(debugTSL);
		                iRet = doUpdateNationalTSL(ptr, tempCdb);
	            	} else {
	            		logger.info(String.format("parsing italian TSL"));
		                iRet = doUpdateNationalTSL(TSL.URL_DSList, tempCdb);		              
		            }


		            // UPD_SKIP is reported as updated, because it means the list had not changed
		            // since the last check; UPD_ARCHIVED and UPD_IGNORED write no line here.
		            switch (iRet) {
		            case UPD_DONE:
		            case UPD_SKIP: 
		            	writeToReport("italian TSL updated: " + TSL.URL_DSList.getUrl());
		            	break;
		            case UPD_ERROR: 
		            	writeToReport("italian TSL NOT updated (error): " + TSL.URL_DSList.getUrl());
		            	break;
		            case UPD_UNKNOWN: 
		            	writeToReport("italian TSL NOT updated: (unreachable): " + TSL.URL_DSList.getUrl());
		            	break;
		            }

		            // The national step advances the counter once, before the European loop adds
		            // one step per list.
		            updateProgress((double)(++iProgressStep)/totProgressSteps, "done", "");
		            // The European pass runs only when no debug list is set, so debugging one list
		            // never pulls in the others.
		            if(debugTSL.isEmpty()) {

			            writeToReport("\nEUROPEAN TSL");
		                writeToReport("---------------"); 
			            
			            updateProgress((double)iProgressStep/totProgressSteps, "check european TSL...", "");
			            if (doUpdateEuropeanListOfTSL(tempCdb)) {
		                    writeToReport("european TSL updated: " + TSL.URL_ListOfList.getUrl());
			            }
			            else {
		                    writeToReport("european TSL NOT updated: " + TSL.URL_ListOfList.getUrl());
			            }
		            }		            
		 
		        }else if (updateMode == UpdateMode.DEBUG) {
	            	// DEBUG mode reads cert_debug.cdb from the working folder; if it is missing,
	            	// tempCdb stays null and doUpdate returns false, and the finally block never
	            	// deletes this file.
	            	tempCdbFile = new File(TSLFolder + File.separator + DEBUG_CDB_NAME);
		        	writeToReport("USING LOCAL CDB: " + tempCdbFile.getAbsolutePath());
		        	if (tempCdbFile.exists()) tempCdb = CertDB.getInstance(tempCdbFile.getAbsolutePath(), cdbPassword, true, false);
		        }

	            // An empty or missing temporary cdb ends with false before anything is
	            // overwritten, so a run that parsed nothing leaves the live cdb untouched.
	            if ((tempCdb != null) && (tempCdb.getSize() > 0)) {
		            // keep history
		            tempCdb.mergeFromPreviousVersion(cdb, false); 
		            tempCdb.store();
		            if(this.mergeFile!=null) {
		        		CertDBDiff diff = tempCdb.diffFrom(cdb);
		            	if (diff.hasDiff()) {
		            		diff.toFile(mergeFile.getAbsolutePath());
		            		logger.info("differences with previous cdb are stored to " + mergeFile.getAbsolutePath());
		            	}
		            	else logger.info("no differences with previous cdb");
		            }
		            // overwrite old cdb
		            if(cdbFile.exists()) {
		            	FileChannel fileChannel = null;
			            // verifico di poter aprire il file in scrittura prima di sovrascriverlo
			            try {
			                fileChannel = FileChannel.open(this.cdbFile.toPath(), StandardOpenOption.WRITE);
			                if (fileChannel.tryLock() == null) throw new IOException("cdb file is locked by another process");
			                fileChannel.close();
	
			            } catch (Exception ex) {
			                logger.error(ex.getMessage(), ex);
	            			writeToReport("Error --- unable to overwrite the cdb with the updated version");
	            			return false;
			            } finally {
			                Util.closeQuietly(fileChannel);
			            }
		            }
		            Utils.copyFile(tempCdbFile, cdbFile,true);
		            // refresh makes the long-lived cdb handle reload the file just copied over it.
		            cdb.refresh();
		            // Only the ATSL modes write the marker timestamp, using the JVM default time
		            // zone; TSL mode records its dates per list in the index file instead.
		            if ((updateMode == UpdateMode.ATSL) ||
		                    (updateMode == UpdateMode.ATSL_SIGNED)) {
		                BufferedWriter writer = null;
		
		                try {
		                    String timeLog = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz").format(new Date());
		                    writer = new BufferedWriter(
		                            new FileWriter(lastUpdFile));
		                    writer.write(timeLog);
		                } catch (Exception ex) {
		                    logger.error("error writing update file: " +
		                                 ex.getMessage());
		                } finally {
		                    Util.closeQuietly(writer);
		                }
		            }
		            
		            writeToReport("Update done");
	            	return true;
	            }else {
	            	return false;
	            }
	            
        } catch (CapiException ex) {
            logger.error(String.format("error updating cdb: %s code %d",
                                       ex.getMessage(), ex.getErrorCode()));
            writeToReport("Error --- " + ex.getMessage());
            return false;
        }  catch (Throwable ex) {
            logger.error(String.format("error updating cdb: %s", ex.getMessage()));
            writeToReport("Error --- " + ex.getMessage());
            return false;
        }  finally {
			// Temp files are removed on every path except DEBUG mode, where tempCdbFile is the
			// local debug cdb and must survive.
			if (signedCdbFile != null)  {
				signedCdbFile.delete();
			}
			if (tempCdbFile != null && updateMode != UpdateMode.DEBUG) tempCdbFile.delete();
			
			// The total counts the live cdb, so on failure it still shows the size of the previous
			// database.
			writeToReport(String.format("\nTotal Root In DB : %d",cdb.getSize()));

	        // Elapsed time uses integer division, so 12,345 ms is reported as 12 sec.
	        long elapsedTime = System.currentTimeMillis() - startTime;

	        writeToReport(String.format("\nTotal elapsed time: %d sec",
	                                    elapsedTime / 1000));
	        writeToReport("--- END ---");
	        updateProgress(1.0, "update finished", "");

        	if (this.updaterGUI != null) {
        		this.updaterGUI.closeGUI();
        	}
        }
    }

    public RootUpdaterReport getReport()
    {
    	return this.report;
    }
    
    /**
     * Outside ATSL_SIGNED the file is returned unchanged; otherwise the envelope is validated
     * against the roots in the live cdb with the qualified electronic signature profile at the
     * current system time, and the first sub-result's content is copied to a new temp file.
     */
    protected File validateCdb(File downloadedCdb ) throws CapiException {
    	if (updateMode != UpdateMode.ATSL_SIGNED) return downloadedCdb;
    	ValidatedDocument doc = null;
    	InputStream is = null;
    	File extracted = null;
    	InputHandler hFile = null;
    	try {
    		ValidatorConfig validatorConfig = new ValidatorConfig();
			// The validator reads the live cdb file with this instance's password, so a signed cdb
			// is trusted only if its signer chains to roots already installed.
			validatorConfig.setElement("certdb.file", this.cdb.getFilePath());
			validatorConfig.setElement("certdb.pwd", this.cdbPassword);
			validatorConfig.setNetConfiguration(parserFactory.getNetworkConfig());
			
			
			Validator validator = new Validator(validatorConfig, EllipsLoggerFactory.getLogger("TEST"));
			SimpleDateFormat   format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			format.setTimeZone(Constants.DEFAULT_TIMEZONE);
			ValidationDate vDate = new ValidationDate(new Date(), DateSource.SYSTEM);
			hFile = DataHandlerBuilder.get().setFile(downloadedCdb).buildInput();
			doc = validator.validate(hFile, ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, vDate, null);
			// Fails when the overall result is not OK or no sub-result exists; this CapiException
			// is itself caught below and wrapped again with the same message and code.
			if (!doc.isOverAllOk() || doc.getSubResults().isEmpty()) throw new CapiException("Invalid ATSL cdb signature", 
					1003);
			is = doc.getSubResults().get(0).getHandler().getInputAsNewStream();
			extracted = TmpFileUtils.createTempFile("extracted", ".cdb");
    		Files.copy( is, extracted.toPath(), StandardCopyOption.REPLACE_EXISTING);
    	}catch(Exception ex) {
    		throw new CapiException(ex.getMessage(), 1003, ex);
    	}finally {
    		// All three handlers are closed whether validation succeeded or not; the extracted
    		// file stays for the caller to delete.
    		Util.closeQuietly(hFile);
    		Util.closeQuietly(is);
    		if (doc != null) Util.closeQuietly(doc.getHandler());
    	}
    	return extracted;
    }

    /**
     * Set list uf user-TSL (i.e. national TSL) to ignore
     * @param ignoreTSL list of TSL to ignore (e.g. URL)
     */
    public void setIgnoreTSLList(List<String> ignoreTSL)
    {
        this.ignoreTSL.clear();

        for (int i = 0; i < ignoreTSL.size(); i++) {
            String url = ignoreTSL.get(i).toLowerCase();
            url = removeProtocol(url);
            this.ignoreTSL.add(url);
        }
    }
    
    /**
     * Set list of user-TSL (i.e. national TSL) to ignore the signature verification
     * @param ignoreTSL list of TSL to ignore (e.g. URL)
     */
    public void setIgnoreVerificationTSLList(List<String> ignoreTSL)
    {
        this.ignoreVerificationTSL.clear();

        for (int i = 0; i < ignoreTSL.size(); i++) {
            String url = ignoreTSL.get(i).toLowerCase();
            url = removeProtocol(url);
            this.ignoreVerificationTSL.add(url);
        }
    }

    public String getCertDBFilePath()
    {
        return cdbFile.getAbsolutePath();
    }

    /**
     * The certificate is Base64 text; both values must be non-empty for doUpdate to use them.
     */
    public void useCustomTSLDSIta(String customTslITAUrl,
                                  String customTslITACert)
    {
        customTSLItaUrl = customTslITAUrl;
        customTSLItaCert = customTslITACert;
    }

    /**
     * Closes the GUI when the instance is collected, so a window is not left open; errors from the
     * superclass are only logged.
     */
    @Override
    protected void finalize()
    {
        try {
            if (updaterGUI != null) {
                updaterGUI.closeGUI();
            }
        } finally {
            try {
                super.finalize();
            } catch (Throwable ex) {
                logger.error(ex.getMessage());
            }
        }
    }

    private String removeProtocol(String urlWithProtocol)
    {
        return urlWithProtocol.replace("http://", "").replace("https://", "");
    }

    public boolean isPrintTSLEndPoints()
    {
        return printTSLEndpoints;
    }

    public void setPrintTSLEndPoints(boolean bPrintTSLEndpoints)
    {
        this.printTSLEndpoints = bPrintTSLEndpoints;
    }

    public UpdateMode getUpdateMode()
    {
        return updateMode;
    }

    public void setUpdateMode(UpdateMode updateMode)
    {
        this.updateMode = updateMode;
    }

    /**
     * The GUI gets the ratio, detail and status whenever it is set; the file gets the step counter
     * rather than the ratio, overwritten in place, and true is returned only when the file was
     * written.
     */
    protected boolean updateProgress(double stepRatio, String status, String detail)
    {
    	if (this.updaterGUI != null) {
    		this.updaterGUI.updateProgress(stepRatio);
    		this.updaterGUI.updateDetailArea(detail);
    		this.updaterGUI.updateStatus(status);
    	}
    	
		if (!fileProgressEnabled)
		    return false;
    		
        try {
            if (!progressFile.exists()) {
            	progressFile.createNewFile();
            }
            List<String> data = new ArrayList<String>();

		    data.add(String.format("%d", iProgressStep));
		    data.add(status);
		    
		    Writer out = new BufferedWriter(new OutputStreamWriter(
		                new FileOutputStream(progressFile), "UTF-8"));

		    try {
		        for (int iS = 0; iS < data.size(); iS++) {
		            out.write(data.get(iS) + "\n");
		        }
		    } finally {
		        Util.closeQuietly(out);
		    }
		    return true;
        }
        catch (IOException ex) {
		    logger.error("error writing last ita TSL update data");
		    return false;
		} catch (SecurityException ex) {
		    logger.error("error writing last ita TSL update data");
		    return false;
		}
    }
    
    /**
     * Four guards (no name, no file object, file missing, not writable) each return false
     * silently; otherwise the line is appended with a newline and echoed to the debug log.
     */
    protected boolean writeToReport(String msg)
    {
    	if(this.reportFileName.isEmpty()) 
    		return false;
    	
    	if(this.reportFile == null) 
    		return false;
    	
    	if(!this.reportFile.exists()) 
    		return false;
    	
    	if (!this.reportFile.canWrite()) 
    		return false;
    	
    	FileWriter fw = null;
	    try {
	        fw = new FileWriter(this.reportFile.getAbsoluteFile(), true);
	        fw.write(msg + '\n');
	    } catch (IOException ex) {
	        logger.error("error writing report", ex);
	        return false;
	    } finally {
	        Util.closeQuietly(fw);
	    }
	
	    logger.debug(msg);
	    return true;
    }

    
    // update procedures

    protected boolean isTSLUpdated(String url)
    {
        if (forcedUpdate) {
            return true;
        }

        Date cdbDate = new Date(this.cdbFile.lastModified());
        Date remoteDate = TSLUtils.getLastTSLModifiedDate(url, this.parserFactory.getNetworkConfig(), logger);

        // With the cdb modified at 10:00, a remote date of 09:00 or exactly 10:00 means not
        // modified, while 11:00 means modified.
        if ((remoteDate != null) && (!remoteDate.after(cdbDate))) {
        	logger.info(url + "  not modified");
            return false;
        } 
        
        return true;
    }

    protected Date getLastTSLUpdateDate(String tslUrl) throws ParseException
    {
        if ((!indexLastUpdFile.exists()) || (Util.isNullOrEmpty(tslUrl))) {
            return null;
        }

        String tslUrlKey = removeProtocol(tslUrl);
        String[] parts = tslUrlKey.split("/");

        if (parts.length < 1) {
            return null;
        }
        tslUrlKey = parts[0];

        try {
            Preferences prefs = new IniPreferences(new Ini(indexLastUpdFile));
            String localDate = prefs.node("TSL").get(tslUrlKey, "");

            if (Util.isNullOrEmpty(localDate)) {
                return null;
            }

            // Parsed with the JVM default time zone, the same one setLastTSLUpdateDate formats
            // with, so stored dates round-trip; a ParseException goes to the caller.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            return sdf.parse(localDate);
        } catch (IOException ex) {
            logger.warn("local date for " + tslUrl + " not found");
        } catch (IllegalStateException ex) {
            logger.warn("local date for " + tslUrl + " not found");
        }
        return null;
    }

    /**
     * Creates the index file when missing, writes the host-keyed date, then syncs and stores the
     * ini; any failure returns false instead of throwing.
     */
    protected boolean setLastTSLUpdateDate(String tslUrl, Date updDate)
    {
        if ((Util.isNullOrEmpty(tslUrl)) || (updDate == null)) {
            return false;
        }

        String tslUrlKey = removeProtocol(tslUrl);
        String[] parts = tslUrlKey.split("/");

        if (parts.length < 1) {
            return false;// skip TSL
        }
        tslUrlKey = parts[0];

        try {
            if (!indexLastUpdFile.exists()) {
                indexLastUpdFile.createNewFile();
            }

            Ini iniFile = new Ini(indexLastUpdFile);
            Preferences prefs = new IniPreferences(iniFile);
            SimpleDateFormat sdf = new SimpleDateFormat(
                "dd/MM/yyyy HH:mm:ss zzz");
            prefs.node("TSL").put(tslUrlKey, sdf.format(updDate));

            try {
                prefs.sync();
                iniFile.store();

                return true;
            } catch (BackingStoreException ex) {
                logger.error(String.format(
                        "unable to update local date file", ex.getMessage()));

                return false;
            }
        } catch (Exception ex) {
            logger.error("unable to get local date for " + tslUrl + " " +
                         ex.getMessage());
        }

        return false;
    }
    
    /**
     * Without a temp file the parser factory gets null for it, so nothing is left behind for
     * archiving.
     */
    protected int doUpdateNationalTSL(TSLPointer tslPtr, CertDB certDB)
    {
    	return doUpdateNationalTSL(tslPtr, certDB, null);
    }


    /**
     * Returns UPD_ERROR for a null or empty pointer and UPD_SKIP for the European list's own URL,
     * before anything is recorded in the report.
     */
    protected int doUpdateNationalTSL(TSLPointer tslPtr, CertDB certDB, File tempTSLFile)
    {
        if ((tslPtr == null) || (tslPtr.getUrl().isEmpty())) {
            return UPD_ERROR;
        }

        String url = tslPtr.getUrl();

        if (TSL.URL_ListOfList.getUrl().equals(url)) {
            return UPD_SKIP;
        }

        ParsingResults results = null;
        TSLInfo tslReportInfo = new TSLInfo(url);
        int nCert = 0;
        try {
            String nationality = TSLUtils.getNationalityFromUrl(url);
            tslReportInfo.setNationalId(TSLUtils.extendedNationId(nationality));

            String matchUrl = removeProtocol(url.toLowerCase());

            if (ignoreVerificationTSL.contains(matchUrl)) {
            	tslPtr.setVerifyXMLSignature(false);
            }

            // An archived copy is parsed without any date check and leaves the index file
            // untouched.
            if(tslPtr.getArchivedFile() != null) {
            	try {
            		 results = this.parserFactory.parseEUStateList(tslPtr, certDB, tempTSLFile);
                     tslReportInfo.setParsingResults(results);
            	}catch(Throwable ex) {
            		writeToReport(String.format("archived tsl parsing failed: %s", ex.getMessage()));
                    tslReportInfo.setLastError(ex.getMessage());
                    return UPD_ERROR;
            	}
            } else {
	            try {
	                Date localLastUpdDate = getLastTSLUpdateDate(url);
	                Date remoteTslUpdDate = TSLUtils.getLastTSLModifiedDate(url,
	                                                            this.parserFactory.getNetworkConfig(), logger);
	                tslReportInfo.setLastModification(remoteTslUpdDate);
	
	                // With a stored date of 10:00 and a remote date of 09:00 the list is not
	                // parsed unless forced, results stays null, and the method returns UPD_SKIP.
	                boolean unknownDates = (localLastUpdDate == null) ||
	                                       (remoteTslUpdDate == null);
	                boolean isRemoteUpdated = true;
	
	                // check if the remote file is different from the one already in
	                // the database
	
	                if ((localLastUpdDate != null) && (remoteTslUpdDate != null)) {
	                    isRemoteUpdated = remoteTslUpdDate.after(localLastUpdDate);
	                }
	
	                /*
	                 * if updated, or forced update or unable to read dates (file not
	                 * found or whatever)
	                 */
	
	                if (isForcedUpdate() || unknownDates || isRemoteUpdated) {
	                    results = this.parserFactory.parseEUStateList(tslPtr, certDB, tempTSLFile);
	                    tslReportInfo.setParsingResults(results);
	                }
	                /*
	                 * always update local date: I need to know when the last test was
	                 * done
	                 */
	
	                if (!setLastTSLUpdateDate(url, new Date())) {
	                    writeToReport("error updating local index date file!");
	                    tslReportInfo.setLastError("error updating local index date file!");
	                    return UPD_ERROR;
	                }
	            } catch (Throwable ex) {
	                writeToReport(String.format("remote tsl parsing failed: %s", ex.getMessage()));
	                tslReportInfo.setLastError(ex.getMessage());
	                return UPD_ERROR;
	            }
            }
            
            if (results == null) {
                writeToReport("no parsing results for TSL " + url + ": skip it");
            	return UPD_SKIP;
            }

            writeToReport(String.format(
                    "%d providers found with %d services and %d TSL certificates",
                    results.nProviders, results.nServices, results.nTotalCerts));

            if (results.nServiceTrusted > 0) {
                writeToReport(String.format("  %d services are in <trusted> statuses",
                            results.nServiceTrusted));
            }

            if (results.nServiceWarning > 0) {
                writeToReport(String.format("  %d services are in <warnings> statuses",
                            results.nServiceWarning));
            }

            if (results.nServiceUntrusted > 0) {
                writeToReport(String.format(
                        "  %d services are in <untrusted> statuses ",
                        results.nServiceUntrusted));
            }

            if (results.nServiceRemoved > 0) {
                writeToReport(String.format("  %d services are in <removed> statuses",
                            results.nServiceRemoved));
            }

            String indent = "  ";

            // The skipped figure sums the import, remove and update skip counters into one number.
            String certs = String.format(indent +
                                         "certificates:  %d imported into db - %d updated - %d removed - %d skipped (import or remove) - %d imported by CAIssuer - %d on error",
                                         results.nCertImported,
                                         results.nCertUpdated,
                                         results.nCertRemoved,
                                         (results.nCertImportSkipped +
                                         results.nCertRemoveSkipped +
                                         results.nCertUpdateSkipped),
                                         results.nCertImportedByCAIssuer,
                                         results.nCertErrors);
            writeToReport(certs);
            
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            df.setTimeZone(Constants.DEFAULT_TIMEZONE);

            if (results.lastUpdate != null) {
                writeToReport(String.format(indent + "TSL last update: %s",
                            df.format(results.lastUpdate)));
            }

            if (results.nextUpdate != null) {
                writeToReport(String.format(indent + "TSL next update: %s",
                            df.format(results.nextUpdate)));
            }
            
            // The QC service type is looked up by its URI; a warning is written when it appears
            // without additional information, and every other type that has some is listed joined
            // with ";".
            if (checkAdditionalSrvInfo) {
            	if (results.serviceTypeWithoutAdditionalSrvInfo.contains(TSLServiceType.urlToId("http://uri.etsi.org/TrstSvc/Svctype/CA/QC"))) {
            		writeToReport(String.format(indent + "Warning: QC service type without any AdditionalServiceInformation"));
            	}
            	
            	String srvTypes = "";
            	for (int i=0;i<results.serviceTypeWithAdditionalSrvInfo.size();i++) {
            	    	if (!results.serviceTypeWithAdditionalSrvInfo.get(i).equals(TSLServiceType.urlToId("http://uri.etsi.org/TrstSvc/Svctype/CA/QC"))) {
            	    		srvTypes += results.serviceTypeWithAdditionalSrvInfo.get(i) + ";";
            	    	}
            	}
            	if (!srvTypes.isEmpty()) {
            		writeToReport(String.format(indent + "Warning: %s services type with some AdditionalServiceInformation", srvTypes));
            	}
            }

        }  finally {      	
            // Runs on every return inside the try, including the error paths, so each attempted
            // list leaves a TSLInfo in the report.
            if (this.report != null)
            	this.report.addTSLInfo(tslReportInfo);
        }
        
        logger.debug(String.format(
                "TSL update done: %d certificates processed. Local date file updated",
                nCert));
        
        // Archived parses report UPD_ARCHIVED, which keeps the caller from archiving the same file
        // again.
        if(tslPtr.getArchivedFile() != null)
        	return UPD_ARCHIVED;

        return UPD_DONE;
    }

    /**
     * Returns false only when the list of lists cannot be parsed; failures of single national
     * lists are counted and reported while the loop goes on.
     */
    protected boolean doUpdateEuropeanListOfTSL(CertDB certDB) throws IOException
    {
        int nTSLOk = 0;
        int nTSLError = 0;
        int nTSLSkip = 0;
        int nTSLIgnored = 0;
        int nTSLTot = 0;

	    BufferedWriter endPointsBW = null;
	    
	    try {
	        List<TSLPointer> tslList = this.parserFactory.parseListOfTSL(
	            TSL.URL_ListOfList.getUrl());
	
	        nTSLTot = tslList.size();
	
	        // The European list's date is stored only when it names at least one list, under its
	        // host key.
	        if (nTSLTot > 0) {
	            setLastTSLUpdateDate(TSL.URL_ListOfList.getUrl(), new Date());
	        }
	
	        if (this.printTSLEndpoints) {
	            try {
	                tslEndPointFile.delete();
	                tslEndPointFile.createNewFile();
	                endPointsBW = new BufferedWriter(new FileWriter(tslEndPointFile,
	                            true));
	            } catch (IOException ex) {
	                logger.error("error creating endpoints " + ex.getMessage());
	            }
	        }

	        for (int iTSL = 0; iTSL < nTSLTot; iTSL++) {
	            TSLPointer curTSL = tslList.get(iTSL);

	            // An empty nation code marks the European list's own entry, which is then reported
	            // as EU with the list-of-lists URL as its endpoint.
	            String nationId = TSLUtils.getNationalityFromUrl(curTSL.getUrl())
                                           .toUpperCase();
	            String endpoint = curTSL.getUrl();

	            if (nationId.isEmpty()) {
	                nationId = "EU";
	                endpoint = TSL.URL_ListOfList.getUrl();
	            }
	
	            logger.info(String.format(
	                    "===================================================================")); 
	            
	            String ignored = "";
	            
	            // These two flags only label the log line here; the ignore list takes effect
	            // below, and signature skipping takes effect in doUpdateNationalTSL.
	            if (ignoreTSL.contains(removeProtocol(curTSL.getUrl()
	                                                            .toLowerCase()))) {
	                ignored = " (ignored)";
	            }
	            
	            String noSignature = "";
	            
	            if (ignoreVerificationTSL.contains(removeProtocol(curTSL.getUrl()
	                                                            .toLowerCase()))) {
	                noSignature = " (no signature verification)";
	            }
	           
	            
	            logger.info(String.format("%d) %s", (iTSL + 1),
	                                      endpoint) + ignored + noSignature);
	            
	            logger.info(String.format("===================================================================\n")); 
	
	            // store endpoints if required
	            //
	            if (endPointsBW != null) {
	                try {
	                    endPointsBW.write(endpoint + "\n");
	                } catch (IOException ex) {
	                }
	            }
	            
	    	    writeToReport(String.format("\n%d) %s - %s", (iTSL + 1), TSLUtils.extendedNationId(nationId), endpoint));
	
	            int iRet = UPD_UNKNOWN;
	
	            try {
	                // IT is parsed earlier in doUpdate and EU is the list being walked, so both
	                // are counted as updated without parsing.
	                if (nationId.equals("IT") || nationId.equals("EU")) {
	                    // not parsed here: counted as updated
	                    iRet = UPD_DONE;
	                } else {
	                	File tempTSLFile = null;
	                	try {
		                    // An ignored list falls back to its newest archived copy; with no copy
		                    // it becomes UPD_IGNORED, and after continue the finally block still
		                    // advances progress and counts it.
		                    if (ignoreTSL.contains(removeProtocol(curTSL.getUrl()
		                                                                .toLowerCase()))) {
		                    	
		                    	File lastTSL = getLastArchivedTSL(nationId);
		                    	if (lastTSL == null) {
		                    		logger.info("unable to find a copy of TSL in archive: it is really ignored");
		                        	iRet = UPD_IGNORED;
		                        	continue;
		                    	}
		                    	logger.info("continue with the archived copy of TSL");
		                    	curTSL.setArchivedFile(lastTSL);
		                    	
		                    } else {    
		                    	// A temp file is created for live downloads so that a successful
		                    	// parse can be archived by archiveTSL.
		                    	tempTSLFile = TmpFileUtils.createTempFile("tsl_", ".xml");
		                    }
        		            iRet = doUpdateNationalTSL(curTSL, certDB, tempTSLFile);
        		            if (iRet == UPD_ERROR) {
        		            	if (!isForcedToHTTPSConnections() && (curTSL.getUrl().startsWith("http://"))){
        		            		curTSL.setUrl(curTSL.getUrl().replace("http://", "https://"));
        		            		iRet = doUpdateNationalTSL(curTSL, certDB, tempTSLFile);
        		            	}
        		            }
    	                    // Only a fresh successful parse is archived; a list that was skipped,
    	                    // failed or came from the archive is not copied again.
    	                    if (iRet == UPD_DONE) {
    	                        if (!nationId.equals("EU")) archiveTSL(nationId, tempTSLFile);
    	                    }
	                	}finally {
	                		if(tempTSLFile != null)
	                			tempTSLFile.delete();
	                	}
	                }

	            } catch (Exception ex) {
	                logger.error(String.format("error processing TSL %s\n%s",
	                                           tslList.get(iTSL), ex.getMessage()));
	
	                updateProgress((double)iProgressStep/totProgressSteps, "updating national EU TSL...",
	                    String.format(" * %s: FAIL update TSL (%d/%d)", TSLUtils.extendedNationId(nationId),
	                        (iTSL + 1), nTSLTot));
                    
                    writeToReport(">>> GENERIC ERROR (see log) <<<");
	
	                iRet = UPD_ERROR;
	
	                continue;
	            }finally { 
	            	
	            	
	            // Every entry advances the step counter exactly once, including the IT and EU
	            // entries that are not parsed.
	            updateProgress((double)(++iProgressStep)/totProgressSteps, "updating national EU TSL...",
	                String.format(" - %s: TSL updated (%d/%d)", TSLUtils.extendedNationId(nationId),
	                    (iTSL + 1), nTSLTot));
	
		            // UPD_UNKNOWN counts as an error, and UPD_IGNORED and UPD_ARCHIVED share the
		            // ignored counter, which the summary adds to the skipped one.
		            switch (iRet) {
		            case UPD_DONE:
		
		                nTSLOk++;
		                
		                writeToReport("=== Updated");
		                logger.info("parsed");
		                break;
		
		            case UPD_ERROR:
		
		                nTSLError++;
		
		                writeToReport(">>> Error");
		                logger.info("error");
		                break;
		
		            case UPD_SKIP:
		
		                nTSLSkip++;
		
		                writeToReport("*** Skipped");
		                logger.info("skipped");
		                break;
		
		            case UPD_UNKNOWN:
		
		                nTSLError++;
		                writeToReport("??? Error");
		                logger.info("unknown error");
		                break;
		                
		            case UPD_IGNORED:
		            	nTSLIgnored++;
		            	writeToReport("!!! Ignored");
		            	logger.info("ignored");
		            	break;
		            case UPD_ARCHIVED:
		            	nTSLIgnored++;
		            	writeToReport("### From archive");
		            	logger.info("from archive");
		            	break;
		        }
	            }
	
	        }
	    } catch (CapiException ex) {
	        logger.error(
	            String.format("error processing EU TSL %s", ex.getMessage()));

            writeToReport("!!! GENERAL ERROR (see log) !!!");
	        return false;
	    } finally {
	        // The endpoints writer is closed on every exit, including the early false return.
	        Util.closeQuietly(endPointsBW);
	    }

        logger.debug(String.format("%d/%d TSL processed", nTSLOk, nTSLTot));
        logger.debug(String.format("%d/%d TSL NOT processed", nTSLError, nTSLTot));
        logger.debug(String.format("%d/%d TSL skipped", nTSLSkip, nTSLTot));

    	writeToReport(String.format("\n- - - - -\n>> %d TSL processed\n>> %d TSL NOT processed\n>> %d TSL skipped or ignored",
    			nTSLOk, nTSLError, nTSLSkip + nTSLIgnored));
    	
        return true;
    }
    
    /**
     * Does nothing without a history folder; otherwise the file is copied to the next free index
     * only when it differs from the newest archived copy, so with FR-00001 and FR-00002 present an
     * identical file is dropped and a changed one becomes FR-00003.
     */
    private void archiveTSL(String nationID, File tslFile) throws FileNotFoundException, NoSuchAlgorithmException, IOException {
    	
    	if(this.TSLHistoryFolder == null) return;
    	
    	File histFolder = new File(this.TSLHistoryFolder);
		histFolder.mkdirs();
    	
    	boolean doArchive = false;
    	File lastTSL = getLastArchivedTSL(nationID);
    	if(lastTSL == null)
    		doArchive = true;
    	else {
        	if(lastTSL != null) {
        		if(!FileUtils.areIdenticalFile(tslFile, lastTSL)) {
        			doArchive = true;
        		}
        	}
    	}
    	if(!doArchive)
    		return;
    	File nextTSL = getNextArchivedTSL(nationID);
    	Files.copy(tslFile.toPath(), nextTSL.toPath(), StandardCopyOption.REPLACE_EXISTING);
    	logger.info("TSL " + nationID + " was archived to " + nextTSL.getAbsolutePath());

    }
    
    /**
     * Scans upward from index 1 while the files exist and returns the last one found, or null when
     * index 00001 is missing, even if higher indexes exist.
     */
    private File getLastArchivedTSL(String nationID) {
    	
    	if(this.TSLHistoryFolder == null) return null;
    	
    	File lastFile = null;
    	File prevFile = null;
    	int lastIndex = 1;
    	lastFile = new File(this.TSLHistoryFolder + File.separator +
    			String.format("%s-%05d.xml", nationID, lastIndex));
		while(lastFile.exists()) {
			lastIndex++;
	    	prevFile = lastFile;
			lastFile = new File(this.TSLHistoryFolder + File.separator + 
					String.format("%s-%05d.xml", nationID, lastIndex));
		}
		return prevFile;
    }
    
    /**
     * Returns the first index with no file; the post-increment makes the first name tried 00001
     * and the next 00002.
     */
    private File getNextArchivedTSL(String nationID) {
    	
    	if(this.TSLHistoryFolder == null) return null;
    	
    	File lastFile = null;
    	int lastIndex = 1;
    	lastFile = new File(this.TSLHistoryFolder + File.separator +
    			String.format("%s-%05d.xml", nationID, lastIndex++));
		while(lastFile.exists()) {
			lastFile = new File(this.TSLHistoryFolder + File.separator + 
					String.format("%s-%05d.xml", nationID, lastIndex++));
		}
		return lastFile;
    }
    
    /**
     * Recognized flags are matched by prefix, and all except -createFolder consume the next
     * argument as their value; normal paths end with exit status 0 whatever the update's result.
     */
    public static void main(String args[]) 
    {
    	if (args.length == 0)
    		System.exit(0);
    	String rootUpdaterAppPath = null;
    	String rootUpdaterModelPath = null;
    	String cdbConfig = null;
    	String mode = null;
    	boolean createFolder = false;
    	
    	for (int i=0;i<args.length;i++) {
    		if (args[i].startsWith("-guiApp")) {
    			rootUpdaterAppPath = args[++i];
    			System.out.println("-guiApp " + rootUpdaterAppPath);
    		} else if (args[i].startsWith("-updaterModel")) {
    			rootUpdaterModelPath = args[++i];
    			System.out.println("-updaterModel " + rootUpdaterModelPath);
    		} else if (args[i].startsWith("-cdbConfig")) {
    			cdbConfig = args[++i];
    			System.out.println("-cdbConfig " + cdbConfig);
    		} else if (args[i].startsWith("-mode")) {
    			mode = args[++i];
    			System.out.println("-mode " + mode);
    		} else if (args[i].startsWith("-createFolder")) {
    			createFolder = true;
    			System.out.println("-createFolder");
    		}else {
    			System.out.println("Argument not recognized: " + args[i]);
    		}
    	}
    	
    	final String finalMode = mode;
    	
    	if (!Util.isNullOrEmpty(cdbConfig)) {
    		// Relative paths in the configuration are resolved against the folder that holds the
    		// configuration file.
    		File configurationFolder = (new File(cdbConfig)).getAbsoluteFile().getParentFile();
    		
        	// AK mode sets the user.name system property to a fixed value and, with -createFolder,
        	// builds the folder, its TSL and log subfolders and a default configuration, but only
        	// when the configuration folder does not exist yet.
        	if (mode != null && mode.equals("AK")) {
        		System.setProperty("user.name","ArubaKey_user");
	    		
	    		if (!configurationFolder.exists() && createFolder) {
	    			try {
		    			
		    			File tslFolder = new File(configurationFolder + File.separator + "TSL");
		    			File logFolder = new File(configurationFolder + File.separator + "log");
		    			File configFile = new File(cdbConfig);
		                Files.createDirectory(configurationFolder.toPath());
		                if (!tslFolder.exists()) Files.createDirectory(tslFolder.toPath());
		                if (!logFolder.exists()) Files.createDirectory(logFolder.toPath());
		                if (!configFile.exists()) {
		                	createDefaultAKConfig(configFile);
		                }
	    			} catch (IOException ex) {
	    				ex.printStackTrace();
	    			}
	    		}
        	}
        
	    	// Nothing is updated when the configuration folder is missing; the program just exits.
	    	if (configurationFolder.exists()) {
				try {
		        	ConfigFile configFile = new ConfigFile(cdbConfig);
		        	configFile.loadConfigFile();
		        
		            LoggerConfig loggerConfig = new LoggerConfig();
		            String fileAppender = configFile.getElement("fileAppender", null);
		            // The log file path is resolved against the configuration folder after
		            // backslashes become slashes, so Windows-style relative paths work on any
		            // platform.
		            loggerConfig.setFileAppender(fileAppender != null ? configurationFolder.toPath().resolve(fileAppender.replace("\\", "/")).toFile() : null);
		            if (loggerConfig.getFileAppender() != null)
		            	System.out.println("logAppender: " + loggerConfig.getFileAppender().getAbsolutePath());
		            loggerConfig.setConsoleAppender(configFile.getBinElement("consoleAppender", false));
		
		            
		            // The level comes from the "level" key, defaulting to INFO, and this static
		            // logger is passed to the RootUpdater built below.
		            logger = EllipsLoggerFactory.createLogger("RootUpdater",
		    				 "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n",
		    				 LoggerLevel.valueOf(configFile.getElement("level", "INFO")),
		    				 loggerConfig); 
		            
		            EllipsLoggerFactory.setMasterLogger("RootUpdater");
		            logger.info("\n-------------------------\nRootUpdater - start logger\n-------------------------");
		            
		        	for (String arg : args) logger.info(arg);
		        	        	       	
			        ValidatorConfig validatorConfig = setupValidatorConfig(new ValidatorConfig(configFile),configurationFolder);
			        // The network configuration built from the file is set before construction, so
			        // the RootUpdater constructor skips its own proxy-key parsing.
			        validatorConfig.setNetConfiguration(createNetworkConfig(configFile));
				    
			        // The lock file sits in the working folder; when a second process finds it
			        // locked, it logs and falls through to exit without updating.
			        File cdbLock = new File(validatorConfig.getElement("homeFolder", "") + File.separator + "rootUpdater.lck");
			        if(!LockApplication.lockInstance(cdbLock.getAbsolutePath()))
			        	logger.info("RootUpdater already opened");
	
			        else {
			        	
				        logger.info("Start RootUpdater");
				    	RootUpdater rootUpdater = createRootUpdater(validatorConfig);
			        	
				        // The GUI model is built with the first public constructor of its class
				        // and no arguments, and the app class gets the model plus a Runnable to
				        // call; once the app constructor returns, control comes back here and the
				        // check below runs as well.
				        if (!Util.isNullOrEmpty(rootUpdaterAppPath) && !Util.isNullOrEmpty(rootUpdaterModelPath)) {
				        	try {
				                logger.info("Found GUI class path, try to instantiate");
				        		//Istanzio l'updaterModel, lo passo alla guiApp e me lo recupero
				        		ClassLoader loader = RootUpdater.class.getClassLoader();
				        		Class rootUpdaterModel = loader.loadClass(rootUpdaterModelPath);
				        		
				        		Constructor  rootUpdaterModelConstructor = rootUpdaterModel.getConstructors()[0];
				        		//creo un'istanza dell'updaterModel
				        		RootUpdaterGUI rootUpdaterModelObject = (RootUpdaterGUI) rootUpdaterModelConstructor.newInstance();
				        		//Imposto il Model nell'updater
				        		rootUpdater.setGUI(rootUpdaterModelObject);
				    	
				        		//Istanzio l'app esterna
				        		Class rootUpdaterApp = loader.loadClass(rootUpdaterAppPath);
				        		//Passo guiapp il RootUpdaterModel a cui fa il bind
				        		Constructor rootUpdaterAppConstructor = rootUpdaterApp.getConstructors()[0];
				        		rootUpdaterAppConstructor.newInstance(rootUpdaterModelObject, new Runnable() {
				        		    public void run(){
				        		    	// The update runs on its own thread and is joined; a
				        		    	// five-second pause keeps the window visible, AK mode with
				        		    	// nothing to do briefly shows and closes the GUI, and the
				        		    	// Runnable ends the process with status 0.
				        		    	if (rootUpdater.isUpdateNeeded()) {
				        		    		try {
												Thread t = new Thread(new Runnable() {
													public void run() {
														rootUpdater.doUpdate();
													}
												});
												t.start();
												t.join();
				        		    		Thread.sleep(5000);
				        		        	} catch (InterruptedException ex) {
				        		        		logger.error(ex.getMessage(),ex);
				        		        	}
				        		    	}else if (finalMode != null && finalMode.equals("AK")) {
			        		    			// showing GUI and waiting
			        		    			rootUpdaterModelObject.showGUI();
			        		    			rootUpdaterModelObject.closeGUI();
			        		            	try {
												Thread.sleep(5000);
											} catch (InterruptedException e1) {
											}
			        		    		}
				        		        System.exit(0);
				        		    }
				        		});
				        	}catch (Throwable e) {
				        		logger.error(e.getMessage(),e);
				        	}
				        } 

					        
				        // The headless path runs the update on a thread, waits for it, then pauses
				        // five seconds before main exits.
				        if (rootUpdater.isUpdateNeeded()) {
							Thread t = new Thread(new Runnable() {
								public void run() {
									rootUpdater.doUpdate();
								}
							});
							
							t.start();
							
							t.join();
		        		    Thread.sleep(5000);
				        }
			        }
				} catch(Exception ex) {
					if (logger!=null) logger.error(ex.getMessage(), ex);
					else ex.printStackTrace();
				}
			}
    		
    	}
    	System.exit(0);
    	
    }
    /**
     * Proxy passwords are stored encrypted; decryption is tried with the two key arguments in both
     * orders, and when both attempts give an empty result the password is cleared rather than used
     * as stored.
     */
    private static NetworkConfig createNetworkConfig(ConfigFile configFile) {
    	NetworkConfig networkConfig =  new NetworkConfig();
    	
    	networkConfig.setProxyType(configFile.getElement("proxyType", ""));
    	networkConfig.setProxy(configFile.getElement("proxyHost", ""));
    	networkConfig.setProxyPort(configFile.getElement("proxyPort", ""));    
    	networkConfig.setUserProxy(configFile.getElement("proxyUser", ""));
    	String proxyPassword = configFile.getElement("proxyPassword", "");
    	if (proxyPassword!=null && !proxyPassword.equals("")) {
    		String decrypt_value = SecretStore.DecryptByPassword(ConfigParameter.USER_NAME, "SECRET_STORE_PASSWORD_PLACEHOLDER", proxyPassword);
            if (Util.isNullOrEmpty(decrypt_value))
                decrypt_value = SecretStore.DecryptByPassword("SECRET_STORE_PASSWORD_PLACEHOLDER", ConfigParameter.USER_NAME, proxyPassword);
            if (!Util.isNullOrEmpty(decrypt_value))
            	proxyPassword = decrypt_value;
            else
            	proxyPassword = "";
    	}
    	networkConfig.setPasswordProxy(proxyPassword);

    	networkConfig.setLdapProxyType(configFile.getElement("ldapProxyType", ""));
    	networkConfig.setLdapProxy(configFile.getElement("ldapProxyHost", ""));
    	networkConfig.setLdapProxyPort(configFile.getElement("ldapProxyPort", "")); 
    	networkConfig.setLdapUserProxy(configFile.getElement("ldapProxyUser", ""));
    	proxyPassword = configFile.getElement("ldapProxyPassword", "");
    	if (proxyPassword!=null && !proxyPassword.equals("")) {
    		String decrypt_value = SecretStore.DecryptByPassword(ConfigParameter.USER_NAME, "SECRET_STORE_PASSWORD_PLACEHOLDER", proxyPassword);
            if (Util.isNullOrEmpty(decrypt_value))
                decrypt_value = SecretStore.DecryptByPassword("SECRET_STORE_PASSWORD_PLACEHOLDER", ConfigParameter.USER_NAME, proxyPassword);
            if (!Util.isNullOrEmpty(decrypt_value))
            	proxyPassword = decrypt_value;
            else
            	proxyPassword = "";
    	}
    	networkConfig.setLdapPasswordProxy(proxyPassword);
    	networkConfig.setConnectionTimeOut(configFile.getElement("connectionTimeOut", ""));
    	
    	return networkConfig;
    }

    /**
     * The forceUpdate key wins over forcedUpdate, which only serves as its default; updateMode
     * must match an enum name exactly, and the ignore list is split on ";".
     */
    private static RootUpdater createRootUpdater(ValidatorConfig validatorConfig) throws CapiException {
		RootUpdater rootUpdater = new RootUpdater(validatorConfig.getElement("homeFolder", ""), validatorConfig,logger);
		rootUpdater.setForcedUpdate(validatorConfig.getBinElement("forceUpdate", validatorConfig.getBinElement("forcedUpdate", false)));
		rootUpdater.setPrintTSLEndPoints(validatorConfig.getBinElement("printTSLEndpoints", false));
		rootUpdater.setReportFileName(validatorConfig.getElement("reportFileName", "LastUpdateReport.txt"));
		rootUpdater.setMergeDiffFileName(validatorConfig.getElement("mergeFileName", ""));
		rootUpdater.setUpdateMode(UpdateMode.valueOf(validatorConfig.getElement("updateMode", UpdateMode.ATSL_SIGNED.name())));
		
		//Impostazione Custom TSL ITA 		
		rootUpdater.useCustomTSLDSIta(validatorConfig.getElement("customTSLItaUrl", ""), validatorConfig.getElement("customTSLItaCert", ""));
		rootUpdater.setForceHTTPSConnections(validatorConfig.getBinElement("forceHttpsConnection", false));
		
		
		if (validatorConfig.getBinElement("fileProgressEnabled", false)) rootUpdater.enableFileProgress();

		String ignoreTSL = validatorConfig.getElement("ignorelist", "");
        if (!ignoreTSL.isEmpty()) {
            String [] tsl = ignoreTSL.split(";");
            rootUpdater.setIgnoreTSLList(new ArrayList<>(Arrays.asList(tsl)));
        }

		return rootUpdater;
    }

    /**
     * The second argument is the configuration folder; relative homeFolder and certdb.file paths
     * are resolved against it with backslashes replaced, and the cdb password is decrypted with
     * both argument orders and stored even if both attempts fail.
     */
    private static ValidatorConfig setupValidatorConfig(ValidatorConfig validatorConfig, File configFile) {
	        
	        if (!validatorConfig.getElement("homeFolder", "").equals("")) 
	        	validatorConfig.setElement("homeFolder", configFile.toPath().resolve(validatorConfig.getElement("homeFolder", "")).toString().replace("\\", "/"));
	        	
	        if (!validatorConfig.getElement("certdb.file", "").equals("")) 
	        	validatorConfig.setElement("certdb.file", configFile.toPath().resolve(validatorConfig.getElement("certdb.file", "")).toString().replace("\\", "/"));
	        
	        if (!validatorConfig.getElement("certdb.pwd","").equals("")) {
	        	String pwd = SecretStore.DecryptByPassword(ConfigParameter.USER_NAME, "SECRET_STORE_PASSWORD_PLACEHOLDER", validatorConfig.getElement("certdb.pwd", ""));
	            if (Util.isNullOrEmpty(pwd))
	            	pwd = SecretStore.DecryptByPassword("SECRET_STORE_PASSWORD_PLACEHOLDER", ConfigParameter.USER_NAME, validatorConfig.getElement("certdb.pwd", ""));
	            
	            validatorConfig.setElement("certdb.pwd", pwd);
	        }
	        return validatorConfig;
    }

	/**
	 * Writes the settings a first AK run needs: relative TSL paths, an encrypted form of the
	 * default cdb password, direct connections, a 20-second timeout and plain ATSL mode.
	 */
	private static void createDefaultAKConfig(File configFile) {
		ConfigFile cf = new ConfigFile(configFile.getAbsolutePath());
		cf.setElement("homeFolder", "TSL");
		cf.setElement("certdb.file", "TSL" + File.separator + "cert.cdb");
		cf.setElement("certdb.pwd", SecretStore.CryptByPassword(ConfigParameter.USER_NAME, "SECRET_STORE_PASSWORD_PLACEHOLDER", "1234567890AAbbCCdd"));
		cf.setElement("reportFileName", "LastUpdateReport.txt");
		cf.setElement("proxyType", "direct");
		cf.setElement("ldapProxyType", "direct");
		cf.setElement("connectionTimeOut", "20000");
		cf.setElement("forceHttpsConnection", "false");
		cf.setElement("maxDaysFromLastUpdateEU", "30");
		cf.setElement("forcedUpdate", "false");
		cf.setElement("fileProgressEnabled", "false");
		cf.setElement("printTSLEndpoints", "false");
		cf.setElement("updateMode", "ATSL");
		cf.setElement("fileAppender", "log" + File.separator + "rootUpdater.log");
		cf.setElement("level", "INFO");
		cf.setElement("consoleAppender", "false");
		cf.saveConfigFile();
	}
}
