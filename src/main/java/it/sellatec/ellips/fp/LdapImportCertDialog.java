/*
 * A modal Swing dialog that searches LDAP servers for certificates and imports them. The user
 * builds one or two criteria, and the getSelected* methods turn the combo texts into field names
 * and numeric codes. searchWK is created with this dialog, and its results come back through
 * setResults. Two parallel stores must stay in line with the two tables: currentEntries holds one
 * FPLdapEntry per row of the entries table, and currentCerts holds one Certificate per row of the
 * certificates table. Choosing an entry rebuilds currentCerts and the certificates table; the
 * import buttons then pass certificates to ImportCDBCertWK.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.ldap.LdapException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;


/**
 * Dialog to search certificates on an LDAP server and import them.
 * The import of all certificates runs as a sequence:
 * {@link #importAllCert()} starts {@link #importCertificateInSequence(int)},
 * which starts an {@link ImportCDBCertWK} for a single certificate, passing it the index of the next one.
 */
public class LdapImportCertDialog extends ImportCDBCertInterface
{
	//contained objects
	JPanel jPanelMain = new JPanel()		{public Insets getInsets() {return new Insets(8,8,8,8);}};
	JPanel jPanelFind = new JPanel();
	JPanel jPanelResults = new JPanel()		{public Insets getInsets() {return new Insets(4,0,0,0);}};
	JPanel jPanelFindButton = new JPanel();
	JPanel jPanelButton = new JPanel();
	/**
	 * Shown in jLabelFindIcon by startSearch while a search runs.
	 */
	ImageIcon imageFind = new ImageIcon(getClass().getResource("/images/ldap-search.gif"));	// lente ingrandimento
	/**
	 * Shown in the same jLabelFindIcon by playProgressBar, in place of the search icon.
	 */
	ImageIcon imageImport = new ImageIcon(getClass().getResource("/images/fp_import_ldap.gif"));	// imp cert
	JLabel jLabelServer = new JLabel();
	JComboBox jComboBoxServer = new JComboBox();
	/**
	 * Hidden until startSearch or playProgressBar sets an icon; stopSearch and resetOperation hide
	 * it again.
	 */
	JLabel jLabelFindIcon = new JLabel();
	/**
	 * Right-aligned status text set through setOperation; resetOperation puts a single space back.
	 */
	JLabel jLabelOperation = new JLabel();
	JLabel jLabelCriteria = new JLabel();
	JLabel jLabelCondition1 = new JLabel();
	JComboBox jComboBoxField1 = new JComboBox();	// Nome
	JComboBox jComboBoxCondition1 = new JComboBox();	// inizia con, contiene, finisce con, uguale a, non contiene
	JTextField jTextFieldCondition1 = new JTextField();
	JComboBox jComboBoxJunction = new JComboBox();	// AND, OR
	JLabel jLabelCondition2 = new JLabel();
	JComboBox jComboBoxField2 = new JComboBox();
	JComboBox jComboBoxCondition2 = new JComboBox();
	JTextField jTextFieldCondition2 = new JTextField();
	JButton jButtonFind = new JButton();
	JButton jButtonStop = new JButton();
	JLabel jLabelResults = new JLabel();
	JScrollPane jScrollEntries = new JScrollPane();
	JScrollPane jScrollCertificates = new JScrollPane();
	JTable jTableEntries = new JTable();
	JTable jTableCertificates = new JTable();
	/**
	 * Both models report every cell as not editable, so the tables are read-only views; rows are
	 * only added by setResults and addCertificate.
	 */
	DefaultTableModel entriesListTableModel = new DefaultTableModel(){public boolean isCellEditable(int rowIndex,int columnIndex){return false;}};
	DefaultTableModel certListTableModel = new DefaultTableModel(){public boolean isCellEditable(int rowIndex,int columnIndex){return false;}};
	JLabel jLabelEntriesFound = new JLabel();
	JLabel jLabelCertsFound = new JLabel();
	/**
	 * Only registered on the entries table; it fills the certificates table for the chosen entry.
	 */
	ListSelectionListener selectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			// Skips intermediate events while the user is still dragging the selection, so the
			// certificate list is rebuilt once per final choice.
			if (e.getValueIsAdjusting())
			{
				return;
			}
			// An empty selection, such as after removeRow or clearSelection, does not trigger a
			// rebuild.
			ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			if (!lsm.isSelectionEmpty())
			{
				selectionChanged();
			}
	    }
	};
	JButton jButtonImport = new JButton();
	JButton jButtonImportAll = new JButton();
	JButton jButtonClose = new JButton();
	//attributes
	LdapSearchCertWK searchWK = new LdapSearchCertWK(this);
	/**
	 * Index i always matches row i of entriesListTableModel, because setResults stores this vector
	 * and appends the rows in the same order; selectionChanged looks entries up by table row.
	 */
	private Vector currentEntries = new Vector() ;
	/**
	 * Index i matches row i of the certificates table, since addCertificate appends to both
	 * together; selectionChanged and startSearch reset both at once.
	 */
	private Vector currentCerts = new Vector() ;
	/**
	 * Cleared by importAllCert and set on the first expired certificate of an import-all run, so
	 * the expired warning is shown once per run.
	 */
	private boolean bFoundExpired = false;

	/**
	 * The dialog is modal (third argument true); widgets and listeners are built first, then the
	 * combos are filled. Packing and centering happen later in setVisible.
	 */
	public LdapImportCertDialog(JDialog parent)
		{
			super(parent, FPMainFrame.dictionary.getString("LdapImportCertDialog.title"), true);
			jbInit();
			populateLists();
		}

	/**
	 * Builds every widget, its text and font, the listeners, and the GridBag layout of the
	 * criteria, results and close panels. The second criteria row and the junction combo are only
	 * laid out when the LDAP_SEARCH_SPECIFY_EMAIL setting is on.
	 */
	void jbInit()
		{
			setResizable(true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			jPanelFind.setLayout(new GridBagLayout());
			jPanelFind.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
			jPanelFindButton.setLayout(new GridBagLayout());
			jPanelResults.setLayout(new GridBagLayout());
			jPanelResults.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
			jLabelServer.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelServer.label"));
			jLabelServer.setFont( FPMainFrame.currentFont );
			jLabelFindIcon.setVisible(false);
			jLabelOperation.setFont( FPMainFrame.currentFont );
			jLabelOperation.setHorizontalAlignment(SwingConstants.RIGHT);
			jLabelCriteria.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelCriteria.label"));
			jLabelCriteria.setFont( FPMainFrame.currentFont );
			jLabelCondition1.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelCondition1.label"));
			jLabelCondition1.setFont( FPMainFrame.currentFont );
			jLabelCondition2.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelCondition2.label"));
			jLabelCondition2.setFont( FPMainFrame.currentFont );
			jComboBoxServer.setFont( FPMainFrame.currentFont );
			jComboBoxField1.setFont( FPMainFrame.currentFont );	// NOME
			jComboBoxCondition1.setFont( FPMainFrame.currentFont );
			jTextFieldCondition1.setFont( FPMainFrame.currentFont );
			jTextFieldCondition1.setColumns(20);
			jComboBoxField2.setFont( FPMainFrame.currentFont );
			jComboBoxCondition2.setFont( FPMainFrame.currentFont );
			jTextFieldCondition2.setFont( FPMainFrame.currentFont );
			jTextFieldCondition2.setColumns(20);
			jComboBoxJunction.setFont( FPMainFrame.currentFont );
			jComboBoxJunction.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			jButtonFind.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jButtonFind.label"));
			jButtonFind.setFont( FPMainFrame.currentFont );
			jButtonFind.addActionListener(new ActionListener()
													{
														public void actionPerformed(ActionEvent e)
															{
																																// controllo la lunghezza dei campi
																if ( jTextFieldCondition1.getText().length() == 0 && jTextFieldCondition2.getText().length() == 0 ) {
																	JOptionPane.showMessageDialog(jPanelMain, FPMainFrame.dictionary.getString("LdapImportCertDialog.NoData.message"), FPMainFrame.dictionary.getString("LdapImportCertDialog.NoData.title"), JOptionPane.WARNING_MESSAGE);
																	return;
																}
																// An interrupted worker is swapped for a fresh one
																// before it is started.
																if ( searchWK.isInterrupted() ){
																	regenerateSearchThread();
																}
																// Guards against starting a second search when Find,
																// or Enter through the default button, is pressed
																// while one is still running.
																if (!searchWK.isAlive())
																	searchWK.start();	// lanciamo il thread di ricerca
															}
													});
			jButtonStop.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jButtonStop.label"));
			jButtonStop.setFont( FPMainFrame.currentFont );
			jButtonStop.addActionListener(new ActionListener()
													{
														public void actionPerformed(ActionEvent e)
															{
																// fermiamo la ricerca, in effetti abbandoniamo l'enumerazione in corso (ne attiviamo una nuova)
																searchWK.interrupt();
																regenerateSearchThread();
																stopSearch();
																resetOperation();
																// Calls the overridden setEnabled below, which
																// toggles only the search and import widgets.
																setEnabled(true);
															}
													});
			jLabelResults.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jLabelResults.label"));
			jLabelResults.setFont( FPMainFrame.currentFont );
			// In the Banca d'Italia profile the entries table gets an extra first column, which
			// setResults fills with entry.getLdapName(). The row built there must have the same
			// number of cells as the columns added here.
			if ( FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA )
			{
				entriesListTableModel.addColumn(FPMainFrame.dictionary.getString("LdapImportCertDialog.jTableEntries.bdi.label1"));	// BDI
			}
			entriesListTableModel.addColumn(FPMainFrame.dictionary.getString("LdapImportCertDialog.jTableEntries.label1"));
			entriesListTableModel.addColumn(FPMainFrame.dictionary.getString("LdapImportCertDialog.jTableEntries.label2"));
			jTableEntries.setFont( FPMainFrame.currentFont );
			jTableEntries.setEnabled(true);
			jTableEntries.setModel(entriesListTableModel);
			jTableEntries.setShowHorizontalLines(true);
			jTableEntries.setShowVerticalLines(true);
			jTableEntries.setPreferredScrollableViewportSize(new Dimension(350, 80));
			jTableEntries.setRowSelectionAllowed(true);
			jTableEntries.getTableHeader().setReorderingAllowed(false);
			jTableEntries.getTableHeader().setFont( FPMainFrame.currentFont );
			// Single selection means getSelectedRow in selectionChanged identifies exactly one
			// entry.
			jTableEntries.getSelectionModel().addListSelectionListener(selectionListener);
			jTableEntries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			jScrollEntries.setDoubleBuffered(true);
			jScrollEntries.setFont( FPMainFrame.currentFont );
			jScrollEntries.getViewport().add(jTableEntries, null);
			certListTableModel.addColumn(FPMainFrame.dictionary.getString("LdapImportCertDialog.jTableCertificates.label1"));
			certListTableModel.addColumn(FPMainFrame.dictionary.getString("LdapImportCertDialog.jTableCertificates.label2"));
			certListTableModel.addColumn(FPMainFrame.dictionary.getString("LdapImportCertDialog.jTableCertificates.label3"));
			certListTableModel.addColumn(FPMainFrame.dictionary.getString("LdapImportCertDialog.jTableCertificates.label4"));
			jTableCertificates.setFont( FPMainFrame.currentFont );
			jTableCertificates.setEnabled(true);
			jTableCertificates.setModel(certListTableModel);
			jTableCertificates.setShowHorizontalLines(true);
			jTableCertificates.setShowVerticalLines(true);
			jTableCertificates.setPreferredScrollableViewportSize(new Dimension(350, 80));
			jTableCertificates.setRowSelectionAllowed(true);
			jTableCertificates.getTableHeader().setReorderingAllowed(false);
			jTableCertificates.getTableHeader().setFont( FPMainFrame.currentFont );
			jTableCertificates.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			jScrollCertificates.setDoubleBuffered(true);
			jScrollCertificates.setFont( FPMainFrame.currentFont );
			jScrollCertificates.getViewport().add(jTableCertificates, null);
			// Column 3 holds the "notBefore-notAfter" validity text built by addCertificate, the
			// widest cell, so it gets extra width.
			TableColumn column = jTableCertificates.getColumnModel().getColumn(3);
			column.setPreferredWidth(150);
			jLabelEntriesFound.setFont( FPMainFrame.currentFont );
			jLabelCertsFound.setFont( FPMainFrame.currentFont );
			jButtonImport.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jButtonImport.label"));
			jButtonImport.setFont( FPMainFrame.currentFont );
			jButtonImport.addActionListener(new ActionListener()
													{
														public void actionPerformed(ActionEvent e)
															{
																importCert();
															}
													});
			jButtonImportAll.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jButtonImportAll.label"));
			jButtonImportAll.setFont( FPMainFrame.currentFont );
			jButtonImportAll.addActionListener(new ActionListener()
													{
														public void actionPerformed(ActionEvent e)
															{
																importAllCert();
															}
													});
			jButtonClose.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.jButtonClose.label"));
			jButtonClose.setFont( FPMainFrame.currentFont );
			jButtonClose.addActionListener(new ActionListener()
													{
														public void actionPerformed(ActionEvent e)
															{
																																// terminiamo la ricerca LDAP senza possibilita' di restartare
																searchWK.interrupt();
																stopSearch();

																setVisible(false);
															}
													});																									

			// buttons -> y = 0
			jPanelFindButton.add(jButtonFind,           new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 2, 3, 0), 0, 0));
			jPanelFindButton.add(jButtonStop,           new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
			// The button panel spans all five grid columns on the last row of the find panel.
			jPanelFind.add(jPanelFindButton,            new GridBagConstraints(0, 4, 5, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(3, 8, 3, 8), 0, 0));

			// server LDAP -> y = 0
			jPanelFind.add(jLabelServer,                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 8, 12, 1), 0, 0));
			jPanelFind.add(jComboBoxServer,             new GridBagConstraints(1, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 2, 12, 8), 0, 5));
			jPanelFind.add(jLabelOperation,             new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(20, 4, 12, 1), 0, 0));
			jPanelFind.add(jLabelFindIcon,              new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(4, 1, 4, 8), 0, 0));

			// criteri ricerca -> y = 1, y = 2, y = 3
			jPanelFind.add(jLabelCriteria,              new GridBagConstraints(0, 1, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 8, 2, 8), 0, 0));
			jPanelFind.add(jLabelCondition1,            new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 8, 1, 1), 0, 0));
			jPanelFind.add(jComboBoxField1,             new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 1), 8, 5));
			jPanelFind.add(jComboBoxCondition1,         new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 1), 8, 5));
			// weightx 1 lets the text field take the extra width when the dialog is resized.
			jPanelFind.add(jTextFieldCondition1,        new GridBagConstraints(3, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 1), 8, 5));

			FPConfigFile cfg = FPMainFrame.cfg;
			// The option defaults to true when missing. When it is off, the second row and the
			// junction are not shown, yet they are still filled by populateLists and readable by
			// the getters.
			boolean showEmail = cfg.getBinElement(FPConfigFile.LDAP_SEARCH_SPECIFY_EMAIL, true);
			if (showEmail) {

				jPanelFind.add(jComboBoxJunction,       new GridBagConstraints(4, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 4, 1, 8), 8, 5));

				jPanelFind.add(jLabelCondition2,        new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 8, 1, 1), 0, 0));
				jPanelFind.add(jComboBoxField2,         new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 1), 8, 5));
				jPanelFind.add(jComboBoxCondition2,     new GridBagConstraints(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 1), 8, 5));
				jPanelFind.add(jTextFieldCondition2,    new GridBagConstraints(3, 3, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, 1), 8, 5));
			}


			// risultati -> y = 0, y = 1, y = 2, y = 3, y = 4
			JPanel jPanelImport = new JPanel();
			jPanelImport.setLayout(new FlowLayout());
			jPanelImport.add(jButtonImportAll);
			jPanelImport.add(jButtonImport);
			jPanelResults.add(jLabelResults,            new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 8, 3, 8), 0, 0));
			jPanelResults.add(jScrollEntries,           new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 8, 1, 8), 0, 0));
			jPanelResults.add(jScrollCertificates,      new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 8, 2, 8), 0, 0));
			jPanelResults.add(jLabelEntriesFound,       new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 1, 5), 0, 0));
			jPanelResults.add(jLabelCertsFound,         new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 10, 4, 5), 0, 0));
			jPanelResults.add(jPanelImport,             new GridBagConstraints(1, 3, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 8, 5, 8), 0, 0));

			// chiudi
			jPanelButton.add(jButtonClose);

			// generale
			jPanelMain.setLayout(new BorderLayout());
			jPanelMain.add(jPanelFind, BorderLayout.NORTH);
			jPanelMain.add(jPanelResults, BorderLayout.CENTER);
			jPanelMain.add(jPanelButton, BorderLayout.SOUTH);
			getContentPane().add(jPanelMain);

			// aggiungiamoci il bottone di default (che richiama la ricerca censita con i parametri)
			getRootPane().setDefaultButton(jButtonFind);
			
		}

	/**
	 * regenerates the search thread to use for the next search of the ldap
	 */
	void regenerateSearchThread()
		{
			// Only the reference is replaced; the previous instance is no longer held by the
			// dialog.
			searchWK = new LdapSearchCertWK(this);
		}

																				// popoliamo le liste con i dati richiesti
	void populateLists()
		{
																				// lista server LDAP
			String[] list = FPMainFrame.ldapdb.getObjectList2Sorted();
			// Server names come from ldapdb already sorted. The first name added becomes the
			// selected item of the combo.
			for ( int i = 0; i < list.length; i++ )
				jComboBoxServer.addItem(list[i]);


			// In the Banca d'Italia profile an extra "All" item is appended and preselected.
			// Otherwise the server from ldap.cipher.certificates.server is preselected when set.
			if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA)
			{
				jComboBoxServer.addItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.jComboServer.All"));
				jComboBoxServer.setSelectedItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.jComboServer.All"));
			}
			else
			{
				FPConfigFile cfg = FPMainFrame.cfg;
				String server = cfg.getElement("ldap.cipher.certificates.server", null);
				trace("[populateLists] LDAP SERVER for Encryption certificate: " + server);
				// A blank configured name is treated as no default.
				if (server != null && server.trim().length()==0)
					server = null;
				
				// cerco il default tra quelli in lista
				if( server != null )
					jComboBoxServer.setSelectedItem(server);
			}
			
																				// lista campi: Nome, Indirizzo email
			list = getFields();
			// Both criteria rows offer the same fields, in the order of getFields.
			for ( int i = 0; i < list.length; i++ )
			{
				jComboBoxField1.addItem(list[i]);
				jComboBoxField2.addItem(list[i]);
			}
																				// lista condizioni (stessa per ambedue i campi): inizia con, contiene, finisce con, uguale a, non contiene
			list = getConditions();
			// Both rows share the five conditions of getConditions; the first, "starts with", is
			// selected by default.
			for ( int i = 0; i < list.length; i++ )
			{
				jComboBoxCondition1.addItem(list[i]);
				jComboBoxCondition2.addItem(list[i]);
			}
																				// lista congiunzioni dei criteri di ricerca: AND, OR
			list = getJunctions();
			for ( int i = 0; i < list.length; i++ )
			{
				jComboBoxJunction.addItem(list[i]);
			}

			// Defaults: the first row searches by name, the second by e-mail address.
			jComboBoxField1.setSelectedItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.Name"));
			jComboBoxField2.setSelectedItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.EMail"));
		}

																				// restituiamo il codice numerico della condizione selezionata
	int getSelectedCondition( int row ) {											// in input: 1 -> 1 riga, 2 -> seconda riga dei criteri della ricerca
		// Maps the displayed condition text back to a numeric code by comparing it with the
		// dictionary strings, so the combo items must be exactly those strings. Any row other than
		// 1 reads the second row. For example the OP_CONTAIN text gives 2, and OP_START_WITH gives
		// 5. The combos only offer the five texts of getConditions, so codes 1, 6, 7 and 8 cannot
		// come from them.
		String condition = null;
		if ( row == 1 )
			condition = (String)jComboBoxCondition1.getSelectedItem();
		else
			condition = (String)jComboBoxCondition2.getSelectedItem();

		if ( condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_CONTAIN")) == 0 ){
			return 2;	// contiene
		} else if ( condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_END_WITH")) == 0 ){
			return 4;	// finisce con
		} else if ( condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_EQUAL")) == 0 ){
			return 0;	// uguale a
		} else if ( condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_GTE")) == 0 ){
			return 7;	// maggiore o uguale
		} else if ( condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_LIKE")) == 0 ){
			return 6;	// simile a
		} else if ( condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_LTE")) == 0 ){
			return 8;	// minore o uguale
		} else if ( condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_NOT_CONTAIN")) == 0 ){
			return 3;	// non contiene
		} else if ( condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_NOT_EQUAL")) == 0 ){
			return 1;	// non uguale a
		} else if ( condition.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_START_WITH")) == 0 ){
			return 5;	// inizia con
		}

		// Reached when the text matches none of the nine dictionary entries.
		return -1;
	}


	                                                                                // lista delle condizione in formato stringa
    String[] getConditions()
		{
			// The array order sets the order shown in both condition combos.
			String[] conditions = new String[5];
			conditions[0] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_START_WITH");
			conditions[1] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_CONTAIN");
			conditions[2] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_END_WITH");
			conditions[3] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_EQUAL");
			conditions[4] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_NOT_CONTAIN");
			return conditions;
		}

	                                                                                // nome del server LDAP selezionato, null se nessuno
	String getSelectedServer()
		{
			{
				String server = null;
				// A negative index means the combo is empty or nothing is selected; null is
				// returned then.
				if ( jComboBoxServer.getSelectedIndex() < 0) return null;
				server = (String)jComboBoxServer.getSelectedItem();
				return server;
			}
		}

																				// restituiamo il nome del campo in formato codificato
	String getSelectedFields( int row ){ 											// in input: 1 -> 1 riga, 2 -> seconda riga dei criteri della ricerca
		// Translates the displayed field name into an LDAP attribute: the Name text gives "cn" and
		// the EMail text gives "mail"; anything else gives null. Any row other than 1 reads the
		// second row.
		String field = null;
		if ( row == 1 )
			field = (String)jComboBoxField1.getSelectedItem();
		else
			field = (String)jComboBoxField2.getSelectedItem();

		if ( field.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.Name")) == 0 ){
			return "cn";
		} else if ( field.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.EMail")) == 0 ){
			return "mail";
		}

		return null;
	}

	                                                                                // true se nel primo criterio e' selezionato il campo Nome
	boolean isNameSelected(){ 	
		// Checks only the first criteria row; equals on the dictionary string gives false when no
		// item is selected.
		String field = (String)jComboBoxField1.getSelectedItem();
		return FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.Name").equals(field);
	}
	
	String[] getFields()
		{
			// Order matters: index 0 becomes the default item of both field combos until
			// populateLists overrides it.
			String[] fields = new String[2];
			fields[0] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.Name");
			fields[1] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Field.EMail");
			return fields;
		}
                                                                                // restituiamo l'operatore congiuntivo in formato numerico: 0 -> AND, 1 -> OR
	int getSelectedJunction()
		{
			// Same matching scheme as getSelectedCondition: AND gives 0, OR gives 1, an unmatched
			// text gives -1.
			String junction = (String)jComboBoxJunction.getSelectedItem();

			if ( junction.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Junction.AND")) == 0 ){
				return 0;
			} else if ( junction.compareTo(FPMainFrame.dictionary.getString("LdapImportCertDialog.Junction.OR")) == 0 ){
				return 1;
			}

			return -1;
		}

	                                                                                // lista dei congiuntivi in formato stringa
	String[] getJunctions()
		{
			// AND comes first, so it is the junction selected by default.
			String[] junctions = new String[2];
			junctions[0] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Junction.AND");
			junctions[1] = FPMainFrame.dictionary.getString("LdapImportCertDialog.Junction.OR");
			return junctions;
		}

	                                                                                // richiama la funzione con vector e non arraylist
	void setResults(ArrayList<FPLdapEntry> entries) throws LdapException
		{
			// Copies the list element by element into a Vector for the Vector overload. A null
			// list raises LdapException with code 1001 before anything is shown.
			Vector vec = new Vector();
			
			if (entries == null) {
				throw new LdapException("null entries", 1001);
			}
			for (int iE=0; iE < entries.size(); iE++) {
				vec.add(entries.get(iE));
			}
			
			setResults(vec);
		}

                                                                                // stampiamo i risultati della ricerca
	void setResults(Vector entries) throws LdapException
		{

			// The vector itself, not a copy, becomes currentEntries, so its order is the row order
			// the selection listener relies on. Rows are appended to whatever the table already
			// holds; startSearch is what empties it. Each row holds the LDAP name (Banca d'Italia
			// only), the CN and the e-mail address, with null shown as "".
			trace("[setResults] Retrieved enries: " + entries.size());
			currentEntries = entries;

			Vector row = null;
			String parsedDN[] = null;
			for ( int i = 0; i < entries.size(); i++ )
				{
					row = new Vector();

					// Every element must be an FPLdapEntry, or the cast fails.
					FPLdapEntry entry = (FPLdapEntry)entries.elementAt(i);
					// split CN and EMAIL address
					if ( FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA )
					{
						// The Banca d'Italia profile takes the name from the subject of the
						// entry's first certificate; the other profiles take it from the entry's
						// DN.
						parsedDN = parseRetrivedEntryBDI(entry);
					}
					else
					{
						parsedDN = parseRetrivedEntry(entry);
					}
					// add cell for BDI
					if ( FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA )
					{
						row.addElement(entry.getLdapName());
					}
					row.addElement(parsedDN[0] == null? "" : parsedDN[0]);
					row.addElement(parsedDN[1] == null? "" : parsedDN[1]);
					int index = entriesListTableModel.getRowCount();
					entriesListTableModel.addRow(row);
					entriesListTableModel.fireTableRowsInserted(index, index);
				}

			// Shows the entry count, or the no-entry message for an empty result; the certificate
			// count is blanked until an entry is selected.
			if (entries.size() > 0 ) 
				jLabelEntriesFound.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.Result.EntryFound") + " " + entries.size());
			else
				jLabelEntriesFound.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.Result.NoEntry"));
			jLabelCertsFound.setText(" ");
		}

	                                                                               // aggiungiamo il certificato alla tabella dei certificati
	void addCertificate(Certificate x509) throws CapiException
		{
			// Appends the certificate to currentCerts and its row to the table in one call,
			// keeping their indexes aligned. The usage code from a CertDBItem built from the name
			// and encoded bytes picks the type label; only the single values 1, 2, 4, 8, 16, 32
			// and 64 have labels. For example usage 8 shows the CIPH text, while a combined value
			// such as 3 falls to default and shows "".
			trace("[addCertificate] Certificate: " + x509.getName());
			Vector row = new Vector();
			currentCerts.addElement(x509);
			row.addElement(x509.getSubjectDN());
			row.addElement(x509.getIssuerDN());
			CertDBItem ci = new CertDBItem(x509.getName(), x509.getEncoded().getBytes());
			int usage = ci.getUsage();
			switch ( usage ){
				case 1:
					row.addElement(FPMainFrame.dictionary.getString("LdapImportCertDialog.CertType.ONLY_SIGN"));
					break;
				case 2:
					row.addElement(FPMainFrame.dictionary.getString("LdapImportCertDialog.CertType.SIGN"));
					break;
				case 4:
					row.addElement(FPMainFrame.dictionary.getString("LdapImportCertDialog.CertType.ONLY_CIPH"));
					break;
				case 8:
					row.addElement(FPMainFrame.dictionary.getString("LdapImportCertDialog.CertType.CIPH"));
					break;
				case 16:
					row.addElement(FPMainFrame.dictionary.getString("LdapImportCertDialog.CertType.GENERIC"));
					break;
				case 32:
					row.addElement(FPMainFrame.dictionary.getString("LdapImportCertDialog.CertType.OTHER"));
					break;
				case 64:
					row.addElement(FPMainFrame.dictionary.getString("LdapImportCertDialog.CertType.ONLY_OTHER"));
					break;
				default:
					row.addElement("");
			}
			// The date pattern comes from the list.date setting, defaulting to dd/MM/yy, so the
			// last cell reads like "dd/MM/yy-dd/MM/yy".
			String df = FPMainFrame.cfg.getElement("list.date", "dd/MM/yy");
			row.addElement(x509.getValidityNotBefore(df) + "-" + x509.getValidityNotAfter(df));
			int index = certListTableModel.getRowCount();
			certListTableModel.addRow(row);
			certListTableModel.fireTableRowsInserted(index, index);
		}

	                                    // separiamo CN ed e-mail address
	private String[] parseRetrivedEntry(FPLdapEntry entry) 
	{
	    // Splits the DN on commas and keeps the text after Utils.CN_LABEL from the first token
	    // that starts with that label, ignoring case. When no token matches, ret[0] stays null and
	    // setResults shows "".
	    String cn = null;
	    String mail = null;
	    
	    String [] ret = {null, null};

		// cn extracted from the first DN token that starts with CN
		StringTokenizer tokenDN = new StringTokenizer(entry.getDistinguishedName(), ",");
		while (tokenDN.hasMoreTokens())
		{
			String currToken = tokenDN.nextToken().trim();
			if ( currToken.toUpperCase().startsWith(Utils.CN_LABEL.toUpperCase()) )
			{
				ret[0] = currToken.substring( Utils.CN_LABEL.length() );
				break;
			}
		}
		
		try
		{
			// A CapiException leaves the e-mail address null rather than failing the whole row.
			ret[1] = entry.getEmailAddress();	// e-mail address
		}
		catch(CapiException ex)
		{
			ret[1] = null;
		}
	    
	    return ret;
	}
	
	                                     // CN dal primo certificato dell'entry, e-mail address dall'entry
	private String[] parseRetrivedEntryBDI(FPLdapEntry entry) throws LdapException
	{
		// Each part is read independently: if the first certificate cannot be parsed, the name
		// stays null but the e-mail address is still tried, and the reverse.
		String [] ret = {null, null};
		
		try
		{
			byte[] cert = entry.getX509Certificate(0);
			Certificate x509 = new Certificate(cert); 
		
			// CN
			ret[0] = x509.getSubjectCommonName();
		} catch (CapiException e) {	e.printStackTrace();	}
		
		// e-mail address
		try {
			ret[1] = entry.getEmailAddress();
		} catch (Exception e) {	e.printStackTrace();	}
		
		return ret;
	}

	                                           // svuotiamo tabella certificati e la riempiamo con i certificati dell'entry selezionata
	public void selectionChanged(){
		// Empties the certificates table and currentCerts, then fills both from the selected
		// entry. Certificates are read by index from 0 until getX509Certificate returns null or
		// throws LdapException. A certificate that fails to parse is skipped, but the index still
		// advances. Example: an entry with three certificates whose second is malformed reads
		// indexes 0 to 3 and reports 2 found.
		if (jTableEntries != null && certListTableModel != null && currentEntries != null) {
			trace("[selectionchanged] Clearing certificates list...");
			// clear certificate table
			int i;
			for ( i = certListTableModel.getRowCount() - 1; i >= 0; i-- )
				certListTableModel.removeRow(i);
			currentCerts = new Vector();

			trace("[selectionchanged] Getting selected row...");
			// get selected row, pack certificates in certificate table
			int row = jTableEntries.getSelectedRow();
			// A selected row beyond the table's row count clears the selection and leaves the
			// certificates table empty.
			if (row >= jTableEntries.getRowCount()) {
				jTableEntries.clearSelection();
				return;
			}
			// With no entries the count label shows 0 and no lookup into currentEntries is made.
			if (currentEntries.size() == 0)
			{
				jLabelCertsFound.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.Result.CertificateFound")+" 0");
				return;
			}
			// The selected table row indexes currentEntries directly, which depends on the
			// alignment kept by setResults.
			FPLdapEntry entry = (FPLdapEntry)currentEntries.elementAt(row);

			byte[] cert;
			i = 0;
			int certAdded = 0;
			Certificate x509;
			while (true)
			{
				try {
					cert = entry.getX509Certificate(i);
					if (cert == null) break;
					// Advancing before parsing means a malformed certificate cannot make the loop
					// read the same index forever.
					i++;

					// add it
					try {
						x509 = new Certificate(cert);
						addCertificate(x509);
						certAdded++;
					} catch (CapiException capiex) { 
						if (SaveOutput.isLogginActive()) {
							capiex.printStackTrace();
						}
					}
				} catch (LdapException ex) {
					if (SaveOutput.isLogginActive()) {
						ex.printStackTrace();
					}
					// Any LdapException ends the scan; certificates read so far stay listed.
					break;
				}
			}
			jLabelCertsFound.setText(FPMainFrame.dictionary.getString("LdapImportCertDialog.Result.CertificateFound")+" "+certAdded);
		}
	}

	/**
	 * Each time the dialog is shown it is packed and centered on the screen. Example: on a
	 * 1920-pixel-wide screen a 600-pixel dialog gets x = 960 - 300 = 660.
	 */
	public void setVisible(boolean visible) {
		if ( visible ){
			pack();
			int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2d) - (getWidth()/2);
			int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2d) - (getHeight()/2);
			setLocation( new Point(xPos, yPos) );
		}
		super.setVisible(visible);
	}

	/**
	 * Overrides the window method without calling super: only the criteria inputs, Find, both
	 * tables and Import are toggled. Stop, Import All and Close always stay usable, so a running
	 * search can still be stopped.
	 */
	public void setEnabled(boolean enabled) {
		jComboBoxServer.setEnabled(enabled);
		jComboBoxField1.setEnabled(enabled);
		jComboBoxField2.setEnabled(enabled);
		jComboBoxCondition1.setEnabled(enabled);
		jComboBoxCondition2.setEnabled(enabled);
		jComboBoxJunction.setEnabled(enabled);
		jTextFieldCondition1.setEnabled(enabled);
		jTextFieldCondition2.setEnabled(enabled);
		jButtonFind.setEnabled(enabled);

		jTableCertificates.setEnabled(enabled);
		jTableEntries.setEnabled(enabled);

		jButtonImport.setEnabled(enabled);
	}

	public void setOperation( String operation ) { jLabelOperation.setText(operation); }

	/**
	 * Blanks the status text and hides the search icon; the worker reference is left untouched.
	 */
	public void resetOperation() { 		jLabelOperation.setText(" ");
		jLabelFindIcon.setVisible(false); 		}

	/**
	 * Clears the counts, both tables and currentCerts before a new search. currentEntries is left
	 * for setResults to replace.
	 */
	public void startSearch()
		{
			jLabelFindIcon.setIcon(imageFind);
			jLabelFindIcon.setVisible(true);
	                                                                        //pulizia dei dati della ricerca precedente
			jLabelEntriesFound.setText(" ");
			jLabelCertsFound.setText(" ");
			int i;
			for ( i = entriesListTableModel.getRowCount() - 1; i >= 0; i-- )
				entriesListTableModel.removeRow(i);
			for ( i = certListTableModel.getRowCount() - 1; i >= 0; i-- )
				certListTableModel.removeRow(i);
			currentCerts = new Vector();
			// Whole-table change events make both tables repaint after the row removals.
			entriesListTableModel.fireTableChanged(new TableModelEvent(entriesListTableModel));
			certListTableModel.fireTableChanged(new TableModelEvent(certListTableModel));
		}

	public void playProgressBar()
		{
			// Reuses the icon label of the search to show the import image.
			jLabelFindIcon.setIcon(imageImport);
			jLabelFindIcon.setVisible(true);
		}

	public void stopSearch() { 	jLabelFindIcon.setVisible(false); 	}


	/**
	 * The selected certificates-table row indexes currentCerts, relying on their alignment.
	 * isValid is called only for the exceptions it throws: expired, not yet valid or any other
	 * failure blocks the import and shows a warning. Only a certificate that passes starts an
	 * ImportCDBCertWK with this dialog and false.
	 */
	public void importCert() {
		int row = jTableCertificates.getSelectedRow();
		if ( row < 0 ) {
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("LdapImportCertDialog.NoSelectedCert.message"), FPMainFrame.dictionary.getString("LdapImportCertDialog.NoSelectedCert.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		Certificate x509 = (Certificate)currentCerts.elementAt(row);
		
		boolean bCertValid= true;
		
		try  {
			x509.isValid();
		}
		catch ( CertificateExpiredException e ) 		{
			trace("[importAllCert] skipped Certificate " + x509.getName() + " is expired ");
			bCertValid = false;
		}
        catch ( CertificateNotYetValidException e ) 
        {
        	trace("[importAllCert] Certificate " + x509.getName() + " is not yet valid ... but is not skipped ");
        	bCertValid = false;
        }
        catch ( Exception e ){
        	trace("[importAllCert] skipped Certificate " + x509.getName() + ": Exception : " + e.getMessage());
        	bCertValid = false;
        }
		
		if( bCertValid )
		{
			ImportCDBCertWK wk = new ImportCDBCertWK(this, x509, false);
			wk.start();
		}
		else
		{
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("LdapImportCertDialog.msg.invalid.cert"), FPMainFrame.dictionary.getString("LdapImportCertDialog.NoSelectedCert.title"), JOptionPane.WARNING_MESSAGE);
		}
		
	}

	
	
	/**
	 * Warns and stops when the certificates table is empty. Otherwise it resets the expired flag
	 * and starts the chain at index 0.
	 */
	public void importAllCert() {
		int ncert = currentCerts.size();
		if ( ncert <= 0 ) {
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("LdapImportCertDialog.NoCert.message"), FPMainFrame.dictionary.getString("LdapImportCertDialog.NoSelectedCert.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		int i = 0;
		bFoundExpired = false;

		importCertificateInSequence(i);
	}
	
	public void importCertificateInSequence(int i)
	{
		// The chain ends when the index passes the end of currentCerts. The size is read at each
		// step, so choosing another entry while a run is in progress changes the list the
		// remaining steps index into.
		if ( i >= currentCerts.size() )
		{
			trace("No more certificate to import.");
			return;
		}
		
		Certificate x509 = (Certificate)currentCerts.elementAt(i);
		// check if expired: expired ones are imported anyway, the alert is shown only for the first one
		boolean bFirstExpired = bFoundExpired ? false : true ;
		boolean bIsExpired = false;
		// Unlike importCert, no certificate is held back here: expired ones go on with bIsExpired
		// true, while not-yet-valid ones or other failures go on with false.
		try  {
			x509.isValid();
		}
		catch ( CertificateExpiredException e )
		{
			trace("[importAllCert] skipped Certificate " + i + " is expired ");
			bFoundExpired = true;
			bIsExpired = true;
		} 
		catch ( CertificateNotYetValidException e )
		{
			trace("[importAllCert] Certificate " + i + " is not yet valid ... but is not skipped ");
		}
		catch ( Exception e ) 
		{
			trace("[importAllCert] skipped Certificate " + i + ": Exception : " + e.getMessage());
		}

		// JOptionPane.showMessageDialog blocks until dismissed, so the step, and the next worker,
		// waits for the user.
		if (bFoundExpired && bFirstExpired) {
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("LdapImportCertDialog.ExpiredCerts.message"), FPMainFrame.dictionary.getString("LdapImportCertDialog.NoSelectedCert.title"), JOptionPane.WARNING_MESSAGE);
		}
		
		
		// i+1 is the index for the next step; bIsExpired tells the worker whether this certificate
		// was found expired.
		ImportCDBCertWK wk = new ImportCDBCertWK(this, x509, false, false, i+1, bIsExpired);
		wk.start();
		trace("[importCertificateInSequence] started ImportCDBCertWK for certificate " + i);
	}



	/**
	 * Every trace line goes to SaveOutput with the class tag in front.
	 */
	private void trace(String msg)
		{
			SaveOutput.println( "[LdapImportCertDialog]" + msg );
		}

}
