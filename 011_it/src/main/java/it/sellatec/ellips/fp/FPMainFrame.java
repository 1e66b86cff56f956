package it.sellatec.ellips.fp;

import zalmeno.capi.gui.utils.ConfigValidatorHelper;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.provider.Token;
import it.ralvanex.ca.update.UpdateParent;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

public class FPMainFrame extends UpdateParent
{
  public static boolean canImportPKCS12 = true;
  public static boolean canExportPKCS12 = true;
  public static final int DER_FORMAT = 1;
  public static final int PEM_FORMAT = 2;
  public static final int SIGN_TYPE_P7 = 1;
  public static final int SIGN_TYPE_PDF = 2;
  public static final int SIGN_TYPE_XML = 3;

  public static String LAST_IMPORT_CRED_PATH = null;
  public static String LAST_IMPORT_CERT_PATH = null;
  public static String LAST_INST_CERT_PATH = null;
  /**
   * The paths below that are initialised from this one copy it once when the class loads. Later
   * changes to it do not carry over to them.
   */
  public static String LAST_SIGN_OPEN_PATH = System.getProperty("user.home");
  public static String LAST_VERIFY_OPEN_PATH = LAST_SIGN_OPEN_PATH;
  public static String LAST_SELECT_TOKEN_PATH = null;
  public static String LAST_EXPORT_CRED_PATH = null;
  public static String LAST_EXPORT_CERT_PATH = null;
  public static String LAST_SAVE_CERTREQ_PATH = null;
  public static String LAST_SAVE_CERTRENEW_PATH = null;
  public static String LAST_SIGN_SAVE_PATH = LAST_SIGN_OPEN_PATH;
  public static String LAST_VERIFY_SAVE_PATH = LAST_SIGN_OPEN_PATH;
  public static String LAST_CERTDB_IMPORT_CERT_PATH = null;
  public static String LAST_CERTDB_EXPORT_CERT_PATH = null;

  public static String LAST_DTS_OPEN_PATH = LAST_SIGN_OPEN_PATH;
  public static String LAST_DTS_SAVE_PATH = LAST_SIGN_OPEN_PATH;

  public static JFrame parentFrame = null;
  public static final String FP_USERS = "fp.users";
  public static final String LOGFILENAME = "fp.log";
  public static final String CFGFILENAME = "fp.cfg";
  public static final String FILE_SEP = System.getProperty("file.separator");
  public static final String CRL_DIR = "crl";
  public static final String TEMP_DIR = "temp";
  public static final String DOC_DIR = "documenti";
  /**
   * Joined with the platform separator, for example "documenti/firmati" on Unix.
   */
  public static final String SIGNED_DIR = DOC_DIR + FILE_SEP + "firmati";
  static boolean isTokenLogged = false;
  private static boolean verifyOnly = false;
  private static boolean basic = false;
  public static ResourceBundle dictionary;
  public static ResourceBundle countries;
  public static String user_home = null;
  public static String profileName = null;
  public static FPConfigFile cfg = null;
  public static LdapIniFile ldapdb = null;
  public static Token cps = new Token();
  public static Font currentFont;
  public static FileSelector fileSelector = new FileSelector();
  public static boolean bForceFileChooserNimbus = true;
  public static it.sellatec.vol.utils.ConfigFile volConf = null;
  public static CertDB cdb = null;
  public static String cdb_path = null;
  public static byte[] cdb_pwd = null;
  public static int trace;
  public Date lastFPAppUpdate = null;

  public static enum BuildProfile
  {
    PROFILE_STANDARD, PROFILE_MPS, PROFILE_INFOCAMERE, PROFILE_ENI, PROFILE_CARIGE, PROFILE_BOLZANO, PROFILE_BANCOPOPOLARE, PROFILE_BANCAITALIA, PROFILE_PROGETTOCNS
  }

  public static BuildProfile buildProfile = BuildProfile.PROFILE_STANDARD;
  public static boolean bLegacyUI = false;

  // CMDLINE args
  public static boolean CMDLINE_StartedByIDE = false;
  public static String CMDLINE_DefaultFpCfg = "";
  public static String CMDLINE_DefaultInitFpCfg = "";
  public static String CMDLINE_DefaultCdb = "";
  public static BuildProfile CMDLINE_Profile = BuildProfile.PROFILE_STANDARD;

  private static ConfigParameter arubaSignConf = null;

  public static ConfigParameter getArubaSignConf()
  {
    return arubaSignConf;
  }

