/*
 * These tests reuse LdapClientTest's directory by calling its static start and stop, so the same
 * entries and port serve both classes. One test finds a person by an LDAP filter, wraps its DER
 * certificate in Certificate, stores it in a new CertDB file in a temp directory, and reopens the
 * file to check it is there. The other reads the CA entry's CRL from an ldap URL through UrlClient
 * and compares its issuer with the user certificate's issuer.
 */
package it.sellatec.ellips.capi.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On the directory of LdapClientTest: a user's certificate found by LDAP search goes into a
 * CertDB, and a CRL is read from an ldap URL through UrlClient.
 */
class LdapImportTest {

	@BeforeAll
	static void start() throws Exception {
		LdapClientTest.start();
	}

	@AfterAll
	static void stop() {
		LdapClientTest.stop();
	}

	@Test
	void importsTheFoundCertificateIntoCertDB(@TempDir Path dir) throws Exception {
		LdapClient cli = new LdapClient("127.0.0.1", LdapClientTest.ds.getListenPort(), LdapClientTest.BASE, 5000);
		// The filter requires both the person class and the exact mail value. Index 0 is taken
		// because only one entry matches.
		LdapEntry entry = cli.advSearchEntries("(&(objectclass=person)(mail=mario.rossi@example.org))", 5)[0];
		byte[] der = entry.getX509Certificate(0);
		cli.close();
		String file = new File(dir.toFile(), "test.cdb").getPath();
		Certificate x509 = new Certificate(der);
		// The database is opened, filled and stored, then reopened from the same file with the
		// third argument false, so the check reads what store wrote.
		CertDB cdb = CertDB.getInstance(file, "secret", true, false);
		cdb.add(new CertDBItem(x509.getName(), x509.getEncoded().getBytes()));
		cdb.store();
		assertNotNull(CertDB.getInstance(file, "secret", false, false).contains(der));
	}

	@Test
	void readsTheCrlOfAnLdapUrl() throws Exception {
		// The URL follows the LDAP URL layout: a DN with its space written as %20, the binary CRL
		// attribute, and base scope, so only the CA entry itself is read.
		UrlReturn ret = new UrlClient(new NetworkConfig()).downloadUrl("ldap://127.0.0.1:" + LdapClientTest.ds.getListenPort()
				+ "/cn=Test%20CA," + LdapClientTest.BASE + "?certificateRevocationList;binary?base", new RequestData(), null);
		assertEquals("OK", ret.getStatus());
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(ret.getData()));
		assertEquals(LdapClientTest.user.getIssuerX500Principal(), crl.getIssuerX500Principal());
	}
}
