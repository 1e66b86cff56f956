/*
 * Builds a Validator whose certificate database trusts one CA and checks trust against two
 * independent TestPki instances: a certificate from the stored CA is trusted, and one from the
 * other CA is refused with EC0003. validatorTrusting is also used by ValidatorDocumentTest to set
 * up its validator.
 */
package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

/**
 * The validator trusts a certificate whose issuer is in its certificate database and refuses one
 * issued by an unknown CA.
 */
class ValidatorCertificateTest {

	/**
	 * Writes a database holding only ca to trusted.cdb in dir under the password, then points
	 * certdb.file and certdb.pwd at it. The database must be stored before the Validator is built
	 * from the config.
	 */
	static Validator validatorTrusting(File dir, X509Certificate ca) throws Exception {
		String path = new File(dir, "trusted.cdb").getPath();
		LinkedList<X509Certificate> certs = new LinkedList<>();
		certs.add(ca);
		CertDB.instanceFromList(certs, path, "test-pwd").store();
		ValidatorConfig config = new ValidatorConfig();
		config.setElement("certdb.file", path);
		config.setElement("certdb.pwd", "test-pwd");
		return new Validator(config, null);
	}

	@Test
	void trustsACertificateOfAKnownCaAndNotOneOfAnUnknownCa(@TempDir File dir) throws Exception {
		TestPki known = new TestPki("Known");
		TestPki unknown = new TestPki("Unknown");
		Validator validator = validatorTrusting(dir, known.caCert);
		// One system-clock date for both checks, inside the one-day-back-to-one-year-ahead
		// validity of the TestPki certificates.
		ValidationDate now = new ValidationDate(new Date(), DateSource.SYSTEM);

		ValidatedCertificate good = validator.validate(new Certificate(known.signerCert.getEncoded()),
				ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, now);
		// The message list is the failure text, showing why trust was refused.
		assertTrue(good.isCertTrusted(), good.getMessages().toString());
		assertFalse(good.hasMessage(ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE), good.getMessages().toString());

		ValidatedCertificate bad = validator.validate(new Certificate(unknown.signerCert.getEncoded()),
				ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, now);
		// The unknown CA has its own key and name, and it was never stored, so nothing in the
		// database can be its issuer.
		assertFalse(bad.isCertTrusted());
		assertTrue(bad.hasMessage(ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE), bad.getMessages().toString());
	}
}
