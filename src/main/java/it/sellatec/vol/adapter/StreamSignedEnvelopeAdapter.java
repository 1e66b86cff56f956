/*
 * Presents a CAdES envelope read by the library's StreamSignedEnvelope, and the counter-signatures
 * under it, through the validator's envelope interface. Most calls pass straight to the library;
 * the adapter turns certificates into the string from Certificate.getEncoded, signatures and
 * message digests into hexadecimal, signing times into DATE_FORMAT, and raw time-stamp bytes into
 * a TimeStampToken through the token helper, which SignedXMLEnvelopeAdapter also uses. Each
 * top-level envelope gets a fresh id, and every counter-signature below it, at any depth, carries
 * that same id. Certificates, OCSP responses and CRLs come from the envelope's signed data, while
 * counter-signatures report none of their own.
 */
package it.sellatec.vol.adapter;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.vol.utils.Utils;

import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Hex;

/**
 * A CAdES envelope (.p7m, .p7s) read by the library's StreamSignedEnvelope, and its
 * counter-signatures, as the validator reads them.
 */
public class StreamSignedEnvelopeAdapter implements SignedEnvelopeI {

	private final StreamSignedEnvelope sse;
	/**
	 * Set once at construction and handed to every counter-signature adapter.
	 */
	private final String id = Utils.getNewId();

