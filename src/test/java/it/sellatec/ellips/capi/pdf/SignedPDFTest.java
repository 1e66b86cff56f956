/*
 * Signs PDFs through SignedPDF with an RSA key that setup generates, wraps in a PKCS#12 and
 * imports into a fresh software token under the alias signer. assertSignedBySigner checks each
 * result twice: through SignedPDF (signer certificate and verify) and independently with
 * BouncyCastle over the signed byte range. Further tests cover a 16-bit stamp image, a widget with
 * no page reference, a single changed byte, and ThreadComparePage on a stream that cannot be
 * decoded. The token is destroyed after each test.
 */
package it.sellatec.ellips.capi.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.provider.Token;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PAdES through SignedPDF as the desktop program drives it (SignPDFChecker): a PKCS#12 key in a
 * software token signs a PDF, invisibly and with a visible appearance; the signed PDF reads back
 * with the signer and a valid signature, its CMS verifies over the byte range, and a byte changed
 * inside the signed range breaks it.
 */
class SignedPDFTest {

	/**
	 * PIN of the software token itself, separate from P12_PIN, which only protects the PKCS#12
	 * bytes being imported.
	 */
	private static final String PIN = "12345678";
	private static final String P12_PIN = "p12secret";

	@TempDir
	Path dir;

	/**
	 * JUnit creates a new test object per method, so each test gets its own Token, set up in
	 * tokenWithKey and destroyed in destroy.
	 */
	private final Token token = new Token();
	private X509Certificate signerCert;

