package it.sellatec.ellips.capi.tsl.rootupdater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.tsl.rootupdater.config.RootUpdaterConfigFile;
import zalmeno.validator.TestPki;

/**
 * The certificate database downloaded by the root updater is accepted only when it is signed by a
 * key the local database trusts for qualified signatures; its signed content is handed back.
 */
class RootUpdaterValidateCdbTest {

	@Test
	void acceptsACdbSignedByATrustedKeyAndRefusesAnUnknownOne(@TempDir File dir) throws Exception {
		// The signer's CRL is served on localhost, as the validator fetches it.
		HttpServer crlServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String crlUrl = "http://127.0.0.1:" + crlServer.getAddress().getPort() + "/ca.crl";
		TestPki trusted = new TestPki("Updates", crlUrl);
		byte[] crl = trusted.crl(crlUrl);
		crlServer.createContext("/ca.crl", exchange -> {
			exchange.sendResponseHeaders(200, crl.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(crl);
			}
		});
		crlServer.start();
		try {
			TestPki unknown = new TestPki("Stranger", crlUrl);
			File tslDir = new File(dir, "TSL");
			tslDir.mkdirs();
			CertDB cdb = CertDB.instanceFromList(null, new File(tslDir, "cert.cdb").getPath(), "1234567890AAbbCCdd");
			// Source 1: a root from the trusted lists, for qualified signatures.
			cdb.add(cdb.canImport(trusted.caCert.getEncoded(),
					Collections.singletonList(CertDBItem.EllipsUsage.QUALIFIED_SIGNATURE), 1));
			cdb.store();
			RootUpdater updater = new RootUpdater(dir.getPath(), "cert.cdb");

			byte[] content = "[CDB]\nversion=2\n".getBytes(StandardCharsets.UTF_8);
			File signed = new File(dir, "cert.cdb.p7m");
			Files.write(signed.toPath(), trusted.cades(content).getEncoded());
			File extracted = updater.validateCdb(signed);
			assertArrayEquals(content, Files.readAllBytes(extracted.toPath()));

			File forged = new File(dir, "forged.cdb.p7m");
			Files.write(forged.toPath(), unknown.cades(content).getEncoded());
			assertThrows(CapiException.class, () -> updater.validateCdb(forged));
		} finally {
			crlServer.stop(0);
		}
	}

	/** The log file and the network settings are optional: a configuration saved without them is written. */
	@Test
	void savesAConfigWithoutALogFileOrNetworkSettings(@TempDir File dir) throws Exception {
		File cfg = new File(dir, "rootUpdater.cfg");
		RootUpdaterConfigFile.createConfigFile().withHomeFolder(dir.getPath()).withCertDBFile("cert.cdb")
				.withCertDBPassword("1234567890AAbbCCdd").save(cfg);
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(cfg)) {
			saved.load(in);
		}
		assertEquals("cert.cdb", saved.getProperty("certdb.file"));
		assertFalse(saved.containsKey("fileAppender"));
		assertEquals("direct", saved.getProperty("proxyType"));
	}
}
