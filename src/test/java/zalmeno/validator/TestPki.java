package zalmeno.validator;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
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

	public static byte[] concat(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p);
		}
		return out.toByteArray();
	}
}
