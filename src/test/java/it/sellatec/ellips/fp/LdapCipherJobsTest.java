package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;


/**
 * Encryption for a recipient found in an LDAP directory (CiphDialogLDAP, CipherListLDAP,
 * CiphLdapSearchCertWK, CiphChecker): the profile's cipher LDAP server is an in-memory directory
 * on a free localhost port, whose entry holds an encryption certificate of a CA in the session's
 * certificate store; the recipient's key is only in this test, which opens the envelope. The
 * certificate store's search of the same directory (LdapImportCertDialog) is here too.
 */
class LdapCipherJobsTest {

	static final String BASE = "o=Stand-in,c=IT";
	static final String SERVER = "Rubrica cifratura";

	static InMemoryDirectoryServer ds;
	static FPMainFrame frame;
	static KeyPair recipientKeys;
	static X509Certificate recipient;
	/** What a test does while the directory takes a search request, if anything. */
	static volatile Runnable onSearch;

	@TempDir
	Path dir;

	@BeforeAll
	static void directory() throws Exception {
		frame = StartDriver.session();
		CipherJobsTest.recipientInStoreAndToken(); // the user's own encryption certificate
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair ca = kpg.generateKeyPair();
		recipientKeys = kpg.generateKeyPair();
		X500Name caName = new X500Name("CN=Directory CA,O=Stand-in,C=IT");
		long now = System.currentTimeMillis();
		X509Certificate caCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName,
				BigInteger.ONE, new Date(now - 60_000), new Date(now + 86_400_000L), caName, ca.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
				.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(ca.getPublic()))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		recipient = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName,
				BigInteger.TEN, new Date(now - 60_000), new Date(now + 86_400_000L),
				new X500Name("CN=Luca Verdi,O=Stand-in,C=IT"), recipientKeys.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.keyAgreement))
				.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caCert))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
		// the CA in the store, as ImportCDBCertWK adds it
		if (FPMainFrame.cdb.contains(caCert.getEncoded()) == null) {
			FPMainFrame.cdb.add(FPMainFrame.cdb.canImport(caCert.getEncoded()));
			FPMainFrame.cdb.store();
		}
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		cfg.setSchema(null);
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
				Runnable r = onSearch;
				if (r != null) r.run();
			}
		});
		ds = new InMemoryDirectoryServer(cfg);
		ds.add(new Entry(BASE, new Attribute("objectClass", "organization"), new Attribute("o", "Stand-in")));
		ds.add(new Entry("cn=Luca Verdi," + BASE, new Attribute("objectClass", "person", "inetOrgPerson"),
				new Attribute("cn", "Luca Verdi"), new Attribute("sn", "Verdi"), new Attribute("mail", "luca.verdi@example.org"),
				new Attribute("userCertificate;binary", recipient.getEncoded())));
		ds.startListening();
		// the profile's server list and its cipher server, as LdapServerPropDialog writes them
		FPMainFrame.ldapdb.setProperty(SERVER, "url", "ldap://127.0.0.1");
		FPMainFrame.ldapdb.setProperty(SERVER, "port", String.valueOf(ds.getListenPort()));
		FPMainFrame.ldapdb.setProperty(SERVER, "path", BASE);
		FPMainFrame.cfg.setElement("ldap.cipher.certificates.server", SERVER);
	}

	@AfterAll
	static void stop() throws Exception {
		CipherJobsTest.releaseToken();
		FPMainFrame.ldapdb.removeObject(SERVER);
		FPMainFrame.cfg.setElement("ldap.cipher.certificates.server", "");
		ds.shutDown(true);
	}

	@Test
	void fileEncryptedForARecipientFoundInTheDirectory() throws Exception {
		byte[] data = "verbale riservato".getBytes(StandardCharsets.UTF_8);
		File plain = dir.resolve("verbale.txt").toFile();
		Files.write(plain.toPath(), data);
		CiphDialogLDAP wizard = wizardWithTheDirectoryRecipient(plain);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(1, wizard.jPanelRecipientsList.countRecipients());
			wizard.jButtonSave.doClick();
		});
		assertEquals(FPMainFrame.dictionary.getString("CipherList.Saving.ok"), CipherJobsTest.answer());

		CMSEnvelopedData env = new CMSEnvelopedData(Files.readAllBytes(dir.resolve("verbale.txt.p7e")));
		assertEquals(2, env.getRecipientInfos().size()); // the user and the recipient
		assertFalse(plain.exists()); // the original is deleted, as the dialog's box says
		RecipientInformation info = env.getRecipientInfos().get(new JceKeyTransRecipientId(recipient));
		assertArrayEquals(data, info.getContent(new JceKeyTransEnvelopedRecipient(recipientKeys.getPrivate())));
	}

	@Test
	void unreachableServerIsReportedAndNothingIsEncrypted() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		File plain = dir.resolve("bozza.txt").toFile();
		Files.write(plain.toPath(), "bozza".getBytes(StandardCharsets.UTF_8));
		FPMainFrame.ldapdb.setProperty(SERVER, "port", String.valueOf(closed));
		CiphDialogLDAP[] wizard = { null };
		try {
			SwingUtilities.invokeLater(() -> frame.ciphLDAPWizard(plain.getPath(), false));
			wizard[0] = CipherJobsTest.await(CiphDialogLDAP.class, w -> w.jPanelRecipientsList.jTextFieldSEPath.getText().endsWith(".p7e"));
			CipherListLDAP list = wizard[0].jPanelRecipientsList;
			SwingUtilities.invokeAndWait(() -> {
				list.jTextFieldCondition1.setText("Verdi");
				list.jButtonFind.doClick();
			});
			String msg = CipherJobsTest.answer();
			assertEquals(ApiMessages.getMsg(90002, null), msg); // the connection error, not a result
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(0, list.jTableEntries.getRowCount());
				assertFalse(wizard[0].jButtonSave.isEnabled());
			});
		} finally {
			FPMainFrame.ldapdb.setProperty(SERVER, "port", String.valueOf(ds.getListenPort()));
			if (wizard[0] != null) SwingUtilities.invokeAndWait(wizard[0].jButtonCancel::doClick);
		}
		assertTrue(plain.exists());
		assertFalse(dir.resolve("bozza.txt.p7e").toFile().exists());
	}

	/**
	 * "Delete original" ticked with the token logged out: the software token opens no public
	 * session, which is reported once, and nothing is encrypted.
	 */
	@Test
	void tokenWithoutPublicSessionIsReportedOnceAndNothingIsEncrypted() throws Exception {
		File plain = dir.resolve("nota.txt").toFile();
		Files.write(plain.toPath(), "nota".getBytes(StandardCharsets.UTF_8));
		FPMainFrame.cps.logout();
		CiphDialogLDAP[] wizard = { null };
		try {
			wizard[0] = wizardWithTheDirectoryRecipient(plain);
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(wizard[0].jCheckBoxDeleteOrig.isSelected());
				wizard[0].jButtonSave.doClick();
			});
			java.util.List<String> seen = new java.util.ArrayList<>();
			seen.add(PaneAnswerer.answer(JOptionPane.OK_OPTION, 20_000));
			try {
				while (seen.size() < 5) seen.add(PaneAnswerer.answer(JOptionPane.OK_OPTION, 3_000));
			} catch (AssertionError none) {
				// no further message
			}
			assertEquals(java.util.Arrays.asList(ApiMessages.getMsg(1004, "openPublicSession not supported")), seen);
		} finally {
			if (wizard[0] != null) SwingUtilities.invokeAndWait(wizard[0].jButtonCancel::doClick);
			FPMainFrame.cps.login(CipherJobsTest.PIN);
		}
		assertTrue(plain.exists());
		assertFalse(dir.resolve("nota.txt.p7e").toFile().exists());
	}

	/** The encryption wizard for plain, with the recipient found in the directory (Verdi) added. */
	private static CiphDialogLDAP wizardWithTheDirectoryRecipient(File plain) throws Exception {
		SwingUtilities.invokeLater(() -> frame.ciphLDAPWizard(plain.getPath(), false));
		CiphDialogLDAP wizard = CipherJobsTest.await(CiphDialogLDAP.class, w -> w.jPanelRecipientsList.jTextFieldSEPath.getText().endsWith(".p7e"));
		CipherListLDAP list = wizard.jPanelRecipientsList;
		SwingUtilities.invokeAndWait(() -> {
			list.jComboBoxCondition1.setSelectedItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_CONTAIN"));
			list.jTextFieldCondition1.setText("Verdi");
			list.jButtonFind.doClick();
		});
		CipherJobsTest.await(CiphDialogLDAP.class, w -> list.jTableEntries.getRowCount() == 1);
		SwingUtilities.invokeAndWait(() -> {
			list.jTableEntries.setRowSelectionInterval(0, 0);
			list.jButtonAddLDAP.doClick();
		});
		return wizard;
	}

	/** A folder (with a subfolder) encrypted file by file for the directory's recipient. */
	@Test
	void folderEncryptedForARecipientFoundInTheDirectory() throws Exception {
		byte[] a = "primo".getBytes(StandardCharsets.UTF_8), b = "secondo".getBytes(StandardCharsets.UTF_8);
		Files.createDirectories(dir.resolve("sotto"));
		Files.write(dir.resolve("a.txt"), a);
		Files.write(dir.resolve("sotto/b.txt"), b);
		SwingUtilities.invokeLater(() -> frame.ciphDirLDAPWizard(dir.toString(), false, false));
		CiphDialogLDAP wizard = CipherJobsTest.await(CiphDialogLDAP.class, w -> w.jPanelRecipientsList.jButtonFind.isEnabled());
		CipherListLDAP list = wizard.jPanelRecipientsList;
		SwingUtilities.invokeAndWait(() -> {
			list.jComboBoxCondition1.setSelectedItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_CONTAIN"));
			list.jTextFieldCondition1.setText("Verdi");
			list.jButtonFind.doClick();
		});
		CipherJobsTest.await(CiphDialogLDAP.class, w -> list.jTableEntries.getRowCount() == 1);
		SwingUtilities.invokeAndWait(() -> {
			list.jTableEntries.setRowSelectionInterval(0, 0);
			list.jButtonAddLDAP.doClick();
			wizard.jButtonSave.doClick();
		});
		assertEquals(FPMainFrame.dictionary.getString("CipherList.Saving.dir.ok"), CipherJobsTest.answer());
		for (Object[] f : new Object[][] { { "a.txt", a }, { "sotto/b.txt", b } }) {
			assertFalse(dir.resolve((String) f[0]).toFile().exists());
			CMSEnvelopedData env = new CMSEnvelopedData(Files.readAllBytes(dir.resolve(f[0] + ".p7e")));
			assertArrayEquals((byte[]) f[1], env.getRecipientInfos().get(new JceKeyTransRecipientId(recipient))
					.getContent(new JceKeyTransEnvelopedRecipient(recipientKeys.getPrivate())));
		}
	}

	/**
	 * The certificate store's import from the directory (LdapImportCertDialog, LdapSearchCertWK):
	 * the search stopped while the directory is answering ends in error 90020, which is shown and
	 * the dialog is reset.
	 */
	@Test
	void importSearchInterruptedWhileTheDirectoryAnswersIsReported() throws Exception {
		LdapImportCertDialog d = importDialog();
		onSearch = () -> {
			d.searchWK.interrupt(); // as the Stop button does
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// the answer goes sooner
			}
		};
		try {
			SwingUtilities.invokeAndWait(d.jButtonFind::doClick);
			// the directory library's text: the messages have none of their own for 90020
			assertEquals(ApiMessages.getMsg(90020, "Interrupted LDAP operation"), CipherJobsTest.answer());
			CipherJobsTest.await(LdapImportCertDialog.class, w -> w == d && w.jLabelOperation.getText().trim().isEmpty());
		} finally {
			closeImport(d);
		}
	}

	/** The same search stopped while the entries found are being added: the stop is shown. */
	@Test
	void importSearchInterruptedWhileAddingTheEntriesIsReported() throws Exception {
		LdapImportCertDialog d = importDialog();
		LdapSearchCertWK wk = d.searchWK;
		// the worker's job on a thread of the test: the stop set on the worker reaches its own
		// checks once the directory has answered, and not the wait for the answer
		onSearch = wk::interrupt;
		try {
			PaneAnswerer.start(() -> {
				wk.run();
				return null;
			});
			assertEquals(FPMainFrame.dictionary.getString("LdapImportCertDialog.Interrupted.message"), CipherJobsTest.answer());
			CipherJobsTest.await(LdapImportCertDialog.class, w -> w == d && w.jLabelOperation.getText().trim().isEmpty());
		} finally {
			closeImport(d);
		}
	}

	/** The import dialog of the certificate store, set to search the test server for "Verdi". */
	private static LdapImportCertDialog importDialog() throws Exception {
		SwingUtilities.invokeLater(() -> new LdapImportCertDialog((JDialog) null).setVisible(true));
		LdapImportCertDialog d = CipherJobsTest.await(LdapImportCertDialog.class, w -> true);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(SERVER, d.getSelectedServer());
			d.jComboBoxCondition1.setSelectedItem(FPMainFrame.dictionary.getString("LdapImportCertDialog.Condition.OP_CONTAIN"));
			d.jTextFieldCondition1.setText("Verdi");
		});
		return d;
	}

	private static void closeImport(LdapImportCertDialog d) throws Exception {
		onSearch = null;
		SwingUtilities.invokeAndWait(() -> {
			d.jButtonClose.doClick();
			d.dispose();
		});
	}
}
