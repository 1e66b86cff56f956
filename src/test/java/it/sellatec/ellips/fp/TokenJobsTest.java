package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.pkcs11.SoftHsmToken;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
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

		loginCreatingToken();
		assertTrue(new File(dir, "Ellips.tok").isFile());

		logout();
		assertFalse(FPMainFrame.cps.isLogged());
	}


	/**
	 * Job 20, token.login.bio: bit 1 logs in with an empty PIN and no dialog (a software token
	 * refuses it: a warning, still logged out), bit 4 takes PIN change and unblock away.
	 */
	@Test
	void loginBioBitsEmptyPinAndNoPinChange() throws Exception {
		File dir = Files.createTempDirectory("softtoken").toFile();
		chooseSoftToken(dir);
		loginCreatingToken();
		logout();
		try {
			FPMainFrame.cfg.setIntElement("token.login.bio", 1);
			SwingUtilities.invokeLater(frame::loginLogout);
			JOptionPane refused = message();
			assertEquals(FPMainFrame.dictionary.getString("TokenLogin.login.error"),
					edt(() -> ((JDialog) SwingUtilities.getWindowAncestor(refused)).getTitle()));
			clickOption(refused, 0);
			assertFalse(FPMainFrame.isTokenLogged);

			FPMainFrame.cfg.setIntElement("token.login.bio", 4);
			assertEquals(0, edt(() -> {
				frame.closePS();
				return frame.initPS("SoftToken", new String[] { dir.getPath(), "Ellips Software Token" }, -1);
			}));
			assertFalse(frame.jMenuItemChangePin.isEnabled());
			assertFalse(frame.jMenuItemUnblockPIN.isEnabled());
		} finally {
			FPMainFrame.cfg.setElement("token.login.bio", loginBio == null ? "0" : loginBio);
		}
	}

	/** Job 21, detect: with no card reader the device finder reads no ATR and says so. */
	@Test
	void detectDeviceWithoutReaderFindsNoAtr() throws Exception {
		boolean soft = "SoftToken".equals(FPMainFrame.cfg.getElement("token.type"));
		SwingUtilities.invokeLater(frame::selectProtectedStorage);
		if (soft) clickOption(message(), 0);
		PSChooser chooser = window(PSChooser.class);
		SwingUtilities.invokeLater(chooser.jButtonDetect::doClick);
		JOptionPane none = message();
		assertTrue(String.valueOf(none.getMessage()).endsWith(FPMainFrame.dictionary.getString("DeviceFinderDialog.AtrNotFound.message")));
		clickOption(none, 0);
		SwingUtilities.invokeLater(chooser.jButtonCancel::doClick);
		waitFor(() -> !chooser.isShowing());
	}

	/** Job 22: the token information of a software token; the ATR, with no card reader here, is not read. */
	@Test
	void tokenInfoOfSoftTokenAndAtrWithoutReader() throws Exception {
		File dir = Files.createTempDirectory("softtoken").toFile();
		chooseSoftToken(dir);
		SwingUtilities.invokeLater(frame::showTokenInfo);
		ShowTokenInfoDialog info = window(ShowTokenInfoDialog.class);
		waitFor(info.jButtonOK::isEnabled);
		assertEquals("Software", edt(info.jTextFieldInfo1::getText));
		assertEquals(dir.getPath(), edt(info.jTextFieldInfo2::getText));
		assertEquals("N/A", edt(info.jTextFieldInfo12::getText)); // a software token has no ATR
		SwingUtilities.invokeLater(info.jButtonOK::doClick);
		waitFor(() -> !info.isShowing());

		SwingUtilities.invokeLater(frame.jMenuItemShowATR::doClick);
		ShowATRDialog atr = window(ShowATRDialog.class);
		assertEquals(FPMainFrame.dictionary.getString("ShowATRDialog.card.not.inserted.text"), edt(atr.jLabelInfo1::getText));
		assertFalse(atr.jTextFieldInfo1.isVisible());
		SwingUtilities.invokeLater(atr.jButtonOK::doClick);
		waitFor(() -> !atr.isShowing());
	}

	/** Job 21 (smart card) + 23: choose the SoftHSM2 token and show the certificate it holds. */
	@Test
	void chooseSoftHsmAndShowItsCertificate() throws Exception {
		chooseSoftHsm();
		assertEquals("PKCS11Token", FPMainFrame.cfg.getElement("token.type"));
		assertEquals("SoftHSM2 token", FPMainFrame.cfg.getElement("token.ksc_descr"));
		assertTrue(frame.jMenuItemChangePin.isEnabled());
		assertTrue(frame.jMenuItemUnblockPIN.isEnabled()); // SoftHSM: flags 0, canUnblock() == 2

		SwingUtilities.invokeLater(frame::showCurrCertificate);
		login(SoftHsmToken.PIN);
		TokenBrowser browser = window(TokenBrowser.class);
		edt(() -> {
			StartDriver.find(browser, JTree.class).setSelectionRow(1);
			return null;
		});
		SwingUtilities.invokeLater(button(browser, "TokenBrowser.buttonSelect.label")::doClick);
		ShowDBCertDialog cert = window(ShowDBCertDialog.class);
		DBCertPanelGeneral general = edt(() -> StartDriver.find(cert, DBCertPanelGeneral.class));
		waitFor(cert.jButtonCancel::isEnabled); // the worker is done
		assertTrue(edt(general.jTextSubject::getText).contains("Security test signer"));
		SwingUtilities.invokeLater(cert.jButtonCancel::doClick);
		TokenBrowser again = window(TokenBrowser.class); // shown again until closed
		SwingUtilities.invokeLater(button(again, "TokenBrowser.buttonClose.label")::doClick);
		waitFor(() -> !again.isShowing());
	}

	/** Job 24: change the PIN and the PUK, unblock the PIN with the PUK, on the SoftHSM2 token. */
	@Test
	void changePinChangePukAndUnblockPinOnSoftHsm() throws Exception {
		chooseSoftHsm();
		try {
			SwingUtilities.invokeLater(() -> frame.changePin(null, false));
			ChangePINDialog change = window(ChangePINDialog.class);
			fillPins(change.jPasswordFieldCurrentPin, "00000000", change.jPasswordFieldNewPin, "11223344",
					change.jPasswordFieldConfirmPin, change.jButtonOk);
			clickOption(message(), 0); // wrong current PIN: the token refuses, the dialog stays
			assertTrue(change.isShowing());
			fillPins(change.jPasswordFieldCurrentPin, SoftHsmToken.PIN, change.jPasswordFieldNewPin, "11223344",
					change.jPasswordFieldConfirmPin, change.jButtonOk);
			clickOption(message(), 0); // PIN changed
			waitFor(() -> !change.isShowing());
			assertLogsIn("11223344");

			SwingUtilities.invokeLater(() -> frame.changePin(null, true));
			ChangePINDialog puk = window(ChangePINDialog.class);
			fillPins(puk.jPasswordFieldCurrentPin, SoftHsmToken.SO_PIN, puk.jPasswordFieldNewPin, "55667788",
					puk.jPasswordFieldConfirmPin, puk.jButtonOk);
			clickOption(message(), 0); // PUK changed
			waitFor(() -> !puk.isShowing());

			SwingUtilities.invokeLater(frame.jMenuItemUnblockPIN::doClick);
			UnblockPINDialog unblock = window(UnblockPINDialog.class);
			fillPins(unblock.jPasswordFieldOldUnblockPin, "55667788", unblock.jPasswordFieldNewPin, "99887766",
					unblock.jPasswordFieldConfirmPin, unblock.jButtonOk);
			clickOption(message(), 0); // PIN unblocked
			waitFor(() -> !unblock.isShowing());
			assertLogsIn("99887766");
		} finally { // the token keeps its PINs for the other tests
			restoreSoftHsmPins();
		}
	}

	static void restoreSoftHsmPins() throws Exception {
		Token t = FPMainFrame.cps;
		for (String puk : new String[] { SoftHsmToken.SO_PIN, "55667788" }) {
			try {
				t.unblockPIN(puk, SoftHsmToken.PIN);
				if (!puk.equals(SoftHsmToken.SO_PIN)) t.changePUK(puk, SoftHsmToken.SO_PIN);
				return;
			} catch (CapiException e) {
				System.err.println("restore with " + puk + ": " + e.getErrorCode() + " " + e.getMessage());
			}
		}
	}

	/**
	 * Job 25, key manager: generate a key pair, write its PKCS#10 request, rename the key, delete
	 * it, on a software token.
	 */
	@Test
	void keyManagerGeneratesRequestsRenamesAndDeletesAKey() throws Exception {
		chooseSoftToken(Files.createTempDirectory("softtoken").toFile());
		loginCreatingToken();
		SwingUtilities.invokeLater(() -> frame.keyManager(false));
		KeyManager km = window(KeyManager.class);
		try {
			SwingUtilities.invokeLater(km::createNewCred);
			CreateNewCredDialog gen = window(CreateNewCredDialog.class);
			edt(() -> {
				gen.jTextFieldAlias.setText("kmkey");
				return null;
			});
			SwingUtilities.invokeLater(gen.jButtonOK::doClick);
			clickOption(message(), 0); // keys generated
			waitFor(() -> !gen.isShowing());
			assertEquals(8, FPMainFrame.cps.getObjectType("kmkey")); // a key pair, no certificate yet

			File req = new File(Files.createTempDirectory("req").toFile(), "kmkey.p10");
			select(km, "kmkey");
			SwingUtilities.invokeLater(() -> km.makeOffCertReq(null));
			CertificateRequestDialog reqDlg = window(CertificateRequestDialog.class);
			edt(() -> {
				reqDlg.jCheckBoxCN.setSelected(true);
				reqDlg.jTextFieldCN.setText("Key Manager Test");
				reqDlg.jTextFieldRequestPath.setText(req.getPath());
				return null;
			});
			SwingUtilities.invokeLater(reqDlg.jButtonOK::doClick);
			clickOption(message(), 0); // request written
			waitFor(() -> !reqDlg.isShowing());
			PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(der(Files.readString(req.toPath())));
			assertEquals("CN=Key Manager Test", p10.getSubject().toString());
			assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(p10.getSubjectPublicKeyInfo())));
			assertArrayEquals(FPMainFrame.cps.getPublicKey("kmkey").getEncoded(), p10.getSubjectPublicKeyInfo().getEncoded());

			select(km, "kmkey");
			SwingUtilities.invokeLater(km::renameObj);
			JOptionPane name = message();
			edt(() -> {
				StartDriver.find(name, JTextField.class).setText("kmkey2");
				return null;
			});
			clickOption(name, 0);
			waitFor(() -> Arrays.asList(FPMainFrame.cps.listObjects(null, (byte) -1)).contains("kmkey2"));
			assertFalse(Arrays.asList(FPMainFrame.cps.listObjects(null, (byte) -1)).contains("kmkey"));

			select(km, "kmkey2");
			SwingUtilities.invokeLater(km::deleteObj);
			clickOption(message(), 0); // delete? yes
			waitFor(() -> FPMainFrame.cps.listObjects(null, (byte) -1).length == 0);
		} finally {
			SwingUtilities.invokeLater(frame::keyManagerDone);
			waitFor(() -> !km.isShowing());
		}
	}

	// ---------------------------------------------------------------- driving the windows

	/** Selects the key manager's row of the token object alias. */
	static void select(KeyManager km, String alias) throws Exception {
		waitFor(() -> {
			for (int i = 0; i < km.treeTable.getRowCount(); i++)
				if (alias.equals(km.treeTable.getTokenNodeAt(i).getAlias())) {
					km.treeTable.setRowSelectionInterval(i, i);
					return true;
				}
			return false;
		});
	}

	/** The DER of a PEM or Base64 text. */
	static byte[] der(String text) {
		return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z #0-9]*-----", ""));
	}

	/** Logs in to the chosen software token that has no token file yet: the file is made with PIN. */
	static void loginCreatingToken() throws Exception {
		SwingUtilities.invokeLater(frame::loginLogout);
		TokenLogin login = window(TokenLogin.class);
		waitFor(() -> !login.jPanelSmartCard.isSeekingCard() && login.jButtonOK.isEnabled()); // the token is seen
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
		waitFor(() -> FPMainFrame.isTokenLogged);
	}

	static void logout() throws Exception {
		SwingUtilities.invokeLater(frame::loginLogout);
		clickOption(message(), 0); // log out? yes
		waitFor(() -> !FPMainFrame.isTokenLogged);
	}

	void assertLogsIn(String pin) throws Exception {
		FPMainFrame.cps.login(pin);
		assertTrue(FPMainFrame.cps.isLogged());
		FPMainFrame.cps.logout();
	}

	static void fillPins(JPasswordField current, String currentPin, JPasswordField pin, String newPin,
			JPasswordField confirm, JButton ok) throws Exception {
		edt(() -> {
			current.setText(currentPin);
			pin.setText(newPin);
			confirm.setText(newPin);
			return null;
		});
		SwingUtilities.invokeLater(ok::doClick);
	}

	/** Answers the token login dialog with the PIN. */
	static void login(String pin) throws Exception {
		TokenLogin login = window(TokenLogin.class);
		waitFor(() -> !login.jPanelSmartCard.isSeekingCard() && login.jButtonOK.isEnabled()); // the token is seen
		edt(() -> {
			login.jPanelSmartCard.jPasswordFieldPIN.setText(pin);
			login.jButtonOK.doClick();
			return null;
		});
		waitFor(() -> FPMainFrame.isTokenLogged);
	}

	/** The button of the window whose text is the dictionary's text for key. */
	static JButton button(Window w, String key) throws Exception {
		String text = FPMainFrame.dictionary.getString(key);
		return edt(() -> {
			List<JButton> l = new ArrayList<>();
			collect(w, l, null);
			for (JButton b : l)
				if (text.equals(b.getText())) return b;
			throw new AssertionError("no button " + text);
		});
	}

	void chooseSoftHsm() throws Exception {
		boolean soft = "SoftToken".equals(FPMainFrame.cfg.getElement("token.type"));
		SwingUtilities.invokeLater(frame::selectProtectedStorage);
		if (soft) clickOption(message(), 0); // the notice about software tokens
		PSChooser chooser = window(PSChooser.class);
		edt(() -> {
			chooser.checkBoxPKCS11.setSelected(true);
			chooser.jComboBoxPKCS11.setSelectedItem("SoftHSM2 token");
			return null;
		});
		SwingUtilities.invokeLater(chooser.jButtonOK::doClick);
		waitFor(() -> !chooser.isShowing());
	}

	void chooseSoftToken(File dir) throws Exception {
		boolean soft = "SoftToken".equals(FPMainFrame.cfg.getElement("token.type"));
		SwingUtilities.invokeLater(frame::selectProtectedStorage);
		if (soft) clickOption(message(), 0); // the notice about software tokens
		PSChooser chooser = window(PSChooser.class);
		if (!soft) {
			SwingUtilities.invokeLater(() -> chooser.checkBoxSimplePath.setSelected(true));
			clickOption(message(), 0);
		}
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
