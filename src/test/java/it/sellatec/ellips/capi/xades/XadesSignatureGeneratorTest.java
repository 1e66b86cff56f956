/*
 * Signs a small XML order through XadesSignatureGenerator at the BES level with SHA-256, then
 * checks the output with javax.xml.crypto rather than the library's own reader. Before each test,
 * a fresh key and certificate go into an in-memory key store under the alias signer. sign() passes
 * that store to the generator, using byte-backed input and output handlers. validates() registers
 * Id attributes, picks the single ds:Signature and, for detached signatures, serves the given
 * bytes for the reference order.xml. Two more tests sign a SOAP body through
 * SoapSignatureGenerator and only look for the body reference in the output.
 */
package it.sellatec.ellips.capi.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.ByteOutputHandler;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XAdES-BES signatures (enveloped, detached) with a PKCS#12 key made here, checked with the JDK's
 * XML signature validation (references and signature value); data changed after signing fails.
 */
class XadesSignatureGeneratorTest {

	/**
	 * Namespace URI of XML Signature elements, used to find ds:Signature.
	 */
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String PWD = "secret";
	private KeyStore keyStore;
	private X509Certificate cert;

	/**
	 * Runs before each test, so every test signs with a new 2048-bit RSA key. The self-signed
	 * certificate is valid from one minute before now until 86400000 ms (24 hours) after, and its
	 * serial number is the current time in milliseconds.
	 */
	@BeforeEach
	void keyStore() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Mario Rossi,O=Test,C=IT");
		long now = System.currentTimeMillis();
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		// The store comes from the Bouncy Castle provider held by ProvUtils and is loaded with
		// null so it starts empty. The key entry is guarded by PWD, which sign() passes back as
		// the key store password.
		keyStore = KeyStore.getInstance("PKCS12", ProvUtils.bcProvider);
		keyStore.load(null, null);
		keyStore.setKeyEntry("signer", kp.getPrivate(), PWD.toCharArray(), new X509Certificate[] { cert });
	}

	private byte[] sign(byte[] xml, SignatureMode mode) throws Exception {
		XadesSignatureOptions options = new XadesSignatureOptions();
		options.setKeyStore(keyStore);
		options.setAlias("signer");
		options.setKeyStorePassword(PWD);
		// The name order.xml matters in detached mode: validates() resolves exactly that reference
		// URI to the original bytes.
		options.setInput(new ByteInputHandler(xml, "order.xml"));
		ByteOutputHandler out = new ByteOutputHandler("order-signed.xml");
		options.setOutput(out);
		options.setSignatureMode(mode);
		options.setSignatureLevel(SignatureLevel.BES);
		options.setDigestAlgorithm(DigestAlgorithm.SHA256);
		new XadesSignatureGenerator().sign(options);
		return out.getData();
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Secure processing is turned on so the parser applies the JAXP processing limits while it
		// reads the signed output.
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private boolean validates(Document doc) throws Exception {
		return validates(doc, null);
	}

	/** detached: the content the reference "order.xml" resolves to */
	private boolean validates(Document doc, byte[] detached) throws Exception {
		// Every attribute named Id is registered as an XML ID, because a non-validating DOM parser
		// does not know which attributes are IDs; without this, same-document references such as
		// the one to the signed properties would not resolve.
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("Id"))
				e.setIdAttribute("Id", true);
		}
		NodeList sigs = doc.getElementsByTagNameNS(DS, "Signature");
		// Exactly one signature is expected. The certificate's public key is given directly, so
		// KeyInfo is not used to choose the key.
		assertEquals(1, sigs.getLength());
		DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sigs.item(0));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// For detached data, only the reference whose URI is order.xml is served from the given
		// bytes; every other reference goes to the factory's standard dereferencer.
		if (detached != null) {
			URIDereferencer standard = fac.getURIDereferencer();
			ctx.setURIDereferencer((ref, c) -> "order.xml".equals(ref.getURI())
					? new OctetStreamData(new ByteArrayInputStream(detached))
					: standard.dereference(ref, c));
		}
		XMLSignature sig = fac.unmarshalXMLSignature(ctx);
		// validate checks the signature value and every reference digest, and returns false rather
		// than throwing when a digest no longer matches.
		return sig.validate(ctx);
	}

	@Test
	void envelopedSignatureVerifiesAndTamperingBreaksIt() throws Exception {
		byte[] xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><item qty=\"2\">book</item></order>"
				.getBytes(StandardCharsets.UTF_8);
		byte[] signed = sign(xml, SignatureMode.ENVELOPED);

		Document doc = parse(signed);
		// In enveloped mode the root element stays order, with the signature placed inside it.
		assertEquals("order", doc.getDocumentElement().getLocalName());
		// Exactly one SignedProperties element marks the XAdES qualifying properties; if the check
		// fails, the message is the whole signed XML.
		assertTrue(doc.getElementsByTagNameNS("*", "SignedProperties").getLength() == 1, new String(signed, StandardCharsets.UTF_8));
		assertTrue(validates(doc));

		Document tampered = parse(signed);
		((Element) tampered.getElementsByTagName("item").item(0)).setAttribute("qty", "20");
		// Changing qty from 2 to 20 after signing alters the digested content, so validation must
		// return false.
		assertFalse(validates(tampered));
	}

	@Test
	void detachedSignatureVerifiesAgainstTheFileAndAChangedFileFails() throws Exception {
		byte[] xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><order><item qty=\"2\">book</item></order>"
				.getBytes(StandardCharsets.UTF_8);
		byte[] signed = sign(xml, SignatureMode.DETACHED);

		Document doc = parse(signed);
		// In detached mode the output document is the signature element itself.
		assertEquals("Signature", doc.getDocumentElement().getLocalName());
		assertTrue(validates(doc, xml));

		// Replaces the quoted 2 with 20 in the bytes served for order.xml, so the reference digest
		// no longer matches.
		byte[] changed = new String(xml, StandardCharsets.UTF_8).replace("\"2\"", "\"20\"").getBytes(StandardCharsets.UTF_8);
		assertFalse(validates(parse(signed), changed));
	}

	@Test
	void soapBodyWithOnlyAWsuIdIsSigned() throws Exception {
		// With an empty prolog, the body element comes first in the input, and its wsu:Id of body
		// must appear as the reference URI #body.
		assertTrue(signSoapBody("").contains("URI=\"#body\""));
	}

	@Test
	void soapBodyWithItsXmlDeclarationIsSigned() throws Exception {
		// The same body, preceded by an XML declaration, must give the same #body reference.
		assertTrue(signSoapBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").contains("URI=\"#body\""));
	}

	/** Signs a SOAP body that has only a wsu:Id, after prolog, and gives the signed envelope. */
	private String signSoapBody(String prolog) throws Exception {
		XadesSignatureOptions options = new XadesSignatureOptions();
		options.setKeyStore(keyStore);
		options.setAlias("signer");
		options.setKeyStorePassword(PWD);
		// The soapenv prefix is left undeclared in this input; only the wsu namespace is declared,
		// and it carries the Id.
		options.setInput(new ByteInputHandler((prolog + "<soapenv:Body xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/"
				+ "oasis-200401-wss-wssecurity-utility-1.0.xsd\" wsu:Id=\"body\"><order/></soapenv:Body>")
				.getBytes(StandardCharsets.UTF_8), "body.xml"));
		ByteOutputHandler out = new ByteOutputHandler("soap.xml");
		options.setOutput(out);
		options.setDigestAlgorithm(DigestAlgorithm.SHA256);
		new SoapSignatureGenerator().sign(options);
		return new String(out.getData(), StandardCharsets.UTF_8);
	}
}
