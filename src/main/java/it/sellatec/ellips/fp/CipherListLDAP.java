/*
 * Builds and drives the recipients panel of the encryption dialog, where the user moves
 * certificates from the local certificate database and from LDAP search results into a recipients
 * table. Three table models are each kept in step with a vector: local certificates with
 * certificates, LDAP results with entries, and chosen recipients with recipients, so one selected
 * row index addresses both members of a pair. Searches run on the CiphLdapSearchCertWK worker
 * built with this panel; startSearch clears the results table and setResults appends to it.
 * addRecipient and setPKCStatus both resume a local Add Every round, so one of them must follow
 * each validation for that round to go on. The panel also holds the output file path, a file
 * chooser and a temporary copy used for preview.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.http.Verifier;
import it.sellatec.ellips.capi.ldap.LdapEntry;
import it.sellatec.ellips.capi.ldap.LdapException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/*
 * LDAP version of CipherList.
 */
public class CipherListLDAP extends CipherList {

	/**
	 * Starts a round that tries every local certificate in table order, one at a time; see
	 * validateEveryRecipient.
	 */
	JButton jButtonAddEvery = new JButton();
	/**
	 * Bordered box holding the LDAP search criteria, the Find button and the all-servers check
	 * box.
	 */
	JPanel jPanelFind = new JPanel();
	
	/**
	 * LDAP-side Add, Add Every and Properties buttons, acting on jTableEntries; they stay disabled
	 * when no LDAP server is configured.
	 */
	JButton jButtonAddLDAP= new JButton();
	JButton jButtonAddLDAPEvery= new JButton();
	JButton jButtonPropertiesLDAP = new JButton();

	/**
	 * Icon placed in jLabelFindIcon by startSearch and hidden again by stopSearch or
	 * resetOperation.
	 */
	ImageIcon imageFind = new ImageIcon(getClass().getResource("/images/ldap-search.gif"));
	ImageIcon imageImport = new ImageIcon(getClass().getResource("/images/fp_import_ldap.gif"));
	
	JLabel jLabelFindIcon = new JLabel();
	
	JLabel jLabelOperation = new JLabel();
	JLabel jLabelCriteria = new JLabel();
	JLabel jLabelCondition1 = new JLabel();
	// Check box to search all servers
	JCheckBox jCheckBoxAll = new JCheckBox();
	JComboBox jComboBoxField1 = new JComboBox();
	JComboBox jComboBoxCondition1 = new JComboBox();
	/**
	 * Search value typed by the user; Find refuses to start a search while it is empty.
	 */
	protected JTextField jTextFieldCondition1 = new JTextField();
	JButton jButtonFind = new JButton();
	JScrollPane jScrollEntries = new JScrollPane();
	JTable jTableEntries = new JTable();

	/**
	 * LDAP entries behind jTableEntries: element i is the entry shown in row i. This holds as long
	 * as rows are only appended by setResults after startSearch emptied the table, and each row is
	 * removed together with the element at the same index.
	 */
	private Vector entries = new Vector();	
	/**
	 * Every cell is read-only, so a double click selects a row and never starts editing.
	 */
	DefaultTableModel entriesTableModel = new DefaultTableModel() {
			public boolean isCellEditable(int rowIndex,int columnIndex) {
				return false;
			}
		}; 
	
	JLabel jLabelResults =  new JLabel();
	/**
	 * Created in the constructor; both stay null if that fails. verifier is passed to the
	 * certificate checks used when adding or showing LDAP certificates.
	 */
	HttpsClient https = null;
	Verifier verifier = null;
	JButton jButtonClose = new JButton();
	
	/*
	* Launches a query thread to wait for the call to obtain results without block the main UI.
	*/
	CiphLdapSearchCertWK searchWK = new CiphLdapSearchCertWK(this);
		
	/**
	 * Indicates that a full round Add Every button was started.
	 */		
	private boolean everyRecipient = false;

	/**
	 * Number of certificates to skip in an Add Every round.
	 * When a entry have some problems, it cannot be added to list.
	 */		
	private int everyRecipientRowsToSkip = 0;
	
	/**
	 * Indicates that a full round Add Every button was started.
	 */		
	private boolean everyLDAPRecipient = false;

	/**
	 * Number of LDAP entries to skip in an Add Every round.
	 * When a entry have some problems, it cannot be added to list.
	 */		
	private int everyLDAPRowsToSkip = 0;
	
