/*
 * Provides a modal import dialog that shows a status line over an always-moving progress bar, plus
 * two blocking prompts that feed results back through shared fields. browseFile opens a file
 * chooser and leaves the chosen absolute path, or null, in fileName for getFilename. requestLabel
 * builds a fresh modal EscapeDialog asking for an alias and, optionally, a password; its OK and
 * Cancel handlers fill or reset label and pwd and then dispose it. Because both prompts block
 * until closed, callers read getFilename or getLabel only after the matching call returns.
 */
package it.sellatec.ellips.fp;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class ImportDialog extends JDialog  {


	
	/**
	 * The anonymous subclass fixes an 8-pixel margin on every side, padding the status rows away
	 * from the dialog border.
	 */
	JPanel jPanelOperation = new JPanel(){
		public Insets getInsets(){
			return new Insets(8,8,8,8);
		}
	};
	JPanel jPanelButton = new JPanel();

	GridBagLayout gridBagLayoutOper = new GridBagLayout();
	
	
	JLabel jLabelImportStatus = new JLabel();
	
	
	//	Images
	ImageIcon imageSuccess = new ImageIcon(getClass().getResource("/images/ok16.png"));
	ImageIcon imageError = new ImageIcon(getClass().getResource("/images/ko16.png"));
	ImageIcon imageData = new ImageIcon(getClass().getResource("/images/fp_plain_data.gif"));




	/**
	 * Absolute path of the last approved file, or null after a cancelled or closed chooser.
	 */
	protected String fileName = null;
	/**
	 * Set by the OK handler; reset to null when requestLabel starts and on Cancel, so null after
	 * requestLabel returns means no alias was accepted.
	 */
	protected String label = null;
	/**
	 * Password text accepted by the OK handler; null when no password was asked for or the prompt
	 * was cancelled.
	 */
	protected String pwd = null;
	/**
	 * Object type from the constructor; browseFile adds the certificate file filter only when it
	 * is 2 or 4.
	 */
	private int obj;
	
	/**
	 * The dialog is modal to parent; any exception from building the layout is printed and the
	 * dialog is still constructed.
	 */
	public ImportDialog(JFrame parent,String alias, int objType) {
		
		super(parent,true);
		
		obj = objType;
	
		
		try {
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	void jbInit() throws Exception {
				
		jPanelOperation.setLayout(gridBagLayoutOper);

		
		
		setTitle(FPMainFrame.dictionary.getString("ImportDataDialog.Title.text"));


		setResizable(false);
		// The window close button does nothing, so the dialog disappears only when code hides or
		// disposes it.
		setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE);
		
		jLabelImportStatus.setFont(FPMainFrame.currentFont);
		jLabelImportStatus.setText(FPMainFrame.dictionary.getString("ImportDataDialog.jLabelImportStatus.gettingfile"));

		JProgressBar jProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		// Indeterminate mode animates without a value, since no progress amount is tracked.
		jProgressBar.setIndeterminate(true);
		
		getContentPane().add(jPanelOperation);
	
		jPanelOperation.add(jLabelImportStatus, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 5), 0, 0));
		
		// Label and bar share column 1 in rows 0 and 1; the ipadx of 70 widens the bar by 70
		// pixels beyond its preferred width.
		jPanelOperation.add(jProgressBar, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 5), 70, 0));


	}

	/**
	 * Repacks and then centres on the screen: on a 1920x1080 screen a 300x100 dialog goes to x =
	 * 960 - 150 = 810, y = 540 - 50 = 490.
	 */
	public void setVisible(boolean visible) {
		if(visible) {
			pack();
			int xPos = (int)((Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2)) - this.getWidth()/2;
			int yPos = (int)((Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2)) - this.getHeight()/2;
			setLocation(new Point(xPos, yPos));
		}
		super.setVisible(visible);
	}


	
	protected void setOperation(String label) {
		// A null label shows as empty text instead of the word "null".
		jLabelImportStatus.setText(label==null?"":label);
	}





	

	/**
	 * Saves the current look and feel, optionally switches to Nimbus while the chooser is shown,
	 * restores it afterwards, and stores the result in fileName.
	 */
	void browseFile() {
		LookAndFeel previousLF = UIManager.getLookAndFeel();
		JFileChooser fd = new JFileChooser(){

			@Override
			public void approveSelection() {
				File f = new File(getSelectedFile().getAbsolutePath());
				// A typed name that does not exist triggers a warning and keeps the chooser open,
				// so APPROVE_OPTION is only returned for existing files.
				if (!f.exists()) {
					JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("ImportDataDialog.FileDialog.FileNotFound"), FPMainFrame.dictionary.getString("ImportDataDialog.FileDialog.Error"), JOptionPane.WARNING_MESSAGE);
				} else {
					super.approveSelection();
				}
			}		
		};

		// optionally force the Nimbus look and feel for the file chooser

		try {
			// The chooser is updated before the global look and feel changes; any failure to
			// switch is ignored and the chooser keeps the current look.
			if(FPMainFrame.bForceFileChooserNimbus){
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
			}
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e1) {}
		


		// The start folder comes from LAST_SIGN_OPEN_PATH, which this method reads but never
		// updates.
		String fileSearchPath = FPMainFrame.LAST_SIGN_OPEN_PATH;

		switch (obj) {
			
			// Types 2 and 4 fall through into one filter accepting the p12, pfx and cer
			// extensions, each overridable in the configuration; other types add no filter.
			case 2:	
			case 4:	
						FPFileFilter filter = new FPFileFilter();
						filter.addExtension(FPMainFrame.cfg.getElement("p12.extension", "p12"));
						filter.setDescription(FPMainFrame.dictionary.getString("InputFile.P12Extension.label"));
						filter.addExtension(FPMainFrame.cfg.getElement("pfx.extension", "pfx"));
						filter.setDescription(FPMainFrame.dictionary.getString("InputFile.PFXExtension.label"));
						filter.addExtension(FPMainFrame.cfg.getElement("cert.extension", "cer"));
						filter.setDescription(FPMainFrame.dictionary.getString("InputFile.CertExtension.label"));
						fd.addChoosableFileFilter(filter);
			default:
					break;
		}

		fd.setDialogTitle(FPMainFrame.dictionary.getString("ImportDataDialog.FileDialog.title"));
		
		fd.setFont(FPMainFrame.currentFont);
		
		fd.setCurrentDirectory(new File(fileSearchPath));

		// Blocks until the chooser closes.
		int returnVal = fd.showOpenDialog(this);

		try {
			// Restores the saved look and feel only when it was switched, so the rest of the
			// application keeps its own look.
			if(FPMainFrame.bForceFileChooserNimbus)
				UIManager.setLookAndFeel(previousLF);
		} catch (UnsupportedLookAndFeelException e1) {}

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			fileName = fd.getSelectedFile().getAbsolutePath();
		} else {
			fileName = null;
		}
	}

	

	
	/**
	 * Non-null only after a requestLabel call with withPwd true; the OK handler demands a password
	 * exactly when this field exists.
	 */
	JPasswordField jTextFieldPassword = null;

	/**
	 * One text field reused across requestLabel calls, so a null alias leaves whatever text the
	 * previous prompt held.
	 */
	JTextField jTextField = new JTextField();
	EscapeDialog dialog1  = new EscapeDialog();

	/**
	 * Clears every result so the caller of requestLabel sees null label and pwd after a cancel.
	 */
	private void btnImportCancelActionPerformed(ActionEvent e) {
		clearPwd();
		label = null;
		pwd = null;
		jTextFieldPassword = null;
		dialog1.dispose() ;
	}
	
	/**
	 * A blank or all-space alias shows a warning and keeps the prompt open; an accepted alias is
	 * trimmed, so "  key1 " becomes "key1".
	 */
	private void btnImportOKActionPerformed(ActionEvent e) {
		if ((jTextField.getText() == null) || (new String(jTextField.getText()) == null) || (new String(jTextField.getText()).trim().length() == 0)) {
			trace("Empty alias field");
			JOptionPane.showMessageDialog(dialog1, FPMainFrame.dictionary.getString("Import.no.alias"), FPMainFrame.dictionary.getString("KeyManager.cannotExportKeys.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		label = jTextField.getText().trim();
		if (jTextFieldPassword != null) {
			// The password must contain a non-space character, but the stored value keeps its
			// spaces: "  ab " is saved as "  ab ".
			if ((jTextFieldPassword.getPassword() == null) || (new String(jTextFieldPassword.getPassword()) == null) || (new String(jTextFieldPassword.getPassword()).trim().length() == 0)) {
				trace("Empty password field");
				JOptionPane.showMessageDialog(dialog1, FPMainFrame.dictionary.getString("KeyManager.export.no.pwd"), FPMainFrame.dictionary.getString("KeyManager.cannotExportKeys.title"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			pwd = new String(jTextFieldPassword.getPassword());
			clearPwd();
		}
		// Disposing the modal prompt ends its blocking setVisible call, letting requestLabel
		// return.
		dialog1.dispose() ;
	}
	/**
	 * Null-safe, so both handlers and requestLabel can call it whether or not a password field
	 * exists.
	 */
	private void clearPwd() {
		if (jTextFieldPassword == null) {
			return;
		}
		for (int i = 0; i < jTextFieldPassword.getPassword().length; i++) {
			jTextFieldPassword.getPassword()[i] = '\0';
		}
		jTextFieldPassword.setText(null);
	}
	/**
	 * Builds a fresh modal prompt each call after resetting all results; objType 1 selects the
	 * data message, any other value the certificate one, and a non-null alias is shown read-only.
	 */
	protected void requestLabel(String alias,int objType, boolean withPwd) {
		dialog1 = new EscapeDialog();
		clearPwd();
		jTextFieldPassword = null;
		label = null;
		pwd = null;
		dialog1.setTitle(FPMainFrame.dictionary.getString("ImportCertDialog.title.label"));
		dialog1.setModal(true);
		dialog1.setAlwaysOnTop(true);
		Container dialog1ContentPane = dialog1.getContentPane();
		dialog1ContentPane.setLayout(new GridBagLayout());
		((GridBagLayout)dialog1ContentPane.getLayout()).columnWidths = new int[] {0, 0};
		((GridBagLayout)dialog1ContentPane.getLayout()).rowHeights = new int[] {0, 0, 0};
		((GridBagLayout)dialog1ContentPane.getLayout()).columnWeights = new double[] {0.0, 0.0001};
		((GridBagLayout)dialog1ContentPane.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0001};
		JLabel jLabel = new JLabel();
		jLabel.setFont(FPMainFrame.currentFont);
		// Only objType 1 uses the data-specific prompt text.
		if (objType == 1) {
			jLabel.setText(FPMainFrame.dictionary.getString("ImportDataDialog.AliasNotSpec.message"));
		} else {
			jLabel.setText(FPMainFrame.dictionary.getString("ImportCertDialog.AliasNotSpec.message"));
		}
		jTextField.setFont(FPMainFrame.currentFont);
		// A given alias is fixed and cannot be edited; without one the field is editable.
		if (alias != null) {
			jTextField.setText(alias);
			jTextField.setEnabled(false);
		} else {
			jTextField.setEnabled(true);
		}

		dialog1ContentPane.add(jLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 15, 2, 15), 0, 0));
		dialog1ContentPane.add(jTextField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 15, 10, 15), 0, 0));

		if (withPwd) {
			JLabel jLabelPassword1 = new JLabel();
			jLabelPassword1.setFont(FPMainFrame.currentFont);
			jLabelPassword1.setText(FPMainFrame.dictionary.getString("ImportCredDialog.pwd.label1"));

			JLabel jLabelPassword2 = new JLabel();
			jLabelPassword2.setFont(FPMainFrame.currentFont);
			jLabelPassword2.setText(FPMainFrame.dictionary.getString("ImportCredDialog.pwd.label2"));

			jTextFieldPassword = new JPasswordField();
			jTextFieldPassword.setEnabled(true);
			jTextFieldPassword.setFont(FPMainFrame.currentFont);
			jTextFieldPassword.setEchoChar('*');
			// Password rows 2 to 4 carry weight 100, so they take any extra space when present.
			dialog1ContentPane.add(jLabelPassword1, new GridBagConstraints(0, 2, 1, 1, 100.0, 100.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 15, 1, 15), 0, 0));
			dialog1ContentPane.add(jLabelPassword2, new GridBagConstraints(0, 3, 1, 1, 100.0, 100.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 4, 15), 0, 0));
			
			dialog1ContentPane.add(jTextFieldPassword, new GridBagConstraints(0, 4, 1, 1, 100.0, 100.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 15, 15, 15), 0, 0));
		}

		JPanel panel4 = new JPanel();
		panel4.setLayout(new FlowLayout(FlowLayout.CENTER, 8, 2));

		JButton btnCancel = new JButton();
		btnCancel.setText(FPMainFrame.dictionary.getString("KeyManager.cancel"));
		btnCancel.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent e) {  
				btnImportCancelActionPerformed(e);  
			} 
		});
		panel4.add(btnCancel);
		JButton button6 = new JButton();
		button6.setText(FPMainFrame.dictionary.getString("KeyManager.OK"));

		button6.addActionListener(new ActionListener() {  
			public void actionPerformed(ActionEvent e) {  
				btnImportOKActionPerformed(e);  
			} 
		});

		panel4.add(button6);
		// Buttons always sit in row 5; without a password rows 2 to 4 are empty and collapse, so
		// the buttons follow the alias field directly.
		dialog1ContentPane.add(panel4, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 8, 8, 8), 0, 0));
		dialog1.pack();
		// Centres over the owner, or on the screen when there is none.
		dialog1.setLocationRelativeTo(dialog1.getOwner());
		// Modal, so this call does not return until OK or Cancel disposes the prompt.
		dialog1.setVisible(true);

	}

	protected String getFilename()
	{
		return fileName;
	}
	
	protected String getLabel() {
		return label;
	}
	/**
	 * Prefixes every message with the tag so its lines can be told apart in the shared output.
	 */
	private void trace(String msg) {
		SaveOutput.println("[ImportDataDialog]" + msg);
	}
}
