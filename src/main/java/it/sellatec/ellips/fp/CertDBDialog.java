/*
 * Shows a modal dialog for browsing and managing the certificates held in the shared database
 * FPMainFrame.cdb. A radio group picks the entry kind and a set of check boxes builds a type
 * bitmask. A radio selection always calls populate, and a check box change calls it only while the
 * Users view is active; populate queries the database, sorts the result, drops time stamping
 * certificates, refills the list model and restores the earlier selection through findCDBItem. The
 * buttons open the import, LDAP import, export, password and property dialogs, or rename or delete
 * the selected item. Delete and rename persist with store, and a failed store after a delete
 * reloads the database through restoreCDB.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Widgets are kept as fields so that the listeners and populate can read their state;
 * certListModel is the only data behind certList, and only populate adds to or clears it.
 */
public class CertDBDialog  extends JDialog {
	
	// 1: user only
	// 2: intermediate cA
	// 4: internal CA
	private int entryFilter = 4; // default
	
	private GridBagLayout gridBagLayoutGeneral = new GridBagLayout();
	private JScrollPane jScrollPane1 = new JScrollPane();
	
	private JPanel jPanelButton = new JPanel();
	
	private JPanel jPanelEntityType = new JPanel();
	/**
	 * Overrides setEnabled so that enabling or disabling this panel also enables or disables each
	 * check box inside it; the radio handlers use this to grey out the type filters for the two CA
	 * views.
	 */
	private JPanel jPanelCertType = new JPanel() {
		public void setEnabled(boolean b) {

			Component[] items = getComponents();
			for (int i=0; i<items.length; i++) {
				items[i].setEnabled(b);
			}
			super.setEnabled(b);
		}
	};
	
	private JRadioButton jRadioInterCA = new JRadioButton();
	private JRadioButton jRadioButtonUsers = new JRadioButton();
	private JRadioButton jRadioButtonCA = new JRadioButton();
	
	private JCheckBox jCheckBoxSign = new JCheckBox();
	private JCheckBox jCheckBoxChip = new JCheckBox();
	private JCheckBox jCheckBoxMulti = new JCheckBox();
	private JCheckBox jCheckBoxOther = new JCheckBox();
	/**
	 * Makes the three entry radio buttons mutually exclusive; the handlers ask it with isSelected
	 * which button is active.
	 */
	private ButtonGroup bgFilter = new ButtonGroup();
	private GridLayout gridLayoutEntityType = new GridLayout();
	private GridLayout gridLayoutCertType = new GridLayout();

	private TitledBorder titledBorderEntityType;
	private TitledBorder titledBorderCertType;
	private JButton pwdButton = new JButton();
	private GridLayout gridLayoutButton = new GridLayout();
	private JButton delButton = new JButton();
	private JButton expButton = new JButton();
	private JButton impButton = new JButton();
	private JButton ldapButton = new JButton();
	private JButton editButton = new JButton();
	private JButton renameButton = new JButton();
	private JButton exitButton = new JButton();
	/**
	 * Single-selection list drawn by CertRenderer; its entries are CertDBItem objects, cast back
	 * on every read.
	 */
	private JList certList = new JList();
	private DefaultListModel certListModel = new DefaultListModel();
	
