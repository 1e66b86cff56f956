package it.sellatec.vol.adapter;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;

import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * A signed XML document, whose certificates and revocation data belong to each signature rather
 * than to the whole document.
 */
public interface XMLEnvelopAdp extends SignedEnvelopeI {

	LinkedList<X509Certificate> getCertificates(int signer) throws CapiException;

	LinkedList<BasicOCSPResp> getBasicOCSPResponses(int signer) throws CapiException;

	LinkedList<CRL> getCRLS(int signer) throws CapiException;
}
