package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.KnownP11LibraryInfo;
import it.sellatec.ellips.capi.core.KnownSmartcardInfo;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.utils.Version;
import it.ralvanex.ca.update.UpdateParent;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Font;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class FPMainFrame extends UpdateParent {

   public final static String FILE_SEP = System.getProperty("file.separator");
   
   /**
    * These mode flags are static, so they are shared by every frame instance.
    */
   private static boolean verifyOnly = false;

   private static boolean basic = false;
   
 public static ResourceBundle dictionary = null;
 public static String user_home = null;
 public static String profileName = null;
 
    public static FPConfigFile cfg = null;
 public static LdapIniFile ldapdb = null;
 
 public static int trace;

 public Date lastFPAppUpdate = null;
 
 //buildprofile
    public static enum BuildProfile
    {
       PROFILE_STANDARD,
       PROFILE_MPS,
       PROFILE_INFOCAMERE,
       PROFILE_ENI,
       PROFILE_CARIGE,
       PROFILE_BOLZANO,
       PROFILE_BANCOPOPOLARE,
       PROFILE_BANCAITALIA,
       PROFILE_PROGETTOCNS
    }
    /**
     * This is left at the standard profile unless something assigns it, and only non-standard
     * profiles are printed at startup.
     */
    public static BuildProfile buildProfile = BuildProfile.PROFILE_STANDARD;
    
    JToolBar toolBar = new JToolBar();
    protected JTextArea msgArea = new JTextArea(15, 80);
    JButton jButtonLoginLogout = new JButton();
    JButton jButtonSign = new JButton();
    JButton jButtonCiph = new JButton();
    JButton jButtonSignCiph = new JButton();

    JButton jButtonSignDTS = new JButton();
     
    JButton jButtonDTS = new JButton();
    
    
    JMenuBar jMenuBarDSU = new JMenuBar();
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
    JMenuItem jMenuItemReqTST = new JMenuItem();
    
    JMenuItem jMenuItemDecryptDir = new JMenuItem();
    JMenuItem jMenuItemEncryptDir = new JMenuItem();
    
    JMenu jMenuSetup = new JMenu();
    JMenuItem jMenuItemKeyManager = new JMenuItem();
    
     boolean allowRemoteSign = false;
     
     
      
    /**
     * Only the direct children of the menu bar and toolbar are toggled. The DTS buttons are
     * rechecked only when enabling.
     */
    public void setEnableMenusAndButton(boolean stato) {
        for (int i=0; i<jMenuBarDSU.getComponentCount(); i++) 
            jMenuBarDSU.getComponent(i).setEnabled(stato);
        for (int i=0; i<toolBar.getComponentCount(); i++) 
            toolBar.getComponent(i).setEnabled(stato); 
        if (stato) checkDTSButtons();
    }
    
    public void appendToMsgArea(String s) {
    	// Moving the caret to the end keeps the newest line scrolled into view.
    	msgArea.append(s+"\n");
    	msgArea.setCaretPosition(msgArea.getDocument().getLength());
    }
    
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

    public void setVisible(boolean value)
    {
       // if not on LINUX, recalculates Jwindows size
       if (!System.getProperty("os.name").toLowerCase().startsWith("linux")) {pack();}
       super.setVisible(value);
    }

   
    /**
     * This variant has no FileProtector and no key manager, and it always shows the dialog. It
     * returns false only when creating or showing the dialog throws.
     */
    public boolean dbLogin()
    {
       try {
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
 
          // Auto-login is tried first, and the dialog appears only if it returns false.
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

   /**
    * Any failure building or showing the dialog is reported with the config-error title and is not
    * passed on.
    */
   public void howToDialog(FileProtector fp)
   {
      try {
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
    
    /**
     * The default form also initializes the token.
     */
    public boolean init() {
        return init(true);
    }
    
    /**
     * The user config must load first, because everything after it reads cfg. Init returns false
     * only if loading the config, updating the configuration or jbInit fails. An unreadable LDAP
     * file or log file only produces a warning.
     */
    public boolean init(boolean initPS) {
    
       try {
       // load the user's parameter file
        FPMainFrame.cfg.loadUsrConfigFile(FPMainFrame.user_home +
                                                     FPMainFrame.FILE_SEP +
                                                     "fp.cfg");
        setupLAF();
        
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
            JOptionPane.showMessageDialog( this,
                     dictionary.getString("MainFrame.ErrorLdapFile.message") ,
                     dictionary.getString("MainFrame.Title.ErrorLdapFile") ,
                     JOptionPane.WARNING_MESSAGE);
          }       
       
       // set timezone
       String tzdefault = TimeZone.getDefault().getID();
       
       // The previous zone ID was captured just above so that the trace after it can report both
       // the old and the new zone.
       String tznew = FPMainFrame.cfg.getElement(FPConfigFile.TIMEZONE, FPConfigFile.DEF_TIMEZONE);
       // This changes the default for the whole JVM, not just this frame. The date formatter
       // created later in this method formats the last-update date in this zone.
       TimeZone.setDefault(TimeZone.getTimeZone(tznew));
       
       // redirect log to the user's log file
       boolean whatlog = FPMainFrame.cfg.getBinElement("log.flag", true);
       
       // The log is redirected before the trace level is read from the config. The trace calls in
       // this block therefore run under whatever trace setting was already in effect.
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
        
         
       // A trace.flag of 1 or more turns tracing on. A missing key defaults to 0, which turns it
       // off, as does any negative value.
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
       trace("[doLogin] unable to update configuration!");
       return false;
    }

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

       // The mode flags are read only after setupAppMode has run.
       if (FPMainFrame.this.isVerifyOnlyMode())
       {
          // Forcing initPS off here means the token block below is skipped, so verify-only mode
          // never builds token arguments or initializes a token.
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
           // The remote-sign items are hidden only when remote signing is allowed; otherwise they
           // are left as they are.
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
       // Any token type other than "PKCS11Token" or "NetworkToken" falls through to the
       // software-token branch, and so does a missing key.
       String tokenType = FPMainFrame.cfg.getElement("token.type","SoftToken");

       // initialize token (interactive version have no argvs)
       int error=0;
       String tokenInformation=" ";
       
       
       String url_software="https://www.pec.it/gestione-supporto-firma-digitale.aspx#software";
       String url_guida="https://guide.pec.it/soluzioni-firma-digitale/firma-remota/gestione-e-utilizzo-firma-remota.aspx";
        
       JPanel panel = new JPanel(new BorderLayout());
       
       // The notice is shown by default. Any value of the popup.dismissione property other than
       // exactly "true" suppresses it, including "TRUE".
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
		           public void hyperlinkUpdate(HyperlinkEvent e) {
		               // Only clicks are handled, so hover events do nothing. A failure to open
		               // the system browser is just printed.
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
		       // With a null parent, the dialog is not positioned relative to this frame.
		       JOptionPane.showMessageDialog(null, panel, "", JOptionPane.WARNING_MESSAGE);
       }
       
       if (initPS)
       {
          trace("Initializing token...");
          
          // A value of -1 means no known-smartcard entry is selected, so the PKCS#11 library, slot
          // and flags are read directly from the config. Any other value is used as an index into
          // Token.getKnownSmartcards().
          int kscindex=-1;
          if (tokenType.equals("PKCS11Token")) {  
 
             kscindex=FPMainFrame.cfg.getIntElement("token.ksc_pos",-1);
             if (kscindex==-1) {

                // The argument layout is library path, slot (default "-1"), flags (default "0"),
                // and a fourth entry that is always "0".
                tokenArgs = new String[4];
                tokenArgs[3] = "0";
                trace("PKCS11 Token");
                tokenArgs[0] = FPMainFrame.cfg.getElement("token.pkcs11_lib");
                trace("tokenArgs[0] "+tokenArgs[0]);
                tokenArgs[1] = FPMainFrame.cfg.getElement("token.pkcs11_slot","-1");
                trace("tokenArgs[1] "+tokenArgs[1]);
                tokenArgs[2] = FPMainFrame.cfg.getElement("token.pkcs11_flags","0");
                trace("tokenArgs[2] "+tokenArgs[2]);

                KnownP11LibraryInfo[] kp11 = Token.getKnownP11Libraries();
                   
                // When no library is configured, error becomes 1, initPS is never called and the
                // driver warning is shown.
                if (tokenArgs[0] != null) {
                   for (int i=0;i<kp11.length;i++) {
                      // The match ignores case. If the library is not in the known list,
                      // tokenInformation stays " " and the token line is later left out of the
                      // message area.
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
                KnownSmartcardInfo[] ksc = Token.getKnownSmartcards();
                try {
                    // An index outside the known-smartcard array throws here. The exception is
                    // logged and treated as an initialization error rather than aborting init.
                    tokenInformation=" "+ksc[kscindex].getDescription();
                } catch (Exception e) {
                    ArubaSignLogger.get().error(e.getMessage(), e);
                    error=1;
                }
             }
          }
          else if (tokenType.equals("NetworkToken")) {

             // The second argument is a fixed label, and it is also what the welcome text shows as
             // the token.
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
          
          // initPS runs only if building the arguments succeeded. A nonzero result from either
          // step leads to the same warning, and init still carries on and returns true.
          if(error==0)
          error = initPS(tokenType, tokenArgs, kscindex);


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
       // This must run before formatting, because it supplies lastFPAppUpdate.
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
          appendToMsgArea(dictionary.getString("MainFrame.versioneSoftware")+" "+profile);
       }
       appendToMsgArea(dictionary.getString("MainFrame.os.ver")+" "+System.getProperty("os.name"));
       appendToMsgArea(dictionary.getString("MainFrame.os.arch")+" "+System.getProperty("os.arch"));
       appendToMsgArea(dictionary.getString("MainFrame.java.home")+" "+System.getProperty("java.home"));
       appendToMsgArea(dictionary.getString("MainFrame.java.ver")+" "+System.getProperty("java.version"));
       appendToMsgArea(dictionary.getString("MainFrame.user.profile")+" "+profileName);
       if (tokenInformation!=null && tokenInformation.trim().length()>0) 
       appendToMsgArea(dictionary.getString("MainFrame.token")+" "+tokenInformation);
       appendToMsgArea(dictionary.getString("MainFrame.last.fp.update")+" "+fp_string_update);

       // The frame is enabled only after the whole init sequence has completed.
       this.setEnabled(true);
    
     return true;

    }
}
