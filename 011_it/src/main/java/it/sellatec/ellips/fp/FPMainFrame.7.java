package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.vol.RootUpdater;
import it.ralvanex.ca.update.UpdateParent;
import it.ralvanex.ca.utils.ConfigParameter;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class FPMainFrame extends UpdateParent {

	// the folder last opened for timestamp files
	public static String LAST_DTS_OPEN_PATH = LAST_SIGN_OPEN_PATH;

	// parent frame: the main frame or the KeyManager
	public static JFrame parentFrame = null;

	public static final String FILE_SEP = System.getProperty("file.separator");
	static boolean isTokenLogged = false;

	public static ResourceBundle dictionary;
	public static ResourceBundle countries;
	/** HOME directory of Fingerprint software */
	public static String user_home = null;
	/** the main configuration file */
	public static FPConfigFile cfg = null;
	/** the token */
	public static Token cps = new Token();
	/** path to the CERT DB */
	public static String cdb_path = null;
	/** password for CERT DB */
	public static byte[] cdb_pwd = null;
	/** trace flag */
	public static int trace;
	/** use the legacy UI? */
	public static boolean bLegacyUI = false;
	/** repeat the timestamp request while true */
	protected static boolean doloop = false;

	static {
		// A missing bundle fails class initialisation with MissingResourceException.
		dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-IT");
		countries = ResourceBundle.getBundle("it.sellatec.ellips.fp.Countries");
	}

	JButton jButtonLoginLogout = new JButton();
	JButton jButtonSign = new JButton();
	JButton jButtonSignCiph = new JButton();
	JButton jButtonSignDTS = new JButton();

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
	JMenuItem jMenuItemDecryptDir = new JMenuItem();
	JMenuItem jMenuItemEncryptDir = new JMenuItem();

	JMenuItem jMenuItemTokenInfo = new JMenuItem();
	JMenuItem jMenuItemShowCert = new JMenuItem();
	JMenuItem jMenuItemChangePin = new JMenuItem();
	JMenuItem jMenuItemUnblockPIN = new JMenuItem();
	JMenuItem jMenuItemChangePUK = new JMenuItem();

	// tool menu items (keyManager, updateCDB)
	JMenuItem jMenuItemKeyManager = new JMenuItem();
	JMenuItem jMenuItemUpdateCDB = new JMenuItem();
	KeyManager kMan = null;
	boolean isActiveKeyManager = false; // is KeyManager isActive?
	CertDBDialog certDB = null;
	// actually selected filename
	public String currentFileName = null;

	// enables the remote sign menu items
	boolean allowRemoteSign = false;

	/**
	 * Releases the token and disables the actions that need it.
	 */
	public void closePS() {
		trace("closePS...");
		// The token is destroyed only outside verify-only mode; a failure is only traced, and the
		// controls below are disabled anyway.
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
		// Remote sign items are touched only when remote signing is allowed; otherwise their state
		// is left as is.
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

	void checkLoginAction() {
		// What to do after operator logs in.
		int i = cfg.getIntElement(FPConfigFile.LOGIN_ACTION, 0);
		// Only values 1 to 4 start a wizard; 0, which is the default, and any other value do
		// nothing.
		switch (i) {
		case 1: // sign
			signWizard();
			break;
		case 2: // verify
			verifyWizard();
			break;

		case 3: // encrypt / decrypt
			ciphWizard();
			break;

		case 4: // sign and encrypt
			signCiphWizard();
			break;
		default:
			break;
		}
	}

	void loginLogout() {
		if (!isTokenLogged) {
			int token_login_bio_filter = cfg.getIntElement("token.login.bio", 0);

			trace("login filter from cfg = " + token_login_bio_filter);
			// Bit 1 takes precedence over bit 2: a value of 3 logs in with an empty PIN, 2 uses
			// the session path, and 0 or any value without these bits shows the login dialog.
			if (((token_login_bio_filter & 1) > 0) || ((token_login_bio_filter & 2) > 0)) {

				if ((token_login_bio_filter & 1) > 0) {

					trace("Non visualizzo dialogo Login e chiamo C_login con PIN uguale a stringa vuota");
					try {
						cps.login("");
						// The logged flag is set only when login succeeds; on failure it keeps its
						// old value and the user sees a warning.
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

				final TokenLogin tkLoginDialog = new TokenLogin(dictionary.getString("MainFrame.TokenLoginDialog.Title"),
						true, false);
				tkLoginDialog.setVisible(true);

				// The configured post-login action runs only after the dialog login and is skipped
				// while the KeyManager is open, so it does not start a wizard on top of it.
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

				// The logged state is reset even when logout threw, so the UI treats the token as
				// logged out either way.
				resetTokenLogged((false));
			}
		}
		// Re-enables whichever frame is the current parent, so parentFrame must be set before this
		// is called.
		parentFrame.setEnabled(true);
	}

	/** Stores the currently selected file name */
	public void setFileName(String fileName) {
		// The field keeps the name exactly as given, including null and any directory part.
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

	public boolean exitFP(boolean confirm, int err) {
		// A declined confirmation returns false with the token and output capture left untouched.
		if (confirm && (Utils.showConfirmDialog(this, dictionary.getString("MainFrame.Exit.message"),
				dictionary.getString("MainFrame.Exit.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)) {
			return false;
		} else {
			// The token is released and output capture stopped before the process exits with the
			// given code.
			closePS();
			trace("[exitFP] exitCode: " + err);
			try {
				SaveOutput.stop();
			} catch (IOException ex) {
				System.out.println(ex.getMessage());
			}
			System.exit(err);
			return true;
		}
	}

	public boolean exitFP() {
		return exitFP(true);
	}

	boolean kmanOnly = false;

	protected void keyManager(boolean kmanOnly) {
		isActiveKeyManager = true;
		this.kmanOnly = kmanOnly;

		trace("[keyManager]Launching KeyManager panel...");
		trace("[keyManager]Constructing KeyManager panel...");
		kMan = new KeyManager(this);

		trace("[keyManager]Displaing KeyManager panel...");
		// While the KeyManager is shown it acts as parent for dialogs and login messages.
		parentFrame = kMan;
		kMan.setVisible(true);
	}

	protected void keyManagerDone() {
		trace("[keyManager]KeyManagement done.");
		// In KeyManager-only mode the program exits after asking for confirmation; if the user
		// declines, parentFrame still points to the KeyManager.
		if (kmanOnly) {
			exitFP();
		} else {
			// the main frame becomes the parent again
			parentFrame = this;
			// The main frame is refreshed before the KeyManager is disposed.
			refresh();
			kMan.dispose();
		}
		isActiveKeyManager = false;
	}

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

	protected void updateCDB(final boolean silent) {
		trace("[updateCDB]Launching updateCDB panel...");
		getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		trace("[updateCDB]Constructing certDB panel...");
		UpdateCDBDialog updateDB = new UpdateCDBDialog(this);
		UpdateCDBWK worker = new UpdateCDBWK(updateDB, silent);
		trace("[updateCDB]Displaing updateCDB panel...");
		// The worker is started before setVisible, which does not return for a modal dialog until
		// it closes; started afterwards it would not run while the dialog is shown.
		worker.start();
		updateDB.setVisible(true);
		// The cursor is restored and the dialog disposed only after setVisible returns.
		getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		updateDB.dispose();
		setEnabled(true);
		trace("[updateCDB]updateCDB done.");
	}

	protected void getTSL(final boolean bVerbose, final boolean bForced) {

		final boolean bVerb = bVerbose;
		final boolean bForcedDownload = bForced;
		// The update runs on its own thread so the caller is not blocked by network access.
		Thread updThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					trace(" ");
					trace("TSL ROOT UPDATE");
					trace(" ");
					ConfigParameter conf = getArubaSignConf();
					RootUpdater rootUpdater = new RootUpdater(user_home, "",
							new File(cdb_path).getName(), Utils.decrypt(cdb_pwd), conf.getNetConf(),
							ArubaSignLogger.get());

					// When the updater is not ready, the only output is a trace line and the user
					// sees nothing.
					if (rootUpdater.IsReady()) {

						// The update also runs when the last update is older than 30 days; a
						// forced download skips that check.
						rootUpdater.SetMaxDaysFromLastUpdateEU(30);
						rootUpdater.SetConnectionTimeout(7000);
						rootUpdater.SetReportFileName("LastUpdateReport.txt");
						rootUpdater.EnableProgress();
						rootUpdater.SetForceHTTPSConnections(false);
						rootUpdater.SetForceUpdate(bForcedDownload);

						// These lists sort trusted list service statuses into trusted, warning,
						// untrusted and removed groups; a status in none of them is left to the
						// updater.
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

						if (rootUpdater.TestTSL()) {
							if (rootUpdater.IsUpdateNeeded()) {
								RootUpdaterProgressBar prog = new RootUpdaterProgressBar(
										rootUpdater, true, true);
								prog.DisplayDialog();
							} else {
								// In silent mode the user gets no message when nothing is imported
								// or the list is unreachable.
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
					// Any failure is only traced, so a silent update gives no sign that it failed.
					trace("Exception during CDB update: " + e.getMessage());
				}
			}
		});

		updThread.start();
	}

	protected void requestTimestamp() {
		trace("[requestTimestamp]Launching requestTimestamp panel...");
		getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The loop repeats while doloop is true; this method reads it once from the configuration
		// and never clears it, so ending the loop depends on other code.
		doloop = FPMainFrame.cfg.getBinElement(FPConfigFile.SIGN_LOOP, false);
		TimestampReqDialog tstDiag = null;
		do {
			trace("[requestTimestamp]Constructing timestamp req. panel...");
			tstDiag = new TimestampReqDialog(this);
			TimestampReqWK worker = new TimestampReqWK(tstDiag);
			trace("[requestTimestamp]Displaing timestampReq panel...");
			// As in updateCDB, the worker must start before the dialog is shown.
			worker.start();
			tstDiag.setVisible(true);
		} while (doloop);

		getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// The do-while runs at least once, so tstDiag is not null here.
		tstDiag.dispose();
		setEnabled(true);
		trace("[requestTimestamp]requestTimestamp done.");
	}

	protected void verifyTimestamp(String fileName, boolean exitOnTermination) {
		trace("[verifyTimestamp]Launching verifyTimestamp panel...");

		// no file given: let the user choose one
		if (fileName == null) {
			TimestampVerifyDialog tstDiag = new TimestampVerifyDialog(this);
			// Without exitOnTermination the dialog is non-modal, so setVisible returns at once and
			// the file browser opens next.
			if (!exitOnTermination) {
				tstDiag.setModal(false);
			}
			tstDiag.setFilename(fileName);
			tstDiag.setVisible(true);
			tstDiag.browseFile();
			if ((tstDiag.fileName != null) && (!tstDiag.fileName.isEmpty())) {
				fileName = tstDiag.fileName;
				// store last selected path for tsd
				LAST_DTS_OPEN_PATH = new File(fileName).getParent();
				if (!LAST_DTS_OPEN_PATH.endsWith(File.separator)) {
					LAST_DTS_OPEN_PATH += File.separator;
				}

			}
			tstDiag.dispose();
		}

		// A cancelled or empty selection leaves fileName null and ends the method here.
		if (fileName == null) {
			return;
		}

		// The legacy UI verifies in the dialog with a worker; otherwise verification goes through
		// the verify wizard.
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

			// With autoverify on, the dialog verifies the given file without waiting for user
			// input.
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
			verifyWizard(fileName, exitOnTermination, false);
			trace("[verifyTimestamp]verifyTimestamp done.");
		}
	}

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

}
