/*
 * Builds a small in-memory PKI for the validator tests: one self-signed CA that issues a signer
 * certificate and a time-stamping certificate, each with a fresh RSA key. It also produces CRLs
 * and CAdES, PAdES and XAdES signatures with those keys. All keys and certificates are created in
 * the constructor and kept in final fields, so each instance is one independent PKI, and its
 * signing methods can be called in any order and any number of times. The name passed in goes into
 * the CA and TSA subject names, so two instances in one test have distinct issuers.
 */
package zalmeno.validator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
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

	/**
	 * Root key pair; its private key signs all three certificates and every CRL.
	 */
	public final KeyPair caKeys;
	public final X509Certificate caCert;
	/**
	 * Signs the CAdES, detached CAdES (hence PAdES) and XAdES signatures.
	 */
	public final KeyPair signerKeys;
	public final X509Certificate signerCert;
	/**
	 * Used by other tests to sign time-stamp tokens.
	 */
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
		// One 2048-bit RSA generator yields all three key pairs.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		caKeys = gen.generateKeyPair();
		signerKeys = gen.generateKeyPair();
		// Validity starts a day in the past and ends a year ahead, so the certificates are already
		// valid even if a clock lags by up to 24 hours.
		Date from = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
		Date to = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
		X500Name caName = new X500Name("CN=" + name + " Test CA,O=Test,C=IT");
		// Issuer and subject are the same name, making the certificate self-signed; serial numbers
		// 1, 2 and 3 keep the three certificates apart under this one issuer.
		JcaX509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(1), from, to,
				caName, caKeys.getPublic());
		// Critical basic constraints with cA true, plus key usage for certificate and CRL signing,
		// mark this certificate as an issuer for path validation.
		ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		ca.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		caCert = sign(ca.build(signer(caKeys)));
		JcaX509v3CertificateBuilder ee = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(2), from, to,
				new X500Name("CN=Mario Rossi,SERIALNUMBER=TINIT-RSSMRA80A01H501U,GIVENNAME=Mario,SURNAME=Rossi,C=IT"),
				signerKeys.getPublic());
		// The signer certificate allows non-repudiation only, the key usage of a signing
		// certificate.
		ee.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
		// With a URL, the distribution point tells a validator where to fetch the CRL that
		// crl(crlUrl) builds. The QC statements declare compliance and a secure signature creation
		// device.
		if (crlUrl != null) {
			ee.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
			ee.addExtension(Extension.qCStatements, false, new DERSequence(new ASN1Encodable[] {
					new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
					new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD) }));
		}
		// Signed with the CA private key under the CA name, so it chains to caCert.
		signerCert = sign(ee.build(signer(caKeys)));
		tsaKeys = gen.generateKeyPair();
		JcaX509v3CertificateBuilder tsa = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(3), from, to,
				new X500Name("CN=" + name + " Test TSA,O=Test,C=IT"), tsaKeys.getPublic());
		// Extended key usage is critical and holds only timeStamping, the form that BouncyCastle's
		// time-stamp token generator checks on the TSA certificate.
		tsa.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		tsa.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		tsaCert = sign(tsa.build(signer(caKeys)));
	}

	/**
	 * A fresh SHA-256-with-RSA ContentSigner is built for each use.
	 */
	private static ContentSigner signer(KeyPair keys) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
	}

	/**
	 * Only converts the signed holder into a JCA certificate; the signing already happened in
	 * build(signer(...)).
	 */
	private static X509Certificate sign(X509CertificateHolder holder) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(holder);
	}

	/** An empty CRL of the CA, valid for a day, issued at the given distribution point. */
	public byte[] crl(String crlUrl) throws Exception {
		// The issuer name is decoded from the CA certificate's encoded subject, so it matches the
		// certificates' issuer exactly; thisUpdate lies an hour in the past.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
				new Date(System.currentTimeMillis() - 3600 * 1000));
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
		crl.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
		// The critical issuing distribution point names the same URL as the certificate's
		// distribution point. The two false flags are onlyContainsUserCerts and
		// onlyContainsCACerts, so the CRL is not limited to either kind.
		crl.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))),
				false, false));
		return crl.build(signer(caKeys)).getEncoded();
	}

	/** A CAdES-BES attached signature (SHA-256, signing-certificate-v2) of content. */
	public CMSSignedData cades(byte[] content) throws Exception {
		// ESSCertIDv2 built from a hash alone defaults to SHA-256, so this hash of the DER
		// certificate binds the signer certificate to the signature.
		byte[] certHash = MessageDigest.getInstance("SHA-256").digest(signerCert.getEncoded());
		Attribute signingCert = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2(certHash))));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The default generator adds, among others, content type, signing time and message digest
		// to the signing-certificate attribute given here.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
						new AttributeTable(new DERSet(signingCert))))
				.build(signer(signerKeys), signerCert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(signerCert)));
		// True encapsulates the content, giving an attached signature that carries the content
		// itself.
		return gen.generate(new CMSProcessableByteArray(content), true);
	}

	/** The detached CAdES signature of content (the PAdES signature value). */
	public byte[] cadesDetached(byte[] content) throws Exception {
		// Same signer set-up as cades, but the content is not encapsulated, so only the signature
		// bytes are returned.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		byte[] certHash = MessageDigest.getInstance("SHA-256").digest(signerCert.getEncoded());
		Attribute signingCert = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2(certHash))));
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
						new AttributeTable(new DERSet(signingCert))))
				.build(signer(signerKeys), signerCert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(signerCert)));
		// The encoded ContentInfo is what PDFBox embeds as the signature contents.
		return gen.generate(new CMSProcessableByteArray(content), false).getEncoded();
	}

	/** A one-page PDF. */
	public static byte[] pdf() throws Exception {
		// try-with-resources closes the document after it is saved to memory.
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
			// The ETSI.CAdES.detached subfilter marks a PAdES signature rather than a plain PKCS#7
			// one.
			sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			sig.setSubFilter(COSName.getPDFName("ETSI.CAdES.detached"));
			sig.setSignDate(Calendar.getInstance());
			// PDFBox calls this with the bytes of the signed byte range and embeds the returned
			// detached CMS. SignatureInterface.sign only declares IOException, hence the wrapping.
			doc.addSignature(sig, content -> {
				try {
					return cadesDetached(IOUtils.toByteArray(content));
				} catch (Exception ex) {
					throw new IOException(ex);
				}
			});
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// saveIncremental appends the signature as an update after the original PDF bytes.
			doc.saveIncremental(out);
			return out.toByteArray();
		}
	}

	/**
	 * An enveloped XAdES-BES signature of xml: references to the document and to the signed
	 * properties (signing time, signing certificate v2).
	 */
	public byte[] xades(String xml) throws Exception {
		// Delegates to a shared XAdES helper with this instance's signer private key and
		// certificate.
		return stubs.tsl.TslServer.xades(xml, signerKeys.getPrivate(), signerCert);
	}

	/**
	 * Joins the arrays in argument order; with no arguments the result is empty.
	 */
	public static byte[] concat(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p);
		}
		return out.toByteArray();
	}
}
