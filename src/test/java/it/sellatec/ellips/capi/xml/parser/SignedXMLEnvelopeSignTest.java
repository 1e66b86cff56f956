/*
 * Exercises SignedXMLEnvelope end to end: each test signs with the key imported under the alias
 * signer, writes the envelope to a stream, reads it back through the InputStream constructor, and
 * checks signers, references or time-stamps. Setup builds a self-signed RSA certificate, packs it
 * into a PKCS#12 blob and imports it into a SoftToken created in a temporary folder; destroy()
 * releases the token after each test. Detached tests vary the base URI and the reference URIs.
 * Other tests cover co- and counter-signatures, a signature built directly with the JDK API,
 * hand-edited envelopes and zone-independent signing dates. A local TsaServer, opened in
 * try-with-resources, answers the time-stamp requests.
 */
package it.sellatec.ellips.capi.xml.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.provider.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import stubs.tsa.TsaServer;
import zalmeno.validator.parser.utils.ParserUtils;

/**
 * XAdES through SignedXMLEnvelope as the desktop program signs XML (SignXMLVerifyList.doSignature
 * enveloped, SignXMLDirectoryChecker detached over a folder), with a PKCS#12 key imported in a
 * software token; the envelope read back verifies to the signer's certificate.
 */
class SignedXMLEnvelopeSignTest {

	/**
	 * PIN logs into the software token; P12_PIN protects both the key entry and the PKCS#12 blob
	 * that is imported.
	 */
	private static final String PIN = "12345678";
	private static final String P12_PIN = "p12secret";
	/**
	 * The document that every enveloped test signs; the qty attribute is what the tamper checks
	 * change.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><item qty=\"2\">book</item></order>";

	@TempDir
	Path dir;

	/**
	 * JUnit creates a new instance for each test, so every test gets its own token, and init,
	 * login and import run again each time.
	 */
	private final Token token = new Token();
	private X509Certificate cert;
	private KeyPair kp;

