/*
 * These tests run LdapClient against an in-memory UnboundID directory listening on a free loopback
 * port. start fills the directory under BASE with an organization, a person holding a user
 * certificate and a mail attribute, a person with only an rfc822mailbox, and a CA entry holding
 * the CRL of a local CA server. LdapImportTest calls start and stop and reads ds, BASE and user,
 * so those members are static and package-visible. Each test opens its own client, and a failed
 * connection shows up in the constructor.
 */
package it.sellatec.ellips.capi.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;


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

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import stubs.pki.OcspCrlServer;

/**
 * LDAP certificate search against an in-memory directory (UnboundID) on a free localhost port.
 */
class LdapClientTest {

	static final String BASE = "o=Stand-in,c=IT";

	static InMemoryDirectoryServer ds;

	static OcspCrlServer ca;

	static X509Certificate user;

	@BeforeAll
	static void start() throws Exception {
		Object[] caKey = OcspCrlServer.newCa("CN=Test CA,O=Stand-in,C=IT");
		ca = new OcspCrlServer((X509Certificate) caKey[0], (PrivateKey) caKey[1]);
		ca.start(0);
		user = (X509Certificate) ca.issue("CN=Mario Rossi,O=Stand-in,C=IT", BigInteger.valueOf(7))[0];
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so entries with ";binary" attribute options and
		// these object class mixes are accepted as given.
		cfg.setSchema(null);
		// Port 0 lets the listener take any free port. Tests read the real one back with
		// getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
		ds = new InMemoryDirectoryServer(cfg);
		// The base entry is added first because the entries below are its children.
		ds.add(new Entry(BASE, new Attribute("objectClass", "organization"), new Attribute("o", "Stand-in")));
		ds.add(new Entry("cn=Mario Rossi," + BASE, new Attribute("objectClass", "person", "inetOrgPerson"),
				new Attribute("cn", "Mario Rossi"), new Attribute("sn", "Rossi"), new Attribute("mail", "mario.rossi@example.org"),
				new Attribute("userCertificate;binary", user.getEncoded())));
		// This entry has neither mail nor a certificate, so its address can only come from
		// rfc822mailbox.
		ds.add(new Entry("cn=Anna Bianchi," + BASE, new Attribute("objectClass", "person"),
				new Attribute("cn", "Anna Bianchi"), new Attribute("sn", "Bianchi"), new Attribute("rfc822mailbox", "anna.bianchi@example.org")));
		ds.add(new Entry("cn=Test CA," + BASE, new Attribute("objectClass", "certificationAuthority"),
				new Attribute("cn", "Test CA"), new Attribute("certificateRevocationList;binary", ca.crl())));
		// Listening starts only after every entry is in place, so no client ever sees a
		// half-filled directory.
		ds.startListening();
	}

	@AfterAll
	static void stop() {
		// Passing true also closes open client connections before the server stops.
		ds.shutDown(true);
		ca.close();
	}

	@Test
	void searchesUserCertificate() throws Exception {
		LdapClient cli = new LdapClient("127.0.0.1", ds.getListenPort(), BASE, 5000);
		// Only one entry has sn "Rossi", so a limit of 10 still returns exactly one DN.
		String[] dns = cli.search("Rossi", 10, LdapEntry.USER_TYPE);
		assertEquals(1, dns.length);
		LdapEntry entry = cli.getEntry(dns[0]);
		assertEquals("mario.rossi@example.org", entry.getEmailAddress());
		byte[] der = entry.getX509Certificate(0);
		assertArrayEquals(user.getEncoded(), der);
		cli.close();
	}

	@Test
	void emailFallsBackToRfc822mailbox() throws Exception {
		LdapClient cli = new LdapClient("127.0.0.1", ds.getListenPort(), BASE, 5000);
		assertEquals("anna.bianchi@example.org", cli.getEntry("cn=Anna Bianchi," + BASE).getEmailAddress());
		cli.close();
	}

	@Test
	void resetCertificatesKeepsTheOtherAttributes() throws Exception {
		LdapClient cli = new LdapClient("127.0.0.1", ds.getListenPort(), BASE, 5000);
		LdapEntry entry = cli.getEntry("cn=Mario Rossi," + BASE);
		// The client is closed before the entry is used, so everything read below must already be
		// held by the LdapEntry.
		cli.close();
		// The certificate list is replaced with one element. Mail and type must survive the reset,
		// and index 0 must return that element.
		entry.resetX509Certificates(new Object[] { user.getEncoded() });
		assertEquals("mario.rossi@example.org", entry.getEmailAddress());
		assertEquals(LdapEntry.USER_TYPE, entry.getType());
		assertArrayEquals(user.getEncoded(), entry.getX509Certificate(0));
	}

	@Test
	void caSearchFindsOnlyTheAuthorityAndItsCrl() throws Exception {
		LdapClient cli = new LdapClient("127.0.0.1", ds.getListenPort(), BASE, 5000);
		String[] dns = cli.search("Test", 10, LdapEntry.CA_TYPE);
		assertEquals(1, dns.length);
		// The same term with USER_TYPE finds nothing, because the CA entry matches only the CA
		// type.
		assertEquals(0, cli.search("Test", 10, LdapEntry.USER_TYPE).length);
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
				.generateCRL(new ByteArrayInputStream(cli.getEntry(dns[0]).getX509CRL(0)));
		assertEquals(user.getIssuerX500Principal(), crl.getIssuerX500Principal());
		// The type argument 5 is refused as an LdapException, and the test checks its code, not
		// just its class.
		assertEquals(90004, assertThrows(LdapException.class, () -> cli.search("x", 1, 5)).getErrorCode());
		cli.close();
	}

	@Test
	void unreachableServerIsConnectionError() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// With no listener on the port, the constructor fails at once. 2000 is a shorter timeout
		// than the 5000 used elsewhere.
		LdapException e = assertThrows(LdapException.class, () -> new LdapClient("127.0.0.1", port, BASE, 2000));
		assertEquals(90002, e.getErrorCode());
	}
}
