package it.sellatec.vol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.tsl.TSL;
import zalmeno.validator.TestPki;

/**
 * Job 27, "Update CA DB from the TSL": the desktop program builds a RootUpdater on its certificate
 * store and runs it; the national trusted list comes from a server on localhost (the program's
 * list address is pointed there), signed by a key the updater is given as the list's CA.
 */
class RootUpdaterTest {

	private static final String PWD = "1234567890AAbbCCdd";

	private HttpServer server;
	private final Map<String, byte[]> files = new HashMap<>();
	private String base;
	private String savedItaUrl;

	@BeforeEach
	void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().add("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
			if (body != null && !head)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		savedItaUrl = TSL.URL_DSList.getUrl();
	}

	@AfterEach
	void stopServer() {
		TSL.URL_DSList.setUrl(savedItaUrl);
		server.stop(0);
	}

	/** A national trusted list with one qualified CA service of the given status, signed by signer. */
	private static byte[] trustedList(TestPki listed, TestPki signer) throws Exception {
		String xml = "<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\">"
				+ "<SchemeInformation><TSLVersionIdentifier>5</TSLVersionIdentifier>"
				+ "<TSLSequenceNumber>7</TSLSequenceNumber>"
				+ "<TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric</TSLType>"
				+ "<SchemeOperatorName><Name xml:lang=\"en\">Test operator</Name></SchemeOperatorName>"
				+ "<SchemeName><Name xml:lang=\"en\">IT: test list</Name></SchemeName>"
				+ "<ListIssueDateTime>2026-12-01T10:00:00Z</ListIssueDateTime>"
				+ "<NextUpdate><dateTime>2027-06-01T10:00:00Z</dateTime></NextUpdate></SchemeInformation>"
				+ "<TrustServiceProviderList><TrustServiceProvider>"
				+ "<TSPInformation><TSPName><Name xml:lang=\"en\">Test TSP</Name></TSPName></TSPInformation>"
				+ "<TSPServices><TSPService><ServiceInformation>"
				+ "<ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/CA/QC</ServiceTypeIdentifier>"
				+ "<ServiceName><Name xml:lang=\"en\">Test qualified CA</Name></ServiceName>"
				+ "<ServiceDigitalIdentity><DigitalId><X509Certificate>"
				+ Base64.getEncoder().encodeToString(listed.caCert.getEncoded())
				+ "</X509Certificate></DigitalId></ServiceDigitalIdentity>"
				+ "<ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</ServiceStatus>"
				+ "</ServiceInformation></TSPService></TSPServices>"
				+ "</TrustServiceProvider></TrustServiceProviderList></TrustServiceStatusList>";
		return signer.xades(xml);
	}

	/** Built and set up as the desktop program's getTSL does, with the list addresses on localhost. */
	private RootUpdater updater(File home, TestPki listSigner) throws Exception {
		RootUpdater rootUpdater = new RootUpdater(home.getPath(), "", "cert.cdb", PWD, new NetworkConfig(), null);
		assertTrue(rootUpdater.IsReady());
		rootUpdater.SetMaxDaysFromLastUpdateEU(0);
		rootUpdater.SetConnectionTimeout(7000);
		rootUpdater.SetReportFileName("LastUpdateReport.txt");
		rootUpdater.SetForceHTTPSConnections(false);
		rootUpdater.SetTSLUrlDSIta(base + "/TL/missing.xml");
		rootUpdater.UseCustomTSLDSIta(base + "/TL/TSL-IT.xml",
				Base64.getEncoder().encodeToString(listSigner.caCert.getEncoded()));
		return rootUpdater;
	}

	@Test
	void importsTheCaOfTheDownloadedTrustedListIntoTheStore(@TempDir File home) throws Exception {
		TestPki pki = new TestPki("Listed");
		files.put("/TL/TSL-IT.xml", trustedList(pki, pki));
		RootUpdater rootUpdater = updater(home, pki);

		assertTrue(rootUpdater.TestTSL());
		assertTrue(rootUpdater.IsUpdateNeeded());
		rootUpdater.run();

		CertDB stored = new CertDB(new File(home, "cert.cdb").getPath(), PWD, false);
		CertDBItem item = stored.contains(pki.caCert.getEncoded());
		assertNotNull(item, new String(Files.readAllBytes(new File(home, "LastUpdateReport.txt").toPath()),
				StandardCharsets.UTF_8));
		assertEquals(CertDBItem.SOURCE_TYPE_TSL, item.getSource());
		assertEquals(1, rootUpdater.GetTotalCertImported());
		assertTrue(new File(home, "lastUpdIta.txt").exists());
	}

	@Test
	void aListSignedByAnUnknownKeyImportsNothingAndStaysDue(@TempDir File home) throws Exception {
		TestPki pki = new TestPki("Listed");
		TestPki stranger = new TestPki("Stranger");
		files.put("/TL/TSL-IT.xml", trustedList(pki, stranger));
		RootUpdater rootUpdater = updater(home, pki);

		rootUpdater.run();

		CertDB stored = new CertDB(new File(home, "cert.cdb").getPath(), PWD, false);
		assertNull(stored.contains(pki.caCert.getEncoded()));
		assertFalse(new File(home, "lastUpdIta.txt").exists());
		String report = new String(Files.readAllBytes(new File(home, "LastUpdateReport.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(report.contains("italian TSL NOT updated (error)"), report);
	}
}
