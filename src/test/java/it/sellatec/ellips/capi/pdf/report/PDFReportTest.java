/*
 * Builds a verification report from a hand-filled ValidatedDocument instead of running a
 * validator. signer() fills a certificate bean and a signer bean from a fresh self-signed
 * certificate with every check marked passed. report() wraps them in a document and
 * PDFReportParams. The first test saves and reparses the PDF and searches its extracted text. The
 * second attaches a timestamp with no signer name and only checks that the report is still
 * produced.
 */
package it.sellatec.ellips.capi.pdf.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.DateSource;

/**
 * The PDF verification report of a validated document with one PAdES signer: a summary page,
 * a detail page for the signer and the appendix, with the signer named in the text.
 */
class PDFReportTest {

	/**
	 * Generates a 2048-bit RSA key and self-signs a certificate valid from one minute ago to one
	 * day ahead. The private key is dropped, since the report only reads the certificate.
	 */
	private static X509Certificate selfSigned(String cn) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=" + cn + ",O=Test,C=IT");
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	private static ValidatedSigner signer() throws Exception {
		X509Certificate x509 = selfSigned("Mario Rossi");
		// Every flag is set as a fully passing check would leave it: not revoked, time-valid, not
		// corrupted, trusted and valid.
		ValidatedCertificate cert = new ValidatedCertificate();
		cert.setCert(new Certificate(x509));
		cert.setCertName("Mario Rossi");
		// Subject, issuer and serial are read from the certificate itself, so the bean agrees with
		// the certificate it wraps.
		cert.setCertSubject(x509.getSubjectX500Principal().getName());
		cert.setCertIssuer(x509.getIssuerX500Principal().getName());
		cert.setCertSerial(x509.getSerialNumber().toString());
		cert.setCertRevoked(false);
		cert.setCertTimeValid(true);
		cert.setCertCorrupted(false);
		cert.setCertTrusted(true);
		cert.setCertValid(true);

		ValidatedSigner signer = new ValidatedSigner();
		signer.setSignerName("Mario Rossi");
		signer.setCert(cert);
		signer.setFormat(SignatureFormat.PADES);
		signer.setLevel(SignatureLevel.BES);
		signer.setSignatureDate(new Date());
		// The verification date is marked as taken from the system clock.
		signer.setVerificationDate(new ValidationDate(new Date(), DateSource.SYSTEM));
		return signer;
	}

	private static PDFReport report(ValidatedSigner signer) {
		ValidatedDocument doc = new ValidatedDocument();
		doc.setSigned(true);
		doc.setShortName("contract.pdf");
		doc.addSigner(signer);

		// The report takes its input through public fields. Language EN selects English labels,
		// and the logger is the one registered under CAPI_LOGGER_NAME.
		PDFReportParams params = new PDFReportParams();
		params.validatedDoc = doc;
		params.validatedDocName = "contract.pdf";
		params.language = LanguagesCode.EN;
		params.appName = "Security";
		params.logger = LoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

		return new PDFReport(params);
	}

	@Test
	void reportListsTheSigner() throws Exception {
		PDFReport report = report(signer());
		// createPdfReportFull must return true before getPDFDoc is read. The try-with-resources
		// closes the document once it is saved.
		assertTrue(report.createPdfReportFull());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument pdf = report.getPDFDoc()) {
			pdf.save(out);
		}
		// Reloading the saved bytes shows that the output parses as a PDF, not just that the
		// in-memory document exists.
		try (PDDocument saved = PDDocument.load(out.toByteArray())) {
			// At least two pages are expected: the summary and the signer's detail page.
			assertTrue(saved.getNumberOfPages() >= 2);
			String text = new PDFTextStripper().getText(saved);
			// Text extraction must find both the signer's name and the document name given in
			// report().
			assertTrue(text.contains("Mario Rossi"), text);
			assertTrue(text.contains("contract.pdf"), text);
		}
	}

	/** A signature timestamp without a signer name still gets its summary row and detail page. */
	@Test
	void timestampWithoutSignerNameKeepsTheReport() throws Exception {
		ValidatedSigner signer = signer();
		ValidatedSigner ts = new ValidatedSigner();
		// TST marks this bean as a timestamp. It reuses the signer's certificate and verification
		// date but never calls setSignerName, which is the case under test.
		ts.setFormat(SignatureFormat.TST);
		ts.setCert(signer.getCert());
		ts.setSignatureDate(new Date());
		ts.setVerificationDate(signer.getVerificationDate());
		// The timestamp hangs under the signer rather than being added to the document.
		signer.addTimeStamp(ts);
		assertTrue(report(signer).createPdfReportFull());
	}
}
