/*
 * Shows, in a modal dialog, the timestamp tokens attached to one signer's signature in a signed
 * XML envelope, and opens a detail dialog for the token the user selects. The constructor stores
 * the envelope and signer index, then jbInit builds the labels, buttons and a two-column table and
 * calls populateTSTable, which decodes each token, formats its time and adds one row per token
 * through addTSToList. The decoded tokens are kept in tst in the same order as the table rows, so
 * showTimeStamp can map the selected row straight to its token. isPopulated records whether
 * population succeeded, and setVisible does nothing while it is false.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.dts.TimeStampToken;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.bouncycastle.asn1.cmp.PKIStatus;

/**
 * Class for showing Timestamps generated over XML signature involving signer
 * */
public class VerifyXMLSigTimeStamps extends JDialog {

    /**
     * Owner frame, reused as the owner of the TstDetailsDialog opened by showTimeStamp.
     */
    JFrame parent;

    /**
     * The anonymous subclass pads the panel's content by 3 pixels on every side; the button panel
     * below does the same.
     */
    JPanel jPanelInfos = new JPanel(){
        public Insets getInsets(){return new Insets(3,3,3,3);}
    };
    JPanel jPanelOK = new JPanel(){
        public Insets getInsets(){return new Insets(3,3,3,3);}
    };

    JLabel jLabelHeader = new JLabel();
    JLabel jLabelDecipher = new JLabel();
    JLabel jLabelSigner = new JLabel();
    JLabel jLabelSignatureID = new JLabel();

    JButton jButtonView = new JButton();
    JButton jButtonCancel= new JButton();

    /**TS on XML signature*/
    private TimeStampToken[] tst=null;
    /**Original filename*/
    private String filename = null;
    /**Name of signer*/
    private String signerName = null;
    /**Reference ID, generally used to sign XML data inside the document*/
    private String signatureID = null;
    /**Results of initialization*/
    public boolean isPopulated = false;
    /**XML envelope*/
    SignedXMLEnvelope XMLEnv=null;
    /**Position of signer inside XML signature*/
    int signerIndex=0;

