package it.sellatec.ellips.capi.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.OcspCrlServer;

/**
 * OCSP answers of the local responder stand-in, posted through UrlClient and read by OcspResponse.
 */
class OcspResponseTest {

	static OcspCrlServer ca;

	static X509Certificate caCert;

	@BeforeAll
	static void start() throws Exception {
		Object[] caKey = OcspCrlServer.newCa("CN=Test CA,O=Stand-in,C=IT");
		caCert = (X509Certificate) caKey[0];
		ca = new OcspCrlServer(caCert, (PrivateKey) caKey[1]);
		ca.start(0);
	}

	@AfterAll
	static void stop() {
		ca.close();
	}

	static CertificateID id(BigInteger serial) throws Exception {
		return new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(caCert), serial);
	}

	static OCSPResp post(byte[] request) {
		RequestData rd = new RequestData();
		rd.setType("OCSP");
		rd.setPostdata(request);
		UrlReturn ret = new UrlClient(new NetworkConfig()).downloadUrl(ca.getOcspUrl(), rd, null);
		assertEquals("OK", ret.getStatus(), ret.getStatusMessage());
		try {
			return new OCSPResp(ret.getData());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void goodUntilRevoked() throws Exception {
		X509Certificate user = (X509Certificate) ca.issue("CN=Mario Rossi,O=Stand-in,C=IT", BigInteger.valueOf(21))[0];
		CertificateID cid = id(user.getSerialNumber());
		byte[] req = new OCSPReqBuilder().addRequest(cid).build().getEncoded();
		OcspResponse good = new OcspResponse(post(req), cid);
		assertEquals(OcspResponse.GOOD, good.getCertStatus());
		assertEquals("good", good.getCertStatusName());
		ca.revoke(user.getSerialNumber());
		OcspResponse revoked = new OcspResponse(post(req), cid);
		assertEquals(OcspResponse.REVOKED, revoked.getCertStatus());
		assertEquals("revoked", revoked.getCertStatusName());
	}

	@Test
	void responderErrorAndForeignCertIdAreRejected() throws Exception {
		CapiException malformed = assertThrows(CapiException.class,
				() -> new OcspResponse(post(new byte[] { 1, 2, 3 }), id(BigInteger.ONE)));
		assertEquals(31008, malformed.getErrorCode());
		byte[] req = new OCSPReqBuilder().addRequest(id(BigInteger.valueOf(5))).build().getEncoded();
		CapiException other = assertThrows(CapiException.class, () -> new OcspResponse(post(req), id(BigInteger.valueOf(6))));
		assertEquals(31008, other.getErrorCode());
	}
}
