/*
 * Wraps a parsed OCSP reply and answers questions about the one certificate that a request asked
 * about. The constructor unwraps the basic response and stores the basic response, the matching
 * single response and the responder ID. It fails with code 31008 when there is no basic response
 * or when no single response matches the request's certificate ID. Every later accessor reads from
 * those stored objects. Status, reason and revocation queries inspect the single response's status
 * object, while the archive-cutoff and CRL-ID readers unwrap extensions of that same single
 * response.
 */
package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.core.Trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ocsp.CrlID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

public class OcspResponse {

	private OCSPResp ocspResponse;
	private SingleResp singleResponse;
	private BasicOCSPResp basicOCSPResponse;
	private RespID responderID;

	/**
	 * Values that getCertStatus returns as literals: good, revoked, and unknown for anything else.
	 */
	public static int GOOD = 0;
	public static int REVOKED = 1;
	public static int UNKNOWN = 2;
	
	/**
	 * Warning codes from warningArchiveCutoff, which returns 0 when neither applies.
	 */
	public static int OCSP_WITHOUT_ARCHIVE_CUTOFF = 3;
	public static int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 4;

	/**
	 * Constructs the OCSPResponse-object.
	 */
	public OcspResponse(OCSPResp ocspResponse, CertificateID requestCertId) throws CapiException, Exception {
		this.ocspResponse = ocspResponse;
		// getResponseObject gives null when the reply carries no response bytes, and the check
		// below turns that into an exception naming the status.
		basicOCSPResponse = (BasicOCSPResp) this.ocspResponse.getResponseObject();

		if (basicOCSPResponse == null) {
			int status = this.ocspResponse.getStatus();
			String statusstr = getResponseStatusName(status);
			throw new CapiException("OCSP responder error: status " + statusstr + " (" + status + ")",
					31008);
		}

		responderID = basicOCSPResponse.getResponderId();

		// Find a single response for the current requestCertId 
		SingleResp[] singleResponses = basicOCSPResponse.getResponses();
		singleResponse = null;
		// The loop does not stop at a match, so if several single responses carry an equal
		// certificate ID, the last one is kept.
		for (int i = 0; i < singleResponses.length; i++) {
			if (singleResponses[i].getCertID().equals(requestCertId)) {
				singleResponse = singleResponses[i];
			}
		}
		// Exception thrown
		if (singleResponse == null)
			throw new CapiException("Not found SingleResp for the specified CertID",
					31008);

	}

	/**
	 * Method gets the Response Status from "ocspResponse"
	 * 
	 * @return ocspResponse Status - String
	 */
	public String getResponseStatusName() {
		return getResponseStatusName(ocspResponse.getStatus());
	}

	/**
	 * Method gets the name of the given Response Status
	 * 
	 * @return Response Status - String
	 */
	public static String getResponseStatusName(int status) {
		String statusstr = null;
		
		// Maps the numeric OCSPResponseStatus of the reply to its name; for example 3 gives
		// "tryLater" and 0 gives "successful".
		switch (status) {
		case 0:
			statusstr = "successful";
			break;
		case 1:
			statusstr = "malformedRequest";
			break;

		case 2:
			statusstr = "internalError";
			break;

		case 3:
			statusstr = "tryLater";
			break;

		case 5:
			statusstr = "sigRequired";
			break;

		case 6:
			statusstr = "unauthorized";
			break;
		default:
			statusstr = "unauthorized";
			break;
		}
		return statusstr;
	}

	/**
	 * Method gets the Response Status from "ocspResponse"
	 * 
	 * @return ocspResponse Status - Int
	 */
	public int getResponseStatus() {
		return ocspResponse.getStatus();
	}

	/**
	 * Method gets "basicOCSPResponse"
	 * 
	 * @return ocspResponse
	 */

	public BasicOCSPResp getBasicOcspResponse() {
		return basicOCSPResponse;
	}

	/**
	 * Method gets ResponderID from ocspResponse.
	 * 
	 * @return responderID
	 */
	public RespID getResponderID() {
		return responderID;
	}

	/**
	 * Method gets ResponderID from ocspResponse.
	 * 
	 * @return responderID
	 */
	public String getResponderIDtoString() {
		if (responderID == null)
			return null;
		// The ResponderID is a tagged choice: tag 1 holds a distinguished name, which is printed
		// as an X.500 name, and any other tag is read as the key-hash octet string.
		ASN1TaggedObject id = (ASN1TaggedObject) responderID.toASN1Primitive().toASN1Primitive();

		if (id.getTagNo() == 1) {
			return X500Name.getInstance(id.getObject()).toString();
		} else {
			return ASN1OctetString.getInstance(id.getObject()).toString();
		}
	}

	/**
	 * Method gets producedAt from ocspResponse.
	 * 
	 * @return producedAt
	 */
	public Date getProducedAt() {
		return basicOCSPResponse.getProducedAt();
	}

	/**
	 * Method gets ResponderID as a String
	 * 
	 * @return ResponderID
	 */
	public String getName() {
		// Prints the whole tagged ResponderID, whichever form it takes.
		return responderID.toASN1Primitive().toASN1Primitive().toString();
	}

