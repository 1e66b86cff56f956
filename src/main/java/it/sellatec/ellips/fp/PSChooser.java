/*
 * Shows a modal Swing dialog where the user picks how the signing token is reached: a software
 * token folder, a PKCS#11 library with a slot, or a network token. The constructor builds the
 * widgets in jbInit. jbInit preselects the radio button and tab from the saved "token.type", fills
 * the library combo from the known-smartcard list and the config, and fills the slot combo by
 * loading the chosen library. OK runs activeChoosedPS, which resolves the choice and either starts
 * a network worker or calls saveTokenConfig. saveTokenConfig closes the open token through the
 * parent frame, opens the new one and writes the settings to FPMainFrame.cfg. Slot handling relies
 * on index 0 of the slot combo being the "default slot" entry whenever that combo is filled.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.KnownSmartcardInfo;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Shares static state held by FPMainFrame: cfg for reading and writing settings, cps for the token
 * currently open, dictionary for every localized string, and currentFont for widget fonts.
 */
public class PSChooser extends JDialog {

    /**
     * Owner frame, used to append messages, close and reopen tokens, reset the logged-in flag and
     * exit the program.
     */
    FPMainFrame parent;

    /** if true, on Mac OS X FP exits once the token configuration has been saved. */
    boolean auto;

    /**
     * Tabs are added in jbInit in the order software, hardware, network, so indices 0, 1 and 2 in
     * every setEnabledAt call refer to those panels in that order.
     */
    protected JTabbedPane jTabbedPaneToken;

    /**
     * Recreated on each network confirmation in activeChoosedPS and filled there with the "url",
     * "swuser" and "swpwd" keys; it stays null until the network branch runs once.
     */
    protected Properties netProp = null;

    JPanel panelPSChooser = new JPanel();

    JPanel jPanelButtons = new JPanel();

    /**
     * The fixed 8-pixel insets replace whatever insets the border set in jbInit would report for
     * layout purposes.
     */
    JPanel jPanelCenter = new JPanel() {
        public Insets getInsets() {
            return new Insets(8, 8, 8, 8);
        }
    };

    /**
     * The 22-pixel top inset keeps the radio rows below the caption of the titled border that
     * jbInit sets on this panel; the three tab panels below use the same values.
     */
    JPanel jPanelTokenType = new JPanel() {
        public Insets getInsets() {
            return new Insets(22, 5, 5, 5);
        }
    };

    JPanel jPanelSimplePath = new JPanel() {
        public Insets getInsets() {
            return new Insets(22, 5, 5, 5);
        }
    };

    JPanel jPanelHardware = new JPanel() {
        public Insets getInsets() {
            return new Insets(22, 5, 5, 5);
        }
    };

    JPanel jPanelNTWK = new JPanel() {
        public Insets getInsets() {
            return new Insets(22, 5, 5, 5);
        }
    };

    BorderLayout borderLayoutMain = new BorderLayout();

    GridBagLayout gridBagLayoutCenter = new GridBagLayout();

    JTextArea jTextAreaTip = new JTextArea();

    JTextField jTextFieldSimplePath = new JTextField();

    JButton jButtonBrowseSimplePath = new JButton();

    /**
     * Holds every known smartcard description, plus any typed or browsed library name; the
     * selected string is the key that getSlots and activeChoosedPS compare against the
     * known-smartcard descriptions.
     */
    JComboBox jComboBoxPKCS11 = new JComboBox();

    /**
     * When filled, index 0 is the localized default-slot label and the following entries are the
     * trimmed slot descriptions in the library's slot order.
     */
    JComboBox jComboBoxSlot = new JComboBox();

    JButton jButtonDetect = new JButton();

    JButton jButtonBrowsePKCS11 = new JButton();

    JButton jButtonOK = new JButton();

    JButton jButtonCancel = new JButton();

    FlowLayout flowLayoutButtons = new FlowLayout();

    /**
     * Groups the three radio buttons so that selecting one deselects the others.
     */
    ButtonGroup cbgToken = new ButtonGroup();

    JRadioButton checkBoxPKCS11;

    JRadioButton checkBoxSimplePath;

    JRadioButton checkBoxNetwork;

    JTextField jTextFieldServer = new JTextField();

    JTextField jTextFieldUser = new JTextField();

    JTextField jTextFieldAlias = new JTextField();

    JPasswordField jPasswordField = new JPasswordField();

    Hashtable pkcs11Libs = new Hashtable();

    /**
     * Set by getReaders only when reading succeeds; it stays null otherwise and is read only when
     * getReaders has returned true.
     */
    String[] pcscReaders = null;

