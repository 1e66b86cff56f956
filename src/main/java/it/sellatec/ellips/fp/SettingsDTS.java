/*
 * A settings panel for the DTS timestamp server: it lets the user edit the server address, user,
 * password, policy, hash function and a time-stamped-data option. On construction, jbInit fills
 * every widget from the shared FPMainFrame.cfg and lays them out on a grid. saveDTS first
 * validates through checkData; only if that passes does it write each value back to the same cfg
 * and save the config file. Labels come from FPMainFrame.dictionary, and log lines go through
 * trace.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SettingsDTS extends JPanel {
	GridBagLayout gridBagLayoutSettingsDTS = new GridBagLayout();
	JLabel jLabelAddress = new JLabel();
	JTextField jTFAddress = new JTextField();
	JLabel jLabelUser = new JLabel();
	JTextField jTFUser = new JTextField();
	JLabel jLabelPassword = new JLabel();
	JPasswordField jPasswordField = new JPasswordField();
	JCheckBox jCheckBoxReqCert = new JCheckBox();
	JCheckBox jCheckBoxTimeStampedData = new JCheckBox();
	JLabel jLabelPolicy = new JLabel();
	JTextField jTFPolicy = new JTextField();
	JComboBox jComboBoxHashFunc = new JComboBox();
	JLabel jLabelHashFunc = new JLabel();
	/**
	 * An anonymous subclass that returns zero insets, so the hash label and combo sit flush inside
	 * their grid row.
	 */
	JPanel jPanelHashFunc = new JPanel() { public Insets getInsets(){return new Insets(0,0,0,0);} };

	private boolean canDetectVal = false;

	/**
	 * The top inset of 22 pixels keeps the first row clear of whatever the parent draws above the
	 * panel; the other sides get 5.
	 */
	public Insets getInsets() {
		return new Insets(22, 5, 5, 5);
	}

	private Settings parent = null;

	/**
	 * Exceptions from jbInit are only printed, so a failure partway through can leave a panel with
	 * only some widgets set up and added.
	 */
	public SettingsDTS(Settings parent) {
		try {
			this.parent = parent;
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each widget gets its font and text before it is added to the grid. The variable vertical is
	 * the running row index, and it is only incremented after a row is complete.
	 */
	private void jbInit() throws Exception {
		this.setLayout(gridBagLayoutSettingsDTS);
		jLabelAddress.setFont(FPMainFrame.currentFont);
		jLabelAddress.setText(FPMainFrame.dictionary.getString("SettingsDTS.jLabelAddress.Text"));
		jTFAddress.setFont(FPMainFrame.currentFont);
		jTFAddress.setText(FPMainFrame.cfg.getElement(FPConfigFile.DTS_ADDRESS));
		jLabelUser.setFont(FPMainFrame.currentFont);
		jLabelUser.setText(FPMainFrame.dictionary.getString("SettingsDTS.jLabelUser.Text"));
		jTFUser.setFont(FPMainFrame.currentFont);
		jTFUser.setColumns(17);
		jTFUser.setText(FPMainFrame.cfg.getElement(FPConfigFile.DTS_USER));
		jLabelPassword.setFont(FPMainFrame.currentFont);
		jLabelPassword.setText(FPMainFrame.dictionary.getString("SettingsDTS.jLabelPassword.Text"));
		jPasswordField.setColumns(17);
		jPasswordField.setEchoChar('*');
		jPasswordField.setBackground(Color.white);
		// The password is stored base64-encoded. It is decoded back to text here; if decoding
		// throws, the error is traced and the field stays empty.
		String bpwd = FPMainFrame.cfg.getElement(FPConfigFile.DTS_PWD, null);
		if (bpwd != null && bpwd.length() != 0) {
			try {
				jPasswordField.setText(Util.newString(Util.base64Decode(Util.getBytes(bpwd))));
			} catch (CapiException c) {
				trace("CapiException " + c.getErrorCode() + ": " + c.getMessage());
			} catch (Exception c) {
				trace("Exception: " + c.getMessage());
			}
		} else {
			jPasswordField.setText("");
		}
		jLabelPolicy.setFont(FPMainFrame.currentFont);
		jLabelPolicy.setText(FPMainFrame.dictionary.getString("SettingsDTS.jLabelPolicy.Text"));
		jTFPolicy.setFont(FPMainFrame.currentFont);
		jTFPolicy.setColumns(17);
		jTFPolicy.setText(FPMainFrame.cfg.getElement(FPConfigFile.DTS_POLICY, ""));
		jLabelHashFunc.setFont(FPMainFrame.currentFont);
		jLabelHashFunc.setText(FPMainFrame.dictionary.getString("SettingsDTS.jLabelHashFunc.Text"));
		jComboBoxHashFunc.setFont(FPMainFrame.currentFont);
		jComboBoxHashFunc.addItem(FPMainFrame.dictionary.getString("SettingsDTS.jComboBoxHashFunc.SHA1"));
		jComboBoxHashFunc.addItem(FPMainFrame.dictionary.getString("SettingsDTS.jComboBoxHashFunc.SHA256"));
		// Index 0 is the SHA1 entry and index 1 is SHA256. Any stored value that does not equal
		// SettingsSign.SHA1 (ignoring case), such as "SHA-256", selects index 1.
		jComboBoxHashFunc.setSelectedIndex(SettingsSign.SHA1.equalsIgnoreCase(FPMainFrame.cfg.getElement(FPConfigFile.DTS_HASH_FUNC, FPConfigFile.DTS_DEF_HASH_FUNC)) ? 0 : 1);
		jCheckBoxReqCert.setFont(FPMainFrame.currentFont);
		jCheckBoxReqCert.setText(FPMainFrame.dictionary.getString("SettingsDTS.jCheckBoxReqCert.Text"));
		// Always shown as checked and disabled. saveDTS writes DTS_INCLUDE_TSA as true regardless
		// of this box.
		jCheckBoxReqCert.setEnabled(false);
		jCheckBoxReqCert.setSelected(true);
		jCheckBoxTimeStampedData.setFont(FPMainFrame.currentFont);

		jCheckBoxTimeStampedData.setText(FPMainFrame.dictionary.getString("SettingsDTS.jCheckBoxTimeStampedData.text"));
		jCheckBoxTimeStampedData.setEnabled(true);
		jCheckBoxTimeStampedData.setSelected(FPMainFrame.cfg.getBinElement(FPConfigFile.DTS_RFC_5544, false));


		jPanelHashFunc.setLayout(new FlowLayout(FlowLayout.LEFT));
		jPanelHashFunc.add(jLabelHashFunc);
		jPanelHashFunc.add(jComboBoxHashFunc);
		
		// Rows are laid out as follows: address label at 0, address field at 1, user at 2,
		// password at 3, policy at 4, hash panel at 5, the two checkboxes at 6 and 7.
		int vertical = 0;
		add(jLabelAddress,
				new GridBagConstraints(0, vertical++, 3, 1, 1.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		add(jTFAddress,
				new GridBagConstraints(0, vertical++, 3, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 5, 15, 5), 0, 0));

		add(jLabelUser,
				new GridBagConstraints(0, vertical, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		add(jTFUser,
				new GridBagConstraints(1, vertical++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		// filler spanning the user, password and policy rows
		add(new JLabel(),
				new GridBagConstraints(2, vertical - 1, 1, 3, 1.0, 1.0, GridBagConstraints.EAST,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));

		add(jLabelPassword, new GridBagConstraints(0, vertical, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 10, 5), 0, 0));
		add(jPasswordField, new GridBagConstraints(1, vertical++, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
		add(jLabelPolicy, new GridBagConstraints(0, vertical, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		add(jTFPolicy, new GridBagConstraints(1, vertical++, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
				
		add(
			jPanelHashFunc,
			new GridBagConstraints(
				0,
				vertical++,
				3,
				1,
				0.0,
				0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 5),
				0,
				0));
				
		// Its weighty of 1.0 makes this row absorb any extra height. NORTHEAST keeps it and the
		// row below pinned under the hash panel.
		add(
			jCheckBoxReqCert,
			new GridBagConstraints(
				0,
				vertical++,
				3,
				1,
				0.0,
				1.0,
				GridBagConstraints.NORTHEAST,
				GridBagConstraints.HORIZONTAL,
				new Insets(15, 0, 0, 5),
				0,
				0));
		add(
			jCheckBoxTimeStampedData,
			new GridBagConstraints(
				0,
				vertical++,
				3,
				1,
				0.0,
				0.0,
				GridBagConstraints.NORTHEAST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 30, 5),
				0,
				0));
	}

	/**
	 * Returns false without touching the configuration if checkData rejects the input. Otherwise
	 * it returns the result of saveConfigFile.
	 */
	public boolean saveDTS() {
		if (checkData()) {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, jTFAddress.getText());
			((FPMainFrame)(parent.parent)).checkDTSButtons();
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_USER, jTFUser.getText());

			// The password is base64-encoded before storage, and an empty field stores "". If
			// encoding fails, the method returns false before saveConfigFile runs, but the address
			// and user have already been set in cfg.
			char p[] = jPasswordField.getPassword();
			if (p != null && p.length != 0) {
				String pwd = new String(p);
				try {
					FPMainFrame.cfg.setElement(
						FPConfigFile.DTS_PWD,
						Util.newString(Util.base64Encode(Util.getBytes(pwd))));
				} catch (CapiException c) {
					trace("CapiException " + c.getErrorCode() + ": " + c.getMessage());
					return false;
				} catch (Exception c) {
					trace("Exception: " + c.getMessage());
					return false;
				}
			} else {
				FPMainFrame.cfg.setElement(FPConfigFile.DTS_PWD, "");
			}
			p = null;
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_POLICY, jTFPolicy.getText());
			// The selected item is matched against the same dictionary string that was added as
			// the SHA1 entry. On this branch the key is passed to SettingsSign.sha1Warning, and
			// here the returned code is only traced.
			if ( ((String)jComboBoxHashFunc.getSelectedItem()).compareToIgnoreCase(FPMainFrame.dictionary.getString("SettingsDTS.jComboBoxHashFunc.SHA1")) == 0 ) {
				int ret = SettingsSign.sha1Warning(this, FPConfigFile.DTS_HASH_FUNC, false);
				switch(ret) {
					case 0:
						trace("0: abort");
						break;
					case 1:
						trace("1: SHA1");
						break;
					default:
						trace("2: SHA256");
						break;
				}
			}
			else {
				// The SHA256 choice is written as the literal "SHA-256", which the loader maps to
				// combo index 1.
				FPMainFrame.cfg.setElement(FPConfigFile.DTS_HASH_FUNC, "SHA-256");
			}
			
			FPMainFrame.cfg.setBinElement(FPConfigFile.DTS_INCLUDE_TSA, true);
			FPMainFrame.cfg.setBinElement(FPConfigFile.DTS_RFC_5544, jCheckBoxTimeStampedData.isSelected());

			return FPMainFrame.cfg.saveConfigFile();
		} else
			return false;
	}

	/**
	 * Runs three checks in order: address, then user versus password, then policy. On the first
	 * failure it shows a warning dialog, switches the settings tab to this panel, focuses the
	 * offending field and returns false.
	 */
	private boolean checkData() {
		// check address
		try {
			if (jTFAddress.getText() == null || jTFAddress.getText().length() == 0) {
				// no TSA address is permitted
				jTFAddress.setText("");
				return true; // Always ok, no checks
			}

			String address = jTFAddress.getText();
			if (address.toUpperCase().startsWith("HTTP://")
				|| address.toUpperCase().startsWith("HTTPS://")) {
			} else
				throw new Exception("Error in TSA address protocol");

			if (System.getProperty("java.version").startsWith("1.3")
				&& address.toUpperCase().startsWith("HTTPS:")) {
				// on Java 1.3 an HTTPS address is checked as HTTP
				address = "http" + address.substring("https".length());
			}

			// The URL object is built only to trigger a MalformedURLException on bad syntax; the
			// object itself is discarded.
			new URL(address);

			if (jTFAddress.getText().endsWith(":"))
				throw new Exception("Error in TSA address format");
			if (jTFAddress.getText().endsWith("//"))
				throw new Exception("Error in TSA address format");
		} catch (Exception e) {
			trace("[checkData] Error parsing DTS server URL " + jTFAddress.getText() + ": " + e.getMessage() + "(" + e.getClass().getName() + ")");
			JOptionPane.showMessageDialog(
				parent,
					FPMainFrame.dictionary.getString("Settings.ErrorDTS.text")
						+ "\n"
						+ FPMainFrame.dictionary.getString("SettingsDTS.URLwrong.text"),
				FPMainFrame.dictionary.getString("Settings.Error.title"),
				JOptionPane.WARNING_MESSAGE);
			parent.jTabbedPaneSettings.setSelectedComponent(this);
			Utils.setFocus(jTFAddress);
			return false;
		}

		// check username and password

		if (jTFUser.getText().length() == 0
			&& jPasswordField.getPassword().length > 0) {
			trace("[checkData] Password without user");
			JOptionPane.showMessageDialog(
				parent,
					FPMainFrame.dictionary.getString("Settings.ErrorDTS.text")
						+ "\n"
						+ FPMainFrame.dictionary.getString("SettingsDTS.MissingUser.text"),
				FPMainFrame.dictionary.getString("Settings.Error.title"),
				JOptionPane.WARNING_MESSAGE);
			parent.jTabbedPaneSettings.setSelectedComponent(this);
			Utils.setFocus(jTFUser);
			return false;
		}

		// check policy
		try {
			// An empty policy is valid. Otherwise it must be dot-separated integers with at least
			// two parts: "1.2.3" passes, "1" fails the token count, "1.a" fails parseInt, and
			// ".1.2" fails the leading-dot test.
			if (jTFPolicy.getText().length() > 0) {
				if (jTFPolicy.getText().startsWith(".") || jTFPolicy.getText().endsWith("."))
					throw new Exception("Policy format error");

				// StringTokenizer skips empty tokens, so "1..2" yields two tokens and passes.
				StringTokenizer st = new StringTokenizer(jTFPolicy.getText(), ".");
				if (st.countTokens() <= 1)
					throw new Exception("Policy format error");
				while (st.hasMoreTokens()) {
					Integer.parseInt(st.nextToken());
				}
			}
			return true;
		} catch (Exception e) {
			trace("[checkData] Error parsing DTS Policy " + jTFPolicy.getText() + ": " + e.getMessage());
			JOptionPane.showMessageDialog(
				parent,
					FPMainFrame.dictionary.getString("Settings.ErrorDTS.text")
						+ "\n"
						+ FPMainFrame.dictionary.getString("SettingsDTS.PolicyWrong.text"),
				FPMainFrame.dictionary.getString("Settings.Error.title"),
				JOptionPane.WARNING_MESSAGE);
			parent.jTabbedPaneSettings.setSelectedComponent(this);
			Utils.setFocus(jTFPolicy);
			return false;
		}
	}

	/**
	 * Every message is prefixed with the class tag so log lines from this panel can be told apart.
	 */
	private void trace(String msg) {
		SaveOutput.println("[SettingsDTS]" + msg);
	}

}
