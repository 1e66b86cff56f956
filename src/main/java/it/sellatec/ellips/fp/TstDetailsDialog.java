/*
 * Shows the details of one timestamp token in a modal dialog: date and time, the signature outcome
 * with an icon, the imprint and its hash algorithm, serial number, issuer and policy. Callers
 * build the dialog, push values in through the setters and then show it; setWarning or
 * setDigestWarning must come before setSignatureValidity for the warning icon to be picked. The
 * Verify button lets the user choose a file, compares it with the stored token using the algorithm
 * given to setAlg, and can save a report through a background worker. Hiding the dialog also shuts
 * down the owning main frame when it was built with exitOnTermination.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.dts.TimeStampToken;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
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
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Dialog for showing timestamp details.
 */
public class TstDetailsDialog extends EscapeDialog {

	/**
	 * getInsets is overridden so the grid always keeps a fixed 5-pixel margin on every side,
	 * whatever border the panel has.
	 */
	JPanel jPanelGeneral = new JPanel() {
		public java.awt.Insets getInsets() {
			return new java.awt.Insets(5, 5, 5, 5);
		}
	};
	/**
	 * The button row gets a smaller 2-pixel top margin so it sits close to the grid above it.
	 */
	JPanel jPanelButtons = new JPanel() {
		public java.awt.Insets getInsets() {
			return new java.awt.Insets(2, 5, 5, 5);
		}
	};

	GridBagLayout gridBagLayoutGeneral = new GridBagLayout();
	JLabel jLabelDateTime = new JLabel();
	JTextField jTextDateTime = new JTextField();
	JLabel jLabelImprint = new JLabel();
	JTextField jTextFieldImprint = new JTextField();
	JLabel jLabelSerialNumber = new JLabel();
	JTextField jTextFieldSerialNumber = new JTextField();
	JLabel jLabelIssuer = new JLabel();
	JTextArea jTextIssuer = new JTextArea();
	JLabel jLabelPolicy = new JLabel();
	JTextField jTextFieldPolicy = new JTextField();
	JLabel jLabelSign = new JLabel();
	JTextField jTextFieldSign = new JTextField();
	JLabel jLabelIcon = new JLabel();
	JButton jButtonCert = new JButton();
	JButton jButtonVerify = new JButton();
	JButton jButtonOk = new JButton();

	/**
	 * The icons are loaded from the classpath when the dialog is built; the question icon is the
	 * neutral state shown before any signature outcome is set.
	 */
	ImageIcon imageCheckQuestion = new ImageIcon(getClass().getResource("/images/fp_question.gif"));
	ImageIcon imageCheckOk = new ImageIcon(getClass().getResource("/images/ok16.png"));
	ImageIcon imageCheckError = new ImageIcon(getClass().getResource("/images/ko16.png"));
	ImageIcon imageSignWarn = new ImageIcon(getClass().getResource("/images/warning16.png"));

	public static final int CHECK_ERROR = 0;
	public static final int CHECK_OK = 1;

	private Font currentFontBold;

	/**
	 * Stays null until setCertificate is called; showCertDetails returns early while it is null.
	 */
	private Certificate cert = null;
	private TimeStampToken tst = null;
	/**
	 * Stored exactly as given to setAlg, without trimming, and passed to tst.compare when a file
	 * is verified.
	 */
	private String hashFunc = null;
	/**
	 * Becomes non-null when either warning setter receives a non-null message, and is never
	 * cleared; setSignatureValidity reads it to choose between the ok and the warning icon.
	 */
	private String warning = null;

	/**
	 * Kept as the owner for the progress dialog and as the target of exitFP; that call casts it to
	 * FPMainFrame.
	 */
	JFrame parent = null;
	boolean exitOnTermination = false;
	
	/**
	 * Base name for the default report path and the source name passed to the report worker; if it
	 * is never set, string concatenation turns the default path into "null" followed by the
	 * suffix.
	 */
	private String TSFileName = null;

	public TstDetailsDialog(JFrame owner) {
		this(owner, false);
	}

