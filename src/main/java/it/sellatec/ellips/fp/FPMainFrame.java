/*
 * Main window of a desktop tool for signing, verifying, encrypting and timestamping files. It
 * loads the per-user configuration, builds the Swing menus, toolbar, drop target and message area,
 * initializes the shared cryptographic token, and sends each menu, button, drag-and-drop and
 * command-line request to the matching dialog. Most state is static and shared with the rest of
 * the program: the configuration cfg, the token cps, the language dictionary, the certificate
 * store and the last-used folders. The expected order is construction, then init(). init loads
 * cfg, applies look-and-feel and language, rebuilds the validation settings and runs jbInit, which
 * builds the GUI disabled; it then initializes the token and finally enables the frame.
 * Token-dependent actions stay disabled until initPS succeeds and are disabled again by closePS,
 * and refresh re-reads the login state after most actions so the login button stays in step.
 */
package it.sellatec.ellips.fp;

import com.sun.jna.Platform;
import it.ralvanex.ca.update.UpdateParent;
import it.ralvanex.ca.update.Updater;
import it.ralvanex.ca.update.conf.UpdateConf;
import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.KnownP11LibraryInfo;
import it.sellatec.ellips.capi.core.KnownSmartcardInfo;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.utils.CRLRetriever;
import it.sellatec.utils.Version;
import it.sellatec.vol.RootUpdater;
import zalmeno.capi.gui.utils.ConfigValidatorHelper;
import zalmeno.verencrypt.gui.VerEncryptUI;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Extends UpdateParent so that checkUpdateFP can pass this frame to the Updater constructor.
 * Nearly every field is either a static shared with other classes or a Swing component that jbInit
 * builds once; after that it is only shown, hidden, enabled or relabelled.
 */
@SuppressWarnings("serial")
public class FPMainFrame extends UpdateParent
{
  /**
   * Global switches that start as true; nothing in this class changes them or reads them.
   */
  public static boolean canImportPKCS12 = true;
  public static boolean canExportPKCS12 = true;
  public static final int DER_FORMAT = 1;
  public static final int PEM_FORMAT = 2;
  /**
   * These codes match the signType values the menus pass to signMulti: 1 for the plain signature,
   * 2 for PDF and 3 for XML. In the command-line check of signMulti, 2 and 3 filter by
   * pdf.extension and xml.extension, while 1 applies no filter.
   */
  public static final int SIGN_TYPE_P7 = 1;
  public static final int SIGN_TYPE_PDF = 2;
  public static final int SIGN_TYPE_XML = 3;

  /**
   * Last folders used by the various file dialogs, remembered for the whole session; null means no
   * folder has been chosen yet.
   */
  public static String LAST_IMPORT_CRED_PATH = null;
  public static String LAST_IMPORT_CERT_PATH = null;
  public static String LAST_INST_CERT_PATH = null;
  /**
   * The sign, verify, save and timestamp paths start in the user's home. The later initializers
   * copy the value of LAST_SIGN_OPEN_PATH once, at class load, so assigning it later does not move
   * the others.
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

  /**
   * Owner for message boxes and dialogs. It is this frame, except while the key manager runs:
   * keyManager points it at the KeyManager window and keyManagerDone points it back.
   */
  public static JFrame parentFrame = null;
  /**
   * Name of the per-user profile folder. checkUpdateFP also uses it for the updater log folder
   * under the user's home, and the configuration update passes it to ConfigValidatorHelper.
   */
  public static final String FP_USERS = "fp.users";
  public static final String LOGFILENAME = "fp.log";
  public static final String CFGFILENAME = "fp.cfg";
  public static final String FILE_SEP = System.getProperty("file.separator");
  public static final String CRL_DIR = "crl";
  public static final String TEMP_DIR = "temp";
  public static final String DOC_DIR = "documenti";
  /**
   * Built with the platform separator, so it reads documenti\firmati on Windows and
   * documenti/firmati on Linux.
   */
  public static final String SIGNED_DIR = DOC_DIR + FILE_SEP + "firmati";
  /**
   * Mirrors whether a token session is logged in. It is changed only through setTokenLogged and
   * resetTokenLogged, which also swap the face of the login button.
   */
  static boolean isTokenLogged = false;
  /**
   * Mode flags set by setupAppMode from the configured application mode; nothing here resets them
   * to false.
   */
  private static boolean verifyOnly = false;
  private static boolean basic = false;
  public static ResourceBundle dictionary;
  public static ResourceBundle countries;

	static {
		// The Italian bundle is the default until setupLAF picks one by the configured language. A
		// missing bundle here makes getBundle throw and class initialization fail.
		dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-IT");
		countries = ResourceBundle.getBundle("it.sellatec.ellips.fp.Countries");
	}

  /**
   * Profile folder holding fp.cfg, ldap.db, the log and the CRL cache. Nothing in this class
   * assigns it, yet init builds all those paths from it, so it must be set before init runs.
   */
  public static String user_home = null;
  public static String profileName = null;
  /**
   * The loaded configuration. Most methods here read it without a null check, so it must exist
   * before init, jbInit or any action handler runs.
   */
  public static FPConfigFile cfg = null;
  public static LdapIniFile ldapdb = null;
  /**
   * The single token instance that all dialogs share. initPS initializes it; closePS and the
   * remote-sign flow destroy it.
   */
  public static Token cps = new Token();
  public static Font currentFont;
  public static FileSelector fileSelector = new FileSelector();
  /**
   * When true, ciphDirLDAPWizard shows its folder chooser in the Nimbus look and restores the
   * previous look afterwards.
   */
  public static boolean bForceFileChooserNimbus = true;
  /**
   * Validation configuration that the configuration update derives from the shared
   * ConfigParameter; each successful run of that update replaces it.
   */
  public static it.sellatec.vol.utils.ConfigFile volConf = null;
  /**
   * The certificate store in use, which getTSL refreshes after a root update. cdb_path names its
   * file, and only the file-name part of that path is given to the root updater.
   */
  public static CertDB cdb = null;
  public static String cdb_path = null;
  /**
   * Kept in encrypted form; every use in this class passes it through Utils.decrypt first.
   */
  public static byte[] cdb_pwd = null;
  /**
   * Trace level read from trace.flag in init; a value of 1 or more turns on SaveOutput tracing.
   */
  public static int trace;
  /**
   * Date of the last application update, filled by configureLastApplicationUpdate. init formats it
   * right after that call, so the call must come first.
   */
  public Date lastFPAppUpdate = null;

  /**
   * updateBuildProfile maps profile=N in update.conf to the constant at position N of this list,
   * counting from zero, so the order of the constants matters.
   */
  public static enum BuildProfile
  {
    PROFILE_STANDARD, PROFILE_MPS, PROFILE_INFOCAMERE, PROFILE_ENI, PROFILE_CARIGE, PROFILE_BOLZANO, PROFILE_BANCOPOPOLARE, PROFILE_BANCAITALIA, PROFILE_PROGETTOCNS
  }

  public static BuildProfile buildProfile = BuildProfile.PROFILE_STANDARD;
  /**
   * Selects the older dialog flows in several wizards and adds extra menu and toolbar entries in
   * jbInit.
   */
  public static boolean bLegacyUI = false;

  // CMDLINE args
  public static boolean CMDLINE_StartedByIDE = false;
  /**
   * Command-line overrides. When CMDLINE_StartedByIDE is true, updateBuildProfile takes
   * CMDLINE_Profile instead of reading update.conf.
   */
  public static String CMDLINE_DefaultFpCfg = "";
  public static String CMDLINE_DefaultInitFpCfg = "";
  public static String CMDLINE_DefaultCdb = "";
  public static BuildProfile CMDLINE_Profile = BuildProfile.PROFILE_STANDARD;

  /**
   * Shared ConfigParameter, rebuilt by the method below and read by getTSL, checkUpdateFP and the
   * verify form. It stays null until that method has run.
   */
  private static ConfigParameter arubaSignConf = null;

  public static ConfigParameter getArubaSignConf()
  {
    return arubaSignConf;
  }

  /**
   * Copies the CRL, language, OCSP, proxy, SOCKS and timestamp-authority settings from cfg into a
   * fresh ConfigParameter, saves it, builds it again over the profile folder, and derives from it
   * the validation configuration. Returns false when cfg is missing, user_home is empty or any
   * step throws. The exception is then logged, and arubaSignConf may already hold the new, partly
   * filled object.
   */
  public static boolean updateArubaSignConf()
  {
    if (cfg == null || user_home.isEmpty())
    {
      return false;
    }
    try
    {
      arubaSignConf = new ConfigParameter(1, ArubaSignLogger.get(), new java.io.File(user_home));
      // prefs.crl.accessMode 1, 2 and 3 select the CacheCRL/CrlOnMemory pairs S/S, S/F and F/F.
      // Mode 0, or any other value, leaves the new object's own values.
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
      // Only 0 sets PreferOCSP to F; any other value, negative ones included, sets S.
      if (FPMainFrame.cfg.getIntElement("prefs.ocsp.accessMode", 0) == 0)
        arubaSignConf.setPreferOCSP("F");
      else
        arubaSignConf.setPreferOCSP("S");

      String proxyAddress = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_ADDRESS, "");
      boolean bProxyEnabled = FPMainFrame.cfg.getBinElement(FPConfigFile.PROXY_ENABLED, false);
      // Both conditions are needed: an address with the proxy disabled, or an enabled proxy with
      // no address, falls to the branch that blanks the HTTP proxy fields.
      if (!proxyAddress.isEmpty() && bProxyEnabled)
      {
        // Host and port come from host:port. With no colon, or a colon in first position, the
        // whole value is the host and the port is 8080. For example name:3128 gives name and 3128,
        // while :3128 stays the host with port 8080; parts after a second colon are dropped.
        String port = "8080";
        String addr = proxyAddress;
        if (proxyAddress.indexOf(":") > 0)
        {
          String[] proxyData = proxyAddress.split(":");
          addr = proxyData[0];
          port = proxyData[1];
        }
        arubaSignConf.setProxy(addr);
        arubaSignConf.setProxyPort(port);
        arubaSignConf.setUserProxy(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER, ""));
        // SettingsProxy turns the stored proxy password back into clear text; an empty result
        // leaves the password unset.
        String proxyPwdDec = SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD, true);
        if (!proxyPwdDec.isEmpty())
        {
          arubaSignConf.setPasswordProxy(proxyPwdDec);
        }

