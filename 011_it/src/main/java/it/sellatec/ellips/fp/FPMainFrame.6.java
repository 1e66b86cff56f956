package it.sellatec.ellips.fp;

import com.sun.jna.Platform;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.KnownSmartcardInfo;
import it.sellatec.ellips.capi.provider.Token;
import it.ralvanex.ca.update.UpdateParent;
import it.ralvanex.ca.update.Updater;
import it.ralvanex.ca.update.conf.UpdateConf;
import it.ralvanex.ca.utils.ApplicationUtils;
import it.ralvanex.ca.utils.ConfigParameter;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

// FileProtector GUI

public class FPMainFrame extends UpdateParent
{
	public static JFrame parentFrame = null;
	public static ResourceBundle dictionary;
	public static FPConfigFile cfg = null;
	public static Token cps = new Token();
	public static Font currentFont;
	public static int trace;
	public enum BuildProfile { PROFILE_STANDARD, PROFILE_MPS, PROFILE_INFOCAMERE, PROFILE_ENI, PROFILE_CARIGE,
																	PROFILE_BOLZANO, PROFILE_BANCOPOPOLARE, PROFILE_BANCAITALIA, PROFILE_PROGETTOCNS};
	public static BuildProfile buildProfile = BuildProfile.PROFILE_STANDARD;
	private boolean canChangePIN = false;
 	private boolean canUnblockPIN = false;
	private static ConfigParameter arubaSignConf = null;
	
