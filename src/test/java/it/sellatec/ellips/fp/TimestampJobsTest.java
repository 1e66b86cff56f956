package it.sellatec.ellips.fp;

import static it.sellatec.ellips.fp.VerifyJobsTest.DATA;
import static it.sellatec.ellips.fp.VerifyJobsTest.answerMessage;
import static it.sellatec.ellips.fp.VerifyJobsTest.chooseFile;
import static it.sellatec.ellips.fp.VerifyJobsTest.close;
import static it.sellatec.ellips.fp.VerifyJobsTest.signers;
import static it.sellatec.ellips.fp.VerifyJobsTest.timeStampResponse;
import static it.sellatec.ellips.fp.VerifyJobsTest.verifiedDialog;
import static it.sellatec.ellips.fp.VerifyJobsTest.waitFor;
import static it.sellatec.ellips.fp.VerifyJobsTest.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.OcspCrlServer;
import stubs.tsa.TsaServer;

/**
 * The time-stamp, hash and M7M jobs of the desktop program: a .tsr
 * and an RFC 5544 .tsd of the time-stamp stand-in are verified from the menu and with -VTS
 * (TimestampVerifyDialog/WK, TstDetailsDialog, TsdDetailsDialog) and the .tsd gets a further
 * time-stamp from the stand-in over HTTP (TimeStampedDataAddEvidenceWK), a file's SHA-256 is shown
 * (CalculateHashDialog/WK), and an .m7m is split into its .p7m and .tsr, both then verified
 * (ParseM7MDialog/WK).
 */
class TimestampJobsTest {

	@TempDir
	static File dir;
	static FPMainFrame frame;
	static OcspCrlServer ca;

	@BeforeAll
	static void session() throws Exception {
		frame = StartDriver.session();
		ca = VerifyJobsTest.trustedCa("CN=Timestamp Jobs Test CA,O=Stand-in,C=IT");
	}

	@AfterAll
	static void stop() {
		if (ca != null)
			ca.close();
	}

	/** Menu Verify time-stamp with a .tsr: its details, the TSA's signature valid. */
	@Test
	void verifyATimeStampResponse() throws Exception {
		File tsr = new File(dir, "doc.txt.tsr");
		Files.write(tsr.toPath(), timeStampResponse(DATA));
		SwingUtilities.invokeLater(frame::verifyTimestamp);
		chooseFile(tsr);
		TstDetailsDialog d = window(TstDetailsDialog.class, w -> true);
		try {
			assertEquals(FPMainFrame.dictionary.getString("TstDetailsDialog.jTextFieldSign.signOk"), d.jTextFieldSign.getText());
		} finally {
			close(d);
		}
	}

