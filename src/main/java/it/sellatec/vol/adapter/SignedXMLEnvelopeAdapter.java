/*
 * Presents a XAdES document read by the library's SignedXMLEnvelope through the validator's
 * envelope interface, mostly by passing each per-signer call straight to the wrapped envelope.
 * Where the two differ it converts: the signing time from xsd:dateTime to DATE_FORMAT, the
 * signature bytes to hexadecimal, and the first signature time-stamp to a TimeStampToken through
 * StreamSignedEnvelopeAdapter.token. Counter-signatures are wrapped in new adapters that keep this
 * one's id. The document-wide certificate, OCSP and CRL lookups answer with those of signer 0, and
 * a failure while reading them comes out as a CapiException.
 */
package it.sellatec.vol.adapter;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.tsl.TSL;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.utils.Utils;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Hex;

/**
 * A XAdES document read by the library's SignedXMLEnvelope, as the validator reads it.
 */
public class SignedXMLEnvelopeAdapter implements XMLEnvelopAdp {

	private final SignedXMLEnvelope env;
	private final String id;

	public SignedXMLEnvelopeAdapter(SignedXMLEnvelope env) {
		// The public constructor gives each top-level document a fresh id; the private one below
		// reuses a given id, so counter-signatures report their parent's.
		this(env, Utils.getNewId());
	}

	private SignedXMLEnvelopeAdapter(SignedXMLEnvelope env, String id) {
		this.env = env;
		this.id = id;
	}

	/** The URIs of the references that the signer's signature covers. */
	public List<String> getReferencesUri(int signer) throws CapiException {
		// One URI per reference, in the library's reference order; a signer with no references
		// yields an empty list.
		List<String> uris = new ArrayList<String>();
		for (int r = 0; r < env.getNumReference(signer); r++)
			uris.add(env.getReferenceInfo(signer, r).getURI());
		return uris;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isAdapted() {
		// Only a null envelope counts as not adapted.
		return env != null;
	}

	@Override
	public String[] listSigners() {
		try {
			return env.listSigners();
		} catch (CapiException e) {
			// A signer list the library cannot read becomes an empty array, which the interface
			// reads as no signers.
			return new String[0];
		}
	}

	@Override
	public String getEnvelopType(int signer) {
		return "Xml";
	}

	@Override
	public boolean hasCounterSignature(int signer) throws CapiException {
		return env.hasCounterSignature(signer);
	}

	@Override
	public SignedEnvelopeI getCounterSignature(int signer) throws CapiException {
		// The counter-signature keeps this document's id, so it is reported under the same
		// envelope.
		return new SignedXMLEnvelopeAdapter(env.getCounterSignature(signer), id);
	}

	@Override
	public TimeStampToken getSignatureTimeStampToken(int signer) throws CapiException {
		// Only the first signature time-stamp (index 0) is used; with none the answer is null.
		if (env.getNumSignatureTimeStamp(signer) == 0)
			return null;
		return StreamSignedEnvelopeAdapter.token(env.getTimeStamp(signer, 0));
	}

	@Override
	public byte[] getOrigSignature(int signer) throws CapiException {
		return env.getSignature(signer);
	}

	@Override
	public String verify(int signer) throws CapiException {
		return env.verify(signer);
	}

	@Override
	public String getSignerCertificate(int signer) throws CapiException {
		return env.getSignerCertificate(signer);
	}

	@Override
	public String getSigningTime(int signer) throws CapiException {
		String time = env.getSigningTime(signer); // xsd:dateTime
		try {
			// The xsd:dateTime is parsed by TSL.parseXMLTime and re-formatted in DATE_FORMAT; if
			// parsing fails, the raw string is returned unchanged.
			return new SimpleDateFormat(DATE_FORMAT).format(TSL.parseXMLTime(time));
		} catch (Exception e) {
			return time;
		}
	}

	@Override
	public String getSignature(int signer) throws CapiException {
		byte[] sig = env.getSignature(signer);
		// Hexadecimal of the raw signature value, or null when the library has none.
		return sig == null ? null : Hex.toHexString(sig);
	}

	@Override
	public String getMessageDigest(int signer) {
		// XML signatures report no message digest here; callers get null.
		return null;
	}

	@Override
	public String getSignerDigestAlg(int signer) throws CapiException {
		return env.getSignerDigestAlg(signer);
	}

	@Override
	public boolean hasRFC5652_SignedAttrDER(int signer) {
		return true;
	}

	@Override
	public boolean hasSigningCertificateV2(int signer) {
		// These three answers all rest on whether the signer has a SigningCertificate: with it the
		// form counts as compliant (0), without it as 2.
		return env.hasSigningCertificate(signer);
	}

	@Override
	public int isAdvancedSignatureCompliance(int signer) {
		return env.hasSigningCertificate(signer) ? 0 : 2;
	}

	@Override
	public boolean isHasSignedAttribute(int signer) {
		return env.hasSigningCertificate(signer);
	}

	@Override
	public LinkedList<X509Certificate> getCertificates() throws CapiException {
		// The document-wide lists are those of the first signer.
		return getCertificates(0);
	}

	@Override
	public LinkedList<BasicOCSPResp> getBasicOCSPResponses() throws CapiException {
		return getBasicOCSPResponses(0);
	}

	@Override
	public LinkedList<CRL> getCRLS() throws CapiException {
		return getCRLS(0);
	}

	@Override
	public LinkedList<X509Certificate> getCertificates(int signer) throws CapiException {
		try {
			// A CapiException passes through as it is; any other failure is wrapped with
			// INTERNAL_ERR.
			return env.getCertificates(signer);
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	@Override
	public LinkedList<BasicOCSPResp> getBasicOCSPResponses(int signer) throws CapiException {
		try {
			// Here every exception, a CapiException too, is rewrapped, so the caller always sees
			// INTERNAL_ERR.
			return env.getBasicOCSPResponses(signer);
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	@Override
	public LinkedList<CRL> getCRLS(int signer) throws CapiException {
		try {
			return env.getCRLS(signer);
		} catch (CapiException e) {
			throw e;
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}
}
