/*
 * Drives the certificate-store dialogs and workers of the running session. Covered here are file
 * import, export, duplicate refusal, import from a certificate object, the revocation status check
 * by CRL and by OCSP, and the store password change. Each test works on the shared session from
 * StartDriver.session() and on the static FPMainFrame.cdb store and FPMainFrame.cfg settings.
 * Dialogs are built and triggered on the event thread through invokeAndWait. The messages they
 * raise are then answered from the test thread through PaneAnswerer. Every test puts the store,
 * the settings or the password back in a finally block, so later tests start from the session's
 * state.
 */
package it.sellatec.ellips.fp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.utils.CRLRetriever;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.pki.OcspCrlServer;

/**
 * CertDB management: import from a file and from an envelope's certificate, export, the
 * status check over a CRL from the PKI stand-in, and the password change (and back).
 */
@Timeout(120)
class CertDBJobsTest {

	/**
	 * Swing components must be created on the event thread, and a lambda can only write to a
	 * captured array, so the one-element array carries the dialog back to the caller.
	 */
	private static CertDBDialog certDbDialog(FPMainFrame frame) throws Exception {
		CertDBDialog[] d = {null};
		SwingUtilities.invokeAndWait(() -> d[0] = new CertDBDialog(frame));
		return d[0];
	}

	/**
	 * Deletes the certificate whose DER matches and persists the store. It does nothing when the
	 * certificate is absent, so finally blocks can call it whether or not the import went through.
	 */
	private static void remove(byte[] der) throws Exception {
		CertDBItem item = FPMainFrame.cdb.contains(der);
		if (item != null) {
			FPMainFrame.cdb.delete(item);
			FPMainFrame.cdb.store();
		}
	}

	/** The import's confirmation has its own options (Utils.showConfirmDialog): its Yes is a label. */
	private static Object yes() {
		return FPMainFrame.dictionary.getString("Utils.ConfirmDialog.YES.label");
	}

