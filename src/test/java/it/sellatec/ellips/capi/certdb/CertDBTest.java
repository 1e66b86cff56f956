/*
 * Exercises CertDB, a password-protected certificate store kept in a file inside a JUnit temporary
 * directory. Certificates come from cert, each with a fresh RSA key; CA ones carry basic
 * constraints and certificate/CRL signing key usage. Items are obtained through canImport, added
 * and stored, and a second CertDB opened on the same path and password reads them back. The tests
 * check lookups and chain building through verify. They also check that it fails for a wrong
 * password, an unknown issuer and an unrecognised critical extension.
 */
package it.sellatec.ellips.capi.certdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.Certificate;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A certificate DB file is created, filled with a root CA, stored and loaded again; the loaded DB
 * answers lookups and builds the chain of a certificate the root issued.
 */
class CertDBTest {

	/**
	 * Shared password; the wrong-password test reopens the file with a different one.
	 */
	private static final String PWD = "cdb-password";

	/**
	 * JUnit supplies a new directory for each test, so every test works on its own cert.cdb.
	 */
	@TempDir
	Path dir;

	private static KeyPair rsa() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/**
	 * Returns the DER encoding of a certificate signed by issuerKey, valid from one minute ago for
	 * one day, with the current time in milliseconds as serial. With ca set it gets CA basic
	 * constraints and critical signing key usages; otherwise it gets only a critical
	 * non-repudiation usage.
	 */
	private static byte[] cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca)
			throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key);
		if (ca) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		}
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded();
	}

	@Test
	void storedRootAnswersLookupsAndChains() throws Exception {
		// The root is self-signed (issuer name equals subject, signed with its own key); the user
		// certificate below is signed by the root key.
		KeyPair rootKp = rsa();
		String root = "CN=Test Root CA,O=Test,C=IT";
		byte[] rootDer = cert(root, rootKp.getPublic(), root, rootKp.getPrivate(), true);
		KeyPair userKp = rsa();
		byte[] userDer = cert("CN=Mario Rossi,O=Test,C=IT", userKp.getPublic(), root, rootKp.getPrivate(), false);

		String file = dir.resolve("cert.cdb").toString();
		// true is passed when the DB is first made and false when the stored file is opened again
		// below.
		CertDB cdb = new CertDB(file, PWD, true);
		// canImport turns the DER bytes into an item that can be edited, here its CDP, before add;
		// store then writes the state to the file the reload reads.
		CertDBItem rootItem = cdb.canImport(rootDer);
		rootItem.setCDP("http://localhost/crl/root.crl");
		cdb.add(rootItem);
		cdb.store();

		CertDB loaded = new CertDB(file, PWD, false);
		assertEquals(file, loaded.getFileName());
		assertEquals(1, loaded.getSize());
		assertEquals(1, loaded.list(CertDBItem.ROOT_CA).length);
		CertDBItem found = loaded.contains(rootDer);
		assertNotNull(found);
		assertEquals("http://localhost/crl/root.crl", found.getCDP());
		// A certificate that was never added is not found, even though its issuer is stored.
		assertNull(loaded.contains(userDer));

		CertDBItem[] chain = loaded.verify(userDer);
		assertTrue(chain.length >= 1);
		// The chain must end at the stored root, so the subject DN of its last element is compared
		// with the root's.
		assertEquals(new Certificate(rootDer).getSubjectDN(), chain[chain.length - 1].getCertificate().getSubjectDN());
	}

	@Test
	void certificateWithAnUnknownCriticalExtensionDoesNotVerify() throws Exception {
		KeyPair rootKp = rsa();
		String root = "CN=Test Root CA,O=Test,C=IT";
		byte[] rootDer = cert(root, rootKp.getPublic(), root, rootKp.getPrivate(), true);
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(root), BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name("CN=Mario Rossi,O=Test,C=IT"),
				rsa().getPublic());
		// A private OID with a null value, marked critical; verify must reject the certificate
		// although the root that signed it is in the DB.
		b.addExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"), true, DERNull.INSTANCE);
		byte[] userDer = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKp.getPrivate())).getEncoded();

		CertDB cdb = new CertDB(dir.resolve("cert.cdb").toString(), PWD, true);
		cdb.add(cdb.canImport(rootDer));
		assertThrows(CertDBException.class, () -> cdb.verify(userDer));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		String file = dir.resolve("cert.cdb").toString();
		new CertDB(file, PWD, true);
		CertDBException e = assertThrows(CertDBException.class, () -> new CertDB(file, "other", false));
		// The error code is asserted exactly, so changing the code CertDB uses for a bad password
		// breaks this test.
		assertEquals(80001, e.getErrorCode());
	}

	@Test
	void certificateFromAnUnknownIssuerHasNoChain() throws Exception {
		KeyPair kp = rsa();
		String other = "CN=Other CA,O=Other,C=IT";
		// The issuing CA was never added and the DB is empty, so verify has nothing to chain to
		// and throws.
		byte[] userDer = cert("CN=Someone,C=IT", rsa().getPublic(), other, kp.getPrivate(), false);
		CertDB cdb = new CertDB(dir.resolve("cert.cdb").toString(), PWD, true);
		assertThrows(CertDBException.class, () -> cdb.verify(userDer));
	}
}