  /**
   * Rebuilds arubaSignConf from cfg, saves it, then derives volConf and initialises the validator
   * from it. Returns false, without throwing, when preconditions fail or any step throws.
   */
  public static boolean updateArubaSignConf()
  {
    // Needs a loaded cfg and a non-empty user_home, since both the config file location and the
    // CRL directory are built from user_home.
    if (cfg == null || user_home.isEmpty())
    {
      return false;
    }
    try
    {
      arubaSignConf = new ConfigParameter(1, ArubaSignLogger.get(), new java.io.File(user_home));
      // Mode 1 caches CRLs in memory, 2 caches them without memory, 3 disables both; 0 or any
      // other value keeps whatever ConfigParameter loaded from disk.
      switch (FPMainFrame.cfg.getIntElement("prefs.crl.accessMode", 0))
      {
      case 1:
        arubaSignConf.setCacheCRL("S");
        arubaSignConf.setCrlOnMemory("S");
        break;
      case 2:
        arubaSignConf.setCacheCRL("S");
        arubaSignConf.setCrlOnMemory("F");
        break;
      case 3:
        arubaSignConf.setCacheCRL("F");
        arubaSignConf.setCrlOnMemory("F");
        break;
      default:
        break;
      }
      arubaSignConf.setLang(FPMainFrame.cfg.getElement("prefs.gui.language", "IT"));
      // Only 0 turns OCSP preference off; any other mode value turns it on.
      if (FPMainFrame.cfg.getIntElement("prefs.ocsp.accessMode", 0) == 0)
        arubaSignConf.setPreferOCSP("F");
      else
        arubaSignConf.setPreferOCSP("S");

      String proxyAddress = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_ADDRESS, "");
      boolean bProxyEnabled = FPMainFrame.cfg.getBinElement(FPConfigFile.PROXY_ENABLED, false);
      // HTTP proxy values are applied only when an address is set and the proxy is enabled;
      // otherwise they are cleared to empty strings.
      if (!proxyAddress.isEmpty() && bProxyEnabled)
      {
        String port = "8080";
        String addr = proxyAddress;
        // "host:3128" gives addr "host" and port "3128", and a bare "host" keeps port 8080. A
        // colon at index 0 is not split. A trailing colon such as "host:" splits into one element,
        // so reading the port throws and the method returns false.
        if (proxyAddress.indexOf(":") > 0)
        {
          String[] proxyData = proxyAddress.split(":");
          addr = proxyData[0];
          port = proxyData[1];
        }
        arubaSignConf.setProxy(addr);
        arubaSignConf.setProxyPort(port);
        arubaSignConf.setUserProxy(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER, ""));
        String proxyPwdDec = SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD, true);
        // An empty decoded password leaves the stored proxy password as loaded rather than
        // clearing it.
        if (!proxyPwdDec.isEmpty())
        {
          arubaSignConf.setPasswordProxy(proxyPwdDec);
        }

