package it.sellatec.vol.adapter;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.dts.TimeStampToken;

import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * A signed document as the validator reads it, whatever its format (CAdES, XAdES, a time-stamp):
 * its signers, and for each the signature, its certificate, times and attributes. Certificates
 * are Base64 DER, dates are in the form "dd/MM/yyyy HH:mm:ss zzz", the signature and the message
 * digest are hexadecimal.
 */
public interface SignedEnvelopeI {

	/** The date format of getSigningTime. */
	String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss zzz";

	/** An identifier of this envelope, handed on to its counter-signatures. */
	String getId();

	/** False when the document could not be read as an envelope of this kind. */
	boolean isAdapted();

	/** The signers' subject DNs; empty when none can be read. */
	String[] listSigners();

	/** "p7m", "Xml" or "tst". */
	String getEnvelopType(int signer);

	boolean hasCounterSignature(int signer) throws CapiException;

	SignedEnvelopeI getCounterSignature(int signer) throws CapiException;

	/** The signature time-stamp of the signer, or null. */
	TimeStampToken getSignatureTimeStampToken(int signer) throws CapiException;

	/** The signature value that the signature time-stamp covers, or null. */
	byte[] getOrigSignature(int signer) throws CapiException;

	/** Checks the signature; its certificate, or a CapiException when it does not verify. */
	String verify(int signer) throws CapiException;

	String getSignerCertificate(int signer) throws CapiException;

	String getSigningTime(int signer) throws CapiException;

	String getSignature(int signer) throws CapiException;

	String getMessageDigest(int signer) throws CapiException;

	String getSignerDigestAlg(int signer) throws CapiException;

	boolean hasRFC5652_SignedAttrDER(int signer) throws CapiException;

	boolean hasSigningCertificateV2(int signer) throws CapiException;

	/** 0 when the signature's form meets the advanced-signature rules, 2 when it does not. */
	int isAdvancedSignatureCompliance(int signer) throws CapiException;

	boolean isHasSignedAttribute(int signer) throws CapiException;

	LinkedList<X509Certificate> getCertificates() throws CapiException;

	LinkedList<BasicOCSPResp> getBasicOCSPResponses() throws CapiException;

	LinkedList<CRL> getCRLS() throws CapiException;
}
