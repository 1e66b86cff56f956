/*
 * Drives the key manager's online certificate request end to end against a local portal server
 * that has its own new CA, and also checks the portal client's proxy and TLS settings directly.
 * session swaps the profile's token for a new software token in a temporary folder, creates it
 * through the login, and points the portal preference at the local server. restore puts back the
 * saved token settings and portal address and saves the profile. GUI steps follow one pattern: a
 * click is queued with invokeLater so the test thread can go on to poll, through window, message
 * and waitFor, for the dialog it opens.
 */
package it.sellatec.ellips.fp;

import static it.sellatec.ellips.fp.TokenJobsTest.button;
import static it.sellatec.ellips.fp.TokenJobsTest.clickOption;
import static it.sellatec.ellips.fp.TokenJobsTest.edt;
import static it.sellatec.ellips.fp.TokenJobsTest.message;
import static it.sellatec.ellips.fp.TokenJobsTest.waitFor;
import static it.sellatec.ellips.fp.TokenJobsTest.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.utils.SPCertificateDialog;
import it.sellatec.utils.SPLoginDialog;
import it.sellatec.utils.SPPostMessages;
import it.sellatec.utils.SellatecServicePortal;
import stubs.ca.ServicePortalServer;
import stubs.pki.OcspCrlServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Key manager, online enrolment: with the default settings the key manager's certificate
 * request offers the service portal (SellatecServicePortal, XML-RPC); the portal address points
 * at the stand-in stubs.ca.ServicePortalServer on localhost.
 */
@Timeout(120)
class EnrolmentJobsTest {

	/**
	 * The same PIN is typed at login and again to confirm it when the token file is created.
	 */
	static final String PIN = "enrolpin1";
	static final String CF = "RSSMRA80A01H501U";
	static FPMainFrame frame;
	/**
	 * These hold the profile's own values, so restore can put them back.
	 */
	static String tokenType, tokenPath, portal;
	static X509Certificate caCert;
	static ServicePortalServer server;

	@BeforeAll
	static void session() throws Exception {
		frame = StartDriver.session();
		tokenType = FPMainFrame.cfg.getElement("token.type");
		tokenPath = FPMainFrame.cfg.getElement("token.path");
		portal = FPMainFrame.cfg.getElement("prefs.service.portal");
		// newCa returns the certificate at index 0 and the private key at index 1, as the casts
		// show, and the server signs with that key, so the issued certificate can be checked
		// against caCert.
		Object[] ca = OcspCrlServer.newCa("CN=Portal Test CA,O=Test,C=IT");
		caCert = (X509Certificate) ca[0];
		server = new ServicePortalServer(caCert, (PrivateKey) ca[1]);
		// Only this password is accepted for CF, which the wrong-password test relies on.
		server.addUser(CF, "portalpw1", "1001", "00400000",
				Map.of("ra_subject_cn", "Mario Rossi", "ra_org", "Test Org", "ra_org_country", "IT"));
		// Port 0 lets the system choose a free port, and getUrl reports the address actually used.
		server.start(0);
		FPMainFrame.cfg.setElement("prefs.service.portal", server.getUrl());
		File dir = Files.createTempDirectory("enroltoken").toFile();
		// The token is closed and reopened on the event thread through edt, which waits for the
		// result.
		edt(() -> {
			frame.closePS();
			FPMainFrame.cfg.setElement("token.type", "SoftToken");
			FPMainFrame.cfg.setElement("token.path", dir.getPath());
			frame.initPS("SoftToken", new String[] { dir.getPath(), "Ellips Software Token" }, -1);
			return null;
		});
		// The login opens modal dialogs, so it is queued and the test thread looks for the
		// TokenLogin window.
		SwingUtilities.invokeLater(frame::loginLogout); // the token file is made with the PIN
		TokenLogin tl = window(TokenLogin.class);
		// The PIN is typed only once the panel has stopped looking for a card and OK is enabled.
		waitFor(() -> !tl.jPanelSmartCard.isSeekingCard() && tl.jButtonOK.isEnabled());
		edt(() -> {
			tl.jPanelSmartCard.jPasswordFieldPIN.setText(PIN);
			tl.jButtonOK.doClick();
			return null;
		});
		clickOption(message(), 0); // create the token file? yes
		PINRequestDialog confirm = window(PINRequestDialog.class);
		edt(() -> {
			confirm.jPINConfirmField.setText(PIN);
			confirm.jButtonOK.doClick();
			return null;
		});
		// The tests start only after the session reports the new token as logged in.
		waitFor(() -> FPMainFrame.isTokenLogged);
	}

