/*
 * Swing panel that shows the result of verifying a signed document as a tree table of signers and
 * lets the user act on the selected row. One of the setters (P7 envelope, verification data, XML
 * envelope or PDF) stores the document in a field, builds a TreeSign model from it, wraps it in a
 * TreeSignTable with per-type renderers and rebuilds the panel's grid layout. The action methods
 * then read the table selection and branch on which document field is non-null, opening
 * certificate details, timestamp details, PDF revision or XML resource previews, or a PDF report
 * built by a background worker. A lower panel holds the path where the extracted content is saved,
 * and previews of P7 content go through a temp copy whose ownership is tracked by tempFileCreated.
 */
package it.sellatec.ellips.fp;

import it.sellatec.dts.draft15_rfc.crypto.api.TSTInfo;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.xml.parser.CounterSignedXMLEnvelope;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.bean.VerifyData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.util.encoders.Hex;

/**
 * Panel placed inside a VerifyDialog; jPanelInfos (centre) holds the signer tree and action
 * buttons, jPanelSave (south) holds the destination path for the extracted content.
 */
public class VerifySignList extends JPanel {

	/**
	 * Owning dialog, used for the verified file name, the plain file path, the current file name,
	 * the list of temp files to erase and its own parent frame for child dialogs.
	 */
	VerifyDialog parent;
	
	/**
	 * Overriding getInsets gives both sub-panels a fixed 3 pixel padding inside their etched
	 * borders, whatever the look and feel would return.
	 */
	JPanel jPanelInfos  = new JPanel() {
	    public Insets getInsets() {
	        return new Insets(3,3,3,3);
	    }
	};
	JPanel jPanelSave  = new JPanel() {
	    public Insets getInsets() {
	        return new Insets(3,3,3,3);
	    }
	};

	GridBagLayout gridBagLayoutSignerList = new GridBagLayout();
	JLabel jLabelHeader = new JLabel();
	JLabel jLabelDecipher = new JLabel();
	JButton jButtonVerifySigner = new JButton();
	JButton jButtonViewSignedResource = new JButton();
	JButton jButtonViewPDFRev = new JButton();
	JButton jButtonVerifyTS = new JButton();
	JButton jButtonSaveReport = new JButton();

	JButton    jButtonView     = new JButton();
	JButton    jButtonSEBrowse = new JButton();
	JTextField jTextFieldSEPath = new JTextField();
	JLabel     jLabelSEPath = new JLabel();
	/**
	 * Directory the save-path file chooser opens in, recomputed on every browse from the last
	 * remembered save directory.
	 */
	private    String fileSearchPath = null;
	private    String fileFilter        = "*";
	/**
	 * Bare name of the signed or plain file; it names the temp preview copy ("~" + filename),
	 * preselects the chooser and supplies the titles of the XML dialogs.
	 */
	private    String filename     = null;
	/**
	 * CA certificates waiting to be offered for import; an empty array means nothing is pending,
	 * and importCACert empties it again after one pass.
	 */
	private    Certificate[] certToImport = new Certificate[0];
	
	/**
	 * Status icons are loaded once from classpath resources and shared by the static renderer
	 * classes below.
	 */
	private static ImageIcon imageSignOk = new ImageIcon(VerifySignList.class.getResource("/images/ok16.png"));
	private static ImageIcon imageSignWrong = new ImageIcon(VerifySignList.class.getResource("/images/ko16.png"));
    private static ImageIcon oro = new ImageIcon(VerifySignList.class.getResource("/images/ts16.png"));
    private static ImageIcon imageSignWarn = new ImageIcon(VerifySignList.class.getResource("/images/warning16.png"));

	/**
	 * Document under verification; which of these fields is non-null selects the code path in the
	 * action methods, and the setters assign them independently of each other.
	 */
	SignEnvelope sEnv = null;
	CiphEnvelope eEnv = null;
	SignedXMLEnvelope XMLEnv = null;
	it.sellatec.ellips.capi.pdf.SignedPDF PDFEnv = null;
	VerifyData verifyData = null;

	/**
	 * Created by the setters; every action method dereferences it to read the selected tree path,
	 * so they rely on a setter having been called first.
	 */
	TreeSignTable treeTable = null;
	/**
	 * Returned by saveFile when no destination path was typed; kept apart from the CAPI error
	 * codes that saveFile also returns.
	 */
	public static final int SAVE_REJECTED = 100;
	/**
	 * True only while a temp copy written by this panel exists, so deleteFileFromTemp never
	 * removes a file the panel did not create.
	 */
	private boolean tempFileCreated = false;
	/**
	 * Set by setSignedFilenameDetach; it locks the save path controls and keeps the P7 and
	 * verification-data layouts from re-adding them.
	 */
	private boolean detached = false;
	/**
	 * Slot 0 receives the number of root children produced by the outer P7 envelope, and slot i (1
	 * to 4) the number of root children added by nested level i, as filled in
	 * createModel(SignEnvelope).
	 */
	int[] lineInNestedEnvelope = {0,0,0,0,0};
	/**
	 * Nested SignEnvelope and SignedPDF objects opened while building a P7 model, in the order
	 * they were found.
	 */
	protected Vector nestedEnvelopes = new Vector();
	JScrollPane jspTree = null ;
	
