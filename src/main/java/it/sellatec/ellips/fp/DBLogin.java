/*
 * Shows the login window that lists the user profiles found under the users' home directory, takes
 * a password, opens that profile's certificate database and then starts the FileProtector main
 * frame. The constructor builds the Swing layout with jbInit, then checkExistingProfiles fills the
 * profile list. If no profile is found it can build a default profile from bundled files, or it
 * opens the new-profile dialog. performLogin checks the input and calls dbLogin and doLogin, which
 * open the CertDB into FPMainFrame's static fields, and close then starts the main frame.
 * performLogin next writes the saved-password and auto-login flags to the init configuration.
 * State is shared through FPMainFrame statics (cfg, cdb, user_home, profileName) and through
 * static fields here, so the order of calls matters.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.ralvanex.ca.utils.ApplicationUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.DefaultFocusManager;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

/**
 * Database login
 */
public class DBLogin extends JFrame {
	JPanel panelMain = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
    
    /**
     * The insets override pads the button row by 10, 20, 15 and 20 pixels (top, left, bottom,
     * right) without needing an empty border.
     */
    JPanel jPanelButtons = new JPanel() {
        public Insets getInsets() {
            return new Insets (10,20,15,20);
        }
    };

    /**
     * Each button overrides getInsets with a fixed 5-pixel margin around its text.
     */
    JButton jButtonOK = new JButton() {

        public Insets getInsets() {
            return new Insets (5,5,5,5);
        }
    };

    JButton jButtonNewProfile  = new JButton() {

        public Insets getInsets() {
            return new Insets (5,5,5,5);
        }
    };
   
    JButton jButtonCancel = new JButton() {

        public Insets getInsets() {
            return new Insets (5,5,5,5);
        }
    };
   
    JPanel jPanelCenter  = new JPanel();
    
    GridBagLayout gridBagLayoutMain = new GridBagLayout();
    JLabel jLabelProfile = new JLabel();
    JLabel jLabelIcon = new JLabel();
    JComboBox jComboBoxProfiles = new JComboBox();
    JLabel jLabelPassword = new JLabel();
    JPasswordField jPasswordField = new JPasswordField();
    JCheckBox jCheckBoxSave = new JCheckBox();
    JCheckBox jCheckBoxAuto = new JCheckBox();
    
	
    FlowLayout flowLayoutButtons = new FlowLayout();
    /**
     * One row of three cells with a 7-pixel horizontal gap, so the OK, New Profile and Cancel
     * buttons get equal widths.
     */
    GridLayout gridLayoutButtons = new GridLayout(1, 3, 7, 10);
	JFrame parentFrame = null;

    /**
     * Raw listing of the users' home directory from File.list, including entries that failed the
     * validity check; existsProfile searches this snapshot, so profiles created later are not seen
     * until it is listed again.
     */
    private String [] profiles = null;
	
	/**
	 * Cleared by checkExistingProfiles when no valid profile folder is found.
	 */
	public boolean loginToExistingProfile = true;

   	/**
   	 * Set around the OK and New Profile handlers so that a second action event arriving while one
   	 * of them is still running returns at once; Cancel does not check it.
   	 */
   	private boolean operatioInProgress = false;
	/**
	 * Holds the result of checkExistingProfiles: true once at least one valid or newly created
	 * profile is available.
	 */
	public boolean bAtLeastAProfileCreated = false;

    public static final String DEF_CERTDB_EXTENSION = "cdb";
    public static final String DEF_CERTDB_NAME = "default_certdb." + DEF_CERTDB_EXTENSION;
	public static final String DEF_LDAPDB_EXTENSION = "db";
	public static final String DEF_LDAPDB_NAME = "default_ldap." + DEF_LDAPDB_EXTENSION;
	public static final String DEF_LDAPDB_NAME_BDI = "default_ldap_BdI." + DEF_LDAPDB_EXTENSION;
	public static final String DEF_CFGFILENAME = "default_fp.cfg";
	public static final String DEF_CFGFILENAME_BDI = "default_fp_BdI.cfg";
	private static final String FILE_SEP = FPMainFrame.FILE_SEP;
	/**
	 * Password under which the bundled certificate database is opened; doLogin with create=true
	 * re-keys from it, and createDefaultProfile stores it as the default profile's saved password.
	 */
	public static final String stp = "q7<Mhj)klp09;";
	/**
	 * When true, setVisible leaves focus on OK instead of moving it to the password field; set by
	 * default profile creation and by doAutoLogin for a saved but non-automatic password.
	 */
	static boolean requestFocusOK = false;
	
    /**
     * Filled by checkExistingProfiles and joined directly to a profile name in
     * checkExistingProfiles and performLogin, so it is expected to end with the file separator.
     */
    private String profilesPath = null;
    private String userHome = null;

    /**
     * Initialised and shown by close once the database login succeeds.
     */
    private FileProtector fp = null;
    /**
     * Passed unchanged to fp.showFP when the main frame is shown.
     */
    private boolean kMan = false;
    private ImageIcon imageMainFrame = new ImageIcon(this.getClass().getResource("/images/applicazione-32.png"));	
    private ImageIcon imageProfiles = new ImageIcon(this.getClass().getResource("/images/user-profile-32.png"));	

