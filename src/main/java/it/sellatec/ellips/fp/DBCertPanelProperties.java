/*
 * A Swing panel that shows and edits one entry of the certificate database: its display name, its
 * CRL distribution address and one of three trust modes. Callers first pass the entry to setItem,
 * which decides whether the CRL section is shown from the entry's type, and then fill the widgets
 * with setNameFromCert, setCRLAddressFromCert, setTrust and setRoot. The two buttons read the
 * entry held in item, so setItem must come before either is pressed. Apply checks the CRL address,
 * writes trust, address and name into the entry and persists the whole database through
 * FPMainFrame.cdb.store(). If that store fails, the previous values are put back into both the
 * entry and the widgets, and CertDBDialog.restoreCDB() is called.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/** Pannello delle proprietà di un elemento del database dei certificati */
public class DBCertPanelProperties extends JPanel
{
    /** Elemento cdb selezionato attualmente*/
    CertDBItem item=null;

    /** Layout utilizzato per posizionare le componenti di questo pannello */
    GridBagLayout gridBagLayoutProp = null;
    /** Layout secondario utilizzato */
    GridBagLayout gridBagLayoutName = null;
    /** Layout secondario utilizzato */
    GridBagLayout gridBagLayoutCRL = null;
    /** Layout secondario utilizzato */
    GridBagLayout gridBagLayoutValidity = null;
    /** Campo di testo contenente il nome del certificato */
    JTextField jTextFieldName = null;
    /** Campo di testo contenente l'indirizzo della CRL */
    JTextField jTextFieldCRLAddress = null;
    /** Gruppo di bottoni utilizzato per settare il grado di trust per un dato certificato */
    ButtonGroup bgValidity = null;

    /** Bottone[Recupera Nome] utilizzato per recuperare il nome dal certificato */
    JButton jButtonGetNameFromCert = null;
    /** Radiobutton utilizzato per settare la validità permanente del certificato utente */
    JRadioButton jRadioCertAlwaysValid = null;
    /** Radiobutton utilizzato per settare la non validità del certificato utente */
    JRadioButton jRadioCertNeverValid = null;
    /** Radiobutton utilizzato per settare la validità del certificato utente in base alla catena di certificazione */
    JRadioButton jRadioCertIssuerValid = null;
    /** Bottone[Applica] utilizzato per applicare al CDB le modifice a nome e validità */
    JButton jButtonApply = null;
    /** Pannello contenente le componenti di modifica del nome */
    JPanel jPanelName = null;
    /** Pannello contenente le componenti di modifica della url della crl */
    JPanel jPanelCRL = null;
    /** Pannello contenente componenti fittizie */
    JPanel jPanelFill = null;
    /** Pannello della validità */
    JPanel jPanelValidity = null;
    Border border1;
    TitledBorder titledBorder1;
    Border border2;
    TitledBorder titledBorder2;
    /** Carattere fittizio utilizzato per aiutare il layout */
    private final String FILLER = " ";
    /** Font attualmente in uso */
    private Font currentFontBold;
    /** Stringa contenente il nome estratto dal certificato */
    private String nameFromCert="";

    /** Inizializza le componenti del pannello */
    public DBCertPanelProperties()
    {
            super();
            try
            {
                    // Every component is created here before jbInit runs, because jbInit only
                    // configures and places existing objects. An exception thrown from jbInit is
                    // just printed, so the panel can be left only partly laid out.
                    gridBagLayoutProp = new GridBagLayout();
                    gridBagLayoutName = new GridBagLayout();
                    gridBagLayoutCRL = new GridBagLayout();
                    gridBagLayoutValidity = new GridBagLayout();
                    jTextFieldName = new JTextField();
                    jTextFieldCRLAddress = new JTextField();
                    bgValidity = new ButtonGroup();
                    jButtonGetNameFromCert = new JButton();
                    jRadioCertAlwaysValid = new JRadioButton();
                    jRadioCertNeverValid = new JRadioButton();
                    jRadioCertIssuerValid = new JRadioButton();
                    jButtonApply = new JButton();
                    jPanelName = new JPanel();
                    // Overriding getInsets makes the CRL panel report fixed margins (top 18, left
                    // and right 5, bottom 15). These replace the margins that would otherwise come
                    // from the titled border set in jbInit, and GridBagLayout positions the
                    // address field inside them.
                    jPanelCRL = new JPanel()
                    {
                        public Insets getInsets()
                        {
                            return new Insets( 18, 5, 15, 5);
                        }
                    };
                    jPanelFill = new JPanel();
                    jPanelValidity = new JPanel();

                    // Any exception thrown while building the layout ends up in the catch below.
                    jbInit();
            }
            catch (Exception ex)
            {
                    ex.printStackTrace();
            }
    }