	/**
	 * Any exception thrown while building the components is only printed, so the panel can come up
	 * partly initialised instead of failing the dialog.
	 */
	public VerifySignList(VerifyDialog parent) {
		try {
			this.parent = parent;
			jbInit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
  
	/**
	 * Builds the initial layout used before any document is set: the hidden decipher label and the
	 * preview button in the info panel, and label, path field and browse button stacked in the
	 * save panel. Each button is wired to its private action method here.
	 */
	private void jbInit() throws Exception {
		setLayout(new BorderLayout(15,15));
		
		jPanelInfos.setLayout(new GridBagLayout());
		jPanelInfos.setBorder(BorderFactory.createEtchedBorder());
		
		jPanelSave.setLayout(new GridBagLayout());
		jPanelSave.setBorder(BorderFactory.createEtchedBorder());

		jLabelHeader.setFont(FPMainFrame.currentFont);
		jLabelHeader.setText(FPMainFrame.dictionary.getString("VerifySignList.Header.label"));
		jLabelHeader.setVisible(true); 
		jLabelDecipher.setFont(FPMainFrame.currentFont);
		jLabelDecipher.setText(FPMainFrame.dictionary.getString("VerifySignList.jLabelDecipher.label"));
		// Hidden until setEncryptedEnvelope is called with a non-null envelope.
		jLabelDecipher.setVisible(false); 

		jButtonViewPDFRev.setActionCommand("viewPDFRevision");
		jButtonViewPDFRev.setFont(FPMainFrame.currentFont);
		jButtonViewPDFRev.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonViewPDFRevision.label"));
		jButtonViewPDFRev.addActionListener(
		new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				viewPDFRevision();
			}
		});
		
		jButtonViewSignedResource.setActionCommand("viewSignedResource");
		jButtonViewSignedResource.setFont(FPMainFrame.currentFont);
		jButtonViewSignedResource.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonViewSignedResource.label"));
		jButtonViewSignedResource.addActionListener(
		new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				viewSignedResource();
			}
		});
		
		jButtonVerifyTS.setActionCommand("verifyTSList");
		jButtonVerifyTS.setFont(FPMainFrame.currentFont);
		jButtonVerifyTS.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonVerifyTS.label"));
		jButtonVerifyTS.addActionListener(
		new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				verifyTSList();
			}
		});

		jButtonSaveReport.setActionCommand("saveReport");
		jButtonSaveReport.setFont(FPMainFrame.currentFont);
		jButtonSaveReport.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonSaveReport.label"));
		jButtonSaveReport.addActionListener(
		new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				saveReport();
			}
		});
		
		jButtonVerifySigner.setFont(FPMainFrame.currentFont);
		jButtonVerifySigner.setText(FPMainFrame.dictionary.getString("VerifySignList.ButtonVerifySigner.label"));
		jButtonVerifySigner.addActionListener(
		new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				verifySignerCert();
			}
		});
		// The signer-certificate button is only added to a panel once a document setter lays out
		// the tree.
		jButtonVerifySigner.setVisible(true);
		jButtonView.setFont(FPMainFrame.currentFont);
		jButtonView.setText(FPMainFrame.dictionary.getString("VerifySignList.ButtonView.label"));
		jButtonView.addActionListener(
		new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				showPreview();
			}
		});

	    jButtonSEBrowse.setFont(FPMainFrame.currentFont);
	    jButtonSEBrowse.setText(FPMainFrame.dictionary.getString("VerifySignList.ButtonBrowse.label"));
	    jButtonSEBrowse.addActionListener(
	    		new java.awt.event.ActionListener() {
	    			public void actionPerformed(java.awt.event.ActionEvent e) {
	    				browseFiles();
	    			}
	    		});
		
		jLabelSEPath.setFont(FPMainFrame.currentFont);
		jLabelSEPath.setText(FPMainFrame.dictionary.getString("VerifySignList.labelSEPath.label"));

		jTextFieldSEPath.setFont(FPMainFrame.currentFont);
		jTextFieldSEPath.setColumns(35);

		// Weight 1.0 in both directions lets the label take the spare space, which pushes the view
		// button to the east edge of the row below.
		jPanelInfos.add(jLabelDecipher,new GridBagConstraints(0,0,1,1,1.0,1.0,
			GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,5,10),0,0));
		jPanelInfos.add(jButtonView,new GridBagConstraints(0,1,1,1,0.0,0.0,
			GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,2,2,2),0,0));

		jPanelSave.add(jLabelSEPath,new GridBagConstraints(0,0,1,1,0.0,1.0,
			GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		jPanelSave.add(jTextFieldSEPath  , new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 2, 2, 1), 0, 0));
		jPanelSave.add(jButtonSEBrowse  , new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 2, 2), 0, 0));
		add(jPanelInfos,BorderLayout.CENTER);
		add(jPanelSave,BorderLayout.SOUTH);
	}

	/**
	 * Lets the owner hide the whole destination-path area, for example when nothing needs saving.
	 */
	public void showPanelSave(boolean show) {
		jPanelSave.setVisible(show);
	}

	public void showButtonView(boolean show) {
	    jButtonView.setVisible(show);
	}
	   
	/**
	 * Opens a file chooser to pick where the extracted content is written and puts the chosen
	 * absolute path into the path field.
	 */
	void browseFiles() {

	    // The look and feel is captured before any change so it can be restored after the dialog,
	    // since UIManager is global to the application.
	    LookAndFeel previousLF = UIManager.getLookAndFeel();
	    JFileChooser fd = new JFileChooser();
	    
	    try
	    {
	      // When Nimbus is forced, the chooser's UI is refreshed and Nimbus set before the dialog
	      // opens; a failure to switch is ignored and the chooser keeps the current look.
	      if ((FPMainFrame.bForceFileChooserNimbus))
	      {
	        fd.updateUI();
	        UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
	        FileProtector.refreshUI(fd, false);
	      }
	    }
	    catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {}
	    
	    // Starts in the last directory remembered by a verify save, falling back to the user's
	    // home directory.
	    fileSearchPath = (FPMainFrame.LAST_VERIFY_SAVE_PATH != null) ? FPMainFrame.LAST_VERIFY_SAVE_PATH : System.getProperty("user.home");
	    
	    fd.setDialogTitle(FPMainFrame.dictionary.getString("VerifySignList.FileDialog.title"));
	    fd.setFont(FPMainFrame.currentFont);
	    
	    if (fileSearchPath != null) {
	      fd.setCurrentDirectory(new File(fileSearchPath));
	    }
	    
	    // Preselecting the current file name means the chooser already has a selected file when it
	    // opens.
	    fd.setSelectedFile(new File(filename));
	    
	    // When the configured file selector is active, the application's own file view and file
	    // system view are installed, and the same system view is also handed to the shared
	    // fileSelector.
	    if (FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false))
	    {
	      FPFileView fpFV = new FPFileView();
	      FPFileSystemView fpSV = new FPFileSystemView();
	      FPMainFrame.fileSelector.setFileSystemView(fpSV);
	      fd.setFileView(fpFV);
	      fd.setFileSystemView(fpSV);
	    }
	    
	    int returnVal = JFileChooser.APPROVE_OPTION;
	    
	    // The dialog result is reassigned here, so the APPROVE_OPTION initialiser above has no
	    // effect on the outcome.
	    returnVal = fd.showOpenDialog(this);
	    
	    try {
	      if (FPMainFrame.bForceFileChooserNimbus)
	      {
	        UIManager.setLookAndFeel(previousLF);
	      }
	    }
	    catch (UnsupportedLookAndFeelException e) {}
	    
	    // Zero is JFileChooser.APPROVE_OPTION, so the path field changes only when the user
	    // confirms.
	    if (returnVal == 0) {
	      jTextFieldSEPath.setText(fd.getSelectedFile().getAbsolutePath());
	    }
	    
	    // Runs whenever the chooser still reports a selected file, which can include a cancelled
	    // dialog because a file was preselected, and updates the shared last-save directory.
	    if (fd.getSelectedFile() != null) {
	      FPMainFrame.LAST_VERIFY_SAVE_PATH = fd.getSelectedFile().getParent();
	    }
	}
	
  /**
   * Wraps the model in a TreeSignTable and maps each column class the model reports to a renderer;
   * Boolean.TYPE and Integer.TYPE match columns declared with primitive classes, while String and
   * Object share the string renderer.
   */
  protected TreeSignTable createTreeTable(TreeTableModel model) {

    TreeSignTable treeTable = new TreeSignTable(model);

    // Renderers for the column types shown in the tree table.
    treeTable.setDefaultRenderer(Date.class, new SignsDateRenderer());
    treeTable.setDefaultRenderer(Object.class, new SignsStringRenderer());
    treeTable.setDefaultRenderer(Boolean.TYPE, new SignsBooleanRenderer());
    treeTable.setDefaultRenderer(EnvelopeInfo.class , new SignsEnvInfoRenderer() );
    treeTable.setDefaultRenderer(Integer.TYPE, new SignsIntRenderer());
    treeTable.setDefaultRenderer(String.class, new SignsStringRenderer());

    return treeTable;

  }
  
  /**
   * Renders date columns as "dd/MM/yy HH:mm:ss" centred, with "----" for a missing date.
   */
  public static class SignsDateRenderer extends DefaultTableCellRenderer
  {
    SimpleDateFormat sdfInput;
    
    public void setValue(Object value)
    {
      // The format is created lazily on first render and then reused by this renderer instance.
      if (sdfInput == null) {
        sdfInput = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
      }
      setText((value == null) ? "----" : sdfInput.format(value));
      
      setHorizontalAlignment(JLabel.CENTER);
    }
  }
  
  /**
   * Renders validity flags as icons: a value whose text is "false" gets the error icon, anything
   * else the ok icon, both centred (alignment 0 is SwingConstants.CENTER).
   */
  public static class SignsBooleanRenderer
  extends DefaultTableCellRenderer
{
	  
public void setValue(Object value) {
	  
	  if (value.toString() == "false") {
		  setIcon(imageSignWrong);
		  setHorizontalAlignment(0);
	  }
	  else {
		  setIcon(imageSignOk);
		  setHorizontalAlignment(0);
	  }
  }
}

  /**
   * Renders the envelope-information column as a status icon plus a tooltip built from the
   * EnvelopeInfo of the row.
   */
  public static class SignsEnvInfoRenderer extends DefaultTableCellRenderer
  {
    
    public void setValue(Object value) {
      
      EnvelopeInfo env = (EnvelopeInfo)value;
 
      // Three outcomes: an invalid signature gets the error icon; a valid one gets the warning
      // icon if it carries an error message or is PAdES without the BES level; otherwise the ok
      // icon.
      if (!env.isSignValid()) {
                  setIcon(imageSignWrong);
                  setHorizontalAlignment(0);
      }
      else
      {
          if ( (env.getErrMsg() != null) || (env.isPADES() && !(env.isBES())) )
          {
              setIcon(imageSignWarn);
              setHorizontalAlignment(0);
          }
          else
          {
                  setIcon(imageSignOk);
                  setHorizontalAlignment(0);
           }
      }
      
      String errorMessage = ""; 
      
      // The tooltip shows the error message when there is one; otherwise it lists informational
      // details instead.
      if (env.getErrMsg() != null)errorMessage += env.getErrMsg() + "<br>" ;
      
      if (!(errorMessage.equals("") ) )
      {
          setToolTipText(errorMessage);
      }
      else
      {
       //mostra altre info di tipo non errore
       String title = "<b>"+FPMainFrame.dictionary.getString("VerifySignList.signInfoTitle")+"</b>";
       // The "<html>" prefix and the title are added only when a hash algorithm is known; for
       // example hash "SHA-256", key length 2048 and level 1 give title, a hash line and a
       // key-length line, with no level line because only levels above 1 are shown.
       String s= (env.getHashAlg()==null)?"":"<html>" + title + "<br>" + FPMainFrame.dictionary.getString("VerifySignList.hashAlgName") + " " + env.getHashAlg();
       s = s + ((env.getPubKeyLen()==0)?"":"<br>" + FPMainFrame.dictionary.getString("VerifySignList.keyLen") + " " + env.getPubKeyLen() ); 
       if (env.getLevel() > 1) s += "<br>"+FPMainFrame.dictionary.getString("VerifySignList.EnvelopeLevel")+" " +  env.getLevel();
       if (env.isPADES() && !env.isBES()) s += "<br>"+FPMainFrame.dictionary.getString("VerifySignList.PadesBasic.warning");
        setToolTipText(s);
      }
  
    }
    
  } 

	/**
	 * Renders the timestamp count column: any count above zero shows the timestamp icon with no
	 * text, zero or less shows a blank cell.
	 */
	public static class SignsIntRenderer
	  extends DefaultTableCellRenderer
	{

	  public void setValue(Object value)
	  {
	    
	    // The value is parsed from its text, so the column must hold something whose toString is
	    // an integer.
	    if ( (Integer.parseInt(value.toString()) > 0))
	    {
	      setIcon(oro);
	      setText(null);
	      
	      setHorizontalAlignment(0);
	    }
	    else
	    {
	      setIcon(null);
	      setText(" ");
	      setHorizontalAlignment(0);
	    }
	  }
	}
	
    /**
     * Default renderer for text and untyped cells; null becomes three spaces so the row keeps its
     * height.
     */
    static class SignsStringRenderer extends DefaultTableCellRenderer {

    	public SignsStringRenderer()
    	{
    	}
      public void setValue(Object value) {
          setText((value == null) ? "   " : value.toString());
      }
  }

  
  /**
   * Model for pre-computed verification data: TreeSign fills its root from the VerifyData and the
   * root becomes the model's root.
   */
  protected TreeTableModel createModel(VerifyData verifyData) {


    TreeSign treeSign = new TreeSign();
    treeSign.createTree(treeSign.getRoot(), verifyData);
    return new TreeSignModel(treeSign.getRoot());
  }


  /**
   * Model for an XML signature; the tree is built in one call with no extra passes.
   */
  protected TreeTableModel createModel(SignedXMLEnvelope xml) {


    TreeSign alberoFirme = new TreeSign();
    alberoFirme.createTree(alberoFirme.getRoot(), xml);

    return new TreeSignModel(alberoFirme.getRoot());
  }

  /**
   * Model for a signed PDF: the current revision's signatures first, then every earlier signed
   * revision, then a reordering pass over the whole tree.
   */
  protected TreeTableModel createModel(it.sellatec.ellips.capi.pdf.SignedPDF pdf) {


    TreeSign alberoFirme = new TreeSign();
    alberoFirme.createTree(alberoFirme.getRoot(), pdf, false);

    // add the previous signature revisions
    try {
        // Errors while listing or reading revisions are only traced, so the model still shows
        // whatever was added before the failure.
        if (pdf.hasPreviousSignatureRevisions()) {
            trace("[createModel] Checking previous signature revisions ...");

            String[] revNames = pdf.getPreviousSignatureRevisionNames();
            trace("[createModel] PDF revision <"+pdf.getName()+"> has "+revNames.length+" previous signature revisions");

            for (int i=0; i < revNames.length; i++) {
                trace("[createModel] PDF revision idx "+i+" name: <"+revNames[i]+">");
            }

            InputStream is = null;
            // Each revision is read from its own stream, parsed as a SignedPDF and attached below
            // the root's current last leaf rather than the root itself; the true flag marks it as
            // an earlier revision.
            for (int i=0; i < revNames.length; i++) {
                is = pdf.getPreviousSignatureRevision(revNames[i]);
                it.sellatec.ellips.capi.pdf.SignedPDF newPdf = null;
                try {
                    newPdf = new it.sellatec.ellips.capi.pdf.SignedPDF(is);
            
                    // Aggiungo le informazioni nell'albero (link al child node)
                    alberoFirme.createTree(alberoFirme.getRoot().getLastLeaf(), newPdf, true);
                } finally {
                    if (newPdf != null) {
                        try { newPdf.close(); } catch (Exception ex) { trace("[createModel] Cannot close revision: "+ex.getMessage()); }
                    }
                    if (is != null) {
                        try { is.close(); } catch (IOException ex) { trace("[createModel] Cannot close revision stream: "+ex.getMessage()); }
                    }
                }
            }

        } // end if
        else {
            trace("[createTree] PDF revision <"+pdf.getName()+"> has not previous signature revisions");
        }
    } catch (CapiException e) {
        trace("[createTree] Error checking previous revision, Revision: "+pdf.getName()+" Error: "+e.getMessage());
    }
    // reverseOrderTree runs after all revisions are attached, so it sees the complete tree.
    alberoFirme.reverseOrderTree(alberoFirme.getRoot()); 
    return new TreeSignModel(alberoFirme.getRoot());
  }

  /**
   * Model for a P7 envelope, following up to four levels of nesting. Each pass looks at the
   * current envelope's file name: if stripping the signed extension leaves a PDF name, the content
   * is saved to temp, opened as a SignedPDF with its revisions, added at level i+1 and the loop
   * ends; if it leaves another signed name, or the content is detected as a signed envelope, it is
   * saved, reloaded as a SignEnvelope, added at level i+1 and becomes the current envelope.
   * Anything else ends the loop.
   */
  protected TreeTableModel createModel(SignEnvelope se) {


	    TreeSign alberoFirme = new TreeSign();
	    alberoFirme.createTree(alberoFirme.getRoot(), se);
	    // Records how many root rows the outer envelope produced before nested levels are
	    // appended.
	    lineInNestedEnvelope[0]= alberoFirme.getRoot().getChildCount();
	    SignEnvelope nestedSe = se;
	    // check for nested signed envelopes
	    String envName = se.getEnvelopeFileName();
		File envFile = new File(envName);
		envName = envFile.getName();
	    for (int i = 1; i<5 ; i++) //check if Envelope contains a Envelope
		{
		 String envContent = null;
	     trace("Check if Signed Envelope contains another Signed Envelope...."+ envName);
	     String envNameUpper = envName.toUpperCase();
	     // A name not ending with the configured signed extension (default p7m, compared
	     // case-insensitively) cannot hold a nested envelope, which ends the scan.
	     if (!envNameUpper.endsWith(FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase()))
	         break;
		 // Drops the extension and its dot: with the default extension, "contract.pdf.p7m" becomes
		 // "contract.pdf" and "doc.p7m.p7m" becomes "doc.p7m".
		 envContent = envName.substring(0,envName.length()-FPMainFrame.cfg.getElement("signed.extension","p7m").length()-1 );
	   	 if (envContent.toUpperCase().endsWith(FPMainFrame.cfg.getElement("pdf.extension","pdf").toUpperCase()))
	   	 {
	     	trace("Signed Contents filename has PDF Extension (pdf) " + envContent);
	     	
	     	try {
	        // The content is written to a "~"-prefixed file in the configured temp directory (user
	        // home by default) and marked for deletion when the JVM exits.
	        File f = new File(FPMainFrame.cfg.getPathname("temp.dir", System.getProperty("user.home")) + "~" + envContent);
	    	f.deleteOnExit();
	    	nestedSe.saveData(f.getAbsolutePath());
	        SignedPDF pdf = new SignedPDF(f.getAbsolutePath());
	    	// A PDF with neither a signature nor earlier signed revisions adds nothing to the tree
	    	// and ends the scan.
	    	if (!pdf.isSigned() && !(pdf.hasPreviousSignatureRevisions()))
	    	{
	            trace(" PDF revision is not signed and no previous revision found.");
	            break;
	    	}	
	        // Aggiungo le informazioni nell'albero (link al child node)

	        alberoFirme.createTree(alberoFirme.getRoot().getLastLeaf(), pdf, false,i+1);

	        try {
	            if (pdf.hasPreviousSignatureRevisions()) {
	                trace("[createModel] Checking previous signature revisions ...");

	                String[] revNames = pdf.getPreviousSignatureRevisionNames();
	                trace("[createModel] PDF revision <"+pdf.getName()+"> has "+revNames.length+" previous signature revisions");

	                for (int rv=0; rv < revNames.length; rv++) {
	                    trace("[createModel] PDF revision idx "+rv+" name: <"+revNames[rv]+">");
	                }

	                InputStream is = null;
	                for (int rv=0; rv < revNames.length; rv++) {
	                    is = pdf.getPreviousSignatureRevision(revNames[rv]);
	                    SignedPDF newPdf = null;
	                    try {
	                        newPdf = new SignedPDF(is);
	                
	                        // Aggiungo le informazioni nell'albero (link al child node)
	                        alberoFirme.createTree(alberoFirme.getRoot().getLastLeaf(), newPdf, true,i+1);
	                    } finally {
	                        if (newPdf != null) {
	                            try { newPdf.close(); } catch (Exception ex) { trace("[createModel] Cannot close revision: "+ex.getMessage()); }
	                        }
	                        if (is != null) {
	                            try { is.close(); } catch (IOException ex) { trace("[createModel] Cannot close revision stream: "+ex.getMessage()); }
	                        }
	                    }
	                }

	            } // end if
	            else {
	                trace("[createTree] PDF revision <"+pdf.getName()+"> has not previous signature revisions");
	            }
	        } catch (CapiException e) {
	            trace("[createTree] Error checking previous revision, Revision: "+pdf.getName()+" Error: "+e.getMessage());
	        }
	        
	        // The nested PDF becomes PDFEnv, so PDF actions such as revision preview and PDF
	        // timestamps apply to it, and the scan stops because a PDF holds no further P7
	        // envelope.
	        nestedEnvelopes.add(pdf);
	        PDFEnv = pdf;
	        break;
	    	}
	        catch (Exception et) {
	        et.printStackTrace();
	    	}
	     }
	    // When the stripped name does not already end with the signed extension, the content
	    // itself is inspected; if it is a signed envelope a synthetic name such as
	    // "nested_1_invoice.p7m" is built so the check below accepts it.
	    if (envContent.toUpperCase().endsWith(FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase()))
	    trace("Signed Contents filename has Signed Extension (p7m) " + envContent);	
	    else if (nestedSe.isContentADERSignedEnvelope()) {
			trace("Envelope contains another Signed Envelope....");
	     	envContent ="nested_"+i+"_"+envName  ;
	    	}
		else if (nestedSe.isContentPEMorBase64SignedEnvelope()) {
			trace("Envelope contains another Signed Envelope....");
	    	envContent ="nested_"+i+"_"+envName ;
	    	}
		
	    if (envContent.toUpperCase().endsWith(FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase()))
	    	{
			trace("Signed Envelope contains another Signed Envelope...."+ envContent);
	     	try {
	        File f = new File(FPMainFrame.cfg.getPathname("temp.dir", System.getProperty("user.home")) + "~" + envContent);
	    	f.deleteOnExit();
	    	nestedSe.saveData(f.getAbsolutePath());
	    	// The saved content is reloaded as a fresh SignEnvelope, which becomes the envelope
	    	// inspected by the next pass of the loop.
	    	nestedSe = new SignEnvelope();
	    	nestedSe.load(f.getAbsolutePath());
	    	
	        // Aggiungo le informazioni nell'albero (link al child node)
	        int children = alberoFirme.getRoot().getChildCount();
	        alberoFirme.createTree(alberoFirme.getRoot().getLastLeaf(), nestedSe, false, i+1);
	        // Stores the number of root rows this level added; for example 3 rows before and 5
	        // after gives 2 in slot i.
	        lineInNestedEnvelope[i]=alberoFirme.getRoot().getChildCount()-children;
			envName = nestedSe.getEnvelopeFileName();
			envFile = new File(envName);
			envName = envFile.getName();
			nestedEnvelopes.add(nestedSe);
	    	// The innermost P7 envelope replaces sEnv, so saving, preview and P7 timestamp actions
	    	// work on the deepest content found.
	    	sEnv=nestedSe;
	    	}
	    	catch (Exception et) {
	    		et.printStackTrace();
	    	}
		 	}
	    else
	        break;
	     }
	    
	    return new TreeSignModel(alberoFirme.getRoot());
	  }
	
  /**
   * Sets widths for the name, signer, validity and timestamp columns and removes the
   * envelope-information column from the view; removeColumn only affects the column model, the
   * data stays in the table model. Needs treeTable to be set.
   */
  private void setXMLColumnPreferences() {

	    TableColumn column;

	    // Cover
	    column = treeTable.getColumnModel().getColumn(0);
	    column.setPreferredWidth(375);

	    // Signer
	    column = treeTable.getColumnModel().getColumn(1);
	    column.setPreferredWidth(120);

	    // valida
	    column = treeTable.getColumnModel().getColumn(2);
	    column.setPreferredWidth(22);

	    // Timestamp
	    column = treeTable.getColumnModel().getColumn(3);
	    column.setPreferredWidth(40);

	    //envelopeInfo
	    
	    TableColumnModel tcm = treeTable.getColumnModel();
		column = tcm.getColumn(4);
		tcm.removeColumn(column);
		
	}

  /**
   * P7 envelopes and verification data share the XML column layout.
   */
  private void setP7ColumnPreferences() {
	  setXMLColumnPreferences();
  }

  /**
   * Same first four widths as the XML layout with a narrower name column, and the
   * envelope-information column is kept at 80 pixels so the PAdES status icon shows.
   */
  private void setPDFColumnPreferences() {

	    TableColumn column;

	    // Cover
	    column = treeTable.getColumnModel().getColumn(0);
	    column.setPreferredWidth(300);

	    // Signer
	    column = treeTable.getColumnModel().getColumn(1);
	    column.setPreferredWidth(120);

	    // Validita'
	    column = treeTable.getColumnModel().getColumn(2);
	    column.setPreferredWidth(22);

	    // Timestamp
	    column = treeTable.getColumnModel().getColumn(3);
	    column.setPreferredWidth(40);

	    //envelopeInfo
	    
	    column = treeTable.getColumnModel().getColumn(4);
	    column.setPreferredWidth(80);
  }
  
  /**
   * Sets the XML signature. A non-null envelope gets a new tree table and an info grid with the
   * resource-view button at the top right, the tree across three columns in row 2, and report,
   * timestamp and certificate buttons in row 3; the save panel is removed from this panel. Null
   * restores the initial layout of both sub-panels.
   */
  public void setXMLSignedEnvelope(SignedXMLEnvelope se) {
	  XMLEnv = se;
	  if(se != null) {
		  TreeTableModel model = createModel(se);
		  treeTable = createTreeTable(model);

		  // Forzo il font scelto da preferences
		  treeTable.setFont(FPMainFrame.currentFont);
		  // The tree table will be painted white when painting the rows that
		  // weren't explicitly painted.
		  treeTable.setBackground(Color.white);
		  // Set the preferred viewport size for the tree table.
		  treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
		  treeTable.getTableHeader().setFont(FPMainFrame.currentFont);
		  setXMLColumnPreferences();

		  jspTree = new JScrollPane(treeTable);
		  jspTree.getViewport().setBackground(Color.lightGray);
		  // The info panel is cleared and rebuilt on every call, so calling a setter again
		  // replaces the previous tree instead of adding a second one.
		  jPanelInfos.removeAll();
		  jPanelInfos.add(jLabelDecipher,new GridBagConstraints(0,0,1,1,0.0,0.0,
		            GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,5,10),0,0));
		  jPanelInfos.add(jButtonViewSignedResource,new GridBagConstraints(2,0,1,2,0.0,0.0,
					GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,2,2,2),0,0));
		  jPanelInfos.add(jLabelHeader,new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.WEST,
		            GridBagConstraints.HORIZONTAL,new Insets(2,2,1,10),0,0));
		  // Weight 1.0 in both directions and fill BOTH give all spare space to the tree, keeping
		  // the buttons at their preferred sizes.
		  jPanelInfos.add(jspTree,new GridBagConstraints(0,2,3,1,1.0,1.0,GridBagConstraints.NORTH,
		            GridBagConstraints.BOTH,new Insets(0,2,0,2),0,0));
		  jPanelInfos.add(jButtonVerifySigner,
		            new GridBagConstraints(2,3,1,1,0.0,0.0,GridBagConstraints.EAST,
		            GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));
		  jPanelInfos.add(jButtonVerifyTS,
		            new GridBagConstraints(1,3,1,1,2.0,0.0,GridBagConstraints.EAST,
		            GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));
		  jPanelInfos.add(jButtonSaveReport,
		            new GridBagConstraints(0,3,1,1,2.0,0.0,GridBagConstraints.WEST,
		            GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));  
		  remove(jPanelSave);

	  }
	  else{
		  jPanelInfos.removeAll();
		  jPanelInfos.add(jLabelDecipher,new GridBagConstraints(0,0,1,1,1.0,1.0,
		      GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,5,10),0,0));
		  jPanelInfos.add(jButtonView,new GridBagConstraints(0,1,1,1,0.0,0.0,
		      GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,2,2,2),0,0));
		  
		  jPanelSave.removeAll();
		  jPanelSave.add(jLabelSEPath,new GridBagConstraints(0,0,1,1,0.0,1.0,
			GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		  jPanelSave.add(jTextFieldSEPath  , new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 2, 2, 1), 0, 0));
		  jPanelSave.add(jButtonSEBrowse  , new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 2, 2), 0, 0));
	  }
  }

  /**
   * Same layout as the XML setter, but with the PDF revision-preview button in the top right and
   * the PDF column layout; the save panel is removed as well.
   */
  public void setPDFSignedEnvelope(SignedPDF se) {
	  PDFEnv = se;
	  if(se != null) {
		  TreeTableModel model = createModel(se);
		  treeTable = createTreeTable(model);

		  // Forzo il font scelto da preferences
		  treeTable.setFont(FPMainFrame.currentFont);
		  // The tree table will be painted white when painting the rows that
		  // weren't explicitly painted.
		  treeTable.setBackground(Color.white);
		  // Set the preferred viewport size for the tree table.
		  treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
		  treeTable.getTableHeader().setFont(FPMainFrame.currentFont);
		  setPDFColumnPreferences();

		  jspTree = new JScrollPane(treeTable);
		  jspTree.getViewport().setBackground(Color.lightGray);
		  
		  jPanelInfos.removeAll();
		  jPanelInfos.add(jLabelDecipher,new GridBagConstraints(0,0,1,1,0.0,0.0,
				  GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,5,10),0,0));
		  jPanelInfos.add(jButtonViewPDFRev,new GridBagConstraints(2,0,1,2,0.0,0.0,
				  GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,2,2,2),0,0));
		  jPanelInfos.add(jLabelHeader,new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.WEST,
				  GridBagConstraints.HORIZONTAL,new Insets(2,2,1,10),0,0));
		  jPanelInfos.add(jspTree,new GridBagConstraints(0,2,3,1,1.0,1.0,GridBagConstraints.NORTH,
				  GridBagConstraints.BOTH,new Insets(0,2,0,2),0,0));
		  jPanelInfos.add(jButtonVerifySigner,
				  new GridBagConstraints(2,3,1,1,0.0,0.0,GridBagConstraints.EAST,
						  GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));
		  jPanelInfos.add(jButtonVerifyTS,
				  new GridBagConstraints(1,3,1,1,2.0,0.0,GridBagConstraints.EAST,
						  GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));
		  jPanelInfos.add(jButtonSaveReport,
				  new GridBagConstraints(0,3,1,1,2.0,0.0,GridBagConstraints.WEST,
						  GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));  
		  remove(jPanelSave);

	  }
	  else{
		  jPanelInfos.removeAll();
		  jPanelInfos.add(jLabelDecipher,new GridBagConstraints(0,0,1,1,1.0,1.0,
				  GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,5,10),0,0));
		  jPanelInfos.add(jButtonView,new GridBagConstraints(0,1,1,1,0.0,0.0,
				  GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,2,2,2),0,0));
		  
		  jPanelSave.removeAll();
		  jPanelSave.add(jLabelSEPath,new GridBagConstraints(0,0,1,1,0.0,1.0,
				  GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		  jPanelSave.add(jTextFieldSEPath  , new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 2, 2, 1), 0, 0));
		  jPanelSave.add(jButtonSEBrowse  , new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				  ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 2, 2), 0, 0));
	  }
  }


  
  /**
   * Sets pre-computed verification data; the layout mirrors the P7 envelope one, with the preview
   * button at the top right and the save panel kept below the tree.
   */
  public void setVerifyData(VerifyData verifydata) {
	  
	verifyData = verifydata;
	if(verifydata != null) {
		TreeTableModel model = createModel(verifydata);
		  treeTable = createTreeTable(model);

		  // Forzo il font scelto da preferences
		  treeTable.setFont(FPMainFrame.currentFont);
		  // The tree table will be painted white when painting the rows that
		  // weren't explicitly painted.
		  treeTable.setBackground(Color.white);
		  // Set the preferred viewport size for the tree table.
		  treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
		  treeTable.getTableHeader().setFont(FPMainFrame.currentFont);

		  setP7ColumnPreferences();

		  jspTree = new JScrollPane(treeTable);
		  jspTree.getViewport().setBackground(Color.lightGray);
		  jPanelInfos.removeAll();
		  jPanelInfos.add(jLabelDecipher,new GridBagConstraints(0,0,1,1,0.0,0.0,
		            GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,5,10),0,0));
		  jPanelInfos.add(jButtonView,new GridBagConstraints(2,0,1,2,0.0,0.0,
					GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,2,2,2),0,0));
		  jPanelInfos.add(jLabelHeader,new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.WEST,
		            GridBagConstraints.HORIZONTAL,new Insets(2,2,1,10),0,0));
		  jPanelInfos.add(jspTree,new GridBagConstraints(0,2,3,1,1.0,1.0,GridBagConstraints.NORTH,
		            GridBagConstraints.BOTH,new Insets(0,2,0,2),0,0));
		  jPanelInfos.add(jButtonVerifySigner,
		            new GridBagConstraints(2,3,1,1,0.0,0.0,GridBagConstraints.EAST,
		            GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));
		  jPanelInfos.add(jButtonVerifyTS,
		            new GridBagConstraints(1,3,1,1,2.0,0.0,GridBagConstraints.EAST,
		            GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));
		  jPanelInfos.add(jButtonSaveReport,
		            new GridBagConstraints(0,3,1,1,2.0,0.0,GridBagConstraints.WEST,
		            GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));  

		  //*** Promemoria: per layout, pannello firme deve stare in alto e pannello save sotto ***
		  jPanelSave.removeAll();
		  // In detached mode the save panel is left empty, because the content path is fixed by
		  // setSignedFilenameDetach.
		  if (!detached) {
			  // Label across two columns, with the path field and browse button side by side in
			  // row 1.
			  jPanelSave.add(jLabelSEPath,new GridBagConstraints(0,0,2,1,0.0,1.0,
					  GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
			  jPanelSave.add(jTextFieldSEPath  , new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
					  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 2, 2, 1), 0, 0));
			  jPanelSave.add(jButtonSEBrowse  , new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
					  ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 2, 2), 0, 0));    
		  }

	}
	else{
		jPanelInfos.removeAll();
		jPanelInfos.add(jLabelDecipher,new GridBagConstraints(0,0,1,1,1.0,1.0,
			GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,5,10),0,0));
		jPanelInfos.add(jButtonView,new GridBagConstraints(0,1,1,1,0.0,0.0,
			GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,2,2,2),0,0));
		  jPanelSave.removeAll();
		  jPanelSave.add(jLabelSEPath,new GridBagConstraints(0,0,1,1,0.0,1.0,
			GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		  jPanelSave.add(jTextFieldSEPath  , new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 2, 2, 1), 0, 0));
		  jPanelSave.add(jButtonSEBrowse  , new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 2, 2), 0, 0));
	}
  }  
	
	/**
	 * Sets the P7 envelope. Building the model may replace sEnv and PDFEnv with the innermost
	 * nested documents, so after this call sEnv can differ from the argument.
	 */
	public void setSignedEnvelope(SignEnvelope se) {

	  sEnv = se;
	  if(se != null) {
		  TreeTableModel model = createModel(se);
		  treeTable = createTreeTable(model);

		  // Forzo il font scelto da preferences
		  treeTable.setFont(FPMainFrame.currentFont);
		  // The tree table will be painted white when painting the rows that
		  // weren't explicitly painted.
		  treeTable.setBackground(Color.white);
		  // Set the preferred viewport size for the tree table.
		  treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
		  treeTable.getTableHeader().setFont(FPMainFrame.currentFont);

		  setP7ColumnPreferences();

		  jspTree = new JScrollPane(treeTable);
		  jspTree.getViewport().setBackground(Color.lightGray);
		  jPanelInfos.removeAll();
		  jPanelInfos.add(jLabelDecipher,new GridBagConstraints(0,0,1,1,0.0,0.0,
		            GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,5,10),0,0));
		  jPanelInfos.add(jButtonView,new GridBagConstraints(2,0,1,2,0.0,0.0,
					GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,2,2,2),0,0));
		  jPanelInfos.add(jLabelHeader,new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.WEST,
		            GridBagConstraints.HORIZONTAL,new Insets(2,2,1,10),0,0));
		  jPanelInfos.add(jspTree,new GridBagConstraints(0,2,3,1,1.0,1.0,GridBagConstraints.NORTH,
		            GridBagConstraints.BOTH,new Insets(0,2,0,2),0,0));
		  jPanelInfos.add(jButtonVerifySigner,
		            new GridBagConstraints(2,3,1,1,0.0,0.0,GridBagConstraints.EAST,
		            GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));
		  jPanelInfos.add(jButtonVerifyTS,
		            new GridBagConstraints(1,3,1,1,2.0,0.0,GridBagConstraints.EAST,
		            GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));
		  jPanelInfos.add(jButtonSaveReport,
		            new GridBagConstraints(0,3,1,1,2.0,0.0,GridBagConstraints.WEST,
		            GridBagConstraints.NONE,new Insets(5,0,2,2),0,0));  

		  //*** Promemoria: per layout, pannello firme deve stare in alto e pannello save sotto ***
		  jPanelSave.removeAll();
		  if (!detached) {
			  jPanelSave.add(jLabelSEPath,new GridBagConstraints(0,0,2,1,0.0,1.0,
					  GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
			  jPanelSave.add(jTextFieldSEPath  , new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
					  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 2, 2, 1), 0, 0));
			  jPanelSave.add(jButtonSEBrowse  , new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
					  ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 2, 2), 0, 0));    
		  }

	  }
	  else{
		  jPanelInfos.removeAll();
		  jPanelInfos.add(jLabelDecipher,new GridBagConstraints(0,0,1,1,1.0,1.0,
		      GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,5,10),0,0));
		  jPanelInfos.add(jButtonView,new GridBagConstraints(0,1,1,1,0.0,0.0,
		      GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(2,2,2,2),0,0));
		  jPanelSave.removeAll();
		  jPanelSave.add(jLabelSEPath,new GridBagConstraints(0,0,1,1,0.0,1.0,
			GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		  jPanelSave.add(jTextFieldSEPath  , new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 2, 2, 1), 0, 0));
		  jPanelSave.add(jButtonSEBrowse  , new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 2, 2), 0, 0));
	  }
	}

  /**
   * A null envelope is ignored; otherwise the envelope is kept for saveFile and the decipher
   * notice is shown.
   */
  public void setEncryptedEnvelope(CiphEnvelope ee) {
	  
		if(ee == null) return;
		eEnv = ee;
		jLabelDecipher.setVisible(true);
		return;
	}

  /**
   * The destination path typed or chosen for saving the extracted content.
   */
  public String getFileName() {
	  
	  return jTextFieldSEPath.getText();
  }

  /**
 * This method set just a filename of signed file, it shows just file name
 * and then estimate the complete path using plain filename path
 */
