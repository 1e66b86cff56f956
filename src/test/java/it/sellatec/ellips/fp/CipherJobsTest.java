/*
 * Encrypts and decrypts files through the desktop program's wizards, acting as a user would. It
 * covers the store wizard, the base64 format, folder decryption, Verify, sign-then-encrypt and the
 * recipient-list service. A one-time setup creates a CA and a recipient certificate, adds both to
 * the certificate store and imports the recipient's key into the session's token. The tests then
 * encrypt for that certificate and decrypt with that key. The test thread finds windows by polling
 * on the event thread (await, choose, answer), and it clicks through invokeLater so a modal dialog
 * never blocks it. Results are checked on disk, often by parsing the envelope directly with Bouncy
 * Castle.
 */
package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import stubs.recipients.RecipientServer;
import zalmeno.verencrypt.gui.VerEncryptUI;

/**
 * Encryption jobs of the desktop program on the shared session: a file encrypted for a recipient
 * of the certificate store (CiphDialog, CipherList, CiphChecker) and a folder of envelopes
 * decrypted with the recipient's key held in the session's software token (DecryptDirDialog,
 * DecryptDirChecker). The windows are answered as a user would.
 */
class CipherJobsTest {

	/**
	 * Protects both the key entry and the PKCS#12 file built by pkcs12(), and is passed to
	 * importPKCS12 with it.
	 */
	static final String P12_PIN = "p12secret";
	/**
	 * The name under which the key is imported into the token; it is also used to check whether
	 * the key is there and to delete it.
	 */
	static final String ALIAS = "recipient";
	/** The PIN the job tests give the profile's software token (made by the first login). */
	static final String PIN = "12345678";

	/**
	 * Static so that the setup runs once and every test and the other test classes see the same
	 * frame, certificate and key pair.
	 */
	static FPMainFrame frame;
	static X509Certificate recipient;
	static KeyPair recipientKeys;

	@TempDir
	Path dir;

	/**
	 * The session's user: an encryption certificate (and its CA) in the store and its key in the
	 * token, logged in.
	 */
	@BeforeAll
	static synchronized void recipientInStoreAndToken() throws Exception {
		// The session is shared, so this returns the already running frame when one exists.
		frame = StartDriver.session();
		// recipient is null only the first time in this JVM, so the store gets the CA and
		// recipient once even when the setup runs again.
		if (recipient == null) userInStore();
		try {
			// Used as a probe: a CapiException means the device was released and must be reopened
			// with reinitPS before logging in.
			FPMainFrame.cps.isLogged();
		} catch (CapiException e) { // another test class let the device go: the program opens it again
			frame.reinitPS();
		}
		// the token: as ImportDataWK imports a credential, after the user's login
		if (!FPMainFrame.cps.isLogged()) FPMainFrame.cps.login(PIN);
		// Imports only when nothing is listed under ALIAS, so a second setup does not add the key
		// twice.
		if (FPMainFrame.cps.listObjects(ALIAS, (byte) 4).length == 0) FPMainFrame.cps.importPKCS12(ALIAS, pkcs12(), P12_PIN, 0, 3, false);
	}

	/** Leaves the token as the session had it: without this user's key, logged out. */
	@AfterAll
	static synchronized void releaseToken() throws Exception {
		// Logging in first lets deleteObject run; the method always ends logged out.
		// CiphCommandJobsTest calls it so that another process can open the device.
		if (!FPMainFrame.cps.isLogged()) FPMainFrame.cps.login(PIN);
		if (FPMainFrame.cps.listObjects(ALIAS, (byte) 4).length > 0) FPMainFrame.cps.deleteObject(ALIAS);
		FPMainFrame.cps.logout();
	}

