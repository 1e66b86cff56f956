/*
 * Runs a window for managing the objects stored on a cryptographic token. It lists credentials,
 * certificates, keys and data in a tree table, and it offers login and logout, PIN and PUK
 * changes, import, export, delete, rename, key generation and certificate requests. Some menu
 * items and toolbar buttons call methods directly. Others carry a numeric action command that
 * KeyManagerActionListener parses, dispatches and follows with a refresh. refresh re-reads login
 * state and export permission from the shared FPMainFrame.cps device, rebuilds the table, restores
 * the selection and calls selectionChanged, which enables menu items and buttons according to the
 * selected object's type. The parent frame is disabled while this window is open and is re-enabled
 * through keyManagerDone when the window closes.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.utils.SellatecServicePortal;
import it.sellatec.utils.CAService;
import it.sellatec.utils.EjbcaServer;
import it.sellatec.utils.SPAlias;
import it.sellatec.utils.SPCertificateDialog;
import it.sellatec.utils.SPLoginDialog;
import it.sellatec.utils.SPPostMessages;
import it.sellatec.utils.SPConst;

import java.awt.Color;
import java.awt.Container;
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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Top-level token manager frame. Its state flags (login, show filter, capabilities) are filled in
 * jbInit and refresh, and they are read by the enabling logic in populateObjectMenu and
 * prepareToolbars.
 */
public class KeyManager extends JFrame{

	public static String session = null;
	/**
	 * Local copy of the login state, changed only through setTokenLogged. prepareToolbars reads
	 * the parent frame's flag instead, so refresh updates the parent's flag before it calls
	 * setTokenLogged.
	 */
	boolean isTokenLogged = false;
	/**
	 * Set once in jbInit from the device. Any exception while asking leaves it false.
	 */
	boolean canImportP12 = false;
	
	//Reference to the parent FPMainFrame
	public FPMainFrame parentFrm = null;
	/**
	 * Created in jbInit with this frame passed in. Almost every action reads its selected row to
	 * find the object it works on.
	 */
	JTreeTable treeTable = null;
	
	
	
	/**
	 * Recomputed on every refresh. It decides whether the credential option of the export dialog
	 * can be chosen.
	 */
	boolean canExportKey = false;
	
    /* Toolbar to hold credentials and certificate button */
    JToolBar toolBarCred = new JToolBar();

    /* New credential Button */
    JButton jButtonKeyGen = new JButton();
    
    /* Certificate Request Button */
    JButton jButtonCertReq = new JButton();
    
    /* Install Certificate Button */
    JButton jButtonInstCert = new JButton();
    
    /* Renew Certificate Button */
    JButton jButtonRenewCert = new JButton();
    
    /* Login/Logout Button */
    JButton jButtonLoginLogout = new JButton();
    
    /* Show Button */
    JButton jButtonView = new JButton();
    
    /**
     * Icons are loaded from the class path while the frame is constructed. getResource returns
     * null for a missing file, and ImageIcon then fails on the null URL, so a missing image stops
     * construction.
     */
    ImageIcon  imageMainFrame  = new ImageIcon(getClass().getResource("/images/applicazione-32.png"));
    ImageIcon  imageView	  = new ImageIcon(getClass().getResource("/images/TokenManager_viewObject.png"));
    ImageIcon  imageLogin      = new ImageIcon(getClass().getResource("/images/Main_login.png"));
    ImageIcon  imageLogout     = new ImageIcon(getClass().getResource("/images/Main_logout.png"));
    ImageIcon  imageKeyGen     = new ImageIcon(getClass().getResource("/images/TokenManager_genKeypair.png"));
    ImageIcon  imageCertReq    = new ImageIcon(getClass().getResource("/images/TokenManager_certRequest.png"));
    ImageIcon  imageInstCert   = new ImageIcon(getClass().getResource("/images/TokenManager_importCert.png"));
    

    /* Menu bar for the frame */
    JMenuBar jMenuBarKMAN = new JMenuBar();
    
    /* Token Menu */
    JMenu jMenuToken = new JMenu();
    
    /* Unblock PIN */
    JMenuItem jMenuItemUnblockPIN = new JMenuItem();
    /* Change PIN */
    JMenuItem jMenuItemChangePIN = new JMenuItem();

    /* Change PUK */
    JMenuItem jMenuItemChangePUK = new JMenuItem();

    /* Login/Logout */
    JMenuItem jMenuItemLoginLogout = new JMenuItem();

    /* Refresh */
    JMenuItem jMenuItemRefresh = new JMenuItem();
    
    /* Token Info */
    JMenuItem jMenuItemTokenInfo = new JMenuItem();

    /* Show */
    JMenuItem jMenuItemShow = new JMenuItem();    

    /* Rename */
    JMenuItem jMenuItemRen = new JMenuItem();
    
    /* Delete */
    JMenuItem jMenuItemRemov = new JMenuItem();
    
    /* Import */
    JMenu jMenuImport = new JMenu();
    
    /* Import P12 */
    JMenuItem jMenuItemp12 = new JMenuItem();
    
    /* Import Data */
    JMenuItem jMenuItemData = new JMenuItem();

    /* Export */
    JMenuItem jMenuItemExp = new JMenuItem();
    
    /* New Credential */
    JMenuItem jMenuItemKeyGen = new JMenuItem();
    
    /* Certificate Request */
    JMenuItem jMenuItemReqCrt = new JMenuItem();
    
    
    /* Show Menu */
    JMenu jMenuShow = new JMenu();
    
    /* Show Credentials */
    JCheckBoxMenuItem jMenuItemShowCredentials = new JCheckBoxMenuItem();
    
    /* Show Certificates */
    JCheckBoxMenuItem jMenuItemShowCertificates = new JCheckBoxMenuItem();

    /* Show Keys */
    JCheckBoxMenuItem jMenuItemShowKeys = new JCheckBoxMenuItem();

    /* Show Data */
    JCheckBoxMenuItem jMenuItemShowData = new JCheckBoxMenuItem();
    
    /* Show All */
    JRadioButtonMenuItem rbAllItem = new JRadioButtonMenuItem(FPMainFrame.dictionary.getString("KeyManager.jMenuItemShowAll.label"));
    
    /* Action Menu */
    JMenu jMenuAction = new JMenu();

    /**
     * One listener is shared by every button and menu item that carries a numeric action command
     * built from the MENU_ constants.
     */
    KeyManagerActionListener kManActionListener = new KeyManagerActionListener();
    
    /* Informations about object (dimension and algorithm) */
    JLabel labelInfo = new JLabel();
    
    /* String "Token:" or Label */
    JLabel tkLabel1 = new JLabel();
    
    // Identifier for actions
    final int MENU_NEW       = 0;
	/**
	 * These values are stored as action command strings with Integer.toString and parsed back in
	 * KeyManagerActionListener, so each dispatched value must differ from the others.
	 */
	final int MENU_IMP       = 1;
	final int MENU_CRED_MAN  = 2;
	final int MENU_NEW_CRED  = 101;
	final int MENU_IMP_CERT  = 103;
	final int MENU_IMP_DATA  = 104;
	final int MENU_EXPORT    = 3; // Esporta il certificato
	final int MENU_REMOVE    = 4; // Cancella il certificato o le credenziali
	final int MENU_SHOW      = 5; // Mostra il dettaglio dell'oggetto
	final int MENU_RENAME    = 6; // Rinomina l'oggetto
	final int MENU_SIGN_CERT_REQ = 106; // Firma la richiesta di certificato	

	// Identifier for show obj mode
	final int SHOW_CERT_ITEM  = 1;
	/**
	 * Selectors passed to setShowObjectMode. They are not the bit values written to the
	 * configuration filter.
	 */
	final int SHOW_CRED_ITEM  = 2;
	final int SHOW_DATA_ITEM  = 3;
	final int SHOW_KEYS_ITEM  = 4;
	final int SHOW_ALL_ITEMS  = 5;
	
	/**
	 * Capability flags computed in jbInit from configuration and the device. They only set the
	 * enabled state of the Token menu items.
	 */
	private boolean canChangePIN = false;
	private boolean canUnblockPIN = false;
	private boolean allowDataManipulation = false;
	
	/**
	 * Current object-type filter. Each flag maps to one bit of pkcs11.showObjectFilter (data 1,
	 * certificates 2, credentials 4, keys 8). showAll is kept true only while all four are on.
	 */
	private boolean showCredentials = false;
	private boolean showCertificates = false;
	private boolean showData = false;
	private boolean showKeys = false;
	private boolean showAll = false;
	
	/**
	 * Filled by getTokenInfo with sizes as the device reports them. The value -100 marks a failed
	 * read.
	 */
	int freeSpace = 0;
	int totalSpace = 0;
	
