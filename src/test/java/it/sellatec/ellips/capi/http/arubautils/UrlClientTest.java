package it.sellatec.ellips.capi.http.arubautils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pki.OcspCrlServer;

/**
 * Downloads through UrlClient from the local CRL stand-in, and its error results.
 */
class UrlClientTest {

	static OcspCrlServer ca;

	static X509Certificate caCert;

	static X509Certificate user;

	@BeforeAll
	static void start() throws Exception {
		Object[] caKey = OcspCrlServer.newCa("CN=Test CA,O=Stand-in,C=IT");
		caCert = (X509Certificate) caKey[0];
		ca = new OcspCrlServer(caCert, (PrivateKey) caKey[1]);
		ca.start(0);
		user = (X509Certificate) ca.issue("CN=Mario Rossi,O=Stand-in,C=IT", BigInteger.valueOf(9))[0];
		ca.revoke(BigInteger.valueOf(9));
	}

	@AfterAll
	static void stop() {
		ca.close();
	}

	@Test
	void downloadsTheCrlNamedByTheCertificate() throws Exception {
		UrlReturn ret = new UrlClient(new NetworkConfig()).downloadUrl(ca.getCrlUrl(), new RequestData(), null);
		assertEquals("OK", ret.getStatus());
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(ret.getData()));
		crl.verify(caCert.getPublicKey());
		assertNotNull(crl.getRevokedCertificate(user));
	}

	@Test
	void httpErrorStatusIsKoWithCodeAndBody() {
		UrlReturn ret = new UrlClient(new NetworkConfig()).downloadUrl(ca.getCrlUrl().replace("/crl", "/none"), new RequestData(), null);
		assertEquals("KO", ret.getStatus());
		assertEquals(404, ret.getStatus_code());
		assertNotNull(ret.getErrordata());
	}

	@Test
	void unreachableServerIsKoWithMessage() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		UrlClient client = new UrlClient(new NetworkConfig());
		UrlReturn ret = client.downloadUrl("http://127.0.0.1:" + port + "/crl", new RequestData(), null);
		assertEquals("KO", ret.getStatus());
		assertNotNull(ret.getStatusMessage());
		assertNull(ret.getData());
		assertEquals("KO", client.downloadUrl("http://127.0.0.1:" + port + "/x", new RequestData(), null, "POST").getStatus());
	}
}