    /** Inizializza il pannello con screen, bottoni e funzionalità */
    void jbInit() throws Exception
    {
        setLayout(gridBagLayoutProp);
        jButtonGetNameFromCert.setFont(FPMainFrame.currentFont);
        jButtonGetNameFromCert.setText(FPMainFrame.dictionary.getString("DBCertPanelProperties.jButtonGetNameFromCert.label"));
        // The listener runs on the event thread and fills the name field from the certificate of
        // the current item.
        jButtonGetNameFromCert.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                     getNameFromCert();
               }
            });

        jTextFieldName.setFont(FPMainFrame.currentFont);
        jTextFieldName.setColumns(30);
        jTextFieldCRLAddress.setFont(FPMainFrame.currentFont);
        // The CRL field starts out holding a single space. Because getCRLAddress trims, an
        // untouched field reads back as "" and applyChanges then skips URL validation.
        jTextFieldCRLAddress.setText(FILLER);
        jTextFieldCRLAddress.setColumns(40);
        jRadioCertIssuerValid.setFont(FPMainFrame.currentFont);
        jRadioCertIssuerValid.setText(FPMainFrame.dictionary.getString("DBCertPanelProperties.jRadioCertIssuerValid.label"));
        jRadioCertAlwaysValid.setFont(FPMainFrame.currentFont);
        jRadioCertAlwaysValid.setText(FPMainFrame.dictionary.getString("DBCertPanelProperties.jRadioCertAlwaysValid.label"));
        jRadioCertNeverValid.setFont(FPMainFrame.currentFont);
        jRadioCertNeverValid.setText(FPMainFrame.dictionary.getString("DBCertPanelProperties.jRadioCertNeverValid.label"));
        bgValidity.add(jRadioCertIssuerValid);
        bgValidity.add(jRadioCertAlwaysValid);
        bgValidity.add(jRadioCertNeverValid);
        // Issuer-chain validity is the default selection until setTrust chooses another. Since all
        // three buttons share bgValidity, exactly one of them stays selected.
        bgValidity.setSelected(jRadioCertIssuerValid.getModel(),true);
        jButtonApply.setFont(FPMainFrame.currentFont);
        jButtonApply.setText(FPMainFrame.dictionary.getString("DBCertPanelProperties.jButtonApply.label"));
        jButtonApply.addActionListener(new ActionListener()
        {
                public void actionPerformed(ActionEvent e)
                {
                        applyChanges();
                }
        });
        // The name and CRL panels share this etched border. The validity panel below gets the
        // default titled border, because createTitledBorder is called with the title string alone.
        Border borderColor = BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134));
        TitledBorder tb = BorderFactory.createTitledBorder
                                                                        (borderColor,
                                  FPMainFrame.dictionary.getString("DBCertPanelProperties.jPanelName.titile")
                              );
        tb.setTitleFont(FPMainFrame.currentFont);

        jPanelName.setBorder(tb);
        jPanelName.setLayout(gridBagLayoutName);
        tb = BorderFactory.createTitledBorder
                                  (borderColor,
                                  FPMainFrame.dictionary.getString("DBCertPanelProperties.jPanelCRL.titile")
                              );
        tb.setTitleFont(FPMainFrame.currentFont);
        jPanelCRL.setBorder(tb);
        jPanelCRL.setLayout(gridBagLayoutCRL);
        tb = BorderFactory.createTitledBorder
                                  (FPMainFrame.dictionary.getString("DBCertPanelProperties.jPanelValidity.titile")
                              );
        tb.setTitleFont(FPMainFrame.currentFont);
        jPanelValidity.setBorder(tb);
        jPanelValidity.setLayout(gridBagLayoutValidity);

        jPanelName.setLayout(gridBagLayoutName);
        // The name field spans columns 0 and 1 of row 0 and stretches horizontally with weightx
        // 1.0.
        jPanelName.add(jTextFieldName,
                                   new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0
                                                          ,GridBagConstraints.CENTER
                                                          ,GridBagConstraints.HORIZONTAL,
                                                          new Insets(5, 10, 0, 10), 0, 0));

        // The button sits in column 1 of row 1, anchored EAST and not stretched, so it lines up
        // under the right end of the name field.
        jPanelName.add(jButtonGetNameFromCert,
                                   new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                                                          ,GridBagConstraints.EAST
                                                          ,GridBagConstraints.NONE,
                                                          new Insets(5, 20, 5, 10), 0, 0));

        // The address field spans 8 columns and 3 rows and fills both directions, so it takes up
        // the whole CRL panel.
        jPanelCRL.add(jTextFieldCRLAddress,
                                   new GridBagConstraints(0, 0, 8, 3, 1.0, 1.0
                                                          ,GridBagConstraints.CENTER
                                                          ,GridBagConstraints.BOTH,
                                                          new Insets(5, 10, 0, 10), 0, 0));

        // The three trust options are stacked in rows 0 to 2 in the same order used by setTrust:
        // issuer-valid, always-valid, never-valid.
        jPanelValidity.add(jRadioCertIssuerValid,
                                   new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                                                          ,GridBagConstraints.WEST
                                                          ,GridBagConstraints.HORIZONTAL,
                                                          new Insets(0, 5, 2, 5), 0, 0));

        jPanelValidity.add(jRadioCertAlwaysValid,
                                   new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                                                          ,GridBagConstraints.WEST
                                                          ,GridBagConstraints.HORIZONTAL,
                                                          new Insets(2, 5, 0, 5), 0, 0));

        jPanelValidity.add(jRadioCertNeverValid,
                                   new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                                                          ,GridBagConstraints.WEST
                                                          ,GridBagConstraints.HORIZONTAL,
                                                          new Insets(2, 5, 2, 5), 0, 0));

        JLabel jLabel1 = new JLabel("");

        jPanelFill.add(jLabel1);

        // The outer grid has three columns. Row 0 holds the name panel, row 1 the CRL panel, row 2
        // the validity panel (columns 0 and 1) with Apply in column 2, and row 3 the filler.
        this.add(jPanelName,
                         new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
                                                ,GridBagConstraints.NORTH
                                                ,GridBagConstraints.HORIZONTAL,
                                                new Insets(6, 10, 0, 10), 0, 0));

        this.add(jPanelCRL,
                         new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0
                                                ,GridBagConstraints.NORTH
                                                ,GridBagConstraints.HORIZONTAL,
                                                new Insets(6, 10, 0, 10), 0, 0));

        // The validity panel is the only row-2 cell with vertical weight, so it grows with the
        // panel height.
        this.add(jPanelValidity,
                         new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0
                                                ,GridBagConstraints.NORTH
                                                ,GridBagConstraints.BOTH,
                                                new Insets(6, 10, 6, 5), 0, 0));

        // With weightx 0 and a SOUTH anchor, Apply stays narrow and sits at the bottom of row 2,
        // to the right of the validity panel.
        this.add(jButtonApply,
                         new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
                                                ,GridBagConstraints.SOUTH
                                                ,GridBagConstraints.HORIZONTAL,
                                                new Insets(6, 5, 6, 10), 0, 0));
        // The filler takes row 3 with vertical weight 1.0. enableTF shows it only when the CRL
        // panel is hidden.
        this.add(jPanelFill,
                         new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0
                                                ,GridBagConstraints.NORTH
                                                ,GridBagConstraints.HORIZONTAL,
                                                new Insets(6, 10, 0, 10), 0, 0));


    }

    /**
     * Estrae dal certificato l'informazioni nome e la setta come nome da utilizzare
     * nell'archivio dei certificati X509
     *
     */
    private void getNameFromCert()
    {
        String certName=null;

        try
        {
            // This reads the name from the certificate of the current item and puts it into the
            // field. The change reaches the database only when Apply is pressed.
            certName = item.getCertificate().getName();
            trace("CertName = "+certName);
            jTextFieldName.setText(certName);
        }
        catch(CapiException e)
        {
            // The stack trace is printed only when SaveOutput logging is on. The user always sees
            // a warning whose text ApiMessages builds from the error code and message, and the
            // name field is left as it was.
            if(SaveOutput.isLogginActive())e.printStackTrace();
            JOptionPane.showMessageDialog(this, ApiMessages.getMsg(e.getErrorCode(),e.getMessage())
                          , FPMainFrame.dictionary.getString("DBCertPanelProperties.NameFromCertError.titile")
                          , JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Nel caso l'elemento selezionato sia un certificato root disabilita la scelta
     * della validità in base alla catena di certificazione
     * @param value setta a true nel caso sia un ceritificato root
     *
     */
    public void setRoot(boolean value)
    {
        // Passing false enables the option again for non-root certificates.
        jRadioCertIssuerValid.setEnabled(!value);
    }

    /**
     * Setta il nome del certificato
     * @param name Stringa con il nome da settare al certificato
     *
     */
    public void setNameFromCert(String name)
    {
        // The value is kept in nameFromCert and also shown in the editable field. getName reads
        // the field, so later edits by the user win over this value.
        nameFromCert = name;
        jTextFieldName.setText(nameFromCert);
    }

    /**
     * Setta il nome della CRL da settare
     * @param address Stringa con l'indirizzo della CRL
     *
     */
    public void setCRLAddressFromCert(String address)
    {
        jTextFieldCRLAddress.setText(address);
    }

    /**
     * Restituisce il nome del certificato settato
     * @return String Nome del certificato
     *
     */
    public String getName()
    {
        // Unlike the CRL address, the name is returned untrimmed, and it becomes "" only when the
        // field text is null.
        return (jTextFieldName.getText()==null?"":jTextFieldName.getText());
    }

    /**
     * Restituisce l'indirizzo della CRL
     * @return String indirizzo della CRL
     *
     */
    public String getCRLAddress()
    {
        return (jTextFieldCRLAddress.getText()==null?""
            :(jTextFieldCRLAddress.getText().trim()));
    }

    /**
     * Seleziona in automatico il radiobutton a seconda del parametro passato
     * @param value metodo di utilizzo del certificato
     *
     *
     */
    public void setTrust(int value)
    {
        // Trust codes map as 0 = never valid, 1 = issuer-chain valid, 2 = always valid, the same
        // mapping applyChanges writes back. Any other value leaves the current selection
        // unchanged.
        switch(value)
        {
            case 0: bgValidity.setSelected(jRadioCertNeverValid.getModel(),true);
                    break;
            case 1: bgValidity.setSelected(jRadioCertIssuerValid.getModel(),true);
                    break;
            case 2: bgValidity.setSelected(jRadioCertAlwaysValid.getModel(),true);
                    break;
        }
    }

    /**
     * Setta l'elemento corrente
     * @param item Elemento;
     *
     */
    public void setItem(CertDBItem item)
    {
        this.item=item;
        // The CRL section's visibility and editability depend on the new item's type, so they are
        // refreshed at once.
        enableTF();
    }

    /**
     * Applica le modifiche effettuate
     */
    public void applyChanges()
    {
        // The previous values are captured before anything is changed, so the store-failure branch
        // below can roll them back. If reading them throws, the method returns before storing and
        // the rollback is never reached.
        String crlAddressOld = null;
        String certNameOld = null;
        int    trustModeOld = -1;
        try
        {
            crlAddressOld = item.getCDP();
            certNameOld = item.getName();
            trustModeOld = item.getTrust();
            String cdp = getCRLAddress();
            if (   cdp.length() != 0
                && !cdp.toUpperCase().startsWith("LDAP://")
                && !cdp.toUpperCase().startsWith("HTTP://")
               )
            {
                throw new CapiException("Invalid CRL URL", 1002);
            }
            if (cdp.length() != 0)
            {
                // Verifica la sintassi dell'indirizzo successivo al prefisso
                try
                {
                    if (cdp.substring(7).trim().length() == 0)
                    {
                        throw new CapiException("Invalid CRL URL", 1002);
                    }
                    else
                    {
                        // The remainder is parsed as an http URL only so that a syntax error
                        // surfaces as MalformedURLException, which becomes code 1002. The URL
                        // object itself is not used.
                        URL url = new URL("http://" + cdp.substring(7));
                    }
                }
                catch (MalformedURLException e)
                {
                    throw new CapiException("Invalid CRL URL", 1002);
                }
            }
            // The button group guarantees that exactly one of these three calls runs. A
            // CapiException from any setter skips the rest and goes to the warning below without
            // storing.
            if(jRadioCertNeverValid.isSelected())item.setTrust(0);
            if(jRadioCertIssuerValid.isSelected())item.setTrust(1);
            if(jRadioCertAlwaysValid.isSelected())item.setTrust(2);
            // The trimmed address is what gets stored, so surrounding spaces typed by the user
            // never reach the item.
            item.setCDP(cdp);
            item.setName(getName());
        }
        catch(CapiException e)
        {
            if(SaveOutput.isLogginActive())e.printStackTrace();

            JOptionPane.showMessageDialog(this, ApiMessages.getMsg(e.getErrorCode(), e.getMessage())
                          , FPMainFrame.dictionary.getString("DBCertPanelProperties.ChangesKO.title")
                          , JOptionPane.WARNING_MESSAGE);
            return;
        }
        try
        {
            // Persisting the database is a separate step. Only its failure triggers the rollback
            // below, and success is confirmed with an information dialog.
            FPMainFrame.cdb.store();
            JOptionPane.showMessageDialog(this,
                FPMainFrame.dictionary.getString("DBCertPanelProperties.ChangesOK.message"),
                FPMainFrame.dictionary.getString("DBCertPanelProperties.ChangesOK.title"),
                JOptionPane.INFORMATION_MESSAGE);
        }
        catch(CapiException e)
        {
            if(SaveOutput.isLogginActive())
                e.printStackTrace();
            JOptionPane.showMessageDialog(this, ApiMessages.getMsg(e.getErrorCode(), e.getMessage())
                          , FPMainFrame.dictionary.getString("DBCertPanelProperties.ChangesKO.title")
                          , JOptionPane.WARNING_MESSAGE);
            try
            {
                // The item is restored first, then the fields, then the matching radio button. A
                // trustModeOld outside 0 to 2 leaves the selection as it was. After that the
                // database is reloaded through CertDBDialog.restoreCDB.
                item.setCDP(crlAddressOld);
                item.setName(certNameOld);
                item.setTrust(trustModeOld);
                jTextFieldCRLAddress.setText(crlAddressOld);
                jTextFieldName.setText(certNameOld);
                switch(trustModeOld)
                {
                    case 0:
                        jRadioCertNeverValid.setSelected(true);
                    break;
                    case 1:
                        jRadioCertIssuerValid.setSelected(true);
                    break;
                    case 2:
                        jRadioCertAlwaysValid.setSelected(true);
                    break;
                }
                CertDBDialog.restoreCDB();
            }
            catch(CapiException ex)
            {
                if(SaveOutput.isLogginActive())
                    ex.printStackTrace();
                // A failure during rollback gets its own dialog title, so it is not confused with
                // the first store error.
                JOptionPane.showMessageDialog(this, ApiMessages.getMsg(ex.getErrorCode(), ex.getMessage())
                              , FPMainFrame.dictionary.getString("DBCertPanelProperties.RollbackKO.title")
                              , JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Abilita o meno i pannelli relativi alla CRL
     */
    private void enableTF()
    {
        // The address field starts out disabled. Only types 2 and 4 enable it and show the CRL
        // panel. Types 0, 1 and 8 hide the panel and show the filler. Other types, or a null item,
        // keep the field disabled and leave both panels' visibility unchanged.
        jTextFieldCRLAddress.setEnabled(false);
        if(item!=null)
        {
            try
            {
                switch (item.getType())
                {
                    case 0:
                    case 1:
                    case 8:
                        jPanelCRL.setVisible(false);
                        jPanelFill.setVisible(true);
                        break;
                    case 2:
                    case 4:
                        jTextFieldCRLAddress.setEnabled(true);
                        jPanelCRL.setVisible(true);
                        jPanelFill.setVisible(false);
                        break;
                }
            }
            catch(Exception e)
            {
                    // An error while reading the item type is only printed, leaving the field
                    // disabled.
                    e.printStackTrace();
            }
        }
    }

    /** Procedura di trace usata internamente alla classe
     *  @param msg Messaggio da stampare
     */
    private void trace(String msg)
    {
        // Messages go through SaveOutput with a fixed tag prefix, so this panel's trace lines can
        // be told apart from those of other classes.
        SaveOutput.println("[DBCertPanelDescr]"+msg);
    }


}
