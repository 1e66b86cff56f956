/*
 * Shows, in a modal dialog, the references covered by one signer's XML signature in a
 * SignedXMLEnvelope, and lets the user preview or save the content of each one. While the dialog
 * is built, populateResourceTable reads each reference of the signer through Apache Santuario and
 * adds one table row per reference. It also fills three arrays indexed by that row: in-memory
 * content for same-document references, the on-disk path for detached files or saved copies, and a
 * temporary file made for previews. The View, Browse and Save buttons (showPreview, browseFiles,
 * saveFile) act on the selected row and read and update those arrays, so table row and array index
 * must stay aligned. File extensions come from a MIME-type property table loaded from the user's
 * home or a bundled default, with the configured XML extension as fallback.
 */
package it.sellatec.ellips.fp;

import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.HelperNodeList;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.xml.ResolverXMLDetachedFile;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.apache.xml.utils.URI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Modal: the constructor passes true to JDialog, so the parent frame is blocked until Cancel hides
 * the dialog.
 */
public class VerifyXMLSigResource extends JDialog {

   JFrame parent;

   // infos panel
   JPanel jPanelInfos = new JPanel(){
      // Each of the three panels reports a fixed 3-pixel inset on every side, which pads its
      // content inside the etched border.
      public Insets getInsets()
       {
           return new Insets(3,3,3,3);
       }
   };

   // textfiled for partial saving panel
   JPanel jPanelSave = new JPanel(){
      public Insets getInsets()
       {
           return new Insets(3,3,3,3);
       }
   };

   /**
    * Holds only the Cancel button, laid out by FlowLayout.
    */
   JPanel jPanelOK = new JPanel(){
      public Insets getInsets()
       {
           return new Insets(3,3,3,3);
       }
   };

   // INFO PANEL:

   /** Header text */
   JLabel jLabelHeader = new JLabel();

   /** Decipherment error text */
   JLabel jLabelDecipher = new JLabel();

   /** Signer */
   JLabel jLabelSigner = new JLabel();

   /** Signature Id */
   JLabel jLabelSignatureID = new JLabel();

   /**
    * Button allowing to display the signed document, or part of it, using an
    * external viewer.
    */
   JButton jButtonView = new JButton();

   // SAVE PANEL:

   /** Button allowing to browse file system for storing the signed document */
   JButton jButtonSEBrowse = new JButton();

   /** Button allowing to save document on the indicated file */
   JButton jButtonSave = new JButton();

   /**
    * filename textfield !!!
    */
    JTextField jTextFieldSEPath = new JTextField();

   /** Text next to the filename textfield !!!! */
    JLabel jLabelSEPath = new JLabel();

    /**
     * Hides the dialog through the overridden setVisible(false), which just delegates when hiding.
     */
    JButton jButtonCancel = new JButton();

   // general values
   private String                fileSearchPath = null;

   /**
    * Per row, the file path where the resource already exists: set for detached references when
    * the table is filled, and for any row after a successful save. A non-null entry blocks
    * browsing and saving for that row and is preferred by showPreview.
    */
   private String[]              resAlreadySaved = null;

   /**
    * Per row, the temporary file created by showPreview; it is reused by later previews and read
    * by saveFile as the source to copy.
    */
   private File[]                tmpAlreadySaved = null;

   /**
    * Per row, the in-memory content of a same-document reference, rewound after each copy when
    * marking is supported. For a detached reference the slot holds the stream that was opened only
    * to check that the file exists, and was then closed.
    */
   private InputStream[]         referencedInputStream = null;

   private String                filename = null;

   private String                signerName = null;

   private String                signatureID = null;

   /**
    * MIME type to extension-list table from loadMimeType, or null when none could be loaded.
    */
   Properties                    mimeTypeProp = null;

   /** reference to a XMLSignedEnvelope */
   SignedXMLEnvelope             XMLEnv = null;

   /** Signer index */
   int                           signerIndex = 0;

   /**
    * Table model whose cells are not editable; rows are added only through addReferenceToList.
    */
   DefaultTableModel resourceListTableModel = new DefaultTableModel()
         {
            public boolean isCellEditable(int rowIndex, int columnIndex) {
               return false;
            }

            @SuppressWarnings({"rawtypes","unchecked"})
            public Class getColumnClass(int c) {
               // The class comes from the value in row 0, so it reflects what addReferenceToList
               // stores: Strings for the text columns and the JLabel subclass for the validity
               // column.
               return getValueAt(0,c).getClass();
          }

         };

         /** OK icon */
     private ImageIcon             imageSignOk = new ImageIcon(
                                       this.getClass()
                                         .getResource("/images/ok16.png"));

     /** Corrupted signature icon */
     private ImageIcon             imageSignWrong = new ImageIcon(
                                       this.getClass()
                                         .getResource("/images/ko16.png"));

     /** TableCellrenderer :: OK icon per true, XX icon per false */
     DefaultTableCellRenderer resListCellRender = new DefaultTableCellRenderer(){

        // One renderer instance serves all five columns: it aligns the two URI columns left,
        // centres the rest, and draws the validity column as an icon.
        public Component getTableCellRendererComponent(JTable table,
                Object cell, boolean isSelected, boolean hasFocus, int row,
                int col)
        {
           JLabel cellLabel = null;
           if (col == 0 || col == 1)
           {
              this.setHorizontalAlignment(JLabel.LEFT);
           }
           else
           {
              this.setHorizontalAlignment(JLabel.CENTER);
           }
           if (col==2 && cell instanceof JLabel)
           {
              cellLabel = (JLabel) cell;
              // The cell is the validity JLabel. Its text "true" selects the OK icon, and any
              // other text selects the wrong-signature icon.
              if (cellLabel.getText().compareTo("true") == 0 )
                 this.setIcon(imageSignOk);
              else
                 this.setIcon(imageSignWrong);
           }
           else
           {
              // Because the same renderer instance draws every cell, the icon has to be cleared
              // here, or the last validity icon would reappear in the other columns.
              setIcon(null);
              cellLabel = (JLabel)table.getModel().getValueAt(row, 2);
           }
           // The superclass takes the text from cell.toString(), which is empty for the validity
           // label, so column 2 shows only the icon.
           return super.getTableCellRendererComponent(table, cell,
                                                      isSelected,
                                                      hasFocus, row,
                                                      col);
        }
     };

