package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.core.ProvUtils;
import zalmeno.validator.TestPki;

/**
 * The signing jobs of the desktop program (and the command-line options
 * -P7SIGN, -PDFSIGN, -SIGNDIR, -SIGNMULTI, -PDFSIGNMULTI, -XMLSIGNMULTI), driven through the
 * program's own windows and workers. The device is the session's software token (token.path =
 * the profile folder, file Ellips.tok): logged in with {@link #PIN}, it gets a TestPki signer
 * imported as the key manager's import does (Token.importPKCS12). The time-stamp jobs use the TSA
 * stand-in on a free port; the command-line options run in child JVMs ({@link SignCommandLine})
 * on the same profile, since the program ends them with System.exit.
 */
class SignJobsTest {
	static final String PIN = "12345678";
	static final String ALIAS = "signjobs";
	static FPMainFrame frame;
	static TestPki pki;
	static File dir;

	@BeforeAll
	static void token() throws Exception {
		frame = StartDriver.session();
		pki = new TestPki("SignJobs");
		dir = Files.createTempDirectory("signjobs").toFile();
		if (!FPMainFrame.cps.isLogged()) FPMainFrame.cps.login(PIN);
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("k", pki.signerKeys.getPrivate(), "p12".toCharArray(), new X509Certificate[] { pki.signerCert, pki.caCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "p12".toCharArray());
		FPMainFrame.cps.importPKCS12(ALIAS, out.toByteArray(), "p12", 0, 1, false);
	}

	/**
	 * Answers the program's windows as a user would until done holds (20 s at most): OK on each
	 * message (not on a progress monitor), the given file in each file chooser, and step (on the
	 * event thread) for the rest. Returns the messages shown.
	 */
	static List<String> drive(BooleanSupplier done, File choose, Runnable step) throws Exception {
		List<String> messages = answered = new ArrayList<>();
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(300);
			boolean[] over = { false };
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (!w.isShowing() || !(w instanceof JDialog)) continue;
					JOptionPane pane = StartDriver.find(w, JOptionPane.class);
					if (pane != null && !(pane.getMessage() instanceof Object[])) { // not a progress monitor
						messages.add(String.valueOf(pane.getMessage()));
						SwingUtilities.invokeLater(StartDriver.find(pane, AbstractButton.class)::doClick);
						return;
					}
					JFileChooser chooser = StartDriver.find(w, JFileChooser.class);
					if (chooser != null && choose != null) {
						chooser.setSelectedFile(choose);
						chooser.approveSelection();
						return;
					}
				}
				if (done.getAsBoolean()) over[0] = true;
				else if (step != null) step.run();
			});
			if (over[0]) return messages;
		}
		fail("the job did not end; messages: " + messages + "; windows:" + windows());
		return messages;
	}

	/** The messages answered so far by the running drive. */
	static List<String> answered;

	static boolean saved() {
		return answered.contains(FPMainFrame.dictionary.getString("SaveEnv.Saving.ok"));
	}

	static String windows() throws Exception {
		StringBuilder shown = new StringBuilder();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing()) shown.append(' ').append(w.getClass().getSimpleName());
		});
		return shown.toString();
	}

	static <T extends Window> T showing(Class<T> type) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && type.isInstance(w)) return type.cast(w);
		return null;
	}

	static File text(String name) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static SignerInformation verifiedSigner(File p7m, File data) throws Exception {
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(p7m.toPath()));
		assertArrayEquals(Files.readAllBytes(data.toPath()), (byte[]) cms.getSignedContent().getContent());
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(pki.signerCert)));
		return si;
	}

	static SignerInformation verifiedPdf(File pdf) throws Exception {
		try (org.apache.pdfbox.pdmodel.PDDocument signed = org.apache.pdfbox.pdmodel.PDDocument.load(pdf)) {
			org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature sig = signed.getLastSignatureDictionary();
			byte[] all = Files.readAllBytes(pdf.toPath());
			int[] range = sig.getByteRange();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			content.write(all, range[0], range[1]);
			content.write(all, range[2], range[3]);
			CMSSignedData cms = new CMSSignedData(new org.bouncycastle.cms.CMSProcessableByteArray(content.toByteArray()), sig.getContents(all));
			SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(pki.signerCert)));
			return si;
		}
	}

	/** Validates the XML signature of signed (detached references resolved in base) and returns its references. */
	static List<String> xmlReferences(File signed, File base) throws Exception {
		javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		org.w3c.dom.Document xmlSig = dbf.newDocumentBuilder().parse(signed);
		org.w3c.dom.Element sig = (org.w3c.dom.Element) xmlSig.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature").item(0);
		org.w3c.dom.NodeList props = xmlSig.getElementsByTagNameNS("*", "SignedProperties");
		for (int i = 0; i < props.getLength(); i++) ((org.w3c.dom.Element) props.item(i)).setIdAttribute("Id", true);
		javax.xml.crypto.dsig.dom.DOMValidateContext ctx = new javax.xml.crypto.dsig.dom.DOMValidateContext(pki.signerCert.getPublicKey(), sig);
		ctx.setBaseURI(base.toURI().toString());
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the references are local files
		javax.xml.crypto.dsig.XMLSignature xs = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		assertTrue(xs.validate(ctx));
		List<String> uris = new ArrayList<>();
		for (Object r : xs.getSignedInfo().getReferences()) uris.add(String.valueOf(((javax.xml.crypto.dsig.Reference) r).getURI()));
		return uris;
	}

	/** A file dropped on the main window is signed with the token's key into a .p7m. */
	@Test
	void signP7m() throws Exception {
		File doc = text("doc.txt");
		File p7m = new File(dir, "doc.txt.p7m");
		new Thread(() -> frame.signWizard(doc.getPath(), false)).start();
		List<String> messages = drive(() -> saved() && showing(JDialog.class) == null, null, null);
		assertEquals(1, messages.size(), messages.toString());
		verifiedSigner(p7m, doc);
	}

	/**
	 * Sign + time-stamp (toolbar), and a plain signature with the time-stamp inclusion
	 * setting on: the signature carries a time-stamp token of the TSA over it.
	 */
	@Test
	void signWithTimeStamp() throws Exception {
		try (stubs.tsa.TsaServer tsa = new stubs.tsa.TsaServer(0, 0)) {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, tsa.getUrl());
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_HASH_FUNC, "SHA-256");
			for (boolean toolbar : new boolean[] { true, false }) {
				File doc = text(toolbar ? "ts.txt" : "included.txt");
				FPMainFrame.cfg.setBinElement("prefs.p7Envelope.includeTimeStamp", !toolbar);
				new Thread(() -> {
					SignDialog d = new SignDialog(frame, true);
					d.setSignAndTimeStamp(toolbar);
					d.setFileName(doc.getPath());
					d.setDnD(true);
					d.nextStep();
				}).start();
				drive(() -> saved() && showing(JDialog.class) == null, null, null);
				SignerInformation si = verifiedSigner(new File(dir, doc.getName() + ".p7m"), doc);
				org.bouncycastle.asn1.cms.AttributeTable unsigned = si.getUnsignedAttributes();
				assertNotNull(unsigned, doc.getName());
				org.bouncycastle.asn1.cms.Attribute ts = unsigned.get(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				org.bouncycastle.tsp.TimeStampToken token = new org.bouncycastle.tsp.TimeStampToken(
						new CMSSignedData(ts.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
				token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
				assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(si.getSignature()),
						token.getTimeStampInfo().getMessageImprintDigest());
			}
		} finally {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, "");
			FPMainFrame.cfg.setBinElement("prefs.p7Envelope.includeTimeStamp", false);
		}
	}

	/**
	 * A PDF dropped on the main window gets an invisible PAdES signature; with time-stamp
	 * inclusion on, its signature carries the TSA's token.
	 */
	@Test
	void signPdf() throws Exception {
		try (stubs.tsa.TsaServer tsa = new stubs.tsa.TsaServer(0, 0)) {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, tsa.getUrl());
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_HASH_FUNC, "SHA-256");
			for (boolean stamped : new boolean[] { false, true }) {
				FPMainFrame.cfg.setBinElement("prefs.p7Envelope.includeTimeStamp", stamped);
				File pdf = new File(dir, stamped ? "stamped.pdf" : "doc.pdf");
				Files.write(pdf.toPath(), TestPki.pdf());
				new Thread(() -> frame.signPDFWizard(pdf.getPath(), false)).start();
				String[] out = { null };
				drive(() -> out[0] != null && showing(SignPDFDialog.class) == null, null, () -> {
					SignPDFDialog d = showing(SignPDFDialog.class);
					if (d != null && out[0] == null && d.jPanelSignersList.jButtonAddSigner.isEnabled()
							&& !d.jPanelSignersList.jTextFieldSEPath.getText().isEmpty()) {
						out[0] = d.jPanelSignersList.jTextFieldSEPath.getText();
						d.jPanelSignersList.jRadioButtonInvisible.setSelected(true);
						d.jPanelSignersList.jButtonAddSigner.doClick();
					}
				});
				SignerInformation si = verifiedPdf(new File(out[0]));
				assertEquals(stamped, si.getUnsignedAttributes() != null && si.getUnsignedAttributes()
						.get(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) != null);
			}
		} finally {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, "");
			FPMainFrame.cfg.setBinElement("prefs.p7Envelope.includeTimeStamp", false);
		}
	}

	/**
	 * A PDF already signed (its name has the signed tag, so it is signed in place): a
	 * refusal before signing (the key is shorter than the minimum set) leaves the file there.
	 */
	@Test
	void signPdfInPlaceRefusedKeepsTheFile() throws Exception {
		File pdf = new File(dir, "again" + FPMainFrame.dictionary.getString("MainFrame.signed.tag") + ".pdf");
		Files.write(pdf.toPath(), TestPki.pdf());
		int minKeyLen = FPMainFrame.cfg.getIntElement(FPConfigFile.SIGN_MIN_KEY_LEN, FPConfigFile.DEF_SIGN_MIN_KEY_LEN);
		FPMainFrame.cfg.setIntElement(FPConfigFile.SIGN_MIN_KEY_LEN, 4096);
		try {
			new Thread(() -> frame.signPDFWizard(pdf.getPath(), false)).start();
			String[] out = { null };
			List<String> messages = drive(() -> out[0] != null && showing(SignPDFDialog.class) == null, null, () -> {
				SignPDFDialog d = showing(SignPDFDialog.class);
				if (d != null && out[0] == null && d.jPanelSignersList.jButtonAddSigner.isEnabled()
						&& !d.jPanelSignersList.jTextFieldSEPath.getText().isEmpty()) {
					out[0] = d.jPanelSignersList.jTextFieldSEPath.getText();
					d.jPanelSignersList.jRadioButtonInvisible.setSelected(true);
					d.jPanelSignersList.jButtonAddSigner.doClick();
				}
			});
			assertEquals(pdf.getPath(), out[0]);
			assertTrue(messages.contains(FPMainFrame.dictionary.getString("Signer.keylen.less.than") + " 4096"), messages.toString());
			assertTrue(pdf.isFile());
		} finally {
			FPMainFrame.cfg.setIntElement(FPConfigFile.SIGN_MIN_KEY_LEN, minKeyLen);
		}
	}

	/**
	 * Sign XML from the menu: the file chosen, the signer added, a detached XAdES signature
	 * (the default) saved; with the time-stamp setting on, it carries the TSA's time-stamp.
	 */
	@Test
	void signXml() throws Exception {
		try (stubs.tsa.TsaServer tsa = new stubs.tsa.TsaServer(0, 0)) {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, tsa.getUrl());
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_HASH_FUNC, "SHA-256");
			for (boolean stamped : new boolean[] { false, true }) {
				FPMainFrame.cfg.setBinElement("prefs.XMLEnvelope.includeTimeStamp", stamped);
				File xml = new File(dir, stamped ? "stamped.xml" : "doc.xml");
				Files.write(xml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><a>1</a></doc>".getBytes(StandardCharsets.UTF_8));
				SwingUtilities.invokeLater(frame::signXMLWizard); // as the menu item does
				String[] out = { null };
				List<String> messages = drive(() -> out[0] != null && showing(SignXMLDialog.class) == null, xml, () -> {
					SignXMLDialog d = showing(SignXMLDialog.class);
					if (d != null && out[0] == null && d.getFileName(false) != null && d.jPanelSignersList.jButtonAddSigner.isEnabled()) {
						out[0] = d.jPanelSignersList.jTextFieldSEPath.getText();
						d.jPanelSignersList.jButtonAddSigner.doClick();
					}
				});
				assertEquals(List.of(FPMainFrame.dictionary.getString("SaveEnv.XMLSaving.ok")), messages);
				assertTrue(xmlReferences(new File(out[0]), dir).stream().anyMatch(uri -> uri.endsWith(xml.getName())));
				assertEquals(stamped, new String(Files.readAllBytes(new File(out[0]).toPath()), StandardCharsets.UTF_8).contains("SignatureTimeStamp"));
			}
		} finally {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, "");
			FPMainFrame.cfg.setBinElement("prefs.XMLEnvelope.includeTimeStamp", false);
		}
	}

	/** Time-stamp request (toolbar): the chosen file's .tsr holds the TSA's response over it. */
	@Test
	void timestampRequest() throws Exception {
		File doc = text("stamp.txt");
		File tsr = new File(dir, "stamp.txt.tsr");
		try (stubs.tsa.TsaServer tsa = new stubs.tsa.TsaServer(0, 0)) {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, tsa.getUrl());
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_HASH_FUNC, "SHA-256");
			SwingUtilities.invokeLater(frame::requestTimestamp); // as the toolbar button does
			List<String> messages = drive(() -> answered.size() == 1 && showing(JDialog.class) == null, doc, null);
			assertEquals(1, messages.size(), messages.toString());
			org.bouncycastle.tsp.TimeStampToken token = new org.bouncycastle.tsp.TimeStampResponse(Files.readAllBytes(tsr.toPath())).getTimeStampToken();
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
			assertArrayEquals(java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(doc.toPath())),
					token.getTimeStampInfo().getMessageImprintDigest());
		} finally {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, "");
		}
	}

	/** Time-stamp request in envelope mode (RFC 5544): the .tsd holds the file, the TSA's token over it and the TSA's CRL. */
	@Test
	void timestampRequestEnvelope() throws Exception {
		File doc = text("envelope.txt");
		File tsd = new File(dir, "envelope.txt.tsd");
		try (stubs.tsa.TsaServer tsa = new stubs.tsa.TsaServer(0, -1)) {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, tsa.getUrl());
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_HASH_FUNC, "SHA-256");
			FPMainFrame.cfg.setBinElement(FPConfigFile.DTS_RFC_5544, true);
			SwingUtilities.invokeLater(frame::requestTimestamp);
			List<String> messages = drive(() -> answered.size() == 1 && showing(JDialog.class) == null, doc, null);
			assertTrue(messages.get(0).startsWith(FPMainFrame.dictionary.getString("TimestampReqWK.RequestRFC5544Ok.message")), messages.toString());
			byte[] der = Files.readAllBytes(tsd.toPath());
			org.bouncycastle.tsp.cms.CMSTimeStampedData td = new org.bouncycastle.tsp.cms.CMSTimeStampedData(der);
			assertArrayEquals(Files.readAllBytes(doc.toPath()), td.getContent());
			td.getTimeStampTokens()[0].validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
			org.bouncycastle.asn1.x509.CertificateList crl = org.bouncycastle.asn1.cms.TimeStampedData.getInstance(org.bouncycastle.asn1.cms.ContentInfo.getInstance(der).getContent())
					.getTemporalEvidence().getTstEvidence().toTimeStampAndCRLArray()[0].getCRL();
			assertTrue(new org.bouncycastle.cert.X509CRLHolder(crl).isSignatureValid(
					new org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder().build(tsa.getCertificate())));
		} finally {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, "");
			FPMainFrame.cfg.setBinElement(FPConfigFile.DTS_RFC_5544, false);
		}
	}

	/** A dropped directory is signed file by file into the output directory chosen. */
	@Test
	void signDirectory() throws Exception {
		File in = new File(dir, "in"), out = new File(dir, "out");
		assertTrue(in.mkdir() && out.mkdir());
		File a = new File(in, "a.txt"), b = new File(in, "b.txt");
		Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(b.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		SwingUtilities.invokeLater(() -> frame.signDirectory(in.getPath(), false)); // as a drop does
		boolean[] started = { false };
		List<String> messages = drive(() -> answered.size() == 1 && showing(JDialog.class) == null, null, () -> {
			SignDirDialog d = showing(SignDirDialog.class);
			if (d != null && !started[0] && d.okButton.isEnabled()) {
				started[0] = true;
				d.textField2.setText(out.getPath());
				d.okButton.doClick();
			}
		});
		assertEquals(1, messages.size(), messages.toString()); // the totals
		verifiedSigner(new File(out, "a.txt.p7m"), a);
		verifiedSigner(new File(out, "b.txt.p7m"), b);
	}

	/** Folder signing with "fingerprints" checked: one XML signature over all the folder's files, in the folder. */
	@Test
	void signDirectoryFingerprints() throws Exception {
		File in = new File(dir, "hashes");
		assertTrue(in.mkdir());
		Files.write(new File(in, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(in, "b.bin").toPath(), new byte[] { 1, 2, 3 });
		List<String> uris = signFingerprints(in);
		assertTrue(uris.stream().anyMatch(uri -> uri.endsWith("a.txt")) && uris.stream().anyMatch(uri -> uri.endsWith("b.bin")), uris.toString());
	}

	/** Folder signing with "fingerprints" checked, in a folder whose name has a space. */
	@Test
	void signDirectoryFingerprintsInAFolderWithASpace() throws Exception {
		File in = new File(dir, "my hashes");
		assertTrue(in.mkdir());
		Files.write(new File(in, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		assertTrue(signFingerprints(in).stream().anyMatch(uri -> uri.endsWith("a.txt")));
	}

	/** Signs the folder with "fingerprints" checked and gives the references of its signature.xml. */
	private List<String> signFingerprints(File in) throws Exception {
		SwingUtilities.invokeLater(() -> frame.signDirectory(in.getPath(), false));
		boolean[] started = { false };
		List<String> messages = drive(() -> answered.size() == 1 && showing(JDialog.class) == null, null, () -> {
			SignDirDialog d = showing(SignDirDialog.class);
			if (d == null || started[0] || !d.okButton.isEnabled()) return;
			started[0] = true;
			javax.swing.JCheckBox fingerprints = checkBox(d, FPMainFrame.dictionary.getString("SignDialog.Directory.Fingerprint.Option"));
			fingerprints.doClick(); // the output folder becomes the input one
			d.okButton.doClick();
		});
		assertEquals(1, messages.size(), messages.toString());
		return xmlReferences(new File(in, "signature.xml"), in);
	}

	static javax.swing.JCheckBox checkBox(java.awt.Container c, String text) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof javax.swing.JCheckBox && text.equals(((javax.swing.JCheckBox) child).getText())) return (javax.swing.JCheckBox) child;
			if (child instanceof java.awt.Container) {
				javax.swing.JCheckBox found = checkBox((java.awt.Container) child, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Multi-sign of a folder's files as P7M, PDF and XML: each run signs them into the
	 * output folder and writes its report*.multisign.log.
	 */
	@Test
	void signMulti() throws Exception {
		String[] reports = { "report.multisign.log", "report.pdf.multisign.log", "report.xml.multisign.log" };
		for (int type = 1; type <= 3; type++) {
			File in = new File(dir, "multi" + type), out = new File(dir, "multi" + type + "out");
			assertTrue(in.mkdir() && out.mkdir());
			if (type == 2) Files.write(new File(in, "a.pdf").toPath(), TestPki.pdf());
			else if (type == 3) Files.write(new File(in, "a.xml").toPath(), "<a>1</a>".getBytes(StandardCharsets.UTF_8));
			else Files.write(new File(in, "a.txt").toPath(), "multi".getBytes(StandardCharsets.UTF_8));
			File report = new File(FPMainFrame.user_home, reports[type - 1]);
			report.delete();
			int signType = type;
			SwingUtilities.invokeLater(() -> frame.signMulti(signType, in.getPath(), out.getPath(), false, false, false, null, false));
			boolean[] started = { false };
			List<String> messages = drive(() -> report.isFile() && showing(SignMultiDialog.class) == null, null, () -> {
				SignMultiDialog d = showing(SignMultiDialog.class);
				if (d == null) return;
				if (!started[0] && d.buttonSign.isEnabled()) {
					started[0] = true;
					d.buttonSign.doClick();
				} else if (started[0] && report.isFile() && d.okButton.isEnabled()) d.okButton.doClick();
			});
			assertEquals(1, messages.size(), messages.toString());
			String log = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			assertTrue(log.contains(": 1\n") && log.contains(": 0\n") && !log.contains("File:"), log);
			File signed = out.listFiles()[0];
			if (type == 1) verifiedSigner(signed, new File(in, "a.txt"));
			else assertTrue(signed.length() > new File(in, type == 2 ? "a.pdf" : "a.xml").length(), signed.getName());
		}
	}

	/** The program run in a child JVM on this session's users folder with the given command line: its exit code, then its messages. */
	static String commandLine(String... args) throws Exception {
		return commandLineWithPin(PIN, args);
	}

	/** As commandLine, with pin given at the device login (an empty one cancels the login). */
	static String commandLineWithPin(String pin, String... args) throws Exception {
		File log = new File(dir, "child.log");
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
				"--add-exports=java.base/sun.security.util=ALL-UNNAMED",
				"--add-exports=java.base/sun.net.www=ALL-UNNAMED",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-DalternateUserHome=" + new File(FPMainFrame.user_home).getParent() + File.separator,
				"-Dpopup.dismissione=false", "-Dpin=" + pin,
				"-cp", System.getProperty("java.class.path"), SignCommandLine.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(120, java.util.concurrent.TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
		return p.exitValue() + "\n" + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * -SIGNMULTI -I in -O out -T: the files are signed without the add/remove buttons and the
	 * program ends with the number signed; a missing input folder ends with ERR_WRONG_INPUT_DIR
	 * (-2) and its report; a flag it does not know ends with the usage (1).
	 */
	@Test
	void signMultiCommandLine() throws Exception {
		File in = new File(dir, "cmdin"), out = new File(dir, "cmdout");
		assertTrue(in.mkdir() && out.mkdir());
		Files.write(new File(in, "a.txt").toPath(), "one".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(in, "b.txt").toPath(), "two".getBytes(StandardCharsets.UTF_8));
		File report = new File(FPMainFrame.user_home, "report.multisign.log");
		String run = commandLine("-SIGNMULTI", "-I", in.getPath(), "-O", out.getPath(), "-T");
		assertTrue(run.startsWith("2\n"), run);
		verifiedSigner(new File(out, "a.txt.p7m"), new File(in, "a.txt"));
		verifiedSigner(new File(out, "b.txt.p7m"), new File(in, "b.txt"));
		assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains(": 2\n"));

		assertTrue(report.delete());
		String missing = commandLine("-SIGNMULTI", "-I", new File(dir, "none").getPath(), "-O", out.getPath());
		assertEquals(SignMultiDialog.ERR_WRONG_INPUT_DIR & 0xFF, Integer.parseInt(missing.substring(0, missing.indexOf('\n'))), missing);
		assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).contains(": " + SignMultiDialog.ERR_WRONG_INPUT_DIR));

		String usage = commandLine("-SIGNMULTI", "-I", in.getPath(), "-X");
		assertTrue(usage.startsWith("1\n") && usage.contains("Usage:"), usage);
	}

	/**
	 * -P7SIGN, -PDFSIGN and -SIGNDIR run to their end on the file or folder given on the command
	 * line (child JVMs: the program then exits with 0).
	 */
	@Test
	void signOptionsCommandLine() throws Exception {
		File doc = text("cmd.txt");
		String p7 = commandLine("-P7SIGN", doc.getPath());
		assertTrue(p7.startsWith("0\n"), p7);
		verifiedSigner(new File(dir, "cmd.txt.p7m"), doc);

		File pdf = new File(dir, "cmd.pdf");
		Files.write(pdf.toPath(), TestPki.pdf());
		String pades = commandLine("-PDFSIGN", pdf.getPath());
		assertTrue(pades.startsWith("0\n"), pades);
		verifiedPdf(new File(dir, "cmd" + FPMainFrame.dictionary.getString("MainFrame.signed.tag") + ".pdf"));

		File folder = new File(dir, "cmddir");
		assertTrue(folder.mkdir());
		File x = new File(folder, "x.txt");
		Files.write(x.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		String signDir = commandLine("-SIGNDIR", folder.getPath());
		assertTrue(signDir.startsWith("0\n"), signDir);
		verifiedSigner(new File(folder, "x.txt.p7m"), x);
	}

	/** -PDFSIGN with the device login cancelled: the program ends, and nothing is signed. */
	@Test
	void signPdfCommandLineLoginCancelled() throws Exception {
		File pdf = new File(dir, "nologin.pdf");
		Files.write(pdf.toPath(), TestPki.pdf());
		String run = commandLineWithPin("", "-PDFSIGN", pdf.getPath());
		assertTrue(run.startsWith("0\n"), run);
		assertFalse(new File(dir, "nologin" + FPMainFrame.dictionary.getString("MainFrame.signed.tag") + ".pdf").exists());
	}

	/**
	 * A signed file dropped: the sign-mode question comes up; "internal" adds a second
	 * signer to the same envelope, "external" wraps the envelope in a new one.
	 */
	@Test
	void signSignedFileAsksTheMode() throws Exception {
		for (boolean internal : new boolean[] { true, false }) {
			File doc = text(internal ? "int.txt" : "ext.txt");
			File p7m = new File(dir, doc.getName() + ".p7m");
			new Thread(() -> frame.signWizard(doc.getPath(), false)).start();
			drive(() -> saved() && showing(JDialog.class) == null, null, null);
			byte[] first = Files.readAllBytes(p7m.toPath());
			new Thread(() -> frame.signWizard(p7m.getPath(), false)).start();
			boolean[] asked = { false };
			File out = internal ? p7m : new File(dir, p7m.getName() + ".p7m");
			drive(() -> asked[0] && saved() && showing(JDialog.class) == null, null, () -> {
				AskSignModeDialog ask = showing(AskSignModeDialog.class);
				if (ask == null) return;
				asked[0] = true;
				(internal ? ask.jRadioButtonInternMode : ask.jRadioButtonExternMode).setSelected(true);
				ask.jButtonOK.doClick();
			});
			CMSSignedData cms = new CMSSignedData(Files.readAllBytes(out.toPath()));
			if (internal) {
				assertEquals(2, cms.getSignerInfos().size());
				assertArrayEquals(Files.readAllBytes(doc.toPath()), (byte[]) cms.getSignedContent().getContent());
			} else {
				assertEquals(1, cms.getSignerInfos().size());
				assertArrayEquals(first, (byte[]) cms.getSignedContent().getContent());
			}
		}
	}

	/**
	 * -PDFSIGNMULTI and -XMLSIGNMULTI with -D S -A copy: each file is signed into the output
	 * folder, its original copied to the archive folder and deleted from the input folder.
	 */
	@Test
	void signMultiPdfXmlCommandLineArchives() throws Exception {
		String[][] runs = { { "-PDFSIGNMULTI", "a.pdf" }, { "-XMLSIGNMULTI", "a.xml" } };
		for (String[] run : runs) {
			File in = new File(dir, run[0] + "in"), out = new File(dir, run[0] + "out"), copy = new File(dir, run[0] + "copy");
			assertTrue(in.mkdir() && out.mkdir() && copy.mkdir());
			File original = new File(in, run[1]);
			byte[] data = run[1].endsWith(".pdf") ? TestPki.pdf() : "<a>1</a>".getBytes(StandardCharsets.UTF_8);
			Files.write(original.toPath(), data);
			String result = commandLine(run[0], "-I", in.getPath(), "-O", out.getPath(), "-D", "S", "-A", copy.getPath());
			assertTrue(result.startsWith("1\n"), result);
			assertFalse(original.exists());
			assertArrayEquals(data, Files.readAllBytes(new File(copy, run[1]).toPath()));
			File[] signed = out.listFiles();
			assertEquals(1, signed.length);
			if (run[1].endsWith(".pdf")) verifiedPdf(signed[0]);
			else assertTrue(new String(Files.readAllBytes(signed[0].toPath()), StandardCharsets.UTF_8).contains("SignatureValue"));
		}
	}
}
