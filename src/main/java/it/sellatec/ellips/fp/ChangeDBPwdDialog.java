/*
 * Builds a dialog for changing the certificate database password: three masked fields, OK and
 * Cancel buttons, and a status row with an operation label and a progress bar driven by a Swing
 * timer. OK validates the new password locally, locks the controls and hands the current and new
 * passwords to a ChangeDBPwdDialogWK thread. That thread calls back setOperation, the progress bar
 * methods and enableDoneOperation to report progress and restore the form. The timer is created in
 * jbInit, so playProgressBar and pauseProgressBar depend on jbInit having run.
 */
package it.sellatec.ellips.fp;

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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * The application's dialog for the certificate database password change.
 *
 * @see javax.swing.JDialog
 * @see javax.swing.JPanel
 * @see ChangeDBPwdDialogWK
 * @see FPWizard
 *
 */
public class ChangeDBPwdDialog extends EscapeDialog implements FPWizard
{
	JPanel jPanelPwdOperation = new JPanel();
	JPanel jPanelButton = new JPanel();
	/**
	 * Content panel with 5-pixel left and right margins and none at top and bottom.
	 */
	JPanel jPanelDefault = new JPanel()
		{
			public Insets getInsets()
				{
					return new Insets(0, 5, 0, 5);
				}
		};
	GridBagLayout gridBagLayoutPwdOperation = new GridBagLayout();
	JLabel jLabelCurrentPwd = new JLabel();
	JPasswordField jPasswordFieldCurrentPwd = new JPasswordField();
	JLabel jLabelNewPwd = new JLabel();
	JPasswordField jPasswordFieldNewPwd = new JPasswordField();
	JLabel jLabelConfirmPwd = new JLabel();
	JPasswordField jPasswordFieldConfirmPwd = new JPasswordField();
	JButton jButtonOk = new JButton();
	JButton jButtonCancel = new JButton();
	FlowLayout flowLayoutTokenLogin = new FlowLayout();
	JLabel jLabelOperation = new JLabel();
	JProgressBar jProgressBarRunning = new JProgressBar();
	JPanel jPanelStatus = new JPanel();
	/**
	 * Created in jbInit; it ticks every 100 ms only while started through playProgressBar.
	 */
	Timer timer = null;
	/**
	 * Worker started by performPwdOperation; a new one is made for each accepted OK press.
	 */
	ChangeDBPwdDialogWK chpwdWK = null;
	/**
	 * Current progress value, kept apart from the bar, so resetProgressBar does not change where
	 * the next tick starts counting.
	 */
	private int val;

