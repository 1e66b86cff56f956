/*
 * Builds and runs the Swing panel of a PDF signing wizard. It shows the signatures already in a
 * SignedPDF as a tree table, and lets the user pick a signing credential, a visible or invisible
 * signature, an optional blank signature field, a reason, a locality, a certification permission
 * and the output file. setSignedPDFEnvelope loads the document and createModel turns it and its
 * earlier signature revisions into a TreeSign tree; addSignerToTree appends a new signature and
 * rebuilds the table. Adding a signature moves through nextStep: SIGNER_DATA starts a
 * certificate-detail worker, SIGN_ENV starts a SignPDFChecker with the stored signer data, and
 * CAN_SAVE_ENV either reports excp and cancels or reports the saved file and ends the wizard.
 * Verifying a row first offers to import pending CA certificates, then shows the signer
 * certificate.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.utils.BoundsPopupMenuListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.bouncycastle.util.io.Streams;

/**
 * The panel depends on the SignPDFDialog given to the constructor for its frame, its remote-sign
 * mode, the current file name, the message area and the cancel and end-wizard calls. The static
 * FPMainFrame settings (font, dictionary, cfg) must be ready before the panel is built.
 */
public class SignPDFVerifyList extends JPanel {

    JFrame parent;
    SignPDFDialog parentDialog;
    JPanel jPanelSigners;
    JPanel jPanelSouth;
    JPanel jPanelDocument;
    JPanel jPanelRevs;
    JLabel jLabelHeader;
    JButton jButtonVerifySigner;
    JButton jButtonViewPDFRev;
    JComboBox jComboBoxRevToSign;
    JComboBox jComboBoxPermission;
    JComboBox jComboBoxReason;
    JTextField jTextFieldLocality;
    JCheckBox jCheckBoxCertification;
    JCheckBox jCheckBoxField;
    JButton jButtonSEBrowse;
    JButton jButtonAddSigner;
    JButton jButtonShowCert;
    JButton jButtonView;
    JPanel jPanelSignersButton;
    JLabel jLabelCred;
    JComboBox jComboBoxCred;
    JTextField jTextFieldSEPath;
    JLabel jLabelSEPath;
    JPanel jPanelPermission;
    JPanel jPanelFields;
    JPanel jPanelInfo;
    JPanel jPanelSign;
    ButtonGroup groupSign;
    JRadioButton jRadioButtonVisible;
    JRadioButton jRadioButtonInvisible;
    /**
     * Set by browseFiles to the start folder of the file chooser, just before the chooser opens;
     * it is not kept between calls.
     */
    private String fileSearchPath = null;
    private String fileFilter = "*";
    /**
     * Output file name without a directory, built by setSignedFilename. browseFiles preselects it
     * in the chooser, so it must be set before the Browse button is used, because new File(null)
     * throws NullPointerException.
     */
    private String filename = null;
    /**
     * exception
     */
    String excp;
    /**
     * certToImport are the certificates from a signature to import in CACert DB
     */
    private Certificate[] certToImport = new Certificate[0];
    /**
     * The icons are loaded once, when the class is initialised, and are shared by every renderer
     * instance: ok16 and ko16 serve the signature-validity column and ts16 serves the timestamp
     * column.
     */
    private static ImageIcon imageSignOk = new ImageIcon(SignPDFVerifyList.class.getResource("/images/ok16.png"));
    private static ImageIcon imageSignWrong = new ImageIcon(SignPDFVerifyList.class.getResource("/images/ko16.png"));
    /**
     * This icon is looked up through VerifySignList's class loader; the path is absolute, so it
     * resolves against the same classpath root.
     */
    private static ImageIcon oro = new ImageIcon(VerifySignList.class.getResource("/images/ts16.png"));
    //properties table
    TreeSignTable treeTable = null;
    /**
     * Last tree selection read by verifySignerCert; viewPDFRevision uses its own local path
     * instead.
     */
    TreePath treePath = null;
    // il riferimento alla busta
    SignedPDF sEnv = null;

    public static final int SAVE_REJECTED = 100;
    /**
     * vettore delle credenziali di firma
     */
    private Vector credentials;
    /**
     * Status codes passed to setPKCStatus; only CHECK_WARN changes its behaviour (warning instead
     * of error icon), and every other value is shown as an error.
     */
    public static final int CHECK_ERROR = 0;
    public static final int CHECK_OK = 1;
    public static final int CHECK_WARN = 2;
    public static final int CHECK_WORK = 3;
// flag dei nextStep
    public final int SIGNER_DATA = 1;
    /**
     * These three step flags are instance fields, but final with constant initialisers, which
     * makes them constant variables; that is why nextStep can use them as switch case labels.
     */
    public final int SIGN_ENV = 2;
    public final int CAN_SAVE_ENV = 3;
// dati del firmatario
    String currentCN = null;
    /**
     * These are filled by setCN, setOrganization and setTitle and read only when
     * nextStep(SIGN_ENV) hands them to SignPDFChecker, so they must be stored before that step or
     * null is passed.
     */
    String currentOrganization = null;
    String currentTitle = null;
// certificati CA
    private CertDBItem[] caCerts;
// indica che vi sono aggiunte firme da salvare
    private boolean newSignersAdded;
// Sign's Tree
    JScrollPane jspTree = null;
    /**
     * The tree behind the current table model. It is replaced by each createModel call and
     * extended in place by addSignerToTree, so it always matches the table last built.
     */
    TreeSign alberoFirme = null;

    /**
     * Costruttore: simile alla SignList ma dedicato a SignPDF
     * @param dd  SignPDFDialog
     */
    public SignPDFVerifyList(SignPDFDialog dd) {
        // Fields that already have declaration initialisers are set again here, so each instance
        // starts from the same known state before jbInit runs.
        caCerts = null;
        jPanelSigners = new JPanel();
        jPanelSouth = new JPanel();
        jPanelDocument = new JPanel();
        jPanelRevs = null;
        jLabelHeader = new JLabel();
        jButtonVerifySigner = new JButton();
        jButtonViewPDFRev = new JButton();
        jComboBoxRevToSign = new JComboBox();
        jComboBoxPermission = null;
        jComboBoxReason = null;
        jTextFieldLocality = null;
        jCheckBoxCertification = null;
        jCheckBoxField = null;
        jButtonSEBrowse = new JButton();
        jButtonAddSigner = new JButton();
        jButtonShowCert = new JButton();
        jButtonView = new JButton();
        jPanelSignersButton = new JPanel();
        jLabelCred = new JLabel();
        jComboBoxCred = new JComboBox();
        jTextFieldSEPath = new JTextField();
        jLabelSEPath = new JLabel();
        jPanelPermission = new JPanel();
        jPanelFields = new JPanel();
        jPanelInfo = new JPanel();
        jPanelSign = new JPanel();
        groupSign = new ButtonGroup();
        jRadioButtonVisible = null;
        jRadioButtonInvisible = null;
        fileSearchPath = null;
        fileFilter = "*";
        filename = null;
        excp = null;
        certToImport = new Certificate[0];

        // credentials is matched to jComboBoxCred by position: getCurrentCredName reads element i
        // for combo row i, so both must be filled together, as loadCredentials does.
        credentials = new Vector();

        newSignersAdded = false;
        jspTree = null;


        // The frame must be read from the dialog before jbInit, because parent and parentDialog
        // are used by later actions.
        try {
            parent = dd.getFrame();
            parentDialog = dd;
            jbInit();
        } catch (Exception ex) {
            // Exceptions from jbInit are only printed here and not rethrown, so a failure leaves
            // the panel built only up to the failing step.
            ex.printStackTrace();
        }
    }

    /**
     * sets the preferred column widths of the signature table
     */
    private void setPDFColumnPreferences() {
        // Sets preferred widths for the five columns of the signature table, in pixels: 300, 120,
        // 22, 40 and 80. The model must therefore expose at least five columns, and the call must
        // follow every createTreeTable, because each new table starts with default widths.
        TableColumn column = null;

        column = treeTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(300);

        column = treeTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(120);

        column = treeTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(22);

        column = treeTable.getColumnModel().getColumn(3);
        column.setPreferredWidth(40);

        column = treeTable.getColumnModel().getColumn(4);
        column.setPreferredWidth(80);
    }

