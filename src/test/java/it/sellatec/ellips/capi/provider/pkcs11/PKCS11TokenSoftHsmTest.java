/*
 * Drives provider.Token through its PKCS#11 path against a SoftHsmToken module that is set up once
 * for the class. The tests cover token info and label, failed and successful login, certificate
 * listing, raw signing through the TokenSpi, RSA key generation, certificate install and import,
 * and PIN change and unblock. Each test creates its own Token and destroys it in a finally block.
 * Tests that change the user PIN set it back to SoftHsmToken.PIN before they end, because the
 * module's state is shared by every test in the class and later logins use that PIN.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.KnownP11LibraryInfo;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.pkcs11.SoftHsmToken;

/**
 * provider.Token with the PKCS#11 library pointed at the SoftHSM2 token (through the JNI bridge
 * stand-in): the card jobs of the desktop program.
 */
class PKCS11TokenSoftHsmTest {

	/** TokenSpi.listObjects: certificates */
	private static final byte CERTIFICATES = 4;

	/**
	 * Runs once for the class, so all tests share the same token contents, including PINs and any
	 * objects another test leaves behind.
	 */
	@BeforeAll
	static void token() throws Exception {
		SoftHsmToken.setUp();
	}

	@Test
	void logsInListsTheCertificateSignsAndChangesThePin() throws Exception {
		Token token = new Token();
		// library, first slot holding a token, no flags, no wait before loading
		token.init("PKCS11Token", new String[] { SoftHsmToken.MODULE, "-1", "0", "0" });
		try {
			assertEquals("Security test", token.getLabel());
			// token info: library, slot and token
			String[] info = token.getInfo();
			assertEquals("SoftHSM", info[4]);
			assertEquals("SoftHSM project", info[8]);
			assertTrue(info[0].contains("java bridge v1.0"));
			// A rejected login must leave isLogged false, so the correct login below starts from a
			// logged-out token.
			CapiException wrong = assertThrows(CapiException.class, () -> token.login("00000000"));
			assertEquals(2001, wrong.getErrorCode());
			assertFalse(token.isLogged());

			token.login(SoftHsmToken.PIN);
			String[] certs = token.listObjects(null, CERTIFICATES);
			assertArrayEquals(new String[] { SoftHsmToken.LABEL }, certs);

			// getCertificate returns Base64 text that may carry line breaks, which the MIME
			// decoder skips and the basic decoder would reject.
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getMimeDecoder().decode(token.getCertificate(SoftHsmToken.LABEL))));
			byte[] data = "document".getBytes("UTF-8");
			// PKCS#1 v1.5 (mode 1) over the DigestInfo of the SHA-256 hash, as the signature classes
			// hand it to the token
			byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
					MessageDigest.getInstance("SHA-256").digest(data)).getEncoded();
			// The TokenSpi behind the label signs the prepared DigestInfo as is; because the
			// hashing was done here, the verifier must be SHA256withRSA over the plain data for
			// the two to match.
			byte[] sig = Token.getTokenSpi(SoftHsmToken.LABEL).doSign(digestInfo, SoftHsmToken.LABEL, 1);
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(cert.getPublicKey());
			verifier.update(data);
			assertTrue(verifier.verify(sig));

			// The new PIN is shown to take effect (the old one fails after logout) and is then
			// changed back so the shared module keeps the PIN the other tests log in with.
			token.changePIN(SoftHsmToken.PIN, "11223344");
			token.logout();
			assertThrows(CapiException.class, () -> token.login(SoftHsmToken.PIN));
			token.login("11223344");
			token.changePIN("11223344", SoftHsmToken.PIN);
		} finally {
			token.destroy();
		}
	}

	@Test
	void theLibraryIsPickedFromThePkcs11devicesTable() throws Exception {
		// Scans the known-library table for the entry with ID softhsm2; softhsm stays null if the
		// table has no such entry.
		KnownP11LibraryInfo softhsm = null;
		for (KnownP11LibraryInfo lib : Token.getKnownP11Libraries()) {
			if (lib.getID().equals("softhsm2")) {
				softhsm = lib;
			}
		}
		Token token = new Token();
		token.init(softhsm);
		try {
			assertEquals("Security test", token.getLabel());
		} finally {
			token.destroy();
		}
		// a library ID the table does not hold: no smartcard
		CapiException unknown = assertThrows(CapiException.class, () -> new Token().init(new String[] { "none" }));
		assertEquals(10000, unknown.getErrorCode());
	}

	@Test
	void generatesAKeyPairAndInstallsItsCertificate() throws Exception {
		Token token = new Token();
		token.init("PKCS11Token", new String[] { SoftHsmToken.MODULE, "-1", "0", "0" });
		try {
			token.login(SoftHsmToken.PIN);
			// usage 1 (signature), mode 0 (private)
			token.generateRSAKeyPair("generated", 1, 2048, 0);
			// Both the length the token reports and the bit length of the returned public key's
			// modulus must be 2048.
			assertEquals(2048, token.getKeyLength("generated"));
			RSAPublicKey pub = (RSAPublicKey) token.getPublicKey("generated");
			assertEquals(2048, pub.getModulus().bitLength());

			// its certificate, issued by a test CA, goes onto the token next to the key
			byte[] der = certificateFor(pub);
			// The DER bytes go in under the key's label; the listing and the Base64 read-back then
			// check that the same bytes come back.
			token.installCertificate("generated", der, true);
			assertTrue(Arrays.asList(token.listObjects(null, CERTIFICATES)).contains("generated"));
			assertArrayEquals(der, Base64.getMimeDecoder().decode(token.getCertificate("generated")));
			// The generated key is deleted so later tests and reruns find no leftover object under
			// this label.
			token.deleteObject("generated");
		} finally {
			token.destroy();
		}
	}

	/** A signing certificate for the key, issued by a throwaway test CA. */
	private static byte[] certificateFor(RSAPublicKey pub) throws Exception {
		// A new CA key pair is made on each call and then dropped, so the certificate is properly
		// signed but its issuer key exists nowhere else.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair ca = gen.generateKeyPair();
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"),
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), new X500Name("CN=Signer"), pub);
		// Key usage is marked critical and limited to nonRepudiation, as for a signing
		// certificate.
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
	}

	/** A certificate imported for a key already on the token (ImportDataWK) joins that key. */
	@Test
	void anImportedCertificateJoinsItsKey() throws Exception {
		Token token = new Token();
		token.init("PKCS11Token", new String[] { SoftHsmToken.MODULE, "-1", "0", "0" });
		try {
			token.login(SoftHsmToken.PIN);
			token.generateRSAKeyPair("requested", 1, 2048, 0);
			byte[] der = certificateFor((RSAPublicKey) token.getPublicKey("requested"));
			// The certificate is stored under a different label, "issued", so reading it back
			// under "requested" passes only if the token attached it to the existing key.
			token.setCertificate("issued", der, 0);
			assertArrayEquals(der, Base64.getMimeDecoder().decode(token.getCertificate("requested")));
			token.deleteObject("requested");
		} finally {
			token.destroy();
		}
	}

	/** A PIN change keeps the session the user logged in, and closes the one it opened itself. */
	@Test
	void changingThePinKeepsOnlyTheUsersSession() throws Exception {
		Token token = new Token();
		token.init("PKCS11Token", new String[] { SoftHsmToken.MODULE, "-1", "0", "0" });
		try {
			token.login(SoftHsmToken.PIN);
			token.changePIN(SoftHsmToken.PIN, "11223344");
			// isLogged is read before logout, and both asserts wait until the PIN has been
			// restored, so a failing assert cannot skip the restore.
			boolean kept = token.isLogged();
			token.logout();
			// Changing the PIN while logged out makes the token open and close a session of its
			// own, which must leave isLogged false.
			token.changePIN("11223344", SoftHsmToken.PIN);
			assertTrue(kept);
			assertFalse(token.isLogged());
		} finally {
			token.destroy();
		}
	}

	@Test
	void theSecurityOfficerPinUnblocksTheUserPin() throws Exception {
		Token token = new Token();
		token.init("PKCS11Token", new String[] { SoftHsmToken.MODULE, "-1", "0", "0" });
		try {
			// The security officer PIN sets a new user PIN without any prior user login; the test
			// then logs in with that PIN and restores SoftHsmToken.PIN.
			token.unblockPIN(SoftHsmToken.SO_PIN, "55667788");
			token.login("55667788");
			token.changePIN("55667788", SoftHsmToken.PIN);
			token.logout();
			// Run after logout with a wrong security officer PIN, the unblock must fail with this
			// code.
			CapiException wrongPuk = assertThrows(CapiException.class, () -> token.unblockPIN("00000000", "55667788"));
			assertEquals(2005, wrongPuk.getErrorCode());
		} finally {
			token.destroy();
		}
	}
}
