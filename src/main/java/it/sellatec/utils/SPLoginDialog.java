/*
 * Shows a frame asking for a CF and a CRP, checks them locally and, if they pass, starts an
 * SPLoginWorker with this frame and the CAService. jbInit lays out a wrapped read-only header over
 * two label/field rows, with OK and Cancel below. Cancel and the Escape key both hide the frame
 * and notify the KeyManager parent. setVisible re-centers the frame and clears both fields
 * whenever it is shown.
 */
package it.sellatec.utils;

import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.KeyManager;
import it.sellatec.ellips.fp.SaveOutput;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SPLoginDialog extends JFrame {

	// Struttura del pannello
	JPanel jPanelLoginOperation = new JPanel();
	JPanel jPanelButton = new JPanel();
	/**
	 * Pads 5 pixels left and right and none at top and bottom.
	 */
	JPanel jPanelDefault = new JPanel() {public Insets getInsets() {	return new Insets(0, 5, 0, 5);}};

	// Elementi del pannello
	GridBagLayout gridBagLayoutLogin = new GridBagLayout();
	JTextArea jTextAreaHeader = new JTextArea();
	JLabel jLabelCRP = new JLabel();
	JPasswordField jPasswordFieldCRP = new JPasswordField();
	JLabel jLabelCF = new JLabel();
	JTextField jTextFieldCF = new JTextField();
	JButton jButtonOk = new JButton();
	JButton jButtonCancel = new JButton();
	
	// Riferimento
	SPLoginWorker loginWK = null;
	
	// Genitore
	KeyManager parent = null;
	
	// Ca service
	private CAService ca = null;
	
	/**
	 * Exceptions from jbInit or pack are only printed, possibly leaving the frame half built.
	 */
	public SPLoginDialog(KeyManager parent, CAService ca) {
		
		try {
			this.parent = parent;
			this.ca = ca;
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception {

		jPanelLoginOperation.setLayout(gridBagLayoutLogin);

		this.setTitle(FPMainFrame.dictionary.getString("LoginDialog.Title.text"));
		this.setResizable(false);

		jTextAreaHeader.setFont(FPMainFrame.currentFont);
		jTextAreaHeader.setLineWrap(true);
		jTextAreaHeader.setWrapStyleWord(true);
		// Non-editable and given the frame's background so the wrapped header reads like a label.
		jTextAreaHeader.setEditable(false);
		jTextAreaHeader.setBackground(this.getBackground());
		jTextAreaHeader.setText(FPMainFrame.dictionary.getString("LoginDialog.jTextPaneHeader.text"));
		
		jLabelCRP.setFont(FPMainFrame.currentFont);
		jLabelCRP.setText(FPMainFrame.dictionary.getString("LoginDialog.jLabelCRP.text"));
		
		jLabelCF.setFont(FPMainFrame.currentFont);
		jLabelCF.setText(FPMainFrame.dictionary.getString("LoginDialog.jLabelCF.text"));
		
		jButtonOk.setFont(FPMainFrame.currentFont);
		jButtonOk.setText(FPMainFrame.dictionary.getString("LoginDialog.jButtonOk.label"));
		jButtonOk.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						performLoginOperation();
					}
				}
		);

		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("LoginDialog.jButtonCancel.label"));
		jButtonCancel.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						cancelLogin();
					}
				}
		);
		
		// Twenty columns set the preferred width of both input fields, which drives the packed
		// frame width.
		jPasswordFieldCRP.setColumns(20);
		jTextFieldCF.setColumns(20);
		
		jPanelButton.add(jButtonOk);
		jPanelButton.add(jButtonCancel);

		jPanelDefault.setLayout(new BorderLayout());
		jPanelDefault.add(jPanelLoginOperation, BorderLayout.CENTER);
		jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
		
		this.getContentPane().add(jPanelDefault);

		
		// Crea la struttura del pannello
		jPanelLoginOperation.setBorder(BorderFactory.createEtchedBorder());

		// Titolo della finestra
		jPanelLoginOperation.add(jTextAreaHeader, 
				new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, 
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

		// Inserimento del CF
		jPanelLoginOperation.add(jLabelCF, 
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 2), 0, 0));
		// Labels sit in column 0 and fields in column 1; the header above spans both columns.
		jPanelLoginOperation.add(jTextFieldCF, 
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 1, 0, 5), 0, 0));

		// Inserimento del CRP
		jPanelLoginOperation.add(jLabelCRP, 
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 2), 0, 0));
		jPanelLoginOperation.add(jPasswordFieldCRP, 
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 1, 10, 5), 0, 0));


		// Listener apposito per ESCAPE
		this.addKeyListener(kaEscape);
		// Key events go to the focused component, so the listener is added to each field and
		// button too. kaEscape is already set here because field initializers run before the
		// constructor body.
		jButtonOk.addKeyListener(kaEscape);
		jButtonCancel.addKeyListener(kaEscape);		
		jPasswordFieldCRP.addKeyListener(kaEscape);
		jTextFieldCF.addKeyListener(kaEscape);
	}

	/**
	 * Reacts only to the Escape key; any other key is ignored.
	 */
	private KeyAdapter kaEscape = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)	
				cancelLogin();
		}};	

	private void cancelLogin() {
		setVisible(false);
		// Hides the frame, then reports to the parent through performedApplet with code 5 and no
		// data.
		parent.performedApplet(5, null, null);
	}
	
	void performLoginOperation() {

		String cf = jTextFieldCF.getText();
		// getPassword returns a new char array, so crp is never null; an empty field gives length
		// 0 and fails the first check.
		String crp= new String(jPasswordFieldCRP.getPassword());

		/** Controllo sintattico del CRP e del CF**/
		if ((crp == null) || (crp.length() < 1) ) {
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("LoginDialog.CRPwrong.message"), 
					FPMainFrame.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Only the length of the CF is checked: a 15-character entry shows the CFwrong message and
		// stops, while 16 or more passes.
		if ((cf == null) || (cf.length() < 16) ) {
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("LoginDialog.CFwrong.message"), 
					FPMainFrame.dictionary.getString("Applet.Error.title"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Both checks passed; each accepted OK press creates and starts a new worker.
		loginWK = new SPLoginWorker(this, ca);
		
		// Completed, executes the thread
		loginWK.start();
		
	}


	public void setVisible(boolean visible) {

		// E' stato attivato, crea la finestra centrale
		if (visible) {
			// Each show packs and centers the frame and empties both fields, so earlier input does
			// not reappear.
			pack();
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - this.getWidth()/2;
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - this.getHeight()/2;
			setLocation(new Point(xPos, yPos));
			jTextFieldCF.setText("");
			jPasswordFieldCRP.setText("");
		}

		super.setVisible(visible);
		// Imposta il focus sul primo campo di edit
		jTextFieldCF.requestFocus();
	}
	
	private void trace(String msg) {
		SaveOutput.println("[SPLoginDialog]" + msg);		
	}
}
