/*
 * A Swing panel that shows a certificate's general details. Rows show subject, issuer, serial
 * number and validity, an optional fiscal-code field with a CPS button, the key-usage line, a
 * status icon and text, a qualification badge and an optional display text. The constructor builds
 * the whole grid once through jbInit, and the public setters then fill or toggle those components.
 * The row counter `line` is left by jbInit at the display-text row, and setImportable and
 * addButtonOtherDate place their buttons below it. The certificate set by setCertificate is read
 * by setQualified, importCert and performedDateChoose, so it must be set before they run.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.utils.ChooseDateDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DBCertPanelGeneral extends JPanel {

	GridBagLayout gridBagLayoutGeneral = new GridBagLayout();
	JLabel jLabelSubject = new JLabel();
	JTextArea jTextSubject = new JTextArea();
	JLabel jLabelIssuer = new JLabel();
	JTextArea jTextIssuer = new JTextArea();
	JLabel jLabelValidity = new JLabel();
	JTextField jLabelValidityDate = new JTextField();
	JLabel jLabelSerialNumber = new JLabel();
	JTextField jLabelSerialNumberValue = new JTextField();
	JTextArea jTextAreaStatus = new JTextArea();
	JLabel jLabelType = new JLabel();
	JLabel jLabelCF = new JLabel();
	JTextArea jLabelDisplayText = new JTextArea();
	JTextArea jLabelValueDisplayText = new JTextArea();
	JTextArea jTextCF = new JTextArea();
	JLabel jLabelIcon = new JLabel();
	JLabel jLabelQC = new JLabel();
	JLabel jLabelQualified = new JLabel();
	JLabel jLabelPlaceHolder = new JLabel();
	JButton jImportButton = new JButton();
	JButton jOtherDateButton = new JButton();
	/**
	 * Last date passed to performedDateChoose; stays null until that method runs.
	 */
	Date chosenDate = null;
	JButton jButtonCPSView = new JButton();

	ImageIcon imageCheckInProgress = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));
	ImageIcon imageCheckOk = new ImageIcon(getClass().getResource("/images/certificato-32.png"));
	ImageIcon imageCheckWarn = new ImageIcon(getClass().getResource("/images/certificato-avvertenza-32.png"));
	ImageIcon imageCheckError = new ImageIcon(getClass().getResource("/images/certificato-errore-32.png"));
	ImageIcon imageQualified = new ImageIcon(getClass().getResource("/images/qualified-cert-48.png"));
	ImageIcon imageQualifiedWarn = new ImageIcon(getClass().getResource("/images/qualified-cert-sha1-48.png"));
	ImageIcon imagePlaceHolder = new ImageIcon(getClass().getResource("/images/fp_placeholder.gif"));

	/**
	 * Icon selectors for setStatus; any other value leaves the current icon as it is.
	 */
	public static final int CHECK_ERROR = 0;
	public static final int CHECK_OK = 1;
	public static final int CHECK_WARN = 2;
	public static final int CHECK_WORK = 3;
	

	/**
	 * Nine spaces, shown as placeholder text in the subject, issuer and display-text areas until
	 * their setters replace it.
	 */
	private final String FILLER = "         ";
	private Font currentFontBold;
	
	private Certificate cert = null;
	ShowDBCertPanel certPanel = null;
	String CPSUri = null;
	String displayText = null;

	/**
	 * Next free grid row. It starts at 4 because rows 0 to 3 hold subject, issuer, serial number
	 * and validity. Without the fiscal-code row, jbInit places icon and type at 4, QC at 5, status
	 * at 6 and display text at 7, leaving line at 7.
	 */
	int line = 4;
	/**
	 * Read only by setStatus; set it through setEkuWithNonRepudiation before calling setStatus.
	 */
	boolean ekuWithNonRepudiation = false;
	

	/**
	 * Any exception from jbInit is printed and swallowed, so the panel can end up only partly
	 * built.
	 */
	public DBCertPanelGeneral(ShowDBCertPanel certPanel) {
		this.certPanel = certPanel;
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception {
		
		setLayout(gridBagLayoutGeneral);

		
		// Bold font one point larger than the base font, used by the icon, qualified and
		// placeholder labels.
		currentFontBold = FPMainFrame.currentFont.deriveFont(Font.BOLD, FPMainFrame.currentFont.getSize() + 1);

				
		jLabelSubject.setFont(FPMainFrame.currentFont);
		jLabelSubject.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelSubject.label"));
		
		
		jTextSubject.setFont(FPMainFrame.currentFont);
		jTextSubject.setLineWrap(true);
		jTextSubject.setWrapStyleWord(true);
		jTextSubject.setEditable(false);
		jTextSubject.setBackground(Color.white);
		// Thirty-three columns sets the subject area's preferred width; the issuer area sets none
		// and takes its width from the shared grid columns.
		jTextSubject.setColumns(33);
		jTextSubject.setBorder(BorderFactory.createLoweredBevelBorder());
		jTextSubject.setText(FILLER);
		
				
		jLabelIssuer.setFont(FPMainFrame.currentFont);
		jLabelIssuer.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelIssuer.label"));
		
		jTextIssuer.setFont(FPMainFrame.currentFont);
		jTextIssuer.setLineWrap(true);
		jTextIssuer.setWrapStyleWord(true);
		jTextIssuer.setEditable(false);
		jTextIssuer.setBackground(Color.white);
		jTextIssuer.setBorder(BorderFactory.createLoweredBevelBorder());
		jTextIssuer.setText(FILLER);
		
		
		jLabelValidity.setFont(FPMainFrame.currentFont);
		jLabelValidity.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelValidity.label"));
		
		jLabelValidityDate.setFont(FPMainFrame.currentFont);
		jLabelValidityDate.setEditable(false);
		jLabelValidityDate.setBackground(Color.white);
		jLabelValidityDate.setBorder(BorderFactory.createLoweredBevelBorder());
		jLabelValidityDate.setText(" ");
		
		
		jLabelSerialNumber.setFont(FPMainFrame.currentFont);
		jLabelSerialNumber.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelSerialNumber.label"));
		
		jLabelSerialNumberValue.setFont(FPMainFrame.currentFont);
		jLabelSerialNumberValue.setEditable(false);
		jLabelSerialNumberValue.setBackground(Color.white);
		jLabelSerialNumberValue.setBorder(BorderFactory.createLoweredBevelBorder());
		jLabelSerialNumberValue.setText(" ");
		

		jLabelType.setFont(FPMainFrame.currentFont);
		

		jTextAreaStatus.setFont(FPMainFrame.currentFont);
		jTextAreaStatus.setLineWrap(true);
		jTextAreaStatus.setWrapStyleWord(true);
		jTextAreaStatus.setEditable(false);
		// Panel background and no border make the status area read like a multi-line label.
		jTextAreaStatus.setBackground(getBackground());
		
		
		jLabelIcon.setFont(currentFontBold);
		// Starts with the error icon until setStatus picks another.
		jLabelIcon.setIcon(imageCheckError);
		
		
		jLabelQC.setFont(FPMainFrame.currentFont);
		jLabelQC.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.QC.Title"));
		// The QC label and qualified badge start hidden. The placeholder below takes the badge's
		// grid cell, and setQualified swaps the two.
		jLabelQC.setVisible(false);
		
		jLabelQualified.setFont(currentFontBold);
		jLabelQualified.setIcon(imageQualified);
		jLabelQualified.setVisible(false);
		
		jLabelPlaceHolder.setFont(currentFontBold);
		jLabelPlaceHolder.setIcon(imagePlaceHolder);
		jLabelPlaceHolder.setVisible(true);
		
		
		// Built here but only added to the grid by setImportable.
		jImportButton.setFont(FPMainFrame.currentFont);
		jImportButton.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.jImportButton.label"));
		jImportButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				importCert();
			}
		});
		
		
		jOtherDateButton.setFont(FPMainFrame.currentFont);
		jOtherDateButton.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.jOtherDateButton.label"));
		// Starts disabled and is not added here; addButtonOtherDate adds and enables it.
		jOtherDateButton.setEnabled(false);
		jOtherDateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				verifyOtherDate();
			}
		});

		add(jLabelSubject,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 10, 5, 2), 0, 0));
		// ipady of 7 gives the subject area extra height over the other rows.
		add(jTextSubject,
				new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 5, 10), 0, 7));
		add(jLabelIssuer,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 2), 0, 0));
		add(jTextIssuer,
				new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 5, 10), 0, 2));
		add(jLabelSerialNumber,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 2), 0, 0));
		add(jLabelSerialNumberValue,
				new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 5, 10), 0, 0));
		add(jLabelValidity,
				new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 2), 0, 0));
		add(jLabelValidityDate,
				new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 5, 10), 0, 0));
		
		
		// deriveFont(float) changes only the size, so these components get an 11-point version of
		// the base font.
		float sizeSmall = 11;
		
		jLabelDisplayText.setFont(FPMainFrame.currentFont.deriveFont(sizeSmall));
		jLabelDisplayText.setText(FILLER);
		jLabelDisplayText.setBackground(getBackground());
		
		jLabelValueDisplayText.setFont(FPMainFrame.currentFont.deriveFont(sizeSmall));
		jLabelValueDisplayText.setText(" ");
		jLabelValueDisplayText.setLineWrap(true);
		jLabelValueDisplayText.setWrapStyleWord(true);
		jLabelValueDisplayText.setEditable(false);
		jLabelValueDisplayText.setBackground(getBackground());

		// The config flag defaults to false. When it is off, the fiscal-code row and CPS button
		// are never added, so setCF and setCPSURI change components that are not on the panel.
		boolean showCertPolices = FPMainFrame.cfg.getBinElement(FPConfigFile.SHOW_CERT_SUBCF_POLICES, false);
		if (showCertPolices) {
		
			jLabelCF.setFont(FPMainFrame.currentFont);
			// Blank label text holds the column until setCF puts the real label in.
			jLabelCF.setText("     ");
		
			jTextCF.setFont(FPMainFrame.currentFont);
			jTextCF.setEditable(false);
			jTextCF.setVisible(false);
			jTextCF.setBackground(Color.white);
			jTextCF.setBorder(BorderFactory.createLoweredBevelBorder());
			jTextCF.setText(" ");
		
			jButtonCPSView.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelCPS.label"));
			jButtonCPSView.setFont(FPMainFrame.currentFont.deriveFont(sizeSmall));
			jButtonCPSView.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButtonCPSView_actionPerformed(e);
				}
			});

			jButtonCPSView.setVisible(true);
			jButtonCPSView.setEnabled(false);

			// Zero insets stop the inner panel from adding space around the fiscal-code field and
			// CPS button.
			JPanel jpabelBI = new JPanel() {
                @Override
				public Insets getInsets() {
					return new Insets(0, 0, 0, 0);
				}
			};
			
			jpabelBI.setLayout(new FlowLayout(FlowLayout.LEFT));
			jpabelBI.add(jTextCF);
			jpabelBI.add(jButtonCPSView);
			
			add(jLabelCF,
					new GridBagConstraints(0, line, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 5, 2), 0, 0));
			add(jpabelBI,
					new GridBagConstraints(1, line, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
			
			// The extra row pushes every later row down by one, so line ends at 8 instead of 7.
			line++;
		}

		// The icon spans three rows (type, QC, status) in column 0. Column 3 holds both the badge
		// and the placeholder over the same three rows, with only one visible at a time.
		add(jLabelIcon,
				new GridBagConstraints(0, line, 1, 3, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
		add(jLabelType,
				new GridBagConstraints(1, line, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 1, 2), 0, 0));
		add(jLabelQualified,
				new GridBagConstraints(3, line, 1, 3, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));
		add(jLabelPlaceHolder,
				new GridBagConstraints(3, line, 1, 3, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0));
		line++;
		add(jLabelQC,
				new GridBagConstraints(1, line, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 2), 0, 0));
		line++;
		add(jTextAreaStatus,
				new GridBagConstraints(1, line, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 2, 2), 0, 0));
		line++;
		// line stays at this display-text row after jbInit, and the import and other-date buttons
		// are placed relative to it.
		add(jLabelDisplayText,
				new GridBagConstraints(0, line, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 12, 6, 1), 0, 0));
		add(jLabelValueDisplayText,
				new GridBagConstraints(1, line, 2, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 6, 2), 0, 0));
	}

	public void setIssuer(String value) {
		jTextIssuer.setText(value);
	}

	public void setSubject(String value) {
		jTextSubject.setText(value);
	}

	public void setValidity(String value) {
		jLabelValidityDate.setText(value);
	}

	public void setSerialNumber(String value) {
		jLabelSerialNumberValue.setText(value);
	}

	/**
	 * Replaces the blank label with the dictionary label and reveals the field, which starts
	 * hidden.
	 */
	public void setCF(String value) {
		jLabelCF.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelCF.label"));
		jTextCF.setVisible(true);
		jTextCF.setText(value);
	}

	/**
	 * A null URI is stored but leaves the button disabled as set in jbInit. A non-null one enables
	 * it, and jButtonCPSView_actionPerformed then opens the stored value.
	 */
	public void setCPSURI(String uri) {
		CPSUri = uri;
		if (uri != null) {
			jButtonCPSView.setVisible(true);
			jButtonCPSView.setEnabled(true);
		}
	}

	/**
	 * A null text is stored but leaves the filler label and blank value showing.
	 */
	public void setDisplayText(String text) {
		displayText = text;
		if (text != null) {
			jLabelDisplayText.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelDisplayText.label"));
			jLabelValueDisplayText.setText(text);
		}
	}

	public void setImportable(boolean imp) {
		if (imp) {
			add(jImportButton, new GridBagConstraints(1, line+2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 7, 2), 0, 0));
		}else {
			remove(jImportButton);
			repaint();
		}
	}

	/**
	 * Scans the panel's children so a repeat call only re-enables the button instead of adding it
	 * again. Re-enabling matters because performedDateChoose disables the button.
	 */
	public void addButtonOtherDate() {
		for(int i = 0; i< getComponents().length; i++) {
			if(getComponents()[i].equals(jOtherDateButton)) {
				jOtherDateButton.setEnabled(true);
				return;
			}
		}
		add(jOtherDateButton,
				new GridBagConstraints(1, line+1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 7, 2), 0, 0));
		jOtherDateButton.setEnabled(true);
	}


	public void setCertificate(Certificate cert) {
		this.cert = cert;
	}

	/**
	 * type is matched as an exact value, not as bits. For example, 2 yields the title plus the
	 * Sign text, while 3 or 0 falls to the default and clears the label.
	 */
	public void setType(int type) {
		String retMsg = FPMainFrame.dictionary.getString("DBCertPanelGeneral.KeyUsage.Title");
		switch (type) {
		case 1:
			retMsg += " " + FPMainFrame.dictionary.getString("DBCertPanelGeneral.KeyUsage.SignOnly");
			break;
		case 2:
			retMsg += " " + FPMainFrame.dictionary.getString("DBCertPanelGeneral.KeyUsage.Sign");
			break;
		case 4:
			retMsg += " " + FPMainFrame.dictionary.getString("DBCertPanelGeneral.KeyUsage.CiphOnly");
			break;
		case 8:
			retMsg += " " + FPMainFrame.dictionary.getString("DBCertPanelGeneral.KeyUsage.Ciph");
			break;
		case 16:
			retMsg += " " + FPMainFrame.dictionary.getString("DBCertPanelGeneral.KeyUsage.Any");
			break;
		case 32:
			retMsg += " " + FPMainFrame.dictionary.getString("DBCertPanelGeneral.KeyUsage.Other");
			break;
		case 64:
			retMsg += " " + FPMainFrame.dictionary.getString("DBCertPanelGeneral.KeyUsage.OtherOnly");
			break;
		default:
			retMsg = "";
		}
		jLabelType.setText(retMsg);
	}

	/**
	 * When the flag is set, the status text gets a non-repudiation line in front. Any exception
	 * from that dictionary lookup is ignored, leaving the prefix empty. The panel is made visible
	 * every time.
	 */
	public void setStatus(String result, int icon) {		
		String eku = "";
		try {
			if (ekuWithNonRepudiation) {
				eku = FPMainFrame.dictionary.getString("DBCertPanelGeneral.jLabelEkuWithNonRepudiation.label") + "\n";
			}
		} catch (Exception e) {}
		jTextAreaStatus.setText(eku + result);
		switch (icon) {
		case CHECK_ERROR:
			jLabelIcon.setIcon(imageCheckError);
			break;
		case CHECK_OK:
			jLabelIcon.setIcon(imageCheckOk);
			break;
		case CHECK_WARN:
			jLabelIcon.setIcon(imageCheckWarn);
			break;
		case CHECK_WORK:
			jLabelIcon.setIcon(imageCheckInProgress);
			break;
		}
		setVisible(true);
	}

	/**
	 * Passing warn swaps in the warning badge and tooltip, and a later call with warn false does
	 * not restore the normal icon. The QC title changes to its verified text only when a
	 * certificate is set and isRsVerifyed returns true; a CapiException from that check is only
	 * traced. The placeholder is shown exactly when the badge is hidden.
	 */
	public void setQualified(boolean qualified, boolean warn) {
		if (warn) {
			jLabelQualified.setIcon(imageQualifiedWarn);
			jLabelQualified.setToolTipText(FPMainFrame.dictionary.getString("ShowDBCertWK.sha1.not.admitted"));
		}
		jLabelQualified.setVisible(qualified);
		jLabelQC.setVisible(qualified);
		try {
			if (cert != null && cert.isRsVerifyed()) {
				jLabelQC.setText(FPMainFrame.dictionary.getString("DBCertPanelGeneral.QC.TitleVerified"));
			}
		} catch (CapiException ex) {
			trace("Error display certificate qualification: " +ex.getMessage());
		}
		jLabelPlaceHolder.setVisible(!qualified);
	}

	
	public void setEkuWithNonRepudiation(boolean test) {
		ekuWithNonRepudiation = test;
	}


	/**
	 * Centres the dialog over this panel, which must be showing for getLocationOnScreen. For
	 * example, a 400x300 panel at (100,50) with a 200x100 dialog gives x=(400-200)/2+100=200 and
	 * y=(300-100)/2+50=150. The worker starts before setVisible, which blocks until close if the
	 * dialog is modal.
	 */
	void importCert() {
		ImportCDBFromEnvDialog dialog = new ImportCDBFromEnvDialog(FPMainFrame.parentFrame, this);
		
		Point onScreenLocation = getLocationOnScreen();
		Dimension parentSize = getSize();
		Dimension dialogSize = dialog.getSize();
		dialog.setLocation((parentSize.width - dialogSize.width) / 2 + onScreenLocation.x,
				(parentSize.height - dialogSize.height) / 2 + onScreenLocation.y);
		
		ImportCDBCertWK workerCertImp = new ImportCDBCertWK(dialog, cert);
		workerCertImp.start();
		dialog.setVisible(true);
	}

	/**
	 * Centres the date dialog on the screen; loc is (0,0) and adds no offset. For example, a
	 * 1920x1080 screen and a 300x200 dialog place it at (810,440).
	 */
	public void verifyOtherDate() {
		
		ChooseDateDialog dlg = new ChooseDateDialog(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point loc = new Point(0, 0);
		dlg.setLocation((scrSize.width - dlgSize.width) / 2 + loc.x, (scrSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setVisible(true);
		setEnabled(true);
	}

	/**
	 * The output pattern comes from the "cert.date" config entry, defaulting to day/month/year
	 * followed by "h." and dot-separated hours, minutes and seconds. A null time is stored and
	 * nothing else happens. Otherwise the other-date button is disabled until addButtonOtherDate
	 * re-enables it, and a ShowDBCertWK worker is started with the formatted text and the date
	 * before the certificate dialog is shown.
	 */
	public void performedDateChoose(Date time) {
		chosenDate = time;
		SimpleDateFormat sdfOutput = new SimpleDateFormat(FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss"));
		if (chosenDate != null) {
			String signTime = sdfOutput.format(chosenDate);
			jOtherDateButton.setEnabled(false);
			ShowDBCertWK workerCertDetail = new ShowDBCertWK(certPanel.certDialog, cert, signTime, 3,	chosenDate);
			workerCertDetail.start();
			certPanel.certDialog.setVisible(true);
		}
	}

	/**
	 * Any failure to open the CPS URI, including a null one, is traced and printed rather than
	 * passed to the caller.
	 */
	void jButtonCPSView_actionPerformed(ActionEvent e) {
		try {
			trace("Going to show CPS URI :" + CPSUri);
			Utils.runPreview(CPSUri);			
		} catch (Exception ex) {
			trace("Exception showing CPS URI :" + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Tags each message with the class name before sending it to SaveOutput.
	 */
	private void trace(String msg) {
		SaveOutput.println("[DBCertPanelGeneral]" + msg);
	}
}