	/**
	 * Builds the dialog.
	 *
	 * @param caller the dialog that opened this one
	 */
	public ChangeDBPwdDialog(CertDBDialog caller)
	{
		// If jbInit throws, the stack trace is printed and the dialog is still created, possibly
		// incomplete.
		super(FPMainFrame.parentFrame, FPMainFrame.dictionary.getString("ChangeDBPwdDialog.title"), true);
		try
		{
			jbInit();
			pack();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The dialog's graphical interface setup
	 *
	 * @exception Exception
	 */
 	void jbInit() throws Exception
	{
		jPanelPwdOperation.setLayout(gridBagLayoutPwdOperation);
		flowLayoutTokenLogin.setHgap(0);
		setResizable(false);

		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelOperation.setText("");

		jLabelCurrentPwd.setFont(FPMainFrame.currentFont);
		jLabelCurrentPwd.setText(FPMainFrame.dictionary.getString("ChangeDBPwdDialog.jLabelCurrentPwd.text"));

		jLabelNewPwd.setFont(FPMainFrame.currentFont);
		jLabelNewPwd.setText(FPMainFrame.dictionary.getString("ChangeDBPwdDialog.jLabelNewPwd.text"));

		jLabelConfirmPwd.setFont(FPMainFrame.currentFont);
		jLabelConfirmPwd.setText(FPMainFrame.dictionary.getString("ChangeDBPwdDialog.jLabelConfirmPwd.text"));

		jButtonOk.setFont(FPMainFrame.currentFont);
		jButtonOk.setText(FPMainFrame.dictionary.getString("ChangeDBPwdDialog.jButtonOk.label"));
		jButtonOk.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
					{
						performPwdOperation();
					}
			});

		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("ChangeDBPwdDialog.jButtonCancel.label"));
		jButtonCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
					{
						setVisible(false);
					}
			});

		jPasswordFieldCurrentPwd.setColumns(30);
		jPasswordFieldCurrentPwd.setEchoChar('*');
		jPasswordFieldNewPwd.setColumns(30);
		jPasswordFieldNewPwd.setEchoChar('*');
		jPasswordFieldConfirmPwd.setColumns(30);
		jPasswordFieldConfirmPwd.setEchoChar('*');

		jPanelButton.add(jButtonOk);
		jPanelButton.add(jButtonCancel);

		jPanelDefault.setLayout(new BorderLayout());
		jPanelDefault.add(jPanelStatus,"North");
		jPanelDefault.add(jPanelPwdOperation,"Center");
		jPanelDefault.add(jPanelButton,"South");

		getContentPane().add(jPanelDefault);
		jPanelStatus.setLayout(flowLayoutTokenLogin);
		flowLayoutTokenLogin.setAlignment(FlowLayout.RIGHT);
		jPanelStatus.add(jLabelOperation, null);
		jPanelStatus.add(jProgressBarRunning, null);
		jPanelPwdOperation.setBorder(BorderFactory.createEtchedBorder());
		// All fields sit in grid column 1, rows 0 to 5, each label above its field; labels get a
		// 10 px top inset and the last field a 20 px bottom inset.
		jPanelPwdOperation.add(jLabelCurrentPwd, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
			,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		jPanelPwdOperation.add(jPasswordFieldCurrentPwd, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
			,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		jPanelPwdOperation.add(jLabelNewPwd, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
			,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		jPanelPwdOperation.add(jPasswordFieldNewPwd, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
			,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
		jPanelPwdOperation.add(jLabelConfirmPwd,new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
			,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
		jPanelPwdOperation.add(jPasswordFieldConfirmPwd, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
			,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 20, 10), 0, 0));

		// The timer is created stopped; each tick moves the bar forward through
		// incrementProgressBar.
		timer = new Timer(100, new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
					{
						incrementProgressBar();
					}
			});
	}

	/**
	 * Calls the worker thread that will execute the password change operation
	 */
	void performPwdOperation()
	{
		// getPassword returns char arrays, which are turned into Strings here because the checks
		// and the worker take Strings.
		String oldPwd = new String(jPasswordFieldCurrentPwd.getPassword());
		String newPwd = new String(jPasswordFieldNewPwd.getPassword());
		String confirmPwd = new String(jPasswordFieldConfirmPwd.getPassword());
		// Only the new password is checked here; the current one is passed on to the worker
		// unchecked.
		if(!Utils.checkCredential(newPwd))
		{
			JOptionPane.showMessageDialog(this,
										  FPMainFrame.dictionary.getString("ChangeDBPwdDialog.error.PwdLength.message"),
										  FPMainFrame.dictionary.getString("ChangeDBPwdDialog.error.PwdLength.title"),
										  JOptionPane.WARNING_MESSAGE);
			return;
		}
		// compareTo returns 0 only for identical strings, so any difference, including letter
		// case, shows the mismatch warning.
		if(newPwd.compareTo(confirmPwd)!=0)
		{
			JOptionPane.showMessageDialog(this,
										  FPMainFrame.dictionary.getString("ChangeDBPwdDialog.error.ConfimNewPwd.message"),
										  FPMainFrame.dictionary.getString("ChangeDBPwdDialog.error.ConfimNewPwd.title"),
										  JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Controls are locked before the worker starts, so a second press cannot launch another
		// worker; on failure the worker calls enableDoneOperation to unlock them.
		disableNextOperation();
		chpwdWK = new ChangeDBPwdDialogWK(this, oldPwd, newPwd);
		chpwdWK.start();
	}

	/**
	 * Shows or hides the dialog, centering it on the screen when shown.
	 *
	 * @param b true to make the Window visible, or false to hide it
	 */
	public void setVisible(boolean b)
	{
		if(b)
		{
			// pack runs first so getWidth and getHeight reflect the current content; for example,
			// on a 1920x1080 screen a 400x300 dialog is placed at (760, 390).
			pack();
			int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2.0) - getWidth()/2;
			int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2.0) - getHeight()/2;
			setLocation(new Point(xPos,yPos));
		}
		super.setVisible(b);
	}

	public void resetProgressBar()
	{
		jProgressBarRunning.setValue(0);
	}

	/**
	 * Advances the progress bar, wrapping around past 100.
	 */
	public void incrementProgressBar()
	{
		// For example, from 99 the value becomes 102, which is over 100, so it wraps to 0;
		// starting from 0, the bar takes 34 ticks, about 3.4 s, to wrap again.
		val += 3;
		if (val > 100)
		{
			val = 0;
		}
		jProgressBarRunning.setValue(val);
	}

	/**
	 * Pauses the progress bar clock.
	 *
	 */
	public void pauseProgressBar()
	{
		// Stopping keeps the current value, so the bar freezes where it is.
		timer.stop();
	}

	/**
	 * Launches the progress bar clock.
	 *
	 */
	public void playProgressBar()
	{
		timer.start();
	}

	/**
	 * Sets a message about the ongoing operation (for the user).
	 *
	 * @param operation the message to be shown
	 */
	public void setOperation(String operation)
	{
		// Null or empty text becomes two spaces, so the label never holds an empty string;
		// resetOperation relies on this by passing null.
		if((operation==null) || (operation.length()<1))
			operation="  ";
		jLabelOperation.setText(operation);
	}

	/**
	 * Clears the message about the ongoing operation.
	 *
	 */
	public void resetOperation()
	{
		setOperation(null);
	}

	public void enableNextOperation()
	{
		// disabled
	}

	/**
	 * Prevents the user from pressing the buttons during an operation.
	 *
	 */
	public void disableNextOperation()
	{
		// Cancel is disabled as well; enableCancelOperation can turn it back on by itself.
		jButtonOk.setEnabled(false);
		jButtonCancel.setEnabled(false);
		jPasswordFieldConfirmPwd.setEnabled(false);
		jPasswordFieldNewPwd.setEnabled(false);
		jPasswordFieldCurrentPwd.setEnabled(false);
	}

	/**
	 * Permits the user to terminate the current operation by pressing
	 * the cancel button.
	 *
	 */
	public void enableCancelOperation()
	{
		jButtonCancel.setEnabled(true);
	}

	/**
	 * Reverts the dialog's button to the initial state.
	 *
	 */
	public void enableDoneOperation()
	{
		// Restores every control that disableNextOperation locks.
		jButtonOk.setEnabled(true);
		jButtonCancel.setEnabled(true);
		jPasswordFieldConfirmPwd.setEnabled(true);
		jPasswordFieldNewPwd.setEnabled(true);
		jPasswordFieldCurrentPwd.setEnabled(true);
	}

	public Timer getTimer()
	{
		return timer;
	}

	/**
	 * next and setStatus do nothing in this dialog.
	 */
	public void next(int status)
	{
	}

	public void setStatus(int status)
	{
	}

    /**
     * Prefixes each log line with the class tag and writes it through SaveOutput.
     */
    private void trace(String msg)
	{
		SaveOutput.println("[ChangeDBPwdDialog]"+msg);
	}

}
