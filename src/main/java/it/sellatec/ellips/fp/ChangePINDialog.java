/*
 * Shows a modal dialog where the user enters the current PIN or PUK, a new value and a
 * confirmation of it. The new value's length is checked against the limits reported by
 * FPMainFrame.cps, and the new and confirmed values must match. The change itself is then handed
 * to a ChangePINDialogWK thread. That thread drives this dialog back through the FPWizard
 * callbacks: setOperation for the status text, playProgressBar and pauseProgressBar to start and
 * stop a 100 ms Swing Timer, and resetProgressBar to zero the bar. While the timer runs, the input
 * fields and buttons are disabled. An invalid-token error reported while reading the limits can
 * send the user back to protected-storage selection on the main frame.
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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * CHANGE P11 PIN DIALOG
 */
public class ChangePINDialog extends JDialog implements FPWizard {

	JPanel jPanelPinOperation = new JPanel();
	JPanel jPanelButton = new JPanel();
	/**
	 * Overriding getInsets gives the content panel a 5-pixel margin on the left and right, which
	 * pack() includes in the dialog size.
	 */
	JPanel jPanelDefault = new JPanel() {
		// need this in order to define jPanelDefault dimension
		@Override
		public Insets getInsets() {
			return new Insets(0, 5, 0, 5);
		}
	};
	GridBagLayout gridBagLayoutPinOperation = new GridBagLayout();

	JLabel jLabelCurrentPin = new JLabel();
	JPasswordField jPasswordFieldCurrentPin = new JPasswordField();
	JLabel jLabelNewPin = new JLabel();
	JPasswordField jPasswordFieldNewPin = new JPasswordField();
	JLabel jLabelConfirmPin = new JLabel();
	JPasswordField jPasswordFieldConfirmPin = new JPasswordField();
	JButton jButtonOk = new JButton();
	JButton jButtonCancel = new JButton();
	FlowLayout flowLayoutTokenLogin = new FlowLayout();
	JLabel jLabelOperation = new JLabel();
	JProgressBar jProgressBarRunning = new JProgressBar();
	JPanel jPanelStatus = new JPanel();

	JFrame parentFrame = null;
	/**
	 * Passed to the worker, where it selects changePUK over changePIN and picks the wording of the
	 * success message.
	 */
	boolean isPUK;
	/**
	 * Appended to each field caption and to the warning titles, so the same dialog reads as a PIN
	 * or a PUK dialog.
	 */
	String code;
	/**
	 * Created in jbInit and stays null until then; started and stopped only through
	 * playProgressBar and pauseProgressBar.
	 */
	Timer timer = null;

	// change PIN thread
	ChangePINDialogWK chpinWK = null;