	public Updater.UpdateResult checkUpdateFP(boolean bVerbose)
	{
		trace("Checking for updates...");
		String strUpdate = "";
		String strUpdateUpdater = "";
		String strProfile = "";
	    String updateConfPath = "";

		File appFile            = new File(ApplicationUtils.getAppPath());
		String appDir               = appFile.getAbsoluteFile().getParent() + File.separator;
		trace("App path is.....:"+appDir);
	    updateConfPath = appDir + "update.conf";
	    File file       = new File(updateConfPath);
        
        // A missing or unreadable update.conf returns UPD_SILENTERROR without showing any dialog.
        if (!file.exists())
        {
        	trace("File '" + updateConfPath + "' not found");
        	return Updater.UpdateResult.UPD_SILENTERROR;
        }

        try {
	  	    FileInputStream objUpdateConf = new FileInputStream(updateConfPath);
	        BufferedReader br = new BufferedReader(new InputStreamReader(objUpdateConf));
	        
	        // update.conf is read positionally: line 1 is the apps URL, line 2 the updater URL,
	        // line 3 the profile. A line past the end of the file reads as null. The profile is
	        // only traced, never passed on.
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
	    	String prevBitVersion = "64";

	    	// get JVM architecture (32 or 64 bits)
			if (System.getProperty("sun.arch.data.model").equals("32"))
				prevBitVersion = "32";
			
			// On any other platform no caller name is set before the Updater is built.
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
			
			// The bitness string is "64" unless the JVM reports a 32-bit data model.
			Updater updater = new Updater (prevBitVersion, this, strUpdate, strUpdateUpdater, appDir, arubaSignConf);
		    Updater.UpdateResult ret = updater.performUpdateAndGetResult();
		    // Only UPD_NONE and UPD_SILENTERROR show a dialog, and only when bVerbose is set. The
		    // other results are traced and returned.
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

	private void setupLAF() {
		try {
			GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

			String laf = cfg.getElement("prefs.gui.laf" + ".class");

			// With no configured look and feel, it is chosen by OS name prefix, e.g. "Windows 10"
			// starts with "win".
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

			// The font is built once. Later calls reuse currentFont even if the config font
			// settings have changed since.
			if (currentFont == null) {
				if (cfg != null) {
					currentFont = new Font(
							cfg.getElement("prefs.gui.font.name", "Tahoma"),
							Font.PLAIN,
							cfg.getIntElement("prefs.gui.font.size", 12));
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
			// ApiMessages receives the raw setting, while the dictionary is chosen by a
			// case-insensitive prefix, so "en_US" selects Dictionary-EN.
			ApiMessages.setLan(guiLan);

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
	 * This fills in defaults only for keys that are absent, so existing user values are kept. The
	 * file is written once, and only if at least one key was added.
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
			cfg.setIntElement(FPConfigFile.LOGIN_ACTION, 0);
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
			// The *USER_HOME* token is stored literally as text.
			cfg.setElement("ldap.db", "*USER_HOME*/ldap.db");
			saveFile = true;
		}
		
		if (cfg.getElement(FPConfigFile.SAVE_DEC_ENV) == null) {
			cfg.setBinElement(FPConfigFile.SAVE_DEC_ENV, false);
			saveFile = true;
		}
		
		// CARIGE sets PAdES profile 2 only when the key is absent.
		if ((buildProfile == BuildProfile.PROFILE_CARIGE) &&
			(cfg.getElement(FPConfigFile.SIGN_PADES_PROFILE) == null)) {
			cfg.setIntElement(FPConfigFile.SIGN_PADES_PROFILE, 2);
			saveFile = true;
		}
		
		// BANCAITALIA forces PAdES profile 2 whenever the stored value differs, overwriting the
		// user's choice.
		if ((buildProfile == BuildProfile.PROFILE_BANCAITALIA) &&
				((cfg.getElement(FPConfigFile.SIGN_PADES_PROFILE) == null) || (cfg.getIntElement(FPConfigFile.SIGN_PADES_PROFILE, 0) != 2))) {
			cfg.setIntElement(FPConfigFile.SIGN_PADES_PROFILE, 2);
			saveFile = true;
		}

		if (saveFile)
			cfg.saveConfigFile();
	}
	
	boolean showCiphLDAP=false;
	boolean allowKeyManager=true;
	boolean allowShowCert=true;
	boolean allowRemoteSign=false;
	
    JButton jButtonLoginLogout = new JButton();
    JButton jButtonSign = new JButton();
    JButton jButtonSignCiph = new JButton();
    JButton jButtonSignDTS = new JButton();
    JButton jButtonDTS = new JButton();
    JButton jButtonRemoteSign = new JButton();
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
    JMenuItem jMenuItemSignCiph = new JMenuItem();
    JMenuItem jMenuItemReqTST = new JMenuItem();
    JMenuItem jMenuItemDecryptDir = new JMenuItem();
    JMenuItem jMenuItemEncryptDir = new JMenuItem();
    JMenuItem jMenuItemTokenInfo = new JMenuItem();
    JMenuItem jMenuItemShowCert = new JMenuItem();
    JMenuItem jMenuItemChangePin = new JMenuItem();
    JMenuItem jMenuItemUnblockPIN = new JMenuItem();
    JMenuItem jMenuItemChangePUK = new JMenuItem();
    JMenuItem jMenuItemKeyManager = new JMenuItem();
    JMenuItem jMenuItemUpdateCDB = new JMenuItem();
	
	public int initPS(String psType, String[] psArgs, int kscindex) {
		try {
			// TSA and remote-sign items are set before the token is initialised, so they are
			// updated even when init fails.
			checkDTSButtons();
			
			trace("kscindex = " + kscindex);
			// A kscindex of -1 selects initialisation from psType/psArgs. Any other value indexes
			// the known-smartcards array.
			if (kscindex == -1)
				cps.init(psType, psArgs);
			else {
				KnownSmartcardInfo[] ksc = Token.getKnownSmartcards();
				
				// A slot of "-1" keeps the token's default slot.
				String slot = cfg.getElement("token.pkcs11_slot", "-1");
				if (slot.compareTo("-1") != 0)
					cps.setSlot(slot);

				cps.init(ksc[kscindex]);
			}
			// If the value-4 bit of token.login.bio is clear, PIN change is allowed. Unblock is
			// enabled only when canUnblock returns 2. If it returns something else or throws,
			// canUnblockPIN keeps its earlier value.
			int loginFilter = cfg.getIntElement("token.login.bio", 0);
			trace("login filter from cfg = " + loginFilter);
			// bit 4 of the login filter disables PIN change/unblock
			if ((loginFilter & 4) == 0) {
				canChangePIN = true;
				try {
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
			
			// CARIGE overrides whatever the login filter decided.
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
			// The directory encrypt/decrypt items are only ever enabled here, never disabled.
			if (showCiphLDAP)
			{
				jMenuItemEncryptDir.setEnabled(true);
				jMenuItemDecryptDir.setEnabled(true);
			}
			jMenuItemChangePin.setEnabled(canChangePIN);
			jMenuItemUnblockPIN.setEnabled(canUnblockPIN);
			// PUK change follows PIN permission only for PKCS11Token and is otherwise always
			// disabled.
			if (!cfg.getElement("token.type").equals("PKCS11Token"))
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
			// Only CapiException is mapped to a return code. 0 means success.
			return e.getErrorCode();
		}
		
		return 0;
	}

	public void checkDTSButtons() {
		String tsa = cfg.getElement(FPConfigFile.DTS_ADDRESS, null);
		boolean bLockTSA = false;
		// LOCK_TSA is consulted only for BANCAITALIA, where it defaults to true.
		if (buildProfile == BuildProfile.PROFILE_BANCAITALIA)
			bLockTSA = cfg.getBinElement(FPConfigFile.LOCK_TSA, true);
		
		// Timestamp actions need a non-blank TSA address and no lock.
		if ((tsa == null) || (tsa.trim().length() == 0) || bLockTSA) {
			jButtonSignDTS.setEnabled(false);
			jButtonDTS.setEnabled(false);
			jMenuItemReqTST.setEnabled(false);
		} else {
			jButtonSignDTS.setEnabled(true);
			jButtonDTS.setEnabled(true);
			jMenuItemReqTST.setEnabled(true);
		}
		
		// When remote signing is not allowed, the remote items are left in whatever state they
		// had.
		if (allowRemoteSign) {
			String s1 = cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1, null);
			String s2 = cfg.getElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS2, null);
			
			// Both remote-sign server addresses must be non-blank. If either is missing, every
			// remote-sign item is disabled.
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
}
