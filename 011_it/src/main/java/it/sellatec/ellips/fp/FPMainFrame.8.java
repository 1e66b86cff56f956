package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.provider.Token;
import it.ralvanex.ca.update.UpdateParent;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Main window of the application. The static fields are shared by every dialog that takes this
 * frame as parent.
 */
public class FPMainFrame extends UpdateParent {

//-----------------------------------------------------------------------------

    public static ResourceBundle dictionary;

    public static FPConfigFile cfg = null;
    public static Token cps = new Token();
    public static CertDB cdb = null;
    public static int trace;

    public static boolean bLegacyUI = false;
    /**
     * Read from config before each wizard loop. The do/while bodies below run once and then repeat
     * while this stays true.
     */
    protected static boolean doloop = false;
    private static ConfigParameter arubaSignConf = null;

    /**
     * When true, showHomepage opens the fixed BDI homepage instead of the configured one.
     */
    boolean showSignMulti = false;

//-----------------------------------------------------------------------------

    /** Sign types for remote signing */
    public enum RemoteSignType{
        	/** Sign in CAdES format */
    		CADES,
    		/** Sign in XAdES format */
    		XADES,
    		/** Sign in PAdES format */
    		PADES
    	}
    
    /** true if started from command line */
    public boolean isCmdLine = false;

    /**
     * Parse m7m dialog display start
     */
    protected void parseM7M() {
		// The wait cursor is reset as soon as worker.start() returns, and the dialog is then
		// disposed.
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

			// Five-directory-argument form used from the command line; it always passes
			// exitOnTermination = true.
			signMulti(signType, inDirName, outDirName, delOrig, disableButt, true, copyDir, isRemote);
		}

	  protected void signMulti(int signType, boolean isRemote){
			// Interactive forms pass no directories and exitOnTermination = false, so the
			// directory precheck below is skipped.
			signMulti(signType,null,null,false,false,false,null, isRemote);
		}

	  protected void signMulti(int signType){
			signMulti(signType, null, null, false, false, false, null, false);
		}
    
