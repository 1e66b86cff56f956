/*
 * Swing panel for one step of an XML signing wizard. It shows the signatures of a loaded XML
 * envelope as a tree table, lets the user pick a signing credential and an output path, and starts
 * adding a signer, adding a countersigner, checking certificates, viewing timestamps or viewing
 * signed resources. Button handlers read the tree selection and walk it down through nested
 * counter-signature envelopes. The parent dialog feeds the panel through setSignedXMLEnvelope,
 * setSignedFilename and loadCredentials, and nextStep hands later stages to worker objects. State
 * shared across these calls includes sEnv, treePath, isCountersign, transformations, and the
 * credential list that runs in step with the combo box; doSignature writes the signed result to a
 * stream.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.xml.parser.CounterSignedXMLEnvelope;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;



/**
 * Holds the panel's widgets plus the wizard state the signing steps share. Each time the signer
 * tree changes, treeTable, jspTree and the contents of jPanelSigners are rebuilt rather than
 * updated in place.
 */
public class SignXMLVerifyList extends JPanel {
  
  /**
   * Owner frame for the resource, timestamp and advanced-option dialogs. The constructor takes it
   * from the parent dialog, and setParent can replace it.
   */
  JFrame parent;
  
  /**
   * Supplies the input file name and the remote-sign flag, and receives cancelOperation or
   * endSignXMLWizard from the CAN_SAVE_ENV step.
   */
  SignXMLDialog parentDialog;
	
	/**
	 * jbInit lays out these widgets. setSignedXMLEnvelope and addSignerToTree add them again to
	 * jPanelSigners after clearing it.
	 */
	JPanel jPanelSigners = new JPanel();
  JPanel jPanelSouth = new JPanel();
  JPanel jPanelDocument = new JPanel();
  JLabel jLabelHeader = new JLabel();
  JButton jButtonVerifySigner = new JButton();
  JButton jButtonAddCounterSigner = new JButton();
  JButton jButtonViewSignedResource = new JButton();
  JButton jButtonVerifyTS = new JButton();
  JButton jButtonAdvancedOption = new JButton();
  JButton jButtonSEBrowse = new JButton();
  JButton jButtonAddSigner = new JButton();
  JButton jButtonShowCert = new JButton();
  JButton jButtonView = new JButton();
  JPanel jPanelSignersButton = new JPanel();
  JLabel jLabelCred = new JLabel();
  /**
   * Item i of the combo box corresponds to element i of credentials; getCurrentCredName relies on
   * that alignment.
   */
  JComboBox jComboBoxCred = new JComboBox();
  /**
   * Holds the output path. getFileName returns this text, while parentDialog.getFileName() gives
   * the input file.
   */
  JTextField jTextFieldSEPath = new JTextField();
  JLabel jLabelSEPath = new JLabel();
	
 
	/**
	 * Format, canonicalization and timestamp preferences are read from configuration once, in the
	 * constructor. doSignature uses them only when it creates a new envelope.
	 */
	int xmlEnvFormat;
	int xmlCanAlg;
	boolean includeTimeStamp;
	/**
	 * Each element is a String[] whose first entry is a localized label matched by
	 * setXMLTransformations; any later entries are that transform's parameters.
	 */
	Vector transformations;
	
	/**
	 * Starting folder for browseFiles. It is recomputed on every call from LAST_SIGN_SAVE_PATH or
	 * the user home.
	 */
	private String fileSearchPath = null;
	private String fileFilter = "*";
	/**
	 * Proposed signed file name built by setSignedFilename. browseFiles preselects it in the
	 * chooser.
	 */
	private String filename = null;
  /**
   * When non-null at the CAN_SAVE_ENV step, the wizard is cancelled instead of finished.
   */
  String excp = null;
  /**
   * Certificates waiting to be offered for import. setCertificatesToImport fills the array, and
   * importCACert offers each one and then empties it.
   */
  private Certificate[] certToImport = new Certificate[0];

  /**
   * Icons are loaded from the classpath once for the class and shared by the static renderers
   * below.
   */
  private static ImageIcon imageSignOk = new ImageIcon(SignXMLVerifyList.class.getResource("/images/ok16.png"));
  private static ImageIcon imageSignWrong = new ImageIcon(SignXMLVerifyList.class.getResource("/images/ko16.png"));
  private static ImageIcon oro = new ImageIcon(VerifySignList.class.getResource("/images/ts16.png"));
  
  /**
   * treeTable is replaced each time the tree is rebuilt. treePath records the last selection read
   * by a handler, and addSignerToTree and the countersign branch of doSignature depend on it.
   */
  TreeSignTable treeTable = null;
  TreePath treePath = null;
  
  /**
   * Envelope shown in the tree. When it is null, doSignature builds a new envelope from the input
   * stream instead of adding a co-signature.
   */
  SignedXMLEnvelope sEnv = null;
  
  public static final int SAVE_REJECTED = 100;
  private boolean tempFileCreated = false;
  private Vector credentials = new Vector();

  /**
   * Status codes for setPKCStatus: CHECK_WARN shows a warning dialog and every other value shows
   * an error dialog.
   */
  public static final int CHECK_ERROR = 0;
  public static final int CHECK_OK = 1;
  public static final int CHECK_WARN = 2;
  public static final int CHECK_WORK = 3;

	/**
	 * Step codes accepted by nextStep; any other value does nothing there.
	 */
	public final int SIGNER_DATA = 1;
  public final int SIGN_ENV = 2;
  public final int CAN_SAVE_ENV = 3;

  /**
   * Set through setCN and passed to SignXMLChecker at the SIGN_ENV step.
   */
  String currentCN = null;
  
  /**
   * Stored by setChain and returned unchanged by getChain; nothing else in this panel reads it.
   */
  private CertDBItem caCerts[] = null;

  /**
   * Set by newSignerAdded or by addSignerToTree with newSigner true, and reported by
   * hasNewSigners. Nothing here resets it.
   */
  private boolean newSignersAdded = false;
  
  /**
   * Chosen by the button that starts the flow. It selects the countersign branch of doSignature
   * and decides where addSignerToTree attaches the new node.
   */
  public boolean isCountersign = false;

  JScrollPane jspTree = null;
  
  /**
   * Tree data behind the table. createModel replaces it, so later addNode calls work on the newest
   * tree.
   */
  TreeSign alberoFirme = null;
  /**
   * Maps each mime type to a comma-separated list of extensions. It is null when loading failed,
   * and then only the configured XML extension counts as XML.
   */
  Properties mimeTypeProp = null;  

  /**
   * Cleared by setSignedXMLEnvelope when the input file is not XML. doSignature reads it to pick
   * the envelope mode.
   */
  boolean isInputFileXml = true;

