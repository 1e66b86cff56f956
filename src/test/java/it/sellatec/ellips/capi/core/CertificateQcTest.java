/*
 * Checks how Certificate reads qualified-certificate statements, a policy with a user notice and
 * an issuer name with a multi-valued RDN, and how Util decodes downloaded certificate bytes.
 * certificate builds a self-signed RSA certificate with at most one non-critical extension. qc
 * builds single QC statements from an OID string, optionally with statement info. The statement
 * list, the derived flags and the limit, retention, type, PDS and semantics accessors are asserted
 * against the values put in. The last test has OcspCrlServer issue a user certificate and verifies
 * it with the CA certificate.
 */
package it.sellatec.ellips.capi.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.qc.PdsLocation;
import it.sellatec.ellips.capi.core.qc.QcKnown;
import it.sellatec.ellips.capi.core.qc.QcStatement;
import it.sellatec.ellips.capi.core.qc.QcStatements;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.SemanticsInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

import stubs.pki.OcspCrlServer;

/**
 * The QC statements of a qualified certificate as the validator and the report read them, and
 * the DER/PEM/Base64 forms Util accepts for a downloaded certificate.
 */
class CertificateQcTest {

	/**
	 * Prefix shared by the statement OIDs; each test appends the final arc.
	 */
	private static final String ETSI = "0.4.0.1862.1.";

	private static byte[] certificate(QCStatement... statements) throws Exception {
		// With no statements no extension is added, so the certificate has no QC statements at
		// all; the empty DERSequence is built but then ignored.
		return certificate(statements.length > 0 ? Extension.qCStatements : null, new DERSequence(statements));
	}

