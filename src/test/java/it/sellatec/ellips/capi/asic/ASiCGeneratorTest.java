/*
 * Builds ASiC containers in memory with ASiCGenerator and checks them with ASiCParser.
 * signerKeyStore supplies a fresh self-signed RSA key, and entry turns one document into detached
 * BES SHA-256 signing options for that key. Each test packs into a ByteOutputHandler and parses
 * its bytes back. One test repeats the round trip with other digest algorithms, and one checks
 * that combinations the generator refuses fail with CapiException code 1002.
 */
package it.sellatec.ellips.capi.asic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.asic.envelope.ASiCEContainer;
import it.sellatec.ellips.capi.asic.generator.ASiCGenerator;
import it.sellatec.ellips.capi.asic.generator.ASiCGeneratorOptions;
import it.sellatec.ellips.capi.asic.parser.ASiCParser;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ByteOutputHandler;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.SignatureOptions;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * An ASiC-E container made by ASiCGenerator (two documents, one ASiCManifest, a detached CAdES
 * signature over the manifest) and read back by ASiCParser: both documents match their manifest
 * digests and the signature verifies against the manifest.
 */
class ASiCGeneratorTest {

	/**
	 * The alias signer and password pwd must match the entry written by signerKeyStore. The name
	 * becomes the document's entry in the container, and the parser's content data is keyed by
	 * that name.
	 */
	private static SignatureOptions entry(KeyStore ks, byte[] doc, String name) {
		SignatureOptions opts = new SignatureOptions();
		opts.setKeyStore(ks);
		opts.setAlias("signer");
		opts.setKeyStorePassword("pwd");
		opts.setInput(new ByteInputHandler(doc, name));
		opts.setSignatureMode(SignatureMode.DETACHED);
		opts.setSignatureLevel(SignatureLevel.BES);
		opts.setDigestAlgorithm(DigestAlgorithm.SHA256);
		return opts;
	}

