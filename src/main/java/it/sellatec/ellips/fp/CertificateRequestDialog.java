/*
 * Collects the parts of a certificate request's subject name, lets the user pick an output file,
 * and starts the work that builds the request. The constructor stores the owner and the optional
 * alias, then jbInit builds the form: a grid of checkbox and field pairs, a country combo filled
 * by fillCountryList, a path panel, the OK and Cancel buttons, and an operation label with a
 * progress bar. Browse writes the chosen path into the path field. OK checks that the path is not
 * empty, then starts a CertificateRequestDialogWK, passing this dialog, the alias and the file
 * name. The public fields, createOrderRDN, the progress-bar methods and setOperation are what code
 * holding the dialog reads and calls; the Swing timer advances the bar only between
 * playProgressBar and pauseProgressBar.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class CertificateRequestDialog extends EscapeDialog 
{
    /**
     * The main panel overrides getInsets to return a fresh Insets on each call, with 5 pixels left
     * and right and none at top or bottom, so the whole form sits slightly in from the dialog
     * edges.
     */
    JPanel panelMain = new JPanel()
    {
        public Insets getInsets()
          {
          return new Insets(0,5,0,5);
          }
    };
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel1 = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    FlowLayout flowLayout1 = new FlowLayout();
    /**
     * One text field for each name part, plus a combo for the country; they are public so other
     * code can read the values, and this class does no validation on their contents.
     */
    public JTextField jTextFieldCN = new JTextField();
    public JTextField jTextFieldO = new JTextField();
    public JTextField jTextFieldOU1 = new JTextField();
    public JTextField jTextFieldOU2 = new JTextField();
    public JTextField jTextFieldOU3 = new JTextField();
    public JTextField jTextFieldL = new JTextField();
    public JTextField jTextFieldST = new JTextField();
    public JComboBox jComboBoxCountry = new JComboBox();
    public JTextField jTextFieldE = new JTextField();
    public JTextField jTextFieldD = new JTextField();
    //-------------------------------------------------------
    public JCheckBox jCheckBoxCN = new JCheckBox();
    /**
     * Each checkbox sits beside its field in the same grid row and marks whether that part goes
     * into the string returned by createOrderRDN; all start unticked.
     */
    public JCheckBox jCheckBoxO = new JCheckBox();
    public JCheckBox jCheckBoxOU1 = new JCheckBox();
    public JCheckBox jCheckBoxOU2 = new JCheckBox();
    public JCheckBox jCheckBoxOU3 = new JCheckBox();
    public JCheckBox jCheckBoxL = new JCheckBox();
    public JCheckBox jCheckBoxST = new JCheckBox();
    public JCheckBox jCheckBoxC = new JCheckBox();
    public JCheckBox jCheckBoxE = new JCheckBox();
    public JCheckBox jCheckBoxD = new JCheckBox();
    //-------------------------------------------------------
    public boolean CNSelected = false;
    /**
     * These flags mirror the checkboxes only as of the last createOrderRDN call; ticking a box
     * does not change them, and they stay false until that method runs.
     */
    public boolean OSelected = false;
    public boolean OU1Selected = false;
    public boolean OU2Selected = false;
    public boolean OU3Selected = false;
    public boolean LSelected = false;
    public boolean STSelected = false;
    public boolean CSelected = false;
    public boolean ESelected = false;
    public boolean DSelected = false;
    //-------------------------------------------------------
    JLabel jLabelSubject = new JLabel();
    JButton jButtonOK = new JButton();
    JPanel jPanelButtons = new JPanel();
    JButton jButtonCancel = new JButton();
    JPanel jPanel3 = new JPanel();
    JPanel jPanel4 = new JPanel();
    JPanel jPanel5 = new JPanel();
    JPanel jPanelOperation = new JPanel();
    JLabel jLabelOperation = new JLabel();
    JLabel jLabelSaveReqPath1 = new JLabel();
    JButton jButtonBrowse = new JButton();
    JPanel jPanel6 = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    JLabel jLabelSaveReqPath2 = new JLabel();
    JTextField jTextFieldRequestPath = new JTextField();
    JProgressBar jProgressBarRunning = new JProgressBar();
    /**
     * Created in jbInit; it stays null before that method runs, so pauseProgressBar and
     * playProgressBar need jbInit to have completed.
     */
    private Timer timer;
    /**
     * Owner passed to the superclass constructor and used as the parent of the missing-file
     * warning.
     */
    KeyManager caller = null;
    /**
     * Keystore alias of the certificate being requested; it may be null and is forwarded unchanged
     * to the worker when OK is pressed.
     */
    private String alias = null;
    /**
     * These public strings start null and are never assigned anywhere in this class.
     */
    public String cn= null;
    public String description = null;
    public String order_rdn = null;
    public String rn = null;
    public String vn = null;
    public String org = null;
    public String org_u1 = null;
    public String org_u2 = null;
    public String org_u3 = null;
    public String email = null;
    public String role = null;
    public String title = null;
    public String loc = null;
    public String sp = null;
    public String country = null;
    //-------------------------------------------------------------


    /**Constructor with parent-frame parameter. The parent frame may be null*/
    public CertificateRequestDialog(KeyManager caller) 
    {
        // Delegates to the two-argument constructor with a null alias.
        this(caller, null);    
    }

    /**Assigns also the alias name (in the keystore) of the certificate for which the request
      *is created. It may be null.*/
    public CertificateRequestDialog(KeyManager caller, String alias)
    {
        // The title is looked up before the try block, so FPMainFrame.dictionary must already be
        // loaded; a failed lookup here escapes the constructor instead of being printed.
        super(caller, FPMainFrame.dictionary.getString("CertificateRequestDialog.Title.label"), true);
        // Any exception from jbInit or pack is only printed, so a failure leaves a dialog that is
        // partly built but still returned to the caller.
        try
        {
            this.caller = caller;
            this.alias = alias;    
            jbInit();
            pack();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    //----------------------------------------------------------------
    // Initialize the dialog
    //----------------------------------------------------------------
    void jbInit() throws Exception 
    {
        // Clicking the window's close control does nothing; within this class, Cancel is the only
        // control that hides the dialog, through setVisible(false).
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        panelMain.setLayout(borderLayout1);
        jPanel1.setLayout(gridBagLayout1);
        jPanel1.setBorder(BorderFactory.createEtchedBorder());
        jLabelOperation.setFont(FPMainFrame.currentFont);
        jLabelSubject.setFont(FPMainFrame.currentFont);
        jLabelSubject.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jLabelSubject.label"));
        jCheckBoxCN.setFont(FPMainFrame.currentFont);
        jCheckBoxCN.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxCN.label"));
        jButtonOK.setFont(FPMainFrame.currentFont);
        jButtonOK.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jButtonOK.label"));
        jButtonOK.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e) 
                {
                    jButtonOK_actionPerformed(e);
                }
        });
        jButtonCancel.setFont(FPMainFrame.currentFont);
        jButtonCancel.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jButtonCancel.label"));
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                jButtonCancel_actionPerformed(e);
            }
        });
        jLabelSaveReqPath1.setFont(FPMainFrame.currentFont);
        jLabelSaveReqPath1.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jLabelSaveReqPath1.label"));
        jButtonBrowse.setFont(FPMainFrame.currentFont);
        jButtonBrowse.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jButtonBrowse.label"));
        jButtonBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) 
            {
                jButtonBrowse_actionPerformed(e);
            }
        });
        jPanel6.setLayout(gridBagLayout2);
        jPanel6.setBorder(BorderFactory.createEtchedBorder());
        jCheckBoxO.setFont(FPMainFrame.currentFont);
        jCheckBoxO.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxO.label"));

        jCheckBoxOU1.setFont(FPMainFrame.currentFont);
        jCheckBoxOU1.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxOU1.label"));

        jCheckBoxOU2.setFont(FPMainFrame.currentFont);
        jCheckBoxOU2.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxOU2.label"));

        jCheckBoxOU3.setFont(FPMainFrame.currentFont);
        jCheckBoxOU3.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxOU3.label"));

        jCheckBoxL.setFont(FPMainFrame.currentFont);
        jCheckBoxL.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxL.label"));

        jCheckBoxST.setFont(FPMainFrame.currentFont);
        jCheckBoxST.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxST.label"));

        jCheckBoxC.setFont(FPMainFrame.currentFont);
        jCheckBoxC.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxC.label"));

        jCheckBoxE.setFont(FPMainFrame.currentFont);
        jCheckBoxE.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxE.label"));

        jCheckBoxD.setFont(FPMainFrame.currentFont);
        jCheckBoxD.setText(
            FPMainFrame.dictionary.getString("CertificateRequestDialog.jCheckBoxD.label"));

        //--------------------------------------------------------------------------------
        getContentPane().add(panelMain);
        panelMain.add(jPanel1,  BorderLayout.CENTER);
        //--------------------------------------------------------------------------------
        jTextFieldCN.setFont(FPMainFrame.currentFont);
        jTextFieldCN.setColumns(30);
        jLabelSubject.setFont(FPMainFrame.currentFont);
        // constructors: X, Y, W, H, X-weight, Y-weight, anchor, fill, insets, pad_x, pad_y
        jPanel1.add(jLabelSubject,     new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10,10, 0), 0, 0));
        jTextFieldCN.setFont(FPMainFrame.currentFont);
        // Rows of jPanel1 follow a fixed scheme: row 0 is the subject label spanning two columns,
        // rows 1 to 10 hold CN, O, OU1, OU2, OU3, L, ST, country, E and D, with the checkbox in
        // column 0 and the field in column 1, and row 11 holds the path panel. Fields have weight
        // 1.0 and fill horizontally, so they take up all extra width.
        jPanel1.add(jTextFieldCN,  new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        // constructors: X, Y, W, H, X-weight, Y-weight, anchor, fill, insets, pad_x, pad_y
        jPanel1.add(jCheckBoxCN, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        jTextFieldO.setFont(FPMainFrame.currentFont);
        jPanel1.add(jTextFieldO,  new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        jPanel1.add(jCheckBoxO, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        jTextFieldOU1.setFont(FPMainFrame.currentFont);
        jPanel1.add(jTextFieldOU1,  new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));

        jPanel1.add(jCheckBoxOU1, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
                
        jTextFieldOU2.setFont(FPMainFrame.currentFont);
        jPanel1.add(jTextFieldOU2,  new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        jLabelSubject.setFont(FPMainFrame.currentFont);
        jPanel1.add(jCheckBoxOU2, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        jTextFieldOU3.setFont(FPMainFrame.currentFont);
        jPanel1.add(jTextFieldOU3,  new GridBagConstraints(1, 5, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        jPanel1.add(jCheckBoxOU3, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        jTextFieldL.setFont(FPMainFrame.currentFont);
        jPanel1.add(jTextFieldL,  new GridBagConstraints(1, 6, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        jPanel1.add(jCheckBoxL, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        jTextFieldST.setFont(FPMainFrame.currentFont);
        jPanel1.add(jTextFieldST,  new GridBagConstraints(1, 7, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        jPanel1.add(jCheckBoxST, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        jComboBoxCountry.setFont(FPMainFrame.currentFont);
        jPanel1.add(jComboBoxCountry,  new GridBagConstraints(1, 8, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        // Fills the combo right after it is placed, so a country is already selected when the
        // dialog is first packed.
        fillCountryList();
        jPanel1.add(jCheckBoxC, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        jTextFieldE.setFont(FPMainFrame.currentFont);
        jPanel1.add(jTextFieldE,  new GridBagConstraints(1, 9, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        jPanel1.add(jCheckBoxE, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        jTextFieldD.setFont(FPMainFrame.currentFont);
        jPanel1.add(jTextFieldD,  new GridBagConstraints(1, 10, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        jPanel1.add(jCheckBoxD, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        // constructors: X, Y, W, H, X-weight, Y-weight, anchor, fill, insets, pad_x, pad_y
        jPanel1.add(jPanel6, new GridBagConstraints(0, 11, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(30, 10,10,10), 0, 0));

        // Inside jPanel6 the label takes row 0 and the path field takes row 1, column 0, with the
        // Browse button beside it in column 1.
        jLabelSaveReqPath1.setFont(FPMainFrame.currentFont);
        // constructors: X, Y, W, H, X-weight, Y-weight, anchor, fill, insets, pad_x, pad_y
        jPanel6.add(jLabelSaveReqPath1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 15), 0, 0));
        jTextFieldRequestPath.setFont(FPMainFrame.currentFont);
        jPanel6.add(jTextFieldRequestPath, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 20, 0), 0, 0));
        jButtonBrowse.setFont(FPMainFrame.currentFont);
        jPanel6.add(jButtonBrowse, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 20, 0), 0, 0));

        //----------------------------------------------------------
        // OK and Cancel buttons       
        //----------------------------------------------------------
        panelMain.add(jPanelButtons, BorderLayout.SOUTH);
        jPanelButtons.add(jButtonOK, null);
        jPanelButtons.add(jButtonCancel, null);
        //----------------------------------------------------------
        // Operation panel       
        //----------------------------------------------------------
        panelMain.add(jPanelOperation, BorderLayout.NORTH);
        // The operation row is right-aligned with no horizontal gap, so the label sits directly to
        // the left of the progress bar.
        flowLayout1.setHgap(0);
        flowLayout1.setVgap(5);
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        jPanelOperation.setLayout(flowLayout1);
        jLabelOperation.setText(" ");
        jProgressBarRunning.setValue(0);
        jPanelOperation.add(jLabelOperation, null);
        jPanelOperation.add(jProgressBarRunning, null);
        // Fires every 100 ms once started; each tick adds 3, so a sweep 0, 3, ..., 99 and back to
        // 0 takes 34 ticks, about 3.4 seconds. It is not started here; playProgressBar starts it.
        timer = new Timer(100, new ActionListener() 
        { public void actionPerformed(ActionEvent evt) { incrementProgressBar(); } });
        //--------------------------------------------------------------------------------
        setResizable(false);
    }
    //----------------------------------------------------------------
    // Fill the Country combo-box
    //----------------------------------------------------------------
    void fillCountryList()
    {
        // Copies every key from FPMainFrame.countries into a raw Vector so they can be sorted;
        // Collections.sort needs the keys to be mutually Comparable, and with Strings the order is
        // case-sensitive lexicographic.
        Vector states = new Vector();
        Enumeration e = FPMainFrame.countries.getKeys();
        while(e.hasMoreElements())
        {
        states.addElement(e.nextElement());
        }
        Collections.sort(states);

        e = states.elements();
        while(e.hasMoreElements())
        {
        // Sorting uses the raw keys and display uses them with underscores turned into spaces, so
        // a key such as UNITED_KINGDOM is shown as UNITED KINGDOM but sorted by its underscored
        // form.
        jComboBoxCountry.addItem(
            new String(""+e.nextElement()).replace('_', ' '));
        }
        // Tries to preselect the configured default country, which must match a displayed entry
        // exactly, spaces and case included.
        jComboBoxCountry.setSelectedItem(FPMainFrame.cfg.getElement(
        FPMainFrame.cfg.DEF_COUNTRY_TAG));
        //if the default value is not found
        if(jComboBoxCountry.getSelectedIndex() == -1)
        jComboBoxCountry.setSelectedItem("ITALY");
    }

    //----------------------------------------------------------------
    // Create order_rdn
    //----------------------------------------------------------------
    public String createOrderRDN() 
    {
        // This local variable hides the public order_rdn field, which this method leaves
        // unchanged. Parts are appended in a fixed order, CN, O, OU1, OU2, OU3, L, ST, C, E, D,
        // whatever order they were ticked in, and each is followed by a comma, including the last.
        // Example: CN, O and C ticked gives "CN,O,C,"; nothing ticked gives "".
        String order_rdn = "";
        // Check the CN traits list
        CNSelected = false;
        // Each flag is cleared before its box is checked, so a repeat call reflects the current
        // boxes rather than keeping a flag set by an earlier call.
        if (jCheckBoxCN.isSelected()) 
        {
            CNSelected = true;
            order_rdn = order_rdn + "CN,";
        }
        // Check the O traits list
        OSelected = false;
            if (jCheckBoxO.isSelected()) 
            {
                OSelected = true;
                order_rdn = order_rdn + "O,";
            }   
        // Check the OU1 traits list
        OU1Selected = false;
            if (jCheckBoxOU1.isSelected()) 
            {
                OU1Selected = true;
                order_rdn = order_rdn + "OU1,";
            }
        // Check the OU2 traits list
        OU2Selected = false;
        if (jCheckBoxOU2.isSelected()) 
        {
            OU2Selected = true;
            order_rdn = order_rdn + "OU2,";
        }       
        // Check the OU3 traits list
        OU3Selected = false;
        if (jCheckBoxOU3.isSelected()) 
        {
            OU3Selected = true;
            order_rdn = order_rdn + "OU3,";
        }
        // Check the L traits list
        LSelected = false;
        if (jCheckBoxL.isSelected()) 
        {
            LSelected = true;
            order_rdn = order_rdn + "L,";
        }
        // Check the ST traits list
        STSelected = false;
        if (jCheckBoxST.isSelected()) 
        {
            STSelected = true;
            order_rdn = order_rdn + "ST,";
        }
        // Check the C traits list
        CSelected = false;
        if (jCheckBoxC.isSelected()) 
        {
            CSelected = true;
            order_rdn = order_rdn + "C,";
        }
        // Check the E traits list
        ESelected = false;
        if (jCheckBoxE.isSelected()) 
        {
            ESelected = true;
            order_rdn = order_rdn + "E,";
        }
        // Check the D traits list
        DSelected = false;
        if (jCheckBoxD.isSelected()) 
        {
            DSelected = true;
            order_rdn = order_rdn + "D,";
        }
        return order_rdn;
    }   

    //----------------------------------------------------------------
    // Browse Files
    //----------------------------------------------------------------
    void browseFiles() 
    {
        // extract current LAF
        LookAndFeel previousLF= UIManager.getLookAndFeel();
        // setup new JFileChooser
        JFileChooser fd = new JFileChooser(); 
        try
        {  
            // With the Nimbus option on, the chooser is refreshed and the global look and feel is
            // switched to Nimbus before the chooser is shown. If the switch throws one of the
            // caught exceptions, it is ignored and the chooser keeps the current look.
            if (FPMainFrame.bForceFileChooserNimbus)
            {
                fd.updateUI();
                UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
                FileProtector.refreshUI(fd, false);
            }
        }  
        catch(ClassNotFoundException|InstantiationException|IllegalAccessException|UnsupportedLookAndFeelException except)
        {   
          ;     
        }    
        // Starts in the directory remembered from the last selection; when the static path is null
        // the chooser keeps its own default directory.
        String fileSearchPath= FPMainFrame.LAST_SAVE_CERTREQ_PATH;
        fd.setDialogTitle(FPMainFrame.dictionary.getString("CertificateRequestDialog.saveCertReq.Title"));
        fd.setFont(FPMainFrame.currentFont);
        if (fileSearchPath != null) 
            {
                fd.setCurrentDirectory(new File(fileSearchPath));
            }
        int returnVal = 0;
        // Blocks until the user closes the save dialog, which is centred on this dialog.
        returnVal = fd.showSaveDialog(this);
        try
        { 
            // Restores the look and feel that was active before browsing; this is done only under
            // the same flag that switched it, so other windows get back their look.
            if (FPMainFrame.bForceFileChooserNimbus) 
                UIManager.setLookAndFeel(previousLF);
        }  
        catch(UnsupportedLookAndFeelException except)
        {  
            ;         
        }   
        // Only an approved choice overwrites the path field; after a cancel the field keeps
        // whatever it held.
        if (returnVal == JFileChooser.APPROVE_OPTION) 
        {
            jTextFieldRequestPath.setText(fd.getSelectedFile().getAbsolutePath());
        }
        //save path
          if (fd.getSelectedFile() != null)
          {
            // The parent directory is remembered whenever the chooser reports a selected file,
            // whichever button closed it, and the next browse starts there.
            FPMainFrame.LAST_SAVE_CERTREQ_PATH=fd.getSelectedFile().getParent();
          }
    }

    //----------------------------------------------------------------
    // setVisible
    //----------------------------------------------------------------
    public void setVisible(boolean b) 
    {
        // The dialog is packed and centred each time it is shown. Example: on a 1920 by 1080
        // screen, a 600 by 500 dialog lands at (960 - 300, 540 - 250) = (660, 290).
        if (b) 
        {
            //----------------------------------
            pack();
            // center window on the screen
            //----------------------------------
            int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - (getWidth() / 2);
            int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - (getHeight() / 2);
            setLocation(new Point(xPos, yPos));
            //----------------------------------
        }
        // Hiding passes straight to the superclass with no repacking.
        super.setVisible(b);
    }

    //----------------------------------------------------------------
    // Function jButtonCancel_actionPerformed
    //----------------------------------------------------------------
    void jButtonCancel_actionPerformed(ActionEvent e) 
    {
        setVisible(false);
    }

    //----------------------------------------------------------------
    // Function jButtonBrowse_actionPerformed
    //----------------------------------------------------------------
    void jButtonBrowse_actionPerformed(ActionEvent e) 
    {
        browseFiles();
    }

    //----------------------------------------------------------------
    // Function jButtonOK_actionPerformed
    //----------------------------------------------------------------
    void jButtonOK_actionPerformed(ActionEvent e) 
    {
        // Because setEnabled is overridden, this disables only the three buttons while the path is
        // checked; the window and fields stay usable.
        setEnabled(false);
        String fileName = jTextFieldRequestPath.getText();
        // Only an empty path is rejected; nothing here checks that the path can be written.
        if ((fileName == null) || (fileName.length() < 1)) 
        {
            JOptionPane.showMessageDialog(caller, 
            FPMainFrame.dictionary.getString("CertificateRequestDialog.FileNotSpec.message"),     
            FPMainFrame.dictionary.getString("CertificateRequestDialog.FileNotSpec.title"),
                                         JOptionPane.WARNING_MESSAGE);
        } 
        else 
        {
            // The worker gets this dialog, the alias and the path. The buttons are enabled again
            // as soon as start() returns, without waiting for any result, and the dialog stays
            // open.
            CertificateRequestDialogWK certReqWK = new CertificateRequestDialogWK(this, alias, fileName);
            certReqWK.start();
            setEnabled(true);
            return;
        }
    // Reached only after the warning has been dismissed, so the buttons come back for another try.
    setEnabled(true);
    }


    //----------------------------------------------------------------
    // setEnabled
    //----------------------------------------------------------------
    public void setEnabled(boolean b) 
    {
		// Overrides the window's setEnabled without calling the superclass, so it toggles only
		// Cancel, OK and Browse, and the text fields and checkboxes stay editable.
		jButtonCancel.setEnabled(b);
		jButtonOK.setEnabled(b);
		jButtonBrowse.setEnabled(b);
    }
    
    /**resets the progress bar*/
    public void resetProgressBar()
    {
        jProgressBarRunning.setValue(0);
    }
    
    /**advances the progress bar, wrapping around past 100*/
    public void incrementProgressBar()
    {
        // Each tick adds 3 and wraps to 0 once the value passes 100, e.g. 99 becomes 102 and then
        // 0, so the bar never shows exactly 100.
        int val = jProgressBarRunning.getValue();
        val += 3;
        if(val > 100)
        {
            val = 0;
        }
        jProgressBarRunning.setValue(val);
    }

    /**pauses the progress bar*/
    public void pauseProgressBar()
    {
        // Stops the ticks but keeps the current value; resetProgressBar is a separate call that
        // sets it back to 0.
        timer.stop();
    }

    /**starts the progress bar*/
    public void playProgressBar()
    {
        // Starts or resumes the 100 ms ticks from the bar's current value.
        timer.start();
    }
        
    /**resets the operation string*/
    public void resetOperation()
    {
        // Passing null makes setOperation show its blank placeholder.
        setOperation(null);
    }
    
    /**sets the operation string
      @param operation is the string to be displayed*/
    public void setOperation(String operation)
    {
        // Null or empty text is replaced by two spaces, so the label never holds empty text and
        // keeps a text height in the operation row.
        if ((operation == null) || (operation.length() < 1)) 
        {
            operation = "  ";
        }
        jLabelOperation.setText(operation);
    }

    /**
     * Writes the message through SaveOutput with the class name in brackets as a prefix, so the
     * output shows which dialog produced it.
     */
    private void trace(String message)
    {
        SaveOutput.println("[CertificateRequestDialog]" + message);
    }
            
}    // class ends here
