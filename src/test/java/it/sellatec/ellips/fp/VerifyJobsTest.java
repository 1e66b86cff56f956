package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.generator.ASiCGenerator;
import it.sellatec.ellips.capi.asic.generator.ASiCGeneratorOptions;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ByteOutputHandler;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.SignatureOptions;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.OcspCrlServer;
import zalmeno.validator.TestPki;
import stubs.tsa.TsaServer;

/**
 * The verify jobs of the desktop program: a CAdES .p7m signed with a key
 * of a test CA kept in the profile's certificate store (the CA's CRL/OCSP stand-in on localhost) is verified from the menu (VerifyDialog, InputSignedFileChecker,
 * TreeSign), from the command line (-V, -VDIR), its PDF report is written (ReportWK,
 * ReportPDFGenerate), and a folder is verified (VerifyDirDialog, VerifyDirChecker,
 * vol.Validator.verifyMultipleV3).
 */
class VerifyJobsTest {

	static final byte[] DATA = "documento da verificare\n".getBytes(StandardCharsets.UTF_8);

	@TempDir
	static File dir;
	static FPMainFrame frame;
	static OcspCrlServer ca;
	static File p7m;

	@BeforeAll
	static void signedFileOfATrustedCa() throws Exception {
		frame = StartDriver.session();
		ca = trustedCa("CN=Verify Jobs Test CA,O=Stand-in,C=IT");
		// before any CRL of the CA is fetched (the validator keeps it till its next update)
		ca.revoke(BigInteger.valueOf(7));
		p7m = p7m(ca, new File(dir, "doc.txt.p7m"), BigInteger.valueOf(2));
	}

	@AfterAll
	static void stop() {
		if (ca != null)
			ca.close();
	}

	/**
	 * A test CA with its CRL/OCSP stand-in on localhost, imported in the profile's certificate
	 * store as the certificate store dialog does; the validator then reads the store again, as
	 * after the settings dialog.
	 */
	static OcspCrlServer trustedCa(String dn) throws Exception {
		Object[] caKey = OcspCrlServer.newCa(dn);
		OcspCrlServer server = new OcspCrlServer((X509Certificate) caKey[0], (PrivateKey) caKey[1]);
		server.start(0);
		FPMainFrame.cdb.add(new CertDBItem(null, ((X509Certificate) caKey[0]).getEncoded()));
		FPMainFrame.cdb.store();
		assertTrue(FPMainFrame.updateArubaSignConf());
		return server;
	}

	/**
	 * A CAdES-BES .p7m of DATA (SHA-256, signing-certificate-v2) by a new certificate of the test
	 * CA. Made by BouncyCastle: the one token of the JVM (Token's static device) is the program's.
	 */
	static File p7m(OcspCrlServer ca, File f, BigInteger serial) throws Exception {
		return p7m(ca, f, serial, true);
	}