    /**
     * Constructor.
     * @param parent the parent frame for this component.
     */
    public KeyManager(FPMainFrame parent)
    {
        // The title is set later in jbInit from the dictionary.
        super("");
        parentFrm = parent;
        // jbInit disables the parent frame, so the window listener below is the path that enables
        // it again.
        jbInit();
        // jbInit sets DO_NOTHING_ON_CLOSE, so the close button does not hide or dispose this frame
        // by itself. This handler only hands control back to the parent.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we)
            {
                keyManagerDone();
            }
        });
    }

    
    /**
     * Re-enables the parent before notifying it, which undoes the disable done at the start of
     * jbInit.
     */
    void keyManagerDone()
    {
        parentFrm.setEnabled(true);
        parentFrm.keyManagerDone();
    }

    
    /**
     * Inits the GUI of the frame.
     */
    private void jbInit()
    {
        // Disable parent window for modal appearance
        parentFrm.setEnabled(false);
        // jbInit reads capability and filter settings, then builds the menus, toolbar, table and
        // status bar, then syncs the login state and permissions, and ends with populateObjectMenu
        // and refresh. The order matters because refresh and the menu logic use the table and the
        // menu items created here. Closing the window is handled only by the listener added in the
        // constructor.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Bit 4 of token.login.bio marks a biometric login. With the default 0 the token is
        // treated as PIN based. For example, a value of 5 has bit 4 set, so both PIN items stay
        // disabled.
        int loginFilter = FPMainFrame.cfg.getIntElement("token.login.bio", 0);
        trace("login filter from cfg = " + loginFilter);
        
        // If pkcs11 token (no bio login) new PIN and unblock PIN are allowed
        if((loginFilter & 4) == 0)
        {
        	canChangePIN = true;
        	try {
        		// Unblocking is offered only when the device returns exactly 2. A CapiException
        		// leaves unblock off while change PIN stays on.
        		if(FPMainFrame.cps.canUnblock() == 2)
        		{
        			trace("can unblock current device PIN");
        			canUnblockPIN = true;
        		}
        	} catch (CapiException ignore) {
        		
        	}
        }
        else // If biometric token cannot change or unblock PIN
        {
        	canChangePIN = false;
        	canUnblockPIN = false;
        }
        
        // If profile is Carige cannot change or unblock PIN
        if((canChangePIN || canUnblockPIN) && FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_CARIGE)
        {
        	// This build profile turns both PIN operations off whatever the token reports.
        	canChangePIN = false;
        	canUnblockPIN = false;
        }
        
        // Get object type to view (bit mask)
        int filter = FPMainFrame.cfg.getIntElement("pkcs11.showObjectFilter", 14);
        trace("filter from cfg = " + filter);
        // The default 14 is 8+4+2, so keys, credentials and certificates are shown and data is
        // hidden. A stored -1, which setShowObjectMode writes for show all, has every bit set, so
        // all four flags turn on here.
        if((filter & 4) > 0)
        {
        	showCredentials = true;
        }
        if((filter & 2) > 0)
        {
        	showCertificates = true;
        }
        if((filter & 1) > 0)
        {
        	showData = true;
        }
        if((filter & 8) > 0)
        {
        	showKeys = true;
        }
        // showAll starts true only when all four categories came from the filter, matching the
        // rule setShowObjectMode keeps.
        if(showCredentials && showCertificates && showData && showKeys)
        {
        	showAll = true;
        }
        	
        // Set form title
        setTitle(FPMainFrame.dictionary.getString("KeyManager.Title"));
        
        // Set main font
        String fontName = FPMainFrame.cfg.getElement("prefs.gui.font.name", "Tahoma");
        // The font is stored in the shared FPMainFrame.currentFont and applied to every component
        // built below, so it must be set before them.
        FPMainFrame.currentFont = new Font(fontName,  Font.PLAIN, FPMainFrame.cfg.getIntElement("prefs.gui.font.size", FPConfigFile.DEF_FONT_SIZE));
        
        trace("JTreeTable ...");
        // The table must exist before the menu logic, refresh and selectionChanged run, because
        // they all read its selected row.
        treeTable = new JTreeTable (this);
        trace("JScrollPane ...");
        // Adds panel for the table
        treeTable.setPreferredScrollableViewportSize(new Dimension(600, 150));
        JScrollPane tableScrollPanel = new JScrollPane(treeTable);
        tableScrollPanel.setBorder(new LineBorder(Color.gray, 2));
        tableScrollPanel.setBackground(toolBarCred.getBackground());
        tableScrollPanel.getViewport().setBackground(Color.white);
        tableScrollPanel.setAutoscrolls(true);
        tableScrollPanel.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScrollPanel.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // A click that reaches the scroll pane instead of a table row clears the selection.
        tableScrollPanel.addMouseListener(new MouseAdapter(){
        	public void mouseClicked(MouseEvent e)
        	{
        		treeTable.clearSelection();
        	}
        });

        
        // Adds menu bar
        jMenuBarKMAN.setFont(FPMainFrame.currentFont);
        jMenuBarKMAN.setDoubleBuffered(true);
        jMenuBarKMAN.add(jMenuToken);
        jMenuBarKMAN.add(jMenuShow);
        jMenuBarKMAN.add(jMenuAction);     

        
        jMenuToken.setFont(FPMainFrame.currentFont);
        jMenuToken.setText(FPMainFrame.dictionary.getString("KeyManager.menuFile.label"));
        // The mnemonic is the first letter of the translated label, so that label must not be
        // empty.
        jMenuToken.setMnemonic(jMenuToken.getText().charAt(0));
        jMenuToken.add(jMenuItemLoginLogout);
        jMenuToken.add(jMenuItemUnblockPIN);
        jMenuToken.add(jMenuItemChangePIN);
        jMenuToken.add(jMenuItemChangePUK);
        jMenuToken.add(jMenuItemTokenInfo);


        jMenuItemUnblockPIN.setFont(FPMainFrame.currentFont);
        jMenuItemUnblockPIN.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemUnblockPIN.label"));
        jMenuItemUnblockPIN.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e)
        	{
        		unblockPIN();
        	}
        });
        // Enabled from the capability flag computed above. Only the profile check can have turned
        // it off again.
        jMenuItemUnblockPIN.setEnabled(canUnblockPIN);

        jMenuItemChangePIN.setFont(FPMainFrame.currentFont);
        jMenuItemChangePIN.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemChangePIN.label"));
        jMenuItemChangePIN.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e)
        	{
        		changePIN(false);
        	}
        });
        jMenuItemChangePIN.setEnabled(canChangePIN);
        
        jMenuItemChangePUK.setFont(FPMainFrame.currentFont);
        jMenuItemChangePUK.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemChangePUK.label"));
        jMenuItemChangePUK.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e)
        	{
        		changePIN(true);
        	}
        });
        // If device is not pkcs11 disable "change PUK" menu item
        if(!(FPMainFrame.cfg.getElement("token.type").equals("PKCS11Token")))
        {
        	// PUK change is offered only when token.type is exactly PKCS11Token, and never under
        	// that build profile.
        	jMenuItemChangePUK.setEnabled(false);
        }
        // If profile is Carige disable PUK change
        else if(FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_CARIGE)
        {
        	jMenuItemChangePUK.setEnabled(false);
        }
        else
        {
        	jMenuItemChangePUK.setEnabled(true);
        }
        
        jMenuItemLoginLogout.setFont(FPMainFrame.currentFont);
        
        // Add action listeners
        jMenuItemLoginLogout.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		loginLogout();
        	}
        });
        
        jMenuItemTokenInfo.setFont(FPMainFrame.currentFont);
        jMenuItemTokenInfo.setText(FPMainFrame.dictionary.getString("MainFrame.jMenuItemTokenInfo.label"));
        
        // Add action listeners
        jMenuItemTokenInfo.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		showTokenInfo();
        	}
        });
        // Token info starts disabled. setTokenLogged enables it once a login is seen.
        jMenuItemTokenInfo.setEnabled(false);
        
        //Show Menu
        jMenuShow.setFont(FPMainFrame.currentFont);
        jMenuShow.setText(FPMainFrame.dictionary.getString("KeyManager.menuShow.label"));
        jMenuShow.setMnemonic(jMenuShow.getText().charAt(0));
	
        // show all
        rbAllItem.setEnabled(true);
        // The radio item reflects the configured filter. It is in no ButtonGroup, so clicking it
        // again clears it, which setShowObjectMode treats as hiding every category.
        rbAllItem.setSelected(showAll);
        rbAllItem.setFont(FPMainFrame.currentFont);
        rbAllItem.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		setShowObjectMode(SHOW_ALL_ITEMS, rbAllItem.isSelected());
        	}
        });
        jMenuShow.add(rbAllItem);
        
        // separator
        jMenuShow.addSeparator();
        
        // show credentials
        jMenuShow.add(jMenuItemShowCredentials);
        
        // show certificates
        jMenuShow.add(jMenuItemShowCertificates);
        
        // show keys
        jMenuShow.add(jMenuItemShowKeys);
        
        // show data
        jMenuShow.add(jMenuItemShowData);
        
        //separator
        jMenuShow.addSeparator();
        
        // refresh
        jMenuShow.add(jMenuItemRefresh);
        
        jMenuItemShowKeys.setEnabled(true);
        jMenuItemShowKeys.setState(showKeys);
        jMenuItemShowKeys.setFont(FPMainFrame.currentFont);
        jMenuItemShowKeys.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemShowKeys.label"));
        // Each checkbox starts from the flag read from configuration and reports its new state to
        // setShowObjectMode, which saves the filter and refreshes the table.
        jMenuItemShowKeys.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		setShowObjectMode(SHOW_KEYS_ITEM, jMenuItemShowKeys.getState());
        	}
        });
        
        jMenuItemShowCertificates.setEnabled(true);
        jMenuItemShowCertificates.setState(showCertificates);
        jMenuItemShowCertificates.setFont(FPMainFrame.currentFont);
        jMenuItemShowCertificates.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemShowCertificates.label"));
        jMenuItemShowCertificates.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		setShowObjectMode (SHOW_CERT_ITEM, jMenuItemShowCertificates.getState());
        	}
        });

        jMenuItemShowCredentials.setEnabled(true);
        jMenuItemShowCredentials.setState(showCredentials);
        jMenuItemShowCredentials.setFont(FPMainFrame.currentFont);
        jMenuItemShowCredentials.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemShowCredentials.label"));
        jMenuItemShowCredentials.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		setShowObjectMode(SHOW_CRED_ITEM, jMenuItemShowCredentials.getState());
        	}
        });

        jMenuItemShowData.setEnabled(true);
        jMenuItemShowData.setState(showData);
        jMenuItemShowData.setFont(FPMainFrame.currentFont);
        jMenuItemShowData.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemShowData.label"));
        jMenuItemShowData.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		setShowObjectMode(SHOW_DATA_ITEM, jMenuItemShowData.getState());
        	}
        });
        
        jMenuItemRefresh.setFont(FPMainFrame.currentFont);
        jMenuItemRefresh.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemRefresh.label"));
        // F5 triggers the same full refresh as the menu item, re-reading the device as well as the
        // table.
        jMenuItemRefresh.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        jMenuItemRefresh.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		refresh();
        	}          
        });
        
        jMenuAction.setFont(FPMainFrame.currentFont);
        jMenuAction.setText(FPMainFrame.dictionary.getString("KeyManager.menuAction.label"));
        // The mnemonic takes the second character of the translated label, so that label needs at
        // least two characters.
        jMenuAction.setMnemonic(jMenuAction.getText().charAt(1));
       
        
        // setMenuAction replaces the Action menu items created by the field initializers with new
        // instances, so any further setup of those items must come after this call.
        setMenuAction();

        // Toolbar setup
        toolBarCred.setDoubleBuffered(true);
        toolBarCred.setFloatable(false);
        toolBarCred.setBorder(new EtchedBorder());

        // TK label
        tkLabel1.setFont(FPMainFrame.currentFont);
        tkLabel1.setText(FPMainFrame.dictionary.getString("KeyManager.Token.Label")+":");
        
        /***************************************************************
         *                     ADD COMPONENTS
         ***************************************************************
         */       
        Container contentPane = getContentPane();
        // Column 0 of the content pane holds the toolbar, the table panel and the status bar in
        // rows 0 to 2. Only the table panel has weight, so it takes all extra space when the
        // window is resized.
        contentPane.setLayout (new GridBagLayout ());

        ((GridBagLayout)contentPane.getLayout ()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)contentPane.getLayout ()).rowHeights = new int[] {0, 0, 0, 0};
        ((GridBagLayout)contentPane.getLayout ()).columnWeights = new double[] {0.0, 0.0001};
        ((GridBagLayout)contentPane.getLayout ()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0001};

        // toolbar
        contentPane.add(toolBarCred, new GridBagConstraints (0, 0, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                         new Insets (0, 0, 0, 0), 0, 0));

        JPanel panel1 = new JPanel();
        panel1.setLayout (new GridBagLayout ());
        ((GridBagLayout)panel1.getLayout ()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)panel1.getLayout ()).rowHeights = new int[] {0, 0, 0};
        ((GridBagLayout)panel1.getLayout ()).columnWeights = new double[] {0.0, 0.0001};
        ((GridBagLayout)panel1.getLayout ()).rowWeights = new double[] {0.0, 0.0, 0.0001};

        // table           
        panel1.add(tkLabel1, new GridBagConstraints (0, 0, 1, 1, 0.0, 0.0,
                                         GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                         new Insets (12, 6, 2, 4), 0, 0));
        // The scroll pane sits under the token label and carries the weight inside panel1, so the
        // table grows with the window.
        panel1.add(tableScrollPanel, new GridBagConstraints (0, 1, 1, 1, 100.0, 100.0,
        		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        		new Insets (0, 4, 4, 4), 0, 0)); 
        contentPane.add(panel1, new GridBagConstraints (0, 1, 1, 1, 100.0, 100.0,
        		GridBagConstraints.CENTER, GridBagConstraints.BOTH ,
        		new Insets (0, 0, 0, 0), 0, 0));

        // Buttons setup
        jButtonLoginLogout.setMargin(new Insets(2, 2, 2, 2));
        jButtonLoginLogout.setFont(FPMainFrame.currentFont);
        jButtonLoginLogout.setEnabled(true); // Login non disabilitato
        jButtonLoginLogout.setText(FPMainFrame.dictionary.getString("KeyManager.jButtonLoginLogout.loginLabel"));
        jButtonLoginLogout.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		loginLogout();
        	}
        });
        
        jButtonView.setIcon(imageView);
        jButtonView.setMargin(new Insets(2, 2, 2, 2));
        jButtonView.setFont(FPMainFrame.currentFont);
        jButtonView.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemShow.label"));
        jButtonView.setToolTipText(FPMainFrame.dictionary.getString("KeyManager.jButtonShow.ToolTipText"));
        jButtonView.setEnabled(true);
        jButtonView.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		showObj();
        	}
        });

        jButtonKeyGen.setIcon(imageKeyGen);
        jButtonKeyGen.setMargin(new Insets(2, 2, 2, 2));
        jButtonKeyGen.setFont(FPMainFrame.currentFont);
        jButtonKeyGen.setToolTipText(FPMainFrame.dictionary.getString("KeyManager.jButtonKeyGen.ToolTipText"));
        jButtonKeyGen.setEnabled(true);
        jButtonKeyGen.setText(FPMainFrame.dictionary.getString("KeyManager.jButtonKeyGen.label"));
        // The action command carries MENU_NEW_CRED as text, which KeyManagerActionListener reads
        // back to call createNewCred.
        jButtonKeyGen.setActionCommand(Integer.toString(MENU_NEW_CRED));
        jButtonKeyGen.addActionListener(kManActionListener);
        
        jButtonCertReq.setIcon(imageCertReq);
        jButtonCertReq.setMargin(new Insets(2, 2, 2, 2));
        jButtonCertReq.setFont(FPMainFrame.currentFont);
        jButtonCertReq.setToolTipText(FPMainFrame.dictionary.getString("KeyManager.jButtonCertReq.ToolTipText"));
        jButtonCertReq.setEnabled(true);
        jButtonCertReq.setText(FPMainFrame.dictionary.getString("KeyManager.jButtonReqCert.label"));
        jButtonCertReq.setActionCommand(Integer.toString(MENU_SIGN_CERT_REQ));
        jButtonCertReq.addActionListener(kManActionListener);

        jButtonInstCert.setIcon(imageInstCert);
        jButtonInstCert.setMargin(new Insets(2, 2, 2, 2));
        jButtonInstCert.setFont(FPMainFrame.currentFont);
        jButtonInstCert.setToolTipText(FPMainFrame.dictionary.getString("KeyManager.jButtonInstCert.ToolTipText"));
        // Install starts disabled. prepareToolbars enables it once the parent reports a login.
        jButtonInstCert.setEnabled(false);
        jButtonInstCert.setText(FPMainFrame.dictionary.getString("KeyManager.jButtonInstCert.label"));
        jButtonInstCert.setActionCommand(Integer.toString(MENU_IMP_CERT));
        jButtonInstCert.addActionListener(kManActionListener);
        
        labelInfo.setToolTipText(FPMainFrame.dictionary.getString("KeyManager.labelInfo.ToolTipText"));
        labelInfo.setFont(FPMainFrame.currentFont);
        labelInfo.setText("");
        
        // Add toolbar buttons 
        toolBarCred.add(jButtonLoginLogout);
        toolBarCred.add(jButtonView);
        toolBarCred.add(jButtonKeyGen);
        toolBarCred.add(jButtonInstCert);
        toolBarCred.add(jButtonCertReq);
        toolBarCred.setVisible(true);
        
        setJMenuBar(jMenuBarKMAN);

        // Information bottom bar
        JPanel panel1b = new JPanel();
        panel1b.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
        panel1b.setLayout (new GridBagLayout ());
        ((GridBagLayout)panel1b.getLayout ()).columnWidths = new int[] {0, 0, 0};
        ((GridBagLayout)panel1b.getLayout ()).rowHeights = new int[] {0, 0};
        ((GridBagLayout)panel1b.getLayout ()).columnWeights = new double[] {0.0, 0.0, 0.0001};
        ((GridBagLayout)panel1b.getLayout ()).rowWeights = new double[] {0.0, 0.0001};

        panel1b.add(labelInfo, new GridBagConstraints (0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets (0, 0, 0, 2), 0, 0));
        
        contentPane.add(panel1b, new GridBagConstraints (0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets (0, 4, 4, 4), 0, 0));

        // pack runs after every component is added, so the sizes are known. The overridden
        // setVisible later centers the frame on the screen regardless of this location.
        pack();
        setLocationRelativeTo(getOwner());
        
        // Get if the token is logged (retrieved from main frame)
        setTokenLogged(parentFrm.isTokenLogged);
        
        allowDataManipulation = FPMainFrame.cfg.getBinElement(FPConfigFile.ALLOW_DATA_MANIPULATION, false);
        
        // Check if p12 can be imported
        try{
            // canImportKeys is asked once per window. A failure of any kind leaves import of key
            // files off.
            canImportP12 = FPMainFrame.cps.canImportKeys(); 
        } catch(Exception ex){
        	canImportP12 = false;
	    }
        
        trace("populateObjectMenu ...");
        // Sets the Action menu for the current selection before the first refresh, which sets it
        // again through selectionChanged.
        populateObjectMenu();
        
        // Initialize the GUI
        trace("refresh ...");
        refresh();
        trace("refresh done.");
    }
    
    /**
     * Builds the Action menu items in display order: show, rename, delete, import submenu, export,
     * new credential and certificate request. Show, rename, delete and export start disabled and
     * are switched by populateObjectMenu. The whole menu is enabled or disabled by setTokenLogged.
     */
    private void setMenuAction()
    {
        jMenuItemShow = new JMenuItem(FPMainFrame.dictionary.getString("KeyManager.jMenuItemShow.label"));
        jMenuItemShow.setFont(FPMainFrame.currentFont);
        jMenuItemShow.setEnabled(false);
        jMenuItemShow.setActionCommand(Integer.toString(MENU_SHOW));
        jMenuItemShow.addActionListener(kManActionListener);
        jMenuAction.add(jMenuItemShow);

        
        jMenuItemRen = new JMenuItem(FPMainFrame.dictionary.getString("KeyManager.jMenuItemRename.label"));
        jMenuItemRen.setFont(FPMainFrame.currentFont);
        jMenuItemRen.setEnabled(false);
        jMenuItemRen.setActionCommand(Integer.toString(MENU_RENAME));
        jMenuItemRen.addActionListener(kManActionListener);
        jMenuAction.add(jMenuItemRen);

        jMenuItemRemov = new JMenuItem(FPMainFrame.dictionary.getString("KeyManager.jMenuItemRemove.label"));
        jMenuItemRemov.setFont(FPMainFrame.currentFont);
        jMenuItemRemov.setEnabled(false);
        jMenuItemRemov.setActionCommand(Integer.toString(MENU_REMOVE));
        jMenuItemRemov.addActionListener(kManActionListener);
        jMenuAction.add(jMenuItemRemov);

        jMenuAction.addSeparator();

        jMenuImport = new JMenu(FPMainFrame.dictionary.getString("KeyManager.menuImport.label"));
        jMenuImport.setFont(FPMainFrame.currentFont);
     	
     	jMenuItemp12 = new JMenuItem(FPMainFrame.dictionary.getString("KeyManager.jMenuItemImpCert.label"));
     	jMenuItemp12.setFont(FPMainFrame.currentFont);
     	// Both import items lead to ImportDialog. The command decides which mode, 2 for
     	// certificates or 1 for data, importCert or importData passes to it.
     	jMenuItemp12.setActionCommand(Integer.toString(MENU_IMP_CERT));
     	jMenuItemp12.addActionListener(kManActionListener);
     	jMenuImport.add(jMenuItemp12);
     	
     	jMenuItemData = new JMenuItem(FPMainFrame.dictionary.getString("KeyManager.jMenuItemImpData.label"));
     	jMenuItemData.setFont(FPMainFrame.currentFont);
     	jMenuItemData.setActionCommand(Integer.toString(MENU_IMP_DATA));
     	jMenuItemData.addActionListener(kManActionListener);
     	jMenuImport.add(jMenuItemData);
     	
     	jMenuAction.add(jMenuImport);
     	
     	jMenuItemExp = new JMenuItem(FPMainFrame.dictionary.getString("KeyManager.jMenuItemExport.label"));
        jMenuItemExp.setFont(FPMainFrame.currentFont);
        jMenuItemExp.setEnabled(false);
        jMenuItemExp.setActionCommand(Integer.toString(MENU_EXPORT));
        jMenuItemExp.addActionListener(kManActionListener);
        jMenuAction.add(jMenuItemExp);
        jMenuAction.addSeparator();

        jMenuItemKeyGen = new JMenuItem(FPMainFrame.dictionary.getString("KeyManager.jButtonKeyGen.label"));
        jMenuItemKeyGen.setFont(FPMainFrame.currentFont);
        jMenuItemKeyGen.setActionCommand(Integer.toString(MENU_NEW_CRED));
        jMenuItemKeyGen.addActionListener(kManActionListener);
        jMenuAction.add(jMenuItemKeyGen);

        jMenuItemReqCrt = new JMenuItem(FPMainFrame.dictionary.getString("KeyManager.jMenuItemCertReq.label"));
        jMenuItemReqCrt.setFont(FPMainFrame.currentFont);
        jMenuItemReqCrt.setActionCommand(Integer.toString(MENU_SIGN_CERT_REQ));
        jMenuItemReqCrt.addActionListener(kManActionListener);
        jMenuAction.add(jMenuItemReqCrt);

    }
    
    public void selectProtectedStorage(boolean auto)
    {
    	// Forwards to the parent frame when there is one. Without a parent the call does nothing.
    	if(parentFrm != null)
    		parentFrm.selectProtectedStorage(auto);
    }
    
    /**
     * Updates one filter flag, keeps showAll and the menu items consistent, writes the resulting
     * bit mask to configuration, saves it and refreshes the table. For example, with only
     * certificates and keys on the mask is 2|8 = 10. If credentials and data are then also turned
     * on, all four are true, showAll becomes true and -1 is stored.
     */
    public void setShowObjectMode(int item, boolean active)
    {
    	switch(item)
    	{
    	case SHOW_CERT_ITEM:
    		showCertificates = active;
    		break;
    	case SHOW_CRED_ITEM:
    		showCredentials = active;
    		break;
    	case SHOW_DATA_ITEM:
    		showData = active;
    		break;
    	case SHOW_KEYS_ITEM:
    		showKeys = active;
    		break;
    	// Selecting or clearing Show All forces every category to the same value and syncs the
    	// four checkboxes to it.
    	case SHOW_ALL_ITEMS:
    		showAll = active;
    		showCertificates = showAll;
    		showCredentials = showAll;
    		showKeys = showAll;
    		showData = showAll;
    		jMenuItemShowKeys.setState(showAll);
    		jMenuItemShowCertificates.setState(showAll);
    		jMenuItemShowCredentials.setState(showAll);
    		jMenuItemShowData.setState(showAll);
    		break;
    	}
    	// if is not show all, set showAll to false
    	if(item != SHOW_ALL_ITEMS && !active)
    	{
    		// Turning off any single category means not everything is shown, so the Show All item
    		// is cleared too.
    		showAll = false;
    		rbAllItem.setSelected(false);
    	}
    	
    	// If all items are active set show all to true
    	if(!showAll && active && showCertificates && showCredentials && showKeys && showData)
    	{
    		// Turning on the last missing category promotes the state to show all and selects the
    		// radio item.
    		showAll = true;
        	rbAllItem.setSelected(true);
    	}
    	
    	trace("showAll = " + showAll);
    	trace("showCertificates = " + showCertificates);
    	trace("showCredential = " + showCredentials);
    	trace("showData = " + showData);
    	trace("showKeys = " + showKeys);
    	int filter;
    	if(showAll)
    	{
    		// -1 has every bit set, so jbInit reads it back as all four categories on.
    		filter = -1;
    	}
    	else
    	{
    		// Bit mask as read in jbInit: 2 certificates, 4 credentials, 1 data, 8 keys
    		filter = (showCertificates ? 2 : 0) | (showCredentials ? 4 : 0) |
    		(showData ? 1 : 0) | (showKeys ? 8 : 0);
    	}
				
    	trace("filter = " + filter);
    	// The filter is stored as a decimal string. A failed save only shows a warning, and the
    	// new filter still applies in this window because refresh runs anyway.
    	FPMainFrame.cfg.setElement("pkcs11.showObjectFilter", ""+ filter);
    	if(!FPMainFrame.cfg.saveConfigFile())
    	{
    		JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("MainFrame.SaveCfg.Message"), FPMainFrame.dictionary.getString("MainFrame.SaveCfg.title"), JOptionPane.WARNING_MESSAGE);
    	}
    	// Execute refresh
    	refresh();
    }
    
    /**
     * Set enabled status to the frame.
     * @param enabled to true if the frame must be enabled, to false otherwise.
     */
    public void setEnabled(boolean enabled)
    {
        // Disabling affects only the menu bar and the table, and the frame itself stays enabled.
        // Enabling also enables the frame.
        jMenuBarKMAN.setEnabled(enabled);
        treeTable.setEnabled(enabled);
        
        if(enabled)
        {
            super.setEnabled(enabled); // must not be called if !enabled or else the frame cannot be disabled.
        }
    }
    
    /**
     * Re-reads the device: the login state, which is also copied to the parent frame; the space
     * figures and token label when logged in; and whether keys may be exported. It then rebuilds
     * the table, reselects the earlier row index if that index still exists, and recomputes menu
     * and toolbar state through selectionChanged. A CapiException from the login check skips the
     * remaining device queries, but the table is still rebuilt.
     */
    public void refresh()
    {
    	// Save current selected row 
    	trace("refresh...");
    	// The index is taken before the table is rebuilt. If objects were added or removed, the
    	// same index may now point at a different object.
    	int row = treeTable.getSelectedRow();
    	try
    	{
    		boolean logged = FPMainFrame.cps.isLogged();
    		trace("token is logged? " + logged);
    		parentFrm.isTokenLogged = logged;
    		setTokenLogged(logged);
    		if(logged)
    		{
    			getTokenInfo();
    			// The trimmed token label is shown in bold through Swing's HTML label support.
    			tkLabel1.setText("<html>" + FPMainFrame.dictionary.getString("KeyManager.Token.Label")+ 
    					" <B>" + FPMainFrame.cps.getLabel().trim() + "</B>:</html>");
    		}
    		else
    		{
    			tkLabel1.setText(FPMainFrame.dictionary.getString("KeyManager.Token.Label") + ":");
    		}
    		
    		// Check if keys can be exported
    		canExportKey = false;
    		// canExportKeys is asked with a null argument. Any CapiException leaves export of keys
    		// off.
    		try{
    			if(FPMainFrame.cps.canExportKeys(null))
    			{
    				canExportKey = true;
    			}
    		} catch(CapiException e){}

    	}
    	catch(CapiException e)
    	{
    		trace("[refresh] CapiException " + e.getErrorCode() + " trying to get token infos: " + e.getMessage());
    	}
    	
    	// After rebuilding, the old index is reselected only when 0 <= row < rowCount. For
    	// example, row 5 in a table that now holds 3 rows leaves nothing selected.
    	treeTable.refresh();
    	// If row to be reselected still exists reselect it otherwise don't do anything
    	if(row < treeTable.getRowCount() && row >= 0)
    		treeTable.setRowSelectionInterval(row, row);
    
    	trace("[refresh] Simulating selectionChanged");
    	// Called even when nothing is selected, so menus and toolbar always match the rebuilt
    	// table.
    	selectionChanged();
    	trace("[refresh] SelectionChanged done.");
    }
    
    /**
     * Sets the status for the button Login/Logout as logged or not logged.
     */
    public void setTokenLogged(boolean tkStatus)
    {
    	// Switches the button icon, texts and tooltips between login and logout. It enables key
    	// generation, certificate request, token info and the Action menu only when logged in.
    	isTokenLogged = tkStatus;
    	
        if(isTokenLogged)
        {
            jButtonLoginLogout.setIcon(imageLogout);
            jButtonLoginLogout.setToolTipText(FPMainFrame.dictionary.getString("KeyManager.jButtonLogout.ToolTipText"));
            jMenuItemLoginLogout.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemLogout.label"));            
            jButtonLoginLogout.setText(FPMainFrame.dictionary.getString("KeyManager.jButtonLoginLogout.logoutLabel"));            
            jMenuItemLoginLogout.repaint();
            
            jButtonKeyGen.setEnabled(true);
            jButtonCertReq.setEnabled(true);  
            
            	
            jMenuItemTokenInfo.setEnabled(true);
            jMenuAction.setEnabled(true);    
        }
        else
        {
            // Icona per login (change logged to true)
            jButtonLoginLogout.setIcon (imageLogin);
            jButtonLoginLogout.setToolTipText(FPMainFrame.dictionary.getString("KeyManager.jButtonLogin.ToolTipText"));
            jMenuItemLoginLogout.setText(FPMainFrame.dictionary.getString("KeyManager.jMenuItemLogin.label"));
            jButtonLoginLogout.setText(FPMainFrame.dictionary.getString("KeyManager.jButtonLoginLogout.loginLabel"));
            jButtonKeyGen.setEnabled(false);
            jMenuItemTokenInfo.setEnabled(false);
            jButtonCertReq.setEnabled(false);  
            jMenuAction.setEnabled(false);
        }
        // Passing -1 means no object type, so the view button is disabled until selectionChanged
        // runs again. The request and install buttons follow the parent frame's login flag.
        prepareToolbars(-1);
        treeTable.setLogged(isTokenLogged);
    }
    
    private void unblockPIN()
    {
    	trace("[unblockPIN]");
    	// The dialog receives this frame as owner and is shown directly. No refresh follows unless
    	// it is triggered elsewhere.
    	UnblockPINDialog unblDlg = new UnblockPINDialog(this, FPMainFrame.dictionary.getString("UnblockPINDialog.UnblockPin.title"));
    	unblDlg.setVisible(true);
    }
    
    private void changePIN(boolean isPUK)
    {
    	// Menu bar and table are disabled while the parent performs the change. Afterwards the
    	// parent's login flag is copied, so the buttons match the state the parent reports.
    	setEnabled(false);
    	parentFrm.changePin(this, isPUK);
    	setTokenLogged(parentFrm.isTokenLogged);
    	setEnabled(true);
    }

    void showTokenInfo()
    {
    	// Opening the dialog is done by its constructor. Afterwards the menu bar and table are
    	// enabled again.
    	ShowTokenInfoDialog showTkInfoDlg = new ShowTokenInfoDialog(this);
        setEnabled(true);
    }

    private void loginLogout()
    {
    	// The actual login or logout is performed by the parent frame. This method only mirrors
    	// the parent's resulting flag.
    	setEnabled(false);
    	parentFrm.loginLogout();
    	setTokenLogged(parentFrm.isTokenLogged);        
        if(parentFrm.isTokenLogged)
        {
        	// Only a fresh login triggers refresh, which reloads the objects and the token label.
        	// On logout only the label text is reset here.
        	refresh();
            jButtonLoginLogout.setText(FPMainFrame.dictionary.getString("KeyManager.jButtonLoginLogout.logoutLabel"));
        }
        else
        {
            tkLabel1.setText(FPMainFrame.dictionary.getString("KeyManager.Token.Label")+":");
            jButtonLoginLogout.setText(FPMainFrame.dictionary.getString("KeyManager.jButtonLoginLogout.loginLabel"));
        }
        setEnabled(true);
    }
    
    /**
     * Computes freeSpace from the device, and totalSpace as the sum of every object's size plus
     * the free space. For example, objects of 1200 and 800 with 30000 free give totalSpace 32000.
     * If the free-space read fails, both values become -100. A later failure sets only totalSpace
     * to -100 and keeps the free figure.
     */
    void getTokenInfo()
    {
    	try
    	{
    		freeSpace = 0;
    		totalSpace = 0;
    		trace("getting free space...");
    		freeSpace = FPMainFrame.cps.getFreeSpace();
    		trace("free space = " + freeSpace);
    	}
		catch(CapiException ex)
		{
			trace("error while getting free space: " + ex.getMessage());
			freeSpace = -100;
			totalSpace = -100;
			return;
		}
    	trace("calculating total space on device...");
    	try{
    		// Every alias returned by listObjects is sized. A size of -1 from the device aborts
    		// the sum through the generic catch below.
    		String[] aliasList = FPMainFrame.cps.listObjects (null, (byte) -1);
    		int size = 0;
    		for( int i = 0; i < aliasList.length; i++ ) {
    			size = FPMainFrame.cps.getObjectSize(aliasList[i]);
    			if(size == -1)
    			{
    				throw new Exception("error while calculating freespace");
    			}
    			totalSpace += size;
    		}
    		// The free space is added last, so a failure partway through never leaves a partial
    		// sum: that path sets -100 instead.
    		totalSpace += freeSpace;
    	}
	    catch(CapiException ex)
		{
			trace("Error " + ex.getErrorCode() + "while calculating total spacei: " + ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage()));
			totalSpace = -100;
			return;
		}
		catch(Exception ex)
		{
			trace("Error while calculating total space " + ex.getMessage());
			totalSpace = -100;
			return;
		}
    }
    
    /**
     * Recomputes the Action menu, toolbar and status line from the selected row. An index past the
     * end is cleared and treated as no selection. For credentials (4) and keys (8) it asks the
     * device for the key length; a failure leaves the length empty, but the label is still built.
     */
    void selectionChanged()
    {
    	trace("[selectionchanged] Getting selected row...");
    	int row = treeTable.getSelectedRow();
    	if(row >= treeTable.getRowCount())
    	{
    		treeTable.clearSelection();
    		row = -1;
    	}
    	trace("[selectionchanged] Selected row: " +row);

       	if(row == -1)
       	{
       		trace("[selectionchanged] No row selected...");
       		populateObjectMenu(-1, null);
       		prepareToolbars(-1);
       		// A single space rather than an empty string keeps the status label a text line high
       		// when nothing is selected.
       		labelInfo.setText(" ");
       		labelInfo.setIcon(null);
       	}
       	else
       	{
       		trace("[selectionchanged] Getting token node...");
       		TokenNode tk = treeTable.getTokenNodeAt(row);
       		trace("[selectionchanged] Getting token type...");
       		int objType = tk.getTokenObjectType();
       		trace("[selectionchanged] Getting token alias...");
       		populateObjectMenu(objType, tk.getAlias());
       		prepareToolbars(objType);
       		trace("[selectionChanged] Row selected");
        	trace("[selectionchanged] Getting obj dimension...");
       		// Selected data info:
       		String typeLabel = null;
       		String keyLength = "";
       		switch(objType)
       		{
       		// Types 1, 2 and 16 fall through to the same branch, which shows only the node
       		// description.
       		case 1: // Data
       			
       		case 2: // Cert
       			
       		case 16:
       			typeLabel = tk.getDescr();
       			break;
       		case 4: // Cred
       			try
       			{
       				keyLength = Integer.toString(FPMainFrame.cps.getKeyLength(tk.getAlias())) + " bit";
       			}
       			catch(CapiException e)
       			{
       				trace("[selectionchanged]Exception getting key length: " + e.getMessage());
       				e.printStackTrace();
       			}
       			// The suffix here is fixed text rather than a dictionary entry. A 2048-bit
       			// credential ends with "2048 bit".
       			typeLabel = tk.getDescr() + " con chiavi RSA da " + keyLength;
       			break;
       			
       		case 8: // key
       			try
       			{
       				keyLength = Integer.toString(FPMainFrame.cps.getKeyLength(tk.getAlias())) + " bit";
       			}
       			catch(CapiException e)
       			{
       				trace("[selectionchanged]Exception getting key length: " + e.getMessage());
       				e.printStackTrace();
       			}
       			typeLabel = tk.getDescr() + " RSA da " + keyLength;
       			break;
       		default:
       			
       			break;
       		}
       		
       		// A dimension of -2 adds nothing after the prefix, -1 adds the no-size text, and any
       		// other value is printed in bytes, so 512 gives the prefix followed by "512 bytes".
       		int dim = tk.getDimension();
       		String dimLabel = FPMainFrame.dictionary.getString("DefaultPropDialog.jLabelDim.label") + " ";
       		switch(dim)
       		{
       		case -2:
       			break;
       		case -1:
       			dimLabel += FPMainFrame.dictionary.getString("TokenDimension.NoSize.label");
       			break;
       			
       		default:
       			dimLabel += Integer.toString(dim) + " bytes";
       			break;
       		}
       		labelInfo.setText(typeLabel + "; " + dimLabel);
       		trace("[selectionchanged]Done.");
       	}
    }
    
    
    void populateObjectMenu()
    {
    	// With no selection the type stays -1 and the alias null, which the two-argument form
    	// treats as nothing selected.
    	int row = treeTable.getSelectedRow();
    	
    	int objType = -1;
    	String alias = null;
    	TokenNode tk = null;
    	if(row != -1)
    	{
    		trace("Retrieving node at row"+row);
    		tk = treeTable.getTokenNodeAt(row);
    		objType = tk.getTokenObjectType();
    		alias = tk.getAlias();
    		trace("Object type: " + objType);
    	}
    	
    	populateObjectMenu(objType, alias);
    }
    
    
    private void populateObjectMenu(int objType, String alias)
    {
    	// Sets Show, Rename, Delete and Export by object type. A negative type disables all four.
    	// Type 1 has Show off and follows allowDataManipulation for the other three. Type 16 has
    	// Show off and Delete and Rename on. Types 2 and 4 enable all four. Type 8 enables only
    	// Delete and Rename. Any other type leaves the items as they were.
    	if(objType < 0)
    	{
    		jMenuItemShow.setEnabled(false);
    		jMenuItemRen.setEnabled(false);
    		jMenuItemRemov.setEnabled(false);
    		jMenuItemExp.setEnabled(false);
    		return;
    	}
    	
    	switch(objType)
    	{
    	case 1:
    	case 16:
    		jMenuItemShow.setEnabled(false);
    		if(objType == 1)
    		{
    			// Data objects can be changed only if allowed by configuration
    			if(allowDataManipulation)
    			{
    				jMenuItemExp.setEnabled(true);
    				jMenuItemRemov.setEnabled(true);
    				jMenuItemRen.setEnabled(true);
    			}
    			else
    			{
    				jMenuItemExp.setEnabled(false);
    				jMenuItemRemov.setEnabled(false);
    				jMenuItemRen.setEnabled(false);
    			}
    			break;
    		}
    		// Reached only for type 16. Export keeps whatever state it had before.
    		jMenuItemRemov.setEnabled(true);
    		jMenuItemRen.setEnabled(true);
    		break;
    	case 2:
    	case 4:
    	case 8:
    		jMenuItemRemov.setEnabled(true);
    		jMenuItemRen.setEnabled(true);
    		if(objType != 8)
    		{
    			jMenuItemShow.setEnabled(true);
    			jMenuItemExp.setEnabled(true);
    			break;
    		}
    		jMenuItemShow.setEnabled(false);
    		jMenuItemExp.setEnabled(false);
    		break;
    	default:
    		break;
    	}
    }
    
     
    private void prepareToolbars(int objType)
    {
    	// Uses the parent frame's login flag. When logged out it disables view, request and
    	// install and returns, leaving key generation to setTokenLogged. When logged in, View is
    	// enabled only for types 2 and 4, while request and install are enabled whatever is
    	// selected.
    	toolBarCred.setVisible(true);
    	if(!parentFrm.isTokenLogged)
    	{
    		jButtonCertReq.setEnabled(false);
    		jButtonInstCert.setEnabled(false);
    		jButtonView.setEnabled(false);
    		return;
    	}
    	
    	switch(objType)
    	{
    	case 4:
    	case 2:
    		jButtonView.setEnabled(true);
    		break;
    	default:
    		jButtonView.setEnabled(false);
    		break;
    	}
    	jButtonCertReq.setEnabled(true);
    	jButtonInstCert.setEnabled(true);
    }
    
    
    String getSelectedAlias()
    {
    	// Returns the alias of the selected node, or null when no row is selected. Delete, rename
    	// and the export choice dialog rely on this at the moment they act.
    	int row = treeTable.getSelectedRow();
    	
    	int objType = -1;
    	
    	if(row != -1)
    	{
    		trace("Retrieving node at row"+row);
    		TokenNode tk = treeTable.getTokenNodeAt(row);
    		return tk.getAlias();
    	}
    	return null;
    }
    
    
    void importData()
    {
    	// Passes the selected alias, or null with no selection, together with mode 1 to both the
    	// dialog and the worker. The worker is started first because setVisible(true) on a modal
    	// dialog blocks this thread until the dialog closes.
    	int row = treeTable.getSelectedRow();
    	
    	int objType = -1;
    	String selectedAlias = null;
    	if(row != -1)
    	{
    		trace("Retrieving node at row"+row);
    		TokenNode tkNode = treeTable.getTokenNodeAt(row);
    		selectedAlias = tkNode.getAlias();
		}
    	// Show import data dialog
    	ImportDialog impData = new ImportDialog(this, selectedAlias, 1);
    	
    	// Create the worker to execute import action
    	ImportDataWK workerImpData = new ImportDataWK(impData, selectedAlias, 1);
    	workerImpData.start();
    	
    	// Show the modal dialog
    	impData.setVisible(true);
    }
    
    
    void importCert()
    {
    	// Same flow as importData, but with mode 2 for both the dialog and the worker.
    	int row = treeTable.getSelectedRow();
    	
    	int objType = -1;
    	String selectedAlias = null;
    	if(row != -1)
    	{
    		trace("Retrieving node at row"+row);
    		TokenNode tkNode = treeTable.getTokenNodeAt(row);
    		selectedAlias = tkNode.getAlias();
		}
    	// Show import certificate dialog
    	ImportDialog impCert = new ImportDialog(this, selectedAlias, 2);
    	
    	// Create the worker to execute import action
    	ImportDataWK workerImpCert = new ImportDataWK(impCert, selectedAlias, 2);
    	workerImpCert.start();
    	
    	// Show the modal dialog
    	impCert.setVisible(true);
    }
    
    void deleteObj()
    {
    	
    	ImageIcon deleteIcon     = new ImageIcon(getClass().getResource("/images/kman_warning.gif"));
 	    // Any answer other than Yes, including closing the box, cancels the delete.
 	    int n = Utils.showOptionDialog(this, FPMainFrame.dictionary.getString("DeleteObjDialog.Confirm.message"), 
 	    		FPMainFrame.dictionary.getString("DeleteObjDialog.Confirm.title"), 
 	    		JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, deleteIcon, null, null);
 	    // User pressed Cancel
 	    if (n != JOptionPane.YES_OPTION)
 	    {
 	    	return;
 	    }
    	// Show delete obj dialog
    	DeleteObjDialog delObjDialog = new DeleteObjDialog(this);
    	
    	// Create the worker to execute delete obj actions
    	DeleteObjectWK workerDelObj = new DeleteObjectWK(delObjDialog, getSelectedAlias());
    	// The alias was read when the worker was created, so the worker targets the row selected
    	// at that moment. With no selection it receives null. The worker starts before the modal
    	// dialog blocks this thread.
    	workerDelObj.start();
    	
    	// Show the modal dialog
    	delObjDialog.setVisible(true);
    }
    
    void renameObj()
    {
    	String newAlias = null;
 	    // A null result cancels. Any other string, including an empty one, is handed to the worker
 	    // as the new alias for the selected object.
 	    if((newAlias = Utils.showInputDialog(this, FPMainFrame.dictionary.getString("RenameObjDialog.Confirm.message"), FPMainFrame.dictionary.getString("RenameObjDialog.Dialog.title"), JOptionPane.PLAIN_MESSAGE)) == null)
 	    {
 	    	return;
 	    }
    	// Show rename obj dialog
    	RenameObjDialog renameObjDialog = new RenameObjDialog(this);
    	
    	// Create the worker to execute rename obj action
    	RenameObjectWK workerRenameObj = new RenameObjectWK(renameObjDialog, getSelectedAlias(), newAlias);
    	workerRenameObj.start();
    	
    	// Show the modal dialog
    	renameObjDialog.setVisible(true);
    }
    
    void showObj()
    {
    	// Does nothing without a selection. Object types 1, 8 and 16 are ignored. Every other type
    	// is opened in the certificate form, and errors are printed and shown in a message box.
    	int row = treeTable.getSelectedRow();
    	
    	int objType = -1;
    	
    	if(row != -1)
    	{
    		trace("Retrieving node at row" + row);
    		TokenNode tkNode = treeTable.getTokenNodeAt(row);
    		objType = tkNode.getTokenObjectType();
    		
    		if(objType == 1 || objType == 8 || objType == 16)
    		{
    			return;
    		}
    		
    		try{
    			Utils.openFormCertificate(FPMainFrame.parentFrame, tkNode);
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    			JOptionPane.showMessageDialog (this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    		}
    		
    	}
    }

    void exportObj()
    {
        int row = treeTable.getSelectedRow();
        
        int objType = -1;
        
        if(row != -1)
        {
        	trace("Retrieving node at row" + row);        	
        	TokenNode tkNode = treeTable.getTokenNodeAt(row);
        	// Save to file data/Certificates
        	objType = tkNode.getTokenObjectType();
        	// Types 1 and 2 go straight to exportData with the node's alias. Type 4 first asks
        	// whether to export only the certificate or the whole credential. Other types do
        	// nothing.
        	switch(objType){
	    		case 1:
	        		exportData(objType, tkNode.getAlias());
	        		break;
	    		case 2:
        			exportData(objType, tkNode.getAlias());
        			break;
	    		case 4:
	    	        exportCertificateOrCredential();
        			break;
	    		default:
        			break;
        	}
        }
    }
    
	/**
	 * Components of the export choice dialog are fields so the OK and Cancel handlers can read
	 * them after exportCertificateOrCredential has built the dialog.
	 */
	JRadioButton rbOnlyCer = new JRadioButton();
    JRadioButton rbCred = new JRadioButton();
    JPasswordField jTextFieldPassword = new JPasswordField();
	
    private void rbOnlyCerActionPerformed(ActionEvent e)
    {
    	// Certificate-only export needs no password, so the field is locked.
    	jTextFieldPassword.setEnabled(false);
    }
    
    private void rbCredActionPerformed(ActionEvent e)
    {
    	// Exporting the full credential needs a password, so the field is unlocked.
    	jTextFieldPassword.setEnabled(true);
    }
    
    private void btnCredCancelActionPerformed(ActionEvent e)
    {
	 // The password field is cleared before the dialog closes, so the typed text is not shown the
	 // next time the dialog opens.
	 clearPwd();
	 dialogExport.dispose();
    }
	
    private void btnCredOKActionPerformed(ActionEvent e)
    {
    	 // With the credential option chosen, a blank or whitespace-only password shows a warning
    	 // and keeps the dialog open. Otherwise the password is copied to a String, the field is
    	 // cleared and the dialog closed before exporting, because exportData then shows its own
    	 // modal dialog. The certificate-only option exports type 2 under the same alias.
    	 if(rbCred.isSelected())
    	 {
	    	 if(jTextFieldPassword.getPassword() == null || new String(jTextFieldPassword.getPassword()) == null ||
	    			 new String(jTextFieldPassword.getPassword()).trim().length() == 0)
	    	 {
	    		trace("Empty password field");
	    		JOptionPane.showMessageDialog (dialogExport, 
	                    FPMainFrame.dictionary.getString("KeyManager.export.no.pwd"), 
	                    FPMainFrame.dictionary.getString("KeyManager.cannotExportKeys.title"),
	                    JOptionPane.WARNING_MESSAGE);
	    		return;
	    	 }
	    	 String pwd = new String(jTextFieldPassword.getPassword());
	    	 clearPwd();
	    	 dialogExport.dispose();
	    	 // Export credentials
	    	 exportData(4, getSelectedAlias(), pwd);
	    	 return;
    	 }
    	 // Export certificate
    	 if(rbOnlyCer.isSelected())
    	 {
    		 clearPwd();
    		 dialogExport.dispose();
    		 exportData(2, getSelectedAlias());
    	 }
    }
	
    private void clearPwd()
    {
    	 // Clear password string when dialog is closed
	 for(int i=0; i < jTextFieldPassword.getPassword().length; i++)
		 jTextFieldPassword.getPassword()[i] = 0;
   	 jTextFieldPassword.setText(null);
    }
	
    JDialog dialogExport = new EscapeDialog();
    private void exportCertificateOrCredential()
    {
    	// A new dialog is built on each call, but the radio buttons and password field are the
    	// same field objects every time, so their state is reset below.
    	dialogExport = new EscapeDialog();
    	dialogExport.setTitle(FPMainFrame.dictionary.getString("KeyManager.export.mode"));
    	// The dialog is modal, so the final setVisible call blocks until OK or Cancel disposes it.
    	dialogExport.setModal(true);
    	dialogExport.setAlwaysOnTop (true); 
    	Container dialogExportContentPane = dialogExport.getContentPane();
    	dialogExportContentPane.setLayout (new GridBagLayout());
    	
        ((GridBagLayout)dialogExportContentPane.getLayout ()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)dialogExportContentPane.getLayout ()).rowHeights = new int[] {0, 0, 0};
        ((GridBagLayout)dialogExportContentPane.getLayout ()).columnWeights = new double[] {0.0, 0.0001};
        ((GridBagLayout)dialogExportContentPane.getLayout ()).rowWeights = new double[] {0.0, 0.0, 0.0001};        
        
        rbOnlyCer.setText(FPMainFrame.dictionary.getString("KeyManager.export.only.cert"));
        // Certificate-only is the default, and the password field starts disabled to match it.
        rbOnlyCer.setSelected(true);
        rbOnlyCer.setFocusable(false);
        rbOnlyCer.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e)
        	{
        		rbOnlyCerActionPerformed(e);
        	}
        });
        dialogExportContentPane.add(rbOnlyCer, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets (8, 8, 2, 8), 0, 0));
        
        rbCred.setText(FPMainFrame.dictionary.getString("KeyManager.export.cred"));
        // The credential option can be chosen only if the last refresh found key export allowed.
        rbCred.setEnabled(canExportKey);
        rbCred.setFocusable(false);
        
        rbCred.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e)
        	{
        		rbCredActionPerformed(e);
        	}
        });
        // Grouping makes the two export modes mutually exclusive.
        ButtonGroup bGroup = new ButtonGroup();
        bGroup.add(rbCred);
        bGroup.add(rbOnlyCer);
        
        dialogExportContentPane.add(rbCred, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH ,
                new Insets(4, 8, 2, 8), 0, 0));
        
        // Label for password field
        JLabel jLabelPassword = new JLabel();
        jLabelPassword.setFont(FPMainFrame.currentFont);
        jLabelPassword.setText(FPMainFrame.dictionary.getString("ExportCredDialog.jLabelPassword.label"));

        // password field
        jTextFieldPassword.setEnabled(false);
        jTextFieldPassword.setFont(FPMainFrame.currentFont);
        jTextFieldPassword.setEchoChar('*');

        dialogExportContentPane.add(jLabelPassword, new GridBagConstraints (0, 2, 1, 1, 100.0, 100.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(4, 12, 4, 6), 0, 0));
        dialogExportContentPane.add(jTextFieldPassword, new GridBagConstraints (0, 3, 1, 1, 100.0, 100.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(4, 12, 4, 6), 0, 0));

        // button panel
        JPanel panel4 = new JPanel();
    	panel4.setLayout(new FlowLayout(FlowLayout.CENTER, 8, 2));
        
        // Cancel
        
        JButton btnCancel = new JButton();
        btnCancel.setText(FPMainFrame.dictionary.getString("KeyManager.cancel"));
        btnCancel.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e)
        	{
        		btnCredCancelActionPerformed(e);
        	}
        });
        panel4.add(btnCancel);
        
        // OK button 
        JButton button6 = new JButton();
        button6.setText(FPMainFrame.dictionary.getString("KeyManager.OK"));
        button6.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e)
        	{
        		btnCredOKActionPerformed(e);
        	}
        });
        panel4.add(button6);
        
        dialogExportContentPane.add(panel4, new GridBagConstraints (0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets (0, 8, 8, 8), 0, 0));

        dialogExport.pack();
	    dialogExport.setLocationRelativeTo(dialogExport.getOwner());
	    
	    dialogExport.setVisible(true);
    }
    
    void exportData(int objType, String alias)
    {
    	// Convenience form for exports that need no password, used for data and certificates.
    	exportData(objType, alias, null);
    }
    
    // worker for exporting data
    void exportData(int objType, String alias, String pwd)
    {
    	// Show export data dialog
    	ExportDialog expData = new ExportDialog(this, objType);
    	
    	// Types 1, 2 and 4 start the same kind of worker with the type, alias and password, then
    	// show the modal dialog. The worker starts first because showing the dialog blocks. For
    	// any other type the dialog is created but not shown, and no worker runs.
    	switch(objType)
    	{
    	case 1:
    			// Create the worker to execute export action
    			ExportWK workerExport = new ExportWK(expData, objType, alias, pwd);
    			
    			// Start worker
    			workerExport.start();
    			
    			// Show the modal dialog
    			expData.setVisible(true);
    			break;
    	case 2:
    			// Create the worker to execute export action
    			workerExport = new ExportWK(expData, objType, alias, pwd);
    			
    			// Start worker
    			workerExport.start();
    			
    			// Show the modal dialog
    			expData.setVisible(true);
    			break;
    	case 4:
    			// Create the worker to execute export credentials action
    			ExportWK workerCredExp = new ExportWK(expData, objType, alias, pwd);
    			
    			// Start worker
    			workerCredExp.start();
    			
    			// Show the modal dialog
    			expData.setVisible(true);
    			break;
    	}
    }
    
    
    
    

    /**
     * Request-mode dialog state. reqCertificate sets ejbca and ejbcaurl, and makeEjbcaOnCertReq
     * later reads ejbcaurl, so that method relies on reqCertificate having run first.
     */
    JRadioButton rbOnline = new JRadioButton();    
    boolean ejbca = false;
    String ejbcaurl = null;
    public JRadioButton rbEjbcaOnline = new JRadioButton();
    JRadioButton rbOffline = new JRadioButton();
    // Dialog for choosing online/offline request mode
    JDialog dialogReq = null;
    JTextArea textArea1 = new JTextArea();
	
    private void rbOnlineActionPerformed(ActionEvent e)
    {
    	// Each mode button swaps the explanatory text. Both online options share the same
    	// description.
    	textArea1.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.online"));
    }
    
    private void rbEjbcaOnlineActionPerformed(ActionEvent e)
    {
    	textArea1.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.online"));
    }
	
    private void rbOfflineActionPerformed(ActionEvent e)
    {
    	textArea1.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.offline"));
    }

	
    private void btnCancelActionPerformed(ActionEvent e)
    {
    	// Closing with Cancel only disposes the dialog, so no request method runs.
    	dialogReq.dispose();
    }
    
    private void btnCancelActionPerformed()
    {
    	btnCancelActionPerformed(null);
    }
	
    private void reqCertificate()
    {

	    // Builds and shows a modal dialog to choose how to request a certificate: online through
	    // the service portal, through the EjbcaServer client when configuration enables it, or
	    // offline. Rows are counted with line_panel3, so the optional button leaves no gap. OK
	    // closes the dialog first and then runs the chosen request method.
	    dialogReq = new EscapeDialog();
	    dialogReq.setTitle(FPMainFrame.dictionary.getString("CertificateRequestDialog.mode.title"));
	    dialogReq.setModal(true);

    	Container dialogReqContentPane = dialogReq.getContentPane();
    	dialogReqContentPane.setLayout (new GridBagLayout());
        ((GridBagLayout)dialogReqContentPane.getLayout ()).columnWidths = new int[] {0, 0};
        ((GridBagLayout)dialogReqContentPane.getLayout ()).rowHeights = new int[] {0, 0, 0};
        ((GridBagLayout)dialogReqContentPane.getLayout ()).columnWeights = new double[] {0.0, 0.0001};
        ((GridBagLayout)dialogReqContentPane.getLayout ()).rowWeights = new double[] {0.0, 0.0, 0.0001};
    	
    	// Operation mode panel
        JPanel panel3 = new JPanel();
        panel3.setBorder(new TitledBorder(FPMainFrame.dictionary.getString("CertificateRequestDialog.mode.title")));
        panel3.setLayout(new GridBagLayout());
        ((GridBagLayout)panel3.getLayout ()).columnWidths = new int[] {0, 0, 0};
        ((GridBagLayout)panel3.getLayout ()).rowHeights = new int[] {0, 0, 0, 0};
        ((GridBagLayout)panel3.getLayout ()).columnWeights = new double[] {0.0, 0.0, 0.0001};
        ((GridBagLayout)panel3.getLayout ()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0001};
        int line_panel3 = 0;
        
        // Online
        rbOnline.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.online.button"));
        rbOnline.setFont(FPMainFrame.currentFont);
        rbOnline.setSelected(true);
        rbOnline.setFocusable(false);
        rbOnline.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e)
        	{
        		rbOnlineActionPerformed(e);
        	}
        });
        
        panel3.add(rbOnline, new GridBagConstraints(0, line_panel3++, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 2, 2), 0, 0));
        
        {
            // The extra option appears only when prefs.ejbca is true and the configured server
            // string parses as a URL. A malformed value sets ejbca off, so the button also stays
            // out of the group.
            ejbca = FPMainFrame.cfg.getBinElement("prefs.ejbca", false);
            // If ejbca usage is defined  
            trace("[reqCertificate] ejbca is " + ejbca);
            ejbcaurl = FPMainFrame.cfg.getElement("prefs.ejbca.server", "https://webra.ca.example:444/portal/ws/enroll/");                    
            
            trace("[reqCertificate] ejbcaurl is " + ejbcaurl);
            // If ejbca url is specified and ejbca usage is defined
            if(ejbca && ejbcaurl != null)
            {       
            	// Check if it is a valid URL
                try{
                    // The URL object is built only to check that the string is well formed.
                    @SuppressWarnings("unused")
					URL url = new URL(ejbcaurl);
	                
	                rbEjbcaOnline.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.online.eni.ejbca.button"));
	                rbEjbcaOnline.setFont(FPMainFrame.currentFont);
	                rbEjbcaOnline.setSelected(true);
	                rbEjbcaOnline.setFocusable(false);
	                rbEjbcaOnline.addActionListener(new ActionListener(){
	                	public void actionPerformed(ActionEvent e)
	                	{
	                		rbEjbcaOnlineActionPerformed(e);
	                	}
	                });
	                
	                panel3.add(rbEjbcaOnline, new GridBagConstraints(0, line_panel3++, 1, 1, 0.0, 0.0,
	                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
	                        new Insets(0, 0, 2, 2), 0, 0));
                }
                catch(MalformedURLException ex){
                	trace("MalformedURLException for ejbca server url: " + ejbcaurl);
                	ejbca = false;
                }
            }
        }
        
        // Off line
        rbOffline.setFont(FPMainFrame.currentFont);
        rbOffline.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.offline.button"));
        rbOffline.setFocusable(false);
        rbOffline.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e)
        	{
        		rbOfflineActionPerformed(e);
        	}
        });
        
        panel3.add(rbOffline, new GridBagConstraints(0, line_panel3++, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 2, 2), 0, 0));
        
        // textArea
        textArea1.setEditable(false);
        textArea1.setLineWrap(true);
        // The initial description is the online text, matching the online button selected by
        // default.
        textArea1.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.online"));
        textArea1.setFont(FPMainFrame.currentFont);
        textArea1.setWrapStyleWord(true);
        textArea1.setRows(4);
        textArea1.setForeground(Color.blue);
        
    	panel3.add(textArea1, new GridBagConstraints (0, line_panel3++, 1, 1, 100.0, 100.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(4, 4, 4, 6), 0, 0));
    	

    	dialogReqContentPane.add(panel3, new GridBagConstraints (0, 0, 1, 1, 100.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH ,
                new Insets(8, 8, 10, 8), 0, 0));
        
        // button panel
        JPanel panel4 = new JPanel();
    	panel4.setLayout(new FlowLayout(FlowLayout.CENTER, 8, 2));
        
        // Cancel button
        JButton btnCancel = new JButton();
        btnCancel.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.jButtonCancel.label"));
        btnCancel.setFont(FPMainFrame.currentFont);
        btnCancel.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e)
        	{
        		btnCancelActionPerformed(e);
        	}
        });
        
        panel4.add(btnCancel);
        
        // OK button 
        JButton button6 = new JButton();
        button6.setText(FPMainFrame.dictionary.getString("SignDialog.ButtonForward.label"));
        button6.setFont(FPMainFrame.currentFont);
        button6.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e)
        	{
        		// The choice dialog is disposed before the request starts so it does not stay open
        		// behind the next dialog. Offline is checked first, then online, then the server
        		// option.
        		dialogReq.dispose();
        		if(rbOffline.isSelected()){
        			makeOffCertReq(e);
        		} else if (rbOnline.isSelected()){
        			makeOnCertReq(e);
        		} else if(rbEjbcaOnline.isSelected()){
        			makeEjbcaOnCertReq(e);
        		}
        	}
        });
        panel4.add(button6);
    	dialogReqContentPane.add(panel4, new GridBagConstraints (0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets (0, 8, 8, 8), 0, 0));

        
        dialogReq.pack();
	    dialogReq.setLocationRelativeTo(dialogReq.getOwner());

	    ButtonGroup buttonGroup1 = new ButtonGroup();
	    // rbOnline is added first while selected, so the group keeps it as the selection and
	    // unselects rbEjbcaOnline when that is added. Online is therefore the initial choice.
	    buttonGroup1.add(rbOnline);
	    if (ejbca) buttonGroup1.add(rbEjbcaOnline);
	    buttonGroup1.add(rbOffline);

	    dialogReq.pack();
	    dialogReq.setLocationRelativeTo(dialogReq.getOwner());
	    
	    dialogReq.setVisible(true);

    }
    void createNewCred()
    {
    	trace("[createNewCred]");
    	// Opens the credential dialog without an alias. generateKeyPair is the variant that passes
    	// the selected node's alias.
    	CreateNewCredDialog createNewCredDialog = new CreateNewCredDialog(this);
    	createNewCredDialog.setVisible(true);
    }
    
    void generateKeyPair()
    {
    	trace("[generatekeyPair]");
    	// Does nothing without a selection. Otherwise the dialog is opened for the selected node's
    	// alias.
    	int row = treeTable.getSelectedRow();
    	
    	int objType = -1;
    	
    	if(row != -1)
    	{
    		trace("Retrieving node at row" + row);
    		TokenNode tkNode = treeTable.getTokenNodeAt(row);
    		trace("alias = " + tkNode.getAlias());
    		CreateNewCredDialog createNewCredDialog = new CreateNewCredDialog(this, tkNode.getAlias());
    		createNewCredDialog.setVisible(true);
    	}
    }
    
    void makeOffCertReq(ActionEvent e)
    {
    	trace("[makeOffCertReq]");
    	
    	// Offline requests need a selected key (type 8) or credential (type 4). Any other
    	// selection, or none, shows a warning and stops.
    	int row = treeTable.getSelectedRow();
    	
    	if(row != -1)
    	{
    		trace("Retrieving node at row" + row);
    		TokenNode tkNode = treeTable.getTokenNodeAt(row);
    		int type;
    		if((type = tkNode.getTokenObjectType()) != 8 && type != 4)
    		{
    			trace("No key token selected");
    			JOptionPane.showMessageDialog (dialogReq, FPMainFrame.dictionary.getString("CertificateRequestDialog.no.item"), 
	            		FPMainFrame.dictionary.getString("CertificateRequestDialog.Information.title"), JOptionPane.WARNING_MESSAGE);
    			return;
    		}
    		trace("alias = " + tkNode.getAlias());
    		CertificateRequestDialog certReqDlg = new CertificateRequestDialog(this, tkNode.getAlias());
    		certReqDlg.setVisible(true);
    	}
    	else
    	{
    		trace("No token selected");
			JOptionPane.showMessageDialog (dialogReq, FPMainFrame.dictionary.getString("CertificateRequestDialog.no.item"), 
            		FPMainFrame.dictionary.getString("CertificateRequestDialog.Information.title"), JOptionPane.WARNING_MESSAGE);
    	}
    }

    void makeOnCertReq(ActionEvent e)
    {
    	trace("[makeOnCertReq]");
    	
    	// Sets the message language for the portal helper classes, with IT as the default. It then
    	// points a service portal client at prefs.service.portal, restores the last proxy and,
    	// when the proxy is enabled, applies its address and credentials. Finally it opens
    	// SPLoginDialog, which takes over the request. A failure to restore the proxy is only
    	// traced, but a failure in proxySettings aborts with a warning.
    	String guiLan = FPMainFrame.cfg.getElement("prefs.gui.language", "IT");
        trace("Setting SPPostMessages Lan: " + guiLan);
		SPPostMessages.setLan(guiLan);
		SPAlias.setLan(guiLan);
		// Get service portal address
		String srvAddr = FPMainFrame.cfg.getElement("prefs.service.portal", "https://portal.ca.example/wsx/services");
		trace("Setting Service Portal Address: " + srvAddr);
		SellatecServicePortal ca = new SellatecServicePortal();
        ca.setServer(srvAddr);
    	try
    	{
	        // Restore the last configured proxy
	        SettingsProxy.autoSetProxyHost();
        }
		catch(Exception ex)
		{
			trace("Unable to retrieve last proxy configured");
		}
        boolean useproxy = FPMainFrame.cfg.getBinElement(FPConfigFile.PROXY_ENABLED, false);
		if(useproxy)
		{
			try
    		{
    			ca.proxySettings(useproxy, FPMainFrame.cfg.getElement(FPConfigFile.PROXY_ADDRESS, ""));
    		}
    		catch(CapiException e1)
    		{
    			JOptionPane.showMessageDialog (this.dialogReq, e1.getMessage(), 
    	            		FPMainFrame.dictionary.getString("CertificateRequestDialog.Information.title"), JOptionPane.WARNING_MESSAGE);
    			return;
    		}
			
            ca.setProxyCredentials(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER), SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD, true));
			
		}
        
        SPLoginDialog loginDialog = new SPLoginDialog(this, ca);
        loginDialog.setVisible(true);
    }

    void makeEjbcaOnCertReq(ActionEvent e)
    {
    	trace("[makeEjbcaOnCertReq]");

    	// Same sequence as makeOnCertReq, but with an EjbcaServer client aimed at ejbcaurl. If
    	// creating or configuring that client throws, an error box is shown and nothing else
    	// happens.
    	String guiLan = FPMainFrame.cfg.getElement("prefs.gui.language", "IT");
        trace("Setting SPPostMessages Lan: " + guiLan);
		SPPostMessages.setLan(guiLan);
		SPAlias.setLan(guiLan);
		trace("Setting Ejbca Server Url: "+ejbcaurl);
		EjbcaServer ca = null;
		try
		{
			ca = new EjbcaServer();
			ca.setServer(ejbcaurl);
		}
		catch(Exception ex)
		{
			JOptionPane.showMessageDialog (null, "Errore in inizializzazione EjbcaServer "+ex.getMessage(), 
            		FPMainFrame.dictionary.getString("CertificateRequestDialog.Information.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
    	try
    	{
	        // Restore the last configured proxy
	        SettingsProxy.autoSetProxyHost();
        }
		catch(Exception ex)
		{
			trace("Unable to retrieve last proxy configured");
		}
        boolean useproxy = FPMainFrame.cfg.getBinElement(FPConfigFile.PROXY_ENABLED, false);
		if(useproxy)
		{
			try
    		{
    			ca.proxySettings(useproxy, FPMainFrame.cfg.getElement(FPConfigFile.PROXY_ADDRESS, ""));
    		}
    		catch(CapiException e1)
    		{
    			JOptionPane.showMessageDialog (this.dialogReq, e1.getMessage(), 
    	            		FPMainFrame.dictionary.getString("CertificateRequestDialog.Information.title"), JOptionPane.WARNING_MESSAGE);
    			return;
    		}
			
            ca.setProxyCredentials(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER), SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD, true));
			
		}
        
        SPLoginDialog loginDialog = new SPLoginDialog(this, ca);
        loginDialog.setVisible(true);
    }
	
    
	/**
	 * Static, so the request type is shared by every KeyManager instance. It starts as a new
	 * request.
	 */
	private static int reqType = SPConst.REQ_TYPE_NEWREQ;
	/**
	 * Certificate data handed to SPCertificateDialog by showCertificates. These fields are not
	 * assigned within this class.
	 */
	public Vector userCerts = null;	
	public boolean validCerts[]=null;
	public String aliasArray[] = null;
	
	protected void setReqType(String val)
	{
	    // Maps a case-insensitive name to a request type: NewReq, Renew or Install. A null or any
	    // other text gives REQ_TYPE_NONE; for example, "renew" selects REQ_TYPE_RENEW.
	    if (val == null)
	        reqType = SPConst.REQ_TYPE_NONE;
	    else if (val.equalsIgnoreCase("NewReq"))
	        reqType = SPConst.REQ_TYPE_NEWREQ;
	    else if (val.equalsIgnoreCase("Renew"))
	        reqType = SPConst.REQ_TYPE_RENEW;
	    else if (val.equalsIgnoreCase("Install"))
	        reqType = SPConst.REQ_TYPE_INSTALL;
	    else
	        reqType = SPConst.REQ_TYPE_NONE;
	}

	public int getReqType()
	{
	    return reqType;
	}
	
	public void performedApplet( int status , String msg, String alias )
	{
        // Reports the result of a portal operation. Status 0 shows a success text chosen by the
        // current request type. The listed error codes use SPPostMessages text, alone, prefixed by
        // msg, or followed by msg, while 17 to 21, 97 and 99 show msg alone. Statuses 5, 9, 14 and
        // 100 are shown as information. Each result is also appended to the parent's message area,
        // prefixed with the alias when one is given, and the view is refreshed.
        trace("[performedApplet] Called..." + status +" msg:" + msg );
        String errdesc = null;
        switch (status)
        {
        case 0:
            switch(this.getReqType()) {
            case SPConst.REQ_TYPE_NEWREQ:
            	errdesc = FPMainFrame.dictionary.getString("Applet.message.DoneNewReq");
                break;
            case SPConst.REQ_TYPE_RENEW:
                errdesc = FPMainFrame.dictionary.getString("Applet.message.DoneRenew");
                break;
            case SPConst.REQ_TYPE_INSTALL:
                errdesc = FPMainFrame.dictionary.getString("Applet.message.DoneInstall");
            	break;
            default:
                ;
            }
            JOptionPane.showMessageDialog (this, errdesc,
                FPMainFrame.dictionary.getString("Applet.title.Done"), JOptionPane.INFORMATION_MESSAGE);
            break;
        case 1:
        case 4:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
            errdesc = SPPostMessages.errorString(status, true);
            JOptionPane.showMessageDialog (this, errdesc ,
                FPMainFrame.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
            break;
        case 2:
        case 3:
            // For example, status 2 with msg "X" shows "X:" followed by the text SPPostMessages
            // gives for code 2.
            errdesc = msg + ":" + SPPostMessages.errorString(status, true);
            JOptionPane.showMessageDialog (this, errdesc ,
                FPMainFrame.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
            break;
        case 5:
        case 9:
        case 14:
        case 100:
            errdesc = SPPostMessages.errorString(status, true);
            JOptionPane.showMessageDialog (this, errdesc ,
                FPMainFrame.dictionary.getString("Applet.title.Done"), JOptionPane.INFORMATION_MESSAGE);
            break;
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            errdesc = msg;
            JOptionPane.showMessageDialog (this, errdesc ,
                FPMainFrame.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
            break;
        case 97:
        case 99:
            errdesc = msg;
            JOptionPane.showMessageDialog (this, errdesc ,
                FPMainFrame.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
            break;
        case 98:
        	errdesc = SPPostMessages.errorString(status, true) +"\n"+msg;
        	JOptionPane.showMessageDialog (this, errdesc ,
                FPMainFrame.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
        	break;
        default:
            // An unknown status shows a fixed prefix followed by the raw status number and msg.
            errdesc = "WHY?"+status+msg;
            JOptionPane.showMessageDialog (this, errdesc ,
                FPMainFrame.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
        }
        if(parentFrm != null)
        {
            // The alias prefix lets the message area tell apart results for different objects.
            // Without an alias only the text is appended.
            parentFrm.appendToMsgArea((alias!=null?alias+": ":"")+errdesc);
        }
        refresh();
	}
	public void showCertificates(CAService caService)
    {
		// Passes aliasArray and userCerts as they are at call time, together with the service the
		// caller provides.
		SPCertificateDialog spCertDialog = new SPCertificateDialog(this, aliasArray, userCerts, caService);
		spCertDialog.setVisible(true);
		
    }
	private void trace(String msg)
	{
    	// All diagnostic output goes through SaveOutput with a [KeyManager] prefix.
    	SaveOutput.println("[KeyManager]" + msg);
	}
	
	public void setVisible(boolean b)
	{
		// Centers the frame using the default screen size from Toolkit each time it is shown. For
		// example, on a 1920x1080 screen an 800x400 frame goes to (560, 340).
		if(b)
		{
			int posx = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - this.getWidth() / 2;
	    	int posy = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - this.getHeight() / 2;
	    	this.setLocation(new Point(posx,posy));
		}
		super.setVisible(b);
	}
	/**
	 * Parses the numeric action command set on each button or menu item and calls the matching
	 * method. Commands not in the switch do nothing, and every parsed command is followed by
	 * refresh. For methods that show modal dialogs, that refresh runs after those dialogs close.
	 */
	class KeyManagerActionListener implements ActionListener 
	{
		public void actionPerformed(ActionEvent menuAction) 
		{
			// A non-numeric command would throw NumberFormatException here. Every command set in
			// this class comes from Integer.toString.
			int command = Integer.parseInt(menuAction.getActionCommand());
			trace("Parsing command: " + command);
			switch(command) 
			{ 
				case MENU_NEW_CRED: // quello con le chiavi per nuove credenziali
					KeyManager.this.createNewCred();
					break;
				case MENU_SIGN_CERT_REQ:
					KeyManager.this.reqCertificate();
					break;
				case MENU_IMP_CERT:
					KeyManager.this.importCert();
					break;
				case MENU_IMP_DATA:
					KeyManager.this.importData();
					break;
				case MENU_REMOVE:
					KeyManager.this.deleteObj();
					break;					
				case MENU_RENAME:
					KeyManager.this.renameObj();
					break;
				case MENU_SHOW:
					KeyManager.this.showObj();
					break;
				case MENU_EXPORT:
					KeyManager.this.exportObj();
					break;
		}
		KeyManager.this.refresh();
		}
	}
    
}
