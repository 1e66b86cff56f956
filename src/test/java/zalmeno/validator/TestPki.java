package zalmeno.validator;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Test PKI for the validator tests: a root CA and a signer certificate it issues, and signatures
 * made with them by BouncyCastle.
 */
public final class TestPki {

	public final KeyPair caKeys;
	public final X509Certificate caCert;
	public final KeyPair signerKeys;
	public final X509Certificate signerCert;
	public final KeyPair tsaKeys;
	public final X509Certificate tsaCert;

	public TestPki(String name) throws Exception {
		this(name, null);
	}

	/**
	 * crlUrl, when given, is the CRL distribution point of the signer certificate, which is then a
	 * qualified certificate (QC statements: compliance, secure device).
	 */
	public TestPki(String name, String crlUrl) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		caKeys = gen.generateKeyPair();
		signerKeys = gen.generateKeyPair();
		Date from = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		Date to = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
		X500Name caName = new X500Name("CN=" + name + " Test CA,O=Test,C=IT");
		JcaX509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(1), from, to,
				caName, caKeys.getPublic());
		ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		ca.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		caCert = sign(ca.build(signer(caKeys)));
		JcaX509v3CertificateBuilder ee = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(2), from, to,
				new X500Name("CN=Mario Rossi,SERIALNUMBER=TINIT-RSSMRA80A01H501U,GIVENNAME=Mario,SURNAME=Rossi,C=IT"),
				signerKeys.getPublic());
		ee.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		if (crlUrl != null) {
			ee.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
			ee.addExtension(Extension.qCStatements, false, new DERSequence(new ASN1Encodable[] {
					new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
					new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD) }));
		}
		signerCert = sign(ee.build(signer(caKeys)));
		tsaKeys = gen.generateKeyPair();
		JcaX509v3CertificateBuilder tsa = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(3), from, to,
				new X500Name("CN=" + name + " Test TSA,O=Test,C=IT"), tsaKeys.getPublic());
		tsa.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		tsa.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		tsaCert = sign(tsa.build(signer(caKeys)));
	}

	private static ContentSigner signer(KeyPair keys) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
	}

	private static X509Certificate sign(X509CertificateHolder holder) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	/** An empty CRL of the CA, valid for a day, issued at the given distribution point. */
	public byte[] crl(String crlUrl) throws Exception {
		X509v2CRLBuilder crl = new X509v2CRLBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
				new Date(System.currentTimeMillis() - 3600 * 1000));
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
		crl.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
		crl.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))),
				false, false));
		return crl.build(signer(caKeys)).getEncoded();
	}

	/** A CAdES-BES attached signature (SHA-256, signing-certificate-v2) of content. */
	public CMSSignedData cades(byte[] content) throws Exception {
		byte[] certHash = MessageDigest.getInstance("SHA-256").digest(signerCert.getEncoded());
		Attribute signingCert = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2(certHash))));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
						new AttributeTable(new DERSet(signingCert))))
				.build(signer(signerKeys), signerCert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(signerCert)));
		return gen.generate(new CMSProcessableByteArray(content), true);
	}

	/** The detached CAdES signature of content (the PAdES signature value). */
	public byte[] cadesDetached(byte[] content) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		byte[] certHash = MessageDigest.getInstance("SHA-256").digest(signerCert.getEncoded());
		Attribute signingCert = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2(certHash))));
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
						new AttributeTable(new DERSet(signingCert))))
				.build(signer(signerKeys), signerCert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(signerCert)));
		return gen.generate(new CMSProcessableByteArray(content), false).getEncoded();
	}

	/** A one-page PDF. */
	public static byte[] pdf() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** pdf with a PAdES signature (ETSI.CAdES.detached) added as an incremental update. */
	public byte[] pades(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			PDSignature sig = new PDSignature();
			sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			sig.setSubFilter(COSName.getPDFName("ETSI.CAdES.detached"));
			sig.setSignDate(Calendar.getInstance());
			doc.addSignature(sig, content -> {
				try {
					return cadesDetached(IOUtils.toByteArray(content));
				} catch (Exception ex) {
					throw new IOException(ex);
				}
			});
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.saveIncremental(out);
			return out.toByteArray();
		}
	}

	/**
	 * An enveloped XAdES-BES signature of xml: references to the document and to the signed
	 * properties (signing time, signing certificate v2).
	 */
	public byte[] xades(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		String xadesNs = "http://uri.etsi.org/01903/v1.3.2#";
		String dsNs = XMLSignature.XMLNS;
		Element qp = doc.createElementNS(xadesNs, "xades:QualifyingProperties");
		qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", xadesNs);
		qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", dsNs);
		qp.setAttribute("Target", "#sig-1");
		Element sp = doc.createElementNS(xadesNs, "xades:SignedProperties");
		sp.setAttribute("Id", "sp-1");
		sp.setIdAttribute("Id", true);
		qp.appendChild(sp);
		Element ssp = doc.createElementNS(xadesNs, "xades:SignedSignatureProperties");
		sp.appendChild(ssp);
		Element time = doc.createElementNS(xadesNs, "xades:SigningTime");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		time.setTextContent(df.format(new Date()));
		ssp.appendChild(time);
		Element scv2 = doc.createElementNS(xadesNs, "xades:SigningCertificateV2");
		ssp.appendChild(scv2);
		Element cert = doc.createElementNS(xadesNs, "xades:Cert");
		scv2.appendChild(cert);
		Element certDigest = doc.createElementNS(xadesNs, "xades:CertDigest");
		cert.appendChild(certDigest);
		Element dm = doc.createElementNS(dsNs, "ds:DigestMethod");
		dm.setAttribute("Algorithm", DigestMethod.SHA256);
		certDigest.appendChild(dm);
		Element dv = doc.createElementNS(dsNs, "ds:DigestValue");
		dv.setTextContent(Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(signerCert.getEncoded())));
		certDigest.appendChild(dv);

		DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
		Reference docRef = fac.newReference("", sha256,
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
				null, null);
		Reference propsRef = fac.newReference("#sp-1", sha256, null, "http://uri.etsi.org/01903#SignedProperties",
				null);
		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Arrays.asList(docRef, propsRef));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(
				kif.newX509Data(Collections.singletonList(signerCert))));
		XMLObject obj = fac.newXMLObject(Collections.singletonList(new DOMStructure(qp)), null, null, null);
		XMLSignature signature = fac.newXMLSignature(si, ki, Collections.singletonList(obj), "sig-1", null);
		DOMSignContext signContext = new DOMSignContext(signerKeys.getPrivate(), doc.getDocumentElement());
		signContext.putNamespacePrefix(dsNs, "ds");
		signature.sign(signContext);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	public static byte[] concat(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p);
		}
		return out.toByteArray();
	}
}
