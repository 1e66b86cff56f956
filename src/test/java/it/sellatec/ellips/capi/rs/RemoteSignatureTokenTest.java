package it.sellatec.ellips.capi.rs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenHelper;

import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.signgw.SignGateway;

/** The remote signature token, started as the program starts it, against the gateway stand-in. */
class RemoteSignatureTokenTest {

	static SignGateway gw;

	@BeforeAll
	static void start() throws Exception {
		gw = new SignGateway("user1", "demo", "password1", "123456").start(0);
	}

	@AfterAll
	static void stop() {
		gw.stop();
	}

	/** Token.init's path: TokenHelper finds the token type through the registered TokenManagers. */
	static RemoteSignatureToken init(String[] args) throws CapiException {
		return (RemoteSignatureToken) TokenHelper.initToken("RemoteSignatureToken", args);
	}

	/** args as FileProtector passes them: app1, app2, forced URL, user, domain, password, ..., enforce mode */
	static String[] args(String app1, String app2, String forced, String password, String enforce) {
		String[] a = new String[15];
		a[0] = app1;
		a[1] = app2;
		a[2] = forced;
		a[3] = "user1";
		a[4] = "demo";
		a[5] = password;
		a[10] = enforce;
		return a;
	}

	@Test
	void listsCertificateSignsHashAndSignatureVerifies() throws Exception {
		String url = gw.getBaseUrl();
		// app1 does not answer: the token falls over to app2 and keeps it for the later calls
		RemoteSignatureToken tk = init(args("http://localhost:1/gw", url, null, "password1", "N"));
		assertEquals(url, tk.getSelected_url());
		assertArrayEquals(new String[] { SignGateway.CERT_ID }, tk.listObjects(null, (byte) 2));
		assertArrayEquals(gw.getCertificate().getEncoded(), Base64.getDecoder().decode(tk.getCert(SignGateway.CERT_ID)));

		tk.openSession(false, "123456");
		assertTrue(tk.isSessionOpen());
		byte[] data = "documento da firmare".getBytes("UTF-8");
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		byte[] dinfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), digest).getEncoded("DER");
		byte[] sig = tk.doSign(dinfo, SignGateway.CERT_ID, 0);

		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(gw.getCertificate().getPublicKey());
		v.update(data);
		assertTrue(v.verify(sig));
	}

	@Test
	void signingWithOnlyThePublicSessionIsRefused() throws Exception {
		String url = gw.getBaseUrl();
		// the program opens a public session after the certificate list, before the OTP login
		RemoteSignatureToken tk = init(args(url, url, url, "password1", "N"));
		tk.openPublicSession();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("documento".getBytes("UTF-8"));
		byte[] dinfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), digest).getEncoded("DER");
		CapiException e = assertThrows(CapiException.class, () -> tk.doSign(dinfo, SignGateway.CERT_ID, 0));
		assertEquals(10013, e.getErrorCode());
	}

	@Test
	void signingRefusedWithAnUnlistedCodeIsAnError() throws Exception {
		String url = gw.getBaseUrl();
		RemoteSignatureToken tk = init(args(url, url, url, "password1", "N"));
		tk.openSession(false, "123456");
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("documento".getBytes("UTF-8"));
		byte[] dinfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), digest).getEncoded("DER");
		// a certificate id the gateway does not hold: it answers 0001
		assertEquals(-2147483136, assertThrows(CapiException.class, () -> tk.doSign(dinfo, "B2", 0)).getErrorCode());
		assertEquals(-2147483136, assertThrows(CapiException.class, () -> tk.verifiedSignature(dinfo, "B2")).getErrorCode());
	}

	@Test
	void gatewayErrorsBecomeCapiExceptions() throws Exception {
		String url = gw.getBaseUrl();
		// wrong password: the gateway's 0002 on certlistop
		CapiException e = assertThrows(CapiException.class,
				() -> init(args(url, url, url, "wrong", "N")));
		assertEquals(2012, e.getErrorCode());

		// wrong OTP: KO-3 on temppwd
		RemoteSignatureToken tk = init(args(url, url, url, "password1", "N"));
		e = assertThrows(CapiException.class, () -> tk.openSession(false, "000000"));
		assertEquals(2014, e.getErrorCode());

		// enforce mode ("S") refuses a plain-HTTP gateway
		e = assertThrows(CapiException.class,
				() -> init(args(url, url, url, "password1", "S")));
		assertEquals(-2147483136, e.getErrorCode());
	}
}
