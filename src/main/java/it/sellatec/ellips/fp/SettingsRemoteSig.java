/*
 * addRow lays out each of the four text fields in the constructor and fills it from its cfg key.
 * saveRemoteServer writes all four back, trimmed, and saves the configuration file once.
 */
package it.sellatec.ellips.fp;

import static it.sellatec.ellips.fp.FPMainFrame.cfg;
import static it.sellatec.ellips.fp.FPMainFrame.currentFont;
import static it.sellatec.ellips.fp.FPMainFrame.dictionary;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Settings tab for remote signing: the two addresses of the remote signature service
 * (remote.sign.server1/2), its domain and the user name proposed at sign-in.
 */
public class SettingsRemoteSig extends JPanel {

    private JTextField jTextFieldServer1 = new JTextField(30);
    private JTextField jTextFieldServer2 = new JTextField(30);
    private JTextField jTextFieldDomain = new JTextField(30);
    private JTextField jTextFieldUser = new JTextField(30);

    public SettingsRemoteSig(Settings parent) {
        setLayout(new GridBagLayout());
        addRow(0, "SettingsRemoteSig.jLabelServer1.Text", jTextFieldServer1, FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1);
        addRow(1, "SettingsRemoteSig.jLabelServer2.Text", jTextFieldServer2, FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS2);
        addRow(2, "SettingsRemoteSig.jLabelDomain.Text", jTextFieldDomain, FPConfigFile.REMOTE_SIGN_SERVER_DOMAIN);
        addRow(3, "SettingsRemoteSig.jLabelUser.Text", jTextFieldUser, FPConfigFile.REMOTE_SIGN_USER);
    }

    /**
     * row sets the grid row. Row 3, the last row, gets weighty 1, so the spare height sits in it
     * and the NORTHWEST anchors keep every row at the top.
     */
    private void addRow(int row, String labelKey, JTextField field, String cfgKey) {
        JLabel label = new JLabel(dictionary.getString(labelKey));
        label.setFont(currentFont);
        field.setFont(currentFont);
        // A missing key shows an empty field.
        field.setText(cfg.getElement(cfgKey, ""));
        add(label, new GridBagConstraints(0, row, 1, 1, 0.0, row == 3 ? 1.0 : 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
        // Only the field has weightx and HORIZONTAL fill, so it stretches with the panel while the
        // label keeps its width.
        add(field, new GridBagConstraints(1, row, 1, 1, 1.0, row == 3 ? 1.0 : 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 10), 0, 0));
    }

    /**
     * Writes the remote signature parameters to the configuration.
     *
     * @return false if the configuration file cannot be saved
     */
    public boolean saveRemoteServer() {
        // Because of trimming, a value made only of spaces is stored as an empty string.
        cfg.setElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS1, jTextFieldServer1.getText().trim());
        cfg.setElement(FPConfigFile.REMOTE_SIGN_SERVER_ADDRESS2, jTextFieldServer2.getText().trim());
        cfg.setElement(FPConfigFile.REMOTE_SIGN_SERVER_DOMAIN, jTextFieldDomain.getText().trim());
        cfg.setElement(FPConfigFile.REMOTE_SIGN_USER, jTextFieldUser.getText().trim());
        // Returns the result of saveConfigFile after all four values are set.
        return cfg.saveConfigFile();
    }
}
