/*
 * Builds a settings panel for certificate revocation checking and writes the chosen options back
 * to the shared configuration in FPMainFrame.cfg. jbInit reads the stored CRL access mode, the
 * LDAP/HTTP flags, the OCSP mode and the OCSP server list, builds three titled groups of controls,
 * then selects the radio buttons that match the stored values. One item listener, shared by the
 * four CRL access buttons, keeps the protocol checkboxes and the remote OCSP server option
 * consistent with the chosen access mode. saveCRL and saveOCSP are called separately; each stores
 * its own keys and then saves the whole configuration file.
 */
package it.sellatec.ellips.fp;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class SettingsCRL extends JPanel {


  /**
   * Holds the four CRL access choices, which map to stored modes as none=0, offline=1,
   * online-if=2, online=3, the same numbers passed to bg_itemStateChanged.
   */
  GridBagLayout gridBagLayoutSettingsCRL= new GridBagLayout();
  JPanel jPanelAccess= new JPanel();
  JPanel jPanelProt= new JPanel();

  ButtonGroup bgCRL= new ButtonGroup();
  JRadioButton checkBoxOnline;
  JRadioButton checkBoxOnlineif;
  JRadioButton checkBoxOffline;
  JRadioButton checkBoxNone;
  /**
   * Protocol flags, enabled only while an online access mode (2 or 3) is selected; saveCRL writes
   * them only in those modes.
   */
  JCheckBox jCheckBoxLdap = new JCheckBox();
  JCheckBox jCheckBoxHttp = new JCheckBox();

  JPanel jPanelOcsp = new JPanel();

  JPanel jPanelServerAddress = new JPanel();
  /**
   * Holds the three OCSP choices, stored as no use=0, certificate server=1, explicit server=2.
   */
  ButtonGroup bgOCSP = new ButtonGroup();
  JRadioButton jRadioButtonNoUse ;
  JRadioButton jRadioButtonCertServer ;
  JRadioButton jRadioButtonServer ;
  JLabel jLabelServerAddress ;
  JComboBox jComboBoxServerAddress ;

  @Override
  public Insets getInsets() {
    // Reports fixed margins of 22 pixels on top and 5 on the other sides, in place of the
    // border-derived insets a JComponent would normally return.
    return new Insets(22, 5, 5, 5 );
  }

  private JDialog parent=null;


  public SettingsCRL(JDialog parent) {
    try {
      this.parent=parent;
      // Any exception while building the controls is only printed, so the panel can be left partly
      // filled.
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  

  private void jbInit() throws Exception {

    this.setLayout(new GridLayout(1, 2));

    
    // ACCESS Panel ************************************************************
    TitledBorder tb =BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
        FPMainFrame.dictionary.getString("SettingsCRL.access.label"));
    tb.setTitleFont(FPMainFrame.currentFont);
    tb.setTitlePosition(TitledBorder.TOP);
    jPanelAccess.setBorder(tb);
    jPanelAccess.setLayout(new GridBagLayout());
    

    checkBoxNone = new JRadioButton(FPMainFrame.dictionary.getString("SettingsCRL.access.NoVerify.label"), false );
    checkBoxNone.setFont(FPMainFrame.currentFont);
    checkBoxNone.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        bg_itemStateChanged(e,0);
      }
    });
    checkBoxOffline = new JRadioButton(FPMainFrame.dictionary.getString("SettingsCRL.access.Offline.label"), false );
    checkBoxOffline.setFont(FPMainFrame.currentFont);
    checkBoxOffline.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        bg_itemStateChanged(e,1);
      }
    });
    checkBoxOnlineif = new JRadioButton(FPMainFrame.dictionary.getString("SettingsCRL.access.OnlineIf.label"), false );
    checkBoxOnlineif.setFont(FPMainFrame.currentFont);
    checkBoxOnlineif.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        bg_itemStateChanged(e,2);
      }
    });
    checkBoxOnline = new JRadioButton(FPMainFrame.dictionary.getString("SettingsCRL.access.Online.label"), true );
    checkBoxOnline.setFont(FPMainFrame.currentFont);
    checkBoxOnline.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        bg_itemStateChanged(e,3);
      }
    });

    bgCRL.add(checkBoxOnline);
    bgCRL.add(checkBoxOnlineif);
    bgCRL.add(checkBoxOffline);
    bgCRL.add(checkBoxNone);
    // The online button was created already selected, so adding it to the group made it the
    // group's selection and this call changes nothing and fires no event.
    bgCRL.setSelected(checkBoxOnline.getModel(),true);
    
    jPanelAccess.add(checkBoxOnline, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));
    jPanelAccess.add(checkBoxOnlineif,   new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));
    jPanelAccess.add(checkBoxOffline, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));
    jPanelAccess.add(checkBoxNone, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));



    //PROTOCOL Panel ************************************************************
    tb =BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
        FPMainFrame.dictionary.getString("SettingsCRL.prot.label"));
    tb.setTitleFont(FPMainFrame.currentFont);
    tb.setTitlePosition(TitledBorder.TOP);
    jPanelProt.setBorder(tb);
    jPanelProt.setLayout(new GridBagLayout());

    jCheckBoxLdap.setFont(FPMainFrame.currentFont);
    jCheckBoxLdap.setText(FPMainFrame.dictionary.getString("SettingsCRL.prot.LDAP.label"));
    jCheckBoxLdap.setEnabled(true);
    // Both protocol flags default to false when the key is missing from the configuration.
    jCheckBoxLdap.setSelected(FPMainFrame.cfg.getBinElement(FPConfigFile.CRL_PROT_LDAP,false));
    jCheckBoxHttp.setFont(FPMainFrame.currentFont);
    jCheckBoxHttp.setText(FPMainFrame.dictionary.getString("SettingsCRL.prot.HTTP.label"));
    jCheckBoxHttp.setEnabled(true);
    jCheckBoxHttp.setSelected(FPMainFrame.cfg.getBinElement(FPConfigFile.CRL_PROT_HTTP,false));
    jPanelProt.add(jCheckBoxLdap, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));
    jPanelProt.add(jCheckBoxHttp, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

    // Il check box della Radio box da' il tipo di accesso
    int crl_mode=FPMainFrame.cfg.getIntElement("prefs.crl.accessMode",0);
    trace("CRL access mode = "+crl_mode);


    // OCSP Panel ************************************************************
    tb =BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
          FPMainFrame.dictionary.getString("SettingsCRL.ocsp.label"));
    tb.setTitleFont(FPMainFrame.currentFont);
    tb.setTitlePosition(TitledBorder.TOP);
    JPanel jPanelOcsp = new JPanel();
    jPanelOcsp.setBorder(tb);
    jPanelOcsp.setLayout(new GridBagLayout());

    jRadioButtonNoUse = new JRadioButton(FPMainFrame.dictionary.getString("SettingsCRL.ocsp.nouse.label"));
    jRadioButtonNoUse.setFont(FPMainFrame.currentFont);
    jRadioButtonCertServer = new JRadioButton(FPMainFrame.dictionary.getString("SettingsCRL.ocsp.certserver.label"));
    jRadioButtonCertServer.setFont(FPMainFrame.currentFont);
    jRadioButtonServer = new JRadioButton(FPMainFrame.dictionary.getString("SettingsCRL.ocsp.server.label"));
    jRadioButtonServer.setFont(FPMainFrame.currentFont);

    // group the radio buttons
    bgOCSP.add(jRadioButtonNoUse);
    bgOCSP.add(jRadioButtonCertServer);
    bgOCSP.add(jRadioButtonServer);
    jPanelOcsp.add(jRadioButtonNoUse, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));
    jPanelOcsp.add(jRadioButtonCertServer, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));
    jPanelOcsp.add(jRadioButtonServer, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));

    // Address field for OCSP Server
    jPanelServerAddress.setLayout( new FlowLayout(FlowLayout.LEFT));
    jLabelServerAddress= new JLabel();
    jComboBoxServerAddress = new JComboBox();
    jLabelServerAddress.setFont(FPMainFrame.currentFont);
    jLabelServerAddress.setText(FPMainFrame.dictionary.getString("SettingsCRL.jLabelServerAddress.Text"));
    jComboBoxServerAddress.setFont(FPMainFrame.currentFont);
    // The server list is one semicolon-separated string, so "a;b" becomes two combo entries; empty
    // tokens are skipped by StringTokenizer.
    StringTokenizer stServerList= new StringTokenizer(FPMainFrame.cfg.getElement("prefs.ocsp.serverList","http://ocsp.vendor.example"),";");
    while( stServerList.hasMoreTokens() )
      jComboBoxServerAddress.addItem(stServerList.nextToken());
    // On a non-editable combo a responder not present in the list is ignored, leaving the first
    // added entry selected.
    jComboBoxServerAddress.setSelectedItem(FPMainFrame.cfg.getElement("prefs.ocsp.lastResponder","http://ocsp.vendor.example"));

    jPanelServerAddress.add(jLabelServerAddress);
    jPanelServerAddress.add(jComboBoxServerAddress);
    jPanelOcsp.add(jPanelServerAddress, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 5, 5), 0, 0));


    int ocsp_mode=FPMainFrame.cfg.getIntElement("prefs.ocsp.accessMode",0);
    trace("OCSP access mode = "+ocsp_mode);

    // Select the radio buttons matching the configured modes
    switch(crl_mode) {
      case 1: bgCRL.setSelected(checkBoxOffline.getModel(),true);
              break;
      case 2: bgCRL.setSelected(checkBoxOnlineif.getModel(),true);
              break;
      case 3: bgCRL.setSelected(checkBoxOnline.getModel(),true);
              break;
      default: bgCRL.setSelected(checkBoxNone.getModel(),true);
               break;
    }
    // This runs after the CRL switch, so a stored OCSP mode can reselect a button the listener
    // just replaced with no use.
    switch(ocsp_mode) {
      case 1: bgOCSP.setSelected(jRadioButtonCertServer.getModel(),true);
              break;
      case 2: bgOCSP.setSelected(jRadioButtonServer.getModel(),true);
              break;
      default: bgOCSP.setSelected(jRadioButtonNoUse.getModel(),true);
               break;
    }
    // Repeats the listener's restriction for any stored CRL mode other than 0, including mode 3,
    // where no event fired because online was already selected.
    if( crl_mode!=0 ) {
      jRadioButtonServer.setEnabled(false);
      jComboBoxServerAddress.setEnabled(false);
    }

    JPanel jPanelFill1 = new JPanel();
    JPanel jPanelFill2 = new JPanel();

    // Aggiunta del pannello nascosto che tiene a distanza
    JPanel jPanel1 = new JPanel();
    jPanel1.setLayout( new GridBagLayout());

    // Zero vertical weight on the titled group and full weight on the empty filler below it keep
    // the group pinned to the top of its column.
    jPanel1.add(jPanelAccess, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jPanelFill1, new GridBagConstraints(0, 1, 1, 1, 1, 1
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH
            , new Insets(0,0,0,0), 0, 0));



    // Aggiunta del pannello nascosto che tiene a distanza
    JPanel jPanel2 = new JPanel();
    jPanel2.setLayout(new GridBagLayout());
    jPanel2.add(jPanelProt, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(jPanelFill2, new GridBagConstraints(0, 1, 1, 1, 1, 1
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH
            , new Insets(0,0,0,0), 0, 0));
    
    JPanel jPanelFill = new JPanel();
    jPanelFill.add(new JLabel("Opzioni OCSP"));

    this.setLayout(new GridBagLayout());
    // The two small columns share the first row with equal horizontal weight; the OCSP group spans
    // both columns in the second row and takes the remaining vertical space.
    this.add( jPanel1 , new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 5, 5), 0, 0));

    this.add( jPanel2 , new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 5, 5), 0, 0));

    this.add( jPanelOcsp , new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
        GridBagConstraints.NORTH, GridBagConstraints.BOTH,
        new Insets(0, 0, 5, 5), 0, 0));

  }


  /**
   * Converts the selected access button to its stored mode and saves the configuration, returning
   * saveConfigFile's result. For the two online modes at least one protocol must be ticked;
   * otherwise it returns false before writing any key. Offline gives mode 1 and leaves the
   * protocol flags untouched; no verification falls through with mode 0.
   */
  public boolean saveCRL() {
    int mode=0;

    if( bgCRL.isSelected( checkBoxOnline.getModel()) ) {
      // Rejects online access with neither LDAP nor HTTP ticked, so a stored online mode always
      // has a protocol flag set.
      if( !jCheckBoxLdap.isSelected() && !jCheckBoxHttp.isSelected() ) {
        return false;
      }
      mode=3;
      FPMainFrame.cfg.setBinElement(FPConfigFile.CRL_PROT_LDAP,jCheckBoxLdap.isSelected());
      FPMainFrame.cfg.setBinElement(FPConfigFile.CRL_PROT_HTTP,jCheckBoxHttp.isSelected());
    }
    else if( bgCRL.isSelected(checkBoxOnlineif.getModel()) ) {
      if( !jCheckBoxLdap.isSelected() && !jCheckBoxHttp.isSelected() ) {
        return false;
      }
      mode=2;
      FPMainFrame.cfg.setBinElement(FPConfigFile.CRL_PROT_LDAP,jCheckBoxLdap.isSelected());
      FPMainFrame.cfg.setBinElement(FPConfigFile.CRL_PROT_HTTP,jCheckBoxHttp.isSelected());
    }
    else if( bgCRL.isSelected(checkBoxOffline.getModel()) ) {
      mode=1;
    }

    // The access mode is written only after validation succeeds, so a false return from the checks
    // above leaves every key unchanged.
    FPMainFrame.cfg.setIntElement("prefs.crl.accessMode",mode);

    // + salva configfile
    return FPMainFrame.cfg.saveConfigFile();
  }

  /**
   * Converts the selected OCSP button to its stored mode and records the selected combo entry as
   * the last responder, then saves. The checks are independent ifs; since the group allows one
   * selection at most, only one can match, and with no selection the mode stays 0.
   */
  public boolean saveOCSP() {
    int mode=0;

    if( bgOCSP.isSelected( jRadioButtonNoUse.getModel()) )
      mode=0;
    if( bgOCSP.isSelected(jRadioButtonCertServer.getModel()) )
      mode=1;
    if( bgOCSP.isSelected(jRadioButtonServer.getModel()) )
      mode=2;

    FPMainFrame.cfg.setIntElement("prefs.ocsp.accessMode",mode);
    // The responder is saved whatever the mode, so a disabled combo still writes its current
    // entry.
    FPMainFrame.cfg.setElement("prefs.ocsp.lastResponder",jComboBoxServerAddress.getSelectedItem().toString());

    // + salva configfile
    return FPMainFrame.cfg.saveConfigFile();
  }

  /**
   * Handles selection changes of the four access buttons, with mode matching the stored numbers. A
   * selection in a group also fires a DESELECTED event for the previous button, which is only
   * traced. Any mode other than 0 disables the explicit OCSP server option and its address and
   * switches OCSP to no use; modes 2 and 3 enable the protocol checkboxes, while modes 0 and 1
   * disable them, and mode 0 alone re-enables the server option.
   */
  private void bg_itemStateChanged(ItemEvent e,int mode) {

    if( e.getStateChange() == ItemEvent.DESELECTED ) {
      trace("[bg_itemStateChanged]: deselected "+mode);
    }
    else if( e.getStateChange() == ItemEvent.SELECTED ) {
      trace("[bg_itemStateChanged]: Selected "+mode);
      // se uno dei primi 3 e' stato selezionato deseleziona automaticamente
      // l'OCSP server remoto (in scrittura deve essere cancellabile....)
      if( mode!=0 ) {
        jRadioButtonServer.setEnabled(false);
        jComboBoxServerAddress.setEnabled(false);
        // Moving the selection off the explicit server button keeps a disabled button from
        // remaining the stored OCSP choice.
        bgOCSP.setSelected(jRadioButtonNoUse.getModel(),true); //coincide col setEnabled(false) di sopra
      }
      if( mode==3 ) {
        jCheckBoxLdap.setEnabled(true);
        jCheckBoxHttp.setEnabled(true);
      }
      else if( mode==2 ) {
        jCheckBoxLdap.setEnabled(true);
        jCheckBoxHttp.setEnabled(true);
      }
      else {
        jCheckBoxLdap.setEnabled(false);
        jCheckBoxHttp.setEnabled(false);
        if( mode==0 ) {
          jRadioButtonServer.setEnabled(true);
          jComboBoxServerAddress.setEnabled(true);
        }
      }

    }
  }

  private void trace(String msg) {
    // Prefixes every message with the class tag so these lines can be told apart in the shared
    // output.
    SaveOutput.println("[SettingsCRL]" + msg);
  }

}