    protected void signMulti(int signType, String inDirName, String outDirName, boolean delOrig, boolean disableButt, boolean exitOnTermination, String copyDir, boolean isRemote){

    	// Only the command-line form checks the input directory up front. Each failure writes a
    	// report and exits with the same error code.
    	if(exitOnTermination){
    	// A form from the command line has been issued.
    	// We examine the directory to check
    	// if it exists and also if there are documents to be signed

        File f = null;

    	if(inDirName == null){
    		JOptionPane.showMessageDialog(this,dictionary.getString("SignDialog.Directory.DirNotFound"),dictionary.getString("SignDialog.Directory.Error"),JOptionPane.WARNING_MESSAGE);
    		
    		// before exiting, we write an error report file
    		SignMultiChecker.writeReportNoFileSigned(signType, SignMultiDialog.ERR_WRONG_INPUT_DIR);
    		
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
        // signType 2 filters on the configured PDF extension (default "pdf") and 3 on the XML one
        // (default "xml"). Any other type leaves the filter null, so every directory entry is
        // counted.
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
       	// An empty listing exits with ERR_NO_FILE_TO_SIGN rather than ERR_WRONG_INPUT_DIR, so a
       	// caller can tell a missing folder from an empty one.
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
	    // The remote flag is set before the checker starts, so the checker sees it.
	    signMultiDiag.setRemoteSign(isRemote);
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
    	// A null dirName skips the check and the dialog receives null.
    	if ((dirName != null)) {
    		// Only one trailing separator is dropped, e.g. "C:\docs\" becomes "C:\docs".
    		if ((dirName.endsWith("\\"))||(dirName.endsWith("/")))
	    		dirName = dirName.substring(0, dirName.length()-1);
    		File f = new File(dirName);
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

	VerifyDirChecker checkerSign = new VerifyDirChecker(this, verifyDirDiag, exitOnTermination);
	checkerSign.start();
	// The checker starts before the dialog is shown. The dialog is disposed only in interactive
	// mode, so in command-line mode it stays alive.
	verifyDirDiag.setVisible(true);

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
		if (dirName != null) {
			File f = new File(dirName);
			if (!f.isDirectory()) {
				JOptionPane.showMessageDialog(this,
						dictionary.getString("VerifyDialog.Directory.DirNotFound"),
						dictionary.getString("SignDialog.Directory.Error"),
						JOptionPane.WARNING_MESSAGE);
				// Unlike verifyDirectory, no message is appended to the message area here.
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
        trace("[showHelp] Help access required...");
	String osName = System.getProperty("os.name");
	String filePath = null;

        String guiLan = cfg.getElement("prefs.gui.language", "IT");

	// Language is matched by prefix, case-insensitively: "IT…" is Italian, "EN…" is English, and
	// anything else gets the German help. For example, "en_US" selects English.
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
	    // On macOS only, a configured help file that does not exist falls back to the generic
	    // default path for that language.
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
		// A relative help path resolves against the working directory.
		File helpFile = new File(filePath);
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

	HttpsClient https = null;
	JDialog jd = new JDialog(this, true);

	// The trust manager adapter is given a modal dialog owned by this frame.
	https = new HttpsClient(cdb, new HttpsTrustManagerAdapter(jd));

	HttpsClient.setDebug(true);
	ShowDBCertWK.proxySettings(https);

	return https;
    }

    /**
     * About dialog display start
     */
    public void helpAbout_actionPerformed(ActionEvent e) {
        FPAbout dlg = new FPAbout(this, true);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        Point loc = new Point(0, 0);
        // Centers the dialog on the screen. For example, a 1920x1080 screen and a 400x300 dialog
        // give (760, 390). loc adds no offset.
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
        // Default window handling runs first, then closing the window exits the program.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            exitFP();
        }
    }

    /**
     * Start VerifyDialog For showing digest test result
     */
    public void verifyFingerprints() {
	// Fingerprint mode sends the chosen file straight to startAutoVerify, even when it is not a
	// .p7e file.
	verifyWizard(null, false, true);
    }

    /**
     * Start VerifyDialog
     */
    public void verifyWizard() {
	verifyWizard(null);
    }

    /*
     * Verify file. bHashFingerprint = show digest test result
     */
    protected void verifyWizard(String fileToVerify, boolean isCmd, boolean bHashFingerprint) {

	VerifyDialog verifyDialogWizard = new VerifyDialog(this,fileToVerify, dictionary.getString("MainFrame.VerifyDialog.Title"), true);
	isCmdLine = isCmd;

	// In the legacy UI, a command-line call auto-verifies and exits on termination, even with a
	// null file.
	if (bLegacyUI) {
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
		    // The file chooser is shown again while the loop setting stays true. Only the last
		    // chosen name is used.
		    doloop = cfg.getBinElement(cfg.VERIFY_LOOP, false);
		
		    do {
			    verifyDialogWizard.browseFile();
		    } while (doloop);
		
		    // A null or empty name leaves fileToVerify null, and the method then returns here.
		    if (verifyDialogWizard.getFileName() != null)
			    if (!verifyDialogWizard.getFileName().isEmpty())
				    fileToVerify = verifyDialogWizard.getFileName();
		}
		if (fileToVerify == null) {
			return;
		}
		// Case-insensitive check, so "DOC.P7E" counts as encrypted. Encrypted files and
		// fingerprint checks go through VerifyDialog; all others go to Utils.openFormVerify.
		boolean bIsEncrypted = fileToVerify.toLowerCase().endsWith(".p7e");
		try {
			if (bIsEncrypted || bHashFingerprint) {
				verifyDialogWizard.setFileToVerify(fileToVerify);
				verifyDialogWizard.startAutoVerify();
			} else {
				File[] fileArr = new File[1];
				fileArr[0] = new File(fileToVerify);

				// launches verify dialog in java
				Utils.openFormVerify(this, arubaSignConf, fileArr, null);
			}
		} catch (Exception e) {
			// Any exception is logged and reported to the user as an unsigned input file.
			ArubaSignLogger.get().info(e.getMessage(), e);
			JOptionPane.showMessageDialog(this, dictionary.getString("InputFile.isNotSigned")
					, dictionary.getString("InputFile.ErrorVerifyTitle")
					, JOptionPane.ERROR_MESSAGE);
		}
	    
	}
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

	SignDialog signDialogWizard;

	// Each pass builds a new SignDialog, so no state carries over from the previous signature.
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
    	
    	// Same loop rule as signWizard. The format is fixed for every pass.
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
        
        // Logout and destroy are each wrapped in their own handler, so a CapiException from logout
        // still lets destroy run. reinitPS runs after both.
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
		FPMainFrame.this.reinitPS();
        
        this.setEnabled(true);

}


}
