/*
 * Generates an RSA key pair and a self-signed certificate, packs them into a PKCS#12 blob, imports
 * that into a file-backed software token, and checks that the key the token hands back can sign.
 * Signing goes through the provider that ProvUtils picks for the key, and the platform's default
 * provider verifies the result against the certificate's public key. Every test shares one Token
 * field and a JUnit temporary directory, and destroy runs after each test. Tests that reopen the
 * token call destroy and then init without the "new" argument, which reads the stored keys back
 * under the PIN they were saved with. The last test builds a PureSWKey straight from an EC private
 * key and checks the public point it reports.
 */
package it.sellatec.ellips.capi.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A PKCS#12 key imported into a software token through provider.Token signs data with the
 * Sellatec provider the token managers (META-INF/services) pick for its keys.
 */
class SoftTokenSignTest {

	/**
	 * PIN of the software token, set when openNewToken creates it; P12_PIN protects only the
	 * PKCS#12 blob passed to importPKCS12.
	 */
	private static final String PIN = "12345678";
	private static final String P12_PIN = "p12secret";

	/**
	 * JUnit gives each test a new empty directory, so each openNewToken starts on a store with no
	 * keys.
	 */
	@TempDir
	Path dir;

	private final Token token = new Token();

	/**
	 * Runs after each test, even one that fails, so a test that destroyed the token and
	 * re-initialised it still has its second instance released.
	 */
	@AfterEach
	void destroy() throws CapiException {
		token.destroy();
	}

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/**
	 * Subject and issuer are the same name and the certificate is signed with its own key, so
	 * verifying against cert.getPublicKey() checks the imported private key. Validity runs from
	 * 60000 ms before now to 86400000 ms (one day) after, and the current time in milliseconds
	 * doubles as the serial number.
	 */
	private static X509Certificate selfSigned(KeyPair kp) throws Exception {
		X500Name name = new X500Name("CN=Test Signer,O=Test,C=IT");
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	private static byte[] pkcs12(KeyPair kp, X509Certificate cert) throws Exception {
		// written by BouncyCastle (PBE with 3DES), the format the token reads back
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		// load(null, null) initialises an empty store; a KeyStore that was never loaded rejects
		// setKeyEntry.
		ks.load(null, null);
		// The key entry and the store itself are both protected with P12_PIN, so importPKCS12
		// needs only that one password.
		ks.setKeyEntry("signer", kp.getPrivate(), P12_PIN.toCharArray(), new X509Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, P12_PIN.toCharArray());
		return out.toByteArray();
	}

	/**
	 * The "new" argument makes the SoftToken create a fresh store in dir; every test logs in
	 * before it imports or reads keys.
	 */
	private void openNewToken() throws CapiException {
		token.init("SoftToken", new String[] { dir.toString(), "new" });
		token.login(PIN);
	}

	@Test
	void signsWithImportedPkcs12Key() throws Exception {
		KeyPair kp = rsa();
		X509Certificate cert = selfSigned(kp);
		openNewToken();
		token.importPKCS12("mykey", pkcs12(kp, cert), P12_PIN, 0, 1, false);

		PrivateKey key = token.getPrivateKey("mykey");
		assertTrue(key instanceof Sellatec_PrivateKey);
		// The provider picked for the token's key must be the one named SellatecProvider.NAME, and
		// the signer below is built through that same lookup.
		assertEquals(SellatecProvider.NAME, ProvUtils.retrieveBestProviderForKey(key).getName());

		byte[] data = "data to be signed".getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance("SHA256withRSA", ProvUtils.retrieveBestProviderForKey(key));
		signer.initSign(key);
		signer.update(data);
		byte[] signature = signer.sign();

		// No provider is named, so the platform default verifies; a true result means the token
		// signed with the private key the certificate was built for.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void importedKeySignsAfterPinChange() throws Exception {
		KeyPair kp = rsa();
		X509Certificate cert = selfSigned(kp);
		openNewToken();
		token.importPKCS12("mykey", pkcs12(kp, cert), P12_PIN, 0, 1, false);
		// The PIN changes before destroy, so the reopened token shows that the new PIN unlocks a
		// key imported under the old one.
		token.changePIN(PIN, "87654321");
		token.destroy();

		token.init("SoftToken", new String[] { dir.toString() });
		token.login("87654321");
		PrivateKey key = token.getPrivateKey("mykey");
		byte[] data = "data to be signed".getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance("SHA256withRSA", ProvUtils.retrieveBestProviderForKey(key));
		signer.initSign(key);
		signer.update(data);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(signer.sign()));
	}

	@Test
	void wrongPkcs12PinIsRejected() throws Exception {
		KeyPair kp = rsa();
		openNewToken();
		CapiException e = assertThrows(CapiException.class,
				() -> token.importPKCS12("mykey", pkcs12(kp, selfSigned(kp)), "wrong", 0, 1, false));
		// A wrong PKCS#12 password must surface as a CapiException with this exact code, not as an
		// exception from the KeyStore.
		assertEquals(10036, e.getErrorCode());
	}

	@Test
	void storedTokenNeedsItsPin() throws Exception {
		KeyPair kp = rsa();
		openNewToken();
		token.importPKCS12("mykey", pkcs12(kp, selfSigned(kp)), P12_PIN, 0, 1, false);
		token.destroy();

		token.init("SoftToken", new String[] { dir.toString() });
		// A wrong PIN on the reopened store throws, and the correct PIN still works right after,
		// so one failed attempt does not block this store.
		CapiException e = assertThrows(CapiException.class, () -> token.login("00000000"));
		assertEquals(2000, e.getErrorCode());
		token.login(PIN);
		assertTrue(token.getPrivateKey("mykey") instanceof Sellatec_PrivateKey);
	}

	@Test
	void softKeyGivesThePublicKeyOfAnEcKey() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		KeyPair kp = kpg.generateKeyPair();
		// PureSWKey gets no public key, only the private key, so the public point W it reports has
		// to be computed from the private key.
		PureSWKey key = new PureSWKey("eckey", PIN, kp.getPrivate());
		assertEquals(((ECPublicKey) kp.getPublic()).getW(), ((ECPublicKey) key.getPublicKey()).getW());
	}
}