    /**
     * initializes the GUI
     * @throws Exception
     */
    private void jbInit() throws Exception {
        // Layout of the whole panel: the signer area sits in CENTER and a card panel sits in
        // SOUTH, with a 10 pixel vertical gap between them.
        BorderLayout mainLayout = new BorderLayout();
        mainLayout.setVgap(10);
        this.setLayout(mainLayout);

        // The south panel uses a CardLayout with a Document card (output path, Browse and View)
        // and an empty Filler card; only the Document card is shown, at the end of jbInit.
        CardLayout cardLayoutSouth = new CardLayout();
        jPanelSigners.setLayout(new GridBagLayout());
        jPanelDocument.setLayout(new GridBagLayout());
        GridLayout gridLayoutButton = new GridLayout();
        jPanelSignersButton.setLayout(gridLayoutButton);
        // Five grid rows are reserved, although only two buttons are added, so each button keeps
        // one fifth of the column height instead of stretching.
        gridLayoutButton.setRows(5);
        gridLayoutButton.setVgap(0);
        jPanelSouth.setLayout(cardLayoutSouth);
        jPanelSigners.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
        jPanelDocument.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

        jLabelHeader.setFont(FPMainFrame.currentFont);
        jLabelHeader.setText(FPMainFrame.dictionary.getString("SignVerifyList.Header.label"));


        jButtonAddSigner.setActionCommand("addSigner");

        jButtonAddSigner.setFont(FPMainFrame.currentFont);
        // The derived bold 12-point font replaces the plain font set on the line above, so the Add
        // Signer button stands out together with its blue text.
        Font newFont = FPMainFrame.currentFont.deriveFont(Font.BOLD, 12);
        jButtonAddSigner.setFont(newFont);
        jButtonAddSigner.setText(FPMainFrame.dictionary.getString("SignerList.ButtonAddSigner.label"));
        jButtonAddSigner.setForeground(Color.BLUE);
        // Each button delegates to one private action; the action command strings set here are not
        // read by these listeners.
        jButtonAddSigner.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addSignerOperation();
            }
        });


        jButtonShowCert.setFont(FPMainFrame.currentFont);
        jButtonShowCert.setText(FPMainFrame.dictionary.getString("SignerList.ButtonShowCert.label"));
        jButtonShowCert.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                showCertDetail();
            }
        });
        // Show Certificate starts disabled; loadCredentials enables it once credentials are loaded
        // and the add button is enabled.
        jButtonShowCert.setEnabled(false);


        jButtonVerifySigner.setActionCommand("verifySigner");
        jButtonVerifySigner.setFont(FPMainFrame.currentFont);
        jButtonVerifySigner.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonVerifySigner.label"));
        jButtonVerifySigner.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                verifySignerCert();
            }
        });


        jButtonViewPDFRev.setActionCommand("viewPDFRevision");
        jButtonViewPDFRev.setFont(FPMainFrame.currentFont);
        jButtonViewPDFRev.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonViewPDFRevision.label"));
        jButtonViewPDFRev.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                viewPDFRevision();
            }
        });

        jButtonView.setFont(FPMainFrame.currentFont);
        jButtonView.setActionCommand("preview");
        jButtonView.setText(FPMainFrame.dictionary.getString("SignVerifyList.ButtonView.label"));
        jButtonView.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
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
        jButtonSEBrowse.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                browseFiles();
            }
        });

        jLabelSEPath.setFont(FPMainFrame.currentFont);
        jLabelSEPath.setText(FPMainFrame.dictionary.getString("SignVerifyList.labelSEPath.label"));

        jTextFieldSEPath.setFont(FPMainFrame.currentFont);
        jTextFieldSEPath.setColumns(45);


        // Only the Verify and View Revision buttons go into the side column; Show Certificate and
        // Add Signer are placed directly in jPanelSigners next to the credential combo.
        jPanelSignersButton.add(jButtonVerifySigner, null);
        jPanelSignersButton.add(jButtonViewPDFRev, null);

        //sistemare il treetable
        alberoFirme = new TreeSign();
        // Starts from an empty TreeSign, so the table shows no rows until setSignedPDFEnvelope
        // builds a model from a real document.
        TreeTableModel model = new TreeSignModel(alberoFirme.getRoot());


        // The table built here is replaced by setSignedPDFEnvelope and addSignerToTree, which
        // repeat these same styling calls on their new tables.
        this.treeTable = createTreeTable(model);
        treeTable.setFont(FPMainFrame.currentFont);

        treeTable.setBackground(Color.white);
        // The 540x80 viewport keeps the signer list short, so the option panels below stay
        // visible.
        treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
        treeTable.getTableHeader().setFont(FPMainFrame.currentFont);

        // Must run after treeTable is assigned, because the method reads the field and not a
        // parameter.
        setPDFColumnPreferences();


        jspTree = new JScrollPane(treeTable);
        jspTree.setSize(500, 400);
        jspTree.getViewport().setBackground(Color.lightGray);
        TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                FPMainFrame.dictionary.getString("SignPDFVerifyList.sign.type"));
        tb.setTitleFont(FPMainFrame.currentFont);
        tb.setTitleColor(Color.BLACK);
        tb.setTitlePosition(TitledBorder.TOP);
        jPanelSign.setBorder(tb);

        jRadioButtonVisible = new JRadioButton(FPMainFrame.dictionary.getString("SignPDFVerifyList.visible"));
        jRadioButtonVisible.setFont(FPMainFrame.currentFont);
        jRadioButtonInvisible = new JRadioButton(FPMainFrame.dictionary.getString("SignPDFVerifyList.invisible"));
        jRadioButtonInvisible.setFont(FPMainFrame.currentFont);

        groupSign.add(jRadioButtonVisible);
        groupSign.add(jRadioButtonInvisible);

        // Visible signature is the default choice; the two radio buttons are mutually exclusive
        // through groupSign.
        groupSign.setSelected(jRadioButtonVisible.getModel(), true);

        FlowLayout experimentLayout = new FlowLayout();
        experimentLayout.setAlignment(FlowLayout.LEFT);
        experimentLayout.setVgap(1);
        jPanelSign.setLayout(experimentLayout);
        jPanelSign.add(jRadioButtonVisible);
        jPanelSign.add(jRadioButtonInvisible);

        jComboBoxRevToSign.setPreferredSize(new Dimension(240, 20));
        jComboBoxRevToSign.setFont(FPMainFrame.currentFont);
        jComboBoxRevToSign.setEditable(false);
        jComboBoxRevToSign.setOpaque(true);
        // Heavyweight popups are used for the combos here (setLightWeightPopupEnabled(false)), so
        // their lists are drawn in their own native window above the rest of the panel.
        jComboBoxRevToSign.setLightWeightPopupEnabled(false);

        JLabel jLabelRevToSign = new JLabel();
        jLabelRevToSign.setFont(FPMainFrame.currentFont);
        jLabelRevToSign.setText(FPMainFrame.dictionary.getString("SignPDFVerifyList.label.revisionToSign"));



        tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                FPMainFrame.dictionary.getString("SignPDFVerifyList.sign.field"));
        tb.setTitleFont(FPMainFrame.currentFont);
        tb.setTitleColor(Color.BLACK);
        tb.setTitlePosition(TitledBorder.TOP);
        jPanelFields.setBorder(tb);

        jCheckBoxField = new JCheckBox();

        // The blank-field checkbox starts unchecked; its listener enables the field combo and
        // selects the first blank field when it is checked.
        jCheckBoxField.setSelected(false);
        jCheckBoxField.setFont(FPMainFrame.currentFont);
        jCheckBoxField.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                jCheckBoxField_itemStateChanged(e);
            }
        });

        // Checkbox in column 0 and field combo in column 1 spanning 10 columns; the same pattern
        // is used for the certification checkbox and permission combo.
        jPanelFields.setLayout(new GridBagLayout());
        jPanelFields.add(jCheckBoxField, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        jPanelFields.add(jComboBoxRevToSign, new GridBagConstraints(1, 0, 10, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));




        JLabel jLabelReason = new JLabel();
        jLabelReason.setFont(FPMainFrame.currentFont);
        jLabelReason.setText(FPMainFrame.dictionary.getString("SignPDFVerifyList.label.reason"));

        jComboBoxReason = new JComboBox();
        jComboBoxReason.setFont(FPMainFrame.currentFont);
        // The reason combo is editable, so the user can type a free reason in addition to the
        // three preset entries.
        jComboBoxReason.setEditable(true);
        jComboBoxReason.setOpaque(true);
        jComboBoxReason.setLightWeightPopupEnabled(false);
//allarga la combobox
        BoundsPopupMenuListener listener = new BoundsPopupMenuListener(true, false);
        listener.setPopupWider(true);
        jComboBoxReason.addPopupMenuListener(listener);

        jComboBoxReason.addItem(FPMainFrame.dictionary.getString("SignPDFVerifyList.reason.author"));
        jComboBoxReason.addItem(FPMainFrame.dictionary.getString("SignPDFVerifyList.reason.review"));
        jComboBoxReason.addItem(FPMainFrame.dictionary.getString("SignPDFVerifyList.reason.approve"));
        // An index of -1 leaves the reason empty, so no preset reason is applied unless the user
        // picks or types one.
        jComboBoxReason.setSelectedIndex(-1);

        jComboBoxReason.setPreferredSize(new Dimension(90, 20));

        Box jPanelReason = Box.createHorizontalBox();
        jPanelReason.add(jLabelReason);
        jPanelReason.add(jComboBoxReason);

        JLabel jLabelLocality = new JLabel();
        jLabelLocality.setFont(FPMainFrame.currentFont);
        jLabelLocality.setText(FPMainFrame.dictionary.getString("SignPDFVerifyList.label.locality"));

        jTextFieldLocality = new JTextField();
        jTextFieldLocality.setFont(FPMainFrame.currentFont);
        jTextFieldLocality.setPreferredSize(new Dimension(90, 20));
        Box jPanelLocality = Box.createHorizontalBox();
        jPanelLocality.add(jLabelLocality);
        jPanelLocality.add(jTextFieldLocality);

        tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                FPMainFrame.dictionary.getString("SignPDFVerifyList.info.field"));
        tb.setTitleFont(FPMainFrame.currentFont);
        tb.setTitlePosition(TitledBorder.TOP);
        tb.setTitleColor(Color.BLACK);
        jPanelInfo.setBorder(tb);
        jPanelInfo.setLayout(new GridBagLayout());
        jPanelInfo.add(jPanelReason, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        jPanelInfo.add(jPanelLocality, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        // Certification starts off; checking the box enables the permission combo and selects its
        // first entry (no changes).
        jCheckBoxCertification = new JCheckBox();
        jCheckBoxCertification.setSelected(false);
        jCheckBoxCertification.setFont(FPMainFrame.currentFont);
        jCheckBoxCertification.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                jCheckBoxCertification_itemStateChanged(e);
            }
        });

        jComboBoxPermission = new JComboBox();
        jComboBoxPermission.setFont(FPMainFrame.currentFont);
        jComboBoxPermission.setEditable(false);
        jComboBoxPermission.setOpaque(true);
        // The permission combo stays disabled, with no entry selected, until the certification
        // checkbox is checked.
        jComboBoxPermission.setEnabled(false);
        jComboBoxPermission.setLightWeightPopupEnabled(false);
        jComboBoxPermission.addItem(FPMainFrame.dictionary.getString("SignPDFVerifyList.permission.nochange"));
        jComboBoxPermission.addItem(FPMainFrame.dictionary.getString("SignPDFVerifyList.permission.fill.sign"));
        jComboBoxPermission.addItem(FPMainFrame.dictionary.getString("SignPDFVerifyList.permission.fill.sign.annotation"));
        jComboBoxPermission.setSelectedIndex(-1);
        jComboBoxPermission.setPreferredSize(new Dimension(240, 20));

        tb = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                FPMainFrame.dictionary.getString("SignPDFVerifyList.certification.field"));
        tb.setTitleFont(FPMainFrame.currentFont);
        tb.setTitleColor(Color.BLACK);
        tb.setTitlePosition(TitledBorder.TOP);

        jPanelPermission.setBorder(tb);
        jPanelPermission.setLayout(new GridBagLayout());
        jPanelPermission.add(jCheckBoxCertification, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        jPanelPermission.add(jComboBoxPermission, new GridBagConstraints(1, 0, 10, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        // jPanelRevs is a 2x2 grid: appearance and blank field on the first row, info (reason and
        // locality) and certification on the second. setSignedPDFEnvelope reduces it to one row
        // when both the field and certification panels are hidden.
        jPanelRevs = new JPanel(new GridBagLayout());
        jPanelRevs.add(jPanelSign, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        jPanelRevs.add(jPanelFields, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        jPanelRevs.add(jPanelInfo, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        jPanelRevs.add(jPanelPermission, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // The grid of jPanelSigners is: header on row 0; tree in columns 0-1 and the button column
        // in column 2 on row 1; credential label on row 2; combo and Show Certificate on row 3;
        // options from row 4 with Add Signer beside them. addSignerToTree rebuilds this same grid,
        // so both must change together.
        jPanelSigners.add(jLabelHeader, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 10, 5, 10), 0, 0));
        jPanelSigners.add(jspTree, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));
        jPanelSigners.add(jPanelSignersButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanelSigners.add(jLabelCred, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 2, 10), 0, 0));
        jPanelSigners.add(jComboBoxCred, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 5), 0, 0));
        // The options block spans three rows from row 4 with horizontal weight 1, so it widens
        // with the panel, while the buttons in column 2 keep their preferred width.
        jPanelSigners.add(jPanelRevs, new GridBagConstraints(0, 4, 1, 3, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 5, 5), 0, 0));

        jPanelSigners.add(jButtonShowCert, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 10), 0, -4));
        jPanelSigners.add(jButtonAddSigner, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, -4));

        jPanelDocument.add(jLabelSEPath, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
        jPanelDocument.add(jTextFieldSEPath, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 5, 5), 0, 0));
        jPanelDocument.add(jButtonSEBrowse, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 3), 0, 0));
        jPanelDocument.add(jButtonView, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, 0));

        // The string is the card name used by show() below; adding through this overload stores
        // the component under that name in the CardLayout.
        jPanelSouth.add("Document", jPanelDocument);
        jPanelSouth.add("Filler", new JPanel());
        this.add(jPanelSigners, BorderLayout.CENTER);
        this.add(jPanelSouth, BorderLayout.SOUTH);
        // Showing the Document card explicitly keeps the output-path controls in view; without
        // this call the first card added would also be shown, which here is the same card.
        cardLayoutSouth.show(jPanelSouth, "Document");
