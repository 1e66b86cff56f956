/*
 * Drives the desktop program's PDF signing wizard with a visible signature, then opens the saved
 * files with PDFBox and Bouncy Castle. token() logs the session's token in and imports a newly
 * made signer as an in-memory PKCS#12 blob, so the wizard has a key to use. The test starts the
 * wizard on its own thread and hands SignJobsTest.drive a stop condition (an output path captured
 * and no SignPDFDialog showing) plus a callback that fills the dialog. checkVisible then checks
 * the bytes, metadata and placement of the last signature.
 */
package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.core.ProvUtils;
import zalmeno.validator.TestPki;

/**
 * PDF signing with a visible signature: SignPDFChecker goes to SignedPDF.addVisualRenderedSignatureRevision,
 * which asks the PDF viewer plug-in (the stand-in arubasign.pdf.PDFViewer: a fixed box on page 1)
 * where the signature goes. The device is the session's software token, given a TestPki signer as
 * SignJobsTest does; the signature is checked against the certificate it carries.
 */
class VisiblePdfSignJobsTest {

	static FPMainFrame frame;

	@BeforeAll
	static void token() throws Exception {
		frame = StartDriver.session();
		TestPki pki = new TestPki("VisiblePdf");
		// The login is skipped when the token is already logged in, for example by an earlier test
		// class that uses the same session.
		if (!FPMainFrame.cps.isLogged()) FPMainFrame.cps.login(SignJobsTest.PIN);
		// The key entry holds the signer key with its chain, signer first and then the CA. It is
		// stored with the same password later passed to importPKCS12, which needs that password to
		// open the blob.
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("k", pki.signerKeys.getPrivate(), "p12".toCharArray(), new X509Certificate[] { pki.signerCert, pki.caCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "p12".toCharArray());
		FPMainFrame.cps.importPKCS12("visiblepdf", out.toByteArray(), "p12", 0, 1, false);
	}

	/**
	 * PDF signing, visible, without and with a default stamp image: the signed PDF verifies, covers the
	 * whole file, carries the reason and place typed in the dialog and shows the viewer's box
	 * (lower-left 50,50, upper-right 250,130 in points) on page 1.
	 */
	@Test
	void signPdfVisible() throws Exception {
		File dir = Files.createTempDirectory("visiblepdf").toFile();
		File stamp = new File(dir, "stamp.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", stamp);
		// The setting as found is kept so the finally block can put it back; otherwise the stamped
		// pass would leave its image path configured for later tests.
		String before = FPMainFrame.cfg.getElement(FPConfigFile.DEFAULT_PDF_STAMP, "");
		try {
			for (boolean stamped : new boolean[] { false, true }) {
				if (stamped) FPMainFrame.cfg.setElement(FPConfigFile.DEFAULT_PDF_STAMP, stamp.getPath());
				File pdf = new File(dir, stamped ? "stamped.pdf" : "visible.pdf");
				Files.write(pdf.toPath(), TestPki.pdf());
				// The wizard runs on a separate thread so that this thread stays free to poll for
				// the dialog and drive it while the wizard is working.
				new Thread(() -> frame.signPDFWizard(pdf.getPath(), false)).start();
				String[] out = { null };
				SignJobsTest.drive(() -> out[0] != null && SignJobsTest.showing(SignPDFDialog.class) == null, null, () -> {
					SignPDFDialog d = SignJobsTest.showing(SignPDFDialog.class);
					// The callback acts only once, while out[0] is still null, and only after the
					// dialog is ready: the add button is enabled and an output path is already
					// proposed. That path is recorded before the click so checkVisible can find
					// the file.
					if (d != null && out[0] == null && d.jPanelSignersList.jButtonAddSigner.isEnabled()
							&& !d.jPanelSignersList.jTextFieldSEPath.getText().isEmpty()) {
						out[0] = d.jPanelSignersList.jTextFieldSEPath.getText();
						d.jPanelSignersList.jComboBoxReason.setSelectedItem("approval");
						d.jPanelSignersList.jTextFieldLocality.setText("Rome");
						d.jPanelSignersList.jRadioButtonVisible.setSelected(true);
						d.jPanelSignersList.jButtonAddSigner.doClick();
					}
				});
				checkVisible(new File(out[0]));
			}
		} finally {
			FPMainFrame.cfg.setElement(FPConfigFile.DEFAULT_PDF_STAMP, before);
		}
	}

	static void checkVisible(File signed) throws Exception {
		byte[] all = Files.readAllBytes(signed.toPath());
		try (PDDocument doc = PDDocument.load(signed)) {
			PDSignature sig = doc.getLastSignatureDictionary();
			assertEquals("approval", sig.getReason());
			assertEquals("Rome", sig.getLocation());
			int[] range = sig.getByteRange();
			// The second range must end at the end of the file. For example, ranges
			// 0,1000,9000,500 on a 9500-byte file give 9000+500 = 9500. A smaller sum would leave
			// trailing bytes outside the signature.
			assertEquals(all.length, range[2] + range[3]);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// The signed content is the two ranges joined together, leaving out the gap between
			// them where the signature itself sits.
			content.write(all, range[0], range[1]);
			content.write(all, range[2], range[3]);
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content.toByteArray()), sig.getContents(all));
			SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

			PDSignatureField field = doc.getSignatureFields().get(doc.getSignatureFields().size() - 1);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			PDRectangle box = widget.getRectangle();
			assertArrayEquals(new float[] { 50, 50, 250, 130 },
					new float[] { box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY() }, 0.01f);
			// The widget's COS object is compared by identity, which shows that this exact widget
			// is in page 1's annotation list and not only in the form.
			assertTrue(doc.getPage(0).getAnnotations().stream().anyMatch(a -> a.getCOSObject() == widget.getCOSObject()));
			assertNotNull(widget.getNormalAppearanceStream());
		}
	}
}
