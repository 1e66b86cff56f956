/*
 * Starts a SignGateway with one user, domain, password and fourth value, and drives an
 * ARSSSignatureToken created through TokenHelper against its REST endpoint. The signing test lists
 * the single certificate, opens a session, and has the token sign an SHA-256 DigestInfo, which the
 * gateway certificate's public key then verifies. The other test shows that a wrong password
 * already fails when the token is initialised.
 */
package it.sellatec.ellips.capi.rs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.security.MessageDigest;
import java.security.Signature;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.signgw.SignGateway;

/** The direct ARSS token over its REST form (URL with /rest/ArubaSignService), against the stand-in. */
class ARSSSignatureTokenTest {

	static SignGateway gw;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the gateway take a free port, which getBaseUrl reports afterwards, so args
		// works only once start has run.
		gw = new SignGateway("user1", "demo", "password1", "123456").start(0);
	}

	@AfterAll
	static void stop() {
		gw.stop();
	}

	/**
	 * The same URL fills the first three slots, user, domain and password follow, and the six
	 * trailing slots stay null.
	 */
	static String[] args(String password) {
		String url = gw.getBaseUrl() + "/rest/ArubaSignService";
		return new String[] { url, url, url, "user1", "demo", password, null, null, null, null, null, null };
	}

	@Test
	void opensSessionAndSignsHash() throws Exception {
		TokenSpi tk = TokenHelper.initToken("ARSSSignatureToken", args("password1"));
		assertArrayEquals(new String[] { SignGateway.CERT_ID }, tk.listObjects(null, (byte) 2));
		tk.openSession(false, "123456");
		byte[] data = "documento".getBytes("UTF-8");
		byte[] dinfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
				MessageDigest.getInstance("SHA-256").digest(data)).getEncoded("DER");
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(gw.getCertificate().getPublicKey());
		v.update(data);
		// doSign receives a DigestInfo that is already built, so verifying SHA256withRSA over the
		// plain data checks that the token added only padding and the private-key operation.
		assertTrue(v.verify(tk.doSign(dinfo, SignGateway.CERT_ID, 0)));
	}

	@Test
	void wrongPasswordIsRefused() {
		// listCert answers no certificate: the token reports invalid credentials
		CapiException e = assertThrows(CapiException.class, () -> TokenHelper.initToken("ARSSSignatureToken", args("wrong")));
		assertEquals(2006, e.getErrorCode());
	}
}
