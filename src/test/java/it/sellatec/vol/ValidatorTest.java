/*
 * Tests the validator that checks attached CMS envelopes and signed PDFs, using a local CA server
 * that issues signer certificates, revokes serials and publishes CRL/OCSP answers. A store holding
 * only that CA is built once for the class. settings() points each validator at that store with
 * CRL-first checking, and p7m() produces a new signed envelope for each serial. The tests cover a
 * valid envelope, altered content, a revoked signer, a remote certificate-check service that is up
 * or down, the desktop helper building the validator from saved settings, and a PDF signed through
 * a software token.
 */
package it.sellatec.vol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.vol.bean.CertificateBean;
import it.sellatec.vol.bean.DateSource;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.bean.ValidationDate;
import it.sellatec.vol.bean.VerifyData;
import it.sellatec.vol.utils.ConfigFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import stubs.pki.OcspCrlServer;
import stubs.vol.CertCheckServer;
import zalmeno.capi.gui.utils.ConfigValidatorHelper;

/**
 * vol.Validator, the verification the desktop program calls, over a .p7m signed with a test CA
 * kept in the certificate store; revocation is checked at the CA's CRL/OCSP stand-in on localhost.
 */
class ValidatorTest {

	/**
	 * The signed payload. Tests compare the extracted content with it and search for it inside the
	 * encoded envelope.
	 */
	static final byte[] DATA = "documento firmato\n".getBytes(StandardCharsets.UTF_8);

	/**
	 * This folder is static, so it is shared by the whole class: it holds the store, the remote CA
	 * folder, the token folder and the CRL folder.
	 */
	@TempDir
	static File dir;
	static OcspCrlServer ca;
	static X509Certificate caCert;
	static String cdbPath;

	@BeforeAll
	static void caAndCertStore() throws Exception {
		// newCa returns the CA certificate at index 0 and its private key at index 1.
		Object[] caKey = OcspCrlServer.newCa("CN=Vol Test CA,O=Stand-in,C=IT");
		caCert = (X509Certificate) caKey[0];
		ca = new OcspCrlServer(caCert, (PrivateKey) caKey[1]);
		// Port 0 lets the server choose a free port.
		ca.start(0);
		LinkedList<X509Certificate> certs = new LinkedList<>();
		certs.add((X509Certificate) caKey[0]);
		cdbPath = new File(dir, "vol.cdb").getPath();
		// The store holds only the CA. It is later opened through certdb.file and certdb.pwd with
		// this same password.
		CertDB.instanceFromList(certs, cdbPath, "test-pwd").store();
	}

	@AfterAll
	static void stop() {
		ca.close();
	}

