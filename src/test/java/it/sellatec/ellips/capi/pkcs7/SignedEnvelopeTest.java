/*
 * Exercises signed envelopes with two RSA keys imported into a fresh software token as signer and
 * cosigner. Most tests sign with SignedEnvelope, write DER through saveDer and read the file back,
 * so every round trip passes through the bytes of a saved file. BouncyCastle checks one result
 * independently. Tests cover attached and detached signing, changed detached content,
 * counter-signing, stream signing with an extra certificate, merging two envelopes, and detecting
 * PEM signed data.
 */
package it.sellatec.ellips.capi.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.provider.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CAdES .p7m/.p7s through SignedEnvelope as the desktop program drives it (SignEnvelope,
 * SignChecker): a PKCS#12 key imported in a software token signs attached and detached, the
 * file written in DER verifies, a changed content does not, and a counter-signature is added
 * under the first signer.
 */
class SignedEnvelopeTest {

	private static final String PIN = "12345678";
	private static final String P12_PIN = "p12secret";
	/**
	 * The trailing newline is part of the signed bytes, and getData must return it unchanged.
	 */
	private static final byte[] DATA = "documento da firmare\n".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	private final Token token = new Token();
	private X509Certificate signerCert;
	private X509Certificate coSignerCert;

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/**
	 * Self-signed for a day from one minute ago, with no extensions.
	 */
	private static X509Certificate selfSigned(KeyPair kp, String cn) throws Exception {
		X500Name name = new X500Name("CN=" + cn + ",O=Test,C=IT");
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	/**
	 * Wraps a key and its certificate in an in-memory PKCS#12 protected by P12_PIN, the form
	 * importPKCS12 takes.
	 */
	private static byte[] pkcs12(KeyPair kp, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), P12_PIN.toCharArray(), new X509Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, P12_PIN.toCharArray());
		return out.toByteArray();
	}

	@BeforeEach
	void tokenWithKeys() throws Exception {
		KeyPair signer = rsa();
		KeyPair coSigner = rsa();
		signerCert = selfSigned(signer, "Mario Rossi");
		coSignerCert = selfSigned(coSigner, "Anna Bianchi");
		// Both keys are imported after login, so either alias can sign in any test.
		token.init("SoftToken", new String[] { dir.toString(), "new" });
		token.login(PIN);
		token.importPKCS12("signer", pkcs12(signer, signerCert), P12_PIN, 0, 1, false);
		token.importPKCS12("cosigner", pkcs12(coSigner, coSignerCert), P12_PIN, 0, 1, false);
	}

	@AfterEach
	void destroy() throws CapiException {
		token.destroy();
	}

	/** The DER file the program writes for a .p7m (SignEnvelope.saveMessage, DER branch). */
	private Path saveDer(SignedEnvelope se, String name) throws Exception {
		Path file = dir.resolve(name);
		// getEncoded returns PEM; fromPemString turns it into its base-64 body, and base64Decode
		// turns that into the DER bytes written to the file.
		Files.write(file, Util.base64Decode(Util.fromPemString(se.getEncoded(), true).getBytes()));
		return file;
	}

	@Test
	void attachedP7mVerifies() throws Exception {
		// IMPLICIT keeps the content inside the envelope, so getData on the read copy can return
		// it.
		SignedEnvelope se = new SignedEnvelope(SignedEnvelope.IMPLICIT);
		se.setData(DATA);
		se.addSigner(Token.getTokenSpi("signer"), "signer");
		Path p7m = saveDer(se, "doc.txt.p7m");

		// checked independently by BouncyCastle
		CMSSignedData cms = new CMSSignedData(Files.readAllBytes(p7m));
		// The only signer info is verified with the certificate made in setup, not one read from
		// the file.
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCert)));

		SignedEnvelope read = new SignedEnvelope(Files.readAllBytes(p7m));
		assertEquals(1, read.listSigners().length);
		// verify(0) returns the signer's certificate, which is compared as DER with the generated
		// one.
		assertArrayEquals(signerCert.getEncoded(), read.verify(0).getDerEncoded());
		assertArrayEquals(DATA, read.getData());
	}

	@Test
	void detachedP7sVerifiesOnlyWithItsContent() throws Exception {
		// EXPLICIT gives a detached signature: the file holds no content, so the reader must be
		// given DATA again.
		SignedEnvelope se = new SignedEnvelope(SignedEnvelope.EXPLICIT);
		se.setData(DATA);
		se.addSigner(Token.getTokenSpi("signer"), "signer");
		// The DER file is re-encoded as base-64 text, the form passed to the two-argument
		// constructor below.
		String b64 = new String(Util.base64Encode(Files.readAllBytes(saveDer(se, "doc.txt.p7s"))));

		assertArrayEquals(signerCert.getEncoded(), new SignedEnvelope(b64, DATA).verify(0).getDerEncoded());

		byte[] changed = DATA.clone();
		// Flips the low bit of the first byte, so 'd' (0x64) becomes 'e' (0x65) and the signed
		// hash no longer matches.
		changed[0] ^= 1;
		CapiException e = assertThrows(CapiException.class, () -> new SignedEnvelope(b64, changed).verify(0));
		// Same error code 3010 as a changed signed PDF.
		assertEquals(3010, e.getErrorCode());
	}

	@Test
	void counterSignatureIsAddedUnderTheSigner() throws Exception {
		SignedEnvelope se = new SignedEnvelope();
		se.setData(DATA);
		se.addSigner(Token.getTokenSpi("signer"), "signer");
		SignedEnvelope read = new SignedEnvelope(Files.readAllBytes(saveDer(se, "doc.txt.p7m")));
		// A freshly signed envelope has no counter-signature for signer 0.
		assertFalse(read.hasCounterSignature(0));

		// getCounterSignature returns an object to sign into even before one exists. The co-signer
		// signs it, and setCounterSignature stores it back under signer 0.
		CounterSignedEnvelope cs = read.getCounterSignature(0);
		cs.addSigner(Token.getTokenSpi("cosigner"), "cosigner");
		read.setCounterSignature(0, cs);

		// Saved and parsed again, so the counter-signature is checked from the written bytes
		// rather than from memory.
		SignedEnvelope again = new SignedEnvelope(Files.readAllBytes(saveDer(read, "doc.txt.p7m")));
		// The original signature must still verify after the counter-signature was added.
		assertArrayEquals(signerCert.getEncoded(), again.verify(0).getDerEncoded());
		assertTrue(again.hasCounterSignature(0));
		CounterSignedEnvelope readCs = again.getCounterSignature(0);
		assertEquals(1, readCs.listSigners().length);
		assertArrayEquals(coSignerCert.getEncoded(), readCs.verify(0).getDerEncoded());
	}

	@Test
	void streamEnvelopeSignsAFileAndReadsItBack() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), DATA);
		StreamSignedEnvelope sse = new StreamSignedEnvelope(StreamSignedEnvelope.IMPLICIT);
		try (InputStream in = Files.newInputStream(doc)) {
			// The document is read once here to sign and again for getEncoded, so each pass opens
			// its own stream.
			sse.addSigner("signer", null, in);
		}
		Path p7m = dir.resolve("doc.txt.p7m");
		try (InputStream in = Files.newInputStream(doc); OutputStream out = Files.newOutputStream(p7m)) {
			sse.getEncoded(in, out, false);
		}

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		StreamSignedEnvelope read;
		try (InputStream in = Files.newInputStream(p7m)) {
			// While parsing, the reader copies the embedded content into content, which is
			// compared with DATA below.
			read = new StreamSignedEnvelope(in, content);
		}
		assertArrayEquals(signerCert.getEncoded(), read.verify(0).getDerEncoded());
		assertArrayEquals(DATA, content.toByteArray());
	}

	/** A certificate added before the first signer, as the program adds the chain, is in the envelope written. */
	@Test
	void streamEnvelopeKeepsACertificateAddedBeforeTheSigner() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), DATA);
		StreamSignedEnvelope sse = new StreamSignedEnvelope(StreamSignedEnvelope.IMPLICIT);
		// Added before addSigner; this order is what the test checks.
		sse.addCertificate(coSignerCert.getEncoded());
		try (InputStream in = Files.newInputStream(doc)) {
			sse.addSigner("signer", null, in);
		}
		ByteArrayOutputStream p7m = new ByteArrayOutputStream();
		try (InputStream in = Files.newInputStream(doc)) {
			sse.getEncoded(in, p7m, false);
		}
		// Expects two certificates, the signer's and the one added by hand; getMatches(null)
		// returns every certificate in the store.
		assertEquals(2, new CMSSignedData(p7m.toByteArray()).getCertificates().getMatches(null).size());
	}

	@Test
	void mergedEnvelopesReportTheSignersOfBoth() throws Exception {
		SignedEnvelope first = new SignedEnvelope();
		first.setData(DATA);
		first.addSigner(Token.getTokenSpi("signer"), "signer");
		SignedEnvelope second = new SignedEnvelope();
		second.setData(DATA);
		second.addSigner(Token.getTokenSpi("cosigner"), "cosigner");

		SignedEnvelope merged = new SignedEnvelope(Files.readAllBytes(saveDer(first, "a.p7m")),
				Files.readAllBytes(saveDer(second, "b.p7m")));
		assertEquals(2, merged.listSigners().length);
		assertArrayEquals(signerCert.getEncoded(), merged.verify(1).getDerEncoded());
	}

	@Test
	void pemOfADefiniteLengthEnvelopeIsSignedData() throws Exception {
		SignedEnvelope se = new SignedEnvelope(SignedEnvelope.IMPLICIT);
		se.setData(DATA);
		se.addSigner(Token.getTokenSpi("signer"), "signer");
		// Parsed and re-encoded as DER, so every length is definite, the case the test name refers
		// to.
		byte[] der = ASN1Primitive.fromByteArray(Files.readAllBytes(saveDer(se, "doc.txt.p7m"))).getEncoded("DER");
		// Standard PEM armour with the base-64 body wrapped at 64 characters per line.
		String pem = "-----BEGIN PKCS7-----\n"
				+ java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
				+ "\n-----END PKCS7-----\n";

		// Detection works from a stream of the PEM text alone.
		assertTrue(StreamSignedEnvelope.isPEMSignedData(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
	}
}
