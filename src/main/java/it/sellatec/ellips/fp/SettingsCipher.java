/*
 * Reads both settings from cfg once in the constructor and writes them back in saveCipher, which
 * saves the whole configuration file. The combo box index doubles as the stored algorithm code.
 * Reordering ALGORITHMS therefore changes which algorithm every stored code selects.
 */
package it.sellatec.ellips.fp;

import static it.sellatec.ellips.fp.FPMainFrame.cfg;
import static it.sellatec.ellips.fp.FPMainFrame.currentFont;
import static it.sellatec.ellips.fp.FPMainFrame.dictionary;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings tab for encryption: the content encryption algorithm of new envelopes
 * (prefs.content.enc.alg: 0 TripleDES, 1 RC2, 2 AES-256, 3 Camellia-256) and whether recipients
 * are named by subject key identifier (ciph.use.subjectkeyid).
 */
public class SettingsCipher extends JPanel {

    /** Algorithm names, in the order of their prefs.content.enc.alg values. */
    private static final String[] ALGORITHMS = { "TripleDES", "RC2", "AES-256", "Camellia-256" };

    private Settings parent = null;
    private JLabel jLabelAlg = new JLabel();
    private JComboBox jComboBoxAlg = new JComboBox(ALGORITHMS);
    private JCheckBox jCheckBoxSubjectKeyId = new JCheckBox();

    public SettingsCipher(Settings parent) {
        this.parent = parent;
        setLayout(new GridBagLayout());
        jLabelAlg.setFont(currentFont);
        jLabelAlg.setText(dictionary.getString("SettingsCipher.jLabelAlg.Text"));
        jComboBoxAlg.setFont(currentFont);
        int alg = cfg.getIntElement(FPConfigFile.CONTENT_ENC_ALG, FPConfigFile.DEF_CONTENT_ENC_ALG);
        // A stored code outside 0..3 falls back to the default. A value of 7 would make
        // setSelectedIndex throw, and -1 would leave nothing selected.
        jComboBoxAlg.setSelectedIndex(alg >= 0 && alg < ALGORITHMS.length ? alg : FPConfigFile.DEF_CONTENT_ENC_ALG);
        jCheckBoxSubjectKeyId.setFont(currentFont);
        jCheckBoxSubjectKeyId.setText(dictionary.getString("SettingsCipher.jCheckBoxSubjectKeyId.Text"));
        // An absent key leaves the box unchecked.
        jCheckBoxSubjectKeyId.setSelected(cfg.getBinElement(FPConfigFile.CIPH_USE_SUBJECT_KEY_ID_FOR_RECIPIENT, false));
        add(jLabelAlg, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
        add(jComboBoxAlg, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0, 0));
        // The checkbox spans both columns, and its weighty of 1 takes all spare height so the rows
        // stay at the top.
        add(jCheckBoxSubjectKeyId, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
    }

    /**
     * Writes the encryption parameters to the configuration.
     *
     * @return false if the configuration file cannot be saved
     */
    public boolean saveCipher() {
        // The selected index is written as the algorithm code: AES-256 at index 2 stores 2.
        cfg.setIntElement(FPConfigFile.CONTENT_ENC_ALG, jComboBoxAlg.getSelectedIndex());
        cfg.setBinElement(FPConfigFile.CIPH_USE_SUBJECT_KEY_ID_FOR_RECIPIENT, jCheckBoxSubjectKeyId.isSelected());
        // Both values are set before a single save, and the returned boolean is the result of
        // saveConfigFile.
        return cfg.saveConfigFile();
    }
}
