package it.sellatec.ellips.capi.core;

/**
 * A token that signs the whole signed attributes (mode 0) or an XML SignedInfo (mode 1) itself,
 * checking what it signs, instead of a bare digest (TokenHelper.doVerifiedSignature).
 */
public interface VerifiedSignatureToken {

	byte[] verifiedSignature(byte[] signerInfo, String alias) throws CapiException;

	byte[] xmlVerifiedSignature(byte[] signedInfo, String alias) throws CapiException;
}
