/*
 * Shows the contents of an RFC 5544 time-stamped data envelope in three stacked panels (metadata,
 * document and a table of time stamps) and lets the user check, extend and report on those time
 * stamps. The caller fills the dialog through its setters before showing it; setTSTArray both
 * stores the TimeStampAndCRL array and builds the parsed TimeStampToken array and the table rows,
 * and the table row index is then the array index that the verify and report actions use.
 * doesImprintMatchContent checks each stamp's hash: the first stamp against the content file, with
 * the metadata bytes in front when they are protected, and each later stamp against the encoding
 * of the item before it. Revocation is read from the CRL carried in each TimeStampAndCRL. Hiding
 * the dialog deletes the content file and, when requested at construction, asks the parent frame
 * to exit.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.tsa.TimeStampAndCRL;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.util.io.Streams;

/**
 * Dialog's class for time stamped data verification.
 *
 */
public class TsdDetailsDialog extends EscapeDialog {

    /**
     * Outer panel that holds the three sections; getInsets is overridden so the outer margin is a
     * fixed 5 pixels on every side, whatever border or layout is in use.
     */
    JPanel jPanelGeneral = new JPanel() {

        @Override
        public Insets getInsets() {
            return new Insets(5, 5, 5, 5);
        }
    };
    JPanel jPanelButtons = new JPanel();
    JPanel jPanelMetaData = new JPanel();
    /**
     * Owner frame, also passed to the details and progress dialogs; when exitOnTermination is set
     * it is cast to FPMainFrame on hide, so it must then be one.
     */
    JFrame parent = null;
    /**
     * When true, every call to setVisible(false), including Exit, Save and a failed setTSTArray,
     * ends with exitFP(false) on the parent frame.
     */
    boolean exitOnTermination = false;
    JLabel jLabelFileName = new JLabel();
    JLabel jLabelMediaType = new JLabel();
    JLabel jLabelprotectedMD = new JLabel();
    /**
     * The value labels start with the localized "not specified" text and keep it until the
     * matching setter replaces it.
     */
    JLabel fileName = new JLabel(FPMainFrame.dictionary.getString("TSDDialog.not.spec"));
    JLabel mediaType = new JLabel(FPMainFrame.dictionary.getString("TSDDialog.not.spec"));
    JLabel protect = new JLabel(FPMainFrame.dictionary.getString("TSDDialog.not.spec"));
    JPanel jPanelDoc = new JPanel();
    JLabel jLabelURL = new JLabel();
    JLabel uri = new JLabel(FPMainFrame.dictionary.getString("TSDDialog.not.spec"));
    /**
     * setURI stores the untrimmed value here, while the uri label shows the trimmed text.
     */
    String URI = null;
    JButton jButtonOpen = new JButton();
    JButton jButtonSave = new JButton();
    // Evidence section: buttons
    JButton jButtonView = new JButton();
    JButton jButtonExit = new JButton();
    JButton jButtonAdd = new JButton();
    JButton jButtonReport = new JButton();
    JPanel jPanelEvidence = new JPanel();
    JPanel jPanelThreeButton = new JPanel();
    JButton jButtonOk = new JButton();
    // Helper Object data 
    File contentFile = null;
    /**
     * Set by setMetaDataProtected; when true the first time stamp is checked against metaData
     * followed by the content, not the content alone.
     */
    boolean isMetaDataProt = false;
    /**
     * Raw metadata bytes written in front of the content for the first imprint check; a null value
     * with the protected flag set makes that check return false.
     */
    byte[] metaData = null;
    String resAlreadySaved = null;
    /**
     * Filled at the end of jbInit; null when no MIME configuration could be loaded, in which case
     * getExtFromMimeType returns null for every type.
     */
    Properties mimeTypeProp = null;
    ImageIcon imageCheckQuestion = new ImageIcon(getClass().getResource("/images/fp_question.gif"));
    ImageIcon imageCheckOk = new ImageIcon(getClass().getResource("/images/ok16.png"));
    ImageIcon imageCheckError = new ImageIcon(getClass().getResource("/images/ko16.png"));

