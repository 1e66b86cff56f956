package it.sellatec.ellips.fp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper, run in a child JVM by the start tests: starts the given main class (the desktop
 * program or its launcher) and answers its start-up windows as a user would: the notice that no
 * profile exists, the new-profile dialog (name "test", the password given) and the login dialog.
 * Exit 0 when the main window shows, 5 when a message follows the login (a refused password),
 * 9 when nothing happens in time.
 */
public class StartDriver {
	public static void main(String[] args) throws Exception {
		String mainClass = args[0], password = args[1];
		java.io.PrintStream out = System.out; // the program sends System.out to its log
		Thread program = new Thread(() -> {
			try {
				Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		program.setDaemon(true);
		program.start();
		// a click may open a modal window: it is sent later, so the scan never waits on it
		boolean[] loginSent = {false};
		java.util.Set<Window> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
		long end = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				Window[] windows = Window.getWindows();
				for (Window w : windows) { // messages first: they sit above the dialog that showed them
					JOptionPane pane = w.isShowing() && w instanceof JDialog ? find(w, JOptionPane.class) : null;
					if (pane == null) continue;
					out.println("MESSAGE " + ((JDialog) w).getTitle() + ": " + pane.getMessage());
					if (loginSent[0]) {
						out.flush();
						System.exit(5);
					}
					SwingUtilities.invokeLater(find(pane, AbstractButton.class)::doClick);
					return;
				}
				for (Window w : windows) {
					if (!w.isShowing() || !answered.add(w)) continue;
					if (w instanceof FPMainFrame) {
						out.println("MAIN WINDOW " + ((FPMainFrame) w).getJMenuBar().getMenuCount() + " menus");
						out.flush();
						System.exit(0);
					}
					if (w instanceof CreateNewProfileDialog) {
						CreateNewProfileDialog d = (CreateNewProfileDialog) w;
						d.jTextFieldProfileName.setText("test");
						d.jPasswordFieldPIN.setText(password);
						d.jPasswordFieldPINConfirm.setText(password);
						out.println("CREATE PROFILE");
						SwingUtilities.invokeLater(d.jButtonCreate::doClick);
						return;
					}
					if (w instanceof DBLogin) {
						DBLogin d = (DBLogin) w;
						d.jPasswordField.setText(password);
						out.println("LOGIN " + d.jComboBoxProfiles.getSelectedItem());
						loginSent[0] = true;
						SwingUtilities.invokeLater(d.jButtonOK::doClick);
						return;
					}
				}
			});
		}
		for (Window w : Window.getWindows()) out.println("WINDOW " + w.getClass().getName() + " " + w.isShowing());
		out.println("TIMEOUT");
		out.flush();
		System.exit(9);
	}

	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) return found;
			}
		return null;
	}
}
