/*
 * Builds and drives the signer panel of a signing dialog: it shows an envelope's signatures as a
 * tree table, lets the user choose a signing credential, start adding a signer or countersigner,
 * inspect certificates and choose where the signed file will be written. The tree is rebuilt
 * either from a whole SignEnvelope (setSignedEnvelope, createModel) or by adding one signer's data
 * (addSignerToTree); each rebuild replaces treeTable and jspTree and re-lays-out jPanelSigners.
 * User actions move through nextStep, which starts a certificate worker, a SignChecker or enables
 * the dialog's finishing controls. Several methods read treeTable, so one of those two rebuild
 * methods must run before counting, countersigning or verifying. Shared state includes treePath
 * and isCountersign, set by the button handlers and read by addSignerToTree, plus sEnv, used for
 * preview and verification.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Panel placed in a SignDialog; it keeps parentDialog to read its mode flags (genMixedEnv, remote
 * sign, command-line or drag-and-drop start) and to enable its next and done controls.
 */
public class SignVerifyList extends JPanel
{
	JFrame parent;
	SignDialog parentDialog;
	JPanel jPanelSigners = new JPanel();
	JPanel jPanelSouth = new JPanel();
	JPanel jPanelDocument = new JPanel();
	JLabel jLabelHeader = new JLabel();
	JButton jButtonVerifySigner = new JButton();
	JButton jButtonAddCounterSigner = new JButton();
	JButton jButtonSEBrowse = new JButton();
	JButton jButtonAddSigner = new JButton();
	JButton jButtonShowCert = new JButton();
	JButton jButtonView = new JButton();
	JPanel jPanelSignersButton = new JPanel();
	JLabel jLabelCred = new JLabel();
	JComboBox jComboBoxCred = new JComboBox();
	JTextField jTextFieldSEPath = new JTextField();
	JLabel jLabelSEPath = new JLabel();
    JRadioButton jRadioButtonDER = new JRadioButton();
    JRadioButton jRadioButtonPEM = new JRadioButton();
    ButtonGroup formatGroup = new ButtonGroup();
    JLabel jLabelFormat = new JLabel();
    JPanel  jPanelFormat = new JPanel();
    FlowLayout flowLayoutFormat = new FlowLayout();
	
	/**
	 * Folder the file chooser opens in; browseFiles sets it to the last save folder or the user
	 * home each time it runs.
	 */
	private String fileSearchPath = null;
	private String fileFilter = "*"; 
	/**
	 * Signed file name shown in the path field; originalFilename is the same name without the
	 * signed extension and names the preview temp file.
	 */
	private String filename = null;
	private String originalFilename = null;
    /**
     * Starts as an empty array rather than null so importCACert can test its length before any
     * certificates are set.
     */
    private Certificate[] certToImport = {};	
	
	private static ImageIcon imageSignOk = new ImageIcon(SignVerifyList.class.getResource("/images/ok16.png"));
	private static ImageIcon imageSignWrong = new ImageIcon(SignVerifyList.class.getResource("/images/ko16.png"));
	private static ImageIcon imageTimestamp = new ImageIcon(VerifySignList.class.getResource("/images/ts16.png"));
	
	/**
	 * Stays null until setSignedEnvelope or addSignerToTree builds a table; every rebuild replaces
	 * it with a new instance.
	 */
	TreeSignTable treeTable = null;
	/**
	 * Selection captured by the countersign and verify actions; addSignerToTree uses it to decide
	 * where a new signer goes.
	 */
	TreePath treePath = null;
	
	/**
	 * Envelope being shown; showPreview saves it to a temp file and verifySignerCert returns at
	 * once while it is null.
	 */
	SignEnvelope sEnv = null;
	
	public static final int SAVE_REJECTED = 100;	
	
	/**
	 * True only while a preview temp file exists that this panel wrote itself, so
	 * deleteFileFromTemp never removes a file that was already there.
	 */
	private boolean tempFileCreated = false;
	
	/**
	 * Credential names kept in the same order as the combo box items; getCurrentCredName reads it
	 * by the combo's selected index.
	 */
	protected Vector credentials = new Vector();
	
	/**
	 * Status codes given to setPKCStatus; there CHECK_WARN shows a warning and every other value
	 * shows an error.
	 */
	public static final int CHECK_ERROR = 0;
	public static final int CHECK_OK 	= 1;
	public static final int CHECK_WARN 	= 2;
	public static final int CHECK_WORK	= 3;
	
	//correspond to dialog number	
  	public final int SIGNER_DATA = 1;
 	public final int SIGN_ENV = 2;  	
 	public final int CAN_SAVE_ENV = 3;
 	
 	/**
 	 * Common name handed to SignChecker when nextStep reaches SIGN_ENV; set through setCN.
 	 */
 	private String currentCN = null;
	private CertDBItem[] caCerts = null;
	/**
	 * Set once any new signer is added and never cleared here; hasNewSigners reports it.
	 */
	private boolean newSignersAdded = false;
	
    //Se siamo in sede di countersign il valore verrà settato a true
    public boolean isCountersign = false;
    	
    public String currentFileName = null;
    	
    JScrollPane jspTree = null;
    /**
     * Signature tree whose root feeds each TreeSignModel; it is replaced by createModel and, for
     * stream envelopes, by addSignerToTree.
     */
    TreeSign alberoFirme = null;
        
	/**
	 * Instantiates a SignVerifyList with specified parent dialog
	 *
	 * @param parent		the parent sign dialog.
	 */
		