	/**
	 * The dialog is modal, so showing it blocks the caller until it is hidden; an exception in
	 * jbInit is only printed, which can leave the dialog partly built.
	 */
	public TstDetailsDialog(JFrame owner, boolean exitOnTermination) {
		super(owner, FPMainFrame.dictionary.getString("TstDetailsDialog.Title.text"), true);
		this.parent = owner;
		this.exitOnTermination = exitOnTermination;
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the layout: the top two rows hold date/time, signature outcome and the status icon
	 * side by side, and rows 2 to 9 hold the label and field pairs across all three columns.
	 */
	void jbInit() throws Exception {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);

		jPanelGeneral.setLayout(gridBagLayoutGeneral);

		// Derives the larger bold font that only the date/time field uses; for example a 12-point
		// base font gives a 15-point bold font.
		currentFontBold = FPMainFrame.currentFont.deriveFont(Font.BOLD, FPMainFrame.currentFont.getSize() + 3);

		jLabelDateTime.setFont(FPMainFrame.currentFont);
		jLabelDateTime.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jLabelDateTime.text"));
		jTextDateTime.setFont(currentFontBold);
		jTextDateTime.setEditable(false);
		jTextDateTime.setBackground(Color.white);

		jLabelSign.setFont(FPMainFrame.currentFont);
		jLabelSign.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jLabelSign.text"));
		jTextFieldSign.setFont(FPMainFrame.currentFont);
		jTextFieldSign.setEditable(false);
		jTextFieldSign.setBackground(Color.white);

		jLabelIcon.setIcon(imageCheckQuestion);

		// infos
		jLabelImprint.setFont(FPMainFrame.currentFont);
		jLabelImprint.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jLabelImprint.text"));
		jTextFieldImprint.setFont(FPMainFrame.currentFont);
		jTextFieldImprint.setEditable(false);
		jTextFieldImprint.setBackground(Color.white);
		jLabelSerialNumber.setFont(FPMainFrame.currentFont);
		jLabelSerialNumber.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jLabelSerialNumber.text"));
		jTextFieldSerialNumber.setFont(FPMainFrame.currentFont);
		jTextFieldSerialNumber.setEditable(false);
		jTextFieldSerialNumber.setBackground(Color.white);
		jLabelIssuer.setFont(FPMainFrame.currentFont);
		jLabelIssuer.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jLabelIssuer.text") + ":");
		jTextIssuer.setFont(FPMainFrame.currentFont);
		jTextIssuer.setLineWrap(true);
		jTextIssuer.setWrapStyleWord(true);
		jTextIssuer.setEditable(false);
		jTextIssuer.setBackground(Color.white);
		jTextIssuer.setBorder(BorderFactory.createLoweredBevelBorder());
		jLabelPolicy.setFont(FPMainFrame.currentFont);
		jLabelPolicy.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jLabelPolicy.text"));
		jTextFieldPolicy.setFont(FPMainFrame.currentFont);
		jTextFieldPolicy.setEditable(false);
		jTextFieldPolicy.setBackground(Color.white);

		jButtonCert.setFont(FPMainFrame.currentFont);
		jButtonCert.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jButtonCert.text"));
		jButtonCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCertDetails();
			}
		});
		// Disabled until setCertificate supplies a certificate, so showCertDetails cannot run
		// without one.
		jButtonCert.setEnabled(false);
		jButtonVerify.setFont(FPMainFrame.currentFont);
		jButtonVerify.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jButtonVerify.text"));
		jButtonVerify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				compareFile();
			}
		});

		jButtonOk.setFont(FPMainFrame.currentFont);
		jButtonOk.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jButtonOk.text"));
		jButtonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding goes through the overridden setVisible, so with exitOnTermination the OK
				// button also closes the main frame.
				setVisible(false);
			}
		});
		jPanelButtons.add(jButtonCert);
		jPanelButtons.add(jButtonVerify);
		jPanelButtons.add(jButtonOk);
		jPanelGeneral.add(jLabelDateTime,
				new GridBagConstraints(0, 0, 1, 1, 2.0, 2.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(10, 5, 2, 5), 0, 0));
		jPanelGeneral.add(jTextDateTime,
				new GridBagConstraints(0, 1, 1, 1, 2.0, 2.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(1, 5, 8, 5), 0, 0));
		jPanelGeneral.add(jLabelSign,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(10, 2, 2, 3), 0, 0));
		jPanelGeneral.add(jTextFieldSign,
				new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(1, 2, 8, 3), 0, 0));
		// The icon spans rows 0 and 1 in column 2, so it sits beside both the signature label and
		// its field.
		jPanelGeneral.add(jLabelIcon,
				new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(9, 2, 0, 5), 0, 0));

		// From here on each component spans three columns, so the fields stretch under the date,
		// signature and icon columns.
		jPanelGeneral.add(jLabelImprint,
				new GridBagConstraints(0, 2, 3, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 2, 5), 0, 0));
		jPanelGeneral.add(jTextFieldImprint,
				new GridBagConstraints(0, 3, 3, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(1, 5, 5, 5), 0, 0));
		jPanelGeneral.add(jLabelSerialNumber,
				new GridBagConstraints(0, 4, 3, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 2, 5), 0, 0));
		jPanelGeneral.add(jTextFieldSerialNumber,
				new GridBagConstraints(0, 5, 3, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(1, 5, 5, 5), 0, 0));
		jPanelGeneral.add(jLabelIssuer,
				new GridBagConstraints(0, 6, 3, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 2, 5), 0, 0));
		jPanelGeneral.add(jTextIssuer,
				new GridBagConstraints(0, 7, 3, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(1, 5, 5, 5), 0, 0));
		jPanelGeneral.add(jLabelPolicy,
				new GridBagConstraints(0, 8, 3, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 2, 5), 0, 0));
		jPanelGeneral.add(jTextFieldPolicy,
				new GridBagConstraints(0, 9, 3, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
						new Insets(1, 5, 5, 5), 0, 0));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jPanelGeneral, BorderLayout.CENTER);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
	}

	// infos
	public void setIssuer(String value){
		// Each of these setters trims its argument, so passing null throws a NullPointerException.
		jTextIssuer.setText(value.trim());
	}

	public void setDateTime(String value){
		jTextDateTime.setText(value.trim());
	}

	public void setAlg(String alg) {
		// The label text is rebuilt from the dictionary base each time, so repeated calls do not
		// pile up; for example "SHA-256" gives the base text followed by "(SHA-256)".
		jLabelImprint.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jLabelImprint.text") + "(" + alg.trim() + ")");
		hashFunc = alg;
	}

	public void setImprint(String value){
		jTextFieldImprint.setText(value.trim());
	}

	public void setSerialNumber(String value){
		jTextFieldSerialNumber.setText(value.trim());
	}

	public void setPolicy(String value){
		jTextFieldPolicy.setText(value.trim());
	}

	/**
	 * An invalid signature always shows the error icon; a valid one shows the ok icon only when no
	 * warning has been recorded before this call.
	 */
	public void setSignatureValidity(boolean validity){
		if (validity){
			jTextFieldSign.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jTextFieldSign.signOk"));
			if (warning == null)
				jLabelIcon.setIcon(imageCheckOk);
			else
				jLabelIcon.setIcon(imageSignWarn);
		} else {
			jTextFieldSign.setText(FPMainFrame.dictionary.getString("TstDetailsDialog.jTextFieldSign.signKo"));
			jLabelIcon.setIcon(imageCheckError);
		}
	}

	public void setCertificate(Certificate cert) {
		this.cert = cert;
		jButtonCert.setEnabled(true);
	}

	public void setWarning(String err) {
		// A null message is ignored and does not clear an earlier warning.
		if (err == null)
			return;
		warning = err;
		jLabelIcon.setToolTipText(err);
	}

	/**
	 * Colours the imprint red and gives it a tooltip; it also sets the shared warning, so a later
	 * valid signature shows the warning icon instead of the ok icon.
	 */
	public void setDigestWarning(String err) {
		if (err == null)
			return;
		warning = err;
		jTextFieldImprint.setToolTipText(err);
		jTextFieldImprint.setForeground(Color.RED);
		jLabelImprint.setForeground(Color.RED);
	}

	public void setTST(TimeStampToken tst){
		this.tst = tst;
	}

	/**
	 * Chooses between two ways of showing the certificate according to bLegacyUI; any exception is
	 * printed and shown to the user in an error box.
	 */
	private void showCertDetails(){
		trace("status: SHOW CERT DETAIL");
		if (cert == null) return;
		try {
			if(!FPMainFrame.bLegacyUI)
				Utils.openFormCertificate(FPMainFrame.parentFrame, cert);
			else {
				ShowDBCertDialog certDialog = new ShowDBCertDialog(this, true);
				ShowDBCertWK workerCertDetail = new ShowDBCertWK(certDialog, cert);
				// The worker is started before the modal dialog is shown, because setVisible(true)
				// blocks until that dialog is closed.
				workerCertDetail.start();
				certDialog.setVisible(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Centres the dialog on screen before showing it and, after hiding, can exit the application.
	 */
	public void setVisible(boolean go){

		// Code to place the dialog in the center of the screen
		// Sets the location to the middle of the screen
		if(go){
			// Packing first gives the dialog its real size, which the centring below needs.
			this.pack();

			// For example, on a 1920x1080 screen a 400x300 dialog is placed at (760, 390).
			int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - (this.getWidth()/2);
			int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - (this.getHeight()/2);

			this.setLocation(new Point(xPos, yPos));
		}

		// For this modal dialog, showing blocks here until it is hidden, so the code below only
		// does anything on a call with false.
		super.setVisible(go);

		if(!go){
			if (exitOnTermination) {
				((FPMainFrame) parent).exitFP(false);
			} else
				return;
		}
	}

	/**
	 * Asks for a file, checks it against the token's imprint and reports whether they match,
	 * offering to save a report.
	 */
	void compareFile(){
		LookAndFeel previousLF = UIManager.getLookAndFeel();

		// Create a file chooser
		JFileChooser fd = new JFileChooser() {
			// Keeps the chooser open with a warning when the typed path does not exist, so only
			// existing files are approved.
			public void approveSelection() {
				File f = new File(getSelectedFile().getAbsolutePath());
				if(!f.exists()) {

					JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.FileNotFound"),
							FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.Error"), JOptionPane.WARNING_MESSAGE);
			  	} else {
			  		super.approveSelection();
			  	}
			}
		};

		/************************************************************
		 * set UI
		 ************************************************************/
		try {
			// The global look and feel is switched to Nimbus only while the chooser is shown and
			// is restored afterwards; if switching fails the chooser keeps the current look and
			// feel.
			if(FPMainFrame.bForceFileChooserNimbus) {
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			/* ok we tried... */
		}
		/************************************************************/

		String fileSearchPath = FPMainFrame.LAST_DTS_OPEN_PATH;
		fd.setDialogTitle(FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialogCompare.title"));
		fd.setFont(FPMainFrame.currentFont);
		// Starts in the directory shared with other open dialogs through LAST_DTS_OPEN_PATH.
		fd.setCurrentDirectory(new File(fileSearchPath));
		int returnVal = 0;
		returnVal = fd.showOpenDialog(TstDetailsDialog.this);
		try {
			/************************************************************
			 * unset UI
			 ************************************************************/
			if (FPMainFrame.bForceFileChooserNimbus)
				UIManager.setLookAndFeel(previousLF);
			/************************************************************/
		} catch (UnsupportedLookAndFeelException e) {
			/* ok we tried... */
		}

		// Cancel or a chooser error ends the method without comparing anything.
		if(returnVal != JFileChooser.APPROVE_OPTION) return;

		String fileName = fd.getSelectedFile().getAbsolutePath();

		// Remember the directory for the next time
		FPMainFrame.LAST_DTS_OPEN_PATH = fd.getSelectedFile().getParent();
		// Adds a trailing separator so the stored path always ends with one.
		if(!FPMainFrame.LAST_DTS_OPEN_PATH.endsWith(File.separator)) FPMainFrame.LAST_DTS_OPEN_PATH = FPMainFrame.LAST_DTS_OPEN_PATH + File.separator;

		// Open file
		try (FileInputStream fis = new FileInputStream(fileName)) {
			if (tst.compare(fis, hashFunc)) {
				// Option 0 is save report and option 1 is OK, which is the default; the check
				// relies on the returned 0, equal to JOptionPane.YES_OPTION, meaning the first
				// button.
				Object[] options = {FPMainFrame.dictionary.getString("SignVerifyList.ButtonSaveReport.label"),
									FPMainFrame.dictionary.getString("VerifyDialog.ButtonOK.label")};
				int ret = Utils.showOptionDialog(FPMainFrame.parentFrame,
						FPMainFrame.dictionary.getString("TimestampVerifyDialog.CompareOk.message"),
						FPMainFrame.dictionary.getString("TimestampVerifyDialog.CompareOk.title"), JOptionPane.DEFAULT_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
				if(ret == JOptionPane.YES_OPTION) 
					saveTSReport(true);
			} else  {
				Object[] options = {FPMainFrame.dictionary.getString("SignVerifyList.ButtonSaveReport.label"),
						FPMainFrame.dictionary.getString("VerifyDialog.ButtonOK.label")};
				int ret = Utils.showOptionDialog(FPMainFrame.parentFrame,
						FPMainFrame.dictionary.getString("TimestampVerifyDialog.CompareKo.message"),
						FPMainFrame.dictionary.getString("TimestampVerifyDialog.CompareKo.title"), JOptionPane.DEFAULT_OPTION,
						JOptionPane.ERROR_MESSAGE, null, options, options[1]);
				if(ret == JOptionPane.YES_OPTION) 
					saveTSReport(false);
			}
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("TimestampVerifyDialog.CompareKo.message"),
					FPMainFrame.dictionary.getString("TimestampVerifyDialog.CompareKo.title"), JOptionPane.WARNING_MESSAGE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets the user choose where to save a report for this single token and its match result, then
	 * builds it on a background worker behind a progress dialog.
	 */
	private void saveTSReport(boolean matchSignatureValue) {
		trace("[saveTSReport] called saveTSReport");
		String reportPathName=TSFileName + ReportPDFGenerate.reportSuffix;
		
		File reportFile=new File(reportPathName);
		
		trace("[saveTSReport] default reportPathName: " +reportFile.getAbsolutePath());
		
		LookAndFeel previousLF = UIManager.getLookAndFeel();


		// Create a file chooser
		JFileChooser fd = new JFileChooser();

		/************************************************************
		 * set UI
		 ************************************************************/

		try {
			if(FPMainFrame.bForceFileChooserNimbus) {
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			/* ok we tried... */
		}
		/************************************************************/

		fd.setDialogTitle(FPMainFrame.dictionary.getString("VerifySignList.SaveReportDialog.title"));
		fd.setFont(FPMainFrame.currentFont);
		// Proposes TSFileName plus the report suffix as the default file name.
		fd.setSelectedFile(reportFile);
		int returnVal = 0;
		returnVal = fd.showSaveDialog(TstDetailsDialog.this);
		
		try {
			/************************************************************
			 * unset UI
			 ************************************************************/
			if (FPMainFrame.bForceFileChooserNimbus)
				UIManager.setLookAndFeel(previousLF);
			/************************************************************/
		} catch (UnsupportedLookAndFeelException e) {
			/* ok we tried... */
		}
		
		if(returnVal != JFileChooser.APPROVE_OPTION) {
			trace("[saveTSReport] canceled by user");
			return;
			}
		reportPathName=fd.getSelectedFile().getAbsolutePath();
		
		trace("[saveTSReport] choosed reportPathName: "+reportPathName);
		
		try{
			trace("[saveTSReport]Launching  panel...");
			// The wait cursor and the disabled dialog stop further input while the report is
			// built; both are restored once the progress dialog returns.
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			this.setEnabled(false);
			InProgressDialog repDiag=null;
			trace("[saveTSReport]Constructing ReportDialog panel...");

			repDiag= new InProgressDialog(parent,
					FPMainFrame.dictionary.getString("VerifySignList.SaveReportDialog.title"),
					FPMainFrame.dictionary.getString("VerifySignList.SaveReportDialog.title")+
					" "+ FPMainFrame.dictionary.getString("in.progress.message"));

			// The worker takes parallel arrays of tokens and match results; here both hold one
			// entry, index 0 pairing this token with its outcome.
			TimeStampToken[] tsArr = new TimeStampToken[] {tst};
			boolean[] matchArr = new boolean[] {matchSignatureValue};
			
			ReportWK worker=new ReportWK(repDiag, TSFileName,
					reportPathName, tsArr, matchArr, null);
			trace("[saveTSReport]Displaying InProgressDialog ...");
			// The worker is started before the progress dialog is shown, because showing it may
			// block until the worker finishes.
			worker.start();
			repDiag.setVisible(true);
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			repDiag.dispose();
			this.setEnabled(true);

			trace("[saveTSReport]createReport done.");
		}
		catch (Exception e)
		{
			trace("[saveTSReport] Exception : "+ e.getMessage());

			javax.swing.JOptionPane.showMessageDialog(this
					,FPMainFrame.dictionary.getString("SignVerifyList.SaveReport.error")+" "+e.getMessage()
					,FPMainFrame.dictionary.getString("VerifySignList.Error.title")
					, javax.swing.JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Prefixes every message with the class name so its lines can be told apart in the shared
	 * output.
	 */
	private void trace(String msg) {
		SaveOutput.println("[TstDetailsDialog]"+msg);
	}
	
	/**
	 * Should be called before a report is saved, since saveTSReport builds its default path from
	 * this name.
	 */
	public void setTSFileName(String filename){
		this.TSFileName = filename;
	}
}
