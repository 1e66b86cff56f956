/*
 * Builds a Swing panel where the user moves certificates from a list of usable certificates into a
 * list of chosen encryption recipients, then picks the output file path and can preview the
 * processed file. loadCertificates fills the left table and the certificates Vector in step;
 * addRecipient and delRecipient move a row between the two tables and the two Vectors at the same
 * index, so table row i and Vector element i always describe the same certificate. Those moves
 * enable or disable the owning dialog's Done operation. The preview path writes the envelope to a
 * "~"-prefixed file in the configured temp folder, and tempFileCreated records whether that file
 * may later be deleted.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * CipherList panel, with all available recipients for cipher operation
 */

public class CipherList extends JPanel {
  /**
   * Frame of the owning dialog, set by the constructor from CiphDialog.getFrame and replaceable
   * through setParent.
   */
  JFrame                   parent;
  CiphDialog               parentDialog;

  // Components
  JPanel                   jPanelRecipients        = new JPanel();
  JPanel                   jPanelDocument          = new JPanel();

  JLabel                   jLabelHeader            = new JLabel();
  JLabel                   jLabelHeaderSelected    = new JLabel();

  JButton                  jButtonAdd              = new JButton();
  JButton                  jButtonRemove           = new JButton();
  JButton                  jButtonProperties       = new JButton();

  JButton                  jButtonSEBrowse         = new JButton();

  JButton                  jButtonView             = new JButton();

  JTextField               jTextFieldSEPath        = new JTextField();
  JLabel                   jLabelSEPath            = new JLabel();

  JRadioButton             jRadioButtonDER         = new JRadioButton();
  JRadioButton             jRadioButtonPEM         = new JRadioButton();
  ButtonGroup              formatGroup             = new ButtonGroup();
  JLabel                   jLabelFormat            = new JLabel();

  JPanel                   jPanelFormat            = new JPanel();
  FlowLayout               flowLayoutFormat        = new FlowLayout();

  // Cell selection
  DefaultListSelectionModel selectionModel          = new DefaultListSelectionModel() {
                                                      // Reports single selection whatever mode is set on
                                                      // it, so the certificates table allows only one
                                                      // selected row and getSelectedRow maps to exactly
                                                      // one entry of the certificates Vector.
                                                      public int getSelectionMode() {
                                                        return ListSelectionModel.SINGLE_SELECTION;
                                                      }
                                                    };

  /**
   * Overwritten by browseFiles with the folder from VerifyDialog before each chooser opens.
   */
  protected String         fileSearchPath          = null;
  private String           fileFilter              = "*";
  /**
   * Default output name, such as "doc.pdf.p7e" or "doc.pdf.p7m", set by setEncryptedFilename or
   * setSignedFilename and preselected in the file chooser.
   */
  protected String         filename                = null;
  /**
   * Name without the added extension; it forms the temp preview path "~" + originalFilename.
   */
  protected String         originalFilename        = null;
  /**
   * Envelope that saveFileToTemp writes when the owning dialog is not a SignDialog.
   */
  CiphEnvelope             eEnv                    = null;
  public static final int  SAVE_REJECTED           = 100;

  /**
   * True only when saveFileToTemp has written a temp file that did not already exist, so
   * deleteFileFromTemp never removes a file it found already present.
   */
  protected boolean        tempFileCreated         = false;

  /**
   * Parallel to the rows of certificatesTableModel: index i in both describes the same CertDBItem.
   */
  protected Vector         certificates            = new Vector();
  /**
   * Parallel to the rows of recipientsTableModel in the same way as certificates.
   */
  protected Vector         recipients              = new Vector();

  // Actions
  public static final int  CHECK_ERROR             = 0;
  /**
   * setPKCStatus shows CHECK_WARN as a warning and every other status as an error.
   */
  public static final int  CHECK_OK                = 1;
  public static final int  CHECK_WARN              = 2;

  public final int         RECIPIENT_DATA          = 1;
  /**
   * Handled by nextStep: CIPH_ENV only traces, while CAN_SAVE_ENV also enables the dialog's Done
   * operation.
   */
  public static final int  CIPH_ENV                = 2;
  public static final int  CAN_SAVE_ENV            = 3;

