package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import it.sellatec.pkcs11.SoftHsmToken;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Jobs 20-25 of the desktop program (token login/logout, choose the device, token info, token
 * certificate, PIN change/unblock, key manager), driven through its dialogs and workers on the
 * shared session. Each test works on a device of its own and the session's software token is put
 * back at the end.
 */
@Timeout(120)
class TokenJobsTest {

	static final String PIN = "tokenpin1";
	static FPMainFrame frame;
	static String tokenType, tokenPath, loginBio;

	@BeforeAll
	static void session() throws Exception {
		SoftHsmToken.setUp();
		frame = StartDriver.session();
		tokenType = FPMainFrame.cfg.getElement("token.type");
		tokenPath = FPMainFrame.cfg.getElement("token.path");
		loginBio = FPMainFrame.cfg.getElement("token.login.bio");
	}

	/** Puts the session back on the profile's software token, logged out. */
	@AfterAll
	static void restore() throws Exception {
		edt(() -> {
			frame.closePS();
			FPMainFrame.cfg.setElement("token.type", tokenType);
			FPMainFrame.cfg.setElement("token.path", tokenPath);
			FPMainFrame.cfg.setElement("token.login.bio", loginBio == null ? "0" : loginBio);
			FPMainFrame.cfg.saveConfigFile();
			frame.initPS(tokenType, new String[] { tokenPath, "Ellips Software Token" }, -1);
			frame.resetTokenLogged(false);
			return null;
		});
	}

	// ---------------------------------------------------------------- the jobs

	/** Job 21 (software token) + 20: choose a software token folder, log in (the token file is made), log out. */
	@Test
	void chooseSoftTokenThenLoginCreatesTokenAndLogout() throws Exception {
		File dir = Files.createTempDirectory("softtoken").toFile();
		chooseSoftToken(dir);
		assertEquals("SoftToken", FPMainFrame.cfg.getElement("token.type"));
		assertEquals(dir.getPath(), FPMainFrame.cfg.getElement("token.path"));

		SwingUtilities.invokeLater(frame::loginLogout);
		TokenLogin login = window(TokenLogin.class);
		edt(() -> {
			login.jPanelSmartCard.jPasswordFieldPIN.setText(PIN);
			login.jButtonOK.doClick();
			return null;
		});
		clickOption(message(), 0); // create the token file? yes
		PINRequestDialog confirm = window(PINRequestDialog.class);
		edt(() -> {
			confirm.jPINConfirmField.setText(PIN);
			confirm.jButtonOK.doClick();
			return null;
		});
		waitFor(() -> frame.isTokenLogged);
		assertTrue(new File(dir, "Ellips.tok").isFile());

		SwingUtilities.invokeLater(frame::loginLogout);
		clickOption(message(), 0); // log out? yes
		waitFor(() -> !frame.isTokenLogged);
		assertFalse(FPMainFrame.cps.isLogged());
	}

	// ---------------------------------------------------------------- driving the windows

	void chooseSoftToken(File dir) throws Exception {
		SwingUtilities.invokeLater(frame::selectProtectedStorage);
		clickOption(message(), 0); // the notice about software tokens (the current device is one)
		PSChooser chooser = window(PSChooser.class);
		edt(() -> {
			chooser.jTextFieldSimplePath.setText(dir.getPath());
			return null;
		});
		SwingUtilities.invokeLater(chooser.jButtonOK::doClick);
		waitFor(() -> !chooser.isShowing());
	}

	static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> e = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception ex) {
				e.set(ex);
			}
		});
		if (e.get() != null) throw e.get();
		return r.get();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (!edt(c)) {
			if (System.currentTimeMillis() > end) fail("timed out; windows: " + edt(TokenJobsTest::showing));
			Thread.sleep(100);
		}
	}

	static String showing() {
		StringBuilder sb = new StringBuilder();
		for (Window w : Window.getWindows())
			if (w.isShowing()) {
				sb.append(w.getClass().getSimpleName()).append(' ');
				JOptionPane p = StartDriver.find(w, JOptionPane.class);
				if (p != null) sb.append('"').append(p.getMessage()).append("\" ");
			}
		return sb.toString();
	}

	/** The first showing window of the type. */
	static <T extends Window> T window(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && type.isInstance(w)) {
					found.set(type.cast(w));
					return true;
				}
			return false;
		});
		return found.get();
	}

	/** The option pane of the first showing message window. */
	static JOptionPane message() throws Exception {
		AtomicReference<JOptionPane> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				JOptionPane p = w.isShowing() && w instanceof JDialog ? StartDriver.find(w, JOptionPane.class) : null;
				if (p != null) {
					found.set(p);
					return true;
				}
			}
			return false;
		});
		System.out.println("MESSAGE " + found.get().getMessage());
		return found.get();
	}

	/** Presses the option button at index (0 = yes/ok) of the pane; the click is sent later. */
	static void clickOption(JOptionPane pane, int index) throws Exception {
		List<JButton> buttons = edt(() -> {
			List<JButton> l = new ArrayList<>();
			collect(pane, l, pane.getMessage() instanceof Component ? (Component) pane.getMessage() : null);
			return l;
		});
		SwingUtilities.invokeLater(buttons.get(index)::doClick);
		waitFor(() -> !pane.isShowing());
	}

	private static void collect(Component c, List<JButton> l, Component skip) {
		if (c == skip) return;
		if (c instanceof JButton) l.add((JButton) c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) collect(child, l, skip);
	}
}
