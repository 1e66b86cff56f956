/*
 * Keeps a local certificate database (CertDB) in step with remote trust-service status lists.
 * There is an Italian list, fetched from a primary, secondary or caller-given custom URL, and a
 * European list of lists whose entries each point to a national list. Construction checks its
 * inputs, creates the working folder, opens or creates the database and sets a ready flag.
 * DoUpdate, also reached through run, then uses marker-file timestamps, remote last-modified dates
 * and a force flag to decide what to parse, and drives DoUpdateNationalTSL and DoUpdateEU.
 * Per-list content hashes kept in an ini file let unchanged non-Italian lists be skipped, while
 * progress, a readable report and saved options are written as files in the same folder. The list
 * URLs are static fields of TSL and the status groups are set through static TSLStatus methods, so
 * their setters affect every instance at once.
 */
package it.sellatec.vol;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.tsl.ParsingResults;
import it.sellatec.ellips.capi.tsl.TSL;
import it.sellatec.ellips.capi.tsl.TSLParserFactory;
import it.sellatec.ellips.capi.tsl.TSLPointer;
import it.sellatec.ellips.capi.tsl.TSLStatus;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.network.HTTPShelper;
import it.sellatec.vol.utils.ConfigFile;
import it.sellatec.vol.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.bouncycastle.util.encoders.Base64;
import org.ini4j.Ini;
import org.ini4j.IniPreferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootUpdater implements Runnable{

    /**
     * Working folder for every file this class touches; after initialize it already includes the
     * subfolder when one was given.
     */
    protected String homeFolder = null;
    protected String cDBName = null;
    protected Logger logger = null;
    /**
     * Opened once in initialize and reassigned only when DoUpdate reloads it after a failed UTF-8
     * refresh; GetUpdatedDB hands out this same object.
     */
    protected CertDB cDB = null;
    /**
     * Both are set to empty in initialize, and empty means the custom Italian list is not used;
     * DoUpdate tries the custom list only when both the URL and the Base64 certificate are
     * non-empty.
     */
    protected String customTSLItaUrl = null;
    protected String customTSLItaCert = null;

    protected File cDBFile = null;
    protected String cDBPwd = null;

    /**
     * Ini file with a single TSL section, keyed by the host part of each list URL, holding the
     * last stored content hash of that list.
     */
    protected File indexHashFile = null;
    /**
     * Only the modification time of these two markers is compared with remote dates; their text
     * content is never read back by this class.
     */
    protected File lastUpdateItaFile = null;
    protected File lastUpdateEUFile = null;
    protected File progressFile = null;
    protected File reportFile = null;
    protected File optionsFile = null;
    protected final int maxDaysFromLastUpdateIta = 1;
    /**
     * Minimum age in days of the European marker before the European list is checked again; 0
     * turns European updates off. initialize sets it to 30.
     */
    protected int maxDaysFromLastUpdateEU;

    protected TSLParserFactory parserFactory = null;

    protected String reportFileName = null;

    /**
     * When false, DoUpdate takes its no-update branch, writes "No update done" and still returns
     * true.
     */
    protected boolean bReady; // istanza del rootupdater valida e pronta a procedere all'aggiornamento
    /**
     * Makes both lists required in DoUpdate and, in DoUpdateNationalTSL, bypasses the remote-hash
     * comparison.
     */
    protected boolean bForceUpdate;

    protected boolean bProgressEnabled;
    /**
     * iStep counts finished steps out of totSteps, and each progress value is iStep*100/totSteps
     * in integer arithmetic.
     */
    protected int iStep;
    protected int totSteps;

    /**
     * Results of DoUpdateNationalTSL; UPD_ERROR and UPD_UNKNOWN make callers fall back to another
     * URL or count an error.
     */
    protected final int UPD_DONE = 0;
    protected final int UPD_ERROR = 1;
    protected final int UPD_SKIP = 2;
    protected final int UPD_UNKNOWN = 3;

    /**
     * Results of IsRemoteHashDifferent, compared against its int return in DoUpdateNationalTSL.
     */
    protected final int HASH_UNKNOWN = -1;
    protected final int HASH_EQUAL = 0;
    protected final int HASH_DIFFERENT = 1;

    /**
     * Running totals across every national list parsed by this instance; DoUpdate does not reset
     * them between runs.
     */
    protected int totCertProcessed = 0;
    protected int totCertImported = 0;

    protected final int TSL_VER = 100;

    /**
     * Marker file in the working folder whose presence tells DoUpdate that the one-time name and
     * CDP refresh of all items is already done.
     */
    private final String UTF8_CHECK_FILE = "UTF8.txt";


    /**
     * Places the working files in a "TSL" subfolder of homeFolder and creates a new database there
     * when none exists.
     */
    public RootUpdater(String homeFolder, String cdbName, String cdbPwd, NetworkConfig netConf, Logger log) throws  VolException{
        this.initialize(homeFolder, "TSL", cdbName,cdbPwd, netConf, log, null);

    }

    /**
     * defaultCdb is copied into the working folder only when no database with cdbName exists there
     * yet.
     */
    public RootUpdater(String homeFolder, String cdbName, File defaultCdb, String cdbPwd, NetworkConfig netConf, Logger log) throws  VolException{
        this.initialize(homeFolder, "TSL", cdbName,cdbPwd, netConf, log, defaultCdb);
    }


    /**
     * A null or empty subFolder makes homeFolder itself the working folder.
     */
    public RootUpdater(String homeFolder, String subFolder, String cdbName, String cdbPwd, NetworkConfig netConf, Logger log) throws  VolException{
        this.initialize(homeFolder, subFolder, cdbName,cdbPwd, netConf, log, null);
    }

   /**
    * Builds a NetworkConfig from configuration keys, then opens the database named by certdb.file
    * with an empty subfolder. Only the file name of certdb.file is kept, so a value whose last
    * path element is certs.cdb opens homeFolder/certs.cdb, not the file at the configured path.
    */
   public RootUpdater(String homeFolder, ConfigFile config, Logger log) throws VolException{

       if(config == null)
           throw new VolException("No config specified");

       //create NetworkConfig
       NetworkConfig conf = new NetworkConfig(log, false);

       //params for http proxy
       boolean bEnableHttpProxy = false;

       // The HTTP proxy is enabled only when http.proxy equals "true" ignoring case; any other
       // value or a missing key leaves it off and the remaining http.proxy keys are ignored.
       if(config.getElement("http.proxy", null) != null){

           String httpProxyEnabled = config.getElement("http.proxy", null);

           if(httpProxyEnabled.equalsIgnoreCase("true"))
               bEnableHttpProxy = true;

       }

       if(bEnableHttpProxy){

           String px_host = "";
           if(config.getElement("http.proxy.host", null) != null)
               px_host = config.getElement("http.proxy.host", null);
           // A missing port key falls back to 8080; host, user and password fall back to empty
           // strings.
           int px_port = config.getIntElement("http.proxy.port", 8080);
           String px_user = "";
           if(config.getElement("http.proxy.user", null) != null)
               px_user = config.getElement("http.proxy.user", null);
           String px_pass = "";
           if (config.getElement("http.proxy.pass", null) != null)
               px_pass = config.getElement("http.proxy.pass", null);
           String px_noproxyhosts = "";
           if (config.getElement("http.proxy.noProxyHosts", null) != null)
               px_noproxyhosts = config.getElement("http.proxy.noProxyHosts", null);

           conf.setProxy(px_host);
           conf.setProxyPort(px_port+"");
           conf.setUserProxy(px_user);
           conf.setPasswordProxy(px_pass);
           // No-proxy hosts are semicolon-separated, so "a;b" becomes two entries, while an empty
           // value becomes a one-element array holding an empty string.
           conf.setProxynohosts(px_noproxyhosts.split(";"));
       }

       //params for ldap proxy
       boolean bEnableLdapProxy = false;

       // Same enabling rule as for HTTP: only "true", ignoring case, turns the LDAP proxy on.
       if(config.getElement("ldap.proxy", null) != null) {

           String ldapProxyEnabled = config.getElement("ldap.proxy", null);

           if (ldapProxyEnabled.equalsIgnoreCase("true"))
               bEnableLdapProxy = true;
       }

       if(bEnableLdapProxy){

           String px_host = "";
           if (config.getElement("ldap.proxy.host", null) != null)
               px_host = config.getElement("ldap.proxy.host", null);
           // LDAP uses the same 8080 default port as HTTP when its key is missing.
           int px_port = config.getIntElement("ldap.proxy.port", 8080);
           String px_user = "";
           if (config.getElement("ldap.proxy.user", null) != null)
               px_user = config.getElement("ldap.proxy.user", null);
           String px_pass = "";
           if (config.getElement("ldap.proxy.pass", null) != null)
               px_pass = config.getElement("ldap.proxy.pass", null);


           conf.setLdapProxy(px_host);
           conf.setLdapProxyPort(px_port+"");
           conf.setLdapUserProxy(px_user);
           conf.setLdapPasswordProxy(px_pass);
       }

       //params for certdb
       String certdbfilepath =  config.getElement("certdb.file");
       File certdbFile = new File(certdbfilepath);
       String pwd = config.getElement("certdb.pwd");

       //call initialize()
       this.initialize(homeFolder, "", certdbFile.getName(), pwd, conf, log, null);
    }




    /**
     * Checks its arguments, sets defaults, creates the folder, builds every file path and opens
     * the database, in that order. bReady becomes true only after the database opens, so every
     * early exit leaves the instance not ready.
     */
    private void initialize(String homeFolder, String subFolder, String cdbName, String cdbPwd, NetworkConfig netConf, Logger log, File defaultCDB) throws VolException{
        // Reset first so that any exception or return below leaves IsReady false.
        this.bReady = false;

        if(homeFolder == null || homeFolder.isEmpty())
            throw new VolException("TSL home folder wrong or not specified");

        if(cdbName == null || cdbName.isEmpty())
            throw new VolException("cdb name wrong or not specified");

        if(cdbPwd == null || cdbPwd.isEmpty())
            throw  new VolException("cdb password wrong or not specified");

        // Without a caller logger, a logger named after HTTPShelper is used.
        if(log == null)
            logger = LoggerFactory.getLogger(HTTPShelper.class);
        else
            logger = log;

        customTSLItaUrl = "";
        customTSLItaCert = "";

        // The factory is created before the folder step, so the setters that use it work even if
        // the folder cannot be created.
        parserFactory = new TSLParserFactory();
        parserFactory.setNetworkConfig(netConf);
        maxDaysFromLastUpdateEU = 30;

        bProgressEnabled = false;
        reportFileName = "";
        iStep = 0;
        totSteps = 1;

        cDBName = cdbName;
        this.homeFolder = homeFolder;
        // Example: homeFolder "/data" with subFolder "TSL" gives "/data" + separator + "TSL".
        if(subFolder != null && !subFolder.isEmpty())
            this.homeFolder = homeFolder+File.separator+subFolder;

        File TSLFolder = new File(this.homeFolder);
        try {
            // mkdirs also creates missing parent folders. On a SecurityException the method
            // returns before any file field is set, so those fields stay null and bReady stays
            // false.
            if (!TSLFolder.exists()) {
                TSLFolder.mkdirs();
                logger.info("TSL folder created");
            }
        }
        catch (SecurityException ex) {
            logger.error("Unable to create TSL folder: " + ex.getMessage());
            return;
        }

        cDBFile = new File(TSLFolder + File.separator + cDBName);
        indexHashFile = new File(TSLFolder + File.separator + "hashIndex.ini");
        lastUpdateItaFile = new File(TSLFolder + File.separator + "lastUpdIta.txt");
        lastUpdateEUFile = new File(TSLFolder + File.separator + "lastUpdEU.txt");
        progressFile = new File(TSLFolder + File.separator + "progress.txt");
        optionsFile = new File(TSLFolder + File.separator + "options.txt");

        bForceUpdate = false;
        cDBPwd = cdbPwd;

        try {
            // A bundled database is used only on first run, when the working folder has none. It
            // is copied in and then opened with the last argument false.
            if(!cDBFile.exists() &&
               defaultCDB != null &&
               defaultCDB.exists()) {
                // Size is shown in whole kilobytes by integer division, e.g. 2560 bytes prints 2.
                this.logger.info(String.format("Using the cdb %s. Its size is %d KB",defaultCDB.getAbsolutePath(),(defaultCDB.length()/1024) ));
                Utils.copyFile(defaultCDB,cDBFile);
                //load the installer's cdb
                cDB = new CertDB(this.cDBFile.getAbsolutePath(), this.cDBPwd, false);
                this.logger.info("The installer's cdb was copied to default cdb folder");
            } else {
                // The last argument is true exactly when the database file is missing, so the
                // first run creates a new, empty database.
                cDB = new CertDB(this.cDBFile.getAbsolutePath(), this.cDBPwd, !this.cDBFile.exists());
            }
            // Reached only when the database opened; a CertDBException or a failed copy lands in
            // the catches and leaves the instance not ready.
            bReady = true;
        } catch (CertDBException ex) {
            logger.error(String.format("Error opening or loading cdb file: %s", ex.getMessage()));
        } catch (IOException ex) {
            logger.error(String.format("Error copying cdb file: %s", ex.getMessage()));
        }

    }

    public boolean IsReady(){
       return this.bReady;
    }

    //imposta il nome del file di report passato dalla classe
    public void SetReportFileName(String fileName){
       // The report is written only when this is non-empty, and DoUpdate resolves the name inside
       // the working folder.
       this.reportFileName = fileName;
    }

    //ritorna il nome del file di report impostato
    public String GetReportFileName(){
       return this.reportFileName;
    }

    public void SetForceUpdate(boolean bForce){
       this.bForceUpdate = bForce;
    }


    public boolean IsForceUpdate(){
       return this.bForceUpdate;
    }

    public int GetMaxDaysFromLastUpdateEU(){
       return this.maxDaysFromLastUpdateEU;
    }

    /**
     * Negative values are clamped to 0, which disables European checks; e.g. -5 is stored as 0.
     */
    public void SetMaxDaysFromLastUpdateEU(int nDays){
       this.maxDaysFromLastUpdateEU = nDays;
       if(nDays < 0)
           this.maxDaysFromLastUpdateEU = 0;
    }
    public void SetForceHTTPSConnections(boolean bVal){
       if(parserFactory != null)
           parserFactory.setForceHTTPSConnections(bVal);
    }

    public boolean IsForcedToHTTPSConnections(){
       if(parserFactory != null)
           return parserFactory.isForcedToHTTPSConnections();

       return false;
    }

    /**
     * The states go to a static TSLStatus setter, so they apply to every instance; the factory
     * check only makes the call fail on an instance without a factory.
     */
    public void SetUntrustedStates(String[] untrustState) throws VolException{

       if(this.parserFactory == null)
           throw new VolException("ParserFactory not initialized");

       TSLStatus.setUntrustedStates(untrustState);


    }

    public void SetTrustedStates(String[] trustState) throws VolException{

       if(this.parserFactory == null)
           throw new VolException("ParserFactory not initialized");

       TSLStatus.setTrustedStates(trustState);

    }

    public void SetWarningStates(String[] warningState) throws VolException{

       if(this.parserFactory == null)
           throw new VolException("ParserFactory not initialized");

       TSLStatus.setWarningStates(warningState);

    }

    public void SetRemoveStates(String[] removeState) throws VolException{

       if(this.parserFactory == null)
           throw new VolException("ParserFactory not initialized");

       TSLStatus.setRemoveStates(removeState);

    }
    public void SetServiceTypeIDs(String[] serviceTypeIDs) throws VolException{

       if(this.parserFactory == null)
           throw new VolException("ParserFactory not initialized");

       // Copies the array into a new LinkedList so the factory keeps its own list; a null array
       // throws NullPointerException from Arrays.asList.
       this.parserFactory.setServiceTypeIDs(new LinkedList<String>(Arrays.asList(serviceTypeIDs)));

    }


    /**
     * Edits the factory's existing NetworkConfig in place. With bHasProxy false only the host is
     * blanked, and port, user and password are still written.
     */
    @Deprecated
    public void SetProxyParams(boolean bHasProxy, String proxyHost, int proxyPort, String user, String password){
       if(parserFactory == null)
           return;

       try {
           NetworkConfig conf = parserFactory.getNetworkConfig();
           conf.setProxy(bHasProxy ? proxyHost : "");
           conf.setProxyPort(proxyPort+"");
           conf.setUserProxy(user);
           conf.setPasswordProxy(password);
       }catch(Exception ex){
           logger.error(String.format("error setup proxy: %s",ex.getMessage()));
       }
    }

    //get remote italian TSL DS url
    public String GetTSLUrlDSIta(){
       // A static URL shared by all instances; it is also the key that GetLastTSLModifiedDate and
       // DoUpdateNationalTSL compare against.
       return TSL.URL_DSList.getUrl();
    }

    //set remote italian TSL DS url
    public void SetTSLUrlDSIta(String url){
       // Changing it also changes which URL DoUpdateNationalTSL treats as Italian and exempts from
       // the hash check.
       TSL.URL_DSList.setUrl(url);
    }


    //get secondary remote italian TSL DS url
    public String GetTSLUrlDSIta2(){
        return TSL.URL_DSList2.getUrl();
    }
    //set secondary remote italian TSL DS url
    public void SetTSLUrlDSIta2(String url){
        TSL.URL_DSList2.setUrl(url);
    }



    //get remote EU TSL url
    public String GetTSLUrlEU(){
       return TSL.URL_ListOfList.getUrl();
    }

    //set remote EU TSL url
    public void SetTSLUrlEU(String url){
       // The European list of lists; DoUpdateEU parses it and IsEUTSLNeedsUpdate asks for its
       // last-modified date.
       TSL.URL_ListOfList.setUrl(url);
    }

    //set timeout in millisec for open connections
    public void SetConnectionTimeout(int mSec){

       // Read and connect timeouts are both set to the same value.
       parserFactory.setReadTimeout(mSec);
       parserFactory.setConnectionTimeout(mSec);
    }

    //get current timeout in millisec for open connections
    public int GetConnectionTimeout(){

       // Reads back only the read timeout, which is stored as text; a non-numeric value throws
       // NumberFormatException here and in WriteOptions.
       return Integer.parseInt(parserFactory.getNetworkConfig().getReadTimeOut());
    }

    public void EnableProgress(){
       this.bProgressEnabled = true;
    }

    public void DisableProgress(){
       this.bProgressEnabled = false;
    }

    public boolean IsProgressEnabled(){
       return bProgressEnabled;
    }


    /**
     * The file UpdateProgress overwrites with a percent line and a label line while progress is
     * enabled.
     */
    public File GetProgressFile(){
       return this.progressFile;
    }

    public File GetOptionsFile(){
       return this.optionsFile;
    }

    @Deprecated
    public void setNetworkConfiguration(NetworkConfig conf){
       parserFactory.setNetworkConfig(conf);
    }


    /**
     * Each call may send last-modified requests for the Italian list and, when the European age
     * limit has passed, for the European list.
     */
    public boolean IsUpdateNeeded(){

       return (IsItaTSLNeedsUpdate() || IsEUTSLNeedsUpdate() || bForceUpdate);
    }

    /**
     * Each line is matched by the first key it contains, and its value is the line with the key
     * text removed. For example "ConnectionTimeout=5000" calls SetConnectionTimeout(5000). A bad
     * number stops reading with false, keeping settings from earlier lines.
     * MaxDaysFromLastUpdateEU is stored without the clamp to 0 that the setter applies.
     */
    public boolean ReadOptions(){

       if(this.optionsFile == null)
           return false;

       if(!this.optionsFile.exists())
           return false;

       try {

           // A missing file or a null path already returned false above, so reaching here means
           // the file exists.
           List<String> opts = Util.readAllLines(optionsFile);

           for(int iL=0; iL < opts.size(); iL++){
               if(opts.get(iL).contains("MaxDaysFromLastUpdateEU=")){
                   this.maxDaysFromLastUpdateEU = Integer.parseInt(opts.get(iL).replace("MaxDaysFromLastUpdateEU=",""));
               }
               else if(opts.get(iL).contains("ConnectionTimeout=")){
                   this.SetConnectionTimeout(Integer.parseInt(opts.get(iL).replace("ConnectionTimeout=","")));
               }
               else if(opts.get(iL).contains("ReportFileName=")){
                   this.reportFileName =  opts.get(iL).replace("ReportFileName=","");
               }
               else if(opts.get(iL).contains("ForceHTTPSConnections=")){
                   this.SetForceHTTPSConnections(Boolean.parseBoolean(opts.get(iL).replace("ForceHTTPSConnections=","")));
               }
               else if(opts.get(iL).contains("EnableProgress=")){
                   this.bProgressEnabled = Boolean.parseBoolean(opts.get(iL).replace("EnableProgress=",""));
               }
               else if(opts.get(iL).contains("ForceUpdate=")){
                   this.bForceUpdate = Boolean.parseBoolean(opts.get(iL).replace("ForceUpdate=",""));
               }
           }

           return true;

       }catch (IOException ex) {
           logger.error(ex.getMessage(),ex);
           return false;
       }
       catch (NumberFormatException ex){
           logger.error(ex.getMessage(),ex);
           return false;
       }
    }


    /**
     * Rewrites the whole options file in UTF-8 as one key=value line per setting, in the format
     * ReadOptions parses. %b prints true or false, which Boolean.parseBoolean reads back.
     */
    public boolean WriteOptions(){

       if(this.optionsFile == null)
           return false;

       try {
           if(!this.optionsFile.exists())
               this.optionsFile.createNewFile();

           List<String> opts = new ArrayList<String>();
           opts.add(String.format("MaxDaysFromLastUpdateEU=%d",this.maxDaysFromLastUpdateEU));
           opts.add(String.format("ConnectionTimeout=%d",this.GetConnectionTimeout()));
           opts.add(String.format("ReportFileName=%s",this.reportFileName));
           opts.add(String.format("ForceHTTPSConnections=%b",this.IsForcedToHTTPSConnections()));
           opts.add(String.format("EnableProgress=%b",this.bProgressEnabled));
           opts.add(String.format("ForceUpdate=%b",this.bForceUpdate));

           // FileOutputStream without append truncates the file, so values from an earlier save
           // are replaced rather than repeated.
           Writer out = new BufferedWriter(new OutputStreamWriter(
                       new FileOutputStream(optionsFile), "UTF-8"));
           try {
               for(int iS=0; iS < opts.size(); iS++){
                   out.write(opts.get(iS) + "\n");

               }
           } finally {
               out.close();
           }
           return true;

       }catch (IOException ex) {
           logger.error(ex.getMessage(),ex);
           return false;
       }
    }


    /**
     * Returns the live database object, which DoUpdate may have replaced after a failed UTF-8
     * refresh.
     */
    public CertDB GetUpdatedDB(){
       return this.cDB;
    }

    @Override
    public void run(){

       this.DoUpdate();
    }




    /**
     * Checks that the Italian list answers a last-modified request. It asks the custom URL when
     * one is set, otherwise the primary URL, and asks the secondary URL only when the first
     * request threw. Returns true only when a request completed and returned a date.
     */
    public boolean TestTSL(){
       //test lastmodified date of central TSL
       UrlClient uClient = new UrlClient(parserFactory.getNetworkConfig());
       boolean bDownloadTSL = false;
       Date remoteDate = null;
       boolean bChecked = false;

       try {

           // Only the custom URL needs to be non-empty here; the custom certificate is not looked
           // at.
           if(customTSLItaUrl.length() >0){
               logger.info("test tsl " + customTSLItaUrl);
               remoteDate = uClient.getLastModifiedDate(customTSLItaUrl, null);
           }
           else{
               logger.info("test tsl " + TSL.URL_DSList.getUrl());
               remoteDate = uClient.getLastModifiedDate(TSL.URL_DSList.getUrl(), null);

           }

           bChecked = true;

       } catch (IOException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (KeyStoreException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (NoSuchAlgorithmException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (UnrecoverableKeyException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (KeyManagementException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (URISyntaxException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       }

       // The secondary URL is tried only after an exception, not when the first request returned a
       // null date.
       if(!bChecked){
           try {
               logger.info("test tsl " + TSL.URL_DSList2.getUrl());
               remoteDate = uClient.getLastModifiedDate(TSL.URL_DSList2.getUrl(), null);
               bChecked = true;
           } catch (IOException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (KeyStoreException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (NoSuchAlgorithmException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (UnrecoverableKeyException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (KeyManagementException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (URISyntaxException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           }
       }

       if(!bChecked || remoteDate == null)
           return false;

       return true;
    }


    /**
     * Returns the remote last-modified date of a list, or null when the URL is empty or every
     * attempt fails. A request for the primary Italian URL is sent to the custom URL instead when
     * one is set. Only that primary URL falls back to the secondary Italian URL.
     */
    protected Date GetLastTSLModifiedDate(String TSLUrl){

       //check validità url
       if(TSLUrl == null || TSLUrl.isEmpty())
           return null;

       //test lastmodified date
       UrlClient uClient = new UrlClient(parserFactory.getNetworkConfig());
       Date remoteDate = null;
       boolean bChecked = false;

       try {

           if(customTSLItaUrl.length() >0 && TSLUrl.equals(TSL.URL_DSList.getUrl())){
               logger.info("test tsl " + customTSLItaUrl);
               remoteDate = uClient.getLastModifiedDate(customTSLItaUrl, null);
           }
           else{
               logger.info("test tsl " + TSLUrl);
               remoteDate = uClient.getLastModifiedDate(TSLUrl, null);

           }

           bChecked = true;

       } catch (IOException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (KeyStoreException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (NoSuchAlgorithmException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (UnrecoverableKeyException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (KeyManagementException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       } catch (URISyntaxException ex) {
            logger.error("unable to test tsl: " + ex.getMessage());
       }

       // Other URLs, including the European one, get no second attempt.
       if(!bChecked && TSLUrl.equals(TSL.URL_DSList.getUrl())){
           try {
               logger.info("test tsl " + TSL.URL_DSList2.getUrl());
               remoteDate = uClient.getLastModifiedDate(TSL.URL_DSList2.getUrl(), null);
               bChecked = true;
           } catch (IOException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (KeyStoreException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (NoSuchAlgorithmException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (UnrecoverableKeyException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (KeyManagementException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           } catch (URISyntaxException ex) {
               logger.error("unable to test tsl: " + ex.getMessage());
           }
       }


       return remoteDate;
    }
    //HashMap database with certiciates from initial cacerts import
    private HashMap<String, CertDBItem> initCertsDB;
    /**
     * When true, DoUpdate snapshots the database keyed by encoded certificate and
     * DoUpdateNationalTSL removes every certificate it parsed. Whatever remains afterwards is
     * marked untrusted if it has expired.
     */
    private boolean checkCertsDB = false;
    /**
     * Runs one update pass and writes the report. It decides which lists are required, optionally
     * snapshots the database, updates the Italian list and then the European lists, handles the
     * snapshot leftovers, and runs the one-time UTF-8 refresh. Returns false only when an
     * exception escapes one of the two guarded blocks; skipped passes and a not-ready instance
     * return true.
     */
    public boolean DoUpdate(){

        //get system time and date
        Calendar calendarToday = Calendar.getInstance();
        Date dToday = calendarToday.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd hh:mm:ss");

        String dataStr = sdf.format(dToday);

        // Wall-clock start for the elapsed seconds written at the end of the report.
        long startTime = System.currentTimeMillis();


        // prepare report file
        if (!this.reportFileName.isEmpty()) {
            File TSLFolder = new File(this.homeFolder);
            this.reportFile = new File(TSLFolder + File.separator + this.reportFileName);

            if (this.reportFile.exists())
                this.reportFile.delete();
            try {
                this.reportFile.createNewFile();
            } catch (IOException ex) {
                logger.error("unable to create the report file! " + ex.getMessage());

            }


            WriteToReport("--- TSL Update Report");
            WriteToReport("--- " + dataStr);
            WriteToReport("--- -----------------");
            if(this.customTSLItaUrl.length() >0)
                WriteToReport(String.format("Italian Custom TSL DS URL: %s", this.customTSLItaUrl));

            WriteToReport(String.format("Italian TSL DS URL: %s", TSL.URL_DSList.getUrl()));
            WriteToReport(String.format("European TSL URL: %s", TSL.URL_ListOfList.getUrl()));
            if(parserFactory.isForcedToHTTPSConnections())
               WriteToReport("Force using https url: yes");
            else
               WriteToReport("Force using https url: no");
            WriteToReport(String.format("Connection timeout: %d msec", GetConnectionTimeout()));

            if(this.IsProgressEnabled())
               WriteToReport("Progress enabled: yes");
            else
               WriteToReport("Progress enabled: no");

            if(this.GetMaxDaysFromLastUpdateEU() == 0)
               WriteToReport(String.format("Don't check european TSL"));
            else
               WriteToReport(String.format("Check european TSL every %d days",this.GetMaxDaysFromLastUpdateEU()));

            if(this.IsForceUpdate())
               WriteToReport(String.format("Forced update: true"));
            else
               WriteToReport(String.format("Forced update: false"));

            WriteToReport("--- -----------------");
        }

        // Forcing makes both lists required, and each needs-update check may send network
        // requests.
        boolean bIsItaTSLRequired = IsItaTSLNeedsUpdate() || bForceUpdate;
        boolean bIsEUTSLRequired = IsEUTSLNeedsUpdate() || bForceUpdate;

        // A missing database or hash index also opens the update branch. When neither list is
        // required, that branch still skips both list sections and reaches only the snapshot and
        // UTF-8 steps.
        boolean bDoUpdate = (!cDBFile.exists()) || (!indexHashFile.exists()) || (bIsItaTSLRequired || (bIsEUTSLRequired));

        if(bDoUpdate && bReady){

            logger.debug("TSL update started " + dataStr);

            int iRet;

            try {

                //init the DB loaded from local cacerts, to manage not signed eidas on local cacerts
                //empty by default - to be filled if needed
                if(this.checkCertsDB){
                    CertDBItem[] certDBItems = cDB.list(CertDBItem.ALL);
                    //copy in a map to search quickly
                    this.initCertsDB = new HashMap<>();
                    for (CertDBItem certDBItm : certDBItems) {
                        this.initCertsDB.put(certDBItm.getCertificate().getEncoded(), certDBItm);
                    }
                }

                this.iStep = 0;
                // Example: with both lists required, totSteps = 1 + 32 + 1 = 34, so the Italian
                // step reports 1*100/34 = 2. With only the Italian list it is 2, and with only the
                // European one it is 33. When progress is disabled totSteps is left as it was, and
                // UpdateProgress returns early anyway.
                if (this.bProgressEnabled) {
                    UpdateProgress(0, "start update...");

                    this.totSteps = 0;
                    if (bIsItaTSLRequired)
                        this.totSteps = 1;
                    if (bIsEUTSLRequired)
                        this.totSteps += 32;

                    this.totSteps++;
                }

                /////////////////////////////////////
                //parse obligatory tsl:

                WriteToReport("\nITALIAN TSL");
                WriteToReport("--------------");

                // The Italian list is parsed whenever either list is required, so a European-only
                // run also refreshes it first.
                if (!bIsItaTSLRequired && !bIsEUTSLRequired) //if all is up to date, skip update
                {
                    WriteToReport("skipped: not required");
                } else {
                    //NOTIFY PROGRESS
                    UpdateProgress((iStep * 100) / totSteps, "update italian TSL");

                    String italianTSLUrl = TSL.URL_DSList.getUrl();
                    iRet = 1;

                    try {
                        // The custom list is used only when both URL and certificate are set. The
                        // Base64 certificate is decoded into a one-entry temporary database
                        // attached to the pointer as its cacerts. Any exception in this block
                        // falls back to the primary URL.
                        if (this.customTSLItaUrl.length() > 0 && this.customTSLItaCert.length() >0) {
                            try {
                                WriteToReport(String.format("parse custom TSL %s", customTSLItaUrl));
                                //import certificate
                                TSLPointer customTSLPointer = new TSLPointer(this.customTSLItaUrl);

                                // The temporary file is deleted before the CertDB is created with
                                // the create flag and deleted again after the add; the CertDB
                                // object itself stays in use through the pointer.
                                File tmp = File.createTempFile("tmp", "cdb");
                                tmp.delete();
                                CertDB db = new CertDB(tmp.getAbsolutePath(), "temporaneo", true);
                                CertDBItem item = db.canImport(Base64.decode(this.customTSLItaCert));
                                db.add(item);
                                tmp.delete();
                                customTSLPointer.setCacerts(db);

                                iRet = DoUpdateNationalTSL(customTSLPointer);
                            } catch (Exception ex) {
                                WriteToReport(String.format("custom TSL %s not parsable: %s", customTSLItaUrl, ex.getMessage()));
                                WriteToReport(String.format("retry with standard one: %s", italianTSLUrl));
                                iRet = DoUpdateNationalTSL(italianTSLUrl);
                            }
                        }
                        else
                            iRet = DoUpdateNationalTSL(italianTSLUrl);


                        // An error or unknown result from the first source is retried once against
                        // the secondary Italian URL, and the report then names that URL.
                        if (iRet == UPD_ERROR || iRet == UPD_UNKNOWN) {
                            italianTSLUrl = TSL.URL_DSList2.getUrl();
                            iRet = DoUpdateNationalTSL(italianTSLUrl);
                        }

                        // UPD_SKIP also rewrites the marker, which refreshes the modification time
                        // that IsItaTSLNeedsUpdate compares with the remote date.
                        if (iRet == UPD_DONE || iRet == UPD_SKIP) {

                            WriteLastTSLUpdate(this.lastUpdateItaFile);

                            //NOTIFY PROGRESS
                            UpdateProgress((++iStep * 100) / totSteps, "Italian TSL updated");

                            WriteToReport("italian TSL updated: " + italianTSLUrl);

                        } else {

                            //NOTIFY PROGRESS
                            UpdateProgress((++iStep * 100) / totSteps, "Italian TSL NOT updated");

                            if(iRet == UPD_ERROR)
                             WriteToReport("italian TSL NOT updated (error): " + italianTSLUrl);
                            if (iRet == UPD_UNKNOWN)
                             WriteToReport("italian TSL NOT updated: (unreachable): " + italianTSLUrl);
                        }
                    }
                    catch (Exception ex){
                        WriteToReport("italian TSL NOT updated (error): "+ex.getMessage());
                    }
                }

                /////////////////////////////////////
                // parse optional TSL:

                WriteToReport("\nEUROPEAN TSL");
                WriteToReport("---------------");

                // The European marker is rewritten only when DoUpdateEU returns true, which
                // requires at least one entry not counted as an error.
                if (bIsEUTSLRequired){

                    try {
                        if (DoUpdateEU()) {
                            WriteLastTSLUpdate(this.lastUpdateEUFile);
                            WriteToReport("european TSL updated: " + TSL.URL_ListOfList.getUrl());
                        }

                        else {
                            WriteToReport("european TSL NOT updated: " + TSL.URL_ListOfList.getUrl());
                        }
                    }
                    catch(Exception ex){
                        WriteToReport("european TSL NOT updated (error): "+ex.getMessage());
                    }
                }
                else{
                    WriteToReport("skipped: not required");
                }

                // Certificates still in the snapshot were not seen in any parsed list. Only those
                // whose isValid throws CertificateExpiredException are marked untrusted; any other
                // exception ends the pass through the outer catch.
                if(this.checkCertsDB) {
                    //check certificates that are not signed by eIDAS CAs
                    for (CertDBItem unparsedCertDbItem : this.initCertsDB.values()) {
                        //Check their validity
                        try {
                            unparsedCertDbItem.getCertificate().isValid();
                        } catch (CertificateExpiredException e) {
                            //mark them as untrusted if expired
                            unparsedCertDbItem.setTrust(CertDBItem.UNTRUSTED);
                            this.cDB.update(unparsedCertDbItem);
                        }
                    }
                }

            } catch (Exception ex) {
                //NOTIFY PROGRESS
                UpdateProgress(100,"");
                logger.error(String.format("error updating cdb: %s",ex.getMessage()));
                WriteToReport("Error!! "+ex.getMessage());
                WriteToReport("\n--- END");
                //get system time and date
                dToday = new Date();
                dataStr = sdf.format(dToday);
                WriteToReport("--- " + dataStr);
                return false;
            }

            File TSLFolder = new File(this.homeFolder);
            File utf8CheckFile = new File(TSLFolder + File.separator  + this.UTF8_CHECK_FILE);

            //se il file UTF8.txt non esiste allora significa che ancora non abbiamo aggiornato il db per farlo in utf8
            //quindi facciamo partire l'update
            if(!utf8CheckFile.exists()){

                logger.debug("File " + this.UTF8_CHECK_FILE + " does not exists! Try to update cDB with UTF8 values");
                WriteToReport("\nAggiornamento UTF8");
                WriteToReport("---------------");

                try {
                    int updatedCDBItems = 0;
                    int skippedCDBItems = 0;
                    CertDBItem[] certDbItems = cDB.list(CertDBItem.ALL);

                    logger.debug("Founded "+certDbItems.length + " items inside cDB");
                    for(CertDBItem certDBItem: certDbItems){

                        Certificate capiCert = certDBItem.getCertificate();
                        boolean updated = false;

                        //only check utf8 standard fields if item doesn't have it
                        if(!java.util.Objects.equals(capiCert.getName(), certDBItem.getName())){
                            certDBItem.setName(capiCert.getName());
                            certDBItem.setSubjectAndIssuer(capiCert);

                            if(this.cDB.update(certDBItem))
                                updated = true;
                        }

                        //recupero il CDP del certificato
                        String cdpExtracted = certDBItem.extractCDP(null);
                        // A null extraction is turned into "" so the comparison below works on
                        // strings.
                        if(cdpExtracted == null)
                            cdpExtracted = "";
                        //check del CDP salvato sul db
                        if(!cdpExtracted.equals(certDBItem.getCDP())){
                            certDBItem.setCDP(cdpExtracted);
                            updated = true;
                        }

                        if(updated)
                            updatedCDBItems++;
                        else
                            skippedCDBItems++;
                    }

                    WriteToReport("\nUpdate Finished:");
                    WriteToReport("- cDBItems founded : "+certDbItems.length);
                    WriteToReport("- cDBItems updated : "+updatedCDBItems);
                    WriteToReport("- cDBItems skipped : "+skippedCDBItems);

                    logger.debug("UTF8 Update Finished:");
                    logger.debug("- cDBItems updated : "+updatedCDBItems);
                    logger.debug("- cDBItems skipped: "+skippedCDBItems);

                    cDB.store();
                    // Created after store, so the refresh repeats on the next run if store throws.
                    utf8CheckFile.createNewFile();

                }catch (Exception ex) {
                    //NOTIFY PROGRESS
                    UpdateProgress(100,"");
                    logger.error(String.format("error updating cdb with utf8 data: %s",ex.getMessage()));
                    try {
                        //se c'è una eccezione ricarica il cdb in modo tale che le modifiche fatte non vadano salvate
                        this.cDB = new CertDB(this.cDB.getFileName(), this.cDBPwd, false);
                    } catch (CertDBException ex1) {
                        logger.error(String.format("Impossible to restore the original cDB: %s", ex1.getMessage()));
                    }

                    WriteToReport("Error!! "+ex.getMessage());
                    WriteToReport("\n--- END");
                    //get system time and date
                    dToday = new Date();
                    dataStr = sdf.format(dToday);
                    WriteToReport("--- " + dataStr);
                    return false;
                }

            }


            logger.debug("TSL update finished");

            long elapsedTime = System.currentTimeMillis() - startTime;

            // Whole seconds by integer division, e.g. 12345 ms is reported as 12 sec.
            WriteToReport(String.format("\nTotal elapsed time: %d sec",(elapsedTime/1000)));

            WriteToReport("--- END ---");

            //NOTIFY PROGRESS
            UpdateProgress(100,"");

            return true;

        }else{

            //NOTIFY PROGRESS
            UpdateProgress(100,"");

            logger.debug("TSL update canceled");

            WriteToReport("No update done");
            WriteToReport("\n--- END");
            //get system time and date
            dToday = new Date();
            dataStr = sdf.format(dToday);
            WriteToReport("--- " + dataStr);

            // The no-update branch, taken when nothing is required or the instance is not ready,
            // still reports success.
            return true;
        }


    }

    public int GetTotalCertProcessed(){
       return this.totCertProcessed;
    }

    public int GetTotalCertImported(){
       return this.totCertImported;
    }

    /**
     * Both values are used only when both are non-empty; see the check in DoUpdate.
     */
    public void UseCustomTSLDSIta(String customTslITAUrl, String customTslITACert){
       this.customTSLItaUrl = customTslITAUrl;
       this.customTSLItaCert = customTslITACert;
    }



    /**
     * Counts root, intermediate and end-entity items and, when the output file can be written,
     * lists each with its ID, name and subject. The count is returned even when the file cannot be
     * written. It is 0 when the instance is not ready or when an exception is thrown before the
     * counts are taken.
     */
    public int ListDBCertificates(String outFilePath){

       int nCertListed = 0;

       if(!this.IsReady())
           return nCertListed;

       FileWriter fw = null;

       try			{

           boolean bPrintOut = true;

           if(outFilePath.isEmpty())
               bPrintOut = false;

           File outFile = new File(outFilePath);

           // Any existing output file is replaced, so the append-mode writer below starts on an
           // empty file.
           if(outFile.exists())
               outFile.delete();

           outFile.createNewFile();

           // If creation or the write check fails, the counts are still gathered and returned
           // without writing a file.
           if(!outFile.exists() || !outFile.canWrite())
               bPrintOut = false;

           CertDBItem[] rootEnt = cDB.list(CertDBItem.ROOT_CA);
           CertDBItem[] intermediateEnt = cDB.list(CertDBItem.INTERMEDIATE_CA);
           CertDBItem[] endEnt = cDB.list(CertDBItem.END_ENTITY);

           // Only these three kinds are counted, so items of any other kind in the database are
           // not in the total.
           nCertListed = rootEnt.length + intermediateEnt.length + endEnt.length;

           if(bPrintOut){

               fw = new FileWriter(outFile.getAbsoluteFile(), true);

               fw.write("\n------------------------\nCERTIFICATE INTO DATABASE\n------------------------\n");
               fw.write("\nROOT CA ("+String.format("%d",rootEnt.length)+")");
               fw.write("\nINTERMEDIATE CA ("+String.format("%d",intermediateEnt.length)+")");
               fw.write("\nOTHERS ("+String.format("%d",endEnt.length)+")");
               fw.write("\n\nTOTAL CERTIFICATES: "+String.format("%d",nCertListed));

               fw.write("\n//////////////////////////////////////////////////////////////////// ROOT CA:\n");
               for(int i=0; i < rootEnt.length; i++){
                   fw.write("\t"+rootEnt[i].getID()+" "+rootEnt[i].getName()+"\n\t"+rootEnt[i].getSubject()+"\n\n");
               }

               fw.write("\n//////////////////////////////////////////////////////////////////// INTERMEDIATE CA:\n");
               for(int i=0; i < intermediateEnt.length; i++){
                   fw.write("\t"+intermediateEnt[i].getID()+" "+intermediateEnt[i].getName()+"\n\t"+intermediateEnt[i].getSubject()+"\n\n");
               }

               fw.write("\n//////////////////////////////////////////////////////////////////// OTHERS:\n");
               for(int i=0; i < endEnt.length; i++){
                   fw.write("\t"+endEnt[i].getID()+" "+endEnt[i].getName()+"\n\t"+endEnt[i].getSubject()+"\n\n");
               }

               fw.close();

           }

       }catch (CertDBException ex) {
           logger.error("error listing cert: " + ex.getMessage());
       } catch (IOException ex) {
           logger.error("error listing cert: " + ex.getMessage());
       } finally{
           // The finally block closes the writer again after an exception mid-write; a second
           // close after success is harmless.
           if(fw != null){
               try {
                   fw.close();
               } catch (IOException ex) {
               }
           }
       }

       return nCertListed;
    }

    /**
     * Overwrites the progress file with two lines: the percent value and the label. The parameter
     * named iStep is a percent, not the field of the same name. Returns false when progress is
     * disabled or the write fails.
     */
    protected boolean UpdateProgress(int iStep, String label){

       if(this.bProgressEnabled == false)
           return false;

       try {

           if (!this.progressFile.exists())
               this.progressFile.createNewFile();

           List<String> data = new ArrayList<String>();
           data.add(String.format("%d", iStep));
           data.add(label);

           // No append, so a reader always sees only the latest percent and label.
           Writer out = new BufferedWriter(new OutputStreamWriter(
                       new FileOutputStream(progressFile), "UTF-8"));
           try {
               for (int iS = 0; iS < data.size(); iS++) {
                   out.write(data.get(iS) + "\n");

               }
           } finally {
               out.close();
           }
           return true;

       }catch (IOException ex) {
           logger.error("error writing last ita TSL update data");
           return false;
       }
       catch (SecurityException ex){
           logger.error("error writing last ita TSL update data");
           return false;
       }


    }

    //scrive una riga nel file di report
    protected boolean WriteToReport(String msg){


       // Lines written before DoUpdate sets reportFile, or when no report name is set, are dropped
       // and false is returned.
       if(this.reportFileName.isEmpty()){
           return false;
       }

       if(this.reportFile == null){
           return false;
       }

       if(!this.reportFile.exists()){
           return false;
       }

       if(!this.reportFile.canWrite()){
           return false;
       }

       try {

           // Opens in append mode and closes after every line, so each line reaches the file as
           // soon as it is written.
           FileWriter fw = new FileWriter(this.reportFile.getAbsoluteFile(), true);

           try {
               fw.write(msg+'\n');
           } finally {
               fw.close();
           }

           return true;

       }catch (IOException ex) {
           logger.error("error writing report");
           return false;
       }
    }

    /**
     * The Italian list needs an update when there is no marker, when no remote date can be
     * obtained, or when the remote date is strictly after the marker's modification time. Example:
     * a marker modified at 10:00 and a remote date of 09:00 gives false.
     */
    protected boolean IsItaTSLNeedsUpdate(){
       if(!lastUpdateItaFile.exists())
           return true;

       Date localDate = new Date(lastUpdateItaFile.lastModified());
       Date remoteDate = this.GetLastTSLModifiedDate(TSL.URL_DSList.getUrl());
       // The secondary URL is asked only when the primary lookup, which may itself go to the
       // custom URL, returned null.
       if(remoteDate == null)
           remoteDate = this.GetLastTSLModifiedDate(TSL.URL_DSList2.getUrl());

       // A missing remote date counts as needing an update, so an unreachable server still starts
       // an attempt.
       if ((remoteDate!=null) && (!remoteDate.after(localDate)))
           return false;
       else
           return true;
    }

    /**
     * The European list needs an update when enabled and either there is no marker, or the marker
     * is at least the day limit old and the remote date is missing or later than the marker.
     * Example with the default 30: a marker 12 days old returns false without any network request.
     */
    protected boolean IsEUTSLNeedsUpdate(){

       if(maxDaysFromLastUpdateEU == 0)
           return false;

       if(!lastUpdateEUFile.exists())
           return true;

       Date localDate = new Date(lastUpdateEUFile.lastModified());

       Calendar calendarToday = Calendar.getInstance();
       Date dToday = calendarToday.getTime();

       //get day diff
       long nDays = GetDateDiff(localDate, dToday, TimeUnit.DAYS);

       if(nDays < maxDaysFromLastUpdateEU)
           return false;

       Date remoteDate = this.GetLastTSLModifiedDate(TSL.URL_ListOfList.getUrl());
       if ((remoteDate!=null) && (!remoteDate.after(localDate)))
           return false;
       else
           return true;
    }

    /**
     * Overwrites the marker with year, month and day of the current date. Calendar.MONTH is
     * zero-based, so March is written as 2. Callers use only the file's modification time.
     */
    protected boolean WriteLastTSLUpdate(File tslUpdateFile){

       if(tslUpdateFile == null)
           return false;

       Calendar calendarToday = Calendar.getInstance();

       BufferedWriter output = null;
       try
       {
           output = new BufferedWriter(new FileWriter(tslUpdateFile));

           output.write(String.format("%d\n",calendarToday.get(Calendar.YEAR)));
           output.write(String.format("%d\n",calendarToday.get(Calendar.MONTH)));
           output.write(String.format("%d\n",calendarToday.get(Calendar.DATE)));
       } catch (IOException e)
       {
           e.printStackTrace();
           return false;
       } finally {
           if ( output != null )
           {
               try
               {
                   output.close( );
               } catch (IOException ex) {
                   logger.error(ex.getMessage(),ex);
               }
           }
       }


       return true;
    }

    /**
     * Subtracts date1 from date2 and converts to the given unit. TimeUnit.convert truncates toward
     * zero, so the result is negative when date2 is earlier.
     */
    protected static long GetDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
       long diffInMillies = date2.getTime() - date1.getTime();
       return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
    }


    /**
     * Looks up the stored hash for a list by its host: the scheme is stripped and the text before
     * the first slash is the key, so lists on the same host share one entry. Returns "" when the
     * index file, the URL or the key is missing, or when reading fails.
     */
    protected String GetLocalTSLHash(String tslUrl){

       if(!indexHashFile.exists())
           return "";

       if(tslUrl == null || tslUrl.isEmpty())
           return "";

       String tslUrlKey = tslUrl.replace("http://","");
       tslUrlKey = tslUrlKey.replace("https://","");
       String[] parts = tslUrlKey.split("/");
       // A URL made only of slashes after scheme removal splits into an empty array, which ends
       // here with "".
       if(parts.length < 1)
           return "";

       tslUrlKey = parts[0];

       //file exists
       try
       {
           Preferences prefs = new IniPreferences(new Ini(indexHashFile));
           return prefs.node("TSL").get(tslUrlKey, "");

       }catch (IOException ex) {
           logger.warn("local hash for " + tslUrl + " not found");
           return "";
       }
       catch (IllegalStateException ex) {
           logger.warn("local hash for " + tslUrl + " not found");
           return "";
       }

    }

    /**
     * Stores the hash under the same host key that GetLocalTSLHash reads, creating the index file
     * if needed. An empty hash returns false without writing anything, so the previous entry
     * stays.
     */
    protected boolean SetLocalTSLHash(String tslUrl, String hash){

       if(tslUrl == null || tslUrl.isEmpty())
           return false;

       if(hash == null || hash.isEmpty())
           return false;

       String tslUrlKey = tslUrl.replace("http://","");
       tslUrlKey = tslUrlKey.replace("https://","");
       String[] parts = tslUrlKey.split("/");
       if(parts.length < 1)
           return false;

       tslUrlKey = parts[0];

       try
       {
           if(!indexHashFile.exists())
              indexHashFile.createNewFile();

           Ini iniFile = new Ini(indexHashFile);

           Preferences prefs = new IniPreferences(iniFile);
           prefs.node("TSL").put(tslUrlKey, hash);

           try {
               // sync pushes the preference change into the Ini object, and store then writes that
               // object back to the index file.
               prefs.sync();
               iniFile.store();

           } catch (BackingStoreException ex) {
               logger.error(String.format("unable to update local hash file",ex.getMessage()));

               return false;
           }

           return true;

       }catch (IOException ex) {
           logger.error("unable to get local hash for " + tslUrl);
           return false;
       }
       catch (IllegalStateException ex) {
           logger.error("unable to get local hash for " + tslUrl);
           return false;
       }
       catch (Exception ex){
           logger.error("unable to get local hash for " + tslUrl);
           return false;
       }

    }



    //ritorna -1 se fallisce la il download del file TSL corrispondente ritorna 0 se hash locale ==  hash remoto ossia stesso file
    // o 1 se l'hash calcolato =! dall'hash locale
    protected int IsRemoteHashDifferent(String tslUrl, StringBuilder remoteHash){

       if(tslUrl == null || tslUrl.isEmpty()) {
           logger.error("invalid TSL url!");
           return -1;
       }

       String strRemoteHash = parserFactory.getTSLHash(tslUrl);
       if(strRemoteHash.isEmpty()){
           logger.error("unable to get remote hash for " + tslUrl);

           return -1;
       }

       remoteHash.delete(0, remoteHash.length());
       remoteHash.append(strRemoteHash);
       if(!indexHashFile.exists()) {
           logger.warn("local hash index file not present");
           return 1;
       }

       String localHash = GetLocalTSLHash(tslUrl);
       if(localHash.isEmpty()){
           logger.warn("local hash for " + tslUrl + " not found");
           return 1;
       }

       // Exact, case-sensitive string comparison.
       if(localHash.compareTo(strRemoteHash) != 0){
           return 1;
       }

       return 0;
    }

    /**
     * Returns the last dot-separated label of the host. Example: a URL whose host is x.y.it gives
     * "it", which DoUpdateEU uppercases to "IT".
     */
    protected String GetNationalityFromUrl(String nationalTSLUrl){

       if(nationalTSLUrl == null || nationalTSLUrl.isEmpty())
           return "";

       String tslUrlKey = nationalTSLUrl.replace("http://","");
       tslUrlKey = tslUrlKey.replace("https://","");
       String[] parts = tslUrlKey.split("/");
       if(parts.length < 1)
           return "";

       tslUrlKey = parts[0];

       parts = tslUrlKey.split("\\.");
       if(parts.length < 1)
           return "";

       return parts[parts.length-1];

    }


    /**
     * Rejects an empty URL with UPD_ERROR and otherwise wraps the URL in a pointer for the
     * overload below.
     */
    protected int DoUpdateNationalTSL(String nationalTSLUrl){

       logger.debug("try to update TSL:" + nationalTSLUrl);

       if(nationalTSLUrl == null || nationalTSLUrl.isEmpty()) {
           WriteToReport(String.format("invalid url: %s", nationalTSLUrl));
           logger.error("invalid TSL url!");

           return UPD_ERROR;
       }

       TSLPointer tslPtr = new TSLPointer(nationalTSLUrl);

       return this.DoUpdateNationalTSL(tslPtr);
    }


    /**
     * Parses one national list into the database, stores it, saves its hash and writes per-status
     * counts to the report. Unforced, non-Italian lists are skipped when the remote hash is
     * unknown (UPD_UNKNOWN) or unchanged (UPD_SKIP). Parsing errors give UPD_ERROR, and full
     * success gives UPD_DONE.
     */
    protected int DoUpdateNationalTSL(TSLPointer tslPtr){

       if(tslPtr == null || tslPtr.getUrl().length() == 0)
           return UPD_ERROR;

       int nCert = 0;
       ParsingResults results;

       StringBuilder remoteHash = new StringBuilder();
       // The remote hash is always fetched first, because its value is saved after parsing even
       // when the comparison result is ignored.
       int ret = IsRemoteHashDifferent(tslPtr.getUrl(), remoteHash);


       // Italian lists are recognised by exact string equality with the primary, secondary or
       // custom URL; an http URL rewritten to https in DoUpdateEU no longer matches.
       boolean bItalianTSL = ((tslPtr.getUrl().compareTo(TSL.URL_DSList.getUrl()) == 0) || (tslPtr.getUrl().compareTo(TSL.URL_DSList2.getUrl()) == 0) || tslPtr.getUrl().compareTo(this.customTSLItaUrl) == 0);

       // Forced runs and Italian lists are always parsed, whatever the hash comparison returned.
       if(bForceUpdate || bItalianTSL){
           //Forced italian TSL Update
       }else{
           if(ret == HASH_UNKNOWN){
               WriteToReport("unable to get remote TSL version");
               logger.debug("unable to get remote hash");
               return UPD_UNKNOWN;
           }
           if(ret == HASH_EQUAL){
               WriteToReport("nothing to update");
               logger.debug("no changes found: nothing to update");
               return UPD_SKIP;
           }
       }

       try {
           results = parserFactory.parseEUStateList(tslPtr, cDB);
           // Stored straight after parsing, so the database keeps these changes even if saving the
           // hash fails below.
           cDB.store();
           nCert = results.nTotalCerts;
           if(this.checkCertsDB) {
               // Every certificate seen in any status group is removed from the snapshot so that
               // it is not checked for expiry later.
               for (List<CertDBItem> parsedCertDbItems : results.parsedRoots)
               for (CertDBItem parsedCertDbItem : parsedCertDbItems) {
                   this.initCertsDB.remove(parsedCertDbItem.getCertificate().getEncoded());
               }
           }
       }
       catch(CapiException ex)
       {
           WriteToReport(String.format("remote tsl parsing failed: %s",ex.getMessage()));
           logger.error("failed! "+ex.getMessage());

           return UPD_ERROR;
       }catch(Exception ex)
       {
           WriteToReport(String.format("remote tsl parsing failed: %s",ex.getMessage()));
           logger.error("failed! "+ex.getMessage());

           return UPD_ERROR;
       }

       // The hash is saved only after a successful parse. If no remote hash was obtained, the
       // empty string makes the save fail and UPD_ERROR is returned, although the parsed changes
       // are already stored.
       if(!SetLocalTSLHash(tslPtr.getUrl(), remoteHash.toString())){
           WriteToReport("error updating local index hash file!");

           logger.error(String.format("Cannot update local hash file! TSL update done: %d certificates processed", nCert));
           return UPD_ERROR;
       }

       // parsedRoots holds one list per ParsingStatus, indexed by its ordinal.
       int nTrusted = results.parsedRoots.get(ParsingResults.ParsingStatus.TRUSTED.ordinal()).size();
       int nWarning = results.parsedRoots.get(ParsingResults.ParsingStatus.WARNING.ordinal()).size();
       int nUntrusted = results.parsedRoots.get(ParsingResults.ParsingStatus.UNTRUSTED.ordinal()).size();
       int nSkipped = results.nCertImportSkipped + results.nCertUpdateSkipped + results.nCertRemoveSkipped;
       // Certificates of services whose status is in no group are counted by nothing else.
       int nOther = nCert - (nTrusted + nWarning + nUntrusted + results.nCertRemoved + nSkipped + results.nCertErrors);

       // Continuing the example: 100 - (10 + 8 + 2) = 80, which equals trusted + warning +
       // untrusted + removed.
       int nReallyProcessed = nCert - (nOther + nSkipped + results.nCertErrors);

       WriteToReport(String.format("%d providers found, %d services found\n%d TSL certificates processed:", results.nProviders,  results.nServices, nReallyProcessed));

       this.totCertProcessed += nReallyProcessed;

       if(nTrusted > 0)
           WriteToReport(String.format(" + %d imported as trusted",nTrusted));

       if(nWarning > 0)
           WriteToReport(String.format(" # %d imported with warnings",nWarning));

       // Only trusted and warning entries count as imported; untrusted and removed ones are
       // counted as processed only.
       this.totCertImported += (nTrusted + nWarning);

       if(nUntrusted > 0)
           WriteToReport(String.format(" ! %d set as untrusted",nUntrusted));

       if(results.nCertRemoved > 0)
           WriteToReport(String.format(" - %d removed",results.nCertRemoved));

       if(nOther > 0)
           WriteToReport(String.format(" ? %d other status",nOther));

       if(nSkipped > 0)
           WriteToReport(String.format(" ~ %d skipped",nSkipped));

       if(results.nCertErrors > 0)
           WriteToReport(String.format(" * %d errors",results.nCertErrors));

       logger.debug(String.format("TSL update done: %d certificates processed. Local hash file updated", nCert));

       return UPD_DONE;
    }


    /**
     * Parses the European list of lists, saves its hash when it has entries, and runs
     * DoUpdateNationalTSL on every entry except Italian ones. It tallies done, error and skipped
     * results and returns false when every entry counted as an error, which includes an empty list
     * (0 equals 0).
     */
    protected boolean DoUpdateEU(){

       int nTSLOk=0;
       int nTSLError=0;
       int nTSLSkip=0;
       int nTSLTot=0;

       try	{

           // A CapiException here ends the method through the outer catch with false; other
           // exceptions propagate to the catch around the call in DoUpdate.
           List<TSLPointer> tslList = this.parserFactory.parseListOfTSL(TSL.URL_ListOfList.getUrl());
           nTSLTot = tslList.size();

           if(nTSLTot > 0)
           {
               String strRemoteHash = parserFactory.getTSLHash(TSL.URL_ListOfList.getUrl());
               // Saved before any national entry is processed, and the boolean result of the save
               // is ignored.
               this.SetLocalTSLHash(TSL.URL_ListOfList.getUrl(), strRemoteHash  );
           }



           for(int iTSL=0; iTSL < nTSLTot; iTSL++){

               TSLPointer curTSL = tslList.get(iTSL);

               String curUrl = curTSL.getUrl();

               String nationId = GetNationalityFromUrl(curUrl).toUpperCase();

               // A URL with no usable host label is labelled "EU" in progress messages.
               if(nationId.isEmpty())
                   nationId = "EU";

               WriteToReport(String.format("\n%d) %s", iTSL+1, curUrl));

               try{

                   int iRet = UPD_UNKNOWN;

                   // Italian entries are counted as done without parsing because DoUpdate already
                   // handled the Italian list.
                   if(nationId.equals("IT")){
                       //italian TSL already done, skipping...
                       iRet = UPD_DONE;
                   }else{
                       iRet = DoUpdateNationalTSL(curUrl);
                   }

                   // An error on a plain http URL gets one retry over https, but only when the
                   // factory is not already forcing https.
                   if(iRet == UPD_ERROR &&
                      !this.IsForcedToHTTPSConnections() &&
                      curUrl.startsWith("http://"))
                   {
                       curUrl = curUrl.replace("http://","https://");
                       iRet = DoUpdateNationalTSL(curUrl);

                   }

                   //NOTIFY PROGRESS
                   UpdateProgress((++iStep * 100) / this.totSteps,
                                   String.format("update '%s' TSL %d/%d", nationId, iTSL+1, nTSLTot));

                   if(iRet == UPD_DONE){
                       nTSLOk++;
                       WriteToReport("=== Updated");
                   }
                   else if(iRet == UPD_ERROR){
                       nTSLError++;
                       WriteToReport(">>> Error");
                   }
                   else if(iRet == UPD_SKIP){
                       nTSLSkip++;
                       WriteToReport("*** Skipped");
                   }
                   else if(iRet == UPD_UNKNOWN){
                       // An unknown remote hash counts as an error, so it also counts toward the
                       // all-failed test below.
                       nTSLError++;
                       WriteToReport("??? Error");
                   }
               }catch(Exception ex){
                   logger.error(String.format("error processing TSL %s\n%s",tslList.get(iTSL),ex.getMessage()));

                   //NOTIFY PROGRESS
                   UpdateProgress((++iStep * 100) / this.totSteps,
                                   String.format("update '%s' TSL %d/%d:FAIL", nationId, iTSL+1, nTSLTot));

                   WriteToReport(">>> GENERIC ERROR (see log) <<<");
                   nTSLError++;
               }

           }

       } catch(CapiException	ex){

           logger.error(String.format("error processing EU TSL %s", ex.getMessage()));

           WriteToReport("!!! GENERAL ERROR (see log) !!!");

           return false;
       }

       logger.debug(String.format("%d/%d TSL processed", nTSLOk, nTSLTot));
       logger.debug(String.format("%d/%d TSL NOT processed", nTSLError, nTSLTot));
       logger.debug(String.format("%d/%d TSL skipped", nTSLSkip, nTSLTot));

       WriteToReport(String.format("\n- - - - -\n>> %d TSL processed\n>> %d TSL NOT processed\n>> %d TSL skipped", nTSLOk, nTSLError, nTSLSkip));

       boolean bDone;
       // Example: with 30 entries of which 30 errored the result is false; with one done or
       // skipped it is true.
       if(nTSLTot == nTSLError) bDone = false;
       else bDone = true;

       return bDone;
    }


}
