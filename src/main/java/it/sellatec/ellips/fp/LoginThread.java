/*
 * Runs the startup login on a background thread, first refreshing the build profile and, for the
 * Banca d'Italia profile, making sure the legacy-UI flag exists in the initial configuration. When
 * the configured profile has both its save and auto flags set, it shows a looping progress frame,
 * decodes the stored password and calls DBLogin.doLogin. On success it initializes the
 * FileProtector, exits the process on an init error, upgrades the cert DB and shows the main
 * window. If that login fails or throws, or the flags are not both set, it falls back to
 * dbLogin(), and exits with status 2 when that returns false.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.ralvanex.ca.utils.ApplicationUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

class LoginThread extends Thread {

	private FileProtector fp = null;
	private boolean kMan = false;
	private JProgressBar jProgressBarRunning = new JProgressBar();
	private javax.swing.Timer timer;
	
	public LoginThread(FileProtector fp, boolean kMan){
		super();
		this.fp = fp;
		this.kMan = kMan;
	}
	
	public void run(){
		// this method is used to perform database login, eventually
		// on the background...

		trace("run called ...");

		// Logging is muted only around the build-profile refresh and switched back on right after.
		ApplicationUtils.bLogEnabled = false;
		FPMainFrame.updateBuildProfile();
		ApplicationUtils.bLogEnabled = true;

		if ( FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA ) {
			// The flag defaults to true when the element is absent.
			FPMainFrame.bLegacyUI = FPMainFrame.cfg.getBinElement(FPConfigFile.LEGACY_UI, true);

			// If the 'LEGACY_UI' element is not set, writes the default value in the initial configuration
			if ( FPMainFrame.cfg.getElement(FPConfigFile.LEGACY_UI) == null ) {
				FPMainFrame.cfg.setInitBinElement(FPConfigFile.LEGACY_UI, true);
				// Persists the default so the next start finds the element already present.
				FPMainFrame.cfg.saveInitFile();
			}
		}

		// With no profile name set, profileName is null and the keys read below become
		// "profile.save.null" and "profile.auto.null".
		String profileName = FPMainFrame.cfg.getElement("profile.name", null);
		trace("Starting with Profile : " + profileName);
		
		boolean save = FPMainFrame.cfg.getBinElement("profile.save." + profileName, false); 
		boolean auto = FPMainFrame.cfg.getBinElement("profile.auto." + profileName, false);

		trace("Save : " + save);
		trace("Auto : " + auto);

		// Autologin needs both flags; either one alone goes straight to the interactive login
		// below.
		if ( (save == true) && (auto == true) ) {
			// do the autologin...
			JFrame progFrame = null;

			try {	
				jProgressBarRunning.setValue(0);

				progFrame = new JFrame(FPMainFrame.dictionary.getString("LoginThread.pleaseWait"));
				// Closing this progress window ends the whole application, not just the login.
				progFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				progFrame.setLocationRelativeTo(null);
				progFrame.add(jProgressBarRunning);
				progFrame.setSize(400, 65);
				progFrame.setIconImage(new ImageIcon(getClass().getResource("/images/applicazione-32.png")).getImage());
				progFrame.setVisible(true);

				// The Swing timer fires every 100 ms on the event thread, so the bar animates
				// while doLogin blocks this thread.
				timer = new javax.swing.Timer(100, new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						incrementProgressBar();
					}
				});

				trace("Try to start progress bar");
				timer.start();

				String bpwd = FPMainFrame.cfg.getElement("profile." + profileName, null);
				// The stored value is base64 text; it is turned back into bytes, decoded, and
				// rebuilt as a String.
				String pwd = Util.newString( Util.base64Decode( Util.getBytes(bpwd) ) );
				// The profile name is appended directly to the users' home directory string, with
				// no separator added here.
				String userHome = DBLogin.getUsersHomeDir(false) + profileName;

				InputStream customCA = null;
				if ( FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA ) {
					// Only this build profile passes a bundled CA certificate; every other profile
					// passes null.
					customCA = getClass().getResourceAsStream("BdI_CAAusiliaria.cer");
				}

				if ( DBLogin.doLogin(userHome, profileName, pwd, false, customCA) ) {
					// login done, we can now initialize the fp
					trace("[do autologin] initialize FP");
					
					// Each of the three init errors ends the process with its own exit status (1,
					// 2, 3); any other result continues.
					FileProtector.initResult res = fp.initFP();
					if ( res == FileProtector.initResult.INIT_ERR1 ){
						trace("[do autologin] fp init err 1");
						System.exit(1);
					}else if ( res == FileProtector.initResult.INIT_ERR2 ){
						trace("[do autologin] fp init err 2");
						System.exit(2);
					}else if ( res == FileProtector.initResult.INIT_NOFRAME ){
						trace("[do autologin] fp no frame");
						System.exit(3);
					}

					trace("[do autologin] upgrade cert db");
					DBLogin.upgradeCertDB();
					trace("[do autologin] show FP");

					// The progress UI is torn down before the main window appears, and both
					// references are nulled so the finally block finds nothing left to stop.
					timer.stop();
					progFrame.setVisible(false);
					timer = null;
					progFrame = null;

					fp.showFP(kMan);
					trace("[do autologin] done");
					// Returning here skips the interactive fallback login.
					return;
				}
				// Reached when doLogin returns false; execution continues to dbLogin() below.
				trace("Somthing odd: autologin failed.. trying normal login");
			}catch(CapiException ce){
				trace("CapiException " + ce.getErrorCode() + ": " + ce.getMessage());
			}catch(Exception e){
				trace("Exception : " + e.getMessage());
			}finally{
				// Runs on failure, exception and success paths alike, so the progress frame never
				// stays on screen before the fallback dialog.
				if ( timer != null ){
					timer.stop();
				}
				if ( progFrame != null ){
					progFrame.setVisible(false);
				}
			}
		}

		if ( dbLogin() == false ) {
			trace("Exit app");
			System.exit(2); //exiting failure
		}
	}

    /**
     * Advances 3 per tick and wraps: 0, 3, …, 99, then 102 exceeds 100 and resets to 0, a cycle of
     * 34 ticks, about 3.4 s.
     */
    private void incrementProgressBar(){
        int val = jProgressBarRunning.getValue();
        val += 3;
        if ( val > 100 ) val = 0;
        jProgressBarRunning.setValue(val);
    }
	
	/**
	 * Returns false when no profile was ever created or any exception occurs (after an error
	 * dialog); otherwise true, whether or not the login dialog was shown.
	 */
	public boolean dbLogin(){
		try {
			DBLogin dblogin = new DBLogin(null, FPMainFrame.dictionary.getString("DBLogin.title"), fp, kMan);
			if(!dblogin.bAtLeastAProfileCreated)
				return false;
			// The dialog is shown only when the automatic attempt fails and the DBLogin instance
			// reports an existing profile to log in to.
			if(!dblogin.doAutoLogin()){
				if(dblogin.loginToExistingProfile==true)
					dblogin.setVisible(true);
			}
			return true;
		}catch(Exception e){
			JOptionPane.showMessageDialog(null, e.getMessage(),
							FPMainFrame.dictionary.getString("DBLogin.createNewProfile.errorOpenDB.title"),
							JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	
	/**
	 * Prefixes each message with the class tag before writing it through SaveOutput.
	 */
	private void trace(String msg){
		SaveOutput.println("[LoginThread]" + msg);
	}
}
