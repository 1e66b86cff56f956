/*
 * A modal dialog that creates or edits one LDAP server entry in FPMainFrame.ldapdb, keyed by its
 * description. A null description means creation, and the form opens with a default path and port.
 * Otherwise retrieveData fills the fields from ldapdb and the configuration. The OK button calls
 * saveServerInfo, which runs validateInput, writes the properties, drops the old key on rename and
 * stores ldapdb, then updates the configured cipher server. Cancel only hides the dialog and does
 * not touch ldapdb.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.ldap.LdapClient;
import it.sellatec.ellips.capi.ldap.LdapException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LdapServerPropDialog extends JDialog
{
	JPanel jPanelProperties = new JPanel();
	JPanel jPanelButton = new JPanel();

	GridBagLayout gridBagLayoutProperties = new GridBagLayout();

	JLabel jLabelDescr = new JLabel();
	JLabel jLabelServer = new JLabel();
	JLabel jLabelIniPath = new JLabel();
	JLabel jLabelPort = new JLabel();

	JTextField jTextFieldDescr = new JTextField();
	JTextField jTextFieldServer = new JTextField();
	JTextField jTextFieldIniPath = new JTextField();
	JTextField jTextFieldPort = new JTextField();

	JButton jButtonOk = new JButton();
	JButton jButtonCancel = new JButton();

	JCheckBox jCheckBoxIsCipherLDAP = new JCheckBox();
	JCheckBox jCheckBoxIsBdIServer = new JCheckBox();
	JCheckBox jCheckBoxNeedAuth = new JCheckBox();
	
	FlowLayout flowLayoutTokenLogin = new FlowLayout();
	
	/** Descrizione del server passsata nel costruttore */
	private String description = null;

	/**
	 * Creation constructor: with no description the form opens with default values.
	 */
	public LdapServerPropDialog(JDialog parent)
	{
		this(parent,null);
	}
	
	/**
	 * The dialog is modal on its parent. Exceptions from jbInit are printed and not rethrown, so
	 * they do not reach the caller.
	 */
	public LdapServerPropDialog(JDialog parent, String description)
	{
		super(parent,FPMainFrame.dictionary.getString("LdapServerPropDialog.title"), true);
		this.description = description;

		try
		{
			jbInit();
			pack();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Labels sit in column 0 and text fields in column 1 for rows 0 to 3, and the check boxes span
	 * both columns from row 4. Only the Banca d'Italia profile places the BdI and authentication
	 * boxes. In other profiles they are built but never added, yet retrieveData still sets them
	 * and saveServerInfo still reads them, so an existing bdi group or auth flag is kept.
	 */
	void jbInit() throws Exception
	{
		this.setResizable(false);
		getContentPane().setLayout(new BorderLayout());
		jPanelProperties.setLayout(gridBagLayoutProperties);

		//Properties labels
		jLabelDescr.setFont(FPMainFrame.currentFont);
		jLabelDescr.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.jLabelDescr.text"));

		jLabelServer.setFont(FPMainFrame.currentFont);
		jLabelServer.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.jLabelServer.text"));

		jLabelIniPath.setFont(FPMainFrame.currentFont);
		jLabelIniPath.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.jLabelIniPath.text"));

		jLabelPort.setFont(FPMainFrame.currentFont);
		jLabelPort.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.jLabelPort.text"));

		// Buttons
		jButtonOk.setFont(FPMainFrame.currentFont);
		jButtonOk.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.jButtonOk.label"));
		jButtonOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveServerInfo();
			}
		});

		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.jButtonCancel.label"));
		jButtonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});

		// Text Fields
		jTextFieldDescr.setColumns(15);
		jTextFieldDescr.setFont(FPMainFrame.currentFont);

		jTextFieldServer.setColumns(15);
		jTextFieldServer.setFont(FPMainFrame.currentFont);

		jTextFieldIniPath.setColumns(15);
		jTextFieldIniPath.setFont(FPMainFrame.currentFont);

		jTextFieldPort.setColumns(6);
		jTextFieldPort.setFont(FPMainFrame.currentFont);

		// CheckBox
		jCheckBoxIsCipherLDAP.setFont(FPMainFrame.currentFont);
		jCheckBoxIsCipherLDAP.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.Use.for.Cipher.Search"));
		jCheckBoxIsCipherLDAP.setEnabled(true);
		
		jCheckBoxIsBdIServer.setFont(FPMainFrame.currentFont);
		jCheckBoxIsBdIServer.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.IsBdIServer"));
		jCheckBoxIsBdIServer.setEnabled(true);
		
		jCheckBoxNeedAuth.setFont(FPMainFrame.currentFont);
		jCheckBoxNeedAuth.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.NeedAuth"));
		jCheckBoxNeedAuth.setEnabled(true);
		
		// Composizione pulsanti
		jPanelButton.add(jButtonCancel);
		jPanelButton.add(jButtonOk);
		
		// Composizione pannello propriet√†
		jPanelProperties.add(jLabelDescr, 	new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 2,  2), 0, 0));
		jPanelProperties.add(jTextFieldDescr,	new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10,  2, 2, 10), 0, 0));

		jPanelProperties.add(jLabelServer, 	new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 10, 2,  2), 0, 0));
		jPanelProperties.add(jTextFieldServer, 	new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2,  2, 2, 10), 0, 0));

		jPanelProperties.add(jLabelIniPath, 	new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 10, 2,  2), 0, 0));
		jPanelProperties.add(jTextFieldIniPath,	new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2,  2, 2, 10), 0, 0));

		jPanelProperties.add(jLabelPort, 	new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 10, 5,  2), 0, 0));
		// Fill NONE keeps the port field at its 6-column width while the other fields stretch.
		jPanelProperties.add(jTextFieldPort, 	new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,       new Insets( 2,  2, 5, 10), 0, 0));
		if ( FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA )
		{
			jPanelProperties.add(jCheckBoxIsBdIServer,new GridBagConstraints(0,4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,     new Insets( 2,  2, 5, 10), 0, 0));
			jPanelProperties.add(jCheckBoxIsCipherLDAP,new GridBagConstraints(0,5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,     new Insets( 2,  2, 5, 10), 0, 0));
			jPanelProperties.add(jCheckBoxNeedAuth,new GridBagConstraints(0,6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,     new Insets( 2,  2, 5, 10), 0, 0));
		}
		else
		{
			jPanelProperties.add(jCheckBoxIsCipherLDAP,new GridBagConstraints(0,4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,     new Insets( 2,  2, 5, 10), 0, 0));
		}
		
		this.getContentPane().add(jPanelProperties,BorderLayout.CENTER);
		this.getContentPane().add(jPanelButton,BorderLayout.SOUTH);

		// Creazione
		if (description == null) 
		{
			// New entries start with base path c=IT and the standard LDAP port 389.
			jTextFieldIniPath.setText("c=IT");
			jTextFieldPort.setText("389");
		}
		// Modifica
		else
		{
			retrieveData();
		}
	}

	/**
	 * Recupera i dati dal database di propriet√† e li inserisce nelle varie
	 * caselle di testo
	 */
	void retrieveData()
	{
		// costruttore di creazione
		if (description == null) return;
		
		// Each text field is filled from the ldapdb property with the same role (url, path, port)
		// of the entry named by description.
		jTextFieldDescr.setText(description);
		jTextFieldServer.setText(FPMainFrame.ldapdb.getProperty(description,"url"));
		jTextFieldIniPath.setText(FPMainFrame.ldapdb.getProperty(description,"path"));
		jTextFieldPort.setText(FPMainFrame.ldapdb.getProperty(description,"port"));
		
		// The cipher box is ticked only when the configured cipher server equals this description,
		// ignoring case.
		String srv = FPMainFrame.cfg.getElement("ldap.cipher.certificates.server",null);
		if (srv != null && srv.compareToIgnoreCase(description) == 0)
			jCheckBoxIsCipherLDAP.setSelected(true);
		else
			jCheckBoxIsCipherLDAP.setSelected(false);

		// A group of "bdi" in any letter case ticks the BdI box.
		String group = FPMainFrame.ldapdb.getProperty(description,"group");
		if ( group != null && group.compareToIgnoreCase("bdi") == 0 )
			jCheckBoxIsBdIServer.setSelected(true);
		else
			jCheckBoxIsBdIServer.setSelected(false);
		
		// Only an exact "Y" ticks the box; null or any other value clears it.
		String auth = FPMainFrame.ldapdb.getProperty(description, "auth");
		if ( "Y".equals(auth) )
			jCheckBoxNeedAuth.setSelected(true);
		else
			jCheckBoxNeedAuth.setSelected(false);
	}
	
	/** 
	 * Controllo la correttezza del dato che verrÁ salvato
	 * @return true se Ë tutto ok false altrimenti
	 */
	boolean validateInput()
	{
		// Checks run in order: description, server, port, uniqueness. Each later check runs only
		// while errMsg is still null, so only the first failure is reported.
		String errMsg = null;

		// controllo descrizione
		if (jTextFieldDescr.getText() == null || jTextFieldDescr.getText().length() == 0)
			errMsg = FPMainFrame.dictionary.getString("LdapServerPropDialog.DescrMiss.message");
		
		// controllo Server
		else if (jTextFieldServer.getText() == null || jTextFieldServer.getText().length() == 0)
			errMsg = FPMainFrame.dictionary.getString("LdapServerPropDialog.ServerMiss.message");
			
		else 
		{
			String server = jTextFieldServer.getText();
			// aggiungo il prefisso ldap:// se assente
			if (!server.toUpperCase().startsWith("LDAP://"))
				server = "ldap://"+server;
			
			try {
				LdapClient.parseUrl(server+"/c");
				jTextFieldServer.setText(server);
			} catch (LdapException e) {
				errMsg = FPMainFrame.dictionary.getString("LdapServerPropDialog.ServerMiss.message");
			}
		}
		
		// controllo port
		if (errMsg == null)
		{
			try{
				// Empty or non-numeric text throws NumberFormatException and 70000 fails the range
				// test; both report the same message.
				int port = Integer.parseInt(jTextFieldPort.getText());
				if (port < 0 || port > 65535) 
					errMsg = FPMainFrame.dictionary.getString("LdapServerPropDialog.PortMiss.message");
			}
			catch (Exception e) 
			{
				errMsg = FPMainFrame.dictionary.getString("LdapServerPropDialog.PortMiss.message");
			}
		}

		// controllo vincolo di univocitÁ
		if (errMsg == null && (description == null || jTextFieldDescr.getText().compareTo(description) != 0))
		{
			// This runs only for a new entry or a renamed one, so an entry saved under its own
			// description does not collide with itself.
			if (FPMainFrame.ldapdb.getObject(jTextFieldDescr.getText()) != null)
				errMsg = FPMainFrame.dictionary.getString("LdapServerPropDialog.ErrConstaint.message");
		}

		// The warning is shown here, so callers only need the boolean result.
		if (errMsg != null)
		{
			JOptionPane.showMessageDialog(this,errMsg,FPMainFrame.dictionary.getString("LdapServerPropDialog.InputError.title"),JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Effettua il salvataggio delle informazioni nel database delle propriet√† dell'applicazione
	 */
	void saveServerInfo()
	{
		// A failed validation leaves the dialog open; only a server URL already normalized by
		// validateInput may have changed.
		if (!validateInput()) return;
		
		String descr = jTextFieldDescr.getText();
		String server = jTextFieldServer.getText();
		String path = jTextFieldIniPath.getText();
		String port = jTextFieldPort.getText();

		// In the Banca d'Italia profile (the only one that shows the BdI box), clearing the BdI flag
		// requires another entry already in group "bdi". Otherwise the method returns before
		// store() and the dialog stays open.
		if ( ! jCheckBoxIsBdIServer.isSelected() )
		{
			// Controllo se c'Ë almeno un altro server LDAP appartenente al gruppo BdI
			String[] list = FPMainFrame.ldapdb.getObjectList2Sorted();
			boolean bOtherBdIServerFound = false;
			// The entry being edited is skipped so its own old group does not count. For a new
			// entry description is null, so every entry is checked.
			for (int i=0; i<list.length; i++)
			{
				if ( !list[i].equals(description) )
				{
					String group = FPMainFrame.ldapdb.getProperty(list[i],"group");
					if( group != null && group.equals("bdi") )
					{
						bOtherBdIServerFound = true;
						break;
					}
				}
			}

			if (bOtherBdIServerFound == false && FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA)
			{
				JOptionPane.showMessageDialog(this,FPMainFrame.dictionary.getString("LdapServerPropDialog.AtLeastOneBdIServer"),FPMainFrame.dictionary.getString("LdapServerPropDialog.InputError.title"),JOptionPane.INFORMATION_MESSAGE);
				return;
			}
				
			// Outside the Banca d'Italia profile the search result is ignored and the group is
			// cleared.
			FPMainFrame.ldapdb.setProperty(descr,"group","");
		}
		else
			FPMainFrame.ldapdb.setProperty(descr,"group","bdi");
		
		// Properties are written under the new description, so a rename first builds the entry
		// under the new key.
		FPMainFrame.ldapdb.setProperty(descr,"url",server);
		FPMainFrame.ldapdb.setProperty(descr,"port",port);
		FPMainFrame.ldapdb.setProperty(descr,"path",path);
		
		// rimuovo la vecchia descrizione se differente dalla nuova
		if (description != null && description.compareTo(descr) != 0)
		{
			// The old key is dropped only after the new one holds the data; the uniqueness check
			// has already ensured descr was free.
			FPMainFrame.ldapdb.removeObject(description);
		}
		
		// Authentication is always stored as an explicit Y or N, which retrieveData reads back.
		if (jCheckBoxNeedAuth.isSelected())
			FPMainFrame.ldapdb.setProperty(descr,"auth","Y");
		else
			FPMainFrame.ldapdb.setProperty(descr,"auth","N");
		
		try
		{
			// The cipher setting in the configuration is touched only after store() succeeds. For a
			// new server only a ticked cipher checkbox has an effect here.
			FPMainFrame.ldapdb.store();
			
			// When editing, the else branch compares against the old description, so unticking the
			// box on the entry that was the cipher server clears the setting even if it is
			// renamed. Ticking it on a renamed entry points the setting at the new name.
			if (description != null || jCheckBoxIsCipherLDAP.isSelected())
			{
				// controllo se l'attributo cifratura deve essere aggiunto
				String srv = FPMainFrame.cfg.getElement("ldap.cipher.certificates.server",null);
				if (jCheckBoxIsCipherLDAP.isSelected())
				{
					if (srv == null || srv.compareToIgnoreCase(descr) != 0)
					{
						FPMainFrame.cfg.setElement("ldap.cipher.certificates.server",descr);
						// The configuration file is rewritten only when the stored value actually
						// changes.
						FPMainFrame.cfg.saveConfigFile();
					}
				}
				else
				{
					// Controllo se l'attributo cifratura deve essere rimosso
					if (srv != null && srv.compareToIgnoreCase(description) == 0)
					{
						FPMainFrame.cfg.setElement("ldap.cipher.certificates.server","");
						FPMainFrame.cfg.saveConfigFile();
					}
				}
			}
			
		}
		catch (IOException e) 
		{
			// A failed store or configuration save is reported, and the dialog still closes below.
			if (SaveOutput.isLogginActive()) e.printStackTrace();
			JOptionPane.showMessageDialog(this,FPMainFrame.dictionary.getString("LdapServerPropDialog.StoreError.message")+"\n"+e.getMessage(),FPMainFrame.dictionary.getString("LdapServerPropDialog.StoreError.title"),JOptionPane.WARNING_MESSAGE);
		}
		
		setVisible(false);
	}
	
	/**
	 * Each time the dialog is shown it is re-packed and centred on the screen. For example, a 400
	 * by 200 dialog on a 1920 by 1080 screen lands at 760, 440. Hiding skips this and goes
	 * straight to the superclass.
	 */
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			pack();
			int xPos=(int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2.0) - this.getWidth()/2;
			int yPos=(int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2.0) - this.getHeight()/2;

			this.setLocation(new Point(xPos,yPos));
		}
		
		super.setVisible(visible);
	}
	
	/**
	 * Prefixes messages with the class name so its output lines can be told apart from other
	 * components'.
	 */
	private void trace(String msg)
	{
		SaveOutput.println("[LdapServerPropDialog]"+msg);
	}
}