    public static final int CHECK_ERROR = 0;
    public static final int CHECK_OK = 1;
    /**
     * Bold font three points larger than the current font, derived in jbInit.
     */
    private Font currentFontBold;
    // Helper Object for TimeStamp(s)
    private Certificate cert = null;         // Timestamp cert
    /**
     * Set by setTSTArray; entry i backs table row i. Entry 0 stamps the content and each later
     * entry stamps the encoding of the entry before it.
     */
    protected TimeStampAndCRL tst[] = null;  // Array of RFC5544 Time Stamp array 
    /**
     * Parsed tokens with the same indices as tst, built by populateTSTable; saveTSDReport reads
     * its length, so a list must have been loaded before a report is saved.
     */
    TimeStampToken[] timeStampTokenArray = null;
    /**
     * Envelope path; the report's default file name is this path plus
     * ReportPDFGenerate.reportSuffix.
     */
    protected String envPath = null;
    private String hashFunc = null;
    // TimeStamp seal icon
    private static ImageIcon oro = new ImageIcon(VerifySignList.class.getResource("/images/ts16.png"));
    /**
     * Table Data Model.
     */
    DefaultTableModel timestampListTableModel =
            new DefaultTableModel() {
                @Override
                public boolean isCellEditable(int rowIndex, int columnIndex) {
                    return false;
                }

                @Override
                public Class getColumnClass(int c) {
                    return getValueAt(0, c).getClass();
                }
            };
    /**
     * Table cell renderer.
     */
    DefaultTableCellRenderer tsListCellRender =
            new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(
                        JTable table,
                        Object cell,
                        boolean isSelected,
                        boolean hasFocus,
                        int row,
                        int col) {
                    JLabel cellLabel = null;

                    if (col == 0) {
                        setIcon(oro);
                        setHorizontalAlignment(LEFT);
                    } else {
                        setIcon(null);
                        setHorizontalAlignment(LEFT);
                    }

                    return super.getTableCellRendererComponent(table,
                            cell,
                            isSelected,
                            hasFocus,
                            row,
                            col);
                }
            };
    JTable jTableTStampList = new JTable();
    JScrollPane jScrollPanelTStampList = new JScrollPane();

    /**
     * Class constructor.
     */
    public TsdDetailsDialog(JFrame parent) {
        // Same as the two-argument constructor with exitOnTermination false, so hiding the dialog
        // does not exit the parent.
        this(parent, false);
    }

    /**
     * Class constructor.
     */
    public TsdDetailsDialog(JFrame parent, boolean exitOnTermination) {
        super(parent, FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.Title.text"), true);
        // A failure while building the layout is only printed; the dialog object is still created,
        // possibly with parts of its layout missing.
        try {
            this.parent = parent;
            this.exitOnTermination = exitOnTermination;
            jbInit();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the metadata, document and evidence panels, stacks them in rows 0 to 2 of the outer
     * panel, and finally loads the MIME type configuration.
     */
    void jbInit() throws Exception {

        // Closing the window disposes it; the overridden setVisible still runs its hide steps when
        // called with false.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(false);

        // ---- Meta Data
        // ----        File name:
        // ----        Media type: Not specified
        // ----        protected meta data: YES/NO
        TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), FPMainFrame.dictionary.getString("TSDDialog.metadata"));
        tb.setTitleFont(FPMainFrame.currentFont);
        tb.setTitlePosition(TitledBorder.TOP);

        // Metadata grid: captions in column 0 and values in column 1, with rows 0, 1 and 2 for
        // file name, media type and the protected flag.
        jPanelMetaData.setBorder(tb);
        jPanelMetaData.setLayout(new GridBagLayout());

        jLabelFileName.setFont(FPMainFrame.currentFont);
        jLabelFileName.setText(FPMainFrame.dictionary.getString("TSDDialog.fileName"));
        jLabelMediaType.setFont(FPMainFrame.currentFont);
        jLabelMediaType.setText(FPMainFrame.dictionary.getString("TSDDialog.mediaType"));
        jLabelprotectedMD.setFont(FPMainFrame.currentFont);
        jLabelprotectedMD.setText(FPMainFrame.dictionary.getString("TSDDialog.protectedMD"));

        jPanelMetaData.add(jLabelFileName, new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));

        jPanelMetaData.add(fileName, new GridBagConstraints(
                1,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));

        jPanelMetaData.add(jLabelMediaType, new GridBagConstraints(
                0,
                1,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));

        jPanelMetaData.add(mediaType, new GridBagConstraints(
                1,
                1,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));

        jPanelMetaData.add(jLabelprotectedMD, new GridBagConstraints(
                0,
                2,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));

        jPanelMetaData.add(protect, new GridBagConstraints(
                1,
                2,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));


        // --------  Document Section
        // --------        Document URI   <text>
        // --------        buttons: Open  Save
        tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), FPMainFrame.dictionary.getString("TSDDialog.document"));
        tb.setTitleFont(FPMainFrame.currentFont);
        tb.setTitlePosition(TitledBorder.TOP);

        // Document section: URI caption and value in row 0, the Open/Save button panel in row 1.
        jPanelDoc.setBorder(tb);
        jPanelDoc.setLayout(new GridBagLayout());
        jLabelURL.setFont(FPMainFrame.currentFont);
        jLabelURL.setText(FPMainFrame.dictionary.getString("TSDDialog.uri"));

        jButtonOpen.setFont(FPMainFrame.currentFont);
        jButtonOpen.setText(FPMainFrame.dictionary.getString("TSDDialog.button.open"));
        jButtonOpen.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        // Open previews the content file; it does nothing when the file is
                        // missing.
                        showPreview();
                    }
                });
        // Open and Save start disabled; only enableOpenSave turns them on.
        jButtonOpen.setEnabled(false);

        // For a 12-point current font this gives a 15-point bold font.
        currentFontBold = FPMainFrame.currentFont.deriveFont(Font.BOLD,
                FPMainFrame.currentFont.getSize() + 3);

        jButtonSave.setFont(FPMainFrame.currentFont);
        jButtonSave.setText(FPMainFrame.dictionary.getString("TSDDialog.button.save"));
        jButtonSave.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        // The dialog is hidden after saveFile returns whether the save succeeded,
                        // failed or was cancelled, and hiding deletes the content file.
                        saveFile();
                        setVisible(false);
                    }
                });
        jButtonSave.setEnabled(false);
        jPanelButtons.setLayout(new GridBagLayout());
        // Caps the Open/Save panel at 85 by 15 pixels.
        jPanelButtons.setMaximumSize(new Dimension(85, 15));
        jPanelButtons.add(jButtonOpen, new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5),
                0,
                0));
        jPanelButtons.add(jButtonSave, new GridBagConstraints(
                1,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 15),
                0,
                0));


        jPanelDoc.add(jLabelURL, new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));

        jPanelDoc.add(uri, new GridBagConstraints(
                1,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 0),
                0,
                0));
        jPanelDoc.add(jPanelButtons, new GridBagConstraints(
                0,
                1,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 0, 0),
                0,
                0));


        // --------  Evidence
        tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), FPMainFrame.dictionary.getString("TSDDialog.evidence"));
        tb.setTitleFont(FPMainFrame.currentFont);
        tb.setTitlePosition(TitledBorder.TOP);

        // Evidence section: the stamp table on the left and a single column of action buttons on
        // the right.
        jPanelEvidence.setBorder(tb);
        jPanelEvidence.setLayout(new GridBagLayout());


        jButtonView.setFont(FPMainFrame.currentFont);
        jButtonView.setText(FPMainFrame.dictionary.getString("TSDDialog.button.verify"));
        jButtonView.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // Verify works on the single selected table row.
                        showTimeStamp();
                    }
                });
        
        jButtonReport.setFont(FPMainFrame.currentFont);
        jButtonReport.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonSaveReport.label"));
        jButtonReport.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // Report computes imprint and revocation results for every stamp before
                        // building the PDF.
                        saveTSDReport();
                    }
                });                
        jButtonExit.setFont(FPMainFrame.currentFont);
        jButtonExit.setText(FPMainFrame.dictionary.getString("TSDDialog.button.exit"));
        jButtonExit.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // Exit only hides the dialog, which still triggers the content file
                        // deletion and the optional parent exit.
                        setVisible(false);
                    }
                });
        
        jButtonAdd.setFont(FPMainFrame.currentFont);
        jButtonAdd.setText(FPMainFrame.dictionary.getString("TSDDialog.button.add"));
        jButtonAdd.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // Add hands this dialog to a worker that is started without waiting for
                        // it.
                        addTimeStamp();
                    }
                });

        // Buttons stacked in rows 0 to 3 of one column: verify, add, report, exit.
        jPanelThreeButton.setLayout(new GridBagLayout());
        jPanelThreeButton.add(
                jButtonView,
                new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));
        
        jPanelThreeButton.add(
                jButtonAdd,
                new GridBagConstraints(
                0,
                1,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));
        
        jPanelThreeButton.add(
                jButtonReport,
                new GridBagConstraints(
                0,
                2,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));        
        
        jPanelThreeButton.add(
                jButtonExit,
                new GridBagConstraints(
                0,
                3,
                1,
                1,
                1.0,
                0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 12, 5, 12),
                0,
                0));




        // Time Stamp List Table
        timestampListTableModel.addColumn(FPMainFrame.dictionary.getString(
                "TSDDialog.ResourceTable.label1"));
        // Both columns must be added to the model before setModel, because the table builds its
        // column model from the model and getColumn(1) below needs the second column to exist.
        timestampListTableModel.addColumn(FPMainFrame.dictionary.getString(
                "TSDDialog.ResourceTable.label2"));

        jTableTStampList.setFont(FPMainFrame.currentFont);
        jTableTStampList.setBackground(Color.white);
        jTableTStampList.setEnabled(true);
        jTableTStampList.setModel(timestampListTableModel);
        jTableTStampList.setShowHorizontalLines(true);
        jTableTStampList.setShowVerticalLines(true);
        // Visible area of roughly 280 by 80 pixels; more rows scroll.
        jTableTStampList.setPreferredScrollableViewportSize(new Dimension(280, 80));
        jTableTStampList.setRowSelectionAllowed(true);
        jTableTStampList.getTableHeader().setReorderingAllowed(false);
        jTableTStampList.getTableHeader().setFont(FPMainFrame.currentFont);
        // Single selection, because the verify action reads one row index.
        jTableTStampList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableTStampList.setBackground(Color.white);
        jTableTStampList.setVisible(true);
        // Column 0 holds the 1-based stamp number and column 1 the formatted time; both get the
        // shared renderer.
        TableColumn column = jTableTStampList.getColumnModel().getColumn(0);
        column.setPreferredWidth(120);
        column.setCellRenderer(tsListCellRender);
        column = jTableTStampList.getColumnModel().getColumn(1);
        column.setPreferredWidth(500);
        column.setCellRenderer(tsListCellRender);




        jScrollPanelTStampList.setBorder(null);
        jScrollPanelTStampList.setDoubleBuffered(true);
        jScrollPanelTStampList.setFont(FPMainFrame.currentFont);
        jScrollPanelTStampList.getViewport().add(jTableTStampList);
        jScrollPanelTStampList.setVisible(true);

        // Table and button column share the width equally (weight 1.0 each) and both fill their
        // cells.
        jPanelEvidence.add(jScrollPanelTStampList,
                new GridBagConstraints(0,
                0,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.NORTH,
                GridBagConstraints.BOTH,
                new Insets(0, 2, 0, 2),
                0,
                0));
        jPanelEvidence.add(jPanelThreeButton,
                new GridBagConstraints(
                1,
                0,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.NORTH,
                GridBagConstraints.BOTH,
                new Insets(0, 2, 0, 2),
                0,
                0));
        // Create Panel
        jPanelGeneral.setLayout(new GridBagLayout());

        // Metadata, document and evidence panels go in rows 0, 1 and 2, each stretched
        // horizontally.
        jPanelGeneral.add(jPanelMetaData,
                new GridBagConstraints(
                0,
                0,
                1,
                1,
                2.0,
                2.0,
                GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL,
                new Insets(10, 5, 2, 5),
                0,
                0));
        
        jPanelGeneral.add(jPanelDoc,
                new GridBagConstraints(
                0,
                1,
                1,
                1,
                2.0,
                2.0,
                GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL,
                new Insets(1, 5, 8, 5),
                0,
                0));
        
        jPanelGeneral.add(jPanelEvidence,
                new GridBagConstraints(
                0,
                2,
                1,
                1,
                2.0,
                2.0,
                GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL,
                new Insets(1, 5, 8, 5),
                0,
                0));
        // Add panel to the container;
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jPanelGeneral, BorderLayout.CENTER);

        // A failed MIME load leaves mimeTypeProp null and the dialog still opens.
        try {
            // load mime type configuration from the user home or the bundled default
            mimeTypeProp = loadMimeType();
        } catch (Exception e) {
            // mime type configuration not available
            mimeTypeProp = null;
        }
    }

    /**
     * Loads MIME type to extension mappings: first fp_mime.cfg in the user home, then, if that
     * file is not found, default_fp_mime.cfg resolved relative to this class's package. Other
     * errors while reading the user file return null. If the bundled resource is missing, load
     * receives null and the resulting exception leaves this method from inside the catch block.
     */
    private Properties loadMimeType() throws FileNotFoundException, IOException {
        InputStream input = null;
        // For example a user home of /home/u and a separator of / give /home/u/fp_mime.cfg.
        String mimeTypeExtFilename = FPMainFrame.user_home + FPMainFrame.FILE_SEP + "fp_mime.cfg";
        Properties mimecfg = new Properties();
        try {
            input = new FileInputStream(mimeTypeExtFilename);
            // load a properties file
            mimecfg.load(input);
            trace("[loadMimeType] loaded from: " + mimeTypeExtFilename);
            return mimecfg;
        } catch (FileNotFoundException fnfe) {
            // missing fp_mime.cfg
            // try from a resource
            input = getClass().getResourceAsStream("default_fp_mime.cfg");
            mimecfg.load(input);

            return mimecfg;

        } catch (Exception e) {
            // other exception
            return null;
        } finally {

            // input is null when the user file could not be opened and no resource stream was
            // assigned.
            if (input != null) {
                input.close();
            }
        }
    }

    public void enableOpenSave() {
        jButtonOpen.setEnabled(true);
        jButtonSave.setEnabled(true);
    }

    public void setFileName(String value) {
        // The value must not be null, since trim is called on it.
        fileName.setText(value.trim());
    }

    // Content (of file reference by DataURI: this of course exists only if the reference is a "local" file
    // Set content of file if known
    public void setContent(File content) {
        // This file is deleted when the dialog is hidden.
        contentFile = content;

    }

    public void setMediaType(String value) {
        mediaType.setText(value.trim());
    }

    public void setMetaDataProtected(boolean flag) {
        // The flag changes how doesImprintMatchContent builds the data for the first stamp; the
        // label shows the localized yes or no text in upper case.
        isMetaDataProt = flag;
        if (flag) {
            protect.setText(FPMainFrame.dictionary.getString(
                    "Utils.ConfirmDialog.YES.label").toUpperCase());
        } else {
            protect.setText(FPMainFrame.dictionary.getString(
                    "Utils.ConfirmDialog.NO.label").toUpperCase());
        }
    }

    public void setMetaData(byte[] metaData) {
        this.metaData = metaData;
    }

    public void setURI(String value) {
        uri.setText(value.trim());
        URI = value;
    }

    // Set content of timestamp list 
    public void setTSTArray(TimeStampAndCRL[] tst) {
        // Fills the table and the parsed token array; if the list is empty or any token fails to
        // parse, the dialog is hidden, which also deletes the content file and may exit the
        // parent.
        this.tst = tst;
        if (!populateTSTable()) {
            setVisible(false);  // close this verifier panel!
            return;
        }
    }

    public void setEnvelopeFilePath(String path) {
        this.envPath = path;
    }

    /**
     * When showing, the dialog is packed and centred: on a 1920 by 1080 screen a 600 by 400 dialog
     * goes to x = 960 - 300 = 660 and y = 540 - 200 = 340. When hiding, the content file is
     * deleted before the window is hidden and before the optional parent exit.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            // pack runs first so that getWidth and getHeight below return the laid-out size.
            this.pack();
            int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2)
                    - (this.getWidth() / 2);
            int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2)
                    - (this.getHeight() / 2);
            this.setLocation(new Point(xPos, yPos));
        }
        // delete the content file when hiding

        try {
            // A null contentFile throws inside this try and is ignored, so hiding goes on without
            // a file to delete.
            if (!visible && contentFile.exists()) {
                contentFile.delete();
            }
        } catch (Exception e) {
            // ignored
        }
        super.setVisible(visible);
        if (!visible) {
            // With exitOnTermination set, every hide, not just Exit, reaches exitFP on the parent.
            if (exitOnTermination) {
                ((FPMainFrame) parent).exitFP(false);
            }
        }

    }

    /**
     * Saves a PDF report of the time stamps.
     *
     */
    void saveTSDReport() {

        trace("[saveTSDReport] called saveTSReport");
        String reportPathName = envPath + ReportPDFGenerate.reportSuffix;
        File reportFile = new File(reportPathName);
        trace("[saveTSDReport] default reportPathName: " + reportFile.
                getAbsolutePath());

        // The current look and feel is kept so it can be restored after the chooser; Nimbus is
        // applied only when bForceFileChooserNimbus is set, and a failure to switch leaves the
        // chooser in the current look.
        LookAndFeel previousLF = javax.swing.UIManager.getLookAndFeel();
        JFileChooser fd = new JFileChooser();
        try {
            if (FPMainFrame.bForceFileChooserNimbus) {
                fd.updateUI();
                javax.swing.UIManager.setLookAndFeel(javax.swing.plaf.nimbus.NimbusLookAndFeel.class.getName());
                FileProtector.refreshUI(fd, false);
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException e) {
        }

        fd.setDialogTitle(FPMainFrame.dictionary.getString(
                "VerifySignList.SaveReportDialog.title"));
        fd.setFont(FPMainFrame.currentFont);
        // Set input file...
        fd.setSelectedFile(reportFile);

        int returnVal = 0;

        returnVal = fd.showSaveDialog(this);

        try {
            if (FPMainFrame.bForceFileChooserNimbus) {
                // Restoring the previous look and feel keeps the rest of the application from
                // staying in Nimbus.
                javax.swing.UIManager.setLookAndFeel(previousLF);
            }
        } catch (javax.swing.UnsupportedLookAndFeelException e) {
        }

        if (returnVal
                == JFileChooser.APPROVE_OPTION) {
            reportPathName = fd.getSelectedFile().getAbsolutePath();
            trace(
                    "[saveTSDReport] choosed reportPathName: " + reportPathName);


        } else {
            trace("[saveTSDReport] canceled by user");
            return;
        }


        try {
            // Both arrays run parallel to timeStampTokenArray, so index i is table row i.
            boolean matchSignatureArray[] = new boolean[timeStampTokenArray.length];
            boolean isRevokedArray[] = new boolean[timeStampTokenArray.length];
            for (int i = 0; i < timeStampTokenArray.length; i++) {
                // TSA certificate bytes of this token, used below to look it up in the CRL.
                byte[] cert = timeStampTokenArray[i].getTSACert();
                if (!doesImprintMatchContent(timeStampTokenArray[i], i)) {
                    matchSignatureArray[i] = false;
                } else {
                    matchSignatureArray[i] = true;
                }
                // Stays false when there is no CRL; becomes true when the CRL lists the
                // certificate or when the CRL cannot be parsed or checked.
                isRevokedArray[i] = false; // init to not revoked
                byte[] crlBytes = null;
                try {

                    // Any failure to read the CRL is ignored and treated as no CRL.
                    crlBytes = tst[i].getCRL();
                } catch (Exception e) {
                }
                if (crlBytes != null) {
                    try {
                        CRL crl = new CRL(crlBytes);
                        boolean isRev = crl.isRevoked(cert);
                        if (isRev) {
                            isRevokedArray[i] = true;
                        }
                    } catch (Exception e) {

                        // Unlike showTimeStamp, which reports a CRL error as its own message, the
                        // report counts an unreadable CRL as revoked.
                        e.printStackTrace();
                        // revocation status cannot be established: do not report as valid
                        isRevokedArray[i] = true;
                    }

                }
            }
            trace("[saveTSDReport]Launching  panel...");
            // Wait cursor and a disabled dialog while the report is produced.
            setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
            this.setEnabled(false);
            InProgressDialog repDiag = null;
            ReportWK worker;
            trace("[saveTSDReport]Constructing ReportDialog panel...");
            repDiag = new InProgressDialog(
                    this.parent,
                    FPMainFrame.dictionary.getString("VerifySignList.SaveReportDialog.title"),
                    FPMainFrame.dictionary.getString("VerifySignList.SaveReportDialog.title")
                    + " " + FPMainFrame.dictionary.getString(
                    "in.progress.message"));

            worker = new ReportWK(
                    repDiag,
                    envPath,
                    reportPathName,
                    timeStampTokenArray,
                    matchSignatureArray,
                    isRevokedArray);
            trace("[saveTSDReport]Displaying InProgressDialog ...");
            // The worker is started before the progress dialog is shown; the cursor reset, dispose
            // and re-enable run once repDiag.setVisible returns.
            worker.start();
            repDiag.setVisible(true);
            this.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            repDiag.dispose();
            this.setEnabled(true);
            trace("[saveTSDReport]createReport done.");

        } catch (Exception e) {
            // Any exception from the checks or the worker setup is shown as a warning with its
            // message; no report is produced.
            trace("[saveTSDReport] Exception : " + e.getMessage());

            JOptionPane.showMessageDialog(
                    this,
                    FPMainFrame.dictionary.getString("SignVerifyList.SaveReport.error") + " " + e.getMessage(),
                    FPMainFrame.dictionary.getString("VerifySignList.Error.title"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Shows details of the selected TimeStamp.
     */
    void showTimeStamp() {
        String filePath = null;
        // -1 means no row is selected.
        int row = jTableTStampList.getSelectedRow();

        // no TimeStamp selected!
        if (row == -1) {
            JOptionPane.showMessageDialog(this,
                    FPMainFrame.dictionary.getString("VerifyXMLSigTimeStamps.Warning.NoTS"),
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // show TimeStamp info
        TstDetailsDialog tstDetails = new TstDetailsDialog(parent);
        String errorMsg = null;

        try {
            TimeStampToken tk = new TimeStampToken(tst[row].getTimeStampToken());
            // check if the timestamp is valid or not
            // if the timestamp is valid then continue otherwise cannot verify and exit

            switch (tk.getStatus()) {
                case PKIStatus.REJECTION:
                    errorMsg = FPMainFrame.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label") + " 2 (rejection)";
                    break;
                case PKIStatus.WAITING:
                    errorMsg = FPMainFrame.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label") + " 3 (waiting)";
                    break;
                case PKIStatus.REVOCATION_WARNING:
                    errorMsg = FPMainFrame.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label") + " 4 (revocationWarning)";
                    break;
                case PKIStatus.REVOCATION_NOTIFICATION:
                    errorMsg = FPMainFrame.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label") + " 5 (revocationNotification)";
                    break;
                default:
                    break;
            }
            if (errorMsg != null) {
                JOptionPane.showMessageDialog(
                        this,
                        FPMainFrame.dictionary.getString(
                        "TimestampVerifyDialog.VerifyError.message") + "\n" + errorMsg,
                        FPMainFrame.dictionary.getString(
                        "TimestampVerifyDialog.VerifyError.title"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            tstDetails.setTST(tk);

            // Copies the token fields into the details dialog.
            VerifySignList.loadTSTInfos(tk, tstDetails);
            byte[] cert = tk.getTSACert();

            String msg = null;
            // Without a certificate, neither the signature nor revocation can be checked, so the
            // "no CRL" message is shown and the certificate button is disabled.
            if (cert != null) {
                // A certificate that cannot be parsed is only traced; the signature and CRL checks
                // below still run on the raw bytes.
                try {
                    trace("Parsing TSA certificate...");
                    Certificate certificate = new Certificate(cert);
                    tstDetails.setCertificate(certificate);
                    trace("Setting issuer name...");
                    tstDetails.setIssuer(certificate.getSubjectDN());
                } catch (CapiException e) {
                    trace("TSA certificate format not valid");
                }
                // The signature is checked only when the imprint matches; a mismatch marks the
                // stamp invalid without verifying the signature.
                if (!doesImprintMatchContent(tk, row)) {
                    tstDetails.setSignatureValidity(false);
                } else {
                    tstDetails.setSignatureValidity(tk.verifySignature(cert));
                }

                byte[] crlBytes = null;
                // Only a NullPointerException is caught here; any other failure from getCRL goes
                // to the outer catch and its message is shown instead of the details.
                try {
                    crlBytes = tst[row].getCRL();
                } catch (NullPointerException e) {
                    crlBytes = null;
                }
                // Four possible messages: not revoked, revoked, CRL unreadable, or no CRL present.
                if (crlBytes != null) {
                    try {
                        CRL crl = new CRL(crlBytes);
                        boolean isRev = crl.isRevoked(cert);
                        if (!isRev) {
                            msg = FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.not.revoked.msg");
                        } else {
                            msg = FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.revoked.msg");
                        }
                    } catch (Exception e) {
                        msg = FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.crl.error");
                    }

                } else {

                    msg = FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.no.crl.msg");
                }
            } else {
                msg = FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.no.crl.msg");
                tstDetails.jButtonCert.setEnabled(false);
            }
            // The revocation message is shown before the details dialog.
            JOptionPane.showMessageDialog(this, msg, FPMainFrame.dictionary.getString("TimeStampedDataVerifyDialog.crl.title"), JOptionPane.INFORMATION_MESSAGE);

            // Verification has already been done here, so the details dialog's own verify button
            // is disabled and hidden.
            tstDetails.jButtonVerify.setEnabled(false);
            tstDetails.jButtonVerify.setVisible(false);
            tstDetails.setVisible(true);
        } catch (Exception e) {
            // Parse or verification errors show the exception message and no details.
            JOptionPane.showMessageDialog(
                    this,
                    e.getMessage(),
                    FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
                    JOptionPane.WARNING_MESSAGE);
        }


    }

    /**
     * The worker gets this dialog and is started; this method returns without waiting for it.
     */
    private void addTimeStamp() {
        TimeStampedDataAddEvidenceWK worker;

        worker = new TimeStampedDataAddEvidenceWK(this);
        trace("[requestTimestamp]Displaing timestampReq panel...");
        worker.start();
    }

    // Verify if a Time Stamp token imprint matches the data it time stamps.
    // idx is the index of the temporal item: the first one covers the content
    // (preceded by the metadata when they are protected), the next ones cover the previous item.
    private boolean doesImprintMatchContent(TimeStampToken tk, int idx) {

        FileOutputStream metaDataout = null;
        InputStream timeStampedDataIn = null;
        InputStream fis = null;
        File temp = null;
        try {
            if (idx == 0) {
                // this is the first temporal item!
                if (isMetaDataProt) {
                    trace("Verify First Temporal item of RFC 5544 envelope with MetaData HasProtected TRUE...");
                    if (metaData == null) {
                        trace("isMetaDataProt but cannot get metaData.");
                        return false;
                    }
                    // Temporary directory from the temp.dir setting, defaulting to the user home.
                    String tmpDir = FPMainFrame.cfg.getPathname("temp.dir", System.getProperty("user.home"));

                    // The temp file holds metadata followed by content; deleteOnExit is a backup
                    // to the delete in the finally block.
                    temp = File.createTempFile("rfc5544req", null, new File(tmpDir));
                    temp.deleteOnExit();
                    metaDataout = new FileOutputStream(temp);
                    metaDataout.write(metaData);
                } else {
                    trace("Verify First Temporal item of RFC 5544 envelope with MetaData HasProtected FALSE...");
                }
                if (contentFile != null && contentFile.exists()) {

                    fis = new FileInputStream(contentFile);
                    // metaDataout is non-null only in the protected-metadata branch, so this
                    // choice picks the concatenated data over the plain content.
                    if (metaDataout != null) {
                        // metadata followed by the content
                        Streams.pipeAll(fis, metaDataout);
                        // Closing before reopening makes sure all bytes are on disk before they
                        // are hashed.
                        metaDataout.close();
                        timeStampedDataIn = new FileInputStream(temp);
                        trace("Concatenation of metaData and content done.");
                        if (tk.compare(timeStampedDataIn, null)) {
                            trace("Time Stamp hash match content.");
                            return true;
                        } else {
                            trace("Time Stamp hash DOES NOT match content!!!");
                            return false;
                        }

                    } else {
                        // content only, no metaData

                        if (tk.compare(fis, null)) {
                            trace("Time Stamp hash match content.");
                            return true;
                        } else {
                            trace("Time Stamp hash DOES NOT match content!!!");
                            return false;
                        }
                    }
                } else {
                    trace("cannot get content: no content, no dataURI availables.");
                    return false;
                }
            } else {
                // A negative index falls through to the false result below.
                if (idx > 0) {
                    // the previous element is the one which is protected by TST present in "tk" (A)
                    // time stamping the TST of A means time stamping "tk"
                    // so tk must hold timestamp to the previous item
                    trace("Verify second or more Temporal item of RFC 5544 envelope ...");
                    // For example, for index 2 the token is compared with the encoded bytes of
                    // tst[1].
                    byte[] lastItem = tst[idx - 1].getEncoded();
                    if (lastItem == null) {
                        trace("isMetaDataProt but cannot get metaData.");
                        return false;
                    }
                    timeStampedDataIn = new ByteArrayInputStream(lastItem);
                    if (tk.compare(timeStampedDataIn, null)) {
                        trace("Time Stamp hash match content.");
                        return true;
                    } else {
                        trace("Time Stamp hash DOES NOT match content!!!");
                        return false;
                    }
                }
                trace("cannot get content: no content, no dataURI availables.");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            trace("Exception in doesImprintMatchContent: " + e.getMessage());
            return false;
        } finally {
            // Each resource is closed in its own try, so a stream left null on an early return or
            // a failing close does not stop the others; the temp file is deleted on every call.
            try {
                metaDataout.close();
            } catch (Exception e) {
                // ignored
            }
            try {
                timeStampedDataIn.close();
            } catch (Exception e) {
                // ignored
            }
            try {
                fis.close();
            } catch (Exception e) {
                // ignored
            }
            try {
                temp.delete();
            } catch (Exception e) {
                // ignored
            }


        }

    }

    /**
     * Fills the Time Stamp list with RFC5544 Time Stamp objects.
     *
     */
    boolean populateTSTable() {
        String date = null;
        int numTS = tst.length;
        if (numTS == 0) {
            JOptionPane.showMessageDialog(this,
                    FPMainFrame.dictionary.getString("TimestampVerifyDialog.NoTSTToken"),
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }

        // retrieve the vector of TimeStampToken within TimeStampAndCRL objects
        // store vector into timeStampTokenArray
        // Init TimeStampToken

        timeStampTokenArray = new TimeStampToken[tst.length];

        for (int i = 0; i < numTS; i++) {
            try {

                TimeStampToken tk = new TimeStampToken(tst[i].getTimeStampToken());

                // Token time strings are read as GMT, but df keeps the JVM default zone, so the
                // displayed time is converted to local time.
                TimeZone tz = TimeZone.getTimeZone("GMT");
                SimpleDateFormat df =
                        new SimpleDateFormat(
                        FPMainFrame.cfg.getElement(
                        FPConfigFile.DTS_DATEFORMAT,
                        FPConfigFile.DTS_DEF_DATEFORMAT));

                // Expects the 14-digit year, month, day, hour, minute, second form; a string that
                // does not parse is shown as it is.
                SimpleDateFormat tstDF = new SimpleDateFormat("yyyyMMddHHmmss");
                tstDF.setTimeZone(tz);
                String time = tk.getTimeStamp();
                try {
                    trace("Parsed Time: " + df.format(tstDF.parse(time.trim())));
                    date = df.format(tstDF.parse(time.trim()));
                } catch (ParseException e) {
                    date = time;
                }

                // The row number is i + 1, so row 0 shows "1".
                addTSToList(i + 1, date);

                timeStampTokenArray[i] = tk;
            } catch (Exception e) {
                trace("[populateTSTable] CapiException " + e.getMessage());
                JOptionPane.showMessageDialog(this,
                        e.getMessage(),
                        FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a time stamp to the table.
     *
     * @param idx index to display.
     * @param data time stamp date.
     * @return true in case of success, false otherwise.
     */
    public boolean addTSToList(int idx, String data) {
        int lines;

        if ((idx < 1) || (data == null)) {
            return false;
        }

        Vector lineDetail = new Vector(2);
        // The number is stored as a string, which is what the model's getColumnClass then reports
        // for column 0.
        lineDetail.addElement(new Integer(idx).toString());
        lineDetail.addElement(data);

        timestampListTableModel.addRow(lineDetail);
        lines = timestampListTableModel.getRowCount();
        // Selection goes back to row 0 after every insert.
        jTableTStampList.setRowSelectionInterval(0,
                0);
        timestampListTableModel.fireTableRowsInserted(lines, lines);
        trace("[addTSToList]:Insert done");
        return true;
    }

    /**
     * Maps a MIME type to the first extension in its configured value: a value of "jpg,jpeg" gives
     * "jpg", a single value is returned as is, and null comes back when there is no configuration
     * or no entry.
     */
    private String getExtFromMimeType(Properties mimeTypeProp, String mime) {
        trace("[getExtFromMimeType] mimeType: " + mime);
        if (mimeTypeProp == null) {
            // no cfg found: no ext returned
            return null;
        }
        try {
            String ext = mimeTypeProp.getProperty(mime);
            if (ext == null) {
                return null;
            }
            int idx = ext.indexOf(",");
            if (idx == -1) {
                return ext;
            }
            return ext.substring(0, idx);
        } catch (Exception e) {
            trace("[getExtFromMimeType] Exception getting Ext from mimeType: " + e.
                    getMessage());
            return null;
        }
    }

    /**
     * Opens a File dialog to select the path for the saved file.
     *
     * @return The path of the saved file.
     */
    String browseFile() {

        LookAndFeel previousLF = javax.swing.UIManager.getLookAndFeel();
        JFileChooser fd = new JFileChooser();
        try {
            if (FPMainFrame.bForceFileChooserNimbus) {
                fd.updateUI();
                javax.swing.UIManager.setLookAndFeel(javax.swing.plaf.nimbus.NimbusLookAndFeel.class.getName());
                FileProtector.refreshUI(fd, false);
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | javax.swing.UnsupportedLookAndFeelException e) {
        }

        String fileSearchPath = FPMainFrame.LAST_DTS_OPEN_PATH;

        fd.setDialogTitle(
                FPMainFrame.dictionary.getString(
                "ExportDataDialog.FileDialog.title"));
        fd.setFont(FPMainFrame.currentFont);
        fd.setCurrentDirectory(new File(fileSearchPath));
        // Until setFileName is called, the preselected name is the localized "not specified" text.
        if (fileName.getText() != null) {
            fd.setSelectedFile(new File(fileName.getText()));
        }

        int returnVal = 0;
        returnVal = fd.showSaveDialog(this);

        try {
            if (FPMainFrame.bForceFileChooserNimbus) {
                javax.swing.UIManager.setLookAndFeel(previousLF);
            }
        } catch (javax.swing.UnsupportedLookAndFeelException e) {
        }

        if (returnVal
                == JFileChooser.APPROVE_OPTION) {
            // Remembered so the next chooser opens in the folder last used.
            FPMainFrame.LAST_DTS_OPEN_PATH = fd.getSelectedFile().getParent();
            return fd.getSelectedFile().getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Copies the content file to a path chosen by the user. The source path is resolved before the
     * chooser opens; a cancelled chooser returns with nothing written. File errors show a warning,
     * and both streams are closed in the finally block.
     */
    public void saveFile() {

        String contentPath = null;

        try {
            if (contentFile != null && contentFile.exists()) {
                contentPath = contentFile.getAbsolutePath();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    FPMainFrame.dictionary.getString(
                    "VerifySignList.Error.preview.title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // A null result means the user cancelled.
        String selectedFilePath = browseFile();

        if (selectedFilePath == null) {
            return;
        }

        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(contentPath);

            fos = new FileOutputStream(selectedFilePath);
            // Copies the whole content unchanged; the success message includes the target path.
            Streams.pipeAll(fis, fos);
            JOptionPane.showMessageDialog(
                    this,
                    FPMainFrame.dictionary.getString(
                    "VerifyXMLSigResource.Saving.ok")
                    + " "
                    + selectedFilePath,
                    FPMainFrame.dictionary.getString(
                    "VerifyXMLSigResource.FileDialog.title"),
                    JOptionPane.INFORMATION_MESSAGE);

        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(
                    this,
                    e.getMessage(),
                    FPMainFrame.dictionary.getString(
                    "VerifySignList.Error.preview.title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                    this,
                    e.getMessage(),
                    FPMainFrame.dictionary.getString(
                    "VerifySignList.Error.preview.title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // ignored
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Opens a preview of the content file.
     */
    void showPreview() {

        try {
            if (contentFile != null && contentFile.exists()) {
                String contentPath = contentFile.getAbsolutePath();
                Utils.runPreview(contentPath);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                    this,
                    e.getMessage(),
                    FPMainFrame.dictionary.getString(
                    "VerifySignList.Error.preview.title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
    }

    /**
     * Every trace line carries the class tag so output from this dialog can be told apart in the
     * shared log.
     */
    private void trace(String msg) {
        SaveOutput.println("[TsdDetailsDialog]" + msg);
    }
}