	/**
	 * Self-signed, serial 1, valid from one minute ago for one day; the extension, when given, is
	 * non-critical.
	 */
	private static byte[] certificate(ASN1ObjectIdentifier extension, org.bouncycastle.asn1.ASN1Encodable value) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Mario Rossi,O=Test,C=IT");
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 60000),
				new Date(now + 86400000L), name, kp.getPublic());
		if (extension != null)
			b.addExtension(extension, false, value);
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
	}

	private static QCStatement qc(String oid) {
		return new QCStatement(new ASN1ObjectIdentifier(oid));
	}

	private static QCStatement qc(String oid, org.bouncycastle.asn1.ASN1Encodable info) {
		return new QCStatement(new ASN1ObjectIdentifier(oid), info);
	}

	@Test
	void readsTheQcStatementsOfAQualifiedCertificate() throws Exception {
		ASN1EncodableVector pds = new ASN1EncodableVector();
		pds.add(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
				new DERIA5String("https://ca.test/pds_en.pdf"), new DERPrintableString("en") }));
		// Eight statements in this order: the first must come back as QcEuCompliance, and the
		// last, whose OID lies outside the prefix, as a plain QcStatement.
		Certificate cert = new Certificate(certificate(
				qc(ETSI + "1"),
				qc(ETSI + "2", new MonetaryValue(new Iso4217CurrencyCode("EUR"), 25, 3)),
				qc(ETSI + "3", new ASN1Integer(20)),
				qc(ETSI + "4"),
				qc(ETSI + "5", new DERSequence(pds)),
				qc(ETSI + "6", new DERSequence(new ASN1ObjectIdentifier(ETSI + "6.1"))),
				qc("1.3.6.1.5.5.7.11.2", new SemanticsInformation(new ASN1ObjectIdentifier("0.4.0.194121.1.1"))),
				qc("1.2.3.4")));

		List<QcStatement> qcs = cert.getQCStatements();
		assertEquals(8, qcs.size());
		assertEquals(QcStatements.QcEuCompliance, ((QcKnown) qcs.get(0)).getType());
		// The unrecognised statement stays in the list but is not a QcKnown.
		assertFalse(qcs.get(7) instanceof QcKnown);
		assertTrue(cert.isQualified());
		assertTrue(cert.isCompliant());
		assertTrue(cert.isSSCD());
		// The monetary value is amount 25 with exponent 3, so the limit is 25 × 10^3 = 25000,
		// printed as a double after the currency code.
		assertEquals("EUR 25000.0", cert.getQcStatementLimitValue());
		assertEquals("20", cert.getQcStatementRetention());
		assertEquals(Collections.singletonList(ETSI + "6.1"), cert.getQcStatementType());
		PdsLocation loc = cert.getQcPdsLocation().get(0);
		assertEquals("https://ca.test/pds_en.pdf", loc.getUrl());
		assertEquals("en", loc.getLanguage());
		assertEquals("0.4.0.194121.1.1", cert.getQcStatementSemanticIdentifier());
	}

	@Test
	void aCertificateWithoutQcStatementsIsNotQualified() throws Exception {
		Certificate cert = new Certificate(certificate());
		// Without the extension, getQCStatements and the optional accessors return null rather
		// than empty values.
		assertNull(cert.getQCStatements());
		assertFalse(cert.isQualified());
		assertFalse(cert.isCompliant());
		assertFalse(cert.isSSCD());
		assertNull(cert.getQcStatementType());
		assertNull(cert.getQcStatementSemanticIdentifier());
	}

	@Test
	void downloadedCertificateMayBeDerPemOrBase64() throws Exception {
		// The same DER bytes are given raw, wrapped in PEM armour with newlines, and as bare
		// Base64; each form must decode to identical DER.
		byte[] der = certificate();
		String b64 = Base64.toBase64String(der);
		byte[] pem = ("-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(der, Util.getBytesFromPemOrBase64(der));
		assertArrayEquals(der, Util.getBytesFromPemOrBase64(pem));
		assertArrayEquals(der, Util.getBytesFromPemOrBase64(b64.getBytes(StandardCharsets.US_ASCII)));
		// Certificate also accepts the PEM bytes directly and keeps the DER form.
		assertTrue(Arrays.equals(der, new Certificate(pem).getDerEncoded()));
	}

	@Test
	void policyUserNoticeWithNoticeNumbersIsRead() throws Exception {
		ASN1EncodableVector numbers = new ASN1EncodableVector();
		numbers.add(new ASN1Integer(1));
		numbers.add(new ASN1Integer(2));
		UserNotice notice = new UserNotice(new NoticeReference("Test CA", numbers), new DisplayText("Firma"));
		// One policy whose qualifier is a user notice with an organization, notice numbers 1 and
		// 2, and display text; getPolicies joins the parts with the given separator into the
		// single expected string.
		Certificate cert = new Certificate(certificate(Extension.certificatePolicies, new DERSequence(new PolicyInformation(
				new ASN1ObjectIdentifier("1.3.76.1.1"), new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, notice))))));
		assertArrayEquals(new String[] { "1.3.76.1.1;organization: Test CA 1 2;displayText: Firma;" }, cert.getPolicies(';'));
	}

	@Test
	void certificateIssuedUnderAMultiValuedNameVerifies() throws Exception {
		// Adds the Bouncy Castle provider to the JCA before the CA and user certificates are
		// created.
		Security.addProvider(new BouncyCastleProvider());
		// The first RDN of the CA subject holds two values, CN and OU joined by '+'; newCa returns
		// the certificate and the private key in an Object array.
		Object[] ca = OcspCrlServer.newCa("CN=Test CA+OU=Firma,O=Test,C=IT");
		X509Certificate caCert = (X509Certificate) ca[0];
		Certificate user;
		// The user certificate is issued while the server runs; verification happens after it is
		// closed, from the CA certificate bytes alone.
		try (OcspCrlServer pki = new OcspCrlServer(caCert, (PrivateKey) ca[1])) {
			pki.start(0);
			user = new Certificate(((X509Certificate) pki.issue("CN=Mario Rossi,O=Test,C=IT", BigInteger.TEN)[0]).getEncoded());
		}
		user.verify(caCert.getEncoded());
		// Only the CN value of the multi-valued RDN is returned for commonName, without the OU.
		assertArrayEquals(new String[] { "Test CA" }, user.getIssuerDNAttribute("commonName"));
	}
}
