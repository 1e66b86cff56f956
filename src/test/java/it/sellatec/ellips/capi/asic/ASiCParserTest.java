/*
 * Builds ASiC-E zip archives in memory around a detached XAdES-BES signature and feeds them to
 * ASiCParser. xadesSignature signs DOC with a fresh self-signed RSA key. xadesSignatures wraps
 * that signature in an XAdESSignatures root through ASiCXMLUtils, and container packs the document
 * and the signatures into the zip. Each test parses the result and checks the signed references of
 * the envelope it finds. The same signature bytes are reused with altered document content, so
 * only the document differs between the genuine and the tampered parse.
 */
package it.sellatec.ellips.capi.asic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.asic.envelope.ASiCContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCEContainer;
import it.sellatec.ellips.capi.asic.parser.ASiCParser;
import it.sellatec.ellips.capi.asic.utils.xml.ASiCXMLUtils;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ByteOutputHandler;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.xades.XadesSignatureGenerator;
import it.sellatec.ellips.capi.xades.XadesSignatureOptions;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * An ASiC-E container (mimetype, a document, META-INF/signatures001.xml holding a detached
 * XAdES signature of it) read by ASiCParser: the document and the signature are found, and the
 * signature's reference resolves to the document inside the container and matches it; with the
 * document changed it does not.
 */
class ASiCParserTest {

	/**
	 * The signed document; its exact bytes are digested, so the tampered copy in the first test,
	 * which differs by one character, must fail the reference check.
	 */
	private static final byte[] DOC = "<documento>contenuto</documento>".getBytes(StandardCharsets.UTF_8);

	/**
	 * Returns a signatures file with one signature: the signature is written into a stream and
	 * augmentXadesSignature wraps it, producing the closing XAdESSignatures tag that the second
	 * test later splices another signature in front of.
	 */
	private static byte[] xadesSignatures() throws Exception {
		ByteArrayOutputStream signature = new ByteArrayOutputStream();
		// A null signer id goes straight to setSignerId; the second test passes two distinct ids
		// instead, so that two signatures can share one file.
		signature.write(xadesSignature(null));
		return ASiCXMLUtils.augmentXadesSignature(signature).toByteArray();
	}

	/**
	 * Signs DOC as a detached XAdES-BES signature with SHA-256, using a new 2048-bit RSA key and a
	 * self-signed certificate valid from one minute ago for one day (86400000 ms); every call
	 * generates a new key and certificate.
	 */
	private static byte[] xadesSignature(String signerId) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Mario Rossi,O=Test,C=IT");
		long now = System.currentTimeMillis();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		// The key store starts empty in memory (load with a null stream) and receives one entry,
		// whose alias and password are the ones handed to the options below.
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		ks.setKeyEntry("signer", kp.getPrivate(), "pwd".toCharArray(), new X509Certificate[] { cert });

		XadesSignatureOptions options = new XadesSignatureOptions();
		options.setKeyStore(ks);
		options.setAlias("signer");
		options.setKeyStorePassword("pwd");
		// The input is named doc.xml, the same name container gives the document entry, so the
		// check that the reference resolves inside the container depends on the two names
		// agreeing.
		options.setInput(new ByteInputHandler(DOC, "doc.xml"));
		ByteOutputHandler out = new ByteOutputHandler("signatures001.xml");
		options.setOutput(out);
		options.setSignatureMode(SignatureMode.DETACHED);
		options.setSignatureLevel(SignatureLevel.BES);
		options.setDigestAlgorithm(DigestAlgorithm.SHA256);
		options.setSignerId(signerId);
		new XadesSignatureGenerator().sign(options);
		return out.getData();
	}

	/**
	 * Writes the mimetype entry first, then the document as doc.xml and the signatures under
	 * META-INF, so the parser sees the ASiC-E layout it expects.
	 */
	private static byte[] container(byte[] doc, byte[] signatures) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			byte[] mime = "application/vnd.etsi.asic-e+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry m = new ZipEntry("mimetype");
			// A STORED entry needs its size and CRC-32 set before putNextEntry; without them
			// ZipOutputStream throws a ZipException.
			m.setMethod(ZipEntry.STORED);
			m.setSize(mime.length);
			CRC32 crc = new CRC32();
			crc.update(mime);
			m.setCrc(crc.getValue());
			zos.putNextEntry(m);
			zos.write(mime);
			zos.putNextEntry(new ZipEntry("doc.xml"));
			zos.write(doc);
			zos.putNextEntry(new ZipEntry("META-INF/signatures001.xml"));
			zos.write(signatures);
		}
		return zip.toByteArray();
	}

	/**
	 * The second container differs from the first only by a '!' in the document, because the
	 * signature bytes are identical in both, so only the digest of doc.xml can make the second
	 * check fail.
	 */
	@Test
	void xadesContainerParsesAndItsReferenceMatchesOnlyItsDocument() throws Exception {
		byte[] signatures = xadesSignatures();

		ASiCContainer parsed = new ASiCParser().parse(new ByteInputHandler(container(DOC, signatures), "doc.asice"));
		assertTrue(parsed instanceof ASiCEContainer);
		ASiCEContainer asice = (ASiCEContainer) parsed;
		assertTrue(asice.getFilenames().contains("doc.xml"), asice.getFilenames().toString());
		assertEquals(1, asice.getXmlEnvelopes().size());
		SignedXMLEnvelope envelope = asice.getXmlEnvelopes().values().iterator().next();
		// Signature 0, reference 0 of the single envelope; the second test reaches the other
		// signature with index 1.
		assertTrue(envelope.getReferenceIsVerified(0, 0));

		byte[] changed = "<documento>contenuto!</documento>".getBytes(StandardCharsets.UTF_8);
		ASiCEContainer tampered = (ASiCEContainer) new ASiCParser().parse(new ByteInputHandler(container(changed, signatures), "doc.asice"));
		SignedXMLEnvelope bad = tampered.getXmlEnvelopes().values().iterator().next();
		assertFalse(bad.getReferenceIsVerified(0, 0));
	}

	/**
	 * Builds one signatures file holding two signatures. The regex strips the XML declaration of
	 * the second one, and its text is inserted just before the closing XAdESSignatures tag, so
	 * both become children of one root.
	 */
	@Test
	void everySignatureOfOneSignaturesFileIsKept() throws Exception {
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		first.write(xadesSignature("SignerA"));
		String combined = new String(ASiCXMLUtils.augmentXadesSignature(first).toByteArray(), StandardCharsets.UTF_8);
		String second = new String(xadesSignature("SignerB"), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", "");
		int end = combined.lastIndexOf("</asic:XAdESSignatures>");
		combined = combined.substring(0, end) + second + combined.substring(end);

		ASiCEContainer asice = (ASiCEContainer) new ASiCParser().parse(new ByteInputHandler(container(DOC, combined.getBytes(StandardCharsets.UTF_8)), "doc.asice"));
		SignedXMLEnvelope envelope = asice.getXmlEnvelopes().values().iterator().next();
		// Both signers must be listed from the single envelope, and the first reference of each
		// must verify against the same doc.xml.
		assertEquals(2, envelope.listSigners().length);
		assertTrue(envelope.getReferenceIsVerified(0, 0));
		assertTrue(envelope.getReferenceIsVerified(1, 0));
	}
}
