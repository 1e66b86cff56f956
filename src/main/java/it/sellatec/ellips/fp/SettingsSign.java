/*
 * Swing panel that shows the signing preferences stored in the shared cfg object and writes them
 * back. The constructor calls jbInit, which reads each preference, selects the matching widget
 * state and places the widgets on a GridBagLayout. saveSign turns the selected display labels back
 * into stored codes and then saves the configuration file. Because combo boxes hold dictionary
 * strings, those same strings are used to pick the stored code, so a label and its lookup must
 * come from the same dictionary key. The static sha1Warning asks the user to confirm SHA-1 and
 * writes the chosen hash into whichever configuration element the caller names.
 */
package it.sellatec.ellips.fp;

import static it.sellatec.ellips.fp.FPMainFrame.cfg;
import static it.sellatec.ellips.fp.FPMainFrame.currentFont;
import static it.sellatec.ellips.fp.FPMainFrame.dictionary;

import it.sellatec.ellips.capi.core.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Configuration panel for sign settings.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SettingsSign extends JPanel {
    /** Key length: 1024 bits. */
    public final static int KEYS_LEN_1024 = 1024;
    /** Key length: 2048 bits. */
    public final static int KEYS_LEN_2048 = 2048;

    //parameterized hash function
    /** SHA-1. */
    public final static String SHA1 = "SHA-1";
    /** SHA256. */
    public final static String SHA256 = "SHA-256";

    //layout
    GridBagLayout gridBagLayoutSettingsSign = new GridBagLayout();

    // Minimum key length row; it is hidden in jbInit but saveSign still parses and stores its
    // selection.
    JLabel jLabelMinKeyLen = new JLabel();
    JComboBox jComboBoxMinKeyLen = new JComboBox();

    JLabel jLabelEnvFormat = new JLabel();
    JComboBox jComboBoxEnvFormat = new JComboBox();

    JLabel jLabelVerifySigner = new JLabel();
    JCheckBox jCheckBoxVerifySigner = new JCheckBox();

    JLabel jLabelPadesProfile = new JLabel();
    JComboBox jComboBoxPadesProfile = new JComboBox();

    JCheckBox jCheckBoxTS = new JCheckBox();
    JCheckBox jCheckBoxDetached = new JCheckBox();
    JCheckBox jCheckBoxPDF = new JCheckBox();

    // Hash function row, also hidden; saveSign reads its selection to decide whether the SHA-1
    // dialog appears.
    JComboBox jComboBoxHashFunc = new JComboBox();
    JLabel jLabelHashFunc = new JLabel();

    JPanel jPanelHashFunc = new JPanel() {
        //empty insets for panel
        @Override
        public Insets getInsets() {
            return new Insets(0, 0, 0, 0);
        }
    };
    JPanel jPanelFormat = new JPanel() {
        //empty insets for panel
        @Override
        public Insets getInsets() {
            return new Insets(0, 0, 0, 0);
        }
    };
    JPanel jPanelKey = new JPanel() {
        //empty insets for panel
        @Override
        public Insets getInsets() {
            return new Insets(0, 0, 0, 0);
        }
    };

    // GridBagLayout lays children out inside these insets, so the settings start 22 pixels below
    // the top edge and 5 pixels in from the other sides.
    @Override
    public Insets getInsets() {
        //not empty insets for panel
        return new Insets(22, 5, 5, 5);
    }

    //parent settings panel
    private Settings parent = null;

    /**
     * Default Constructor.
     *
     * @param   parent
     *              the parent settings panel
     */
    public SettingsSign(Settings parent) {
        // Any exception from jbInit is printed and swallowed, so the panel can end up only partly
        // built.
        try {
            this.parent = parent;
            jbInit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean canDetectVal = false;

    // Runs once from the constructor; each widget is first loaded from cfg and then placed in the
    // grid, so the saved values show as soon as the panel appears.
    private void jbInit() throws Exception {
        //add layout to panel
        setLayout(gridBagLayoutSettingsSign);

        //create label with minimum key length name
        jLabelMinKeyLen.setFont(currentFont);
        // Label text comes from the dictionary resource, like every other user-visible string in
        // this panel.
        jLabelMinKeyLen.setText(dictionary.getString("SettingsSign.jLabelMinKeyLen.Text"));
        jLabelMinKeyLen.setVisible(false);

        //create combo box with key lengths
        jComboBoxMinKeyLen.setFont(currentFont);
        jComboBoxMinKeyLen.addItem("1024");
        jComboBoxMinKeyLen.addItem("2048");
        // The stored int is turned into a string so it can match the "1024"/"2048" items. The
        // first item added to an empty combo is selected automatically, so a stored value outside
        // the list, such as 4096, leaves "1024" selected and saveSign would then write 1024.
        jComboBoxMinKeyLen.setSelectedItem(""+cfg.getIntElement(cfg.SIGN_MIN_KEY_LEN,cfg.DEF_SIGN_MIN_KEY_LEN));
        jComboBoxMinKeyLen.setVisible(false);

        //create label with pades profile name
        jLabelPadesProfile.setFont(currentFont);
        jLabelPadesProfile.setText(dictionary.getString("SettingsSign.jLabelPadesProfile.Text"));
        jLabelPadesProfile.setVisible(true);

        //create combo box with pades profiles
        jComboBoxPadesProfile.setFont(currentFont);
        jComboBoxPadesProfile.addItem(dictionary.getString("SettingsSign.PadesProfileBasic.label"));
        jComboBoxPadesProfile.addItem(dictionary.getString("SettingsSign.PadesProfileBES.label"));
        String padesProfileString = "";
        // Code 2 means the BES profile; 1 and any other value fall back to the Basic label.
        int padesProfileInt = cfg.getIntElement(cfg.SIGN_PADES_PROFILE,cfg.DEF_SIGN_PADES_PROFILE);
        switch(padesProfileInt) {
            case 2:
                padesProfileString = dictionary.getString("SettingsSign.PadesProfileBES.label");
                break;
            case 1:
            default:
                padesProfileString = dictionary.getString("SettingsSign.PadesProfileBasic.label");
                break;
        }
        // The selection works only because the label equals the item added above, which came from
        // the same dictionary key.
        jComboBoxPadesProfile.setSelectedItem(padesProfileString);
        jComboBoxPadesProfile.setVisible(true);

        //create label with hash function name
        jLabelHashFunc.setFont(currentFont);
        // The label text is read from the SettingsDTS key rather than a SettingsSign key.
        jLabelHashFunc.setText(dictionary.getString("SettingsDTS.jLabelHashFunc.Text"));
        jLabelHashFunc.setVisible(false);

        //create combo box with hash functions
        jComboBoxHashFunc.setFont(currentFont);
        jComboBoxHashFunc.addItem(SHA1);
        jComboBoxHashFunc.addItem(SHA256);
        // When the element is missing, SHA-256 is selected. A stored value that is neither item
        // leaves SHA-1, the first item, selected.
        jComboBoxHashFunc.setSelectedItem(cfg.getElement(cfg.SIGN_HASH,SHA256));
        jComboBoxHashFunc.setVisible(false);

        //create label with envaloping format name
        jLabelEnvFormat.setFont(currentFont);
        jLabelEnvFormat.setText(dictionary.getString("SettingsSign.jLabelEnvFormat.Text"));

        //create combo box with envaloping format
        jComboBoxEnvFormat.setFont(currentFont);
        jComboBoxEnvFormat.addItem(dictionary.getString("SignerList.DERRadioButton.label"));
        jComboBoxEnvFormat.addItem(dictionary.getString("SignerList.PEMRadioButton.label"));
        // Mode 1 means DER and mode 2 means PEM. Any other value keeps the DER label that format
        // starts with, so only case 2 has to change it.
        int mode = cfg.getIntElement("prefs.envelope.saveFormat", FPConfigFile.DEF_ENV_SAVE_FORMAT);
        String format = dictionary.getString("SignerList.DERRadioButton.label");

        switch (mode) {
            case 1:
                trace("saving in DER format");
                break;
            case 2:
                trace("saving in PEM format");
                format = dictionary.getString("SignerList.PEMRadioButton.label");
                break;
            default:
                trace("DEFAULT: saving in DER format");
        }
        jComboBoxEnvFormat.setSelectedItem(format);

        //set verify signer checkbox properties
        jCheckBoxVerifySigner.setFont(currentFont);
        jCheckBoxVerifySigner.setText(dictionary.getString("SettingsSign.jCheckBoxVerifySigner.Text"));
        jCheckBoxVerifySigner.setEnabled(true);
        // A missing element leaves this and the next two checkboxes unticked.
        jCheckBoxVerifySigner.setSelected(cfg.getBinElement(cfg.SIGN_VERIFY_SIGNER, false));

        jCheckBoxTS.setFont(currentFont);
        jCheckBoxTS.setText(dictionary.getString("SettingsSign.jCheckBoxTS.Text"));
        jCheckBoxTS.setEnabled(true);
        jCheckBoxTS.setSelected(cfg.getBinElement("prefs.p7Envelope.includeTimeStamp",false));

        //set detached checkbox properties
        jCheckBoxDetached.setFont(currentFont);
        jCheckBoxDetached.setText(dictionary.getString("SettingsSign.jCheckBoxDetached.Text"));
        jCheckBoxDetached.setEnabled(true);
        jCheckBoxDetached.setSelected(cfg.getBinElement("prefs.p7Envelope.generate.detached",false));

        //set pdf checkbox properties
        jCheckBoxPDF.setFont(currentFont);
        jCheckBoxPDF.setText(dictionary.getString("SettingsSign.jCheckBoxPDF.Text"));
        jCheckBoxPDF.setEnabled(true);
        // Ticked when the stored signature type equals "pdf", ignoring case. Because the default
        // is "pdf", a missing element also ticks it; any other value, such as "p7m", leaves it
        // unticked.
        jCheckBoxPDF.setSelected(cfg.getElement("prefs.dragndrop.pdf.signaturetype", "pdf").compareToIgnoreCase("pdf")==0);

        //add minimum key length label and combo box
        add(jLabelMinKeyLen, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        // The key length combo takes the same cell (columns 1-2, row 0) as the PAdES profile row
        // below. This works because GridBagLayout skips invisible components, so only the PAdES
        // row takes up the space.
        add(jComboBoxMinKeyLen, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //add pades profile label and combo box
        add(jLabelPadesProfile, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        // Visible occupant of row 0.
        add(jComboBoxPadesProfile, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        
        //add hash function labels
        add(jLabelHashFunc, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        // Row 1 holds only hidden components, so GridBagLayout skips it and the envelope format
        // row sits right under the PAdES row.
        add(jComboBoxHashFunc, new GridBagConstraints(2, 1, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //add envaloping format label
        add(jLabelEnvFormat, new GridBagConstraints(1, 2, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        // Row 2: envelope format.
        add(jComboBoxEnvFormat, new GridBagConstraints(2, 2, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //add empty label
        add(new JLabel(" "), new GridBagConstraints(0, 3, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
                
        //add verify signer checkbox
        add(jCheckBoxVerifySigner, new GridBagConstraints(1, 4, 2, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //add envelope option checkboxes
        add(jCheckBoxTS, new GridBagConstraints(1, 5, 2, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        // Rows 4 to 7 hold the checkboxes, each spanning columns 1 and 2.
        add(jCheckBoxDetached, new GridBagConstraints(1, 6, 2, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));
        add(jCheckBoxPDF, new GridBagConstraints(1, 7, 2, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 5), 0, 0));

        //add empty labels
        add(new JLabel(" "), new GridBagConstraints(0, 8, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // The blank labels in column 0 (rows 3 and 8 to 14) act as spacers; row 3 separates the
        // combos from the checkboxes and rows 8 to 14 add height below the last checkbox.
        add(new JLabel(" "), new GridBagConstraints(0, 9, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(" "), new GridBagConstraints(0, 10, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(" "), new GridBagConstraints(0, 11, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(" "), new GridBagConstraints(0, 12, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(" "), new GridBagConstraints(0, 13, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        add(new JLabel(" "), new GridBagConstraints(0, 14, 1, 1, 0, 0,
                GridBagConstraints.EAST,GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Writes signing parameters to configuration file.
     *
     * @return  false if some error occurs during saving
     *             of configuration file
     */
    public boolean saveSign() {
        //write minimum key length
        cfg.setIntElement(cfg.SIGN_MIN_KEY_LEN, Integer.parseInt((String)jComboBoxMinKeyLen.getSelectedItem(),10));

        //write pades profile
        String padesProfile = null;
        // A null selection skips the cast and leads to the Basic profile below.
        if(jComboBoxPadesProfile.getSelectedItem() != null) {
            padesProfile = (String) jComboBoxPadesProfile.getSelectedItem();
        }
        // Only an exact case-insensitive match with the BES label stores 2; anything else, null
        // included, stores 1.
        if(padesProfile!=null && padesProfile.equalsIgnoreCase(dictionary.getString("SettingsSign.PadesProfileBES.label"))) {
            //pades BES profile
            cfg.setIntElement(cfg.SIGN_PADES_PROFILE, 2);
        } else {
            //pades BASIC profile
            cfg.setIntElement(cfg.SIGN_PADES_PROFILE, 1);
        }

        // write enveloping format
        String envFormat = (String)jComboBoxEnvFormat.getSelectedItem();
        // The DER label stores 1; any other selection, in practice PEM, stores 2, matching the
        // codes jbInit reads.
        if(envFormat.compareToIgnoreCase(dictionary.getString("SignerList.DERRadioButton.label"))==0){
            cfg.setIntElement("prefs.envelope.saveFormat",1);
        } else {
            cfg.setIntElement("prefs.envelope.saveFormat",2);
        }

        // For SHA-1, sha1Warning writes cfg.SIGN_HASH itself with saveCfgFile false, because
        // saveConfigFile at the end of this method persists it. Its return value is only traced
        // here; on 0 (abort) the element keeps its previous value.
        if(((String)jComboBoxHashFunc.getSelectedItem()).compareToIgnoreCase(SHA1)==0) {
            int sha1Ret = sha1Warning(this, cfg.SIGN_HASH,false);
            switch(sha1Ret) {
                case 0: trace("0: abort");break;
                case 1: trace("1: SHA1");break;
                default: trace("2: SHA256");break;
            }
        } else {
            //write hash function
            cfg.setElement(cfg.SIGN_HASH,SHA256);
        }

        //write verify signer
        cfg.setBinElement(cfg.SIGN_VERIFY_SIGNER,jCheckBoxVerifySigner.isSelected());

        //write envelope options
        cfg.setBinElement("prefs.p7Envelope.includeTimeStamp", jCheckBoxTS.isSelected());
        // Keys for the timestamp and detached options match the ones jbInit reads.
        cfg.setBinElement("prefs.p7Envelope.generate.detached", jCheckBoxDetached.isSelected());
        // The checkbox maps back to the string pair jbInit compares against: ticked writes "pdf",
        // unticked writes "p7m".
        if (jCheckBoxPDF.isSelected()) {
            cfg.setElement("prefs.dragndrop.pdf.signaturetype", "pdf");
        } else {
            cfg.setElement("prefs.dragndrop.pdf.signaturetype", "p7m");
        }

        //save configuration file
        return cfg.saveConfigFile();
    }

    /**
     * Shows a warning message when using SHA1
     * as digest algorithm.
     *
     * @param cmp is the parent component
     * @param elemName is the configuration element holding the hash algorithm
     * @param saveCfgFile if set to true updates the config file
     * @return 0 if aborted, 1 if SHA1 is kept, 2 if SHA256 is chosen
     */
    public static int sha1Warning(Component cmp, String elemName,boolean saveCfgFile) {
        //skip this check if configured not to show warning
        if(cfg.getBinElement("prefs.not.show.sha1.warning",false)) return 1;

        // Starts out assuming SHA-1 is not allowed; the date check below can clear the flag.
        // retValue stays 0 (abort) unless a branch sets it.
        boolean sha1IsForbidden = true;
        Date sha1InvalidDate = null;
        int retValue = 0;

        // Whether SHA-1 may still sign is decided by Util.isSHA1ForbiddenToSign for the current
        // date.
        Date todays = new Date();
        if(!Util.isSHA1ForbiddenToSign(todays)) {
            //user selected SHA1 but it is allowed, show a warning message
            sha1IsForbidden = false;
        }

        String title = null;
        // Only the signing hash element gets the sign-specific title suffix; any other element
        // name gets the timestamp suffix.
        if(elemName.equalsIgnoreCase(cfg.SIGN_HASH)) {
            title = dictionary.getString("SettingsSign.SHA1.warning.title") +
                    " " + dictionary.getString("SettingsSign.SHA1.warning.title.spec.sign");
        } else {
            title = dictionary.getString("SettingsSign.SHA1.warning.title") +
                    " " + dictionary.getString("SettingsSign.SHA1.warning.title.spec.ts");
        }

        if(sha1IsForbidden==false) {
            // Option index 0 is SHA1 and index 1 is SHA256; SHA256 is offered as the default
            // button.
            Object[] options = { "SHA1", "SHA256" };
            int ret = Utils.showOptionDialog(cmp,
                    dictionary.getString("SettingsSign.SHA1.warning")+
                    dictionary.getString("SettingsSign.SHA1.or.SHA256"),
                    title,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[1]);
            // A return of 0 or CLOSED_OPTION keeps SHA-1 (retValue 1); any other value, such as 1
            // for the SHA256 button, switches to SHA-256 (retValue 2).
            if(ret!=JOptionPane.CLOSED_OPTION && ret!=0) {
                //user selected SHA256
                retValue = 2;
                cfg.setElement(elemName,SHA256);
            } else {
                //user selected SHA1 or closed the dialog
                retValue = 1;
                // Closing the dialog counts as choosing SHA-1 here, since SHA-1 is still allowed.
                cfg.setElement(elemName,SHA1);
            }
        } else {
            //user selected SHA1, show the message but SHA1 can not be used
            int ret = Utils.showOptionDialog(cmp,
                    dictionary.getString("SettingsSign.SHA1.warning")+
                    dictionary.getString("SettingsSign.changetoSHA256.or.leave"),
                    title,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null, null, null);
            // With YES_NO_OPTION, 0 is the yes answer. Any other return, closing included, returns
            // 0 before both the write and the optional save, so the element keeps its previous
            // value.
            if(ret!=0) {
                //user did not confirm, leave configuration unchanged
                return(retValue);
            }
            //user accepted SHA256
            retValue = 2;
            // Accepting the dialog replaces SHA-1 with SHA-256 in the named element.
            cfg.setElement(elemName,SHA256);
        }
        // The save result is ignored. Callers such as saveSign pass false so that the file is
        // written once, together with their other changes.
        if(saveCfgFile) cfg.saveConfigFile();
        return(retValue);
    }

    /**
     * Prints a trace message.
     *
     * @param msg is the message to be printed
     */
    private void trace(String msg) {
        // Every message gets the "[SettingsSign]" prefix so this panel's lines can be told apart
        // in the shared output.
        SaveOutput.println("[SettingsSign]" + msg);
    }
}