	public SignVerifyList(SignDialog parent)
	{
		// Any exception from building the layout is only printed, so the panel may be left partly
		// laid out.
		try
		{
			// Both the owning frame and the dialog are kept: the frame for dialogs, the dialog for
			// its flags and callbacks.
			this.parent = parent.getFrame();
			this.parentDialog = parent;
			jbInit();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds every widget once; the signer area stays empty until a tree is added, because only
	 * the rebuild methods fill jPanelSigners.
	 */
	private void jbInit() throws Exception
	{
		BorderLayout mainLayout = new BorderLayout();
		mainLayout.setVgap(10);
		
		setLayout(mainLayout);
		
		// The south area is a card layout holding a document-path card and an empty filler card,
		// chosen below by genMixedEnv.
		CardLayout cardLayoutSouth = new CardLayout();
		
		jPanelSigners.setLayout(new GridBagLayout());
		
		jPanelDocument.setLayout(new GridBagLayout());
		jPanelSignersButton.setLayout(new GridBagLayout());
		jPanelSouth.setLayout(cardLayoutSouth);
	
		jPanelSigners.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
                
		jPanelDocument.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
                
        jLabelHeader.setFont(FPMainFrame.currentFont);
		jLabelHeader.setText(FPMainFrame.dictionary.getString("SignVerifyList.Header.label"));
		
		jButtonAddSigner.setActionCommand("addSigner");
        jButtonAddSigner.setFont(FPMainFrame.currentFont);
        // The bold 12-point font replaces the plain font set on the line above, so the add-signer
        // button stands out together with its blue text.
        Font newFont = FPMainFrame.currentFont.deriveFont(Font.BOLD, 12);
        jButtonAddSigner.setFont(newFont);
        jButtonAddSigner.setText(FPMainFrame.dictionary.getString("SignerList.ButtonAddSigner.label"));
        jButtonAddSigner.setForeground(Color.BLUE);
		jButtonAddSigner.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addSignerOperation();
			}
		});
		
