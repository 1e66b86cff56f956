/*
 * Builds three kinds of signature with TestPki and BouncyCastle: a CMS SignerInfo, a time-stamp
 * token, and an XML Signature element cut from an enveloped XAdES document. It then checks that
 * the parser lookup behind SignatureInformation and SignerInfoUtils.parse recognises each one and
 * reads its digest algorithm and signer data. The same parse call is expected to return null for
 * bytes that hold no signature.
 */
package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import zalmeno.validator.xades.bean.XadesSignerInfoData;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.junit.jupiter.api.Test;

import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.parser.utils.SignerInfoUtils;

/**
 * The signer information of a signature is read by the parsers registered for
 * SignerInfoDataParser, whichever kind of signature the raw bytes hold.
 */
class SignerInfoDataParsersTest {

	@Test
	void readsTheSignerInfoOfCmsXmlAndTimeStampSignatures() throws Exception {
		TestPki pki = new TestPki("Parsers");
		SignerInformation signer = pki.cades("contenuto".getBytes(StandardCharsets.UTF_8)).getSignerInfos()
				.getSigners().iterator().next();

		SignatureInformation info = new SignatureInformation();
		// Only the DER encoding of the single SignerInfo is handed over, not the whole SignedData,
		// so the parser must accept a bare SignerInfo structure.
		info.setSignatureInfo(signer.toASN1Structure().getEncoded());
		SignerInfoData cms = info.getSignerInfoData();
		assertNotNull(cms);
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), cms.getDigestAlgo());
		// The encrypted digest read back must match, byte for byte, the signature value
		// BouncyCastle produced for this signer.
		assertArrayEquals(signer.getSignature(), cms.getSignerInfo().getEncryptedDigest().getOctets());

		// The token generator signs with the TSA key and certificate from TestPki; the third
		// argument is the policy identifier written into the token.
		TimeStampTokenGenerator tsg = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pki.tsaKeys.getPrivate(),
						pki.tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(
						new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest("doc".getBytes(StandardCharsets.UTF_8));
		// BigInteger.TEN is the token serial number; the encoded token, not a whole response, is
		// what parse receives.
		byte[] token = tsg.generate(new TimeStampRequestGenerator().generate(
				NISTObjectIdentifiers.id_sha256, imprint), BigInteger.TEN, new java.util.Date()).getEncoded();
		SignerInfoData tst = SignerInfoUtils.parse(token);
		assertNotNull(tst);
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), tst.getDigestAlgo());

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS below to find the Signature
		// element in the XML Signature namespace.
		dbf.setNamespaceAware(true);
		Document signed = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(pki.xades("<doc>testo</doc>")));
		ByteArrayOutputStream sigXml = new ByteArrayOutputStream();
		// Only the first Signature element is serialized, so the parser gets the signature alone,
		// without the signed document around it.
		TransformerFactory.newInstance().newTransformer().transform(
				new DOMSource(signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0)),
				new StreamResult(sigXml));
		XadesSignerInfoData xades = (XadesSignerInfoData) SignerInfoUtils.parse(sigXml.toByteArray());
		// The two references are the document and, second, the SignedProperties. The certificate
		// digest is the Base64 SHA-256 of the signer's encoded certificate, as carried in the
		// signing-certificate property.
		assertEquals(2, xades.getReferences().size());
		assertEquals("http://uri.etsi.org/01903#SignedProperties", xades.getReferences().get(1).getType());
		assertEquals(Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(pki.signerCert.getEncoded())),
				xades.getSigningCertificates().get(0).getDigestValue());

		assertNull(SignerInfoUtils.parse("not a signature".getBytes(StandardCharsets.UTF_8)));
	}
}