	/** Creates the LDAP recipients panel. */
	public CipherListLDAP(CiphDialog parent) {
		// parent receives the dialog's frame and parentDialog the dialog itself; later dialogs and
		// casts in this class rely on both.
		try {
			this.parent = parent.getFrame();
			parentDialog = parent;
			// A CapiException while building the HTTPS client or verifier is shown in a warning
			// box and the panel is still built, leaving verifier null for later certificate
			// checks.
			try {
				https = new HttpsClient(FPMainFrame.cdb);
		        verifier = new Verifier(https);
				verifier.setMode(4, false, false, false, null);
			} catch (CapiException e) {
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(null,
			                                              "Exception :" +
			                                              e.getErrorCode() + " " +
			                                              e.getMessage(),
			                                              FPMainFrame.dictionary.
			                                              getString("LdapImportCertDialog.NoData.title"),
			                                              javax.swing.JOptionPane.
			                                              WARNING_MESSAGE);
			}
			// jbInit must run after parentDialog is set, because it casts parentDialog and reads
			// the LDAP server setting; populateLists then fills the combos. Any other exception is
			// only printed, which can leave the panel partly laid out.
			jbInit();
			populateLists();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads the list of LDAP condition.
	 * @return The list of LDAP conditions.
	 */	
	public String[] getConditions() {
		// The order here is the order shown in the condition combo; getSelectedCondition matches
		// the chosen text against the same dictionary keys, so the two must stay in sync.
		String conditions[] = new String[5];
		
		conditions[0] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_START_WITH");				
		conditions[1] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_CONTAIN");	
		conditions[2] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_END_WITH");	
		conditions[3] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_EQUAL");				
		conditions[4] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_NOT_CONTAIN");												
		
		return conditions;
	}		
	
	/**
	 * Populates Criteria list and Condition List.
	 */	
	public void populateLists(){
	
		// Only the Name field is offered, and getSelectedFields maps only Name to an attribute.
		jComboBoxField1.addItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.Name"));

		String []list = getConditions();
		
		// Items are appended without clearing the combos, so a second call would list every
		// condition twice.
		int i;
		for (i=0; i<list.length; i++)
			jComboBoxCondition1.addItem(list[i]);
		
		jComboBoxField1.setSelectedItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.Name"));		
	}
	
	/**
	 * Gets the list of LDAP fields.
	 * @return The list of LDAP fields.
	 */	
	public String[] getFields() {
		// Labels only; getSelectedFields has no mapping for EMail and would return null for it.
		String fields[] = new String[2];
		
		fields[0] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.Name");				
		fields[1] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.EMail");				
		
		return fields;
	}		
	
	/**
	 * True if the check box to search all servers is selected.
	 */
	public boolean isAllServer()
	{
		if (jCheckBoxAll==null) return false; // In case check box is not present in UI, return default value
		return jCheckBoxAll.isSelected();
	}	

	/**
	 * Gets LDAP server for Encryption recipient's certificates.
	 * @return LDAP server for Encryption recipient's certificates.
	 */	
	protected String getCipherCertsLDAPServer(){
		// Reads the configured server with null as default; when the all-servers box is selected,
		// its dictionary label replaces the setting.
		String server = FPMainFrame.cfg.getElement("ldap.cipher.certificates.server",null);
		
		if(isAllServer()) {// overrides property: if check box ALL is selected, the "all servers" label is used as server
			server = FPMainFrame.dictionary.getString("LdapImportCertDialog.jComboServer.All");
		}
		
		trace("[getSelectedServer] LDAP SERVER for Encryption certificate: " + server);
		
		// Blank values become null. Example: a setting of three spaces trims to length 0, so null
		// is returned, and jbInit then disables every LDAP control; with the all-servers box
		// selected, the label replaces the setting before this check, so the result is non-null
		// unless that label is blank.
		if(server!=null && server.trim().length()==0)
			server = null;
		
		return server;
	}	
	
	/*
	 * Regenerates a query thread to wait for the call to obtain results 
	 * without block the main UI.
	 */			
	void regenerateSearchThread() {
		// Replaces the worker with a fresh one bound to this panel; the Find handler calls this
		// when the current worker reports it was interrupted.
		searchWK = new CiphLdapSearchCertWK(this);
	}		

	/*
	 * Gets the condition selected by the user to by used to retrieve data from LDAP.
	 * param row Criteria row number.	 
	 */			
	protected int getSelectedCondition(int row) {
		// Maps the selected label to a numeric operator code by comparing it with each dictionary
		// label in turn, and the first equal label wins. Only row 1 has a combo, so condition is
		// read from jComboBoxCondition1 only when row is 1.
		String condition=null;
		
		if (row == 1)
			condition = (String)jComboBoxCondition1.getSelectedItem();
			
		if (condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_CONTAIN")) == 0)
			return 2;			
		if (condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_END_WITH")) == 0)
			return 4;
		if (condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_EQUAL")) == 0)
			return 0;
		// getConditions never puts the GTE, LIKE, LTE or NOT_EQUAL labels into the combo, so from
		// the UI only codes 5, 2, 4, 0 and 3 come back, for start-with, contains, ends-with, equal
		// and not-contains.
		if (condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_GTE")) == 0)
			return 7;
		if (condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_LIKE")) == 0)
			return 6;
		if (condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_LTE")) == 0)
			return 8;
		if (condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_NOT_CONTAIN")) == 0)
			return 3;
		if (condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_NOT_EQUAL")) == 0)
			return 1;
		if (condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_START_WITH")) == 0)
			return 5;
		
		// -1 means the label matched none of the known operators.
		return -1;
	}	

	/*
	 * Gets the LDAP field selected by the user where data are retrieved.
	 * param row Criteria row number.	 	
	 */			
	protected String getSelectedFields(int row) {
		// Translates the selected field label into an LDAP attribute name; only the Name label has
		// a mapping, to cn, and any other label yields null.
		String field=null;
		
		if (row == 1)
			field = (String)jComboBoxField1.getSelectedItem();
			
		if (field.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.Name")) == 0)
			return "cn";
		
		return null; 
	}	

	/*
	 * Sets query result data.
	 * @param entries LDAP entries list found with query.
	 */			
	void setResults(ArrayList<LdapEntry> entries) throws LdapException {
		
		// Copies the list into a Vector so both overloads share one code path; a null list is
		// refused with an LdapException instead of being treated as empty.
		Vector vec = new Vector();
		
		if (entries == null) throw new LdapException("null entries", 0x03e9);
		
		for (int iE=0; iE<entries.size(); iE++)
			vec.add(entries.get(iE));
		
		setResults(vec);
	}	
	
	/*
	 * Sets query result data.
	 * @param entries LDAP entries vector found with query
	 */			
 	protected void setResults(Vector entries) throws LdapException {
 		// Replaces entries with the given vector and appends one row per entry; the table is not
 		// cleared here, so rows match entries only when startSearch has emptied the table first.
 		trace("[setResults] Retrieved enries: "+entries.size());
 		this.entries = entries;
 		
 		Vector row = null;
 		
 		String[] parsedDN = null;
 		for (int i=0; i<entries.size(); i++) {
			row = new Vector();

 			// In the BANCAITALIA build profile the shown name is the subject CN of the entry's
 			// first certificate; in any other profile it is the CN part of the entry's DN.
 			if (FPMainFrame.buildProfile==FPMainFrame.BuildProfile.PROFILE_BANCAITALIA){
				parsedDN = parseRetrivedEntryBDI((LdapEntry)entries.elementAt(i));
 			}else{
 				parsedDN = parseRetrivedEntry((LdapEntry)entries.elementAt(i));
 			} 				
			// A null name is shown as an empty cell, so the row is still added and row i still
			// pairs with entry i.
			row.addElement(parsedDN[0]==null?"":parsedDN[0]);
			
 			// index is the row count before addRow, which is the position the new row takes.
 			int index = entriesTableModel.getRowCount();
			
			entriesTableModel.addRow(row);			
			entriesTableModel.fireTableRowsInserted(index , index);
		}
	}	
	
	/*
	 * Parses query results to get the CN.
	 * @param  LDAP entry retrieved by query.
	 * @return CN value parsed from entry's DN.
	 */	
	protected String[] parseRetrivedEntry(LdapEntry entry){
		// Splits the DN on commas, trims each part, and takes the first part that starts with
		// Utils.CN_LABEL, ignoring case; the text after the label becomes ret[0]. If no part
		// matches, ret[0] stays null. Only slot 0 is ever filled, and callers read only that slot.
		String cn = null;
		String mail = null;
		String[] ret={null,null};
		
		StringTokenizer tokenDN = new StringTokenizer(
				entry.getDistinguishedName(), ",");
		
		while (tokenDN.hasMoreTokens()){
			String currToken = tokenDN.nextToken().trim();
			
			if(currToken.toUpperCase().startsWith(Utils.CN_LABEL.toUpperCase())){
				ret[0]=currToken.substring(Utils.CN_LABEL.length() );
				break;
			}
		}
		return ret;
	}
	
	/*
	 * Parses query results to get names.
	 * @param  LDAP entry retrieved by query.
	 * @return Subject CN of the entry's certificate.
	 */	
	protected String[] parseRetrivedEntryBDI(LdapEntry entry) throws LdapException{
		// Reads the certificate at index 0 of the entry and returns its subject common name in
		// ret[0]. Any exception, such as an entry with no readable certificate, is printed and
		// leaves ret[0] null, which setResults shows as an empty cell.
		String[] ret={null,null};
		try 
		{
			byte[] cert = entry.getX509Certificate(0);
			Certificate x509 = new Certificate(cert);
			ret[0]= x509.getSubjectCommonName();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/*
	 * Starts an LDAP operation.
	 */			
	public void startSearch() {
		// Shows the search icon and removes rows from last to first, so each removeRow index is
		// still valid when used; entries is left alone here and is replaced by the next setResults
		// call.
		jLabelFindIcon.setIcon(imageFind);
		jLabelFindIcon.setVisible(true);
		
		for (int i=entriesTableModel.getRowCount()-1; i>=0; i--)
			entriesTableModel.removeRow(i);
		// One event for the whole table after the removals, so views refresh even when there were
		// no rows to remove.
		entriesTableModel.fireTableChanged( new TableModelEvent(entriesTableModel));
	}	

	/**
	 * Resets the current operation.
	 */	
	public void resetOperation() {
		// Clears the status text and hides the search icon.
		jLabelOperation.setText(" ");
		jLabelFindIcon.setVisible(false);
	}
	
	public void stopSearch()
	{
		jLabelFindIcon.setVisible(false);
	}
		
	/**
	 * Lays out the whole panel: the recipients area, with local certificates, search box, LDAP
	 * results and chosen recipients, goes in the centre, and the output file area goes below only
	 * when the parent has no current directory. It also wires each button to its handler. Several
	 * components used here are not declared in this class, and parentDialog must be a
	 * CiphDialogLDAP.
	 */
	private void jbInit() throws Exception {
		BorderLayout mainLayout = new BorderLayout();
		mainLayout.setVgap(10);
		this.setLayout(mainLayout);
		
		jPanelRecipients.setLayout(new GridBagLayout());
		jPanelDocument.setLayout(new GridBagLayout());
		
		jPanelRecipients.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		jPanelDocument.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		
		jLabelHeader.setFont(FPMainFrame.currentFont);
		jLabelHeader.setText(FPMainFrame.dictionary.getString("CipherList.Header.label"));
		
		jLabelHeaderSelected.setFont(FPMainFrame.currentFont);
		jLabelHeaderSelected.setText(FPMainFrame.dictionary.getString("CipherList.HeaderSelected.label"));
		
		jLabelResults.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelResults.label"));
		jLabelResults.setFont(FPMainFrame.currentFont);
		
		jButtonAdd.setFont(FPMainFrame.currentFont);
		jButtonAdd.setText(FPMainFrame.dictionary.getString("CipherList.jButtonAdd.label"));
		// Add only starts validation of the selected local certificate; the row moves to the
		// recipients list later, in addRecipient.
		jButtonAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { validateRecipient(); }
		});		
		
		jButtonAddEvery.setFont(FPMainFrame.currentFont);
		jButtonAddEvery.setText(FPMainFrame.dictionary.getString("CipherList.jButtonAddEvery.label"));
		jButtonAddEvery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { validateEveryRecipient(); }
		});		

		jButtonRemove.setFont(FPMainFrame.currentFont);
		jButtonRemove.setText(FPMainFrame.dictionary.getString("CipherList.jButtonRemove.label"));
		jButtonRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { delRecipient(); }
		});
				
		jButtonProperties.setFont(FPMainFrame.currentFont);
		jButtonProperties.setText(FPMainFrame.dictionary.getString("CipherList.jButtonProperties.label"));
		jButtonProperties.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { verifyRecipientCert(); }
		});				

		jButtonView.setFont(FPMainFrame.currentFont);
		jButtonView.setText(FPMainFrame.dictionary.getString("CipherList.jButtonView.label"));
		jButtonView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { showPreview(); }
			});					

		jButtonSEBrowse.setFont(FPMainFrame.currentFont);
		jButtonSEBrowse.setText(FPMainFrame.dictionary.getString("CipherList.jButtonSEBrowse.label"));
		jButtonSEBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { browseFiles(); }
		});		

		// The LDAP buttons reuse the same labels as the local ones but act on the search results
		// table.
		jButtonAddLDAP.setFont(FPMainFrame.currentFont);
		jButtonAddLDAP.setText(FPMainFrame.dictionary.getString("CipherList.jButtonAdd.label"));
		jButtonAddLDAP.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { addLDAPEntryCerts(); }
		});		
		
		jButtonAddLDAPEvery.setFont(FPMainFrame.currentFont);
		jButtonAddLDAPEvery.setText(FPMainFrame.dictionary.getString("CipherList.jButtonAddEvery.label"));
		jButtonAddLDAPEvery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { addEveryLDAPEntryCerts(); }
		});		
		
		jButtonPropertiesLDAP.setFont(FPMainFrame.currentFont);
		jButtonPropertiesLDAP.setText(FPMainFrame.dictionary.getString("CipherList.jButtonProperties.label"));
		jButtonPropertiesLDAP.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { verifyRecipientCertLDAP(); }
		});				
		
		// Shared preferred viewport size for all three tables: 100 pixels high, with width 0 so
		// the layout decides the width.
		Dimension tableDim = new Dimension(0, 100);
		
		jLabelSEPath.setFont(FPMainFrame.currentFont);
		jLabelSEPath.setText(FPMainFrame.dictionary.getString("CipherList.jLabelSEPath.label"));

		jTextFieldSEPath.setFont(FPMainFrame.currentFont);
		jTextFieldSEPath.setColumns(45);		

		// getColumn(0) below works only because addColumn has already run on the model this table
		// uses, which creates the table's first column.
		jTableCertificatesList.setModel(certificatesTableModel);
		certificatesTableModel.addColumn(FPMainFrame.dictionary.getString("CipherList.CertificatesTable.label1"));
		jTableCertificatesList.setFont(FPMainFrame.currentFont);
		jTableCertificatesList.setBackground(Color.white);
		jTableCertificatesList.setEnabled(true);
		jTableCertificatesList.setShowHorizontalLines(true);
		jTableCertificatesList.setShowVerticalLines(true);
		jTableCertificatesList.setPreferredScrollableViewportSize(tableDim);
		jTableCertificatesList.setRowSelectionAllowed(true);
		jTableCertificatesList.getTableHeader().setReorderingAllowed( false );
		jTableCertificatesList.getTableHeader().setFont(FPMainFrame.currentFont);
		jTableCertificatesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				
		TableColumn column = jTableCertificatesList.getColumnModel().getColumn(0);
		column.setPreferredWidth(50);
	
		jTableRecipientsList.setModel(recipientsTableModel);
		recipientsTableModel.addColumn(FPMainFrame.dictionary.getString("CipherList.RecipientsTable.label1"));
		jTableRecipientsList.setFont(FPMainFrame.currentFont);
		jTableRecipientsList.setBackground(Color.white);
		jTableRecipientsList.setEnabled(true);
		jTableRecipientsList.setShowHorizontalLines(true);
		jTableRecipientsList.setShowVerticalLines(true);
		jTableRecipientsList.setPreferredScrollableViewportSize(tableDim);
		jTableRecipientsList.setRowSelectionAllowed(true);
		jTableRecipientsList.getTableHeader().setReorderingAllowed( false );
		jTableRecipientsList.getTableHeader().setFont(FPMainFrame.currentFont);
		jTableRecipientsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		column = jTableRecipientsList.getColumnModel().getColumn(0);
		column.setPreferredWidth(50);
		
		jScrollPanelCertificatesList.setBorder(null);
		jScrollPanelCertificatesList.setDoubleBuffered(true);
		jScrollPanelCertificatesList.setFont(FPMainFrame.currentFont);
        jScrollPanelCertificatesList.getViewport().add(jTableCertificatesList, null);
		
		jScrollPanelRecipientsList.setBorder(null);
		jScrollPanelRecipientsList.setDoubleBuffered(true);
		jScrollPanelRecipientsList.setFont(FPMainFrame.currentFont);
        jScrollPanelRecipientsList.getViewport().add(jTableRecipientsList, null);
        
        jPanelFind.setLayout(new GridBagLayout());

		Color LIGHTBLUE = new Color(0.0f, 0.3f, 0.6f);
		
		jPanelFind.setBorder(BorderFactory.createLineBorder(LIGHTBLUE));
  	    
  		jLabelFindIcon.setVisible(false);
  		
		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelOperation.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// Check box to search all servers, shown only in the BANCAITALIA profile
		jCheckBoxAll.setVisible(false);
		jCheckBoxAll.setSelected(false);
		jCheckBoxAll.setText(FPMainFrame.dictionary.getString("CipherList.checkBoxAll"));
		
		// In the BANCAITALIA profile the box starts selected, so getCipherCertsLDAPServer returns
		// the all-servers label. Toggling the box rebuilds the criteria label from whatever server
		// is then current.
		if(FPMainFrame.buildProfile==FPMainFrame.BuildProfile.PROFILE_BANCAITALIA){
			jCheckBoxAll.setSelected(true);
			jCheckBoxAll.setVisible(true);
			jCheckBoxAll.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					String serverLabel = getCipherCertsLDAPServer();
					
					if (serverLabel != null)
						serverLabel = FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelServer.label") + " " + serverLabel + " - ";
					
					jLabelCriteria.setText((serverLabel == null) ? FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelCriteria.label") : serverLabel + FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelCriteria.label")  );	
					
				}
			});
		}
		
		// Example: with server S the criteria label reads the server label, a space, S, " - " and
		// then the criteria text; with no server only the criteria text is shown.
		String serverLabel = getCipherCertsLDAPServer();
		
		if (serverLabel != null)
			serverLabel = FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelServer.label") + " " + serverLabel + " - ";
		
		jLabelCriteria.setText((serverLabel == null) ? FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelCriteria.label") : serverLabel + FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelCriteria.label")  );
		jLabelCriteria.setFont(FPMainFrame.currentFont);
		
		jLabelCondition1.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelCondition1.label"));
		jLabelCondition1.setFont(FPMainFrame.currentFont);
		
		jComboBoxField1.setFont(FPMainFrame.currentFont);
		
		jComboBoxCondition1.setFont(FPMainFrame.currentFont);
		jTextFieldCondition1.setFont(FPMainFrame.currentFont);
		jTextFieldCondition1.setColumns(6);
		
		jButtonFind.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jButtonFind.label"));
		jButtonFind.setFont(FPMainFrame.currentFont);
		jButtonFind.addActionListener(new ActionListener() {
			// An empty search value shows a warning and starts nothing. Otherwise a new worker
			// replaces the current one only if it reports being interrupted, and start is called
			// only when the worker is not alive, so pressing Find during a running search does not
			// start a second one.
			public void actionPerformed(ActionEvent e) {
				
				// if no value is provided, show an alert
				if (jTextFieldCondition1.getText().length() == 0) {
					javax.swing.JOptionPane.showMessageDialog(null,
			                                                  FPMainFrame.dictionary.
			                                                  getString("LdapImportCertDialog.NoData.message"),
			                                                  FPMainFrame.dictionary.
			                                                  getString("LdapImportCertDialog.NoData.title"),
			                                                  javax.swing.JOptionPane.
			                                                  WARNING_MESSAGE);
					return;
				}
				
				if (searchWK.isInterrupted())
					regenerateSearchThread();
				
				if (!searchWK.isAlive())
					searchWK.start();
			};
		});
	    		
	    // The results table has one column holding the name parsed for each entry.
	    entriesTableModel.addColumn(FPMainFrame.dictionary.getString("LdapImportCertDialog.jTableEntries.label1"));
		
	    jTableEntries.setFont(FPMainFrame.currentFont);
		jTableEntries.setEnabled(true);
	    jTableEntries.setModel(entriesTableModel);
	    jTableEntries.setShowHorizontalLines(true);
	    jTableEntries.setShowVerticalLines(true);
	    jTableEntries.setPreferredScrollableViewportSize(tableDim);
	    jTableEntries.setRowSelectionAllowed(true);
	    jTableEntries.getTableHeader().setReorderingAllowed( false );
	    jTableEntries.getTableHeader().setFont(FPMainFrame.currentFont);
		jTableEntries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
	    jScrollEntries.setDoubleBuffered(true);
	    jScrollEntries.setFont(FPMainFrame.currentFont);
	    jScrollEntries.getViewport().add(jTableEntries, null);		    
	    
		// Search box grid: the criteria label spans row 0, field, condition and value share row 1,
		// and the check box and Find button sit in row 2.
		jPanelFind.add(jLabelCriteria, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 8, 2, 8), 0, 0));
		jPanelFind.add(jLabelCondition1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 8, 1, 1), 0, 0));
		jPanelFind.add(jComboBoxField1, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 1), 8, 5));
		jPanelFind.add(jComboBoxCondition1, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 1), 8, 5));
		jPanelFind.add(jTextFieldCondition1, new GridBagConstraints(3, 1, 1, 1, 1.0, 1.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 8), 8, 5));
		
		jPanelFind.add(jButtonFind, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 80, 3, 8), 0, 0));
		jPanelFind.add(jCheckBoxAll, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 8), 8, 5));
				
		// With no configured server every search and LDAP control is disabled and the results
		// header is removed; setEnabled later leaves the LDAP buttons alone in that case, so they
		// stay disabled.
		if (getCipherCertsLDAPServer() == null) {
			jLabelCriteria.setEnabled(false);
			jLabelCondition1.setEnabled(false);
			jComboBoxField1.setEnabled(false);
			jComboBoxCondition1.setEnabled(false);
			jTextFieldCondition1.setEnabled(false);
			jButtonFind.setEnabled(false);
			
			jButtonAddLDAP.setEnabled(false);
			jButtonAddLDAPEvery.setEnabled(false);
			jButtonPropertiesLDAP.setEnabled(false);
			
			jScrollEntries.setEnabled(false);
			jLabelResults.setEnabled(false);
			jTableEntries.setEnabled(false);
			
			jCheckBoxAll.setEnabled(false);
			
			jTableEntries.setTableHeader(null);
		}		
		
		jPanelRecipients.add(jLabelHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 5, 5, 10), 0, 0));
		
		// row 0-1-2-3
		jPanelRecipients.add(jScrollPanelCertificatesList, new GridBagConstraints(0, 1, 1, 10, 1.0, 1.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		// Column 1 holds the buttons beside the list they act on: rows 1 to 3 for the local list,
		// and rows 15 to 18 for the LDAP results and the search icon.
		jPanelRecipients.add(jButtonAdd, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, -3));	       
        jPanelRecipients.add(jButtonAddEvery, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, -3));	       
        jPanelRecipients.add(jButtonProperties, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, -3));
		
        // row 0-25
		jPanelRecipients.add(jLabelHeaderSelected, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 10, 5, 10), 0, 0));
		// The recipients list spans rows 1 to 24 in columns 2 and 3, beside both source lists,
		// with Remove placed under it in row 25.
		jPanelRecipients.add(jScrollPanelRecipientsList, new GridBagConstraints(2, 1, 2, 24, 1.0, 1.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 10), 0, 0));

		jPanelRecipients.add(jButtonRemove, new GridBagConstraints(3, 25, 1, 1, 0.0, 0.0
              ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 130, 2, 10), 0, -3));

		// row 11-12-13
		jPanelRecipients.add(jPanelFind, new GridBagConstraints(0, 11, 2, 3, 1.0, 1.0
	            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
		// row 14
		jPanelRecipients.add(jLabelResults, new GridBagConstraints(0, 14, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 5, 5, 0), 0, -3));
		// row 15-25
		jPanelRecipients.add(jScrollEntries, new GridBagConstraints(0, 15, 1, 10, 1.0, 1.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		jPanelRecipients.add(jButtonAddLDAP, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, -3));	       
		jPanelRecipients.add(jButtonAddLDAPEvery, new GridBagConstraints(1, 16, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, -3));	       
		jPanelRecipients.add(jButtonPropertiesLDAP, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, -3));
 		jPanelRecipients.add(jLabelFindIcon, new GridBagConstraints(1, 18, 1, 2, 0.0, 0.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 1, 4, 8), 0, 0));
		
	    jPanelDocument.add(jLabelSEPath, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0
                                                       ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
	    jPanelDocument.add(jTextFieldSEPath, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                                                       ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 0, 5), 0, 0));
	    jPanelDocument.add(jButtonSEBrowse, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                                                       ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 3), 0, 0));
		jPanelDocument.add(jButtonView, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 10), 0, 0));

	    jPanelDocument.add(jPanelFormat, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0
	            ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
    
	    add(jPanelRecipients, java.awt.BorderLayout.CENTER);
	    
	    // The output file area is added only when the parent dialog has no current directory name;
	    // this cast fails unless parentDialog is a CiphDialogLDAP.
	    if ( ((CiphDialogLDAP)parentDialog).currentDirName == null)
	    	add(jPanelDocument, java.awt.BorderLayout.SOUTH);
	}
	
	/*
	 * Enables or disables the panel controls.
	 * @param enabled Enables / disables the controls.
	 */
	public void setEnabled(boolean enabled) {
		// Switches the panel's own controls instead of only the container. The LDAP buttons change
		// only when a server is configured, so a panel without a server never enables them.
		jTableCertificatesList.setEnabled(enabled);
		jTableRecipientsList.setEnabled(enabled);
		jButtonAdd.setEnabled(enabled);
		jButtonAddEvery.setEnabled(enabled);
		jButtonRemove.setEnabled(enabled);
		jButtonProperties.setEnabled(enabled);

		if (getCipherCertsLDAPServer() != null) {
			jButtonAddLDAP.setEnabled(enabled);
			jButtonAddLDAPEvery.setEnabled(enabled);
			jButtonPropertiesLDAP.setEnabled(enabled);
		}

		jButtonSEBrowse.setEnabled(enabled);
		jButtonView.setEnabled(enabled);
		jTextFieldSEPath.setEnabled(enabled);
		
		// The DER and PEM choices are disabled whatever the argument is, even when enabled is
		// true.
		jRadioButtonDER.setEnabled(false);
		jRadioButtonPEM.setEnabled(false);
	}

	/*
	 * Reads local file name for encryption.
	 */
	void browseFiles() {
		// Captures the current look and feel first so it can be put back after the dialog. With
		// bForceFileChooserNimbus set, the chooser is refreshed under Nimbus, and any failure to
		// switch is ignored, leaving the current look in place.
		javax.swing.LookAndFeel previousLF = javax.swing.UIManager.getLookAndFeel();
		JFileChooser fd = new JFileChooser();
		
		// Force Nimbus UI on the Swing JFileChooser
		try {
			if(FPMainFrame.bForceFileChooserNimbus) {
				
				fd.updateUI();
				
				// Set Nimbus on File Chooser
				javax.swing.UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				
				FileProtector.refreshUI(fd, false);
			}
			
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			// Ignore
		}

		// The start folder comes from VerifyDialog, and the preset selection is the current output
		// filename.
		this.fileSearchPath = VerifyDialog.getVerifyFolder();
		
		// Two filters, for the signed and the ciphered extensions, read from configuration with
		// p7m and p7e as defaults.
		FPFileFilter filter = new FPFileFilter();
		filter.addExtension(FPMainFrame.cfg.getElement("signed.extension", "p7m"));
		filter.setDescription(FPMainFrame.dictionary.getString("InputFile.SignedExtension.label"));
		fd.addChoosableFileFilter(filter);
		
		filter = new FPFileFilter();
		filter.addExtension(FPMainFrame.cfg.getElement("ciphered.extension", "p7e"));
		filter.setDescription(FPMainFrame.dictionary.getString("InputFile.CipheredExtension.label"));
		fd.addChoosableFileFilter(filter);
		
		fd.setDialogTitle(FPMainFrame.dictionary.getString("CipherList.FileDialog.title"));
		fd.setFont(FPMainFrame.currentFont);
		trace("[browseFiles] Setting browsing dir to: " + fileSearchPath);
		fd.setCurrentDirectory(new File(fileSearchPath));
		fd.setSelectedFile(new File(filename));
    	fd.setMultiSelectionEnabled(false);

        fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
        // With the file selector option on, custom file and file-system views are set on this
        // chooser, and the same file-system view is given to FPMainFrame.fileSelector.
        if (FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)) {
			FPFileView fpFV = new FPFileView();
			FPFileSystemView fpSV = new FPFileSystemView();
			
			FPMainFrame.fileSelector.setFileSystemView(fpSV);
			fd.setFileView(fpFV);
			fd.setFileSystemView(fpSV);
		}
			
        int returnVal = JFileChooser.APPROVE_OPTION;

			// The look and feel is restored right after the dialog closes, before the result is
			// used.
			returnVal = fd.showOpenDialog(this);
			try {
				if(FPMainFrame.bForceFileChooserNimbus)
					javax.swing.UIManager.setLookAndFeel(previousLF);
			} catch (UnsupportedLookAndFeelException e1) {
				//Ignore
			}
		// On cancel or error the earlier path text is put back, with an empty string replacing
		// null.
		String prev = jTextFieldSEPath.getText();
		if (returnVal == JFileChooser.APPROVE_OPTION)
			jTextFieldSEPath.setText(fd.getSelectedFile().getAbsolutePath());
		else
			jTextFieldSEPath.setText(prev != null ? prev : "");
		trace("[browseFile] Directory parent: "+fd.getSelectedFile().getParent());
		    
		// The parent folder of the chooser's selected file is stored as the last save path.
		if (fd.getSelectedFile() != null) {
			FPMainFrame.LAST_SIGN_SAVE_PATH = fd.getSelectedFile().getParent();
		}						
	}

	/*
	 * Loads in memory x509 certificate found in DB.
	 */
	protected void loadCertificates() throws CapiException {
		// Resets both certificates and recipients, then fills the local table from the certificate
		// database; the second list argument depends on ALLOW_CIPH_NO_CRITICAL. The array is
		// sorted first, so table row i and certificates element i hold the same item. Rows already
		// in certificatesTableModel are not removed here.
		certificates = new Vector();
		recipients = new Vector();
		CertDBItem cc[] = null;
		if (!FPMainFrame.cfg.getBinElement(FPConfigFile.ALLOW_CIPH_NO_CRITICAL, false))
			cc = FPMainFrame.cdb.list(1, 28);
		else
			cc = FPMainFrame.cdb.list(1, 62);
	
		Arrays.sort(cc);
		
		for (int i=0; i<cc.length; i++) {
			Vector row = new Vector();
			row.add(cc[i]);
			certificatesTableModel.addRow(row);
			int line = certificatesTableModel.getRowCount(); 
			certificatesTableModel.fireTableRowsInserted(line , line);
			certificates.addElement(cc[i]);
		}
	}
			
	/**
	 * Drives the local Add Every round one certificate at a time by selecting the row at index
	 * everyRecipientRowsToSkip and validating it. Each add removes that row so the next one moves
	 * into the same index, and each failure raises the skip count through setPKCStatus. Example,
	 * three rows with the second failing: select 0, add (two left); select 0, fail, skip 1; select
	 * 1, add (one left); now 1 <= 1, so the round ends and both fields reset.
	 */
	private void validateEveryRecipient() {
		
		if (certificates.isEmpty() || jTableCertificatesList.getRowCount() <= 0 || jTableCertificatesList.getRowCount() <= everyRecipientRowsToSkip) {
			everyRecipient = false;
			everyRecipientRowsToSkip = 0;
			return;
		}
		
		everyRecipient = true;
		jTableCertificatesList.changeSelection(everyRecipientRowsToSkip, 0, false, false);
		validateRecipient();
	}
	
	/**
	 * Validation runs on a ShowDBCertWK worker with a non-modal dialog, so this method returns at
	 * once; nothing is added here, and the row moves only when addRecipient runs later.
	 */
	private void validateRecipient() {
		int row = jTableCertificatesList.getSelectedRow();
		if (row < 0)
			return;
		
		CertDBItem item = ((CertDBItem)certificates.elementAt(row));
		ShowDBCertDialog certDialog = new ShowDBCertDialog(parentDialog, false);
		ShowDBCertWK worker = new ShowDBCertWK(certDialog, parentDialog, this, item);
		worker.start();
	}
	
	/*
	 * Adds new certificates to use for encryption.
	 */
	public void addRecipient() {
		// Moves the selected row's data to the recipients table and removes it from the local
		// table and vector at the same index, keeping both pairs aligned. The entry is marked as
		// not from LDAP, so delRecipient returns it to the local list. During an Add Every round
		// the next certificate is tried at once, before the done check.
		int row = jTableCertificatesList.getSelectedRow();
		if (row < 0)
			return;
		
		recipientsTableModel.addRow(certificatesTableModel.getDataVector().elementAt(row));
		certificatesTableModel.removeRow(row);
		recipients.addElement(new RecipientEntry((CertDBItem)certificates.elementAt(row), false, null));
		certificates.removeElementAt(row);
		
		if (everyRecipient) {
			validateEveryRecipient();
		}
		
		// The done operation is enabled as soon as one recipient exists; this cast requires a
		// CiphDialogLDAP parent.
		if (countRecipients() > 0) {
			((CiphDialogLDAP)parentDialog).enableDoneOperation();
		}
	}

	/*
	 * Removes certificates from certificates to use for encryption.
	 */
	private void delRecipient() {
		// Removes the selected recipient and returns it to its source. A local certificate goes to
		// the end of the local table and vector, without sorting. An LDAP entry goes to the end of
		// the results table and entries, named by the CN in its DN. The recipients element is
		// removed last because both branches still read it by row.
		int row = jTableRecipientsList.getSelectedRow();
		if (row < 0)
			return;
		
		recipientsTableModel.removeRow(row);
		
		RecipientEntry re = (RecipientEntry)recipients.elementAt(row);
		
		if (!re.fromLDAP) {
			Vector v = new Vector();
			v.add(((RecipientEntry)recipients.elementAt(row)).cdb);
			certificatesTableModel.addRow(v);
			certificates.addElement(((RecipientEntry)recipients.elementAt(row)).cdb);
			int line = certificatesTableModel.getRowCount(); 
			certificatesTableModel.fireTableRowsInserted(line , line);
		}
		else {
			LdapEntry entry =((RecipientEntry)recipients.elementAt(row)).ldapEntry;
			
 			Vector v = new Vector();

			String[] parsedDN = parseRetrivedEntry(entry);
			
			v.addElement(parsedDN[0]==null?"":parsedDN[0]);

			entriesTableModel.addRow(v);
			
			entries.addElement(entry);
				
 			int index = entriesTableModel.getRowCount();
			
			entriesTableModel.fireTableRowsInserted(index , index);
		}
		
		recipients.removeElementAt(row);
		
		// With no recipients left the done operation is disabled; for a SignDialog parent this
		// happens only when it also has no signers.
		if (countRecipients() == 0) {
			if (parentDialog instanceof SignDialog) {
				if (((SignDialog)parentDialog).jPanelSignersList.countSigners() == 0)
					parentDialog.disableDoneOperation();
			}
			else
				((CiphDialogLDAP)parentDialog).disableDoneOperation();		
		}
	}

	/*
	 * Returns the number of recipients selected for encryption.
	 * @return Number of recipients selected for encryption.
	 */
	public int countRecipients() {  
		// Counts table rows rather than the recipients vector; addRecipient, addLDAPEntryCerts and
		// delRecipient change both together.
		return jTableRecipientsList.getRowCount();
	}
	
	/*
	 * Returns list of certificates assigned as recepients for encryption.
	 * @return List of certificates assigned as recepients for encryption.
	 */
	public Vector getRecipients() {
		// Returns the live vector of RecipientEntry objects, not a copy, so callers see any later
		// change.
		return recipients;
	}
	
	/*
	 * Handler for UI manipulation.
	 * @param nextStatus Status for next step.	 
	 */
	void nextStep(int nextStatus) {
	
		// Status 2 only writes a trace; status 3 also enables the done operation; any other value
		// is ignored.
		switch (nextStatus) {
			case 2:
				trace("status: CIPH ENVELOPE");
				break;
			case 3:
				trace("status: CAN SAVE ENV");
				((CiphDialogLDAP)parentDialog).enableDoneOperation();				
				break;
		}
		
	}

	/*
	 * Shows UI to display certificate data for recipient selected.
	 */
	private void verifyRecipientCert() {
			// Shows details of the selected local certificate without adding it. The worker is
			// started before the modal dialog opens, because setVisible(true) blocks here until
			// the dialog closes. A certificate that cannot be read gives a not-valid warning.
			int row = jTableCertificatesList.getSelectedRow();
			trace("row nr  " + row);

			if (row == -1) {
				JOptionPane.showMessageDialog(this,
						FPMainFrame.dictionary.getString("CipherList.Warning.NoCertificates"),
						FPMainFrame.dictionary.getString("CipherList.Warning.title"),
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			try {
				CertDBItem item = ((CertDBItem) certificates.elementAt(row));

				Certificate cert = item.getCertificate();

				ShowDBCertDialog certDialog = new ShowDBCertDialog(parentDialog,true);

				ShowDBCertWK workerCertDetail = new ShowDBCertWK(certDialog, cert);
				workerCertDetail.start();

				// It will be a modal dialog
				certDialog.setVisible(true);
			} catch (CapiException e) {
				trace("[verifySignerCert] Capi Exception "+e.getErrorCode()+": "+e.getMessage());
				JOptionPane.showMessageDialog(this,
						FPMainFrame.dictionary.getString("CipherList.Error.CertNotValid"),
						FPMainFrame.dictionary.getString("CipherList.Error.title"),
						JOptionPane.WARNING_MESSAGE);
			}
	}
	
	/*
	 * Shows UI to display certificate given.
	 * @param item Certificate data to display.
	 */
	private void showItem(CertDBItem item) {
		// The outer try handles a CapiException from reading the certificate; the inner one
		// catches any failure while displaying it and shows that failure's message. bLegacyUI
		// chooses the modal ShowDBCertDialog over Utils.openFormCertificate.
		try{
			Certificate cert = item.getCertificate();			
			
            try {
            	if (!FPMainFrame.bLegacyUI)
            		Utils.openFormCertificate(FPMainFrame.parentFrame, cert);
            	else {
					ShowDBCertDialog certDialog = new ShowDBCertDialog(parentDialog, true);
					
					ShowDBCertWK workerCertDetail = new ShowDBCertWK(
							certDialog, cert);
					workerCertDetail.start();

					// It will be a modal dialog
					certDialog.setVisible(true);
					
            	}
			} catch (Exception e) {
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(this,
						e.getMessage(),
						"Error",
						javax.swing.JOptionPane.ERROR_MESSAGE);
			} 												
			
		} catch (CapiException e) {
			trace("[verifySignerCert] Capi Exception "+e.getErrorCode()+": "+e.getMessage());
			JOptionPane.showMessageDialog(this,
					FPMainFrame.dictionary.getString("CipherList.Error.CertNotValid"),
					FPMainFrame.dictionary.getString("CipherList.Error.title"),
					JOptionPane.WARNING_MESSAGE);
		}
	}
	
   /*
	* Shows UI to display certificate data for selected LDAP entry.
	*/
	public void verifyRecipientCertLDAP() {

		// Shows details of the certificate in the selected search result. Unlike addLDAPEntryCerts
		// it uses checkCertificate, which shows no warning when the check fails; in that case
		// nothing is displayed.
		if ( jTableEntries == null ) 
			return;
			   
		int row = jTableEntries.getSelectedRow();
		trace("row nr  " + row);

		if (row == -1) {
			JOptionPane.showMessageDialog(this,
					FPMainFrame.dictionary.getString("CipherList.Warning.NoCertificates"),
					FPMainFrame.dictionary.getString("CipherList.Warning.title"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		trace("[addLDAPEntryCerts] Getting selected row...");
		// A selection past the last row is cleared, and an empty entries vector also ends here
		// without a message.
		if (row >= jTableEntries.getRowCount()) {
			jTableEntries.clearSelection();
			return;
		}

		if (entries.size() == 0) 
			return;
		
		LdapEntry entry = (LdapEntry)entries.elementAt(row);
		
		try {
				
			// Only the first certificate of the entry is used. A missing one is turned into an
			// exception so that both kinds of failure end in a catch that prints only when logging
			// is on.
			byte[] cert = entry.getX509Certificate(0);
			if (cert == null)
				throw new Exception("Entry has not certificate");															
		
			try {
				
				Certificate x509 = new Certificate(cert);
				
				CertDBItem cdbi = checkCertificate(x509, cert);
				if (cdbi != null) {
					showItem(cdbi);			
				}
				
			} catch (CapiException e) {
		        if(SaveOutput.isLogginActive())
					e.printStackTrace();
			}
	
		} catch (Exception ex) {
	        if(SaveOutput.isLogginActive())
				ex.printStackTrace();
        } 			
	}
	   
   /*
	* Adds every certificate of LDAP entry selected to list of recepients.
	*/
	public void addEveryLDAPEntryCerts() {

		// LDAP version of validateEveryRecipient, but synchronous: addLDAPEntryCerts calls back
		// here after each entry, so a round runs as nested calls, one level per entry, until the
		// skip count reaches the row count. Each added entry leaves the table, and each refused,
		// duplicate or failing entry raises everyLDAPRowsToSkip by one. Example, two entries with
		// the first already a recipient: select 0, duplicate, skip 1; select 1, added, one row
		// left; 1 <= 1 ends the round and resets it.
		if ( jTableEntries == null ) 
			return;
		
		trace("[addEveryLDAPEntryCerts] ...");
							
		if (entries.isEmpty() || jTableEntries.getRowCount() <= 0 || jTableEntries.getRowCount() <= everyLDAPRowsToSkip) {
			everyLDAPRecipient = false;
			everyLDAPRowsToSkip = 0;
			return;
		}
		
		everyLDAPRecipient = true;
		jTableEntries.changeSelection(everyLDAPRowsToSkip, 0, false, false);
		addLDAPEntryCerts();
	}

   /*
	* Adds selected certificate of LDAP entry selected to list of recepients.
	*/
	public void addLDAPEntryCerts() {

		// An invalid selection also ends any Add Every round by resetting its flag and skip count.
		if ( jTableEntries == null ) 
			return;
		
		trace("[addLDAPEntryCerts] Getting selected row...");
		int row = jTableEntries.getSelectedRow();
		if (row < 0 || row >= jTableEntries.getRowCount() || entries.size() == 0) {
			jTableEntries.clearSelection();
			everyLDAPRecipient = false;
			everyLDAPRowsToSkip = 0;
			return;
		}
			
		LdapEntry entry = (LdapEntry)entries.elementAt(row);
		
		try {
				
			// checkCertificateValid warns the user and returns null when the verifier rejects the
			// certificate; a null result counts as a skipped row in a round.
			byte[] cert = entry.getX509Certificate(0);
			if (cert == null)
				throw new Exception("Entry has not certificate");															
		
			try {
				
				Certificate x509 = new Certificate(cert);
				
				CertDBItem cdbi = checkCertificateValid(x509, cert);
				if (cdbi != null) {
										
					Vector v = new Vector();
					v.add(cdbi);
					
					RecipientEntry re = new RecipientEntry(cdbi, true, entry);
					
					// Duplicates are found by comparing certificate bytes with every recipient, so
					// the same certificate reached through two entries is added once.
					if (!isInRecipients(re)) {
						
						// Adding the recipient and its row, and removing the result row and the
						// entries element at the same index, happen together so both pairs stay
						// aligned.
						recipients.addElement(re);
						trace("[addLDAPEntryCerts] Added LDAP recipient "+cdbi.getName());
					
						recipientsTableModel.addRow(v);
						int line = recipientsTableModel.getRowCount(); 
						recipientsTableModel.fireTableRowsInserted(line , line);						

						entriesTableModel.removeRow(row);
						entries.removeElementAt(row);
					}
					else {
						javax.swing.JOptionPane.showMessageDialog(null, FPMainFrame.dictionary.getString("LdapImportCertDialog.msg.recipient.present"), 
								FPMainFrame.dictionary.getString("LdapImportCertDialog.AddRecipient.title"), 
								javax.swing.JOptionPane.WARNING_MESSAGE);
						
						if (everyLDAPRecipient)
							everyLDAPRowsToSkip++;						
					}
									
				}
				else { // client has aborted or validation of cert is KO ...
					if (everyLDAPRecipient)
						everyLDAPRowsToSkip++;
				}
				
			} catch (CapiException e) {
		        if(SaveOutput.isLogginActive())
					e.printStackTrace();
				if (everyLDAPRecipient)
					everyLDAPRowsToSkip++;
			}
	
		} catch (Exception ex) {
	        if(SaveOutput.isLogginActive())
				ex.printStackTrace();
			if (everyLDAPRecipient)
				everyLDAPRowsToSkip++;
        } 
		
		// The round continues after every outcome; the done check below then runs once per nested
		// level as the calls return.
		if (everyLDAPRecipient)
			addEveryLDAPEntryCerts();		
		
		if (countRecipients() > 0) {
			((CiphDialogLDAP)parentDialog).enableDoneOperation();
		}
	}

   /*
	* Checks if given certificate is already in list of recepients or not.
	*/
	private boolean isInRecipients(RecipientEntry re) {
		
		// Compares the getCert(true) bytes of re with those of each recipient. An exception on one
		// entry is printed and that entry counts as different; an empty recipients vector gives
		// false.
		for (int i=0; i<recipients.size(); i++) {
			RecipientEntry entry = (RecipientEntry)recipients.get(i);
			
			try {
				if (java.util.Arrays.equals(entry.cdb.getCert(true), re.cdb.getCert(true)))
					return true;
			} catch(Exception cdbe) {
				cdbe.printStackTrace();
			}
		}
		
		return false;
	}

	/*
	 * Checks validity of selected certificate; warns the user if it is not valid.
	 */
	private CertDBItem checkCertificateValid(Certificate x509, byte[] cert) throws CapiException {
		
		// Leaves the decision to CiphLdapSearchCertWK.checkCertificateValid with this panel's
		// verifier. On rejection a warning is shown and null returned; on success a new CertDBItem
		// is built from the certificate's name and its encoded form, not from the raw bytes passed
		// in.
		trace("[checkCertificate] Certificate: " + x509.getName());
		
		boolean isOK = CiphLdapSearchCertWK.checkCertificateValid(x509, cert, verifier);
		
		if (isOK == false) {
			
			JOptionPane.showMessageDialog(null, FPMainFrame.dictionary.getString("LdapImportCertDialog.msg.invalid.cert"), 
					FPMainFrame.dictionary.getString("LdapImportCertDialog.NoData.title"), 
					JOptionPane.WARNING_MESSAGE);
					
			return null;
		}
		
		return new CertDBItem(x509.getName(), x509.getEncoded().getBytes());
	}

	/*
	 * Checks selected certificate.
	 */
	private  CertDBItem checkCertificate(Certificate x509, byte[] cert)
	    throws CapiException {
	
		// Works like checkCertificateValid but uses checkCertificateUsageAndVerify and shows
		// nothing on rejection; the caller only gets null.
		trace("[checkCertificate] Certificate: " + x509.getName());
	
		boolean isOK = CiphLdapSearchCertWK.checkCertificateUsageAndVerify(
				x509,
				cert,
				verifier);

		if (isOK == false)
			return null;
		
		CertDBItem cdbi = new CertDBItem(x509.getName(), x509.getEncoded()
				.getBytes());
		return cdbi;
	}

	/*
	 * Shows error message and avoids UI operation.
	 * @param message Description of anomalous occurred.
	 * @param CRLmessage aditional description (CRL and OCSP manager).
	 * @param status Severity of anomalous. 	 
	 */
	public void setPKCStatus(String message, String CRLmessage, int status) {
		// Status 2 gives a warning box and any other value an error box. During a local Add Every
		// round the failed row is then skipped and the round moves on, which is how failures
		// advance validateEveryRecipient.
		int msgType=-1;
		if (status==2)
			msgType=JOptionPane.WARNING_MESSAGE;
		else
			msgType=JOptionPane.ERROR_MESSAGE;
			
		JOptionPane.showMessageDialog(
				this,
				FPMainFrame.dictionary.getString("CipherList.CiphProblem.message")+ "\n" + message,
				FPMainFrame.dictionary.getString("CipherList.CiphProblem.title"),msgType);
		
		if (everyRecipient) {
			everyRecipientRowsToSkip++;
			validateEveryRecipient();
		}
	}

	/*
	 * Sets parent frame.
	 * @param parent Container frame.
	 */
	public void setParent(JFrame parent) {
		// Replaces the frame set from the dialog in the constructor.
		this.parent = parent;
	}
		
	/*
	 * Sets CiphEnvelope object to handler for encryption.
	 * @param eEnv Envelope handler to set.	 
	 */
	public void setCipheredEnvelope(CiphEnvelope eEnv) {
		// Envelope that saveFileToTemp writes for any parent other than a SignDialog.
		this.eEnv = eEnv;
	}
	
	/*
	 * Sets filename for ciphered file to save.
	 * @param encryptedFilename default filename.
	 */	
	public void setEncryptedFilename(String encryptedFilename) {
		// Builds the default output path. filename starts as the given name plus the ciphered
		// extension; when the parent has an unsigned file name, the last part of that name, after
		// the last backslash or slash, is used instead. Example with the default extension: an
		// unsigned name dir/a.txt gives a.txt.p7e.
		originalFilename = encryptedFilename;
		filename = encryptedFilename + "." + 
			FPMainFrame.cfg.getElement("ciphered.extension", "p7e");
	
		String unsignedFileName = ((CiphDialogLDAP)parentDialog).unsignedFileName;
		
		trace("[setEncryptedFilename] originalFilename: " + originalFilename);
		trace("[setEncryptedFilename] filename: " + filename);
		trace("[setEncryptedFilename] unsignedFileName: " + (unsignedFileName != null ? unsignedFileName : "--"));
			
		if (unsignedFileName != null) {
			// This text is overwritten below, where the folder of the parent dialog's file is
			// joined to filename.
			jTextFieldSEPath.setText(unsignedFileName + "." + 
				FPMainFrame.cfg.getElement("ciphered.extension", "p7e"));
				
			filename = unsignedFileName;
			if (unsignedFileName.indexOf("\\") != -1) // MS Windows
				filename = unsignedFileName.substring(unsignedFileName.lastIndexOf("\\")+1);
				
			if (unsignedFileName.indexOf("/") != -1)
				filename = unsignedFileName.substring(unsignedFileName.lastIndexOf("/")+1);
			
			filename = filename + "." + 
					FPMainFrame.cfg.getElement("ciphered.extension", "p7e");
            }
		
		// Example: a parent file /home/u/doc.pdf has parent /home/u, a separator is added, and the
		// field becomes /home/u/ followed by filename. A bare name with no folder falls back to
		// the user's home directory.
		String path = (new File(parentDialog.getFileName())).getParent(); 
		if (path != null && !path.endsWith(File.separator))
			path = path + File.separator;
  	    
  	    if (path != null) {
            jTextFieldSEPath.setText(path + filename);
        }
        else {
            jTextFieldSEPath.setText(System.getProperty("user.home") + File.separator + filename);
        }                		
	}
	
	/*
	 * Gets filename just set to save ciphered file.
	 * @return Filename set.
	 */
	public String getFileName() {         
		// Returns the path text as typed or set, without checking it.
		return jTextFieldSEPath.getText();
	}

	/*
	 * Sets source filename to cipher with signature included.
	 * @param signedFilename default source filename.
	 * @param isPKCS7 True if PKCS#7 schema used.
	 */
	public void setSignedFilename(String signedFilename, boolean isPKCS7) {
		// Compares in upper case so the extension check ignores case. Example with p7m:
		// doc.pdf.p7m (11 characters) with isPKCS7 gives an originalFilename of 11 - 3 - 1 = 7
		// characters, doc.pdf, and leaves filename unchanged; otherwise doc.pdf becomes
		// doc.pdf.p7m.
		String s = signedFilename.toUpperCase();
		if (s.endsWith(FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase()) && isPKCS7) {
			int length = signedFilename.length();
			originalFilename = signedFilename.substring(0, length - FPMainFrame.cfg.getElement("signed.extension", "p7m").length() - 1);
			filename = signedFilename;			
		}
		else {
			originalFilename = signedFilename;
			filename = signedFilename + "." + FPMainFrame.cfg.getElement("signed.extension", "p7m");
		}

		// Same folder logic as setEncryptedFilename: the parent dialog's folder plus filename, or
		// the home directory when there is no folder.
		String path = (new File(parentDialog.getFileName())).getParent(); 
		if (path != null && !path.endsWith(File.separator))
			path = path + File.separator;
		
		if (path != null) {
            jTextFieldSEPath.setText(path + filename);
        }
        else {
            jTextFieldSEPath.setText(System.getProperty("user.home") + File.separator + filename);
        }                		
	}

	/*
	 * Saves temporary file to Temp Directory.
	 * Called by Preview function.
	 */
	private int saveFileToTemp() {
		// The temporary path is the temp dir, then ~, then originalFilename. tempFileCreated
		// records whether this panel may delete the file later: an existing file not created here
		// is overwritten only after the user agrees, and then the flag is false so
		// deleteFileFromTemp keeps it.
		String filePath = FPMainFrame.cfg.getPathname("temp.dir", FPConfigFile.DEF_TEMP_DIR) + "~" + originalFilename;

		if (new File(filePath).exists() && !tempFileCreated) {
			if (Utils.showConfirmDialog(this,
						FPMainFrame.dictionary.getString("CipherList.Saving.temp.alreadyexist") + 
							" " + filePath + ". " +
						FPMainFrame.dictionary.getString("CipherList.Saving.temp.override"),
						FPMainFrame.dictionary.getString("CipherList.Saving.temp.title"),
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {	
					// Declining also returns 0x00, so showPreview goes on and previews the file
					// already there.
					tempFileCreated = false;
					return 0x00;						
			}
			else
				tempFileCreated = false;
		}
		else
			tempFileCreated = true;
			
		try {
			// A SignDialog parent saves its signed envelope, skipped when null; any other parent
			// saves eEnv, which setCipheredEnvelope must have set. A CapiException clears the flag
			// and returns its error code.
			if (parentDialog instanceof SignDialog) {
				SignEnvelope se = ((SignDialog)parentDialog).getSignedEnvelope();
				if (se != null)
					se.saveData(filePath);
				}
				else
					eEnv.saveData(filePath);
				
		} catch (CapiException ex) {
			tempFileCreated = false;
			return ex.getErrorCode();
		}

		return 0x00;
	}
	
	/*
	 * Deletes previous temporary file to Temp Directory.
	 */
	protected int deleteFileFromTemp() {
		// Deletes only a temp file this panel created; the result of File.delete is ignored and
		// the method always returns 0x00.
		trace("[deleteFileFromTemp] " + tempFileCreated);
		if (!tempFileCreated)
			return 0x00;
			
		int error = 0x00;
		String filePath = FPMainFrame.cfg.getPathname("temp.dir", FPConfigFile.DEF_TEMP_DIR) + "~" + originalFilename;
		File temp = new File(filePath);
        temp.delete();
        
        tempFileCreated = false;
        
        return error;
	}
	
	/*
	 * Shows UI to display document originally loaded before ciphering.
	 */
	void showPreview() {
					
		// Any non-zero code from saveFileToTemp shows a warning and skips the preview; otherwise
		// the same temp path is rebuilt and passed to Utils.runPreview.
		if (saveFileToTemp() != 0x00) {
			javax.swing.JOptionPane.showMessageDialog(this,
					FPMainFrame.dictionary.getString("CipherList.Error.preview.message"), 
					FPMainFrame.dictionary.getString("CipherList.Error.preview.title"), 
					javax.swing.JOptionPane.WARNING_MESSAGE);	        	   							
			return;
		}
					
		String filePath = FPMainFrame.cfg.getPathname("temp.dir", FPConfigFile.DEF_TEMP_DIR) + "~" + originalFilename;     		
		
        try {
  	       
        	Utils.runPreview(filePath);			
		} catch (Exception ex) {
		    	javax.swing.JOptionPane.showMessageDialog(this,
					ex.getMessage(), 
					FPMainFrame.dictionary.getString("CipherList.Error.preview.title"), 
					javax.swing.JOptionPane.WARNING_MESSAGE);        	
		}				
	} 
        
	/*
	 * Writes trace message for debugging purpose.
	 * @param msg Message to write.
	 */
	private void trace(String msg) {
		// Each message carries the class tag, so lines from this panel can be told apart in the
		// SaveOutput log.
		SaveOutput.println("[CipherListLDAP]" + msg);
	}
}