        // The no-proxy list is semicolon separated, so a;b gives two entries; an empty value
        // leaves the list unset.
        String urls = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_NONHOST, "");
        if (!urls.isEmpty())
        {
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
      // Automatic proxy discovery is copied only when the proxy is enabled, even when no address
      // is set.
      if (bProxyEnabled)
        arubaSignConf.setAutomaticProxyDiscovery(FPMainFrame.cfg.getBinElement(FPConfigFile.PROXY_AUTO,
          false));
      // The SOCKS settings used for directory access are copied whatever the HTTP proxy flag says.
      arubaSignConf.setSocksProxy(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP, ""));
      arubaSignConf.setSocksProxyPort(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP_PORT, ""));
      arubaSignConf.setSocksUserProxy(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_SOCKS_LDAP_USER, ""));
      String proxySockPwdDec = SettingsProxy.getClearPassword(FPConfigFile.PROXY_SOCKS_LDAP_PWD, true);
      if (!proxySockPwdDec.isEmpty())
        arubaSignConf.setSocksPasswordProxy(proxySockPwdDec);

      arubaSignConf.setTSAPolicy(FPMainFrame.cfg.getElement(FPConfigFile.DTS_POLICY, ""));
      arubaSignConf.setTSAUrl(FPMainFrame.cfg.getElement(FPConfigFile.DTS_ADDRESS, ""));
      // The alternative timestamp URL is cleared on every rebuild, so only the configured address
      // remains.
      arubaSignConf.setTSAAlternativeUrl("");
      arubaSignConf.setTSAUser(FPMainFrame.cfg.getElement(FPConfigFile.DTS_USER, ""));

      // the stored TSA password is base64-encoded
      String encPwd = FPMainFrame.cfg.getElement(FPConfigFile.DTS_PWD, null);
      // A missing or empty DTS_PWD gives an empty password rather than null.
      String passwd = "";
      if (encPwd != null && encPwd.length() > 0)
      {
        passwd = Util.newString(Util.base64Decode(Util.getBytes(encPwd)));
      }
      arubaSignConf.setTSAPassword(passwd);

      // The filled object is saved to the profile folder and then replaced by a new instance built
      // over the same folder.
      arubaSignConf.save();
      arubaSignConf = new ConfigParameter(1, ArubaSignLogger.get(), new java.io.File(user_home));
      // The validation configuration comes from the freshly built object. The certificate store
      // password is decrypted before it is stored, and the CRL folder is the crl subfolder of the
      // profile.
      volConf = ConfigValidatorHelper.arubaToVol(arubaSignConf, cdb_path, null, FP_USERS);
      volConf.setElement("certdb.pwd", Utils.decrypt(FPMainFrame.cdb_pwd));
      volConf.setElement("crl.dir", user_home + FILE_SEP + CRL_DIR);

      // The no-proxy hosts go to the validation configuration as the raw semicolon-separated
      // string, not as the split array.
      volConf.setElement("http.proxy.noProxyHosts", FPMainFrame.cfg.getElement(FPConfigFile.PROXY_NONHOST,
        ""));
      // Runs last, once every element of volConf has been set, since the validator is initialized
      // from volConf.
      ConfigValidatorHelper.initValidator(volConf, true);
    }
    catch (Exception ex)
    {
      // A failure is logged at info level and reported only through the false result; init stops
      // start-up when it gets false.
      ArubaSignLogger.get().info(ex.getMessage(), ex);
      return false;
    }
    return true;
  }
  /**
   * Set by initPS from the login filter and from the device; they decide whether the PIN menu
   * items are enabled.
   */
  private boolean canChangePIN = false;
  private boolean canUnblockPIN = false;
  /**
   * Loop flag shared by the wizard methods: each loads it from a *_LOOP setting and repeats its
   * dialog while it stays true.
   */
  protected static boolean doloop = false;
  JToolBar toolBar = new JToolBar();

  /**
   * Read-only log shown beside the drop area; appendToMsgArea adds lines and keeps the view
   * scrolled to the end.
   */
  protected JTextArea msgArea = new JTextArea(15, 80);
  /**
   * The drop-target text area, created in jbInit. It is static and refreshText writes to it, so
   * refreshText must not run before jbInit.
   */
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
  /**
   * Icons are loaded from the classpath when the frame is constructed; a missing image makes
   * getResource return null and the ImageIcon constructor throw.
   */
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

  /**
   * Format passed to signRemoteWizard: CADES opens SignDialog, XADES opens SignXMLDialog and PADES
   * opens SignPDFDialog, each in remote mode.
   */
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
  /**
   * Key manager window while it is open. kmanOnly makes closing it exit the program, and
   * isActiveKeyManager suppresses the post-login action.
   */
  KeyManager kMan = null;
  boolean kmanOnly = false;
  boolean isActiveKeyManager = false;
  CertDBDialog certDB = null;
  /**
   * The frame most recently constructed; setFPTokenLogged reaches the instance through it.
   */
  static FPMainFrame mf = null;
  public String currentFileName = null;
  /**
   * Feature switches. jbInit overwrites these defaults from cfg before it builds anything, so only
   * the configured values shape the menus and toolbar.
   */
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
  /**
   * Set by verifyWizard to its isCmd argument on every call and exposed through isCmdLine().
   */
  public boolean isCmdLine;

  public boolean isCmdLine()
  {
    return isCmdLine;
  }

  /**
   * Enabling window events makes processWindowEvent receive WINDOW_CLOSING, which is how the close
   * box reaches exitFP under DO_NOTHING_ON_CLOSE. From here on the static parentFrame and mf point
   * at this instance; init builds the GUI later.
   */
  public FPMainFrame() throws Exception
  {
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    parentFrame = this;
    mf = this;
  }


	/**
	 * Reapplies the localized title, menu texts, button texts and tooltips from the dictionary.
	 */
	public void refreshText() {
		
		
		// Uses the same keys as jbInit, so once dictionary has been replaced the window can be
		// relabelled in place without being rebuilt.
		this.setTitle(dictionary.getString("MainFrame.Title"));
		
		// Lowers the minimum size that jbInit sets, letting pack shrink the window to fit the new
		// texts.
		this.setMinimumSize	(new Dimension(16,12));
		
		jMenuFile.setText(dictionary.getString("MainFrame.menuFile.label"));
		// The mnemonic is the first letter of the translated label, so it follows the language; an
		// empty label would throw here.
		jMenuFile.setMnemonic( jMenuFile.getText().charAt(0) );
		Utils.showMnemonic( jMenuFile, 0);
		jMenuItemVerify.setText(dictionary.getString("MainFrame.jMenuItemVerify.label"));
		jMenuItemVerifyDir.setText(dictionary.getString("MainFrame.jMenuItemVerifyDir.label"));
		jMenuItemSign.setText(dictionary.getString("MainFrame.jMenuItemSign.label"));
		jMenuItemVerifyFingerprint.setText(dictionary.getString("MainFrame.jMenuItemVerifyFingerprints.label"));
		
		// Remote-sign labels are set only when those items exist, matching the allowRemoteSign
		// test in jbInit.
		if(allowRemoteSign) {
			jMenuItemRemoteSign.setText(dictionary.getString("MainFrame.jMenuItemRemoteSign.label"));
			jMenuItemRemoteSignPDF.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignPDF.label"));
			jMenuItemRemoteSignXML.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignXML.label"));
		}
		jMenuItemSignXML.setText(dictionary.getString("MainFrame.jMenuItemSignXML.label"));
		jMenuItemSignPDF.setText(dictionary.getString("MainFrame.jMenuItemSignPDF.label"));
		jMenuItemSignDirectory.setText(dictionary.getString("MainFrame.jMenuItemSignDirectory.label"));
		// The multi-sign items switch between two label sets by showSignMulti, as jbInit does.
		if (showSignMulti) {
			jMenuItemSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignMulti.label"));
			if(allowRemoteSign) {
				jMenuItemRemoteSignMulti.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignMulti.label"));
				jMenuItemRemoteSignMultiPDF.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignMultiPDF.label"));
				jMenuItemRemoteSignMultiXML.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignMultiXML.label"));
			}
			jMenuItemSignMultiPDF.setText(dictionary.getString("MainFrame.jMenuItemSignMultiPDF.label"));
			jMenuItemSignMultiXML.setText(dictionary.getString("MainFrame.jMenuItemSignMultiXML.label"));
		}
		else {
			jMenuItemSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignFileSet.label"));
			if(allowRemoteSign) {
				jMenuItemRemoteSignMulti.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignFileSet.label"));
				jMenuItemRemoteSignMultiPDF.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignFileSetPDF.label"));
				jMenuItemRemoteSignMultiXML.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignFileSetXML.label"));
			}
			jMenuItemSignMultiPDF.setText(dictionary.getString("MainFrame.jMenuItemSignFileSetPDF.label"));
			jMenuItemSignMultiXML.setText(dictionary.getString("MainFrame.jMenuItemSignFileSetXML.label"));
		}
		jMenuItemCiph.setText(dictionary.getString("MainFrame.jMenuItemCiph.label"));
		jMenuItemSignCiph.setText(dictionary.getString("MainFrame.jMenuItemSignCiph.label"));
		jMenuItemRecipEncFile.setText(dictionary.getString("MainFrame.jMenuItemRecipEncFile.label"));
		jMenuItemReqTST.setText(dictionary.getString("MainFrame.jMenuItemReqTST.label"));
		jMenuItemVerifyTST.setText(dictionary.getString("MainFrame.jMenuItemVerifyTST.label"));
		jMenuItemHASH.setText(dictionary.getString("MainFrame.jMenuItemHash.label"));
		jMenuItemParseM7M.setText(dictionary.getString("MainFrame.jMenuItemParseM7M.label"));
		jMenuItemDecryptDir.setText( dictionary.getString("DecryptDirDialog.Title") );
		jMenuItemEncryptDir.setText( dictionary.getString("MainFrame.CiphDirDialog.Title") );
		jMenuItemExit.setText  (dictionary.getString("MainFrame.jMenuItemExit.label"));
		jMenuSetup.setText(dictionary.getString("MainFrame.menuSetup.label"));
		jMenuItemSetupPS.setText(dictionary.getString("MainFrame.jMenuItemSetupPS.label"));
		jMenuItemTokenInfo.setText(dictionary.getString("MainFrame.jMenuItemTokenInfo.label"));
		jMenuItemShowATR.setText(dictionary.getString("MainFrame.jMenuItemShowATR.label"));
		jMenuItemShowCert.setText(dictionary.getString("MainFrame.jMenuItemShowCert.label"));
		jMenuItemManageLdap.setText(dictionary.getString("MainFrame.jMenuItemManageLdap.label"));
		jMenuItemSettings.setText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
		jMenuItemChangePin.setText(dictionary.getString("MainFrame.jMenuItemChangePin.label"));
		jMenuItemChangePUK.setText(dictionary.getString("MainFrame.jMenuItemChangePUK.label"));
		jMenuItemUnblockPIN.setText(dictionary.getString("MainFrame.jMenuItemUnblockPIN.label"));
		
		jMenuTools.setText( dictionary.getString("MainFrame.menuTools.label") );
		jMenuItemKeyManager.setText( dictionary.getString("MainFrame.jMenuItenKeyMan.label") );
		jMenuItemCertDB.setText( dictionary.getString("MainFrame.jMenuItemCertDB.label") );
		jMenuItemUpdateCDB.setText( dictionary.getString("MainFrame.jMenuItemUpdateCDB.label") );
			
		jMenuHelp.setText( dictionary.getString("MainFrame.menuHelp.label") );
		jMenuItemAbout.setText( dictionary.getString("MainFrame.menuHelpAbout.label") );	
		jMenuItemIndex.setText( dictionary.getString("MainFrame.jMenuItemIndex.label") );
		if( showSignMulti)
			jMenuItemHomepage.setText( dictionary.getString("MainFrame.jMenuItemHomepageBDI.label") );
		else
			jMenuItemHomepage.setText( dictionary.getString("MainFrame.jMenuItemHomepage.label") );
		jMenuItemUpdates.setText( dictionary.getString("MainFrame.jMenuItemUpdates.label") );
		jMenuItemCertDBfromSellatec.setText( dictionary.getString("MainFrame.jMenuItemCertDBfromSellatec.label") );

		// -----------	Jtoolbar	---------------------------------------------------------------------------------

		jButtonLoginLogout.setToolTipText( dictionary.getString("MainFrame.jButtonLogin.ToolTipText") );
		jButtonSign.setToolTipText(dictionary.getString("MainFrame.jButtonSign.ToolTipText"));
		jButtonCiph.setToolTipText(dictionary.getString("MainFrame.jButtonCiph.ToolTipText"));
		jButtonSignCiph.setToolTipText(dictionary.getString("MainFrame.jButtonSignCiph.ToolTipText"));
		jButtonVerify.setToolTipText(dictionary.getString("MainFrame.jButtonVerify.ToolTipText"));
		jButtonSignDTS.setToolTipText(dictionary.getString("MainFrame.jButtonSignDTS.ToolTipText"));
		jButtonDTS.setToolTipText(dictionary.getString("MainFrame.jButtonDTS.ToolTipText"));
		jButtonPrefs.setToolTipText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
		jButtonRecipEncFile.setToolTipText(dictionary.getString("MainFrame.jButtonRecipEncFile.ToolTipText"));


		
		// ----------- end Jtoolbar	------------------------------------------------------------------------------------
		
		
		jButtonLoginLogout.setText( dictionary.getString("MainFrame.jButtonLogin.ToolTipText") );
		jButtonSign.setText(dictionary.getString("MainFrame.jMenuItemSign.label"));
		jButtonCiph.setText(dictionary.getString("MainFrame.jMenuItemCiph.label"));
		jButtonSignCiph.setText(dictionary.getString("MainFrame.jMenuItemSignCiph.label"));
		jButtonVerify.setText(dictionary.getString("MainFrame.jMenuItemVerify.label"));
		jButtonSignDTS.setText(dictionary.getString("MainFrame.jMenuItemSignDTS.label"));
		jButtonDTS.setText(dictionary.getString("MainFrame.jMenuItemReqTST.label"));
		jButtonPrefs.setText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
		jButtonSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignMulti.label"));
		jButtonRecipEncFile.setText(dictionary.getString("MainFrame.jMenuItemRecipEncFile.label"));

		if(allowRemoteSign) {
			jButtonRemoteSign.setText(dictionary.getString("MainFrame.jMenuItemRemoteSign.label"));
		}

		// Both widgets are created in jbInit and are null before it.
		bersaglioText.setText(dictionary.getString("MainFrame.DragAndDrop.info"));
		labelCopyRight.setText(" File Protector "+ Version.getVersion() + " - " + dictionary.getString("Mainframe.copyright")+" " + dictionary.getString("Mainframe.all.right")+ " - www.vendor.example");

		
		// pack recomputes the size because translated texts change the widths of the buttons.
		this.pack();
		this.repaint();

	}


	/**
	 * Builds the menus, toolbar, drop area, message area and status bar, and wires each entry to
	 * its wizard. It reads cfg and dictionary throughout, so it runs after both are loaded, and it
	 * leaves the frame disabled for init to enable. Most token-dependent entries start disabled
	 * until initPS enables them.
	 */
	private void jbInit() throws Exception {
		getContentPane().setLayout(borderLayoutDSU);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setFont(currentFont);
		setResizable(true);
		setIconImage(imageMainFrame.getImage());
		// On Linux the size is fixed instead of packed, and setVisible skips pack there as well,
		// so on that platform the window is not resized to its preferred size.
		if (System.getProperty("os.name").toLowerCase().startsWith("linux")) {
			trace("[jbInit] Running on LINUX OS...");
			setSize(300, 80);
		} else
			pack();
		// The font is rebuilt from the configuration and registered as the default for labels,
		// fields, text areas and buttons before any component below is created.
		currentFont = new Font(cfg.getElement("prefs.gui.font.name", "Tahoma"),
				Font.PLAIN, cfg.getIntElement("prefs.gui.font.size", FPConfigFile.DEF_FONT_SIZE));
		UIManager.put("Label.font", currentFont);
		UIManager.put("TextField.font", currentFont);
		UIManager.put("TextArea.font", currentFont);
		UIManager.put("Button.font", currentFont);
		setTitle(dictionary.getString("MainFrame.Title"));

		// The feature flags are read first because the menu and toolbar layout below depends on
		// them.
		allowRemoteSign = cfg.getBinElement(cfg.ALLOW_REMOTE_SIGN, true);
		showCiphLDAP = cfg.getBinElement(cfg.SHOW_CIPH_LDAP, false);
		showSignMulti = cfg.getBinElement(cfg.SHOW_SIGN_MULTI, false);
		showPrefs = cfg.getBinElement(cfg.SHOW_PREFS, true);
		allowTokenConfig = cfg.getBinElement("allowTokenConfig", true);
		allowKeyManager = cfg.getBinElement(cfg.ALLOW_KEY_MANAGER, true);
		allowShowCert = cfg.getBinElement(cfg.ALLOW_SHOW_CERT, true);
		allowCDBupdate = cfg.getBinElement(cfg.ALLOW_CDB_UPDATE, true);

		// Build menus
		jMenuBarDSU.setFont(currentFont);
		jMenuBarDSU.setDoubleBuffered(true);
		jMenuBarDSU.add(jMenuFile);
		jMenuBarDSU.add(jMenuSetup);
		jMenuBarDSU.add(jMenuTools);
		jMenuBarDSU.add(jMenuHelp);
		jMenuFile.setFont(currentFont);
		jMenuFile
				.setText(dictionary.getString("MainFrame.menuFile.label"));
		jMenuFile.setMnemonic(jMenuFile.getText().charAt(0));
		Utils.showMnemonic(jMenuFile, 0);
		// Verification items
		jMenuFile.add(jMenuItemVerify);
		jMenuFile.add(jMenuItemVerifyDir);
		jMenuFile.add(jMenuItemVerifyFingerprint);
		// The legacy UI adds timestamp verification and the m7m parser to the File menu.
		if (bLegacyUI) {
			jMenuFile.add(jMenuItemVerifyTST);
			jMenuFile.add(jMenuItemParseM7M);
		}
		// Signing items
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemSign);
		jMenuFile.add(jMenuItemSignXML);
		jMenuFile.add(jMenuItemSignPDF);
		// Remote single-file and remote multi-file items get their own separated groups, and only
		// when remote signing is allowed.
		if (allowRemoteSign) {
			jMenuFile.addSeparator();
			jMenuFile.add(jMenuItemRemoteSign);
			jMenuFile.add(jMenuItemRemoteSignXML);
			jMenuFile.add(jMenuItemRemoteSignPDF);
		}

		if (allowRemoteSign) {
			jMenuFile.addSeparator();
			jMenuFile.add(jMenuItemRemoteSignMulti);
			jMenuFile.add(jMenuItemRemoteSignMultiPDF);
			jMenuFile.add(jMenuItemRemoteSignMultiXML);
		}

		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemSignDirectory);
		jMenuFile.add(jMenuItemSignMulti);
		jMenuFile.add(jMenuItemSignMultiPDF);
		jMenuFile.add(jMenuItemSignMultiXML);
		// Encryption items
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemCiph);
		jMenuFile.add(jMenuItemSignCiph);
		if (bLegacyUI)
			jMenuFile.add(jMenuItemRecipEncFile);
		if (showCiphLDAP) {
			jMenuFile.addSeparator();
			jMenuFile.add(jMenuItemEncryptDir);
			jMenuFile.add(jMenuItemDecryptDir);
		}
		// Timestamp item
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemReqTST);
		// Hash item
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemHASH);
		// Exit item
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemExit);
		jMenuItemVerify.setFont(currentFont);
		jMenuItemVerify.setText(dictionary.getString("MainFrame.jMenuItemVerify.label"));
		jMenuItemVerify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyWizard();
				refresh();
			}
		});
		jMenuItemVerifyDir.setFont(currentFont);
		jMenuItemVerifyDir.setText(dictionary.getString("MainFrame.jMenuItemVerifyDir.label"));
		jMenuItemVerifyDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyDirectory();
				refresh();
			}
		});
		jMenuItemVerifyFingerprint.setFont(currentFont);
		jMenuItemVerifyFingerprint.setText(dictionary.getString("MainFrame.jMenuItemVerifyFingerprints.label"));
		jMenuItemVerifyFingerprint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyFingerprints();
				refresh();
			}
		});
		jMenuItemSign.setFont(currentFont);
		jMenuItemSign.setText(dictionary.getString("MainFrame.jMenuItemSign.label"));
		jMenuItemSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signWizard();
				refresh();
			}
		});
		// Signing entries start disabled; initPS enables them once the token is ready, and closePS
		// disables them again.
		jMenuItemSign.setEnabled(false);

		// Remote items are configured only when allowed; otherwise they are never added, labelled
		// or wired.
		if (allowRemoteSign) {
			jMenuItemRemoteSign.setFont(currentFont);
			jMenuItemRemoteSign.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSign.label"));
			jMenuItemRemoteSign.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					signRemoteWizard(RemoteSignType.CADES);
					refresh();
				}
			});
			jMenuItemRemoteSign.setEnabled(false);
		}

		if (allowRemoteSign) {
			jMenuItemRemoteSignXML.setFont(currentFont);
			jMenuItemRemoteSignXML.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignXML.label"));
			jMenuItemRemoteSignXML.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					signRemoteWizard(RemoteSignType.XADES);
					refresh();
				}
			});
			jMenuItemRemoteSignXML.setEnabled(false);
		}

		if (allowRemoteSign) {
			jMenuItemRemoteSignPDF.setFont(currentFont);
			jMenuItemRemoteSignPDF.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignPDF.label"));
			jMenuItemRemoteSignPDF.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					signRemoteWizard(RemoteSignType.PADES);
					refresh();
				}
			});
			jMenuItemRemoteSignPDF.setEnabled(false);
		}

		jMenuItemSignXML.setFont(currentFont);
		jMenuItemSignXML.setText(dictionary.getString("MainFrame.jMenuItemSignXML.label"));
		jMenuItemSignXML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signXMLWizard();
				refresh();
			}
		});
		jMenuItemSignXML.setEnabled(false);
		jMenuItemSignPDF.setFont(currentFont);
		jMenuItemSignPDF.setText(dictionary.getString("MainFrame.jMenuItemSignPDF.label"));
		jMenuItemSignPDF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signPDFWizard();
				refresh();
			}
		});
		jMenuItemSignPDF.setEnabled(false);
		jMenuItemSignDirectory.setFont(currentFont);
		jMenuItemSignDirectory.setText(dictionary.getString("MainFrame.jMenuItemSignDirectory.label"));
		jMenuItemSignDirectory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signDirectory();
				refresh();
			}
		});
		jMenuItemSignDirectory.setEnabled(false);

		// The multi-sign items show either the multi labels or the file-set labels according to
		// showSignMulti; their actions are the same either way.
		jMenuItemSignMulti.setFont(currentFont);
		if (allowRemoteSign) {
			jMenuItemRemoteSignMulti.setFont(currentFont);
			jMenuItemRemoteSignMultiPDF.setFont(currentFont);
			jMenuItemRemoteSignMultiXML.setFont(currentFont);
		}
		jMenuItemSignMultiPDF.setFont(currentFont);
		jMenuItemSignMultiXML.setFont(currentFont);
		if (showSignMulti) {
			jMenuItemSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignMulti.label"));
			if(allowRemoteSign) {
				jMenuItemRemoteSignMulti.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignMulti.label"));
				jMenuItemRemoteSignMultiPDF.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignMultiPDF.label"));
				jMenuItemRemoteSignMultiXML.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignMultiXML.label"));
			}
			jMenuItemSignMultiPDF.setText(dictionary
				.getString("MainFrame.jMenuItemSignMultiPDF.label"));
			jMenuItemSignMultiXML.setText(dictionary
				.getString("MainFrame.jMenuItemSignMultiXML.label"));
		} else {
			jMenuItemSignMulti.setText(dictionary
					.getString("MainFrame.jMenuItemSignFileSet.label"));
			if(allowRemoteSign) {
				jMenuItemRemoteSignMulti.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignFileSet.label"));
				jMenuItemRemoteSignMultiPDF.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignFileSetPDF.label"));
				jMenuItemRemoteSignMultiXML.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignFileSetXML.label"));
			}
			jMenuItemSignMultiPDF.setText(dictionary
					.getString("MainFrame.jMenuItemSignFileSetPDF.label"));
			jMenuItemSignMultiXML.setText(dictionary
					.getString("MainFrame.jMenuItemSignFileSetXML.label"));
		}

		// The argument is the signature type, 1 plain, 2 PDF and 3 XML, for both the local and the
		// remote variants.
		jMenuItemSignMulti.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signMulti(1);
				refresh();
			}
		});
		jMenuItemSignMulti.setEnabled(false);

		if(allowRemoteSign) {
			jMenuItemRemoteSignMulti.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					signMulti(1, true);
					refresh();
				}
			});
			jMenuItemRemoteSignMulti.setEnabled(false);

			jMenuItemRemoteSignMultiPDF.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					signMulti(2, true);
					refresh();
				}
			});
			jMenuItemRemoteSignMultiPDF.setEnabled(false);

			jMenuItemRemoteSignMultiXML.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					signMulti(3, true);
					refresh();
				}
			});
			jMenuItemRemoteSignMultiXML.setEnabled(false);
		}

		jMenuItemSignMultiPDF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signMulti(2);
				refresh();
			}
		});
		jMenuItemSignMultiPDF.setEnabled(false);
		jMenuItemSignMultiXML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signMulti(3);
				refresh();
			}
		});
		jMenuItemSignMultiXML.setEnabled(false);

		jMenuItemCiph.setFont(currentFont);
		jMenuItemCiph.setText(dictionary.getString("MainFrame.jMenuItemCiph.label"));
		jMenuItemCiph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ciphWizard();
				refresh();
			}
		});
		jMenuItemSignCiph.setFont(currentFont);
		jMenuItemSignCiph.setText(dictionary.getString("MainFrame.jMenuItemSignCiph.label"));
		jMenuItemSignCiph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signCiphWizard();
				refresh();
			}
		});
		jMenuItemSignCiph.setEnabled(false);
		jMenuItemRecipEncFile.setFont(currentFont);
		jMenuItemRecipEncFile.setText(dictionary.getString("MainFrame.jMenuItemRecipEncFile.label"));
		jMenuItemRecipEncFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				encryptRecipient();
				refresh();
			}
		});
		jMenuItemReqTST.setFont(currentFont);
		jMenuItemReqTST.setText(dictionary.getString("MainFrame.jMenuItemReqTST.label"));
		jMenuItemReqTST.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestTimestamp();
				refresh();
			}
		});
		// Timestamp, hash and m7m parsing need no token, so they start enabled; checkDTSButtons
		// later decides the timestamp request from configuration.
		jMenuItemReqTST.setEnabled(true);
		jMenuItemVerifyTST.setFont(currentFont);
		jMenuItemVerifyTST.setText(dictionary.getString("MainFrame.jMenuItemVerifyTST.label"));
		jMenuItemVerifyTST.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyTimestamp();
				refresh();
			}
		});
		jMenuItemVerifyTST.setEnabled(true);
		jMenuItemHASH.setFont(currentFont);
		jMenuItemHASH.setText(dictionary.getString("MainFrame.jMenuItemHash.label"));
		jMenuItemHASH.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				calculateHash();
				refresh();
			}
		});
		jMenuItemHASH.setEnabled(true);

		jMenuItemParseM7M.setFont(currentFont);
		jMenuItemParseM7M.setText(dictionary.getString("MainFrame.jMenuItemParseM7M.label"));
		jMenuItemParseM7M.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				parseM7M();
				refresh();
			}
		});
		jMenuItemParseM7M.setEnabled(true);

		jMenuItemDecryptDir.setFont(currentFont);
		jMenuItemDecryptDir.setText(dictionary.getString("DecryptDirDialog.Title"));
		jMenuItemDecryptDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Menu launches pass no folder and no exit flag, so the folder is chosen
				// interactively and the program keeps running.
				decryptDirectory(null, false);
				refresh();
			}
		});
		jMenuItemDecryptDir.setEnabled(false);
		jMenuItemEncryptDir.setFont(currentFont);
		jMenuItemEncryptDir.setText(dictionary.getString("MainFrame.CiphDirDialog.Title"));
		jMenuItemEncryptDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The third argument true makes ciphDirLDAPWizard show a folder chooser first.
				ciphDirLDAPWizard(null, false, true);
				refresh();
			}
		});
		jMenuItemEncryptDir.setEnabled(false);
		jMenuItemExit.setFont(currentFont);
		jMenuItemExit.setText(dictionary.getString("MainFrame.jMenuItemExit.label"));
		// Exit goes through exitFP with confirmation, the same path the window close box takes.
		jMenuItemExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitFP();
			}
		});
		// Build Setup menu
		jMenuSetup.setFont(currentFont);
		jMenuSetup
				.setText(dictionary.getString("MainFrame.menuSetup.label"));
		jMenuSetup.setMnemonic(jMenuSetup.getText().charAt(0));
		Utils.showMnemonic(jMenuSetup, 0);
		// The device selection item is added only when token configuration is allowed, and the
		// change-PUK item only when SHOW_FPMAINFRAME_CHANGEPUK is set.
		if (allowTokenConfig) {
			jMenuSetup.add(jMenuItemSetupPS);
		}
		jMenuSetup.add(jMenuItemTokenInfo);
		jMenuSetup.add(jMenuItemShowATR);
		jMenuSetup.addSeparator();
		jMenuSetup.add(jMenuItemShowCert);
		jMenuSetup.add(jMenuItemChangePin);
		if (cfg.getBinElement(cfg.SHOW_FPMAINFRAME_CHANGEPUK, false))
			jMenuSetup.add(jMenuItemChangePUK);
		jMenuSetup.add(jMenuItemUnblockPIN);
		jMenuItemSetupPS.setFont(currentFont);
		jMenuItemSetupPS.setText(dictionary.getString("MainFrame.jMenuItemSetupPS.label"));
		jMenuItemSetupPS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectProtectedStorage();
				refresh();
			}
		});
		jMenuItemSetupPS.setEnabled(true);
		jMenuItemTokenInfo.setFont(currentFont);
		jMenuItemTokenInfo.setText(dictionary.getString("MainFrame.jMenuItemTokenInfo.label"));
		jMenuItemTokenInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showTokenInfo();
				refresh();
			}
		});
		jMenuItemTokenInfo.setEnabled(false);
		jMenuItemShowATR.setFont(currentFont);
		jMenuItemShowATR.setText(dictionary.getString("MainFrame.jMenuItemShowATR.label"));
		jMenuItemShowATR.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showATR();
				refresh();
			}
		});
		jMenuItemTokenInfo.setEnabled(true);
		jMenuItemShowCert.setFont(currentFont);
		jMenuItemShowCert.setText(dictionary.getString("MainFrame.jMenuItemShowCert.label"));
		jMenuItemShowCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCurrCertificate();
				refresh();
			}
		});
		jMenuItemManageLdap.setFont(currentFont);
		jMenuItemManageLdap.setText(dictionary.getString("MainFrame.jMenuItemManageLdap.label"));
		jMenuItemManageLdap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				manageLdap();
			}
		});
		jMenuItemManageLdap.setEnabled(true);

		// The Settings item is wired only when preferences are shown; the same flag decides
		// whether it is added to the Tools menu.
		if (showPrefs) {
			jMenuItemSettings.setFont(currentFont);
			jMenuItemSettings.setText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
			jMenuItemSettings.setEnabled(true);
			jMenuItemSettings.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					settings();
				}
			});
		}

		jMenuItemShowCert.setEnabled(false);
		jMenuItemChangePin.setFont(currentFont);
		jMenuItemChangePin.setText(dictionary.getString("MainFrame.jMenuItemChangePin.label"));
		jMenuItemChangePin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePin(null, false);
				refresh();
			}
		});
		jMenuItemChangePin.setEnabled(false);
		jMenuItemChangePUK.setFont(currentFont);
		jMenuItemChangePUK.setText(dictionary.getString("MainFrame.jMenuItemChangePUK.label"));
		jMenuItemChangePUK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePin(null, true);
				refresh();
			}
		});
		jMenuItemChangePUK.setEnabled(false);
		jMenuItemUnblockPIN.setFont(currentFont);
		jMenuItemUnblockPIN.setText(dictionary.getString("MainFrame.jMenuItemUnblockPIN.label"));
		jMenuItemUnblockPIN.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unblockPIN();
			}
		});
		jMenuItemUnblockPIN.setEnabled(false);
		// Tools menu
		jMenuTools.setFont(currentFont);
		jMenuTools.setText(dictionary.getString("MainFrame.menuTools.label"));
		jMenuTools.setMnemonic(jMenuTools.getText().charAt(0));
		Utils.showMnemonic(jMenuTools, 0);
		jMenuTools.add(jMenuItemKeyManager);
		jMenuTools.add(jMenuItemCertDB);
		if (allowCDBupdate)
			jMenuTools.add(jMenuItemUpdateCDB);
		jMenuTools.addSeparator();
		if (showPrefs)
			jMenuTools.add(jMenuItemSettings);
		jMenuTools.add(jMenuItemManageLdap);
		jMenuItemKeyManager.setFont(currentFont);
		jMenuItemKeyManager.setText(dictionary.getString("MainFrame.jMenuItenKeyMan.label"));
		// refresh runs before the key manager opens, so it starts from the current login state,
		// and again afterwards to pick up logins made inside it.
		jMenuItemKeyManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    refresh();
			    keyManager(false);
			    refresh();
			}
		});
		jMenuItemKeyManager.setEnabled(false);
		jMenuItemCertDB.setFont(currentFont);
		jMenuItemCertDB.setText(dictionary.getString("MainFrame.jMenuItemCertDB.label"));
		jMenuItemCertDB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCertDB();
			}
		});
		if (allowCDBupdate) {
			jMenuItemUpdateCDB.setFont(currentFont);
			jMenuItemUpdateCDB.setText(dictionary.getString("MainFrame.jMenuItemUpdateCDB.label"));
			// The menu update is verbose and forced, unlike checkUpdateCDB, which runs it silent
			// and unforced.
			jMenuItemUpdateCDB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getTSL(true,true);
				}
	   		});
		}

		// Build Help menu
		jMenuHelp.setText(dictionary.getString("MainFrame.menuHelp.label"));
		jMenuHelp.setMnemonic(jMenuHelp.getText().charAt(0));
		Utils.showMnemonic(jMenuHelp, 0);
		jMenuHelp.setFont(currentFont);
		jMenuHelp.add(jMenuItemIndex);
		// F1 opens the help index.
		jMenuItemIndex.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		jMenuHelp.addSeparator();
		jMenuHelp.add(jMenuItemHomepage);
		jMenuHelp.add(jMenuItemUpdates);
		jMenuHelp.addSeparator();
		jMenuHelp.add(jMenuItemAbout);
		jMenuItemAbout.setText(dictionary.getString("MainFrame.menuHelpAbout.label"));
		jMenuItemAbout.setFont(currentFont);
		jMenuItemAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				helpAbout_actionPerformed(e);
			}
		});
		jMenuItemIndex.setText(dictionary.getString("MainFrame.jMenuItemIndex.label"));
		jMenuItemIndex.setFont(currentFont);
		jMenuItemIndex.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});
		if (showSignMulti)
			jMenuItemHomepage
					.setText(dictionary.getString("MainFrame.jMenuItemHomepageBDI.label"));
		else
			jMenuItemHomepage.setText(dictionary.getString("MainFrame.jMenuItemHomepage.label"));
		jMenuItemHomepage.setFont(currentFont);
		jMenuItemHomepage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showHomepage();
			}
		});
		jMenuItemUpdates.setText(dictionary.getString("MainFrame.jMenuItemUpdates.label"));
		jMenuItemUpdates.setFont(currentFont);
		// Configuration can hide the manual update check; the listener is attached either way.
		boolean manUpd = cfg.getBinElement(cfg.MAN_UPDATE_ENABLED, true);
		jMenuItemUpdates.setVisible(manUpd);
		jMenuItemUpdates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkUpdateFP(true);
			}
		});
		// Build toolbar
		toolBar.setBorder(null);
		toolBar.setDoubleBuffered(true);
		toolBar.setFloatable(false);
		toolBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Toolbar order: login, verify, sign, optional remote sign, sign with timestamp, encrypt,
		// sign and encrypt, optional recipient encryption, timestamp, then optional multi-sign and
		// settings.
		toolBar.add(jButtonLoginLogout, null);
		toolBar.add(jButtonVerify, null);
		toolBar.add(jButtonSign, null);
		if (allowRemoteSign)
			toolBar.add(jButtonRemoteSign, null);
		toolBar.add(jButtonSignDTS, null);
		toolBar.add(jButtonCiph, null);
		toolBar.add(jButtonSignCiph, null);
		if (bLegacyUI)
			toolBar.add(jButtonRecipEncFile, null);
		toolBar.add(jButtonDTS, null);
		if (showSignMulti)
			toolBar.add(jButtonSignMulti, null);
		if (showPrefs)
			toolBar.add(jButtonPrefs, null);
		jButtonLoginLogout.setIcon(imageLogin);
		jButtonLoginLogout.setText(dictionary.getString("MainFrame.jButtonLogin.ToolTipText"));
		jButtonLoginLogout.setMargin(new Insets(2, 2, 2, 2));
		jButtonLoginLogout.setToolTipText(dictionary.getString("MainFrame.jButtonLogin.ToolTipText"));
		// Login stays disabled until initPS succeeds.
		jButtonLoginLogout.setEnabled(false);
		jButtonLoginLogout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The login state is refreshed before toggling, so loginLogout acts on the token's
				// real state rather than on a stale flag.
				refresh();
				loginLogout();
				refresh();
			}
		});
		jButtonSign.setIcon(imageSign);
		jButtonSign.setText(dictionary.getString("MainFrame.jMenuItemSign.label"));
		jButtonSign.setMargin(new Insets(2, 2, 2, 2));
		jButtonSign.setToolTipText(dictionary.getString("MainFrame.jButtonSign.ToolTipText"));
		jButtonSign.setEnabled(false);
		jButtonSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signWizard();
				refresh();
			}
		});

		if (allowRemoteSign) {
			jButtonRemoteSign.setIcon(imageSignRemote);
			jButtonRemoteSign.setText(dictionary.getString("MainFrame.jMenuItemRemoteSign.label"));
			jButtonRemoteSign.setMargin(new Insets(2, 2, 2, 2));
			jButtonRemoteSign.setEnabled(false);
			jButtonRemoteSign.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					signRemoteWizard(RemoteSignType.CADES);
					refresh();
				}
			});
		}

		jButtonCiph.setIcon(imageCiph);
		jButtonCiph.setText(dictionary.getString("MainFrame.jMenuItemCiph.label"));
		jButtonCiph.setMargin(new Insets(2, 2, 2, 2));
		jButtonCiph.setToolTipText(dictionary.getString("MainFrame.jButtonCiph.ToolTipText"));
		jButtonCiph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ciphWizard();
				refresh();
			}
		});
		jButtonSignCiph.setIcon(imageSignCiph);
		jButtonSignCiph.setText(dictionary.getString("MainFrame.jMenuItemSignCiph.label"));
		jButtonSignCiph.setMargin(new Insets(2, 2, 2, 2));
		jButtonSignCiph.setToolTipText(dictionary.getString("MainFrame.jButtonSignCiph.ToolTipText"));
		jButtonSignCiph.setEnabled(false);
		jButtonSignCiph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signCiphWizard();
				refresh();
			}
		});
		jButtonVerify.setIcon(imageVerify);
		jButtonVerify.setText(dictionary.getString("MainFrame.jMenuItemVerify.label"));
		jButtonVerify.setMargin(new Insets(2, 2, 2, 2));
		jButtonVerify.setToolTipText(dictionary.getString("MainFrame.jButtonVerify.ToolTipText"));
		// Verification needs no token, so it is usable from the start.
		jButtonVerify.setEnabled(true);
		jButtonVerify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyWizard();
				refresh();
			}
		});
		jButtonSignDTS.setIcon(imageSignDTS);
		jButtonSignDTS.setText(dictionary.getString("MainFrame.jMenuItemSignDTS.label"));
		jButtonSignDTS.setMargin(new Insets(2, 2, 2, 2));
		jButtonSignDTS.setToolTipText(dictionary.getString("MainFrame.jButtonSignDTS.ToolTipText"));
		jButtonSignDTS.setEnabled(false);
		jButtonSignDTS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signTSWizard();
				refresh();
			}
		});
		// TS request-only is always available
		jButtonDTS.setIcon(imageDTS);
		jButtonDTS.setText(dictionary.getString("MainFrame.jMenuItemReqTST.label"));
		jButtonDTS.setMargin(new Insets(2, 2, 2, 2));
		jButtonDTS.setToolTipText(dictionary.getString("MainFrame.jButtonDTS.ToolTipText"));
		jButtonDTS.setEnabled(true);
		jButtonDTS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestTimestamp();
				refresh();
			}
		});
		jButtonRecipEncFile.setIcon(imageRecipEncFile);
		jButtonRecipEncFile.setText(dictionary.getString("MainFrame.jMenuItemRecipEncFile.label"));
		jButtonRecipEncFile.setMargin(new Insets(2, 2, 2, 2));
		jButtonRecipEncFile.setToolTipText(dictionary.getString("MainFrame.jButtonRecipEncFile.ToolTipText"));
		jButtonRecipEncFile.setEnabled(true);
		jButtonRecipEncFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				encryptRecipient();
				refresh();
			}
		});

		if (showPrefs) {
			jButtonPrefs.setIcon(imagePrefs);
			jButtonPrefs.setText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
			jButtonPrefs.setMargin(new Insets(2, 2, 2, 2));
			jButtonPrefs.setToolTipText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
			jButtonPrefs.setEnabled(true);
			jButtonPrefs.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					settings();
					refresh();
				}
			});
		}
		if (showSignMulti) {
			jButtonSignMulti.setIcon(imageSignMulti);
			jButtonSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignMulti.label"));
			jButtonSignMulti.setMargin(new Insets(2, 2, 2, 2));
			jButtonSignMulti.setEnabled(true);
			jButtonSignMulti.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					signMulti(1);
					refresh();
				}
			});
		}

		// Create the frame layout
		setJMenuBar(jMenuBarDSU);
		// Create the main window area
		msgArea.setEditable(false);
		// init replaces this font at its end with a plain Courier font.
		msgArea.setFont(new Font("Monospaced", Font.BOLD, 12));
		msgArea.setRows(10);
		msgArea.setMargin(new Insets(4, 4, 4, 4));
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(msgArea);
		// Both scroll bars stay visible, so the layout does not shift when long lines arrive.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setAutoscrolls(true);
		// The drop target is a transparent, non-editable text area laid over an image, showing the
		// drop hint from the dictionary.
		bersaglioText = new JTextArea();
		bersaglioText.setPreferredSize(new Dimension(256, 256));
		bersaglioText.setFont(new java.awt.Font("Tahoma", 0, 12));
		bersaglioText.setEditable(false);
		bersaglioText.setText(dictionary.getString("MainFrame.DragAndDrop.info"));
		bersaglioText.setWrapStyleWord(true);
		bersaglioText.setLineWrap(true);
		bersaglioText.setOpaque(false);
		bersaglioText.setMargin(new Insets(6, 6, 6, 6));
		// Two borders are prepared: the white-lined one is set as the resting border and the
		// red-lined one is handed to FileDrop.
		Border normalBorder = new CompoundBorder(new EtchedBorder(), new CompoundBorder(
				new LineBorder(Color.white, 2), UIManager.getBorder("TextArea.border")));
		Border activeBorder = new CompoundBorder(new EtchedBorder(), new CompoundBorder(
				new LineBorder(Color.red, 2), UIManager.getBorder("TextArea.border")));
		bersaglioText.setBorder(normalBorder);
		// The layered pane has no layout manager, so both children get explicit bounds at the
		// origin; the text area in DRAG_LAYER sits above the image in DEFAULT_LAYER.
		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setPreferredSize(new Dimension(256, 256));
		layeredPane.setMinimumSize(new Dimension(256, 256));
		layeredPane.add(bersaglioText, JLayeredPane.DRAG_LAYER);
		bersaglioText.setBounds(new Rectangle(new Point(0, 0), bersaglioText.getPreferredSize()));
		JLabel targetLabel = new JLabel();
		targetLabel.setIcon(new ImageIcon(this.getClass().getResource(
				"/images/drag-n-drop-target.png")));
		layeredPane.add(targetLabel, JLayeredPane.DEFAULT_LAYER);
		targetLabel.setBounds(new Rectangle(new Point(0, 0), targetLabel.getPreferredSize()));
		// Dropped items are routed by kind. Only the first entry is used: files go by extension
		// and folders go to folder signing.
		new FileDrop(bersaglioText, activeBorder, new FileDrop.Listener() {
			public void filesDropped(java.io.File[] files) {
				try {
					if (files == null || files.length == 0)
						return;
					// Drops are ignored while the frame is disabled, which includes the time
					// before init finishes.
					if (!FPMainFrameIsEnabled())
						return;
					// The canonical path resolves links and relative parts; an IOException here
					// ends the handler silently.
					String droppedFileName = files[0].getCanonicalPath();
					File droppedFile = new File(droppedFileName);
					if (droppedFile.isFile()) {
						// Extensions are matched against the lowercased file name using the
						// configured suffix, so report.P7M matches the default p7m. Signed,
						// encrypted, timestamp-response and timestamped-data files all go to
						// verification, tested in that order.
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("signed.extension", "p7m"))) {
							verifyWizard(droppedFileName);
							return;
						}
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("ciphered.extension", "p7e"))) {
							verifyWizard(droppedFileName);
							return;
						}
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("tst.extension", "tsr"))) {
							verifyWizard(droppedFileName);
							return;
						}
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("tsd.extension", "tsd"))) {
							verifyWizard(droppedFileName);
							return;
						}
						// PDFs go to the PDF signer only when prefs.dragndrop.pdf.signaturetype is
						// pdf, compared ignoring case; otherwise they fall through to the generic
						// signature.
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("pdf.extension", "pdf"))
								&& cfg.getElement("prefs.dragndrop.pdf.signaturetype", "pdf")
										.compareToIgnoreCase("pdf") == 0) {
							if (isVerifyOnlyMode())
								return;
							signPDFWizard(droppedFileName, false);
							return;
						}

						// Any other file is signed with the generic wizard; in verify-only mode
						// signing drops are ignored.
						if (isVerifyOnlyMode())
							return;
						signWizard(droppedFileName, false);
						return;
					}

					// Folders are signed as a whole unless the mode is verify-only; an item that
					// is neither a file nor a folder is ignored.
					if (droppedFile.isDirectory()) {
						if (isVerifyOnlyMode())
							return;
						signDirectory(droppedFileName, false);
						return;
					}
				} catch (IOException e) {
				}
			}
		});
		// JToolbar status
		JToolBar statusBar = new JToolBar();
		statusBar.setFloatable(false);
		statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
		labelCopyRight = new JLabel();
		labelCopyRight.setText(" File Protector " + Version.getVersion() + " - "
				+ dictionary.getString("Mainframe.copyright") + " "
				+ dictionary.getString("Mainframe.all.right") + " - www.vendor.example");
		statusBar.add(labelCopyRight);
		// Drop area + main window area
		JPanel mainPane = new JPanel();
		mainPane.setLayout(new GridBagLayout());
		// In the grid, the drop area has weight 0 and keeps its 256 by 256 size, the message area
		// takes all extra space, and the status bar spans both columns in the second row.
		mainPane.add(layeredPane, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(2, 6, 7, 5), 0, 0));
		mainPane.add(scrollPane, new GridBagConstraints(1, 0, 1, 1, 100.0D, 100.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 4, 7, 4),
				0, 0));
		mainPane.add(statusBar, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 4, 4, 4),
				4, 4));

		// Minimum window size; refreshText later lowers it.
		setMinimumSize(new Dimension(945, 400));
		// Toolbar + main panel
		getContentPane().add(toolBar, BorderLayout.PAGE_START);
		getContentPane().add(mainPane, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(null);
		// The frame is built disabled, and init enables it as its last step once the token and the
		// messages are set up.
		setEnabled(false);
	}

     
     
      
    /**
     * Enables or disables every top-level menu and toolbar button at once. When enabling,
     * checkDTSButtons runs afterwards, so the timestamp and remote-sign controls return to their
     * configuration-based state instead of staying enabled regardless.
     */
    public void setEnableMenusAndButton(boolean stato) {
        for (int i=0; i<jMenuBarDSU.getComponentCount(); i++) 
            jMenuBarDSU.getComponent(i).setEnabled(stato);
        for (int i=0; i<toolBar.getComponentCount(); i++) 
            toolBar.getComponent(i).setEnabled(stato); 
        if (stato) checkDTSButtons();
    }

    
    public void appendToMsgArea(String s) {
    	// Moving the caret to the end of the document scrolls the area to the newest line.
    	msgArea.append(s+"\n");
    	msgArea.setCaretPosition(msgArea.getDocument().getLength());
    }

    
    /**
     * Exposes the enabled state; the drop handler uses it to ignore drops until init enables the
     * frame.
     */
    public boolean FPMainFrameIsEnabled(){
       
      return isEnabled();
               
    }

    
    public boolean isVerifyOnlyMode()
    {
       return verifyOnly;
    }

    

    public boolean isBasicMode()
    {
       return basic;
    }


    /**
     * Repacks before showing, except on Linux, where jbInit sets a fixed size.
     */
    public void setVisible(boolean value)
    {
       // if not on LINUX, recalculates Jwindows size
       if (!System.getProperty("os.name").toLowerCase().startsWith("linux")) {pack();}
       super.setVisible(value);
    }


   
    public boolean dbLogin()
    {
       try {
          // Shows the certificate-store login dialog with null and false for its last two
          // arguments and makes no automatic login attempt. True means only that the dialog was
          // built and shown, not that the login succeeded; a constructor exception is reported as
          // a configuration error and gives false.
          DBLogin dblogin = new DBLogin( this,
                                         dictionary.getString("DBLogin.title"),
                                         null, // no file protector
                                         false);  // no keymanager

          dblogin.setVisible(true);
          return true;

       }
       catch (Exception e) {
          // param config problem
          JOptionPane.showMessageDialog( this, 
                                   e.getMessage(), 
                                   dictionary.getString("MainFrame.Title.ErrorCfgFile"), 
                                   JOptionPane.ERROR_MESSAGE);  
           return false;   
       }
     }


    public boolean dbLogin(FileProtector fp, boolean keyManager)
    {
       try {
          DBLogin dblogin = new DBLogin( this,
                                         dictionary.getString("DBLogin.title"),
                                         fp,keyManager);
 
          // An automatic login is tried first, and the dialog is shown only when it fails. The
          // result only reports whether the dialog could be created.
          if (!dblogin.doAutoLogin())
             dblogin.setVisible(true);
 
          return true;
       }
       catch (Exception e) {
          // param config problem
          JOptionPane.showMessageDialog( this, 
                                   e.getMessage(), 
                                   dictionary.getString("MainFrame.Title.ErrorCfgFile"), 
                                   JOptionPane.ERROR_MESSAGE);
          return false;   
       }
    }


   public void howToDialog(FileProtector fp)
   {
      try {
         // Any exception while creating or showing the dialog is reported as a configuration
         // error.
         HowToDialog htDialog = new HowToDialog( this,true,
                                                 dictionary.getString("HowToDialog.sign.title"), fp);
         htDialog.setVisible(true);
      }
      catch (Exception e) {
         // param config problem
         JOptionPane.showMessageDialog( this, 
                                  e.getMessage(), 
                                  dictionary.getString("MainFrame.Title.ErrorCfgFile"), 
                                  JOptionPane.ERROR_MESSAGE);  
      }
   }
   
    
    public boolean init() {
        // Runs the full start-up, token included.
        return init(true);
    }

    
    /**
     * Full start-up sequence. initPS false skips token initialization, and verify-only mode forces
     * it off. Returns false when the user configuration, the validation settings or the GUI
     * construction fail; a missing LDAP file, log file or token only produces a warning and
     * start-up goes on.
     */
    public boolean init(boolean initPS) {
    
       try {
       // load the user's parameter file
        FPMainFrame.cfg.loadUsrConfigFile(FPMainFrame.user_home +
                                                     FPMainFrame.FILE_SEP +
                                                     "fp.cfg");
        // Look-and-feel and language come first, so every later dialog, error boxes included, uses
        // them.
        setupLAF();
        
        // Missing keys get default values here, before anything reads them.
        updateConf();
     
       }
       catch (Exception e) {
          // param config problem
          JOptionPane.showMessageDialog( this, 
                                  e.getMessage(), 
                                  dictionary.getString("MainFrame.Title.ErrorCfgFile"), 
                                  JOptionPane.ERROR_MESSAGE);  
          return false; 
          }
       
       // after that we may (try to) load the LDAP data

       try 
          { ldapdb = new LdapIniFile( user_home+FILE_SEP+"ldap.db" ); }
       
       catch(IOException e) 
          {
            // A missing or unreadable ldap.db is only a warning; ldapdb keeps its previous value.
            JOptionPane.showMessageDialog( this,
                     dictionary.getString("MainFrame.ErrorLdapFile.message") ,
                     dictionary.getString("MainFrame.Title.ErrorLdapFile") ,
                     JOptionPane.WARNING_MESSAGE);
          }       
       
       // set timezone
       String tzdefault = TimeZone.getDefault().getID();
       
       // The configured time zone replaces the default of the whole JVM, which affects every later
       // date formatting.
       String tznew = FPMainFrame.cfg.getElement(FPConfigFile.TIMEZONE, FPConfigFile.DEF_TIMEZONE);
       TimeZone.setDefault(TimeZone.getTimeZone(tznew));
       
       // redirect log to the user's log file
       boolean whatlog = FPMainFrame.cfg.getBinElement("log.flag", true);
       
       // When log.flag is on, output is redirected to log.file, by default fp.log in the profile
       // folder; a failure shows a warning and start-up goes on.
       if (whatlog) {
          try {
             trace("Redirect log to user's log file: "+FPMainFrame.cfg.getElement("log.file",FPMainFrame.user_home + FPMainFrame.FILE_SEP + "fp.log"));
             SaveOutput.startUserLog(FPMainFrame.cfg.getElement("log.file",FPMainFrame.user_home + FPMainFrame.FILE_SEP + "fp.log"), profileName);
             trace("\n"+"- - - - - - - - - "+"\n"+"OPEN USER PROFILE"+"\n"+"- - - - - - - - -");
          }
          catch (Exception e) {
             System.err.println(e.getMessage());
             JOptionPane.showMessageDialog(this, dictionary.getString("MainFrame.Message.ErrorLogFile") + " " + FPMainFrame.cfg.getElement("log.file",FPMainFrame.user_home + FPMainFrame.FILE_SEP + "fp.log"), dictionary.getString("MainFrame.Title.ErrorLogFile"), JOptionPane.WARNING_MESSAGE);
          }
       }
       // enable trace
       trace = FPMainFrame.cfg.getIntElement("trace.flag", 0);
        
         
       // A trace.flag of 1 or higher turns tracing on; 0 or a negative value turns it off.
       if (trace >= 1) SaveOutput.setTrace(true);
       else                SaveOutput.setTrace(false);
       
       trace("TRACE = "+trace);
       trace("Timezone set to "+TimeZone.getDefault().getID() + " (default was "+tzdefault+")");
       trace("Operative System: " + System.getProperty("os.name"));
       trace("Operative System architecture: " + System.getProperty("os.arch"));
       trace("File Protector version " + Version.getVersion() );
       trace("Ellips CryptoAPI Version: "+it.sellatec.ellips.capi.core.Version.getMajor()+"."+it.sellatec.ellips.capi.core.Version.getMinor()+" release "+it.sellatec.ellips.capi.core.Version.getRelease());
       trace("JRE version " + System.getProperty("java.version"));
       trace(dictionary.getString("MainFrame.java.home")+" "+System.getProperty("java.home"));
   
    // update the configuration
    if (!updateArubaSignConf()) {
       // The validation settings must be rebuilt before the GUI, so a failure here ends start-up
       // without the frame ever being built.
       trace("[doLogin] unable to update configuration!");
       return false;
    }

    // jbInit runs only now, once cfg, language and fonts are final, because it reads all three.
    try {
      jbInit();
     }
    catch (Exception e) {
          JOptionPane.showMessageDialog( this, 
                                         e.getMessage(), 
                                         dictionary.getString("MainFrame.Title.ErrorCfgFile"), 
                                         JOptionPane.ERROR_MESSAGE); 
          return false;
         }      
   
    
       // check the application level mode
       setupAppMode();

       // Verify-only mode skips token initialization and hides every signing, encryption,
       // timestamp and login control; basic mode hides only the advanced ones.
       if (FPMainFrame.this.isVerifyOnlyMode())
       {
          initPS=false;

           // verification hide buttons 
           jButtonSign.setVisible(false);
           jButtonSignDTS.setVisible(false);
           jButtonSignCiph.setVisible(false);
           jButtonCiph.setVisible(false);
           // verification remove menu
           jMenuItemCiph.setVisible(false);
           jMenuSetup.setVisible(false);
           jMenuItemKeyManager.setVisible(false);
           jMenuItemSign.setVisible(false);
           if (allowRemoteSign) {
           jMenuItemRemoteSign.setVisible(false);
           jMenuItemRemoteSignPDF.setVisible(false);
           jMenuItemRemoteSignXML.setVisible(false);
           }
           jMenuItemSignXML.setVisible(false);
           jMenuItemSignPDF.setVisible(false);
           // verification hide directory submenus
           jMenuItemDecryptDir.setVisible(false);
           jMenuItemEncryptDir.setVisible(false);
           // verification remove menu with drop down list
           jMenuItemSignDirectory.setVisible(false);
           jMenuItemSignMulti.setVisible(false);
           if (allowRemoteSign) {
           jMenuItemRemoteSignMulti.setVisible(false); 
           jMenuItemRemoteSignMultiPDF.setVisible(false);
           jMenuItemRemoteSignMultiXML.setVisible(false);
           }
           jMenuItemSignMultiPDF.setVisible(false);
           jMenuItemSignMultiXML.setVisible(false);
           jMenuItemSignCiph.setVisible(false);

           // verification disable login  
           jButtonLoginLogout.setEnabled(false);
           // Login is both disabled and hidden, because no token is initialized in this mode.
           jButtonLoginLogout.setVisible(false);
           jButtonDTS.setVisible(false);
           jMenuItemReqTST.setVisible(false);
    
       }

       else if(isBasicMode())
           {
            // advanced button invisible
           setItemsVisible(false);
          }
             
       //--------------------------------
       // PROFILE SELECTION 
       //--------------------------------
       String tokenArgs[] = null;
       // The token type defaults to SoftToken; any value other than PKCS11Token or NetworkToken
       // takes the software branch.
       String tokenType = FPMainFrame.cfg.getElement("token.type","SoftToken");

       // initialize token (interactive version have no argvs)
       int error=0;
       // tokenInformation holds the description shown in the welcome text and in the error
       // message; it starts as a single space.
       String tokenInformation=" ";
       
       
       String url_software="https://www.pec.it/gestione-supporto-firma-digitale.aspx#software";
       String url_guida="https://guide.pec.it/soluzioni-firma-digitale/firma-remota/gestione-e-utilizzo-firma-remota.aspx";
        
       JPanel panel = new JPanel(new BorderLayout());
       
       // The notice is shown unless the popup.dismissione system property is set to something
       // other than true, and its links open in the system browser through Desktop.
       String dismissione = System.getProperty("popup.dismissione", "true");
       if ("true".equals(dismissione)) {
		       String textMessage = "<html>"
		       		+dictionary.getString("MainFrame.Help.Error.Dismesso")
		       		+ " <b>"+dictionary.getString("MainFrame.Help.Error.Dismesso1")+"</b> " 
		       		+dictionary.getString("MainFrame.Help.Error.Dismesso2")+"<br>" 
		               +dictionary.getString("MainFrame.Help.Error.Scarica")+" <a href='" + url_software + "'>"+dictionary.getString("MainFrame.Help.Error.Scarica.Link")+"</a> <br> <br> "
		               +dictionary.getString("MainFrame.Help.Error.Guide")+" <a href='" + url_guida + "'>"+dictionary.getString("MainFrame.Help.Error.Guide.Link")+"</a> "
		               
		               + "</html>";
		
		       JEditorPane jep = new JEditorPane("text/html", textMessage);
		       jep.setEditable(false);
		       // Registra un HyperlinkListener per gestire i click sui link
		       jep.addHyperlinkListener(new HyperlinkListener() {
		           // Only ACTIVATED events open the browser, so hover events are ignored; errors
		           // are printed and the dialog stays open.
		           public void hyperlinkUpdate(HyperlinkEvent e) {
		               if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
		                   try {
		                       Desktop.getDesktop().browse(new URI(e.getURL().toString()));
		                   } catch (Exception ex) {
		                       ex.printStackTrace();
		                   }
		               }
		           }
		       });
		       
		       panel.add(jep, BorderLayout.CENTER);
		       // The dialog is modal and has no parent, so start-up waits here until the user
		       // dismisses it.
		       JOptionPane.showMessageDialog(null, panel, "", JOptionPane.WARNING_MESSAGE);
       }
       
       // Token set-up depends on token.type: PKCS11Token, NetworkToken, or the software branch for
       // anything else.
       if (initPS)
       {
          trace("Initializing token...");
          
          // kscindex -1 means no known smartcard was selected, so the PKCS#11 library, slot and
          // flags come from the configuration; otherwise the index picks an entry of the
          // known-smartcard list.
          int kscindex=-1;
          if (tokenType.equals("PKCS11Token")) {  
 
             kscindex=FPMainFrame.cfg.getIntElement("token.ksc_pos",-1);
             if (kscindex==-1) {

                // The arguments are the library, the slot (default -1), the flags (default 0) and
                // a fixed 0 in the fourth position.
                tokenArgs = new String[4];
                tokenArgs[3] = "0";
                trace("PKCS11 Token");
                tokenArgs[0] = FPMainFrame.cfg.getElement("token.pkcs11_lib");
                trace("tokenArgs[0] "+tokenArgs[0]);
                tokenArgs[1] = FPMainFrame.cfg.getElement("token.pkcs11_slot","-1");
                trace("tokenArgs[1] "+tokenArgs[1]);
                tokenArgs[2] = FPMainFrame.cfg.getElement("token.pkcs11_flags","0");
                trace("tokenArgs[2] "+tokenArgs[2]);

                // The description comes from the first known library whose name equals the
                // configured one, ignoring case; an unknown library keeps the blank description. A
                // missing library name sets error 1, so initPS is skipped.
                KnownP11LibraryInfo[] kp11 = Token.getKnownP11Libraries();
                   
                if (tokenArgs[0] != null) {
                   for (int i=0;i<kp11.length;i++) {
                      if (kp11[i].getp11lib().compareToIgnoreCase(tokenArgs[0]) == 0) {
                            tokenInformation=" "+kp11[i].getDescription();
                            break;
                      }
                   }
                }
                else 
                   error=1;
             } else
             {
                // An index outside the known list is caught, logged and turned into error 1.
                KnownSmartcardInfo[] ksc = Token.getKnownSmartcards();
                try {
                    tokenInformation=" "+ksc[kscindex].getDescription();
                } catch (Exception e) {
                    ArubaSignLogger.get().error(e.getMessage(), e);
                    error=1;
                }
             }
          }
          else if (tokenType.equals("NetworkToken")) {

             // Network and software tokens both take the token path plus a fixed label, which also
             // becomes the displayed description.
             trace("Network Token");
             tokenArgs = new String[2];
             tokenArgs[0] = FPMainFrame.cfg.getElement("token.path");   

             trace("tokenArgs[0] "+tokenArgs[0]);
             tokenArgs[1] = "Ellips Network Token";
             trace("tokenArgs[1] "+tokenArgs[1]);
             tokenInformation=" "+tokenArgs[1];
          }
          else { // default == "SoftToken"

             trace("Software Token");

             tokenArgs = new String[2];
             tokenArgs[0] = FPMainFrame.cfg.getElement("token.path");
             
             trace("tokenArgs[0] "+tokenArgs[0]);
             tokenArgs[1] = "Ellips Software Token";
             trace("tokenArgs[1] "+tokenArgs[1]);
             tokenInformation=" "+tokenArgs[1];
      
          }
          
          // initPS runs only when the arguments were assembled without error; a nonzero result is
          // the error code from the token library.
          if(error==0)
          error = initPS(tokenType, tokenArgs, kscindex);


          // A token error is only a warning: start-up continues with the token-dependent actions
          // still disabled.
          if (error!=0){
             JOptionPane.showMessageDialog( this,
                dictionary.getString("MainFrame.Message.ErrorInitCard")+
                                           dictionary.getString("MainFrame.card.driver")+" "+tokenInformation+
                                           " " + dictionary.getString("MainFrame.card.driver.missing") , 
                     dictionary.getString("MainFrame.Title.ErrorInitCard"), 
                                           JOptionPane.WARNING_MESSAGE);
           
             
          }
          else trace("token correctly initialized");          
          
          trace("End token initialization.");
       }
       
       // formatta data dell'ultimo aggiornamento
       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
       // Fills lastFPAppUpdate, storing the current time when no valid value exists, so the format
       // call below always has a date.
       configureLastApplicationUpdate();
       String fp_string_update = sdf.format(lastFPAppUpdate);
       // log welcome message

       msgArea.setText("");
       msgArea.setFont(new Font("Courier new", Font.PLAIN, 12));
       appendToMsgArea(dictionary.getString("MainFrame.welcome.fp.ver")+" "+Version.getVersion());
       
     // print profile
       if (buildProfile != BuildProfile.PROFILE_STANDARD) {
          // per mostrare solo il profilo, bisogna togliere dalla stringa PROFILE_
          String profile=buildProfile.name().replace("PROFILE_", "");
          // The profile name is shown without its PROFILE_ prefix; the standard profile is not
          // mentioned at all.
          appendToMsgArea(dictionary.getString("MainFrame.versioneSoftware")+" "+profile);
       }
       appendToMsgArea(dictionary.getString("MainFrame.os.ver")+" "+System.getProperty("os.name"));
       appendToMsgArea(dictionary.getString("MainFrame.os.arch")+" "+System.getProperty("os.arch"));
       appendToMsgArea(dictionary.getString("MainFrame.java.home")+" "+System.getProperty("java.home"));
       appendToMsgArea(dictionary.getString("MainFrame.java.ver")+" "+System.getProperty("java.version"));
       appendToMsgArea(dictionary.getString("MainFrame.user.profile")+" "+profileName);
       // The token line appears only when a description was found; the initial single space trims
       // to nothing.
       if (tokenInformation!=null && tokenInformation.trim().length()>0) 
       appendToMsgArea(dictionary.getString("MainFrame.token")+" "+tokenInformation);
       appendToMsgArea(dictionary.getString("MainFrame.last.fp.update")+" "+fp_string_update);

       // The frame becomes usable only here, after every step above, and from now on drops are
       // accepted.
       this.setEnabled(true);
    
     return true;

    }


	/******************************************************************************/
	/**
	 * Reinizializza il token secondo il tipo indicato nel file di configurazione;
	 * in caso di errore mostra un messaggio all'utente
	 **/
	protected void reinitPS()
	{
		// Rebuilds the token arguments the same way init does and calls initPS again;
		// signRemoteWizard calls it after destroying the token.
		int error;
		String tokenType = cfg.getElement("token.type", "SoftToken");
		String tokenInformation = " ";

		String[] tokenArgs = null;

		trace("Initializing token...");
		int kscindex = -1;
		error = 0;
		if (tokenType.equals("PKCS11Token"))

		{

			kscindex = cfg.getIntElement("token.ksc_pos", -1);

			if (kscindex == -1)

			{ // Nessuna scheda specificata

				tokenArgs = new String[4];
				tokenArgs[3] = "0";
				trace("PKCS11 Token");

				tokenArgs[0] = cfg.getElement("token.pkcs11_lib");
				trace("tokenArgs[0] " + tokenArgs[0]);

				tokenArgs[1] = cfg.getElement("token.pkcs11_slot", "-1");
				trace("tokenArgs[1] " + tokenArgs[1]);

				tokenArgs[2] = cfg.getElement("token.pkcs11_flags", "0");
				trace("tokenArgs[2] " + tokenArgs[2]);

				// si reperisce l'informazione ulteriore in altro modo
				KnownP11LibraryInfo[] kp11 = Token.getKnownP11Libraries();

				if (tokenArgs[0] != null)
					for (int i = 0; i < kp11.length; i++)
					{
						if (kp11[i].getp11lib().compareToIgnoreCase(tokenArgs[0]) == 0)
						{
							tokenInformation = " " + kp11[i].getDescription();
							break;
						}
					}
				else

				{
					error = 1;
				}

			}

			else

			{ // si reperisce l'informazione in altro modo

				KnownSmartcardInfo[] ksc = Token.getKnownSmartcards();
				tokenInformation = " " + ksc[kscindex].getDescription();
			}

		}

		else if (tokenType.equals("NetworkToken"))

		{

			trace("Network Token");

			tokenArgs = new String[2];
			tokenArgs[0] = cfg.getElement("token.path");

			trace("tokenArgs[0] " + tokenArgs[0]);

			tokenArgs[1] = "Ellips Network Token";

			trace("tokenArgs[1] " + tokenArgs[1]);

			tokenInformation = " " + tokenArgs[1];

		}

		else

		{

			trace("Software Token");

			tokenArgs = new String[2];
			tokenArgs[0] = cfg.getElement("token.path");
			trace("tokenArgs[0] " + tokenArgs[0]);
			tokenArgs[1] = "Ellips Software Token";
			trace("tokenArgs[1] " + tokenArgs[1]);
			tokenInformation = " " + tokenArgs[1];

		}

		// *************************************************************************************//
		// ******************** INIZIALIZZAZIONE DEL TOKEN *************************************

		error = initPS(tokenType, tokenArgs, kscindex);

		// A nonzero code from initPS shows the same driver warning as init.
		if (error != 0)
		{

			JOptionPane
							.showMessageDialog(this,
											dictionary.getString("MainFrame.Message.ErrorInitCard")
															+ dictionary.getString("MainFrame.card.driver") + " " + tokenInformation + " "
															+ dictionary.getString("MainFrame.card.driver.missing"),
											dictionary.getString("MainFrame.Title.ErrorInitCard"), JOptionPane.WARNING_MESSAGE);

		}

		else

		{

			trace("token correctly initialized");
		}

	}


	/*********************************************************************************************************************************************/

	private void setupAppMode()
	{
		// A missing mode or FULL leaves both flags false. BASIC sets basic and VERIFY_ONLY sets
		// verifyOnly, compared ignoring case; any other value is traced and treated as full.
		String mode = cfg.getElement(FPConfigFile.APP_MODE);

		if (mode == null || (mode.compareToIgnoreCase(FPConfigFile.APP_MODE_FULL) == 0))
		{
			trace("prefs.app_mode is " + FPConfigFile.APP_MODE_FULL);
		}
		else if (mode.compareToIgnoreCase(FPConfigFile.APP_MODE_BASIC) == 0)
		{
			trace("prefs.app_mode is " + FPConfigFile.APP_MODE_BASIC);

			basic = true;
		}
		else if (mode.compareToIgnoreCase(FPConfigFile.APP_MODE_VERIFY_ONLY) == 0)
		{
			trace("prefs.app_mode is " + FPConfigFile.APP_MODE_VERIFY_ONLY);

			verifyOnly = true;
		}
		else
		{
			trace("prefs.app_mode is " + mode + " hence assuming Full Mode..." + FPConfigFile.APP_MODE_FULL);
		}
	}


	private void setItemsVisible(boolean visible)
	{
		// Shows or hides the advanced controls as one group; basic mode calls it with false, and
		// refreshGUILevel lets callers switch it later.
		jButtonCiph.setVisible(visible);
		jMenuItemCiph.setVisible(visible);
		jMenuItemSignCiph.setVisible(visible);
		jButtonSignDTS.setVisible(visible);
		jButtonDTS.setVisible(visible);
		jMenuItemSignCiph.setVisible(visible);
		jButtonSignCiph.setVisible(visible);
		jMenuItemSignXML.setVisible(visible);
		jMenuItemSignMultiXML.setVisible(visible);

		jMenuItemVerifyTST.setVisible(visible);
		jMenuItemReqTST.setVisible(visible);

		jMenuItemHASH.setVisible(visible);
		jMenuItemParseM7M.setVisible(visible);

		jMenuItemSetupPS.setVisible(visible);
		jMenuItemManageLdap.setVisible(visible);
		jMenuItemShowCert.setVisible(visible);
		jMenuItemShowATR.setVisible(visible);
		jMenuItemKeyManager.setVisible(visible);
		jMenuItemCertDB.setVisible(visible);

		jButtonPrefs.setVisible(visible);
	}


	public void refreshGUILevel(boolean visible)
	{
		setItemsVisible(visible);

		// Repacks after the change of visibility, so the toolbar width matches the visible
		// buttons.
		pack();

		repaint();

	}


	/*******************************************************************************/
	private void configureLastApplicationUpdate()
	{
		// Reads FP_APP_LAST_UPDATE in yyyyMMddHHmmss form and keeps a valid value. A missing or
		// unparsable value is replaced by the current time, written to the init configuration and
		// saved; a failed save only shows a warning.
		String lastUpdate = cfg.getElement(FPConfigFile.FP_APP_LAST_UPDATE, null);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		if (lastUpdate != null)
		{

			SaveOutput.println("[FileProtector]Last FP Application Update: " + lastUpdate);

			try
			{
				// parse del valore impostato
				lastFPAppUpdate = sdf.parse(lastUpdate);

				// A parsed value returns here without changing the configuration.
				return;  // all OK
			}
			catch (ParseException e)
			{
				SaveOutput.println("[FileProtector]FP Application Last Update ParseException: " + e.getMessage());
			}

		}
		else
		{
			SaveOutput.println("[FileProtector]Null Last FP Application Update");
		}

		// configurazione mancante o errata dunque procedo
		// come prima installazione
		lastFPAppUpdate = new Date();
		String thisUpdate = sdf.format(lastFPAppUpdate);

		// setInitElement writes to the init configuration, which is then saved with saveInitFile
		// rather than with the user configuration file.
		cfg.setInitElement(FPConfigFile.FP_APP_LAST_UPDATE, thisUpdate);

		SaveOutput.println("[FileProtector]Saving today's date as Last FP Application Update: " + thisUpdate);

		if (!cfg.saveInitFile())
		{
			JOptionPane
							.showMessageDialog(this, dictionary.getString("MainFrame.SaveCfg.Message"),
											dictionary.getString("MainFrame.SaveCfg.title"), JOptionPane.WARNING_MESSAGE);

		}
	}


	public void checkUpdateCDB()
	{		
		// Runs a silent, unforced trust-list update unless configuration forbids it; getTSL works
		// on its own thread, so this returns at once.
		boolean allowed = cfg.getBinElement(FPConfigFile.ALLOW_CDB_UPDATE, true);
		
		if (!allowed)
		{
			SaveOutput.println("[FileProtector]Not allowed updating CA CDB.");
		}
		else
		{
			getTSL(false, false);
		}		
	}


	/**
	 * Carica dal file update.conf il buildProfile del prodotto
	 * 
	 * @return true in caso di esito positivo dell'operazione, false altrimenti
	 */
	public static boolean updateBuildProfile()
	{

		// Reads the build profile from the third line of update.conf in the application folder.
		// Returns false when the file is absent or cannot be read or closed; in those cases
		// buildProfile keeps its previous value. An empty or missing third line, or an unknown
		// value, selects the standard profile.
		if (CMDLINE_StartedByIDE)
		{
			buildProfile = CMDLINE_Profile;
			return true;
		}

		FileInputStream objUpdateConf = null;
		BufferedReader br = null;
		String strUpdate = "";
		String strUpdateUpdater = "";
		String strProfile = "";

		// The application folder is the parent of the application path, with a trailing separator
		// appended.
		File appFile = new File(ApplicationUtils.getAppPath("FileProtector"));
		String appDir = appFile.getAbsoluteFile().getParent() + File.separator;

		String updateConfPath = appDir + "update.conf";

		File uc = new File(updateConfPath);
		if (!uc.exists())
		{
			// file assente
			return false;
		}

		boolean result = true;

		try
		{

			objUpdateConf = new FileInputStream(updateConfPath);

			br = new BufferedReader(new InputStreamReader(objUpdateConf));

			// The first two lines hold the update locations that checkUpdateFP uses; only the
			// third matters here.
			strUpdate = br.readLine();

			strUpdateUpdater = br.readLine();

			strProfile = br.readLine();
			
			if (strProfile != null && !strProfile.isEmpty())
			{

				// The match is exact and case-sensitive: profile=3 selects the fourth constant of
				// BuildProfile, while profile=9 or Profile=3 selects the standard one.
				if (strProfile.equals("profile=0"))
				{
					buildProfile = BuildProfile.PROFILE_STANDARD;
				}
				else if (strProfile.equals("profile=1"))
				{
					buildProfile = BuildProfile.PROFILE_MPS;
				}
				else if (strProfile.equals("profile=2"))
				{
					buildProfile = BuildProfile.PROFILE_INFOCAMERE;
				}
				else if (strProfile.equals("profile=3"))
				{
					buildProfile = BuildProfile.PROFILE_ENI;
				}
				else if (strProfile.equals("profile=4"))
				{
					buildProfile = BuildProfile.PROFILE_CARIGE;
				}
				else if (strProfile.equals("profile=5"))
				{
					buildProfile = BuildProfile.PROFILE_BOLZANO;
				}
				else if (strProfile.equals("profile=6"))
				{
					buildProfile = BuildProfile.PROFILE_BANCOPOPOLARE;
				}
				else if (strProfile.equals("profile=7"))
				{
					buildProfile = BuildProfile.PROFILE_BANCAITALIA;
				}
				else if (strProfile.equals("profile=8"))
				{
					buildProfile = BuildProfile.PROFILE_PROGETTOCNS;
				}
				else
				{
					// profilo non riconosciuto: si usa quello standard
					buildProfile = BuildProfile.PROFILE_STANDARD;
				}
			}
			else
			{

				SaveOutput.println("Impossibile recuperare il profilo dal file update.conf : Lo avvio con il profilo standard");
				buildProfile = BuildProfile.PROFILE_STANDARD;

			}

		}
		catch (FileNotFoundException ex)
		{
			result = false;
		}
		catch (IOException ex)
		{
			result = false;
		}
		catch (Throwable t)
		{
			// Any other error is only logged, and the method still returns true.
			SaveOutput.println("[FPMainFrame] Impossibile recuperare il profilo dal file update.conf : " + t.getMessage());
		}
		finally
		{
			// The reader and the stream are both closed; a failure while closing turns the result
			// to false even after a successful read.
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException ex)
				{
					result = false;
				}
			}

			if (objUpdateConf != null)
			{
				try
				{
					objUpdateConf.close();
				}
				catch (IOException ex)
				{
					result = false;
				}
			}
		}

		return result;
	}


	public static boolean updateLdapDB()
	{
		try
		{

			// Makes sure the LDAP directory list holds three named server entries, adding any
			// missing one with its address, port 389, base path and group. Returns false when all
			// three already exist or when anything throws. Otherwise it removes an older entry,
			// stores the file, points the cipher-certificate server at the second entry and
			// returns the result of saving cfg.
			boolean bBdiServer1Found = false;
			boolean bBdiServer2Found = false;
			boolean bBdiServer3Found = false;

			// ldapdb must have been loaded by init; if it is null, the exception is caught and the
			// result is false.
			String[] list = ldapdb.getObjectList2Sorted();

			for (int i = 0; i < list.length; i++)
			{
				if (list[i].equals("BdI1_Qualificati"))
				{
					bBdiServer1Found = true;
				}

				if (list[i].equals("BdI2_Auth_e_cifra"))
				{
					bBdiServer2Found = true;
				}

				if (list[i].equals("BdI3_Active_Directory"))
				{
					bBdiServer3Found = true;
				}

			}

			if (bBdiServer1Found == true && bBdiServer2Found == true && bBdiServer3Found == true)
			{
				return false; // l'aggiornamento non c'e' stato in quanto gia' fatto
			}

			// Only missing entries are written, so existing ones keep whatever values the user
			// set.
			if (bBdiServer1Found == false)
			{
				ldapdb.setProperty("BdI1_Qualificati", "url", "ldap://ldap-qualified.directory.example");
				ldapdb.setProperty("BdI1_Qualificati", "port", "389");
				ldapdb.setProperty("BdI1_Qualificati", "path", "c=IT");
				ldapdb.setProperty("BdI1_Qualificati", "group", "bdi");
			}

			if (bBdiServer2Found == false)
			{
				ldapdb.setProperty("BdI2_Auth_e_cifra", "url", "ldap://ldap-auth.directory.example");
				ldapdb.setProperty("BdI2_Auth_e_cifra", "port", "389");
				ldapdb.setProperty("BdI2_Auth_e_cifra", "path", "c=IT");
				ldapdb.setProperty("BdI2_Auth_e_cifra", "group", "bdi");
			}

			if (bBdiServer3Found == false)
			{
				ldapdb.setProperty("BdI3_Active_Directory", "url", "ldap://users.directory.example");
				ldapdb.setProperty("BdI3_Active_Directory", "port", "389");
				ldapdb.setProperty("BdI3_Active_Directory", "path", "DC=users,DC=DIRECTORY,DC=EXAMPLE");
				ldapdb.setProperty("BdI3_Active_Directory", "group", "bdi");
				// The third entry also carries an auth flag set to Y.
				ldapdb.setProperty("BdI3_Active_Directory", "auth", "Y");
			}

			// elimino sempre il vecchio server

			ldapdb.removeObject("BancadItalia");
			// The older entry is removed on every run that gets this far, whether or not it
			// existed.
			ldapdb.store();

			cfg.setElement("ldap.cipher.certificates.server", "BdI2_Auth_e_cifra");
			return cfg.saveConfigFile();

		}
		catch (Exception ex)
		{
			return false;
		}

	}


	public static boolean updateLdapProxyNoHost()
	{

		// Makes sure the three directory hosts appear in the SOCKS no-proxy list. Returns true
		// without saving when all three are present; otherwise it appends the missing ones and
		// returns whether cfg was saved.
		String proxynonhosts = cfg.getElement(FPConfigFile.SOCKS_LDAP_NONHOST, "");

		// CRLRetriever.toHostArray splits the stored string; the loop rebuilds it joined with
		// semicolons and records which of the three hosts appear, compared ignoring case.
		String[] ldap_socks_proxy_nohosts = CRLRetriever.toHostArray(proxynonhosts);

		boolean bFoundLdap1 = false;
		boolean bFoundLdap2 = false;
		boolean bFoundLdap3 = false;

		String newValue = "";

		for (int i = 0; i < ldap_socks_proxy_nohosts.length; i++)
		{
			if (ldap_socks_proxy_nohosts[i].equalsIgnoreCase("ldap-qualified.directory.example"))
			{
				bFoundLdap1 = true;
			}
			else if (ldap_socks_proxy_nohosts[i].equalsIgnoreCase("ldap-auth.directory.example"))
			{
				bFoundLdap2 = true;
			}
			else if (ldap_socks_proxy_nohosts[i].equalsIgnoreCase("users.directory.example"))
			{
				bFoundLdap3 = true;
			}

			// Every original entry is copied in order, so the stored list keeps its entries when
			// hosts are added.
			newValue += ldap_socks_proxy_nohosts[i];

			if (i < ldap_socks_proxy_nohosts.length - 1)
			{
				newValue += ";";
			}

		}

		if (bFoundLdap1 == true && bFoundLdap2 == true && bFoundLdap3 == true)
		{
			return true;
		}
		else
		{

			// Each missing host is appended after a semicolon: an existing list a;b with none of
			// the three present becomes a;b followed by the three hosts, each after its own
			// semicolon.
			if (bFoundLdap1 == false)
			{
				newValue += ";" + "ldap-qualified.directory.example";
			}

			if (bFoundLdap2 == false)
			{
				newValue += ";" + "ldap-auth.directory.example";
			}

			if (bFoundLdap3 == false)
			{
				newValue += ";" + "users.directory.example";
			}

			// The rebuilt string replaces the stored value only when at least one host was
			// missing.
			cfg.setElement(FPConfigFile.SOCKS_LDAP_NONHOST, newValue);

			return cfg.saveConfigFile();

		}

	}

	
	/**
	 * Reads the update locations from update.conf, sets the updater's caller name and log location
	 * for the platform, and runs the update through Updater. A missing or unreadable file gives
	 * UPD_SILENTERROR before any update starts, and an exception from the updater gives UPD_ERROR.
	 * With bVerbose, only the no-update and silent-error results show a message.
	 */
	public Updater.UpdateResult checkUpdateFP(boolean bVerbose)
	{
		trace("Checking for updates...");
		String strUpdate = "";
		String strUpdateUpdater = "";
		String strProfile = "";
	    String updateConfPath = "";

		// Uses the no-argument application path, unlike updateBuildProfile; update.conf is looked
		// up in its parent folder.
		File appFile            = new File(ApplicationUtils.getAppPath());
		String appDir               = appFile.getAbsoluteFile().getParent() + File.separator;
		trace("App path is.....:"+appDir);
	    updateConfPath = appDir + "update.conf";
	    File file       = new File(updateConfPath);
        
        if (!file.exists())
        {
        	trace("File '" + updateConfPath + "' not found");
        	return Updater.UpdateResult.UPD_SILENTERROR;
        }

        // try-with-resources closes the reader and the stream; a missing line reads as null
        // instead of failing.
        try (FileInputStream objUpdateConf = new FileInputStream(updateConfPath);
	        BufferedReader br = new BufferedReader(new InputStreamReader(objUpdateConf))) {
	        
	        strUpdate = br.readLine();
	        strUpdateUpdater = br.readLine();
	        strProfile = br.readLine();
	        
	        trace("File '" + updateConfPath + "' found");
	        trace("> Remote Url apps .....:" + strUpdate);
	        trace("> Remote Url updater ..:" + strUpdateUpdater);
	        trace("> Profile..............:" + strProfile);
	    } catch (Exception ex) {
	    	trace("File '" + updateConfPath + "' not found");
	    	return Updater.UpdateResult.UPD_SILENTERROR;
	    }
	    
	    try {
	    	// The previous bitness defaults to 64 and becomes 32 only when sun.arch.data.model is
	    	// 32.
	    	String prevBitVersion = "64";

	    	// get JVM architecture (32 or 64 bits)
			if (System.getProperty("sun.arch.data.model").equals("32"))
				prevBitVersion = "32";
			
			// The caller name depends on the platform; on any other platform it is left unchanged.
			if (Platform.isWindows()) {
				UpdateConf.setUpdateCallerName("FP6");
			} else if (Platform.isLinux()) {
				UpdateConf.setUpdateCallerName("fileprotector");
			} else if (Platform.isMac()) {
				UpdateConf.setUpdateCallerName("FileProtector");
			}
			
			// Impostazione directory dei file di log
			UpdateConf.setLogDirPath(System.getProperty("user.home") + File.separator + "fp.users");
			
			// Impostazione prefisso nel nome del file di log
			UpdateConf.setLogNamePrefix("FileProtector");
			
			// The shared ConfigParameter is passed along; it is null if the configuration update
			// never ran.
			Updater updater = new Updater (prevBitVersion, this, strUpdate, strUpdateUpdater, appDir, arubaSignConf);
		    Updater.UpdateResult ret = updater.performUpdateAndGetResult();
		    if(ret == Updater.UpdateResult.UPD_NONE) {
		    	trace("No update needed");
				if (bVerbose)
					JOptionPane.showMessageDialog(parentFrame, dictionary.getString("UpdateListener.no.need.update"), dictionary.getString("UpdateFPDialog.Title.text"), JOptionPane.INFORMATION_MESSAGE);
			}
			else if(ret == Updater.UpdateResult.UPD_SILENTERROR) {
		    	trace("Update error");
				if (bVerbose)
					JOptionPane.showMessageDialog(
							parentFrame, 
							dictionary.getString("UpdateListener.update.error"),
							dictionary.getString("UpdateFPDialog.Title.text"),
							JOptionPane.ERROR_MESSAGE);
			}
			else if (ret == Updater.UpdateResult.UPD_ERROR) {
				// Errors the updater reports itself, cancellations and completed updates are only
				// traced here.
				trace("Update error");
			}
			else if (ret == Updater.UpdateResult.UPD_CANCELED) {
				trace("Update canceled by user");
			}
			else if (ret == Updater.UpdateResult.UPD_DONE) {
				trace("Update done!");
			}
			return ret;
		}
		catch (Exception ex) {
			trace("Software update error: " + ex.getMessage());
			return Updater.UpdateResult.UPD_ERROR;
		}
	}


	/**
	 * Picks the look-and-feel from prefs.gui.laf.class or from the operating system, installs the
	 * default font for basic components, and loads the dictionary for the configured language. IT,
	 * EN and DE prefixes are matched case-insensitively; any other language, or a missing bundle,
	 * keeps the current dictionary.
	 */
	private void setupLAF() {
		try {
			GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

			String laf = cfg.getElement("prefs.gui.laf" + ".class");

			// Without a configured class, Windows gets the system look, Linux gets Metal and macOS
			// gets Aqua.
			if (laf == null) {
				String os = System.getProperty("os.name");
				if (os.toLowerCase().startsWith("win"))
					laf = UIManager.getSystemLookAndFeelClassName();
				else if (os.toLowerCase().startsWith("linux"))
					laf = "javax.swing.plaf.metal.MetalLookAndFeel";
				else if (os.toLowerCase().startsWith("mac os x"))
					laf = "apple.laf.AquaLookAndFeel";
			}

			UIManager.setLookAndFeel(laf);

			// An existing currentFont is kept; jbInit later rebuilds it from the configuration.
			if (currentFont == null) {
				if (cfg != null) {
					currentFont = new Font(
							cfg.getElement("prefs.gui.font.name", "Tahoma"),
							Font.PLAIN,
							cfg.getIntElement("prefs.gui.font.size", FPConfigFile.DEF_FONT_SIZE));
				}
				else {
					currentFont = new Font("Tahoma", Font.PLAIN, 12);
				}
			}

			UIManager.put("Label.font", currentFont);
			UIManager.put("TextField.font", currentFont);
			UIManager.put("TextArea.font", currentFont);
			UIManager.put("Button.font", currentFont);

			String guiLan = cfg.getElement("prefs.gui.language", "IT");
			// The API message language follows the same setting, so error texts from the token
			// layer match the GUI language.
			ApiMessages.setLan(guiLan);

			// For example en_US, uppercased to EN_US, selects the English bundle.
			if (guiLan.toUpperCase().startsWith("IT")) {
				dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-IT");
			} else if (guiLan.toUpperCase().startsWith("EN")) {
				dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-EN");
			} else if (guiLan.toUpperCase().startsWith("DE")) {
				dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-DE");
			} else {
				trace("User LANGUAGE not supported, using default Language");
			}

		} catch (MissingResourceException me) {
			trace("Dictionary unavailable .... using default Language");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Fills in defaults for keys absent from the user configuration and saves once at the end if
	 * anything was added. Existing values are left as they are, except that for one build profile
	 * the PAdES profile is forced to 2 whenever it differs.
	 */
	private void updateConf() {
		boolean saveFile = false;

		if (cfg.getElement(FPConfigFile.ALLOW_CIPH_NO_CRITICAL) == null) {
			cfg.setBinElement(FPConfigFile.ALLOW_CIPH_NO_CRITICAL, true);
			saveFile = true;
		}
		if (cfg.getElement(FPConfigFile.ALLOW_SIGN_NO_CRITICAL) == null) {
			cfg.setBinElement(FPConfigFile.ALLOW_SIGN_NO_CRITICAL, true);
			saveFile = true;
		}

		if (cfg.getElement(FPConfigFile.ASK_DETACH_FORMAT) == null) {
			cfg.setBinElement(FPConfigFile.ASK_DETACH_FORMAT, false);
			saveFile = true;
		}

		if (cfg.getElement(FPConfigFile.LOGIN_ACTION) == null) {
			cfg.setIntElement(FPConfigFile.LOGIN_ACTION, FPConfigFile.DEF_LOGIN_ACTION);
			saveFile = true;
		}

		if (cfg.getElement(FPConfigFile.SIGN_LOOP) == null) {
			cfg.setBinElement(FPConfigFile.SIGN_LOOP, false);
			saveFile = true;
		}

		if (cfg.getElement(FPConfigFile.CIPH_LOOP) == null) {
			cfg.setBinElement(FPConfigFile.CIPH_LOOP, false);
			saveFile = true;
		}

		if (cfg.getElement(FPConfigFile.SIGNCIPH_LOOP) == null) {
			cfg.setBinElement(FPConfigFile.SIGNCIPH_LOOP, false);
			saveFile = true;
		}

		if (cfg.getElement(FPConfigFile.VERIFY_LOOP) == null) {
			cfg.setBinElement(FPConfigFile.VERIFY_LOOP, false);
			saveFile = true;
		}
		
		if (cfg.getElement("ciphered.extension") == null) {
			cfg.setElement("ciphered.extension", "p7e");
			saveFile = true;
		}

		if (cfg.getElement(FPConfigFile.INCLUDE_CHAIN) == null) {
			cfg.setBinElement(FPConfigFile.INCLUDE_CHAIN, true);
			saveFile = true;
		}
		
		if (cfg.getElement("ldap.maxentries") == null) {
			cfg.setElement("ldap.maxentries", "50");
			saveFile = true;
		}
		
		if (cfg.getElement("ldap.db") == null) {
			cfg.setElement("ldap.db", "*USER_HOME*/ldap.db");
			saveFile = true;
		}
		
		if (cfg.getElement(FPConfigFile.SAVE_DEC_ENV) == null) {
			cfg.setBinElement(FPConfigFile.SAVE_DEC_ENV, false);
			saveFile = true;
		}
		
		// For one build profile the PAdES profile is set to 2 only when it is not already set; the
		// next block forces it for another profile.
		if ((buildProfile == BuildProfile.PROFILE_CARIGE) &&
			(cfg.getElement(FPConfigFile.SIGN_PADES_PROFILE) == null)) {
			cfg.setIntElement(FPConfigFile.SIGN_PADES_PROFILE, 2);
			saveFile = true;
		}
		
		if ((buildProfile == BuildProfile.PROFILE_BANCAITALIA) &&
				((cfg.getElement(FPConfigFile.SIGN_PADES_PROFILE) == null) || (cfg.getIntElement(FPConfigFile.SIGN_PADES_PROFILE, 0) != 2))) {
			cfg.setIntElement(FPConfigFile.SIGN_PADES_PROFILE, 2);
			saveFile = true;
		}

		// A single save covers all the additions above.
		if (saveFile)
			cfg.saveConfigFile();
	}

	
	/**
	 * Initializes the shared token, works out whether PIN change and unblock are allowed, and
	 * enables the token-dependent menu and toolbar entries. Returns 0 on success or the
	 * CapiException error code; on failure none of the entries below is enabled.
	 */
	public int initPS(String psType, String[] psArgs, int kscindex) {
		try {
			// Timestamp and remote-sign controls are set from configuration first, so they are
			// right even when token initialization fails.
			checkDTSButtons();
			
			trace("kscindex = " + kscindex);
			// kscindex -1 uses the raw type and argument list. Any other index takes the matching
			// known-smartcard entry, with the configured slot applied first unless it is -1.
			if (kscindex == -1)
				cps.init(psType, psArgs);
			else {
				KnownSmartcardInfo[] ksc = Token.getKnownSmartcards();
				
				String slot = cfg.getElement("token.pkcs11_slot", "-1");
				if (slot.compareTo("-1") != 0)
					cps.setSlot(slot);

				cps.init(ksc[kscindex]);
			}
			// token.login.bio is a bit set that loginLogout also reads: bits 1 and 2 change how
			// login happens, and bit 4 turns off PIN change and unblock here. For example 5 has
			// both bit 1 and bit 4 set.
			int loginFilter = cfg.getIntElement("token.login.bio", 0);
			trace("login filter from cfg = " + loginFilter);
			// bit 4 of the login filter disables PIN change/unblock
			if ((loginFilter & 4) == 0) {
				canChangePIN = true;
				try {
					// Unblock is offered only when canUnblock reports 2; an exception leaves it
					// off without an error.
					if (cps.canUnblock() == 2) {
						trace("can unblock current device PIN");
						canUnblockPIN = true;
					}
				} catch (CapiException e) {
				}
			} else {
				canChangePIN = false;
				canUnblockPIN = false;
			}
			
			// One build profile turns off PIN change, unblock and certificate display, and forces
			// the key manager on.
			if (buildProfile == BuildProfile.PROFILE_CARIGE) {
				canChangePIN = false;
				canUnblockPIN = false;
				allowShowCert = false;
				allowKeyManager = true;
			}

			jButtonLoginLogout.setEnabled(true);
			jButtonSign.setEnabled(true);
			jButtonSignCiph.setEnabled(true);
			jMenuItemSign.setEnabled(true);
			jMenuItemSignXML.setEnabled(true);
			jMenuItemSignPDF.setEnabled(true);
			jMenuItemSignDirectory.setEnabled(true);
			jMenuItemSignMulti.setEnabled(true);
			jMenuItemSignMultiPDF.setEnabled(true);
			jMenuItemSignMultiXML.setEnabled(true);
			jMenuItemSignCiph.setEnabled(true);
			// Folder encryption and decryption are enabled only when the LDAP encryption menus
			// exist.
			if (showCiphLDAP)
			{
				jMenuItemEncryptDir.setEnabled(true);
				jMenuItemDecryptDir.setEnabled(true);
			}
			jMenuItemChangePin.setEnabled(canChangePIN);
			jMenuItemUnblockPIN.setEnabled(canUnblockPIN);
			// PUK change is possible only on PKCS#11 tokens, and then follows the PIN change
			// permission.
			if (!cfg.getElement("token.type", "SoftToken").equals("PKCS11Token"))
				jMenuItemChangePUK.setEnabled(false);
			else
				jMenuItemChangePUK.setEnabled(canChangePIN);
			jMenuItemShowCert.setEnabled(allowShowCert);
			jMenuItemUpdateCDB.setEnabled(true);
			jMenuItemKeyManager.setEnabled(allowKeyManager);
			jMenuItemTokenInfo.setEnabled(true);
		}
		catch (CapiException e) {
			trace("[initPS] Error! Error code=" + e.getErrorCode()+" - Error message=" + e.getMessage());
			// init and reinitPS treat any nonzero result as a failed initialization.
			return e.getErrorCode();
		}
		
		return 0;
	}


	/**
	 * Enables the timestamp buttons and menu item only when a timestamp address is configured and
	 * not locked, and the remote-sign entries only when both remote server addresses are set.
	 */
	public void checkDTSButtons() {
		String tsa = cfg.getElement(FPConfigFile.DTS_ADDRESS, null);
		boolean bLockTSA = false;
		// The TSA lock is read for one build profile only, where it defaults to true; for every
		// other profile the lock is off.
		if (buildProfile == BuildProfile.PROFILE_BANCAITALIA)
			bLockTSA = cfg.getBinElement(FPConfigFile.LOCK_TSA, true);
		
		// A blank address, such as spaces only, counts as missing because it is trimmed.
		if ((tsa == null) || (tsa.trim().length() == 0) || bLockTSA) {
			jButtonSignDTS.setEnabled(false);
			jButtonDTS.setEnabled(false);
			jMenuItemReqTST.setEnabled(false);
		} else {
			jButtonSignDTS.setEnabled(true);
			jButtonDTS.setEnabled(true);
			jMenuItemReqTST.setEnabled(true);
		}
		
		if (allowRemoteSign) {
			String s1 = cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1, null);
			String s2 = cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS2, null);
			
			// Remote-sign entries need both server addresses; one alone leaves them all disabled.
			if ((s1 == null) || (s1.trim().length() == 0) || (s2 == null) || (s2.trim().length() == 0)) {
				jMenuItemRemoteSign.setEnabled(false);
				jMenuItemRemoteSignXML.setEnabled(false);
				jMenuItemRemoteSignPDF.setEnabled(false);
				jMenuItemRemoteSignMulti.setEnabled(false);
				jMenuItemRemoteSignMultiPDF.setEnabled(false);
				jMenuItemRemoteSignMultiXML.setEnabled(false);
				jButtonRemoteSign.setEnabled(false);
			} else {
				jMenuItemRemoteSign.setEnabled(true);
				jMenuItemRemoteSignXML.setEnabled(true);
				jMenuItemRemoteSignPDF.setEnabled(true);
				jMenuItemRemoteSignMulti.setEnabled(true);
				jMenuItemRemoteSignMultiPDF.setEnabled(true);
				jMenuItemRemoteSignMultiXML.setEnabled(true);
				jButtonRemoteSign.setEnabled(true);
			}
		}
	}


	/**
	 * Releases the token and disables the actions that need it.
	 */
	public void closePS() {
		// Destroys the token unless the mode is verify-only, where init never initialized it; a
		// destroy error is only traced. The entries below are disabled whatever the outcome: what
		// initPS enabled, plus the sign-with-timestamp button.
		trace("closePS...");
		if (cps != null && !isVerifyOnlyMode()) {
			try {
				trace("destroying cps...");
				cps.destroy();
				trace("cps destroyed");
			} catch (CapiException e) {
				trace("Error while destroying token= " + ApiMessages.getMsg(e.getErrorCode(), e.getMessage()));
			}
		}
		jButtonLoginLogout.setEnabled(false);
		jButtonSign.setEnabled(false);
		jButtonSignDTS.setEnabled(false);
		jButtonSignCiph.setEnabled(false);
		jMenuItemChangePin.setEnabled(false);
		jMenuItemChangePUK.setEnabled(false);
		jMenuItemUnblockPIN.setEnabled(false);
		jMenuItemSign.setEnabled(false);
		if (allowRemoteSign) {
			jMenuItemRemoteSign.setEnabled(false);
			jMenuItemRemoteSignPDF.setEnabled(false);
			jMenuItemRemoteSignXML.setEnabled(false);
		}
		jMenuItemSignXML.setEnabled(false);
		jMenuItemSignPDF.setEnabled(false);
		jMenuItemSignDirectory.setEnabled(false);
		jMenuItemSignMulti.setEnabled(false);
		if (allowRemoteSign) {
			jMenuItemRemoteSignMulti.setEnabled(false);
			jMenuItemRemoteSignMultiPDF.setEnabled(false);
			jMenuItemRemoteSignMultiXML.setEnabled(false);
		}
		jMenuItemSignMultiPDF.setEnabled(false);
		jMenuItemSignMultiXML.setEnabled(false);
		jMenuItemSignCiph.setEnabled(false);
		jMenuItemDecryptDir.setEnabled(false);
		jMenuItemEncryptDir.setEnabled(false);
		jMenuItemShowCert.setEnabled(false);
		jMenuItemUpdateCDB.setEnabled(false);
		jMenuItemKeyManager.setEnabled(false);
		jMenuItemTokenInfo.setEnabled(false);
		trace("closePS ok");
	}


	/**
	 * After an interactive login, runs the wizard chosen by LOGIN_ACTION: sign, verify, encrypt or
	 * sign-and-encrypt; any other value does nothing.
	 */
	void checkLoginAction() {
		// What to do after operator logs in.
		int loginAction = cfg.getIntElement(FPConfigFile.LOGIN_ACTION, FPConfigFile.DEF_LOGIN_ACTION);
		switch (loginAction) {
		case FPConfigFile.SIGN_LOGIN_ACTION: // sign
			signWizard();
			break;
		case FPConfigFile.VERIFY_LOGIN_ACTION: // verify
			verifyWizard();
			break;

		case FPConfigFile.CIPH_LOGIN_ACTION: // encrypt / decrypt
			ciphWizard();
			break;

		case FPConfigFile.SIGNCIPH_LOGIN_ACTION: // sign and encrypt
			signCiphWizard();
			break;
		default:
			break;
		}
	}


	/**
	 * Toggles the token session. Login either skips the PIN dialog according to token.login.bio
	 * bits 1 and 2 or shows the modal TokenLogin dialog, while logout asks for confirmation first.
	 * The owner frame is re-enabled at the end in every case.
	 */
	void loginLogout() {
		if (!isTokenLogged) {
			int token_login_bio_filter = cfg.getIntElement("token.login.bio", 0);

			trace("login filter from cfg = " + token_login_bio_filter);
			// Bit 1 takes precedence over bit 2 when both are set, for example with the value 3.
			if (((token_login_bio_filter & 1) > 0) || ((token_login_bio_filter & 2) > 0)) {

				if ((token_login_bio_filter & 1) > 0) {

					trace("Non visualizzo dialogo Login e chiamo C_login con PIN uguale a stringa vuota");
					try {
						// Bit 1 calls login with an empty string as PIN, and bit 2 calls the
						// no-argument login; neither shows a dialog, and success marks the session
						// logged with a message.
						cps.login("");
						setTokenLogged((true));
					} catch (CapiException e) {
						JOptionPane.showMessageDialog(parentFrame, ApiMessages.getMsg(e.getErrorCode(), e.getMessage()),
								dictionary.getString("TokenLogin.login.error"), JOptionPane.WARNING_MESSAGE);
					}

				} else if ((token_login_bio_filter & 2) > 0) {

					trace("Non visualizzo dialogo Login e chiamo Open Session Authentication Path");
					try {
						cps.login();
						setTokenLogged((true));
					} catch (CapiException e) {
						JOptionPane.showMessageDialog(parentFrame, ApiMessages.getMsg(e.getErrorCode(), e.getMessage()),
								dictionary.getString("TokenLogin.login.error"), JOptionPane.WARNING_MESSAGE);
					}

				}

			} else {

				// The dialog is modal, so the login action runs after it closes; the action is
				// skipped while the key manager is active.
				final TokenLogin tkLoginDialog = new TokenLogin(dictionary.getString("MainFrame.TokenLoginDialog.Title"),
						true, false);
				tkLoginDialog.setVisible(true);

				if (!isActiveKeyManager) {
					checkLoginAction();
				}

			}
		} else {
			if (Utils.showConfirmDialog(parentFrame, dictionary.getString("MainFrame.Logout.message"),
					dictionary.getString("MainFrame.Logout.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				try {
					cps.logout();
				} catch (CapiException e) {
					JOptionPane.showMessageDialog(parentFrame, ApiMessages.getMsg(e.getErrorCode(), e.getMessage()),
							dictionary.getString("MainFrame.Title.ErrorLogout"), JOptionPane.WARNING_MESSAGE);
				}

				// The logged-out state is set even when the token reports a logout error.
				resetTokenLogged((false));
			}
		}
		// parentFrame may be the key manager window at this point, in which case that window is
		// the one re-enabled.
		parentFrame.setEnabled(true);
	}


	/** Stores the currently selected file name */
	public void setFileName(String fileName) {
		// Stores the path exactly as given, null included.
		currentFileName = fileName;

		int index = -1;
		if (fileName == null) {
			fileName = "";
		} else if ((index = fileName.lastIndexOf(FILE_SEP)) == -1) {
			fileName = " \"" + fileName + "\"";
		} else {
			fileName = " \"" + fileName.substring(index + 1) + "\"";
		}
	}


	/**
	 * exit the FingerPrint software. To exit with code different to 0, use exitFP(boolean confirm, int exitCode) instead
	 *
	 * @param confirm
	 *            false=avoids asking confirm for exiting
	 * @return false if operation cancelled by the user
	 */
	public boolean exitFP(boolean confirm) {
		return exitFP(confirm, 0);
	}


	/**
	 * Asks for confirmation when requested. On yes, or without confirmation, it closes the token,
	 * stops the log redirection and ends the JVM with err as exit status; it returns false only
	 * when the user declines.
	 */
	public boolean exitFP(boolean confirm, int err) {
		if (confirm && (Utils.showConfirmDialog(this, dictionary.getString("MainFrame.Exit.message"),
				dictionary.getString("MainFrame.Exit.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)) {
			return false;
		} else {
			// The token is released before the log is stopped, so the trace lines of closePS still
			// reach the log file.
			closePS();
			trace("[exitFP] exitCode: " + err);
			try {
				SaveOutput.stop();
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
			}
			// System.exit does not return normally, so code that calls this method does not
			// continue past the call.
			System.exit(err);
			return true;
		}
	}


	public boolean exitFP() {
		return exitFP(true);
	}


	/**
	 * Opens the key manager window and makes it the owner of later dialogs and message boxes;
	 * kmanOnly true makes keyManagerDone exit the program instead of returning to this frame.
	 */
	protected void keyManager(boolean kmanOnly) {
		isActiveKeyManager = true;
		this.kmanOnly = kmanOnly;

		trace("[keyManager]Launching KeyManager panel...");
		trace("[keyManager]Constructing KeyManager panel...");
		kMan = new KeyManager(this);

		trace("[keyManager]Displaing KeyManager panel...");
		parentFrame = kMan;
		kMan.setVisible(true);
	}


	protected void keyManagerDone() {
		trace("[keyManager]KeyManagement done.");
		// In key-manager-only mode, closing the manager exits with confirmation. Otherwise the
		// main frame becomes the owner again, and the login state is refreshed before the window
		// is disposed.
		if (kmanOnly) {
			exitFP();
		} else {
			// the main frame becomes the parent again
			parentFrame = this;
			refresh();
			kMan.dispose();
		}
		// Cleared last, so the post-login action stays suppressed until the manager has been fully
		// closed.
		isActiveKeyManager = false;
	}


	/**
	 * Shows the certificate store dialog with a wait cursor on the content pane, then restores the
	 * cursor, disposes the dialog and re-enables the frame.
	 */
	protected void showCertDB() {
		trace("[certDB]Launching CertDB panel...");

		getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));

		trace("[certDB]Constructing certDB panel...");
		certDB = new CertDBDialog(this);

		trace("[certDB]Displaing certDB panel...");
		certDB.setVisible(true);

		getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		certDB.dispose();
		setEnabled(true);
		trace("[certDB]certDB done.");
	}


	/**
	 * The worker is started before the dialog is shown, so it is already running while the dialog
	 * is displayed; the silent flag goes to the worker.
	 */
	protected void updateCDB(final boolean silent) {
		trace("[updateCDB]Launching updateCDB panel...");
		getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		trace("[updateCDB]Constructing certDB panel...");
		UpdateCDBDialog updateDB = new UpdateCDBDialog(this);
		UpdateCDBWK worker = new UpdateCDBWK(updateDB, silent);
		trace("[updateCDB]Displaing updateCDB panel...");
		worker.start();
		updateDB.setVisible(true);
		getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		updateDB.dispose();
		setEnabled(true);
		trace("[updateCDB]updateCDB done.");
	}


	/**
	 * Updates the trusted root certificates from the trust lists on a background thread, so the
	 * caller returns at once. bVerbose decides whether the no-update and unreachable results are
	 * shown, and bForced forces the download; every exception is traced and otherwise ignored.
	 */
	protected void getTSL(final boolean bVerbose, final boolean bForced) {

		final boolean bVerb = bVerbose;
		final boolean bForcedDownload = bForced;
		Thread updThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					trace(" ");
					trace("TSL ROOT UPDATE");
					trace(" ");
					// Needs the shared ConfigParameter and the certificate store path and password
					// set during start-up; a null among them ends the thread through the catch.
					ConfigParameter conf = getArubaSignConf();
					// Only the file name of the certificate store path is passed, together with
					// the profile folder and the decrypted password.
					RootUpdater rootUpdater = new RootUpdater(user_home, "",
							new File(cdb_path).getName(), Utils.decrypt(cdb_pwd), conf.getNetConf(),
							ArubaSignLogger.get());

					// When IsReady is false, the root update is not supported and only a trace
					// line is written.
					if (rootUpdater.IsReady()) {

						// The updater gets a limit of 30 days since the last EU list update, a
						// connection timeout of 7000 and a report file name; HTTPS is not forced,
						// and the caller's flag decides forcing.
						rootUpdater.SetMaxDaysFromLastUpdateEU(30);
						rootUpdater.SetConnectionTimeout(7000);
						rootUpdater.SetReportFileName("LastUpdateReport.txt");
						rootUpdater.EnableProgress();
						rootUpdater.SetForceHTTPSConnections(false);
						rootUpdater.SetForceUpdate(bForcedDownload);

						// Trust-service status URIs are sorted into four groups that the updater
						// treats as trusted, warning, untrusted and to be removed.
						String[] toTrustedState = { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited",
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted" };
						String[] toWarningState = { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel",
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel",
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision",
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased" };
						String[] toUntrustState = {
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked",
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation",
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked",
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw" };
						String[] toRemoveState = {
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased",
								"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn" };
						
						rootUpdater.SetTrustedStates(toTrustedState);
						rootUpdater.SetWarningStates(toWarningState);
						rootUpdater.SetUntrustedStates(toUntrustState);
						rootUpdater.SetRemoveStates(toRemoveState);

						// TestTSL checks that the list can be reached; only then is the need for
						// an update checked and the progress dialog shown.
						if (rootUpdater.TestTSL()) {
							if (rootUpdater.IsUpdateNeeded()) {
								RootUpdaterProgressBar prog = new RootUpdaterProgressBar(
										rootUpdater, true, true);
								prog.DisplayDialog();
								// the update wrote the profile's store file: the store in use reads it again
								cdb.refresh();
							} else {
								if (bVerb) {
									JOptionPane.showMessageDialog(null,
											dictionary.getString("UpdateCDBWK.NoCertToImp.message"),
											dictionary.getString("UpdateCDBWK.ImportOk.title"),
											JOptionPane.INFORMATION_MESSAGE);
								}
							}
						} else {
							trace("TSL unreachable");
							if (bVerb) {
								JOptionPane.showMessageDialog(null,
										dictionary.getString("UpdateCDBKO.TSLUnreachable.message"),
										dictionary.getString("UpdateCDBKO.TSLUnreachable.title"),
										JOptionPane.INFORMATION_MESSAGE);
							}
						}
					} else {
						trace("Root update not supported!");
					}

				} catch (Exception e) {
					// Any exception, including a null configuration or certificate store, is only
					// traced.
					trace("Exception during CDB update: " + e.getMessage());
				}
			}
		});

		// The thread is started and never joined.
		updThread.start();
	}


	/**
	 * Shows the timestamp request dialog with its worker and repeats while doloop stays true. The
	 * loop reads the SIGN_LOOP setting, not a separate timestamp setting.
	 */
	protected void requestTimestamp() {
		trace("[requestTimestamp]Launching requestTimestamp panel...");
		getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		doloop = FPMainFrame.cfg.getBinElement(FPConfigFile.SIGN_LOOP, false);
		TimestampReqDialog tstDiag = null;
		// Each pass starts the worker before the dialog is shown, so the worker runs while the
		// dialog is displayed.
		do {
			trace("[requestTimestamp]Constructing timestamp req. panel...");
			tstDiag = new TimestampReqDialog(this);
			TimestampReqWK worker = new TimestampReqWK(tstDiag);
			trace("[requestTimestamp]Displaing timestampReq panel...");
			worker.start();
			tstDiag.setVisible(true);
		} while (doloop);

		getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		tstDiag.dispose();
		setEnabled(true);
		trace("[requestTimestamp]requestTimestamp done.");
	}


	/**
	 * Verifies a timestamp file given on the command line or chosen by the user. With no name, the
	 * dialog lets the user pick a file, the pick is remembered as LAST_DTS_OPEN_PATH, and a
	 * cancelled choice ends the method. The legacy UI runs the timestamp verify dialog with its
	 * worker; otherwise the file goes to the general verify wizard.
	 */
	protected void verifyTimestamp(String fileName, boolean exitOnTermination) {
		trace("[verifyTimestamp]Launching verifyTimestamp panel...");

		// no file given: let the user choose one
		if (fileName == null) {
			TimestampVerifyDialog tstDiag = new TimestampVerifyDialog(this);
			// Outside command-line use the dialog is made non-modal.
			if (!exitOnTermination) {
				tstDiag.setModal(false);
			}
			tstDiag.setFilename(fileName);
			tstDiag.setVisible(true);
			tstDiag.browseFile();
			// An empty name counts as no choice.
			if ((tstDiag.fileName != null) && (!tstDiag.fileName.isEmpty())) {
				fileName = tstDiag.fileName;
				// store last selected path for tsd
				LAST_DTS_OPEN_PATH = new File(fileName).getParent();
				// The folder always ends with a separator: /data/a.tsr gives /data plus one
				// separator.
				if (!LAST_DTS_OPEN_PATH.endsWith(File.separator)) {
					LAST_DTS_OPEN_PATH += File.separator;
				}

			}
			tstDiag.dispose();
		}

		if (fileName == null) {
			return;
		}

		if (bLegacyUI) {
			TimestampVerifyDialog tstDiag = new TimestampVerifyDialog(this);
			if (!exitOnTermination) {
				tstDiag.setModal(false);
			}
			tstDiag.setFilename(fileName);

			// store last selected path for tsd
			LAST_DTS_OPEN_PATH = new File(fileName).getParent();
			if (!LAST_DTS_OPEN_PATH.endsWith(File.separator)) {
				LAST_DTS_OPEN_PATH += File.separator;
			}

			tstDiag.setAutoverify(true);

			TstDetailsDialog tstDetails = new TstDetailsDialog(this, exitOnTermination);
			TsdDetailsDialog tsdDetails = new TsdDetailsDialog(this, exitOnTermination);
			TimestampVerifyWK worker = new TimestampVerifyWK(tstDiag, tstDetails, tsdDetails);
			trace("[verifyTimestamp] Displaying timestamp verify panel...");
			worker.start();
			tstDiag.setVisible(true);
			getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			tstDiag.dispose();
			setEnabled(true);
		} else {
			// exitOnTermination becomes the command-line flag of verifyWizard, and fingerprint
			// mode is off.
			verifyWizard(fileName, exitOnTermination, false);
			trace("[verifyTimestamp]verifyTimestamp done.");
		}
	}


	/**
	 * Menu version: no file is preset, the dialog and both detail dialogs are built first, and the
	 * worker starts before the dialog is shown.
	 */
	protected void verifyTimestamp() {
		trace("[verifyTimestamp]Launching verifyTimestamp panel...");
		getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		TimestampVerifyDialog tstDiag = new TimestampVerifyDialog(this);
		TstDetailsDialog tstDetails = new TstDetailsDialog(this);
		TsdDetailsDialog tsdDetails = new TsdDetailsDialog(this);
		TimestampVerifyWK worker = new TimestampVerifyWK(tstDiag, tstDetails, tsdDetails);
		trace("[verifyTimestamp]Displaing timestamp verify panel...");
		worker.start();
		tstDiag.setVisible(true);
		getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		tstDiag.dispose();
		setEnabled(true);
		trace("[verifyTimestamp]verifyTimestamp done.");
	}


	/**
	 * Same pattern as the other tools: the worker starts first, the dialog is shown, then the
	 * cursor is restored, the dialog disposed and the frame re-enabled.
	 */
	protected void calculateHash() {
		trace("[calculateHash]Launching calculateHash panel...");
		getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));

		CalculateHashDialog calculateHashDialog = new CalculateHashDialog(this);
		CalculateHashWK worker = new CalculateHashWK(calculateHashDialog);
		trace("[calculateHash]Displaing calculateHashDialog panel...");
		worker.start();
		calculateHashDialog.setVisible(true);

		getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		calculateHashDialog.dispose();
		setEnabled(true);
		trace("[calculateHash]calculateHash done.");

	}


    /**
     * Parse m7m dialog display start
     */
    protected void parseM7M() {
		// Builds the m7m parse dialog and starts its worker; the dialog is disposed and the frame
		// re-enabled as soon as the worker has been started.
		trace("[parseM7M]Launching parseM7M panel...");
		// Set the wait cursor on the application
		this.getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));

		ParseM7MDialog parseDialog = new ParseM7MDialog(this);
		ParseM7MWK worker = new ParseM7MWK(parseDialog);

		trace("[parseM7M]Displaying parseM7MDialog panel...");
		worker.start();	

		// End of worker task. Set back the default cursor
		this.getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		parseDialog.dispose();
		this.setEnabled(true);
		trace("[parseM7M] done.");        	
    }


    /**
     *
     * (composite) Sign folder dialog display start
     */
    void signDirectory() {
    		// Builds the folder-sign dialog with no preset folder and starts a
    		// SignDirDeviceChecker with it; the dialog is disposed and the frame re-enabled right
    		// after the start.
    		trace("Launching signDirectory dialog...");
                SignDirDialog signDirDiag = new SignDirDialog(this, true, null, false);
                SignDirDeviceChecker checkerDirSign = new SignDirDeviceChecker(signDirDiag, false);
                checkerDirSign.start();
                signDirDiag.dispose();
	            this.setEnabled(true);
	        	trace("SignDirDialog done.");        	
		    }


    /**
     *
     * Sign folder dialog display start. Sign folder from command line method
     */
    protected void signDirectory(String dirName, boolean exitOnTermination) {
	// Folder signing for the command line and for drops. A path that is not a folder shows a
	// warning: in interactive use it is also logged to the message area and the method returns,
	// while in command-line mode the program exits with status 0.
	File f = new File(dirName);
	if(!f.isDirectory()){
	    JOptionPane.showMessageDialog(this,dictionary.getString("SignDialog.Directory.DirNotFound"),dictionary.getString("SignDialog.Directory.Error"),JOptionPane.WARNING_MESSAGE);
	    if(!exitOnTermination){
		appendToMsgArea(dictionary.getString("SignDialog.Directory.DirNotFound"));
    			this.setEnabled(true);
    			return;
	    }else {
			exitFP(false);
	    }
	}

	// if exitOnTermination == true -> dialog contains sign messages (just like JTextArea)
	trace("Launching signDirectory dialog...");
	SignDirDialog signDirDiag = new SignDirDialog(this, true, dirName, exitOnTermination);

	SignDirDeviceChecker checkerDirSign = new SignDirDeviceChecker(signDirDiag, exitOnTermination);
	checkerDirSign.start();
	signDirDiag.dispose();
	this.setEnabled(true);
	trace("SignDirDialog done.");
    }


