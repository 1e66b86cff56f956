/*
 * Checks one CMS signer and records each RFC 5652 outcome as a separate flag in a
 * VerificationResult. customVerify first sets the DER and content-type flags, then runs
 * BouncyCastle verification. A CMSVerifierCertificateNotValidException marks the signing time
 * invalid and retries with a key-only verifier. Any other CMSException goes to record, which maps
 * the exception message to a single flag. The helpers share no state, so each call builds its
 * result from scratch.
 */
package it.sellatec.ellips.capi.pkcs7.RFC5652;

import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Verifies a signer information as RFC 5652 section 5.4-5.6 asks and records the outcome of each
 * check in a {@link VerificationResult}, instead of stopping at the first failure.
 */
public class CheckSignerInformation {

	/**
	 * A signing time outside the signer certificate's validity is recorded, and the signature is
	 * then checked without that condition.
	 *
	 * @param dataProxy the envelope the signer information belongs to (may be null)
	 */
	public static VerificationResult customVerify(SignerInformationVerifier verifier, SignerInformation sigInf,
			CadesSignedDataProxy dataProxy) throws CMSException {
		VerificationResult result = new VerificationResult();

		// Set whether or not verification later succeeds, so the encoding outcome is always
		// reported.
		result.setDerEncodedSignedAttributes(isDerEncoded(sigInf));
		if (sigInf.getSignedAttributes() != null) {
			// The flag is true only when contentType appears among the unsigned attributes. When
			// there are no signed attributes, it is not touched here.
			AttributeTable unsigned = sigInf.getUnsignedAttributes();
			result.setSignedAttributesContainContentType(unsigned != null
					&& unsigned.get(org.bouncycastle.asn1.cms.CMSAttributes.contentType) != null);
		}

		try {
			// BouncyCastle raises the certificate-not-valid exception when the signing time lies
			// outside the certificate's validity, so that case is caught before the general
			// CMSException.
			result.setSignatureVerified(sigInf.verify(verifier));
		} catch (CMSVerifierCertificateNotValidException e) {
			result.setValidSigningTime(false);
			try {
				// A verifier built from the bare public key carries no certificate, so the retry
				// checks only the signature and skips the validity-period condition.
				result.setSignatureVerified(sigInf.verify(withoutCertificate(verifier.getAssociatedCertificate())));
			} catch (CMSException e2) {
				// A failed retry keeps validSigningTime false and may also set the flag that
				// matches the new message.
				record(result, e2);
			}
		} catch (CMSException e) {
			record(result, e);
		}
		return result;
	}

	private static SignerInformationVerifier withoutCertificate(X509CertificateHolder cert) throws CMSException {
		try {
			// The certificate is converted to JCA form only to extract its public key. The BC
			// provider performs the verification.
			return new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider)
					.build(new JcaX509CertificateConverter().getCertificate(cert).getPublicKey());
		} catch (OperatorCreationException | java.security.cert.CertificateException e) {
			// Wrapped so callers of customVerify deal with a single exception type.
			throw new CMSException(e.getMessage(), e);
		}
	}

	/** True when the signed attributes stand in the signature as their DER encoding. */
	private static boolean isDerEncoded(SignerInformation sigInf) {
		try {
			byte[] encoded = sigInf.getEncodedSignedAttributes();
			// With no signed attributes there is nothing to re-encode, so the check counts as
			// passed.
			if (encoded == null)
				return true;
			// Compares the bytes as stored with a fresh DER encoding. Any difference, such as BER
			// lengths or an unsorted SET OF, gives false.
			return Arrays.equals(encoded, sigInf.toASN1Structure().getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			// Attributes that cannot be re-encoded count as not DER.
			return false;
		}
	}

	/** Turns the check that BouncyCastle refused into the flag that records it. */
	private static void record(VerificationResult r, CMSException e) {
		// String.valueOf turns a null message into "null", so matching never fails. Locale.ROOT
		// keeps lowercasing independent of the default locale.
		String m = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
		// The order of the branches matters: specific pairs are tested before bare keywords. For
		// example, a message containing "message-digest" and "match" sets only
		// messageDigestMatchCalculatedValue to false. An unmatched message marks the signature as
		// not verified.
		if (m.contains("content-type") && m.contains("unsigned"))
			r.setSignedAttributesContainContentType(true);
		else if (m.contains("content-type") && m.contains("object identifier"))
			r.setContentTypeValueOfObjectIdentifier(false);
		else if (m.contains("content-type") && m.contains("match"))
			r.setContentTypeMatchEContentType(false);
		else if (m.contains("content-type"))
			r.setContentTypePresent(false);
		else if (m.contains("algorithm identifier protection") && m.contains("digestalgorithm"))
			r.setDigestAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed(true);
		else if (m.contains("algorithm identifier protection") && m.contains("signaturealgorithm"))
			r.setSignatureAlgorithmCMSAlgorithmIdentifierProtectionCheckFailed(true);
		else if (m.contains("cmsalgorithmprotect") && m.contains("signed attribute"))
			r.setCmsAlgorithmProtectASignedAttribute(false);
		else if (m.contains("cmsalgorithmprotect") && m.contains("one instance"))
			r.setCmsAlgorithmProtectOnlyOneInstance(false);
		else if (m.contains("cmsalgorithmprotect"))
			r.setCmsAlgorithmProtectAttributeContainExactlyOneValue(false);
		else if (m.contains("message-digest") && m.contains("octet string"))
			r.setMessageDigestValueOfOctetString(false);
		else if (m.contains("message-digest") && m.contains("match"))
			r.setMessageDigestMatchCalculatedValue(false);
		else if (m.contains("message-digest"))
			r.setMessageDigestSignedAttributeTypePresent(false);
		else if (m.contains("countersignature") && m.contains("signed attribute"))
			r.setCounterSignatureASignedAttribute(true);
		else if (m.contains("countersignature"))
			r.setCounterSignatureContainAttributeValue(false);
		else if (m.contains("signing-time"))
			r.setValidSigningTime(false);
		else if (m.contains("mime"))
			r.setProcessMimeObjectToCreateSignature(false);
		else if (m.contains("content verifier"))
			r.setCreateContentVerifier(false);
		else if (m.contains("digest calculator"))
			r.setCreateDigestCalculator(false);
		else
			r.setSignatureVerified(false);
	}
}
