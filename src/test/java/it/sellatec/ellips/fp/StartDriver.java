package it.sellatec.ellips.fp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the given main class (the desktop program or its launcher) and answers its
 * start-up windows as a user would: the notice that no profile exists, the new-profile dialog
 * (name "test", the password given) and the login dialog. {@link #main} runs it in a child JVM
 * (exit 0 when the main window shows, 5 when a message follows the login, i.e. a refused
 * password, 9 when nothing happens in time); {@link #session} starts the program once in the
 * test JVM, for the tests of the program's jobs.
 */
public class StartDriver {
	public static final String PASSWORD = "password123";
	private static FPMainFrame session;

	public static void main(String[] args) throws Exception {
		PrintStream out = System.out; // the program sends System.out to its log
		FPMainFrame frame = run(args[0], args[1], out);
		out.flush();
		System.exit(frame != null ? 0 : refused ? 5 : 9);
	}

	/**
	 * The main window of the program started in this JVM on a new user home, logged in to the
	 * profile "test" with {@link #PASSWORD}; the profile folder is {@code FPMainFrame.user_home}.
	 */
	public static synchronized FPMainFrame session() throws Exception {
		if (session == null) {
			File users = Files.createTempDirectory("fp.users").toFile();
			System.setProperty("alternateUserHome", users.getPath() + File.separator);
			System.setProperty("popup.dismissione", "false");
			session = run(FileProtector.class.getName(), PASSWORD, System.out);
			if (session == null) throw new IllegalStateException("the program did not open its main window");
		}
		return session;
	}

	private static boolean refused;

	static FPMainFrame run(String mainClass, String password, PrintStream out) throws Exception {
		// the trusted-list update at start-up goes to this machine (nothing listens there), not to
		// the public addresses built into the library
		it.sellatec.ellips.capi.tsl.TSL.URL_DSList.setUrl("http://localhost:9/TSL-IT.xml");
		it.sellatec.ellips.capi.tsl.TSL.URL_ListOfList.setUrl("http://localhost:9/eu-lotl.xml");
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
		FPMainFrame[] shown = {null};
		Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<>());
		long end = System.currentTimeMillis() + 90_000;
		while (shown[0] == null && !refused && System.currentTimeMillis() < end) {
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> {
				Window[] windows = Window.getWindows();
				for (Window w : windows) { // messages first: they sit above the dialog that showed them
					JOptionPane pane = w.isShowing() && w instanceof JDialog ? find(w, JOptionPane.class) : null;
					if (pane == null) continue;
					out.println("MESSAGE " + ((JDialog) w).getTitle() + ": " + pane.getMessage());
					if (loginSent[0]) refused = true;
					else SwingUtilities.invokeLater(find(pane, AbstractButton.class)::doClick);
					return;
				}
				for (Window w : windows) {
					if (!w.isShowing() || !answered.add(w)) continue;
					if (w instanceof FPMainFrame) {
						javax.swing.JRootPane root = ((FPMainFrame) w).getRootPane();
						if (root == null || root.getJMenuBar() == null) { // still being built
							answered.remove(w);
							continue;
						}
						out.println("MAIN WINDOW " + ((FPMainFrame) w).getJMenuBar().getMenuCount() + " menus");
						shown[0] = (FPMainFrame) w;
						return;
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
						if (d.jPasswordField == null) { // still being built
							answered.remove(w);
							continue;
						}
						d.jPasswordField.setText(password);
						out.println("LOGIN " + d.jComboBoxProfiles.getSelectedItem());
						loginSent[0] = true;
						SwingUtilities.invokeLater(d.jButtonOK::doClick);
						return;
					}
				}
			});
		}
		return shown[0];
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