	@BeforeEach
	void tokenWithKey() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Mario Rossi,O=Test,C=IT");
		long now = System.currentTimeMillis();
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("k", kp.getPrivate(), P12_PIN.toCharArray(), new X509Certificate[] { cert });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		// The key store is serialized with the same P12_PIN that the import call passes back.
		ks.store(p12, P12_PIN.toCharArray());
		Files.createDirectories(dir.resolve("token"));
		// init gets the token type and an array holding its folder and the word new. login comes
		// before importPKCS12, which stores the key under signer, the alias every addSigner call
		// here names.
		token.init("SoftToken", new String[] { dir.resolve("token").toString(), "new" });
		token.login(PIN);
		token.importPKCS12("signer", p12.toByteArray(), P12_PIN, 0, 1, false);
	}

	@AfterEach
	void destroy() throws Exception {
		// Destroys the token set up in tokenWithKey after every test.
		token.destroy();
	}

	private void assertSignedBy(SignedXMLEnvelope read) throws Exception {
		// An envelope must hold exactly one signer, and verify(0) must give back the test
		// certificate; the two are compared through Certificate's internal form.
		assertEquals(1, read.listSigners().length);
		assertEquals(new Certificate(cert.getEncoded()).getInternalCert(),
				new Certificate(read.verify(0).getBytes()).getInternalCert());
	}

	/** with the signature time-stamp on, from the TSA stand-in on localhost */
	@Test
	void envelopedSignatureVerifiesAndAChangedDocumentDoesNot() throws Exception {
		// Comments are kept in canonicalization and SHA-256 is the digest. The TsaServer is closed
		// when its try block ends, so the time-stamp has to be fetched during addSigner.
		SignedXMLEnvelope se = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
		se.setData("text/xml", "UTF-8");
		se.setCanonicWithComm();
		se.setDigestAlg("SHA-256");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (TsaServer tsa = new TsaServer(0, -1)) {
			se.setSignatureTimeStampParams(tsa.getUrl(), "SHA-256", TsaServer.DEFAULT_POLICY, true, null);
			se.addSigner("signer", "Signer-1", null, new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), out);
		}
		String signed = out.toString("UTF-8");
		// Enveloped output keeps the XML declaration and the order element.
		assertTrue(signed.startsWith("<?xml") && signed.contains("<order>"), signed);

		SignedXMLEnvelope read = new SignedXMLEnvelope(new ByteArrayInputStream(out.toByteArray()));
		assertSignedBy(read);
		// Signer 0 carries one signature time-stamp, and the signature on its token checks.
		assertEquals(1, read.getNumSignatureTimeStamp(0));
		assertTrue(read.getSignatureTimeStamp(0, 0).verifySignature());

		SignedXMLEnvelope changed = new SignedXMLEnvelope(
				new ByteArrayInputStream(signed.replace("qty=\"2\"", "qty=\"20\"").getBytes(StandardCharsets.UTF_8)));
		// Reading the modified copy does not throw; the change shows only as reference 0 of signer
		// 0 failing its digest check.
		assertFalse(changed.getReferenceIsVerified(0, 0));
	}

	/** a transform set before signing (SignXMLVerifyList's XPath filter 2.0 option) is in the signature */
	@Test
	void envelopedSignatureCarriesTheTransformSet() throws Exception {
		SignedXMLEnvelope se = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
		se.setData("text/xml", "UTF-8");
		// An XPath Filter 2.0 transform that intersects with /order. The signed text must name the
		// filter type, and the reference still verifies, since the whole document lies under
		// /order.
		se.setTransfXpathFilter2("intersect", "/order");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		se.addSigner("signer", "Signer-1", null, new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), out);
		assertTrue(out.toString("UTF-8").contains("Filter=\"intersect\""), out.toString("UTF-8"));
		SignedXMLEnvelope read = new SignedXMLEnvelope(new ByteArrayInputStream(out.toByteArray()));
		assertSignedBy(read);
		assertTrue(read.getReferenceIsVerified(0, 0));
	}

	@Test
	void detachedSignatureOverAFolderVerifiesAgainstTheFiles() throws Exception {
		// Two files, one with a space in its name, make up the folder to sign.
		Path data = Files.createDirectories(dir.resolve("in"));
		Files.write(data.resolve("order one.xml"), XML.getBytes(StandardCharsets.UTF_8));
		Files.write(data.resolve("note.txt"), "nota".getBytes(StandardCharsets.UTF_8));
		Path envelope = dir.resolve("firma.xml");

		SignedXMLEnvelope se = new SignedXMLEnvelope(SignedXMLEnvelope.DETACHED);
		// The base is the folder's file URL, and setDetachedURI is called once for each file, with
		// the name relative to that base.
		se.setBaseURI(data.toUri().toURL().toString());
		se.setDetachedURI("order one.xml");
		se.setDetachedURI("note.txt");
		se.addSigner("signer", null, true, null, new FileOutputStream(envelope.toFile()));

		SignedXMLEnvelope read = new SignedXMLEnvelope(new FileInputStream(envelope.toFile()));
		assertSignedBy(read);
		// Every reference of signer 0 must match the file content it points to.
		for (int i = 0; i < read.getNumReference(0); i++)
			assertTrue(read.getReferenceIsVerified(0, i), "reference " + i);

		// a file gone from the folder stops the signature (SignXMLDirectoryChecker's resolver error)
		SignedXMLEnvelope missing = new SignedXMLEnvelope(SignedXMLEnvelope.DETACHED);
		// gone.txt was never written, so resolving it during signing throws the Apache XML
		// Security ResourceResolverException.
		missing.setBaseURI(data.toUri().toURL().toString());
		missing.setDetachedURI("note.txt");
		missing.setDetachedURI("gone.txt");
		assertThrows(ResourceResolverException.class,
				() -> missing.addSigner("signer", null, true, null, new ByteArrayOutputStream()));
	}
	/**
	 * as the desktop program verifies (base URI: the signature's folder): a relative reference names
	 * the file in that folder, an absolute one (as folder signatures write) is read where it points
	 */
	@Test
	void detachedFileIsReadRelativeToTheSignaturesFolder() throws Exception {
		Path data = Files.createDirectories(dir.resolve("in"));
		Files.write(data.resolve("note.txt"), "nota".getBytes(StandardCharsets.UTF_8));
		// base is the folder URL used both for signing and as the second constructor argument when
		// reading.
		String base = data.toUri().toURL().toString();
		SignedXMLEnvelope se = new SignedXMLEnvelope(SignedXMLEnvelope.DETACHED);
		se.setBaseURI(base);
		se.setDetachedURI("note.txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		se.addSigner("signer", null, true, null, out);

		// Signing wrote the absolute URL, base followed by note.txt; rewriting it to the bare name
		// gives a relative reference, and the contains check confirms the rewrite took place.
		String relative = out.toString("UTF-8").replace("URI=\"" + base + "note.txt\"", "URI=\"note.txt\"");
		assertTrue(relative.contains("URI=\"note.txt\""), relative);
		// Read with base, note.txt resolves to in/note.txt and verifies.
		SignedXMLEnvelope inFolder = new SignedXMLEnvelope(new ByteArrayInputStream(relative.getBytes(StandardCharsets.UTF_8)), base);
		assertTrue(inFolder.getReferenceIsVerified(0, 0));
		String other = Files.createDirectories(dir.resolve("other")).toUri().toURL().toString();
		// The untouched output keeps its absolute URL, so it verifies even when read with an
		// unrelated folder as the base.
		SignedXMLEnvelope elsewhere = new SignedXMLEnvelope(new ByteArrayInputStream(out.toByteArray()), other);
		assertTrue(elsewhere.getReferenceIsVerified(0, 0));
	}

	/** with a base URI, a detached URI in a subfolder or an absolute URL names that very file */
	@Test
	void detachedUriInASubfolderOrAbsoluteIsSignedWhereItPoints() throws Exception {
		// The subfolder name has a space, and memo.txt lives outside the base folder.
		Path sub = Files.createDirectories(dir.resolve("in").resolve("sub one"));
		Files.write(sub.resolve("note.txt"), "nota".getBytes(StandardCharsets.UTF_8));
		Path memo = Files.write(Files.createDirectories(dir.resolve("other")).resolve("memo.txt"), "memo".getBytes(StandardCharsets.UTF_8));
		String base = dir.resolve("in").toUri().toURL().toString();
		SignedXMLEnvelope se = new SignedXMLEnvelope(SignedXMLEnvelope.DETACHED);
		se.setBaseURI(base);
		se.setDetachedURI("sub one/note.txt");
		se.setDetachedURI(memo.toUri().toURL().toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		se.addSigner("signer", null, true, null, out);

		String signed = out.toString("UTF-8");
		// A relative URI is written as an absolute one under base, with the space percent-encoded,
		// so sub one/note.txt becomes base + sub%20one/note.txt; an absolute URL is written as
		// given.
		assertTrue(signed.contains("URI=\"" + base + "sub%20one/note.txt\""), signed);
		assertTrue(signed.contains("URI=\"" + memo.toUri().toURL() + "\""), signed);
		// Read without a base, both absolute references still resolve.
		SignedXMLEnvelope read = new SignedXMLEnvelope(new ByteArrayInputStream(out.toByteArray()));
		for (int i = 0; i < read.getNumReference(0); i++)
			assertTrue(read.getReferenceIsVerified(0, i), "reference " + i);
	}

	@Test
	void coSignatureAndCounterSignatureOfAnEnvelopedDocument() throws Exception {
		SignedXMLEnvelope se = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
		se.setData("text/xml", "UTF-8");
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		// The first signature, Signer-1, over XML; its output feeds both the co-signature and the
		// counter-signature below.
		se.addSigner("signer", "Signer-1", null, new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), first);

		// SignXMLVerifyList.doSignature: a co-signature referred to the last signer
		SignedXMLEnvelope sEnv = new SignedXMLEnvelope(new ByteArrayInputStream(first.toByteArray()));
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		// listSigners().length - 1 is 0 here, so with one existing signer the co-signature refers
		// to that signer.
		sEnv.addSigner("signer", "Signer-2", null, sEnv.listSigners().length - 1, second);
		SignedXMLEnvelope coSigned = new SignedXMLEnvelope(new ByteArrayInputStream(second.toByteArray()));
		// Both signatures use the same key, so each verify(i) gives the test certificate.
		assertEquals(2, coSigned.listSigners().length);
		for (int i = 0; i < 2; i++)
			assertEquals(new Certificate(cert.getEncoded()).getInternalCert(),
					new Certificate(coSigned.verify(i).getBytes()).getInternalCert());

		// counter-signature of the first signer
		CounterSignedXMLEnvelope cs = new SignedXMLEnvelope(new ByteArrayInputStream(first.toByteArray())).getCounterSignature(0);
		// getCounterSignature(0), taken from a fresh read of the first output, targets signer 0;
		// the counter-signed envelope still lists one signer, with the counter-signature attached
		// to it.
		ByteArrayOutputStream third = new ByteArrayOutputStream();
		cs.addSigner("signer", "Signer-C", true, third);
		SignedXMLEnvelope counterSigned = new SignedXMLEnvelope(new ByteArrayInputStream(third.toByteArray()));
		assertEquals(1, counterSigned.listSigners().length);
		assertTrue(counterSigned.hasCounterSignature(0), third.toString("UTF-8"));
		// The counter-signature verifies to the same certificate.
		CounterSignedXMLEnvelope read = counterSigned.getCounterSignature(0);
		assertEquals(new Certificate(cert.getEncoded()).getInternalCert(),
				new Certificate(read.verify(0).getBytes()).getInternalCert());
	}

	/**
	 * Signs xml enveloped with SHA-256; a non-null tsa adds a signature time-stamp, and null
	 * leaves it out.
	 */
	private byte[] signEnveloped(String xml, TsaServer tsa) throws Exception {
		SignedXMLEnvelope se = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
		se.setData("text/xml", "UTF-8");
		se.setDigestAlg("SHA-256");
		if (tsa != null)
			se.setSignatureTimeStampParams(tsa.getUrl(), "SHA-256", TsaServer.DEFAULT_POLICY, true, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		se.addSigner("signer", "Signer-1", null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), out);
		return out.toByteArray();
	}

	/** another ds:Object after the one holding the XAdES properties */
	@Test
	void signatureTimeStampIsReadWhenAnotherObjectFollows() throws Exception {
		byte[] signed;
		try (TsaServer tsa = new TsaServer(0, -1)) {
			signed = signEnveloped(XML, tsa);
		}
		// Puts a second ds:Object just before the closing ds:Signature tag, after the object
		// holding the XAdES properties. The replace relies on the output using the ds prefix. An
		// object outside SignedInfo is not digested, so the signer still verifies and the reader
		// must still find one time-stamp.
		String more = new String(signed, StandardCharsets.UTF_8).replace("</ds:Signature>",
				"<ds:Object Id=\"note\">nota</ds:Object></ds:Signature>");
		SignedXMLEnvelope read = new SignedXMLEnvelope(new ByteArrayInputStream(more.getBytes(StandardCharsets.UTF_8)));
		assertSignedBy(read);
		assertEquals(1, read.getNumSignatureTimeStamp(0));
	}

	/** a XAdES signature written with xmldsig as the default namespace */
	@Test
	void xadesPropertiesAreReadWithoutTheDsPrefix() throws Exception {
		// Builds a signature with the JDK API, which writes its elements with no prefix and
		// xmldsig as the default namespace; the XAdES properties are added by hand as an object.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		String xades = "http://uri.etsi.org/01903/v1.3.2#";
		Element qp = doc.createElementNS(xades, "xades:QualifyingProperties");
		qp.appendChild(doc.createElementNS(xades, "xades:SignedProperties"))
				.appendChild(doc.createElementNS(xades, "xades:SignedSignatureProperties"))
				.appendChild(doc.createElementNS(xades, "xades:SigningTime")).setTextContent("2024-05-02T10:00:00Z");
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// One reference over the whole document, with the enveloped transform, inclusive
		// canonicalization and RSA-SHA256. The QualifyingProperties object is not referenced, and
		// the Signature gets the Id Signer-1.
		fac.newXMLSignature(fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
						Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert)))),
				Collections.singletonList(fac.newXMLObject(Collections.singletonList(new DOMStructure(qp)), null, null, null)),
				"Signer-1", null).sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		// An identity transform serializes the signed DOM into bytes for the reader.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signed));

		SignedXMLEnvelope read = new SignedXMLEnvelope(new ByteArrayInputStream(signed.toByteArray()));
		assertSignedBy(read);
		// The SigningTime text comes back exactly as written.
		assertEquals("2024-05-02T10:00:00Z", read.getSigningTime(0));
	}

	/** a signature time-stamp over the SignatureValue in exclusive canonical XML, as it declares */
	@Test
	void signatureTimeStampIsCheckedWithItsDeclaredCanonicalization() throws Exception {
		// Declares an unused x namespace on the root. Inclusive canonicalization of SignatureValue
		// would carry that declaration and exclusive would not, so the two give different bytes
		// and only the declared method matches the time-stamp.
		String signed = new String(signEnveloped("<order xmlns:x=\"urn:x\"><item>book</item></order>", null),
				StandardCharsets.UTF_8);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element value = (Element) dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
		ByteArrayOutputStream c14n = new ByteArrayOutputStream();
		// Apache XML Security is initialised before Canonicalizer.getInstance is called.
		org.apache.xml.security.Init.init();
		// The SignatureValue element, including its own tag, is canonicalized in exclusive form;
		// its SHA-256 digest goes into a time-stamp request, and the token is taken from the
		// reply.
		Canonicalizer.getInstance(CanonicalizationMethod.EXCLUSIVE).canonicalizeSubtree(value, c14n);
		byte[] token;
		try (TsaServer tsa = new TsaServer(0, -1)) {
			token = new TimeStampResponse(tsa.respond(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256,
					java.security.MessageDigest.getInstance("SHA-256").digest(c14n.toByteArray())).getEncoded()))
					.getTimeStampToken().getEncoded();
		}
		// Inserts UnsignedProperties after SignedProperties, with a SignatureTimeStamp that
		// declares exclusive canonicalization and carries the token in Base64 with DER encoding.
		// This relies on the xades prefix in the signer's output.
		String stamped = signed.replace("</xades:SignedProperties>", "</xades:SignedProperties><xades:UnsignedProperties>"
				+ "<xades:UnsignedSignatureProperties><xades:SignatureTimeStamp><ds:CanonicalizationMethod Algorithm=\""
				+ CanonicalizationMethod.EXCLUSIVE + "\"/><xades:EncapsulatedTimeStamp Encoding=\"http://uri.etsi.org/01903/v1.2.2#DER\">" + Base64.toBase64String(token)
				+ "</xades:EncapsulatedTimeStamp></xades:SignatureTimeStamp></xades:UnsignedSignatureProperties>"
				+ "</xades:UnsignedProperties>");
		SignedXMLEnvelope read = new SignedXMLEnvelope(new ByteArrayInputStream(stamped.getBytes(StandardCharsets.UTF_8)));
		// The reader must find the stamp; if it does not, the failure message prints the edited
		// XML.
		assertEquals(1, read.getNumSignatureTimeStamp(0), stamped);
		assertNotNull(read.getSignatureTimeStamp(0, 0));
	}

	/** the validator's signing date is the instant written with its zone, wherever it is read */
	@Test
	void signingDateDoesNotDependOnTheReadersZone() throws Exception {
		// Signs without a time-stamp, then parses twice with the JVM default zone set first to
		// Tokyo and then to New York. The original default is restored in finally, even if parsing
		// throws.
		byte[] signed = signEnveloped(XML, null);
		TimeZone zone = TimeZone.getDefault();
		String[] dates = new String[2];
		String[] zones = { "Asia/Tokyo", "America/New_York" };
		try {
			for (int i = 0; i < 2; i++) {
				TimeZone.setDefault(TimeZone.getTimeZone(zones[i]));
				// parseDoc reads the signed bytes, and the first signer info gives the signature
				// date as a string.
				dates[i] = ParserUtils.parseDoc(new ByteInputHandler(signed, "order.xml"), null, null).getSignerInfo().get(0)
						.getSignatureDate();
			}
		} finally {
			TimeZone.setDefault(zone);
		}
		assertNotNull(dates[0], new String(signed, StandardCharsets.UTF_8));
		// Tokyo and New York are 13 or 14 hours apart, so a date formatted in the default zone
		// would give two different strings.
		assertEquals(dates[0], dates[1]);
	}
}
