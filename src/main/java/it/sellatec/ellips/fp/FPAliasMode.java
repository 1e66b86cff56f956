/*
 * Asks the user, in a modal dialog, how to handle an alias conflict while importing a certificate:
 * overwrite the existing entry, add a duplicate, or change to a new alias typed into the text
 * field. Callers use the static showOptionPane. It builds a fresh dialog and blocks in setVisible
 * until the dialog is hidden, then maps the abort flag and the selected radio button to one of the
 * four mode constants. The alias text field is static and shared by every instance. getAlias must
 * therefore be read before the next showOptionPane, because the next setVisible(true) clears the
 * field.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FPAliasMode extends JDialog
{
	/**
	 * Return codes of showOptionPane. CANCELLED covers the Cancel button, closing the window, and
	 * the case where no option is selected.
	 */
	public static final int OVERWRITE_MODE = 1;
	public static final int MULTIPLE_MODE = 2;
	public static final int CHANGE_MODE = 3;
	public static final int CANCELLED = 4;
	private JFrame parent;

	JRadioButton overwrite = new JRadioButton(FPMainFrame.dictionary.getString("ImportCertDialog.AliasOption.Overwrite"));
	JRadioButton duplicate = new JRadioButton(FPMainFrame.dictionary.getString("ImportCertDialog.AliasOption.Duplicate"));
	JRadioButton modify = new JRadioButton(FPMainFrame.dictionary.getString("ImportCertDialog.AliasOption.Modify"));
	ButtonGroup cbGroup = new ButtonGroup();
	JTextArea textAreaMessage = new JTextArea(FPMainFrame.dictionary.getString("ImportCertDialog.AliasOption.Message"));
	JButton jButtonOk = new JButton(FPMainFrame.dictionary.getString("ImportCertDialog.ButtonOk.label"));
	JButton jButtonCancel = new JButton(FPMainFrame.dictionary.getString("ImportCertDialog.ButtonCancel.label"));
	ImageIcon imageWarning = new ImageIcon(this.getClass().getResource("/images/kman_warning.gif"));
	JLabel jLabelWarning = new  JLabel();
	/**
	 * Static so that getAlias can read the typed alias after the dialog is hidden; every new
	 * dialog puts this same component into its own layout.
	 */
	static JTextField jTextFieldNewAlias = new JTextField();
	/**
	 * Set only by Cancel or by closing the window; showOptionPane checks it before looking at any
	 * radio button.
	 */
	private boolean abort = false;

	private FPAliasMode(JFrame frame)
	{
		super(frame, FPMainFrame.dictionary.getString("ImportCertDialog.AliasOption.Title"), true);
		setResizable(false);
		this.parent = frame;

		JPanel contentPane = new JPanel()
		{
			public Insets getInsets(){return new Insets(3,5,0,5);};
		};
		JPanel optionPanel = new JPanel();
		optionPanel.setLayout(new GridBagLayout());
		optionPanel.setBorder(BorderFactory.createEtchedBorder());
		JPanel buttonPanel = new JPanel();

		overwrite.setFont(FPMainFrame.currentFont);
		duplicate.setFont(FPMainFrame.currentFont);
		modify.setFont(FPMainFrame.currentFont);

		// Keeps the alias field enabled only while the change option is selected. Selecting
		// another button in the group also changes this button's state, so this one listener
		// covers every selection.
		modify.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent changeEvt){
				if(cbGroup.isSelected(modify.getModel()))
				{
					jTextFieldNewAlias.setEnabled(true);
				}
				else
				{
					jTextFieldNewAlias.setEnabled(false);
				}
			}
		});

		jTextFieldNewAlias.setColumns(15);
		jTextFieldNewAlias.setFont(FPMainFrame.currentFont);

		jButtonOk.setFont(FPMainFrame.currentFont);
		// OK hides the dialog only after validation. The change option needs a non-empty alias,
		// and overwrite needs YES to the confirmation; any other answer leaves the dialog open
		// with abort still false.
		jButtonOk.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if(cbGroup.isSelected(modify.getModel()))
				{
					if(jTextFieldNewAlias.getText() == null || jTextFieldNewAlias.getText().length() < 1)
					{
						JOptionPane.showMessageDialog(FPMainFrame.parentFrame, FPMainFrame.dictionary.getString("ImportCertDialog.AliasError.Message"), FPMainFrame.dictionary.getString("ImportCertDialog.AliasError.Title"), JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
				if(cbGroup.isSelected(overwrite.getModel()))
				{
					int ret = Utils.showOptionDialog(FPMainFrame.parentFrame, FPMainFrame.dictionary.getString("ImportCertDialog.AliasOverwrite.Question"), FPMainFrame.dictionary.getString("ImportCertDialog.AliasOverwrite.Title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
					//ret==0 -> YES
					//ret==1 -> NO
					//ret==-1 -> CANCEL
					if(ret != JOptionPane.YES_OPTION) return;
				}
				setVisible(false);
			}});
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				abort = true;
				setVisible(false);
			}});
		// Closing the window is a Cancel too.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				abort = true;
			}});

		cbGroup.add(overwrite);
		cbGroup.add(duplicate);
		cbGroup.add(modify);
		// The change option starts selected, and setVisible selects it again on every show.
		cbGroup.setSelected(modify.getModel(), true);

		textAreaMessage.setColumns(20);
		textAreaMessage.setWrapStyleWord(true);
		textAreaMessage.setEditable(false);
		textAreaMessage.setBackground(optionPanel.getBackground());
		textAreaMessage.setFont(FPMainFrame.currentFont);

		jLabelWarning.setIcon(imageWarning);

		optionPanel.add(jLabelWarning, new GridBagConstraints(0, 0, 1, 4, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 10, 0, 2), 0, 0));
		optionPanel.add(textAreaMessage, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10,2,1,10),0,0));
		optionPanel.add(overwrite, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,2,1,10),0,0));
		optionPanel.add(duplicate, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 1, 10),0,0));
		optionPanel.add(modify, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 1, 10),0,0));
		optionPanel.add(jTextFieldNewAlias,  new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 10, 10, 10),0,0));

		buttonPanel.add(jButtonOk,null);
		buttonPanel.add(jButtonCancel,null);

		contentPane.setLayout(new BorderLayout());
		contentPane.add(optionPanel, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		this.getContentPane().add(contentPane);
	}

	/**
	 * Packs, clears the alias and resets the selection before each show. Because the dialog is
	 * modal, super.setVisible(true) returns only once the dialog is hidden.
	 */
	public void setVisible(boolean visible)
	{
		if(visible)
		{
			this.pack();
			jTextFieldNewAlias.setText("");
			cbGroup.setSelected(modify.getModel(), true);
		}
		super.setVisible(visible);
	}

	public static String getAlias()
	{
		return jTextFieldNewAlias.getText();
	}

	/**
	 * Returns once the modal dialog is hidden; for example, OK with duplicate selected gives
	 * MULTIPLE_MODE. After CHANGE_MODE, call getAlias for the new name.
	 */
	public static int showOptionPane(JFrame frame)
	{
		FPAliasMode optionDialog = new FPAliasMode(frame);
		optionDialog.setVisible(true);
		if(optionDialog.abort)
			return CANCELLED;
		if(optionDialog.cbGroup.isSelected(optionDialog.overwrite.getModel()))
		{
			return OVERWRITE_MODE;
		}
		else if(optionDialog.cbGroup.isSelected(optionDialog.duplicate.getModel()))
		{
			return MULTIPLE_MODE;
		}
		else if(optionDialog.cbGroup.isSelected(optionDialog.modify.getModel()))
		{
			return CHANGE_MODE;
		}
		// Reached only if no radio button is selected.
		return CANCELLED;
	}
}