	/**
	 * Configuration is read before jbInit so the preference fields are set even if building the UI
	 * fails. Such a failure is only printed, leaving the panel partly built.
	 */
	public SignXMLVerifyList(SignXMLDialog parent) {

		xmlEnvFormat = FPMainFrame.cfg.getIntElement("prefs.XMLEnvelope.format", FPConfigFile.DEF_XML_ENV_FORMAT);
    xmlCanAlg = FPMainFrame.cfg.getIntElement("prefs.XMLEnvelope.canonicalization", FPConfigFile.DEF_XML_CANONICALIZATION);
    includeTimeStamp = FPMainFrame.cfg.getBinElement("prefs.XMLEnvelope.includeTimeStamp", false);
		transformations = new Vector();
		
		try {
			this.parent = parent.getFrame();
			parentDialog = parent;
			jbInit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	/**
	 * Sets widths for the first four columns and then removes the fifth from the column model. The
	 * fifth column is only hidden from view; the model still has it. This must run on every new
	 * treeTable because widths and removal belong to that table's column model.
	 */
	private void setXMLColumnPreferences()   {

		TableColumn column = treeTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(375);
		column = treeTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(120);
		column = treeTable.getColumnModel().getColumn(2); 
		column.setPreferredWidth(22);
		column = treeTable.getColumnModel().getColumn(3); 
		column.setPreferredWidth(40);
		TableColumnModel tcm =treeTable.getColumnModel();
		column = tcm.getColumn(4);
		tcm.removeColumn(column);
	}

	/**
	 * Builds the panel with an empty signer tree at the center and the output-path card at the
	 * bottom. All labels come from the dictionary and all fonts from FPMainFrame.currentFont.
	 */
	private void jbInit() throws Exception  {
		BorderLayout mainLayout = new BorderLayout();
    mainLayout.setVgap(10);
		this.setLayout(mainLayout);
	
		CardLayout cardLayoutSouth = new CardLayout();
    jPanelSigners.setLayout(new GridBagLayout());
    jPanelDocument.setLayout(new GridBagLayout());
    GridLayout gridLayoutButton = new GridLayout();
    jPanelSignersButton.setLayout(gridLayoutButton);
    // Five rows, one for each of the five action buttons added to this grid below.
    gridLayoutButton.setRows(5);
    gridLayoutButton.setVgap(0);
    jPanelSouth.setLayout(cardLayoutSouth);
    jPanelSigners.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    jPanelDocument.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    

    jLabelHeader.setFont(FPMainFrame.currentFont);
    jLabelHeader.setText(FPMainFrame.dictionary.getString("SignVerifyList.Header.label"));

		jButtonAddSigner.setActionCommand("addSigner");
    jButtonAddSigner.setFont(FPMainFrame.currentFont);
    // This bold 12-point font replaces the one set on the line above, so only the add-signer
    // button stands out.
    Font newFont = FPMainFrame.currentFont.deriveFont(java.awt.Font.BOLD, 12);
	  jButtonAddSigner.setFont(newFont);
    jButtonAddSigner.setText(FPMainFrame.dictionary.getString("SignerList.ButtonAddSigner.label"));
    jButtonAddSigner.setForeground(Color.BLUE);
		jButtonAddSigner.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { addSignerOperation(); }});
    
    jButtonShowCert.setFont(FPMainFrame.currentFont);
    jButtonShowCert.setText(FPMainFrame.dictionary.getString("SignerList.ButtonShowCert.label"));
		jButtonShowCert.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {showCertDetail();}});
    // Stays disabled until loadCredentials finds at least one credential.
    jButtonShowCert.setEnabled(false);
    
		jButtonVerifySigner.setActionCommand("verifySigner");
    jButtonVerifySigner.setFont(FPMainFrame.currentFont);
    jButtonVerifySigner.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonVerifySigner.label"));
		jButtonVerifySigner.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {verifySignerCert();}});
    
		jButtonAddCounterSigner.setActionCommand("addCounterSigner");
    jButtonAddCounterSigner.setFont(FPMainFrame.currentFont);
    jButtonAddCounterSigner.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonAddCounterSigner.label"));
		jButtonAddCounterSigner.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {addCounterSigner();}});

		jButtonViewSignedResource.setActionCommand("viewSignedResource");
    jButtonViewSignedResource.setFont(FPMainFrame.currentFont);
    jButtonViewSignedResource.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonViewSignedResource.label"));
		jButtonViewSignedResource.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {viewSignedResource();}});
    
    jButtonVerifyTS.setActionCommand("verifyTS");
    jButtonVerifyTS.setFont(FPMainFrame.currentFont);
    jButtonVerifyTS.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonVerifyTS.label"));
    jButtonVerifyTS.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {verifyTSList();}});
    
    jButtonAdvancedOption.setActionCommand("advancedOptions");
    jButtonAdvancedOption.setFont(FPMainFrame.currentFont);
    jButtonAdvancedOption.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonAdvancedOptions.label"));
    jButtonAdvancedOption.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {advancedOptions();}});
    
 	  jButtonView.setFont(FPMainFrame.currentFont);
    jButtonView.setActionCommand("preview");
    jButtonView.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonView.label"));
    jButtonView.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {showPreview();}});
    
    jLabelCred.setFont(FPMainFrame.currentFont);
    jLabelCred.setText(FPMainFrame.dictionary.getString("SignVerifyList.jLabelCred.label"));
    jComboBoxCred.setFont(FPMainFrame.currentFont);
    jComboBoxCred.setMaximumRowCount(5);
  
    jButtonSEBrowse.setActionCommand("browseSEPath");
    jButtonSEBrowse.setFont(FPMainFrame.currentFont);
    jButtonSEBrowse.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonBrowse.label"));
 	  jButtonSEBrowse.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {browseFiles();}});
 
    jLabelSEPath.setFont(FPMainFrame.currentFont);
    jLabelSEPath.setText(FPMainFrame.dictionary.getString("SignVerifyList.labelSEPath.label"));
    jTextFieldSEPath.setFont(FPMainFrame.currentFont);
    jTextFieldSEPath.setColumns(45);

    jPanelSignersButton.add(jButtonVerifySigner);
    jPanelSignersButton.add(jButtonAddCounterSigner);
    jPanelSignersButton.add(jButtonViewSignedResource);
    jPanelSignersButton.add(jButtonVerifyTS);
    jPanelSignersButton.add(jButtonAdvancedOption);
    
    // The tree starts empty; setSignedXMLEnvelope swaps in a tree built from the loaded envelope.
    alberoFirme = new TreeSign();
    TreeTableModel model = new TreeSignModel(alberoFirme.getRoot());

    treeTable = createTreeTable(model);
    treeTable.setFont(FPMainFrame.currentFont);
    treeTable.setBackground(Color.white);
    treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
    treeTable.getTableHeader().setFont(FPMainFrame.currentFont);
    setXMLColumnPreferences();
    
    jspTree = new JScrollPane(treeTable);
    jspTree.setSize(500,400);
    jspTree.getViewport().setBackground(Color.lightGray);
    
    // Columns 0 and 1 hold the tree and the credential combo, and column 2 holds the buttons.
    // setSignedXMLEnvelope and addSignerToTree repeat the same constraints, so a layout change has
    // to be made in all three places.
    jPanelSigners.add(jLabelHeader,      			 new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 10, 5, 10), 0, 0));
    jPanelSigners.add(jspTree, 			 				 new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH,GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));
    jPanelSigners.add(jPanelSignersButton,       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
    jPanelSigners.add(jLabelCred,     					 new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 2, 10), 0, 0));
    jPanelSigners.add(jComboBoxCred,       			 new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 5), 0, 0));
    jPanelSigners.add(jButtonShowCert,       new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 10), 0, -4));
    jPanelSigners.add(jButtonAddSigner,       new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, -4));

    jPanelDocument.add(jLabelSEPath, 			 		 new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
    jPanelDocument.add(jTextFieldSEPath,      	 new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 5, 5), 0, 0));
    jPanelDocument.add(jButtonSEBrowse,       	 new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 3), 0, 0));
    jPanelDocument.add(jButtonView,      			 new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, 0));
    
    
    // A CardLayout with a "Document" card and an empty "Filler" card; only "Document" is shown
    // here.
    jPanelSouth.add("Document", jPanelDocument);
    jPanelSouth.add("Filler", new JPanel());
  
    add(jPanelSigners,  BorderLayout.CENTER);
    add(jPanelSouth, BorderLayout.SOUTH);

    cardLayoutSouth.show(jPanelSouth, "Document");
    // A combo box sizes itself to its widest item, so this wide blank item sets its initial width.
    // loadCredentials removes it.
    jComboBoxCred.addItem("                                                                                   ");
    try {
      // If loading fails, mimeTypeProp stays null. Then setXMLMimeTypeAndEncoding falls back to an
      // unknown binary type and checkIsXmlMimeType relies on the extension test alone.
      mimeTypeProp = loadMimeType();
    } catch(Exception eml) {
      mimeTypeProp = null;
    }
	}
  
  
  /**
   * Overrides JPanel.setEnabled to toggle the child controls without calling the superclass, so
   * the panel's own enabled flag is left as it was.
   */
  public void setEnabled(boolean enabled)
  {
    jButtonVerifySigner.setEnabled(enabled);
    jButtonAddCounterSigner.setEnabled(enabled);
    jButtonViewSignedResource.setEnabled(enabled);
    jButtonAddSigner.setEnabled(enabled);
    jButtonVerifyTS.setEnabled(enabled);
    jButtonAdvancedOption.setEnabled(enabled);
    jComboBoxCred.setEnabled(enabled);
    // The show-certificate button changes only while the combo has items, so it cannot be enabled
    // with nothing to show.
    if (jComboBoxCred.getItemCount() > 0) jButtonShowCert.setEnabled(enabled);
    jButtonSEBrowse.setEnabled(enabled);
 	  jButtonView.setEnabled(enabled);
    jTextFieldSEPath.setEnabled(enabled);
  }
  
  /**
   * Shows a file chooser for the output path. The chooser temporarily uses the Nimbus look and
   * feel, and the previous one is restored after the dialog closes. If switching fails, the
   * chooser opens with the current look.
   */
  void browseFiles() {
    LookAndFeel previousLF = UIManager.getLookAndFeel();
    JFileChooser fd = new JFileChooser();
  
    try {
      // The chooser is created before the look and feel changes, so its UI is refreshed here to
      // pick up the new one.
      fd.updateUI();
      UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
      FileProtector.refreshUI(fd, false);
    } catch (  ClassNotFoundException
             | InstantiationException
             | IllegalAccessException
             | UnsupportedLookAndFeelException  cnfe ){
      
    }
		// Starts in the folder last used for a signed file, or in the user home on the first call.
		fileSearchPath = (FPMainFrame.LAST_SIGN_SAVE_PATH != null) ? FPMainFrame.LAST_SIGN_SAVE_PATH : System.getProperty("user.home");
    FPFileFilter filter = new FPFileFilter();
    filter.addExtension(FPMainFrame.cfg.getElement("xml.extension","xml"));
    filter.setDescription(FPMainFrame.dictionary.getString("InputFile.XMLExtension.label"));
    fd.addChoosableFileFilter(filter);
    
    fd.setDialogTitle(FPMainFrame.dictionary.getString("SignXMLVerifyList.FileDialog.title"));
    fd.setFont(FPMainFrame.currentFont);
    trace("[browseFiles] Setting browsing dir to: " + fileSearchPath);
    if(fileSearchPath != null) fd.setCurrentDirectory(new File(fileSearchPath) );
    // Preselects the proposed name from setSignedFilename.
    fd.setSelectedFile(new File(filename));
    int returnVal = 0;
    returnVal = fd.showOpenDialog(this);
    try {
      // Restored right after the modal dialog returns, so the rest of the application keeps its
      // look.
      UIManager.setLookAndFeel(previousLF);
    } catch  (UnsupportedLookAndFeelException ex) {
    } 
    // Only an approved choice changes the path field; Cancel leaves it as it was.
    if(returnVal == JFileChooser.APPROVE_OPTION) {
		 jTextFieldSEPath.setText(fd.getSelectedFile().getAbsolutePath());
    }
    // Runs whether or not the dialog was approved, so a selected file remembers its folder even
    // after Cancel.
    if(fd.getSelectedFile() != null) FPMainFrame.LAST_SIGN_SAVE_PATH  = fd.getSelectedFile().getParent();
  }
    
  /**
   * Registers one renderer per column class. Envelope-info cells reuse the renderer from
   * VerifySignList, and both Object and String cells use SignsStringRenderer.
   */
  protected TreeSignTable createTreeTable(TreeTableModel model) {
    TreeSignTable treeTable = new TreeSignTable(model);

    treeTable.setDefaultRenderer(Date.class, new SignsDateRenderer());
    treeTable.setDefaultRenderer(Object.class, new SignsStringRenderer());
    treeTable.setDefaultRenderer(boolean.class, new SignsBooleanRenderer());
    treeTable.setDefaultRenderer(EnvelopeInfo.class, new VerifySignList.SignsEnvInfoRenderer());
    treeTable.setDefaultRenderer(int.class, new SignsIntRenderer());
    treeTable.setDefaultRenderer(String.class, new SignsStringRenderer());
    return treeTable;
  }
    
  /**
   * Dates use a two-digit year, for example "05/03/24 14:07:09". A null date shows "----".
   */
  private static class SignsDateRenderer extends DefaultTableCellRenderer {
    SimpleDateFormat sdfInput;
    public SignsDateRenderer() {
		}
    public void setValue(Object value) {
      // The formatter is created on the first call and then reused by this renderer.
      if (sdfInput  == null) {
        sdfInput  = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
      }
      setText((value == null) ? "----" : sdfInput.format(value));
      setHorizontalAlignment(SwingConstants.CENTER);
    }
  }

  /**
   * Shows the failure icon when the value's text is "false" and the success icon otherwise; both
   * are centered. The value must not be null, because its toString is called.
   */
  private static class SignsBooleanRenderer extends DefaultTableCellRenderer {
    public SignsBooleanRenderer() {
		}
    public void setValue(Object value)    {
      if(value.toString() == "false") {
        setIcon(imageSignWrong);
        setHorizontalAlignment(SwingConstants.CENTER);
      } else {
        setIcon(imageSignOk);
        setHorizontalAlignment(SwingConstants.CENTER);
      }
    }
  }

  /**
   * A null value shows three spaces instead of an empty string.
   */
  static class SignsStringRenderer extends DefaultTableCellRenderer {
    public SignsStringRenderer() {
		}
    public void setValue(Object value)  {
      setText((value == null) ? "   " : value.toString());
    }
  }

  /**
   * Shows the timestamp icon when the value parses to a count above zero, and a blank otherwise.
   * Text that is not numeric throws NumberFormatException.
   */
  public static class SignsIntRenderer extends DefaultTableCellRenderer {
    public void setValue(Object value)    {
      if (Integer.parseInt(value.toString()) > 0) {
        setIcon(oro);
        setText(null);
        setHorizontalAlignment(SwingConstants.CENTER);
      } else {
        setIcon(null);
        setText(" ");
        setHorizontalAlignment(SwingConstants.CENTER);
      }
    }
  }  
  

  /**
   * Builds a fresh tree from the envelope's signers and stores it in alberoFirme, so later addNode
   * calls extend this new tree.
   */
  protected TreeTableModel createModel(SignedXMLEnvelope xml) {
		alberoFirme = new TreeSign();
		alberoFirme.createTree(alberoFirme.getRoot(), xml);
		return new TreeSignModel(alberoFirme.getRoot());
  }

  /**
   * Refills the combo box and the credentials list together through Utils, using local or remote
   * credentials according to the parent dialog. This also removes the blank sizing item. The
   * add-signer and show-certificate buttons are enabled only when at least one credential was
   * found. A CapiException from Utils propagates to the caller.
   */
  protected void loadCredentials() 
	throws CapiException {
		jComboBoxCred.removeAllItems();
    jButtonShowCert.setEnabled(false);
		credentials = new Vector();
		if (!parentDialog.isRemoteSign()) {
      Utils.setSignerCredentials(credentials, jComboBoxCred, FPMainFrame.cps);
    } else {
      Utils.setRemoteSignerCredentials(credentials, jComboBoxCred, FPMainFrame.cps);
    }
		if (!credentials.isEmpty()) {
      jButtonAddSigner.setEnabled(true) ;
    }
		if (jButtonAddSigner.isEnabled()) {
      jButtonShowCert.setEnabled(true);
    }
		if (!credentials.isEmpty()) {
      jButtonAddSigner.setEnabled(true) ;
    }
		if (jButtonAddSigner.isEnabled()) {
      jButtonShowCert.setEnabled(true);
    }
	}
	
	/**
	 * Keeps the chain as given, which may be null; only the trace message differs between the two
	 * cases.
	 */
	void setChain(CertDBItem certificates[]) {
    if(certificates == null) {
      trace("[setChain] Setting chain of no certificates");
    } else {
      trace("[setChain] Setting chain of " + certificates.length + " certificates");
    }
		caCerts = certificates;
  }
 
  CertDBItem[] getChain() {
    trace("[getChain] Getting certificate chain...");
		return caCerts;
  }
  
  /**
   * Resets isCountersign before starting the flow, so doSignature and addSignerToTree treat the
   * new signature as a top-level co-signature.
   */
  private void addSignerOperation() {
    isCountersign = false;
  	if (jComboBoxCred.getItemCount() <= 0) {
      JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.NoCred"), FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    nextStep(SIGNER_DATA);
  }
  
 /**
  * Opens the signed-resource viewer for the selected signer. It works out which envelope holds
  * that signer by walking the tree path. It returns quietly when no envelope is loaded and shows a
  * notice when nothing is selected.
  */
 private void viewSignedResource() {
     CounterSignedXMLEnvelope prevEnvelope = null;
     CounterSignedXMLEnvelope csEnvelope = null;
     VerifyXMLSigResource viewResource = null;
     String signer = null;
     Object[] path  = null;
     int[] signerIdxList = null;
     try  {
      if (sEnv == null) return;
      treePath = treeTable.getTree().getSelectionPath();
      if ( (treePath == null) || (treePath.getPathCount() == 0) || (treePath.getLastPathComponent() == null)) {
        JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"), FPMainFrame.dictionary.getString("VerifySignList.Warning.title"), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // Every node below the root is expected to be a TreeSign.SignEntry; the cast depends on
      // that.
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
      TreeSign.SignEntry sEntry = (TreeSign.SignEntry) node;
      signer = sEntry.getName();
      path = treePath.getPath();
      trace("[viewSignedResource] path length (excl root): " + (path.length - 1));
      CounterSignedXMLEnvelope nextEnvelope = null;
      csEnvelope = null;
      // path[0] is the tree root, so the list holds one signer index for each level below it.
      signerIdxList = new int[path.length - 1];
      // walk the selected path down through the nested counter-signatures
      for (int i=0; i< path.length-1; i++) { 
        // Example: for root > A (index 0) > B (index 2), the first pass sets csEnvelope to signer
        // 0's counter-signature in sEnv. The second pass moves that to prevEnvelope and sets
        // csEnvelope to signer 2's counter-signature inside it. After the loop, prevEnvelope is
        // the envelope that contains the selected signer, and it is null when the signer is at top
        // level.
        signerIdxList[i] =((TreeSign.SignEntry) path[i+1]).getEnvIdx();
        trace("[viewSignedResource] getting counterSignature for path level: " + i + " -> signerIndex: " + signerIdxList[i]);
        if (i==0) {
          nextEnvelope = sEnv.hasCounterSignature(signerIdxList[i]) ? sEnv.getCounterSignature(signerIdxList[i]) : null;
        } else {
          nextEnvelope = csEnvelope.hasCounterSignature(signerIdxList[i])? csEnvelope.getCounterSignature(signerIdxList[i]) :null;
        }
        prevEnvelope = csEnvelope;
        csEnvelope = nextEnvelope;
      }
      // With a separator of "/", "dir/a.xml" yields fileResName "a.xml" and the title suffix '
      // "a.xml"'. A name without any separator is used whole.
      String fileName = parentDialog.getFileName();
      String fileResName = null;
      int index;
      if((index = fileName.lastIndexOf(FPMainFrame.FILE_SEP)) == -1) {
        fileResName = fileName;
        fileName = " \"" + fileName + "\"";
      } else {
        fileResName = fileName.substring(index+1);
        fileName = " \"" + fileName.substring(index+1) +"\"";
      }
      String title = FPMainFrame.dictionary.getString("SignVerifyList.ButtonViewSignedResource.label") + fileName;
      SignedXMLEnvelope xml = null;
      // A top-level signer is looked up in sEnv; a nested one is looked up in the envelope that
      // contains it.
      xml = (prevEnvelope == null) ? (xml = sEnv) : (xml = prevEnvelope);
      // The last entry of signerIdxList is the selected signer's index within that envelope.
      viewResource = new VerifyXMLSigResource(parent, xml, signerIdxList[path.length-2], title, fileResName, signer);
      viewResource.setVisible(true);
      trace("[viewSignedResource] eseguita setvisible di VerifyXMLSigResource");
    } catch(CapiException cape) {
      trace("[viewSignedResource] Capi Exception " +cape.getErrorCode() +": "+cape.getMessage());
      JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("SignVerifyList.Error.ResourceNotValid"), FPMainFrame.dictionary.getString("SignVerifyList.Error.title"), JOptionPane.WARNING_MESSAGE);
     }
  }

  /**
   * Same path walk as viewSignedResource, but it opens the timestamp viewer instead. It first
   * checks that the selected signer has at least one signature timestamp, and a zero count ends
   * with a notice.
   */
  private void verifyTSList() {
    SignedXMLEnvelope xml = null;
    CounterSignedXMLEnvelope prevEnvelope = null;
    CounterSignedXMLEnvelope csEnvelope = null;
    String signer = null;
    Object[] path  = null;
    int[] signerIdxList = null;
    if (sEnv == null) return;
    try {
      TreePath treePath = treeTable.getTree().getSelectionPath();
      if ((treePath == null) || (treePath.getPathCount() == 0) || (treePath.getLastPathComponent() == null)) {
        JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"), FPMainFrame.dictionary.getString("VerifySignList.Warning.title"), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
      TreeSign.SignEntry sEntry = (TreeSign.SignEntry) node;
      signer = sEntry.getName();
      path = treePath.getPath();
      trace("[verifyTSList] path length (excl root): " + (path.length - 1));
      CounterSignedXMLEnvelope nextEnvelope = null;
      csEnvelope = null;
      signerIdxList = new int[path.length - 1];
      for (int i=0; i< path.length-1; i++) { 
        signerIdxList[i] =((TreeSign.SignEntry) path[i+1]).getEnvIdx();
        trace("[verifyTSList] getting counterSignature for path level: " + i + " -> signerIndex: " + signerIdxList[i]);
        if (i==0) {
          nextEnvelope = sEnv.hasCounterSignature(signerIdxList[i]) ? sEnv.getCounterSignature(signerIdxList[i]) : null;
        } else {
          nextEnvelope = csEnvelope.hasCounterSignature(signerIdxList[i]) ? csEnvelope.getCounterSignature(signerIdxList[i]) : null;
        }
        prevEnvelope = csEnvelope;
        csEnvelope = nextEnvelope;
      }
      // A top-level signer is read from sEnv and a nested one from its containing envelope.
      xml  = (prevEnvelope == null) ? (xml = sEnv) : (prevEnvelope);
      try {
        // A CapiException while counting is reported here and ends the method, so it never reaches
        // the outer handler.
        int numTS = xml.getNumSignatureTimeStamp(signerIdxList[path.length-2]);
        if (numTS == 0) {
          JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("VerifySignList.Warning.No.XML.SigTS"), FPMainFrame.dictionary.getString("VerifySignList.Warning.title"), JOptionPane.INFORMATION_MESSAGE);
          return;
        }
      } catch(CapiException e) {
        trace("[populateTSTable]CapiException getting TimeStamp: "+e.getErrorCode()+e.getMessage());
        JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.Error.title") +" " + e.getMessage() , FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.Error.title"), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      VerifyXMLSigTimeStamps verifyXmlSigTS = null;
      String fileName = parentDialog.getFileName();
      String fileResName = null;
      int index;
      if((index = fileName.lastIndexOf(FPMainFrame.FILE_SEP)) == -1) {
        fileResName = fileName;
        fileName = " \"" + fileName + "\"";
      } else {
        fileResName = fileName.substring(index+1);
        fileName = " \"" + fileName.substring(index+1) +"\"";
      }
      String title = FPMainFrame.dictionary.getString("SignVerifyList.ButtonViewSignedResource.label") + fileName;
      // The viewer gets the same envelope and signer index that were used for the count above.
      verifyXmlSigTS = new VerifyXMLSigTimeStamps(parent, xml, signerIdxList[path.length-2], title, fileResName, signer);
      verifyXmlSigTS.setVisible(true);
      trace("[verifyTSList] eseguita setvisible di VerifyXMLSigResource");
    } catch(CapiException cape) {
      trace("[verifyTSList] Capi Exception " +cape.getErrorCode()+": "+cape.getMessage());
      JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("SignVerifyList.Error.ResourceNotValid"), FPMainFrame.dictionary.getString("SignVerifyList.Error.title"), JOptionPane.WARNING_MESSAGE);
     }
  }

  /**
   * Opens the advanced XML options dialog with a title that ends in the quoted input file name.
   * The dialog receives this panel as an argument.
   */
  private void advancedOptions( ) {
    SetXMLAdvancedOptions advOption = null;
    
    String fileName = parentDialog.getFileName();
    String fileResName = null;
    int index;
    if((index = fileName.lastIndexOf(FPMainFrame.FILE_SEP)) == -1) {
      fileResName = fileName;
      fileName = " \"" + fileName + "\"";
    } else {
      fileResName = fileName.substring(index+1);
      fileName = " \"" + fileName.substring(index+1) +"\"";
    }
    String title = FPMainFrame.dictionary.getString("SignVerifyList.ButtonAdvancedOptions.label") + fileName;
    advOption = new SetXMLAdvancedOptions(parent, title, this);
    advOption.setVisible(true);
    trace("[advancedOptions] eseguita setvisible di SetXMLAdvancedOptions");
  }

  
  /**
   * Sets the countersign flag and records the selection before validating. The flag and treePath
   * stay set even when a check fails and the method returns early.
   */
  private void addCounterSigner() {
    isCountersign = true;
    treePath = treeTable.getTree().getSelectionPath();
    if (jComboBoxCred.getItemCount() <= 0) {
      JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.NoCred"), FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // A countersignature needs a selected signer; addSignerToTree and doSignature both rely on
    // treePath.
    if ((treePath == null) || (treePath.getPathCount() == 0) || (treePath.getLastPathComponent() == null)) {
      JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("SignVerifyList.Warning.NoSigner"), FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"), JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    nextStep(SIGNER_DATA);
  }
  
  /**
   * Shows the certificate of the credential currently selected in the combo box. It does nothing
   * when nothing is selected, and any failure is printed and shown in an error dialog.
   */
  private void showCertDetail() {
    trace("status: SHOW CERT DETAIL");
    String alias = getCurrentCredName();
      if(alias == null) return;
    TokenNode tkNode = new TokenNode(alias);
     try {
      Utils.openFormCertificate(FPMainFrame.parentFrame, tkNode);
    } catch(Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
  }
  

  /**
   * Counts the rows the JTree currently shows, so signers hidden under collapsed nodes are not
   * counted.
   */
  public int countSigners() {
    return treeTable.getTree().getRowCount();
 	}
   
  public boolean hasNewSigners() {
    return newSignersAdded;
 	}

  public void newSignerAdded() {
    newSignersAdded = true;
  } 

	/**
	 * Moves the wizard forward. SIGNER_DATA starts a ShowDBCertWK worker bound to the parent
	 * dialog and this panel. SIGN_ENV starts SignXMLChecker with the selected credential name and
	 * currentCN. CAN_SAVE_ENV cancels the wizard if excp holds an error and finishes it otherwise.
	 */
	void nextStep(int nextStatus) {
    switch (nextStatus) {
      case SIGNER_DATA: {
          trace("status: SHOW CERT DETAIL");
          ShowDBCertDialog certDialog = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
          ShowDBCertWK workerSignerDetail = new ShowDBCertWK(certDialog, parentDialog, this);
          workerSignerDetail.start();
          break;
      }

      case SIGN_ENV: {
        SignXMLChecker checkerSign = new SignXMLChecker(parentDialog, this, getCurrentCredName(), currentCN);
        checkerSign.start();
        break;
      }

      case CAN_SAVE_ENV:  {            
        if (excp != null) {
          trace("ho rilevato eccezione allo step precedente!!!");
          parentDialog.cancelOperation();
        } else {
          parentDialog.endSignXMLWizard();
        }
        break;
      }
    }
	}

  /**
   * Applies the stored transforms in list order. Each entry is recognized by a prefix match of its
   * first element against the dictionary labels, so stored labels must come from the same
   * dictionary. Empty entries, and entries without enough parameters, are skipped without notice.
   */
  private void setXMLTransformations(SignedXMLEnvelope se)
  throws CapiException {
    for(int i = 0; i < transformations.size(); i++){
      String transf[] = (String[]) transformations.get(i);
      if (transf.length == 0) {
        continue;
      }
      if (transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.comm"))) {
        se.setTransfCanonicWithComm();
      } else if(transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.canon.no.comm"))) {
        se.setTransfCanonicOmitComm();
      } else if(transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.base64"))) {
        se.setTransfB64();
      } else if(transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xslt"))) {
        if(transf.length > 1) {
          // An XSLT entry needs its parameter in element 1.
          se.setTransfXSLT(transf[1]);
        }
      } else if(transf[0].startsWith(FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.xpath2"))) {
        if(transf.length > 2) {
          // An XPath Filter 2 entry needs two parameters, and they are passed in reverse order:
          // element 2 first, then element 1.
          se.setTransfXpathFilter2(transf[2], transf[1]);
        }
      }
    }
  }

  /**
   * Configures signature timestamping on the envelope from the timestamp-server settings. These
   * are basic-auth credentials (the stored password is base64-decoded), a server address, a hash
   * algorithm and an optional policy. It throws CapiException when the address or algorithm is
   * missing, or when the user rejects SHA-1. It is static because it touches no instance state.
   */
  protected static void setXMLSigTimeStamp(SignedXMLEnvelope se)
	throws CapiException {
    String usr = FPMainFrame.cfg.getElement(FPConfigFile.DTS_USER, null);
    String pwd = Util.newString(Util.base64Decode(Util.getBytes(FPMainFrame.cfg.getElement(FPConfigFile.DTS_PWD, null))));
    HttpsClient https = null;

    {
      // The trust-manager adapter is given a new JDialog of its own, created inside this block.
      JDialog jd = new JDialog();
      https = new HttpsClient(FPMainFrame.cdb, new HttpsTrustManagerAdapter(jd));
    }

    HttpsClient.setDebug(true);
    ShowDBCertWK.proxySettings(https);
    https.setBasicAuthParams(usr, pwd);
    String hostName = FPMainFrame.cfg.getElement(FPConfigFile.DTS_ADDRESS, null);
    // A blank address counts as missing; the value is trimmed before use.
    if (hostName == null || hostName.trim().length() == 0) {
      throw new CapiException(FPMainFrame.dictionary.getString("TimestampReqDialog.NoServerAddr.message"), 93001);
    }
    hostName = hostName.trim();

    String alg = FPMainFrame.cfg.getElement(FPConfigFile.DTS_HASH_FUNC, null);
    if (alg == null) {
      throw new CapiException(FPMainFrame.dictionary.getString("TimestampReqDialog.NoAlg.message"), 93002);
    }
    
    // The match ignores case, so "sha-1" also triggers the warning. A return of 0 aborts, 1 keeps
    // SHA-1, and any other value switches to SHA-256.
    if (alg.compareToIgnoreCase("SHA-1") == 0) {
			int ret = SettingsSign.sha1Warning(null, FPConfigFile.DTS_HASH_FUNC , true);
  		switch (ret) {
        case 0 : {
      	  trace("0: abort");
          throw new CapiException("SHA1 Hash algorithm not allowed", 50041);  			
        }
        case 1 : {
          trace("1: SHA1");
          break;    
        }
        default: {
          alg = "SHA-256";
        }
  		}       
    }
    String policy = FPMainFrame.cfg.getElement(FPConfigFile.DTS_POLICY, null);
    // An empty policy is sent as null, meaning no policy.
    if (policy != null && policy.length() == 0) {
      policy = null;
    }
    // Always asks the server to include its certificate in the timestamp.
    boolean certReq = true;
	
    se.setSignatureTimeStampParams(hostName, alg, policy, certReq, https);
	}
  
  /**
   * Reads fp_mime.cfg from the user home first. If that file is missing, it reads
   * default_fp_mime.cfg, which is looked up relative to this class's package. Any other exception
   * during loading returns null. An IOException from closing the stream propagates, and jbInit
   * treats it as a failed load.
   */
  private Properties loadMimeType()
  throws FileNotFoundException, IOException {
    InputStream input = null;
    String mimeTypeExtFilename = FPMainFrame.user_home + FPMainFrame.FILE_SEP + "fp_mime.cfg";
    Properties mimecfg = new Properties();

    try {
      input = new FileInputStream( mimeTypeExtFilename );
      mimecfg.load( input );
    }catch  (FileNotFoundException fnfe) {
      // no user mime configuration: fall back to the bundled default
      input = this.getClass().getResourceAsStream("default_fp_mime.cfg");
      // input now refers to the resource stream, so the finally block closes that stream.
      mimecfg.load(input);
    } catch (Exception e) {
      mimecfg = null;   
    } finally {
      if (input != null) {
        input.close();
      }
    }
    return mimecfg;
  }

  /**
   * Sets the mime type and encoding of the envelope's data, checking three things in order. The
   * configured XML extension gives text/xml in UTF-8. A missing mime table gives an unknown type
   * with base64. Otherwise the table lookup decides. Only a table match of text/xml gives UTF-8;
   * every other result uses base64.
   */
  private void setXMLMimeTypeAndEncoding(String filename, SignedXMLEnvelope se)
  throws Exception {
    if(filename.toLowerCase().endsWith("." + FPMainFrame.cfg.getElement("xml.extension","xml"))) {
      se.setData("text/xml", "UTF-8");
      return;
    }
    if(mimeTypeProp == null) {
      se.setData("application/unknown", "http://www.w3.org/2000/09/xmldsig#base64");
      return;
    }
    String ext = null;
    String mimeIsFound = null;
    int i = filename.lastIndexOf('.');
    
    // The dot must be neither the first nor the last character, so ".cfg" and "a." have no
    // extension and get the unknown type.
    if(i > 0 &&  i < filename.length() - 1) {
      ext = filename.substring(i+1).toLowerCase();
      trace("[setXMLMimeTypeAndEncoding] file extension: " + ext);
      String mimeType = null;
      String extension = null;

      // each property maps a mime type to a comma separated list of extensions
      for (Enumeration e = mimeTypeProp.propertyNames();e.hasMoreElements();) {
        // Properties enumerate in no fixed order, so if one extension is listed under two mime
        // types, which type wins is not defined.
        mimeType = (String)e.nextElement();
        extension = mimeTypeProp.getProperty(mimeType);
        // A whole-value match catches single-extension entries before the list is split.
        if(extension.compareToIgnoreCase(ext) == 0) {
          mimeIsFound = mimeType;
          break;
        }
        else {
          int start = 0;
          Vector extensions = new Vector();

          // i is reused as the loop counter here; the dot position is no longer needed once ext
          // has been extracted.
          for(i = 0 ; i< extension.length(); i++) {
            char ch = extension.charAt(i);
            if(ch == ',') {
              extensions.add(extension.substring(start, i).trim());
              start = i+1;
            }
          }
          // Adds the last item, which has no trailing comma. Example: "xml, xsl" splits into "xml"
          // and "xsl", so a file "a.XSL" matches text/xml and is encoded as UTF-8.
          extensions.add(extension.substring(start, extension.length()).trim());
          for(i=0; i<extensions.size(); i++) {
            String foundExt = (String) extensions.elementAt(i);
            if(foundExt.compareToIgnoreCase(ext)==0) {
              trace("[checkIsXmlMimeType] found mimeType for file ext!! ");
              mimeIsFound  = mimeType;
              break;
            }
          }
          if(mimeIsFound != null) {
            break;
          }
        }
      }
      if(mimeIsFound != null) {
        if(mimeIsFound.compareToIgnoreCase("text/xml") == 0) {
          se.setData("text/xml", "UTF-8");
        } else {
          se.setData(mimeIsFound, "http://www.w3.org/2000/09/xmldsig#base64");
        }
      }
      else se.setData("application/unknown", "http://www.w3.org/2000/09/xmldsig#base64");
    } else {
        se.setData("application/unknown", "http://www.w3.org/2000/09/xmldsig#base64");
    }
  }
  
  /**
   * Uses the same tests as setXMLMimeTypeAndEncoding but looks only at the text/xml entry of the
   * table. It returns true for the configured XML extension or for an extension listed under
   * text/xml, and false when there is no table, no usable extension or no text/xml entry.
   */
  private boolean checkIsXmlMimeType(String filename) {
    trace("[checkIsXmlMimeType] filename: " + filename);
    
    if(filename.toLowerCase().endsWith("." + FPMainFrame.cfg.getElement("xml.extension","xml"))) {
      return true;
    }
    if(mimeTypeProp == null) {
      return false;
    }
    String ext = null;
    int i = filename.lastIndexOf('.');
    
    // Same extension rule as above: a dot at the very start or end means no extension.
    if(i > 0 &&  i < filename.length() - 1) {
      ext = filename.substring(i+1).toLowerCase();
      trace("[checkIsXmlMimeType] file extension: " + ext);

      String exts = mimeTypeProp.getProperty("text/xml", null);
      trace("[checkIsXmlMimeType] text/xml mimeType extension list: " + exts);
      if(exts == null) {
        return false;
      }
      if(exts.compareToIgnoreCase(ext) == 0) {
       return true;
      } else {
        int start = 0;
        Vector extensions = new Vector();
        for(i = 0 ; i< exts.length(); i++) {
          char ch = exts.charAt(i);
          if(ch == ',') {
            extensions.add(exts.substring(start, i).trim());
            start = i+1;
          }
        }
        // The part after the last comma also counts, so "xml,xsd" matches both "xml" and "xsd".
        extensions.add(exts.substring(start, exts.length()).trim());
        for(i=0; i<extensions.size(); i++) {
          String foundExt = (String) extensions.elementAt(i);
          if(foundExt.compareToIgnoreCase(ext)==0) {
            trace("[checkIsXmlMimeType] ext belongs to text/xml mimeType!! ");
            return true;
          }
        }
      }
    } else {
      return false;
    }
    return false;
  }

  /**
   * Signs in one of three ways and writes the result to out. It adds a co-signature to the loaded
   * sEnv, creates a first signature on a new envelope read from in, or adds a countersignature
   * inside an envelope re-read from in at the selected tree position. in is closed in every case,
   * including failure, so the caller must not reuse it, and it must not be null.
   */
  void doSignature(String alias, String sId, boolean withSigningTime, InputStream in, OutputStream out, int xmlMode) 
  throws Exception {
    try {
    
			String hashAlg = null;
			// SHA-256 is the default. hashAlg stays null unless the user confirms SHA-1, and in
			// that case setDigestAlg is never called and the envelope keeps the digest it already
			// has.
			String tmphash = FPMainFrame.cfg.getElement(FPConfigFile.SIGN_HASH, "SHA-256");
			if (tmphash.compareToIgnoreCase("SHA-1") == 0) {
				int ret = SettingsSign.sha1Warning(parentDialog, FPConfigFile.SIGN_HASH,true);
				switch (ret) {
					case 0 : {
				 			trace("0: abort");
				 			trace("[signHASH] SHA1 Hash algorithm not allowed");
               throw new CapiException("SHA1 Hash algorithm not allowed", 50041);
				}
	      	case 1 : {      
	        			trace("1: SHA1");
				 			hashAlg = DigestAlgorithm.SHA1.name();
				 			break;    }
	      	default: {
	        			trace("2: SHA256");
	        			break;
	      		 }
				}       
			}

      // Co-signature branch: in is not read, because sEnv already holds the document. The new
      // signer is added with index signers.length - 1, the last signer in the list.
      if(isCountersign == false) {
        if(sEnv != null) {
          trace ("[doSignature] adding co-signature referred to last signer ...");
          String[] signers = sEnv.listSigners();
          // The timestamp parameters are set before the signer is added so that the timestamp
          // request is part of this signature.
          if(includeTimeStamp) { 
            setXMLSigTimeStamp(sEnv);
          }
          if (hashAlg != null) {
						sEnv.setDigestAlg(hashAlg);
					}
          sEnv.addSigner(alias, sId, null , signers.length-1, out );
        } else {
          trace ("[doSignature] adding first signature ...");
          SignedXMLEnvelope se = null;
          // a non-XML input cannot be enveloped, so it is enveloped-in instead
          if (!isInputFileXml) {
            // For non-XML input, mode 1 is replaced by mode 2; every other mode is used as given.
            if (xmlMode == 1) {
              se = new SignedXMLEnvelope(2);
            } else {
               se = new SignedXMLEnvelope(xmlMode);            
            }
          } else {            
            se = new SignedXMLEnvelope(xmlMode);            
          }
          // Mime type and encoding are decided from the input file's name, not from the output
          // path.
          setXMLMimeTypeAndEncoding(parentDialog.getFileName(), se);
          // a detached signature refers to the signed file by its name, resolved against its folder
          if (xmlMode == SignedXMLEnvelope.DETACHED) { File signed = new File(parentDialog.getFileName()).getAbsoluteFile(); se.setBaseURI(signed.getParentFile().toURI().toString()); se.setDetachedURI(signed.getName()); }
          // A canonicalization preference of 5 selects comment-omitting canonicalization; any
          // other value keeps comments.
          if    (xmlCanAlg == 5) { se.setCanonicOmitComm(); }
          else                   { se.setCanonicWithComm(); }
          // This includes the base64 transform that setSignedXMLEnvelope appends for non-XML
          // input.
          if ((transformations != null)  && (transformations.size() > 0)) {
            setXMLTransformations(se);
          }
          if (includeTimeStamp) {
            setXMLSigTimeStamp(se);
          }
		      if (hashAlg != null) {
		         se.setDigestAlg(hashAlg);
					}
        
          se.addSigner(alias, sId, null , in, out );
        }
		    
      } else {
        // The countersignature is added to an envelope freshly parsed from in, not to sEnv. The
        // tree path walk picks the envelope returned for each signer index along the selection,
        // and the signer is added to the envelope reached at the deepest level.
        SignedXMLEnvelope se = new SignedXMLEnvelope(in);
        trace ("[doSignature] counter-signature ...");
        // treePath must have been set by addCounterSigner; otherwise this call fails.
        Object[] path  = treePath.getPath();
        trace("[doSignature] path length (excl root): " + (path.length - 1));
        CounterSignedXMLEnvelope nextEnvelope = null;
        CounterSignedXMLEnvelope csEnvelope = null;
        CounterSignedXMLEnvelope prevEnvelope = null;
        int[]  signerIdxList = new int[path.length - 1];
        for (int i=0; i< path.length-1; i++) { 
          signerIdxList[i] =((TreeSign.SignEntry) path[i+1]).getEnvIdx();
          trace("[doSignature] getting counterSignature for path level: " + i + " -> signerIndex: " + signerIdxList[i]);
          if (i==0) nextEnvelope = se.getCounterSignature(signerIdxList[i]);
          else      nextEnvelope = csEnvelope.getCounterSignature(signerIdxList[i]);
          prevEnvelope = csEnvelope;
          csEnvelope = nextEnvelope;
        }
        trace("[doSignature] adding counter-signer... ");
			  if (hashAlg != null) {
						csEnvelope.setDigestAlg(hashAlg);
				}
        // Only this branch passes withSigningTime; the other two branches pass null in that
        // position.
        csEnvelope.addSigner(alias, sId, withSigningTime, out);
      }
			
  	} catch(Exception e) 
  	{  	
        // Rethrown unchanged; the finally below still closes in.
        throw e;
    } finally
    {
        in.close();
    }
  }

  /**
   * Returns the credential name stored at the combo's selected index, or null when nothing is
   * selected.
   */
  public String getCurrentCredName () {
    if(jComboBoxCred.getSelectedIndex() < 0) {
      return null;
    }else {
      return (String) credentials.elementAt(jComboBoxCred.getSelectedIndex());
    }
  }
  
  public void setCN(String cn) {
    currentCN = cn;
  }


 /**
  * CHECK_WARN shows a warning icon and any other status shows an error icon; only message is
  * displayed.
  */
 public void setPKCStatus(String message, String CRLmessage, int status) {
    int msgType = -1;
    if(status == CHECK_WARN) {
      msgType = JOptionPane.WARNING_MESSAGE;
    } else {
      msgType = JOptionPane.ERROR_MESSAGE;
    }
    JOptionPane.showMessageDialog(this, message, FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"), msgType);
  }    
  
  public void setParent(JFrame parent) {
    this.parent = parent;
  }
  
  /**
   * Builds a one-node tree for a single signer. The node type is "XADES" when TreeSign.isSha256
   * accepts the algorithm and "XML" otherwise.
   */
  protected TreeTableModel createModel(String signer, String signerCert, String signTime, boolean validSign, String alg) {
    alberoFirme = new TreeSign();
    String type = "XML";
    if (TreeSign.isSha256(alg)) {
      type = "XADES";
    }
    alberoFirme.addNode(alberoFirme.getRoot(), signer, signerCert, signTime, validSign, alg, true, false, type);
	  return new TreeSignModel(alberoFirme.getRoot());
  }
  

  /**
   * Adds a node for a signer and rebuilds the table and signer panel around the new tree. It
   * returns false only for a countersignature with no selected node, after showing a notice. A
   * countersignature becomes a child of the selected node, and every other signer is added under
   * the root.
   */
  public boolean addSignerToTree(String signer, String signerCert, String signTime, boolean validSign, String alg, String errMsg, boolean newSigner) {
    String type = "XML";
    if (newSigner) {
      newSignersAdded = true;
    }
	  JLabel swingLabel = new JLabel() {public String toString() {return "";} };

    // The node type is chosen the same way as in createModel.
    if (TreeSign.isSha256(alg)) {
      type = "XADES";
    }
    // treePath is the selection recorded by the last handler, not the live selection of the table.
    if ((treePath == null) || (treePath.getPathCount() == 0) || (treePath.getLastPathComponent() == null)) {
	    if (isCountersign) {
        JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("SignVerifyList.Warning.NoSigner"), FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"), JOptionPane.INFORMATION_MESSAGE);
   			return false;
      } else {
    	  trace("[addSignerToTree]No node has been selected ... adding and refreshing ... ");
    	  // Without a selection, a plain signer goes under the root.
    	  alberoFirme.addNode(alberoFirme.getRoot(), signer, signerCert, signTime, validSign, alg, true, false, type);
        TreeTableModel model = new TreeSignModel(alberoFirme.getRoot());
        treeTable = createTreeTable(model);
        treeTable.setFont(FPMainFrame.currentFont);
        treeTable.setBackground(Color.white);
        treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
        treeTable.getTableHeader().setFont(FPMainFrame.currentFont);
        setXMLColumnPreferences();
        jspTree = new JScrollPane(treeTable);
        jspTree.setSize(500,400);
        jspTree.getViewport().setBackground(Color.lightGray);
        // The old scroll pane and every other child are removed before the new table is added, so
        // nothing points at a stale table.
        jPanelSigners.removeAll();
        jPanelSigners.add(jLabelHeader,      			 new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 10, 5, 10), 0, 0));
        jPanelSigners.add(jspTree, 			 				 new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH,GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));
        jPanelSigners.add(jPanelSignersButton,       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanelSigners.add(jLabelCred,     					 new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 2, 10), 0, 0));
        jPanelSigners.add(jComboBoxCred,       			 new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 5), 0, 0));
        jPanelSigners.add(jButtonShowCert,       new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 10), 0, -4));
        jPanelSigners.add(jButtonAddSigner,       new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, -4));
        trace("[addSignerToTree]: signer added");
        return true;
      }
    } else {
        if (isCountersign) {
          trace("[addSignerToTree]add countersignature to: " + treePath.getLastPathComponent());
          DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
          // The countersigner becomes a child of the signer selected when the flow started.
          alberoFirme.addNode(node, signer, signerCert, signTime, validSign, alg, true, false, type);
        } else {
          alberoFirme.addNode(alberoFirme.getRoot(), signer, signerCert, signTime, validSign, alg, true, false, type);
        }
        // A fresh table replaces the old one, so the previous selection and expansion state are
        // lost.
        TreeTableModel model = new TreeSignModel(alberoFirme.getRoot());
        treeTable = createTreeTable(model);
        treeTable.setFont(FPMainFrame.currentFont);
        treeTable.setBackground(Color.white);
        treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
        treeTable.getTableHeader().setFont(FPMainFrame.currentFont);
        setXMLColumnPreferences();
        jspTree = new JScrollPane(treeTable);
        jspTree.setSize(500,400);
        jspTree.getViewport().setBackground(Color.lightGray);
        
        jPanelSigners.removeAll();
        jPanelSigners.add(jLabelHeader,      			 new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 10, 5, 10), 0, 0));
        jPanelSigners.add(jspTree, 			 				 new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH,GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));
        jPanelSigners.add(jPanelSignersButton,       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanelSigners.add(jLabelCred,     					 new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 2, 10), 0, 0));
        jPanelSigners.add(jComboBoxCred,       			 new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 5), 0, 0));
        jPanelSigners.add(jButtonShowCert,       new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 10), 0, -4));
        jPanelSigners.add(jButtonAddSigner,       new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, -4));
 
 	    } 
      if (isCountersign) trace("[addSignerToTree]: CounterSigner added");
      else trace("[addSignerToTree]: Signer added");
      return true;
  }
 
	/**
	 * Stores the envelope and checks the input file type. For a non-XML input, a base64 transform
	 * is appended to transformations and isInputFileXml is cleared. A null envelope leaves the
	 * current tree in place.
	 */
	public void setSignedXMLEnvelope(SignedXMLEnvelope se) {
    sEnv = se;
    if(!checkIsXmlMimeType(parentDialog.getFileName())) {
      isInputFileXml = false;
		  trace("Transform #0 : Base 64");
    	String transf[] = { FPMainFrame.dictionary.getString("SetXMLAdvancedOptions.transf.base64") };
      transformations.add(transf);
    }    
		if (sEnv != null) {
	  	// The tree is rebuilt from the envelope's signers and the signer panel is laid out again
	  	// around the new table.
	  	TreeTableModel model = createModel(se);
	    treeTable = createTreeTable(model);
      treeTable.setFont(FPMainFrame.currentFont);
      treeTable.setBackground(Color.white);
      treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
      treeTable.getTableHeader().setFont(FPMainFrame.currentFont);
      setXMLColumnPreferences();
      jspTree = new JScrollPane(treeTable);
      jspTree.setSize(500,400);
      jspTree.getViewport().setBackground(Color.lightGray);

      jPanelSigners.removeAll();
  	  jPanelSigners.add(jLabelHeader,      			 new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 10, 5, 10), 0, 0));
      jPanelSigners.add(jspTree, 			 				 new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH,GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));
      jPanelSigners.add(jPanelSignersButton,       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
      jPanelSigners.add(jLabelCred,     					 new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 2, 10), 0, 0));
      jPanelSigners.add(jComboBoxCred,       			 new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 5), 0, 0));
      jPanelSigners.add(jButtonShowCert,       new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 10), 0, -4));
      jPanelSigners.add(jButtonAddSigner,       new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, -4));
    }
	}

  public String getFileName() {
    return jTextFieldSEPath.getText();
  }
	
  /**
   * Derives the signed output name from signedFilename and puts it in the path field. A name
   * ending in the XML extension gets the signed tag inserted before its last dot, unless the tag
   * is already present. Any other name gets the tag and the XML extension appended. For example,
   * "a.xml" becomes "a" + tag + ".xml" and "a.pdf" becomes "a.pdf" + tag + ".xml".
   */
  public void setSignedFilename(String signedFilename, boolean external) {
    if(signedFilename.toLowerCase().endsWith("."+FPMainFrame.cfg.getElement("xml.extension","xml"))) {
      if(signedFilename.indexOf(FPMainFrame.dictionary.getString("MainFrame.signed.tag")) == -1) {
        StringBuffer sBuf = new StringBuffer(signedFilename);
        sBuf.insert(signedFilename.lastIndexOf('.'), FPMainFrame.dictionary.getString("MainFrame.signed.tag"));
        filename = sBuf.toString();
      } else {
        filename = signedFilename;
      }
    } else {
      filename = signedFilename + FPMainFrame.dictionary.getString("MainFrame.signed.tag") + "."+FPMainFrame.cfg.getElement("xml.extension","xml");
    }
    // The output goes into the input file's folder. getParent returns null for a bare name, and
    // then the user home is used.
    String path = new File(parentDialog.getFileName()).getParent();
    if(path != null) {
      // A separator is appended only when the folder does not already end with one.
      if(!path.endsWith(File.separator))  path = path + File.separator;
    }
    if(path != null) {
      jTextFieldSEPath.setText(path + filename);
    } else {
      jTextFieldSEPath.setText(System.getProperty("user.home") + File.separator + filename);
    }
  }
	
  /**
   * Parses each string's bytes into a Certificate. A parse failure discards every certificate,
   * leaving an empty array. A null array is not caught.
   */
  public void setCertificatesToImport(String certs[]) throws CapiException {
    try {
      certToImport = new Certificate[certs.length];
      for(int i = 0; i < certs.length; i++){
        trace("[setCertificatesToImport] Adding certificate: " + certs[i]);
        certToImport[i] = new Certificate(certs[i].getBytes());
      }
    } catch (CapiException e) {
      trace("[setCertificatesToImport] Unable to obtain CA cert from cert passed as string..");
      certToImport = new Certificate[0];
    }
  }
	
	/**
	 * Opens a preview of the input file; any failure is shown as a warning with the exception
	 * message.
	 */
	void showPreview() {
		String cFile = null;
    try {
      cFile = parentDialog.getFileName();
			Utils.runPreview(cFile);
    } catch(Exception e) {
      JOptionPane.showMessageDialog(this, e.getMessage(), 
				FPMainFrame.dictionary.getString("SignVerifyList.Error.preview.title"), JOptionPane.WARNING_MESSAGE);
    }
	}
  
  /**
   * Shows the certificate of the selected signer. Pending CA certificates are offered for import
   * first, which happens only once because importCACert empties the list. It returns quietly when
   * no envelope is loaded.
   */
  private void verifySignerCert() {
		String stringCert = null;
    String signTime = null;
    Date validationTime = null;
    int signTimeType = 0;
  	try {
  	  if (sEnv == null) return;
    importCACert();
		treePath = treeTable.getTree().getSelectionPath();
      if ( (treePath == null) || (treePath.getPathCount() == 0) || (treePath.getLastPathComponent() == null)) {
  			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"), FPMainFrame.dictionary.getString("VerifySignList.Warning.title"), JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      trace("[verifySignerCert]TreePath last component: " + treePath.getLastPathComponent());
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
      TreeSign.SignEntry sEntry = (TreeSign.SignEntry) node;
			stringCert = sEntry.getCert();
      trace("[verifySignerCert]Certificate: " + stringCert);
      // The date pattern comes from configuration under "cert.date", with a fixed default.
      SimpleDateFormat sdfOutput = new SimpleDateFormat(FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss"));
	    if (sEntry.getSigningTime() != null) 
			  signTime = sdfOutput.format(sEntry.getSigningTime());
		  // The signing-time type is 1 when the entry has at least one timestamp and 2 otherwise;
		  // it is passed only to the legacy certificate dialog.
		  if (sEntry.hasTS() > 0) signTimeType = 1;
			else signTimeType = 2;
      validationTime = sEntry.getValidationTime();
      trace("[verifySignerCert]SignTime: " + signTime);
      // The certificate is parsed from the entry's string. A CapiException here is reported by the
      // outer handler as an invalid certificate.
      Certificate cert = new Certificate(stringCert.getBytes());   
      try {
        // The legacy UI uses a certificate dialog filled by a worker; the other UI opens the
        // certificate form directly.
        if (!FPMainFrame.bLegacyUI) {
          Utils.openFormCertificate(FPMainFrame.parentFrame, cert);
        } else {
          ShowDBCertDialog certDialog = new ShowDBCertDialog(FPMainFrame.parentFrame, true);    
          ShowDBCertWK workerCertDetail = new ShowDBCertWK(certDialog, cert, signTime, signTimeType, validationTime);
          workerCertDetail.start();
          certDialog.setVisible(true);
        }
      } catch(Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
  	} catch(CapiException e) {
 		  trace("[verifySignerCert] Capi Exception " +e.getErrorCode()+": "+e.getMessage());
      JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("SignVerifyList.Error.CertNotValid"), FPMainFrame.dictionary.getString("SignVerifyList.Error.title"), JOptionPane.WARNING_MESSAGE);
      return;
    }
  }
  
  /**
   * Offers each pending certificate for import, one confirmation at a time. prepareImportMsg
   * returns null for end-entity certificates, and those are skipped without a question. One import
   * dialog is reused for all certificates. The list is emptied at the end whatever the user
   * answered.
   */
  private void importCACert() {
    if(certToImport.length == 0) {
      trace("[importCaCert] No cert to import...exiting");
      return;
    }
    ImportCDBFromEnvDialog dialog = new ImportCDBFromEnvDialog(FPMainFrame.parentFrame, null);
    trace("[importCaCert] Tryng to import " + certToImport.length + " certificates");
    String importMessage = null;
    for(int i = 0; i < certToImport.length; i++){
      importMessage = prepareImportMsg(certToImport[i]);
      if(importMessage == null) {
        continue;
      }
      // Any answer but Yes (No or a closed dialog) skips only this certificate; the remaining ones
      // are still offered.
      if(Utils.showConfirmDialog (this, prepareImportMsg(certToImport[i]),
        FPMainFrame.dictionary.getString("SignList.ImportCert.title"), JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION){
        // Certificates the user declined are not kept, because the array is emptied after the
        // loop.
        continue;
      }
      Point onScreenLocation = getLocationOnScreen();
      Dimension parentSize = getSize();
      Dimension dialogSize = dialog.getSize();
      // Centers the dialog on this panel. Example: a 600x400 panel at (100, 50) and a 300x200
      // dialog give (150 + 100, 100 + 50) = (250, 150).
      dialog.setLocation((parentSize.width - dialogSize.width) / 2 + onScreenLocation.x,	(parentSize.height - dialogSize.height)/2 + onScreenLocation.y);


      // The worker is started before setVisible because the dialog may block here until it closes.
      ImportCDBCertWK workerCertImp = new ImportCDBCertWK(dialog, false, certToImport[i]);
      workerCertImp.start();
      dialog.setVisible(true);
    }
    certToImport = new Certificate[0];
  }
    
  /**
   * Builds the import prompt with the certificate's name, validity dates and SHA1 and MD5
   * fingerprints. If reading those fails, the prompt falls back to the name only. It returns null
   * for an end-entity certificate. A root or unknown certificate, or one that cannot be
   * classified, gets an extra warning paragraph.
   */
  private String prepareImportMsg(Certificate cert) {
    String message = null;
    // Validity dates use the same configurable pattern as verifySignerCert.
    String format = FPMainFrame.cfg.getElement("cert.date","dd/MM/yyyy 'h.' HH.mm.ss");
    try {
      message= FPMainFrame.dictionary.getString("SignList.ImportCert.message")+"\n\n"+
        FPMainFrame.dictionary.getString("SignList.ImportCert.Name")+" "+cert.getName()+"\n"+
        FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityFrom")+" "+cert.getValidityNotBefore(format)+" "+
        FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityTo")+" "+cert.getValidityNotAfter(format)+"\n"+
        FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.SHA1")+" "+cert.getFingerprint("SHA1")+"\n"+
        FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.MD5")+" "+cert.getFingerprint("MD5");
    } catch(CapiException e) {
      trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());
      message= FPMainFrame.dictionary.getString("SignList.ImportCert.message")+"\n\n"+
        FPMainFrame.dictionary.getString("SignList.ImportCert.Name")+" "+cert.getName();
    }
    try {
      // The certificate is classified from its encoded form, with no database context.
      CertDBItem item = new CertDBItem(null, cert.getEncoded().getBytes());
      // type 1: end-entity, type 4: root, type 0: unknown
      if(item.getType() == 1) {
        trace("[prepareImportMsg] End-entity certificate found: no import required");
        return null;
      } else if(item.getType() == 4 || item.getType() == 0) {
        trace("[prepareImportMsg] Root or unknown certificate found: adding warning message");
        message += "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
      }
    } catch(CapiException e) {
      trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());
      message += "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
    }
    return message;
  }
  
  /**
   * Prefixes every message with the class name and sends it to SaveOutput.
   */
  private static void trace(String msg) {
    SaveOutput.println("[SignXMLVerifyList]"+msg);
  }

}
