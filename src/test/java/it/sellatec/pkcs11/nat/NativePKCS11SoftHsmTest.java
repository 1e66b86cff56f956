/*
 * Exercises the native PKCS#11 classes against a SoftHSM2 token that SoftHsmToken.setUp prepares
 * once. The tests cover module and token info, wrong and changed PINs, signing and verifying with
 * the token's key, objects found by class and label, a vendor-only call, and a library that fails
 * to load. Sessions opened directly are logged out and closed in finally blocks, so the token is
 * left as found for the next test.
 */
package it.sellatec.pkcs11.nat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.SoftHsmToken;

/**
 * The nat classes and the JNI bridge (stubs/pkcs11bridge) over the SoftHSM2 module.
 */
class NativePKCS11SoftHsmTest {

	/**
	 * This is the standard PKCS#11 mechanism for RSA PKCS#1 v1.5 with SHA-256, hashed by the
	 * token. It is used for both signInit and verifyInit.
	 */
	private static final int CKM_SHA256_RSA_PKCS = 0x40;

	@BeforeAll
	static void token() throws Exception {
		SoftHsmToken.setUp();
	}

	/**
	 * Returns a session already logged in as the normal user; the caller must log it out and close
	 * it.
	 */
	private static PKCS11Session userSession() {
		PKCS11Slot slot = NativePKCS11.getInstance(SoftHsmToken.MODULE, true).getFirstTokenSlot();
		PKCS11Session session = slot.openSession(6, null, null);
		session.login(false, SoftHsmToken.PIN);
		return session;
	}

	/**
	 * Returns the first object with the given class and the test label. The search is ended in
	 * finally because a PKCS#11 session allows one active search at a time, and a later
	 * findObjectsInit would fail otherwise.
	 */
	private static PKCS11Object find(PKCS11Session session, int cls) {
		session.findObjectsInit(new int[] { PKCS11Object.CLASS, PKCS11Object.LABEL },
				new Object[] { Integer.valueOf(cls), SoftHsmToken.LABEL });
		try {
			return session.findObject();
		} finally {
			session.findObjectsFinal();
		}
	}