	/**
	 * Each call issues a new signer certificate with the given serial from the shared CA, so a
	 * serial revoked in one test stays revoked for all of them. Serials 4 and 8 are revoked; the
	 * rest must stay good. DATA is signed with SHA256withRSA, the signer certificate is embedded,
	 * and the content is encapsulated, giving an attached envelope.
	 */
	static byte[] p7m(BigInteger serial) throws Exception {
		Object[] user = ca.issue("CN=Mario Rossi,O=Stand-in,C=IT", serial);
		X509Certificate cert = (X509Certificate) user[0];
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) user[1]), cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		return gen.generate(new CMSProcessableByteArray(DATA), true).getEncoded();
	}

	static ConfigFile settings() {
		ConfigFile conf = new ConfigFile((String) null);
		conf.setElement("certdb.file", cdbPath);
		conf.setElement("certdb.pwd", "test-pwd");
		conf.setElement("usedatesign", "1");
		conf.setElement("verify.mode", "CRLFIRST");
		conf.setElement("crl.dir", dir.getPath());
		return conf;
	}

	static List<SignatureBean> verify(Validator v, byte[] p7m, ByteArrayOutputStream content) throws Exception {
		// The validation time is the current system time, formatted with seconds and zone.
		ValidationDate now = new ValidationDate(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz").format(new Date()),
				DateSource.SYSTEM);
		return v.verifyP7MAttached(new ByteArrayInputStream(p7m), content, now);
	}

	@Test
	void validP7mVerifiesAndGivesItsContent() throws Exception {
		Validator v = new Validator(settings(), LoggerFactory.getLogger(ValidatorTest.class));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		List<SignatureBean> beans = verify(v, p7m(BigInteger.valueOf(2)), content);

		assertEquals(1, beans.size());
		SignatureBean sb = beans.get(0);
		assertTrue(sb.isSignatureValid());
		assertTrue(sb.getCertificateBean().getCertValid());
		assertFalse(sb.getCertificateBean().getCertRevoked());
		assertArrayEquals(DATA, content.toByteArray());
	}

	@Test
	void alteredContentIsNotValid() throws Exception {
		byte[] p7m = p7m(BigInteger.valueOf(3));
		// ISO-8859-1 maps each byte to exactly one char, so the string index where DATA starts is
		// also its byte offset in the DER.
		String der = new String(p7m, StandardCharsets.ISO_8859_1);
		int at = der.indexOf(new String(DATA, StandardCharsets.ISO_8859_1));
		// One bit of the first content byte is flipped, so the envelope still parses but the
		// digest no longer matches.
		p7m[at] ^= 1;
		Validator v = new Validator(settings(), LoggerFactory.getLogger(ValidatorTest.class));
		List<SignatureBean> beans = verify(v, p7m, new ByteArrayOutputStream());

		assertEquals(1, beans.size());
		assertFalse(beans.get(0).isSignatureValid());
	}

	@Test
	void revokedSignerCertificateIsReported() throws Exception {
		// Serial 4 is revoked before any certificate with it is issued; the CA server keeps the
		// serial on its revoked list.
		ca.revoke(BigInteger.valueOf(4));
		Thread.sleep(1100); // signed in a later second than the revocation (times have seconds only)
		byte[] p7m = p7m(BigInteger.valueOf(4));
		Validator v = new Validator(settings(), LoggerFactory.getLogger(ValidatorTest.class));
		SignatureBean sb = verify(v, p7m, new ByteArrayOutputStream()).get(0);

		assertFalse(sb.isSignatureValid(), sb.getCertificateBean().getCrlStatus() + "/" + sb.getCertificateBean().getInvalidityReason());
		assertTrue(sb.getCertificateBean().getCertRevoked(), sb.getCertificateBean().getCrlStatus() + " "
				+ sb.getCertificateBean().getInvalidityReason());
	}

	/**
	 * With verify.proxycertverify set the remote check decides: its CA folder holds the test CA and
	 * its CRL, the validator's own certificate store none.
	 */
	@Test
	void remoteCertificateCheckDecides() throws Exception {
		ca.revoke(BigInteger.valueOf(8));
		File folder = new File(dir, "remote-ca");
		folder.mkdirs();
		// The remote service gets the CA certificate and its current CRL, which already lists
		// serial 8.
		Files.write(new File(folder, "ca.cer").toPath(), caCert.getEncoded());
		Files.write(new File(folder, "ca.crl").toPath(), ca.crl());
		// The validator's own store is empty, so a trusted, valid result can only come from the
		// remote service.
		String emptyCdb = new File(dir, "empty.cdb").getPath();
		CertDB.instanceFromList(new LinkedList<X509Certificate>(), emptyCdb, "test-pwd").store();
		try (CertCheckServer remote = new CertCheckServer(folder)) {
			remote.start(0);
			ConfigFile conf = settings();
			conf.setElement("certdb.file", emptyCdb);
			conf.setElement("verify.proxycertverify", "true");
			conf.setElement("verify.proxycertverify.endpoint", remote.getUrl());
			Validator v = new Validator(conf, LoggerFactory.getLogger(ValidatorTest.class));
			// Serial 7 was never revoked and serial 8 was revoked above, so the two results must
			// split into valid and revoked.
			CertificateBean valid = verify(v, p7m(BigInteger.valueOf(7)), new ByteArrayOutputStream()).get(0).getCertificateBean();
			CertificateBean revoked = verify(v, p7m(BigInteger.valueOf(8)), new ByteArrayOutputStream()).get(0).getCertificateBean();

			assertTrue(valid.getCertValid() && valid.getCerTrust(), valid.getInvalidityReason());
			assertTrue(revoked.getCertRevoked() && !revoked.getCertValid(), revoked.getInvalidityReason());
		}
	}

	/** A remote check that does not answer fails the certificate check; the local store is not asked instead. */
	@Test
	void remoteCertificateCheckDownFailsTheCheck() throws Exception {
		ConfigFile conf = settings();
		conf.setElement("verify.proxycertverify", "true");
		// Nothing is expected to listen on port 1 of the local host, so the call to the service
		// fails.
		conf.setElement("verify.proxycertverify.endpoint", "http://127.0.0.1:1/certcheck");
		Validator v = new Validator(conf, LoggerFactory.getLogger(ValidatorTest.class));
		SignatureBean sb = verify(v, p7m(BigInteger.valueOf(9)), new ByteArrayOutputStream()).get(0);

		assertFalse(sb.getCertificateBean().getCertValid());
		assertFalse(sb.isSignatureValid());
	}

	/** As FPMainFrame does: the saved program settings become the validator's, which verifies. */
	@Test
	void desktopHelperCreatesTheValidatorFromTheSettings() throws Exception {
		File home = new File(dir, "home");
		// The settings are saved to the home folder and read back through a second
		// ConfigParameter, so the helper sees what was saved, not the object in memory.
		ConfigParameter saved = new ConfigParameter(1, null, home);
		saved.setPreferOCSP("S");
		saved.save();
		ConfigFile volConf = ConfigValidatorHelper.arubaToVol(new ConfigParameter(1, null, home), cdbPath, null, "voltest");
		// The store password and CRL folder are set over the converted settings so that the
		// validator uses this class's store.
		volConf.setElement("certdb.pwd", "test-pwd");
		volConf.setElement("crl.dir", dir.getPath());
		ConfigValidatorHelper.initValidator(volConf, true);

		// The saved OCSP preference must come out as OCSP-first checking.
		assertEquals("OCSPFIRST", volConf.getElement("verify.mode"));
		Validator v = ConfigValidatorHelper.getValidator();
		assertNotNull(v);
		File p7m = new File(dir, "doc.txt.p7m");
		java.nio.file.Files.write(p7m.toPath(), p7m(BigInteger.valueOf(5)));
		ValidationDate now = new ValidationDate(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz").format(new Date()),
				DateSource.SYSTEM);
		VerifyData data = v.verifyMultipleV3(p7m, new ByteArrayOutputStream(), now, true, false);
		assertEquals(1, data.getSigner().size());
		assertEquals("VALID", data.getSigner().get(0).getCertificateBean().getCrlStatus());
		assertTrue(data.isValid());
		// warnings only: the test certificate is not qualified, the CMS has no signing-certificate
		assertEquals(1, data.validityLevel());
	}

	/** A PDF signed by the library (software token, key of the test CA) verifies. */
	@Test
	void signedPdfVerifies() throws Exception {
		Object[] user = ca.issue("CN=Anna Bianchi,O=Stand-in,C=IT", BigInteger.valueOf(6));
		// The new signer's key and certificate are wrapped in an in-memory PKCS#12 blob, with the
		// same password later given to importPKCS12.
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("k", (PrivateKey) user[1], "p12".toCharArray(), new X509Certificate[] { (X509Certificate) user[0] });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, "p12".toCharArray());
		Token token = new Token();
		File tokenDir = new File(dir, "token");
		tokenDir.mkdirs();
		token.init("SoftToken", new String[] { tokenDir.getPath(), "new" });
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		try {
			// The token is logged in before the import. The key goes in under the name "signer",
			// which addSignatureRevision then uses to sign.
			token.login("12345678");
			token.importPKCS12("signer", p12.toByteArray(), "p12", 0, 1, false);
			ByteArrayOutputStream blank = new ByteArrayOutputStream();
			// Creates a one-page blank A4 PDF in memory to be signed.
			try (PDDocument doc = new PDDocument()) {
				doc.addPage(new PDPage(PDRectangle.A4));
				doc.save(blank);
			}
			SignedPDF spdf = new SignedPDF(blank.toByteArray());
			spdf.addSignatureRevision("signer", signed, "Signature1");
			spdf.close();
		} finally {
			// The token is destroyed even if signing fails.
			token.destroy();
		}
		// The same settings as the envelope tests are used, because the PDF signer was also issued
		// by the CA in the store.
		Validator v = new Validator(settings(), LoggerFactory.getLogger(ValidatorTest.class));
		ValidationDate now = new ValidationDate(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz").format(new Date()),
				DateSource.SYSTEM);
		List<SignatureBean> beans = v.verifyPDF(new ByteArrayInputStream(signed.toByteArray()), now);

		assertEquals(1, beans.size());
		assertTrue(beans.get(0).isSignatureValid(), beans.get(0).getCertificateBean().getInvalidityReason());
	}
}
