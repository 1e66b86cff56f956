/*
 * Runs an HsmBeToken, set up through RemoteHsmInitializeParameters, against a SignGateway started
 * once for the class. Signing here calls doDecrypt on an encoded SHA-256 DigestInfo, and
 * SHA256withRSA with the gateway certificate verifies the result as a signature. initializeLib
 * alone is enough to list the certificate, but doDecrypt needs openSession first. A wrong password
 * already fails inside initializeLib.
 */
package it.sellatec.ellips.capi.rs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HTTP;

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

/** The HSM back-end token against the stand-in's hsmutils service: its signature is a "decrypt" of a DigestInfo. */
class HsmBeTokenTest {

	static SignGateway gw;

	@BeforeAll
	static void start() throws Exception {
		gw = new SignGateway("user1", "demo", "password1", "123456").start(0);
	}

	@AfterAll
	static void stop() {
		gw.stop();
	}

	/**
	 * Only url1, the network settings and the identity are set; the identity's password is the one
	 * initializeLib checks.
	 */
	static RemoteHsmInitializeParameters params(String password) {
		RemoteHsmInitializeParameters p = new RemoteHsmInitializeParameters();
		p.setUrl1(gw.getBaseUrl());
		p.setNetworkConfig(HTTP.defaultConfig);
		RemoteHsmInitializeParameters.Identity id = new RemoteHsmInitializeParameters.Identity();
		id.setUserid("user1");
		id.setPassword(password);
		p.setIdentity(id);
		return p;
	}

	@Test
	void signsDigestInfoThroughDecrypt() throws Exception {
		HsmBeToken tk = new HsmBeToken();
		tk.initializeLib(params("password1"));
		assertArrayEquals(new String[] { SignGateway.CERT_ID }, tk.listObjects(null, (byte) 2));

		// no session yet
		assertEquals(10013, assertThrows(CapiException.class, () -> tk.doDecrypt(new byte[1], SignGateway.CERT_ID, 0)).getErrorCode());

		// Here openSession gets the account password, not the fourth value the gateway was created
		// with.
		tk.openSession(false, "password1");
		byte[] data = "documento".getBytes("UTF-8");
		byte[] dinfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
				MessageDigest.getInstance("SHA-256").digest(data)).getEncoded("DER");
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(gw.getCertificate().getPublicKey());
		v.update(data);
		assertTrue(v.verify(tk.doDecrypt(dinfo, SignGateway.CERT_ID, 0)));
	}

	@Test
	void wrongPasswordFailsLogon() {
		// The failure comes from initializeLib itself, before any session could be opened.
		assertEquals(2016, assertThrows(CapiException.class, () -> new HsmBeToken().initializeLib(params("wrong"))).getErrorCode());
	}
}