	@AfterAll
	static void restore() throws Exception {
		server.close();
		edt(() -> {
			frame.closePS();
			// A missing portal setting is written back as an empty string rather than null.
			FPMainFrame.cfg.setElement("prefs.service.portal", portal == null ? "" : portal);
			FPMainFrame.cfg.setElement("token.type", tokenType);
			FPMainFrame.cfg.setElement("token.path", tokenPath);
			FPMainFrame.cfg.saveConfigFile();
			frame.initPS(tokenType, new String[] { tokenPath, "Ellips Software Token" }, -1);
			frame.resetTokenLogged(false);
			return null;
		});
	}

	/**
	 * Key manager, certificate request, online: log in to the portal, choose the authorised
	 * certificate; a key pair is made on the token, its PKCS#10 sent, and the certificate the CA
	 * issued for it is installed on the key.
	 */
	@Test
	void onlineRequestInstallsTheIssuedCertificateOnTheToken() throws Exception {
		SwingUtilities.invokeLater(() -> frame.keyManager(false));
		KeyManager km = window(KeyManager.class);
		try {
			SwingUtilities.invokeLater(km.jMenuItemReqCrt::doClick);
			// With default settings the request dialog opens with the online choice already
			// selected, and the test waits for both.
			waitFor(() -> km.dialogReq != null && km.dialogReq.isShowing() && km.rbOnline.isSelected());
			SwingUtilities.invokeLater(button(km.dialogReq, "SignDialog.ButtonForward.label")::doClick);

			SPLoginDialog login = window(SPLoginDialog.class);
			edt(() -> {
				// Fields are told apart by type: the password field gets the portal password, and
				// any other text field gets CF.
				List<JTextField> fields = all(login, JTextField.class);
				for (JTextField f : fields)
					f.setText(f instanceof JPasswordField ? "portalpw1" : CF);
				return null;
			});
			SwingUtilities.invokeLater(button(login, "LoginDialog.jButtonOk.label")::doClick);

			SPCertificateDialog certs = window(SPCertificateDialog.class);
			String alias = edt(() -> {
				// The first certificate offered is chosen, and its label is the alias the checks
				// below read from the token.
				JCheckBox box = all(certs, JCheckBox.class).get(0);
				box.setSelected(true);
				return box.getText();
			});
			SwingUtilities.invokeLater(button(certs, "CertificateRequestDialog.jButtonOK.label")::doClick);

			JDialog codes = titled(JDialog.class, "SaveCodeDialog.Title.text"); // the revocation code
			SwingUtilities.invokeLater(button(codes, "SaveCodeDialog.jButtonOk.text")::doClick);
			clickOption(message(), 0); // certificate installed
			waitFor(() -> !certs.isShowing());

			assertEquals(4, FPMainFrame.cps.getObjectType(alias)); // key and certificate
			X509Certificate cert = new Certificate(FPMainFrame.cps.getCertificate(alias).getBytes()).getInternalCert();
			assertEquals(caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
			assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Mario Rossi"));
			// Matching public keys show the certificate was issued for the key pair made on the
			// token.
			assertArrayEquals(FPMainFrame.cps.getPublicKey(alias).getEncoded(), cert.getPublicKey().getEncoded());
			// verify throws unless the CA's key signed the certificate, which fails the test.
			cert.verify(caCert.getPublicKey());
		} finally {
			// The key manager is disposed even on failure, so the next test does not find it still
			// open.
			edt(() -> {
				km.dispose();
				return null;
			});
		}
	}

	/** A wrong password: the portal's refusal (code 3) is shown and the login dialog comes back. */
	@Test
	void wrongPasswordShowsThePortalErrorAndReopensTheLogin() throws Exception {
		SwingUtilities.invokeLater(() -> frame.keyManager(false));
		KeyManager km = window(KeyManager.class);
		try {
			SwingUtilities.invokeLater(km.jMenuItemReqCrt::doClick);
			waitFor(() -> km.dialogReq != null && km.dialogReq.isShowing() && km.rbOnline.isSelected());
			SwingUtilities.invokeLater(button(km.dialogReq, "SignDialog.ButtonForward.label")::doClick);
			SPLoginDialog login = window(SPLoginDialog.class);
			edt(() -> {
				for (JTextField f : all(login, JTextField.class))
					f.setText(f instanceof JPasswordField ? "wrongpw" : CF);
				return null;
			});
			SwingUtilities.invokeLater(button(login, "LoginDialog.jButtonOk.label")::doClick);
			JOptionPane error = message();
			// The expected text is the dictionary prefix, a newline, then the portal's text for
			// error code 3.
			assertEquals(FPMainFrame.dictionary.getString("ServicePortal.error.prefix") + "\n"
					+ SPPostMessages.errorString(SPPostMessages.ERROR_CA_00003, true), error.getMessage());
			clickOption(error, 0);
			// After the error the same login dialog shows again, and cancelling it brings one more
			// message.
			waitFor(login::isShowing);
			SwingUtilities.invokeLater(button(login, "LoginDialog.jButtonCancel.label")::doClick);
			clickOption(message(), 0); // cancelled
			waitFor(() -> !login.isShowing());
		} finally {
			edt(() -> {
				km.dispose();
				return null;
			});
		}
	}

	/** The first showing dialog of the type whose title is the dictionary's text for key. */
	static <T extends JDialog> T titled(Class<T> type, String key) throws Exception {
		// The title comes from the dictionary, so the lookup follows whatever language the program
		// uses.
		String title = FPMainFrame.dictionary.getString(key);
		List<T> found = new ArrayList<>();
		// waitFor polls the lambda, and the list carries the match out because a lambda cannot
		// assign a local variable.
		waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w.isShowing() && type.isInstance(w) && title.equals(((JDialog) w).getTitle())) {
					found.add(type.cast(w));
					return true;
				}
			return false;
		});
		return found.get(0);
	}

	/**
	 * Collects depth first, c itself before its children in component order, so get(0) is the
	 * first match in that order.
	 */
	static <T> List<T> all(Component c, Class<T> type) {
		List<T> l = new ArrayList<>();
		if (type.isInstance(c)) l.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) l.addAll(all(child, type));
		return l;
	}

	/** The proxy user and password set for the portal are given to the configured proxy only. */
	@Test
	void proxyCredentialsGoToTheConfiguredProxyOnly() throws Exception {
		// The proxy settings change the process-wide Authenticator, as the asserts show, so the
		// previous one is put back afterwards.
		Authenticator before = Authenticator.getDefault();
		try {
			SellatecServicePortal ca = new SellatecServicePortal();
			ca.proxySettings(true, "proxy.test:3128");
			ca.setProxyCredentials("puser", "cHBhc3M=");
			// The same port and scheme are asked for each time and only the host changes, so
			// credentials are given for proxy.test and refused for any other host.
			assertNotNull(Authenticator.requestPasswordAuthentication("proxy.test", null, 3128, "http", "", "basic", null, RequestorType.PROXY));
			assertNull(Authenticator.requestPasswordAuthentication("other.test", null, 3128, "http", "", "basic", null, RequestorType.PROXY));
		} finally {
			Authenticator.setDefault(before);
		}
	}

	/** Naming the portal, with tracing off, turns no TLS debugging on for the whole program. */
	@Test
	void portalAddressLeavesTlsDebuggingOff() {
		// The property is cleared first, so a value set earlier in this JVM cannot hide what
		// setServer does.
		System.clearProperty("javax.net.debug");
		new SellatecServicePortal().setServer(server.getUrl());
		assertNull(System.getProperty("javax.net.debug"));
	}
}
