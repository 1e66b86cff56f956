/*
 * Lets the user pick the aliases to request certificates for. It then either logs the user out or
 * starts a per-certificate worker for the first one chosen. jbInit builds one pre-ticked checkbox
 * per non-null alias under an info label, with OK/Cancel below and an operation label and progress
 * bar on top. OK hands control to persSingleCertificate, which walks indexes upward until it
 * reaches a ticked box or runs past the end, where logoutUser runs and the dialog hides. The
 * checkbox array, alias array and userCerts are read with the same index.
 */
package it.sellatec.utils;

import it.sellatec.ellips.fp.EscapeDialog;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.KeyManager;
import it.sellatec.ellips.fp.SaveOutput;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class SPCertificateDialog extends EscapeDialog {

	/**
	 * Pads the content 5 pixels left and right and none at top and bottom.
	 */
	JPanel panelMain = new JPanel() {
		public Insets getInsets() {
			return new Insets(0, 5, 0, 5);
		}
	};

	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanel1 = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	JLabel jLabelInfo = new JLabel();
	JButton jButtonOK = new JButton();
	JPanel jPanelButtons = new JPanel();
	JButton jButtonCancel = new JButton();
	JPanel jPanel3 = new JPanel();
	JPanel jPanel4 = new JPanel();
	JPanel jPanel5 = new JPanel();
	
	// Contiene una checkbox per ogni certificato servibile: se l'utente la disabilita, non viene richiesto il
	// certificato corrispondente.
	protected JCheckBox [] checkBoxArray;
	
	// Area di testo informativo
	JPanel jPanelOperation = new JPanel();
	JLabel jLabelOperation = new JLabel();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JLabel jLabelSaveReqPath2 = new JLabel();
	JTextField jTextFieldRequestPath = new JTextField();
	JProgressBar jProgressBarRunning = new JProgressBar();
	/**
	 * Fires every 100 ms to advance the progress bar; jbInit creates it stopped, and it only runs
	 * between playProgressBar and pauseProgressBar.
	 */
	private javax.swing.Timer timer;
	
	// Parente dell'oggetto
	KeyManager caller = null;
	
	// Alias dei next-certificates.
	private String [] alias = null;
	// Vector dei certificati pubblici dell'utente
	private Vector userCerts;
	
	// CAService di riferimento
	CAService caService 		= null;
	
	/**
	 * Any exception from jbInit or pack is only printed, so the dialog can be left half built; a
	 * null alias array, for example, fails at alias.length inside jbInit.
	 */
	public SPCertificateDialog(KeyManager caller, String [] alias, Vector userCerts, CAService caService) {
		
		super(caller, FPMainFrame.dictionary.getString("CertificateRequestDialog.Title.label"), true);
		
		try {
			this.caller = caller;
			this.alias = alias;
			this.userCerts = userCerts;
			this.caService = caService;
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception {
		
		// The window close control does nothing, so the dialog is left through the OK and Cancel
		// handlers.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		panelMain.setLayout(borderLayout1);
		jPanel1.setLayout(gridBagLayout1);
		jPanel1.setBorder(BorderFactory.createEtchedBorder());
		
		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelInfo.setFont(FPMainFrame.currentFont);
	    jLabelInfo.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.jLabelInfo.label"));
		jButtonOK.setFont(FPMainFrame.currentFont);
		jButtonOK.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.jButtonOK.label"));
		jButtonOK.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButtonOK_actionPerformed(e);
				}
			}
		);
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("CertificateRequestDialog.jButtonCancel.label"));
		jButtonCancel.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					jButtonCancel_actionPerformed(e);
				}
			}
		);
		
		this.getContentPane().add(panelMain);
		panelMain.add(jPanel1, BorderLayout.CENTER);
		// Row 0 of the grid holds the info label, so checkboxes start at row 1.
		jPanel1.add(jLabelInfo, 	new GridBagConstraints(	0, 0, 1, 1, 0.0, 0.0, 
																GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 10, 20, 10), 0, 0));
		
		
		// Crea le opzioni per l'utente
		checkBoxArray = new JCheckBox[alias.length];
		
		// Next free grid row; it only advances for non-null aliases, so null entries leave no
		// visual gap while their array slots stay null. E.g. aliases {a, null, b} put a at row 1,
		// b at row 2 and the spacer at row 3.
		int line = 1;
		// controlla il singolo alias
		for(int i=0;i<alias.length;i++) {
			if (alias[i] != null) {
				
				// Aggiunge una checkbox
				checkBoxArray[i] = new JCheckBox();
				checkBoxArray[i].setFont(FPMainFrame.currentFont);
				checkBoxArray[i].setText(alias[i]);
				// Da' modo all'utente di non generare il certificato.
				checkBoxArray[i].setEnabled(true);
				// Every checkbox starts ticked, so by default a certificate is requested for each
				// alias.
				checkBoxArray[i].setSelected(true);
				
				jPanel1.add(checkBoxArray[i], new GridBagConstraints(0, line++, 1, 1, 0.0, 0.0, 
																GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 10, 4, 10), 0, 0));
			}
		} 
		// end for
		
		JLabel space = new JLabel("     ");
		
		// Blank label in the row after the last checkbox, adding space above the button bar.
		jPanel1.add(space, new GridBagConstraints(0, line, 1, 1, 0.0, 0.0, 
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 10, 4, 10), 0, 0));

		
		panelMain.add(jPanelButtons, BorderLayout.SOUTH);
		jPanelButtons.add(jButtonOK, null);
		jPanelButtons.add(jButtonCancel, null);
		
		// Pannello informativo sull'operazione in corso
		panelMain.add(jPanelOperation, BorderLayout.NORTH);
		flowLayout1.setHgap(0);
		flowLayout1.setVgap(5);
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		jPanelOperation.setLayout(flowLayout1);
		
		jLabelOperation.setText(" ");
	    jProgressBarRunning.setValue(0);

		jPanelOperation.add(jLabelOperation, null);
		jPanelOperation.add(jProgressBarRunning, null);
	      
		timer = new javax.swing.Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				incrementProgressBar();
			}
		});
		
		this.setResizable(false);
	}

	/**
	 * Subclasses can override this to report another SPConst request type; here it is always a new
	 * request.
	 */
	protected int getReqType() {
		return SPConst.REQ_TYPE_NEWREQ;
	}
	
	public void setVisible(boolean visible) {
		if (visible) {
			pack();
			// Centers on the screen after pack has sized the dialog: with a 1920-pixel-wide screen
			// and a 400-pixel dialog, x = 960 - 200 = 760.
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - this.getWidth()/2;
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - this.getHeight()/2;
			setLocation(new Point(xPos, yPos));
		}
		super.setVisible(visible);
	}

	void jButtonCancel_actionPerformed(ActionEvent e) {
		// Nasconde la finestra
		setVisible(false);
	}

	void jButtonOK_actionPerformed(ActionEvent e) {
		
		// The overridden setEnabled below only toggles the two buttons, so this disables OK and
		// Cancel while the requests run.
		jButtonOK.setEnabled(false);
		this.setEnabled(false);
		
		int i=0;
		
		// Stops at the first non-null ticked checkbox; if there is none, i ends equal to the array
		// length.
		for(i=0; i < checkBoxArray.length; i++) {
			if (checkBoxArray[i] != null && checkBoxArray[i].isSelected()) 
				break;
		}
		
		// Nessuna selezione, forza il logout
		if (i == checkBoxArray.length) {
			trace("No certificate has been requested by the user. Logging out user.");
			logoutUser();
			// Rende non visibile la finestra dell'utente
			setVisible(false);
			return;
		}
		
		// Avanzo passo passo nella richiesta della personalizzazione delle
		// smart card
		persSingleCertificate(0);
		
	}
	
	/**
	 * Starts at index i and skips null or unticked slots by recursing with i+1. The first ticked
	 * slot gets an SPPersCardDialog and a started SPPersCardWK carrying that index, the alias text
	 * and the user certificate at the same index. Once i reaches the array length, the user is
	 * logged out and the dialog hidden.
	 */
	void persSingleCertificate(int i) {
		
		// Nessun altro certificato da richiedere, forza il logout
		if (i >= checkBoxArray.length) {
			trace("No more certificate to request. Logging out user.");
			logoutUser();
			// Rende non visibile la finestra dell'utente
			setVisible(false);
			return;
		}
		
		// Ricerco il primo che e' stato abilitato
		if (checkBoxArray[i] != null && checkBoxArray[i].isSelected()) {
			SPPersCardDialog persDialog = new SPPersCardDialog(this, checkBoxArray[i].getText());
			// Vector.elementAt throws if userCerts holds fewer than i+1 elements.
			SPPersCardWK persWorker = new SPPersCardWK(i, caller, persDialog, userCerts.elementAt(i), checkBoxArray[i].getText(), caService);
			persWorker.start();
		}
		// Ricorrere
		else 
			persSingleCertificate(i+1);

	}
	
	private void logoutUser() {
		try {
			
			// An EjbcaServer service skips both the remote logout and the caller refresh.
			if (caService instanceof EjbcaServer)
				return;
			
			trace("logout user ...");
			
			HashMap params = new HashMap();
			
			params.put("AuthToken", KeyManager.session);
			
			Vector v = new Vector();
			v.addElement(params);
			
			// The response is cast to HashMap; parseError throws SPXmlMessages when it reports an
			// error, in which case the refresh below is skipped.
			HashMap resp = (HashMap) caService.execute(caService.LOGOUT, v);
			
			// Leggo la risposta e la scompongo
			try {
				caService.parseError(resp);
			}
			catch(SPXmlMessages e) {
				trace("logout user error:" + e.getMessage());
				return;
			}
			
			trace("logout user done.");
			
			// come se si fosse effettuato il logout
			caller.refresh();
				
		}
		catch(Exception e) {
			// Any other failure, including a failed cast of the response, is only traced.
			trace("logout user error:" + e.getMessage());
		}
	}
	
	/**
	 * Only toggles the two buttons and does not call the inherited method.
	 */
	public void setEnabled(boolean enabled) {
		jButtonCancel.setEnabled(enabled);
		jButtonOK.setEnabled(enabled);
	}
	
	public void resetProgressBar() {
		jProgressBarRunning.setValue(0);
	}

	/**
	 * Steps by 3 and wraps to 0 once past 100: 0, 3, ..., 99, then 102 becomes 0. One sweep is 34
	 * ticks, about 3.4 s at the timer's 100 ms.
	 */
	public void incrementProgressBar() {
		int val = jProgressBarRunning.getValue();
		val += 3;
		if (val > 100)
			val = 0;
		jProgressBarRunning.setValue(val);
	}
	
	public void pauseProgressBar() {
		timer.stop();
	}
	
	public void playProgressBar() {
		timer.start();					
	}

	public void resetOperation() {
		setOperation(null);
	}
	
	/**
	 * Null or empty text is replaced with two spaces, so the label never shows empty text.
	 */
	public void setOperation(String operation) {
		if (operation == null || operation.length() < 1)
			operation = "  ";
		jLabelOperation.setText(operation);
	}

	/**
	 * Tags each message with the class name before writing it through SaveOutput.
	 */
	private void trace(String msg) {
		SaveOutput.println("[SPCertificateDialog]" + msg);
	}
}