        String urls = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_NONHOST, "");
        if (!urls.isEmpty())
        {
          // No-proxy hosts are separated by ';', so "a;b" becomes two entries. volConf gets the
          // same list later as the unsplit string.
          String[] noHostUrl = urls.split(";");
          arubaSignConf.setProxyNoHosts(noHostUrl);
        }
      }
      else
      {
        arubaSignConf.setProxy("");
        arubaSignConf.setProxyPort("");
        arubaSignConf.setUserProxy("");
        arubaSignConf.setPasswordProxy("");
      }
      // Automatic discovery is read whenever the proxy is enabled, even with no address; when
      // disabled, the loaded setting is left untouched.
      if (bProxyEnabled)
        arubaSignConf.setAutomaticProxyDiscovery(FPMainFrame.cfg.getBinElement(FPConfigFile.PROXY_AUTO,
          false));
      // SOCKS settings for LDAP are written whatever the HTTP proxy state is.
      arubaSignConf.setSocksProxy(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP, ""));
      arubaSignConf.setSocksProxyPort(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP_PORT, ""));
      arubaSignConf.setSocksUserProxy(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP_USER, ""));
      // As with the HTTP proxy, an empty SOCKS password leaves the loaded value in place.
      String proxySockPwdDec = SettingsProxy.getClearPassword(FPConfigFile.PROXY_SOCKS_LDAP_PWD, true);
      if (!proxySockPwdDec.isEmpty())
        arubaSignConf.setSocksPasswordProxy(proxySockPwdDec);

      arubaSignConf.setTSAPolicy(FPMainFrame.cfg.getElement(FPConfigFile.DTS_POLICY, ""));
      arubaSignConf.setTSAUrl(FPMainFrame.cfg.getElement(FPConfigFile.DTS_ADDRESS, ""));
      // The alternative TSA URL is always cleared on each update.
      arubaSignConf.setTSAAlternativeUrl("");
      arubaSignConf.setTSAUser(FPMainFrame.cfg.getElement(FPConfigFile.DTS_USER, ""));

      // the stored TSA password is base64-encoded
      String encPwd = FPMainFrame.cfg.getElement(FPConfigFile.DTS_PWD, null);
      String passwd = "";
      // A missing or empty stored value yields an empty TSA password.
      if (encPwd != null && encPwd.length() > 0)
      {
        passwd = Util.newString(Util.base64Decode(Util.getBytes(encPwd)));
      }
      arubaSignConf.setTSAPassword(passwd);

      // Saving first and then building a new ConfigParameter from the same user_home makes volConf
      // reflect what was written to disk.
      arubaSignConf.save();
      arubaSignConf = new ConfigParameter(1, ArubaSignLogger.get(), new java.io.File(user_home));
      volConf = ConfigValidatorHelper.arubaToVol(arubaSignConf, cdb_path, null, FP_USERS);
      volConf.setElement("certdb.pwd", Utils.decrypt(FPMainFrame.cdb_pwd));
      volConf.setElement("crl.dir", user_home + FILE_SEP + CRL_DIR);

      volConf.setElement("http.proxy.noProxyHosts", FPMainFrame.cfg.getElement(FPConfigFile.PROXY_NONHOST,
        ""));
      // Must run after every setElement above so the validator starts with the complete
      // configuration.
      ConfigValidatorHelper.initValidator(volConf, true);
    }
    catch (Exception ex)
    {
      // Failures are logged at info level only. arubaSignConf may already hold a partly updated or
      // reloaded instance.
      ArubaSignLogger.get().info(ex.getMessage(), ex);
      return false;
    }
    return true;
  }
  private boolean canChangePIN = false;
  private boolean canUnblockPIN = false;
  protected static boolean doloop = false;
  JToolBar toolBar = new JToolBar();

  protected JTextArea msgArea = new JTextArea(15, 80);
  protected static JTextArea bersaglioText = null;
  JLabel labelCopyRight = null;
  JButton jButtonLoginLogout = new JButton();
  JButton jButtonSign = new JButton();
  JButton jButtonCiph = new JButton();
  JButton jButtonSignCiph = new JButton();
  JButton jButtonVerify = new JButton();
  JButton jButtonSignDTS = new JButton();
  JButton jButtonDTS = new JButton();
  JButton jButtonPrefs = new JButton();
  JButton jButtonSignMulti = new JButton();
  // Firma Remota
  JButton jButtonRemoteSign = new JButton();
  // Cifra file con lista destinatari
  JButton jButtonRecipEncFile = new JButton();
  ImageIcon imageMainFrame = new ImageIcon(getClass().getResource(
    "/images/applicazione-32.png"));
  ImageIcon imageSignDTS = new ImageIcon(getClass().getResource(
    "/images/Main_sign_tstamp.png"));
  ImageIcon imageDTS = new ImageIcon(getClass().getResource(
    "/images/Main_tstamp.png"));
  ImageIcon imageLogin = new ImageIcon(getClass().getResource(
    "/images/Main_login.png"));
  ImageIcon imageLogout = new ImageIcon(getClass().getResource(
    "/images/Main_logout.png"));
  ImageIcon imageSign = new ImageIcon(getClass().getResource(
    "/images/Main_sign.png"));
  // Firma Remota
  ImageIcon imageSignRemote = new ImageIcon(getClass().getResource(
    "/images/Main_sign_remote.png"));
  ImageIcon imageCiph = new ImageIcon(getClass().getResource(
    "/images/Main_encrypt.png"));
  ImageIcon imageSignCiph = new ImageIcon(getClass().getResource(
    "/images/Main_sign_encrypt.png"));
  ImageIcon imageVerify = new ImageIcon(getClass().getResource(
    "/images/Main_open.png"));
  ImageIcon imagePrefs = new ImageIcon(getClass().getResource("/images/Main_prefs.png"));
  ImageIcon imageSignMulti = new ImageIcon(getClass().getResource(
    "/images/FirmaUnicaSoluzione.png"));
  // Cifra file con lista destinatari
  ImageIcon imageRecipEncFile = new ImageIcon(getClass().getResource(
    "/images/Main_encryptRecipient.png"));
  BorderLayout borderLayoutDSU = new BorderLayout();
  JMenuBar jMenuBarDSU = new JMenuBar();

  public static enum RemoteSignType
  {
    CADES, XADES, PADES
  };
  JMenu jMenuFile = new JMenu();
  JMenuItem jMenuItemVerify = new JMenuItem();
  JMenuItem jMenuItemVerifyDir = new JMenuItem();
  JMenuItem jMenuItemVerifyFingerprint = new JMenuItem();
  JMenuItem jMenuItemSign = new JMenuItem();
  JMenuItem jMenuItemRemoteSign = new JMenuItem();
  JMenuItem jMenuItemRemoteSignPDF = new JMenuItem();
  JMenuItem jMenuItemRemoteSignXML = new JMenuItem();
  JMenuItem jMenuItemSignXML = new JMenuItem();
  JMenuItem jMenuItemSignPDF = new JMenuItem();
  JMenuItem jMenuItemSignDirectory = new JMenuItem();
  JMenuItem jMenuItemSignMulti = new JMenuItem();
  JMenuItem jMenuItemRemoteSignMulti = new JMenuItem();
  JMenuItem jMenuItemRemoteSignMultiPDF = new JMenuItem();
  JMenuItem jMenuItemRemoteSignMultiXML = new JMenuItem();
  JMenuItem jMenuItemSignMultiPDF = new JMenuItem();
  JMenuItem jMenuItemSignMultiXML = new JMenuItem();
  JMenuItem jMenuItemCiph = new JMenuItem();
  JMenuItem jMenuItemSignCiph = new JMenuItem();
  // cifra file con lista destinatari
  JMenuItem jMenuItemRecipEncFile = new JMenuItem();
  JMenuItem jMenuItemReqTST = new JMenuItem();
  JMenuItem jMenuItemVerifyTST = new JMenuItem();
  JMenuItem jMenuItemHASH = new JMenuItem();
  // parser m7m
  JMenuItem jMenuItemParseM7M = new JMenuItem();
  JMenuItem jMenuItemDecryptDir = new JMenuItem();
  JMenuItem jMenuItemEncryptDir = new JMenuItem();
  JMenuItem jMenuItemExit = new JMenuItem();
  JMenu jMenuSetup = new JMenu();
  JMenuItem jMenuItemSetupPS = new JMenuItem();
  JMenuItem jMenuItemTokenInfo = new JMenuItem();
  JMenuItem jMenuItemShowATR = new JMenuItem();
  JMenuItem jMenuItemShowCert = new JMenuItem();
  JMenuItem jMenuItemChangePin = new JMenuItem();
  JMenuItem jMenuItemUnblockPIN = new JMenuItem();
  JMenuItem jMenuItemChangePUK = new JMenuItem();
  JMenu jMenuTools = new JMenu();
  JMenuItem jMenuItemKeyManager = new JMenuItem();
  JMenuItem jMenuItemCertDB = new JMenuItem();
  JMenuItem jMenuItemUpdateCDB = new JMenuItem();
  JMenuItem jMenuItemManageLdap = new JMenuItem();
  JMenuItem jMenuItemSettings = new JMenuItem();
  JMenu jMenuHelp = new JMenu();
  JMenuItem jMenuItemAbout = new JMenuItem();
  JMenuItem jMenuItemIndex = new JMenuItem();
  JMenuItem jMenuItemHomepage = new JMenuItem();
  JMenuItem jMenuItemUpdates = new JMenuItem();
  JMenuItem jMenuItemCertDBfromSellatec = new JMenuItem();
  KeyManager kMan = null;
  boolean isActiveKeyManager = false;
  CertDBDialog certDB = null;
  static FPMainFrame mf = null;
  public String currentFileName = null;
  boolean showPrefs = true;
  boolean showSignMulti = false;
  boolean showCiphLDAP = false;
  // parametrizzazione pulsanti settings e token
  boolean allowTokenConfig = true;
  boolean allowKeyManager = true;
  boolean allowShowCert = true;
  boolean allowCDBupdate = true;
  // parametrizzazione della firma remota
  boolean allowRemoteSign = false;
  public boolean isCmdLine;

  public boolean isCmdLine()
  {
    return isCmdLine;
  }

  /**
   * AWT delivers window events to this frame even when no listener is registered.
   */
  public FPMainFrame() throws Exception
  {
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // Both statics point at the most recently constructed frame, so creating a second one replaces
    // the first for every static user.
    parentFrame = this;
    mf = this;
  }
}