  JTable                   jTableCertificatesList  = new JTable();
  JScrollPane              jScrollPanelCertificatesList = new JScrollPane();
  /**
   * Cells are read-only so the table only displays rows; changes go through addRow and removeRow.
   */
  DefaultTableModel        certificatesTableModel  = new DefaultTableModel() {
                                                      public boolean isCellEditable(int row, int column) {
                                                        return false;
                                                      }
                                                    };

  JTable                   jTableRecipientsList    = new JTable();
  JScrollPane              jScrollPanelRecipientsList   = new JScrollPane();
  DefaultTableModel        recipientsTableModel    = new DefaultTableModel() {
                                                      public boolean isCellEditable(int row, int column) {
                                                        return false;
                                                      }
                                                    };

  /** Builds a dummy dialog (interface purpose only) */
  public CipherList() {
  }

  /**
   * Builds a dialog to support encryption operations
   * @param parent the parent dialog
   */
  public CipherList(CiphDialog parent) {
    // Construct GUI component
    try {
      // A null dialog makes this line throw; the catch below only prints it.
      this.parent = parent.getFrame();
      parentDialog = parent;
      jbInit();
    }
    catch (Exception ex) {
      // Exceptions from jbInit are printed and swallowed, so the panel can be left partly built.
      ex.printStackTrace();
    }
  }

