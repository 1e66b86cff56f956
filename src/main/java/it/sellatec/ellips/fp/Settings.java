/*
 * Settings dialog that groups configuration panels into tabs and saves them all on OK. jbInit
 * always builds the CRL, proxy and look-and-feel tabs; the timestamp, sign and cipher tabs exist
 * only outside verify-only mode, and the remote signature tab also needs remote signing to be
 * allowed in the config. okOperation saves the panels in tab order and stops at the first one that
 * fails, leaving the dialog open. Only when every save succeeds does it refresh the shared
 * configuration and hide the dialog.
 */
package it.sellatec.ellips.fp;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * Classe per l'implementazione del dialog di configurazione degli ambienti 'CRLs', 'Proxy', 'Time stamping', 'Signing',
 * 'Encryption', 'Remote Signature'.
 */
public class Settings extends EscapeDialog {
	JPanel jPanelButton = new JPanel();
	JPanel jPanelDefault = new JPanel() {
		public Insets getInsets() {
			return new Insets(0, 5, 0, 5);
		}
	};
	JButton jButtonOk = new JButton();
	JButton jButtonCancel = new JButton();

	BorderLayout borderLayoutSettings = new BorderLayout();

	SettingsSign jPanelSign;

	SettingsCipher jPanelCipher;

	SettingsProxy jPanelProxy;

	SettingsDTS jPanelDTS;
	
	SettingsCRL jPanelCRL;

	SettingsLAF jPanelLaf;

	SettingsRemoteSig jPanelRemoteSig;

	/**
	 * Read from the config in jbInit with a default of true; okOperation reads it again to skip
	 * the remote panel when it was never built.
	 */
	boolean allowRemoteSign = false;

	protected JTabbedPane jTabbedPaneSettings;

	/**
	 * Must be an FPMainFrame, since jbInit and okOperation cast it to check verify-only mode.
	 */
	public Frame parent = null;

	public Settings(Frame parent) {
		super(parent);
		this.parent = parent;
		// Lets processWindowEvent see the close request, because the default close action is
		// turned off in jbInit.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// A failure while building is printed and the constructor still returns.
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each time the dialog is shown it is packed again and centered; for example, on a 1920 by
	 * 1080 screen a 600 by 400 dialog is placed at 660, 340.
	 */
	public void setVisible(boolean visible) {

		if (visible) {
			pack();
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0)
					- this.getWidth() / 2;
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0)
					- this.getHeight() / 2;
			setLocation(new Point(xPos, yPos));
		}

