package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.tsl.TSL;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

import zalmeno.validator.TestPki;

/**
 * Job 27, "Update CA DB from the TSL" (menu): getTSL runs vol.RootUpdater with its progress
 * window on the profile's store; the trusted lists are served on localhost (the library's list
 * addresses are pointed there).
 */
@Timeout(120)
class UpdateCdbJobsTest {
	private HttpServer server;
	private final Map<String, byte[]> files = new HashMap<>();
	private String base, savedIta, savedEu;
	private CertDB savedItaSigners;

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
		StartDriver.session(); // started first: the start points the lists at a closed port
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		savedIta = TSL.URL_DSList.getUrl();
		savedEu = TSL.URL_ListOfList.getUrl();
		savedItaSigners = TSL.URL_DSList.getCacerts();
		TSL.URL_DSList.setUrl(base + "/TL/TSL-IT.xml");
		TSL.URL_ListOfList.setUrl(base + "/lotl.xml");
	}

	@AfterEach
	void stopServer() {
		TSL.URL_DSList.setUrl(savedIta);
		TSL.URL_ListOfList.setUrl(savedEu);
		TSL.URL_DSList.setCacerts(savedItaSigners);
		server.stop(0);
	}

	/** A national trusted list with one granted qualified CA service, signed by signer. */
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

	private static CertDB stored() throws Exception {
		return new CertDB(FPMainFrame.cdb_path, Utils.decrypt(FPMainFrame.cdb_pwd), false);
	}

	@Test
	void theMenuUpdateImportsTheListedCaIntoTheProfileStore() throws Exception {
		FPMainFrame frame = StartDriver.session();
		TestPki pki = new TestPki("R10 Listed");
		files.put("/TL/TSL-IT.xml", trustedList(pki, pki));
		// the list's signer is trusted as the national list's CA
		File signers = File.createTempFile("signers", ".cdb");
		signers.delete();
		CertDB db = new CertDB(signers.getPath(), "temporaneo", true);
		db.add(db.canImport(pki.caCert.getEncoded()));
		TSL.URL_DSList.setCacerts(db);
		frame.getTSL(true, true);
		CertDBItem item = null;
		for (long end = System.currentTimeMillis() + 60_000; item == null && System.currentTimeMillis() < end; Thread.sleep(300))
			item = stored().contains(pki.caCert.getEncoded());
		assertNotNull(item, "the listed CA is not in the profile's store");
		assertEquals(CertDBItem.SOURCE_TYPE_TSL, item.getSource());
		db = stored();
		db.delete(db.contains(pki.caCert.getEncoded()));
		db.store();
		FPMainFrame.cdb.refresh();
	}

	@Test
	void anUnreachableListIsToldAndImportsNothing() throws Exception {
		FPMainFrame frame = StartDriver.session();
		int before = stored().getSize();
		server.stop(0);
		frame.getTSL(true, false);
		assertEquals(FPMainFrame.dictionary.getString("UpdateCDBKO.TSLUnreachable.message"),
				PaneAnswerer.answer(JOptionPane.OK_OPTION, 30_000));
		assertEquals(before, stored().getSize());
	}
}
