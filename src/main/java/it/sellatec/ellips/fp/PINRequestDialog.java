/*
 * Dialog that asks for a PIN typed twice, pre-filling the first field with the PIN given to the
 * constructor. OK accepts the entry only if it has at least 8 characters and both fields match
 * exactly, then stores it and hides the dialog; a failed check shows a warning and leaves the
 * dialog open. Cancel clears the stored PIN and hides. Callers read getPIN() after the dialog is
 * hidden, where null means no PIN was accepted.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

public class PINRequestDialog extends EscapeDialog {

	JPanel JMainPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	JButton jButtonOK = new JButton();
	JButton jButtonCancel = new JButton();
	JPanel jPanelButtons = new JPanel();
	JPanel jPanelPIN = new JPanel();
	JLabel jLabelCurrentPIN = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JLabel jLabelConfirmPIN = new JLabel();
	JPasswordField jPINField = new JPasswordField();
	JPasswordField jPINConfirmField = new JPasswordField();
	JTextArea jTextAreaHeaderMessage = new JTextArea();
	/**
	 * currentPIN only seeds the first field; newPIN stays null until OK passes both checks.
	 */
	String currentPIN = null, newPIN = null;
	
	public PINRequestDialog(JFrame frame, String title, String currentPIN) {
		super(frame, title, true);
		this.currentPIN = currentPIN;
		try  {
			// A failure while building the UI is only printed, and the dialog is still created.
			jbInit();
			pack();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	void jbInit() throws Exception {
		JMainPanel.setLayout(borderLayout1);
		// The button labels reuse the unblock-PIN dialog's dictionary keys.
		jButtonOK.setText(FPMainFrame.dictionary.getString("UnblockPINDialog.jButtonOk.label"));
		jButtonOK.setFont(FPMainFrame.currentFont);
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonOK_actionPerformed(e);
			}
		});
		jButtonCancel.setText(FPMainFrame.dictionary.getString("UnblockPINDialog.jButtonCancel.label"));
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel_actionPerformed(e);
			}
		});
		jLabelCurrentPIN.setText(FPMainFrame.dictionary.getString("PINRequestDialog.jLabelCurrentPIN.label"));
		jLabelCurrentPIN.setFont(FPMainFrame.currentFont);
		jPanelPIN.setLayout(gridBagLayout1);
		jPanelPIN.setFont(FPMainFrame.currentFont);
		jLabelConfirmPIN.setText(FPMainFrame.dictionary.getString("PINRequestDialog.jLabelConfirmPIN.label"));
		jLabelConfirmPIN.setFont(FPMainFrame.currentFont);
		// Because of this pre-fill, a caller-supplied PIN of 8 or more characters is accepted once
		// the user retypes it in the confirm field.
		jPINField.setText(currentPIN);
		jPINField.setColumns(20);
		jPINField.setFont(FPMainFrame.currentFont);
		jPINConfirmField.setColumns(20);
		jPINConfirmField.setFont(FPMainFrame.currentFont);
		jTextAreaHeaderMessage.setLineWrap(true);
		jTextAreaHeaderMessage.setWrapStyleWord(true);
		// Matching the panel background makes the read-only header text look like a label rather
		// than an input.
		jTextAreaHeaderMessage.setBackground(jPanelPIN.getBackground());
		jTextAreaHeaderMessage.setText(FPMainFrame.dictionary.getString("PINRequestDialog.jTextAreaHeaderMessage.text"));
		jTextAreaHeaderMessage.setFont(FPMainFrame.currentFont);
		jTextAreaHeaderMessage.setEditable(false);
		getContentPane().add(JMainPanel);
		JMainPanel.add(jPanelButtons, BorderLayout.SOUTH);
		jPanelButtons.add(jButtonOK, null);
		jPanelButtons.add(jButtonCancel, null);
		JMainPanel.add(jPanelPIN, BorderLayout.CENTER);
		// Grid rows: 0 is the header across two columns, 1 is the PIN label and field, 2 is the
		// confirm label and field.
		jPanelPIN.add(jLabelCurrentPIN, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		jPanelPIN.add(jLabelConfirmPIN, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 20, 0), 0, 0));
		jPanelPIN.add(jPINField, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 0, 30), 0, 0));
		jPanelPIN.add(jPINConfirmField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 20, 20, 30), 0, 0));
		jPanelPIN.add(jTextAreaHeaderMessage, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
				, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 20, 10), 0, 0));
	}
	
	void jButtonOK_actionPerformed(ActionEvent e) {
		// This local newPIN shadows the field; the field is set only after validation.
		String newPIN = new String(jPINField.getPassword());
		String confirmPIN = new String(jPINConfirmField.getPassword());
		
		// Length is counted in chars: "1234567" (7) is rejected, "12345678" (8) passes.
		if(newPIN.length() < 8){
			trace("length.error");
			JOptionPane.showMessageDialog(this, 
				FPMainFrame.dictionary.getString("PINRequestDialog.error.InsertPin.LengthError.message"),
				FPMainFrame.dictionary.getString("PINRequestDialog.error.InsertPin.LengthError.title"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}
		// compareTo returns 0 only for identical strings, so the check is exact and
		// case-sensitive.
		if(newPIN.compareTo(confirmPIN)!=0){
			trace("conf.error");
			JOptionPane.showMessageDialog(this, 
				FPMainFrame.dictionary.getString("PINRequestDialog.error.InsertPin.ConfirmError.message"),
				FPMainFrame.dictionary.getString("PINRequestDialog.error.InsertPin.ConfirmError.title"),
				JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Both strings are equal here, so storing confirmPIN is the same as storing the typed PIN.
		this.newPIN = confirmPIN;
		setVisible(false);
	}
	
	/**
	 * Keeps an accepted PIN across later showings until Cancel clears it.
	 */
	public String getPIN(){
		return newPIN;
	}
	
	void jButtonCancel_actionPerformed(ActionEvent e) {
		newPIN = null;
		setVisible(false);
	}

	/**
	 * Re-centres the dialog on each show; pack() comes first so getWidth/getHeight reflect the
	 * real size, e.g. a 400×200 dialog on a 1920×1080 screen lands at (760, 440).
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			pack();
			int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - getWidth() / 2;
			int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - getHeight() / 2;
			setLocation(new Point(xPos, yPos));
		}
		// Hiding skips the sizing and centring and goes straight to the superclass.
		super.setVisible(visible);
	}
	
	
	private void trace(String msg){
		SaveOutput.println("[PINRequestDialog]" + msg);
	}
}
