/*
 * Checks how time-stamp responses are parsed. timeStamp builds a DER time-stamp response for a
 * document with the TestPki TSA, and offering stands in for the selector that supplies candidate
 * documents. ParserUtils.parseDoc is expected to recognise the response as a TST signature and tie
 * it to the candidate whose content it stamps. When no candidate matches, it must mark the stamp
 * unrelated and corrupted. A second test expects the same recognition from the MIME Base64 text of
 * the response.
 */
package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;
import zalmeno.validator.parser.utils.ParserUtils;

/**
 * A time-stamp token is found by the registered parser builders and tied to the document it
 * stamps, which the selector picks among its candidates with the parser's matcher.
 */
class TimeStampParsingTest {

	/** A time-stamp response (.tsr) for document from the test TSA. */
	static byte[] timeStamp(TestPki pki, byte[] document) throws Exception {
		// The third argument is the TSA policy identifier written into every token.
		TimeStampTokenGenerator tsg = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pki.tsaKeys.getPrivate(), pki.tsaCert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		// The generator includes these certificates only because the request below asks for them
		// with setCertReq(true).
		tsg.addCertificates(new JcaCertStore(Collections.singletonList(pki.tsaCert)));
		// The imprint is the SHA-256 of the document bytes; it is what lets the parser match the
		// token to exactly one candidate.
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest(document);
		TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
		requestGenerator.setCertReq(true);
		TimeStampRequest request = requestGenerator.generate(NISTObjectIdentifiers.id_sha256, imprint);
		// TSPAlgorithms.ALLOWED lets the response generator accept the SHA-256 request, and 255 is
		// the token serial number. A whole response is encoded, as a .tsr file holds.
		return new TimeStampResponseGenerator(tsg, TSPAlgorithms.ALLOWED)
				.generate(request, BigInteger.valueOf(255), new Date()).getEncoded();
	}

	/** Offers its candidates to the parser's matcher and hands over the first that matches. */
	static EventHandlerSelectorWithMatcher offering(List<InputHandler> candidates) {
		// The no-argument selectHandler returns null, so a document can come only through the
		// matcher.
		return new EventHandlerSelectorWithMatcher() {
			@Override
			public InputHandler selectHandler() {
				return null;
			}

			@Override
			public InputHandler selectHandler(FileSignatureMatcher matcher, String name) {
				// Candidates are tried in list order; the first match wins, and null is returned
				// when none matches.
				for (InputHandler candidate : candidates) {
					if (matcher.match(candidate)) {
						return candidate;
					}
				}
				return null;
			}
		};
	}

	@Test
	void tiesATimeStampToTheDocumentItStampsAndFlagsItWithoutThatDocument() throws Exception {
		TestPki pki = new TestPki("Tsa");
		byte[] document = "documento marcato".getBytes(StandardCharsets.UTF_8);
		byte[] other = "un altro documento".getBytes(StandardCharsets.UTF_8);
		byte[] token = timeStamp(pki, document);

		// The first candidate differs from the stamped content, so the matcher must skip it and
		// pick the second; the token file name is doc.txt.tsr, beside its document doc.txt.
		TransientDocument stamped = ParserUtils.parseDoc(new ByteInputHandler(token, "doc.txt.tsr"),
				offering(Arrays.asList(new ByteInputHandler(other, "other.txt"), new ByteInputHandler(document, "doc.txt"))),
				null);
		assertTrue(stamped.isSigned());
		SignatureInformation tst = stamped.getSignerInfo().get(0);
		assertEquals(SignatureFormat.TST, tst.getFormat());
		assertTrue(tst.getTstSpecific().isRelatedToDoc());
		assertFalse(tst.isCorrupted());
		// Exactly one reference document, the matched candidate.
		assertEquals(1, tst.getRefDocs().size());

		// Same token, but the only candidate holds other content; the stamp is still expected to
		// be reported, flagged unrelated and corrupted.
		TransientDocument alone = ParserUtils.parseDoc(new ByteInputHandler(token, "doc.txt.tsr"),
				offering(Collections.singletonList(new ByteInputHandler(other, "other.txt"))), null);
		SignatureInformation unrelated = alone.getSignerInfo().get(0);
		assertFalse(unrelated.getTstSpecific().isRelatedToDoc());
		assertTrue(unrelated.isCorrupted());
	}

	@Test
	void findsABase64TimeStamp() throws Exception {
		byte[] document = "documento marcato".getBytes(StandardCharsets.UTF_8);
		// The MIME encoder breaks the text into lines, so the parser must decode Base64 across
		// line breaks before it can read the response.
		byte[] token = Base64.getMimeEncoder().encode(timeStamp(new TestPki("Tsa64"), document));
		TransientDocument stamped = ParserUtils.parseDoc(new ByteInputHandler(token, "doc.txt.tsr"),
				offering(Collections.singletonList(new ByteInputHandler(document, "doc.txt"))), null);
		assertTrue(stamped.isSigned());
		assertEquals(SignatureFormat.TST, stamped.getSignerInfo().get(0).getFormat());
	}
}
