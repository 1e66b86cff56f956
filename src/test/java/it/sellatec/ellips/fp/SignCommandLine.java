package it.sellatec.ellips.fp;

import java.awt.Window;
import java.io.PrintStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper run in a child JVM (the program ends these commands with System.exit): starts the
 * program with the command line given and answers it as a user would: the profile password
 * ({@link StartDriver#PASSWORD}), the device PIN (system property pin; Cancel when it is empty), OK on each message (not on the progress monitor), the
 * add-signer button of the PDF window (an invisible signature), the directory window's OK, and
 * the multi-sign window's sign button then its OK. Messages are printed as "MESSAGE ...". The
 * exit code is the program's; 99 when it does not end in time.
 */
public class SignCommandLine {

	public static void main(String[] args) throws Exception {
		PrintStream out = System.out; // the program sends System.out to its log
		Thread program = new Thread(() -> FileProtector.main(args));
		program.setDaemon(true);
		program.start();
		boolean[] signed = { false };
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (!w.isShowing()) continue;
					JOptionPane pane = w instanceof JDialog ? StartDriver.find(w, JOptionPane.class) : null;
					if (pane != null && !(pane.getMessage() instanceof Object[])) { // not a progress monitor
						out.println("MESSAGE " + pane.getMessage());
						out.flush();
						SwingUtilities.invokeLater(StartDriver.find(pane, AbstractButton.class)::doClick);
						return;
					}
				}
				for (Window w : Window.getWindows()) {
					if (!w.isShowing()) continue;
					if (w instanceof DBLogin) {
						((DBLogin) w).jPasswordField.setText(StartDriver.PASSWORD);
						SwingUtilities.invokeLater(((DBLogin) w).jButtonOK::doClick);
					} else if (w instanceof TokenLogin) {
						((TokenLogin) w).jPanelSmartCard.jPasswordFieldPIN.setText(System.getProperty("pin"));
						SwingUtilities.invokeLater(System.getProperty("pin").isEmpty() ? ((TokenLogin) w).jButtonCancel::doClick : ((TokenLogin) w).jButtonOK::doClick);
					} else if (w instanceof SignMultiDialog) {
						SignMultiDialog d = (SignMultiDialog) w;
						if (!signed[0] && d.buttonSign.isEnabled()) {
							signed[0] = true;
							SwingUtilities.invokeLater(d.buttonSign::doClick);
						} else if (signed[0] && d.okButton.isEnabled()) SwingUtilities.invokeLater(d.okButton::doClick);
					} else if (w instanceof SignPDFDialog) {
						SignPDFVerifyList list = ((SignPDFDialog) w).jPanelSignersList;
						if (signed[0] || !list.jButtonAddSigner.isEnabled()) continue;
						signed[0] = true;
						list.jRadioButtonInvisible.setSelected(true);
						SwingUtilities.invokeLater(list.jButtonAddSigner::doClick);
					} else if (w instanceof SignDirDialog) {
						SignDirDialog d = (SignDirDialog) w;
						if (signed[0] || !d.okButton.isEnabled()) continue;
						signed[0] = true;
						SwingUtilities.invokeLater(d.okButton::doClick);
					} else continue;
					return;
				}
			});
		}
		System.exit(99);
	}
}
