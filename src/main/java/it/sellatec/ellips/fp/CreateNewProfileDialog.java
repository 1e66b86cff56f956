/*
 * A dialog that asks for a new profile name and a PIN typed twice, checks them, then builds the
 * profile's folder tree under the users directory and copies default database and configuration
 * files into it. The Create button, which is also the Enter default, runs createNewProfile. That
 * method stops at the first failed check with a message and moves focus to the field at fault;
 * Cancel only marks the dialog cancelled and hides it. Any setVisible(false) brings the parent
 * login dialog back. On success the new profile's home, name and PIN are handed to the parent's
 * dbLogin.
 */
package it.sellatec.ellips.fp;

import it.ralvanex.ca.utils.ApplicationUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class CreateNewProfileDialog extends EscapeDialog {

	JPanel panelMain = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanelCenter = new JPanel();
	JPanel jPanelButtons = new JPanel();
	JButton jButtonCreate = new JButton();
	JButton jButtonCancel = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabelName = new JLabel();
	JTextField jTextFieldProfileName = new JTextField();
	JPasswordField jPasswordFieldPIN = new JPasswordField();
	JPasswordField jPasswordFieldPINConfirm = new JPasswordField();
	JLabel jLabelPwd = new JLabel();
	JLabel jLabelPwdConfirm = new JLabel();

	JFrame parentFrame = null;
	/**
	 * Login dialog that owns this one. It is asked whether a name already exists, shown again
	 * whenever this dialog hides, and given the new profile to open, so it must not be null.
	 */
	DBLogin parentDialog = null;

	/**
	 * Default file names are resolved with getResourceAsStream without a leading slash, so they
	 * are looked up next to this class in its package.
	 */
	String defaultCertDBFileName = null;
	String defaultLdapDBFileName = null;
	String defaultLdapDBFileNameBdi = null;
	String defaultCfgFileName = null;

	// pin inseriti nei due campi
	String certDBpwd = null;
	String confirmCertDBpwd = null;

	/**
	 * Name given to the copied configuration file inside the profile home.
	 */
	private final String CFGFILENAME = "fp.cfg";
	/**
	 * Separator used to join the profile subfolders and files.
	 */
	private static String FILE_SEP = FPMainFrame.FILE_SEP;

	// cartella che contiene i profili utente
	String usersDir = null;

	// definizione del path userHome da utilizzare per il profilo selezionato
	String userHome = null;
	String userCRLdir = null;
	String userTempDir = null;
	String userDocDir = null;
	String userSignedDir = null;
	String userProfileFullPath = null;
	String userCfgFullPath = null;

	// nome del profilo da utilizzare
	String currentProfileName = null;

	/**
	 * Set to true only by the Cancel button and never reset in this class; a successful creation
	 * leaves it false.
	 */
	protected boolean cancelled = false;

	/** Constructor
	 * @param parent - riferimento al dialog di Login
	 * @param title  - titolo della finestra di dialogo
	 */
	public CreateNewProfileDialog(DBLogin parent, String title) {
		super(parent, title, true);
		parentDialog = parent;
				// Default resources copied into every new profile; the two LDAP names are chosen
				// between by build profile in createNewProfile.
				defaultCertDBFileName = "default_certdb.cdb";
				defaultLdapDBFileName = "default_ldap.db";
				defaultLdapDBFileNameBdi = "default_ldap_BdI.db";
				defaultCfgFileName = "default_fp.cfg";
		try {
			// If building the UI throws, the trace is printed and the dialog is still constructed,
			// possibly half laid out.
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Inizializzazione del dialog
	 * @exception Exception
	 */
	void jbInit() throws Exception {
		this.setResizable(false);
		// The title-bar close does not hide the dialog through the default close handling, so
		// leaving normally goes through Cancel or a successful create.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		panelMain.setLayout(borderLayout1);
		jButtonCreate.setFont(FPMainFrame.currentFont);
		jButtonCreate.setText(FPMainFrame.dictionary.getString("CreateNewProfileDialog.buttonOK.label"));
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("CreateNewProfileDialog.buttonCancel.label"));

		jPanelButtons.setLayout(flowLayout1);
		jPanelCenter.setLayout(gridBagLayout1);
		jLabelName.setFont(FPMainFrame.currentFont);
		jLabelName.setText(FPMainFrame.dictionary.getString("CreateNewProfileDialog.labelName.text"));
		jLabelPwd.setFont(FPMainFrame.currentFont);
		jLabelPwd.setText(FPMainFrame.dictionary.getString("CreateNewProfileDialog.labelPwd.text"));
		jLabelPwdConfirm.setFont(FPMainFrame.currentFont);
		jLabelPwdConfirm.setText(FPMainFrame.dictionary.getString("CreateNewProfileDialog.labelConfirmPwd.text"));

		this.getContentPane().add(panelMain);
		panelMain.add(jPanelCenter, BorderLayout.CENTER);

		jTextFieldProfileName.setFont(FPMainFrame.currentFont);

		// Eighteen columns give the PIN fields their preferred width; the name field has no column
		// count and is stretched HORIZONTAL to the width of column 1.
		jPasswordFieldPIN.setColumns(18);
		jPasswordFieldPIN.setEchoChar('*');
		jPasswordFieldPIN.setFont(FPMainFrame.currentFont);
		jPasswordFieldPIN.setToolTipText(FPMainFrame.dictionary.getString("CreateNewProfileDialog.jFieldPIN.ToolTip"));

		jPasswordFieldPINConfirm.setColumns(18);
		jPasswordFieldPINConfirm.setEchoChar('*');
		jPasswordFieldPINConfirm.setFont(FPMainFrame.currentFont);

		// Grid of three rows, with right-aligned labels in column 0 and fields in column 1; only
		// the last row adds a 20-pixel bottom inset.
		jPanelCenter.add(jLabelName,
						 new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
												, GridBagConstraints.EAST, GridBagConstraints.NONE
												, new Insets(20, 10, 0, 10), 0, 0));
		jPanelCenter.add(jTextFieldProfileName,
						 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
												, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
												, new Insets(20, 0, 0, 10), 0, 0));
		jPanelCenter.add(jLabelPwd, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
														   , GridBagConstraints.EAST, GridBagConstraints.NONE
														   , new Insets(20, 10, 0, 10), 0, 0));
		jPanelCenter.add(jPasswordFieldPIN,
						 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
												, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
												, new Insets(20, 0, 0, 10), 0, 0));
		jPanelCenter.add(jLabelPwdConfirm,
						 new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
												, GridBagConstraints.EAST, GridBagConstraints.NONE
												, new Insets(20, 10, 20, 10), 0, 0));
		jPanelCenter.add(jPasswordFieldPINConfirm,
						 new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
												, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
												, new Insets(20, 0, 20, 10), 0, 0));

		panelMain.add(jPanelButtons, BorderLayout.SOUTH);
		jPanelButtons.add(jButtonCreate, null);
		jPanelButtons.add(jButtonCancel, null);

		jButtonCreate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createNewProfile();
			}
		});

		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel_actionPerformed(e);
			}
		});

		// Pressing Enter anywhere in the dialog triggers the Create button.
		this.getRootPane().setDefaultButton(jButtonCreate);

		Dimension dlgSize = getPreferredSize();
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point loc = new Point(0, 0);
		// Centers the dialog on screen, with loc as a zero offset. For example, a 1920x1080 screen
		// and a 400x200 dialog give (760, 440). setVisible(true) centers it again after packing.
		setLocation((scrSize.width - dlgSize.width) / 2 + loc.x, (scrSize.height - dlgSize.height) / 2 + loc.y);
	}

	// gestione del bottone Cancel
	void jButtonCancel_actionPerformed(ActionEvent e) {
		cancelled = true;
		// Goes through the overridden setVisible, which also makes the login dialog visible again.
		setVisible(false);
	}

	/** Metodo per la creazione di un nuovo profilo
	 */
	private void createNewProfile() {

		InputStream in = null;
		FileOutputStream fout = null;
		boolean failed = false;

		try {
			// Checks run in order: empty name, invalid characters, duplicate name, PIN rule, then
			// confirmation match. Each failure returns before anything touches the disk. A name of
			// only spaces fails the trim check, but the name is not trimmed otherwise, so
			// surrounding spaces become part of the folder name.
			currentProfileName = jTextFieldProfileName.getText();
			if (currentProfileName == null || currentProfileName.trim().length() < 1) {
				JOptionPane.showMessageDialog(this
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkProfileNoNameError.message")
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkProfileNameError.title")
											  , JOptionPane.ERROR_MESSAGE);
				Utils.setFocus(jTextFieldProfileName);
				return;
			}
			if (Utils.containsInvalidChars(currentProfileName)) {
				JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkProfileNameErrorInvalidChars.message")
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkProfileNameErrorInvalidChars.title"),
											  JOptionPane.ERROR_MESSAGE);
				Utils.setFocus(jTextFieldProfileName);
				return;
			}

			if (parentDialog.existsProfile(currentProfileName)) {
				JOptionPane.showMessageDialog(this,
											  FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkProfileNameError.message")
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkProfileNameError.title")
											  , JOptionPane.ERROR_MESSAGE);
				Utils.setFocus(jTextFieldProfileName);
				return;
			}

			// getPassword returns a char array, which is turned into Strings so the two entries
			// can be compared and passed on.
			certDBpwd = new String(jPasswordFieldPIN.getPassword());
			confirmCertDBpwd = new String(jPasswordFieldPINConfirm.getPassword());

			if (!Utils.checkCredential(certDBpwd)) {
				JOptionPane.showMessageDialog(this
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkPwdError.message")
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkPwdError.title")
											  , JOptionPane.WARNING_MESSAGE);
				Utils.setFocus(jPasswordFieldPIN);
				return;
			}
			// compareTo is zero only when both PINs have exactly the same characters, case
			// included.
			if (certDBpwd.compareTo(confirmCertDBpwd) != 0) {
				JOptionPane.showMessageDialog(this
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkConfirmPwdError.message")
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.checkConfirmPwdError.title")
											  , JOptionPane.WARNING_MESSAGE);
				Utils.setFocus(jPasswordFieldPINConfirm);
				return;
			}

			// The profile name is appended to this path with no separator, so the returned
			// directory must already end with one. For example, "/home/u/profiles/" plus "alice"
			// gives "/home/u/profiles/alice".
			usersDir = DBLogin.getUsersHomeDir(false);
			trace("[createNewProfile] Userdir: " + usersDir);
			File f = new File(usersDir);
			if (!f.isDirectory()) {
				trace(" users directory " + usersDir + " not exists");
				// mkdirs creates any missing parents of the users directory. The profile folders
				// below use mkdir, which relies on the parent existing by then, so the home folder
				// must be created before its subfolders.
				if (!f.mkdirs()) {
					JOptionPane.showMessageDialog(this
												  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createUsersDirError.message") + "\n" + usersDir
												  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createUsersDirError.title")
												  , JOptionPane.ERROR_MESSAGE);
					Utils.setFocus(jTextFieldProfileName);
					return;
				}
			}

			// Creo la cartella del nuovo profilo ...
			userHome = usersDir + currentProfileName;
			f = new File(userHome);
			// An existing folder is reused. When a later step fails and returns, folders already
			// made are not removed.
			if (!f.isDirectory()) {
				if (!f.mkdir()) {
					JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.message")
												  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title")
												  , JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// ... e la cartella delle crl
			userCRLdir = usersDir + currentProfileName + FILE_SEP + "crl";
			// The crl, temp, documents and signed subfolders are created one after another. The
			// first mkdir that fails stops the whole creation with the generic folder error.
			f = new File(userCRLdir);
			if (!f.isDirectory()) {
				if (!f.mkdir()) {
					trace("[createNewProfile] Error creating user crl dir");
					JOptionPane.showMessageDialog(this,
												  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.message")
												  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title")
												  , JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// cartella temporanea di fp
			userTempDir = usersDir + currentProfileName + FILE_SEP + "temp";
			f = new File(userTempDir);
			if (!f.isDirectory()) {
				if (!f.mkdir()) {
					trace("[createNewProfile] Error creating user temp dir");
					JOptionPane.showMessageDialog(this,
												  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.message")
												  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title")
												  , JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// cartella documenti
			userDocDir = usersDir + currentProfileName + FILE_SEP + "documenti";
			f = new File(userDocDir);
			if (!f.isDirectory()) {
				if (!f.mkdir()) {
					trace("[createNewProfile] Error creating user doc dir");
					JOptionPane.showMessageDialog(this,
												  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.message")
												  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title")
												  , JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// cartella documenti firmati
			userSignedDir = usersDir + currentProfileName + FILE_SEP + FPMainFrame.SIGNED_DIR;
			f = new File(userSignedDir);
			if (!f.isDirectory()) {
				if (!f.mkdir()) {
					trace("[createNewProfile] Error creating user signed doc dir");
					JOptionPane.showMessageDialog(this,
												  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.message")
												  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title")
												  , JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// copio il file .db nella cartella dedicata al profilo
			userProfileFullPath = userHome + FILE_SEP + "ldap.db";
			// Only the LDAP database depends on the build profile; one specific profile gets its
			// own default file and every other profile gets the common one.
			if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA) {
				in = getClass().getResourceAsStream(defaultLdapDBFileNameBdi);
			}
			else {
				in = getClass().getResourceAsStream(defaultLdapDBFileName);
			}
			// A resource missing from the classpath makes getResourceAsStream return null; no file
			// is written and the folder error is shown.
			if (in == null) {
				trace("[createNewProfile] Error creating user signed doc dir");
				JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.message")
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title")
											  , JOptionPane.ERROR_MESSAGE);
				return;
			}
			fout = new FileOutputStream(userProfileFullPath);
			byte[] buf = new byte[4096];
			int len = 0;
			// Copies in 4096-byte chunks. read returns -1 at end of stream, which ends the loop,
			// and only len bytes are written, so a last partial chunk is not padded.
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			// Each pair of streams is closed before the variables are reused, so the cleanup after
			// the try only ever sees the last pair opened.
			in.close();
			fout.close();

			// copio la configurazione dei tipi mime nella cartella dedicata al profilo
			userProfileFullPath = userHome + FILE_SEP + "fp_mime.cfg";
			in = getClass().getResourceAsStream("default_fp_mime.cfg");
			if (in == null) {
				trace("[createNewProfile] Error creating user signed doc dir");
				JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.message")
											  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title")
											  , JOptionPane.ERROR_MESSAGE);
				return;
			}
			fout = new FileOutputStream(userProfileFullPath);
			buf = new byte[4096];
			len = 0;
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			in.close();
			fout.close();

			// The certificate database is named after the profile; profile "alice" gets
			// "alice.cdb" in its home folder.
			userProfileFullPath = userHome + FILE_SEP + currentProfileName + "." + "cdb";

			// copio il certdb nella cartella dedicata al profilo
			if (!FPMainFrame.CMDLINE_DefaultCdb.isEmpty()) {
				in = new FileInputStream(FPMainFrame.CMDLINE_DefaultCdb);
			}
			else {
				in = getClass().getResourceAsStream(defaultCertDBFileName);
				// A default file passed on the command line wins. Otherwise the classpath resource
				// is tried, then a file in the lib and package folders one level above the
				// application path. A missing file there throws FileNotFoundException, which is
				// caught below.
				if (in == null) {
					String path = ApplicationUtils.getAppPath("FileProtector")+File.separator+".."+File.separator+"lib"+File.separator+"it"+File.separator+"sellatec"+File.separator+"ellips"+File.separator+"fp"+File.separator+defaultCertDBFileName;
					in = new FileInputStream(path);
				}
			}
			fout = new FileOutputStream(userProfileFullPath);
			buf = new byte[4096];
			len = 0;
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			in.close();
			fout.close();

			userCfgFullPath = userHome + FILE_SEP + CFGFILENAME;
			if (!FPMainFrame.CMDLINE_DefaultFpCfg.isEmpty()) {
				in = new FileInputStream(FPMainFrame.CMDLINE_DefaultFpCfg);
			}
			else {
				in = getClass().getResourceAsStream(defaultCfgFileName);
				// The configuration file follows the same three-step lookup as the certificate
				// database: command-line file, classpath resource, then the lib folder.
				if (in == null) {
					String path = ApplicationUtils.getAppPath("FileProtector")+File.separator+".."+File.separator+"lib"+File.separator+"it"+File.separator+"sellatec"+File.separator+"ellips"+File.separator+"fp"+File.separator+defaultCfgFileName;
					in = new FileInputStream(path);
				}
			}
			fout = new FileOutputStream(userCfgFullPath);
			buf = new byte[4096];
			len = 0;
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			in.close();
			fout.close();

		}
		catch (FileNotFoundException excFNF) {
			// All three handlers show the same generic error. Files and folders written before the
			// failure stay on disk.
			failed = true;
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileError.message")
										  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileError.title")
										  , JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException excIO) {
			failed = true;
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileError.message")
										  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileError.title")
										  , JOptionPane.ERROR_MESSAGE);
		}
		catch (Exception excGen) {
			failed = true;
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileError.message")
										  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileError.title")
										  , JOptionPane.ERROR_MESSAGE);
		}

		// Closes whatever stream the try left open after an exception; on the success path both
		// are already closed. Any exception raised here is ignored, including one from a stream
		// never opened, and if in.close throws then fout.close is skipped.
		try {
			in.close();
			fout.close();
		}
		catch (Exception e) {}

		// Reached only after the try finished or threw; validation and folder failures have
		// already returned from inside it.
		if (failed) {
			return;
		}

		JOptionPane.showMessageDialog(this
									  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileSuccess.message")
									  , FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileSuccess.title")
									  , JOptionPane.INFORMATION_MESSAGE);

		// Hiding first makes the override show the login dialog, which then receives the new home,
		// name and PIN through dbLogin.
		this.setVisible(false);

		parentDialog.dbLogin(userHome, currentProfileName, certDBpwd, true);

	}

	/* (non-Javadoc)
	 * @see javax.swing.JDialog#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Packing before centering makes getWidth and getHeight reflect the current contents.
			// For example, a 1920-pixel-wide screen and a 400-pixel dialog give an x of 760.
			pack();
			
			int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2)- (getWidth()/2);
	        int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2)- (getHeight()/2);
	        this.setLocation(new Point(xPos,yPos));
		}
		super.setVisible(visible);
		if (!visible) {
			// Runs on every hide (cancel, success or any other caller), so the login dialog always
			// comes back when this one goes away.
			this.parentDialog.setVisible(true);
		}
	}

	/** Stampa i messaggi in debug_detail
	 * @param msg - messaggio da stampare in debug_detail
	 */
	private static void trace(String msg) {
		// The prefix lets this dialog's lines be told apart in the shared debug output.
		SaveOutput.println("[CreateNewProfile]" + msg);
	}
}