/**
 *
 * Sign multiple files method
 */


	  protected void signMulti(int signType, String inDirName, String outDirName, boolean delOrig, boolean disableButt, String copyDir, boolean isRemote){

			// Command-line form, with exitOnTermination forced to true.
			signMulti(signType, inDirName, outDirName, delOrig, disableButt, true, copyDir, isRemote);
		}


	  protected void signMulti(int signType, boolean isRemote){
			// The interactive forms pass no folders and exitOnTermination false, so the folder
			// checks below are skipped and the dialog asks for its input.
			signMulti(signType,null,null,false,false,false,null, isRemote);
		}


	  protected void signMulti(int signType){
			signMulti(signType, null, null, false, false, false, null, false);
		}

    
    /**
     * Signs a set of files through SignMultiDialog, locally or remotely. In command-line mode the
     * input folder is checked first: a missing folder, or one with no matching file, writes an
     * error report and exits with ERR_WRONG_INPUT_DIR or ERR_NO_FILE_TO_SIGN.
     */
    protected void signMulti(int signType, String inDirName, String outDirName, boolean delOrig, boolean disableButt, boolean exitOnTermination, String copyDir, boolean isRemote){

    	if(exitOnTermination){
    	// A form from the command line has been issued.
    	// We examine the directory to check
    	// if it exists and also if there are documents to be signed

        File f = null;

    	if(inDirName == null){
    		JOptionPane.showMessageDialog(this,dictionary.getString("SignDialog.Directory.DirNotFound"),dictionary.getString("SignDialog.Directory.Error"),JOptionPane.WARNING_MESSAGE);
    		
    		// before exiting, we write an error report file
    		SignMultiChecker.writeReportNoFileSigned(signType, SignMultiDialog.ERR_WRONG_INPUT_DIR);
    		
    		// exitFP ends the JVM, so the code below never builds a File from a null name.
    		exitFP(false, SignMultiDialog.ERR_WRONG_INPUT_DIR);
    	}
    	f = new File(inDirName);
       	if(!f.isDirectory()){
    		JOptionPane.showMessageDialog(this,dictionary.getString("SignDialog.Directory.DirNotFound"),dictionary.getString("SignDialog.Directory.Error"),JOptionPane.WARNING_MESSAGE);

    		// before exiting, we write an error report file
    		SignMultiChecker.writeReportNoFileSigned(signType, SignMultiDialog.ERR_WRONG_INPUT_DIR);

    		exitFP(false, SignMultiDialog.ERR_WRONG_INPUT_DIR);
       	}
    	// Let's identify the appropriate extension for filtering files
    	String[] signedExts = null;
        // Only PDF and XML runs are filtered by extension; type 1 counts every entry of the
        // folder, subfolders included.
        if (signType == 2) {
        	String[] par = new String[1];
        	par[0] = cfg.getElement("pdf.extension", "pdf");
        	signedExts = par;
        } else if (signType == 3) {
        	String[] par = new String[1];
        	par[0] = cfg.getElement("xml.extension", "xml");
        	signedExts = par;
        }
    	// Now search the directory and filter its contents by the given extension
        FileFilter select = null;
        if (signedExts != null) {
            select = new FileFindFilter(signedExts);
        }
       	File[] list = f.listFiles(select);
    	int count = list.length;
       	// For example, a folder holding only .txt files counts zero for type 2 and exits before
       	// the dialog is built.
       	if(count == 0){
    		JOptionPane.showMessageDialog(this,dictionary.getString("SignDialog.Directory.noFiles"),dictionary.getString("SignDialog.Directory.Error"),JOptionPane.WARNING_MESSAGE);
    		
    		// before exiting, we write an error report file
    		SignMultiChecker.writeReportNoFileSigned(signType, SignMultiDialog.ERR_NO_FILE_TO_SIGN);
    		
    		exitFP(false, SignMultiDialog.ERR_NO_FILE_TO_SIGN);
       	}
    	// At least one file to process: we need to go on.
    	}

	    trace("Launching SignMultiDialog...");
	    SignMultiDialog signMultiDiag = new SignMultiDialog(signType, this, true, inDirName, 
	            														outDirName, delOrig, disableButt, exitOnTermination,copyDir);
	    // Remote mode is set on the dialog before the dialog is handed to the checker.
	    signMultiDiag.setRemoteSign(isRemote);
	    // The checker is started with the dialog, which is disposed right afterwards, and the
	    // frame is re-enabled.
	    SignDirDeviceChecker checkerDirSign = new SignDirDeviceChecker(signMultiDiag, exitOnTermination);
	    checkerDirSign.start();
	    signMultiDiag.dispose();
	    this.setEnabled(true);
		trace("SignMultiDialog done.");        		    	
		}



    /**
     *
     * (composite) Verify folder dialog display start.
     */
    void verifyDirectory() {
	verifyDirectory(null, false);
    }


    /**
     * Verify folder start. Method for command line verify
     */
    protected void verifyDirectory(String dirName, boolean exitOnTermination) {
    	// One trailing slash or backslash is removed first, so docs/ becomes docs. A null name
    	// skips the checks and leaves the choice to the dialog.
    	if ((dirName != null)) {
    		if ((dirName.endsWith("\\"))||(dirName.endsWith("/")))
	    		dirName = dirName.substring(0, dirName.length()-1);
    		File f = new File(dirName);
    	    	// Same split as for signing: interactive use logs the error and returns, while
    	    	// command-line mode exits with status 0.
    	    	if(!f.isDirectory()){
    	    		JOptionPane.showMessageDialog(this,dictionary.getString("VerifyDialog.Directory.DirNotFound"),dictionary.getString("SignDialog.Directory.Error"),JOptionPane.WARNING_MESSAGE);
    	    		if(!exitOnTermination){
    	    			appendToMsgArea(dictionary.getString("VerifyDialog.Directory.DirNotFound"));
    	    			this.setEnabled(true);
    	    			return;
    	    		}
    	    		else {
    	    			exitFP(false);
    	    		}
    	    	}
   	}

	trace("Launching verifyDirectory dialog...");
	VerifyDirDialog verifyDirDiag = new VerifyDirDialog(this, true, dirName, exitOnTermination);

	// The checker starts before the dialog is shown.
	VerifyDirChecker checkerSign = new VerifyDirChecker(this, verifyDirDiag, exitOnTermination);
	checkerSign.start();
	verifyDirDiag.setVisible(true);

	// In command-line mode the dialog is not disposed here.
	if (!exitOnTermination) {
	    verifyDirDiag.dispose();
	}
	this.setEnabled(true);
	trace("verifyDirectory done.");
    }


