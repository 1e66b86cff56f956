/*
 * Presents a time-stamp token as a signed document with exactly one signer, the time-stamping
 * authority, so the validator can check it like any other envelope. The authority's certificate is
 * settled once in the constructor, from the argument or else from the token, and then drives
 * verify, getSignerCertificate and getCertificates. Signing time, message digest, signature bytes,
 * digest algorithm and SigningCertificateV2 are read from the token. Counter-signatures, signature
 * time-stamps, OCSP and CRL data do not exist for it, and the other form checks always report
 * compliant.
 */
package it.sellatec.vol.adapter;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.vol.utils.Utils;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * A time-stamp token as a signed document with one signer, the time-stamping authority.
 */
public class TimeStampTokenAdapter implements SignedEnvelopeI {

	private final TimeStampToken tst;
	private final String tsaCert;
	private final String id = Utils.getNewId();

	/**
	 * @param tst the token
	 * @param tsaCert the authority's certificate, Base64 DER, or null to take it from the token
	 */
	public TimeStampTokenAdapter(TimeStampToken tst, String tsaCert) throws CapiException {
		this.tst = tst;
		try {
			// An explicit certificate wins; otherwise the token's own, Base64-encoded, or null
			// when the token carries none. A failure reading it is rethrown as a CapiException
			// with INTERNAL_ERR.
			this.tsaCert = tsaCert != null ? tsaCert
					: tst.getTSACert() == null ? null : Base64.toBase64String(tst.getTSACert());
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isAdapted() {
		return tst != null;
	}

	@Override
	public String[] listSigners() {
		try {
			// The one signer is the authority's name; if it cannot be read, the array still holds
			// one entry, null, so signer index 0 stays valid.
			return new String[] { tst.getTSAName() };
		} catch (Exception e) {
			return new String[] { null };
		}
	}

	@Override
	public String getEnvelopType(int signer) {
		return "tst";
	}

	@Override
	public boolean hasCounterSignature(int signer) {
		return false;
	}

	@Override
	public SignedEnvelopeI getCounterSignature(int signer) {
		return null;
	}

	@Override
	public TimeStampToken getSignatureTimeStampToken(int signer) {
		return null;
	}

	@Override
	public byte[] getOrigSignature(int signer) {
		return null;
	}

	@Override
	public String verify(int signer) throws CapiException {
		// Without a certificate there is nothing to check against, so this fails with NULL_ARGS
		// before the token is touched.
		if (tsaCert == null)
			throw new CapiException("No certificate of the time-stamping authority", CapiException.NULL_ARGS);
		boolean ok;
		try {
			// The certificate goes back from Base64 to DER for the token's signature check.
			ok = tst.verifySignature(Base64.decode(tsaCert));
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
		// A false result and an exception both end in CapiException; on success the authority's
		// certificate is returned, as the interface asks of verify.
		if (!ok)
			throw new CapiException("Invalid time-stamp signature", CapiException.INTERNAL_ERR);
		return tsaCert;
	}

	@Override
	public String getSignerCertificate(int signer) {
		return tsaCert;
	}

	@Override
	public String getSigningTime(int signer) {
		// Null when no date can be read from the token; otherwise formatted in DATE_FORMAT.
		Date date = Utils.getSigningDateFromTStamp(tst);
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	@Override
	public String getSignature(int signer) throws CapiException {
		try {
			// The signature reported is the hexadecimal of tst.toByteArray(false).
			return Hex.toHexString(tst.toByteArray(false));
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	@Override
	public String getMessageDigest(int signer) {
		// The hashed message the token certifies, in hexadecimal.
		return Hex.toHexString(tst.getHashedMessage());
	}

	@Override
	public String getSignerDigestAlg(int signer) throws CapiException {
		try {
			return tst.getSignerDigestAlg();
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	@Override
	public boolean hasRFC5652_SignedAttrDER(int signer) {
		return true;
	}

	@Override
	public boolean hasSigningCertificateV2(int signer) throws CapiException {
		try {
			return tst.hasSigningCertificateV2();
		} catch (Exception e) {
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
		}
	}

	@Override
	public int isAdvancedSignatureCompliance(int signer) {
		// A time-stamp is always graded compliant (0).
		return 0;
	}

	@Override
	public boolean isHasSignedAttribute(int signer) {
		return true;
	}

	@Override
	public LinkedList<X509Certificate> getCertificates() throws CapiException {
		LinkedList<X509Certificate> certs = new LinkedList<X509Certificate>();
		// The list holds the authority's certificate when one is known and is empty otherwise.
		if (tsaCert != null)
			certs.add(new Certificate(Base64.decode(tsaCert)).getInternalCert());
		return certs;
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