	/**
	 * Runs the import on the event thread, then answers its messages from the test thread with the
	 * Yes label. It hands PaneAnswerer the expected final message `last` and a 30 s limit, and
	 * returns the list of messages it collected.
	 */
	private static List<String> importFile(CertDBDialog db, File cer, String last) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ImportCDBCertDialog imp = new ImportCDBCertDialog(db);
			imp.textFieldInputFile.setText(cer.getPath());
			imp.importCertificate();
		});
		return PaneAnswerer.answerUntil(last, yes(), 30_000);
	}

	@Test
	void importFromFileThenExportAndAgainIsRefused(@TempDir File dir) throws Exception {
		// The frame is needed as the owner of the store dialog and of the export dialog.
		FPMainFrame frame = StartDriver.session();
		// newCa returns an array whose element 0 is the CA certificate; the status tests use
		// element 1 as its private key.
		X509Certificate ca = (X509Certificate) OcspCrlServer.newCa("CN=Import CA,O=Test,C=IT")[0];
		File cer = new File(dir, "ca.cer");
		// The file holds the raw DER encoding, the form the import dialog reads here.
		Files.write(cer.toPath(), ca.getEncoded());
		CertDBDialog db = certDbDialog(frame);
		try {
			importFile(db, cer, FPMainFrame.dictionary.getString("ImportCDBCertWK.Information.message"));
			// contains returns the store's item for these bytes, or null when they are absent.
			CertDBItem item = FPMainFrame.cdb.contains(ca.getEncoded());
			assertNotNull(item);
			// the store on disk holds it too
			assertNotNull(new CertDB(FPMainFrame.cdb_path, Utils.decrypt(FPMainFrame.cdb_pwd), false).contains(ca.getEncoded()));

			File out = new File(dir, "exported.cer");
			SwingUtilities.invokeAndWait(() -> {
				ExportCDBCertDialog exp = new ExportCDBCertDialog(frame, item);
				exp.textFieldInputFile.setText(out.getPath());
				exp.exportCertificate();
			});
			// The export ends with its Information message, answered with OK.
			PaneAnswerer.answerUntil(FPMainFrame.dictionary.getString("ExportCDBCertWK.Information.message"), JOptionPane.OK_OPTION, 30_000);
			// The exported file must be byte-for-byte the DER that was imported.
			assertArrayEquals(ca.getEncoded(), Files.readAllBytes(out.toPath()));

			// the same certificate a second time: an import error, the store unchanged
			int size = FPMainFrame.cdb.getSize();
			// Re-importing the same file is expected to end with the ImportError message instead
			// of Information, and the size check shows nothing was added.
			importFile(db, cer, FPMainFrame.dictionary.getString("ImportCDBCertWK.ImportError.message"));
			assertEquals(size, FPMainFrame.cdb.getSize());
		} finally {
			// Cleanup runs even when an assertion fails, so the CA does not stay in the shared
			// store.
			remove(ca.getEncoded());
			SwingUtilities.invokeAndWait(db::dispose);
		}
	}

	@Test
	void importFromAnEnvelopesCertificate() throws Exception {
		StartDriver.session();
		X509Certificate ca = (X509Certificate) OcspCrlServer.newCa("CN=Envelope CA,O=Test,C=IT")[0];
		ImportCDBFromEnvDialog[] d = {null};
		// The dialog only serves as the owner of the worker below; it gets the session's parent
		// frame and null as its second argument.
		SwingUtilities.invokeAndWait(() -> d[0] = new ImportCDBFromEnvDialog(FPMainFrame.parentFrame, null));
		try {
			// The worker is given the certificate directly and started as its own thread. This
			// skips any file input, and its Information message is answered from this thread.
			new ImportCDBCertWK(d[0], new Certificate(ca.getEncoded())).start();
			PaneAnswerer.answerUntil(FPMainFrame.dictionary.getString("ImportCDBCertWK.Information.message"), yes(), 30_000);
			assertNotNull(FPMainFrame.cdb.contains(ca.getEncoded()));
		} finally {
			remove(ca.getEncoded());
			SwingUtilities.invokeAndWait(d[0]::dispose);
		}
	}

	@Test
	void statusCheckReadsTheCrlOfThePkiStandIn() throws Exception {
		StartDriver.session();
		// Element 0 is the CA certificate and element 1 its private key; the server below signs
		// its responses with that key.
		Object[] ca = OcspCrlServer.newCa("CN=CRL CA,O=Test,C=IT");
		X509Certificate caCert = (X509Certificate) ca[0];
		// These four settings are changed below. Their current values are read as strings,
		// defaulting to "", so the finally block can restore them.
		String[] keys = {"prefs.crl.accessMode", "prefs.ocsp.accessMode", FPConfigFile.CRL_PROT_HTTP, FPConfigFile.CRL_PROT_LDAP};
		String[] before = new String[keys.length];
		for (int i = 0; i < keys.length; i++) before[i] = FPMainFrame.cfg.getElement(keys[i], "");
		try (OcspCrlServer pki = new OcspCrlServer(caCert, (PrivateKey) ca[1])) {
			pki.start(0);
			// Both certificates are issued by the server's CA with serials 21 and 22, and only
			// serial 22 is then revoked.
			X509Certificate good = (X509Certificate) pki.issue("CN=CRL Good,O=Test,C=IT", BigInteger.valueOf(21))[0];
			X509Certificate revoked = (X509Certificate) pki.issue("CN=CRL Revoked,O=Test,C=IT", BigInteger.valueOf(22))[0];
			pki.revoke(BigInteger.valueOf(22));
			for (X509Certificate c : new X509Certificate[] {caCert, good, revoked}) {
				// The CA and both issued certificates go into the store through canImport and add,
				// then a single store() persists all three.
				FPMainFrame.cdb.add(FPMainFrame.cdb.canImport(c.getEncoded()));
			}
			FPMainFrame.cdb.store();
			// CRL access mode 3 and OCSP mode 0, with HTTP distribution points on and LDAP off, so
			// the check reaches the server over HTTP.
			FPMainFrame.cfg.setIntElement("prefs.crl.accessMode", 3);
			FPMainFrame.cfg.setIntElement("prefs.ocsp.accessMode", 0);
			FPMainFrame.cfg.setBinElement(FPConfigFile.CRL_PROT_HTTP, true);
			FPMainFrame.cfg.setBinElement(FPConfigFile.CRL_PROT_LDAP, false);

			// check() runs the properties worker, then reads the revocation flag from the same
			// store item.
			assertFalse(check(good).isRevoked());
			assertTrue(check(revoked).isRevoked());
			// The fetched CRL is expected to be saved under the profile's crl folder.
			assertTrue(new File(FPMainFrame.user_home, "crl").list().length > 0, "the CRL is kept in the profile");
		} finally {
			for (int i = 0; i < keys.length; i++) FPMainFrame.cfg.setElement(keys[i], before[i]);
			// Issued certificates are found by a subject substring and deleted; remove() then
			// deletes the CA and stores the result.
			for (String dn : new String[] {"CRL Good", "CRL Revoked"}) {
				for (CertDBItem i : FPMainFrame.cdb.list(0)) if (i.getName().contains(dn)) FPMainFrame.cdb.delete(i);
			}
			remove(caCert.getEncoded());
		}
	}

	/**
	 * The same status check by OCSP (the responder named in the certificate, CRL off): the
	 * request built by HttpOCSPClient, the timeout from the new profile's fp.cfg.
	 */
	@Test
	void statusCheckAsksTheOcspResponderOfThePkiStandIn() throws Exception {
		StartDriver.session();
		// Same layout as the CRL test, with serial 23 revoked, but only the CA and the revoked
		// certificate are put in the store.
		Object[] ca = OcspCrlServer.newCa("CN=OCSP CA,O=Test,C=IT");
		X509Certificate caCert = (X509Certificate) ca[0];
		String[] keys = {"prefs.crl.accessMode", "prefs.ocsp.accessMode"};
		String[] before = {FPMainFrame.cfg.getElement(keys[0], ""), FPMainFrame.cfg.getElement(keys[1], "")};
		try (OcspCrlServer pki = new OcspCrlServer(caCert, (PrivateKey) ca[1])) {
			pki.start(0);
			X509Certificate revoked = (X509Certificate) pki.issue("CN=OCSP Revoked,O=Test,C=IT", BigInteger.valueOf(23))[0];
			pki.revoke(BigInteger.valueOf(23));
			for (X509Certificate c : new X509Certificate[] {caCert, revoked}) {
				FPMainFrame.cdb.add(FPMainFrame.cdb.canImport(c.getEncoded()));
			}
			FPMainFrame.cdb.store();
			// CRL access mode 0 and OCSP mode 1, so the revocation must come from the responder.
			FPMainFrame.cfg.setIntElement("prefs.crl.accessMode", 0);
			FPMainFrame.cfg.setIntElement("prefs.ocsp.accessMode", 1);

			assertTrue(check(revoked).isRevoked());
		} finally {
			for (int i = 0; i < keys.length; i++) FPMainFrame.cfg.setElement(keys[i], before[i]);
			for (CertDBItem i : FPMainFrame.cdb.list(0)) if (i.getName().contains("OCSP Revoked")) FPMainFrame.cdb.delete(i);
			remove(caCert.getEncoded());
		}
	}

	/**
	 * A certificate checked at a date it was valid but expired since, before the date of the CRL's
	 * ExpiredCertsOnCRL extension: the CRL result says it is too old for that CRL.
	 */
	@Test
	void crlCheckOfACertificateExpiredBeforeExpiredCertsOnCrl() throws Exception {
		StartDriver.session();
		Object[] ca = OcspCrlServer.newCa("CN=Expired CRL CA,O=Test,C=IT");
		X509Certificate caCert = (X509Certificate) ca[0];
		// One signer from the CA key signs both the hand-built CRL and the expired certificate, so
		// both chain to caCert.
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) ca[1]);
		Date now = new Date();
		// The CRL is issued now and its next update is 86,400,000 ms later, that is 24 × 3600 ×
		// 1000 ms, one day. Its ExpiredCertsOnCRL date is also now.
		X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(caCert).getSubject(), now);
		b.setNextUpdate(new Date(now.getTime() + 86400000L));
		b.addExtension(new ASN1ObjectIdentifier("2.5.29.60"), false, new ASN1GeneralizedTime(now)); // ExpiredCertsOnCRL
		byte[] crl = b.build(signer).getEncoded();
		String[] keys = {"prefs.crl.accessMode", "prefs.ocsp.accessMode", FPConfigFile.CRL_PROT_HTTP, FPConfigFile.CRL_PROT_LDAP};
		String[] before = new String[keys.length];
		for (int i = 0; i < keys.length; i++) before[i] = FPMainFrame.cfg.getElement(keys[i], "");
		// The anonymous subclass overrides crl(), so the server hands out the CRL built above
		// instead of its own.
		try (OcspCrlServer pki = new OcspCrlServer(caCert, (PrivateKey) ca[1]) {
			@Override
			public byte[] crl() {
				return crl;
			}
		}) {
			pki.start(0);
			// valid from 30 to 20 seconds ago, checked at 25 seconds ago
			X509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(24), new Date(now.getTime() - 30000L),
					new Date(now.getTime() - 20000L), new X500Name("CN=CRL Expired,O=Test,C=IT"), caCert.getPublicKey());
			// The distribution point is the server's CRL URL, so the status check downloads
			// exactly that CRL.
			cb.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, pki.getCrlUrl()))), null, null)}));
			// Only the CA goes into the store; the expired certificate reaches the worker as a
			// Certificate object.
			Certificate expired = new Certificate(cb.build(signer).getEncoded());
			FPMainFrame.cdb.add(FPMainFrame.cdb.canImport(caCert.getEncoded()));
			FPMainFrame.cdb.store();
			FPMainFrame.cfg.setIntElement("prefs.crl.accessMode", 3);
			FPMainFrame.cfg.setIntElement("prefs.ocsp.accessMode", 0);
			FPMainFrame.cfg.setBinElement(FPConfigFile.CRL_PROT_HTTP, true);
			FPMainFrame.cfg.setBinElement(FPConfigFile.CRL_PROT_LDAP, false);

			// The check date is 25 s ago, inside the 30 s to 20 s ago validity window. The
			// certificate's expiry, 20 s ago, precedes the CRL's ExpiredCertsOnCRL date of now,
			// which is the case the expected status names.
			String status = status(prop -> new ShowDBCertWK(prop, expired, null, -1, new Date(now.getTime() - 25000L)));
			assertTrue(status.contains(FPMainFrame.dictionary.getString("ShowCertDialog.Status.CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD")), status);
		} finally {
			for (int i = 0; i < keys.length; i++) FPMainFrame.cfg.setElement(keys[i], before[i]);
			remove(caCert.getEncoded());
		}
	}

	/** An LDAP distribution point on a host of the SOCKS no-proxy list is reached directly. */
	@Test
	void ldapCrlHostInTheNoProxyListSkipsTheSocksProxy() {
		// toHostArray turns the semicolon-separated list into host names, which isProxyLdapHost
		// compares with the host of the LDAP URL.
		String[] noProxy = CRLRetriever.toHostArray("ldap.ca.example;other.example");
		assertFalse(CRLRetriever.isProxyLdapHost("ldap://ldap.ca.example/cn=CRL CA,o=Test,c=IT?certificateRevocationList", noProxy));
	}

	/** The status check of CertDBDialog.showCertProperties (legacy view) on the item of cert. */
	private static CertDBItem check(X509Certificate cert) throws Exception {
		// The status text is ignored here; callers read the revocation result from the returned
		// item after the worker has ended.
		CertDBItem item = FPMainFrame.cdb.contains(cert.getEncoded());
		status(prop -> new ShowDBCertWK(prop, item));
		return item;
	}

	/** Runs the status check that check makes on a new properties dialog; returns the status shown. */
	private static String status(Function<ShowDBCertDialog, ShowDBCertWK> check) throws Exception {
		ShowDBCertDialog[] prop = {null};
		// The properties dialog is created on the event thread with true as its second argument;
		// the worker writes its result into it.
		SwingUtilities.invokeAndWait(() -> prop[0] = new ShowDBCertDialog(FPMainFrame.parentFrame, true));
		// The supplied function builds the worker around this dialog, so callers can choose the
		// constructor, as the expired-certificate test does.
		ShowDBCertWK wk = check.apply(prop[0]);
		wk.start();
		// For up to 30 s, while the worker thread lives, any message is answered with OK. Each try
		// waits 200 ms, and when none appears, the AssertionError it raises is swallowed.
		long end = System.currentTimeMillis() + 30_000;
		while (wk.isAlive() && System.currentTimeMillis() < end) {
			try {
				PaneAnswerer.answer(JOptionPane.OK_OPTION, 200);
			} catch (AssertionError none) {
				// no message
			}
		}
		// Fails rather than reading a half-written status when the worker has not finished by the
		// deadline.
		assertFalse(wk.isAlive(), "the status check did not end");
		String[] status = {null};
		SwingUtilities.invokeAndWait(() -> {
			// The status text area is read on the event thread, and the dialog is disposed in the
			// same step.
			status[0] = prop[0].getCertPanel().jPanelGeneral.jTextAreaStatus.getText();
			prop[0].dispose();
		});
		return status[0];
	}

	@Test
	void passwordChangeAndBack() throws Exception {
		FPMainFrame frame = StartDriver.session();
		String other = "Other.pass456";
		CertDBDialog db = certDbDialog(frame);
		try {
			// The first change goes from the session password to the other one and must end with
			// the Information message.
			changePwd(db, StartDriver.PASSWORD, other, other, "ChangeDBPwdDialogWK.Information.message");
			assertNotNull(new CertDB(FPMainFrame.cdb_path, other, false));
			// The file must now open only with the new password; the old one makes CertDB throw.
			assertThrows(CertDBException.class, () -> new CertDB(FPMainFrame.cdb_path, StartDriver.PASSWORD, false));
			// what reopens the store later (restore, TSL update, validator) uses the new password
			assertNotNull(new CertDB(FPMainFrame.cdb_path, Utils.decrypt(FPMainFrame.cdb_pwd), false));

			// a wrong current password is refused by the store
			changePwd(db, "wrong.pass789", StartDriver.PASSWORD, StartDriver.PASSWORD, null);
			// After the refused change, the store still opens with the password set before.
			assertNotNull(new CertDB(FPMainFrame.cdb_path, other, false));
		} finally {
			// The password goes back in finally, because later tests open the store with
			// StartDriver.PASSWORD.
			changePwd(db, other, StartDriver.PASSWORD, StartDriver.PASSWORD, "ChangeDBPwdDialogWK.Information.message");
			SwingUtilities.invokeAndWait(db::dispose);
		}
		// Checked after the finally block, so it covers the restore itself.
		assertNotNull(new CertDB(FPMainFrame.cdb_path, StartDriver.PASSWORD, false));
	}

	/**
	 * Fills the three password fields and runs the operation on the event thread, then answers its
	 * messages with OK. With a doneKey, the first message must be that key's text; with null, it
	 * must not be the success message.
	 */
	private static void changePwd(CertDBDialog db, String old, String pwd, String confirm, String doneKey) throws Exception {
		ChangeDBPwdDialog[] d = {null};
		SwingUtilities.invokeAndWait(() -> {
			d[0] = new ChangeDBPwdDialog(db);
			d[0].jPasswordFieldCurrentPwd.setText(old);
			d[0].jPasswordFieldNewPwd.setText(pwd);
			d[0].jPasswordFieldConfirmPwd.setText(confirm);
			d[0].performPwdOperation();
		});
		// Only the first message collected is checked; the empty string is passed as the expected
		// final message.
		List<String> said = PaneAnswerer.answerUntil("", JOptionPane.OK_OPTION, 30_000);
		if (doneKey != null) assertEquals(FPMainFrame.dictionary.getString(doneKey), said.get(0));
		else assertFalse(said.get(0).equals(FPMainFrame.dictionary.getString("ChangeDBPwdDialogWK.Information.message")));
		// Disposed on the event thread after its messages are answered.
		SwingUtilities.invokeAndWait(d[0]::dispose);
	}
}