		super.setVisible(visible);
	}

	/**
	 * Metodo per la configurazione degli ambienti 'CRLs', 'Proxy', 'Time stamping', 'Signing', 'Encryption', 'Remote
	 * Signature'.
	 * 
	 * @throws Exception
	 *             Eccezione sollevata nel caso in cui si verifica un errore nella configurazione.
	 */
	private void jbInit() throws Exception {
		this.setTitle(FPMainFrame.dictionary.getString("Settings.title")); //$NON-NLS-1$
		this.setResizable(false);
		this.setFont(FPMainFrame.currentFont); //$NON-NLS-1$
		// Closing from the title bar is handled by processWindowEvent, which hides the dialog.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		allowRemoteSign = FPMainFrame.cfg.getBinElement(FPConfigFile.ALLOW_REMOTE_SIGN, true);
		jButtonOk.setEnabled(true);
		jButtonOk.setFont(FPMainFrame.currentFont);
		jButtonOk.setText(FPMainFrame.dictionary.getString("Settings.buttonOk.label")); //$NON-NLS-1$
		jButtonOk.setDoubleBuffered(true);
		jButtonOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okOperation();
			}
		});
		jButtonCancel.setEnabled(true);
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("Settings.buttonCancel.label")); //$NON-NLS-1$
		jButtonCancel.setDoubleBuffered(true);
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelOperation();
			}
		});
		jPanelButton.add(jButtonOk, null);
		jPanelButton.add(jButtonCancel, null);
		jTabbedPaneSettings = new JTabbedPane();
		jTabbedPaneSettings.setFont(FPMainFrame.currentFont);
		jPanelCRL = new SettingsCRL(this);
		jTabbedPaneSettings.add(FPMainFrame.dictionary.getString("Settings.TabbedCRL.text"), jPanelCRL); //$NON-NLS-1$
		jPanelProxy = new SettingsProxy(this);
		jTabbedPaneSettings.add(FPMainFrame.dictionary.getString("Settings.TabbedProxy.text"), jPanelProxy); //$NON-NLS-1$
		// The panels built in this block must match the checks in okOperation, which calls them
		// without null tests.
		if (!((FPMainFrame) parent).isVerifyOnlyMode()) {
			jPanelDTS = new SettingsDTS(this);
			jTabbedPaneSettings.add(FPMainFrame.dictionary.getString("Settings.TabbedDTS.text"), jPanelDTS); //$NON-NLS-1$
			jPanelSign = new SettingsSign(this);
			jTabbedPaneSettings.add(FPMainFrame.dictionary.getString("Settings.TabbedSign.text"), jPanelSign); //$NON-NLS-1$
			jPanelCipher = new SettingsCipher(this);
			jTabbedPaneSettings.add(FPMainFrame.dictionary.getString("Settings.TabbedCipher.text"), jPanelCipher); //$NON-NLS-1$
			if (allowRemoteSign) {
				jPanelRemoteSig = new SettingsRemoteSig(this);
				jTabbedPaneSettings.add(FPMainFrame.dictionary.getString("Settings.RemoteSig.text"), jPanelRemoteSig); //$NON-NLS-1$
			}
		}
		jPanelLaf = new SettingsLAF(this);
		jTabbedPaneSettings.add(FPMainFrame.dictionary.getString("Settings.TabbedLAF.text"), jPanelLaf); //$NON-NLS-1$
		this.getContentPane().setLayout(borderLayoutSettings);
		Border emptyBdr = BorderFactory.createCompoundBorder();
		this.getRootPane().setBorder(emptyBdr);
		this.getContentPane().add(jTabbedPaneSettings, BorderLayout.CENTER);
		this.getContentPane().add(jPanelButton, BorderLayout.SOUTH);
		// Pressing Enter in the dialog triggers OK.
		this.getRootPane().setDefaultButton(jButtonOk);

	}

	/**
	 * Metodo invocato al click del bottone <b>OK</b>. Attiva il salvataggio delle impostazioni effettuate.
	 */
	void okOperation() {

		// Attivazione del salvataggio delle impostazione relative all'ambiente
		// 'CRLs'.
		if (!jPanelCRL.saveCRL()) { // saveCRL
			// CRL and OCSP failures show a message here; for the other panels only the return
			// value is checked.
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("Settings.ErrorCRL.text"), //$NON-NLS-1$
					FPMainFrame.dictionary.getString("Settings.Error.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return;
		}

		if (!jPanelCRL.saveOCSP()) { // saveOCSP
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("Settings.ErrorOCSP.text"), //$NON-NLS-1$
					FPMainFrame.dictionary.getString("Settings.Error.title"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return;
		}

		if (!jPanelProxy.saveProxy()) {
			return;
		}

		// Same condition as in jbInit, so only panels that were built are saved.
		if (!((FPMainFrame) parent).isVerifyOnlyMode()) {
			if (!jPanelDTS.saveDTS()) {
				return;
			}

			if (!jPanelSign.saveSign()) {
				return;
			}
			if (!jPanelCipher.saveCipher()) {
				return;
			}
			if (allowRemoteSign)
				if (!jPanelRemoteSig.saveRemoteServer()) {
					return;
				}
		}

		if (!jPanelLaf.saveLAF())
			return;
		// Reached only after every panel has saved.
		FPMainFrame.updateArubaSignConf();

		cancelOperation();
	}

	/**
	 * Alla richiesta di chiusura della finestra attiva la chiusura del dialog.
	 */
	protected void processWindowEvent(WindowEvent e) {
		// Hides the dialog before the default handling of the close event.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			cancelOperation();
		super.processWindowEvent(e);
	}

	/**
	 * Metodo invocato al click del bottone <b>Cancel</b>. Attiva la chiusura del dialog.
	 */
	protected void cancelOperation() {
		setVisible(false);
	}

	private void trace(String msg){
    	SaveOutput.println("[Settings]"+msg); //$NON-NLS-1$
    }

}