     JTable jTableSignerList = new JTable();

     JScrollPane jScrollPanelSignerList = new JScrollPane();

   // constructor

   public VerifyXMLSigResource(JFrame parent,
                                  SignedXMLEnvelope xml,
                                  int signerIdx,
                                  String title,
                                  String fileName,
                                  String signer) {

      // Any exception during setup is printed and swallowed, which leaves the dialog built only as
      // far as setup got.
      super(parent, title, true);
      try {
         this.parent   = parent;
         XMLEnv        = xml;
         signerIndex   = signerIdx;
         filename      = fileName;
         signerName    = signer;
         signatureID   = null;

         // jbInit needs the fields above set first: it reads filename, signerIndex and signerName,
         // and it queries XMLEnv.
         jbInit();
         pack();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Builds the components, fills the table from the envelope and loads the MIME table. Columns
    * and renderers are set up before populateResourceTable adds rows.
    */
   private void jbInit() throws Exception {

      trace("[jbinit] start");

      getContentPane().setLayout(new BorderLayout(15,15));

      // infos panel initialization

      jPanelInfos.setLayout(new GridBagLayout());
      jPanelInfos.setBorder(BorderFactory.createEtchedBorder());

      // save panel initialization

      jPanelSave.setLayout(new GridBagLayout());
      jPanelSave.setBorder(BorderFactory.createEtchedBorder());

      // buttons panel initialization

      jPanelOK.setLayout(new FlowLayout());

      // internal components initialization

      jLabelHeader.setFont(FPMainFrame.currentFont);
      jLabelHeader.setText(FPMainFrame.dictionary.getString("VerifyXMLSigResource.Header.label"));
      jLabelHeader.setVisible(true);

      jLabelSigner.setFont(FPMainFrame.currentFont);
      jLabelSigner.setText(" "+FPMainFrame.dictionary.getString("SignerDetail.Signer.label")+" "+signerName);
      jLabelSigner.setVisible(true);

     //signatureID retrieving
     try{
       // The not-available label is used when the ID list is null, has no entry at signerIndex, or
       // holds null there; a CapiException also leaves signatureID null.
       String[] sID = XMLEnv.listSignersId();
       if (sID != null && sID.length>signerIndex)
       {
          if (sID[signerIndex]!= null)
             signatureID = sID[signerIndex];
          else
             signatureID = null;
       }
       else
          signatureID = null;
     }
     catch (CapiException e){
       trace("[populateResourceTable]CapiException getting reference:"+e.getErrorCode()+e.getMessage());
    }

     jLabelSignatureID.setFont(FPMainFrame.currentFont);
     if (signatureID != null)
     {
       jLabelSignatureID.setText(" "+FPMainFrame.dictionary.getString("VerifyXMLSigResource.Signature.ID")+" "+signatureID);
     }
     else
     {
       jLabelSignatureID.setText(" "+FPMainFrame.dictionary.getString("VerifyXMLSigResource.Signature.ID")+" "+
                                 FPMainFrame.dictionary.getString("VerifyXMLSigResource.SignatureID.NA.label"));
     }

     jLabelSignatureID.setVisible(true);

      jLabelDecipher.setFont(FPMainFrame.currentFont);
      jLabelDecipher.setText(FPMainFrame.dictionary.getString("VerifySignList.jLabelDecipher.label"));
      // The decipher-error label keeps its place in the layout, but nothing in this class makes it
      // visible.
      jLabelDecipher.setVisible(false);

      jButtonSave.setFont(FPMainFrame.currentFont);
      jButtonSave.setText(FPMainFrame.dictionary.getString("SignDialog.ButtonSave.label"));
      jButtonSave.addActionListener(new ActionListener(){
         public void actionPerformed (ActionEvent e){
            saveFile ();
         }
      });
      jButtonSave.setVisible(true);

      jButtonView.setFont(FPMainFrame.currentFont);
      jButtonView.setText(FPMainFrame.dictionary.getString("VerifyXMLSigResource.ButtonView.label"));
      jButtonView.addActionListener(new ActionListener(){
         public void actionPerformed (ActionEvent e){
            showPreview ();
         }
      });

      jButtonSEBrowse.setFont(FPMainFrame.currentFont);
      jButtonSEBrowse.setText(FPMainFrame.dictionary.getString("VerifySignList.ButtonBrowse.label"));
      jButtonSEBrowse.addActionListener(new ActionListener(){
         public void actionPerformed (ActionEvent e){
            browseFiles ();
         }
      });

      jButtonCancel.setFont(FPMainFrame.currentFont);
      jButtonCancel.setText(FPMainFrame.dictionary.getString("SignDialog.ButtonCancel.label"));
      jButtonCancel.addActionListener(new ActionListener(){
         public void actionPerformed (ActionEvent e){
            setVisible(false);
         }
      });

    jLabelSEPath.setFont(FPMainFrame.currentFont);
    jLabelSEPath.setText(FPMainFrame.dictionary.getString("VerifyXMLSigResource.labelSEPath.label"));

    jTextFieldSEPath.setFont(FPMainFrame.currentFont);
    jTextFieldSEPath.setColumns(35);
    // The path field starts from the last save directory recorded in FPMainFrame, or else the
    // user's home, followed by a name template. For example, dir /home/u, filename doc and signer
    // 1 give /home/u/doc.s1.r#, and saveFile later puts the row number in place of '#'.
    fileSearchPath = FPMainFrame.LAST_VERIFY_SAVE_PATH != null ?
                     FPMainFrame.LAST_VERIFY_SAVE_PATH :
                     System.getProperty("user.home");
    jTextFieldSEPath.setText(fileSearchPath+FPMainFrame.FILE_SEP+filename+".s"+signerIndex+".r#");

    // resource table initialization

    resourceListTableModel.addColumn(FPMainFrame.dictionary.getString("VerifyXMLSigResource.ResourceTable.label1"));
    resourceListTableModel.addColumn(FPMainFrame.dictionary.getString("VerifyXMLSigResource.ResourceTable.label2"));
    resourceListTableModel.addColumn(FPMainFrame.dictionary.getString("VerifyXMLSigResource.ResourceTable.label4"));
    resourceListTableModel.addColumn(FPMainFrame.dictionary.getString("VerifyXMLSigResource.ResourceTable.label3"));
    resourceListTableModel.addColumn(FPMainFrame.dictionary.getString("VerifyXMLSigResource.ResourceTable.label5"));

    jTableSignerList.setFont(FPMainFrame.currentFont);
    jTableSignerList.setBackground(Color.white);
    jTableSignerList.setEnabled(true);
    jTableSignerList.setModel(resourceListTableModel);
    jTableSignerList.setShowHorizontalLines(true);
    jTableSignerList.setShowVerticalLines(true);
    jTableSignerList.setPreferredScrollableViewportSize(new java.awt
                               .Dimension(244, 100));
    jTableSignerList.setRowSelectionAllowed(true);
    jTableSignerList.getTableHeader().setReorderingAllowed(false);
    jTableSignerList.getTableHeader().setFont(FPMainFrame.currentFont);
    jTableSignerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jTableSignerList.setVisible(true);

    // Every column uses the shared renderer. Column 2 is given a narrow width because it shows
    // only the validity icon.
    TableColumn column = jTableSignerList.getColumnModel().getColumn(0);
    column.setPreferredWidth(70);
    column.setCellRenderer(resListCellRender);
    column = jTableSignerList.getColumnModel().getColumn(1);
    column.setPreferredWidth(80);
    column.setCellRenderer(resListCellRender);
    column = jTableSignerList.getColumnModel().getColumn(2);
    column.setPreferredWidth(14);
    column.setCellRenderer(resListCellRender);
    column = jTableSignerList.getColumnModel().getColumn(3);
    column.setPreferredWidth(30);
    column.setCellRenderer(resListCellRender);
    column = jTableSignerList.getColumnModel().getColumn(4);
    column.setPreferredWidth(70);
    column.setCellRenderer(resListCellRender);

    jScrollPanelSignerList.setBorder(null);
    jScrollPanelSignerList.setDoubleBuffered(true);
    jScrollPanelSignerList.setFont(FPMainFrame.currentFont);
    jScrollPanelSignerList.getViewport().add(jTableSignerList);
    jScrollPanelSignerList.setVisible(true);

    // Get current references
    populateResourceTable();

    // load mime type from user config file
    try{
    // Any failure leaves mimeTypeProp null, so getExtFromMimeType returns null and the configured
    // XML extension is used instead.
    mimeTypeProp = loadMimeType();
    }
    catch (Exception e)
    {
       mimeTypeProp = null;
    }

    // components addition

    // save panel

    jPanelSave.add(jLabelSEPath, new GridBagConstraints(0, 0, 2, 1, 0.0, 1.0
            ,GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
    jPanelSave.add(jTextFieldSEPath, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 2, 2, 1), 0, 0));
    jPanelSave.add(jButtonSEBrowse, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
             ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 2, 2), 0, 0));
    jPanelSave.add(jButtonSave, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
             ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 1, 2, 2), 0, 0));

    // signature infos panel
    jPanelInfos.add(jLabelDecipher, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 5, 10), 0, 0));
    // The View button spans two grid rows beside the decipher and header labels. The table below
    // spans both columns and takes all extra space.
    jPanelInfos.add(jButtonView, new GridBagConstraints(1, 0, 1, 2, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
    jPanelInfos.add(jLabelHeader, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 1, 10), 0, 0));
    jPanelInfos.add(jScrollPanelSignerList, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
            ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 2, 0, 2), 0, 0));

    // ok button panel
    jPanelOK.add(jButtonCancel);

    // North panel creation:
    JPanel jPanelNord = new JPanel();
    // The north area stacks the signer label, the signature ID label and the info panel
    // vertically.
    BoxLayout box = new BoxLayout(jPanelNord, BoxLayout.Y_AXIS);
    jPanelNord.setLayout(box);

    // BoxLayout aligns children by their alignmentX, so the panel and the labels are all set to
    // the left edge to line up.
    jPanelInfos.setAlignmentX(Component.LEFT_ALIGNMENT);
    jLabelSigner.setAlignmentX(Component.LEFT_ALIGNMENT);

    jLabelSigner.setVerticalAlignment(JLabel.BOTTOM);
    jLabelSigner.setPreferredSize(new java.awt.Dimension(100, 35));

    jLabelSignatureID.setPreferredSize(new java.awt.Dimension(100, 20));

    jPanelNord.add(jLabelSigner);
    jPanelNord.add(jLabelSignatureID);
    jPanelNord.add(jPanelInfos);

    getContentPane().add(jPanelNord, BorderLayout.NORTH);
    getContentPane().add(jPanelSave, BorderLayout.CENTER);
    getContentPane().add(jPanelOK, BorderLayout.SOUTH);

    trace("[jbinit] end");

   }

   /**
    * Packs and centres the dialog on the screen each time it is shown. For example, a 600x400
    * dialog on a 1920x1080 screen is placed at 660,340. Hiding only delegates to the superclass.
    */
   public void setVisible(boolean visible)
  {
     if ( visible )
     {
        pack();
        int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2.0)
                 - getWidth() / 2;
        int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2.0)
                 - getHeight() / 2;
        setLocation(new java.awt.Point(xPos, yPos));
     }
     super.setVisible(visible);
  }

  /**
   * Copies a Santuario node set into a NodeList in iteration order so it can be scanned by index.
   * An empty set gives an empty list, and every element must be a DOM Node or the cast fails.
   */
  private static NodeList convertSetToNodelist(Set set) {

      HelperNodeList result = new HelperNodeList();
      Iterator it1 = set.iterator();

      while (it1.hasNext()) {
      result.appendChild((Node) it1.next());
      }

      return result;
 }



   /**
    * Reads each reference of the signer, adds one row per reference and fills the per-row arrays.
    * If reading the reference count fails, it shows an error and returns before the arrays are
    * created.
    */
   void populateResourceTable()
   {
      int numRef    = 0;
      String uri     = null;
      String baseUri = null;

      try{
         numRef = XMLEnv.getNumReference(signerIndex);
      }
      catch (CapiException e)
      {
         trace("[populateResourceTable]CapiException getting reference: "+e.getErrorCode()+e.getMessage());
         JOptionPane.showMessageDialog(this,
            FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title")
                                              + " "+e.getMessage(),
            FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title"),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      // The three arrays have one slot per reference and use the same index as the table row,
      // because rows are appended in loop order. A failure at reference i ends the loop, so no
      // rows after i are added.
      resAlreadySaved = new String[numRef];
      tmpAlreadySaved = new File[numRef];
      referencedInputStream = new InputStream[numRef];
      for (int i=0; i<numRef; i++)
      {
       try{

         // Validity comes from the envelope's own check, not from the Santuario objects built
         // below.
         boolean isValid = XMLEnv.getReferenceIsVerified(signerIndex, i);
         trace("[populateResourceTable] setting Reference InputStream ... ");

         // the santuario reference, read from the ds:Signature the envelope's reference is in
         org.apache.xml.security.Init.init();
         // Goes from the URI attribute node returned by getHere() to its owner ds:Reference
         // element. That element's parent is ds:SignedInfo, whose parent is ds:Signature.
         org.w3c.dom.Element refEl = ((org.w3c.dom.Attr) ((javax.xml.crypto.dom.DOMURIReference) XMLEnv.getReferenceInfo(signerIndex, i)).getHere()).getOwnerElement();
         // Santuario rebuilds the signature from that element. Index i selects both the envelope's
         // reference and the SignedInfo item, so the two lists share one order.
         Reference ref = new org.apache.xml.security.signature.XMLSignature((org.w3c.dom.Element) refEl.getParentNode().getParentNode(), refEl.getBaseURI()).getSignedInfo().item(i);
         baseUri = ref.getBaseURI();
         uri = ref.getURI();
         String encoding = null;
         String mime = null;
         String type = ref.getType();

         trace("[populateResourceTable] Reference Type is "+type);
         // A URI starting with "#" or "'#xpointer(", or an empty URI, points into the signed
         // document itself; all other URIs are treated as detached files.
         if(uri.startsWith("#") || uri.startsWith("'#xpointer(") || uri.compareTo("")==0)
          {
           // reference to content inside the signed document
           {
            // The whole-document reference (empty URI) and SignedProperties references get fixed
            // values UTF-8 and text/xml, so saveFile uses the XML extension for them.
            if(uri.compareTo("")==0 || uri.startsWith("#SignedProperties") ||
                                        uri.startsWith("#xpointer(id('SignedProperties"))
            {
                encoding = "UTF-8";
                mime="text/xml";
            }
            else
            {

           // Reads the node set the reference selects before transforms, to look for Encoding and
           // MimeType attributes among its nodes.
           Set signedNodes = ref.getContentsBeforeTransformation().getNodeSet();
           NodeList nodeList = convertSetToNodelist(signedNodes);
           if(nodeList != null)
           {
              trace("[populateResourceTable] nodeList length is :"+ nodeList.getLength());
              for(int n=0;n<nodeList.getLength();n++)
              {
                 if ( nodeList.item(n).getNodeType() == Node.ATTRIBUTE_NODE)
                 {
                    // The else belongs to the Encoding test, so an attribute is checked for
                    // MimeType only when its name isn't Encoding. For each name, the last matching
                    // attribute in iteration order wins.
                    if ( nodeList.item(n).getNodeName().compareToIgnoreCase("Encoding") == 0)
                       encoding = nodeList.item(n).getNodeValue();
                 else
                    if ( nodeList.item(n).getNodeName().compareToIgnoreCase("MimeType") == 0)
                       mime = nodeList.item(n).getNodeValue();
                 }
              }
              if ( encoding != null && encoding.compareTo("") != 0 )
                trace("[populateResourceTable] uri: "+uri+" Encoding: "+encoding);
              if ( mime != null && mime.compareTo("") != 0 )
                 trace("[populateResourceTable] MimeType: "+mime);
           }
          }
               // Runs for every same-document reference, including the fixed-type ones, and keeps
               // the transformed content in memory as the row's stream.
               XMLSignatureInput Xin=ref.getContentsAfterTransformation();
               trace("Reference getContentsAfterTransformation is initialized: "+Xin.isInitialized());
               if(Xin.isOctetStream()==true)
               {
                 trace("Reference getContentsAfterTransformation is an octectstream..");
                 referencedInputStream[i] = Xin.getOctetStream();
               }
               else
               {
                  byte []buf;
                  // When the input is neither an octet stream nor yields bytes, the slot stays
                  // null.
                  if((buf=Xin.getBytes())!=null)
                  {
                     trace("Reference getContentsAfterTransformation is a bytearray");
                     referencedInputStream[i]= new ByteArrayInputStream(Xin.getBytes());
                  }
               }

          }
         }
         else{

         // The reference URI is resolved against its base URI and the fragment is dropped, which
         // leaves the URI of the detached file.
         URI uriNew = ResolverXMLDetachedFile.getNewURI(uri, baseUri);
         URI uriNewNoFrag = new URI(uriNew);
         uriNewNoFrag.setFragment(null);
         trace("uri to string: "+uriNewNoFrag.toString());

         String fileName = uriNewNoFrag.toString();

         // decode URL-encoded file paths
         try{
            // '+' is escaped to %2B first because URLDecoder turns a bare '+' into a space. This
            // keeps literal plus signs in file names: a%20b+c decodes to "a b+c".
            fileName = URLDecoder.decode(uriNewNoFrag.toString().replace("+", "%2B"), "UTF-8");
         }catch(UnsupportedEncodingException e){
            e.printStackTrace();
            throw e;
         }

         // Drops the first FILE_URI_LENGTH characters, then prefixes '/' unless the path already
         // starts with it or has ':' at index 1. So home/u/a.xml becomes /home/u/a.xml, while
         // C:/u/a.xml is left as it is.
         fileName = fileName.substring(ResolverXMLDetachedFile.FILE_URI_LENGTH);
         if (!fileName.startsWith("/") && fileName.indexOf(':') != 1)
            fileName = "/" + fileName;
         trace("uri filename: "+fileName);

         // Opening the file checks that it exists; a FileNotFoundException reaches the catch below
         // and stops the loop. The stream is closed at once, and the row records the path instead,
         // which marks the detached file as already on disk.
         referencedInputStream[i]=new FileInputStream(fileName);
         referencedInputStream[i].close();
         resAlreadySaved[i] = fileName;
       }
       // Runs for both branches. For detached references the encoding and MIME type stay null and
       // are shown as blanks.
       addReferenceToList(baseUri,uri,isValid,encoding,mime);
      }
      catch(Exception e)
      {
         // Any failure shows the message and returns, so references after this one get no row.
         trace("[populateResourceTable]CapiException getting reference:"+e.getMessage());
         JOptionPane.showMessageDialog(this,
         FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title")
                                           + " "+e.getMessage(),
         FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title"),JOptionPane.INFORMATION_MESSAGE);
         return;
      }
    }
   }

   /**
    * Lets the user pick a target path for the selected row's resource and writes it into the path
    * field; nothing is written until Save is pressed.
    */
   void browseFiles ()
   {
      // get table row number
      LookAndFeel previousLF = null;
      JFileChooser fd;

      int row = jTableSignerList.getSelectedRow();
      if (row == -1)
      {
         JOptionPane.showMessageDialog(this,
          FPMainFrame.dictionary.getString("VerifyXMLSigResource.Warning.NoResource") ,
          FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
          JOptionPane.INFORMATION_MESSAGE);
         return;
      }
      // A row whose resource already has a file (a detached original or an earlier save) cannot be
      // given a new target.
      if(resAlreadySaved[row] != null)
      {
         JOptionPane.showMessageDialog(this,
         FPMainFrame.dictionary.getString("VerifyXMLSigResource.Warning.Already.Saved")+" "+resAlreadySaved[row],
         FPMainFrame.dictionary.getString("VerifyXMLSigResource.FileDialog.title"),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      // Suggested name: filename doc, signer 0 and row 2 give doc.s0.r2, and saveFile adds the
      // extension later.
      String fName = filename+".s"+signerIndex+".r"+row;
      previousLF = UIManager.getLookAndFeel();
      fd = new JFileChooser();
      try
      {
         // When forced, the chooser is switched to Nimbus by changing the global look and feel and
         // then refreshing the chooser. previousLF is restored after the dialog closes, and
         // failures in either step are ignored so the chooser still opens.
         if(FPMainFrame.bForceFileChooserNimbus)
         {
            fd.updateUI();
            UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
            FileProtector.refreshUI(fd, false);
         }
      }
      catch (ClassNotFoundException | InstantiationException | IllegalAccessException
            | UnsupportedLookAndFeelException e)
      {
         // ignore errors setting look and feel on fd
      }

      fd.setDialogTitle(FPMainFrame.dictionary.getString("VerifyXMLSigResource.FileDialog.title"));
      fd.setFont(FPMainFrame.currentFont);
      trace("[browseFiles] Setting browsing dir to: "+fileSearchPath);
      if ( fileSearchPath != null )
         fd.setCurrentDirectory(new File(fileSearchPath));

      fd.setSelectedFile(new File (fName));
      int returnVal=0;

    returnVal = fd.showSaveDialog(this);

    try
    {
       if(FPMainFrame.bForceFileChooserNimbus)
          UIManager.setLookAndFeel(previousLF);
    }
    catch (UnsupportedLookAndFeelException e)
    {
       // ignore errors setting look and feel on fd
    }

      // Only an approved choice replaces the field. The chosen path replaces the '#' template, so
      // saveFile substitutes no row number unless the chosen path itself contains '#'.
      if (returnVal == JFileChooser.APPROVE_OPTION)
         jTextFieldSEPath.setText(fd.getSelectedFile().getAbsolutePath());
   }

   /**
    * Appends one five-column row: base URI, URI, validity label, encoding, MIME type. Returns
    * false without adding anything when uri is null.
    */
   public boolean addReferenceToList(String baseUri, String uri, boolean validSign, String encoding,
                                     String mime)
   {

      // Its toString returns an empty string, so the validity column shows no text, only the icon
      // the renderer picks from getText().
      JLabel validityLabel = new JLabel()
      {
         public String toString()
         { return ""; }
      };

      if (uri == null)
         return false;

      Vector lineDetail = new Vector(5);
      lineDetail.addElement(baseUri);

      // An empty URI stands for the whole signed document and is shown with a localized label.
      // saveFile later recognises such rows by comparing with the same dictionary entry.
      if (uri.compareTo("") == 0)
         lineDetail.addElement(FPMainFrame.dictionary.getString("VerifyXMLSigResource.ResourceTable.currentDocumentURI"));
      else
         lineDetail.addElement(uri);

      if(validSign)
         validityLabel.setText("true");
      else
         validityLabel.setText("false");

      lineDetail.addElement(validityLabel);

      // An encoding ending in "#base64" (any case) is shown as "Base64"; a missing or empty value
      // becomes a single space.
      if ((encoding != null) && (encoding.compareTo("") != 0))
      {
         if (encoding.toLowerCase().endsWith("#base64"))
         {
            lineDetail.addElement("Base64");
         }
         else
         {
            lineDetail.addElement(encoding);
         }

      }
      else
         lineDetail.addElement(" ");

      // A single space marks a missing MIME type. saveFile and showPreview test for exactly this
      // value to skip the extension lookup.
      if ((mime != null) && (mime.compareTo("") != 0))
      {
        lineDetail.addElement(mime);
      }
      else
         lineDetail.addElement(" ");

      trace("[addReferenceToList]BaseURI: "+baseUri+", RefURI: "+uri+", isValid: "+validSign);
      resourceListTableModel.addRow(lineDetail);

      int lines = resourceListTableModel.getRowCount();

      // Selects the first row after every insert, so a resource is selected once the table has
      // rows.
      jTableSignerList.setRowSelectionInterval(0, 0);
      resourceListTableModel.fireTableRowsInserted(lines, lines);
      trace("[addreferenceToList]:Insert done");
      return true;
   }

   /**
    * Returns the raw path field, before saveFile appends the extension and replaces '#'.
    */
   public String getFileName()
   {
      return jTextFieldSEPath.getText();
   }

    /**
     * Toggles only the browse button, path field, View button and table. Save and Cancel keep
     * their state, and the flag is not passed on to the dialog itself.
     */
    public void setEnabled(boolean enabled){

      jButtonSEBrowse.setEnabled(enabled);
      jTextFieldSEPath.setEnabled(enabled);
      jButtonView.setEnabled(enabled);
      jTableSignerList.setEnabled(enabled);
    }

    /**
     * Replaces every non-overlapping occurrence from left to right: replace("a#b#", "#", "3")
     * gives "a3b3", and input without the pattern comes back unchanged. An empty old pattern is
     * rejected because startIdx would never advance and the loop would not end.
     */
    private static String replace ( String aInput, String aOldPattern, String aNewPattern )
    {
        if ( aOldPattern.equals("") )
        {
            throw new IllegalArgumentException( "Old pattern must have content." );
        }

        final StringBuffer result = new StringBuffer();

        //startIdx and idxOld delimit various chunks of aInput; these
        //chunks always end where aOldPattern begins
        int startIdx = 0;
        int idxOld = 0;
        while ((idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0) {
            //grab a part of aInput which does not include aOldPattern
            result.append(aInput.substring(startIdx, idxOld));
            //add aNewPattern to take place of aOldPattern
            result.append(aNewPattern);

            //reset the startIdx to just after the current match, to see
            //if there are any further matches
            startIdx = idxOld + aOldPattern.length();

        }
        //the final chunk will go to the end of aInput
        result.append(aInput.substring(startIdx));
        return result.toString();
    }

   /**
    * Reads fp_mime.cfg from the user's home; if that file is missing, the default_fp_mime.cfg
    * resource next to this class is loaded instead. Other errors with the user file return null,
    * an error from the fallback reaches jbInit, and the stream is closed in finally.
    */
   private Properties loadMimeType() throws FileNotFoundException, IOException
   {
      InputStream input = null;

      String mimeTypeExtFilename = FPMainFrame.user_home+FPMainFrame.FILE_SEP+
                                   "fp_mime.cfg";
      Properties mimecfg = new Properties();

      try
      {
         input = new FileInputStream(mimeTypeExtFilename);
         // load a properties file
         mimecfg.load(input);
         trace("[loadMimeType] loaded from: "+mimeTypeExtFilename);
         return mimecfg;
      }
      catch(FileNotFoundException fnfe)
      {
         input = getClass().getResourceAsStream("default_fp_mime.cfg");
         mimecfg.load(input);
         return mimecfg;
      }
      catch (Exception e) {
         return null;
      }
      finally
      {
         if (input != null) input.close();
      }

   }

   /**
    * Looks up the MIME type as a key and returns the part before the first comma, so a value
    * "htm,html" gives "htm". Returns null when there is no table, no entry, or the lookup throws,
    * so callers fall back to the XML extension.
    */
   private String getExtFromMimeType(Properties mimeTypeProp, String mime)
   {
      trace("[getExtFromMimeType] mimeType: "+mime);
      if (mimeTypeProp == null )
         return null;
      try
      {
         String ext = mimeTypeProp.getProperty(mime);
         if (ext == null)
            return null;

         // A value without a comma is returned whole.
         int idx = ext.indexOf(",");
         if (idx == -1)
            return ext;

         return ext.substring(0, idx);

      }
      catch (Exception e)
      {
         trace("[getExtFromMimeType] Exception getting Ext from mimeType: "+e.getMessage());
         return null;
      }
   }

   /**
    * Writes the selected row's resource to the path in the field, after checks. A row must be
    * selected, its resource must not already have a file, the path must be usable, and it must not
    * match any recorded file.
    */
   public void  saveFile()
   {
      int i,j;
      String fileTarget;
      String filePath = null;

      int row = jTableSignerList.getSelectedRow();

      if (row == -1)
      {
         JOptionPane.showMessageDialog(this,
          FPMainFrame.dictionary.getString("VerifyXMLSigResource.Warning.NoResource") ,
          FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
          JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      if(resAlreadySaved[row] != null)
      {
         String uri = (String)resourceListTableModel.getDataVector().elementAt(row).elementAt(1);

         // Same-document rows only have a path after an earlier save, so they get the
         // already-saved message. Other rows hold the detached original's path from
         // populateResourceTable.
         if(uri.startsWith("#") || uri.startsWith("'#xpointer(")|| uri.compareToIgnoreCase(
               FPMainFrame.dictionary.getString("VerifyXMLSigResource.ResourceTable.currentDocumentURI"))==0)
          JOptionPane.showMessageDialog(this,
          FPMainFrame.dictionary.getString("VerifyXMLSigResource.Warning.Already.Saved")+" "+resAlreadySaved[row],
          FPMainFrame.dictionary.getString("VerifyXMLSigResource.FileDialog.title"),JOptionPane.INFORMATION_MESSAGE);
         else
          JOptionPane.showMessageDialog(this,
          FPMainFrame.dictionary.getString("VerifyXMLSigResource.Warning.Original.Detached")+" "+resAlreadySaved[row],
          FPMainFrame.dictionary.getString("VerifyXMLSigResource.FileDialog.title"),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      // get mime Type from resourceListTableModel
      String mimetype = (String)resourceListTableModel.getDataVector().elementAt(row).elementAt(4);
      String ext= null;

      // Blank and text/xml MIME types skip the table lookup and, like unknown types, get the
      // xml.extension setting, default xml.
      if(mimetype.compareToIgnoreCase(" ") != 0 && mimetype.compareToIgnoreCase("text/xml") != 0)
        ext = getExtFromMimeType(mimeTypeProp, mimetype);

      if ( ext == null )
         ext = FPMainFrame.cfg.getElement("xml.extension","xml");

      try{
          filePath = jTextFieldSEPath.getText() ;
      }
      catch (Exception e)
      {
        JOptionPane.showMessageDialog(this,
           FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title")
                                        + " "+e.getMessage(),
            FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title"),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      // check filename
      if ((filePath == null) || filePath.compareTo("") == 0 || filePath.startsWith(" "))
      {
         // A path that is null, empty or starts with a space is refused before anything is
         // written.
         JOptionPane.showMessageDialog(this,
            FPMainFrame.dictionary.getString("VerifyXMLSigResource.Warning.NoFile") ,
            FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
            JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      filePath = filePath.concat("."+ext);
      trace("[saveFile]filePath: "+filePath);
      i=-1;
      fileTarget = null;
      // After the extension is appended, every '#' becomes the row number, including any '#' in
      // directory names. For example, /home/u/doc.s0.r# with ext xml and row 2 gives
      // /home/u/doc.s0.r2.xml.
      if((i=filePath.indexOf("#"))>=0)
      {
        try
        {
           fileTarget = replace(filePath,"#",Integer.toString(row));
        }
      catch (Exception e)
      {
         JOptionPane.showMessageDialog(this,
         FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title")
                                           + " "+e.getMessage(),
         FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title"),JOptionPane.INFORMATION_MESSAGE);
         return;
      }
      }
      // A path without '#' is used as it stands.
      if(fileTarget==null) fileTarget=filePath;
// check if fileTarget was already saved
      j = resAlreadySaved.length;
      // Compares case-insensitively with every recorded path, detached originals included, so a
      // save can't overwrite a referenced file or an earlier saved copy.
      for (i=0;i<j;i++)
      {
         if (resAlreadySaved[i] == null)
            continue;

         if (resAlreadySaved[i].compareToIgnoreCase(fileTarget) == 0)
         {
            JOptionPane.showMessageDialog(this,
            FPMainFrame.dictionary.getString("VerifyXMLSigResource.Warning.Cannot.Overwrite") ,
            FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title"),
            JOptionPane.INFORMATION_MESSAGE);
            return;
         }

      }

      trace("[saveFile]Saving resource to file: "+fileTarget);
      try{
         // If a preview already wrote a temp file, the copy is read from disk without marking.
         // Otherwise the in-memory stream is copied with mark set, so it is rewound for later
         // previews or saves.
         if ((tmpAlreadySaved[row]) != null)
         {
            // saveInStream closes only the output stream, so the temp input is closed here in its
            // own finally.
            FileInputStream tmpIn = new FileInputStream(tmpAlreadySaved[row]);
            try { saveInStream(tmpIn, fileTarget, false); } finally { tmpIn.close(); }
         }

            else
            saveInStream(referencedInputStream[row], fileTarget, true);
      }
      catch(Exception e)
      {
         JOptionPane.showMessageDialog(this,
         FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title")
         + " "+e.getMessage(),
         FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title"),JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      trace("[saveFile]File saved");
      // Recording the target means later saves of this row are refused and showPreview opens the
      // saved file.
      resAlreadySaved[row] = fileTarget;
           JOptionPane.showMessageDialog(this,
           FPMainFrame.dictionary.getString("VerifyXMLSigResource.Saving.ok")+" "+fileTarget,
           FPMainFrame.dictionary.getString("VerifyXMLSigResource.FileDialog.title"),JOptionPane.INFORMATION_MESSAGE);
      return;
   }

   /** Copies the input stream into the given output stream and closes it;
   * when mark is set the input stream is reset to its start afterwards.
   */

   private void saveInStream(InputStream in, FileOutputStream fos, boolean mark) throws Exception
   {
      // The output stream is closed in finally even on failure; the input stream is left open for
      // the caller.
      try{
         int c;

         // The 300000000-byte read limit lets reset go back to the start for resources up to that
         // size; ByteArrayInputStream ignores the limit. A stream without mark support is left at
         // its end.
         if((mark)&&in.markSupported())
            in.mark(300000000);
         // Copies one byte at a time until read returns -1.
         while( (c= in.read()) != -1)
            fos.write(c);

         if((mark)&&in.markSupported())
            in.reset();
      }
      catch (FileNotFoundException e)
      {
         trace("[saveInStream]File non found exception: "+e);
         throw e;
      }
      catch(IOException ioe)
      {
         trace("[saveInStream]FileStreams io exception: "+ioe);
         throw ioe;
      }
      finally
      {
         fos.close();
      }
   }

   /**
    * Opens the target file and hands the new output stream to the stream overload, which closes
    * it.
    */
   private void saveInStream(InputStream in, File file, boolean mark) throws Exception
   {
      try{
         FileOutputStream fos =new FileOutputStream(file);
         saveInStream(in, fos, mark);
      }
      catch (FileNotFoundException e)
      {
         trace("[saveInStream]File non found exception: "+e);
         throw e;
      }
      catch(IOException ioe)
      {
         trace("[saveInStream]FileStreams io exception: "+ioe);
         throw ioe;
      }
   }

   /**
    * Same as the File overload, but takes the target as a path string, as built by saveFile.
    */
   private void saveInStream(InputStream in, String out, boolean mark) throws Exception
   {
      try{
         FileOutputStream fos =new FileOutputStream(out);
         saveInStream(in, fos, mark);
      }
      catch (FileNotFoundException e)
      {
         trace("[saveInStream]File non found exception: "+e);
         throw e;
      }
      catch(IOException ioe)
      {
         trace("[saveInStream]FileStreams io exception: "+ioe);
         throw ioe;
      }
   }

   /** Method displaying the signed document, or part of it, in an external
   * viewer.
    */
   void showPreview ()
   {
      String filePath = null;

      int row = jTableSignerList.getSelectedRow();
      if (row == -1)
      {
         JOptionPane.showMessageDialog(this,
          FPMainFrame.dictionary.getString("VerifyXMLSigResource.Warning.NoResource") ,
          FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
          JOptionPane.INFORMATION_MESSAGE);
         return;
      }

      // A temp copy is written only when the resource has neither a saved file nor an earlier temp
      // file, so repeated previews reuse one file.
      if ((resAlreadySaved[row] == null ) && (tmpAlreadySaved[row] == null))
      {
         // we have to create a temporary file
         try
         {
            trace("[showpreview]Saving resource in temporary file...");

            String mimetype = (String)resourceListTableModel.getDataVector().elementAt(row).elementAt(4);
            String ext= null;

            if(mimetype.compareToIgnoreCase(" ") != 0 && mimetype.compareToIgnoreCase("text/xml") != 0)
               ext = getExtFromMimeType(mimeTypeProp, mimetype);

            if ( ext == null )
               ext = FPMainFrame.cfg.getElement("xml.extension","xml");

            // Temp files go to the temp.dir setting, defaulting to the user's home. createTempFile
            // puts a unique part between the "res" prefix and the extension.
            String tmpDir = FPMainFrame.cfg.getPathname("temp.dir",System.getProperty("user.home"));

            File temp = File.createTempFile("res","."+ext, new File(tmpDir));
            // The file is deleted when the JVM ends normally, not when the dialog closes.
            temp.deleteOnExit();

            // Copying with mark keeps the in-memory stream reusable for a later save.
            saveInStream(referencedInputStream[row], temp, true);
            tmpAlreadySaved[row] = temp;
            trace("[showpreview]Resource saved in tmp file: "+tmpAlreadySaved[row].getAbsolutePath());
         }
         catch (Exception e)
         {
            JOptionPane.showMessageDialog(this ,
            FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title")
                   + " "+e.getMessage(),
            FPMainFrame.dictionary.getString("VerifyXMLSigResource.Error.title"),
            JOptionPane.INFORMATION_MESSAGE);
            return;
         }
      }

      try
      {
         // A saved or detached file is preferred over the temp copy, so for a detached reference
         // the original file itself is opened.
         if (resAlreadySaved[row] != null)
            Utils.runPreview(resAlreadySaved[row]);
         else if(tmpAlreadySaved[row] != null)
            Utils.runPreview(tmpAlreadySaved[row].getAbsolutePath());
      }
      catch (Exception e)
      {
         JOptionPane.showMessageDialog(this, e.getMessage(),
         FPMainFrame.dictionary.getString("VerifySignList.Error.preview.title"),
         JOptionPane.WARNING_MESSAGE);
         return;
      }
   }

   /**
    * Prefixes each message with the class tag and writes it through SaveOutput.
    */
   private void trace(String msg)
   {
      SaveOutput.println("[VerifyXMLSigresource]"+msg);
   }

}
