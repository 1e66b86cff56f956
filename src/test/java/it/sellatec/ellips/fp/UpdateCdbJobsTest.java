package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.tsl.TSL;

import java.io.File;
import java.nio.file.Files;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.tsl.TslServer;
import zalmeno.validator.TestPki;

/**
 * "Update CA DB from the TSL" (menu): getTSL runs vol.RootUpdater with its progress
 * window on the profile's store; the trusted lists are served on localhost by the trusted-list
 * stand-in (the library's list addresses are pointed there).
 */
@Timeout(120)
class UpdateCdbJobsTest {
	@TempDir
	File lists;
	private TslServer server;
	private String savedIta, savedEu;
	private CertDB savedItaSigners;

	@BeforeEach
	void startServer() throws Exception {
		server = new TslServer(0, lists, new File(lists, "signer.pem"));
		StartDriver.session(); // started first: the start points the lists at a closed port
		// the update at start runs on a thread of its own: its try of both national list addresses
		// (the closed port, the unset second one) is over before the lists are pointed here
		File log = new File(FPMainFrame.user_home, "fp.log");
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
				&& !new String(Files.readAllBytes(log.toPath()), "ISO-8859-1").contains("unable to test tsl: no protocol"); )
			Thread.sleep(100);
		savedIta = TSL.URL_DSList.getUrl();
		savedEu = TSL.URL_ListOfList.getUrl();
		savedItaSigners = TSL.URL_DSList.getCacerts();
		TSL.URL_DSList.setUrl(server.getUrl() + "TSL-IT.xml");
		TSL.URL_ListOfList.setUrl(server.getUrl() + "eu-lotl.xml");
	}

	@AfterEach
	void stopServer() {
		TSL.URL_DSList.setUrl(savedIta);
		TSL.URL_ListOfList.setUrl(savedEu);
		TSL.URL_DSList.setCacerts(savedItaSigners);
		server.stop();
	}

	private static CertDB stored() throws Exception {
		return new CertDB(FPMainFrame.cdb_path, Utils.decrypt(FPMainFrame.cdb_pwd), false);
	}

	@Test
	void theMenuUpdateImportsTheListedCaIntoTheProfileStore() throws Exception {
		FPMainFrame frame = StartDriver.session();
		TestPki pki = new TestPki("Listed");
		Files.write(new File(lists, "ca.cer").toPath(), pki.caCert.getEncoded());
		// the stand-in's list signer is trusted as the national list's signer
		File signers = File.createTempFile("signers", ".cdb");
		signers.delete();
		CertDB db = new CertDB(signers.getPath(), "temporaneo", true);
		db.add(db.canImport(server.getSignerCertificate().getEncoded()));
		TSL.URL_DSList.setCacerts(db);
		frame.getTSL(true, true);
		CertDBItem item = null;
		for (long end = System.currentTimeMillis() + 60_000; item == null && System.currentTimeMillis() < end; Thread.sleep(300))
			item = FPMainFrame.cdb.contains(pki.caCert.getEncoded()); // the store the store dialog lists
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
		server.stop();
		frame.getTSL(true, false);
		assertEquals(FPMainFrame.dictionary.getString("UpdateCDBKO.TSLUnreachable.message"),
				PaneAnswerer.answer(JOptionPane.OK_OPTION, 30_000));
		assertEquals(before, stored().getSize());
	}
}