	/**
	 * Both key pairs are 2048-bit RSA. The CA is self-signed with basicConstraints CA=true and
	 * certificate and CRL signing usage, while the recipient has keyEncipherment usage so
	 * envelopes can be addressed to it.
	 */
	static void userInStore() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair ca = kpg.generateKeyPair();
		recipientKeys = kpg.generateKeyPair();
		X500Name caName = new X500Name("CN=Cipher CA,O=Stand-in,C=IT");
		long now = System.currentTimeMillis();
		// 730 * 86_400_000L is about two years in milliseconds. The L makes it long arithmetic,
		// since 63,072,000,000 overflows int.
		X509Certificate caCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName,
				BigInteger.ONE, new Date(now - 60_000), new Date(now + 730 * 86_400_000L), caName, ca.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
				.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(ca.getPublic()))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		// The serial is the current time in milliseconds, so certificates from separate runs do
		// not share a serial under the same CA name.
		recipient = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName,
				BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 365 * 86_400_000L),
				new X500Name("CN=Anna Bianchi,O=Stand-in,C=IT"), recipientKeys.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.keyAgreement))
				.addExtension(Extension.subjectKeyIdentifier, false,
						new JcaX509ExtensionUtils().createSubjectKeyIdentifier(recipientKeys.getPublic()))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		// the store: as ImportCDBCertWK adds a certificate
		for (X509Certificate c : new X509Certificate[] { caCert, recipient }) {
			// canImport builds the store item from the DER, and add with store() persists each
			// certificate as it is added.
			CertDBItem item = FPMainFrame.cdb.canImport(c.getEncoded());
			FPMainFrame.cdb.add(item);
			FPMainFrame.cdb.store();
		}
	}

	static byte[] pkcs12() throws Exception {
		// An empty PKCS#12 keystore from the Bouncy Castle provider; load(null, null) initialises
		// it with no contents.
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		// The entry holds the private key with a one-certificate chain; its alias "k" is internal
		// to the file and distinct from ALIAS.
		ks.setKeyEntry("k", recipientKeys.getPrivate(), P12_PIN.toCharArray(), new X509Certificate[] { recipient });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, P12_PIN.toCharArray());
		return out.toByteArray();
	}

	/** The first showing window that passes the test, waited for up to 20 s. */
	static <T extends Window> T await(Class<T> type, Predicate<T> test) throws Exception {
		// Holds the match found inside the event-thread lambda, which cannot assign a local.
		AtomicReference<T> found = new AtomicReference<>();
		// The deadline is 20 s, with 200 ms between scans; each scan runs on the event thread so
		// window state is read consistently.
		long end = System.currentTimeMillis() + 20_000;
		while (found.get() == null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && type.isInstance(w) && test.test(type.cast(w))) {
						found.set(type.cast(w));
						return;
					}
			});
		}
		// On timeout, the names of the showing windows and any pane messages are collected so the
		// failure shows what was open instead.
		if (found.get() == null) {
			StringBuilder shown = new StringBuilder();
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() ? StartDriver.find(w, JOptionPane.class) : null;
					if (w.isShowing()) shown.append(' ').append(w.getClass().getSimpleName());
					if (pane != null) shown.append(" [").append(pane.getMessage()).append(']');
				}
			});
			assertNotNull(found.get(), "no " + type.getSimpleName() + " showed; windows:" + shown);
		}
		return found.get();
	}

	/** Answers the open file chooser with the given file. */
	static void choose(File file) throws Exception {
		// The chooser is found as a dialog that contains a JFileChooser.
		JDialog d = await(JDialog.class, w -> StartDriver.find(w, JFileChooser.class) != null);
		// Queued rather than waited for, so the test thread goes on while the program resumes
		// after the chooser closes.
		SwingUtilities.invokeLater(() -> {
			JFileChooser fc = StartDriver.find(d, JFileChooser.class);
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	/** Answers the next message with its first button, and returns its text. */
	static String answer() throws Exception {
		// a progress monitor's window is a JOptionPane too
		JDialog d = await(JDialog.class, w -> StartDriver.find(w, JOptionPane.class) != null && StartDriver.find(w, JProgressBar.class) == null);
		JOptionPane pane = StartDriver.find(d, JOptionPane.class);
		// The first button found in the pane is clicked later on the event thread, while the
		// message is read now and returned.
		SwingUtilities.invokeLater(StartDriver.find(pane, AbstractButton.class)::doClick);
		Object m = pane.getMessage();
		// Messages given as arrays are flattened with deepToString so callers can search their
		// text.
		return m instanceof Object[] ? java.util.Arrays.deepToString((Object[]) m) : String.valueOf(m);
	}

	/** The button of the window with the given text. */
	static AbstractButton button(Container c, String text) {
		// Depth-first search over nested containers; the first button whose text matches wins, and
		// null means none matched.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** The ciphering wizard of the menu: the file, the recipient from the store, Save. */
	File encrypt(File plain) throws Exception {
		// Queued because the wizard first shows a file chooser, which choose() answers from this
		// thread.
		SwingUtilities.invokeLater(frame::ciphWizard);
		choose(plain);
		// Waits until the wizard has loaded the store's certificates into its recipient list.
		CiphDialog wizard = await(CiphDialog.class, w -> w.jPanelRecipientsList.certificates.size() > 0);
		SwingUtilities.invokeAndWait(() -> {
			CipherList list = wizard.jPanelRecipientsList;
			// Selects the row whose name contains the recipient's CN. setRowSelectionInterval
			// replaces the selection, so with several matches the last one wins.
			for (int i = 0; i < list.certificates.size(); i++)
				if (((CertDBItem) list.certificates.get(i)).getName().contains("Anna Bianchi"))
					list.jTableCertificatesList.setRowSelectionInterval(i, i);
			list.addRecipient();
			wizard.jButtonSave.doClick();
		});
		// Any message other than the save success fails here.
		assertTrue(answer().equals(FPMainFrame.dictionary.getString("CipherList.Saving.ok")));
		// The envelope is expected beside the input, with ".p7e" appended to the full name.
		return new File(plain.getPath() + ".p7e");
	}

	@Test
	void fileEncryptedForAStoreRecipientIsDecryptedInItsFolder() throws Exception {
		byte[] data = "contenuto riservato".getBytes(StandardCharsets.UTF_8);
		File plain = dir.resolve("lettera.txt").toFile();
		Files.write(plain.toPath(), data);
		File p7e = encrypt(plain);
		assertTrue(p7e.length() > 0);
		// ISO-8859-1 maps every byte to one character, so the plaintext word would show up if any
		// part were written unencrypted.
		assertFalse(new String(Files.readAllBytes(p7e.toPath()), StandardCharsets.ISO_8859_1).contains("riservato"));

		// Deleting the input means the file checked afterwards can only have come from the folder
		// decryption.
		plain.delete();
		SwingUtilities.invokeLater(() -> frame.decryptDirectory(dir.toString(), false));
		String summary = answer();
		// The folder run ends with a summary whose last line ends with the count 1.
		assertTrue(summary.endsWith(" 1\n"), summary);
		assertArrayEquals(data, Files.readAllBytes(plain.toPath()));
	}

	/** With the text save format, the envelope is written in base64 and decrypted from it. */
	@Test
	void base64EnvelopeIsDecryptedInItsFolder() throws Exception {
		byte[] data = "in formato PEM".getBytes(StandardCharsets.UTF_8);
		File plain = dir.resolve("testo.txt").toFile();
		Files.write(plain.toPath(), data);
		// Save format "2" selects the text form. The old value is restored in finally, or "1" when
		// there was none.
		String format = FPMainFrame.cfg.getElement("prefs.envelope.saveFormat");
		FPMainFrame.cfg.setElement("prefs.envelope.saveFormat", "2");
		File p7e;
		try {
			p7e = encrypt(plain);
		} finally {
			FPMainFrame.cfg.setElement("prefs.envelope.saveFormat", format == null ? "1" : format);
		}
		String text = new String(Files.readAllBytes(p7e.toPath()), StandardCharsets.US_ASCII);
		// "MI" is how base64 of a DER sequence of this length begins; the PEM header is accepted
		// as well.
		assertTrue(text.startsWith("MI") || text.startsWith("-----BEGIN"), text); // base64 of the DER (PEM)
		plain.delete();
		SwingUtilities.invokeLater(() -> frame.decryptDirectory(dir.toString(), false));
		String summary = answer();
		assertTrue(summary.endsWith(" 1\n"), summary);
		assertArrayEquals(data, Files.readAllBytes(plain.toPath()));
	}

	/** An envelope for someone else is reported and not counted; the folder's other one is decrypted. */
	@Test
	void envelopeForAnotherRecipientIsReportedInTheFolderRun() throws Exception {
		byte[] data = "per altri".getBytes(StandardCharsets.UTF_8);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair other = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Altro,O=Stand-in,C=IT");
		// A self-signed certificate for a key the token does not hold, so this envelope cannot be
		// opened in the session.
		X509Certificate otherCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000L),
				name, other.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(other.getPrivate())));
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(otherCert));
		// Written directly with Bouncy Castle, outside the program, in AES-128-CBC.
		Files.write(dir.resolve("altri.txt.p7e"), gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
		File mine = dir.resolve("mia.txt").toFile();
		Files.write(mine.toPath(), data);
		encrypt(mine);
		mine.delete();

		SwingUtilities.invokeLater(() -> frame.decryptDirectory(dir.toString(), false));
		// The first message names the envelope that could not be opened, and the summary follows
		// it.
		String refused = answer();
		assertTrue(refused.contains(dir.resolve("altri.txt.p7e").toString()), refused);
		String summary = answer();
		// The summary must contain a line ending in 2 and end with 1.
		assertTrue(summary.contains(" 2\n") && summary.endsWith(" 1\n"), summary);
		assertArrayEquals(data, Files.readAllBytes(mine.toPath()));
		// No output is made for the envelope the session cannot open.
		assertFalse(dir.resolve("altri.txt").toFile().exists());
	}

	/** An envelope whose extension is in capitals is decrypted beside it and is kept. */
	@Test
	void envelopeWithCapitalExtensionIsKeptInTheFolderRun() throws Exception {
		byte[] data = "verbale".getBytes(StandardCharsets.UTF_8);
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// Built directly for the store recipient, so only the decryption goes through the program.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
		byte[] envelope = gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
		// The extension is upper case.
		File p7e = dir.resolve("verbale.txt.P7E").toFile();
		Files.write(p7e.toPath(), envelope);

		SwingUtilities.invokeLater(() -> frame.decryptDirectory(dir.toString(), false));
		String summary = answer();
		assertTrue(summary.endsWith(" 1\n"), summary);
		// The output name drops the extension, and the envelope's own bytes must be left
		// untouched.
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("verbale.txt")));
		assertArrayEquals(envelope, Files.readAllBytes(p7e.toPath()));
	}

	/** A single envelope opened through Verify is decrypted with the token's key. */
	@Test
	void envelopeOpenedThroughVerifyIsDecrypted() throws Exception {
		byte[] data = "nota interna".getBytes(StandardCharsets.UTF_8);
		File plain = dir.resolve("nota.txt").toFile();
		Files.write(plain.toPath(), data);
		File p7e = encrypt(plain);
		plain.delete();
		// Queued because Verify opens its own modal wizard.
		SwingUtilities.invokeLater(() -> frame.verifyWizard(p7e.getPath()));
		// Waits until the forward button is enabled and shows the End label, which is when the
		// decrypted copy exists on disk.
		VerifyDialog verify = await(VerifyDialog.class, w -> w.jButtonForward.isEnabled()
				&& w.jButtonForward.getText().equals(FPMainFrame.dictionary.getString("VerifyDialog.ButtonEnd.label")));
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("signed_nota.txt"))); // the decrypted copy shown
		SwingUtilities.invokeLater(verify.jButtonForward::doClick); // End: the content is saved
		assertEquals(FPMainFrame.dictionary.getString("SaveDataChecker.Saving.ok"), answer());
		// The predicate ignores the window and waits until the Verify dialog is no longer showing.
		await(JFrame.class, w -> !verify.isShowing());
		assertArrayEquals(data, Files.readAllBytes(plain.toPath()));
		assertFalse(dir.resolve("signed_nota.txt").toFile().exists()); // the shown copy is removed
	}

	/** Sign and encrypt of the toolbar: signed with the token's key, then encrypted for the store recipient. */
	@Test
	void fileSignedThenEncrypted() throws Exception {
		byte[] data = "contratto".getBytes(StandardCharsets.UTF_8);
		File plain = dir.resolve("contratto.txt").toFile();
		Files.write(plain.toPath(), data);
		// Signing and encryption share one wizard: choose the file, add the token's credential as
		// signer, go forward, then pick the store recipient.
		SwingUtilities.invokeLater(frame::signCiphWizard);
		choose(plain);
		SignDialog wizard = await(SignDialog.class, w -> w.jPanelSignersList != null && w.jPanelSignersList.jButtonAddSigner.isEnabled());
		// The combo is set by the index of ALIAS in the wizard's credential list, so the signer is
		// the key imported by the setup.
		SwingUtilities.invokeAndWait(() -> wizard.jPanelSignersList.jComboBoxCred.setSelectedIndex(wizard.jPanelSignersList.credentials.indexOf(ALIAS)));
		SwingUtilities.invokeLater(wizard.jPanelSignersList.jButtonAddSigner::doClick);
		// Going forward is only possible once the new signer is in the list.
		await(SignDialog.class, w -> w.jPanelSignersList.hasNewSigners() && w.jButtonForward.isEnabled());
		SwingUtilities.invokeLater(wizard.jButtonForward::doClick);
		await(SignDialog.class, w -> w.jPanelRecipientsList != null && w.jPanelRecipientsList.certificates.size() > 0);
		SwingUtilities.invokeAndWait(() -> {
			CipherList list = wizard.jPanelRecipientsList;
			for (int i = 0; i < list.certificates.size(); i++)
				if (((CertDBItem) list.certificates.get(i)).getName().contains("Anna Bianchi"))
					list.jTableCertificatesList.setRowSelectionInterval(i, i);
			list.addRecipient();
			wizard.jButtonSave.doClick();
		});
		assertEquals(FPMainFrame.dictionary.getString("CipherList.Saving.ok"), answer());
		// The signed ".p7m" name is kept inside the ".p7e" name.
		File p7e = dir.resolve("contratto.txt.p7m.p7e").toFile(); // a signed envelope inside
		CMSEnvelopedData env = new CMSEnvelopedData(Files.readAllBytes(p7e.toPath()));
		// The envelope is opened with the recipient's key, then its content is parsed as signed
		// data. It is verified against the same certificate, because the token's signing key is
		// the recipient's.
		byte[] signed = env.getRecipientInfos().get(new JceKeyTransRecipientId(recipient))
				.getContent(new JceKeyTransEnvelopedRecipient(recipientKeys.getPrivate()));
		CMSSignedData p7m = new CMSSignedData(signed);
		SignerInformation si = p7m.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(recipient)));
		assertArrayEquals(data, (byte[]) p7m.getSignedContent().getContent());
	}

	/** Recipient-list encryption of the menu, the list served by the recipients stand-in. */
	@Test
	void fileEncryptedForARecipientOfTheServiceList() throws Exception {
		byte[] data = "offerta".getBytes(StandardCharsets.UTF_8);
		File plain = dir.resolve("offerta.txt").toFile();
		Files.write(plain.toPath(), data);
		// The service serves the certificates found in this folder, here only the recipient's;
		// port 0 lets it pick a free one, read back with getPort.
		Files.createDirectories(dir.resolve("recipients"));
		Files.write(dir.resolve("recipients/anna.cer"), recipient.getEncoded());
		RecipientServer service = new RecipientServer(dir.resolve("recipients").toFile(), 0);
		// The configured URL is saved and pointed at the local service, then restored in finally.
		String url = FPMainFrame.cfg.getElement("encrypt.recipient.rest.url");
		FPMainFrame.cfg.setElement("encrypt.recipient.rest.url", "http://127.0.0.1:" + service.getPort() + "/encryptorinfo/recipients.json");
		VerEncryptUI[] ui = { null };
		try {
			SwingUtilities.invokeLater(frame::encryptRecipient);
			// Any showing list window passes the check.
			ui[0] = await(VerEncryptUI.class, w -> true);
			SwingUtilities.invokeAndWait(() -> {
				JList<?> list = StartDriver.find(ui[0], JList.class);
				// The list must hold exactly one entry, the recipient's common name, which is then
				// selected.
				assertEquals(1, list.getModel().getSize());
				assertEquals("Anna Bianchi", list.getModel().getElementAt(0));
				list.setSelectedIndex(0);
			});
			// The encrypt button is found by its translated label, because VerEncryptUI offers no
			// field for it.
			SwingUtilities.invokeLater(button(ui[0], FPMainFrame.dictionary.getString("VerEncryptUI.encrypt.button"))::doClick);
			choose(plain);
			// The final message must end with the path of the envelope written beside the chosen
			// file.
			assertTrue(answer().endsWith(plain.getPath() + ".p7e"));
		} finally {
			FPMainFrame.cfg.setElement("encrypt.recipient.rest.url", url);
			service.stop();
			if (ui[0] != null) SwingUtilities.invokeAndWait(ui[0]::dispose);
		}
		CMSEnvelopedData env = new CMSEnvelopedData(Files.readAllBytes(dir.resolve("offerta.txt.p7e")));
		RecipientInformation info = env.getRecipientInfos().get(new JceKeyTransRecipientId(recipient));
		assertArrayEquals(data, info.getContent(new JceKeyTransEnvelopedRecipient(recipientKeys.getPrivate())));
	}

	/** With the recipients service down, the list window does not open: the error is shown. */
	@Test
	void unreachableRecipientServiceIsReported() throws Exception {
		int closed;
		// The server socket is opened on a free port and closed at once, so that port very likely
		// has nothing listening and connections are refused.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String url = FPMainFrame.cfg.getElement("encrypt.recipient.rest.url");
		FPMainFrame.cfg.setElement("encrypt.recipient.rest.url", "http://127.0.0.1:" + closed + "/encryptorinfo/recipients.json");
		try {
			SwingUtilities.invokeLater(frame::encryptRecipient);
			// The error text must carry the refused connection, and no list window may be left
			// open.
			assertTrue(answer().contains("Connection refused"));
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) assertFalse(w instanceof VerEncryptUI && w.isShowing());
			});
		} finally {
			FPMainFrame.cfg.setElement("encrypt.recipient.rest.url", url);
		}
	}
}
