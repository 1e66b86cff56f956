/*
 * These tests download through UrlClient from a local CA server and check the result objects. They
 * cover a good CRL fetch, an HTTP error, and an unreachable port on both the default and POST
 * paths. start issues one certificate with serial 9 and revokes it before any test runs, so the
 * published CRL lists it. A separate test sends SOAP2 posts through URLUtils to two HTTPS servers
 * sharing one certificate, swapping the JVM trust store properties for that test only.
 */
package it.sellatec.ellips.capi.http.arubautils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import it.ralvanex.ca.utils.ConfigParameter;
import it.sellatec.ellips.capi.http.arubautils.soap.URLUtils;
import stubs.pki.OcspCrlServer;
import stubs.signgw.SignGateway;

/**
 * Downloads through UrlClient from the local CRL stand-in, and its error results; SOAP2 requests
 * through URLUtils over HTTPS.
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
		// Revoked during setup, so the CRL downloaded below already holds this serial.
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
		// verify throws if the CRL was not signed by the CA key. The next line then requires the
		// revoked user certificate to be listed.
		crl.verify(caCert.getPublicKey());
		assertNotNull(crl.getRevokedCertificate(user));
	}

	@Test
	void httpErrorStatusIsKoWithCodeAndBody() {
		// Swapping the "/crl" path for "/none" gets a 404 from the server. That must come back as
		// a KO result carrying the code and the error body, not as an exception.
		UrlReturn ret = new UrlClient(new NetworkConfig()).downloadUrl(ca.getCrlUrl().replace("/crl", "/none"), new RequestData(), null);
		assertEquals("KO", ret.getStatus());
		assertEquals(404, ret.getStatus_code());
		assertNotNull(ret.getErrordata());
	}

	@Test
	void unreachableServerIsKoWithMessage() throws Exception {
		int port;
		// The socket binds a free port and is closed right away, so nothing listens there and the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		UrlClient client = new UrlClient(new NetworkConfig());
		UrlReturn ret = client.downloadUrl("http://127.0.0.1:" + port + "/crl", new RequestData(), null);
		assertEquals("KO", ret.getStatus());
		assertNotNull(ret.getStatusMessage());
		assertNull(ret.getData());
		// The overload with an explicit "POST" method reports the same failure as a KO result too.
		assertEquals("KO", client.downloadUrl("http://127.0.0.1:" + port + "/x", new RequestData(), null, "POST").getStatus());
	}

	@Test
	void soap2OverHttpsChecksTheServerHostName() throws Exception {
		File dir = Files.createTempDirectory("soap2").toFile(), trust = new File(dir, "tls.jks");
		HttpsConfigurator tls = SignGateway.tls(KeyPairGenerator.getInstance("RSA").generateKeyPair(), "Stand-in", trust, "tls");
		// one stand-in on the host its certificate names (127.0.0.1), one on another (127.0.0.2)
		HttpsServer[] servers = { HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0),
				HttpsServer.create(new InetSocketAddress("127.0.0.2", 0), 0) };
		for (HttpsServer s : servers) {
			s.setHttpsConfigurator(tls);
			// The handler drains the request body, then sends 200 with a fixed length of 5, which
			// is the byte length of "<ok/>".
			s.createContext("/", x -> {
				x.getRequestBody().readAllBytes();
				x.sendResponseHeaders(200, 5);
				x.getResponseBody().write("<ok/>".getBytes());
				x.close();
			});
			s.start();
		}
		// These are the JSSE default trust store properties. Their earlier values are saved first
		// so the finally block can put them back for other tests.
		String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };
		String[] saved = new String[keys.length];
		for (int i = 0; i < keys.length; i++) saved[i] = System.getProperty(keys[i]);
		try {
			System.setProperty(keys[0], trust.getPath());
			System.setProperty(keys[1], "changeit");
			System.setProperty(keys[2], "JKS");
			ConfigParameter conf = new ConfigParameter(1, null, dir);
			assertEquals("<ok/>", new String(URLUtils.downloadUrl("https://127.0.0.1:" + servers[0].getAddress().getPort()
					+ "/", "<a/>".getBytes(), conf, "SOAP2", "empty")));
			assertNull(URLUtils.downloadUrl("https://127.0.0.2:" + servers[1].getAddress().getPort() + "/",
					"<a/>".getBytes(), conf, "SOAP2", "empty"));
		} finally {
			for (int i = 0; i < keys.length; i++) {
				// Properties that were unset are cleared instead of set, because
				// System.setProperty rejects a null value.
				if (saved[i] == null) System.clearProperty(keys[i]);
				else System.setProperty(keys[i], saved[i]);
			}
			for (HttpsServer s : servers) s.stop(0);
		}
	}
}