    /**Default data model for table holding timestamps*/
    DefaultTableModel timestampListTableModel = new DefaultTableModel() {
        // Every cell is read-only; the table is only for display and selection.
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        // The class is read from row 0 of the column; every value added by addTSToList is a
        // String, so both columns report String.
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }
    };

    /**Renderer per cell, align labels*/
    DefaultTableCellRenderer tsListCellRender = new DefaultTableCellRenderer(){

        public Component getTableCellRendererComponent(JTable table,
                                                       Object cell,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int col){

            JLabel cellLabel = null;

            // The TSA name column is left-aligned and the date column is centered.
            if(col == 0 ){
                setHorizontalAlignment(SwingConstants.LEFT);
            } else {
                setHorizontalAlignment(SwingConstants.CENTER);
            }
            // The default renderer does the rest of the painting, such as text and selection
            // colors, with the alignment just set.
            return super.getTableCellRendererComponent(table, cell, isSelected, hasFocus, row, col);
        }
    };

    /**Table with all TSs*/
    JTable jTableTStampList = new JTable();
    /**Scrollbar for table*/
    JScrollPane jScrollPanelTStampList = new JScrollPane();

    /**
     * Default XMLSignTimeStamps constructor, over an XML envelope
     *  @param xml XML envelope
     *  @param signerIdx Index of the signer inside the XML signature
     * */
    public VerifyXMLSigTimeStamps(JFrame parent, SignedXMLEnvelope xml, int signerIdx, String title, String fileName, String signer) {
        // Modal dialog: setVisible(true) blocks the caller until the dialog is hidden.
        super(parent, title, true);
        // Any exception while building the UI is only printed and the object is still returned;
        // isPopulated stays false unless populateTSTable completed with true, so setVisible then
        // does nothing.
        try {
            this.parent = parent;
            //Setting parameters
            XMLEnv = xml;
            signerIndex = signerIdx;
            filename = fileName;
            signerName = signer;
            // Cleared here and filled in jbInit from the envelope's signer IDs.
            signatureID = null;
            // Must run before pack so the components exist to be sized.
            jbInit();
            pack();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**Initialization*/
    private void jbInit() throws Exception {

        trace("[jbinit] start");

        this.getContentPane().setLayout(new BorderLayout(15, 15));
        jPanelInfos.setLayout(new GridBagLayout());
        jPanelInfos.setBorder(BorderFactory.createEtchedBorder());
        jPanelOK.setLayout(new FlowLayout());

        //Header label
        jLabelHeader.setFont(FPMainFrame.currentFont);
        jLabelHeader.setText(FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.Header.label"));
        jLabelHeader.setVisible(true);

        //Signer label
        jLabelSigner.setFont(FPMainFrame.currentFont);
        jLabelSigner.setText(" "+ FPMainFrame.dictionary.getString("SignerDetail.Signer.label")+" "+signerName);
        jLabelSigner.setVisible(true);

        //Get reference
        try{
            // The signer ID is taken at signerIndex, the same index used for the timestamps; a
            // null array, an array too short for the index or a null entry leaves signatureID
            // null.
            String[] sID = XMLEnv.listSignersId();
            if(sID != null && sID.length > signerIndex && sID[signerIndex] != null){
                signatureID = sID[signerIndex];
            }
        } catch(CapiException e){
            // A failed lookup is only traced; the label then falls back to the not-available text.
            trace("[populateResourceTable]CapiException getting reference:"+e.getErrorCode()+e.getMessage());
            //Silent
        }

        //Signature ID (not mandatory)
        jLabelSignatureID.setFont(FPMainFrame.currentFont);
        // Both branches show the same prefix; only the value after it differs.
        if(signatureID != null){
            jLabelSignatureID.setText(" "+ FPMainFrame.dictionary.getString("VerifyXMLSigResource.Signature.ID")+" "+signatureID);
        } else {
            String notAval = FPMainFrame.dictionary.getString("VerifyXMLSigResource.SignatureID.NA.label");
            jLabelSignatureID.setText(" "+ FPMainFrame.dictionary.getString("VerifyXMLSigResource.Signature.ID")+" "+notAval);
        }
        jLabelSignatureID.setVisible(true);

        jLabelDecipher.setFont(FPMainFrame.currentFont);
        jLabelDecipher.setText(FPMainFrame.dictionary.getString("VerifySignList.jLabelDecipher.label"));
        // Built but hidden; it still occupies row 0 of the info panel.
        jLabelDecipher.setVisible(false);

        jButtonView.setFont(FPMainFrame.currentFont);
        jButtonView.setText(FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.ButtonView.label"));
        // View opens the details of the selected token.
        jButtonView.addActionListener(
                new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        showTimeStamp();
                    }
                }
        );

        jButtonCancel.setFont(FPMainFrame.currentFont);
        jButtonCancel.setText(FPMainFrame.dictionary.getString("SignDialog.ButtonCancel.label"));
        jButtonCancel.addActionListener(
                new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        // Hides the dialog through the overridden setVisible, which only acts once
                        // isPopulated is true.
                        setVisible(false);
                    }
                }
        );

        //Table TS
        timestampListTableModel.addColumn(FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.ResourceTable.label1"));
        timestampListTableModel.addColumn(FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.ResourceTable.label2"));

        jTableTStampList.setFont(FPMainFrame.currentFont);
        jTableTStampList.setBackground(Color.white);
        jTableTStampList.setEnabled(true);
        // The two columns are added to the model before it is set, because the column model is
        // read right after to set widths and renderers, and getColumn(1) needs a second column.
        jTableTStampList.setModel(timestampListTableModel);
        jTableTStampList.setShowHorizontalLines(true);
        jTableTStampList.setShowVerticalLines(true);
        // Width 0 leaves the width to the column preferences of 500 and 400; the height limits the
        // visible area to 80 pixels, with scrolling beyond that.
        jTableTStampList.setPreferredScrollableViewportSize(new Dimension(0,80));
        jTableTStampList.setRowSelectionAllowed(true);
        jTableTStampList.getTableHeader().setReorderingAllowed(false);
        jTableTStampList.getTableHeader().setFont(FPMainFrame.currentFont);
        // Single selection, because showTimeStamp reads only one selected row.
        jTableTStampList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableTStampList.setVisible(true);

        //Set columns width and renderers
        TableColumn column = null;
        // The same renderer is set on both columns; it picks the alignment from the column index.
        column = jTableTStampList.getColumnModel().getColumn(0);
        column.setPreferredWidth(500);
        column.setCellRenderer(tsListCellRender);

        column = jTableTStampList.getColumnModel().getColumn(1);
        column.setPreferredWidth(400);
        column.setCellRenderer(tsListCellRender);

        jScrollPanelTStampList.setBorder(null);
        jScrollPanelTStampList.setDoubleBuffered(true);
        jScrollPanelTStampList.setFont(FPMainFrame.currentFont);
        jScrollPanelTStampList.getViewport().add(jTableTStampList);
        jScrollPanelTStampList.setVisible(true);
        //Get details to show
        isPopulated = populateTSTable();

        //Layout
        jPanelInfos.add(jLabelDecipher,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 5, 10), 0, 0));
        // Grid rows are 0 for the hidden label, 1 for the header and 2 for the table; only the
        // table has weights, so it takes all extra space when the dialog grows, and it spans two
        // grid columns.
        jPanelInfos.add(jLabelHeader,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 1, 10), 0, 0));
        jPanelInfos.add(jScrollPanelTStampList,
                new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
                        ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 2, 0, 2), 0, 0));

        jPanelOK.add(jButtonView);
        jPanelOK.add(jButtonCancel);

        //Adding upper label for signer and signID
        JPanel jPanelNord = new JPanel();
        // Stacks the blank spacer, signer and signature ID labels vertically; each is left-aligned
        // so BoxLayout lines them up on the left edge.
        BoxLayout box = new BoxLayout(jPanelNord, BoxLayout.Y_AXIS);
        jPanelNord.setLayout(box);
        jPanelInfos.setAlignmentX(Component.LEFT_ALIGNMENT);
        jLabelSigner.setAlignmentX(Component.LEFT_ALIGNMENT);
        jLabelSignatureID.setAlignmentX(Component.LEFT_ALIGNMENT);

        jPanelNord.add(new JLabel("   "));
        jPanelNord.add(jLabelSigner);
        jPanelNord.add(jLabelSignatureID);

        // North holds the labels, center the table panel and south the buttons.
        getContentPane().add(jPanelNord,BorderLayout.NORTH);
        getContentPane().add(jPanelInfos,BorderLayout.CENTER);
        getContentPane().add(jPanelOK,BorderLayout.SOUTH);
        trace("[jbinit] end");
    }

    /**
     * Show UI
     * @param b shows UI
     * */
    public void setVisible(boolean b){
        // Show dialog only if populated
        if (!isPopulated)
            return;

        // Before showing, the dialog is packed again and centered on screen: a 1920-pixel-wide
        // screen and a 600-pixel-wide dialog give xPos = 960 - 300 = 660.
        if (b){
            pack();
            int xPos=(int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2)-this.getWidth()/2;
            int yPos=(int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2)-this.getHeight()/2;
            setLocation(new Point(xPos, yPos));
        }

        // Hiding (b false) skips packing and goes straight to JDialog.
        super.setVisible(b);
    }

    /**
     * parse XML envelope for timestamps
     * @return true iff XML envelope contains TS, filling internal data structures
     * */
    boolean populateTSTable() {
        // auth and date carry the current token's TSA name and formatted time into addTSToList.
        String auth=null;
        String date=null;
        int numTS = 0;
        // rows counts tokens actually added to the table, so it can lag behind i when a token
        // yields no row.
        int rows = 0;

        try{
            // Counts the timestamps on the signer at signerIndex; a failure shows an error and
            // returns false, so the dialog never opens.
            numTS = XMLEnv.getNumSignatureTimeStamp(signerIndex);
        } catch(CapiException e){
            trace("[populateTSTable]CapiException getting TimeStamp: "+e.getErrorCode()+e.getMessage());
            JOptionPane.showMessageDialog(this,
                    FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.Error.title")+" "+e.getMessage(),
                    FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.Error.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        // With no timestamps a notice is shown and false is returned, which also keeps the dialog
        // from opening.
        if(numTS == 0){
            JOptionPane.showMessageDialog(this,
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.No.XML.SigTS"),
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        // Sized for every token; slots from rows onward stay null when some tokens add no row.
        tst = new TimeStampToken[numTS];
        for(int i=0; i<numTS; i++){
            try{
                // Each token is rebuilt from the envelope's encoded form and stored at the next
                // free row index, not at i.
                tst[rows] = new TimeStampToken(XMLEnv.getSignatureTimeStamp(signerIndex, i).toByteArray(false, true));
                auth = tst[rows].getTSAName();

                //Update to GMT
                TimeZone tz = TimeZone.getTimeZone("GMT");
                // df renders in the configured display pattern, or the default one, using the JVM
                // default time zone, while tstDF reads the token's fourteen-digit time as GMT;
                // parsing with one and formatting with the other converts the token time to local
                // display.
                SimpleDateFormat df = new SimpleDateFormat(FPMainFrame.cfg.getElement(FPConfigFile.DTS_DATEFORMAT,FPConfigFile.DTS_DEF_DATEFORMAT));
                SimpleDateFormat tstDF = new SimpleDateFormat("yyyyMMddHHmmss");
                tstDF.setTimeZone(tz);
                String time = tst[rows].getTimeStamp();

                // Both lines parse the same trimmed string; the traced text is the value stored in
                // date.
                try{
                    trace("Parsed Time: "+df.format(tstDF.parse(time.trim())));
                    date = df.format(tstDF.parse(time.trim()));
                } catch(ParseException e){
                    // A time that does not parse is shown as the raw string from the token.
                    date = time;
                }

                // A null TSA name or date adds no row, and its token is not kept, so rows match tst.
                if(addTSToList(auth, date)){
                    rows++;
                } else {
                    tst[rows] = null;
                }
            }catch(Exception e){
                // Any failure while decoding a token shows a warning, clears the slot and stops
                // the whole population with false, even if earlier rows were already added.
                trace("[populateTSTable] CapiException "+e.getMessage());
                JOptionPane.showMessageDialog(this,
                        e.getMessage(),
                        FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
                        JOptionPane.WARNING_MESSAGE);
                tst[rows] = null;
                return false;
            }
        }
        // Returns true only after every token was processed, even if some were skipped for a null
        // name or date.
        return true;
    }

    /**
     * Add a Timestamp to UI table
     * @param auth Name of the TSA
     * @param data Timestamping date
     * @return true iff data are filled with no errors, false otherwise
     * */
    public boolean addTSToList(String auth, String data){

        int lines=0;

        // A null TSA name or date leaves the table unchanged and returns false, which tells
        // populateTSTable not to advance its row counter.
        if(auth==null || data==null)
            return false;

        // The Vector order matches the column order: TSA name, then date.
        Vector lineDetail = new Vector(2);
        lineDetail.addElement(auth);
        lineDetail.addElement(data);
        timestampListTableModel.addRow(lineDetail);
        lines=timestampListTableModel.getRowCount();
        // Selects row 0 after every insert, so when population ends the first timestamp is already
        // selected and View works without a click.
        jTableTStampList.setRowSelectionInterval(0,0);
        timestampListTableModel.fireTableRowsInserted(lines,lines);
        trace("[addTSToList]:Insert done");

        return true;
    }

    /**
     * Enable or disable buttons in UI
     * @param behaviour Enable UI iff true
     * */
    public void setEnabled(boolean behaviour) {
        // Only the View button and the table are toggled; Cancel stays usable, and the dialog
        // itself is left as it is because super.setEnabled is not called.
        jButtonView.setEnabled(behaviour);
        jTableTStampList.setEnabled(behaviour);
    }

    /**
     * Show TS selected in UI
     * */
    void showTimeStamp(){

        String filePath = null;
        // The row index is also the index into tst, because populateTSTable stores each token at
        // the position of the row it adds.
        int row = jTableTStampList.getSelectedRow();

        // -1 means nothing is selected: a notice is shown and no details dialog opens.
        if (row==-1) {
            JOptionPane.showMessageDialog(this,
                    FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.Warning.NoTS"),
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                    JOptionPane.INFORMATION_MESSAGE);

            return;
        }

        // Created before the status check, but shown only if the token's status passes.
        TstDetailsDialog tstDetails = new TstDetailsDialog(parent);
        String errorMsg = null;

        try{
            // GRANTED, GRANTED_WITH_MODS and any status not listed fall through with no error;
            // each of the four listed failure statuses builds a message with its numeric code and
            // name.
            switch (tst[row].getStatus()) {
                case PKIStatus.GRANTED:
                case PKIStatus.GRANTED_WITH_MODS:
                    break;
                case PKIStatus.REJECTION:
                    errorMsg=FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 2 (rejection)";
                    break;
                case PKIStatus.WAITING:
                    errorMsg=FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 3 (waiting)";
                    break;
                case PKIStatus.REVOCATION_WARNING:
                    errorMsg=FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 4 (revocationWarning)";
                    break;
                case PKIStatus.REVOCATION_NOTIFICATION:
                    errorMsg=FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")+" 5 (revocationNotification)";
                    break;
                default:
                    break;
            }

            // A failing status shows a warning and returns without opening the details dialog.
            if (errorMsg != null){
                JOptionPane.showMessageDialog(this,
                        FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.message")+"\n" +
                                errorMsg,
                        FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.title"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            //Setting Dialog fields
            tstDetails.setTST(tst[row]);
            // Fills the detail dialog's fields from the token.
            VerifySignList.loadTSTInfos(tst[row], tstDetails);
            //Trying to get TS certificate...
            byte [] cert = tst[row].getTSACert();
            // When the token carries no TSA certificate, the certificate button is disabled and no
            // signature validity is set.
            if(cert != null){
                try{
                    trace("Parsing TSA certificate...");
                    // A certificate that does not parse is only traced: certificate and issuer
                    // stay unset, but the signature check below still runs on the raw bytes.
                    Certificate certificate = new Certificate(cert);
                    //saving certificate for further operations
                    tstDetails.setCertificate(certificate);
                    //Done
                    trace("Setting issuer name...");
                    tstDetails.setIssuer(certificate.getSubjectDN());

                } catch(CapiException e){
                    trace("TSA certificate format not valid");
                }
                tstDetails.setSignatureValidity(tst[row].verifySignature(cert));
            } else {
                tstDetails.jButtonCert.setEnabled(false);
            }
            // The verify button is both disabled and hidden in the dialog opened from here.
            tstDetails.jButtonVerify.setEnabled(false);
            tstDetails.jButtonVerify.setVisible(false);
            tstDetails.setVisible(true);
        }catch(Exception e){
            // Any other failure, such as a decoding or verification error, shows its message as a
            // warning.
            JOptionPane.showMessageDialog(this,
                    e.getMessage(),
                    FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }
    /**Print out with tag*/
    private void trace(String msg){
        SaveOutput.println("[VerifyXMLSigTimeStamps]" + msg);
    }
}
