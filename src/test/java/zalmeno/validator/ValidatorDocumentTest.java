/*
 * Runs full document validation on signatures made with one TestPki whose CA the validator trusts.
 * Valid CAdES, PAdES and XAdES documents must pass, and the same documents with one byte changed
 * must fail. The PKI and validator are built once in BeforeAll and shared by all tests, as is the
 * static temporary directory into which validate writes each document under a name whose extension
 * marks its format. A last test parses a detached CAdES file that has no selector for its content
 * and expects an invalid format rather than an unsigned document.
 */
package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.parser.utils.ParserUtils;

/**
 * Validator.validate on CAdES and PAdES signatures made with a test CA the validator trusts, and on
 * tampered ones.
 */
class ValidatorDocumentTest {

	/**
	 * Static so the static BeforeAll can use it; all tests write into it, so each uses its own
	 * file name.
	 */
	@TempDir
	static File dir;
	static TestPki pki;
	static Validator validator;

	@BeforeAll
	static void trustTheTestCa() throws Exception {
		pki = new TestPki("Documents");
		validator = ValidatorCertificateTest.validatorTrusting(dir, pki.caCert);
	}

	static ValidatedDocument validate(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		// The input is built from the file, so the parser sees its name and extension as well as
		// its bytes.
		return validator.validate(DataHandlerBuilder.get().setFile(f).buildInput(),
				ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, new ValidationDate(new Date(), DateSource.SYSTEM));
	}

	/**
	 * Collects each signer's message codes and texts, one per line, to serve as the failure
	 * message of assertions.
	 */
	static String report(ValidatedDocument doc) {
		StringBuilder sb = new StringBuilder();
		for (ValidatedSigner s : doc.getSigners()) {
			for (ValidatorMessage m : s.getMessages()) {
				sb.append(m.getMessageCode()).append(' ').append(m.getMessage()).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Flips bit 0x20 of the first byte of the first occurrence of inside, in a copy; e.g. 'c'
	 * (0x63) becomes 'C' (0x43) and 'M' (0x4D) becomes 'm' (0x6D). Throws when the text is absent,
	 * so no test can pass without altering anything.
	 */
	static byte[] tamper(byte[] data, String inside) {
		byte[] needle = inside.getBytes(StandardCharsets.UTF_8);
		byte[] out = data.clone();
		// The bound i + needle.length <= out.length keeps every compared index inside the array,
		// and the inner loop stops at the first mismatch.
		for (int i = 0; i + needle.length <= out.length; i++) {
			boolean found = true;
			for (int j = 0; j < needle.length && found; j++) {
				found = out[i + j] == needle[j];
			}
			if (found) {
				out[i] = (byte) (out[i] ^ 0x20);
				return out;
			}
		}
		throw new IllegalArgumentException(inside + " not found");
	}

	@Test
	void acceptsValidCadesAndPadesSignatures() throws Exception {
		// The content is encapsulated, so its text appears in the .p7m bytes, where tamper can
		// find it.
		ValidatedDocument cades = validate("cades.txt.p7m",
				pki.cades("contenuto firmato".getBytes(StandardCharsets.UTF_8)).getEncoded());
		assertEquals(1, cades.getSigners().size());
		assertTrue(cades.isOverAllOk(), report(cades));
		assertTrue(cades.getSigners().get(0).hasMessage(ValidatorMessageEnum.IS0005_SIGN_VALID), report(cades));
		assertEquals(1, cades.getSubResults().size());

		ValidatedDocument pades = validate("pades.pdf", pki.pades(TestPki.pdf()));
		assertEquals(1, pades.getSigners().size());
		assertTrue(pades.isOverAllOk(), report(pades));
		assertTrue(pades.getSigners().get(0).hasMessage(ValidatorMessageEnum.IS0005_SIGN_VALID), report(pades));

		ValidatedDocument xades = validate("xades.xml", pki.xades("<doc>contenuto firmato</doc>"));
		assertEquals(1, xades.getSigners().size());
		assertTrue(xades.isOverAllOk(), report(xades));
	}

	@Test
	void refusesTamperedSignatures() throws Exception {
		ValidatedDocument cades = validate("tampered.txt.p7m", tamper(
				pki.cades("contenuto firmato".getBytes(StandardCharsets.UTF_8)).getEncoded(), "contenuto"));
		assertFalse(cades.isOverAllOk(), report(cades));
		assertTrue(cades.getSigners().get(0).hasMessage(ValidatorMessageEnum.ES0001_INVALID_SIGNATURE), report(cades));

		// MediaBox lies in the page dictionary, inside the signed byte range, so changing it
		// alters the signed data.
		ValidatedDocument pades = validate("tampered.pdf", tamper(pki.pades(TestPki.pdf()), "MediaBox"));
		assertFalse(pades.isOverAllOk(), report(pades));
		assertTrue(pades.getSigners().get(0).hasMessage(ValidatorMessageEnum.ES0001_INVALID_SIGNATURE), report(pades));

		ValidatedDocument xades = validate("tampered.xml", tamper(pki.xades("<doc>contenuto firmato</doc>"), "contenuto"));
		assertFalse(xades.isOverAllOk(), report(xades));
	}

	/** A detached CAdES signature read with no content and no one to ask for it is not taken for an unsigned document. */
	@Test
	void detachedCadesWithoutItsContentIsNotAnUnsignedDocument() throws Exception {
		File f = new File(dir, "detached.txt.p7s");
		Files.write(f.toPath(), pki.cadesDetached("contenuto firmato".getBytes(StandardCharsets.UTF_8)));
		// A null selector means no candidate can supply the detached content.
		ParsedTransientDocument doc = (ParsedTransientDocument) ParserUtils.parseDoc(
				DataHandlerBuilder.get().setFile(f).buildInput(), null, null);
		assertTrue(doc.isInvalidFormat());
	}
}