  /** Build the dialog */
  private void jbInit() throws Exception {
    BorderLayout mainLayout = new BorderLayout();
    mainLayout.setVgap(10);

    this.setLayout(mainLayout);
    jPanelRecipients.setLayout(new GridBagLayout());
    jPanelDocument.setLayout(new GridBagLayout());

    jPanelRecipients.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    jPanelDocument.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

    jLabelHeader.setFont(FPMainFrame.currentFont);
    jLabelHeader.setText(FPMainFrame.dictionary.getString("CipherList.Header.label"));
    jLabelHeaderSelected.setFont(FPMainFrame.currentFont);
    jLabelHeaderSelected.setText(FPMainFrame.dictionary.getString("CipherList.HeaderSelected.label"));

    jButtonAdd.setFont(FPMainFrame.currentFont);
    jButtonAdd.setText(FPMainFrame.dictionary.getString("CipherList.jButtonAdd.label"));
    // The Add button only starts the background validation; the row move itself is done by
    // addRecipient.
    jButtonAdd.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        validateRecipient();
      }
    });
    jButtonRemove.setFont(FPMainFrame.currentFont);
    jButtonRemove.setText(FPMainFrame.dictionary.getString("CipherList.jButtonRemove.label"));
    jButtonRemove.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        delRecipient();
      }
    });
    // Shows details of the row selected in the certificates table, not the recipients table.
    jButtonProperties.setFont(FPMainFrame.currentFont);
    jButtonProperties.setText(FPMainFrame.dictionary.getString("CipherList.jButtonProperties.label"));
    jButtonProperties.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        verifyRecipientCert();
      }
    });
    jButtonView.setFont(FPMainFrame.currentFont);
    jButtonView.setText(FPMainFrame.dictionary.getString("CipherList.jButtonView.label"));
    jButtonView.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showPreview();
      }
    });
    jButtonSEBrowse.setFont(FPMainFrame.currentFont);
    jButtonSEBrowse.setText(FPMainFrame.dictionary.getString("CipherList.jButtonSEBrowse.label"));
    jButtonSEBrowse.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        browseFiles();
      }
    });
    jLabelSEPath.setFont(FPMainFrame.currentFont);
    jLabelSEPath.setText(FPMainFrame.dictionary.getString("CipherList.jLabelSEPath.label"));

    jTextFieldSEPath.setFont(FPMainFrame.currentFont);
    jTextFieldSEPath.setColumns(45);

    // Certificates list table

    jTableCertificatesList.setModel(certificatesTableModel);
    // Column 0 holds the CertDBItem itself, which the default cell renderer shows through
    // toString; column 1 holds the usage label.
    certificatesTableModel.addColumn(FPMainFrame.dictionary.getString("CipherList.CertificatesTable.label1"));
    certificatesTableModel.addColumn(FPMainFrame.dictionary.getString("CipherList.CertificatesTable.label2"));

    jTableCertificatesList.setFont(FPMainFrame.currentFont);
    jTableCertificatesList.setBackground(Color.white);
    jTableCertificatesList.setEnabled(true);
    jTableCertificatesList.setShowHorizontalLines(true);
    jTableCertificatesList.setShowVerticalLines(true);
    // Width 0 leaves the width to the layout, while 80 pixels sets the visible height of the list.
    jTableCertificatesList.setPreferredScrollableViewportSize(new Dimension(0, 80));
    jTableCertificatesList.setRowSelectionAllowed(true);
    jTableCertificatesList.getTableHeader().setReorderingAllowed(false);
    jTableCertificatesList.getTableHeader().setFont(FPMainFrame.currentFont);
    jTableCertificatesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Replaces the model that setSelectionMode just configured; single selection still holds
    // because the installed model reports it regardless.
    jTableCertificatesList.setSelectionModel(selectionModel);

    TableColumn column = jTableCertificatesList.getColumnModel().getColumn(0);
    column.setPreferredWidth(250);
    column = jTableCertificatesList.getColumnModel().getColumn(1);
    column.setPreferredWidth(70);

    // Recipient list table

    jTableRecipientsList.setModel(recipientsTableModel);
    recipientsTableModel.addColumn(FPMainFrame.dictionary.getString("CipherList.RecipientsTable.label1"));
    recipientsTableModel.addColumn(FPMainFrame.dictionary.getString("CipherList.RecipientsTable.label2"));

    jTableRecipientsList.setFont(FPMainFrame.currentFont);
    jTableRecipientsList.setBackground(Color.white);
    jTableRecipientsList.setEnabled(true);
    jTableRecipientsList.setShowHorizontalLines(true);
    jTableRecipientsList.setShowVerticalLines(true);
    jTableRecipientsList.setPreferredScrollableViewportSize(new Dimension(0, 80));
    jTableRecipientsList.setRowSelectionAllowed(true);
    jTableRecipientsList.getTableHeader().setReorderingAllowed(false);
    jTableRecipientsList.getTableHeader().setFont(FPMainFrame.currentFont);
    // The recipients table gets a plain model first, so the following setSelectionMode applies to
    // that new model.
    jTableRecipientsList.setSelectionModel(new DefaultListSelectionModel());
    jTableRecipientsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    column = jTableRecipientsList.getColumnModel().getColumn(0);
    column.setPreferredWidth(250);
    column = jTableRecipientsList.getColumnModel().getColumn(1);
    column.setPreferredWidth(70);

    jScrollPanelCertificatesList.setBorder(null);
    jScrollPanelCertificatesList.setDoubleBuffered(true);
    jScrollPanelCertificatesList.setFont(FPMainFrame.currentFont);
    jScrollPanelCertificatesList.getViewport().add(jTableCertificatesList);

    jScrollPanelRecipientsList.setBorder(null);
    jScrollPanelRecipientsList.setDoubleBuffered(true);
    jScrollPanelRecipientsList.setFont(FPMainFrame.currentFont);
    jScrollPanelRecipientsList.getViewport().add(jTableRecipientsList);

    jRadioButtonPEM.setFont(FPMainFrame.currentFont);
    jRadioButtonPEM.setText(FPMainFrame.dictionary.getString("CipherList.jRadioButtonPEM.label"));
    jRadioButtonDER.setFont(FPMainFrame.currentFont);
    jRadioButtonDER.setText(FPMainFrame.dictionary.getString("CipherList.jRadioButtonDER.label"));
    jLabelFormat.setFont(FPMainFrame.currentFont);
    jLabelFormat.setText(FPMainFrame.dictionary.getString("CipherList.jLabelFormat.label"));

    jPanelFormat.setLayout(this.flowLayoutFormat);
    flowLayoutFormat.setAlignment(FlowLayout.LEFT);

    formatGroup.add(jRadioButtonDER);
    formatGroup.add(jRadioButtonPEM);

    jPanelFormat.add(jLabelFormat);
    jPanelFormat.add(jRadioButtonDER);
    jPanelFormat.add(jRadioButtonPEM);

    // The DER/PEM row is shown only when the ALLOW_CIPH_SAVE_FORMAT setting is true, defaulting to
    // shown.
    jPanelFormat.setVisible(FPMainFrame.cfg.getBinElement(FPConfigFile.ALLOW_CIPH_SAVE_FORMAT, true));

    // Recipients list

    jPanelRecipients.add(jLabelHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 10, 5, 10), 0, 0));
    // Both scroll panes span four grid rows with weight 1.0, so they absorb all extra space while
    // the buttons in column 1 keep their size.
    jPanelRecipients.add(jScrollPanelCertificatesList, new GridBagConstraints(0, 1, 1, 4, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
        new Insets(0, 10, 5, 5), 0, 0));
    // The ipady of -3 makes the buttons three pixels shorter than their preferred height.
    jPanelRecipients.add(jButtonAdd, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 2, 0), 0, -3));
    jPanelRecipients.add(jButtonRemove, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(2, 0, 2, 0), 0, -3));
    jPanelRecipients.add(jButtonProperties, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(2, 0, 2, 0), 0, -3));

    jPanelRecipients.add(jLabelHeaderSelected, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(6, 10, 5, 10), 0, 0));
    jPanelRecipients.add(jScrollPanelRecipientsList, new GridBagConstraints(2, 1, 1, 4, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
        new Insets(0, 5, 5, 10), 0, 0));

    // files save/view buttons

    jPanelDocument.add(jLabelSEPath, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10,
        0, 10), 0, 0));
    // Weight 1.0 lets the path field grow across columns 0 and 1 while Browse and View keep their
    // width.
    jPanelDocument.add(jTextFieldSEPath, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(2, 10, 0, 5), 0, 0));
    jPanelDocument.add(jButtonSEBrowse, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
        0, 0, 3), 0, 0));
    jPanelDocument.add(jButtonView, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
        10), 0, 0));
    jPanelDocument.add(jPanelFormat, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10),
        0, 0));

    this.add(jPanelRecipients, BorderLayout.CENTER);
    this.add(jPanelDocument, BorderLayout.SOUTH);

    int mode;
    // Configured save format: 1 selects DER, 2 selects PEM, and any other value leaves neither
    // radio button selected.
    mode = FPMainFrame.cfg.getIntElement("prefs.envelope.saveFormat", FPConfigFile.DEF_ENV_SAVE_FORMAT);

    switch (mode) {
    case 1: // DER
      jRadioButtonDER.setSelected(true);
      break;
    case 2: // PEM
      jRadioButtonPEM.setSelected(true);
      break;
    }

    // The radio buttons only display the configured format; they stay disabled here and in
    // setEnabled.
    jRadioButtonDER.setEnabled(false);
    jRadioButtonPEM.setEnabled(false);
  }

  /**
   * Enables the dialog components
   * @param enabled this flag is TRUE to active object and FALSE otherwise
   */
  public void setEnabled(boolean enabled) {
    // Overrides JPanel.setEnabled to toggle each interactive child, since disabling the panel
    // alone would leave its children usable.
    jTableCertificatesList.setEnabled(enabled);
    jTableRecipientsList.setEnabled(enabled);
    jButtonAdd.setEnabled(enabled);
    jButtonRemove.setEnabled(enabled);
    jButtonProperties.setEnabled(enabled);
    jButtonSEBrowse.setEnabled(enabled);
    jButtonView.setEnabled(enabled);
    jTextFieldSEPath.setEnabled(enabled);

    // The format buttons stay disabled even when enabling, keeping them display-only.
    jRadioButtonDER.setEnabled(false);
    jRadioButtonPEM.setEnabled(false);
  }

  /** Displays the Browse file dialog to select file to operate */
  void browseFiles() {
    // Saved before any look-and-feel switch so it can be restored after the chooser closes.
    LookAndFeel previousLF = UIManager.getLookAndFeel();

    JFileChooser fd = new JFileChooser();

    // change look and feel to nimbus to show default file chooser
    try {
      // When the Nimbus option is on, the chooser's UI is refreshed, the global look and feel is
      // set to Nimbus, and the chooser is refreshed again so it adopts it.
      if (FPMainFrame.bForceFileChooserNimbus) {
        fd.updateUI();

        // Any failure to switch is ignored and the chooser opens in the current look and feel.
        UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());

        FileProtector.refreshUI(fd, false);
      }
    }
    catch (ClassNotFoundException e1) {
    }
    catch (InstantiationException e1) {
    }
    catch (IllegalAccessException e1) {
    }
    catch (UnsupportedLookAndFeelException e1) {
    }

    // The chooser starts in the folder VerifyDialog reports, not the output path in the text
    // field.
    fileSearchPath = VerifyDialog.getVerifyFolder();

    FPFileFilter filter = new FPFileFilter();
    // Two filters are offered, for the signed extension (default "p7m") and the ciphered extension
    // (default "p7e"), both read from configuration.
    filter.addExtension(FPMainFrame.cfg.getElement("signed.extension", "p7m"));
    filter.setDescription(FPMainFrame.dictionary.getString("InputFile.SignedExtension.label"));
    fd.addChoosableFileFilter(filter);

    filter = new FPFileFilter();
    filter.addExtension(FPMainFrame.cfg.getElement("ciphered.extension", "p7e"));
    filter.setDescription(FPMainFrame.dictionary.getString("InputFile.CipheredExtension.label"));
    fd.addChoosableFileFilter(filter);

    fd.setDialogTitle(FPMainFrame.dictionary.getString("CipherList.FileDialog.title"));
    fd.setFont(FPMainFrame.currentFont);

    trace("[browseFiles] Setting browsing dir to: " + fileSearchPath);
    fd.setCurrentDirectory(new java.io.File(fileSearchPath));

    // Preselects the default output name computed by setEncryptedFilename or setSignedFilename.
    fd.setSelectedFile(new java.io.File(filename));
    fd.setMultiSelectionEnabled(false);
    fd.setFileSelectionMode(JFileChooser.FILES_ONLY);

    // With FILESELECTOR_ACTIVE, the custom file and file-system views are installed on this
    // chooser, and the same system view is also set on FPMainFrame.fileSelector.
    if (FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)) { 
      FPFileView fpFV = new FPFileView();
      FPFileSystemView fpSV = new FPFileSystemView();
      FPMainFrame.fileSelector.setFileSystemView(fpSV);

      fd.setFileView(fpFV);
      fd.setFileSystemView(fpSV);
    }

    int returnVal = 0;
    // Blocks until the modal dialog closes.
    returnVal = fd.showOpenDialog(this);

    // re-establish old LnF
    try {

      // Restores the saved look and feel only if it was switched above; a failure is ignored.
      if (FPMainFrame.bForceFileChooserNimbus) {
        UIManager.setLookAndFeel(previousLF);
      }
    }
    catch (UnsupportedLookAndFeelException e1) {
    }

    // On cancel the previous text is put back, or an empty string if there was none.
    String prev = jTextFieldSEPath.getText();
    if (returnVal == JFileChooser.APPROVE_OPTION)
      jTextFieldSEPath.setText(fd.getSelectedFile().getAbsolutePath());
    else
      jTextFieldSEPath.setText(prev == null ? "" : prev);

    // reset parent and last signed save path
    trace("[browseFile] Directory parent: " + fd.getSelectedFile().getParent());
    // Whenever the chooser still reports a selected file, its folder becomes the shared
    // LAST_SIGN_SAVE_PATH.
    if (fd.getSelectedFile() != null)
        FPMainFrame.LAST_SIGN_SAVE_PATH = fd.getSelectedFile().getParent();
  }

  /**
   * Loads into the certificates table and Vector all known certificates usable for encryption
   */
  protected void loadCertificates() throws CapiException {
    // Both Vectors are replaced with empty ones before the table is filled.
    certificates = new Vector();
    recipients = new Vector();

    CertDBItem[] cc = null;
    // The second argument to the certificate database list call is chosen by the
    // ALLOW_CIPH_NO_CRITICAL setting, which defaults to false.
    if (!FPMainFrame.cfg.getBinElement(FPConfigFile.ALLOW_CIPH_NO_CRITICAL, false))
      cc = FPMainFrame.cdb.list(1, 28);
    else
      cc = FPMainFrame.cdb.list(1, 62);

    // Sorted with CertDBItem's natural ordering, so table rows appear in that order.
    Arrays.sort(cc);

    for (int i = 0; i < cc.length; i++) {
      Vector row = new Vector();
      row.add(cc[i]);
      // Maps usage codes 2, 4, 8, 16 and 32 to localized labels; for example a usage of 8 produces
      // the CipherList.KeyUsage.CIPH text in column 1.
      switch (cc[i].getUsage()) {
      case 2:
        row.add(FPMainFrame.dictionary.getString("CipherList.KeyUsage.SIGN"));
        break;
      case 4:
        row.add(FPMainFrame.dictionary.getString("CipherList.KeyUsage.ONLY_CIPH"));
        break;
      case 8:
        row.add(FPMainFrame.dictionary.getString("CipherList.KeyUsage.CIPH"));
        break;
      case 16:
        row.add(FPMainFrame.dictionary.getString("CipherList.KeyUsage.GENERIC"));
        break;
      case 32:
        row.add(FPMainFrame.dictionary.getString("CipherList.KeyUsage.OTHER"));
        break;
      default:
        // Any other usage value skips the certificate, so it goes neither into the table nor into
        // the Vector and the two stay aligned.
        continue;
      }
      // Row and Vector element are added together, keeping index i the same in both.
      certificatesTableModel.addRow(row);
      certificates.addElement(cc[i]);
    }
  }

  /**
   * Checks the selected recipient validity in a background worker.
   */
  private void validateRecipient() {
    // A negative value means no row is selected, and then nothing happens.
    int row = jTableCertificatesList.getSelectedRow();
    if (row < 0) return;

    CertDBItem item = (CertDBItem)certificates.elementAt(row);

    // The details dialog is created non-modal and handed, with this panel and the selected item,
    // to a worker thread so the check runs off the event thread.
    ShowDBCertDialog certDialog = new ShowDBCertDialog(parentDialog, false);
    ShowDBCertWK worker = new ShowDBCertWK(certDialog, parentDialog, this, item);
    worker.start();
  }

  /** Moves the selected certificate to accepted recipient list (Recipient List) */
  public void addRecipient() {
    int row = jTableCertificatesList.getSelectedRow();
    if (row < 0) return;

    // Reads the row's data Vector before removeRow, because removal shifts every later row up by
    // one; the same row object moves to the recipients table.
    recipientsTableModel.addRow(certificatesTableModel.getDataVector().elementAt(row));
    certificatesTableModel.removeRow(row);

    // Repeats the same move on the Vectors in the same order, keeping them aligned with the
    // tables.
    recipients.addElement(certificates.elementAt(row));
    certificates.removeElementAt(row);

    // After a move the recipient count is at least one, so the Done operation is enabled.
    if (countRecipients() > 0) parentDialog.enableDoneOperation();
  }

  /** Removes the selected recipient from accepted recipient list (Recipient List) */
  private void delRecipient() {
    int row = jTableRecipientsList.getSelectedRow();
    if (row < 0) return;

    // Mirror of addRecipient: the row returns to the end of the certificates table and Vector, so
    // it is no longer in sorted position.
    certificatesTableModel.addRow(recipientsTableModel.getDataVector().elementAt(row));
    recipientsTableModel.removeRow(row);

    certificates.addElement(recipients.elementAt(row));
    recipients.removeElementAt(row);

    // Done is disabled only when the last recipient is removed, and in a SignDialog only if it
    // also has no signers, since signing alone can still complete.
    if (countRecipients() == 0) {
      if (parentDialog instanceof SignDialog){
        if(((SignDialog)parentDialog).jPanelSignersList.countSigners() == 0)
          parentDialog.disableDoneOperation();
      } else {
        parentDialog.disableDoneOperation();
      }
    }
  }

  /**
   * @return the number of recipients
   */
  public int countRecipients() {
    // Counts table rows, which equals recipients.size() while the table and Vector are kept in
    // step.
    return jTableRecipientsList.getRowCount();
  }

  /**
   * @return the Vector structure holding all recipients as CertDBItem objects
   */
  public Vector getRecipients() {
    // Returns the field itself, so callers see later additions and removals.
    return recipients;
  }

  /**
   * Moves dialog to specified action state and eventually act in conjunction with other dialog components.
   * @param nextStatus the state to set the dialog
   */
  void nextStep(int nextStatus) {
    // Values other than CIPH_ENV and CAN_SAVE_ENV, such as RECIPIENT_DATA, take no action.
    switch (nextStatus) {
    case CIPH_ENV: // Cipher Envelope has been obtained
      trace("status: CIPH ENVELOPE");
      break;
    case CAN_SAVE_ENV:
      trace("status: CAN SAVE ENV");
      parentDialog.enableDoneOperation();
      break;
    }
  }

  /**
   * Shows the details of the selected recipient certificate.
   */
  private void verifyRecipientCert() {
    Certificate cert = null;
    // Reads the selection of the certificates table, the left list of candidates.
    int row = jTableCertificatesList.getSelectedRow();
    trace("row nr  " + row);

    // No row selected = no recipient
    if (row == -1) {
      // With no row selected an information message is shown and nothing else happens.
      JOptionPane.showMessageDialog(this,
          FPMainFrame.dictionary.getString("CipherList.Warning.NoCertificates"),
          FPMainFrame.dictionary.getString("CipherList.Warning.title"),
          JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    try {
      CertDBItem item = (CertDBItem)certificates.elementAt(row);
      cert = item.getCertificate();

      // This details dialog is modal and the worker gets only the certificate, unlike the
      // validation path.
      ShowDBCertDialog certDialog = new ShowDBCertDialog(parentDialog, true);
      ShowDBCertWK workerCertDetail = new ShowDBCertWK(certDialog, cert);
      workerCertDetail.start();
      // Blocks until the user closes the dialog while the worker runs.
      certDialog.setVisible(true); // Show modal

    } catch (CapiException e) {
      // A CapiException from getCertificate is traced with its error code and reported as a
      // warning.
      trace("[verifySignerCert] Capi Exception " + e.getErrorCode() + ": " + e.getMessage());
      JOptionPane.showMessageDialog(this,
          FPMainFrame.dictionary.getString("CipherList.Error.CertNotValid"),
          FPMainFrame.dictionary.getString("CipherList.Error.title"),
          JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Defines the status of PKC Verification
   * @param message error message to be acquired
   * @param status the status verification
   */
  public void setPKCStatus(String message, String CRLmessage, int status) {
    int msgType = -1;
    // Any status other than CHECK_WARN, including CHECK_OK, is shown with the error icon.
    if (status == CHECK_WARN)
      msgType = JOptionPane.WARNING_MESSAGE;
    else
      msgType = JOptionPane.ERROR_MESSAGE;

    // The shown text is the localized header, a newline, then message.
    JOptionPane.showMessageDialog(this,
        FPMainFrame.dictionary.getString("CipherList.CiphProblem.message")+"\n"+message,
        FPMainFrame.dictionary.getString("CipherList.CiphProblem.title"), msgType);
  }

  /**
   * Defines the parent for update operation in case of errors
   * 
   * @param parent the JFrame to be considered as parent dialog
   */
  public void setParent(JFrame parent) {
    this.parent = parent;
  }

  /**
   * Sets the cipher envelope to work with
   * 
   * @param eEnv the CipherEnvelope to operate
   */
  public void setCipheredEnvelope(CiphEnvelope eEnv) {
    this.eEnv = eEnv;
  }

  /**
   * Initializes the object by defining proper file operation. File name added with fixed extension
   * 
   * @param encryptedFilename the used file name
   */

  public void setEncryptedFilename(String encryptedFilename) {
    originalFilename = encryptedFilename;
    // Example: "report.pdf" with the default "p7e" becomes "report.pdf.p7e".
    filename = encryptedFilename + "." + FPMainFrame.cfg.getElement("ciphered.extension", "p7e");

    // The folder comes from the owning dialog's file name; a name without a folder gives null and
    // the path falls back to the user's home directory.
    String path = (new File(parentDialog.getFileName())).getParent();
    if (path != null && !path.endsWith(File.separator)) path += File.separator;
    // Adds a separator only when the folder lacks one, so "/home/u" and "/home/u/" both give
    // "/home/u/report.pdf.p7e".
    if (path != null) jTextFieldSEPath.setText(path + filename);
    else              jTextFieldSEPath.setText(System.getProperty("user.home") + File.separator + filename);
  }

  /**
   * @return the complete name acquired for save cipher envelope
   */
  public String getFileName() {
    return jTextFieldSEPath.getText();
  }

  /**
   * Initializes the object by defining proper file operation. If the file already has the signed extension and is PKCS7,
   * the original file name is the name without that extension; otherwise the signed extension is appended.
   * 
   * @param signedFilename the used file name
   * @param isPKCS7 TRUE if data format is PKCS7, otherwise FALSE
   */
  public void setSignedFilename(String signedFilename, boolean isPKCS7) {
    String s = signedFilename.toUpperCase();

    // Compares upper-cased strings, so "DOC.PDF.P7M" matches extension "p7m"; the suffix is
    // stripped only when the data is also PKCS7.
    if (s.endsWith(FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase()) && isPKCS7) {
      int length = signedFilename.length();
      // Removes the extension plus one character for its dot: "doc.pdf.p7m" has length 11, 11 - 3
      // - 1 = 7, giving "doc.pdf".
      originalFilename = signedFilename.substring(0, length - FPMainFrame.cfg.getElement("signed.extension", "p7m").length()
          - 1);
      filename = signedFilename;
    }
    else {
      originalFilename = signedFilename;
      filename = signedFilename + "." + FPMainFrame.cfg.getElement("signed.extension", "p7m");
    }
    // Output folder is chosen exactly as in setEncryptedFilename.
    String path = (new File(parentDialog.getFileName())).getParent();
    if (path != null && !path.endsWith(File.separator)) path += File.separator;
    if (path != null) jTextFieldSEPath.setText(path + filename);
    else              jTextFieldSEPath.setText(System.getProperty("user.home") + File.separator + filename);
  }

  /**
   * Preliminary generates and saves processed file part into temp folder under preview purpose. <br>
   * File is saved with "~" character followed by original file name
   * 
   * @return zero on success, otherwise generated error code.
   */
  private int saveFileToTemp() {
    // Example: originalFilename "doc.pdf" gives the temp folder path followed by "~doc.pdf".
    String filePath = FPMainFrame.cfg.getPathname("temp.dir", FPConfigFile.DEF_TEMP_DIR) + "~" + originalFilename;
    
    // A file already there that this panel did not create needs the user's consent before it is
    // overwritten.
    if (new File(filePath).exists() && !tempFileCreated) {
      if (Utils.showConfirmDialog(this,
          FPMainFrame.dictionary.getString("CipherList.Saving.temp.alreadyexist")+" "+filePath+". "+FPMainFrame.dictionary.getString("CipherList.Saving.temp.override"),
          FPMainFrame.dictionary.getString("CipherList.Saving.temp.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) {
        // Declining writes nothing and still returns 0, so the caller goes on to preview the
        // existing file.
        tempFileCreated = false; // File has been created by other applications
        return 0;
      }
      // Accepting overwrites the file but keeps the flag false, so deleteFileFromTemp will leave
      // it in place.
      tempFileCreated = false;
    }
    else
      tempFileCreated = true;

    try {
      // A SignDialog supplies its signed envelope, written only when non-null; any other dialog
      // writes eEnv.
      if(parentDialog instanceof SignDialog){
        SignEnvelope se = ((SignDialog)parentDialog).getSignedEnvelope();
        if(se != null)
          se.saveData(filePath);
      } else {
        eEnv.saveData(filePath);
      }
    }
    catch (CapiException e) {
      // On a write failure the flag is cleared and the library error code is returned as the
      // nonzero result.
      tempFileCreated = false;
      return e.getErrorCode();
    }
    return 0;
  }

  /**
   * Deletes the temporary preview file if it was created by this panel.
   * @return always zero.
   */
  protected int deleteFileFromTemp() {
    trace("[deleteFileFromTemp] " + tempFileCreated);
    // Only files this panel created are deleted.
    if (!tempFileCreated) return 0;
    int error = 0;

    String filePath = FPMainFrame.cfg.getPathname("temp.dir", FPConfigFile.DEF_TEMP_DIR) + "~" + originalFilename;
    File temp = new File(filePath);
    // The result of delete is not checked, so the method returns 0 even if the file remains.
    temp.delete();

    tempFileCreated = false;
    return error;
  }

  /** Acquire file name for specified temporary file and launch application assigned to it. */
  void showPreview() {
    // A nonzero code from saveFileToTemp shows a warning; after it the preview is still launched
    // on the same path.
    if (saveFileToTemp() != 0) {
      JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("CipherList.Error.preview.message"),
          FPMainFrame.dictionary.getString("CipherList.Error.preview.title"), JOptionPane.WARNING_MESSAGE);
    }

    // Rebuilt the same way as in saveFileToTemp, so both refer to the same file.
    String filePath = FPMainFrame.cfg.getPathname("temp.dir", FPConfigFile.DEF_TEMP_DIR) + "~" + originalFilename;

    try {
      // Any exception from launching the preview is shown to the user with its message.
      Utils.runPreview(filePath);
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(this, e.getMessage(),
          FPMainFrame.dictionary.getString("CipherList.Error.preview.title"), JOptionPane.WARNING_MESSAGE);

    }
  }

  private void trace(String msg) {
    // Each trace line is prefixed with the class tag and written through SaveOutput.
    SaveOutput.println("[CipherList]" + msg);
  }
}