	/**
	 * Method gets ResponderID as a byte-array
	 * 
	 * @return ResponderID
	 */
	public byte[] getKeyHash() throws IOException {
		// Returns the DER encoding of the whole tagged ResponderID, tag included, rather than only
		// the inner key-hash bytes.
		return responderID.toASN1Primitive().toASN1Primitive().getEncoded();
	}

	/**
	 * @return The SingleResponse contained in this response
	 */
	public SingleResp getSingleResponse() {
		return singleResponse;
	}

	/**
	 * @return ArchiveCutoff of the response contained in this response, if present,
	 *         null otherwise
	 */
	public Date getArchiveCutoff() {
		Date archiveCutoff = null;
		try {
			Extension archiveCutoffExtension = singleResponse
					.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
			if (archiveCutoffExtension == null) {
				return null;
			}
			// The extension value is an OCTET STRING whose contents hold a DER GeneralizedTime, so
			// it is encoded, parsed back as an octet string, and its contents are parsed again to
			// reach the time.
			byte[] octets = archiveCutoffExtension.getExtnValue().getEncoded();
			if (octets == null) {
				return null;
			}
			ASN1OctetString str = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(octets));
			ASN1GeneralizedTime generalizedTime = DERGeneralizedTime
					.getInstance(new ASN1InputStream(new ByteArrayInputStream(str.getOctets())).readObject());
			if (generalizedTime == null) {
				return null;
			}
			archiveCutoff = generalizedTime.getDate();
		} catch (Exception ex) {
			// Any decoding failure is logged at debug level and reported as absent, so callers
			// cannot tell a malformed extension from a missing one.
			Trace.getLogger("HTTP").debug(ex.getMessage(), ex);
			archiveCutoff = null;
		}
		return archiveCutoff;
	}

	/**
	 * Get Warning and informations about the archiveCutoff issue
	 * 
	 * @param certificate
	 * @return Int Warning code
	 * @throws CapiException
	 */
	public int warningArchiveCutoff(Certificate certificate) throws CapiException {
		// Only a good status can need the warning, so revoked or unknown replies return 0 at once.
		if (singleResponse.getCertStatus() != CertificateStatus.GOOD) {
			return 0;
		}
		try {
			// isValid signals an expired or not-yet-valid certificate by throwing; returning
			// normally means the certificate is current and no warning applies.
			certificate.isValid();
			return 0;
		} catch (CertificateExpiredException e) {
			String pattern = "yyyyMMddHHmmss";
			SimpleDateFormat dateformat = new SimpleDateFormat(pattern);
			Date archiveCutoff = getArchiveCutoff();
			if (archiveCutoff == null) {
				// An expired certificate checked against a reply without an archive cutoff gets
				// code 3.
				return OCSP_WITHOUT_ARCHIVE_CUTOFF;
			}
			// notAfter is fetched as text in the yyyyMMddHHmmss pattern and parsed back with the
			// same pattern, so it can be compared with the cutoff date.
			String notAfterString = (certificate.getValidityNotAfter(pattern));
			Date notAfterDate = null;
			try {
				notAfterDate = dateformat.parse(notAfterString);
			} catch (ParseException exc) {
				throw new CapiException("Certificate expiry date parsing exception",
						30002);
			}
			// If notAfter lies before the cutoff, for example by one day, the result is 4; a
			// notAfter equal to or after the cutoff falls through to 0.
			if (notAfterDate.compareTo(archiveCutoff) < 0) {
				return OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD;
			}
		} catch (CertificateNotYetValidException e) {
			return 0;
		} catch (CapiException e) {
			// Any other CapiException raised by isValid is passed on to the caller unchanged.
			throw e;
		}
		return 0;
	}

	/**
	 * Method gets the Certificate Status
	 * 
	 * @return certStatus
	 */
	public int getCertStatus() {
		// Returns 0, 1 or 2, matching GOOD, REVOKED and UNKNOWN; a status of any other class is
		// also reported as 2.
		if (singleResponse.getCertStatus() == CertificateStatus.GOOD) {
			return 0;
		}
		// The class name is logged only when the HTTP client's debug flag is on, while the revoked
		// and unknown messages below are logged regardless.
		if (HttpOCSPClient.httpdebug)
			Trace.getLogger("HTTP").debug("OCSP certificate status: " + singleResponse.getCertStatus().getClass().getName());
		if (singleResponse.getCertStatus() instanceof RevokedStatus) {
			Trace.getLogger("HTTP").debug("OCSP certificate status: OCSP status revoked");
			Trace.getLogger("HTTP").debug(
					"OCSP Revocation time:" + ((RevokedStatus) singleResponse.getCertStatus()).getRevocationTime());
			return 1;
		} else if (singleResponse.getCertStatus() instanceof UnknownStatus) {
			Trace.getLogger("HTTP").debug("OCSP status unknown");
			return 2;
		}
		return 2;
	}

	/**
	 * Method gets the Certificate Status
	 * 
	 * @return certStatus
	 */
	public String getCertStatusName() {
		int certStatus = getCertStatus();
		String statusstr = null;
		// getCertStatus only yields 0, 1 or 2, so each call gets one of these three names.
		switch (certStatus) {
		case 0:
			statusstr = "good";
			break;
		case 1:
			statusstr = "revoked";
			break;
		case 2:
			statusstr = "unknown";
			break;
		}
		return statusstr;
	}
	
	/**
	 * Method gets This Update from ocspResponse.
	 */
	public Date getThisUpdate() {
		// Comes from the matched single response, not from the basic response's producedAt.
		return singleResponse.getThisUpdate();
	}

	/**
	 * Method gets Next Update from ocspResponse.
	 */
	public Date getNextUpdate() {
		// Can be null when the responder gives no nextUpdate for this certificate.
		return singleResponse.getNextUpdate();
	}

	/**
	 * @return the package containing the CRL reference (CRL identifier) in this
	 *         response in the case there is one (the response can be null)
	 */
	public CrlID getCrlID() throws IOException {
		// Uses the same double unwrapping as getArchiveCutoff, but decoding errors propagate as
		// exceptions instead of giving null, and the inner value must be a SEQUENCE to become a
		// CrlID.
		Extension crlExtension = singleResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_crl);
		if (crlExtension == null) {
			return null;
		}
		byte[] octets = crlExtension.getExtnValue().getEncoded();
		if (octets == null) {
			return null;
		}
		ASN1OctetString str = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(octets));

		return CrlID.getInstance(ASN1Sequence
				.getInstance(new ASN1InputStream(new ByteArrayInputStream(str.getOctets())).readObject()));
	}

	/**
	 * Method gets Nonce value
	 * 
	 * @return nonceValue
	 */
	public byte[] getNonce() {
		// The nonce is read from the basic response's extensions, not from the single response.
		Extension noncevalue = basicOCSPResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (noncevalue == null) {
			return null;
		}
		try {
			// Returns the DER encoding of the extension's OCTET STRING, so the bytes begin with
			// its tag and length rather than being only the nonce contents.
			return noncevalue.getExtnValue().getEncoded();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Method gets String representation of the reason for revocation
	 * 
	 * @return reasonCode
	 */
	public String getReasonCodeName() throws IOException {
		String reasonCode = null;
		CertificateStatus certificateStatus = singleResponse.getCertStatus();
		if (certificateStatus == CertificateStatus.GOOD) {
			return null;
		} else if (certificateStatus instanceof RevokedStatus) {
			// A revoked status without a reason becomes -1 and lands in the default branch as
			// "unknown"; reason 1, for example, gives "keyCompromise". Good and unknown statuses
			// return null, and so does a status of any other class, since reasonCode stays null.
			switch (((RevokedStatus) certificateStatus).hasRevocationReason()
					? ((RevokedStatus) certificateStatus).getRevocationReason() : -1) {
			case CRLReason.unspecified:
				reasonCode = "unspecified";
				break;
			case CRLReason.keyCompromise:
				reasonCode = "keyCompromise";
				break;
			case CRLReason.cACompromise:
				reasonCode = "cACompromise";
				break;
			case CRLReason.affiliationChanged:
				reasonCode = "affiliationChanged";
				break;
			case CRLReason.superseded:
				reasonCode = "superseded";
				break;
			case CRLReason.cessationOfOperation:
				reasonCode = "cessationOfOperation";
				break;
			case CRLReason.certificateHold:
				reasonCode = "certificateHold";
				break;
			case CRLReason.removeFromCRL:
				reasonCode = "removeFromCRL";
				break;
			case CRLReason.privilegeWithdrawn:
				reasonCode = "privilegeWithdrawn";
				break;
			case CRLReason.aACompromise:
				reasonCode = "aACompromise";
				break;
			default:
				reasonCode = "unknown";
			}

		} else if (certificateStatus instanceof UnknownStatus) {
			return null;
		}
		return reasonCode;
	}

	/**
	 * Method gets the Correct Reason Code
	 * 
	 * @return reasonCode
	 */
	public int getReasonCode() {
		CertificateStatus certificateStatus = singleResponse.getCertStatus();
		if (certificateStatus == CertificateStatus.GOOD) {
			return -1;
		} else if (certificateStatus instanceof RevokedStatus) {
			// -1 stands for good, unknown, other, or revoked without a stated reason, so callers
			// cannot tell these apart from this value alone.
			return ((RevokedStatus) certificateStatus).hasRevocationReason()
					? ((RevokedStatus) certificateStatus).getRevocationReason() : -1;

		} else if (certificateStatus instanceof UnknownStatus) {
			return -1;
		}
		return -1;
	}

	/**
	 * Method gets the Date that the Certificate was revocated
	 * 
	 * @return revocationDate
	 */
	public Date getRevocationTime() throws ParseException {
		CertificateStatus certificateStatus = singleResponse.getCertStatus();
		if (certificateStatus == CertificateStatus.GOOD) {
			return null;
		} else if (certificateStatus instanceof RevokedStatus) {
			// Only a revoked status carries a time, so every other status gives null.
			return ((RevokedStatus) certificateStatus).getRevocationTime();

		} else if (certificateStatus instanceof UnknownStatus) {
			return null;
		}
		return null;
	}
}