public void setSignedFilename(String signedFilename) {

	  filename=signedFilename;
	  String path = (new File(parent.getFileName())).getParent();
	  if (path!=null && (!path.endsWith(File.separator) ) ) path+=File.separator ; 
	  if (path!=null) jTextFieldSEPath.setText(path+filename);
	  else jTextFieldSEPath.setText(System.getProperty("user.home")+File.separator+filename);
	}
	
  
	/**
	 * Keeps only the name after the last backslash or slash, so "C:\docs\a.pdf" becomes "a.pdf",
	 * while the field keeps the full path; detached mode also locks the path controls in
	 * setEnabled.
	 */
	public void setSignedFilenameDetach(String signedFilename) {

		String envContent=signedFilename;
		 if (envContent.lastIndexOf("\\")!=-1)
		   {
		     envContent = envContent.substring(envContent.lastIndexOf("\\")+1);
		   }
		   if (envContent.lastIndexOf("/")!=-1)
		   {
		    envContent = envContent.substring(envContent.lastIndexOf("/")+1);
		   }
		filename=envContent;		   
		detached = true;
		jLabelSEPath.setText(FPMainFrame.dictionary.getString("VerifySignList.detach.labelSEPath.label"));
		jTextFieldSEPath.setText(signedFilename);
		
	}

	/**
	 * This method can be used to initialize an array of String-formatted certificate(s) to be imported into Certificate Db and for which user will be prompted.
	 * If a string does not contain a correctly formatted cert, no certificate is kept for import.
	 * @param certs String[] array with strings containing formatted certificate (one cert).
	 */
	public void setCertificatesToImport(String[] certs) throws CapiException
	{
		trace("[setCertificatesToImport] Adding "+certs.length+" certificates");
		
		try {
			certToImport = new Certificate[certs.length];
			for(int i=0;i<certs.length;i++) {
				trace("[setCertificatesToImport] Adding certificate: "+certs[i]);
				certToImport[i] = new Certificate(certs[i].getBytes());
			}
		} 
		catch (CapiException e) {
			trace("[setCertificatesToImport] Unable to obtain CA cert from cert passed as string..");
				certToImport = new Certificate[0];
			}
		}

	
	/**
	 * Toggles only the child controls listed here; in detached mode the path field and browse
	 * button stay disabled whatever is passed.
	 */
	public void setEnabled(boolean enabled)
	{
		if (detached) {
			jButtonSEBrowse.setEnabled(false);
			jTextFieldSEPath.setEnabled(false);
		}
		else {
			jButtonSEBrowse.setEnabled(enabled);
			jTextFieldSEPath.setEnabled(enabled);
		}
		jButtonVerifySigner.setEnabled(enabled);
		jButtonView.setEnabled(enabled);
		jButtonViewSignedResource.setEnabled(enabled);
		jButtonVerifyTS.setEnabled(enabled);
		jButtonViewPDFRev.setEnabled(enabled);
	}

	
	/**
	 * This method save retreive plain file from Signed/Plain path form field and save
	 * it at the provided filename - if present
	 * 
	 * @return	zero on success or the error code on failure. In particular SAVE_REJECTED (100)
	 * 			means that user did not provide a filename: the method has not been executed		
	 * 
	 */
	public int saveFile()
	{
		int error = 0;

		deleteFileFromTemp();

		String filePath = getFileName();
		
		if (filePath==null || filePath.length()<=0)
		{
			trace("[saveFile]No filename specified");
			JOptionPane.showMessageDialog(
				this,
				FPMainFrame.dictionary.getString("VerifySignList.FileNotSpec.message"),
				FPMainFrame.dictionary.getString("VerifySignList.FileNotSpec.title"),
				JOptionPane.WARNING_MESSAGE);
			return SAVE_REJECTED;
		}
		
		try
		{
			trace("[saveFile]Saving file " + filePath);
			if (sEnv!=null) sEnv.saveData(filePath);
			else if(eEnv!=null && eEnv.isStream()) 
				eEnv.copyFile(parent.plainFileName,filePath);
			else Util.saveToFile(Util.readFile(parent.plainFileName),filePath);
			trace("[saveFile]File saved");
	}
		catch (CapiException e) {
			error = e.getErrorCode();
		}

		return error;
	}

	/**
	 * Writes the P7 content to the temp preview path; without a P7 envelope there is nothing to
	 * write and 0 is returned.
	 */
	private int saveFileToTemp()
	{
		if (sEnv==null) return 0;
		
		String usersDir =DBLogin.getUsersHomeDir(false);

		String tmpDir = FPMainFrame.cfg.getPathname("temp.dir", usersDir);

		String filePath =  tmpDir + "~" + filename;
		File temp = new File(filePath);

		// A file already at that path that this panel did not write is overwritten only after
		// confirmation; declining returns 0, so the caller previews the existing file.
		if (temp.exists() && tempFileCreated==false)
		{
			if (Utils.showConfirmDialog(
				this,
				FPMainFrame.dictionary.getString("VerifySignList.Saving.temp.alreadyexist") + " " + filePath + ". "
				+ FPMainFrame.dictionary.getString("VerifySignList.Saving.temp.override"),
				FPMainFrame.dictionary.getString("VerifySignList.Saving.temp.title"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			{
				tempFileCreated = false;
				return 0;
			}
			else tempFileCreated=true;
		}
		else tempFileCreated=true;
		
		// On failure the ownership flag is cleared so deleteFileFromTemp leaves the path alone,
		// and the CAPI error code is returned.
		try {sEnv.saveData(filePath);} 
		catch (CapiException e) {
			tempFileCreated = false;
			return e.getErrorCode();
		}

		return 0;
	}

	/**
	 * Deletes the temp preview copy only if this panel wrote it; the result of delete is not
	 * checked and 0 is always returned.
	 */
	protected int deleteFileFromTemp()
	{
		if (!tempFileCreated) return 0;
		
		int error = 0;
		String filePath = FPMainFrame.cfg.getPathname("temp.dir", System.getProperty("user.home"))
											+ "~" + filename;
		File temp = new File(filePath);
		temp.delete();
		tempFileCreated = false;
		return error;
	}
	

	/**
	 * Shows a preview of the file: the signed envelope content is first saved
	 * to the temporary directory (cfg temp.dir), otherwise the plain file is used.
	 */
	public void showPreview()
	{
		
		String newfile = null;
		
		// A non-zero code means the temp copy could not be written, so the preview is abandoned
		// with a warning.
		if (saveFileToTemp()!= 0)
		{
			JOptionPane.showMessageDialog(
				this,
				FPMainFrame.dictionary.getString("VerifySignList.Error.preview.message"),
				FPMainFrame.dictionary.getString("VerifySignList.Error.preview.title"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		String filePath = null;
		if (sEnv!=null)
		{
			// The temp path must be rebuilt exactly as in saveFileToTemp, including the users-home
			// default, or the preview would open a different file.
			String usersDir = DBLogin.getUsersHomeDir(false);

			String tmpDir = FPMainFrame.cfg.getPathname("temp.dir", usersDir);
	
			filePath =  tmpDir + "~" + filename;			
		}
		else {
			filePath = parent.plainFileName;
		}
		
    try
    {    
      // esegue la preview
      newfile = Utils.runPreview(filePath);
      
      // se e' stato modificato qualche allegato e'
      // necessario cancellarlo dal drive
      if (newfile != null) {
        // runPreview can return a further file path, which is handed to the parent dialog so it is
        // erased later.
        parent.tmpToErase.add(newfile);
      }
    }
    catch(Exception e)
    {
    	JOptionPane.showMessageDialog(this,
              e.getMessage(),
              FPMainFrame.dictionary.getString("VerifySignList.Error.preview.title"),
              JOptionPane.WARNING_MESSAGE);
    	return;
    }

		
	}
	
	/**
	 * Opens the certificate details of the selected signer. Pending CA certificates are offered
	 * for import first when a P7 envelope is loaded, a selected row is required, and the node is
	 * read as a TreeSign.SignEntry for its certificate, signing time, timestamp presence and
	 * validation time.
	 */
	private void verifySignerCert(){
		String stringCert = null;
		String signTime = null;
		Date validationTime  = null;
		
		try {

			if (sEnv!=null) importCACert();

			int signTimeType= 0;
			if (sEnv == null && XMLEnv == null && PDFEnv == null && verifyData == null) 
				return;
			TreePath treePath = treeTable.getTree().getSelectionPath();
			if ( treePath == null
				|| treePath.getPathCount() == 0
				|| treePath.getLastPathComponent() == null)
			{
				JOptionPane.showMessageDialog(
					this,
					FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
					FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
					JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			trace("[verifySignerCert]TreePath last component: "+ treePath.getLastPathComponent());
			DefaultMutableTreeNode node =
			(DefaultMutableTreeNode)treePath.getLastPathComponent();
			
			TreeSign.SignEntry sEntry = (TreeSign.SignEntry)node;
			stringCert = sEntry.getCert();
			
			trace("[verifySignerCert]Certificate: "+ stringCert);
			
			SimpleDateFormat sdfOutput =
			new SimpleDateFormat(FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss"));

			// The signing time is formatted with the configured cert.date pattern; an entry
			// without one leaves signTime null.
			if (sEntry.getSigningTime()!=null) signTime = sdfOutput.format(sEntry.getSigningTime());
		    
		    // The legacy dialog takes a code for where the time came from: 1 when the entry has at
		    // least one timestamp, 4 when it has none.
		    if (sEntry.hasTS() > 0) {
		    	signTimeType = 1; // TST_SIGNING_TIME;
		    }
		    else
		    	signTimeType = 4; // TST_NOT_FOUND;
			
		    validationTime = sEntry.getValidationTime();
			trace("[verifySignerCert]SignTime: "+ signTime);

			Certificate cert = new Certificate(stringCert.getBytes());

		    try {
		    	
		    	// The newer UI opens the certificate form directly; the legacy path starts the
		    	// detail worker before showing the dialog so the worker can fill it while it is on
		    	// screen.
		    	if (!FPMainFrame.bLegacyUI)
		    	  Utils.openFormCertificate(FPMainFrame.parentFrame, cert);
		    	else
		    	{
					ShowDBCertDialog certDialog = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
		
					ShowDBCertWK workerCertDetail = new ShowDBCertWK(certDialog, cert, signTime, signTimeType, validationTime);
					workerCertDetail.start();
					
					certDialog.setVisible(true);
		    	}
  				} catch (Exception e) {
  					e.printStackTrace();
  					JOptionPane.showMessageDialog(this, e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
  				}
		    
		} catch (CapiException e) {
			trace("[verifySignerCert] Capi Exception "+e.getErrorCode()+": "+e.getMessage());
			JOptionPane.showMessageDialog(
					this,
					FPMainFrame.dictionary.getString("VerifySignList.Error.CertNotValid"),
					FPMainFrame.dictionary.getString("VerifySignList.Error.title"),
					JOptionPane.WARNING_MESSAGE);
		}
		
	}

	/**
	 * Offers each pending CA certificate for import through one shared dialog, one worker per
	 * certificate, then clears the list so the offer happens only once.
	 */
	private void importCACert() 
	{
		if(certToImport.length==0) {
			trace("[importCaCert] No cert to import...exiting");
			return;
		}
		
		ImportCDBFromEnvDialog dialog = new ImportCDBFromEnvDialog(FPMainFrame.parentFrame,null);
		trace("[importCaCert] Tryng to import "+certToImport.length+" certificates");

		String importMessage = null;
		for(int i=0;i<certToImport.length;i++) {
			//center dialog on parent window
			Point onScreenLocation = this.getLocationOnScreen();
			Dimension parentSize = this.getSize();
			Dimension dialogSize = dialog.getSize();
			dialog.setLocation(((parentSize.width-dialogSize.width)/2)+onScreenLocation.x,
					((parentSize.height-dialogSize.height)/2)+onScreenLocation.y);

			ImportCDBCertWK workerCertImp = new ImportCDBCertWK(dialog, certToImport[i]);
			workerCertImp.start();
			dialog.setVisible(true);
		}
		
		certToImport = new Certificate[0];
		return;
	
	
}

	/**
	 * Builds the text asking whether to import a certificate, or returns null when no import is
	 * needed.
	 */
	private String prepareImportMsg(Certificate cert) {
		String message = null;
		String format = FPMainFrame.cfg.getElement("cert.date","dd/MM/yyyy 'h.' HH.mm.ss");
		// When the validity or fingerprints cannot be read, the message falls back to just the
		// prompt and the certificate name.
		try {

			message = FPMainFrame.dictionary.getString("SignList.ImportCert.message") + "\n\n"
					+FPMainFrame.dictionary.getString("SignList.ImportCert.Name")+" "+
					cert.getName()+"\n"+
					FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityFrom")+" "+cert.getValidityNotBefore(format)+" "+FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityTo")+" "+cert.getValidityNotAfter(format)+"\n"+
					FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.SHA1")+" "+cert.getFingerprint("SHA1")+"\n"+
					FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.MD5")+" "+cert.getFingerprint("MD5");
			} catch (CapiException e) {
				trace("[prepareImportMsg] CAPI exception "+e.getErrorCode()+": "+e.getMessage());
				message = FPMainFrame.dictionary.getString("SignList.ImportCert.message") + "\n\n"
					+FPMainFrame.dictionary.getString("SignList.ImportCert.Name")+" "+
					cert.getName();
				
			}
			
			try {
				// Type codes per the comment below: an end-entity certificate (1) needs no import,
				// while a root (4) or unknown type (0) gets the extra warning; an unreadable
				// certificate gets the warning too.
				CertDBItem item = new CertDBItem(null,cert.getEncoded().getBytes()); 
				// equals 0 if type unknown, 1 if end-entity, 2 if IN, 3 if INNER, 4 if root
				
				if(item.getType()==1) {
					// no import required for end-entity
					trace("[prepareImportMsg] End-entity certificate found: no import required");
					return null;
				} else if(item.getType() == 4 || item.getType()==0  ) {
					// add warning for root certificate import
					trace("[prepareImportMsg] Root or unknown certificate found: adding warning message");
					message += "\n\n"+FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
				}
			}
			catch (CapiException e) {
				trace("[prepareImportMsg] CAPI exception "+e.getErrorCode()+": "+e.getMessage());
				message += "\n\n"+FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
			}
			
			return message;
	}

	/**
	 * Previews the PDF revision of the selected signature. The latest revision is opened from the
	 * current file, while an earlier one is extracted from PDFEnv to a temp file first.
	 */
	private void viewPDFRevision() {
		String revision = null;
		
        if (PDFEnv == null)
            return;
        
        try {
            TreePath treePath = treeTable.getTree().getSelectionPath();
            if ( treePath == null
                || treePath.getPathCount() == 0
                || treePath.getLastPathComponent() == null)
            {
                JOptionPane.showMessageDialog(
                    this,
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                    JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            // now get the Revision name
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)treePath.getLastPathComponent();
                
            TreeSign.SignEntry sEntry = (TreeSign.SignEntry)node;
            revision = sEntry.getRevisionName();
            if (revision == null) {
                JOptionPane.showMessageDialog(
                    this,
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.NullRevision"),
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
                    JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            String filePath = null;
            treePath.getPath();
            
            trace("[viewPDFRevision] preview revision: "+revision);
            trace("[viewPDFRevision] number of subrevisions: "+node.getChildCount());
            trace("[viewPDFRevision] first revision name: "+PDFEnv.getName());
            
            // The current file is used only when the selected node has no children and its
            // revision name equals the PDF's own name; every other case extracts the named
            // revision.
            if (node.getChildCount() == 0 && PDFEnv.getName()!=null && revision!= null && (PDFEnv.getName().compareTo(revision) == 0)) {
                // this is the "first" revision in path
                filePath = parent.currentFileName;
                
            } else {
                // previous revisions
                InputStream is = PDFEnv.getPreviousSignatureRevision(revision);
                if (is != null) {
                    
                    // Slashes in the revision name are replaced so it forms one file name: "rev/1"
                    // becomes "~rev_1.pdf" in the temp directory, deleted at JVM exit.
                    String revisionFileName = revision.replace('/', '_').replace('\\', '_');
                    filePath = FPMainFrame.cfg.getPathname("temp.dir", System.getProperty("user.home"))+"~"+revisionFileName+".pdf";
                    saveInStream(is,filePath);
                    File f = new File(filePath);
                    f.deleteOnExit();
        			
                } else {
                    JOptionPane.showMessageDialog(
                        this,
                        FPMainFrame.dictionary.getString("VerifySignList.Warning.NullRevision"),
                        FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
                        JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }
    try
        {    
          // esegue la preview
          Utils.runPreview(filePath);
          
        }
        catch(Exception e)
        {
          JOptionPane.showMessageDialog(this,
                  e.getMessage(),
                  FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
                  JOptionPane.WARNING_MESSAGE);
          return;
        }
	}   catch (Exception e) {
		trace("[viewPDFRevision] Exception: "+ e.getMessage());
		JOptionPane.showMessageDialog(
				this,
				e.getMessage(),
				FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
				JOptionPane.WARNING_MESSAGE);	
	}

	}
	
	/**
	 * Copies the stream to the destination file one byte at a time and closes both streams after
	 * the last byte.
	 */
	private void saveInStream(InputStream in, String dest) throws Exception {
		FileOutputStream fos = new FileOutputStream(dest);
		int c;
		try {
			while ((c = in.read()) != -1) {		      
				fos.write(c);		     
			}		 
			in.close();	     
			fos.close();
		}
		catch (FileNotFoundException e) {
			trace("[saveInStream]File non found exception: "+ e);
			throw (e);
		}
		catch (IOException ioe) {	
			trace("[saveInStream]FileStreams io exception: "+ ioe);
			throw (ioe);
    }
		return ;
        
	}
	
	
	/**
	 * Opens the signed-resource view for the selected XML signer by walking the selected tree path
	 * through the counter-signature chain.
	 */
	private void viewSignedResource() {
		CounterSignedXMLEnvelope nextEnvelope = null;
		CounterSignedXMLEnvelope csEnvelope = null;
		CounterSignedXMLEnvelope prevEnvelope = null;
		
		Object[] path = null;
		int[] signerIdxList = null;
		String signer = null;
		
		if (XMLEnv == null)
			return;
		
		
        try {
    		TreePath treePath = treeTable.getTree().getSelectionPath();
    		if ( treePath == null
    			|| treePath.getPathCount() == 0
    			|| treePath.getLastPathComponent() == null)
    		{
    			JOptionPane.showMessageDialog(
    				this,
    				FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
    				FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
    				JOptionPane.INFORMATION_MESSAGE);
    			return;
    		}
    		DefaultMutableTreeNode node =
    		(DefaultMutableTreeNode)treePath.getLastPathComponent();
    		
    		TreeSign.SignEntry sEntry = (TreeSign.SignEntry)node;
            signer = sEntry.getName();
            // path[0] is the root; each later element is a SignEntry whose envelope index picks
            // the counter signature at that depth, from XMLEnv at depth 0 and from the envelope
            // found one step up after that.
            path = treePath.getPath();

            trace("[viewSignedResource] path length (excl root): "+(path.length-1));
            
            csEnvelope = null;
            nextEnvelope = null;
            signerIdxList = new int[path.length-1];
            for (int i = 0; i < path.length-1; i++) {
                signerIdxList[i] = ((TreeSign.SignEntry)path[i+1]).getEnvIdx();

                trace("[viewSignedResource] getting counterSignature for path level: "+i+" -> signerIndex: "+signerIdxList[i]);
                if (i == 0)
                    nextEnvelope = XMLEnv.getCounterSignature(signerIdxList[i]);
                else
                    nextEnvelope = csEnvelope.getCounterSignature(signerIdxList[i]);
                
                // After the loop prevEnvelope holds the envelope that contains the selected
                // signer. Example: root, A (index 1), B (index 0) gives prev = XMLEnv counter
                // signature 1 and the view uses index 0 in it; selecting A alone leaves prev null,
                // so XMLEnv with index 1 is used.
                prevEnvelope = csEnvelope;
                csEnvelope = nextEnvelope;
            }
            
            VerifyXMLSigResource viewResource = null;
            String fileResName = null;
            String fName = null; 
            	//estraggo il nome
            	int index ;
            	// The file name is cut at the application's file separator so titles show only the
            	// bare name.
            	if((index = filename.lastIndexOf(FPMainFrame.FILE_SEP)) == -1) {
            		fileResName = filename;
            		fName = " \""+filename+"\""; 
            	} else {
            		fileResName = filename.substring(index + 1);
            		fName = " \""+filename.substring(index+1)+"\""; 
            	}
            String title = FPMainFrame.dictionary.getString("SignVerifyList.ButtonViewSignedResource.label") + fName;

            SignedXMLEnvelope xml = null;

            if (prevEnvelope == null)
                xml = XMLEnv;
            else
                xml = prevEnvelope;
            
            viewResource = new VerifyXMLSigResource(parent.parent, xml
                    , signerIdxList[path.length-2],title,fileResName,signer);

            viewResource.setVisible(true);
            trace("[viewSignedResource] eseguita setvisible di VerifyXMLSigResource");
            
        } catch (CapiException e) {
			trace("[viewSignedResource] Capi Exception "+e.getErrorCode()+": "+e.getMessage());
			JOptionPane.showMessageDialog(
					this,
					FPMainFrame.dictionary.getString("SignVerifyList.Error.ResourceNotValid"),
					FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
					JOptionPane.WARNING_MESSAGE);
        }	
	}

	/**
	 * Lets the user choose a destination and writes a verification report for the whole tree in
	 * the background while a progress dialog is shown.
	 */
	private void saveReport() {
		
		trace("[saveReport] called savereport");
		
        if (sEnv == null && XMLEnv == null && PDFEnv == null && verifyData == null)
            return;
        
        // Pending CA certificates are offered before the report, as in verifySignerCert.
        if (sEnv!=null) importCACert();

		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeTable.getTree().getModel().getRoot();
		// A tree with no signer rows produces no report and no message.
		if (rootNode==null || rootNode.getChildCount()<=0)
		{
			trace("[saveReport] No child in root node... ");
			return;
		}
		
		// default report path derived from the verified file name
		String reportPathName = parent.getFileName() + ReportPDFGenerate.reportSuffix;
        File reportFile = new File(reportPathName);
        trace("[saveReport] default reportPathName: "+reportFile.getAbsolutePath());
		
		//Create a file chooser
		LookAndFeel previousLF = UIManager.getLookAndFeel();
		  
	    JFileChooser fd = new JFileChooser();

	    try
	    {
	      // Same Nimbus switch and restore as in browseFiles, here around a save dialog.
	      if (FPMainFrame.bForceFileChooserNimbus)
	      {
	        fd.updateUI();
	        UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
	        FileProtector.refreshUI(fd, false);
	      }
	    }
	    catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {}


		fd.setDialogTitle(FPMainFrame.dictionary.getString("VerifySignList.SaveReportDialog.title"));
	    fd.setFont(FPMainFrame.currentFont);
		
	    fd.setSelectedFile(reportFile);
		
		int returnVal = JFileChooser.APPROVE_OPTION;
		
		returnVal = fd.showSaveDialog(this);
		
		// ripristina il LF precedente per il resto dell'applicazione
		try {
			if (FPMainFrame.bForceFileChooserNimbus)
            {
              UIManager.setLookAndFeel(previousLF);
            }
		} catch (UnsupportedLookAndFeelException e) {}

		//User selected cancel from the fileChooser
		if (returnVal!=JFileChooser.APPROVE_OPTION)
		{
			trace("[saveReport] canceled by user");
			return;
		}

		reportPathName = fd.getSelectedFile().getAbsolutePath();
		trace("[saveReport] choosed reportPathName: "+reportPathName);
		
    // Launch the report creation thread and show InProgressDialog panel...
    try {
        trace("[saveReport]Launching  panel...");
        // The panel is disabled with a wait cursor while the worker runs; the worker is started
        // before the progress dialog is shown, and cursor and controls are restored once
        // setVisible returns.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        setEnabled(false);
    
        InProgressDialog repDiag = null;
        trace("[saveReport]Constructing ReportDialog panel...");
        repDiag= new InProgressDialog(parent.parent, 
        		FPMainFrame.dictionary.getString("VerifySignList.SaveReportDialog.title"),
        		FPMainFrame.dictionary.getString("VerifySignList.SaveReportDialog.title") 
        		+" "
        		+FPMainFrame.dictionary.getString("in.progress.message"));
        
        ReportWK worker = new ReportWK(repDiag, parent.getFileName(), reportPathName,rootNode);
        
        trace("[saveReport]Displaying InProgressDialog ...");
        
        worker.start();
        repDiag.setVisible(true);
        
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        repDiag.dispose();
        setEnabled(true);
	
        trace("[saveReport]createReport done.");
    } catch (Exception e) {
    	trace("[saveReport] Exception : " + e.getMessage());
			JOptionPane.showMessageDialog(
				this,
				FPMainFrame.dictionary.getString("SignVerifyList.SaveReport.error")+" "+e.getMessage(),
				FPMainFrame.dictionary.getString("VerifySignList.Error.title"),
				JOptionPane.WARNING_MESSAGE);			
    }
	}
	
	// Shows the timestamps of the selected signature
	private void verifyTSList() {
		
		// controllo firma P7
		if (sEnv!=null) {verifyP7TS(); return;}
		// controllo firma PDF
		else if (PDFEnv!=null){verifyPDFTS(); return;}
		else if (verifyData!=null){verifyAsicTS();}		
        // controllo firma XML
		CounterSignedXMLEnvelope prevEnvelope = null;
		Object[] path = null;
		int[] signerIdxList = null;
		String signer = null;
		
		// The XML branch walks the selected path the same way as viewSignedResource to find the
		// envelope and index of the selected signer.
		if (XMLEnv == null)
			return;
		
		
        try {
    		TreePath treePath = treeTable.getTree().getSelectionPath();
    		if ( treePath == null
    			|| treePath.getPathCount() == 0
    			|| treePath.getLastPathComponent() == null)
    		{
    			JOptionPane.showMessageDialog(
    				this,
    				FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
    				FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
    				JOptionPane.INFORMATION_MESSAGE);
    			return;
    		}
    		DefaultMutableTreeNode node =
    		(DefaultMutableTreeNode)treePath.getLastPathComponent();
    		
    		TreeSign.SignEntry sEntry = (TreeSign.SignEntry)node;
            signer = sEntry.getName();
            path = treePath.getPath();

            trace("[verifyTSList] path length (excl root): "+(path.length-1));
            
            CounterSignedXMLEnvelope csEnvelope = null;
            CounterSignedXMLEnvelope nextEnvelope = null;
            signerIdxList = new int[path.length-1];
            for (int i = 0; i < path.length-1; i++) {
                signerIdxList[i] = ((TreeSign.SignEntry)path[i+1]).getEnvIdx();

                trace("[verifyTSList] getting counterSignature for path level: "+i+" -> signerIndex: "+signerIdxList[i]);
                if (i == 0)
                    nextEnvelope = XMLEnv.getCounterSignature(signerIdxList[i]);
                else
                    nextEnvelope = csEnvelope.getCounterSignature(signerIdxList[i]);
                
                prevEnvelope = csEnvelope;
                csEnvelope = nextEnvelope;
            }
            
            SignedXMLEnvelope xml = null;

            if (prevEnvelope == null)
                xml = XMLEnv;
            else
                xml = prevEnvelope;
            
            try{
            	// A signer with no signature timestamps gets a message instead of an empty dialog;
            	// a CAPI error while counting is shown with the timestamp error title.
            	int numTS = xml.getNumSignatureTimeStamp(signerIdxList[path.length-2]);
            	if (numTS==0)
            	{
        			JOptionPane.showMessageDialog(
        					this,
        					FPMainFrame.dictionary.getString("VerifySignList.Warning.No.XML.SigTS"),
        					FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
        					JOptionPane.INFORMATION_MESSAGE);
        				return;
            	}        	

            } 
    		catch (CapiException e) {
    	      trace("[populateTSTable]CapiException getting TimeStamp: "+e.getErrorCode()+e.getMessage());
    	        JOptionPane.showMessageDialog(this,
    	                FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.Error.title")
    	                +" "+e.getMessage(),
    	                FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.Error.title"),
    	                JOptionPane.INFORMATION_MESSAGE);
    	        return;
    	    }
            
            VerifyXMLSigTimeStamps verifyXmlSigTS = null;
            String fileResName = null;
            String fName = null; 
            	//estraggo il nome
            	int index ;
            	if((index = filename.lastIndexOf(FPMainFrame.FILE_SEP)) == -1) {
            		fileResName = filename;
            		fName = " \""+filename+"\""; 
            	} else {
            		fileResName = filename.substring(index + 1);
            		fName = " \""+filename.substring(index+1)+"\""; 
            	}

            	String title = FPMainFrame.dictionary.getString("SignVerifyList.ButtonViewSignedResource.label") + fName;
            
            verifyXmlSigTS = new VerifyXMLSigTimeStamps(parent.parent, xml
                    , signerIdxList[path.length-2],title,fileResName,signer);

            verifyXmlSigTS.setVisible(true);
            trace("[verifyTSList] eseguita setvisible di VerifyXMLSigResource");
            
        } catch (CapiException e) {
			trace("[verifyTSList] Capi Exception "+e.getErrorCode()+": "+e.getMessage());
			JOptionPane.showMessageDialog(
					this,
					FPMainFrame.dictionary.getString("SignVerifyList.Error.ResourceNotValid"),
					FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
					JOptionPane.WARNING_MESSAGE);
        }	

	}
	
/**
 * Shows timestamp details for the selected PDF signature. The signature and its timestamp token
 * are read from the current PDF when the selected node has no children, otherwise from the named
 * earlier revision, which is parsed from its stream and closed once both values are read.
 */
private void verifyPDFTS() {
        
        String revision = null;
        if (PDFEnv == null)
            return;
        
        try {
            TreePath treePath = treeTable.getTree().getSelectionPath();
            if ( treePath == null
                || treePath.getPathCount() == 0
                || treePath.getLastPathComponent() == null)
            {
                JOptionPane.showMessageDialog(
                    this,
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                    JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            // now get the Revision name
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)treePath.getLastPathComponent();
                
            TreeSign.SignEntry sEntry = (TreeSign.SignEntry)node;
            revision = sEntry.getRevisionName();
            if (revision == null) {
                JOptionPane.showMessageDialog(
                    this,
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.NullRevision"),
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
                    JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            SignedPDF spdf = null;
            boolean closePDF = false;
            if (node.getChildCount() == 0) {
                // this is the "first" revision in path
                spdf = PDFEnv;
                
            } else {
                // previous revisions
                    InputStream is = PDFEnv.getPreviousSignatureRevision(revision);
                    if (is != null) {
                      
                      spdf = new SignedPDF(is);
                      // close at the end of this method
                      closePDF = true;
                        
                    } else {
                        JOptionPane.showMessageDialog(
                            this,
                            FPMainFrame.dictionary.getString("VerifySignList.Warning.NullRevision"),
                            FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
                            JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
            }
    
        byte[] tsToken = null;
        byte[] signatureValue = null;
        // For an entry that is only a timestamp mark, the signature bytes themselves are the
        // token, so they replace the embedded signature timestamp.
        tsToken = spdf.getSignatureTimeStampToken();
        if( sEntry.isOnlyMark() )
        {
          tsToken = spdf.getSignature();
        }
        
        signatureValue = spdf.getSignature();
        
        if (closePDF) {
            spdf.close();
        }
        
		if (tsToken==null )
		{
			JOptionPane.showMessageDialog(
					this,
					FPMainFrame.dictionary.getString("VerifySignList.Warning.No.XML.SigTS"),
					FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
					JOptionPane.INFORMATION_MESSAGE);
				return;
		}
		
		TimeStampToken tst = new TimeStampToken(tsToken);
		
	TstDetailsDialog tstDetails = new TstDetailsDialog(parent.parent);

	trace("[verifyTS]Displaing timestamp verify panel...");

	String errorMsg = null;
	// PKIStatus 2 to 5 (rejection, waiting, revocation warning, revocation notification) stop with
	// an error; granted (0) and granted with modifications (1) fall to the default and continue.
	switch(tst.getStatus()){
		case PKIStatus.REVOCATION_NOTIFICATION:
			errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 5 (revocationNotification)";
			break;
		case PKIStatus.REVOCATION_WARNING:
			errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 4 (revocationWarning)";
			break;
		case PKIStatus.WAITING:
			errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 3 (waiting)";
			break;
		case PKIStatus.REJECTION:
			errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 2 (rejection)";
			break;
		default:
	}
	
	if(errorMsg!=null) {
		JOptionPane.showMessageDialog(this,
				FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.message")+"\n"+errorMsg,
				FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.title"),
				JOptionPane.WARNING_MESSAGE);

		return;
	}
	
	tstDetails.setTST(tst);

	loadTSTInfos(tst,tstDetails);
	
    // A mark carries no separate signature to hash, so the entry's own validity stands in for the
    // imprint match; otherwise the token's imprint is compared against the signature value.
    boolean isHashedSignatureValue = false;
    // if is only mark, the validity of the signature entry is used
    if(sEntry.isOnlyMark())
    {
      isHashedSignatureValue = sEntry.isSignValid();
    }
    else // otherwise we compare against the hash of the signatureValue
    {
      if (tst.compare(signatureValue, false, null)){
              trace("[verifyTS]Time Stamp hash match signature value.");
              isHashedSignatureValue = true;
      }	else {
          trace("[verifyTS]Time Stamp hash DOES NOT match signature value!!!");
      }
    }

    // read the TSA-cert and verify if the signature is valid
    byte[] cert = tst.getTSACert();
    // With a TSA certificate, a parse failure only skips the certificate display; validity is
    // false on an imprint mismatch, else the token signature checked against that certificate.
    // Without one, validity is the imprint result alone and the certificate button is disabled.
    if (cert != null) {
            
        try {
            // Load the certificate being displayed.
            trace("Parsing TSA certificate...");
            Certificate certificate = new Certificate(cert);

            // Carico i certificati nel pannello
            tstDetails.setCertificate(certificate);             
            trace("Setting issuer name...");

            tstDetails.setIssuer(certificate.getSubjectDN());

        }
        catch (CapiException e) {
            trace("TSA certificate format not valid");
        }
        
        // check if signature is valid
        if (!isHashedSignatureValue) {
            tstDetails.setSignatureValidity(false);
        }
        else {
            tstDetails.setSignatureValidity(tst.verifySignature(cert));
        }
    }
    else {
        tstDetails.setSignatureValidity(isHashedSignatureValue);
        tstDetails.jButtonCert.setEnabled(false);
    }
        
	    // The verify button is hidden because the dialog only shows the result already computed
	    // here.
	    tstDetails.jButtonVerify.setEnabled(false);
	    tstDetails.jButtonVerify.setVisible(false);

	    tstDetails.setVisible(true);
        } catch (Exception e) {
            trace("[verifyPDFTS] Exception "+e.getMessage());
            JOptionPane.showMessageDialog(
                this,
                e.getMessage(),
                FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
                JOptionPane.WARNING_MESSAGE);
        }
}

/**
 * Shows timestamp details for verification data, using the timestamp already verified and stored
 * in the selected entry; an entry without timestamps, or without a stored one, gets the
 * no-timestamp message.
 */
private void verifyAsicTS() {

  try {
    TreePath treePath = treeTable.getTree().getSelectionPath();
    if ( treePath == null
        || treePath.getPathCount() == 0
        || treePath.getLastPathComponent() == null)
    {
        JOptionPane.showMessageDialog(
            this,
            FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
            FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
            JOptionPane.INFORMATION_MESSAGE);
        return;
    }
    
    // now get the verified timestamp of the selected entry
    DefaultMutableTreeNode node =
        (DefaultMutableTreeNode)treePath.getLastPathComponent();
        
    TreeSign.SignEntry sEntry = (TreeSign.SignEntry)node;
    SignatureBean verifiedTimeStamp = null;

    if ( sEntry.hasTS() > 0 ) {
        verifiedTimeStamp = sEntry.getVerifiedTimeStamp();
    } 
    
    if ( verifiedTimeStamp == null ) {
        JOptionPane.showMessageDialog(
                this,
                FPMainFrame.dictionary.getString("VerifySignList.Warning.No.XML.SigTS"),
                FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                JOptionPane.INFORMATION_MESSAGE);
            return;
    }
    
    TimeStampToken tst = verifiedTimeStamp.getTimeStampTokenCapi();   
    
TstDetailsDialog tstDetails = new TstDetailsDialog(parent.parent);

trace("[verifyTS]Displaing timestamp verify panel...");

String errorMsg = null;
switch(tst.getStatus()){
  case PKIStatus.REVOCATION_NOTIFICATION:
    errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 5 (revocationNotification)";
    break;
  case PKIStatus.REVOCATION_WARNING:
    errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 4 (revocationWarning)";
    break;
  case PKIStatus.WAITING:
    errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 3 (waiting)";
    break;
  case PKIStatus.REJECTION:
    errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 2 (rejection)";
    break;
  default:
}

if(errorMsg!=null) {
  JOptionPane.showMessageDialog(this,
      FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.message")+"\n"+errorMsg,
      FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.title"),
      JOptionPane.WARNING_MESSAGE);

  return;
}

tstDetails.setTST(tst);

loadTSTInfos(tst,tstDetails);

boolean isHashedSignatureValue = false;
// The imprint match comes from the stored verification result instead of a new hash comparison.
if( verifiedTimeStamp.isTsCorresponding() )
{

  trace("[verifyTS]Time Stamp hash match signature value.");
  isHashedSignatureValue = true;  
}	
else {
  trace("[verifyTS]Time Stamp hash DOES NOT match signature value!!!");
}

// read the TSA-cert and verify if the signature is valid
byte[] cert = tst.getTSACert();
if (cert != null) {
        
    try {
        // Load the certificate being displayed.
        trace("Parsing TSA certificate...");
        Certificate certificate = new Certificate(cert);

        // Carico i certificati nel pannello
        tstDetails.setCertificate(certificate);             
        trace("Setting issuer name...");

        tstDetails.setIssuer(certificate.getSubjectDN());

    }
    catch (CapiException e) {
        trace("TSA certificate format not valid");
    }
    
    // check if signature is valid
    if (!isHashedSignatureValue) {
        tstDetails.setSignatureValidity(false);
    }
    else {
        tstDetails.setSignatureValidity(tst.verifySignature(cert));
    }
}
else {
    tstDetails.setSignatureValidity(isHashedSignatureValue);
    tstDetails.jButtonCert.setEnabled(false);
}
    
tstDetails.jButtonVerify.setEnabled(false);
tstDetails.jButtonVerify.setVisible(false);

tstDetails.setVisible(true);
} catch (Exception e) {
    trace("[verifyTS] Exception "+e.getMessage());
    JOptionPane.showMessageDialog(
        this,
        e.getMessage(),
        FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
        JOptionPane.WARNING_MESSAGE);
}
}

/**
 * Shows timestamp details for the selected P7 signer, with the token and signature value stored on
 * the entry when it reports at least one timestamp.
 */
private void verifyP7TS() {
      
      CounterSignedEnvelope prevEnvelope = null;
      Object[] path = null;
      int[] signerIdxList = null;
      String signer = null;
      
      if (sEnv==null) return;
      
      try {
      TreePath treePath = treeTable.getTree().getSelectionPath();
      if ( treePath == null
            || treePath.getPathCount() == 0
            || treePath.getLastPathComponent() == null)
      {
        JOptionPane.showMessageDialog(
            this,
            FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
            FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
            JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      DefaultMutableTreeNode node =
          (DefaultMutableTreeNode)treePath.getLastPathComponent();
         
      TreeSign.SignEntry sEntry = (TreeSign.SignEntry)node;
      signer = sEntry.getName();
            path = treePath.getPath();

      trace("[viewSignedResource] path length (excl root): "+(path.length-1));
      
      byte[] tsToken = null;
      byte[] signatureValue = null;
      if (sEntry.hasTS() > 0 )	
      {
          tsToken = sEntry.getTStamp();
          signatureValue = sEntry.getSigValue();
      }
      
      if (tsToken==null)
      {
          JOptionPane.showMessageDialog(
                  this,
                  FPMainFrame.dictionary.getString("VerifySignList.Warning.No.XML.SigTS"),
                  FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                  JOptionPane.INFORMATION_MESSAGE);
              return;
      }

        TimeStampToken tst = new TimeStampToken(tsToken);
  
  TstDetailsDialog tstDetails = new TstDetailsDialog(parent.parent);

  trace("[verifyTS]Displaing timestamp verify panel...");

  String errorMsg = null;
  switch(tst.getStatus()){
  case PKIStatus.REVOCATION_NOTIFICATION:
      errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 5 (revocationNotification)";
      break;
  case PKIStatus.REVOCATION_WARNING:
      errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 4 (revocationWarning)";
      break;
  case PKIStatus.WAITING:
      errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 3 (waiting)";
      break;
  case PKIStatus.REJECTION:
      errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 2 (rejection)";
      break;
  default:
  }
  
  if(errorMsg!=null) {
      JOptionPane.showMessageDialog(this,
              FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.message")+"\n"+errorMsg,
              FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.title"),
              JOptionPane.WARNING_MESSAGE);

      return;
  }
  
  tstDetails.setTST(tst);

  loadTSTInfos(tst,tstDetails);

  boolean isHashedSignatureValue = false;
  // The token's message imprint is compared against the signer's signature value, the value a
  // signature timestamp covers.
  if (tst.compare(signatureValue, false, null)){
          trace("[verifyTS]Time Stamp hash match signature value.");
          isHashedSignatureValue = true;
  }	else {
      trace("[verifyTS]Time Stamp hash DOES NOT match signature value!!!");
  }

  byte[] cert = tst.getTSACert();
if (cert != null) {
              
              try {
                  // Load the certificate being displayed.
                  trace("Parsing TSA certificate...");
                  Certificate certificate = new Certificate(cert);

                  // Carico i certificati nel pannello
                  tstDetails.setCertificate(certificate);             
                  trace("Setting issuer name...");

                  tstDetails.setIssuer(certificate.getSubjectDN());

              }
              catch (CapiException e) {
                  trace("TSA certificate format not valid");
              }
              
              // check if signature is valid
              if (!isHashedSignatureValue) {
                  tstDetails.setSignatureValidity(false);
              }
              else {
                  tstDetails.setSignatureValidity(tst.verifySignature(cert));
              }
          }
          else {
              tstDetails.setSignatureValidity(isHashedSignatureValue);
              tstDetails.jButtonCert.setEnabled(false);
          }
              
  tstDetails.jButtonVerify.setEnabled(false);
  tstDetails.jButtonVerify.setVisible(false);

  tstDetails.setVisible(true);
} catch (Exception e) {
  trace("[verifyTS] Exception "+e.getMessage());
  JOptionPane.showMessageDialog(
      this,
      e.getMessage(),
      FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
      JOptionPane.WARNING_MESSAGE);
}
}

/**
 * Fills the details dialog from the token: imprint algorithm and digest, serial number, policy,
 * generation time and warnings. Any exception is only traced, so the dialog may be left partly
 * filled.
 */
protected static void loadTSTInfos(TimeStampToken tst,TstDetailsDialog tstDetails){
    try {
		trace("Getting internalTst... ");
		it.sellatec.dts.draft15_rfc.client.TimeStampToken internalTst = 
			tst.getInternalTst();
		trace("Getting internalTstInfo... ");
		TSTInfo tst_info= internalTst.getTstInfo();
		trace("Parsing tst info... ");
		String alg=tst_info.getMessageImprint().getAlgorithmName();
		tstDetails.setAlg(alg);
		// Hex encoding gives two characters per byte; the loop joins the pairs with colons, so
		// digest bytes 0x0a 0xff become "0aff", then "0a:ff", shown as "0A:FF".
		byte[] hex = Hex.encode
			(tst_info.getMessageImprint().getDigest());
		
		String imprint = new String(hex);
		String newStr="";
		for(int i=0; i<hex.length; i+=2){
			newStr+=imprint.substring(i,(i+2));
			if(i<(hex.length-2)){
				newStr+=":";
			}
		}	
		tstDetails.setImprint(newStr.toUpperCase());
		
		String s= tst_info.getSerialNumber()+"";			
		tstDetails.setSerialNumber(s);
		tstDetails.setPolicy(tst_info.getTSAPolicyId());
		 TimeZone tz = TimeZone.getTimeZone("GMT");
		 SimpleDateFormat df = new SimpleDateFormat(
				 FPMainFrame.cfg.getElement(FPConfigFile.DTS_DATEFORMAT,FPConfigFile.DTS_DEF_DATEFORMAT));
		 // The generation time is read with a fixed fourteen-digit GMT pattern and shown in the
		 // configured DTS date format; parse reads the leading digits and ignores any trailing
		 // text, and a failure leaves date null for the checks below.
		 SimpleDateFormat tstDF=new SimpleDateFormat("yyyyMMddHHmmss");
		 tstDF.setTimeZone(tz); // Set the time zone to GMT

		 String time = tst_info.getGenTime().getTimeString();

		 Date date = null;
		 try{
			 date = tstDF.parse(time);
			 trace("Parsed Time: " + df.format(date));
			 tstDetails.setDateTime(df.format(date));  
		 }
		 catch(Exception dateEx){
			 trace("[loadTSTInfos] Cannot parse time "+dateEx.getMessage());
		 }
		 
		trace("Getting TSA Signature Digest Algorithm... ");
		String algTSA=tst.getSignerDigestAlg();

		String signWarning = null;
		boolean hasSignCertV2 = false;
		// An error while checking for a SigningCertificateV2 attribute becomes the warning itself;
		// otherwise the warning comes from the TSA digest algorithm check at the generation date.
		try{
		    hasSignCertV2 = tst.hasSigningCertificateV2();
		}catch(Exception e){
		    signWarning = e.getMessage();
		}
		if(signWarning==null){
		    signWarning =
		        TreeSign.retDigestWarning(date, true, algTSA, hasSignCertV2, true);
		}

		tstDetails.setWarning(signWarning);
		
		// The SHA-1 TSA certificate check runs only when there is no earlier warning, and its
		// message then replaces that empty warning.
		if (signWarning==null){

			byte[] tsaCert = tst.getTSACert();
			if (tsaCert != null) {
				
				try {

					trace("Parsing TSA certificate...");
					Certificate certificate = new Certificate(tsaCert);


						//check if tsa certificate uses sha1 digest algorithm
				  	boolean sha1CertWarn=certificate.isSha1InvalidCert();
					if(sha1CertWarn){
						tstDetails.setWarning(FPMainFrame.dictionary.getString(
							"ShowDBCertWK.sha1.not.admitted"));
					}							
			
				}catch(Exception certEx) {
					trace("[loadTSTInfos] Cannot parse TSA certificate "+certEx.getMessage());
				}
			}
		}

		/*
		 * check the digest alg used in the TST imprint
		 * */
		signWarning=TreeSign.retDigestWarning(date,true,alg,true,false);

		if (signWarning!=null){
			tstDetails.setDigestWarning( FPMainFrame.dictionary.getString(
					"SettingsSign.VerifyDigest.TST.AllowedSHA56"));
		}
	}catch (Exception ex) {
       trace("[loadTSTInfos] Exception "+ex.getMessage());
	}
	}

  /**
   * Log messages
   *
   * @param msg Message to log
   */
  private static void trace(String msg) {

    // All trace output is prefixed with "[SignerList]" and routed through SaveOutput.
    SaveOutput.println("[SignerList]"+msg);
  }
}