	public StreamSignedEnvelopeAdapter(StreamSignedEnvelope sse) {
		this.sse = sse;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isAdapted() {
		// Adapted only when the envelope exists and the library exposes its signed data, which the
		// certificate, OCSP and CRL lookups below read from.
		return sse != null && sse.getSignedDataProxy() != null;
	}

	@Override
	public String[] listSigners() {
		return sse.listSigners();
	}

	@Override
	public String getEnvelopType(int signer) {
		return "p7m";
	}

	@Override
	public boolean hasCounterSignature(int signer) throws CapiException {
		return sse.hasCounterSignature(signer);
	}

	@Override
	public SignedEnvelopeI getCounterSignature(int signer) throws CapiException {
		// The counter-signature is wrapped with this envelope's id.
		return new CounterSignatureAdapter(sse.getCounterSignature(signer), id);
	}

	@Override
	public TimeStampToken getSignatureTimeStampToken(int signer) throws CapiException {
		// A null array gives a null token through token().
		byte[] tst = sse.getSignatureTimeStampToken(signer);
		return token(tst);
	}

	@Override
	public byte[] getOrigSignature(int signer) throws CapiException {
		return sse.getSignature(signer);
	}

	@Override
	public String verify(int signer) throws CapiException {
		// The library's verify returns the signer's certificate, reported here as its encoded
		// string; a failed check surfaces as the library's CapiException.
		return sse.verify(signer).getEncoded();
	}

	@Override
	public String getSignerCertificate(int signer) throws CapiException {
		Certificate cert = sse.getSignerCertificate(signer);
		return cert == null ? null : cert.getEncoded();
	}

	@Override
	public String getSigningTime(int signer) throws CapiException {
		return sse.getSigningTime(signer, DATE_FORMAT);
	}

	@Override
	public String getSignature(int signer) throws CapiException {
		// Hexadecimal of the raw signature bytes, e.g. {0x3a, 0x01} gives "3a01".
		return Hex.toHexString(sse.getSignature(signer));
	}

	@Override
	public String getMessageDigest(int signer) throws CapiException {
		byte[] md = sse.getMessageDigest(signer);
		return md == null ? null : Hex.toHexString(md);
	}

	@Override
	public String getSignerDigestAlg(int signer) throws CapiException {
		return sse.getSignerDigestAlg(signer);
	}

	@Override
	public boolean hasRFC5652_SignedAttrDER(int signer) throws CapiException {
		return sse.hasRFC5652_SignedAttrDER(signer);
	}

	@Override
	public boolean hasSigningCertificateV2(int signer) throws CapiException {
		return sse.hasSigningCertificateV2(signer);
	}

	@Override
	public int isAdvancedSignatureCompliance(int signer) throws CapiException {
		// Graded in three steps: no signed attributes gives 2, signed attributes with
		// SigningCertificateV2 give 0, signed attributes without it give 1.
		if (sse.hasNoSignerAttribute(signer))
			return 2;
		return sse.hasSigningCertificateV2(signer) ? 0 : 1;
	}

	@Override
	public boolean isHasSignedAttribute(int signer) throws CapiException {
		return !sse.hasNoSignerAttribute(signer);
	}

	@Override
	public LinkedList<X509Certificate> getCertificates() throws CapiException {
		try {
			// These certificates belong to the signed data of the whole envelope, not to one
			// signer; a CapiException passes through, anything else becomes INTERNAL_ERR.
			return sse.getSignedDataProxy().getCertificates();
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	@Override
	public LinkedList<BasicOCSPResp> getBasicOCSPResponses() throws CapiException {
		try {
			// Every exception, a CapiException too, comes out as INTERNAL_ERR.
			return sse.getSignedDataProxy().getBasicOCSPResponses();
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	@Override
	public LinkedList<CRL> getCRLS() throws CapiException {
		try {
			return sse.getSignedDataProxy().getCRLS();
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	/**
	 * Shared with SignedXMLEnvelopeAdapter: null stays null, anything else is parsed as a
	 * TimeStampToken, and a parse failure becomes a CapiException with INTERNAL_ERR.
	 */
	static TimeStampToken token(byte[] tst) throws CapiException {
		try {
			return tst == null ? null : new TimeStampToken(tst);
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	/** A counter-signature, which the library reads as a SignedEnvelope. */
	private static class CounterSignatureAdapter implements SignedEnvelopeI {

		private final CounterSignedEnvelope env;
		/**
		 * The id of the top-level envelope, shared down the whole counter-signature chain.
		 */
		private final String id;

		CounterSignatureAdapter(CounterSignedEnvelope env, String id) {
			this.env = env;
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public boolean isAdapted() {
			return env != null;
		}

		@Override
		public String[] listSigners() {
			return env.listSigners();
		}

		@Override
		public String getEnvelopType(int signer) {
			return "p7m";
		}

		@Override
		public boolean hasCounterSignature(int signer) throws CapiException {
			return env.hasCounterSignature(signer);
		}

		@Override
		public SignedEnvelopeI getCounterSignature(int signer) throws CapiException {
			// Nested counter-signatures keep the same id.
			return new CounterSignatureAdapter(env.getCounterSignature(signer), id);
		}

		@Override
		public TimeStampToken getSignatureTimeStampToken(int signer) throws CapiException {
			byte[] tst = env.getSignatureTimeStampToken(signer);
			return token(tst);
		}

		@Override
		public byte[] getOrigSignature(int signer) throws CapiException {
			return env.getSignature(signer);
		}

		@Override
		public String verify(int signer) throws CapiException {
			return env.verify(signer).getEncoded();
		}

		@Override
		public String getSignerCertificate(int signer) throws CapiException {
			Certificate cert = env.getSignerCertificate(signer);
			return cert == null ? null : cert.getEncoded();
		}

		@Override
		public String getSigningTime(int signer) throws CapiException {
			return env.getSigningTime(signer, DATE_FORMAT);
		}

		@Override
		public String getSignature(int signer) throws CapiException {
			return Hex.toHexString(env.getSignature(signer));
		}

		@Override
		public String getMessageDigest(int signer) throws CapiException {
			byte[] md = env.getMessageDigest(signer);
			return md == null ? null : Hex.toHexString(md);
		}

		@Override
		public String getSignerDigestAlg(int signer) throws CapiException {
			return env.getSignerDigestAlg(signer);
		}

		@Override
		public boolean hasRFC5652_SignedAttrDER(int signer) throws CapiException {
			return env.hasRFC5652_SignedAttrDER(signer);
		}

		@Override
		public boolean hasSigningCertificateV2(int signer) throws CapiException {
			return env.hasSigningCertificateV2(signer);
		}

		@Override
		public int isAdvancedSignatureCompliance(int signer) throws CapiException {
			// The same three-step grading as the envelope: 2, 0 or 1.
			if (env.hasNoSignerAttribute(signer))
				return 2;
			return env.hasSigningCertificateV2(signer) ? 0 : 1;
		}

		@Override
		public boolean isHasSignedAttribute(int signer) throws CapiException {
			return !env.hasNoSignerAttribute(signer);
		}

		@Override
		public LinkedList<X509Certificate> getCertificates() {
			// A counter-signature gives no certificates, OCSP responses or CRLs of its own here;
			// each call returns a new empty list.
			return new LinkedList<X509Certificate>();
		}

		@Override
		public LinkedList<BasicOCSPResp> getBasicOCSPResponses() {
			return new LinkedList<BasicOCSPResp>();
		}

		@Override
		public LinkedList<CRL> getCRLS() {
			return new LinkedList<CRL>();
		}
	}
}