	/**
	 * jbInit builds the widgets and, by selecting the CA radio, already runs one populate; the
	 * call below runs a second refresh with the same filter. The close handler only hides the
	 * window, so the opener's blocking setVisible(true) returns and the instance stays reusable.
	 */
	public CertDBDialog(FPMainFrame parent) {
		super(parent,"",true);
		jbInit();
		populate();
		
		addWindowListener( new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				setVisible(false);
			}
		});
	}
	
	/**
	 * Key events go to the focused component, so jbInit attaches this one listener to every
	 * control, to the list and to the dialog itself, letting Escape hide the dialog from anywhere.
	 */
	private KeyAdapter kaEscape = new KeyAdapter () 
  	{
  		public void keyPressed (KeyEvent e) 
  		{
  			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
  			{
				setVisible(false);
  			}
  		}
  	}; 
	
	/**
	 * Texts come from FPMainFrame.dictionary and fonts from FPMainFrame.currentFont. The final
	 * size is set by pack in setVisible, so the setSize call here does not decide what is shown.
	 */
	private void jbInit() {
		
		
		setSize(600,500);
		setTitle(FPMainFrame.dictionary.getString("CertDBDialog.Title") + " - " + FPMainFrame.profileName);
		setResizable(false);
		
		ImageIcon certIcon = new ImageIcon(getClass().getResource("/images/certificato-16.png"));
		CertRenderer myListCellRenderer = new CertRenderer(certIcon);
		myListCellRenderer.setFont(FPMainFrame.currentFont);
        certList.setCellRenderer(myListCellRenderer);
        certList.setModel(certListModel);
        certList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
        // A double click opens the properties of the selected certificate; a single click enables
        // rename only if an item is selected.
        MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
             if(e.getClickCount() == 2) {
            	 showCertProperties();
             }
             else if (e.getClickCount() == 1 && certList.getSelectedValue() != null) {
         			renameButton.setEnabled(true);
         		}  else 
         		{
         			renameButton.setEnabled(false);
         		}
            }
            public void mouseEntered(MouseEvent e) {
              super.mouseEntered(e);
            }
            public void mouseMoved(MouseEvent e) {
              super.mouseMoved(e);
            }
          };
          
          certList.addMouseListener(mouseListener);
          // Keeps the rename button in step with selection changes made by keyboard or by
          // setSelectedIndex in populate, which the mouse listener never sees.
          certList.addListSelectionListener( new ListSelectionListener() {
        	  public void valueChanged( ListSelectionEvent e ) {
        		if (certList.getSelectedValue() != null) {
        			renameButton.setEnabled(true);
        		} else {
        			renameButton.setEnabled(false);
        		}
        		  
        	  }
          });
          
		
		titledBorderEntityType = new TitledBorder(FPMainFrame.dictionary.getString("CertDBDialog.titledBorderEntityType.title"));
		titledBorderEntityType.setTitleFont(FPMainFrame.currentFont);
		titledBorderCertType = new TitledBorder(FPMainFrame.dictionary.getString("CertDBDialog.titledBorderCertType.title"));
		titledBorderCertType.setTitleFont(FPMainFrame.currentFont);
		getContentPane().setLayout(gridBagLayoutGeneral);
		
		bgFilter.add(jRadioButtonCA);
		bgFilter.add(jRadioInterCA);
		bgFilter.add(jRadioButtonUsers);
		
		jRadioButtonCA.setText (FPMainFrame.dictionary.getString("CertDBDialog.jRadioButtonCA.label"));
		jRadioButtonCA.setFont(FPMainFrame.currentFont);
		// Item events fire both for the button losing selection and for the one gaining it, so
		// each handler acts only when its own button is the group's selection. The CA view clears
		// and disables the type check boxes; those changes trigger no refresh, because the check
		// box handlers react only while Users is selected, so one populate runs with certFilter 0.
		jRadioButtonCA.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent evt) {
				if (bgFilter.isSelected(jRadioButtonCA.getModel())) {
					entryFilter = CDB_ROOT;
					jCheckBoxOther.setSelected(false);
					jCheckBoxSign.setSelected(false);
					jCheckBoxChip.setSelected(false);
					jCheckBoxMulti.setSelected(false);
					jPanelCertType.setEnabled(false);
					populate();
				}
					
			}
		});
		
		jRadioInterCA.setText (FPMainFrame.dictionary.getString("CertDBDialog.jRadioInterCA.label"));
		jRadioInterCA.setFont(FPMainFrame.currentFont);
		// Same steps as the CA handler, with entryFilter set to CDB_INTER (2).
		jRadioInterCA.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent evt) {
				if (bgFilter.isSelected(jRadioInterCA.getModel())) {
					entryFilter = CDB_INTER;
					jCheckBoxOther.setSelected(false);
					jCheckBoxSign.setSelected(false);
					jCheckBoxChip.setSelected(false);
					jCheckBoxMulti.setSelected(false);
					jPanelCertType.setEnabled(false);
					populate();
				}
					
			}
		});
		jRadioButtonUsers.setText(FPMainFrame.dictionary.getString("CertDBDialog.jRadioButtonUsers.label"));
		jRadioButtonUsers.setFont(FPMainFrame.currentFont);
		// The Users view presets Sign and Chip, clears Multi and Other and enables the panel. The
		// group already reports Users as selected at this point, so each of these check box
		// changes can run its own populate before the final call below.
		jRadioButtonUsers.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent evt) {
				if (bgFilter.isSelected(jRadioButtonUsers.getModel())) {
					entryFilter = CDB_CERT;
					jCheckBoxOther.setSelected(false);
					jCheckBoxSign.setSelected(true);
					jCheckBoxChip.setSelected(true);
					jCheckBoxMulti.setSelected(false);
					jPanelCertType.setEnabled(true);
					populate();
				}
					
			}
		});
		jCheckBoxSign.setText(FPMainFrame.dictionary.getString("CertDBDialog.jCheckBoxSign.label"));
		jCheckBoxSign.setFont(FPMainFrame.currentFont);
		// A ChangeListener fires on any button model change, including pressed, armed and
		// rollover, not only on selection, so while Users is selected populate can run several
		// times per click. The other three check boxes follow the same pattern.
		jCheckBoxSign.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				
				if (bgFilter.isSelected(jRadioButtonUsers.getModel())) {
					populate();
				}
					
			}
		});
		jCheckBoxChip.setText(FPMainFrame.dictionary.getString("CertDBDialog.jCheckBoxChip.label"));
		jCheckBoxChip.setFont(FPMainFrame.currentFont);
		jCheckBoxChip.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				if (bgFilter.isSelected(jRadioButtonUsers.getModel())) {
					populate();
				}
					 

			}
		});
		jCheckBoxMulti.setText(FPMainFrame.dictionary.getString("CertDBDialog.jCheckBoxMulti.label"));
		jCheckBoxMulti.setFont(FPMainFrame.currentFont);
		jCheckBoxMulti.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				if (bgFilter.isSelected(jRadioButtonUsers.getModel())) {
					populate();
				}
					

			}
		});
		jCheckBoxOther.setText(FPMainFrame.dictionary.getString("CertDBDialog.jCheckBoxOther.label"));
		jCheckBoxOther.setFont(FPMainFrame.currentFont);
		jCheckBoxOther.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				if (bgFilter.isSelected(jRadioButtonUsers.getModel())) {
					populate();
				}
					

			}
		});
		
		// The entity panel has three rows and the type panel four, one per radio button or check
		// box added further down.
		jPanelEntityType.setLayout(gridLayoutEntityType);
		gridLayoutEntityType.setRows(3);
		gridLayoutEntityType.setColumns(1);
		jPanelEntityType.setBorder(titledBorderEntityType);
		jPanelCertType.setLayout(gridLayoutCertType);
		gridLayoutCertType.setRows(4);
		gridLayoutCertType.setColumns(1);
		jPanelCertType.setBorder(titledBorderCertType);
		
		pwdButton.setText(FPMainFrame.dictionary.getString("CertDBDialog.pwdButton.label"));
		pwdButton.setFont(FPMainFrame.currentFont);
		pwdButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePwd();
			}
		});
		// Eight rows, one for each button added to jPanelButton below, spaced 8 pixels apart.
		jPanelButton.setLayout(gridLayoutButton);
		gridLayoutButton.setRows(8);
		gridLayoutButton.setVgap(8);
		delButton.setText(FPMainFrame.dictionary.getString("CertDBDialog.delButton.label"));
		delButton.setFont(FPMainFrame.currentFont);
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteCert();
			}
		});
		expButton.setText(FPMainFrame.dictionary.getString("CertDBDialog.expButton.label"));
		expButton.setFont(FPMainFrame.currentFont);
		expButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportCert();
			}
		});
		impButton.setText(FPMainFrame.dictionary.getString("CertDBDialog.impButton.label"));
		impButton.setFont(FPMainFrame.currentFont);
		impButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importCert();
			}
		});
		
		ldapButton.setText(FPMainFrame.dictionary.getString("CertDBDialog.ldapButton.label"));
		ldapButton.setFont(FPMainFrame.currentFont);
		ldapButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importLDAPCert();
			}
		});
		
		editButton.setText(FPMainFrame.dictionary.getString("CertDBDialog.editButton.label"));
		editButton.setFont(FPMainFrame.currentFont);
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCertProperties();
			}
		});
		
		renameButton.setText(FPMainFrame.dictionary.getString("CertDBDialog.renameButton.label"));
		renameButton.setFont(FPMainFrame.currentFont);
		renameButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Acts only when the list has entries; the input box is pre-filled with the
				// selected item's current name.
				if (certList != null && certList.getModel().getSize()>0) {
					String text = (String)JOptionPane.showInputDialog(
							certList.getRootPane(),
							"Rinomina certificato",
							"Rinomina",
							JOptionPane.PLAIN_MESSAGE,
							null,
							null,
							((CertDBItem)certList.getSelectedValue()).getName());
					
					CertDBItem cdbi = (CertDBItem)certList.getSelectedValue();
					try {
						// text is null when the dialog is cancelled
						if (text != null && !text.trim().isEmpty()) {
							cdbi.setName(text);
							// updateUI redraws the list with the new name, and store then writes
							// the database so the rename persists. A store failure is only logged,
							// and the in-memory name stays changed.
							certList.updateUI();
							FPMainFrame.cdb.store();
						}
					} catch (CertDBException ex) {
						ArubaSignLogger.get().info(ex.getMessage(),ex);
					}
				}
				
				else {
					trace("[showCertProperties] unable to show it");
				}
			}
		});
		
		exitButton.setText(FPMainFrame.dictionary.getString("CertDBDialog.exitButton.label"));
		exitButton.setFont(FPMainFrame.currentFont);
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible( false );  
			}
		});
		
		jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		jScrollPane1.getViewport().add(certList, null);
		
		jPanelButton.add(pwdButton, null);
		jPanelButton.add(impButton, null);
		jPanelButton.add(ldapButton, null);
		jPanelButton.add(expButton, null);
		jPanelButton.add(delButton, null);
		jPanelButton.add(editButton, null);
		jPanelButton.add(renameButton, null);
		jPanelButton.add(exitButton, null);
		
		jPanelEntityType.add(jRadioButtonCA, null);
		jPanelEntityType.add(jRadioInterCA, null);
		jPanelEntityType.add(jRadioButtonUsers, null);
		
		jPanelCertType.add(jCheckBoxSign, null);
		jPanelCertType.add(jCheckBoxChip, null);
		jPanelCertType.add(jCheckBoxMulti, null);
		jPanelCertType.add(jCheckBoxOther, null);
		
		// The list fills column 0 across three rows and takes all extra space through its weights
		// of 100. The button panel and the two filter panels are stacked in column 1, rows 0 to 2,
		// at their preferred sizes.
		getContentPane().add(jScrollPane1,    
				new GridBagConstraints(0, 0, 1, 3, 100.0, 100.0
	    		     ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(8, 8, 8, 0), 0, 0));
		getContentPane().add(jPanelButton,    
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
	    		       ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(8, 8, 8, 8), 0, 0));
		getContentPane().add(jPanelEntityType,    
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
	    		       ,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 8, 8, 8), 0, 0));
		getContentPane().add( jPanelCertType,    
				new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0
	    		       ,GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 8, 8, 8), 0, 0));
		
		
		// Selecting the CA radio fires its item listener, which sets entryFilter to CDB_ROOT,
		// clears the check boxes and calls populate. The field's starting value of 4 already
		// equals CDB_ROOT, so the field and the radio agree from the start.
		jRadioButtonCA.setSelected( true );
		jPanelCertType.setEnabled( false );
		
		jRadioInterCA.addKeyListener( kaEscape );
	  	jRadioButtonUsers.addKeyListener( kaEscape );
	  	jRadioButtonCA.addKeyListener( kaEscape );
	  	jCheckBoxSign.addKeyListener( kaEscape );
	  	jCheckBoxChip.addKeyListener( kaEscape );
	  	jCheckBoxMulti.addKeyListener( kaEscape );
	  	jCheckBoxOther.addKeyListener( kaEscape );
		
	  	// The password button is disabled when the configuration turns this option off; true is
	  	// passed as the fallback value.
	  	boolean canChangePwd = FPMainFrame.cfg.getBinElement( FPConfigFile.CHANGE_CDB_PWD_ENABLED, true);
		if (!canChangePwd)
			pwdButton.setEnabled( false );
	  	
	  	pwdButton.addKeyListener( kaEscape );
	  	delButton.addKeyListener( kaEscape );
	  	expButton.addKeyListener( kaEscape );
	  	impButton.addKeyListener( kaEscape );
	  	ldapButton.addKeyListener( kaEscape );
	  	editButton.addKeyListener( kaEscape );
	  	renameButton.addKeyListener( kaEscape );
	  	exitButton.addKeyListener( kaEscape );
	  	certList.addKeyListener( kaEscape );
	  	addKeyListener( kaEscape );
	}  
	
	/**
	 * Entry-kind values that the database list calls receive as entryFilter; each radio button
	 * stores one of them.
	 */
	private final static int CDB_CERT = 1; // 0x1;
	private final static int CDB_INTER = 2; // 0x2;
	private final static int CDB_ROOT = 4; // 0x4;
	
	/**
	 * Rebuilds the list from FPMainFrame.cdb for the current entry and type filters, then tries to
	 * reselect the item that was selected before. A CertDBException from listing shows a warning
	 * box and leaves the list cleared.
	 */
	private void populate() {
	try {
		int certFilter = 0;
		// The previous index and item are read before clear empties the model; afterwards both
		// would be lost.
		int selected = certList.getSelectedIndex();
		trace("[populate] current selected " + selected);
		
		CertDBItem prev = null;
		if (selected >= 0  && 
			selected < certList.getModel().getSize()) {
			prev = (CertDBItem)certListModel.getElementAt(selected);
		}
		
		// Each check box ORs fixed bits into certFilter: Sign adds 0x1, Chip adds 0x4 and 0x8,
		// Multi adds 0x2, 0x10 and 0x20, and Other adds 0x40. For example, Sign plus Chip gives
		// 0x1|0x4|0x8 = 0xD (13), which is the preset applied when Users is chosen.
		if (jCheckBoxSign.isSelected()) {
			certFilter |= 0x1;
		}
		if (jCheckBoxChip.isSelected()) {
			certFilter |= 0x4;
			certFilter |= 0x8;
		}
		if (jCheckBoxMulti.isSelected()) {
			certFilter |= 0x2;
			certFilter |= 0x10;
			certFilter |= 0x20;
		}
		if (jCheckBoxOther.isSelected())
			certFilter |= 0x40;
		
		certListModel.clear();
		
		CertDBItem[] items;

		// With no type bit set, the CA views list by entry kind alone. The Users view instead
		// returns with the list left empty and the buttons in whatever state they already had.
		if(certFilter == 0) {
			if( entryFilter == CDB_CERT ) return;
			items = FPMainFrame.cdb.list(entryFilter);
		}
		else
			items = FPMainFrame.cdb.list(entryFilter,certFilter);
		
		trace("[populate] new list items len="+items.length);

		// An empty result disables the per-item buttons. A non-empty one enables them except
		// rename, which waits for a selection to arrive through the list listeners.
		if(items.length==0) {
			expButton.setEnabled(false);
			delButton.setEnabled(false);
			editButton.setEnabled(false);
			renameButton.setEnabled(false);
		} else {
			expButton.setEnabled(true);
			delButton.setEnabled(true);
			editButton.setEnabled(true);
		}
		
		// Sorting uses CertDBItem's natural ordering, the same compareTo that findCDBItem relies
		// on to match items.
		Arrays.sort(items);
	    
		for(int i=0;i<items.length;i++) {
			CertDBItem curCertItem = items[i];
			Certificate curCert = null;
			
			boolean bTimeStampFiltered = false;
			// Items whose certificate lists the time stamping extended key usage, compared
			// case-insensitively, are left out. If parsing the certificate or reading the
			// extension throws CapiException, the flag stays false and the item is still shown.
			try { 				
				curCert = new Certificate(curCertItem.getCert(false));
				curCert.getExtendedKeyUsage(); 
				String[] extStrings = curCert.getExtendedKeyUsageAsString();

				for (int extIndex = 0;extIndex < extStrings.length;extIndex++)
				{
					if (extStrings[extIndex].toLowerCase().equals("timestamping"))
					{
						bTimeStampFiltered = true;
						break;
					}
				}
			} catch (CapiException ex) {
				ArubaSignLogger.get().info(ex.getMessage(),ex);
			}

			/* Skip Time Stamping certs */
			if (!bTimeStampFiltered)
				certListModel.addElement(items[i]);
		}
		
	    // Ottengo l'indice dell'elemento precedentemente selezionato
	    int nextsel = 0;
	    // The search runs over the items actually shown, after the time stamping filter, so the
	    // indexes match the model. If nothing was selected before or the old item is gone, index 0
	    // is selected.
	    CertDBItem[] shown = new CertDBItem[certListModel.size()];
	    certListModel.copyInto(shown);
	    nextsel = findCDBItem(prev,shown,selected);
	    if(nextsel>=0) {
	    	trace("[populate] selecting item " + nextsel);
	    	certList.setSelectedIndex(nextsel);
	    }
	    else {
	    	trace("[populate] selecting item 0");
	    	certList.setSelectedIndex(0);
	    }
        jScrollPane1.repaint();
	}
	catch(CertDBException e) {
		// The stack trace is printed only when SaveOutput logging is active; the user still gets a
		// warning box with the mapped error text.
		if (SaveOutput.isLogginActive())
		{
			e.printStackTrace();
		}
		JOptionPane.showMessageDialog(this,ApiMessages.getMsg(e.getErrorCode(), e.getMessage()),
				FPMainFrame.dictionary.getString("CertDBDialog.ErrorInList.title"),JOptionPane.WARNING_MESSAGE);
	}
  }
	
  /**
   * Opens the password dialog with this dialog as owner; the list is not refreshed afterwards.
   */
  void changePwd() {
	  ChangeDBPwdDialog chgPwd = new ChangeDBPwdDialog(this);
	  chgPwd.setVisible(true);
  }
 
  /**
   * Refreshes the list once setVisible returns, so any newly imported certificates appear.
   */
  void importCert() {
	  ImportCDBCertDialog importCACert = new ImportCDBCertDialog(this);
	  importCACert.setVisible(true);
	  populate();
  }
  
  /**
   * Same pattern as importCert, using the LDAP import dialog.
   */
  void importLDAPCert() {
	  LdapImportCertDialog importLdapCert = new LdapImportCertDialog(this);
	  importLdapCert.setVisible(true);
	  populate();
  }
  
  /**
   * Does nothing if the list is empty or nothing is selected. Otherwise it opens the export dialog
   * for the selected item, owned by the main frame rather than by this dialog, and it does not
   * refresh the list.
   */
  void exportCert() {
		/*
		**	Check on dati mancanti
		*/
	  if (certList.getModel().getSize() <=0  )
	  {
	  	return;
	  }
	  
	  int sel = certList.getSelectedIndex();
	  if (sel < 0)
	  {
	  	return;
	  }
	  CertDBItem certToExport = (CertDBItem)certListModel.getElementAt(sel);
	  
      ExportCDBCertDialog exportDialog = new ExportCDBCertDialog(FPMainFrame.parentFrame,certToExport);
      exportDialog.setVisible(true);
  }

  /**
   * deleteCert()
   * delete a certificate from CDB
   */
  void deleteCert()
  {
		/*
		**	Check on dati mancanti
		**
		*/
	  if (certList.getModel().getSize() <=0  )
	  {
	  	return;
	  }
	  
	// Asks for confirmation, showing the item's name and its validity period formatted with the
	// cert.date pattern from the configuration, and deletes only on a Yes answer. A CapiException
	// while reading the certificate or deleting shows a warning, but execution still continues to
	// store and populate.
	CertDBItem item = null;
	try {
		item  = (CertDBItem)certList.getSelectedValue();

		if (item == null) return;

		// Formato data
		String format = FPMainFrame.cfg.getElement( "cert.date", "dd/MM/yyyy 'h.' HH.mm.ss" );

		Certificate cert = item.getCertificate();
		
		int answer = Utils.showConfirmDialog(this, 
				FPMainFrame.dictionary.getString("CertDBDialog.DeleteCert.message") + "\n\n" +
				FPMainFrame.dictionary.getString("CertDBDialog.DeleteCert.Name") + " " + item.getName() + "\n" +
				FPMainFrame.dictionary.getString("CertDBDialog.DeleteCert.CertValidityFrom") + " " + cert.getValidityNotBefore(format) + " " + 
				FPMainFrame.dictionary.getString("CertDBDialog.DeleteCert.CertValidityTo") + " "  + cert.getValidityNotAfter(format), 
				FPMainFrame.dictionary.getString("CertDBDialog.DeleteCert.title"),JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		
		trace(">>> showConfirmDialog answer is " + answer);
		
		if(answer != JOptionPane.YES_OPTION)
			return;
		
		trace(">>> deleting item...");
		FPMainFrame.cdb.delete(item);
		trace(">>> successfully deleted");
	} catch(CapiException ex) {
		JOptionPane.showMessageDialog(this,ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage()),
				FPMainFrame.dictionary.getString("CertDBDialog.Error.title"),JOptionPane.WARNING_MESSAGE);
	}
	// Writes the database after the deletion attempt. If writing fails, the user is warned and
	// restoreCDB replaces the shared database with a fresh instance opened from its path before
	// the list is rebuilt.
	try {
		trace(">>> storing database...");
		FPMainFrame.cdb.store();
		trace(">>> successfully stored");
	} catch(CapiException ex) {
		JOptionPane.showMessageDialog(this,ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage()) + '\n' + FPMainFrame.dictionary.getString("CertDBDialog.restoring.message"),
				FPMainFrame.dictionary.getString("CertDBDialog.Error.title"),JOptionPane.WARNING_MESSAGE);
		restoreCDB();
	}
	
	trace("populating...");
	populate();
  }
  
  /**
   * Opens a new CertDB from FPMainFrame.cdb_path, with FPMainFrame.cdb_pwd passed through
   * Utils.decrypt, and assigns it to the shared FPMainFrame.cdb field. It is static and uses only
   * FPMainFrame state. On CertDBException the old instance stays in place and a warning appears
   * over the main frame.
   */
  static void restoreCDB() { 
		try {
			trace("[restoreCDB] restoring certDB...");
			FPMainFrame.cdb = new CertDB(FPMainFrame.cdb_path,Utils.decrypt(FPMainFrame.cdb_pwd),false);
			trace("[restoreCDB] certDB successfully restored");
		} catch(CertDBException excDB) {
			trace("[restoreCDB] CapiException " + excDB.getErrorCode() + " restoring DB: "+excDB.getMessage());
			JOptionPane.showMessageDialog(FPMainFrame.parentFrame,FPMainFrame.dictionary.getString("CertDBDialog.restore.failed.message")+'\n'+ApiMessages.getMsg(excDB.getErrorCode(), excDB.getMessage()),
					FPMainFrame.dictionary.getString("CertDBDialog.Error.title"),JOptionPane.WARNING_MESSAGE);
		}
 }
  
	/**
	 * Opens the details of the selected item: the certificate form when the new UI is active, or
	 * else the legacy ShowDBCertDialog, whose worker is started before the dialog is shown. Any
	 * exception from either path ends in a message box. The list is repopulated afterwards, except
	 * after the early return for an empty list.
	 */
	void showCertProperties()
	  {
			
			trace("[showCertProperties] view certificate details");
			/*
			**	Check on dati mancanti
			*/
		  if (certList == null || certList.getModel().getSize()<=0)
		  {
			  trace("[showCertProperties] unable to show it");
			  return;
		  }
		try {
		  CertDBItem item = null;
		  item = (CertDBItem)certList.getSelectedValue();
		  try {
		 
			trace("[showCertProperties] open certificate form");

			if (!FPMainFrame.bLegacyUI) {
				Utils.openFormCertificate(FPMainFrame.parentFrame, item.getCertificate());
			}
			else {
				ShowDBCertDialog prop = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
				ShowDBCertWK certWK= new ShowDBCertWK(prop, item);
				certWK.start();
				prop.setVisible(true);
			}
			
	     } catch (Exception e) {
	    	 e.printStackTrace();
	  		JOptionPane.showMessageDialog(this,e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
	     }
	   } catch(Exception ex) {
			JOptionPane.showMessageDialog(this,FPMainFrame.dictionary.getString("CertDBDialog.GenericError.message")
							+ ex.getMessage(),FPMainFrame.dictionary.getString("CertDBDialog.Error.title"),JOptionPane.WARNING_MESSAGE);
	   }
	   populate();
	  }
	
	/*
	* try to find if cdbi is into list and gets its position
	* @param cdbi CertDBItem
	* @param list array of CertDBItem
	* @param previous_sel int
	* @return int
	*/
	int findCDBItem(CertDBItem cdbi, CertDBItem[] list, int previous_sel) {
		// Checks previous_sel first, then scans from the start; a match means compareTo returns 0.
		// For example, an item selected at index 3 that moved to index 2 fails the first check and
		// is found by the scan, which returns 2. The result is -1 for a null item, a null or empty
		// list, no match, or an exception.
		if(cdbi==null)
			return -1;

		trace("finding item into list ");

		try {
			if(list==null || list.length<=0) {
				return -1;
			}
			
			if(previous_sel>=0 && previous_sel<list.length) {
				trace("is item into previous position? " + previous_sel);
				if(list[previous_sel].compareTo(cdbi)==0)
					return previous_sel;
			}
			
			trace("is item into other position? ");
			for(int i=0;i<list.length;i++) {
				if(list[i].compareTo(cdbi)==0) {
					return i;
				}
			}
		} catch(Exception ex){
			trace(ex.getMessage());
		}
		trace("finding item into list failed. ");
		return -1;
	}
	
	/*
	* Trace
	* @param msg String
	*/
	private static void trace(String msg) {
		// Every message goes to SaveOutput with a [CertDBDialog] prefix.
		SaveOutput.println("[CertDBDialog]"+msg);
	}

	/**
	 * When showing, pack sizes the dialog to its preferred size and it is centred on the screen;
	 * for example, a dialog packed to 600x500 on a 1920x1080 screen is placed at (660, 290).
	 * Because the dialog is modal, super.setVisible(true) blocks until the dialog is hidden.
	 */
	@Override
	public void setVisible(boolean b) {
		if ( b ) {
			this.pack();
			int xPos = (int) ( Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2 ) - this.getWidth() / 2;
			int yPos = (int) ( Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2 ) - this.getHeight() / 2;
			setLocation( new Point( xPos, yPos ) );
		}
		super.setVisible(b);
	}	
}