	/** -VTS with a .tsr whose TSA signature was changed: refused as not valid, no details. */
	@Test
	void commandLineVerifyOfAChangedTimeStamp() throws Exception {
		byte[] resp = timeStampResponse(DATA);
		resp[resp.length - 1] ^= 1; // the last byte of the TSA's signature value
		File tsr = new File(dir, "changed.txt.tsr");
		Files.write(tsr.toPath(), resp);
		SwingUtilities.invokeLater(() -> frame.cmdTSRVerifyFile(tsr.getPath()));
		String msg = answerMessage();
		assertTrue(msg.startsWith(FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.message")), msg);
		assertTrue(msg.contains("No valid signature"), msg);
		waitFor(() -> !VerifyJobsTest.showing(TimestampVerifyDialog.class), "the time-stamp dialog to close");
		assertFalse(VerifyJobsTest.showing(TstDetailsDialog.class));
	}

	/** Menu Verify time-stamp with an RFC 5544 .tsd: its time-stamp, file name and content. */
	@Test
	void verifyTimeStampedData() throws Exception {
		File tsd = timeStampedData("doc.txt.tsd");
		SwingUtilities.invokeLater(frame::verifyTimestamp);
		chooseFile(tsd);
		TsdDetailsDialog d = window(TsdDetailsDialog.class, w -> true);
		try {
			assertEquals(1, d.timestampListTableModel.getRowCount());
			assertEquals("doc.txt", d.fileName.getText());
			assertArrayEquals(DATA, Files.readAllBytes(d.contentFile.toPath()));
		} finally {
			close(d);
		}
	}

	/**
	 * The .tsd dialog's Add (TimeStampedDataAddEvidenceWK): a new time-stamp of the last one from
	 * the TSA stand-in (settings without a TSA login) is written into the .tsd.
	 */
	@Test
	void addATimeStampToTimeStampedData() throws Exception {
		File tsd = timeStampedData("add.txt.tsd");
		String address = FPMainFrame.cfg.getElement(FPConfigFile.DTS_ADDRESS, "");
		String hash = FPMainFrame.cfg.getElement(FPConfigFile.DTS_HASH_FUNC, "SHA-256");
		assertEquals(null, FPMainFrame.cfg.getElement(FPConfigFile.DTS_PWD)); // no TSA login set
		try (TsaServer tsa = new TsaServer(0, -1)) {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, tsa.getUrl());
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_HASH_FUNC, "SHA-256");
			SwingUtilities.invokeLater(frame::verifyTimestamp);
			chooseFile(tsd);
			TsdDetailsDialog d = window(TsdDetailsDialog.class, w -> true);
			try {
				SwingUtilities.invokeLater(d.jButtonAdd::doClick);
				String msg = answerMessage();
				assertTrue(msg.startsWith(FPMainFrame.dictionary.getString("TimestampReqWK.RequestRFC5544Ok.message")), msg);
				assertEquals(2, d.timestampListTableModel.getRowCount());
			} finally {
				close(d);
			}
		} finally {
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_ADDRESS, address);
			FPMainFrame.cfg.setElement(FPConfigFile.DTS_HASH_FUNC, hash);
		}
		assertEquals(2, new CMSTimeStampedData(Files.readAllBytes(tsd.toPath())).getTimeStampTokens().length);
	}

	/** An RFC 5544 .tsd of DATA (file name doc.txt) with a time-stamp of the TSA stand-in. */
	static File timeStampedData(String name) throws Exception {
		CMSTimeStampedDataGenerator gen = new CMSTimeStampedDataGenerator();
		gen.setMetaData(false, "doc.txt", "text/plain");
		DigestCalculator imprint = new JcaDigestCalculatorProviderBuilder().build()
				.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
		gen.initialiseMessageImprintDigestCalculator(imprint);
		try (OutputStream os = imprint.getOutputStream()) {
			os.write(DATA);
		}
		TimeStampRequestGenerator req = new TimeStampRequestGenerator();
		req.setCertReq(true);
		byte[] answer;
		try (TsaServer tsa = new TsaServer(-1, -1)) {
			answer = tsa.respond(req.generate(TSPAlgorithms.SHA256, imprint.getDigest()).getEncoded());
		}
		File tsd = new File(dir, name);
		Files.write(tsd.toPath(), gen.generate(new TimeStampResponse(answer).getTimeStampToken(), DATA).getEncoded());
		return tsd;
	}

	/** Menu Hash: the SHA-256 of the chosen file. */
	@Test
	void hashOfAFile() throws Exception {
		File f = new File(dir, "hash.txt");
		Files.write(f.toPath(), DATA);
		SwingUtilities.invokeLater(frame::calculateHash);
		chooseFile(f);
		CalculateHashDialog d = window(CalculateHashDialog.class, w -> true);
		try {
			String expected = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(DATA));
			waitFor(() -> expected.equals(d.jLabelImportStatus.getText()), "the hash");
		} finally {
			close(d);
		}
	}

	/**
	 * Menu Parse M7M: the .m7m is split next to it, the time-stamp of the .p7m is shown
	 * valid, then the .p7m is verified.
	 */
	@Test
	void parseAnM7m() throws Exception {
		byte[] p7m = Files.readAllBytes(VerifyJobsTest.p7m(ca, new File(dir, "doc.txt.p7m"), BigInteger.valueOf(2)).toPath());
		MimeMultipart mp = new MimeMultipart();
		mp.addBodyPart(part(p7m, "application/pkcs7-mime", "m7m.txt.p7m"));
		mp.addBodyPart(part(timeStampResponse(p7m), "application/timestamp-reply", "m7m.txt.tsr"));
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setContent(mp);
		msg.saveChanges();
		File folder = new File(dir, "m7m");
		folder.mkdirs();
		File m7m = new File(folder, "m7m.txt.m7m");
		try (FileOutputStream out = new FileOutputStream(m7m)) {
			msg.writeTo(out);
		}

		SwingUtilities.invokeLater(frame::parseM7M);
		chooseFile(m7m);
		M7MComponentsNameDialog names = window(M7MComponentsNameDialog.class, w -> true);
		SwingUtilities.invokeLater(names.jButtonOk::doClick);
		TstDetailsDialog tst = window(TstDetailsDialog.class, w -> true);
		assertEquals(FPMainFrame.dictionary.getString("TstDetailsDialog.jTextFieldSign.signOk"), tst.jTextFieldSign.getText());
		close(tst);
		VerifyDialog d = verifiedDialog();
		try {
			assertTrue(signers(d).get(0).isSignValid());
			assertArrayEquals(p7m, Files.readAllBytes(new File(folder, "m7m.txt.p7m").toPath()));
			assertTrue(new File(folder, "m7m.txt.tsr").length() > 0);
		} finally {
			close(d);
		}
	}

	static MimeBodyPart part(byte[] data, String type, String name) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
		p.setFileName(name);
		p.setHeader("Content-Transfer-Encoding", "base64");
		return p;
	}
}