    /**
     * The third super argument makes the dialog modal, so setVisible(true) blocks its caller until
     * the dialog is hidden.
     */
    public PSChooser(FPMainFrame parent, boolean auto) throws Exception {
        super(parent, FPMainFrame.dictionary.getString("PSChooser.title"), true);
        this.parent = parent;
        this.auto = auto;
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while building the widgets or reading the token libraries is shown in a
            // warning and then rethrown, so the constructor fails instead of returning a partly
            // built dialog.
            JOptionPane.showMessageDialog(this, ex.getMessage(),
                    "Exception",
                    JOptionPane.WARNING_MESSAGE);
            throw ex;
        }
    }

    /**
     * Each time the dialog is shown it is packed again, because the slot combo may have been
     * refilled, and then centred on the screen.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            pack();

            // Centring example: on a 1920x1080 screen a 500x400 dialog gets x = 960 - 250 = 710
            // and y = 540 - 200 = 340.
            int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0)
                    - (this.getWidth() / 2);

            int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0)
                    - (this.getHeight() / 2);

            this.setLocation(new Point(xPos, yPos));
        }

        super.setVisible(visible);
    }

    /**
     * cerca di caricare la libreria indicata
     */
    static boolean loadLibrary(String lib) {
        // Runs garbage collection and finalization before loading, then hands the bare name to
        // System.loadLibrary, which maps it to the platform file name. Errors are caught as well
        // as exceptions, so a library that cannot be linked gives false instead of propagating.
        try {
            System.gc();
            System.runFinalization();
            trace("Loading " + lib + " library ...");
            System.loadLibrary(lib);
            trace(lib + " library loaded.");
            return true;
        }
        catch (SecurityException e) {
            trace("Security Exception in read or write library, " + e.getMessage());
            return false;
        }
        catch (java.lang.Exception e) {
            trace("Exception in load library, " + e.getMessage());
            return false;
        }
        catch (Error err) {
            trace("ERROR:  Can't load library!!!");
            return false;
        }
    }

    /* ritorna true in caso di successo, false altrimenti */
    boolean getReaders() {
        // The version test is a plain string comparison: "1.8.0_202" and "11.0.2" both compare at
        // or above "1.6" (at the second character '1' sorts after '.'), while "1.5.0" does not.
        final String JAVA_6_VER = "1.6";
        String ver = System.getProperty("java.version");
        trace("[getReaders] Java Version: " + ver);
        if (ver.compareTo(JAVA_6_VER) >= 0) {
            try {
                // Any exception while reading the reader list yields false and leaves pcscReaders
                // as it was.
                pcscReaders = Token.getPCSCReaders6();
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
        else {
            trace("[getReaders] Unable to get smart card readers due to low Java version, musst be 1.6 or higher!");
            return false;
        }
    }

    
    /**
     * Fills the slot combo for the library currently selected in jComboBoxPKCS11. For a known
     * smartcard each of its libraries is tried until one lists slots and accepts the configured
     * slot. For any other entry the single library named by getP11Name is used.
     */
    void getSlots() {
    	// "-1" is the value that activeChoosedPS writes when the default slot is chosen; it is
    	// also the fallback when nothing is configured.
    	String slot = FPMainFrame.cfg.getElement("token.pkcs11_slot", "-1"); //default slot, i.e., -1
        trace("current slot: " + slot);
        boolean foundPCSCReader = true;
        foundPCSCReader = getReaders();
        
        // A configured value that is not a number throws NumberFormatException out of this method,
        // and from there out of jbInit and the constructor.
        int slotNum = Integer.parseInt(slot.trim());
        String slotDescr = null;
        String libName = (String)jComboBoxPKCS11.getSelectedItem();
        KnownSmartcardInfo[] ks = Token.getKnownSmartcards();
        int foundSmartcard = -1;
        
        /* 
         * 1) Se smartcard presente nella lista comune 
         * 1.1) Caricamento delle librerie associate alla smartcard (ce ne possono essere più di una)
         * 1.2) Ciclo sulle librerie associate alla smartcard
         * 1.3) Ottengo la lista degli slot per la libreria pkcs11 
         * 1.4) Seleziono lo slot configurato; se non disponibile si usa lo slot di default
         */
        for (int i = 0; i < ks.length; i++) {
            // Matching uses the exact description text, and the first equal entry wins.
            if (ks[i].getDescription().equals(libName)) {
                foundSmartcard = i;
                break;
            }
        }

        if (foundSmartcard != -1) {
            trace("- found into KnownSmartcards ..." + foundSmartcard);
            KnownSmartcardInfo kscard = ks[foundSmartcard];
            // The returned array may contain null entries, which the loop below skips.
            String[] libs = FPMainFrame.cps.getLibNamesfromSmartcardInfo(kscard);
            
            trace("Number of libraries available for smartcard: " +  libs.length);
            
            int i;
            String[] slotDescrs = null;
            // The loop stops at the first library whose slot list is non-null and for which
            // setSelectedSlotItem returns true, so i equals libs.length only when no library
            // succeeded.
            for (i = 0; (libs != null) && (i < libs.length); i++) {
            	if (libs[i] != null) {
            		slotDescrs = getSlotDescrs(libs[i]);
            		
            		if (slotDescrs != null && setSelectedSlotItem(slotDescrs, libs[i], slotNum, foundPCSCReader)) break;
            			
            	}
            }
            
            // When every library failed, the warning is shown and the combo is filled from the
            // slot list of the last library tried; if that list is null, only the default entry is
            // added.
            if (i == libs.length) {
            	trace(" SlotNumber: " + slotNum + " is unavailable for smartcard. Default slot configured.");
            	wrongSlot(slotDescrs, 
            			  FPMainFrame.dictionary.getString("PSChooser.Slot.not.exist") + "\n" + 
            			  FPMainFrame.dictionary.getString("PSChooser.defaultSlot.msg"));
            }
            // Returning here keeps a known smartcard from also going through the manual-library
            // path below.
            return;
        }
		else { trace("- not found into KnownSmartcards ..."); } 

        /*
         * 2) Se smartcard non presente nella lista comune
         * 2.1) Ottengo la lista degli slot per la libreria pkcs11 indicata
         * 2.2) Seleziono lo slot configurato; se non disponibile si usa lo slot di default
         */
		String lib = getP11Name(libName);
        // For a manual entry, the return value of setSelectedSlotItem is ignored. A null list
        // makes it return false, leaving the slot combo empty.
        String[] slotDescrs = getSlotDescrs(lib);
        setSelectedSlotItem(slotDescrs, lib, slotNum, foundPCSCReader);
    }
    
    /**
     * Shows the warning, then adds the default label followed by the trimmed descriptions and
     * selects the default. A null list produces a combo with only the default entry.
     */
    void wrongSlot(String[] slotDescrs, String message) {
    	JOptionPane.showMessageDialog(this, message, 
        		FPMainFrame.dictionary.getString("PSChooser.warining.title"), 
        		JOptionPane.WARNING_MESSAGE);
        jComboBoxSlot.addItem(FPMainFrame.dictionary.getString("PSChooser.default.slot.label"));
		for (int j = 0; (slotDescrs != null) && (j < slotDescrs.length); j++) {
			jComboBoxSlot.addItem(slotDescrs[j].trim());
		}
		jComboBoxSlot.setSelectedIndex(0);    	
    }
    
    /**
     * Every successful path adds the default label first and then each trimmed description, and
     * returns true. Only an exception thrown inside gives false, and by then some entries may
     * already have been added.
     */
    boolean setSelectedSlotItem(String[] slotDescrs, String lib, int slotNum, boolean foundPCSCReader) {
    	try {
    		trace("[setSelectedSlotItem] SlotNumber: " + slotNum);
    		// A configured slot beyond the list falls back to the default with a warning. Example:
    		// configured slot 3 with two slots gives 2 <= 3. The value -1 never takes this path,
    		// because a length is never below zero.
    		if (slotDescrs.length <= slotNum) {
    			trace("[setSelectedSlotItem] SlotNumber: " + slotNum  + " is unavailable for P11 library: " + lib + ". Default slot configured.");
    			wrongSlot(slotDescrs, 
	            		  FPMainFrame.dictionary.getString("PSChooser.Slot.not.exist") + "\n" + 
	            		  FPMainFrame.dictionary.getString("PSChooser.defaultSlot.msg"));
    			return true;
    		}
    		
    		// The configured -1 means the default slot, so index 0 is selected without any
    		// warning.
    		if (new Integer(slotNum).equals(new Integer(-1))) { //Se default slot Configurato
    			trace("[setSelectedSlotItem] default slot is configured");
    			jComboBoxSlot.addItem(FPMainFrame.dictionary.getString("PSChooser.default.slot.label"));
	    		for (int j = 0; (j < slotDescrs.length); j++) {
	    			jComboBoxSlot.addItem(slotDescrs[j].trim());
	    			trace("[setSelectedSlotItem] added P11 slot: " + slotDescrs[j].trim());
	    		}
    			jComboBoxSlot.setSelectedIndex(0);
    			return true;
    		}
    	
    		// When the reader list was read, it is searched for a reader whose name equals the
    		// configured slot's trimmed description; on a match the combo is filled and that
    		// description selected.
    		if (foundPCSCReader) {
    			for (int i = 0; i < pcscReaders.length; i++) {
    				String s = pcscReaders[i];
    				if (s.compareTo(slotDescrs[slotNum].trim()) == 0) {
    					trace("[setSelectedSlotItem]found pcscReader in P11 slot list: " + s);
    					jComboBoxSlot.addItem(FPMainFrame.dictionary.getString("PSChooser.default.slot.label"));
    					for (int j = 0; (j < slotDescrs.length); j++) {
    						jComboBoxSlot.addItem(slotDescrs[j].trim());
    			    		trace("[setSelectedSlotItem] added P11 slot: " + slotDescrs[j].trim());    						
    					}
    					jComboBoxSlot.setSelectedItem(slotDescrs[slotNum].trim());
    					return true;
    				}
    			}
    		}
    		// Reached when the reader list is unavailable or none of its names matches; the
    		// configured slot is still selected by its description.
    		trace("[setSelectedSlotItem]no P11 slot found in pcscReaders list... adding P11 slot list. ");
            jComboBoxSlot.addItem(FPMainFrame.dictionary.getString("PSChooser.default.slot.label"));
    		
    		for (int j = 0; (j < slotDescrs.length); j++) 
    			jComboBoxSlot.addItem(slotDescrs[j].trim());
    		// If two slots share a description, the combo resolves the selection to the first
    		// equal entry.
    		jComboBoxSlot.setSelectedItem(slotDescrs[slotNum].trim());
    		return true;
    	}
    	catch(Exception e) {	
    		trace("Exception: " + e.getMessage());
    		return false;
    	}
    }
    
    /**
     * On Linux and Mac OS X the name is kept whole. Elsewhere everything from the last dot is
     * removed, so "foo.dll" becomes "foo" and a name without a dot is unchanged.
     */
    String getP11Name(String libName) {
    	String lib;
        String os = System.getProperty("os.name");
        // The OS test uses lowercase prefixes, so "Linux" and "Mac OS X" keep the name whole while
        // any other value, such as a Windows name, goes through the dot-stripping branch.
        if (os.toLowerCase().startsWith("linux") || os.toLowerCase().startsWith("mac os x")) {
            trace("[PSChooser] O.S. is " + os + ", kept PKCS11 library extension");
            lib = libName;
        }
        else {
        	if (libName.lastIndexOf('.') != -1)
        		lib = libName.substring(0, libName.lastIndexOf('.'));
        	else
        		lib = libName;
        }	
        
        return lib;
    }

    
    /**
     * popola la lista delle smartcard note e seleziona quella configurata
     */
    void getPKCS11Libs() {
        // A position of -1 means the last saved choice was a manual library, read from
        // "token.pkcs11_lib". Any other value means a known smartcard, whose description is read
        // from "token.ksc_descr".
        int currentPos = FPMainFrame.cfg.getIntElement("token.ksc_pos", -1);
        String currentTkLibDLL = null;
        if (currentPos == -1) {
            currentTkLibDLL = FPMainFrame.cfg.getElement("token.pkcs11_lib");
            trace("current lib dll: " + currentTkLibDLL);
        } else {
            currentTkLibDLL = FPMainFrame.cfg.getElement("token.ksc_descr");
            trace("current smartcard: " + currentTkLibDLL);
        }


        // Every known description is added in list order before the saved choice is applied, so
        // known cards always occupy the first positions.
        KnownSmartcardInfo[] libs = Token.getKnownSmartcards();

        String lib = null;
        boolean found = false;

        for (int i = 0; i < libs.length; i++) {
            lib = libs[i].getDescription();

            jComboBoxPKCS11.addItem(lib);
        }

        // A manual library name is appended as an extra item so that it can be selected even
        // though it is not in the known list.
        if ((currentPos == -1) && (currentTkLibDLL != null)) {
            jComboBoxPKCS11.addItem(currentTkLibDLL);
            jComboBoxPKCS11.setSelectedItem(currentTkLibDLL);
        } else if (currentTkLibDLL != null) {
            // jbInit makes this combo editable before this method runs, so a saved description
            // missing from the list still becomes the selected text instead of being ignored.
            jComboBoxPKCS11.setSelectedItem(currentTkLibDLL);
        } else jComboBoxPKCS11.setSelectedIndex(0);
    }

    /**
     * Order matters here. The PKCS#11 and software item listeners are attached before the saved
     * token type is applied, so restoring "SoftToken" fires the software listener and its warning.
     * The network listener is attached only after that step, so restoring "NetworkToken" skips its
     * file prompt. getPKCS11Libs must run before getSlots, because getSlots reads the library
     * selected by it.
     */
    void jbInit() throws Exception {
        trace("[jbinit] ..");
        setResizable(false);
        // The window's close button does nothing by itself; Cancel and Escape both go through
        // closePSChooserDialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        
        //SmartCard type
        TitledBorder tokenTypeBorder = new TitledBorder(FPMainFrame.dictionary.
                                                        getString("PSChooser.TokenTypeBorder.title"));
        
        tokenTypeBorder.setTitleFont(FPMainFrame.currentFont);
        tokenTypeBorder.setTitlePosition(TitledBorder.TOP);
        jPanelTokenType.setBorder(tokenTypeBorder);
        // In each grid below, the last column and row get a tiny weight and hold no component, so
        // spare space goes to that empty cell instead of stretching the used ones.
        jPanelTokenType.setLayout(new GridBagLayout());
        ((GridBagLayout) jPanelTokenType.getLayout()).columnWidths = new int[] {0, 0, 0, 0};
        ((GridBagLayout) jPanelTokenType.getLayout()).rowHeights = new int[] {0, 0, 0};
        ((GridBagLayout) jPanelTokenType.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0001};
        ((GridBagLayout) jPanelTokenType.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0001};
        
        //SoftToken
        jPanelSimplePath.setLayout(new GridBagLayout());
        ((GridBagLayout) jPanelSimplePath.getLayout()).columnWidths = new int[] {0, 0, 0, 0};
        ((GridBagLayout) jPanelSimplePath.getLayout()).rowHeights = new int[] {0, 0};
        ((GridBagLayout) jPanelSimplePath.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0001};
        ((GridBagLayout) jPanelSimplePath.getLayout()).rowWeights = new double[] {0.0, 0.0001};
        
        //SOFTWARE
        checkBoxSimplePath = new JRadioButton(FPMainFrame.dictionary.
                                                      getString("PSChooser.cbSimplePath.label"),
                                                      false);
        checkBoxSimplePath.setFont(FPMainFrame.currentFont);
        
        //Label simplePath
        JLabel jLabelSimplePath = new JLabel();
        jLabelSimplePath.setText(FPMainFrame.dictionary.getString("PSChooser.simplePath.label"));
        jLabelSimplePath.setFont(FPMainFrame.currentFont);
        
        //Label PKCS11 
        JLabel jLabelP11 = new JLabel();
        jLabelP11.setText(FPMainFrame.dictionary.getString("PSChooser.PKCS11.label"));
        jLabelP11.setFont(FPMainFrame.currentFont);
        
        //Label Range of Slot 
        JLabel jLabelRW = new JLabel();
        jLabelRW.setText(FPMainFrame.dictionary.getString("PSChooser.RW.label"));
        jLabelRW.setFont(FPMainFrame.currentFont);
        
        jTextFieldSimplePath.setFont(FPMainFrame.currentFont);
   
        trace("[jbinit] ..1");
        jButtonBrowseSimplePath.setFont(FPMainFrame.currentFont);
        jButtonBrowseSimplePath.setText(FPMainFrame.dictionary.getString("PSChooser.buttonSPBrowse.label"));
        // Opens the folder chooser for the software token path.
        jButtonBrowseSimplePath.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    browseFSPS();
                }
            });
        trace("[jbinit] ..2");
        
        //RDW
        jPanelHardware.setLayout(new GridBagLayout());
        ((GridBagLayout) jPanelHardware.getLayout()).columnWidths = new int[] {0, 0, 0, 0};
        ((GridBagLayout) jPanelHardware.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
        ((GridBagLayout) jPanelHardware.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0001};
        ((GridBagLayout) jPanelHardware.getLayout()).rowWeights = new double[]
                                                                      {0.0, 0.0, 0.0, 0.0, 0.0001};
        
        //Hardware (smartcard)
        checkBoxPKCS11 = new JRadioButton(FPMainFrame.dictionary.
                                                  getString("PSChooser.cbPKCS11.label"), true);
        checkBoxPKCS11.setFont(FPMainFrame.currentFont);
        
        //NETWORK
        checkBoxNetwork = new JRadioButton(FPMainFrame.dictionary.
                                                   getString("PSChooser.cbNTWK.label"), true);
        checkBoxNetwork.setFont(FPMainFrame.currentFont);
        trace("[jbinit] ..3");
        jButtonDetect.setFont(FPMainFrame.currentFont);
        jButtonDetect.setText(FPMainFrame.dictionary.getString("PSChooser.buttonDetect.label"));
        jButtonDetect.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // false is passed on as the auto flag of the device-finder worker.
                    seekDeviceType(false);
                }
            });
        trace("[jbinit] ..4");
        jComboBoxPKCS11.setFont(FPMainFrame.currentFont);
        // Editable so that a library path can be typed directly as well as chosen from the list.
        jComboBoxPKCS11.setEditable(true);
        
        jComboBoxSlot.setFont(FPMainFrame.currentFont);
        jComboBoxSlot.setEditable(false);
        trace("[jbinit] ..5");
        jButtonBrowsePKCS11.setFont(FPMainFrame.currentFont);
        jButtonBrowsePKCS11.setText(FPMainFrame.dictionary.getString("PSChooser.buttonPKCS11browse.label"));
        jButtonBrowsePKCS11.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    browsePKCS11();
                }
            });
        jPanelNTWK.setLayout(new GridBagLayout());
        ((GridBagLayout) jPanelNTWK.getLayout()).columnWidths = new int[] {0, 0, 0, 0};
        ((GridBagLayout) jPanelNTWK.getLayout()).rowHeights = new int[] {0, 0, 0, 0, 0};
        ((GridBagLayout) jPanelNTWK.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0001};
        ((GridBagLayout) jPanelNTWK.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0001};
        // checkBoxPKCS11 and checkBoxNetwork were both created selected. ButtonGroup.add deselects
        // a newly added button when the group already has a selection, so after these three calls
        // only the PKCS#11 button is selected.
        cbgToken.add(checkBoxPKCS11);
        cbgToken.add(checkBoxSimplePath);
        cbgToken.add(checkBoxNetwork);
        trace("[jbinit] ..6");
        jTabbedPaneToken = new JTabbedPane();
        jTabbedPaneToken.setFont(FPMainFrame.currentFont);
        jTabbedPaneToken.setForeground(Color.BLACK);
        
        // Choosing hardware enables only the hardware tab (index 1) and shows it.
        checkBoxPKCS11.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (checkBoxPKCS11.isSelected()) {
                        jTabbedPaneToken.setSelectedComponent(jPanelHardware);
                        jTabbedPaneToken.setEnabledAt(0, false);
                        jTabbedPaneToken.setEnabledAt(1, true);
                        jTabbedPaneToken.setEnabledAt(2, false);
                        trace("checkBoxPKCS11 itemChanged");
                    }
                }
            });
        trace("[jbinit] ..7");
        // Choosing the software token enables only tab 0 and shows a warning every time it is
        // selected, including when jbInit restores a saved "SoftToken".
        checkBoxSimplePath.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    trace("checkBoxSimplePath itemChanged");
                    if (checkBoxSimplePath.isSelected()) {
                        jTabbedPaneToken.setSelectedComponent(jPanelSimplePath);
                        jTabbedPaneToken.setEnabledAt(0, true);
                        jTabbedPaneToken.setEnabledAt(1, false);
                        jTabbedPaneToken.setEnabledAt(2, false);
                        JOptionPane.showMessageDialog(parent, 
                        		                      FPMainFrame.dictionary.getString("PSChooser.Warning.tkSoft.message"), 
                        		                      FPMainFrame.dictionary.getString("PSChooser.Warning.tkSoft.title"), 
                                                      JOptionPane.WARNING_MESSAGE);
                    }
                }
            });
        trace("[jbinit] ..8");
        
        jPanelCenter.setBorder(new EmptyBorder(8, 8, 8, 8));
        jPanelCenter.setLayout(gridBagLayoutCenter);
        
        jButtonOK.setFont(FPMainFrame.currentFont);
        jButtonOK.setText(FPMainFrame.dictionary.getString("PSChooser.buttonOK.label"));
        // OK validates and applies the selection through activeChoosedPS.
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    activeChoosedPS();
                }
            });
        
        jButtonCancel.setFont(FPMainFrame.currentFont);
        jButtonCancel.setText(FPMainFrame.dictionary.getString("PSChooser.buttonCancel.label"));
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closePSChooserDialog();
                }
            });
        
        jTextAreaTip.setLineWrap(true);
        jTextAreaTip.setWrapStyleWord(true);
        jTextAreaTip.setEditable(false);
        // Matching the dialog background makes the read-only tip look like a label rather than an
        // input field.
        jTextAreaTip.setBackground(getBackground());
        jTextAreaTip.setText(FPMainFrame.dictionary.getString("PSChooser.textArea.text"));
        jTextAreaTip.setFont(FPMainFrame.currentFont);
        
        jPanelButtons.setLayout(flowLayoutButtons);
        flowLayoutButtons.setHgap(20);
        jTextFieldSimplePath.setColumns(25);
        jPanelButtons.add(jButtonOK, null);
        jPanelButtons.add(jButtonCancel, null);
        jComboBoxPKCS11.setOpaque(true);
        jComboBoxSlot.setOpaque(true);
        jComboBoxSlot.setMaximumRowCount(6);
        // Heavyweight popups are used for both combos, so their lists are drawn as separate
        // windows rather than inside the dialog.
        jComboBoxPKCS11.setLightWeightPopupEnabled(false);
        jComboBoxSlot.setLightWeightPopupEnabled(false);
        jPanelTokenType.add(checkBoxSimplePath, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                       GridBagConstraints.CENTER,
                                                                       GridBagConstraints.BOTH,
                                                                       new Insets(0, 0, 5, 5), 0, 0));
        jPanelTokenType.add(checkBoxPKCS11, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                                   GridBagConstraints.CENTER,
                                                                   GridBagConstraints.BOTH,
                                                                   new Insets(0, 0, 5, 5), 0, 0));
        jPanelTokenType.add(checkBoxNetwork, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                                    GridBagConstraints.CENTER,
                                                                    GridBagConstraints.BOTH,
                                                                    new Insets(0, 0, 2, 5), 0, 0));
      
        
        //path
        jPanelSimplePath.add(jLabelSimplePath, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                       GridBagConstraints.CENTER,
                                                                       GridBagConstraints.BOTH,
                                                                       new Insets(0, 5, 0, 5), 0, 0));    
        
        jPanelSimplePath.add(jTextFieldSimplePath, new GridBagConstraints(1, 0, 1, 1, 100.0, 0.0,
                                                                          GridBagConstraints.CENTER,
                                                                          GridBagConstraints.BOTH,
                                                                          new Insets(0, 0, 5, 5), 0,
                                                                          0));
        jPanelSimplePath.add(jButtonBrowseSimplePath, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                                             GridBagConstraints.CENTER,
                                                                             GridBagConstraints.BOTH,
                                                                             new Insets(0, 0, 5, 5),
                                                                             0, 0));
        jPanelHardware.add(jLabelP11,
        			       new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        							GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        jPanelHardware.add(jComboBoxPKCS11,
                           new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 5, 5, 5), 0, 0));
        
        jPanelHardware.add(jButtonBrowsePKCS11,
                           new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 5, 5), 0, 0));
        
        jPanelHardware.add(jButtonDetect,
                           new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                  GridBagConstraints.VERTICAL,
                                                  new Insets(0, 5, 5, 5), 0, 0));

        jPanelHardware.add(new JSeparator(),
        			       new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        							  GridBagConstraints.BOTH, new Insets(4, 0, 9, 0), 0, 0));
        
        jPanelHardware.add(jLabelRW,
        				   new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
        				                          GridBagConstraints.VERTICAL, new Insets(0, 5, 0, 5), 0, 0));
        
        jPanelHardware.add(jComboBoxSlot,
        				   new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        				                          GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        
        //NETWORK
        JLabel jLabelServer = new JLabel();
        // The four network labels use fixed text instead of dictionary keys, so they do not change
        // with the interface language.
        jLabelServer.setText("Indirizzo del server:");
        jLabelServer.setFont(FPMainFrame.currentFont);
        
        JLabel jLabelUser = new JLabel();
        jLabelUser.setText("ID Utente:");
        jLabelUser.setFont(FPMainFrame.currentFont);
        
        JLabel jLabelAlias = new JLabel();
        jLabelAlias.setText("ID Credenziale (Alias):");
        jLabelAlias.setFont(FPMainFrame.currentFont);
        
        JLabel jLabelPassword = new JLabel();
        jLabelPassword.setText("Password:");
        jLabelPassword.setFont(FPMainFrame.currentFont);
        
        jPanelNTWK.add(jLabelServer, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                       GridBagConstraints.CENTER,
                                                                       GridBagConstraints.BOTH,
                                                                       new Insets(0, 5, 5, 5), 0, 0));
        
        jPanelNTWK.add(jTextFieldServer, new GridBagConstraints(1, 0, 1, 1, 100.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.BOTH,
                                                                new Insets(0, 0, 5, 5), 0, 0));
        
        jPanelNTWK.add(jLabelUser, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                                       GridBagConstraints.CENTER,
                                                                       GridBagConstraints.BOTH,
                                                                       new Insets(0, 5, 5, 5), 0, 0));
        
        jPanelNTWK.add(jTextFieldUser, new GridBagConstraints(1, 1, 1, 1, 100.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.BOTH,
                                                                new Insets(0, 0, 5, 5), 0, 0));
        
        jPanelNTWK.add(jLabelAlias, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                                       GridBagConstraints.CENTER,
                                                                       GridBagConstraints.BOTH,
                                                                       new Insets(0, 5, 5, 5), 0, 0));
        
        jPanelNTWK.add(jTextFieldAlias, new GridBagConstraints(1, 2, 1, 1, 100.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.BOTH,
                                                                new Insets(0, 0, 5, 5), 0, 0));

        jPasswordField.setColumns(20);
        // Masks the network password with '*'.
        jPasswordField.setEchoChar('*');
        
        jPanelNTWK.add(jLabelPassword, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                                                       GridBagConstraints.CENTER,
                                                                       GridBagConstraints.BOTH,
                                                                       new Insets(0, 5, 5, 5), 0, 0));
        
        jPanelNTWK.add(jPasswordField, new GridBagConstraints(1, 3, 1, 1, 100.0, 0.0,
                                                                GridBagConstraints.CENTER,
                                                                GridBagConstraints.BOTH,
                                                                new Insets(0, 0, 5, 5), 0, 0));
        
    
        // These three add calls fix the tab indices used everywhere else: 0 is the software panel,
        // 1 the hardware panel and 2 the network panel.
        jTabbedPaneToken.add(FPMainFrame.dictionary.getString("PSChooser.SW.label"), jPanelSimplePath);
        jTabbedPaneToken.add(FPMainFrame.dictionary.getString("PSChooser.HW.label"), jPanelHardware);
        jTabbedPaneToken.add(FPMainFrame.dictionary.getString("PSChooser.cbNTWK.label"), jPanelNTWK);
        
        jPanelCenter.add(jTextAreaTip, new GridBagConstraints(0, 0, 1, 1, 100.0, 0.0,
                                                              GridBagConstraints.CENTER,
                                                              GridBagConstraints.BOTH,
                                                              new Insets(0, 0, 5, 0), 0, 0));
        jPanelCenter.add(jPanelTokenType, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                                 GridBagConstraints.CENTER,
                                                                 GridBagConstraints.BOTH,
                                                                 new Insets(0, 0, 5, 0), 0, 0));
        jPanelCenter.add(jTabbedPaneToken, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                                                  GridBagConstraints.CENTER,
                                                                  GridBagConstraints.BOTH,
                                                                  new Insets(0, 0, 5, 0), 0, 0));

        //inserisce i valori preesistenti
        
        if ((FPMainFrame.cfg.getElement("token.type") != null) &&
            (FPMainFrame.cfg.getElement("token.type").equals("SoftToken"))) //software
        {
            trace("TOKEN_TYPE = SoftToken");
            
            trace("selecting TokenSoft");
            // Restores the saved software token folder into the path field.
            jTextFieldSimplePath.setText(FPMainFrame.cfg.getElement("token.path"));
          
            // Selecting through the group fires the software listener added above, which shows its
            // warning dialog while the dialog is still being built.
            cbgToken.setSelected(checkBoxSimplePath.getModel(), true);
            jTabbedPaneToken.setSelectedComponent(jPanelSimplePath);
            // Tab 0 is left enabled, so only the software tab is active.
            jTabbedPaneToken.setEnabledAt(1, false);
            jTabbedPaneToken.setEnabledAt(2, false);
        } else if ((FPMainFrame.cfg.getElement("token.type") != null) &&
                   (FPMainFrame.cfg.getElement("token.type").equals("NetworkToken"))) //network
        {
    		trace("TOKEN_TYPE = NetworkToken");
            
            trace("selecting TokenNetwork");
          
            // Restores the network choice; its listener is not attached yet, so no token-file
            // prompt appears.
            cbgToken.setSelected(checkBoxNetwork.getModel(), true);
            jTabbedPaneToken.setSelectedComponent(jPanelNTWK);
            jTabbedPaneToken.setEnabledAt(0, false);
            jTabbedPaneToken.setEnabledAt(1, false);
        } else {
            trace("TOKEN_TYPE = PKCS11Token");
            trace("selecting PKCS11");
            // Any other value, or no "token.type" at all, is treated as a PKCS#11 token.
            cbgToken.setSelected(checkBoxPKCS11.getModel(), true);
            jTabbedPaneToken.setSelectedComponent(jPanelHardware);
            jTabbedPaneToken.setEnabledAt(0, false);
            jTabbedPaneToken.setEnabledAt(2, false);
        }
 
        trace("[jbinit] ..9");
        // When the user later picks the network option, the listener checks for an existing token
        // file under user_home/network. Cancel or closing keeps everything as it is, Yes keeps the
        // file, and No asks for a second confirmation before deleting it. Each early return only
        // ends the prompt; the network radio button stays selected.
        checkBoxNetwork.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (checkBoxNetwork.isSelected()) {
                    jTabbedPaneToken.setSelectedComponent(jPanelNTWK);
                    jTabbedPaneToken.setEnabledAt(0, false);
                    jTabbedPaneToken.setEnabledAt(1, false);
                    jTabbedPaneToken.setEnabledAt(2, true);
                    trace("checkBoxNetwork itemChanged");
                    
                    File tokenFile = new File(FPMainFrame.user_home + 
            				  				  FPMainFrame.FILE_SEP + "network" + 
            				  				  FPMainFrame.FILE_SEP + "Ellips.tok");
                    
                    if(tokenFile.exists() && tokenFile.isFile()) { //token software 
                    	trace("[activeChoosedPS] token exists....");
                 	
                    	// A negative result means the dialog was closed. Yes means carry on with
                    	// the existing file, and No means replace it.
                    	int action = JOptionPane.showConfirmDialog(null, 
				                	  FPMainFrame.dictionary.getString("PSChooser.network.already.exists"), 
				                      FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"), 
				                      JOptionPane.YES_NO_CANCEL_OPTION);
                    
                    	if(action < 0 || action == JOptionPane.CANCEL_OPTION) {          
                    		trace("[activeChoosedPS]  Annulla o chiusa finestra");
                    		return;
                    	} else if(action == JOptionPane.YES_OPTION) {
                    		trace("[activeChoosedPS]  Proseguire");
                    	} else if(action == JOptionPane.NO_OPTION) {           	
                    		trace("[activeChoosedPS]  Sostituire");
                    		try {
		                        //conferma eliminazione configurazione pregressa
		                        int result = Utils.showConfirmDialog(null, 
		                        				 				FPMainFrame.dictionary.getString("PSChooser.network.delete"), 
							                            		FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"), 
							                            		JOptionPane.YES_NO_OPTION);
		                        
		                        // Any answer other than Yes to the second prompt abandons the
		                        // deletion and keeps the file.
		                        if (result != JOptionPane.YES_OPTION) {
		                        	trace("[activeChoosedPS]  abbandona cancellazione del token...");
		                            return;
		                        }

		                        // If delete returns false, a warning is shown and the file stays.
		                        if (tokenFile.delete()) { //elimina configurazione network 
		                        	trace("[activeChoosedPS]  token cancellato con successo");
		                        } else {
		                        	trace("[activeChoosedPS]  errore in eliminazione del token ...");
		                        	JOptionPane.showMessageDialog(null, 
		                        							      FPMainFrame.dictionary.getString("PSChooser.network.cannot.delete"), 
		                        							      FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"), 
		                        							      JOptionPane.WARNING_MESSAGE);
		                        	return;
		                        }
                    		} catch (Exception ex) {
                    			trace("[activeChoosedPS]  errore in eliminazione del token ..." + ex.getMessage());
                    			JOptionPane.showMessageDialog(null,
	                                    					  ex.getMessage(),
	                                    					  FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"),
	                                    					  JOptionPane.WARNING_MESSAGE);
	                    		return;
	                    	}
                    	}
                    } //fine cancellazione token precedente
                 
                }
            }
        });
        

        getContentPane().setLayout(borderLayoutMain);
        getContentPane().add(jPanelCenter, BorderLayout.CENTER);
        getContentPane().add(jPanelButtons, BorderLayout.SOUTH);

        trace("[jbinit] ..10");
        // The Escape handler is attached to the dialog and to each focusable control, because key
        // events go to the component that has focus.
        addKeyListener(kaEscape);
        jTextAreaTip.addKeyListener(kaEscape);
        jTextFieldSimplePath.addKeyListener(kaEscape);
        jButtonBrowsePKCS11.addKeyListener(kaEscape);
        jButtonBrowseSimplePath.addKeyListener(kaEscape);
        jButtonCancel.addKeyListener(kaEscape);
        jButtonDetect.addKeyListener(kaEscape);
        jButtonOK.addKeyListener(kaEscape);
        jComboBoxPKCS11.addKeyListener(kaEscape);
        jComboBoxSlot.addKeyListener(kaEscape);
        
        trace("[jbinit] ..11");
        // Fills the library combo first, because getSlots reads the library selected there.
        getPKCS11Libs();
        getSlots();
    }

    void closePSChooserDialog() {
		try {
			// Warns when no token is currently usable, meaning getInfo returns null or throws
			// CapiException; in every case the dialog is then hidden without changing the
			// configuration.
			if (FPMainFrame.cps.getInfo() == null) {
				JOptionPane.showMessageDialog(this,
						FPMainFrame.dictionary.getString("PSChooser.Error.selectValidPS.message"),
						FPMainFrame.dictionary.getString("PSChooser.Error.selectValidPS.title"),
						JOptionPane.WARNING_MESSAGE);
			}
			setVisible(false);
		} catch (CapiException e) {
			JOptionPane.showMessageDialog(this,
					FPMainFrame.dictionary.getString("PSChooser.Error.selectValidPS.message"),
					FPMainFrame.dictionary.getString("PSChooser.Error.selectValidPS.title"),
					JOptionPane.WARNING_MESSAGE);
			setVisible(false);
		}
    }

    /**
     * Ritorna la lista degli slot per una certa libreria pkcs#11,
     * null se la lista e' vuota o in caso di errore
     */
    private String[] getSlotDescrs(String libName) {
        // Loads the library for each call and reads its slot list. The descriptions are returned
        // untrimmed and in slot order, so array index i is slot number i. UnsatisfiedLinkError
        // needs its own catch because it is an Error, which catch (Exception) does not cover.
        try {
        	trace("[getSlotDescrs] Finding slot descriptions ... (library: " + libName + ")");
            NativePKCS11 pkcs11 = new NativePKCS11(libName);
            PKCS11Slot[] slotList = pkcs11.getSlotList(false);
            if (slotList == null || slotList.length == 0)
            {
            	trace("Null or empty slot list");
            	return null;
            }
            
            // The array index matches the slot list index, which is the number that setSlot later
            // stores.
            String[] readers = new String[slotList.length];
            
            for (int i = 0; i < slotList.length; i++)
            {
            	readers[i] = slotList[i].getInfo().description();
            	trace("[getSlotDescrs] " +  libName + " reader (" + i + ") " +  readers[i]);
            }
            
            return readers;
            }
        catch (Exception e) {
            return null;
        }
        catch (UnsatisfiedLinkError e) {
            return null;
        }
    }
    
    /**
     * Cerca lo slot avente una certa descrizione, lo salva in configurazione
     * e ne restituisce il numero
     *  
     * @throws CapiException se lo slot non viene trovato o la libreria non e' utilizzabile
     */
    private String setSlot(String libName, String slotDescr) throws CapiException {

        try {
            trace("[PSChooser] Finding slot: " + slotDescr + " (library: " + libName + ")");
            NativePKCS11 pkcs11 = new NativePKCS11(libName);
            PKCS11Slot[] slotList = pkcs11.getSlotList(false);
            for (int i = 0; i < slotList.length; i++) {
                String slotTmp = (slotList[i].getInfo().description());
                trace("[PSChooser]Slot n." + i + ": " + slotTmp);
                if (slotDescr.trim().compareTo(slotTmp.trim()) == 0) {
                    trace("[PSChooser] Found Slot for: " + slotDescr + " ( " + i + " )");
                    FPMainFrame.cfg.setElement("token.pkcs11_slot", "" + i);
                    return "" + i;
                }
             }
             //non trovato: genera eccezione
            throw new CapiException("Cannot find Slot for: " + slotDescr, 1003);
        }
        catch (Exception e) {
        	// Failures other than linking are logged and reported with code 1003.
        	ArubaSignLogger.get().info(e.getMessage(), e);
            throw new CapiException("Internal error", 1003);
        }
        catch (UnsatisfiedLinkError e) {
        	ArubaSignLogger.get().info(e.getMessage(), e);
            // A library that cannot be linked is reported with its own code, 11000, instead of
            // 1003.
            throw new CapiException("Cannot link Library " + e.getMessage(), 11000);

        }
    }
 
    /**
     * configura lo slot
     */
    public void activeChoosedPS() {
        // Reads the radio choice and builds the token arguments for that type. The network type is
        // handled entirely here, either by logging in and starting a worker or by reusing an
        // existing token file. The other two types end in saveTokenConfig.
        trace("activeChoosedPS");
        String psType = getChoosedPS();
        trace("getChoosedPS ok");
        if (psType == null) {
            JOptionPane.showMessageDialog(this,
                                          FPMainFrame.dictionary.getString("PSChooser.Error.selectPS.message"),
                                          FPMainFrame.dictionary.getString("PSChooser.Error.selectPS.title"),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        String tkArgs[] = null;
        String tkPath = null;

        int found = -1; //se minore di zero la smartcard non e' in lista, altrimenti e' in posizione i-esima
        String foundKSC = null;
        KnownSmartcardInfo[] ks = null;
        // PKCS#11 path. A known smartcard leaves tkArgs null, and its slot choice is written
        // straight to the config. Any other library builds four arguments: library name, slot,
        // flags and timeout.
        if (psType.equals("PKCS11Token")) {
            trace("choosed PKCS#11 token");
        	String libName = (String)jComboBoxPKCS11.getSelectedItem();
            ks = Token.getKnownSmartcards();
            
            // Uses the same exact-description lookup as getSlots, so both see the same known-card
            // match.
            for (int i = 0; i < ks.length; i++) {
                if (ks[i].getDescription().equals(libName)) {
                	found = i;
                	foundKSC = libName;
                	break;
                }
            }

            // A known card whose slot combo is disabled falls through to the manual branch while
            // keeping its found position.
            if ((found != -1) && (jComboBoxSlot.isEnabled())) { //smartcard in lista e lista degli slot attiva
                trace("- found into KnownSmartcards ..." + found);
                // Index 0 is the default-slot label, which is stored as "-1".
                if (jComboBoxSlot.getSelectedIndex() == 0) {
                	trace("[PSChooser] Automatic (default) slot has been selected.");
                    FPMainFrame.cfg.setElement("token.pkcs11_slot", "-1"); //default slot si e' selezionato 
                    parent.appendToMsgArea(FPMainFrame.dictionary.getString("MainFrame.token") + " " + libName);
                    parent.appendToMsgArea(FPMainFrame.dictionary.getString("PSChooser.defaultSlot.msg"));
                }
                else {
                    // Tries each library of the card. setSlot throws when a library lacks the
                    // chosen description, and the loop then goes on to the next library; the first
                    // library that finds it stores the slot number in the config.
                    String[] libs = FPMainFrame.cps.getLibNamesfromSmartcardInfo(ks[found]);
                    String slotDescr = (String)jComboBoxSlot.getSelectedItem(); //sempre non null
    	            String slot = null;
                    for (int i = 0; (libs != null) && (i < libs.length); i++) {
                        if (libs[i] != null) { //cerca lo slot corrispondente al descrittore scelto
                        	try {
                        		slot = setSlot(libs[i], slotDescr);
                        		if (slot != null) {
                        			parent.appendToMsgArea(FPMainFrame.dictionary.getString("MainFrame.token") + " " + libName);
                        			parent.appendToMsgArea(FPMainFrame.dictionary.getString("PSChooser.Slot.msg") + " " + slotDescr.trim());
                        			break;
                        		}
                        	}
                        	catch(CapiException e) {
                        		//altrimenti si prova la libreria successiva
                        		trace("Exception: " + e.getMessage());
                        	}
                        }
                    }
                    // When no library matched, the previously stored "token.pkcs11_slot" stays in
                    // the config and saving still goes ahead.
                    if (slot == null) { 
                    	trace("Cannot find slot from KnownSmartcards and slotDescription, using last saved slot value ...");
                    }
                }
            }
            else { //token configurato a mano
            	trace("- not found into KnownSmartcards ...");
                    
                // The argument order here (library, slot, flags, timeout) is the order in which
                // saveTokenConfig writes them back to the config.
                tkArgs = new String[4];
                
                String os = System.getProperty("os.name");
                if (os.toLowerCase().startsWith("linux") || os.toLowerCase().startsWith("mac os x")) {
                    trace("[PSChooser] O.S. is " + os + ", kept PKCS11 library extension");
                    tkArgs[0] = libName;
                }
                else {
                	// Here the name is cut at the last dot: "a.b.dll" becomes "a.b". getP11Name
                	// cuts at the last dot too.
                	if (libName.lastIndexOf('.') != -1)
                		tkArgs[0] = libName.substring(0, libName.lastIndexOf('.'));
                	else
                		tkArgs[0] = libName;
                }	
               
                // With the slot list active, the default entry gives "-1". Any other entry is
                // resolved through setSlot, which also stores the number in the config.
                if (jComboBoxSlot.isEnabled()) { //la lista degli slot e' attiva: usa lo slot selezionato oppure quello di default
                	try {
                        if (jComboBoxSlot.getSelectedIndex() == 0) {
                        	trace("[PSChooser] Automatic (default) slot has been selected.");
                        	FPMainFrame.cfg.setElement("token.pkcs11_slot", "-1"); //default slot si e' selezionato 
                        	tkArgs[1] = "-1";
                        	parent.appendToMsgArea(FPMainFrame.dictionary.getString("MainFrame.token") + " " + tkArgs[0]);
                        	parent.appendToMsgArea(FPMainFrame.dictionary.getString("PSChooser.defaultSlot.msg"));
                        }
                        else {
                    		String slotDescr = (String)jComboBoxSlot.getSelectedItem(); //non e' null 
                    		tkArgs[1] = setSlot(tkArgs[0], slotDescr);
                    		if (tkArgs[1] != null) {
                    			parent.appendToMsgArea(FPMainFrame.dictionary.getString("MainFrame.token") + " " + tkArgs[0]);
                    			parent.appendToMsgArea(FPMainFrame.dictionary.getString("PSChooser.Slot.msg") + " " + slotDescr.trim());
                    		}
                        } 
                    }
                    catch(CapiException e) {
                    	trace("Exception: " + e.getMessage());
                    	trace("using last saved slot value ...");
                    	tkArgs[1] = FPMainFrame.cfg.getElement("token.pkcs11_slot");
                    }
                }
                else //la lista degli slot e' disattiva: usa l'ultimo slot salvato
                	tkArgs[1] = FPMainFrame.cfg.getElement("token.pkcs11_slot");
                
                // Flags and timeout are not editable here and are copied unchanged from the
                // config.
                tkArgs[2] = FPMainFrame.cfg.getElement("token.pkcs11_flags");                
                tkArgs[3] = FPMainFrame.cfg.getElement("token.pkcs11_timeout");
                
                trace("tkArgs[0] = " + tkArgs[0]);
                trace("tkArgs[1] = " + tkArgs[1]);
                trace("tkArgs[2] = " + tkArgs[2]);
                trace("tkArgs[3] = " + tkArgs[3]);
            }
        }
        else if (psType.compareTo("SoftToken") == 0) {
            trace("choosed sw token");
            // Software token arguments: the chosen folder and a fixed label string.
            tkArgs = new String[2];
            tkPath = jTextFieldSimplePath.getText();
        
            if (checkBoxSimplePath.isSelected()) {
                // An empty path stops here with a warning, and nothing is saved.
                if (jTextFieldSimplePath.getText().length() == 0) {
                    JOptionPane.showMessageDialog(this,
                                                  FPMainFrame.dictionary.getString("PSChooser.Error.choosePath.message"),
                                                  FPMainFrame.dictionary.getString("PSChooser.Error.choosePath.title"),
                                                  JOptionPane.WARNING_MESSAGE);
                    return;
                } else tkPath = jTextFieldSimplePath.getText();
            }
            tkArgs[0] = new String(tkPath);
            tkArgs[1] = "Ellips Software Token";
            
        } else if (psType.compareTo("NetworkToken") == 0) {
        	trace("choosed NETWORK token");
        	
        	tkArgs = new String[2];
        	// The network token lives in a fixed folder, user_home/network/, with a trailing
        	// separator.
        	tkPath = FPMainFrame.user_home + 
  				  	 FPMainFrame.FILE_SEP + "network" + 
  				  	 FPMainFrame.FILE_SEP;
        	trace("TOKEN_NETWORK ..." + tkPath);
        	File tokenFile = new File(tkPath);
        	// An existing folder passes without calling mkdir. Otherwise mkdir creates only the
        	// last level, and its failure aborts with an error message.
        	if(!(tokenFile.isDirectory() || tokenFile.mkdir())) {
				trace("[activeChoosedPS] Error creating network folder");		 
	    		JOptionPane.showMessageDialog(this,
						FPMainFrame.dictionary.getString("PSChooser.network.dir.error") + " " + tkPath,
						FPMainFrame.dictionary.getString("SignVerifyList.Warning.title"),
						JOptionPane.ERROR_MESSAGE);
	    		return;
			}
        	
        	//verifica dati inseriti e login vs C/S    	
        	
        	tokenFile = new File(FPMainFrame.user_home + 
  				  				 FPMainFrame.FILE_SEP + "network" + 
  				  				 FPMainFrame.FILE_SEP + "Ellips.tok");
 
        	
        	
        	netProp = new Properties();
       	
        	// Trimmed server text. The URL checks and the stored value below use this trimmed
        	// form.
        	String url = (jTextFieldServer.getText()).trim();
        	
        	//se esiste il token e non sono stati inseriti i dati di accesso al server usa la configurazione esistente
			if (tokenFile.isFile() && tokenFile.exists() &&
				(jTextFieldServer.getText() == null || jTextFieldServer.getText().trim().length() == 0) &&
				(jTextFieldUser.getText() == null || jTextFieldUser.getText().trim().length() == 0)  &&
				(jTextFieldAlias.getText() == null || jTextFieldAlias.getText().trim().length() == 0) &&
				(new String(jPasswordField.getPassword()) == null || new String(jPasswordField.getPassword()).length() == 0)
				) 	{
					// An existing token file with all four fields left blank is reused as it is:
					// the configuration is saved without a login or a worker.
					tkArgs[0] = tkPath;
					tkArgs[1] = "Ellips Software Token";
					saveTokenConfig(psType, tkArgs, found, foundKSC, tkPath);
					return;
			}
       
        	//verifica dati inseriti end
				
			if(url != null && url.toLowerCase().startsWith("https")) {	    				
				try {new URL(url);} catch (MalformedURLException e) {
					JOptionPane.showMessageDialog(this,
			    			   					  FPMainFrame.dictionary.getString("PSChooser.network.server.notvalid") + " " + url ,
			    			   					  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title"),
			    			   					  JOptionPane.ERROR_MESSAGE);
					return; //esci senza salvare i dati del token network
				}
			}
			else {
				JOptionPane.showMessageDialog(this,
  						  					  FPMainFrame.dictionary.getString("PSChooser.network.server.error") + " " + url ,
  						  					  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title"),
  						  					  JOptionPane.ERROR_MESSAGE);
				return;	//esci senza salvare i dati del token network
        	}
			{
				// The url is stored before the remaining checks, so a later failure leaves netProp
				// partly filled.
				netProp.setProperty("url", url);
				String user = jTextFieldUser.getText();
				// The user name is tested as typed, without trimming.
				if(user != null && user.length() != 0) {
					netProp.setProperty("swuser", user); 
				} else {
					JOptionPane.showMessageDialog(this,
			    			   					  FPMainFrame.dictionary.getString("PSChooser.network.user.missing"),
			    			   					  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title"),
			    			   					  JOptionPane.ERROR_MESSAGE);
					return; //esci senza salvare i dati del token network
				}
				
				// The alias must be non-empty. It is not put into netProp but is passed to the
				// worker below.
				String alias = jTextFieldAlias.getText();
				if(alias == null || alias.length() == 0) {
					JOptionPane.showMessageDialog(this,
			    			   					  FPMainFrame.dictionary.getString("PSChooser.network.alias.missing"),
			    			   					  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title"),
			    			   					  JOptionPane.ERROR_MESSAGE);
					return; //esci senza salvare i dati del token network
				}		
				
				// A non-empty password is required and is stored under "swpwd".
				String pwd = new String(jPasswordField.getPassword());
				if(pwd != null && pwd.length() != 0) {
					netProp.setProperty("swpwd", pwd);
				} else {
		        	trace("[jButtonOK_actionPerformed] No profile password specified");
		            JOptionPane.showMessageDialog(this, 
		            							  FPMainFrame.dictionary.getString("DBLogin.createNewProfile.msgPwdNotValid.message"), 
		                						  FPMainFrame.dictionary.getString("DBLogin.createNewProfile.msgPwdNotValid.title"), 
		                						  JOptionPane.WARNING_MESSAGE);
		            return;
				}  
		
				String tk_password = null;
						
				tkArgs[0] = tkPath;
				tkArgs[1] = "Ellips Software Token";
							
				// Stays null until a token is chosen or opened, and restorePS does nothing for
				// null.
				Token t = null;
				
				try  {
					// If the current token type is already NetworkToken, the open token in
					// FPMainFrame.cps is logged into again. Otherwise the current token is closed
					// (only one token can be open) and a new soft token is opened on the network
					// folder; if the step stops before the worker starts, the new token is closed
					// and the configured one opened again. A null PIN means the user cancelled.
					if(FPMainFrame.cfg.getElement("token.type") != null && FPMainFrame.cfg.getElement("token.type").equals("NetworkToken")) {
						t = FPMainFrame.cps;
						tk_password = getTokenPIN(tokenFile);
						if(tk_password == null) {
							return; //l'utente ha selezionato annulla
						}	
						t.login(tk_password);	
					} else {
						tk_password = getTokenPIN(tokenFile);
						if(tk_password == null) {
							return;	
						}	
						parent.closePS();
						t = new Token();
						t.init("SoftToken", tkArgs);
						t.login(tk_password);
					}
				} catch (CapiException e1) {
				    // Login or init failures show the error code and message, then restore the
				    // previously configured token if a new one was opened.
				    JOptionPane.showMessageDialog(this, "Exception: " + e1.getErrorCode() + " " + e1.getMessage(),
								  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title"),
								  JOptionPane.ERROR_MESSAGE);
				    restorePS(t);
				    return;
				}
					
				// A type value of 4 for the alias asks whether to overwrite; No or closing the
				// question restores the previous token and stops. The alias-not-found error code
				// is the normal case for a new alias and lets the flow continue; any other error
				// aborts.
				try {
					//controlla se l'alias e' gia' presente nel token
					if(t.getObjectType(alias) == 4) {
				    	int action = JOptionPane.showConfirmDialog(this, 
			           												   FPMainFrame.dictionary.getString("PersCardDialog.Overwrite.message"),
			           												   FPMainFrame.dictionary.getString("ImportCertDialog.AliasOption.Title"), 
			           												   JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				    	if(action < 0 || action == JOptionPane.NO_OPTION) {
				    		restorePS(t);
				    		return;
				    	}
					}
				} catch (CapiException e1) {
					//se il codice di errore e' 10023 prosegui, altrimenti esci con l'errore
					if(e1.getErrorCode() != CapiException.TK_ALIAS_NOT_EXIST) {
					    JOptionPane.showMessageDialog(this, "Exception: " + e1.getErrorCode() + " " + e1.getMessage(),
									  FPMainFrame.dictionary.getString("CreateNewProfileDialog.createProfileDirError.title"),
									  JOptionPane.ERROR_MESSAGE);
					    restorePS(t);
					    return;
					}
				}
				
				//creazione/aggiornamento "workspace"/configurazione
				
				PSNetWK worker = new PSNetWK(this, alias, tk_password, t, tkArgs);
				jTabbedPaneToken.setEnabled(false);
				worker.start();
				
				return;
        	}		
        }
        
        saveTokenConfig(psType, tkArgs, found, foundKSC, tkPath);
	}
    
    /**
     * Closes a network token opened by activeChoosedPS and opens the configured token again.
     */
    private void restorePS(Token t) {
    	// Only a token opened by activeChoosedPS is destroyed; the shared token in FPMainFrame.cps
    	// is never touched here. A failed destroy is only traced, and reinitPS still runs.
    	if (t == null || t == FPMainFrame.cps) return;
    	try {
    		t.destroy();
    	} catch (CapiException e) {
    		trace("Error while destroying token= " + e.getErrorCode() + " " + e.getMessage());
    	}
    	parent.reinitPS();
    }

    /**
     * An existing token file asks for its PIN once, with at least four characters. Otherwise a new
     * PIN of at least six characters must be typed twice.
     */
    private String getTokenPIN(File f) {
    	String tk_password = null;       	
		if(f.exists() && f.isFile()) tk_password = passEnter();
		else tk_password = passConfirm();
		return tk_password;
    }
	
	/**
	 * Repeats until the user cancels, which returns null, or enters at least four characters after
	 * trimming; the PIN is returned untrimmed. Example: "  abc " trims to 3 characters and is
	 * rejected.
	 */
	private String passEnter() {
		int action = -1;
		JPasswordField tokenPass1 = null;

		while(true) {
        	tokenPass1 = new JPasswordField(10);	
        	tokenPass1.addAncestorListener( new RequestFocusListener());
        		
        	action = JOptionPane.showConfirmDialog(this,
	        									   tokenPass1,
	        									   FPMainFrame.dictionary.getString("PSChooser.network.enter.token.pin"),
	        									   JOptionPane.OK_CANCEL_OPTION,
	        									   JOptionPane.PLAIN_MESSAGE);

        	// A negative result means the dialog was closed, which counts the same as Cancel.
        	if (action < 0 || action == JOptionPane.CANCEL_OPTION) { 
        		return null;
        	}
        	   	
        	if(tokenPass1.getPassword() == null || new String(tokenPass1.getPassword()).trim().length() < 4) { //controllo lunghezza password
        		JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("ChangePINDialog.error.LengthPin.message"));
    	    } else {
    	    	return new String(tokenPass1.getPassword());
    	
    	    }       
        }	    	    	
	}

	private String passConfirm() {
		int action = -1;
		JPasswordField tokenPass1 = null;
		JPasswordField tokenPass2 = null;

		// se le due password non coincidono si ricomincia dalla prima
		while(true) {
		while(true) {
        	tokenPass1 = new JPasswordField(10);	
        	tokenPass1.addAncestorListener( new RequestFocusListener());
        		
        	action = JOptionPane.showConfirmDialog(this,
	        									   tokenPass1,
	        									   FPMainFrame.dictionary.getString("PSChooser.network.specify.token.pin"),
	        									   JOptionPane.OK_CANCEL_OPTION,
	        									   JOptionPane.INFORMATION_MESSAGE);

        	if (action < 0 || action == JOptionPane.CANCEL_OPTION) { 
        		return null;
        	}
        	   	
        	// A new PIN needs at least six characters after trimming.
        	if(tokenPass1.getPassword() == null || new String(tokenPass1.getPassword()).trim().length() < 6) { //controllo lunghezza password
        		JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("ChangePINDialog.error.LengthPin.message"));
    	    } else break;
        }
    	
		while(true) {
        	tokenPass2 = new JPasswordField(10);	
        	tokenPass2.addAncestorListener( new RequestFocusListener());
        	
        	action = JOptionPane.showConfirmDialog(this,
													tokenPass2,
													FPMainFrame.dictionary.getString("PSChooser.network.confirm.token.pin"),
													JOptionPane.OK_CANCEL_OPTION,
													JOptionPane.INFORMATION_MESSAGE);

        	if (action < 0 || action == JOptionPane.CANCEL_OPTION) { 
        		return null;
        	}
        	
        	if(tokenPass2.getPassword() == null || new String(tokenPass2.getPassword()).trim().length() < 6) {
        		JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("ChangePINDialog.error.LengthPin.message"));
    	    } else {       			    	
				// The two entries are compared after trimming, but the first entry is returned
				// untrimmed. Example: "secret1 " and "secret1" match, and "secret1 " is returned.
				if((new String(tokenPass1.getPassword())).trim().compareTo(new String(tokenPass2.getPassword()).trim()) != 0) {
			
					JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("ChangePINDialog.error.InsertPin.ConfirmError.message"));
					break;
				} else return new String(tokenPass1.getPassword());
    	    }
        }
		}
        
    }

	/**
	 * Requires either arguments or a known-smartcard position. It closes the current token, opens
	 * the new one and only on success writes the settings and saves the file. If opening fails,
	 * the old token is already closed and the previous configuration is left unchanged.
	 */
	protected void saveTokenConfig(String psType, String[] tkArgs,  int found, String foundKSC, String tkPath) {
		if ((tkArgs == null) && (found == -1)) {
            JOptionPane.showMessageDialog(this,
                                          FPMainFrame.dictionary.getString("PSChooser.Error.selectPS.message"),
                                          FPMainFrame.dictionary.getString("PSChooser.Error.selectPS.title"),
                                          JOptionPane.WARNING_MESSAGE);
            return;
        }

        /* Disconnessione e persistenza dei dati */
        trace("closePS?");
        parent.closePS();

        trace("initPS?");
        // A non-zero result means the new token could not be opened.
        int error = parent.initPS(psType, tkArgs, found);
        if (error != 0) {
            JOptionPane.showMessageDialog(
					this, FPMainFrame.dictionary.getString("MainFrame.Message.ErrorInitCard")
					+ FPMainFrame.dictionary.getString("MainFrame.inserted.card.driver")
					+ " "
					+ FPMainFrame.dictionary.getString("MainFrame.card.driver.missing"),
					FPMainFrame.dictionary.getString("MainFrame.Title.ErrorInitCard"),
					JOptionPane.WARNING_MESSAGE);
    		return;
        }
        trace("error = " + error);
        trace("setting tokentype...");
        FPMainFrame.cfg.setElement("token.type", psType); //network, software o hardware

        if (psType.equals("PKCS11Token")) {
            // A known card stores only its description and position. A manual library stores all
            // four entries of tkArgs, which activeChoosedPS always builds with four elements in
            // that branch.
            if (found != -1) {
                trace("setting knownsmartcard ...");
                FPMainFrame.cfg.setElement("token.ksc_descr", foundKSC);
                FPMainFrame.cfg.setIntElement("token.ksc_pos", found);
            } else {
                FPMainFrame.cfg.setElement("token.ksc_descr", "Unknown");
                FPMainFrame.cfg.setIntElement("token.ksc_pos", -1);

                trace("setting pkcs11 lib...");
                FPMainFrame.cfg.setElement("token.pkcs11_lib", tkArgs[0]);

                trace("setting pkcs11 slot...");
                FPMainFrame.cfg.setElement("token.pkcs11_slot", tkArgs[1]);

                trace("setting pkcs11 flags...");
                FPMainFrame.cfg.setElement("token.pkcs11_flags", tkArgs[2]);

                trace("setting pkcs11 timeout...");
                FPMainFrame.cfg.setElement("token.pkcs11_timeout", tkArgs[3]);
            }
        }
        
        // Software and network tokens both record their folder in "token.path".
        if (psType.equals("SoftToken") || psType.equals("NetworkToken")) FPMainFrame.cfg.setElement("token.path", tkPath);

        parent.resetTokenLogged(false);
        
        // A failed write only warns; the dialog still closes and the new token stays open.
        if (!FPMainFrame.cfg.saveConfigFile()) {
            JOptionPane.showMessageDialog(parent,
                                          FPMainFrame.dictionary.getString("MainFrame.SaveCfg.Message"),
                                          FPMainFrame.dictionary.getString("MainFrame.SaveCfg.title"),
                                          JOptionPane.WARNING_MESSAGE);
        }

        // In auto mode on Mac OS X the user is told to restart and the program exits after the
        // configuration is saved.
        if (auto) {

            String os = System.getProperty("os.name");
            if (os.toLowerCase().startsWith("mac os x")) {
                JOptionPane.showMessageDialog(parent,
                                              FPMainFrame.dictionary.getString("PSChooser.mac.fp.restart"),
                                              FPMainFrame.dictionary.getString("MainFrame.SaveCfg.title"),
                                              JOptionPane.WARNING_MESSAGE);
                parent.exitFP(false);
            }
        }
        
		setVisible(false);
        return;
	}

    /**
     * Returns the type string that saveTokenConfig stores in "token.type", or null when no radio
     * button is selected.
     */
    private String getChoosedPS() {
        if (checkBoxPKCS11.isSelected()) return "PKCS11Token";
        else if (checkBoxSimplePath.isSelected()) return "SoftToken";
        else if (checkBoxNetwork.isSelected()) return "NetworkToken";

        return null;
    }

    /**
     * Richiama la finestra di dialogo per la ricerca di una libreria PKCS11
     */
    void browsePKCS11() {
	// The current look and feel is kept so that it can be restored once the chooser closes,
	// because the Nimbus switch below is global to UIManager. Failures while switching are
	// ignored, and the chooser opens with the current look.
	LookAndFeel previousLF = UIManager.getLookAndFeel();
    	JFileChooser fd = new JFileChooser();
        try {
        	if (FPMainFrame.bForceFileChooserNimbus) {
        		fd.updateUI();
	        	UIManager.setLookAndFeel( NimbusLookAndFeel.class.getName() );
	        	FileProtector.refreshUI(fd, false);
        	}
        } catch (ClassNotFoundException ex) {
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        } catch (UnsupportedLookAndFeelException ex) {
        }
        
    	String fileSearchPath = FPMainFrame.LAST_SELECT_TOKEN_PATH;
    	
        //Solo .dll .dylib .so oppure l'estensione configurata
        FPFileFilter filter = new FPFileFilter();

        filter = new FPFileFilter();
        // A configured "pcks11.extension" replaces the per-OS default; an OS other than Windows,
        // Linux or Mac OS X gets no extension from this step.
        String libraryExt =  FPMainFrame.cfg.getElement("pcks11.extension");
        if (libraryExt != null) filter.addExtension(libraryExt);
        else {
	        String os = System.getProperty("os.name");
	        if (os.toLowerCase().startsWith("windows")) {
	        	filter.addExtension("dll");
	        } else if (os.toLowerCase().startsWith("linux")) {
				filter.addExtension("so");
	        } else if (os.toLowerCase().startsWith("mac os x")) {        
				filter.addExtension("dylib");
	        }  	
		}
		
		filter.setDescription(FPMainFrame.dictionary.getString("InputFile.LibExtension.label"));

        fd.addChoosableFileFilter(filter);

        fd.setDialogTitle(FPMainFrame.dictionary.getString("PSChooser.FileDialogPKCS11.title"));
        fd.setFont(FPMainFrame.currentFont);
    
        // Whatever text is selected is turned into a File and used as the starting directory.
        if (((String)jComboBoxPKCS11.getSelectedItem()).length() > 0)
            fd.setCurrentDirectory(new File((String)jComboBoxPKCS11.getSelectedItem()));
            
        int returnVal = 0;
        returnVal = fd.showOpenDialog(this);
        
        try {
        	if (FPMainFrame.bForceFileChooserNimbus) {
        		UIManager.setLookAndFeel(previousLF);
        	}
        } catch (UnsupportedLookAndFeelException ex) {}

        // An approved file is added as a new entry and selected. The slot combo is cleared first
        // because the fill methods only append, then refilled for the new library.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            jComboBoxPKCS11.addItem(fd.getSelectedFile().getAbsolutePath());
            jComboBoxPKCS11.setSelectedItem(fd.getSelectedFile().getAbsolutePath());
            jComboBoxSlot.removeAllItems();
            getSlots();
        }
        
        // The parent folder is remembered whenever the chooser reports a selected file.
        if (fd.getSelectedFile() != null)
			FPMainFrame.LAST_SELECT_TOKEN_PATH = fd.getSelectedFile().getParent();
    }

    void browseFSPS() {
        // Shows folders and the two fixed token file names, matched ignoring case.
        FileFilter ff = new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory())
						return true;

					if (f.getName().toLowerCase().compareTo("Ellips.tok".toLowerCase()) == 0)
						return true;
					if (f.getName().toLowerCase().compareTo("SIASecure.tok".toLowerCase()) == 0)
						return true;

					return false;
				}

				public String getDescription() {
					return FPMainFrame.dictionary.getString("InputFile.SoftExtension.label");
				}
			};

		LookAndFeel previousLF = UIManager.getLookAndFeel();        
		JFileChooser fd = new JFileChooser() {
		    // Picking a file selects the folder that contains it, and approval happens only if
		    // that folder exists. Example: choosing /home/u/tok/x.tok leaves /home/u/tok as the
		    // selection.
		    public void approveSelection() {
		        File 	f = new File(getSelectedFile().getAbsolutePath());
		        
				if(!f.isDirectory()) setSelectedFile(f.getParentFile()); //risale alla directory che contiene il file
				
				f = new File(getSelectedFile().getAbsolutePath());
				if (f.exists())	super.approveSelection();
				else return;
		    }
		};
		try {
        	if (FPMainFrame.bForceFileChooserNimbus) {
        		fd.updateUI();
	        	UIManager.setLookAndFeel( NimbusLookAndFeel.class.getName() );
	        	FileProtector.refreshUI(fd, false);
        	}
        } catch (ClassNotFoundException ex) {
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        } catch (UnsupportedLookAndFeelException ex) {
        }
		fd.setFileFilter(ff);

		fd.setDialogTitle(FPMainFrame.dictionary.getString("PSChooser.FileDialog.title"));
		fd.setFont(FPMainFrame.currentFont);
		// Both files and folders can be picked, and approveSelection reduces a file to its folder.
		fd.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		if (jTextFieldSimplePath.getText().length() > 0) {
			fd.setCurrentDirectory(new File(jTextFieldSimplePath.getText()));
		}

		int returnVal = 0;
		returnVal = fd.showOpenDialog(this);
		try {
        	if (FPMainFrame.bForceFileChooserNimbus) {
        		UIManager.setLookAndFeel(previousLF);
        	}
        } catch (UnsupportedLookAndFeelException ex) {}

		// The path field always receives a folder path.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			jTextFieldSimplePath.setText(fd.getSelectedFile().getAbsolutePath());
		}
	}

    /**
     * Returns the lowercased text after the last dot, or null. A dot at index 0 or at the end
     * gives null, so ".so" and "name." give null while "Lib.DLL" gives "dll".
     */
    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }

        return ext;
    }
    
    
	/**
	 * Seeks for smart cards into all registered token libraries
	 * 
	 * @param auto
	 *            passed to the device finder worker
	 */
	public void seekDeviceType(boolean auto) {
			// The worker is started before the finder dialog is shown, so it is already running
			// when setVisible(true) is called.
			DeviceFinderDialog dfdialog = new DeviceFinderDialog(PSChooser.this);
			DeviceFinderWK wk = new DeviceFinderWK(dfdialog, auto);
			wk.start();
			dfdialog.setVisible(true);
	}

    private static void trace(String msg) {
        // Every trace line is prefixed with "[PSChooser]".
        SaveOutput.println( "[PSChooser]" + msg);
    }

    /**
     * This field initializer runs before the constructor body, so the handler exists when jbInit
     * attaches it to each control.
     */
    private KeyAdapter kaEscape = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    closePSChooserDialog();
                }
            }
        };
}