		jButtonShowCert.setFont(FPMainFrame.currentFont);
	    jButtonShowCert.setText(FPMainFrame.dictionary.getString("SignerList.ButtonShowCert.label"));
        jButtonShowCert.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			    showCertDetail();
			}
		});				
		// Show-cert starts disabled and is turned on by loadCredentials once credentials are
		// present.
		jButtonShowCert.setEnabled(false);
		
		jButtonVerifySigner.setActionCommand("verifySigner");
		jButtonVerifySigner.setFont(FPMainFrame.currentFont);
		jButtonVerifySigner.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonVerifySigner.label"));
		jButtonVerifySigner.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				verifySignerCert();
			}
		});
		
        jButtonAddCounterSigner.setActionCommand("addCounterSigner");
		jButtonAddCounterSigner.setFont(FPMainFrame.currentFont);
		jButtonAddCounterSigner.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonAddCounterSigner.label"));
		jButtonAddCounterSigner.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addCounterSigner();
			}
		});
		
		jButtonView.setFont(FPMainFrame.currentFont);
		jButtonView.setActionCommand("preview");
		jButtonView.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonView.label"));
		jButtonView.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showPreview();
			}
		});
		
		jLabelCred.setFont(FPMainFrame.currentFont);
		jLabelCred.setText(FPMainFrame.dictionary.getString("SignVerifyList.jLabelCred.label"));
		jComboBoxCred.setFont(FPMainFrame.currentFont);
		jComboBoxCred.setMaximumRowCount(5);
		
		jButtonSEBrowse.setActionCommand("browseSEPath");
		jButtonSEBrowse.setFont(FPMainFrame.currentFont);
		jButtonSEBrowse.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonBrowse.label"));
		jButtonSEBrowse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				browseFiles();
			}
		});
		
		jLabelSEPath.setFont(FPMainFrame.currentFont);
		jLabelSEPath.setText(FPMainFrame.dictionary.getString("SignVerifyList.labelSEPath.label"));
		
		jTextFieldSEPath.setFont(FPMainFrame.currentFont);
		jTextFieldSEPath.setColumns(45);
		
		jRadioButtonPEM.setFont(FPMainFrame.currentFont);
		jRadioButtonPEM.setText(FPMainFrame.dictionary.getString("SignerList.PEMRadioButton.label"));
		
		jRadioButtonDER.setFont(FPMainFrame.currentFont);
		jRadioButtonDER.setText(FPMainFrame.dictionary.getString("SignerList.DERRadioButton.label"));

		jLabelFormat.setFont(FPMainFrame.currentFont);
		jLabelFormat.setText(FPMainFrame.dictionary.getString("SignerList.formatChoice.label"));
		
		jPanelFormat.setLayout(this.flowLayoutFormat);
		flowLayoutFormat.setAlignment(FlowLayout.LEFT);
        
        formatGroup.add(jRadioButtonDER);
        formatGroup.add(jRadioButtonPEM);
        
        jPanelFormat.add(jLabelFormat);
        jPanelFormat.add(jRadioButtonDER);
        jPanelFormat.add(jRadioButtonPEM);
        
        // The DER/PEM choice is shown only when the configuration allows choosing the save format;
        // visible by default.
        jPanelFormat.setVisible(FPMainFrame.cfg.getBinElement(FPConfigFile.ALLOW_SIGN_SAVE_FORMAT, true));
		
		jPanelSignersButton.add(jButtonVerifySigner,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
			new Insets(0, 0, 0, 0), 0, 0));
		jPanelSignersButton.add(jButtonAddCounterSigner,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
			new Insets(6, 0, 0, 0), 0, 0));
		// In mixed-envelope mode the document card is not shown, so the preview button goes under
		// the signer buttons; otherwise it sits beside the browse button.
		if (parentDialog.genMixedEnv) {
							
			jPanelSignersButton.add(jButtonView,
				new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(6, 0, 0, 0), 0, 0));
		}
		
		jPanelDocument.add(jLabelSEPath,
				new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 0, 10), 0, 0));
		jPanelDocument.add(jTextFieldSEPath,
				new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(2, 10, 0, 5), 0, 0));
		jPanelDocument.add(jButtonSEBrowse,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 3), 0, 0));
		if (!parentDialog.genMixedEnv) 
			jPanelDocument.add(jButtonView,
				new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 10), 0, 0));
		jPanelDocument.add(jPanelFormat,
				new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 10, 0, 10), 0, 0));
		
		jPanelSouth.add("Document",jPanelDocument);
		jPanelSouth.add("Filler",new JPanel());
		add(jPanelSigners, BorderLayout.CENTER);
		add(jPanelSouth, BorderLayout.SOUTH);
		
		// genMixedEnv true shows the empty filler card in place of the document path controls.
		if (!parentDialog.genMixedEnv) 
			cardLayoutSouth.show(jPanelSouth, "Document");
		else
			cardLayoutSouth.show(jPanelSouth, "Filler");
			
		// Save format from preferences: 1 selects DER, 2 selects PEM, and any other value leaves
		// both radio buttons unselected.
		int mode = FPMainFrame.cfg.getIntElement("prefs.envelope.saveFormat", FPConfigFile.DEF_ENV_SAVE_FORMAT);
        		
        switch(mode) {
            case 1:
                this.jRadioButtonDER.setSelected(true);
                break;
                
            case 2:
                this.jRadioButtonPEM.setSelected(true);
                break;

            default:
        }	

    	// The radio buttons only display the configured format; they are disabled here and again
    	// in setEnabled.
    	jRadioButtonDER.setEnabled(false);
        jRadioButtonPEM.setEnabled(false);
		
   		// A long blank placeholder gives the combo box a wide preferred size before any credential
   		// is loaded; loadCredentials removes it.
   		jComboBoxCred.addItem(
   			"                                                                                   ");
	}

	/**
	 * Enables or disables all controls together, except show-cert, which changes only when the
	 * combo has items, and the format radio buttons, which always stay disabled.
	 */
	public void setEnabled(boolean enabled) {
	
		jButtonVerifySigner.setEnabled(enabled);
		jButtonAddCounterSigner.setEnabled(enabled);
		jButtonAddSigner.setEnabled(enabled);
		jComboBoxCred.setEnabled(enabled);
		if (jComboBoxCred.getItemCount()>0)
			jButtonShowCert.setEnabled(enabled);
		jButtonSEBrowse.setEnabled(enabled);
		jButtonView.setEnabled(enabled);
		jTextFieldSEPath.setEnabled(enabled);		
		
		jRadioButtonDER.setEnabled(false);
        jRadioButtonPEM.setEnabled(false);  
	}

	/**
	 * Lets the user pick the output path for the signed file with a Nimbus-styled chooser, then
	 * restores the previous look and feel. The chosen absolute path goes into the path field and
	 * its folder becomes the remembered save folder.
	 */
	void browseFiles() {
        //Save previous L&F
        LookAndFeel previousLF = UIManager.getLookAndFeel();
        // Created before the switch to Nimbus; updateUI and FileProtector.refreshUI are then
        // applied to this instance.
        JFileChooser fd= new JFileChooser();
          
        try {
            fd.updateUI();
            UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
            
            FileProtector.refreshUI(fd, false);
            
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {       
        }
           
        // Starts in the last folder used for saving a signature, falling back to the user home.
        fileSearchPath = FPMainFrame.LAST_SIGN_SAVE_PATH != null ?
                            FPMainFrame.LAST_SIGN_SAVE_PATH :
                            System.getProperty("user.home");
      
        FPFileFilter filter = new FPFileFilter();
        // Filter on the configured signed extension, "p7m" when not set.
        filter.addExtension(FPMainFrame.cfg.getElement("signed.extension", "p7m"));
        filter.setDescription(FPMainFrame.dictionary.getString(
                "InputFile.SignedExtension.label"));
        
        fd.addChoosableFileFilter(filter);

        fd.setDialogTitle(FPMainFrame.dictionary.getString(
            "SignVerifyList.FileDialog.title"));
        
        fd.setFont(FPMainFrame.currentFont);
        
        trace("[browseFiles] Setting browsing dir to: " + fileSearchPath);
        if (fileSearchPath != null)
           fd.setCurrentDirectory(new File(fileSearchPath));
        
        // Preselects the file name computed by setSignedFilename.
        fd.setSelectedFile(new File(filename));
        
        // Only when the file selector option is on are the custom file view and file system view
        // installed, on both the chooser and the shared selector.
        if (FPMainFrame.cfg.getBinElement(
        	FPConfigFile.FILESELECTOR_ACTIVE,
        	false)) 
        {	
        	//init the filechooser alternative component
	        FPFileView fpFV = new FPFileView();
	        FPFileSystemView fpSV = new FPFileSystemView();
	        //Set up the file system view
	        FPMainFrame.fileSelector.setFileSystemView(fpSV);
	        
	        //Set up the file view
	        fd.setFileView(fpFV);
	        fd.setFileSystemView(fpSV);
        }
        
        int returnVal=0;
        
        returnVal = fd.showOpenDialog(this);
        
        // The previous look and feel is restored after the dialog closes so the rest of the
        // application keeps its own style.
        try {
            UIManager.setLookAndFeel(previousLF);
        }
        catch (javax.swing.UnsupportedLookAndFeelException e) {}
        
        if(returnVal == JFileChooser.APPROVE_OPTION) {           
            jTextFieldSEPath.setText(fd.getSelectedFile().getAbsolutePath());
        }
        
        // Checked apart from APPROVE_OPTION, so the preselected file's folder can become the
        // remembered save path even when the dialog is cancelled.
        if(fd.getSelectedFile()!=null){
            FPMainFrame.LAST_SIGN_SAVE_PATH = fd.getSelectedFile().getParent();
		}
    }
    
    
	/**
	 * Builds a tree table on the model and installs a renderer per column class: dates as text,
	 * booleans as ok/ko icons, envelope info through VerifySignList's renderer, ints as a
	 * timestamp icon, other values as plain strings.
	 */
	protected TreeSignTable createTreeTable(TreeTableModel model)
	{
		TreeSignTable treeTable = new TreeSignTable(model);
		treeTable.setDefaultRenderer(Date.class, new SignsDateRenderer());
		treeTable.setDefaultRenderer(Object.class, new SignsStringRenderer());
		treeTable.setDefaultRenderer(Boolean.TYPE, new SignsBooleanRenderer());  
		treeTable.setDefaultRenderer(EnvelopeInfo.class, new VerifySignList.SignsEnvInfoRenderer());
		treeTable.setDefaultRenderer(Integer.TYPE, new SignsIntRenderer());
        treeTable.setDefaultRenderer(String.class, new SignsStringRenderer());
		return treeTable;
	}
      
	/**
	 * Renders dates as "dd/MM/yy HH:mm:ss", centered; a null value shows "----".
	 */
	private static class SignsDateRenderer extends DefaultTableCellRenderer
	{      
        SimpleDateFormat sdfInput;
        
		public SignsDateRenderer()
		{
		}
		
		public void setValue(Object value) {		
			// The format is created on first use and then reused by this renderer.
			if (sdfInput == null) 			
				sdfInput = new SimpleDateFormat("dd/MM/yy HH:mm:ss");		
            setText((value == null) ? "----" : sdfInput.format(value));
            
            this.setHorizontalAlignment(CENTER);				
		}
	}
	
	
	/**
	 * Shows boolean cells as a centered icon, the wrong-sign icon or the ok icon, with no text.
	 */
	private static class SignsBooleanRenderer extends DefaultTableCellRenderer
	{
		public SignsBooleanRenderer()
		{
		}
		
		public void setValue(Object value) {			
	      	if (value.toString() == "false") {
	      	 	setIcon(imageSignWrong);
            	this.setHorizontalAlignment(CENTER);
	      	} else {
	      		setIcon(imageSignOk);
	      		this.setHorizontalAlignment(CENTER);
	      	}
		}		
	}	
    
    /**
     * Shows the value's text, or three spaces for null so the cell is never left empty.
     */
    static class SignsStringRenderer extends DefaultTableCellRenderer {
		public SignsStringRenderer() {
		}
    
		public void setValue(Object value) {
      		setText((value == null) ? "   " : value.toString());
		}
	}
        
    	/**
    	 * Treats the cell as a count parsed from its text: above zero shows the timestamp icon
    	 * with no text, zero or less shows a blank. For example a value of 2 shows the icon, 0
    	 * shows " ".
    	 */
    	public static class SignsIntRenderer extends DefaultTableCellRenderer
	{
		public void setValue(Object value)
		{
	      	if (Integer.parseInt(value.toString())>0) {
				setIcon(imageTimestamp);
            	setText(null);
            	setHorizontalAlignment(CENTER);
           	} else {
                setIcon(null);
                setText(" ");
                setHorizontalAlignment(CENTER);
            }
		}    
	}	
     
     
    /**
     * Rebuilds the signature tree from an XML envelope and wraps its root in a new model;
     * alberoFirme is replaced as a side effect.
     */
    protected TreeTableModel createModel(SignedXMLEnvelope xml) {
		
		alberoFirme = new TreeSign();
		alberoFirme.createTree(alberoFirme.getRoot(), xml);
		
        return new TreeSignModel(alberoFirme.getRoot());
        		
	}	
	
	
	/**
	 * Same as the XML overload but reads the signatures from a SignEnvelope.
	 */
	protected TreeTableModel createModel(SignEnvelope se) {		
		alberoFirme = new TreeSign();
		alberoFirme.createTree(alberoFirme.getRoot(), se);
		
		return new TreeSignModel(alberoFirme.getRoot());
		
	}	
	
	/**
	 * Reloads the credential names from the platform store, local or remote as the dialog's mode
	 * says, into both the vector and the combo box. Utils fills them together, and
	 * getCurrentCredName relies on them staying in the same order.
	 */
	protected void loadCredentials() throws CapiException
	{
		jComboBoxCred.removeAllItems();		
		jButtonShowCert.setEnabled(false);
		credentials = new Vector();		
		// Remote signing reads a different set of credentials from the same store.
		if (!parentDialog.isRemoteSign())
			Utils.setSignerCredentials(credentials, jComboBoxCred, FPMainFrame.cps);
		else
			Utils.setRemoteSignerCredentials(credentials, jComboBoxCred, FPMainFrame.cps);
		if (!credentials.isEmpty()) 
			jButtonAddSigner.setEnabled(true);
		// Show-cert follows the add-signer button's state, which this method only ever turns on.
		if (jButtonAddSigner.isEnabled())
			jButtonShowCert.setEnabled(true);
	}
	
	/**
	 * Stores the CA chain as given; null is kept and reported in the trace as no certificates.
	 */
	void setChain(CertDBItem[] certificates)
	{
		if (certificates == null)
	    	trace("[setChain] Setting chain of no certificates");
	    else	    	
	    	trace("[setChain] Setting chain of " + certificates.length + " certificates");
	    caCerts = certificates;	
	}
	
	CertDBItem[] getChain()
	{
		trace("[getChain] Getting certificate chain...");
		return caCerts;	
	}
	
    /**
     * Aggiunta della funzione chiamata nel click del bottone AddSigner
     *
     */
    void addSignerOperation()
    {
            //Appena viene fatto l'invio del file il valore per countersign viene
            //impostato a false
            isCountersign = false;

            // With no credential in the combo nothing can be signed, so the user is warned and the
            // wizard does not advance.
            if (jComboBoxCred.getItemCount() <= 0)
            {
                JOptionPane.showMessageDialog( this,
                FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.NoCred"),
                FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
                JOptionPane.WARNING_MESSAGE);
                return;
            }

         // SIGNER_DATA starts the signer-details step; because isCountersign is false,
         // addSignerToTree later adds the signer at the root.
         nextStep(SIGNER_DATA);
         return;
    }	
    
	/**
	 * Starts adding a countersignature under the signer selected in the tree. The selection is
	 * saved in treePath before any check, and addSignerToTree later uses it as the parent node.
	 */
	private void addCounterSigner() {
		//Quando aggiungo un controfirmatario isCountersign diventa true
		isCountersign = true;
		
		// Needs treeTable to exist, so a tree must have been shown first.
		treePath = treeTable.getTree().getSelectionPath();

		if (jComboBoxCred.getItemCount() <= 0) {
			JOptionPane.showMessageDialog(
				this,
				FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.NoCred"),
				FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}		
		
		// A countersignature needs a selected signer; with none the user is told and the step does
		// not start.
		if ((treePath == null || treePath.getPathCount() == 0) ||
			(treePath.getLastPathComponent() == null) ) 
		{	
				JOptionPane.showMessageDialog(
					this,
					FPMainFrame.dictionary.getString("SignVerifyList.Warning.NoSigner"),
					FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"),
					JOptionPane.INFORMATION_MESSAGE);
				return;
			} 
		
		nextStep(SIGNER_DATA); 
		
	}
	
	/**
	 * Opens the certificate form for the credential chosen in the combo; does nothing when none is
	 * selected, and shows any failure's message in an error dialog.
	 */
	private void showCertDetail(){
		
		trace("status: SHOW CERT DETAIL");

        String alias = getCurrentCredName();
		if (alias == null) return;
		
		
	    TokenNode tkNode = new TokenNode(alias);
	    
	    try {
            Utils.openFormCertificate(FPMainFrame.parentFrame, tkNode);
        }
        catch (Exception e)
        {
            e.printStackTrace();
    		JOptionPane.showMessageDialog(
                    this,
                    e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
	}
    
    /**
     * Counts visible tree rows, so collapsed children are not included.
     */
    public int countSigners(){
        return treeTable.getTree().getRowCount();
    }

	public boolean hasNewSigners() {
		return newSignersAdded;
	}
	
	public void newSignerAdded() {
		newSignersAdded = true;
	}
	/**
	 * Moves the signing wizard on: SIGNER_DATA starts a worker for the certificate dialog,
	 * SIGN_ENV starts a SignChecker with the chosen credential and CN, and CAN_SAVE_ENV enables
	 * the dialog's next and done controls. Any other value does nothing.
	 */
	void nextStep(int nextStatus) {
		
	    switch(nextStatus) 
	    {
	    	
    	case SIGNER_DATA:
    	{	    	
			trace("status: SHOW CERT DETAIL");
	    		
			ShowDBCertDialog certDialog = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
			// The worker receives the dialog, the parent sign dialog and this panel and runs on
			// its own thread, so this call returns at once.
			ShowDBCertWK workerSignerDetail =
				new ShowDBCertWK(certDialog, parentDialog, this);		
			workerSignerDetail.start();
			break;	
	    }		
	    	
	    case SIGN_ENV: 
	    {	    	
		    trace("status: SIGN ENVELOPE");			
			trace("current credname = " + getCurrentCredName());
			// getCurrentCredName may return null if nothing is selected; the checker receives
			// whatever it returns, together with the CN set earlier by setCN.
			SignChecker checkerSign = new SignChecker(parentDialog, this, getCurrentCredName(), currentCN);
			checkerSign.start();						    	       
		    break;
		    
	    }

	    case CAN_SAVE_ENV: 
	    {	    	
		    trace("status: CAN SAVE ENV");
			parentDialog.enableNextOperation();
	    	parentDialog.enableDoneOperation();	    	
	    	// When signing was started from the command line or by drag and drop, the wizard ends
	    	// as soon as the envelope can be saved.
	    	if (parentDialog.cmdP7SignFile)
				parentDialog.endSignWizard();			
			else if (parentDialog.isDnD)
				parentDialog.endSignWizard();					    	
		    break;
		    
	    }	   
    }
	}
    	
	/**
	 * Maps the combo's selected index to the credential vector; -1, meaning no selection, gives
	 * null.
	 */
	public String getCurrentCredName() {		
		if (jComboBoxCred.getSelectedIndex()<0 ) return null;
		return (String) credentials.elementAt(jComboBoxCred.getSelectedIndex());
	}
	
	public void setCN(String cn){		
		currentCN = cn;
	}
	
	/**
	 * Shows a problem found while checking the signer's certificate; only CHECK_WARN gives a
	 * warning icon, and every other status gives an error icon.
	 */
	public void setPKCStatus(String message, String CRLmessage, int status) {		
		int msgType = -1;
		if (status == CHECK_WARN) {
			msgType = JOptionPane.WARNING_MESSAGE;
		} else {
			msgType = JOptionPane.ERROR_MESSAGE;				
		}
		JOptionPane.showMessageDialog(
			this,
			message,
			FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
			msgType);
	}
    
    public void setParent(JFrame parent)
    {
        this.parent = parent;
    }
    
	/**
	 * Sets preferred widths for the first four columns and removes the fifth from the column
	 * model, which hides it from view while the table model still holds its data.
	 */
	private void setP7ColumnPreferences()
	{
		TableColumn column = treeTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(375);	
		column = treeTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(120);	
		column = treeTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(22);	
		column = treeTable.getColumnModel().getColumn(3);
		column.setPreferredWidth(40);
		
	 	TableColumnModel tcm = treeTable.getColumnModel();
	  	column = tcm.getColumn(4);
	  	tcm.removeColumn(column);  
	} 
	
	
	/**
	 * Adds one signer's result to the tree and rebuilds the table. Non-stream envelopes get a new
	 * node, at the root or, when countersigning, under the selected node; stream envelopes rebuild
	 * the whole tree from se and keep it in sEnv. Returns false only when a countersignature has
	 * no selected parent.
	 */
	public boolean addSignerToTree(String signer, String signerCert, String signTime, boolean validSign, String alg, boolean hasSCV2, String errMsg, boolean newSigner, SignEnvelope se)
	{
		// Marks the panel as having new signers before any other check, even if the call later
		// returns false.
		if (newSigner) newSignersAdded = true;
		
		JLabel temp= new JLabel()
		{
             public String toString()
             {
                 return "";
             }
		};
		
		// With no saved selection a countersign cannot be placed, while a plain signer is added at
		// the root; this is the usual path for the first signer.
		if ((treePath == null || treePath.getPathCount() == 0) ||
			(treePath.getLastPathComponent() == null) ) 
		{
			if (isCountersign) {
				JOptionPane.showMessageDialog(
					this,
					FPMainFrame.dictionary.getString("SignVerifyList.Warning.NoSigner"),
					FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"),
					JOptionPane.INFORMATION_MESSAGE);
				
				return false;
			}
			else {
				
				trace("[addSignerToTree]No node has been selected ... adding and refreshing ... ");
				//Caso tipico quando si verifica l'aggiunta del primo firmatario
				//cioè quando non c'è ancora nell'albero
				if (!se.stream) {
        			String type = "PKCS7";
    			
    				// Node type is "CADES" only for a SHA-256 algorithm with the v2
    				// signing-certificate attribute present; for example SHA-256 without that
    				// attribute stays "PKCS7".
    				if ( TreeSign.isSha256(alg) && hasSCV2)
			        			type =  "CADES";

					alberoFirme.addNode(alberoFirme.getRoot(), signer, signerCert, signTime, validSign, alg, hasSCV2, true, type);
				} else {
					// A stream envelope is not added to node by node; the tree is rebuilt from the
					// whole envelope and the envelope becomes the current one.
					alberoFirme = new TreeSign();
					alberoFirme.createTree(alberoFirme.getRoot(), se);
					sEnv = se;
				}	
					
				TreeTableModel model = new TreeSignModel(alberoFirme.getRoot());
				
				//Il modello deve essere sostituito
				//Crea l'albero del treeTable
				treeTable = createTreeTable(model);
				treeTable.setFont(FPMainFrame.currentFont);
				treeTable.setBackground(Color.white);
				treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
				treeTable.getTableHeader().setFont(FPMainFrame.currentFont);
				setP7ColumnPreferences();
										
				//creo uno scroller per il JTree dentro la tabella
				jspTree = new JScrollPane(treeTable);
				jspTree.setSize(500, 400);
				jspTree.getViewport().setBackground(Color.lightGray);					

				// The signer area is emptied and refilled in the same grid as setSignedEnvelope:
				// header on row 0, tree and buttons on row 1, credential label on row 2, combo and
				// show-cert on row 3, add-signer on row 4.
				jPanelSigners.removeAll();
				jPanelSigners.add(jLabelHeader,
					new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(6, 10, 5, 10), 0, 0));
				jPanelSigners.add(jspTree,
					new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
					GridBagConstraints.NORTH, GridBagConstraints.BOTH,
					new Insets(0, 10, 0, 5), 0, 0));
				jPanelSigners.add(jPanelSignersButton,
						new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 10), 0, 0));	
				jPanelSigners.add(jLabelCred,
						new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(3, 10, 2, 10), 0, 0));
				jPanelSigners.add(jComboBoxCred,
						new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 10, 5, 5), 0, 0));	
				jPanelSigners.add(jButtonShowCert,
						new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 2, 10), 0, -4));
				jPanelSigners.add(jButtonAddSigner,
						new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 5, 10), 0, -4));
				
				trace("[addSignerToTree]: signer added");
				return true;
			}
		}
		else {
			
			// Row to expand after the rebuild; it stays 0, the first row, unless a
			// countersignature is added to a non-stream envelope.
			int row = 0;
			
			if (isCountersign) {
				if (!se.stream){
					trace("[addSignerToTree]add countersignature to: " + treePath.getLastPathComponent());
					
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)
					treePath.getLastPathComponent();					

					String type = "PKCS7";
    			
    				if ( TreeSign.isSha256(alg) && hasSCV2)
			        			type =  "CADES";    
					alberoFirme.addNode(node, signer, signerCert, signTime, validSign, alg, hasSCV2, true, type);
					// Row index is read from the table still on screen, before it is replaced
					// below, and is then used to expand the same row in the new table.
					row = treeTable.getTree().getRowForPath(treePath);
				} else {
					alberoFirme = new TreeSign();
					alberoFirme.createTree(alberoFirme.getRoot(), se);
					sEnv = se;
				}
			}
			else {
				if (!se.stream) {
				
        			String type = "PKCS7";
    			
    				if ( TreeSign.isSha256(alg) && hasSCV2)
			        			type =  "CADES";    
					alberoFirme.addNode(alberoFirme.getRoot(), signer, signerCert, signTime, validSign, alg, hasSCV2, true, type);
				} else {
					alberoFirme = new TreeSign();
					alberoFirme.createTree(alberoFirme.getRoot(), se);
					sEnv = se;
				}
			}
			
			TreeTableModel model = new TreeSignModel(alberoFirme.getRoot());
				
			//Crea l'albero del treeTable
			treeTable = createTreeTable(model);
			treeTable.setFont(FPMainFrame.currentFont);
			treeTable.setBackground(Color.white);
			treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
			treeTable.getTableHeader().setFont(FPMainFrame.currentFont);
			setP7ColumnPreferences();
										
			//creo uno scroller per il JTree dentro la tabella
			jspTree = new JScrollPane(treeTable);
			jspTree.setSize(500, 400);
			jspTree.getViewport().setBackground(Color.lightGray);					
				
			// Expands the countersigned signer's row so the new countersignature shows at once.
			treeTable.getTree().expandRow(row);

			jPanelSigners.removeAll();
			jPanelSigners.add(jLabelHeader,
				new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(6, 10, 5, 10), 0, 0));
			jPanelSigners.add(jspTree,
				new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(0, 10, 0, 5), 0, 0));
			jPanelSigners.add(jPanelSignersButton,
					new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 10), 0, 0));	
			jPanelSigners.add(jLabelCred,
					new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(3, 10, 2, 10), 0, 0));
			jPanelSigners.add(jComboBoxCred,
				new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 10, 5, 5), 0, 0));	
			jPanelSigners.add(jButtonShowCert,
					new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 2, 10), 0, -4));
			jPanelSigners.add(jButtonAddSigner,
				new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 10), 0, -4));				
			if (isCountersign)
				trace("[addSignerToTree]: CounterSigner added");
			else
				trace("[addSignerToTree]: Signer added");
			return true;
		}
	}
	
	/**
	 * Shows a whole envelope: rebuilds the tree from its signatures, makes a new table and lays
	 * out the signer area. With null only the field is cleared and the current table stays on
	 * screen.
	 */
	public void setSignedEnvelope(SignEnvelope sEnv) {
		this.sEnv = sEnv;
		if (sEnv != null) {
			
			TreeTableModel model = createModel(sEnv);
							
			//Crea l'albero del treeTable
			treeTable = createTreeTable(model);
			treeTable.setFont(FPMainFrame.currentFont);
			treeTable.setBackground(Color.white);
			treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
			treeTable.getTableHeader().setFont(FPMainFrame.currentFont);
			setP7ColumnPreferences();
		    						
			//creo uno scroller per il JTree dentro la tabella
			jspTree = new JScrollPane(treeTable);
			jspTree.setSize(500, 400);		
			jspTree.getViewport().setBackground(Color.lightGray);
			jPanelSigners.removeAll();
			jPanelSigners.add(jLabelHeader,
				new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(6, 10, 5, 10), 0, 0));

			jPanelSigners.add(jspTree,
				new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(0, 10, 0, 5), 0, 0));
			jPanelSigners.add(jPanelSignersButton,
					new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 10), 0, 0));	
			jPanelSigners.add(jLabelCred,
					new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(3, 10, 2, 10), 0, 0));
			jPanelSigners.add(jComboBoxCred,
				new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 10, 5, 5), 0, 0));	
			jPanelSigners.add(jButtonShowCert,
					new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 2, 10), 0, -4));
			jPanelSigners.add(jButtonAddSigner,
				new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 10), 0, -4));
		}
	}	
	
	/**
	 * Returns the output path as typed or picked, not the name computed by setSignedFilename.
	 */
	public String getFileName(){
		return jTextFieldSEPath.getText();
	}
	
	/**
	 * Works out the signed and original names and puts the full output path in the field. With
	 * extension "p7m" and internal "doc.pdf.p7m": length 11, extension 3, so originalFilename is
	 * substring(0, 7) = "doc.pdf". "doc.pdf" or any external name gets ".p7m" appended instead.
	 */
	public void setSignedFilename(String signedFilename, boolean external) {
		// The extension test ignores case, so "DOC.PDF.P7M" is treated like "doc.pdf.p7m".
		if ((external==false)&&
			(signedFilename.toUpperCase().endsWith(
				"."+FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase())))
		{
			int length = signedFilename.length();
			int signedExtensionLength = FPMainFrame.cfg.getElement("signed.extension", "p7m").length();
			originalFilename = signedFilename.substring(0,
				length-signedExtensionLength-1);
			filename = signedFilename;			
		} else {
			originalFilename = signedFilename;
			filename = signedFilename +
				"."+FPMainFrame.cfg.getElement("signed.extension", "p7m");
		}
        
		// The output goes beside the dialog's input file; a separator is added if the parent
		// folder lacks one, and the user home is used when there is no parent folder.
		String path = new File(parentDialog.getFileName()).getParent();
		if (path != null && !path.endsWith(File.separator))
			path = path + File.separator;
		if (path != null)
			jTextFieldSEPath.setText(path + filename);
		else
			jTextFieldSEPath.setText(System.getProperty("user.home")
				+ File.separator + filename);
	}
	
	/**
	 * Parses each certificate string into a Certificate for later import; if any one fails, the
	 * whole list is reset to empty, so no certificate is offered.
	 */
	public void setCertificatesToImport(String[] certs) throws CapiException {
        try {
		certToImport = new Certificate[certs.length];
        
        for (int i=0; i<certs.length; i++){
            trace("[setCertificatesToImport] Adding certificate: "+ certs[i]);
            certToImport[i] = new Certificate(certs[i].getBytes());
        }
        } catch (CapiException e) {
            trace("[setCertificatesToImport] Unable to obtain CA cert from cert passed as string..");
            certToImport = new Certificate[0];
        }
	}	
	
	/**
	 * Writes the envelope's data to "~" plus originalFilename in the temp folder for preview and
	 * returns 0 or the save's error code. If a file is already there and this panel did not write
	 * it, the user is asked first; declining returns 0 without saving.
	 */
	private int saveFileToTemp() {
		String filePath = FPMainFrame.cfg.getPathname(
			"temp.dir", System.getProperty("user.home")) + "~" + originalFilename;		
		if ((new File(filePath)).exists() && !tempFileCreated) {
			if (Utils.showConfirmDialog(
				this,
				FPMainFrame.dictionary.getString("SignVerifyList.Saving.temp.alreadyexist") +
					" " + filePath + ". " + 
					FPMainFrame.dictionary.getString("SignVerifyList.Saving.temp.override"),
				FPMainFrame.dictionary.getString("SignVerifyList.Saving.temp.title"),
				JOptionPane.YES_NO_OPTION)
				!= JOptionPane.YES_OPTION)
			{
                tempFileCreated = false;
				return 0;
			}
			// An existing file that the user chose to overwrite is not marked as created here, so
			// deleteFileFromTemp will leave it in place.
			tempFileCreated = false;
		} else
			tempFileCreated = true;			
		try {
			sEnv.saveData(filePath);
		} catch (CapiException e) {
			// A failed save clears the flag, so nothing is later deleted for this attempt.
			tempFileCreated = false;
			return e.getErrorCode();
		}
		return 0;
	}	
	
	/**
	 * Deletes the preview temp file only when this panel created it, then clears the flag; the
	 * delete's result is not checked and 0 is always returned.
	 */
	protected int deleteFileFromTemp() {
		trace("[deleteFileFromTemp] " + tempFileCreated);
		if (!tempFileCreated) return 0;
		
		int error = 0;
                
		// The path must be built the same way as in saveFileToTemp so the same file is removed.
		String filePath = FPMainFrame.cfg.getPathname(
			"temp.dir", System.getProperty("user.home")) + "~" + originalFilename;		
				
		File temp = new File(filePath);

		temp.delete();       
		tempFileCreated = false;
		return error;
	}	
	
	
	/**
	 * Saves the envelope's data to the temp file and opens it with the platform previewer. A
	 * nonzero save result stops with a warning; a declined overwrite returns 0, so the existing
	 * temp file is previewed.
	 */
	void showPreview() {
		if (saveFileToTemp() != 0) {
			JOptionPane.showMessageDialog(
				this,
				FPMainFrame.dictionary.getString("SignVerifyList.Error.preview.message"),
				FPMainFrame.dictionary.getString("SignVerifyList.Error.preview.title"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}		
		try {	    
			String filePath = FPMainFrame.cfg.getPathname(
				"temp.dir", System.getProperty("user.home")) + "~" + originalFilename;	    	    
	        Utils.runPreview(filePath);	        
	    } catch (Exception e) {	        
	    	JOptionPane.showMessageDialog(
				this,
				e.getMessage(),
				FPMainFrame.dictionary.getString("SignVerifyList.Error.preview.title"),
				JOptionPane.WARNING_MESSAGE);
	    	return;
	    }
	}	
	
	/**
	 * Shows the certificate of the signer selected in the tree, with its signing time, time type
	 * and validation time. Pending CA certificates are offered for import first, and a certificate
	 * that cannot be parsed gives a not-valid warning.
	 */
	private void verifySignerCert(){

		String stringCert = null;
		String signTime = null;
		int signTimeType = 0;
		Date validationTime = null;
		
		try
		{
				// Without an envelope there is nothing to verify, and the method returns without a
				// message.
				if (sEnv == null) return;
				// Import runs before the selection check, so pending CA certificates are offered
				// even if no signer is selected.
				importCACert();
			  
				treePath = treeTable.getTree().getSelectionPath();

				if ((treePath == null || treePath.getPathCount() == 0) ||
					(treePath.getLastPathComponent() == null) ) 
				{
						JOptionPane.showMessageDialog(
							this,
							FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
							FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
							JOptionPane.INFORMATION_MESSAGE);
						return;
				}	
				else {
					trace("[verifySignerCert]TreePath last component: " + treePath.getLastPathComponent());

					DefaultMutableTreeNode node = (DefaultMutableTreeNode)
						treePath.getLastPathComponent();
							
					// Tree nodes are expected to be TreeSign.SignEntry, which carries the
					// certificate, times and timestamp count.
					TreeSign.SignEntry  sEntry = (TreeSign.SignEntry) node;
					stringCert = sEntry.getCert();
					
					trace("[verifySignerCert]Certificate: " + stringCert);	
					
					// Display pattern comes from the "cert.date" setting, "dd/MM/yyyy 'h.'
					// HH.mm.ss" by default; with no signing time, signTime stays null.
					SimpleDateFormat sdfOutput = new SimpleDateFormat(
						FPMainFrame.cfg.getElement("cert.date", 
						"dd/MM/yyyy 'h.' HH.mm.ss"));						
						
					if (sEntry.getSigningTime() != null)
							signTime = sdfOutput.format(sEntry.getSigningTime());					
					//timestamped signatures use type 1, the others type 2
					if (sEntry.hasTS() > 0)
						signTimeType = 1;
					else
						signTimeType = 2;
					
					validationTime = sEntry.getValidationTime();
					
					trace("[verifySignerCert]SignTime: " + signTime);
					// Parsing the certificate text may throw CapiException, which the outer catch
					// turns into the not-valid warning.
					Certificate cert = new Certificate(stringCert.getBytes());
					try  {                
						 	// The current UI opens the certificate form directly; the legacy UI
						 	// uses the worker and dialog path below.
						 	if (!FPMainFrame.bLegacyUI){                
								Utils.openFormCertificate(FPMainFrame.parentFrame, cert);                
							} 
							 else  {              		 
								ShowDBCertDialog certDialog = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
								ShowDBCertWK workerCertDetail = new ShowDBCertWK(certDialog, cert, signTime, signTimeType, validationTime);
								// The worker is started before setVisible because a modal dialog
								// blocks this thread until it is closed.
								workerCertDetail.start();
								certDialog.setVisible(true);
							}
							
						}
						catch (Exception e)
						{
							e.printStackTrace();
				    		JOptionPane.showMessageDialog(
				                    this,
				                    e.getMessage(), "Error",
				                    JOptionPane.ERROR_MESSAGE);
						}	
				}					
		}
		catch (CapiException e)
		{
            trace("[verifySignerCert] Capi Exception " + e.getErrorCode() + ": " + e.getMessage());
			JOptionPane.showMessageDialog(
				this,
				FPMainFrame.dictionary.getString("SignVerifyList.Error.CertNotValid"),
				FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
				JOptionPane.WARNING_MESSAGE);				
		}
	}
	
	/**
	 * Offers each CA certificate set by setCertificatesToImport for import into the certificate
	 * store, one confirmation at a time. End-entity certificates are skipped without asking, and
	 * the list is emptied afterwards, so each batch is offered only once.
	 */
	private void importCACert() {
		if (certToImport.length == 0) {
			trace("[importCaCert] No cert to import...exiting");
			return;
		}
          
		// One import dialog is created and reused for every certificate accepted in the loop.
		ImportCDBFromEnvDialog dialog =
			new ImportCDBFromEnvDialog(FPMainFrame.parentFrame, null);
                     
		trace("[importCaCert] Tryng to import " + certToImport.length + " certificates");
		String importMessage = null;
		for (int i=0; i<certToImport.length; i++) {
			importMessage = prepareImportMsg(certToImport[i]);
			if (importMessage == null) continue;
			// Declining a certificate skips only that one; the loop goes on with the next.
			if (Utils.showConfirmDialog(
				this,
				prepareImportMsg(certToImport[i]),
				FPMainFrame.dictionary.getString("SignList.ImportCert.title"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE)
				!= JOptionPane.YES_OPTION)
					continue;
			Point onScreenLocation = this.getLocationOnScreen();
			Dimension parentSize = this.getSize();
			Dimension dialogSize = dialog.getSize();
			// Centers the dialog over this panel: with the panel 600 wide at x 100 and the dialog
			// 400 wide, x = (600-400)/2+100 = 200.
			dialog.setLocation((parentSize.width-dialogSize.width)/2+onScreenLocation.x,
							   (parentSize.height-dialogSize.height)/2+onScreenLocation.y);
			ImportCDBCertWK workerCertImp = new ImportCDBCertWK(dialog, false, certToImport[i]);
			// As with the certificate dialog, the worker starts before the modal dialog is shown,
			// because showing it blocks.
			workerCertImp.start();
			dialog.setVisible(true);
		}
		certToImport = new Certificate[0];
	}
	
	/**
	 * Builds the import confirmation text with name, validity and SHA1 and MD5 fingerprints, or
	 * returns null for end-entity certificates. If the dates or fingerprints fail, only the name
	 * is shown; if the certificate cannot be read as a store item, the warning is appended.
	 */
	private String prepareImportMsg(Certificate cert) {
		String message = null;
		String format = FPMainFrame.cfg.getElement("cert.date", 
			"dd/MM/yyyy 'h.' HH.mm.ss");		
		try {
			message = FPMainFrame.dictionary.getString("SignList.ImportCert.message") + "\n\n" +
				FPMainFrame.dictionary.getString("SignList.ImportCert.Name") + " " + cert.getName() + 
				"\n" +
				FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityFrom") + " " + cert.getValidityNotBefore(format) + " " +						
				FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityTo") + " " + cert.getValidityNotAfter(format) + "\n" +
				FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.SHA1") + " " + cert.getFingerprint("SHA1") + "\n" +
				FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.MD5") + " " + cert.getFingerprint("MD5");
		} catch (CapiException e) {	
			trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());	
			message = FPMainFrame.dictionary.getString("SignList.ImportCert.message") + "\n\n" +
				FPMainFrame.dictionary.getString("SignList.ImportCert.Name") + " " + cert.getName();
		}						
		try {			
			CertDBItem item = new CertDBItem(null, cert.getEncoded().getBytes());
			// type 1: end entity, type 4: root, type 0: unknown
			if (item.getType() == 1) {
				trace("[prepareImportMsg] End-entity certificate found: no import required");
				return null;
			} else if (item.getType() == 4 || item.getType() == 0) {
				trace("[prepareImportMsg] Root or unknown certificate found: adding warning message");
				message += "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.warning");				
			}
		} catch (CapiException e) { 
			trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());
			message += "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
		}
		return message; 
	}	
	
	/**
	 * Writes to the application's log output, prefixed with the class tag so lines from this panel
	 * can be told apart.
	 */
	private void trace(String msg){
        SaveOutput.println("[SignVerifyList]" + msg);    
    }
    
}