	public ChangePINDialog(JFrame parent, String title, boolean puk, String PIN_or_PUK) {
		// The true argument makes the dialog modal to its parent frame.
		super(parent, title, true);

		parentFrame = parent;
		isPUK = puk;
		code = PIN_or_PUK;

		// For a PUK change on a SoftToken, the constructor only logs and returns, so jbInit is
		// never called: the dialog gets no components and timer stays null.
		if (isPUK) {
			if (!FPMainFrame.cfg.getElement("token.type").equals("SoftToken")) {
				try {
					jbInit();
					pack();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				trace("Token SW does not support change PUK");
				return;
			}
		} else {
			try {
				jbInit();
				pack();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// UI initialization
	void jbInit() throws Exception {
		jPanelPinOperation.setLayout(gridBagLayoutPinOperation);
		flowLayoutTokenLogin.setHgap(0);

		setResizable(false);
		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelOperation.setText("");

		jLabelCurrentPin.setFont(FPMainFrame.currentFont);
		jLabelCurrentPin.setText(FPMainFrame.dictionary.getString("ChangePINDialog.jLabelCurrentPin.text") + " " + code);

		jLabelNewPin.setFont(FPMainFrame.currentFont);
		jLabelNewPin.setText(FPMainFrame.dictionary.getString("ChangePINDialog.jLabelNewPin.text") + " " + code);

		jLabelConfirmPin.setFont(FPMainFrame.currentFont);
		jLabelConfirmPin.setText(FPMainFrame.dictionary.getString("ChangePINDialog.jLabelConfirmPin.text") + " " + code);

		jButtonOk.setFont(FPMainFrame.currentFont);
		jButtonOk.setText(FPMainFrame.dictionary.getString("ChangePINDialog.jButtonOk.label"));
		// OK is also made the root pane's default button below, so pressing Enter in any field
		// runs the same validation.
		jButtonOk.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				performPinOperation();
			}
		});

		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("ChangePINDialog.jButtonCancel.label"));
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only hides the dialog; it is not disposed.
				setVisible(false);
			}
		});

		jPasswordFieldCurrentPin.setColumns(30);
		jPasswordFieldCurrentPin.setEchoChar('*');

		jPasswordFieldNewPin.setColumns(30);
		jPasswordFieldNewPin.setEchoChar('*');

		/**
		 * display PIN length tooltip
		 */
		try {
			// The tooltip shows the device's min/max PIN length; if reading those limits throws,
			// only the plain tooltip text is set.
			jPasswordFieldNewPin.setToolTipText(
					FPMainFrame.dictionary.getString("ChangePINDialog.jFiledNewPin.ToolTip") + "(" + FPMainFrame.dictionary.getString("ChangePINDialog.pinLength.MinLimit") + " "
							+ FPMainFrame.cps.getMinPINLength() + " " + FPMainFrame.dictionary.getString("ChangePINDialog.pinLength.MaxLimit") + " "
							+ FPMainFrame.cps.getMaxPINLength() + " " + FPMainFrame.dictionary.getString("ChangePINDialog.pinLength.CharsDescr") + ")");
		} catch (Exception ex) {
			trace("Excetpion accessign device: " + ex.getMessage());
			jPasswordFieldNewPin.setToolTipText(FPMainFrame.dictionary.getString("ChangePINDialog.jFiledNewPin.ToolTip"));
		}
		jPasswordFieldConfirmPin.setColumns(30);
		jPasswordFieldConfirmPin.setEchoChar('*');

		jPanelButton.add(jButtonOk, null);
		jPanelButton.add(jButtonCancel, null);

		jPanelDefault.setLayout(new BorderLayout());
		jPanelDefault.add(jPanelStatus, BorderLayout.NORTH);
		jPanelDefault.add(jPanelPinOperation, BorderLayout.CENTER);
		jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);

		this.getContentPane().add(jPanelDefault);

		jPanelStatus.setLayout(flowLayoutTokenLogin);
		flowLayoutTokenLogin.setAlignment(FlowLayout.RIGHT);
		jPanelStatus.add(jLabelOperation, null);
		jPanelStatus.add(jProgressBarRunning, null);

		jPanelPinOperation.setBorder(BorderFactory.createEtchedBorder());
		// All six components sit in column 1, in rows 0 to 5, alternating caption and field; the
		// last field has a 20-pixel bottom inset to keep space above the buttons.
		jPanelPinOperation.add(jLabelCurrentPin,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		jPanelPinOperation.add(jPasswordFieldCurrentPin,
				new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		jPanelPinOperation.add(jLabelNewPin,
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		jPanelPinOperation.add(jPasswordFieldNewPin,
				new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		jPanelPinOperation.add(jLabelConfirmPin,
				new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		jPanelPinOperation.add(jPasswordFieldConfirmPin,
				new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 20, 10), 0, 0));

		// ESC && ENTER
		getRootPane().setDefaultButton(jButtonOk);
		// A KeyListener only receives keys while its component has focus, so the Escape handler is
		// attached to every focusable component.
		jButtonCancel.addKeyListener(kaEscape);
		jButtonOk.addKeyListener(kaEscape);
		jPasswordFieldCurrentPin.addKeyListener(kaEscape);
		jPasswordFieldNewPin.addKeyListener(kaEscape);
		jPasswordFieldConfirmPin.addKeyListener(kaEscape);
		this.addKeyListener(kaEscape);

		// Each 100 ms tick advances the bar by incrementProgressBar; the timer is built here but
		// not started.
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				incrementProgressBar();
			}
		});
	}

	//
	// Esc key listener
	//
	private KeyAdapter kaEscape = new KeyAdapter() {
		// Instance field initializers run before the constructor body, so kaEscape already exists
		// when jbInit attaches it.
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				setVisible(false);
			}
		}
	};

	/**
	 * Reselects protected storage on the main frame; any parentFrame that is not an FPMainFrame is
	 * cast to KeyManager.
	 */
	public void autoSelectProtectedStorage() {
		trace("P11_INVALID_TOKEN...");

		// reselect the protected storage on the parent frame
		if (FPMainFrame.parentFrame instanceof FPMainFrame) {
			((FPMainFrame) FPMainFrame.parentFrame).selectProtectedStorage(true);
		} else {
			((KeyManager) FPMainFrame.parentFrame).selectProtectedStorage(true);
		}
	}

	// change pin operation button
	void performPinOperation() {
		String oldUnblockPin = new String(jPasswordFieldCurrentPin.getPassword());
		String newPin = new String(jPasswordFieldNewPin.getPassword());
		String confirmPin = new String(jPasswordFieldConfirmPin.getPassword());

		try {
			/**
			 * NewPIN length checks
			 */
			int minPin = FPMainFrame.cps.getMinPINLength();
			int maxPin = FPMainFrame.cps.getMaxPINLength();

			// The range is inclusive: with min 5 and max 8, "1234" is rejected and "12345678" is
			// accepted. The current PIN is not checked here.
			if (newPin.length() < minPin || newPin.length() > maxPin) {
				JOptionPane.showMessageDialog(this,
						FPMainFrame.dictionary.getString("ChangePINDialog.error.InsertPin.LengthError.message") + "("
								+ FPMainFrame.dictionary.getString("ChangePINDialog.pinLength.MinLimit") + minPin + " "
								+ FPMainFrame.dictionary.getString("ChangePINDialog.pinLength.MaxLimit") + " " + maxPin + " "
								+ FPMainFrame.dictionary.getString("ChangePINDialog.pinLength.CharsDescr") + ")",
						code + " " + FPMainFrame.dictionary.getString("ChangePINDialog.error.InsertPin.title"), JOptionPane.WARNING_MESSAGE);

				return;
			}

			/**
			 * Confirm new pin
			 */
			if (newPin.compareTo(confirmPin) != 0) {
				JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("ChangePINDialog.error.InsertPin.ConfirmError.message"),
						code + " " + FPMainFrame.dictionary.getString("ChangePINDialog.error.InsertPin.title"), JOptionPane.WARNING_MESSAGE);

				return;
			}

			/**
			 * Start ChangePIN thread
			 */
			chpinWK = new ChangePINDialogWK(this, oldUnblockPin, newPin, isPUK);
			chpinWK.start();

		} catch (CapiException ep) {
			//
			// Management on ATR not matching config
			//

			if (ep.getErrorCode() == CapiException.P11_INVALID_TOKEN && FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_ATR_CHECK, true)
					&& !FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, false)) {
				JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
						"<html>" + ApiMessages.getMsg(ep.getErrorCode(), null) + "<br><b>" + FPMainFrame.dictionary.getString("PSChooser.AutoConfig.msg") + "</b></html>",
						FPMainFrame.dictionary.getString("TokenLogin.timeout_error.title"), JOptionPane.WARNING_MESSAGE);

				autoSelectProtectedStorage();
				return;

			} else if (ep.getErrorCode() == CapiException.P11_INVALID_TOKEN && FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_ATR_CHECK, true)
					&& FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, false)) {
				autoSelectProtectedStorage();
				return;
			}

			// Any other CapiException is shown as a warning, and the dialog stays open for another
			// try.
			JOptionPane.showMessageDialog(this, ApiMessages.getMsg(ep.getErrorCode(), ep.getMessage()),
					code + " " + FPMainFrame.dictionary.getString("ChangePINDialog.error.InsertPin.title"), JOptionPane.WARNING_MESSAGE);

		}
	}

	/**
	 * Showing re-packs the dialog and centres it on the whole screen rather than on the parent:
	 * for a 1920-pixel screen and a 400-pixel dialog, x = 960 - 200 = 760.
	 */
	public void setVisible(boolean b) {
		if (b) {
			// center the dialog on screen
			pack();
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - this.getWidth() / 2;
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - this.getHeight() / 2;
			this.setLocation(new java.awt.Point(xPos, yPos));
		}

		super.setVisible(b);
	}

	//
	// FPWizard interface implementation.
	//
	public void resetProgressBar() {
		// Zeroes the bar and re-enables input; it does not stop the timer, which is why stopWork
		// calls pauseProgressBar first.
		jProgressBarRunning.setValue(0);

		jPasswordFieldCurrentPin.setEnabled(true);
		jPasswordFieldNewPin.setEnabled(true);
		jPasswordFieldConfirmPin.setEnabled(true);
		jButtonOk.setEnabled(true);
		jButtonCancel.setEnabled(true);
	}

	/**
	 * Progress position shared across timer ticks; it is not reset by pauseProgressBar.
	 */
	private int val;

	public void incrementProgressBar() {
		// Steps of 3 wrap past 100 back to 0 (99 becomes 102, then 0), so one sweep takes 34
		// ticks, about 3.4 seconds.
		val += 3;

		if (val > 100)
			val = 0;

		jProgressBarRunning.setValue(val);
	}

	/**
	 * Stops the ticks but leaves the bar at its current value, and re-enables the fields and
	 * buttons.
	 */
	public void pauseProgressBar() {
		timer.stop();

		jPasswordFieldCurrentPin.setEnabled(true);
		jPasswordFieldNewPin.setEnabled(true);
		jPasswordFieldConfirmPin.setEnabled(true);
		jButtonOk.setEnabled(true);
		jButtonCancel.setEnabled(true);
	}

	/**
	 * Disabling the OK button here keeps a second worker from being started while one is running.
	 */
	public void playProgressBar() {
		timer.start();

		jPasswordFieldCurrentPin.setEnabled(false);
		jPasswordFieldNewPin.setEnabled(false);
		jPasswordFieldConfirmPin.setEnabled(false);
		jButtonOk.setEnabled(false);
		jButtonCancel.setEnabled(false);
	}

	//
	// FPWizard interface implementation.
	//
	public void setOperation(String op) {
		// Null or empty text is replaced by two spaces so the label keeps its height and the
		// status row does not collapse.
		if (op == null || op.length() < 1)
			op = "  "; // set blank string
		// to maintain panel geometry

		jLabelOperation.setText(op);
	}

	public void resetOperation() {
		setOperation(null);
	}

	//
	// FPWizard interface implementation.
	//
	public void next(int ret) {
		// not used here
	}

	//
	// FPWizard interface implementation.
	//
	public void setStatus(int status) {
		// not used here
	}

	//
	// FPWizard interface implementation.
	//
	public void enableNextOperation() {
		// not used here
	}

	//
	// FPWizard interface implementation.
	//
	public void disableNextOperation() {
		// Locks every field and both buttons, the same controls that playProgressBar disables.
		jButtonOk.setEnabled(false);
		jButtonCancel.setEnabled(false);

		jPasswordFieldConfirmPin.setEnabled(false);
		jPasswordFieldNewPin.setEnabled(false);
		jPasswordFieldCurrentPin.setEnabled(false);
	}

	//
	// FPWizard interface implementation.
	//
	public void enableCancelOperation() {
		// Re-enables only Cancel, so the dialog can be closed while the other inputs stay locked.
		jButtonCancel.setEnabled(true);
	}

	//
	// FPWizard interface implementation.
	//
	public void enableDoneOperation() {
		// Unlocks everything that disableNextOperation locked.
		jButtonOk.setEnabled(true);
		jButtonCancel.setEnabled(true);

		jPasswordFieldConfirmPin.setEnabled(true);
		jPasswordFieldNewPin.setEnabled(true);
		jPasswordFieldCurrentPin.setEnabled(true);
	}

	//
	// FPWizard interface implementation.
	//
	public Timer getTimer() {
		// Gives callers the 100 ms timer built in jbInit, which is null if jbInit was skipped.
		return timer;
	}

	// SaveOutput.println() redirect
	private void trace(String msg) {
		// Prefixes each log line so dialog output can be told apart from the worker's output.
		SaveOutput.println("[ChangePINorPUKDialog]" + msg);
	}
}