	/** The same signature, the document inside it or (attached false) apart. */
	static File p7m(OcspCrlServer ca, File f, BigInteger serial, boolean attached) throws Exception {
		Object[] user = ca.issue("CN=Mario Rossi,O=Stand-in,C=IT", serial);
		X509Certificate cert = (X509Certificate) user[0];
		byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
		Attribute signingCert = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2(certHash))));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(new DERSet(signingCert))))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) user[1]), cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		Files.write(f.toPath(), gen.generate(new CMSProcessableByteArray(DATA), attached).getEncoded());
		return f;
	}

	// ---------------------------------------------------------------- jobs

	/**
	 * Menu File > Verify: the file chooser, then the verify dialog shows one valid signer; End
	 * saves the signed document next to the .p7m (SaveDataChecker).
	 */
	@Test
	void verifyFromTheMenuShowsAValidSigner() throws Exception {
		SwingUtilities.invokeLater(frame::verifyWizard);
		chooseFile(p7m);
		VerifyDialog d = verifiedDialog();
		try {
			List<TreeSign.SignEntry> signers = signers(d);
			assertEquals(1, signers.size());
			assertTrue(signers.get(0).isSignValid());
			assertEquals("Mario Rossi", signers.get(0).getName());
			SwingUtilities.invokeLater(d.jButtonForward::doClick);
			assertEquals(FPMainFrame.dictionary.getString("SaveDataChecker.Saving.ok"), answerMessage());
			assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "doc.txt").toPath()));
		} finally {
			close(d);
		}
	}

	/**
	 * -V file: the same dialog, which ends the program when closed; its PDF report (ReportWK)
	 * names the signer, whose certificate is trusted through the CA in the profile's store.
	 */
	@Test
	void commandLineVerifyAndItsReport() throws Exception {
		SwingUtilities.invokeLater(() -> frame.cmdFileVerify(p7m.getPath()));
		VerifyDialog d = verifiedDialog();
		try {
			assertTrue(d.exitOnTermination);
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) d.jPanelSignerList.treeTable.getTree().getModel().getRoot();
			File report = new File(dir, "doc.txt.p7m" + ReportPDFGenerate.reportSuffix);
			InProgressDialog[] progress = new InProgressDialog[1];
			SwingUtilities.invokeAndWait(() -> progress[0] = new InProgressDialog(frame, "report", "report"));
			ReportWK worker = new ReportWK(progress[0], p7m.getPath(), report.getPath(), root);
			SwingUtilities.invokeLater(() -> { // as VerifySignList.saveReport does
				worker.start();
				progress[0].setVisible(true);
			});
			String msg = answerMessage();
			SwingUtilities.invokeAndWait(progress[0]::dispose);
			assertTrue(report.length() > 0, msg);
			String text;
			try (PDDocument doc = PDDocument.load(report)) {
				text = new PDFTextStripper().getText(doc);
			}
			assertTrue(text.contains("Mario Rossi"), text);
			assertTrue(text.contains(FPMainFrame.dictionary.getString("Report.cert.trusted")), text);
		} finally {
			SwingUtilities.invokeAndWait(d::dispose); // closing it would end the program
		}
	}

	/**
	 * The report of a signer whose CA is not in the store: its certificate is reported not valid
	 * (the tree of the signers made by TreeSign as the verify dialog does).
	 */
	@Test
	void reportOfAnUntrustedSigner() throws Exception {
		Object[] other = OcspCrlServer.newCa("CN=Untrusted Test CA,O=Stand-in,C=IT");
		OcspCrlServer untrusted = new OcspCrlServer((X509Certificate) other[0], (PrivateKey) other[1]);
		untrusted.start(0);
		File f;
		try {
			f = p7m(untrusted, new File(dir, "untrusted.txt.p7m"), BigInteger.valueOf(2));
		} finally {
			untrusted.close();
		}
		SignEnvelope se = new SignEnvelope();
		se.load(f.getPath());
		TreeSign tree = new TreeSign();
		tree.createTree(tree.getRoot(), se);
		File report = new File(dir, "untrusted" + ReportPDFGenerate.reportSuffix);
		InProgressDialog[] progress = new InProgressDialog[1];
		SwingUtilities.invokeAndWait(() -> progress[0] = new InProgressDialog(frame, "report", "report"));
		ReportWK worker = new ReportWK(progress[0], f.getPath(), report.getPath(), tree.getRoot());
		SwingUtilities.invokeLater(() -> {
			worker.start();
			progress[0].setVisible(true);
		});
		answerMessage();
		SwingUtilities.invokeAndWait(progress[0]::dispose);
		se.free();
		String text;
		try (PDDocument doc = PDDocument.load(report)) {
			text = new PDFTextStripper().getText(doc);
		}
		assertTrue(text.contains(FPMainFrame.dictionary.getString("Report.cert.not.valid")), text);
		assertFalse(text.contains(FPMainFrame.dictionary.getString("Report.cert.trusted")), text);
	}

	/** A PAdES PDF and a XAdES XML dropped on the window: one valid signer each (SignedPDF, SignedXMLEnvelope). */
	@Test
	void signedPdfAndXmlAreVerified() throws Exception {
		TestPki pki = new TestPki("Verify Jobs");
		File pdf = new File(dir, "doc.pdf");
		Files.write(pdf.toPath(), pki.pades(TestPki.pdf()));
		File xml = new File(dir, "doc.xml");
		Files.write(xml.toPath(), pki.xades("<doc><text>documento</text></doc>"));
		for (File f : new File[] { pdf, xml }) {
			SwingUtilities.invokeLater(() -> frame.verifyWizard(f.getPath()));
			VerifyDialog d = verifiedDialog();
			try {
				List<TreeSign.SignEntry> signers = signers(d);
				assertEquals(1, signers.size(), f.getName());
				assertTrue(signers.get(0).isSignValid(), f.getName());
				assertEquals("Mario Rossi", signers.get(0).getName(), f.getName());
			} finally {
				close(d);
			}
		}
	}

	/**
	 * An ASiC-E container (two documents, a CAdES signature over its manifest) dropped on the
	 * window: vol.Validator.verifyASiC (InputSignedFileChecker) gives its signer, valid.
	 */
	@Test
	void asicContainerIsVerified() throws Exception {
		Object[] user = ca.issue("CN=Mario Rossi,O=Stand-in,C=IT", BigInteger.valueOf(9));
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("signer", (PrivateKey) user[1], "pwd".toCharArray(), new X509Certificate[] { (X509Certificate) user[0] });
		ASiCGeneratorOptions options = new ASiCGeneratorOptions();
		options.getAsicOpts().setFormat(ASiCConst.ASIC_FORMAT.EXTENDED);
		options.getAsicOpts().setSignatureType(ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
		for (String doc : new String[] { "uno.txt", "due.txt" }) {
			SignatureOptions opts = new SignatureOptions();
			opts.setKeyStore(ks);
			opts.setAlias("signer");
			opts.setKeyStorePassword("pwd");
			opts.setInput(new ByteInputHandler(DATA, doc));
			opts.setSignatureMode(SignatureMode.DETACHED);
			opts.setSignatureLevel(SignatureLevel.BES);
			opts.setDigestAlgorithm(DigestAlgorithm.SHA256);
			options.getSignEntriesOptions().add(opts);
		}
		ByteOutputHandler out = new ByteOutputHandler("docs.asice");
		options.setOutDoc(out);
		new ASiCGenerator().pack(options);
		File asice = new File(dir, "docs.asice");
		Files.write(asice.toPath(), out.getData());

		SwingUtilities.invokeLater(() -> frame.verifyWizard(asice.getPath()));
		VerifyDialog d = window(VerifyDialog.class, w -> w.status == 6 && w.isAsicE());
		try {
			assertEquals(1, d.getVerifyData().getSigner().size());
			assertTrue(d.getVerifyData().getSigner().get(0).isSignatureValid());
		} finally {
			close(d);
		}
	}

	/** A signature without its document: the document is asked for, then the signer is valid. */
	@Test
	void detachedSignatureAsksForItsDocument() throws Exception {
		File data = new File(dir, "detached.txt");
		Files.write(data.toPath(), DATA);
		File p7s = p7m(ca, new File(dir, "detached.txt.p7m"), BigInteger.valueOf(8), false);
		SwingUtilities.invokeLater(() -> frame.verifyWizard(p7s.getPath()));
		chooseFile(data);
		VerifyDialog d = verifiedDialog();
		try {
			assertTrue(signers(d).get(0).isSignValid());
			assertFalse(d.jButtonForward.isEnabled()); // nothing to save from a detached signature
		} finally {
			close(d);
		}
	}

	/** A changed content (a file dropped on the window): the signer is listed, its signature not valid. */
	@Test
	void alteredContentGivesAnInvalidSigner() throws Exception {
		File altered = altered(p7m, "altered.txt.p7m");
		SwingUtilities.invokeLater(() -> frame.verifyWizard(altered.getPath()));
		VerifyDialog d = verifiedDialog();
		try {
			List<TreeSign.SignEntry> signers = signers(d);
			assertEquals(1, signers.size());
			assertFalse(signers.get(0).isSignValid());
		} finally {
			close(d);
		}
	}

	/**
	 * An empty file, a file that is not signed and a PDF that cannot be read are refused with a
	 * message, no dialog stays.
	 */
	@Test
	void emptyAndUnsignedFilesAreRefused() throws Exception {
		File empty = new File(dir, "empty.txt.p7m");
		Files.write(empty.toPath(), new byte[0]);
		SwingUtilities.invokeLater(() -> frame.verifyWizard(empty.getPath()));
		assertEquals(FPMainFrame.dictionary.getString("InputFile.isEmpty"), answerMessage());
		waitFor(() -> !showing(VerifyDialog.class), "the verify dialog to close");
		File plain = new File(dir, "plain.txt.p7m");
		Files.write(plain.toPath(), DATA);
		SwingUtilities.invokeLater(() -> frame.verifyWizard(plain.getPath()));
		assertFalse(answerMessage().isEmpty());
		waitFor(() -> !showing(VerifyDialog.class), "the verify dialog to close");
		File pdf = new File(dir, "broken.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4 not a pdf".getBytes(StandardCharsets.US_ASCII));
		SwingUtilities.invokeLater(() -> frame.verifyWizard(pdf.getPath()));
		assertEquals(FPMainFrame.dictionary.getString("InputSignedFileChecker.NoSign"), answerMessage());
		waitFor(() -> !showing(VerifyDialog.class), "the verify dialog to close");
	}

	/** Menu Verify fingerprints: the chosen file goes to the verify dialog. */
	@Test
	void verifyFingerprints() throws Exception {
		SwingUtilities.invokeLater(frame::verifyFingerprints);
		chooseFile(p7m);
		VerifyDialog d = verifiedDialog();
		try {
			assertTrue(signers(d).get(0).isSignValid());
		} finally {
			close(d);
		}
	}

	/**
	 * Menu Verify folder and -VDIR: each signed file of the folder gets its row from
	 * vol.Validator.verifyMultipleV3; a changed one and one of a revoked certificate are not valid,
	 * a file that is not signed has no validity, a XAdES file gets its signer.
	 */
	@Test
	void verifyAFolder() throws Exception {
		File folder = new File(dir, "folder");
		folder.mkdirs();
		Files.copy(p7m.toPath(), new File(folder, "a.txt.p7m").toPath());
		altered(p7m, "folder/b.txt.p7m");
		Thread.sleep(1100); // signed in a later second than the revocation
		p7m(ca, new File(dir, "folder/c.txt.p7m"), BigInteger.valueOf(7));
		Files.write(new File(folder, "d.pdf").toPath(), "%PDF-1.4 not a pdf".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(folder, "e.xml").toPath(), new TestPki("Verify Jobs").xades("<doc><text>documento</text></doc>"));

		SwingUtilities.invokeLater(frame::verifyDirectory);
		chooseFile(folder);
		VerifyDirDialog d = folderVerified(5);
		try {
			assertEquals(Boolean.TRUE, row(d, "a.txt.p7m").isSignValid());
			assertEquals("Mario Rossi", row(d, "a.txt.p7m").getName());
			assertEquals(Boolean.FALSE, row(d, "b.txt.p7m").isSignValid());
			assertEquals(Boolean.FALSE, row(d, "c.txt.p7m").isSignValid());
			assertFalse(Boolean.TRUE.equals(row(d, "d.pdf").isSignValid()));
		} finally {
			close(d);
		}

		// -VDIR: the same folder given on the command line (closing that dialog ends the program,
		// so it is only disposed here)
		SwingUtilities.invokeLater(() -> frame.cmdVerifyDir(folder.getPath() + File.separator));
		VerifyDirDialog cmd = folderVerified(5);
		try {
			assertEquals(Boolean.TRUE, row(cmd, "a.txt.p7m").isSignValid());
			assertEquals("Mario Rossi", row(cmd, "e.xml").getName()); // a XAdES signature without time-stamp
		} finally {
			SwingUtilities.invokeAndWait(cmd::dispose);
		}
	}

	/** The folder dialog of the legacy UI: Save of a .p7m row writes its signed content, not the envelope. */
	@Test
	void saveTheContentOfAFolderRow() throws Exception {
		File folder = new File(dir, "legacy");
		folder.mkdirs();
		Files.copy(p7m.toPath(), new File(folder, "a.txt.p7m").toPath());
		boolean legacy = FPMainFrame.bLegacyUI;
		FPMainFrame.bLegacyUI = true;
		try {
			SwingUtilities.invokeLater(frame::verifyDirectory);
			chooseFile(folder);
			VerifyDirDialog d = folderVerified(1);
			try {
				SwingUtilities.invokeAndWait(() -> d.treeTable.setRowSelectionInterval(0, 0));
				SwingUtilities.invokeLater(TokenJobsTest.button(d, "VerifyDialog.ButtonSave.label")::doClick);
				File saved = new File(dir, "a-saved.txt");
				chooseFile(saved);
				answerMessage(); // saved
				assertArrayEquals(DATA, Files.readAllBytes(saved.toPath()));
			} finally {
				close(d);
			}
		} finally {
			FPMainFrame.bLegacyUI = legacy;
		}
	}

	/** A folder that does not exist: a warning, no folder dialog. */
	@Test
	void missingFolderIsReported() throws Exception {
		SwingUtilities.invokeLater(() -> frame.verifyDirectory(new File(dir, "none").getPath(), false));
		assertEquals(FPMainFrame.dictionary.getString("VerifyDialog.Directory.DirNotFound"), answerMessage());
		assertFalse(showing(VerifyDirDialog.class));
	}

	// ---------------------------------------------------------------- helpers

	/** A copy of the .p7m with one byte of its content changed. */
	static File altered(File from, String name) throws Exception {
		byte[] p = Files.readAllBytes(from.toPath());
		int at = new String(p, StandardCharsets.ISO_8859_1).indexOf(new String(DATA, StandardCharsets.ISO_8859_1));
		p[at] ^= 1;
		File f = new File(dir, name);
		Files.write(f.toPath(), p);
		return f;
	}

	/** A time-stamp response (RFC 3161) of the time-stamp stand-in for data. */
	static byte[] timeStampResponse(byte[] data) throws Exception {
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		gen.setCertReq(true);
		byte[] req = gen.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(data)).getEncoded();
		try (TsaServer tsa = new TsaServer(-1, -1)) {
			return tsa.respond(req);
		}
	}

	static VerifyDirDialog folderVerified(int rows) throws Exception {
		VerifyDirDialog d = window(VerifyDirDialog.class, w -> w.treeTable != null);
		waitFor(() -> ((verDirTableModel) d.treeTable.getModel()).data.size() == rows && d.isEnabled(), rows + " rows");
		return d;
	}

	static VerifiedDirEntry row(VerifyDirDialog d, String file) {
		for (Object o : ((verDirTableModel) d.treeTable.getModel()).data)
			if (((VerifiedDirEntry) o).getFile().equals(file))
				return (VerifiedDirEntry) o;
		throw new AssertionError("no row for " + file);
	}

	static boolean showing(Class<? extends Window> type) {
		boolean[] found = { false };
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					found[0] |= w.isShowing() && type.isInstance(w);
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return found[0];
	}

	// ----------------------------------------------------------------

	static void waitFor(BooleanSupplier cond, String what) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				StringBuilder open = new StringBuilder();
				for (Window w : Window.getWindows())
					if (w.isShowing()) {
						open.append(' ').append(w.getClass().getSimpleName());
						for (JOptionPane pane : all(w, JOptionPane.class, new ArrayList<>()))
							open.append('(').append(pane.getMessage()).append(')');
					}
				throw new AssertionError("timed out waiting for " + what + "; showing:" + open);
			}
			Thread.sleep(100);
		}
	}

	/** The first showing window of the type that passes the test, found on the event thread. */
	static <T extends Window> T window(Class<T> type, Predicate<T> test) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(() -> {
			try {
				SwingUtilities.invokeAndWait(() -> {
					for (Window w : Window.getWindows())
						if (w.isShowing() && type.isInstance(w) && test.test(type.cast(w))) {
							found.set(type.cast(w));
							return;
						}
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found.get() != null;
		}, type.getSimpleName());
		return found.get();
	}

	static <T> List<T> all(Component c, Class<T> type, List<T> into) {
		if (type.isInstance(c))
			into.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				all(child, type, into);
		return into;
	}

	/** Picks the file in the open file chooser. */
	static void chooseFile(File f) throws Exception {
		JDialog d = window(JDialog.class, w -> !all(w, JFileChooser.class, new ArrayList<>()).isEmpty());
		JFileChooser fc = all(d, JFileChooser.class, new ArrayList<>()).get(0);
		SwingUtilities.invokeLater(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/** Answers the message box that shows next with its first button; returns its text. */
	static String answerMessage() throws Exception {
		JDialog d = window(JDialog.class, w -> !all(w, JOptionPane.class, new ArrayList<>()).isEmpty());
		JOptionPane pane = all(d, JOptionPane.class, new ArrayList<>()).get(0);
		Object m = pane.getMessage();
		String text = m instanceof Object[] ? String.valueOf(((Object[]) m)[0]) : String.valueOf(m);
		JButton b = all(pane, JButton.class, new ArrayList<>()).get(0);
		SwingUtilities.invokeLater(b::doClick);
		return text;
	}

	/** The verify dialog once its signers are shown (status 6), the notice after it answered. */
	static VerifyDialog verifiedDialog() throws Exception {
		VerifyDialog d = window(VerifyDialog.class, w -> w.status == 6 || w.jPanelSignerList.treeTable != null);
		answerMessage(); // "check the signer's certificate" notice
		waitFor(() -> d.status == 6 && d.jButtonCancel.isEnabled(), "the end of the verification");
		return d;
	}

	static List<TreeSign.SignEntry> signers(VerifyDialog d) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) d.jPanelSignerList.treeTable.getTree().getModel().getRoot();
		List<TreeSign.SignEntry> list = new ArrayList<>();
		for (int i = 0; i < root.getChildCount(); i++)
			list.add((TreeSign.SignEntry) root.getChildAt(i));
		return list;
	}

	static void close(Window w) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			w.setVisible(false);
			w.dispose();
		});
	}
}
