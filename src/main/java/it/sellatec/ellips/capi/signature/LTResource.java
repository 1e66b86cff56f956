package it.sellatec.ellips.capi.signature;

import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.core.CRL;

import java.security.cert.X509Certificate;
import java.util.LinkedList;

/**
 * Collects the resources needed for a Long term signature: the ocsp and crl
 * revocation informations and the CA certificates.<br>
 * A Long term resolution is resolved if at least a <b>CA Certificate</b> and
 * at least an <b>ocsp</b> or a <b>crl</b> are available.
 *
 */
public class LTResource {

	/**
	 * Each list holds entries that are distinct by equals, kept in insertion order.
	 */
	private final LinkedList<X509Certificate> certs = new LinkedList<X509Certificate>();
	private final LinkedList<OCSPResponse> ocsps = new LinkedList<OCSPResponse>();
	private final LinkedList<CRL> crls = new LinkedList<CRL>();

	/**
	 * @return the ca certs
	 */
	public LinkedList<X509Certificate> getCerts() {
		// Returns the live list, so adding through it skips the duplicate check in addCert.
		return certs;
	}

	/**
	 * Adds a new certificate to certificate set
	 *
	 * @param cert
	 *            the certificate to be added
	 */
	public void addCert(X509Certificate cert) {
		// contains uses equals and scans the whole list, so each add costs time linear in the list
		// size.
		if (!certs.contains(cert))
			certs.add(cert);
	}

	/**
	 * @return the list of ocsp responses
	 */
	public LinkedList<OCSPResponse> getOcsps() {
		return ocsps;
	}

	/**
	 * @param ocsps
	 *            a new ocsp response to be added
	 */
	public void addOcspResponse(OCSPResponse ocsps) {
		if (!this.ocsps.contains(ocsps)) {
			this.ocsps.add(ocsps);
		}
	}

	/**
	 * @return the list of crls
	 */
	public LinkedList<CRL> getCrls() {
		return crls;
	}

	/**
	 * Adds a new crl to the list
	 *
	 * @param crl
	 *            the crl to be added
	 */
	public void addCrl(CRL crl) {
		if (!crls.contains(crl))
			crls.add(crl);
	}

	/**
	 * Checks if the required fields to be a valid Long Term Signature are
	 * fulfilled
	 *
	 * @return true when there is a certificate and at least an ocsp or a crl,
	 *         false otherwise
	 */
	public boolean isResolved() {
		// I don't have any certs
		if (certs.isEmpty()) {
			// One certificate plus either a CRL or an OCSP response is enough. Without a
			// certificate, revocation data alone never resolves.
			return false;
		}
		// I don't have any crls or ocsp
		if (crls.isEmpty() && ocsps.isEmpty()) {
			return false;
		}
		// all cool
		return true;
	}

}