	/**
	 * Attached to the frame and to every interactive control in jbInit, so Escape pressed anywhere
	 * ends the application through cancelLogin.
	 */
	private KeyAdapter kaEscape = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				cancelLogin();
		}
	};
	
	/**
	 * Fixed Tab order: combo, password, OK, Cancel, New Profile, then back to the combo; Shift-Tab
	 * walks it in reverse. Any other component, such as the check boxes, gets the default order.
	 * It is installed as the current focus manager in the constructor and stays current after this
	 * window closes.
	 */
	class DbLoginFocusManager extends DefaultFocusManager {		
		public Component getComponentAfter(
				Container focusCycleRoot,
				Component aComponent) {

			if (aComponent == jComboBoxProfiles)
				return jPasswordField;
			else if (aComponent == jPasswordField)
				return jButtonOK;
			else if (aComponent == jButtonOK)
				return jButtonCancel;
			else if (aComponent == jButtonCancel)
				return jButtonNewProfile;
			else if (aComponent == jButtonNewProfile)
				return jComboBoxProfiles;
				return super.getComponentAfter(focusCycleRoot, aComponent);
		}
		public Component getComponentBefore(
				Container focusCycleRoot,
				Component aComponent) {
			if (aComponent == jComboBoxProfiles)
				return jButtonNewProfile;
			else if (aComponent == jButtonNewProfile )
				return jButtonCancel;
			else if (aComponent == jButtonCancel )
				return jButtonOK;
			else if (aComponent == jButtonOK)
				return jPasswordField;
			else if (aComponent == jPasswordField)
				return jComboBoxProfiles;
			return super.getComponentBefore(focusCycleRoot, aComponent);
		}
	}


    /**
     * The order matters: the focus manager is installed first, jbInit creates the components, and
     * only then does checkExistingProfiles fill the combo. That step may already show dialogs,
     * build a default profile or exit the application before the caller makes this frame visible.
     */
    public DBLogin(JFrame parent, String title, FileProtector fp, boolean kMan) throws Exception{
        setTitle(title);
        parentFrame = parent;
		this.kMan = kMan;
		this.fp = fp;
		FocusManager.setCurrentManager(new DbLoginFocusManager());
		trace("[DBLogin] Create dialog...");
        jbInit();
        trace("[DBLogin] Getting existing profiles...");
		bAtLeastAProfileCreated = checkExistingProfiles();
   }

   /**
    * The window has a fixed 350x200 size and the title-bar close button does nothing, so only
    * Cancel or Escape can leave the dialog without logging in.
    */
   void jbInit() throws Exception{
        setSize(350,200);
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setIconImage(imageMainFrame.getImage());
		trace("jbiniting ...");

		// Sets the font shared with other windows once: the name and size come from the
		// configuration, with Tahoma as the default name; without a configuration it is plain
		// Tahoma 12.
		if (FPMainFrame.currentFont == null)
			if (FPMainFrame.cfg != null) {
				FPMainFrame.currentFont = new Font(FPMainFrame.cfg.getElement(	"prefs.gui.font.name", "Tahoma"),
						Font.PLAIN, FPMainFrame.cfg.getIntElement("prefs.gui.font.size", FPConfigFile.DEF_FONT_SIZE));
			} else {
				FPMainFrame.currentFont = new Font("Tahoma", Font.PLAIN, 12);
			}

        panelMain.setLayout(borderLayout1);

        jButtonOK.setFont(FPMainFrame.currentFont);
        jButtonOK.setText(FPMainFrame.dictionary.getString(
                        "DBLogin.buttonOK.label"));
        // performLogin shows modal message dialogs that keep dispatching events while open, so the
        // flag stops a nested click or Enter from starting a second login.
        jButtonOK.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e) {
            	if (operatioInProgress)
            		return;
            	operatioInProgress = true;
               performLogin();
            	operatioInProgress = false;
           }
        });
        
        jButtonNewProfile .setFont(FPMainFrame.currentFont);
        jButtonNewProfile .setText(FPMainFrame.dictionary.getString(
                        "DBLogin.buttonNewProfile.label"));
        // Same guard as OK, so New Profile cannot open a second creation dialog while one is in
        // progress.
        jButtonNewProfile .addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e) {
            	if (operatioInProgress)
            		return;
            	operatioInProgress = true;
                jButtonNewProfile_actionPerformed(e);
            	operatioInProgress = false;
           }
        });
        jButtonCancel.setFont(FPMainFrame.currentFont);
        jButtonCancel.setText(FPMainFrame.dictionary.getString(
                        "DBLogin.buttonCancel.label"));
        jButtonCancel.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e) {
               cancelLogin();
           }
        });

        jPanelCenter.setLayout(gridBagLayoutMain);
        jLabelIcon.setIcon(imageProfiles);
        jLabelProfile.setFont(FPMainFrame.currentFont);
        jLabelProfile.setText(FPMainFrame.dictionary.getString(
                        "DBLogin.labelProfile.text"));
        jLabelPassword.setFont(FPMainFrame.currentFont);
        jLabelPassword.setText(FPMainFrame.dictionary.getString(
                        "DBLogin.labelPwd.text"));
        jPasswordField.setColumns(20);
        jPasswordField.setEchoChar('*');
        jCheckBoxSave .setFont(FPMainFrame.currentFont);
        jCheckBoxSave .setText(FPMainFrame.dictionary.getString(
                        "DBLogin.SavePwd.label"));
        jCheckBoxSave .setEnabled(true);
        jCheckBoxSave .addItemListener(new ItemListener(){
           public void itemStateChanged(ItemEvent e) {
              jCheckBoxSave_itemStateChanged(e);
           }
        });

        jCheckBoxAuto .setFont(FPMainFrame.currentFont);
        jCheckBoxAuto .setText(FPMainFrame.dictionary.getString(
                        "DBLogin.Auto.label"));
        // Auto stays disabled until Save is selected; jCheckBoxSave_itemStateChanged enables or
        // clears it.
        jCheckBoxAuto .setEnabled(false);

        jPanelButtons.setLayout(gridLayoutButtons);
    jComboBoxProfiles.setFont(FPMainFrame.currentFont);
    // Choosing a profile loads its saved password and Save and Auto state from the configuration.
    jComboBoxProfiles.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        jComboBoxProfiles_actionPerformed(e);
      }
    });

    panelMain.setFont(FPMainFrame.currentFont);
    this.getContentPane().add(panelMain);
    jPanelButtons.add(jButtonOK);
    jPanelButtons.add(jButtonNewProfile);
    jPanelButtons.add(jButtonCancel );

    // The icon sits in column 0 and spans three rows; labels go in column 1 and the inputs go in
    // column 2, which takes all spare width (weightx 1.0).
    jPanelCenter.add(jLabelIcon, new GridBagConstraints(0, 0, 1, 3, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 20, 5, 15), 0, 0));
    jPanelCenter.add(jLabelProfile, new GridBagConstraints(1, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(25, 0, 4, 2), 0, 0));
    jPanelCenter.add(jComboBoxProfiles, new GridBagConstraints(2, 0, 1, 1, 1.0,
            1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(25, 2, 4, 20), 0, 0));
    jPanelCenter.add(jLabelPassword, new GridBagConstraints(1, 1, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(4, 0, 10, 2), 0, 0));
    jPanelCenter.add(jPasswordField, new GridBagConstraints(2, 1, 1, 1,
            1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
            new Insets(4, 2, 10, 20), 0, 0));
        
    // Auto sits under the label column and Save under the password field, both in row 2.
    jPanelCenter.add(jCheckBoxAuto, new GridBagConstraints(1, 2, 1, 1,
        1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(4, 0, 10, 2), 0, 0));
    jPanelCenter.add(jCheckBoxSave, new GridBagConstraints(2, 2, 1, 1,
        1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
        new Insets(4, 2, 10, 20), 0, 0));
    panelMain.add(jPanelCenter, BorderLayout.CENTER);
    panelMain.add(jPanelButtons, BorderLayout.SOUTH);
    
    //Make ENTER default button
    this.getRootPane().setDefaultButton(jButtonOK);
        
    //Center the window
    Dimension dlgSize = getSize();
    // Centres the frame, for example a 1920x1080 screen and a 350x200 window give (1920-350)/2 =
    // 785 and (1080-200)/2 = 440; loc adds a zero offset.
    Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
    Point loc = new Point(0, 0);
    setLocation((scrSize.width - dlgSize.width)/2 + loc.x, (scrSize.height - dlgSize.height)/2 + loc.y);
	trace("jbinit ...end");
	// Escape must be caught on each focusable control, since key events go to the focused
	// component rather than the frame.
	addKeyListener(kaEscape);
	jButtonOK.addKeyListener(kaEscape);
	jButtonCancel.addKeyListener(kaEscape);
	jButtonNewProfile.addKeyListener(kaEscape);
	jPasswordField.addKeyListener(kaEscape);
	jComboBoxProfiles.addKeyListener(kaEscape);
	jCheckBoxAuto.addKeyListener(kaEscape);
	jCheckBoxSave.addKeyListener(kaEscape);
   }

  
   /** Returns the users' home directory taken from the configuration,
    * falling back to the "alternateUserHome" system property or the default.
    * @param checkDir - passed to the configuration lookup of the path
    */
   public static String getUsersHomeDir(boolean checkDir) {
        // The first lookup has no default, so a configured USERS_HOME wins over everything else.
        String profilesPath = FPMainFrame.cfg.getPathname (
            FPConfigFile.USERS_HOME, null, checkDir);
            
        if (profilesPath!=null)
            return profilesPath;
            
        // The system property is only read when the configuration has no value; it is then passed
        // as the default and still subject to checkDir, while the built-in default is looked up
        // with checking off.
        String altPath = System.getProperty("alternateUserHome", null);            
        if (altPath!=null) {
            profilesPath = FPMainFrame.cfg.getPathname (
                    FPConfigFile.USERS_HOME, altPath, checkDir);
        } else {
            profilesPath = FPMainFrame.cfg.getPathname (
                    FPConfigFile.USERS_HOME, FPConfigFile.DEF_USERS_HOME, false);
        }
        
        return profilesPath;
   }
   
    /**
     * Returns true when a valid profile exists or one was created now. A folder entry "alice"
     * under "/home/u/users/" counts only if "/home/u/users/alice/alice.cdb" is a file. Only valid
     * names go into the combo. The first addItem selects that item, which fires the combo's action
     * listener and loads that profile's saved password.
     */
    private boolean checkExistingProfiles (){
        File f;
        boolean noProfilesFound = true;

        profilesPath = getUsersHomeDir(false);  
        trace("[checkExistingProfiles] Looking for profiles at " + profilesPath);
        f = new File(profilesPath);

        // File.list returns null when the path is not a readable directory, which is treated the
        // same as finding no profile.
        profiles = f.list();
		// a profile is valid if it exists at least the directory and the main database
		if (profiles != null) {
			for (int i = 0; i < profiles.length; i++){
				f = new File (profilesPath + profiles[i] + FILE_SEP + 
					profiles[i] + "." + DEF_CERTDB_EXTENSION);
				if(f.isFile()){
					noProfilesFound = false;
					jComboBoxProfiles.addItem(profiles[i]); 
				}
			}
		
		}
        if (profiles != null && !noProfilesFound){
            Utils.setFocus(jComboBoxProfiles);
			return true;
        }else{
			trace("[checkExistingProfiles] No profiles found at " + profilesPath);
			
			// From here on no valid profile was found, so the login must go through a newly
			// created profile.
			loginToExistingProfile = false;

			// The parent must be an FPMainFrame or null here; any other JFrame makes this cast
			// fail.
			FPMainFrame parentFrame = (FPMainFrame)this.parentFrame;
			if (FPMainFrame.cfg.getBinElement(FPConfigFile.AUTO_GENERATE_DEFAULT_PROFILE, false)){

				// Set before setVisible(false) so that the overridden setVisible only traces and
				// does not move focus to the password field.
				requestFocusOK = true;
				setVisible(false);

				trace("[checkExistingProfiles] createDefaultProfile .... ");
				createDefaultProfile(this);
				// createDefaultProfile reports success only through this static flag, which it
				// resets on entry.
				if (defaultProfileCreated) {

				f = new File(profilesPath);				
				profiles = f.list();
				noProfilesFound = false;
				// Selecting the new item runs the combo listener, and the password field is then
				// set to the default password that the new profile's database expects.
				jComboBoxProfiles.addItem(defaultProfileName);
				jComboBoxProfiles.setSelectedItem(defaultProfileName);
				jPasswordField.setText(stp);
 
				trace("[checkExistingProfiles] createDefaultProfile done.");
				requestFocusOK = true;
		        return true;
				}
			}			
			
        	// Reached when automatic default creation is off or has failed: the user is warned and
        	// must create a profile by hand.
        	JOptionPane.showMessageDialog(
				this.parentFrame,
            	FPMainFrame.dictionary.getString(
                	"DBLogin.createNewProfile.msg.message"),
            	FPMainFrame.dictionary.getString(
                	"DBLogin.createNewProfile.msg.title"),
            	JOptionPane.WARNING_MESSAGE);

			// Cancelling the creation dialog ends the application through the parent's exitFP,
			// when there is a parent, and reports false.
			if (!createNewProfile()) {
				if (parentFrame!=null)
					parentFrame.exitFP();
				return false;
			} else
				return true;
		
        }	
    }
	/** 
	 * check if profile p exists, i.e. its certificate database
	 * and its configuration file are present */
	public boolean existsProfile(String input) {
		
    	File f;
		if (profiles == null) return false;
		for (int i = 0; i < profiles.length; i++){
			if (profiles[i].compareTo(input)==0) {
				f = new File (profilesPath + FPMainFrame.FILE_SEP + input + FPMainFrame.FILE_SEP + 
					input + "." + DEF_CERTDB_EXTENSION);
				if(!f.exists()){
					return false;
				}
    			f = new File (profilesPath + FPMainFrame.FILE_SEP + input + FPMainFrame.FILE_SEP + 
					"fp.cfg");
				if(!f.exists()){
					return false;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows the dialog for the creation of a profile
	 * @return true if an username has been created
	 */
	public boolean createNewProfile(){
		trace("[createNewProfile] Create a new profile...");
  		CreateNewProfileDialog newProfile = new CreateNewProfileDialog(this, FPMainFrame.dictionary.getString(
                        "DBLogin.createNewProfileDialog.title"));
      	newProfile.setVisible(true);
		// Returns the negation of the dialog's cancelled flag, read as soon as setVisible(true)
		// returns.
		return !newProfile.cancelled;
    }

    /**
     * Returns true only when the database login succeeded and the init file was saved. dbLogin has
     * already called close by then, so the main frame is initialised and shown before the profile
     * settings are written. Each invalid input shows a warning and returns false, leaving the
     * dialog open.
     */
    boolean performLogin(){
    	Object selectedProfile = jComboBoxProfiles.getSelectedItem();
    	// Converts the selected item to a string so that any item type can be used; a null
    	// selection stays null and is rejected.
    	String profileName = selectedProfile == null ? null : "" + selectedProfile;
        if (profileName!= null && profileName.length()>0) {
			trace("[jButtonOK_actionPerformed] Profile specified: " + profileName);
        }else{
			trace("[jButtonOK_actionPerformed] No profile specified");
        	JOptionPane.showMessageDialog(
				parentFrame,
            	FPMainFrame.dictionary.getString(
                "DBLogin.createNewProfile.msgProfileNotValid.message"),
            	FPMainFrame.dictionary.getString(
                "DBLogin.createNewProfile.msgProfileNotValid.title"),
            	JOptionPane.WARNING_MESSAGE);
			return false;
        }
        
        // Retrieve profile password
        char[] p = jPasswordField.getPassword ();
        // An empty password is rejected before any database is opened; a disabled field still
        // filled with a saved password passes.
        if (p ==null || p.length ==0) {
			trace("[jButtonOK_actionPerformed] No profile password specified");
            JOptionPane.showMessageDialog(
                parentFrame,
                FPMainFrame.dictionary.getString(
                    "DBLogin.createNewProfile.msgPwdNotValid.message"), 
                FPMainFrame.dictionary.getString(
                    "DBLogin.createNewProfile.msgPwdNotValid.title"), 
                JOptionPane.WARNING_MESSAGE);       
            return false;
        }
        // The char array is only used for the check; the password is read again as a String
        // because dbLogin and the configuration take Strings.
        p = null;
        String pwd = new String(jPasswordField.getPassword());
        if (pwd == null || pwd.length() == 0) {
            trace("[jButtonOK_actionPerformed] No profile password specified");
            JOptionPane.showMessageDialog(
                parentFrame, 
                FPMainFrame.dictionary.getString(
                    "DBLogin.createNewProfile.msgPwdNotValid.message"), 
                FPMainFrame.dictionary.getString(
                    "DBLogin.createNewProfile.msgPwdNotValid.title"), 
                JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // For example "/home/u/users/" plus "alice" gives "/home/u/users/alice", the folder that
        // holds alice.cdb.
        userHome = profilesPath+profileName;
        // do database login
        if (!dbLogin(userHome, profileName, pwd, false)) {
			trace("[jButtonOK_actionPerformed] DB Login failed.");
            return false;
        }
		// update init
		try {
			trace("[jButtonOK_actionPerformed] saving cfg ...");
			// With Save checked, the password is stored Base64-encoded under "profile.<name>", for
			// example "abc" becomes "YWJj", and jComboBoxProfiles_actionPerformed decodes it back;
			// Auto is only recorded together with Save.
			if (jCheckBoxSave.isSelected()) {
				FPMainFrame.cfg.setInitElement("profile." + profileName, 
					Util.newString(Util.base64Encode(Util.getBytes(pwd))));
				FPMainFrame.cfg.setInitBinElement("profile.save." + profileName, 
					true);
				FPMainFrame.cfg.setInitBinElement("profile.auto." + profileName, 
					jCheckBoxAuto.isSelected());
			} else {
				// Unchecking Save clears both the stored password and the Auto flag, so that
				// profile no longer logs in by itself.
				FPMainFrame.cfg.setInitElement("profile." + profileName, "");
				FPMainFrame.cfg.setInitBinElement("profile.save." + profileName, 
					false);
				FPMainFrame.cfg.setInitBinElement("profile.auto." + profileName, 
					false);
			}
			// Remembers the last used profile, which doAutoLogin reads on the next start.
			FPMainFrame.cfg.setInitElement("profile.name", profileName);
			FPMainFrame.cfg.saveInitFile();
        } catch (CapiException c) {
            trace("[dbLogin] CapiException " + c.getErrorCode() +
                ": " + c.getMessage());
            JOptionPane.showMessageDialog(
                parentFrame, 
                ApiMessages.getMsg(c.getErrorCode(), c.getMessage()),
                FPMainFrame.dictionary.getString(
                    "DBLogin.createNewProfile.msgProfileNotValid.title"), JOptionPane.WARNING_MESSAGE);
            return false;
        } catch (Exception c) {
			trace("[dbLogin] Exception: " + c.getMessage());
			c.printStackTrace();
           JOptionPane.showMessageDialog(
                parentFrame, 
                c.getMessage(),
                FPMainFrame.dictionary.getString(
                    "DBLogin.createNewProfile.msgProfileNotValid.title"), JOptionPane.WARNING_MESSAGE);
            return false;
		}	
        return true;
    }
	
  	/**
  	 * The extra CA certificate is only opened as a resource for the special build profile. It is
  	 * closed in the finally block whether doLogin succeeds, fails or throws. On success close
  	 * hides this window and starts the main frame.
  	 */
  	public boolean dbLogin(String userHome, String profileName, String profilePwd, boolean create){
        InputStream customCA = null;
        if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA) {
            customCA = getClass().getResourceAsStream("BdI_CAAusiliaria.cer");
        } 
        
        try {
   		if (!doLogin(
            userHome, 
            profileName, 
            profilePwd, 
            create, 
            customCA))
   			return false;
        } finally {
            if (customCA != null) {
                try { customCA.close(); } catch (IOException e) {}
            }
        }
   		close();
   		return true;
	}
    
	/**
	 * Static, so it can log in without a window. It stores the home and profile name in
	 * FPMainFrame before any check, so even a failed attempt leaves them set. The database path is
	 * userHome + separator + profileName + ".cdb"; for example "/home/u/users/alice" gives
	 * "/home/u/users/alice/alice.cdb".
	 */
	public static boolean doLogin(
    	String userHome, 
        String profileName, 
        String profilePwd, 
        boolean create, 
        InputStream customCARes) {

		FPMainFrame.user_home = userHome;
		FPMainFrame.profileName = profileName;

		try {
            // The dialog has no parent because this method can run without a login window.
            if (profilePwd == null || profilePwd.length() == 0){
				trace("[doLogin] No profile password specified");
				JOptionPane.showMessageDialog(
					null,
					FPMainFrame.dictionary.getString(
						"DBLogin.NoPassword.label"),
					FPMainFrame.dictionary.getString(
						"DBLogin.NoPassword.title"),
					JOptionPane.WARNING_MESSAGE);
				return false;
			}
			
			// Create CertDB

			if(create){
				trace("[doLogin] Creating profile " + FPMainFrame.profileName + "from default CertDB...");
                
				// the profile database is created with the default password, then re-keyed
				FPMainFrame.cdb = new CertDB(
						FPMainFrame.user_home
								+ FILE_SEP
								+ FPMainFrame.profileName
								+ "."
								+ DEF_CERTDB_EXTENSION,
						stp, 
                        false);
                        
				trace("[doLogin] Setting password to profile" + FPMainFrame.profileName);
                // After this call the profile database opens only with the user's password, not
                // the default one.
                FPMainFrame.cdb.changePwd(stp, profilePwd);
                        
			}else{

				trace("[doLogin] Login to certificate DB of profile " + FPMainFrame.profileName);

				FPMainFrame.cdb = new CertDB(
					FPMainFrame.user_home 
						+ FILE_SEP 
						+ FPMainFrame.profileName 
						+ "." 
						+ DEF_CERTDB_EXTENSION, 
					profilePwd, 
                    false);

				trace("[doLogin] certificate db found");
			}
            
            // Any failure while importing the extra CA is only traced, so the login still succeeds
            // without it.
            if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA && customCARes != null) {
                try {                    
                    // 1. Legge il certificato
                    byte[] cert = Util.getBytesFromInputStream(customCARes);
                    // 2. Costruisce l'oggetto certificato
                    Certificate x509 = new Certificate(cert);
					//  3. Esegue la Add
                    CertDBItem item  =   FPMainFrame.cdb.canImport(x509.getEncoded().getBytes());
                    FPMainFrame.cdb.add(item);                
                    // Salva il CDB
                    FPMainFrame.cdb.store();
                } catch (CapiException e) {
					trace("[doLogin] CapiException " +
						e.getErrorCode() + ": " + e.getMessage());
				} catch (Exception e) {
					trace("[doLogin] Exception : " +
						e.getMessage());
				}
            }
		} catch (CertDBException excDB) {
			trace("[doLogin] CertDBException " + excDB.getErrorCode() + ": " + excDB.getMessage());
			// Errors for a profile named "default", in any letter case, are not shown to the user;
			// false is returned in either case.
			if (!FPMainFrame.profileName.equalsIgnoreCase("default")) {
				JOptionPane.showMessageDialog(
					null,
					ApiMessages.getMsg(excDB.getErrorCode(), excDB.getMessage()),
					FPMainFrame.dictionary.getString(
						"DBLogin.createNewProfile.errorOpenDB.title"),
					JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}

   	 
		try {
			FPMainFrame.cdb_path = 
				FPMainFrame.user_home 
				+ FILE_SEP 
				+ FPMainFrame.profileName 
				+ "." 
				+ DEF_CERTDB_EXTENSION;
			// If this step fails, false is returned even though FPMainFrame.cdb is already open.
			FPMainFrame.cdb_pwd = Utils.encrypt(profilePwd);
		} catch(Exception ex) {
			trace("[doLogin] error assigning cdb_path/cdb_pwd:" + ex.getMessage());
			return false;
		}

		trace("[doLogin] Login done");
		return true;
	}

    /**
     * Hides the login window, then initialises the main component. On INIT_OK it runs the one-time
     * database upgrade and shows the main frame. The three error results end the process with exit
     * codes 1, 2 and 3. Any other result leaves the window hidden and does nothing more.
     */
    public void close() {
		setVisible(false);
		FileProtector.initResult res;
		res = fp.initFP();
		if(res == FileProtector.initResult.INIT_OK) {
			trace("[close] init fp OK");
			upgradeCertDB();
			trace("[close] update cert db OK");
			fp.showFP(kMan);    
			trace("[close] show fp OK");
		} else if (res == FileProtector.initResult.INIT_ERR1) {
			trace("[close] fp init err 1");
			System.exit(1);
		} else if (res == FileProtector.initResult.INIT_ERR2) {
			trace("[close] fp init err 2");
			System.exit(2);
		} else if (res == FileProtector.initResult.INIT_NOFRAME) {
			trace("[close] fp no frame");
			System.exit(3);
		}
	}
	
	/**
	 * Runs at most until it succeeds once, tracked by the CERTDB_UPGRADE flag in the
	 * configuration. Each listed item updates its key usage, and the database is stored only if at
	 * least one item changed. If listing or storing fails the flag stays unset, so the upgrade is
	 * tried again at the next login; a failed store first restores the database through
	 * CertDBDialog.
	 */
	static void upgradeCertDB() {
		CertDBItem[] items;
		boolean updateRequired = false;
		boolean upgradeFailed = false;
		
		trace("[upgradeCertDB]Verifing if upgrade is required...");

		if ( !FPMainFrame.cfg.getBinElement (FPConfigFile.CERTDB_UPGRADE, false) ) {

			trace("[upgradeCertDB]Listing certificates...");
			try {
				items = FPMainFrame.cdb.list(7);
		
				trace("[upgradeCertDB]Retrieving certificates' usage...");
				for (int i= 0; i< items.length; i++) {
					items[i].getUsage();
					if (items[i].updateKeyUsage()) {
						updateRequired = true;
					}
				}
			} catch (CertDBException e) {
				trace("[upgradeCertDB]Exception " + e.getErrorCode() + " parsing CertDB");
				upgradeFailed = true;
			}

			if (updateRequired) {
				trace("[upgradeCertDB]CertDB update required...");
				try {
					FPMainFrame.cdb.store();
					trace("[upgradeCertDB]certDB stored successfully");
				} catch (CertDBException e) {
					trace("[upgradeCertDB]Exception " + e.getErrorCode() + " storing CertDB.Trying to restore...");
                    CertDBDialog.restoreCDB();
                    upgradeFailed = true;
					trace("[upgradeCertDB]CertDB restored successfully.");
				}
			} else {
				trace("[upgradeCertDB]CertDB upgrade not necessary");
			}

			// The configuration is written only when the whole upgrade succeeded or none was
			// needed.
			if (!upgradeFailed) {
				FPMainFrame.cfg.setBinElement (FPConfigFile.CERTDB_UPGRADE, true);
				FPMainFrame.cfg.saveConfigFile ();
			}
			
		} else {
			trace("[upgradeCertDB]CertDB upgrade already performed");
		}
	}
	
	void cancelLogin() {
		trace("[cancelLogin] Login cancelled");
		// Ends the whole process, not just this window, with status -2.
		System.exit(-2);
	}
	
    void jButtonNewProfile_actionPerformed(ActionEvent e) {
		trace("[jButtonNewProfile_actionPerformed] Request of create new profile");
		createNewProfile();
	}
	
    /**
     * Also runs for the internal setVisible(false) calls. OK first gets focus within the window,
     * and unless requestFocusOK is set, focus then moves to the password field, so the password
     * field normally ends up focused.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        jButtonOK.requestFocusInWindow();
        
        if (requestFocusOK)
            trace("[setvisible]: requestFocusOK ? " + requestFocusOK);
        else {
			trace("[setvisible] requestfocus pwd");
        	jPasswordField.requestFocus();
		}
	}

    /**
     * A profile with Save set gets its decoded password put into a disabled field. Any other
     * profile gets an empty, enabled field. A decoding failure is only traced.
     */
    void jComboBoxProfiles_actionPerformed(ActionEvent e) {
        String profileName = "" + jComboBoxProfiles.getSelectedItem();
        
		trace("[jComboBoxProfiles_actionPerformed] Profile specified: " + profileName);
        
        String bpwd = FPMainFrame.cfg.getElement("profile." + profileName, null);
        boolean save = FPMainFrame.cfg.getBinElement("profile.save." + profileName, false);
        
        if (save) {
			try {
    			jPasswordField.setText(Util.newString(Util.base64Decode(Util.getBytes(bpwd))));
				jPasswordField.setEnabled(false);
			} catch (CapiException c) {
				trace("[dbLogin] CapiException " + c.getErrorCode() +
					": " + c.getMessage());
			} catch (Exception c) {
				trace("[dbLogin] Exception: " + c.getMessage());
			}
        } else {
			jPasswordField.setEnabled(true);
			jPasswordField.setText("");
		}
		jCheckBoxSave.setEnabled(true);
		// Setting the opposite value first forces an item event even when the box already holds
		// the final value. For example, save=true on an already checked box fires DESELECTED,
		// which clears Auto, and then SELECTED, which reloads Auto from the configuration.
		jCheckBoxSave.setSelected(!save);
		jCheckBoxSave.setSelected(save);
    }

    /**
     * Deselecting Save clears and disables Auto and unlocks the password field. Selecting it
     * enables Auto and loads the profile's auto flag with the same opposite-then-final toggle used
     * for Save. When auto is off, focus moves to OK.
     */
    void jCheckBoxSave_itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            trace("[jCheckBoxSave_itemStateChanged]: deselected");
            jCheckBoxAuto.setEnabled(false);
            jCheckBoxAuto.setSelected(false);
			jPasswordField.setEnabled(true);
		} else if (e.getStateChange() == ItemEvent.SELECTED) {
			trace("[jCheckBoxSave_itemStateChanged]: Selected");
            String profileName = "" + jComboBoxProfiles.getSelectedItem();
            boolean auto = FPMainFrame.cfg.getBinElement("profile.auto." + profileName, false);
            jCheckBoxAuto.setEnabled(true);
            jCheckBoxAuto.setSelected(!auto);
            jCheckBoxAuto.setSelected(auto);
                        
			if (auto) {
				trace("[jCheckBoxSave_itemStateChanged]: doAutoLogin...");
			} else {
				trace("[jCheckBoxSave_itemStateChanged]: requestFocus ok");
				jButtonOK.requestFocus();
			}
        }
    }

    /**
     * Returns true only when the last used profile still exists, has Save and Auto set and
     * performLogin succeeds. With Save but no Auto it sets requestFocusOK so that showing the
     * window focuses OK. requestFocusOK is cleared first so that an earlier value cannot carry
     * over.
     */
    public boolean doAutoLogin() {
        String profileName = FPMainFrame.cfg.getElement("profile.name", null);
		boolean save = FPMainFrame.cfg.getBinElement("profile.save." + profileName, false);
        boolean auto = FPMainFrame.cfg.getBinElement("profile.auto." + profileName, false);

		requestFocusOK = false;
		trace("[doAutoLogin] Profile: " + profileName + " save= " + save + " auto= " + auto);

		if (profileName == null || !existsProfile(profileName))
			return false;

		// performLogin reads both the combo selection and the password field, which the combo
		// listener fills from the saved settings.
		jComboBoxProfiles.setSelectedItem(profileName);
		Utils.setFocus(jPasswordField);

		if (save) {
            if (auto) {
				trace("[doAutoLogin]: doclick");				
				return performLogin();
			} else {
            	requestFocusOK = true;
				trace("[doAutoLogin]: requestFocusOK ? " + requestFocusOK);
			}
		}    
		return false;
	}

	/**
	 * Name of the folder and database for the automatically created profile, taken from the
	 * configuration class.
	 */
	private static String defaultProfileName = 
		FPConfigFile.AUTO_GENERATE_DEFAULT_PROFILE_NAME;
	private static String defaultUserHome = null;
	/**
	 * Result of the last createDefaultProfile call; reset on entry and set only after every file
	 * has been copied.
	 */
	private static boolean defaultProfileCreated = false;

	/**
	 * Builds the default profile: the users' directory (mkdirs), the profile folder, and its crl,
	 * temp, documenti and signed subfolders. It then copies the LDAP database, the MIME
	 * configuration, the certificate database and fp.cfg into it. A folder error shows a dialog
	 * and returns before the init entries are set. Copy errors show a dialog and still fall
	 * through to set them.
	 */
	static void createDefaultProfile(DBLogin dbLogin) {
		InputStream in = null;
		FileOutputStream fout = null;
		
		defaultUserHome = null;
		defaultProfileCreated = false;
		
        try {
        	// verifica se la directory profiles principale esiste, altrimenti la crea
        	String uDir;
        	File f;

            // The profile folder is this path joined directly to the profile name, so the path is
            // expected to end with a separator.
            uDir = getUsersHomeDir(false);
            
            trace("[createNewProfile] Userdir: " + uDir);

            f = new File(uDir);
        	if (!f.isDirectory()) {
				trace( " users directory "+uDir + " not exists");
				if (!f.mkdirs()) {
					JOptionPane.showMessageDialog(
						null,
						FPMainFrame.dictionary.getString(
							"CreateNewProfileDialog.createUsersDirError.message")+
							"\n" + uDir,
						FPMainFrame.dictionary.getString(
							"CreateNewProfileDialog.createUsersDirError.title"), 
                    	JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// crea la cartella del profilo
			defaultUserHome = uDir + defaultProfileName;
			f = new File (defaultUserHome);
			// An existing folder is reused; mkdir is only tried when it is missing, and its
			// failure stops creation with defaultProfileCreated still false.
			if (!f.isDirectory() && !f.mkdir()) {
				JOptionPane.showMessageDialog(
					null,
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.message"),
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.title"), 
						JOptionPane.ERROR_MESSAGE);
                return; 
			}
			
			String uCRLdir = uDir + defaultProfileName + FILE_SEP + "crl";
			f = new File (uCRLdir);
			if (!f.isDirectory() && !f.mkdir()) {
				trace("[createNewProfile] Error creating user crl dir");
				JOptionPane.showMessageDialog(
					null,
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.message"),
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.title"), 
						JOptionPane.ERROR_MESSAGE);
                return; 
			}

			String uTempDir = uDir + defaultProfileName + FILE_SEP + "temp";
			f = new File (uTempDir);
			if (!f.isDirectory() && !f.mkdir()) {
				trace("[createNewProfile] Error creating user temp dir");
				JOptionPane.showMessageDialog(
					null,
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.message"),
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.title"), 
						JOptionPane.ERROR_MESSAGE);
                return; 
			}

			String uDocDir = uDir + defaultProfileName + FILE_SEP +  "documenti";
			f = new File (uDocDir);
			if (!f.isDirectory() && !f.mkdir()) {
				trace("[createNewProfile] Error creating user doc dir");
				JOptionPane.showMessageDialog(
					null,
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.message"),
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.title"), 
						JOptionPane.ERROR_MESSAGE);
                return; 
			}

			String uSignedDir = uDir + defaultProfileName + FILE_SEP +  FPMainFrame.SIGNED_DIR;
			f = new File (uSignedDir);
			if (!f.isDirectory() && !f.mkdir()) {
				trace("[createNewProfile] Error creating user signed doc dir");
				JOptionPane.showMessageDialog(
					null,
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.message"),
					FPMainFrame.dictionary.getString(
						"CreateNewProfileDialog.createProfileDirError.title"), 
						JOptionPane.ERROR_MESSAGE);
                return; 
			}

			String uProfileFullPath = 
				defaultUserHome + FILE_SEP + 
				"ldap.db";
			// The LDAP database resource depends on the build profile; a missing resource leaves
			// in null, and the read below then throws, which the generic catch reports.
			if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA) {
				in = dbLogin.getClass().getResourceAsStream(DEF_LDAPDB_NAME_BDI);		
			} else {
				in = dbLogin.getClass().getResourceAsStream(DEF_LDAPDB_NAME);
			}
			fout = new FileOutputStream(uProfileFullPath);

			byte[] buf = new byte[1024];
			int len = 0;
			// Copies until read returns -1; with a non-empty buffer read gives at least one byte
			// or -1, so the loop does not stop early.
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			in.close();
			fout.close();

			uProfileFullPath = defaultUserHome + FILE_SEP + "fp_mime.cfg";
			in = dbLogin.getClass().getResourceAsStream("default_fp_mime.cfg");
			fout = new FileOutputStream(uProfileFullPath);
			buf = new byte[1024];
			len = 0;
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			in.close();
			fout.close();

			uProfileFullPath = 
				defaultUserHome + FILE_SEP + 
				defaultProfileName 
				+ "."
				+ DEF_CERTDB_EXTENSION;	
			// A certificate database named on the command line comes first; the flag must be
			// non-null, because isEmpty is called on it.
			if (!FPMainFrame.CMDLINE_DefaultCdb.isEmpty())
				in = new FileInputStream(FPMainFrame.CMDLINE_DefaultCdb);										
			else {
				in = dbLogin.getClass().getResourceAsStream(DEF_CERTDB_NAME);

				// When the database is not on the classpath, it is read from a lib folder relative
				// to the application path.
				if (in == null) {
					String path = ApplicationUtils.getAppPath("FileProtector") +
						File.separator + ".." + File.separator + "lib" + File.separator + "it" + File.separator + 
						"sellatec" + File.separator + "ellips" + File.separator + "fp" + File.separator;
						in = new FileInputStream(path + "default_certdb.cdb");										
				}
			}
				
			
			fout = new FileOutputStream(uProfileFullPath);

			buf = new byte[4096];
			len = 0;
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			in.close();
			fout.close();
			
			String uCfgFullPath = 
				defaultUserHome + FILE_SEP + 
				"fp.cfg";

			String defCfgName = DEF_CFGFILENAME;
			
			// fp.cfg uses the same order as the database: command-line file, then classpath
			// resource, then the lib folder beside the application.
			if (!FPMainFrame.CMDLINE_DefaultFpCfg.isEmpty())
				in = new FileInputStream(FPMainFrame.CMDLINE_DefaultFpCfg);										
			else {
				in = dbLogin.getClass().getResourceAsStream(defCfgName);
					
				if (in == null) {
					String path = ApplicationUtils.getAppPath("FileProtector") +
						File.separator + ".." + File.separator + "lib" + File.separator + "it" + File.separator + 
						"sellatec" + File.separator + "ellips" + File.separator + "fp" + File.separator;
						in = new FileInputStream(path + "default_fp.cfg");										
				}
			}
			fout = new FileOutputStream(uCfgFullPath);
			
			buf = new byte[4096];
			len = 0;
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			in.close();
			fout.close();
			// Only reached after all four copies; existsProfile needs the database and fp.cfg,
			// both written by now.
			defaultProfileCreated = true;
		} catch (FileNotFoundException excFNF) {
			JOptionPane.showMessageDialog(
				null,
				FPMainFrame.dictionary.getString(
					"CreateNewProfileDialog.createProfileError.message"),
				FPMainFrame.dictionary.getString(
					"CreateNewProfileDialog.createProfileError.title"), 
				JOptionPane.ERROR_MESSAGE);
		} catch (IOException excIO) {
			JOptionPane.showMessageDialog(
				null,
				FPMainFrame.dictionary.getString(
					"CreateNewProfileDialog.createProfileError.message"),
				FPMainFrame.dictionary.getString(
					"CreateNewProfileDialog.createProfileError.title"), 
                JOptionPane.ERROR_MESSAGE);
		} catch (Exception excGen) {
			JOptionPane.showMessageDialog(
				null,
				FPMainFrame.dictionary.getString(
					"CreateNewProfileDialog.createProfileError.message"),
				FPMainFrame.dictionary.getString(
					"CreateNewProfileDialog.createProfileError.title"), 
                JOptionPane.ERROR_MESSAGE);		
		}

		// Closes whatever streams the failure left open; a null stream or a second close throws
		// here and is ignored.
		try { 
			in.close(); 
			fout.close();
		} catch (Exception e) {}
		
		((FPMainFrame)dbLogin.parentFrame).cfg.setInitElement(
			"profile.name", defaultProfileName);

		((FPMainFrame)dbLogin.parentFrame).cfg.setInitBinElement(
			"profile.auto." + defaultProfileName, true);

		((FPMainFrame)dbLogin.parentFrame).cfg.setInitBinElement(
			"profile.save." + defaultProfileName, true);
			
		// Together with the preceding entries this marks the default profile as last used with
		// Save and Auto on, storing the default password Base64-encoded so the combo listener can
		// fill it in; the entries are set in memory and not saved to the file here.
		try {
			((FPMainFrame)dbLogin.parentFrame).cfg.setInitElement(
				"profile." + defaultProfileName,  
				Util.newString(Util.base64Encode(Util.getBytes(stp))));
		} catch (CapiException e) {
			e.printStackTrace();
		}
		
	}
    
    /**
     * Every message gets the "[DBLogin]" prefix and goes through SaveOutput rather than the
     * console.
     */
    private static void trace (String msg) {
        SaveOutput.println ("[DBLogin]" + msg);
    }
}
