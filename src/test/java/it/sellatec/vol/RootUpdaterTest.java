/*
 * Runs the CA store updater against a local HTTP server that serves a signed national trusted
 * list. It then checks the store, the report file and the last-update marker. Each test gets a new
 * server on a free port and its own home folder. The shared list address in TSL.URL_DSList is
 * saved before each test and restored after it, so a changed address does not carry into other
 * tests.
 */
package it.sellatec.vol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.tsl.TSL;
import stubs.tsl.TslServer;
import zalmeno.validator.TestPki;

/**
 * "Update CA DB from the TSL": the desktop program builds a RootUpdater on its certificate
 * store and runs it; the national trusted list comes from the trusted-list stand-in on localhost
 * (the program's list address is pointed there), signed by its key, which the updater is given as
 * the list's signer.
 */
class RootUpdaterTest {

	/**
	 * This password is used for the store the updater creates, and the same value reopens it with
	 * CertDB.
	 */
	private static final String PWD = "1234567890AAbbCCdd";

	@TempDir
	File lists;
	private TslServer server;
	private String base;
	private String savedItaUrl;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the server pick a free port. It serves files from the lists folder and is
		// given signer.pem in that folder for its signing key.
		server = new TslServer(0, lists, new File(lists, "signer.pem"));
		base = server.getUrl();
		savedItaUrl = TSL.URL_DSList.getUrl();
	}

	@AfterEach
	void stopServer() {
		TSL.URL_DSList.setUrl(savedItaUrl);
		server.stop();
	}

	/** Built and set up as the desktop program's getTSL does, with the list addresses on localhost. */
	private RootUpdater updater(File home, X509Certificate listSigner) throws Exception {
		RootUpdater rootUpdater = new RootUpdater(home.getPath(), "", "cert.cdb", PWD, new NetworkConfig(), null);
		assertTrue(rootUpdater.IsReady());
		rootUpdater.SetMaxDaysFromLastUpdateEU(0);
		rootUpdater.SetConnectionTimeout(7000);
		rootUpdater.SetReportFileName("LastUpdateReport.txt");
		rootUpdater.SetForceHTTPSConnections(false);
		// The default Italian address points at a file the server does not have. Only the custom
		// list set next, with its expected signer given as Base64 DER, can supply CAs.
		rootUpdater.SetTSLUrlDSIta(base + "missing.xml");
		rootUpdater.UseCustomTSLDSIta(base + "TSL-IT.xml", Base64.getEncoder().encodeToString(listSigner.getEncoded()));
		return rootUpdater;
	}

	@Test
	void importsTheCaOfTheDownloadedTrustedListIntoTheStore(@TempDir File home) throws Exception {
		TestPki pki = new TestPki("Listed");
		Files.write(new File(lists, "ca.cer").toPath(), pki.caCert.getEncoded());
		RootUpdater rootUpdater = updater(home, server.getSignerCertificate());

		assertTrue(rootUpdater.TestTSL());
		assertTrue(rootUpdater.IsUpdateNeeded());
		rootUpdater.run();

		CertDB stored = new CertDB(new File(home, "cert.cdb").getPath(), PWD, false);
		CertDBItem item = stored.contains(pki.caCert.getEncoded());
		// The report's text is the failure message, so a missing CA shows why the update did not
		// import it.
		assertNotNull(item, new String(Files.readAllBytes(new File(home, "LastUpdateReport.txt").toPath()),
				StandardCharsets.UTF_8));
		assertEquals(CertDBItem.SOURCE_TYPE_TSL, item.getSource());
		assertEquals(1, rootUpdater.GetTotalCertImported());
		// This marker appears only after a successful Italian update; the unknown-signer test
		// checks that it is absent.
		assertTrue(new File(home, "lastUpdIta.txt").exists());
	}

	@Test
	void theListOfListsDateIsReadAtItsOwnAddress(@TempDir File home) throws Exception {
		RootUpdater rootUpdater = new RootUpdater(home.getPath(), "", "cert.cdb", PWD, new NetworkConfig(), null);
		rootUpdater.SetTSLUrlDSIta(base + "missing.xml");
		// The date is read from the address passed here, not from the missing Italian list set
		// just before. A time above zero means a date was found.
		assertTrue(rootUpdater.GetLastTSLModifiedDate(base + "eu-lotl.xml").getTime() > 0);
	}

	@Test
	void aListSignedByAnUnknownKeyImportsNothingAndStaysDue(@TempDir File home) throws Exception {
		TestPki pki = new TestPki("Listed");
		Files.write(new File(lists, "ca.cer").toPath(), pki.caCert.getEncoded());
		// The served list is still signed with the server's key, but the updater expects an
		// unrelated CA certificate, so the list's signature check must fail.
		RootUpdater rootUpdater = updater(home, new TestPki("Stranger").caCert);

		rootUpdater.run();

		CertDB stored = new CertDB(new File(home, "cert.cdb").getPath(), PWD, false);
		assertNull(stored.contains(pki.caCert.getEncoded()));
		assertFalse(new File(home, "lastUpdIta.txt").exists());
		String report = new String(Files.readAllBytes(new File(home, "LastUpdateReport.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(report.contains("italian TSL NOT updated (error)"), report);
	}
}
