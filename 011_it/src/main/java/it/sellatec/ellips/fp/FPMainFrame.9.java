package it.sellatec.ellips.fp;
import zalmeno.verencrypt.gui.VerEncryptUI;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.provider.Token;
import it.ralvanex.ca.update.UpdateParent;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;
import java.awt.Font;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class FPMainFrame extends UpdateParent {
    /**
     * These are the shared start folders for file choosers. They begin at the user's home
     * directory and are moved to the folder of the last file passed to a sign wizard.
     */
    static public String LAST_SIGN_OPEN_PATH = System.getProperty("user.home");
    static public String LAST_SIGN_SAVE_PATH = LAST_SIGN_OPEN_PATH;
    static public JFrame parentFrame = null;

    static boolean isTokenLogged = false;
    static public ResourceBundle dictionary;
    static public FPConfigFile cfg = null;
    //Create the Token object
    static public Token cps = new Token();
    static public Font currentFont;
    
    // set to false to use the standard look and feel in the Swing file chooser
    static public boolean bForceFileChooserNimbus = true; 
    static public int trace = 0;
    protected static boolean doloop = false;

    //Icons
    JButton jButtonLoginLogout = new JButton();
    /**
     * If the image is not on the classpath, getResource returns null and building the icon fails
     * with it.
     */
    ImageIcon imageLogin = new ImageIcon(this.getClass().getResource("/images/Main_login.png"));
    ImageIcon imageLogout = new ImageIcon(this.getClass().getResource("/images/Main_logout.png"));

    static FPMainFrame mf = null;

    boolean showCiphLDAP = false;
    /*******************************************************************************/
    /***                           METHODS                                       ***/
    /*******************************************************************************/
    //Sign and timestamp Wizard
    void signTSWizard() {
        // The loop reopens a fresh dialog after each run while doloop stays true. Nothing inside
        // the loop clears doloop, so it ends only when doloop is set false while a dialog is open.
        doloop = cfg.getBinElement(FPConfigFile.SIGN_LOOP, false);
        do {
            SignDialog signDialogWizard = new SignDialog(this, true);
            signDialogWizard.setSignAndTimeStamp(true);
            signDialogWizard.nextStep();
        } while (doloop);
        // Re-enables the main frame once the wizard returns. The other wizards end the same way.
        this.setEnabled(true);
    }
    
    //Remote Sign Wizard
    void signRemoteWizard(String filename, boolean isFromCmd) {
        SignDialog signDialogWizard = new SignDialog(this, true);
        signDialogWizard.setFileName(filename);
        signDialogWizard.setRemoteSign(true);

        // new File(null) throws, so filename must be non-null. A bare name with no directory part
        // makes getParent return null, so both remembered paths become null.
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
        
        if (chooseDir) {
            // Manage GUI to select the directory
            String title = dictionary.getString("CiphDialogLDAP.Directory.select.title");

            // Nimbus is set globally through UIManager for this chooser only. The previous look
            // and feel is kept so it can be restored once the chooser closes, so later windows
            // keep the application's look.
            LookAndFeel previousLF = UIManager.getLookAndFeel();
            JFileChooser fd = new JFileChooser();
            try {
                if(bForceFileChooserNimbus) {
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
                    // Restoring the look and feel is skipped when Nimbus was not forced, because
                    // nothing was changed in that case.
                    UIManager.setLookAndFeel(previousLF);
                }
            } catch (UnsupportedLookAndFeelException ex) {
            }

            // On cancel, inDirName keeps its passed-in value, which may be null. A null value is
            // caught by the check just below.
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fd.getSelectedFile();
                inDirName = file.getPath();
            }

        }
        File f = null;
        // Every failure path shows a warning. It terminates the program with a specific code only
        // when exitOnTermination is set; from the GUI it just returns.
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
            // listFiles returns null on an I/O error and can throw SecurityException. Both cases
            // end up in an error path. The array also includes subdirectories, not only regular
            // files.
            files = f.listFiles();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, dictionary.getString("SignDialog.Directory.DirNotFound"), dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
            if (exitOnTermination) {
                exitFP(false, SignMultiDialog.ERR_WRONG_INPUT_DIR);
            }
            return;
        }
        // An empty directory gets its own message, and on the command line it exits with
        // ERR_NO_FILE_TO_SIGN rather than ERR_WRONG_INPUT_DIR.
        if (files == null || files.length <= 0) {
            JOptionPane.showMessageDialog(this, dictionary.getString("CiphDialogLDAP.dir.NoFilesFound"), dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
            if (exitOnTermination) {
                exitFP(false, SignMultiDialog.ERR_NO_FILE_TO_SIGN);
            }
            return;
        }
        trace("Launching CiphDialogLDAP for directory...");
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
    	try {
    	    // The second argument is the URL used when the configuration has no
    	    // encrypt.recipient.rest.url entry.
    	    VerEncryptUI enc = new VerEncryptUI(this, cfg.getElement("encrypt.recipient.rest.url", 
    	    				"https://enroll.example:8093/EnrollRemoto/encryptorinfo/recipients.json"));
    	    enc.setModal(true);
    	    enc.setVisible(true);
		} catch (Exception e) {
        	// The failure is logged and shown to the user, and the frame stays usable.
        	ArubaSignLogger.get().info(e.getMessage() ,e);
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error",JOptionPane.ERROR_MESSAGE);
		}
    }    

    //Change device dialog
    public void selectProtectedStorage() {
        selectProtectedStorage(false);
    }
    public void selectProtectedStorage(boolean auto) {
        PSChooser choosePS;
         try {
            // With auto set, the device type is searched without showing the chooser. Any
            // exception drops the chooser, and nothing is shown.
            choosePS = new PSChooser(this, auto);
            if (auto) {
                choosePS.seekDeviceType(auto);
            }
        } catch (Exception e) {
            choosePS = null;
        }
        // The chooser window is shown only in manual mode.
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
        // Login is attempted here if needed. If it is cancelled or fails, isTokenLogged stays
        // false and the method stops.
        if (!isTokenLogged) {
            this.loginLogout();
        }
        if (!isTokenLogged) {
            return;
        }

        boolean showCertSelection = true;
        // The token browser reopens after each certificate is shown, as long as it still reports
        // getShowCertSelection.
        while (showCertSelection) {
            TokenBrowser tkBrowser = new TokenBrowser(this, cps);
            tkBrowser.setLocation(20, 20);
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
            // A null selection means the browser was closed without a choice. The login state is
            // re-read before leaving.
            if (credLabel == null) {
                this.refresh();
                break;
            }
            // A failure to read or open one certificate is reported, but the loop continues.
            try {
                String certString = cps.getCertificate(credLabel);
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
        // With showCiphLDAP false, this command does nothing.
        if(showCiphLDAP)
            ciphLDAPWizard(fileToSign, true);
    }
    //CmdLine Remote Sign File
    public void cmdP7RemoteSignFile(String inpFileName) {
        signRemoteWizard(inpFileName, true);
    }


    //Change PIN
    void changePin(JFrame parent, boolean isPUK){
        // Changing the PUK is allowed only for PKCS11Token. token.type must be present in the
        // configuration, or the equals call throws.
        if (isPUK && ! cfg.getElement("token.type").equals("PKCS11Token")) {
            trace("Token SW/NTWK does not support change PUK");
            return;
        }
        if (parent == null) {
            parent = this;
        }
        // The token file check runs before the NetworkToken rejection. A network token with no
        // token file therefore gets the file error, not the network message.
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
    
    /**
     * Only SoftToken and NetworkToken are checked on disk, and either of the two token files is
     * enough. Every other token type passes.
     */
    private boolean checkDevice() {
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
     * Static entry point for code without a frame reference. It does nothing until mf is set.
     */
    static void setFPTokenLogged(boolean showMsg) {
        if (mf != null) {
            mf.setTokenLogged(showMsg);
        }
    }
    void setTokenLogged(boolean showMsg) {
        if (showMsg) {
            JOptionPane.showMessageDialog(parentFrame, dictionary.getString("MainFrame.Title.Login.success"), dictionary.getString("MainFrame.Title.Login"), JOptionPane.INFORMATION_MESSAGE);
        }
        isTokenLogged = true;
        jButtonLoginLogout.setIcon(imageLogout);
        jButtonLoginLogout.setText(dictionary.getString("MainFrame.jButtonLogout.ToolTipText"));
        jButtonLoginLogout.setToolTipText(dictionary.getString("MainFrame.jButtonLogout.ToolTipText"));
        // The frame is packed so it resizes to fit the logout label.
        this.pack();
    }

    /*
     resetTokenLogged
     SUMMARY: reset Token state as Logged and Log button
     */
    void resetTokenLogged() {
        this.resetTokenLogged(true);
    }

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
        boolean logged = false;
        try {
            this.trace("check login status...");
            logged = cps.isLogged();
            this.trace("logged = " + logged);

            // false keeps the success popup from appearing, so a status refresh is silent.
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
        Settings st = new Settings(this);
        st.setModal(true);
        st.setVisible(true);
    }

    public JFrame getFrame() {
        return this;
    }
    private void trace(String msg) {
        SaveOutput.println("[FPMainFrame]" + msg);
    }

    /**
     * Always exits with status 0, whatever state the token or any open dialog is in.
     */
    public void exit() {
        System.exit(0);
    }
}