	@Test
	void signsWithTheTokenKeyAndTheCertificateVerifies() throws Exception {
		NativePKCS11 pkcs11 = NativePKCS11.getInstance(SoftHsmToken.MODULE, true);
		assertEquals("SoftHSM", pkcs11.getInfo().manufacturerID());
		PKCS11Slot slot = pkcs11.getFirstTokenSlot();
		assertEquals("Security test", slot.getTokenInfo().label());

		PKCS11Session session = slot.openSession(6, null, null);
		// A wrong PIN is tried first. Its PKCS#11 code must map, through toCapiException, to the
		// library's own error code.
		PKCS11Exception wrong = assertThrows(PKCS11Exception.class, () -> session.login(false, "00000000"));
		assertEquals(PKCS11Exception.PIN_INCORRECT, wrong.getCode());
		assertEquals(2001, wrong.toCapiException().getErrorCode());
		session.login(false, SoftHsmToken.PIN);
		try {
			PKCS11Object key = find(session, PKCS11Object.PRIVATE_KEY.intValue());
			PKCS11Object cert = find(session, PKCS11Object.CERTIFICATE.intValue());
			// Key and certificate share the same CKA_ID, which is how they pair up as one
			// credential.
			assertArrayEquals(key.getByteArrayAttributeValue(PKCS11Object.ID), cert.getByteArrayAttributeValue(PKCS11Object.ID));

			byte[] data = "data to sign".getBytes("UTF-8");
			session.signInit(CKM_SHA256_RSA_PKCS, null, key);
			// The buffer is larger than needed. The returned count is the real signature length:
			// 256 bytes, which matches a 2048-bit RSA key.
			byte[] sig = new byte[512];
			int n = session.sign(data, 0, data.length, sig, 0);
			assertEquals(256, n);

			X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(cert.getByteArrayAttributeValue(PKCS11Object.VALUE)));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(x509.getPublicKey());
			verifier.update(data);
			// Only the first n bytes are the signature, so the buffer is trimmed before the JDK
			// verifies it.
			assertTrue(verifier.verify(Arrays.copyOf(sig, n)));

			// the token's public key checks the same signature, and refuses an altered one
			PKCS11Object pub = find(session, PKCS11Object.PUBLIC_KEY.intValue());
			assertEquals(((RSAPublicKey) x509.getPublicKey()).getModulus(),
					pub.getBigIntegerAttributeValue(PKCS11Object.MODULUS));
			session.verifyInit(CKM_SHA256_RSA_PKCS, null, pub);
			assertTrue(session.verify(data, 0, data.length, sig, 0, n));
			sig[10] ^= 1;
			// verifyInit is called again because, under PKCS#11, a single-part verify ends the
			// operation. The flipped bit must then give false rather than an exception.
			session.verifyInit(CKM_SHA256_RSA_PKCS, null, pub);
			assertFalse(session.verify(data, 0, data.length, sig, 0, n));

			// a sensitive value is refused
			PKCS11Exception sensitive = assertThrows(PKCS11Exception.class,
					() -> key.getBigIntegerAttributeValue(PKCS11Object.PRIVATE_EXPONENT));
			assertEquals(0x11, sensitive.getCode());
		} finally {
			session.logout();
			session.close();
		}
	}

	@Test
	void changedPinLogsInAndTheOldOneIsRefused() {
		PKCS11Session session = userSession();
		try {
			session.setPIN(SoftHsmToken.PIN, "11223344");
			session.logout();
			assertThrows(PKCS11Exception.class, () -> session.login(false, SoftHsmToken.PIN));
			session.login(false, "11223344");
			session.setPIN("11223344", SoftHsmToken.PIN);
		} finally {
			session.logout();
			session.close();
		}
	}

	@Test
	void rsaCredentialIsFoundByLabel() {
		NativePKCS11 pkcs11 = NativePKCS11.getInstance(SoftHsmToken.MODULE, true);
		PKCS11Object[] cred = pkcs11.getRSAcredential(SoftHsmToken.LABEL, 6, SoftHsmToken.PIN);
		assertEquals(3, cred.length);
		assertEquals(PKCS11Object.PRIVATE_KEY.intValue(), cred[0].getIntAttributeValue(PKCS11Object.CLASS));
		assertEquals(PKCS11Object.PUBLIC_KEY.intValue(), cred[1].getIntAttributeValue(PKCS11Object.CLASS));
		assertEquals(PKCS11Object.CERTIFICATE.intValue(), cred[2].getIntAttributeValue(PKCS11Object.CLASS));
		// The returned objects keep the session they were found in; that session is closed here.
		cred[2].getSession().close();

		// An unknown label gives an array with null in the certificate slot instead of throwing.
		PKCS11Object[] none = pkcs11.getRSAcredential("no such label", 6, null);
		assertNull(none[2]);
	}

	@Test
	void vendorCallsAreRefusedByAStandardModule() {
		PKCS11Session session = userSession();
		try {
			PKCS11Exception e = assertThrows(PKCS11Exception.class,
					() -> ((NativePKCS11Session) session).getTokenParam("DS_PIN_USE_GUI"));
			assertEquals(84, e.getCode());
			assertNotNull(session.getInfo());
		} finally {
			session.logout();
			session.close();
		}
	}

	@Test
	void aLibraryThatDoesNotLoadIsRefusedAndNotKept() {
		// The count of loaded native instances must be the same after the failed load, which shows
		// the failed library is not kept.
		int loaded = NativePKCS11.nativeInstancesCount();
		assertThrows(PKCS11Exception.class, () -> NativePKCS11.getInstance("/nonexistent/libnone.so", true));
		assertEquals(loaded, NativePKCS11.nativeInstancesCount());
	}
}
