/*
 * Checks encrypted envelopes end to end with keys generated for each test. Setup makes three RSA
 * key pairs and self-signs a certificate for each. The keys for A and for the non-recipient go
 * into a fresh software token, while B's key is thrown away once its certificate exists. Tests
 * encrypt for A and B, decrypt with A's key from the token, expect refusal for the non-recipient's
 * key, and repeat the round trip with the stream class.
 */
package it.sellatec.ellips.capi.pkcs7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.provider.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Encrypted envelopes (.p7e) for two recipient certificates, opened with one recipient's key held
 * in a software token (PKCS#12 imported), in the normal and the stream form the desktop program
 * picks between.
 */
class EncryptedEnvelopeTest {

	private static final String PIN = "12345678";
	private static final String P12_PIN = "p12secret";
	/**
	 * Plain text of every envelope, compared byte for byte after decryption.
	 */
	private static final byte[] DATA = "contenuto riservato".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	private final Token token = new Token();
	/**
	 * certA's key sits in the token as alice and certOther's as other; certB has no key anywhere.
	 */
	private X509Certificate certA;
	private X509Certificate certB;
	private X509Certificate certOther;

	/**
	 * Unlike the certificates in the other test classes, these carry a subject key identifier
	 * derived from the public key.
	 */
	private static X509Certificate selfSigned(KeyPair kp, String cn) throws Exception {
		X500Name name = new X500Name("CN=" + cn + ",O=Test,C=IT");
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.addExtension(Extension.subjectKeyIdentifier, false,
						new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static byte[] pkcs12(KeyPair kp, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), P12_PIN.toCharArray(), new X509Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, P12_PIN.toCharArray());
		return out.toByteArray();
	}

	/**
	 * EncryptedEnvelope is given recipients as base-64 of the DER certificate; the stream class
	 * below takes raw DER instead.
	 */
	private static byte[] b64(X509Certificate c) throws Exception {
		return Base64.getEncoder().encode(c.getEncoded());
	}

	@BeforeEach
	void tokenWithRecipientKey() throws Exception {
		KeyPair a = rsa();
		KeyPair other = rsa();
		certA = selfSigned(a, "Recipient A");
		// B's key pair is not kept, so B can be a recipient but nothing here can decrypt as B.
		certB = selfSigned(rsa(), "Recipient B");
		certOther = selfSigned(other, "Not a recipient");
		token.init("SoftToken", new String[] { dir.toString(), "new" });
		token.login(PIN);
		token.importPKCS12("alice", pkcs12(a, certA), P12_PIN, 0, 1, false);
		token.importPKCS12("other", pkcs12(other, certOther), P12_PIN, 0, 1, false);
	}

	@AfterEach
	void destroy() throws CapiException {
		token.destroy();
	}

	@Test
	void encryptsForTwoRecipientsAndOneDecrypts() throws Exception {
		// AES256_CBC is used here and DES_EDE3_CBC in the refusal test, so both content ciphers
		// are exercised.
		EncryptedEnvelope ee = new EncryptedEnvelope(EncryptedEnvelope.AES256_CBC);
		ee.setData(DATA);
		ee.addRecipient(b64(certA));
		ee.addRecipient(b64(certB));
		// getEncoded returns PEM text, which is why the BEGIN armour line is checked.
		String pem = ee.getEncoded();
		assertTrue(pem.startsWith("-----BEGIN"));

		EncryptedEnvelope read = new EncryptedEnvelope(pem);
		// Two entries come back, one for each addRecipient call, even though only A can decrypt.
		assertEquals(2, read.listRecipients(";").length);
		// Decrypting with alice's key, fetched through the token, must return the original bytes.
		assertArrayEquals(DATA, read.decrypt(Token.getTokenSpi("alice"), "alice"));
	}

	@Test
	void keyOfNoRecipientIsRefused() throws Exception {
		EncryptedEnvelope ee = new EncryptedEnvelope(EncryptedEnvelope.DES_EDE3_CBC);
		ee.setData(DATA);
		ee.addRecipient(b64(certA));
		ee.addRecipient(b64(certB));
		EncryptedEnvelope read = new EncryptedEnvelope(ee.getEncoded());
		CapiException e = assertThrows(CapiException.class,
				() -> read.decrypt(Token.getTokenSpi("other"), "other"));
		// A key that matches no recipient must be refused with error 51010 rather than yield some
		// other output.
		assertEquals(51010, e.getErrorCode());
	}

	@Test
	void streamEnvelopeDecryptsThroughTheAliasToken() throws Exception {
		StreamEncryptedEnvelope see = new StreamEncryptedEnvelope(StreamEncryptedEnvelope.AES256_CBC);
		see.addRecipient(certB.getEncoded());
		// The true flag goes on A's certificate, the recipient that later decrypts.
		see.addRecipient(certA.getEncoded(), true);
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		// Stream form: plain text is read from an input stream and DER is written to an output
		// stream.
		see.getEncoded(new ByteArrayInputStream(DATA), der);
		assertTrue(StreamEncryptedEnvelope.isEncryptedEnvelope(new ByteArrayInputStream(der.toByteArray())));

		StreamEncryptedEnvelope read = new StreamEncryptedEnvelope(new ByteArrayInputStream(der.toByteArray()));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// Only the alias is passed here, not a TokenSpi, so the key is looked up from alice.
		read.decrypt("alice", plain);
		assertArrayEquals(DATA, plain.toByteArray());
	}
}