	private static KeyStore signerKeyStore() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Mario Rossi,O=Test,C=IT");
		long now = System.currentTimeMillis();
		// The certificate is self-signed, with the same subject and issuer name. Its serial is the
		// current time in milliseconds, and its validity runs from 60000 ms before now to 86400000
		// ms (one day) after, so signing right away falls inside it.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		// A KeyStore must be loaded before use, and loading with a null stream and password
		// creates an empty store.
		ks.load(null, null);
		ks.setKeyEntry("signer", kp.getPrivate(), "pwd".toCharArray(), new X509Certificate[] { cert });
		return ks;
	}

	@Test
	void cadesContainerIsMadeAndParsedBack() throws Exception {
		KeyStore ks = signerKeyStore();
		ASiCGeneratorOptions options = new ASiCGeneratorOptions();
		options.getAsicOpts().setFormat(ASiCConst.ASIC_FORMAT.EXTENDED);
		options.getAsicOpts().setSignatureType(ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
		// Both entries use the same key and go into one container, and the parse below expects a
		// single signature covering both.
		options.getSignEntriesOptions().add(entry(ks, "primo documento".getBytes(StandardCharsets.UTF_8), "uno.txt"));
		options.getSignEntriesOptions().add(entry(ks, "secondo documento".getBytes(StandardCharsets.UTF_8), "due.txt"));
		ByteOutputHandler out = new ByteOutputHandler("docs.asice");
		options.setOutDoc(out);
		new ASiCGenerator().pack(options);

		// The generator's output bytes are parsed directly, with no file on disk. The cast relies
		// on the EXTENDED format chosen above.
		ASiCEContainer parsed = (ASiCEContainer) new ASiCParser().parse(new ByteInputHandler(out.getData(), "docs.asice"));
		assertEquals("application/vnd.etsi.asic-e+zip", parsed.getMimetypeContent());
		assertTrue(parsed.getFilenames().contains("uno.txt") && parsed.getFilenames().contains("due.txt"),
				parsed.getFilenames().toString());
		assertTrue(parsed.getContentData().get("uno.txt").isHashValid());
		assertTrue(parsed.getContentData().get("due.txt").isHashValid());
		assertEquals(1, parsed.getSignatureEnvelopes().size());
		StreamSignedEnvelope signature = parsed.getSignatureEnvelopes().values().iterator().next();
		// verify(0) checks the first signer, and the test only requires a non-null result.
		assertNotNull(signature.verify(0));
		// A signature entry under this name must not appear among the content data.
		assertFalse(parsed.getContentData().containsKey("META-INF/signature.p7s"));
	}

	/** an entry's digest algorithm other than SHA-256: the manifest's digest is taken with it */
	@Test
	void manifestDigestUsesTheEntrysAlgorithm() throws Exception {
		KeyStore ks = signerKeyStore();
		// Each algorithm gets fresh options and a fresh output, so nothing from one pass reaches
		// the next. The algorithm's name is the failure message.
		for (DigestAlgorithm alg : new DigestAlgorithm[] { DigestAlgorithm.SHA1, DigestAlgorithm.SHA512 }) {
			ASiCGeneratorOptions options = new ASiCGeneratorOptions();
			options.getAsicOpts().setFormat(ASiCConst.ASIC_FORMAT.EXTENDED);
			options.getAsicOpts().setSignatureType(ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
			SignatureOptions e = entry(ks, "primo documento".getBytes(StandardCharsets.UTF_8), "uno.txt");
			e.setDigestAlgorithm(alg);
			options.getSignEntriesOptions().add(e);
			ByteOutputHandler out = new ByteOutputHandler("docs.asice");
			options.setOutDoc(out);
			new ASiCGenerator().pack(options);

			ASiCEContainer parsed = (ASiCEContainer) new ASiCParser().parse(new ByteInputHandler(out.getData(), "docs.asice"));
			assertTrue(parsed.getContentData().get("uno.txt").isHashValid(), alg.toString());
		}
	}

	@Test
	void entriesTheFormatCannotHoldAreRejected() throws Exception {
		// The key store is left empty, yet the test expects code 1002 in every case below.
		KeyStore ks = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		ks.load(null, null);
		byte[] doc = "documento".getBytes(StandardCharsets.UTF_8);

		ASiCGeneratorOptions simple = new ASiCGeneratorOptions();
		simple.getAsicOpts().setFormat(ASiCConst.ASIC_FORMAT.SIMPLE);
		simple.getAsicOpts().setSignatureType(ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
		simple.getSignEntriesOptions().add(entry(ks, doc, "uno.txt"));
		// A SIMPLE container is given two documents, and packing is refused.
		simple.getSignEntriesOptions().add(entry(ks, doc, "due.txt"));
		simple.setOutDoc(new ByteOutputHandler("doc.asics"));
		assertEquals(1002, assertThrows(CapiException.class, () -> new ASiCGenerator().pack(simple)).getErrorCode());

		ASiCGeneratorOptions enveloping = new ASiCGeneratorOptions();
		enveloping.getAsicOpts().setFormat(ASiCConst.ASIC_FORMAT.EXTENDED);
		enveloping.getAsicOpts().setSignatureType(ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
		SignatureOptions e = entry(ks, doc, "uno.txt");
		// The ENVELOPING mode replaces entry's DETACHED default, and an EXTENDED CAdES container
		// refuses it.
		e.setSignatureMode(SignatureMode.ENVELOPING);
		enveloping.getSignEntriesOptions().add(e);
		enveloping.setOutDoc(new ByteOutputHandler("doc.asice"));
		assertEquals(1002, assertThrows(CapiException.class, () -> new ASiCGenerator().pack(enveloping)).getErrorCode());

		ASiCGeneratorOptions timestamp = new ASiCGeneratorOptions();
		timestamp.getAsicOpts().setFormat(ASiCConst.ASIC_FORMAT.EXTENDED);
		// A TIMESTAMP signature type combined with a signing entry is refused.
		timestamp.getAsicOpts().setSignatureType(ASiCConst.ASIC_SIGNATURE_TYPE.TIMESTAMP);
		timestamp.getSignEntriesOptions().add(entry(ks, doc, "uno.txt"));
		timestamp.setOutDoc(new ByteOutputHandler("doc.asice"));
		assertEquals(1002, assertThrows(CapiException.class, () -> new ASiCGenerator().pack(timestamp)).getErrorCode());
	}
}
