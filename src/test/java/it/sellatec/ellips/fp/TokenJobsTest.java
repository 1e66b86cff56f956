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
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.pkcs11.SoftHsmToken;
import stubs.a1.A1Server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The token jobs of the desktop program (token login/logout, choose the device, token info, token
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

	/** Choose a software token folder, log in (the token file is made), log out. */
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
	 * Login, token.login.bio: bit 1 logs in with an empty PIN and no dialog (a software token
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

	/** Device choice, detect: with no card reader the device finder reads no ATR and says so. */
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

	/** The token information of a software token; the ATR, with no card reader here, is not read. */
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

	/** Choose the SoftHSM2 token, log in (a wrong PIN first), show its certificate. */
	@Test
	void chooseSoftHsmAndShowItsCertificate() throws Exception {
		chooseSoftHsm();
		assertEquals("PKCS11Token", FPMainFrame.cfg.getElement("token.type"));
		assertEquals("SoftHSM2 token", FPMainFrame.cfg.getElement("token.ksc_descr"));
		assertTrue(frame.jMenuItemChangePin.isEnabled());
		assertTrue(frame.jMenuItemUnblockPIN.isEnabled()); // SoftHSM: flags 0, canUnblock() == 2

		SwingUtilities.invokeLater(frame::showCurrCertificate);
		typePin("00000000"); // a wrong PIN: the token refuses it, the dialog seeks the card again
		JOptionPane refused = message();
		assertEquals(FPMainFrame.dictionary.getString("TokenLogin.login.error"),
				edt(() -> ((JDialog) SwingUtilities.getWindowAncestor(refused)).getTitle()));
		clickOption(refused, 0);
		assertFalse(FPMainFrame.isTokenLogged);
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

	/** Change the PIN and the PUK, unblock the PIN with the PUK, on the SoftHSM2 token. */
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
			fillPins(change.jPasswordFieldCurrentPin, SoftHsmToken.PIN, change.jPasswordFieldNewPin, "123",
					change.jPasswordFieldConfirmPin, change.jButtonOk);
			JOptionPane tooShort = message(); // shorter than the token's minimum (4): refused before the token is asked
			assertTrue(String.valueOf(tooShort.getMessage()).startsWith(
					FPMainFrame.dictionary.getString("ChangePINDialog.error.InsertPin.LengthError.message")));
			clickOption(tooShort, 0);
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
	 * Key manager: generate a key pair, write its PKCS#10 request, install the certificate
	 * issued for it, rename the credential, delete it, on a software token.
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

			// a CA answers the request: its certificate is installed on the key
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair ca = kpg.generateKeyPair();
			long now = System.currentTimeMillis();
			X509Certificate issued = new JcaX509CertificateConverter().getCertificate(new X509v3CertificateBuilder(
					new X500Name("CN=Test CA"), BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L),
					p10.getSubject(), p10.getSubjectPublicKeyInfo())
					.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
			File cer = new File(req.getParentFile(), "kmkey.cer");
			Files.write(cer.toPath(), issued.getEncoded());
			SwingUtilities.invokeLater(km::importCert);
			chooseFile(cer);
			ImportDialog imp = window(ImportDialog.class);
			waitFor(() -> imp.dialog1.isShowing());
			assertEquals("kmkey", edt(imp.jTextField::getText)); // the key the certificate belongs to
			SwingUtilities.invokeLater(button(imp.dialog1, "KeyManager.OK")::doClick);
			clickOption(message(), 0); // installed
			assertEquals(4, FPMainFrame.cps.getObjectType("kmkey")); // now a credential
			SwingUtilities.invokeLater(km.jMenuItemRefresh::doClick);

			select(km, "kmkey");
			SwingUtilities.invokeLater(km::renameObj);
			JOptionPane name = message();
			edt(() -> {
				StartDriver.find(name, JTextField.class).setText("kmkey2");
				return null;
			});
			clickOption(name, 0);
			select(km, "kmkey2"); // the worker is done: it refreshed the key manager
			assertEquals(Arrays.asList("kmkey2"), Arrays.asList(FPMainFrame.cps.listObjects(null, (byte) -1)));

			select(km, "kmkey2");
			SwingUtilities.invokeLater(km::deleteObj);
			clickOption(message(), 0); // delete? yes
			waitFor(() -> { // the worker reopens the token's session meanwhile
				try {
					return FPMainFrame.cps.listObjects(null, (byte) -1).length == 0;
				} catch (CapiException e) {
					return false;
				}
			});
		} finally {
			SwingUtilities.invokeLater(frame::keyManagerDone);
			waitFor(() -> !km.isShowing());
		}
	}

	/**
	 * The key manager's question on an alias already in use (FPAliasMode) closed with the
	 * window's close button: a cancel, as the Cancel button, not a new alias left empty.
	 */
	@Test
	void aliasQuestionClosedByTheWindowIsCancelled() throws Exception {
		AtomicReference<Integer> mode = new AtomicReference<>();
		SwingUtilities.invokeLater(() -> mode.set(FPAliasMode.showOptionPane(FPMainFrame.parentFrame)));
		FPAliasMode question = window(FPAliasMode.class);
		SwingUtilities.invokeLater(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> mode.get() != null);
		assertEquals(FPAliasMode.CANCELLED, (int) mode.get());
	}

	/** Key manager: import a PKCS#12 credential, export it again to a PKCS#12 file. */
	@Test
	void keyManagerImportsAndExportsAPkcs12Credential() throws Exception {
		chooseSoftToken(Files.createTempDirectory("softtoken").toFile());
		loginCreatingToken();
		File dir = Files.createTempDirectory("p12").toFile();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509Certificate cert = selfSigned(kp, "CN=P12 Signer,O=Test,C=IT", null);
		KeyStore ks = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		ks.load(null, null);
		ks.setKeyEntry("signer", kp.getPrivate(), "p12secret".toCharArray(), new X509Certificate[] { cert });
		File in = new File(dir, "in.p12");
		try (FileOutputStream out = new FileOutputStream(in)) {
			ks.store(out, "p12secret".toCharArray());
		}

		SwingUtilities.invokeLater(() -> frame.keyManager(false));
		KeyManager km = window(KeyManager.class);
		try {
			edt(() -> {
				km.treeTable.clearSelection();
				return null;
			});
			SwingUtilities.invokeLater(km::importCert);
			chooseFile(in);
			ImportDialog imp = window(ImportDialog.class);
			waitFor(() -> imp.dialog1.isShowing());
			edt(() -> {
				imp.jTextField.setText("p12cred");
				imp.jTextFieldPassword.setText("p12secret");
				return null;
			});
			SwingUtilities.invokeLater(button(imp.dialog1, "KeyManager.OK")::doClick);
			clickOption(message(), 0); // credential type: sign and encrypt (the default)
			clickOption(message(), 0); // imported
			assertEquals(4, FPMainFrame.cps.getObjectType("p12cred"));
			assertEquals(cert, new Certificate(FPMainFrame.cps.getCertificate("p12cred").getBytes()).getInternalCert());

			File exported = new File(dir, "out.p12");
			SwingUtilities.invokeLater(km.jMenuItemRefresh::doClick); // as the menu does after each action
			select(km, "p12cred");
			SwingUtilities.invokeLater(km::exportObj);
			waitFor(() -> km.dialogExport.isShowing());
			edt(() -> {
				km.rbCred.doClick();
				km.jTextFieldPassword.setText("exportpwd");
				return null;
			});
			SwingUtilities.invokeLater(button(km.dialogExport, "KeyManager.OK")::doClick);
			chooseFile(exported);
			clickOption(message(), 0); // exported
			KeyStore back = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
			try (FileInputStream fin = new FileInputStream(exported)) {
				back.load(fin, "exportpwd".toCharArray());
			}
			String alias = back.aliases().nextElement();
			assertEquals(cert, back.getCertificate(alias));
			assertEquals(((RSAPublicKey) kp.getPublic()).getModulus(),
					((RSAPrivateKey) back.getKey(alias, "exportpwd".toCharArray())).getModulus());
		} finally {
			SwingUtilities.invokeLater(frame::keyManagerDone);
			waitFor(() -> !km.isShowing());
		}
	}

	/**
	 * Network device: the A1 server (stand-in, HTTPS on localhost) gives the certificate of
	 * a credential it keeps; the program makes a network token holding it and switches to it.
	 */
	@Test
	void chooseNetworkDeviceOfA1Server() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair net = kpg.generateKeyPair();
		KeyPairGenerator sunKpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign"); // the JDK's TLS server signs with it
		sunKpg.initialize(2048);
		KeyPair tls = sunKpg.generateKeyPair();
		X509Certificate tlsCert = selfSigned(tls, "CN=127.0.0.1", new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		X509Certificate netCert = selfSigned(net, "CN=Network Signer,O=Test,C=IT", null);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(new javax.net.ssl.KeyManager[] { new X509ExtendedKeyManager() { // the server's key and certificate
			public String[] getClientAliases(String type, Principal[] issuers) { return null; }
			public String chooseClientAlias(String[] type, Principal[] issuers, Socket s) { return null; }
			public String[] getServerAliases(String type, Principal[] issuers) { return new String[] { "tls" }; }
			public String chooseServerAlias(String type, Principal[] issuers, Socket s) { return "tls"; }
			public String chooseEngineServerAlias(String type, Principal[] issuers, SSLEngine e) { return "tls"; }
			public X509Certificate[] getCertificateChain(String alias) { return new X509Certificate[] { tlsCert }; }
			public PrivateKey getPrivateKey(String alias) { return tls.getPrivate(); }
		} }, null, null);
		try (A1Server a1 = new A1Server("swuser", "swpwd")) {
			a1.addCredential("netkey", net.getPrivate(), netCert);
			// TLS 1.2 with RSA key exchange: the server signs no handshake message (in this JVM
			// BouncyCastle 1.62 is the first provider, and its RSASSA-PSS signer fails in the JDK's
			// TLS server)
			String url = "https://127.0.0.1:" + a1.startHttps(0, new HttpsConfigurator(ssl) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters p = getSSLContext().getDefaultSSLParameters();
					p.setProtocols(new String[] { "TLSv1.2" });
					p.setCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_GCM_SHA256" });
					params.setSSLParameters(p);
				}
			}) + "/a1";

			boolean soft = "SoftToken".equals(FPMainFrame.cfg.getElement("token.type"));
			SwingUtilities.invokeLater(frame::selectProtectedStorage);
			if (soft) clickOption(message(), 0);
			PSChooser chooser = window(PSChooser.class);
			edt(() -> {
				chooser.checkBoxNetwork.setSelected(true);
				chooser.jTextFieldServer.setText(url);
				chooser.jTextFieldUser.setText("swuser");
				chooser.jPasswordField.setText("swpwd");
				chooser.jTextFieldAlias.setText("netkey");
				return null;
			});
			SwingUtilities.invokeLater(chooser.jButtonOK::doClick);
			for (int i = 0; i < 2; i++) { // the new network token's PIN, twice
				JOptionPane pin = message();
				edt(() -> {
					((JPasswordField) pin.getMessage()).setText(PIN);
					return null;
				});
				clickOption(pin, 0);
			}
			JOptionPane done = message();
			assertEquals(FPMainFrame.dictionary.getString("PSChooser.network.token.done"), done.getMessage());
			clickOption(done, 0);
			assertEquals("NetworkToken", FPMainFrame.cfg.getElement("token.type"));
			assertEquals(url, FPMainFrame.cfg.getElement("token.network.url"));

			FPMainFrame.cps.login(PIN); // the network token holds the credential with the server's certificate
			assertEquals(4, FPMainFrame.cps.getObjectType("netkey"));
			assertEquals(netCert, new Certificate(FPMainFrame.cps.getCertificate("netkey").getBytes()).getInternalCert());
			FPMainFrame.cps.logout();
			SwingUtilities.invokeLater(chooser.jButtonCancel::doClick);
			waitFor(() -> !chooser.isShowing());
		}
	}

	/** Key manager, option -KMAN: a start with it opens the key manager alone, after the profile login. */
	@Test
	void kmanOptionOpensTheKeyManager() throws Exception {
		File home = Files.createTempDirectory("kman").toFile(), log = new File(home, "driver.log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
				"--add-exports=java.base/sun.security.util=ALL-UNNAMED",
				"--add-exports=java.base/sun.net.www=ALL-UNNAMED",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Duser.home=" + home, "-Dpopup.dismissione=false", "-cp", System.getProperty("java.class.path"),
				StartDriver.class.getName(), KmanStart.class.getName(), StartDriver.PASSWORD)
				.redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(110, TimeUnit.SECONDS)) p.destroyForcibly();
		String out = Files.readString(log.toPath());
		assertEquals(0, p.exitValue(), out);
		assertTrue(out.contains("CREATE PROFILE") && out.contains("KEY MANAGER") && !out.contains("MAIN WINDOW"), out);
	}

	/** Started by StartDriver (which answers the profile windows): the program with -KMAN; exits 0 when the key manager shows. */
	static class KmanStart {
		public static void main(String[] args) throws Exception {
			PrintStream out = System.out; // the program sends System.out to its log
			Thread watch = new Thread(() -> {
				try {
					KeyManager km = window(KeyManager.class);
					out.println("KEY MANAGER " + km.getTitle());
					out.flush();
					System.exit(0);
				} catch (Throwable e) {
					e.printStackTrace(out);
				}
			});
			watch.setDaemon(true);
			watch.start();
			FileProtector.main(new String[] { "-KMAN" });
		}
	}

	// ---------------------------------------------------------------- driving the windows

	static X509Certificate selfSigned(KeyPair kp, String dn, GeneralNames altNames) throws Exception {
		X500Name name = new X500Name(dn);
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic());
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation
				| KeyUsage.keyEncipherment));
		if (altNames != null) b.addExtension(Extension.subjectAlternativeName, false, altNames);
		return new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	/** Answers the showing file chooser with the file. */
	static void chooseFile(File f) throws Exception {
		AtomicReference<JFileChooser> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				JFileChooser fc = w.isShowing() ? StartDriver.find(w, JFileChooser.class) : null;
				if (fc != null) {
					found.set(fc);
					return true;
				}
			}
			return false;
		});
		SwingUtilities.invokeLater(() -> {
			found.get().setSelectedFile(f);
			found.get().approveSelection();
		});
		waitFor(() -> !found.get().isShowing());
	}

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
		typePin(pin);
		waitFor(() -> FPMainFrame.isTokenLogged);
	}

	static void typePin(String pin) throws Exception {
		TokenLogin login = window(TokenLogin.class);
		waitFor(() -> !login.jPanelSmartCard.isSeekingCard() && login.jButtonOK.isEnabled()); // the token is seen
		edt(() -> {
			login.jPanelSmartCard.jPasswordFieldPIN.setText(pin);
			login.jButtonOK.doClick();
			return null;
		});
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
				if (p != null && !(p.getOptions() != null && p.getOptions().length == 0)) { // not a progress monitor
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
