/*
 * Builds the dialog in which the user picks a key usage, an RSA key length offered by the token,
 * and an alias for a new credential, or sees a prefilled read-only alias when keys are generated
 * for an existing one. OK, or Enter, validates the alias, turns the chosen combo entry back into a
 * bit count and passes alias, usage and length to a CreateNewCredDialogWK started with start().
 * That worker then drives the dialog through its public methods: setEnabled to lock the controls,
 * the progress bar calls, setOperation for status text, setAliasTextField and finally
 * setVisible(false).
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class CreateNewCredDialog extends EscapeDialog {

	/**
	 * Overrides getInsets so the root panel keeps 5 pixels left and right and none above or below,
	 * whatever its layout would otherwise report.
	 */
	JPanel panelMain = new JPanel() {
		public Insets getInsets() {
			return new Insets(0, 5, 0, 5);
		}
	};

	// Key usage modes
	public final int SIGN_MODE = 1;
	public final int CIPHER_MODE = 2;
	public final int SIGN_AND_CIPHER_MODE = 3;
	public final int DEFAULT_MODE = SIGN_MODE;

	// Selected key usage
	int usage = DEFAULT_MODE;

	// Main panel fields
	JLabel jLabelAlias = new JLabel();// label proposta per l'inserimento dell'alias
	/**
	 * startKeyGen reads the alias from here, and the worker writes back any replacement alias
	 * through setAliasTextField.
	 */
	JTextField jTextFieldAlias = new JTextField();// campo di testo proposto per l'inserimento dell'alias
	JProgressBar jProgressBarRunning = new JProgressBar();// progress bar

	// Container fields
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel jPanelCenter = new JPanel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JPanel jPanelOperation = new JPanel();
	JLabel jLabelOperation = new JLabel();// label di descrizione dell'operazione in corso
	JPanel jPanel3 = new JPanel();
	JPanel jPanel4 = new JPanel();
	JPanel jPanelButtons = new JPanel();
	JButton jButtonOK = new JButton();
	JButton jButtonCancel = new JButton();
	ButtonGroup cbGroup = new ButtonGroup();
	FlowLayout flowLayout1 = new FlowLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	JRadioButton jRadioButtonSign = new JRadioButton();// Radio button for signature algorithm
	JRadioButton jRadioButtonCipher = new JRadioButton();// Radio button for encrypting algorithm
	JRadioButton jRadioButtonSignAndCipher = new JRadioButton();// Radio button for both algorithms
	JLabel jLabelKeyLen = new JLabel();
	JComboBox jComboBoxKeyLen = new JComboBox();

	/**
	 * Created in jbInit but not started there; it ticks only between playProgressBar and
	 * pauseProgressBar.
	 */
	private Timer timer;

	/**
	 * Parent for the empty-alias warning; the worker also calls its refresh() when a run stops.
	 */
	KeyManager caller = null;
	private String alias = null;
	boolean createNewCred = true;

	private static final String KEYS_LEN_MEASURE = " bit ";
	/**
	 * Floor for the lowest length offered, the fallback when the token cannot be queried, and the
	 * entry preselected when the combo contains it.
	 */
	private static final int DEF_KEYS_LEN = 2048;

	public CreateNewCredDialog(KeyManager caller) {
		this(caller, null);
	}

	/**
	 * A non-null alias changes the title and, in jbInit, turns the alias field into a prefilled
	 * disabled display. Any exception while building the UI is only printed, so the dialog is
	 * still constructed even if it is partly filled.
	 */
	public CreateNewCredDialog(KeyManager caller, String alias) {
		super(caller, "", true);

		if (alias != null) {
			setTitle(FPMainFrame.dictionary.getString("CreateNewCredDialog.KeysGenTitle.label"));
			trace("generating keys on a previous credential");
			createNewCred = false;
		} else
			setTitle(FPMainFrame.dictionary.getString("CreateNewCredDialog.NewCredTitle.label"));

		try {
			this.caller = caller;
			this.alias = alias;
			jbInit();
			pack();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception {
		int minKeyLen = 0;
		int maxKeyLen = 0;

		try {
			// retrieve keys length(Min and Max)
			minKeyLen = FPMainFrame.cps.getMinRSAKeyLength();
			trace("[jbInit] token MIN KeyLen is: " + minKeyLen);

			// the min keys len has to be not less than DEF_KEYS_LEN
			if ((minKeyLen < DEF_KEYS_LEN)) {
				// E.g. a token reporting 1024 is raised to 2048, so no entry below 2048 is offered
				// as the minimum.
				minKeyLen = DEF_KEYS_LEN;
				trace("[jbInit] token MIN KeyLen is too small, changed to: " + DEF_KEYS_LEN);
			}
			maxKeyLen = FPMainFrame.cps.getMaxRSAKeyLength();
			trace("[jbInit] token MAX KeyLen is: " + maxKeyLen);
		} catch (CapiException ex) {
			ex.printStackTrace();
			trace("[jbInit] problem getting MIN and MAX KeyLen, using default KeyLen: " + DEF_KEYS_LEN);

			// Both bounds become DEF_KEYS_LEN, so the combo ends up with the single entry "2048
			// bit ".
			minKeyLen = DEF_KEYS_LEN;
			maxKeyLen = DEF_KEYS_LEN;
		}

		jLabelKeyLen.setEnabled(true);
		jLabelKeyLen.setFont(FPMainFrame.currentFont);
		jLabelKeyLen.setText(FPMainFrame.dictionary.getString("CreateNewCredDialog.KeyLen.label"));
		jComboBoxKeyLen.setFont(FPMainFrame.currentFont);
		jComboBoxKeyLen.setEditable(false);
		jComboBoxKeyLen.setEnabled(true);
		jComboBoxKeyLen.setOpaque(true);
		jComboBoxKeyLen.setLightWeightPopupEnabled(false);

		if (minKeyLen == maxKeyLen) {
			String minKey = Integer.toString(minKeyLen) + KEYS_LEN_MEASURE;

			// only one choice
			jComboBoxKeyLen.addItem(minKey);
		} else {
			// allow choice between the min and the max lenght
			String minKey = Integer.toString(minKeyLen) + KEYS_LEN_MEASURE;
			String maxKey = Integer.toString(maxKeyLen) + KEYS_LEN_MEASURE;

			jComboBoxKeyLen.addItem(minKey);

			// medium value present only if the lenght is 1024 - 4096
			// if there is a token for which different values are needed
			// they needs to be insered here
			if (maxKeyLen == 4096 && minKeyLen == 1024) {
				String mediumKey = "2048" + KEYS_LEN_MEASURE;
				jComboBoxKeyLen.addItem(mediumKey);
			}
			jComboBoxKeyLen.addItem(maxKey);
		}

		// stablish what value should be default on the gui
		// and always select it
		jComboBoxKeyLen.setSelectedIndex(0);
		// On a non-editable combo, setSelectedItem ignores a value that is not in the list, so
		// index 0 stays selected. With 2048 to 4096 the 2048 entry is chosen; with 3072 to 4096
		// the selection stays on "3072 bit ".
		jComboBoxKeyLen.setSelectedItem(Integer.toString(DEF_KEYS_LEN) + KEYS_LEN_MEASURE);

		// In this class the dialog is hidden only through setVisible(false), from Cancel or from
		// the worker after success.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);// La finestra non si chiude dal pulsante di chiusura
		panelMain.setLayout(borderLayout1);
		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelAlias.setFont(FPMainFrame.currentFont);
		jLabelAlias.setText(FPMainFrame.dictionary.getString("CreateNewCredDialog.jLabelAlias.label"));
		jPanelCenter.setLayout(gridBagLayout1);
		jButtonOK.setFont(FPMainFrame.currentFont);
		jButtonOK.setText(FPMainFrame.dictionary.getString("CreateNewCredDialog.jButtonOK.label"));
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startKeyGen();
			}
		});
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("CreateNewCredDialog.jButtonCancel.label"));
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel_actionPerformed(e);
			}
		});
		jPanelCenter.setBorder(BorderFactory.createEtchedBorder());

		flowLayout1.setHgap(0);
		flowLayout1.setVgap(5);
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		jPanelOperation.setLayout(flowLayout1);
		jLabelOperation.setText(" ");
		jProgressBarRunning.setValue(0);
		jPanelOperation.add(jLabelOperation, null);
		jPanelOperation.add(jProgressBarRunning, null);
		jPanelButtons.setLayout(flowLayout2);

		cbGroup.add(jRadioButtonSign);
		cbGroup.add(jRadioButtonSignAndCipher);

		jRadioButtonSign.setFont(FPMainFrame.currentFont);
		jRadioButtonSign.setText(FPMainFrame.dictionary.getString("CreateNewCredDialog.jCheckBoxSign.label"));

		jRadioButtonCipher.setFont(FPMainFrame.currentFont);
		jRadioButtonCipher.setText(FPMainFrame.dictionary.getString("CreateNewCredDialog.jCheckBoxCipher.label"));

		jRadioButtonSignAndCipher.setFont(FPMainFrame.currentFont);
		jRadioButtonSignAndCipher.setText(FPMainFrame.dictionary.getString("CreateNewCredDialog.jCheckBoxSignAndCipher.label"));

		// Each radio listener stores its mode in usage, which startKeyGen hands to the worker;
		// usage starts as DEFAULT_MODE to match the preselected sign button.
		jRadioButtonSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				usage = SIGN_MODE;
			}
		});

		jRadioButtonCipher.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				usage = CIPHER_MODE;
			}
		});

		jRadioButtonSignAndCipher.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				usage = SIGN_AND_CIPHER_MODE;
			}
		});

		// Attiva per default il mode di firma
		jRadioButtonSign.setSelected(true);

		jTextFieldAlias.setFont(FPMainFrame.currentFont);
		jTextFieldAlias.setColumns(20);

		getContentPane().add(panelMain);
		panelMain.add(jPanelCenter, BorderLayout.CENTER);

		// Grid rows: 0 and 1 hold the radio buttons, 2 holds the key length label and combo, and 3
		// and 4 hold the alias label and field spanning two columns.
		jPanelCenter.add(jRadioButtonSign, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(20, 20, 5,
				20), 0, 0));

		jPanelCenter.add(jRadioButtonSignAndCipher, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0,
				20, 5, 20), 0, 0));

		jPanelCenter.add(jLabelKeyLen, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 10, 20),
				0, 0));

		jPanelCenter.add(jComboBoxKeyLen, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 10,
				20), 0, 0));

		jPanelCenter.add(jLabelAlias, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 25, 5, 20),
				0, 0));

		jPanelCenter.add(jTextFieldAlias, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,
				25, 10, 20), 0, 0));

		// setEditable(false) keeps the given alias read-only even after the worker's
		// setEnabled(true) re-enables the field following a failed run; startKeyGen still reads
		// this text as the alias.
		if (alias != null) {
			jLabelAlias.setText(FPMainFrame.dictionary.getString("CreateNewCredDialog.jLabelAlias.AliasSelected.label"));
			jTextFieldAlias.setText(alias);
			jTextFieldAlias.setEditable(false);
			jTextFieldAlias.setEnabled(false); // Il campo di testo relativo
												// all'alias viene pre-popolato
		}

		panelMain.add(jPanelOperation, BorderLayout.NORTH);
		panelMain.add(jPanelButtons, BorderLayout.SOUTH);
		jPanelButtons.add(jButtonOK, null);
		jPanelButtons.add(jButtonCancel, null);

		// Being a Swing Timer, it calls incrementProgressBar on the event thread every 100 ms
		// while running.
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				incrementProgressBar();
			}
		});

		setResizable(false);
		getRootPane().setDefaultButton(jButtonOK);

	}

	public void setAliasTextField(String alias) {
		jTextFieldAlias.setText(alias);
	}

	/**
	 * The dialog is repacked before showing and then centred on the screen. E.g. on a 1920 px wide
	 * screen with a 400 px wide dialog, x = 960 - 200 = 760.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			this.pack();

			// calculate window position at runtime
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - this.getWidth() / 2;
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - this.getHeight() / 2;
			this.setLocation(new Point(xPos, yPos));
		}
		super.setVisible(visible);
	}

	void jButtonCancel_actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	/**
	 * Only validates the input and starts the worker; the controls are not locked here, because
	 * the worker's PREPARE_EXEC step does that.
	 */
	void startKeyGen() {
		trace("[startKeyGen]");

		// Only an exactly empty string is rejected; an alias made of spaces passes.
		if (jTextFieldAlias.getText().equals("")) {
			trace("[startKeyGen] alias non specificato");
			JOptionPane.showMessageDialog(caller, FPMainFrame.dictionary.getString("CreateNewCredDialog.AliasNotSpecified.label"), FPMainFrame.dictionary
					.getString("CreateNewCredDialog.Error.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		alias = jTextFieldAlias.getText();
		trace("[startKeyGen] alias = " + alias);

		trace("[startKeyGen] calling worker....");
		trace("[startKeyGen] alias = " + alias);
		trace("[startKeyGen] usage = " + usage);

		int keyLen = DEF_KEYS_LEN;
		String selectedKeyLen = (String) jComboBoxKeyLen.getSelectedItem();

		// project keys lenght from selected item
		int idx = selectedKeyLen.indexOf(KEYS_LEN_MEASURE, 0);
		if (idx != -1) {
			keyLen = new Integer(selectedKeyLen.substring(0, idx)).intValue();

			trace("[startKeyGen] selected keyLen is: " + keyLen);
		} else {
			trace("[startKeyGen] problem parsing selected keyLen, using default value: " + keyLen);
		}

		CreateNewCredDialogWK newCredWK = new CreateNewCredDialogWK(this, alias, usage, keyLen);
		newCredWK.start();
	}

	/**
	 * Overrides Component.setEnabled without calling super, so only the inputs and both buttons
	 * are toggled and the dialog itself stays enabled. The worker locks them during generation and
	 * unlocks them after a failure.
	 */
	public void setEnabled(boolean enabled) {
		jTextFieldAlias.setEnabled(enabled);
		jRadioButtonSign.setEnabled(enabled);
		jRadioButtonSignAndCipher.setEnabled(enabled);
		jRadioButtonCipher.setEnabled(enabled);
		jButtonCancel.setEnabled(enabled);
		jButtonOK.setEnabled(enabled);
		jComboBoxKeyLen.setEnabled(enabled);
	}

	public void resetProgressBar() {
		jProgressBarRunning.setValue(0);
	}

	/**
	 * Adds 3 per tick and wraps past 100 back to 0 (99 becomes 102, then 0). At 100 ms per tick
	 * the bar loops about every 3.4 s as a busy indicator.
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
	 * Null or empty text becomes two spaces, so the label never holds empty text; resetOperation
	 * relies on this to blank the status.
	 */
	public void setOperation(String operation) {
		if (operation == null || operation.length() < 1)
			operation = "  ";

		jLabelOperation.setText(operation);
	}

	private void trace(String msg) {
		SaveOutput.println("[CreateNewCredDialog]" + msg);
	}
}