//-----------------------------------------------------------------------------

    /**
     * (composite) Decrypt folder dialog display start.
     */
    protected void decryptDirectory(String dirName, boolean exitOnTermination) {
		// Checks a given folder like verifyDirectory, without logging to the message area, then
		// starts DecryptDirChecker with the dialog; this method does not show the dialog itself.
		if (dirName != null) {
			File f = new File(dirName);
			if (!f.isDirectory()) {
				JOptionPane.showMessageDialog(this,
						dictionary.getString("VerifyDialog.Directory.DirNotFound"),
						dictionary.getString("SignDialog.Directory.Error"),
						JOptionPane.WARNING_MESSAGE);
				if (!exitOnTermination) {
					this.setEnabled(true);
					return;
				} else {
					exitFP(false);
				}
			}
		}
		trace("decrypting Directory ...");
		DecryptDirDialog decryptDirDiag = new DecryptDirDialog(this, true,
				dirName, exitOnTermination);
		DecryptDirChecker decryptDirChecker = new DecryptDirChecker(this,
				decryptDirDiag, exitOnTermination);
		decryptDirChecker.start();
		this.setEnabled(true);
		trace("decrypting Directory done.");
	}


    /**
     * Help dialog display start
     */
    private void showHelp() {
        // Picks the help file by platform and by language prefix IT, EN or anything else, which
        // falls to the German entry. A configured path overrides the platform default, and on
        // macOS a missing file falls back to the generic default for the language. A failure to
        // open it is shown with the exception text.
        trace("[showHelp] Help access required...");
	String osName = System.getProperty("os.name");
	String filePath = null;

        String guiLan = cfg.getElement("prefs.gui.language", "IT");

	if ( osName.toLowerCase().startsWith("mac os x") ) {
	    if (guiLan.toUpperCase().startsWith("IT")) {
		filePath = cfg.getElement(cfg.HELP_PROG, cfg.DEF_MACOS_HELP_PROG);
	    } else
	    if (guiLan.toUpperCase().startsWith("EN")) {
		filePath = cfg.getElement(cfg.HELP_PROG_EN, cfg.DEF_MACOS_HELP_PROG_EN);
	    } else {
		filePath = cfg.getElement(cfg.HELP_PROG_DE, cfg.DEF_MACOS_HELP_PROG_DE);
	    }
	    File helpFile = new File(filePath);
	    if (!helpFile.exists()) {
	    	if (guiLan.toUpperCase().startsWith("IT")) {
	    		filePath = cfg.DEF_HELP_PROG;
	    	} else
	    	if (guiLan.toUpperCase().startsWith("EN")) {
	    		filePath = cfg.DEF_HELP_PROG_EN;
	    	} else {
	    		filePath = cfg.DEF_HELP_PROG_DE;
	    	}
	    }
	} else if( osName.toLowerCase().startsWith("linux") ) {
	    if (guiLan.toUpperCase().startsWith("IT")) {
		filePath = cfg.getElement(cfg.HELP_PROG, cfg.DEF_LINUX_HELP_PROG);
	    } else
	    if (guiLan.toUpperCase().startsWith("EN")) {
		filePath = cfg.getElement(cfg.HELP_PROG_EN, cfg.DEF_LINUX_HELP_PROG_EN);
	    } else {
		filePath = cfg.getElement(cfg.HELP_PROG_DE, cfg.DEF_LINUX_HELP_PROG_DE);
	    }
	} else {
	    if (guiLan.toUpperCase().startsWith("IT")) {
		filePath = cfg.getElement(cfg.HELP_PROG, cfg.DEF_HELP_PROG);
	    } else
	    if (guiLan.toUpperCase().startsWith("EN")) {
		filePath = cfg.getElement(cfg.HELP_PROG_EN, cfg.DEF_HELP_PROG_EN);
	    } else {
		filePath = cfg.getElement(cfg.HELP_PROG_DE, cfg.DEF_HELP_PROG_DE);
	    }
    	}
	try {
		File helpFile = new File(filePath);
		// A relative configured path is resolved against the working directory.
		String absPath = helpFile.getAbsolutePath();
	    trace("[showHelp] Help absolute path: " + absPath);
	    Utils.runPreview(absPath);
	} catch (Exception e) {
		JOptionPane.showMessageDialog(this,
				dictionary.getString("MainFrame.Help.Error.Message")
						+ e.getMessage(),
				dictionary.getString("MainFrame.Help.Error.title"),
				JOptionPane.WARNING_MESSAGE);
	}
}


    /**
     * Open homepage
     */
    private void showHomepage() {
		try {
			trace("[showHomepage]");
			String filePath = null;
			// The multi-sign layout uses a fixed home page; otherwise the configured one is used,
			// with a built-in default.
			if (showSignMulti) {
				filePath = cfg.DEF_HOMEPAGE_BDI;
			} else {
				filePath = cfg.getElement(cfg.HOMEPAGE, cfg.DEF_HOMEPAGE);
			}
			Utils.runPreview(filePath);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, dictionary
					.getString("MainFrame.ShowHomepage.Error.Message")
					+ e.getMessage(), dictionary
					.getString("MainFrame.ShowHomepage.Error.title"),
					JOptionPane.WARNING_MESSAGE);
		}
	}


    /**
     * Auto-update hook; does nothing.
     */
    private void autoUpdate() {
	}


    /**
     * Set HTTPS configuration
     */
    private HttpsClient sethttps() throws CapiException {

	// Builds an HTTPS client over the certificate store with a trust-manager adapter backed by a
	// modal dialog owned by this frame, turns on the HttpsClient debug switch and applies the
	// proxy settings through ShowDBCertWK.
	HttpsClient https = null;
	JDialog jd = new JDialog(this, true);

	https = new HttpsClient(cdb, new HttpsTrustManagerAdapter(jd));

	HttpsClient.setDebug(true);
	ShowDBCertWK.proxySettings(https);

	return https;
    }


    /**
     * About dialog display start
     */
    public void helpAbout_actionPerformed(ActionEvent e) {
        // Centers the dialog on the screen: a 400 by 300 dialog on a 1920 by 1080 screen lands at
        // 760, 390; loc adds no offset.
        FPAbout dlg = new FPAbout(this, true);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        Point loc = new Point(0, 0);
        dlg.setLocation((scrSize.width - dlgSize.width) / 2 + loc.x,
		   (scrSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        this.setEnabled(true);
    }


    /**
     * Exit program
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // Default processing runs first, then a close request goes to exitFP, which asks for
        // confirmation; under DO_NOTHING_ON_CLOSE, declining keeps the window open.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            exitFP();
        }
    }


    /**
     * Start VerifyDialog For showing digest test result
     */
    public void verifyFingerprints() {
	// Fingerprint mode: verification starts with no file and reports the digest check.
	verifyWizard(null, false, true);
    }


    /**
     * Start VerifyDialog
     */
    public void verifyWizard() {
	// Plain verification with no preset file.
	verifyWizard(null);
    }


    /*
     * Verify file. bHashFingerprint = show digest test result
     */
    protected void verifyWizard(String fileToVerify, boolean isCmd, boolean bHashFingerprint) {

	// Builds a VerifyDialog and runs either the legacy flow or the current one. The current flow
	// gets a file, auto-verifies encrypted files and fingerprint requests in that dialog, and
	// sends other files to the shared verify form. Any exception is logged and shown as a
	// not-signed-file error.
	VerifyDialog verifyDialogWizard = new VerifyDialog(this,fileToVerify, dictionary.getString("MainFrame.VerifyDialog.Title"), true);
	// Stored on the frame, where the public isCmdLine() getter exposes it.
	isCmdLine = isCmd;

	if (bLegacyUI) {
	    // Legacy command-line runs verify automatically and return before the frame is re-enabled.
	    if (isCmd) {
	    	verifyDialogWizard.exitOnTermination = isCmd;
	    	verifyDialogWizard.startAutoVerify();
	    	return;
	    }
	    if (fileToVerify != null) {
		verifyDialogWizard.startAutoVerify();
	    } else {
		verifyDialogWizard.nextStep();
	    }
	} else {
        // Let the user pick the file when none is given
	    if (fileToVerify == null) {
		    // The file picker repeats while the verify loop setting keeps doloop true; only the
		    // last pick is used.
		    doloop = cfg.getBinElement(cfg.VERIFY_LOOP, false);
		
		    do {
			    verifyDialogWizard.browseFile();
		    } while (doloop);
		
		    // A null or empty pick means the user cancelled, and the method returns.
		    if (verifyDialogWizard.getFileName() != null)
			    if (!verifyDialogWizard.getFileName().isEmpty())
				    fileToVerify = verifyDialogWizard.getFileName();
		}
		if (fileToVerify == null) {
			return;
		}
		// Encryption is detected by a literal .p7e suffix, ignoring case, so DOC.P7E counts.
		boolean bIsEncrypted = fileToVerify.toLowerCase().endsWith(".p7e");
		try {
			if (bIsEncrypted || bHashFingerprint) {
				verifyDialogWizard.setFileToVerify(fileToVerify);
				verifyDialogWizard.startAutoVerify();
			} else {
				// Other files go to the shared verify form together with the shared
				// ConfigParameter; the last argument is null.
				File[] fileArr = new File[1];
				fileArr[0] = new File(fileToVerify);

				// launches verify dialog in java
				Utils.openFormVerify(this, arubaSignConf, fileArr, null);
			}
		} catch (Exception e) {
			ArubaSignLogger.get().info(e.getMessage(), e);
			JOptionPane.showMessageDialog(this, dictionary.getString("InputFile.isNotSigned")
					, dictionary.getString("InputFile.ErrorVerifyTitle")
					, JOptionPane.ERROR_MESSAGE);
		}
	    
	}
	// Reached by both UI paths, except legacy command-line runs and cancelled picks.
	this.setEnabled(true);
    }


    /*
     * Start VerifyDialog
     */
    void verifyWizard(String fileToVerify) {
	verifyWizard(fileToVerify, false, false);
    }


    /**
     * Start SignDialog
     */
    void signWizard() {

	// Repeats the sign dialog while the sign loop setting keeps doloop true; each pass builds a
	// new dialog and starts it at its first step.
	SignDialog signDialogWizard;

	doloop = cfg.getBinElement(cfg.SIGN_LOOP, false);

	do {
	    signDialogWizard = new SignDialog(FPMainFrame.this, true);
	    signDialogWizard.nextStep();
	} while(doloop);		

	this.setEnabled(true);
    }


    /**
     * Runs the remote signature wizard for the selected format, then logs out
     * and destroys the token and reinitializes it.
     * @param signSelector the remote signature format
     **/
    void signRemoteWizard(RemoteSignType signSelector) {
    	
    	// Runs the remote signing dialog for the chosen format while doloop stays true, then logs
    	// out, destroys the token and initializes it again from configuration. Errors from logout
    	// and destroy are only traced, so the re-initialization runs in every case.
    	doloop = cfg.getBinElement(cfg.SIGN_LOOP, false);
    	
        do{        	
            switch(signSelector){
            	case CADES:
            		SignDialog signDialogWizard = new SignDialog(FPMainFrame.this, true);
                    signDialogWizard.setRemoteSign(true);
                    signDialogWizard.nextStep();
            		break;
            		
        		case XADES:
        			SignXMLDialog signXMLDialogWizard = new SignXMLDialog(FPMainFrame.this, true);
        			signXMLDialogWizard.setRemoteSign(true);
        			signXMLDialogWizard.nextStep();
                    break;
                    	
        		case PADES:
        			SignPDFDialog signPDFDialogWizard = new SignPDFDialog(FPMainFrame.this, true);
        			signPDFDialogWizard.setRemoteSign(true);
        			signPDFDialogWizard.nextStep();
                    break;
                    
                    
        		default:
        			ArubaSignLogger.get().info("Unable to determine remote sign");
        			break;
            } 	

        } while(doloop);
        
        try {
			cps.logout();
		} catch (CapiException e1) {
			trace(e1.getMessage());
		}

        try {
			trace("destroying cps...");
            FPMainFrame.cps.destroy();
            trace("cps destroyed");
		}
		catch (CapiException e) {
				trace("Error while destroying token= "
						+ ApiMessages.getMsg(e.getErrorCode(), e.getMessage()));
		}
		// Initializes the token again from the current configuration; when that succeeds initPS
		// re-enables the token-dependent entries, otherwise reinitPS shows its warning.
		FPMainFrame.this.reinitPS();
        
        this.setEnabled(true);

}

    /*******************************************************************************/
    /***                           METHODS                                       ***/
    /*******************************************************************************/
    //Sign and timestamp Wizard
    void signTSWizard() {
        // Same loop as the sign wizard, with sign-and-timestamp turned on in each dialog.
        doloop = cfg.getBinElement(FPConfigFile.SIGN_LOOP, false);
        do {
            SignDialog signDialogWizard = new SignDialog(this, true);
            signDialogWizard.setSignAndTimeStamp(true);
            signDialogWizard.nextStep();
        } while (doloop);
        this.setEnabled(true);
    }

    
    //Remote Sign Wizard
    void signRemoteWizard(String filename, boolean isFromCmd) {
        // Remote signing of a given file: both sign paths move to the file's folder. Command-line
        // use marks the dialog as a command-line sign; otherwise it is treated as a drop.
        SignDialog signDialogWizard = new SignDialog(this, true);
        signDialogWizard.setFileName(filename);
        signDialogWizard.setRemoteSign(true);

        LAST_SIGN_OPEN_PATH = new File(filename).getParent();
        LAST_SIGN_SAVE_PATH = LAST_SIGN_OPEN_PATH;

        if(isFromCmd)
            signDialogWizard.setCmdSign(true);
        else
            signDialogWizard.setDnD(true);        
        signDialogWizard.nextStep();
        this.setEnabled(true);
    }


    //Sign Wizard
    void signWizard(String filename, boolean isFromCmd) {
        SignDialog signDialogWizard = new SignDialog(this, true);
        signDialogWizard.setFileName(filename);

        // The file's parent folder becomes the open and save path for later dialogs; a bare file
        // name with no folder gives null.
        LAST_SIGN_OPEN_PATH = new File(filename).getParent();
        LAST_SIGN_SAVE_PATH = LAST_SIGN_OPEN_PATH;

        if(isFromCmd)
            signDialogWizard.setCmdSign(true);
        else
            signDialogWizard.setDnD(true);        
        signDialogWizard.nextStep();
        this.setEnabled(true);
    }

    //Sign Wizard
    void signWizardNoDnD(String filename) {
        // Like the drop version, but with drop handling explicitly turned off.
        SignDialog signDialogWizard = new SignDialog(this, true);
        signDialogWizard.setFileName(filename);

        LAST_SIGN_OPEN_PATH = new File(filename).getParent();
        LAST_SIGN_SAVE_PATH = LAST_SIGN_OPEN_PATH;
        signDialogWizard.setDnD(false);
        
        signDialogWizard.nextStep();
        this.setEnabled(true);
    }

    //Sign XML Wizard
    void signXMLWizard() {
        SignXMLDialog signDialogWizard = new SignXMLDialog(this, true);
        signDialogWizard.nextStep();
        this.setEnabled(true);
    }

    //Sign PDF Dialog
    void signPDFWizard(String filename, boolean isFromCmd) {
        // PDF from a drop or the command line: the dialog is non-modal, receives the file and a
        // drop flag that is the inverse of isFromCmd, and starts signing at once through
        // startAutoVerify.
        SignPDFDialog signDialogWizard = new SignPDFDialog(this, false, filename, !isFromCmd, isFromCmd);
        signDialogWizard.startAutoVerify();
        this.setEnabled(true);
    }


    //Sign PDF Wizard
    void signPDFWizard() {
        SignPDFDialog signDialogWizard = new SignPDFDialog(this, true);
        signDialogWizard.nextStep();
        this.setEnabled(true);
    }


    //Ciphering Wizard
    void ciphWizard() {
        // With the LDAP layout enabled, encryption goes through the LDAP dialog; otherwise the
        // plain dialog repeats while the cipher loop setting keeps doloop true.
        if(showCiphLDAP){
            ciphLDAPWizard();
            return;
        }
        doloop = cfg.getBinElement(FPConfigFile.CIPH_LOOP, false);
        do {
            CiphDialog ciphDialogWizard = new CiphDialog(this, dictionary.getString("MainFrame.CiphDialog.Title"), true);
            ciphDialogWizard.nextStep();
        } while (doloop);
        this.setEnabled(true);
    }


    //Ciphering Wizard
    void ciphLDAPWizard() {
        // Same loop as ciphWizard, with CiphDialogLDAP in place of the plain dialog.
        doloop = cfg.getBinElement(FPConfigFile.CIPH_LOOP, false);
        do {
            CiphDialog ciphDialogWizard = new CiphDialogLDAP(this, dictionary.getString("MainFrame.CiphDialog.Title"), true);
            ciphDialogWizard.nextStep();
        } while (doloop);
        this.setEnabled(true);
    }


    //Ciphering Wizard
    void ciphLDAPWizard(String filename, boolean exitOnTermination) {
        
        // if filename is a directory, forward to the appropriate procedure
        if(filename != null && new File(filename).isDirectory()) {
            // A folder name is forwarded to folder encryption without a chooser; a file name, or
            // null, opens the LDAP dialog for a single file.
            ciphDirLDAPWizard(filename, exitOnTermination, false);
            return;
        }
        
        trace("Launching CiphDialogLDAP for single file...");
        CiphDialogLDAP ciphDialogWizard = new CiphDialogLDAP(
                this, dictionary.getString("MainFrame.CiphDialog.Title"), true);
        if (exitOnTermination) {
            ciphDialogWizard.setIsFromCmd();
        }
        ciphDialogWizard.setFileName(filename);
        ciphDialogWizard.nextStep();
        this.setEnabled(true);
    }


    //Ciphering Wizard
    void ciphDirLDAPWizard(String inDirName, boolean exitOnTermination, boolean chooseDir) {
        
        // Encrypts every entry of a folder through CiphDialogLDAP, with a folder chooser first
        // when chooseDir is set. A missing, unreadable or empty folder shows a warning; in
        // command-line mode it also exits with the matching error status.
        if (chooseDir) {
            // Manage GUI to select the directory
            String title = dictionary.getString("CiphDialogLDAP.Directory.select.title");

            // The current look is saved so it can be restored after the Nimbus chooser;
            // look-and-feel errors are ignored in both places.
            LookAndFeel previousLF = UIManager.getLookAndFeel();
            JFileChooser fd = new JFileChooser();
            try {
                if(bForceFileChooserNimbus) {
                    // updateUI runs before the switch, and refreshUI then applies Nimbus to the
                    // chooser.
                    fd.updateUI();
                    UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
                    FileProtector.refreshUI(fd, false);
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            }
            fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fd.setDialogTitle(title);
            fd.setFont(currentFont);
            int returnVal = fd.showOpenDialog(this);
            try {
                if(bForceFileChooserNimbus) {
                    UIManager.setLookAndFeel(previousLF);
                }
            } catch (UnsupportedLookAndFeelException ex) {
            }

            // A cancelled chooser leaves inDirName null, which is reported below as a missing
            // folder.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fd.getSelectedFile();
                inDirName = file.getPath();
            }

        }
        File f = null;
        if (inDirName == null) {
            JOptionPane.showMessageDialog(this, dictionary.getString("SignDialog.Directory.DirNotFound"), dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
            if (exitOnTermination) {
                exitFP(false, SignMultiDialog.ERR_WRONG_INPUT_DIR);
            }
            return;
        }

        f = new File(inDirName);
        if (!f.isDirectory()) {
            JOptionPane.showMessageDialog(this, dictionary.getString("SignDialog.Directory.DirNotFound"), dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
            if (exitOnTermination) {
                exitFP(false, SignMultiDialog.ERR_WRONG_INPUT_DIR);
            }
            return;
        }
        File[] files = null;
        try {
            // listFiles returns null on an I/O error and an empty array for an empty folder; both
            // lead to the no-files warning.
            files = f.listFiles();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, dictionary.getString("SignDialog.Directory.DirNotFound"), dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
            if (exitOnTermination) {
                exitFP(false, SignMultiDialog.ERR_WRONG_INPUT_DIR);
            }
            return;
        }
        if (files == null || files.length <= 0) {
            JOptionPane.showMessageDialog(this, dictionary.getString("CiphDialogLDAP.dir.NoFilesFound"), dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
            if (exitOnTermination) {
                exitFP(false, SignMultiDialog.ERR_NO_FILE_TO_SIGN);
            }
            return;
        }
        trace("Launching CiphDialogLDAP for directory...");
        // The folder name and the listed entries go to the dialog; subfolders are included, since
        // no filter is applied.
        CiphDialogLDAP ciphDialogWizard = new CiphDialogLDAP(
                this, dictionary.getString("MainFrame.CiphDialog.Title"), true,
                inDirName, files);
        if (exitOnTermination) {
            ciphDialogWizard.setIsFromCmd();
        }
        ciphDialogWizard.nextStep();
        this.setEnabled(true);
    }


    //Sign and cipher Wizard
    void signCiphWizard() {
        // With the LDAP layout, signing and encryption go through the LDAP variant; otherwise a
        // combined SignDialog repeats while the sign-and-cipher loop setting keeps doloop true.
        if(showCiphLDAP){
            signCiphLDAPWizard();
            return;
        }
        
        doloop = cfg.getBinElement(FPConfigFile.SIGNCIPH_LOOP, false);
        do {
            SignDialog signDialogWizard = new SignDialog(this, true, true);
            signDialogWizard.nextStep();
        } while (doloop);
        this.setEnabled(true);
    }

    //Sign and cipher (LDAP) Wizard
    void signCiphLDAPWizard() {
        // The LDAP variant reads the sign loop setting and sets up a SignDialog that always asks
        // for the input file, skips the internal/external choice and performs LDAP encryption.
        doloop = cfg.getBinElement(FPConfigFile.SIGN_LOOP, false);
        do {
            SignDialog signDialogWizard = new SignDialog(this, true);
            signDialogWizard.setDnD(true);
            signDialogWizard.askAlwaysInputFile(true);
            signDialogWizard.askSignInternalExternMode(false);
            signDialogWizard.performCiphLDAP(true);
            signDialogWizard.nextStep();
        } while (doloop);
        this.setEnabled(true);
    }


	//encrypt-recipient
    void encryptRecipient() {
    	// Opens the recipient-encryption window with the service URL from
    	// encrypt.recipient.rest.url or a built-in default; any exception is logged and shown.
    	try {
    	    VerEncryptUI enc = new VerEncryptUI(this, cfg.getElement("encrypt.recipient.rest.url", 
    	    				"https://enroll.example:8093/EnrollRemoto/encryptorinfo/recipients.json"));
    	    enc.setModal(true);
    	    enc.setVisible(true);
		} catch (Exception e) {
        	ArubaSignLogger.get().info(e.getMessage() ,e);
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error",JOptionPane.ERROR_MESSAGE);
		}
    }
    

    //Change device dialog
    public void selectProtectedStorage() {
        selectProtectedStorage(false);
    }

    /**
     * With auto true, the chooser looks for the device type itself and is not shown; with false,
     * it is shown to the user. A constructor failure skips both silently.
     */
    public void selectProtectedStorage(boolean auto) {
        PSChooser choosePS;
         try {
            choosePS = new PSChooser(this, auto);
            if (auto) {
                choosePS.seekDeviceType(auto);
            }
        } catch (Exception e) {
            choosePS = null;
        }
        if (choosePS != null && ! auto) {
            choosePS.setVisible(true);
        }
        this.setEnabled(true);
    }

    //Show token info details
    void showTokenInfo() {
        ShowTokenInfoDialog showTokenInfo = new ShowTokenInfoDialog(this);
        this.setEnabled(true);
    }

    //Show curr certificate dialog
    void showCurrCertificate() {
        // Logs in first when needed and returns if the session is still not logged in. It then
        // lets the user pick credentials on the token and opens the certificate of each one,
        // repeating while the browser asks to show the selection again.
        if (!isTokenLogged) {
            this.loginLogout();
        }
        if (!isTokenLogged) {
            return;
        }

        boolean showCertSelection = true;
        while (showCertSelection) {
            TokenBrowser tkBrowser = new TokenBrowser(this, cps);
            tkBrowser.setLocation(20, 20);
            // The browser gets a filter byte together with its localized description.
            tkBrowser.setFilter((byte) 4, dictionary.getString("ShowDBCertWK.Cred.filterInvalid"));
            tkBrowser.setVisible(true);

            String credLabel = null;
            try {
                credLabel = tkBrowser.getSelectedItem();
            } catch (FPGeneralException ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A null selection means the user closed the browser; the login state is refreshed and
            // the loop ends.
            if (credLabel == null) {
                this.refresh();
                break;
            }
            try {
                String certString = cps.getCertificate(credLabel);
                // The certificate is built from the bytes of the string the token returns, encoded
                // with the platform default charset.
                Certificate cert = new Certificate(certString.getBytes());
                Utils.openFormCertificate(parentFrame, cert);
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }

            if (!tkBrowser.getShowCertSelection()) {
                showCertSelection = false;
            }
        }
        this.setEnabled(true);
    }
    

    /* *************************************************************************
     * Command Line Methods
     * *************************************************************************/
    //CmdLine Verify
    public void cmdFileVerify(String fileToVerify){
        // The command-line entry points forward to the interactive flows with their command-line
        // or exit-on-termination flag set.
        verifyWizard(fileToVerify, true,false);
    }

    //CmdLine PDF Sign
    public void cmdPDFSignFile(String fileToSign){
        signPDFWizard(fileToSign, true);
    }


    //CmdLine P7 Sign
    public void cmdP7SignFile(String fileToSign){
        signWizard(fileToSign, true);
    }


    //CmdLine P7 Sign Directory
    public void cmdP7SignDir(String dirToSign){
        signDirectory (dirToSign, true);
    }


    //CmdLine Timestamp Verify
    public void cmdTSRVerifyFile(String fileToVerify) {
        verifyTimestamp(fileToVerify, true);
    }
	

    //CmdLine P7 VerifyDir
    public void cmdVerifyDir(String fileToVerify) {
        verifyDirectory(fileToVerify, true);
    }

    //CmdLine Decrypt Directory
    public void cmdDecryptDirectory(String fileToVerify) {
        decryptDirectory(fileToVerify, true);
    }


    //CmdLine Cipher File
    public void cmdCiphFile(String fileToSign){
        // File encryption from the command line works only when the LDAP layout is enabled;
        // otherwise the call does nothing.
        if(showCiphLDAP)
            ciphLDAPWizard(fileToSign, true);
    }

    //CmdLine Remote Sign File
    public void cmdP7RemoteSignFile(String inpFileName) {
        signRemoteWizard(inpFileName, true);
    }



    //Change PIN
    void changePin(JFrame parent, boolean isPUK){
        // PUK change is refused for non-PKCS#11 tokens. Then the device is checked, network tokens
        // are refused with a warning, and the dialog opens for PIN or PUK; a null parent means
        // this frame.
        if (isPUK && ! cfg.getElement("token.type").equals("PKCS11Token")) {
            trace("Token SW/NTWK does not support change PUK");
            return;
        }
        if (parent == null) {
            parent = this;
        }
        // checkDevice runs before the network refusal, so a network token without its token file
        // shows the device error rather than the network warning.
        if(!checkDevice())
            return;

        ChangePINDialog changePinDialog = null;

        if (cfg.getElement("token.type").equals("NetworkToken")) {
            JOptionPane.showMessageDialog(this, dictionary.getString("ChangePINDialog.Token.Network"),
                    dictionary.getString("VerifySignList.Warning.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if(!isPUK)
            changePinDialog = new ChangePINDialog(parent, dictionary.getString("ChangePINDialog.ChangePin.title")+" PIN", isPUK, "PIN");
        else
            changePinDialog = new ChangePINDialog(parent, dictionary.getString("ChangePINDialog.ChangePin.title")+" PUK", isPUK, "PUK");

        changePinDialog.setVisible(true);
        this.setEnabled(true);
    }
            
         
    //Unblock PIN
    private void unblockPIN() {
        trace("[unblockPIN]");
        UnblockPINDialog unblDlg = new UnblockPINDialog(this, dictionary.getString("UnblockPINDialog.UnblockPin.title"));
        unblDlg.setVisible(true);
        this.setEnabled(true);
    }


    private void showATR() {
        trace("[showATR]");
        ShowATRDialog atrDlg = new ShowATRDialog(this);
        this.setEnabled(true);
    }


    void manageLdap() {
        LdapMgrDialog ldapDialog = new LdapMgrDialog(this);
        ldapDialog.setVisible(true);
    }

    
    private boolean checkDevice() {
        // Software and network tokens pass only when one of the two token files exists in
        // token.path; every other token type passes without a check.
        if (cfg.getElement("token.type").equals("SoftToken") || cfg.getElement("token.type").equals("NetworkToken")) {
            // Software or network token: check for the Ellips or SIASecure token file
            File fEll = new File(cfg.getElement("token.path") + File.separator + "Ellips.tok");
            File fSia = new File(cfg.getElement("token.path") + File.separator + "SIASecure.tok");
            if (fEll.exists() || fSia.exists()) {
                return true;
            } else {
                JOptionPane.showMessageDialog(this, dictionary.getString("ChangePINDialog.CheckTokenError.msg"),
                        dictionary.getString("ChangePINDialog.changePINError.title"), JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }


    /*
        setTokenLogged
        SUMMARY: set Token as Logged and fill log in button
     */
    void setTokenLogged() {
        this.setTokenLogged(true);
    }

    /**
     * Static bridge for code that has no frame reference; it does nothing before a frame has been
     * constructed.
     */
    static void setFPTokenLogged(boolean showMsg) {
        if (mf != null) {
            mf.setTokenLogged(showMsg);
        }
    }

    /**
     * Marks the session as logged in and turns the login button into a logout button, with a
     * success message when showMsg is set; pack follows because the new text changes the button
     * width.
     */
    void setTokenLogged(boolean showMsg) {
        if (showMsg) {
            JOptionPane.showMessageDialog(parentFrame, dictionary.getString("MainFrame.Title.Login.success"), dictionary.getString("MainFrame.Title.Login"), JOptionPane.INFORMATION_MESSAGE);
        }
        isTokenLogged = true;
        jButtonLoginLogout.setIcon(imageLogout);
        jButtonLoginLogout.setText(dictionary.getString("MainFrame.jButtonLogout.ToolTipText"));
        jButtonLoginLogout.setToolTipText(dictionary.getString("MainFrame.jButtonLogout.ToolTipText"));
        this.pack();
    }


    /*
     resetTokenLogged
     SUMMARY: reset Token state as Logged and Log button
     */
    void resetTokenLogged() {
        this.resetTokenLogged(true);
    }


    /**
     * Counterpart of setTokenLogged: marks the session logged out and restores the login face of
     * the button, without repacking.
     */
    void resetTokenLogged(boolean showMsg) {
        if (showMsg) {
            JOptionPane.showMessageDialog(parentFrame, dictionary.getString("MainFrame.Title.Logout.success"), dictionary.getString("MainFrame.Title.Logout"), JOptionPane.INFORMATION_MESSAGE);
        }
        isTokenLogged = false;
        jButtonLoginLogout.setIcon(imageLogin);
        jButtonLoginLogout.setText(dictionary.getString("MainFrame.jButtonLogin.ToolTipText"));
        jButtonLoginLogout.setToolTipText(dictionary.getString("MainFrame.jButtonLogin.ToolTipText"));
    }


    // check the status of the token and reset GUI accordingly
    private void refresh() {
        // Asks the token whether a session is open and sets the flag and the button to match,
        // without messages; a token error is only traced and leaves the previous state.
        boolean logged = false;
        try {
            this.trace("check login status...");
            logged = cps.isLogged();
            this.trace("logged = " + logged);

            if (logged) {
                setTokenLogged(false);
                jButtonLoginLogout.setIcon(imageLogout);
                jButtonLoginLogout.setText(dictionary.getString("MainFrame.jButtonLogout.ToolTipText"));
                jButtonLoginLogout.setToolTipText(dictionary.getString("MainFrame.jButtonLogout.ToolTipText"));
            } else {
                resetTokenLogged(false);
                jButtonLoginLogout.setIcon(imageLogin);
                jButtonLoginLogout.setText(dictionary.getString("MainFrame.jButtonLogin.ToolTipText"));
                jButtonLoginLogout.setToolTipText(dictionary.getString("MainFrame.jButtonLogin.ToolTipText"));
            }
        } catch (CapiException e) {
            this.trace("error: " + e.getMessage());
        }
    }


    /*
    open the settings dialog
     */
    void settings() {
        // The settings dialog is made modal, so this returns only after it closes.
        Settings st = new Settings(this);
        st.setModal(true);
        st.setVisible(true);
    }


    public JFrame getFrame() {
        return this;
    }

    /**
     * Every trace line is prefixed with [FPMainFrame] and written through SaveOutput.
     */
    private void trace(String msg) {
        SaveOutput.println("[FPMainFrame]" + msg);
    }


    /**
     * Ends the JVM with status 0 directly, without closing the token or the log as exitFP does.
     */
    public void exit() {
        System.exit(0);
    }
}
