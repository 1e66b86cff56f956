/*
 * Tests keys held on a local A1Server, used through a software token. Setup generates an RSA key
 * with a signing-only certificate, registers it on the server as netkey and starts the server on a
 * free port. importKey creates a token and stores an A1ServerKey carrying the server URL, the
 * credentials and the public key under a chosen alias. A signature made through the token's key is
 * checked against the certificate. Other tests cover an alias the server does not know, the
 * base-64 encoder with negative bytes, and the command-line import tool.
 */
package it.sellatec.ellips.capi.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.ImportNetworkCredential;
import it.sellatec.ellips.capi.A1.util.B64EncoderOutputStream;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.a1.A1Server;

/**
 * Network credentials: a software token holds an A1ServerKey whose signatures the A1 server
 * (the stand-in on localhost) makes with the key it keeps.
 */
class A1ServerKeyTest {

	private static final String PIN = "12345678";

	@TempDir
	Path dir;

	private final Token token = new Token();
	/**
	 * The user and password given here are the ones importKey and the tool send.
	 */
	private final A1Server a1 = new A1Server("swuser", "swpwd");
	private KeyPair kp;
	private X509Certificate cert;
	private String url;

	@BeforeEach
	void start() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Network Signer,O=Test,C=IT");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic());
		// Key usage is marked critical and limited to digital signature and non-repudiation.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		cert = new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		a1.addCredential("netkey", kp.getPrivate(), cert);
		// start(0) lets the system pick a free port; the returned port builds the URL every import
		// uses.
		url = "http://127.0.0.1:" + a1.start(0) + "/a1";
	}

	@AfterEach
	void stop() throws Exception {
		// The token is closed before the server.
		token.destroy();
		a1.close();
	}

	/** Signs with the token's key netkey and checks the signature with the certificate. */
	private void assertSignsWithCertKey() throws Exception {
		PrivateKey key = token.getPrivateKey("netkey");
		byte[] data = "data to be signed".getBytes(StandardCharsets.UTF_8);
		// retrieveBestProviderForKey picks the provider from the key object itself rather than
		// using the default.
		Signature signer = Signature.getInstance("SHA256withRSA", ProvUtils.retrieveBestProviderForKey(key));
		signer.initSign(key);
		signer.update(data);
		byte[] signature = signer.sign();

		// Verified with the default provider and the certificate's public key, independent of the
		// token and the server.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}

	private void importKey(String alias) throws Exception {
		Properties p = new Properties();
		p.setProperty("url", url);
		p.setProperty("swuser", "swuser");
		p.setProperty("swpwd", "swpwd");
		// Modulus and public exponent are passed as decimal strings from BigInteger.toString.
		p.setProperty("Modulus", ((RSAPublicKey) kp.getPublic()).getModulus().toString());
		p.setProperty("PublicExponent", ((RSAPublicKey) kp.getPublic()).getPublicExponent().toString());
		token.init("SoftToken", new String[] { dir.toString(), "new" });
		token.login(PIN);
		// The alias is given both to the token and to A1ServerKey. The server holds only netkey,
		// so any other alias gives a key it does not know.
		token.importCredential(alias, new A1ServerKey(alias, PIN, p), new Certificate(cert.getEncoded()),
				1, 1, true, false);
	}

	@Test
	void importedKeySignsThroughA1Server() throws Exception {
		importKey("netkey");
		assertSignsWithCertKey();
	}

	@Test
	void credentialUnknownToA1ServerGivesNoSignature() throws Exception {
		importKey("other");
		PrivateKey key = token.getPrivateKey("other");
		Signature signer = Signature.getInstance("SHA256withRSA", ProvUtils.retrieveBestProviderForKey(key));
		signer.initSign(key);
		signer.update(new byte[] { 1, 2, 3 });
		// the provider carries the token's CapiException out of Signature.sign in a CapiError
		CapiError e = assertThrows(CapiError.class, signer::sign);
		// The token's error code, 3010, is recovered from the cause.
		assertEquals(3010, ((CapiException) e.getCause()).getErrorCode());
	}

	/** The A1 base-64 encoder takes a negative byte, as filter streams pass it, by its low eight bits. */
	@Test
	void base64EncoderTakesSignedBytes() throws Exception {
		// The euro sign takes three UTF-8 bytes, all at or above 0x80, so they are negative as
		// Java bytes; the whole array is 11 bytes.
		byte[] data = "prezzo 5€".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		B64EncoderOutputStream b64 = new B64EncoderOutputStream(out);
		// Written one byte at a time; write(int) gets each byte sign-extended, for example 0xE2
		// arrives as -30.
		for (byte x : data)
			b64.write(x);
		// Flushes the last incomplete group: 11 bytes are three full groups plus two left over, so
		// the output ends in one '='.
		b64.padOut();
		assertEquals(Base64.getEncoder().encodeToString(data), out.toString("US-ASCII"));
	}

	@Test
	void importNetworkCredentialToolStoresAWorkingKey() throws Exception {
		Path certFile = dir.resolve("netkey.cer");
		Files.write(certFile, cert.getEncoded());
		// Runs the tool as from the command line with the token directory, PIN, certificate file,
		// server URL, credentials and alias netkey.
		ImportNetworkCredential.main(new String[] { "-token", dir.toString(), "-pin", PIN, "-cert",
				certFile.toString(), "-url", url, "-user", "swuser", "-pwd", "swpwd", "-alias", "netkey" });

		token.destroy(); // the tool leaves its token open (one per JVM)
		// Reopened without the new argument, so the token the tool wrote is loaded and the
		// signature comes from the key it stored.
		token.init("SoftToken", new String[] { dir.toString() });
		token.login(PIN);
		assertSignsWithCertKey();
	}
}
