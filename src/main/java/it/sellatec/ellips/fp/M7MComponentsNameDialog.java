/*
 * Modal dialog that lets the user set the output paths of two components: index 1 is the P7M and
 * index 0 is the TST. The text fields are filled from the components' current target files. Each
 * Browse button opens a save chooser through browsePath, which writes the choice to both the field
 * and the component. OK runs saveInfoType on the TST field and then on the P7M field, copying the
 * typed paths into the components. Cancel sets the worker's canceled_by_user flag. Every showing
 * is re-packed and centred on screen by the setVisible override.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.util.m7m.M7MComponent;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class M7MComponentsNameDialog extends JDialog {

	JPanel jPanelProperties = new JPanel();
	JPanel jPanelButton = new JPanel();
	GridBagLayout gridBagLayoutProperties = new GridBagLayout();
	JLabel jLabelP7M = new JLabel();
	JLabel jLabelTST = new JLabel();
	JTextField jTextFieldP7M = new JTextField();
	JTextField jTextFieldTST = new JTextField();
	JButton jButtonOk = new JButton();
	JButton jButtonCancel = new JButton();
	JButton buttonBrowseP7M = new JButton();
	JButton buttonBrowseTST = new JButton();

	FlowLayout flowLayoutTokenLogin = new FlowLayout();

	/**
	 * Expected to hold at least two entries, because saveInfoType and browsePath index 0 and 1
	 * directly.
	 */
	M7MComponent components[] = null;
	FPWorker parent = null;
	/**
	 * Start directory for the file choosers.
	 */
	File targetFolder = null;

	public M7MComponentsNameDialog(JFrame frame, FPWorker parent, M7MComponent components[],
			File targetFolder) {
		// The third argument, true, makes the dialog modal.
		super(frame, FPMainFrame.dictionary.getString("M7MComponentsNameDialog.title"), true);
		this.components = components;
		this.parent = parent;
		this.targetFolder = targetFolder;

		try {
			jbInit();
			pack();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception {
		setResizable(false);
		getContentPane().setLayout(new BorderLayout());
		jPanelProperties.setLayout(gridBagLayoutProperties);
		jLabelP7M.setFont(FPMainFrame.currentFont);
		jLabelP7M.setText(FPMainFrame.dictionary.getString("M7MComponentsNameDialog.jLabelP7M.text"));
		jLabelTST.setFont(FPMainFrame.currentFont);
		jLabelTST.setText(FPMainFrame.dictionary.getString("M7MComponentsNameDialog.jLabelTST.text"));
		jButtonOk.setFont(FPMainFrame.currentFont);
		jButtonOk.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.jButtonOk.label"));
		jButtonOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The && short-circuits, so when the TST path is empty the P7M field is not saved.
				// On failure, setVisible(true) keeps the dialog open and, through the override,
				// re-packs and re-centres it.
				if(saveInfoType(0, jTextFieldTST) && saveInfoType(1, jTextFieldP7M))
					M7MComponentsNameDialog.this.setVisible(false);
				else M7MComponentsNameDialog.this.setVisible(true);
			}
		});
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("LdapServerPropDialog.jButtonCancel.label"));
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flag is set before hiding, so when the modal wait ends it is already set.
				M7MComponentsNameDialog.this.parent.canceled_by_user = true;
				M7MComponentsNameDialog.this.setVisible(false);
			}
		});
		jTextFieldP7M.setColumns(40);
		jTextFieldP7M.setFont(FPMainFrame.currentFont);
		jTextFieldTST.setColumns(40);
		jTextFieldTST.setFont(FPMainFrame.currentFont);

		buttonBrowseP7M.setFont(FPMainFrame.currentFont);
		buttonBrowseP7M.setText(FPMainFrame.dictionary.getString("InputFile.jButtonBrowse.label"));
		buttonBrowseP7M.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				M7MComponentsNameDialog.this.browsePath(1);
			}
		});

		buttonBrowseTST.setFont(FPMainFrame.currentFont);
		buttonBrowseTST.setText(FPMainFrame.dictionary.getString("InputFile.jButtonBrowse.label"));
		buttonBrowseTST.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				M7MComponentsNameDialog.this.browsePath(0);
			}
		});

		jPanelButton.add(jButtonCancel);
		jPanelButton.add(jButtonOk);

		jPanelProperties.add(jLabelP7M, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 2, 2), 0, 0));

		jPanelProperties.add(jTextFieldP7M, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 2, 10), 0, 0));

		jPanelProperties.add(buttonBrowseP7M, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 2, 10), 0, 0));

		jPanelProperties.add(jLabelTST, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 2, 2), 0, 0));

		jPanelProperties.add(jTextFieldTST, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 10), 0, 0));

		jPanelProperties.add(buttonBrowseTST, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 2, 10), 0, 0));

		getContentPane().add(jPanelProperties, BorderLayout.CENTER);
		getContentPane().add(jPanelButton, BorderLayout.SOUTH);
		// Fields are prefilled only when both components exist; otherwise they start empty.
		if (components != null && components.length >= 2) {
			jTextFieldP7M.setText(components[1].getTargetFile().getAbsolutePath());
			jTextFieldTST.setText(components[0].getTargetFile().getAbsolutePath());
		}
	}

	/**
	 * type is both the component index and the message selector: 0 for the TST, 1 for the P7M. An
	 * empty field is refilled with the component's current target, a warning is shown, and the
	 * method returns false. Any other text is stored as the new target File exactly as typed.
	 */
	boolean saveInfoType(int type, JTextField field) {
		String name;
		String errMsg = null;

		name = field.getText();
		if (name == null || name.length() == 0) {
			if (type == 0)
				errMsg = FPMainFrame.dictionary.getString("M7MComponentsNameDialog.TSTMiss.message");
			else errMsg = FPMainFrame.dictionary.getString("M7MComponentsNameDialog.P7MMiss.message");
			// restore the field with the current target of this component
			field.setText(components[type].getTargetFile().getAbsolutePath());
			JOptionPane.showMessageDialog(this, errMsg, FPMainFrame.dictionary.getString("M7MComponentsNameDialog.title"), JOptionPane.WARNING_MESSAGE);
			return false;
		}else{
			File f = new File(name);
			components[type].setTargetFile(f);
			return true;
		}
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// pack comes first so that getWidth and getHeight reflect the current content before
			// centring.
			pack();
			// Centres the dialog on the screen: on a 1920x1080 screen, a 400x200 dialog lands at
			// (760, 440).
			int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - getWidth() / 2;
			int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - getHeight() / 2;
			setLocation(new Point(xPos, yPos));
		}
		super.setVisible(visible);
	}
	
	/**
	 * which picks the component: 0 for the TST, 1 for the P7M. Other values return before any
	 * chooser is made.
	 */
	void browsePath(int which){
		LookAndFeel previousLF;
		String path = null;
		String title = null;

		FPFileFilter filter = new FPFileFilter();
		
		switch(which){
			case 0:
				path = jTextFieldTST.getText();
				title = FPMainFrame.dictionary.getString("M7MComponentsNameDialog.TSTMiss.message");
				// Filter extensions come from the configuration, defaulting to tsr and p7m.
				filter.addExtension(FPMainFrame.cfg.getElement("tst.extension", "tsr"));
				filter.setDescription(FPMainFrame.dictionary.getString("InputFile.TstExtension.label"));
			break;
			case 1:
				path = jTextFieldP7M.getText();
				title = FPMainFrame.dictionary.getString("M7MComponentsNameDialog.P7MMiss.message");
				filter.addExtension(FPMainFrame.cfg.getElement("signed.extension", "p7m"));
				filter.setDescription(FPMainFrame.dictionary.getString("InputFile.SignedExtension.label"));
			break;
			default:
				return;
		}

		// The current look and feel is saved so it can be restored once the chooser closes. When
		// Nimbus is forced, it is installed globally only around the chooser, and the chooser's
		// component tree is refreshed to pick it up.
		previousLF = UIManager.getLookAndFeel();
		JFileChooser fd = new JFileChooser();
		try {
			if (FPMainFrame.bForceFileChooserNimbus) {
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
 			}
		}catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e) {
		}
		fd.addChoosableFileFilter(filter);
		fd.setDialogTitle(title);
		fd.setFont(FPMainFrame.currentFont);
		// A null targetFolder makes JFileChooser start in the user's default directory.
		fd.setCurrentDirectory(targetFolder);

		// A save dialog lets the user type a file name that does not exist yet.
		int returnVal = fd.showSaveDialog(this);
		try {
			if (FPMainFrame.bForceFileChooserNimbus)
		 		UIManager.setLookAndFeel(previousLF);
		}catch (UnsupportedLookAndFeelException e) {
		}

		// Both the field and the component are updated only on approval, so a later OK reads the
		// same path back.
		if(returnVal == JFileChooser.APPROVE_OPTION){
			switch(which){
				case 0:
					jTextFieldTST.setText(fd.getSelectedFile().getAbsolutePath());
					components[0].setTargetFile(fd.getSelectedFile());
				break;
				case 1:
					jTextFieldP7M.setText(fd.getSelectedFile().getAbsolutePath());
					components[1].setTargetFile(fd.getSelectedFile());
				break;
				default:
			}
		}
	}
	
	private void trace(String msg){
		SaveOutput.println("[M7MComponentsNameDialog]" + msg);
	}

}
