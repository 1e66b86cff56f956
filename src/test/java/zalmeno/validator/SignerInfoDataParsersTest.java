package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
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
	void readsTheSignerInfoOfACmsSignatureAndOfATimeStampToken() throws Exception {
		TestPki pki = new TestPki("Parsers");
		SignerInformation signer = pki.cades("contenuto".getBytes(StandardCharsets.UTF_8)).getSignerInfos()
				.getSigners().iterator().next();

		SignatureInformation info = new SignatureInformation();
		info.setSignatureInfo(signer.toASN1Structure().getEncoded());
		SignerInfoData cms = info.getSignerInfoData();
		assertNotNull(cms);
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), cms.getDigestAlgo());
		assertArrayEquals(signer.getSignature(), cms.getSignerInfo().getEncryptedDigest().getOctets());

		TimeStampTokenGenerator tsg = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pki.tsaKeys.getPrivate(),
						pki.tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(
						new org.bouncycastle.asn1.x509.AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest("doc".getBytes(StandardCharsets.UTF_8));
		byte[] token = tsg.generate(new TimeStampRequestGenerator().generate(
				NISTObjectIdentifiers.id_sha256, imprint), BigInteger.TEN, new java.util.Date()).getEncoded();
		SignerInfoData tst = SignerInfoUtils.parse(token);
		assertNotNull(tst);
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), tst.getDigestAlgo());

		assertNull(SignerInfoUtils.parse("not a signature".getBytes(StandardCharsets.UTF_8)));
	}
}