// elemento vuoto che riserva la larghezza della combo
        jComboBoxCred.addItem("                                                                                   ");
    }

    /**
     * sets enabled
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        // Enables or disables every control the user can act on. Show Certificate follows the flag
        // only when the credential combo has at least one row; otherwise its state is left as it
        // was.
        jButtonVerifySigner.setEnabled(enabled);
        jButtonViewPDFRev.setEnabled(enabled);
        jButtonAddSigner.setEnabled(enabled);
        jComboBoxCred.setEnabled(enabled);
        if (jComboBoxCred.getItemCount() > 0) {
            jButtonShowCert.setEnabled(enabled);
        }
        jButtonSEBrowse.setEnabled(enabled);
        jButtonView.setEnabled(enabled);
        jTextFieldSEPath.setEnabled(enabled);
    }

    /**
     * @return true if file has been opened, false otherwise
     */
    boolean browseFiles() {
        // The current look and feel is saved so it can be restored after the chooser closes;
        // Nimbus is applied only while the chooser is built and shown.
        LookAndFeel previousLF = UIManager.getLookAndFeel();
        JFileChooser fd = new JFileChooser();
        try {
            // Fix layout
            fd.updateUI();
            // Failures to switch to Nimbus are ignored, and the chooser then keeps the current
            // look and feel.
            UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
            // Fix L&F of FileChooser
            FileProtector.refreshUI(fd, false);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException classNotFoundException) {
        }


        // The chooser opens in the last signing save folder if one is recorded, otherwise in the
        // user's home directory, so the later null check only matters if user.home is missing.
        fileSearchPath = FPMainFrame.LAST_SIGN_SAVE_PATH != null ? FPMainFrame.LAST_SIGN_SAVE_PATH : System.getProperty("user.home");
        FPFileFilter filter = new FPFileFilter();
        // The filter accepts the extension configured as pdf.extension, or pdf when none is set.
        filter.addExtension(FPMainFrame.cfg.getElement("pdf.extension", "pdf"));
        filter.setDescription(FPMainFrame.dictionary.getString("InputFile.PDFExtension.label"));
        fd.addChoosableFileFilter(filter);

        fd.setDialogTitle(FPMainFrame.dictionary.getString("SignPDFVerifyList.FileDialog.title"));
        fd.setFont(FPMainFrame.currentFont);
        trace("[browseFiles] Setting browsing dir to: " + fileSearchPath);
        if (fileSearchPath != null) {
            fd.setCurrentDirectory(new File(fileSearchPath));
        }
        // The chooser preselects the proposed output name; filename must already have been set by
        // setSignedFilename.
        fd.setSelectedFile(new File(filename));
        // Modal call: it blocks until the user approves or cancels, and the look and feel is
        // restored right after, in both cases.
        int returnVal = fd.showOpenDialog(this);
        try {
            UIManager.setLookAndFeel(previousLF);
        } catch (UnsupportedLookAndFeelException ex) {
        }
        // chiuso con altro che CANCEL
        if (returnVal == JFileChooser.APPROVE_OPTION && fd.getSelectedFile() != null) {
            // The chosen absolute path becomes the output file, and its folder becomes both the
            // last open and the last save path, so the next chooser starts there.
            jTextFieldSEPath.setText(fd.getSelectedFile().getAbsolutePath());
            FPMainFrame.LAST_SIGN_OPEN_PATH = fd.getSelectedFile().getParent();
            FPMainFrame.LAST_SIGN_SAVE_PATH = FPMainFrame.LAST_SIGN_OPEN_PATH;
            return true;
        }
        return false;
    }

    /**
     * Create a new TreeTable using the specified TreeTableModel
     * @param	treeTableModel			the table model to use
     */
    protected TreeSignTable createTreeTable(TreeTableModel treeTableModel) {
        // Each cell type gets its own renderer: dates are formatted, booleans become ok/ko icons,
        // ints become a timestamp icon, and EnvelopeInfo uses VerifySignList's renderer. Plain
        // objects and strings are shown as text.
        TreeSignTable treeTable = new TreeSignTable(treeTableModel);
        treeTable.setDefaultRenderer(Date.class, new SignsDateRenderer());
        treeTable.setDefaultRenderer(Object.class, new SignsStringRenderer());
        treeTable.setDefaultRenderer(Boolean.TYPE, new SignsBooleanRenderer());
        // The column classes reported by the model decide which of these renderers a cell uses, so
        // a column that reports Boolean.TYPE or Integer.TYPE gets the icon renderers.
        treeTable.setDefaultRenderer(EnvelopeInfo.class, new VerifySignList.SignsEnvInfoRenderer());
        treeTable.setDefaultRenderer(Integer.TYPE, new SignsIntRenderer());
        treeTable.setDefaultRenderer(String.class, new SignsStringRenderer());
        return treeTable;
    }

    /**
     * creates date renderer
     */
    private static class SignsDateRenderer extends DefaultTableCellRenderer {

        /**
         * Created on first use and then reused by this renderer instance; SimpleDateFormat is not
         * thread-safe, which suits the single Swing event thread.
         */
        SimpleDateFormat sdfInput;

        public SignsDateRenderer() {
        }

        /**
         * sets the value
         * @param value
         */
        public void setValue(Object value) {
            if (sdfInput == null) {
                sdfInput = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
            }
            // A null date shows four dashes, and any other value is formatted as
            // day/month/two-digit year and 24-hour time, for example 05/03/21 14:07:09.
            setText((value == null) ? "----" : sdfInput.format(value));
            setHorizontalAlignment(SwingConstants.CENTER);
        }
    }

    /**
     *
     * Stampa l'icona riusltante dalla firma... ok o Wrong
     */
    private static class SignsBooleanRenderer extends DefaultTableCellRenderer {

        public SignsBooleanRenderer() {
        }

        /**
         * When the value's text is the string false the error icon is shown, and any other value
         * shows the ok icon. No text is set, so the cell shows only the icon.
         */
        public void setValue(Object value) {
            if (value.toString() == "false") {
                setIcon(imageSignWrong);
                setHorizontalAlignment(SwingConstants.CENTER);
            } else {
                setIcon(imageSignOk);
                setHorizontalAlignment(SwingConstants.CENTER);
            }
        }
    }

    /**
     * String renderer
     */
    static class SignsStringRenderer extends DefaultTableCellRenderer {

        public SignsStringRenderer() {
        }

        public void setValue(Object value) {
            // A null cell shows three spaces rather than an empty string, so the row keeps a
            // visible width.
            setText((value == null) ? "   " : value.toString());
        }
    }

    /**
     *
     * Stampa l'icona del timestamp se presente
     */
    public static class SignsIntRenderer extends DefaultTableCellRenderer {

        public void setValue(Object value) {
            // The value's text is parsed as an integer: any count above zero shows the timestamp
            // icon with no text, and zero or less shows a blank cell.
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
     * Create a new model if needed
     * @param pdf the signed PDF
     * @return the new model
     */
    protected TreeTableModel createModel(SignedPDF pdf) {
//il setup lo faccio qui perche' dipende dalla busta scelta
        try {
            // crea il modello assegnando un contesto al nodo radice.
            alberoFirme = new TreeSign();

            // The current document's signatures are added under the root first; the false flag
            // marks them as belonging to the latest revision, unlike the earlier revisions added
            // below with true.
            alberoFirme.createTree(alberoFirme.getRoot(), pdf, false);
            // HERE check for Revisions //

            try {
                // Failures while reading earlier revisions are caught just below, so the tree
                // still shows the current document's signatures even when its history cannot be
                // read.
                if (pdf.hasPreviousSignatureRevisions()) {
                    trace("[createModel] Checking previous signature revisions ...");
                    String[] revNames = pdf.getPreviousSignatureRevisionNames();
                    trace("[createModel] PDF revision <" + pdf.getName() + "> has "
                            + revNames.length + " previous signature revisions");

                    for (int i = 0; i < revNames.length; i++) {
                        trace("[createModel] PDF revision idx " + i + " name: <" + revNames[i] + ">");
                    }
                    // Each earlier revision is parsed as its own SignedPDF and attached under the
                    // root's current last leaf, so every revision nests below the previous one.
                    // Two earlier revisions A and B give root → current signatures → A's
                    // signatures → B's signatures.
                    for (int i = 0; i < revNames.length; i++) {
                        InputStream is = pdf.getPreviousSignatureRevision(revNames[i]);
                        SignedPDF newPdf = new SignedPDF(is);
                        alberoFirme.createTree(alberoFirme.getRoot().getLastLeaf(), newPdf, true);
                    }
                } else {
                    trace("[createTree] PDF revision <" + pdf.getName() + "> has not previous signature revisions");
                }
            } catch (CapiException e) {
                trace("[createTree] Error checking previous revision, Revision: " + pdf.getName()
                        + " Error: " + e.getMessage());
            }

            // Reversing the tree after all revisions are added puts the nodes in the opposite
            // order to how they were added.
            alberoFirme.reverseOrderTree(alberoFirme.getRoot());
// Return the model.
            return new TreeSignModel(alberoFirme.getRoot());
        } catch (Exception ex) {
            // Any other failure returns null instead of a model, and the caller passes that value
            // straight to createTreeTable.
            trace("[createTree] Error creating model: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Load Credentials
     */
    protected void loadCredentials() throws CapiException {
        // All rows are cleared first, including the placeholder that reserves the combo width, so
        // the rows and the new credentials vector start empty together.
        jComboBoxCred.removeAllItems();
        jButtonShowCert.setEnabled(false);
        credentials = new Vector();

// according to current mode (local or remote) use the appropriate procedure
//   to retrieve credentials
        if (!parentDialog.isRemoteSign()) {
            Utils.setSignerCredentials(credentials, jComboBoxCred, FPMainFrame.cps);
        } else {
            Utils.setRemoteSignerCredentials(credentials, jComboBoxCred, FPMainFrame.cps);
        }
        // Add Signer is only switched on here, never off: with no credentials it keeps whatever
        // state it had. Show Certificate is then enabled whenever Add Signer is enabled.
        if (!credentials.isEmpty()) {
            jButtonAddSigner.setEnabled(true);
        }

        if (jButtonAddSigner.isEnabled()) {
            jButtonShowCert.setEnabled(true);
        }
        if (!credentials.isEmpty()) {
            jButtonAddSigner.setEnabled(true);
        }
        if (jButtonAddSigner.isEnabled()) {
            jButtonShowCert.setEnabled(true);
        }
    }

    /**
     * set up CA certs
     * @param certificates set of CA that sign given certs
     */
    void setChain(CertDBItem[] certificates) {
        if (certificates == null) {
            trace("[setChain] Setting chain of no certificates");
        } else {
            trace("[setChain] Setting chain of " + certificates.length + " certificates");
        }
        // The array is stored as given, without a copy, and null is accepted to mean no CA
        // certificates.
        caCerts = certificates;
    }

    /**
     * get CA certificates
     * @return an array of CA certs
     */
    CertDBItem[] getChain() {
        trace("[getChain] Getting certificate chain...");
        // Returns the array last passed to setChain, or null if none was set.
        return caCerts;
    }

    /**
     * Launch the adding signature operation
     */
    void addSignerOperation() {

// controlla che ci sia la lista dei creds
        if (jComboBoxCred.getItemCount() <= 0) {
            // An empty credential combo stops the wizard with a warning before any step starts, so
            // nextStep(SIGNER_DATA) always runs with at least one combo row.
            JOptionPane.showMessageDialog(this,
                    FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.NoCred"),
                    FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The rest of the flow runs through nextStep; the workers started there call back into
        // this panel to move to the next step.
        nextStep(SIGNER_DATA);
    }

    /**
     * view the PDF Revision selected from Tree
     */
    private void viewPDFRevision() {
        String revision = null;

        // With no document loaded, the button does nothing and shows no message.
        if (sEnv == null) {
            return;
        }

        try {
            // A selected row is required; without a selection an information dialog is shown and
            // nothing is previewed.
            TreePath treePath = treeTable.getTree().getSelectionPath();
            if (treePath == null || treePath.getPathCount() == 0 || treePath.getLastPathComponent() == null) {
                JOptionPane.showMessageDialog(this,
                        FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
                        FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The selected node is cast to TreeSign.SignEntry, so every row in the tree must be a
            // SignEntry for this cast to succeed. A null revision name on the entry is reported to
            // the user.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
            TreeSign.SignEntry sEntry = (TreeSign.SignEntry) node;
            revision = sEntry.getRevisionName();
            if (revision == null) {
                JOptionPane.showMessageDialog(this,
                        FPMainFrame.dictionary.getString("VerifySignList.Warning.NullRevision"),
                        FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            String filePath = null;
            treePath.getPath();

            trace("[viewPDFRevision] preview revision: " + revision);
            trace("[viewPDFRevision] number of subrevisions: " + node.getChildCount());
            trace("[viewPDFRevision] first revision name: " + sEnv.getName());


            // If the selected row belongs to the latest revision (its name equals the document's
            // name), the file the dialog already has open is previewed and nothing is copied.
            if (sEnv.getName() != null && revision != null && sEnv.getName().compareTo(revision) == 0) {
                filePath = parentDialog.currentFileName;
            } else {
                // copia la revisione in un file temporaneo
                InputStream is = sEnv.getPreviousSignatureRevision(revision);
                // A revision the PDF cannot provide is reported with the same no-revision message
                // as a row without a revision name.
                if (is == null) {
                    JOptionPane.showMessageDialog(this,
                            FPMainFrame.dictionary.getString("VerifySignList.Warning.NullRevision"),
                            FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // The earlier revision is written to the configured temporary folder (temp.dir, or
                // the default), in a file named by prefixing the revision name with ~ and adding
                // .pdf.
                String tempDir = FPMainFrame.cfg.getPathname("temp.dir",
                        FPConfigFile.DEF_TEMP_DIR);
                // For example, with temp.dir resolving to /tmp/ and revision Sig2 the file is
                // /tmp/~Sig2.pdf. tempDir is joined to the name directly, so any separator must
                // already be part of tempDir.
                filePath = tempDir + "~" + revision + ".pdf";
                // The canonical parent of the target file must equal the canonical parent of a
                // plain ~.pdf in the same folder. A revision name holding a separator, such as
                // a/b, gives /tmp/~a as parent, which does not match, so the stream is closed and
                // an IOException is thrown.
                File tempParent = new File(tempDir + "~.pdf").getCanonicalFile().getParentFile();
                File revParent = new File(filePath).getCanonicalFile().getParentFile();
                if (tempParent == null || !tempParent.equals(revParent)) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                    throw new IOException("Invalid revision name: " + revision);
                }
                OutputStream out = null;
                // Copy failures are wrapped in a CapiException with code 50025; the finally block
                // closes both streams whether or not the copy succeeds, ignoring close errors.
                try {
                    out = new FileOutputStream(filePath);
                    Streams.pipeAll(is, out);
                } catch (Exception e) {
                    throw new CapiException(e.getMessage(), 50025);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
                File f = new File(filePath);
                // The copied revision is scheduled for deletion when the JVM exits, so previewed
                // revisions stay on disk until the application closes.
                f.deleteOnExit();

            }
            try {
                // Preview failures get their own warning dialog; all other failures in this method
                // fall through to the outer catch, which logs them and shows the same kind of
                // dialog.
                Utils.runPreview(filePath);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                        e.getMessage(),
                        FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        } catch (Exception e) {
            trace("[viewPDFRevision] Exception: " + e.getMessage());
            JOptionPane.showMessageDialog(this,
                    e.getMessage(),
                    FPMainFrame.dictionary.getString("VerifySignList.Warning.NoRevision"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * save a stream to a file
     * @param in InputStream
     * @param dest saving the stream
     */
    private void saveInStream(InputStream in, String dest) throws Exception {
        FileOutputStream fos = new FileOutputStream(dest);
        try {
            int c;
            while ((c = in.read()) != -1) {
                fos.write(c);
            }
            in.close();
            fos.close();
        } catch (FileNotFoundException e) {
            trace("[saveInStream]File non found exception: " + e);
            throw e;
        } catch (IOException ioe) {
            trace("[saveInStream]FileStreams io exception: " + ioe);
            throw ioe;
        }
    }

    /**
     * show credential details
     */
    private void showCertDetail() {
        trace("status: SHOW CERT DETAIL");
        // Nothing is shown when no credential row is selected; otherwise the selected credential's
        // alias is wrapped in a TokenNode for the certificate form.
        String alias = getCurrentCredName();
        if (alias == null) {
            return;
        }
        // Uses the alias from the credentials vector, not the combo text, so the shown certificate
        // is the one at the combo's selected position.
        TokenNode tkNode = new TokenNode(alias);
        try {
            Utils.openFormCertificate(FPMainFrame.parentFrame, tkNode);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

    }

    /**
     * @return int, the number of signers
     */
    public int countSigners() {
        // Counts the rows the tree currently displays, so the children of collapsed nodes are not
        // included.
        return treeTable.getTree().getRowCount();
    }

    /**
     * @return true if signature has been added
     * without saving
     */
    public boolean hasNewSigners() {
        // Stays true once set: by newSignerAdded or by addSignerToTree with newSigner true.
        // Nothing in this panel resets it.
        return newSignersAdded;
    }

    /**
     * marks that a new signer has been added
     */
    public void newSignerAdded() {
        newSignersAdded = true;
    }

    /**
     * @return the selected item from the comboBox
     */
    public String getCurrentCredName() {
        // Returns null when no row is selected. Otherwise the combo index is used directly as an
        // index into credentials, which relies on the two being filled in the same order.
        if (jComboBoxCred.getSelectedIndex() < 0) {
            return null;
        }
        return (String) credentials.elementAt(jComboBoxCred.getSelectedIndex());
    }

    /**
     * goes to the next operation
     * @param nextStatus
     * admitted values are:
     * SIGNER_DATA = 1;
     * SIGN_ENV = 2;
     * CAN_SAVE_ENV = 3;
     */
    void nextStep(int nextStatus) {
        // Values other than the three step flags match no case and do nothing.
        switch (nextStatus) {
            case SIGNER_DATA:
                trace("status: SHOW CERT DETAIL");
                // Add Signer is disabled while the signing flow runs; setPKCStatus turns it back
                // on when a certificate check fails.
                jButtonAddSigner.setEnabled(false);
                ShowDBCertDialog certDialog = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
                // The worker receives this panel so it can call back into it; no dialog is shown
                // here.
                ShowDBCertWK workerSignerDetail = new ShowDBCertWK(certDialog, parentDialog, this);
                workerSignerDetail.start();
                //show dialog non va messo
                break;
            case SIGN_ENV:
                // SIGN_ENV passes the selected credential, the signer data stored through setCN,
                // setOrganization and setTitle, and the output path from the text field.
                SignPDFChecker checkerSign = new SignPDFChecker(parentDialog, this, getCurrentCredName(),
                        currentCN, currentOrganization, currentTitle, getFileName());
                checkerSign.start();
                break;
            case CAN_SAVE_ENV:
                // excp holds an error text left by an earlier step; when it is set it is written
                // to the message area and the operation is cancelled instead of reporting a save.
                if (excp != null) {
                    parentDialog.DSUmf.appendToMsgArea(excp);
                    trace("ho rilevato eccezione allo step precedente!!!");
                    parentDialog.cancelOperation();
                    break;
                }
                // On success only the file name part of the output path is reported, joined to the
                // saved-ok message, before the wizard is closed.
                parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary.getString("SaveEnv.SavedIn.ok") + " "
                        + SignDialog.getNameOfFile(getFileName()));
                parentDialog.endSignPDFWizard();
                break;
        }
    }

    /**
     * set the time stamp server (in the settings(.ini)) for signature
     * @param se the signed PDF
     * @throws CapiException
     */
    public static void setSigTimeStamp(SignedPDF se) throws CapiException {
        // Static and free of panel state: it reads the timestamp server settings from the config
        // and attaches them to the given PDF before signing. Missing settings raise CapiException
        // with codes 93001 (no address) and 93002 (no hash algorithm).
        String usr = FPMainFrame.cfg.getElement(FPConfigFile.DTS_USER, null);

        // The stored password is base64-decoded before use as the basic-auth password.
        String pwd = Util.newString(Util.base64Decode(Util.getBytes(
                FPMainFrame.cfg.getElement(FPConfigFile.DTS_PWD, null))));

        HttpsClient https = null;

        JDialog jd = new JDialog();
        // The HTTPS client validates servers against the application certificate database, with a
        // trust manager adapter that owns a new JDialog for any prompts.
        https = new HttpsClient(FPMainFrame.cdb,
                new HttpsTrustManagerAdapter(jd));
        HttpsClient client = https;
        HttpsClient.setDebug(true);
// setup proxy
        ShowDBCertWK.proxySettings(https);
// setup basic authentication
        https.setBasicAuthParams(usr, pwd);

        String hostName = FPMainFrame.cfg.getElement(FPConfigFile.DTS_ADDRESS, null);

        // A blank or whitespace-only address counts as missing; a valid address is trimmed before
        // use.
        if (hostName == null || hostName.trim().length() == 0) {
            throw new CapiException(FPMainFrame.dictionary.getString("TimestampReqDialog.NoServerAddr.message"),
                    93001);
        }
        hostName = hostName.trim();

        String alg = FPMainFrame.cfg.getElement(FPConfigFile.DTS_HASH_FUNC, null);
        if (alg == null) {
            throw new CapiException(FPMainFrame.dictionary.getString("TimestampReqDialog.NoAlg.message"),
                    93002);
        }
        // SHA-1 (any case) needs an answer from sha1Warning: 0 aborts with code 50041, 1 keeps
        // SHA-1, and any other result switches to SHA-256. Other algorithm names pass through
        // unchanged.
        if (alg.compareToIgnoreCase("SHA-1") == 0) {
            int ret = SettingsSign.sha1Warning(null,
                    FPConfigFile.DTS_HASH_FUNC, true);
            switch (ret) {
                case 0:
                    // non posso proseguire: SHA-1 non consentito
                    throw new CapiException("SHA1 Hash algorithm not allowed",
                            50041);
                case 1:
                    // proseguo con sha-1
                    break;
                // Any answer other than 0 or 1 replaces the configured algorithm with SHA-256 for
                // this request only; the config itself is not changed.
                default:
                    // proseguo con sha-256
                    alg = "SHA-256";
                    break;
            }
        }
        // An empty policy string is turned into null, so an empty config value sends no policy,
        // the same as a missing one.
        String policy = FPMainFrame.cfg.getElement(FPConfigFile.DTS_POLICY, null);
        if (policy != null && policy.length() == 0) {
            policy = null;
        }
// force request of certificates in the response
        boolean certReq = true;
        // certReq is always true, so the response is always asked to include the timestamp
        // authority certificates.
        se.setSignatureTimeStampParams(hostName, alg, policy, certReq, https);
        return;
    }

    /**
     * Stores the signer CN read later by nextStep(SIGN_ENV); setOrganization and setTitle below do
     * the same for their values.
     */
    public void setCN(String cn) {
        currentCN = cn;
    }

    public void setOrganization(String organization) {
        currentOrganization = organization;
    }

    public void setTitle(String title) {
        currentTitle = title;
    }

    /**
     * shows the certificate check problem to the user
     * @param message the message to show
     * @param CRLmessage unused
     * @param status the check status (CHECK_WARN shows a warning, otherwise an error)
     */
    public void setPKCStatus(String message,
            String CRLmessage, int status) {


        // Only CHECK_WARN gives a warning dialog; CHECK_ERROR, CHECK_OK, CHECK_WORK and any other
        // value all show an error dialog.
        int msgType = -1;
        if (status == CHECK_WARN) {
            msgType = JOptionPane.WARNING_MESSAGE;
        } else {
            msgType = JOptionPane.ERROR_MESSAGE;

        }
        // The modal dialog blocks until it is dismissed, and only then is Add Signer re-enabled,
        // so the user can try another credential.
        JOptionPane.showMessageDialog(this, message,
                FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
                msgType);
// riabilita l'aggiunta di firmatari
        jButtonAddSigner.setEnabled(true);
    }

    public void setParent(JFrame parent) {
        this.parent = parent;
    }

    /**
     * creates a new model
     */
    protected TreeTableModel createModel(
            String signer,
            String signerCert,
            String signTime,
            boolean validSign,
            String alg) {
        // Builds a one-node tree from the given fields. The node type is PADES when
        // TreeSign.isSha256 accepts the algorithm name, otherwise PDF.
        alberoFirme = new TreeSign();
        String type = "PDF";
        if (TreeSign.isSha256(alg)) {
            type = "PADES";
        }
        alberoFirme.addNode(alberoFirme.getRoot(),
                signer,
                signerCert,
                signTime,
                validSign,
                alg, true, false, type);
// Return the model.
        return new TreeSignModel(alberoFirme.getRoot());
    }

    /**
     * add signer to the tree
     * @param signer
     * @param signerCert
     * @param signTime
     * @param validSign
     * @param errMsg unused
     * @param newSigner true if the signer has been added and not yet saved
     * @return true
     */
    public boolean addSignerToTree(String signer,
            String signerCert,
            String signTime,
            boolean validSign,
            String errMsg,
            boolean newSigner) {
        // Only a signer marked as new sets the unsaved flag; signers added for display leave it
        // unchanged.
        if (newSigner) {
            newSignersAdded = true;
        }

        JLabel jLabelDate = new JLabel() {
            public String toString() {
                return "";
            }
        };
        trace("[addSignerToTree]No node has been selected ... adding and refreshing ... ");
        // The new signer is added at the root with no algorithm and type PADES, next to the
        // signatures already in alberoFirme.
        alberoFirme.addNode(alberoFirme.getRoot(),
                signer,
                signerCert,
                signTime,
                validSign,
                null, true, false, "PADES");
//Return the model.
        TreeTableModel model = new TreeSignModel(alberoFirme.getRoot());
        // A whole new table and scroll pane are built on each call, so the styling and column
        // widths from jbInit must be applied again here.
        this.treeTable = createTreeTable(model);
        treeTable.setFont(FPMainFrame.currentFont);

        treeTable.setBackground(Color.white);
        treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
        treeTable.getTableHeader().setFont(FPMainFrame.currentFont);

        setPDFColumnPreferences();


        jspTree = new JScrollPane(treeTable);
        jspTree.setSize(500, 400);
        jspTree.getViewport().setBackground(Color.lightGray);

//Removing everything and rebuilding layout

        jPanelSigners.removeAll();
        // After removeAll the grid of jPanelSigners is rebuilt with the same constraints as in
        // jbInit, so the scroll pane holding the new table takes the place of the old one. A
        // layout change made in one place must be made in the other.
        jPanelSigners.add(jLabelHeader, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 10, 5, 10), 0, 0));
        jPanelSigners.add(jspTree, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));
        jPanelSigners.add(jPanelSignersButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));
        jPanelSigners.add(jLabelCred, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 2, 10), 0, 0));
        jPanelSigners.add(jComboBoxCred, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 5), 0, 0));

        jPanelSigners.add(jButtonShowCert, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 10), 0, -4));
        jPanelSigners.add(jButtonAddSigner, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 10), 0, -4));
        jPanelSigners.add(jPanelRevs, new GridBagConstraints(0, 4, 1, 3, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 5, 5), 0, 0));
        // revalidate lays out the new children and repaint redraws them; without these calls the
        // old table could stay on screen.
        jPanelSigners.revalidate();
        jPanelSigners.repaint();

        trace("[addSignerToTree]: signer added");
        return true;
    }

    /**
     * sets the SignedPDF
     * @param se SignedPDF
     */
    public void setSignedPDFEnvelope(SignedPDF se) {
        try {
//le aggiungo il riferimento alla busta
            sEnv = se;
            // A null document leaves the panel unchanged. All other failures in this method are
            // only traced, so a partly applied setup can remain.
            if (sEnv != null) {
                String[] blankSigName = null;
                // Blank signature fields are unsigned fields already in the PDF; their names fill
                // the field combo so the user can sign into one of them.
                try {
                    blankSigName = sEnv.getBlankSignatureNames();
                } catch (CapiException e) {
                    trace("Capi Exception getting blank signature names: " + e.getErrorCode() + ": " + e.getMessage());
                }
                if (blankSigName != null) {
                    for (int i = 0; i < blankSigName.length; i++) {
                        jComboBoxRevToSign.addItem(blankSigName[i]);
                    }
                }
                // With no blank fields, the field checkbox and combo are disabled and the whole
                // field panel is hidden.
                if (blankSigName != null && blankSigName.length > 0) {
                    jCheckBoxField.setEnabled(true);
                    jComboBoxRevToSign.setEnabled(true);
                } else {
                    jCheckBoxField.setEnabled(false);
                    jComboBoxRevToSign.setEnabled(false);
                    jPanelFields.setVisible(false);
                }
                // The new table replaces the one built by jbInit, and the old scroll pane is
                // removed first, so only one table sits at row 1 of the grid.
                TreeTableModel model = createModel(se);
                this.treeTable = createTreeTable(model);
                treeTable.setFont(FPMainFrame.currentFont);
                treeTable.setBackground(Color.white);
                treeTable.setPreferredScrollableViewportSize(new Dimension(540, 80));
                treeTable.getTableHeader().setFont(FPMainFrame.currentFont);

                setPDFColumnPreferences();

                jPanelSigners.remove(jspTree);
                jspTree = new JScrollPane(treeTable);
                jspTree.setSize(500, 400);
                jspTree.getViewport().setBackground(Color.lightGray);

                jPanelSigners.add(jspTree, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                        , GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 0, 5), 0, 0));
                // certLevel stays 0 if reading it fails; the catch hides certification itself, so
                // both a failure and a certified PDF give the same result.
                int certLevel = 0;
                try {
                    certLevel = se.getCertificationLevel();
                } catch (CapiException e) {
                    trace("Capi Exception getting certification level: " + e.getErrorCode() + ": " + e.getMessage());
                    jCheckBoxCertification.setEnabled(false);
                    jPanelPermission.setVisible(false);
                }
                // A PDF that is already certified cannot be certified again here, so the
                // permission panel is hidden.
                if (certLevel != 0) {
                    trace("PDF is certified");
                    jCheckBoxCertification.setEnabled(false);
                    jPanelPermission.setVisible(false);
                }
                // se ci sono gia' firme, nasconde la certificazione
                if (treeTable.getRowCount() > 0) {
                    jCheckBoxCertification.setEnabled(false);
                    jPanelPermission.setVisible(false);
                }

                // When both the field panel and the certification panel are hidden, jPanelRevs is
                // rebuilt as one row: appearance choice on the left and reason/locality on the
                // right. The appearance panel is given a 300x46 size.
                if (!jPanelFields.isVisible() && !jPanelPermission.isVisible()) {
                    jPanelRevs.removeAll();
                    jPanelSign.setPreferredSize(new Dimension(300, 46));
                    jPanelRevs.add(jPanelSign, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jPanelRevs.add(jPanelInfo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

            }
        } catch (Exception ex) {
            trace("Exception setSignedPDFEnvelope: " + ex.getMessage());
        }
    }

    /**
     * action on the check box changed state (link the combo box)
     * @param e ItemEvent
     */
    void jCheckBoxCertification_itemStateChanged(ItemEvent e) {
        // Unchecking clears the permission choice (index -1), so no permission stays selected
        // while certification is off.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            trace("[jCheckBoxCertification_itemStateChanged]: deselected");
            jComboBoxPermission.setEnabled(false);
            jComboBoxPermission.setSelectedIndex(-1);
        } else if (e.getStateChange() == ItemEvent.SELECTED) {
            trace("[jCheckBoxCertification_itemStateChanged]: Selected");
            // Checking always selects the first permission entry, the no-changes level, as the
            // default.
            jComboBoxPermission.setEnabled(true);
            jComboBoxPermission.setSelectedIndex(0);
        }

    }

    /**
     * if the signature field checkbox is selected the combo is activated
     * @param e ItemEvent
     */
    void jCheckBoxField_itemStateChanged(ItemEvent e) {
        // Unchecking clears the chosen blank field so no field stays selected; checking selects
        // the first blank field. The combo must hold at least one name, which setSignedPDFEnvelope
        // ensures by disabling the checkbox when there are none.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            trace("[jCheckBoxField_itemStateChanged]: deselected");
            jComboBoxRevToSign.setEnabled(false);
            jComboBoxRevToSign.setSelectedIndex(-1);
            jComboBoxRevToSign.setEnabled(false);
        } else if (e.getStateChange() == ItemEvent.SELECTED) {
            trace("[jCheckBoxField_itemStateChanged]: Selected");
            jComboBoxRevToSign.setEnabled(true);
            jComboBoxRevToSign.setSelectedIndex(0);
            jComboBoxRevToSign.setEnabled(true);
        }
    }

    /**
     * @return the filename
     */
    public String getFileName() {
        // Returns the output path exactly as it stands in the text field, including any edits the
        // user typed.
        return jTextFieldSEPath.getText();
    }

    /**
     * puts the signed filename inside the file name textField,
     * inserting the 'signed' tag before the extension
     * @param signedFilename the file name
     * @param external unused
     */
    public void setSignedFilename(String signedFilename, boolean external) {
        StringBuffer sBuf;
        // The extension check uses a lower-cased copy, so REPORT.PDF is treated like report.pdf,
        // while the tag is inserted into the name with its case kept.
        String s = signedFilename.toLowerCase();

        // Three cases, with the signed tag written as <tag>: report.pdf becomes report<tag>.pdf; a
        // name that already contains <tag> is kept as it is; and report.txt (no pdf extension)
        // becomes report.txt<tag>.pdf.
        if (s.endsWith(".".concat(FPMainFrame.cfg.getElement("pdf.extension", "pdf").toLowerCase()))) {
            // The tag search is case-sensitive, unlike the extension check above.
            if (signedFilename.indexOf(FPMainFrame.dictionary.getString("MainFrame.signed.tag")) != -1) {
                filename = signedFilename;
            } else {
                sBuf = new StringBuffer(signedFilename);
                // The tag goes right before the last dot, which is the dot of the pdf extension
                // matched above.
                sBuf.insert(signedFilename.lastIndexOf('.'), FPMainFrame.dictionary.getString("MainFrame.signed.tag"));
//	esiste gia' una estensione, la inserisce prima della extension
                filename = sBuf.toString();
            }
        } else {
//non esiste una estensione, quindi la mette
            filename = signedFilename +
                    FPMainFrame.dictionary.getString("MainFrame.signed.tag") + "." + FPMainFrame.cfg.getElement("pdf.extension", "pdf");
        }
        // The output goes in the folder of the dialog's input file, with a separator added when
        // missing; when that file has no parent folder, the user's home directory is used.
        String path = new File(parentDialog.getFileName()).getParent();
        if (path != null && !path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        if (path != null) {
            jTextFieldSEPath.setText(path + filename);
        } else {
            jTextFieldSEPath.setText(System.getProperty("user.home") + File.separator + filename);
        }
    }

    /**
     * Set the certificates that can be imported in the main application
     */
    public void setCertificatesToImport(String[] certs) throws CapiException {
        try {
            // All or nothing: the array is sized to the input and filled in order, and a
            // CapiException on any entry resets it to empty, so no partial set is kept.
            certToImport = new Certificate[certs.length];

            for (int i = 0; i < certs.length; i++) {
                trace("[setCertificatesToImport] Adding certificate: " + certs[i]);
                // Each string's bytes, in the platform default charset, are handed to the
                // Certificate constructor.
                certToImport[i] = new Certificate(certs[i].getBytes());
            }
        } catch (CapiException e) {
            trace("[setCertificatesToImport] Unable to obtain CA cert from cert passed as string..");
            certToImport = new Certificate[0];
        }
    }

    /**
     * show the document
     */
    void showPreview() {
        try {
            // Previews the input file of the parent dialog, not the output path shown in the text
            // field.
            String filePath = parentDialog.getFileName();
            Utils.runPreview(filePath);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    e.getMessage(),
                    FPMainFrame.dictionary.getString("SignVerifyList.Error.preview.title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
    }

    /**
     * verifies the signer certstatus
     */
    private void verifySignerCert() {
        String stringCert = null;
        String signTime = null;
        Date validationTime = null;
        try {
            int signTimeType = 0;
            // With no document loaded the button does nothing. Pending CA certificates are offered
            // for import before the selection is checked, so the import prompt appears even when
            // no row is selected.
            if (sEnv == null) {
                return;
            }
            // possibility to import the CA certificates
            importCACert();
            // The selection is stored in the treePath field, and a missing selection gets an
            // information dialog. The node is then cast to SignEntry, as in viewPDFRevision.
            treePath = treeTable.getTree().getSelectionPath();
            if (treePath == null || treePath.getPathCount() == 0 || treePath.getLastPathComponent() == null) {
                JOptionPane.showMessageDialog(this,
                        FPMainFrame.dictionary.getString("VerifySignList.Warning.NoSigner"),
                        FPMainFrame.dictionary.getString("VerifySignList.Warning.title"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            trace("[verifySignerCert]TreePath last component: " + treePath.getLastPathComponent());
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
            TreeSign.SignEntry sEntry = (TreeSign.SignEntry) node;
            stringCert = sEntry.getCert();
            trace("[verifySignerCert]Certificate: " + stringCert);
            //La stringa time e' la data di firma se c'e', oppure null
            final SimpleDateFormat sdfOutput = new SimpleDateFormat(FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss"));
            // The signing time is formatted with the cert.date pattern, for example 05/03/2021 h.
            // 14.07.09 with the default, and stays null when the entry has none.
            if (sEntry.getSigningTime() != null) {
                signTime = sdfOutput.format(sEntry.getSigningTime());
            }
            // if timestamp is present set 1, otherwise 4
            if (sEntry.hasTS() > 0) {
                // signTimeType is 1 when the entry has at least one timestamp and 4 otherwise;
                // only the legacy dialog worker receives it.
                signTimeType = 1;
            } else {
                signTimeType = 4;
            }
            // Set validation time
            validationTime = sEntry.getValidationTime();
            trace("[verifySignerCert]SignTime: " + signTime);
            // A certificate that cannot be parsed throws CapiException, which skips the display
            // and shows the certificate-not-valid warning from the outer catch.
            Certificate cert = new Certificate(stringCert.getBytes());
            try {
                // The new UI opens the certificate form directly. The legacy UI starts a worker
                // that receives the signing time, its type and the validation time, then shows the
                // modal dialog.
                if (!FPMainFrame.bLegacyUI) {
                    Utils.openFormCertificate(FPMainFrame.parentFrame, cert);
                } else {
                    ShowDBCertDialog certDialog = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
                    ShowDBCertWK workerCertDetail = new ShowDBCertWK(certDialog, cert, signTime, signTimeType, validationTime);
                    workerCertDetail.start();
                    certDialog.setVisible(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, e.getMessage(),
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (CapiException e) {
            // The outer catch handles CapiException only; other failures from the display block
            // are caught inside and shown as an error dialog.
            trace("[verifySignerCert] Capi Exception " + e.getErrorCode() + ": " + e.getMessage());
            JOptionPane.showMessageDialog(this,
                    FPMainFrame.dictionary.getString("SignVerifyList.Error.CertNotValid"),
                    FPMainFrame.dictionary.getString("SignVerifyList.Error.title"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * import the certificate
     */
    private void importCACert() {
        // Nothing happens when no certificates are pending, which is also the state after every
        // call, since the pending list is cleared at the end.
        if (certToImport.length == 0) {
            trace("[importCaCert] No cert to import...exiting");
            return;
        }
        // One import dialog is created and reused for every certificate the user accepts.
        ImportCDBFromEnvDialog dialog = new ImportCDBFromEnvDialog(FPMainFrame.parentFrame, null);
        trace("[importCaCert] Tryng to import " + certToImport.length + " certificates");
        String importMessage = null;
        for (int i = 0; i < certToImport.length; i++) {
            importMessage = prepareImportMsg(certToImport[i]);
            // A null message means an end-entity certificate, which is skipped without a prompt.
            // Any other certificate needs a Yes from the user before it is imported.
            if (importMessage != null && Utils.showConfirmDialog(this,
                    prepareImportMsg(certToImport[i]),
                    FPMainFrame.dictionary.getString("SignList.ImportCert.title"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                // The dialog is centred over this panel on screen: for a 600x400 panel at
                // (100,100) and a 300x200 dialog, it goes to (250,200).
                Point onScreenLocation = getLocationOnScreen();
                Dimension parentSize = this.getSize();
                Dimension dialogSize = dialog.getSize();
                dialog.setLocation((parentSize.width - dialogSize.width) / 2 + onScreenLocation.x,
                        (parentSize.height - dialogSize.height) / 2 + onScreenLocation.y);
                // The import worker starts before the modal dialog is shown, so setVisible blocks
                // this loop until that certificate's import dialog closes.
                ImportCDBCertWK workerCertImp = new ImportCDBCertWK(dialog, false, certToImport[i]);
                workerCertImp.start();
                dialog.setVisible(true);
            }
        }
        // The pending list is emptied after one pass, whatever the user answered, so later
        // verifications do not prompt for the same certificates again.
        certToImport = new Certificate[0];
    }

    /**
     * message: message utility for detailed warnings
     */
    private String prepareImportMsg(Certificate cert) {
        // Returns null for end-entity certificates, which need no import. For any other
        // certificate it returns the confirmation text: name, validity range, SHA-1 and MD5
        // fingerprints, and a warning line for root, unknown or unreadable certificates.
        String message = null;
        String format = FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss");
        // If the validity dates or fingerprints cannot be read, the text falls back to the intro
        // and name only, and type checking still continues below.
        try {
            message = FPMainFrame.dictionary.getString("SignList.ImportCert.message") + "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.Name") + " " + cert.getName()
                    + "\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityFrom") + " " + cert.getValidityNotBefore(format) + " " + FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityTo") + " " + cert.getValidityNotAfter(format)
                    + "\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.SHA1") + " " + cert.getFingerprint("SHA1")
                    + "\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.MD5") + " " + cert.getFingerprint("MD5");
        } catch (CapiException e) {
            trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());
            message = FPMainFrame.dictionary.getString("SignList.ImportCert.message") + "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.Name") + " " + cert.getName();
        }
        try {
            // The certificate type is read from a CertDBItem built from the encoded certificate's
            // bytes: 1 is end-entity, and 4 (root) or 0 (unknown) add the warning.
            CertDBItem item = new CertDBItem(null, cert.getEncoded().getBytes());
            // 1: end-entity
            if (item.getType() == 1) {
                // An end-entity certificate returns null even after the message was built, so
                // importCACert skips it without asking.
                trace("[prepareImportMsg] End-entity certificate found: no import required");
                return null;
            }
            // 4: root, 0: unknown
            if (item.getType() == 4 || item.getType() == 0) {
                trace("[prepareImportMsg] Root or unknown certificate found: adding warning message");
                message += "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
            }
        } catch (CapiException e) {
            trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());
            // If the certificate type cannot be read, the warning is added just as for a root or
            // unknown certificate.
            message += "\n\n" + FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
        }
        return message;
    }

    /**
     * Every trace line is prefixed with the class name and written through SaveOutput; the callers
     * add their own method tag, such as [verifySignerCert].
     */
    private void trace(String msg) {
        SaveOutput.println("[SignPDFVerifyList]" + msg);
    }
}
