/*
 * Drives CadesSignedDataBuilder to produce enveloping CAdES signatures at LTA level, with
 * time-stamps fetched over TCP from a local TsaServer. signLta assembles the builder from the
 * options and time-stamp settings, the signer's certificate and an optional basic OCSP response.
 * It also adds a signer info generator whose unsigned attribute is the signature time-stamp. The
 * builder then signs a short text, and the output is parsed back as CMSSignedData. signLta also
 * stores its options in a field that the extension test reads afterwards, so it must run first.
 * Each test checks one property of the resulting unsigned attributes or revocation data.
 */
package it.sellatec.ellips.capi.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.Streams;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.tsa.TsaServer;
import zalmeno.dts.ArchiveTimeStampV3;
import zalmeno.dts.Client;

/** CAdES SignedData written by CadesSignedDataBuilder, with time-stamps from the TSA stand-in. */
class CadesSignedDataBuilderTest {

	/**
	 * Subject and issuer of the self-signed certificate, reused as the OCSP responder id.
	 */
	private final X500Name name = new X500Name("CN=Mario Rossi,O=Test,C=IT");
	private KeyPair kp;
	private X509Certificate cert;
	/**
	 * Assigned by signLta, not by the BeforeEach method; the extension test reads it only after
	 * calling signLta.
	 */
	private CadesSignatureOptions options;

	/**
	 * Runs before each test, so every test signs with a new key pair and a self-signed certificate
	 * valid for one day.
	 */
	@BeforeEach
	void makeCertificate() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		kp = kpg.generateKeyPair();
		long now = System.currentTimeMillis();
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	/** A streamed LTA signature with no extra certificates, CRLs or OCSP responses gets its archive time-stamp. */
	@Test
	void streamedLtaGetsTheArchiveTimeStamp() throws Exception {
		try (TsaServer tsa = new TsaServer(-1, 0)) {
			SignerInformation signer = signLta(tsa, null).getSignerInfos().getSigners().iterator().next();
			// The signature must still verify with the certificate after the archive time-stamp
			// has been added to its unsigned attributes.
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			assertNotNull(signer.getUnsignedAttributes().get(ArchiveTimeStampV3.id_aa_ets_archiveTimestampV3));
		}
	}

	/** A basic OCSP response (no certificates embedded) added to a streamed LTA signature is in the output. */
	@Test
	void streamedLtaKeepsItsBasicOcspResponse() throws Exception {
		// The response is signed with the signer's own key, identifies the signer's certificate
		// through a SHA-1 certificate ID, and receives a null chain in build, so no certificates
		// are embedded.
		BasicOCSPResp ocsp = new BasicOCSPRespBuilder(new RespID(name)).addResponse(new CertificateID(
				new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(cert),
				cert.getSerialNumber()), CertificateStatus.GOOD).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()), null, new Date());
		try (TsaServer tsa = new TsaServer(-1, 0)) {
			// Exactly one entry in the basic OCSP format must appear among the other revocation
			// info of the output.
			assertEquals(1, signLta(tsa, ocsp).getOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic).getMatches(null).size());
		}
	}

	/** Extending an LTA signature to LTA again keeps its first archive time-stamp beside the new one. */
	@Test
	void extendedLtaKeepsThePreviousArchiveTimeStamp() throws Exception {
		try (TsaServer tsa = new TsaServer(-1, 0)) {
			// The first LTA signature is reparsed in streaming form and its content read out,
			// because the builder signs again over the same content stream.
			CMSSignedDataParser parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), signLta(tsa, null).getEncoded());
			byte[] content = Streams.readAll(parser.getSignedContent().getContentStream());
			// The parser is wrapped in a CadesSignedDataProxy and its signer infos are added, so
			// the builder works on the signature read back; the options are the same, still set to
			// LTA.
			CadesSignedDataBuilder builder = new CadesSignedDataBuilder(options, false, new CadesSignedDataProxy(parser), true);
			builder.addSigners(parser.getSignerInfos());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			builder.sign(new ByteArrayInputStream(content), out, false);

			SignerInformation signer = new CMSSignedData(out.toByteArray()).getSignerInfos().getSigners().iterator().next();
			// Two archive time-stamp v3 attributes on one signer: the one from the first signing
			// and the one added by extending it.
			assertEquals(2, signer.getUnsignedAttributes().getAll(ArchiveTimeStampV3.id_aa_ets_archiveTimestampV3).size());
		}
	}

	/** Signs a short text as a streamed LTA signature, with the basic OCSP response ocsp if not null. */
	private CMSSignedData signLta(TsaServer tsa, BasicOCSPResp ocsp) throws Exception {
		// The client targets the local server's TCP port; the options ask for a SHA-256 digest,
		// the server's default policy and the TSA certificate in the response.
		Client client = new Client();
		client.setServer("localhost", tsa.getTcpPort());
		TimeStampOptions ts = new TimeStampOptions();
		ts.setTSAClient(client);
		ts.setTSAPolicy(TsaServer.DEFAULT_POLICY);
		ts.setTSADigestAlgorithm(DigestAlgorithm.SHA256);
		ts.setTSACertReq(true);
		// Reassigned on every call, so the caller sees the exact settings of the last signature
		// made.
		options = new CadesSignatureOptions();
		options.setSignatureLevel(SignatureLevel.LTA);
		options.setSignatureMode(SignatureMode.ENVELOPING);
		options.setTimeStampOptions(ts);

		CadesSignedDataBuilder builder = new CadesSignedDataBuilder(options, false, null, false);
		builder.addCertificate(cert);
		if (ocsp != null)
			builder.addBasicOcspResponse(ocsp);
		// the signature time-stamp a T signature carries
		builder.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setUnsignedAttributeGenerator(params -> {
					try {
						// The time-stamp covers the encrypted digest, the signature value, taken
						// from the generator parameters; its token is encoded and wrapped as the
						// time-stamp unsigned attribute.
						byte[] tst = CadesUnSignedAttributeGenerator.generateTimeStamp((byte[]) params.get("encryptedDigest"), ts)
								.toByteArray(false, true);
						return new AttributeTable(CadesUnSignedAttributeGenerator.getTSUnsignedAttribute(tst));
					} catch (Exception e) {
						// The lambda cannot throw checked exceptions, so any failure is rethrown
						// as the CMS attribute generation exception with the original as cause.
						throw new CMSAttributeTableGenerationException(e.getMessage(), e);
					}
				}).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()), cert));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With ENVELOPING mode the text is carried inside the SignedData, which is why the
		// extension test can read it back from the parsed output.
		builder.sign(new ByteArrayInputStream("documento da firmare".getBytes(StandardCharsets.UTF_8)), out, false);
		return new CMSSignedData(out.toByteArray());
	}
}
