/*
 * Writes an ASiCManifest with ASiCXMLUtils through a StAX writer, in the order startManifest,
 * completeSigRef, completeDataObjRef, endManifest. It then checks the result with isValidManifest
 * and binds it to the JAXB types, and a manifest with no data object reference must fail that
 * check. A bare ds:Signature is wrapped by augmentXadesSignature, and only the wrapped form passes
 * isValidASiCXADESSignature.
 */
package it.sellatec.ellips.capi.asic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.asic.utils.xml.ASiCXMLUtils;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.utils.xml.ASiCManifestType;
import it.sellatec.ellips.capi.utils.xml.DataObjectReferenceType;
import it.sellatec.ellips.capi.utils.xml.ReferenceType;
import it.sellatec.ellips.capi.utils.xml.SignatureType;
import it.sellatec.ellips.capi.utils.xml.XAdESSignaturesType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.bind.JAXBContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

/**
 * ASiC-E metadata as the container generator writes it (ASiCXMLUtils) and as the container
 * parser reads it: checked against the ASiC schema, then bound to the JAXB types.
 */
class ASiCManifestTest {

	/**
	 * Binds the document element to the requested class whatever its name, and returns the
	 * JAXBElement's value. DTD support is switched off on the StAX reader.
	 */
	private static <T> T unmarshal(byte[] xml, Class<T> type) throws Exception {
		XMLInputFactory xif = XMLInputFactory.newInstance();
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		return JAXBContext.newInstance(type).createUnmarshaller()
				.unmarshal(xif.createXMLStreamReader(new ByteArrayInputStream(xml)), type).getValue();
	}

	@Test
	void writtenManifestIsValidAndReadsBack() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("document".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		ASiCXMLUtils.startManifest(xsw);
		ASiCXMLUtils.completeSigRef(xsw, "META-INF/signature001.p7s", ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
		// The URI is given already percent-encoded and comes back unchanged, so neither the writer
		// nor the binding decodes it. The digest goes in as Base64 text and comes back as raw
		// bytes.
		ASiCXMLUtils.completeDataObjRef(xsw, "doc%20one.txt", DigestAlgorithm.SHA256, Base64.getEncoder().encodeToString(digest));
		ASiCXMLUtils.endManifest(xsw);
		// writeEndDocument closes any open elements and close flushes the writer, and both must
		// run before toByteArray so the bytes are complete.
		xsw.writeEndDocument();
		xsw.close();
		byte[] manifest = out.toByteArray();

		assertTrue(ASiCXMLUtils.isValidManifest(new ByteArrayInputStream(manifest)));
		ASiCManifestType parsed = unmarshal(manifest, ASiCManifestType.class);
		assertEquals("META-INF/signature001.p7s", parsed.getSigReference().getURI());
		assertEquals(1, parsed.getDataObjectReference().size());
		DataObjectReferenceType ref = parsed.getDataObjectReference().get(0);
		assertEquals("doc%20one.txt", ref.getURI());
		// The manifest stores the algorithm as a URI, and valueFromXadesId maps it back to the
		// enum.
		assertEquals(DigestAlgorithm.SHA256, DigestAlgorithm.valueFromXadesId(ref.getDigestMethod().getAlgorithm()));
		assertArrayEquals(digest, ref.getDigestValue());
	}

	@Test
	void manifestWithoutDataObjectsIsRejected() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLStreamWriter xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
		ASiCXMLUtils.startManifest(xsw);
		ASiCXMLUtils.completeSigRef(xsw, "META-INF/signature001.p7s", ASiCConst.ASIC_SIGNATURE_TYPE.CADES);
		// completeDataObjRef is never called, so the manifest holds only its signature reference.
		ASiCXMLUtils.endManifest(xsw);
		xsw.writeEndDocument();
		xsw.close();
		assertFalse(ASiCXMLUtils.isValidManifest(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	void wrappedXadesSignatureIsValidAndListsItsReferences() throws Exception {
		String ds = "http://www.w3.org/2000/09/xmldsig#";
		// The signature has two references: a document reference without Type, and a
		// SignedProperties reference with one. Only structure is checked here, and no digest or
		// signature value is verified.
		String signature = "<ds:Signature xmlns:ds=\"" + ds + "\" Id=\"S1\"><ds:SignedInfo>"
				+ "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"/>"
				+ "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
				+ "<ds:Reference URI=\"doc%20one.txt\"><ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
				+ "<ds:DigestValue>AAEC</ds:DigestValue></ds:Reference>"
				+ "<ds:Reference URI=\"#SP1\" Type=\"http://uri.etsi.org/01903#SignedProperties\"><ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
				+ "<ds:DigestValue>AwQF</ds:DigestValue></ds:Reference>"
				+ "</ds:SignedInfo><ds:SignatureValue>AA==</ds:SignatureValue></ds:Signature>";
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(signature.getBytes(StandardCharsets.UTF_8));
		byte[] wrapped = ASiCXMLUtils.augmentXadesSignature(in).toByteArray();

		assertTrue(ASiCXMLUtils.isValidASiCXADESSignature(new ByteArrayInputStream(wrapped)));
		// The unwrapped signature fails the same check, so the wrapper element is required.
		assertFalse(ASiCXMLUtils.isValidASiCXADESSignature(new ByteArrayInputStream(signature.getBytes(StandardCharsets.UTF_8))));
		XAdESSignaturesType parsed = unmarshal(wrapped, XAdESSignaturesType.class);
		assertEquals(1, parsed.getSignature().size());
		SignatureType sig = parsed.getSignature().get(0);
		assertEquals("S1", sig.getId());
		ReferenceType doc = sig.getSignedInfo().getReference().get(0);
		assertEquals("doc%20one.txt", doc.getURI());
		// A reference written without a Type attribute binds with a null type.
		assertNull(doc.getType());
		assertArrayEquals(new byte[] {0, 1, 2}, doc.getDigestValue());
		assertEquals("http://uri.etsi.org/01903#SignedProperties", sig.getSignedInfo().getReference().get(1).getType());
	}
}