	@BeforeEach
	void tokenWithKey() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Mario Rossi,O=Test,C=IT");
		long now = System.currentTimeMillis();
		// The certificate is self-signed, with the same name as subject and issuer. It is valid
		// from 60000 ms (one minute) before now to 86400000 ms (one day) after, so small clock
		// differences cannot make it not yet valid.
		signerCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		// The PKCS#12 is built in memory with the BouncyCastle provider from ProvUtils. The entry
		// alias k exists only inside the file; the token alias comes from importPKCS12.
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), P12_PIN.toCharArray(), new X509Certificate[] { signerCert });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, P12_PIN.toCharArray());
		// The token lives in the test's temporary directory and is logged in before the import,
		// the same order every test class here uses.
		token.init("SoftToken", new String[] { dir.toString(), "new" });
		token.login(PIN);
		// Imported under signer, the alias every signing call below passes.
		token.importPKCS12("signer", p12.toByteArray(), P12_PIN, 0, 1, false);
	}

	@AfterEach
	void destroy() throws CapiException {
		token.destroy();
	}

	/**
	 * Builds a one-page A4 document with no fields and saves it to bytes, so SignedPDF starts from
	 * a serialized PDF.
	 */
	private static byte[] blankPdf() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(PDRectangle.A4));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** The CMS of the only signature, checked by BouncyCastle over the signed byte range. */
	private boolean cmsVerifies(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			// Index 0 is used because each document checked here carries exactly one signature.
			PDSignature sig = doc.getSignatureDictionaries().get(0);
			// getSignedContent joins the bytes named by /ByteRange, that is, the whole file except
			// the /Contents value.
			byte[] signedContent = sig.getSignedContent(pdf);
			// The CMS is detached, so the content is supplied separately and the check really
			// hashes the PDF bytes.
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContent), sig.getContents(pdf));
			SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
			// The check runs against the certificate generated in setup rather than one taken from
			// the CMS, so a signature made by any other key fails.
			return si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider).build(signerCert));
		}
	}

	/**
	 * Shared check for every signed output. SignedPDF must see a signature, report the generated
	 * certificate at index 0 and verify it without throwing, and the CMS must also check out on
	 * its own.
	 */
	private void assertSignedBySigner(byte[] signed) throws Exception {
		SignedPDF read = new SignedPDF(signed);
		assertTrue(read.isSigned());
		assertArrayEquals(signerCert.getEncoded(), read.getSignerCertificate(0).getDerEncoded());
		// The result of verify is not used; a failure shows as an exception, as
		// changedSignedBytesBreakTheSignature expects with code 3010.
		read.verify(0);
		read.close();
		assertTrue(cmsVerifies(signed));
	}

	@Test
	void invisibleSignatureVerifies() throws Exception {
		SignedPDF spdf = new SignedPDF(blankPdf());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The short form takes only the token alias, the output stream and the field name.
		spdf.addSignatureRevision("signer", out, "Signature1");
		spdf.close();
		assertSignedBySigner(out.toByteArray());
	}

	@Test
	void visibleSignatureVerifiesAndHasItsWidget() throws Exception {
		SignedPDF spdf = new SignedPDF(blankPdf());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Same call as in the 16-bit image test, except that the image argument is null.
		spdf.addSignatureRevision(Token.getTokenSpi("signer"), true, "signer", out, "Signature1", 1, 50, 100, 200, 60,
				null, "Firmato da Mario Rossi", 10);
		spdf.close();
		byte[] signed = out.toByteArray();
		assertSignedBySigner(signed);
		try (PDDocument doc = PDDocument.load(signed)) {
			// The blank page had no annotations, so the single one must be the signature widget,
			// and its width must be non-zero.
			assertEquals(1, doc.getPage(0).getAnnotations().size());
			assertTrue(doc.getPage(0).getAnnotations().get(0).getRectangle().getWidth() > 0);
		}
	}

	/** A stamp image of no standard type (as a 16-bit RGB PNG reads) still gives the visible signature. */
	@Test
	void visibleSignatureWithA16BitImage() throws Exception {
		// A ComponentColorModel over 16-bit unsigned samples gives a BufferedImage whose type is
		// TYPE_CUSTOM, the case this test is about.
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		// The 40 by 20 raster is left all zero; only the image type matters here.
		BufferedImage image = new BufferedImage(cm, cm.createCompatibleWritableRaster(40, 20), false, null);
		SignedPDF spdf = new SignedPDF(blankPdf());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		spdf.addSignatureRevision(Token.getTokenSpi("signer"), true, "signer", out, "Signature1", 1, 50, 100, 200, 60,
				image, "Firmato da Mario Rossi", 10);
		spdf.close();
		assertSignedBySigner(out.toByteArray());
		try (PDDocument doc = PDDocument.load(out.toByteArray())) {
			assertEquals(1, doc.getPage(0).getAnnotations().size());
		}
	}

	@Test
	void changedSignedBytesBreakTheSignature() throws Exception {
		SignedPDF spdf = new SignedPDF(blankPdf());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		spdf.addSignatureRevision("signer", out, "Signature1");
		spdf.close();
		byte[] signed = out.toByteArray();
		// ISO-8859-1 maps each byte to exactly one char, so a string index is also the byte offset
		// in the array.
		String text = new String(signed, java.nio.charset.StandardCharsets.ISO_8859_1);
		int at = text.indexOf("/MediaBox");
		// /MediaBox lies inside the signed range. Turning its M into m changes one signed byte, so
		// the hash over the byte range no longer matches.
		signed[at + 1] = 'm';
		SignedPDF read = new SignedPDF(signed);
		assertTrue(read.isSigned());
		// The file still parses and shows a signature, but verify throws code 3010.
		CapiException e = assertThrows(CapiException.class, () -> read.verify(0));
		assertEquals(3010, e.getErrorCode());
		read.close();
	}

	@Test
	void emptyFieldWhoseWidgetNamesNoPageIsSigned() throws Exception {
		byte[] pdf;
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDSignatureField field = new PDSignatureField(form);
			field.setPartialName("Firma1");
			// A new PDSignatureField comes with one widget. It is added to the page's annotations
			// but no /P is set, and signing is still expected to succeed.
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(50, 100, 200, 60));
			page.getAnnotations().add(widget); // the widget's /P is optional and left out
			form.getFields().add(field);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			pdf = out.toByteArray();
		}
		SignedPDF spdf = new SignedPDF(pdf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The field name matches the partial name Firma1 given to the empty field above.
		spdf.addSignatureRevision("signer", out, "Firma1");
		spdf.close();
		assertSignedBySigner(out.toByteArray());
	}

	/** A page whose content cannot be read is not taken for a page unchanged since the last revision. */
	@Test
	void unreadablePageIsNotReportedUnchanged() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			// /Filter names a decoder that does not exist, so reading this page's content fails.
			COSStream contents = doc.getDocument().createCOSStream();
			contents.setItem(COSName.FILTER, COSName.getPDFName("NoSuchDecode"));
			page.getCOSObject().setItem(COSName.CONTENTS, contents);
			doc.addPage(page);
			HashMap<Integer, byte[]> hashes = new HashMap<>();
			// An entry for page 0 so the comparison has a stored hash to check against.
			hashes.put(0, new byte[16]);
			// Both document arguments are the same doc, and run is called directly on the test
			// thread instead of through a Thread.
			ThreadComparePage compare = new ThreadComparePage(hashes, 0, 1, doc, doc, new LinkedHashMap<>());
			compare.run();
			// Unreadable content must give false; a true here would report a page nobody could
			// read as unchanged.
			assertFalse(compare.isEqualPage());
		}
	}
}
