/*
 * Wraps a parsed OCSP response and exposes the status of one certificate from it. The constructor
 * searches all single responses for the one whose CertID equals the requested one after
 * certificateIDToASN1Primitive normalization, and it throws if none matches. The status, reason,
 * date and extension accessors then read that chosen single response. The nonce, producedAt and
 * responder ID come from the basic response.
 */
package zalmeno.validator.x509status.ocsp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateExpiredException;
import it.sellatec.ellips.capi.core.CertificateNotYetValidException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CrlID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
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
import org.slf4j.Logger;

public class OCSPResponse {
	
	//Logger
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	private OCSPResp ocspResponse;
	private SingleResp singleResponse;
	private BasicOCSPResp basicOCSPResponse;
	private RespID responderID;
	/**
	 * getCertStatus returns 0 to 2 and warningArchiveCutoff returns 3 or 4. warningArchiveCutoff
	 * uses 0 to mean no warning, which is the same value as GOOD.
	 */
	public static int GOOD = 0;
	public static int REVOKED = 1;
	public static int UNKNOWN = 2;
	public static int OCSP_WITHOUT_ARCHIVE_CUTOFF = 3;
	public static int OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD = 4;
	
	
	/**
	 * Throws when the response has no basic response body, naming the status code in the message;
	 * for example, status 3 is reported as tryLater.
	 */
	public OCSPResponse(OCSPResp ocspResponse, CertificateID reqCertID) throws CapiException, Exception {
		this.ocspResponse = ocspResponse;
		this.basicOCSPResponse = (BasicOCSPResp) this.ocspResponse.getResponseObject();
		if (this.basicOCSPResponse == null) {
			int s = this.ocspResponse.getStatus();
			String err = this.getResponseStatusName(s);
			throw new CapiException("OCSP responder error: status " + err + " ("
					+ s + ")", CapiException.OCSP_FAILED);
		}

		this.responderID = this.basicOCSPResponse.getResponderId();
		
//		recupera le SingleResp della risposta ocsp
		
		SingleResp[] singleRespArr = basicOCSPResponse.getResponses();
		this.singleResponse = null;
		
//		determina la singleResp che contiene la risposta relativa al certificato cercato
//		poi utilizzare solo quella nella verifica
		
		ASN1Primitive reqCertIDSeq = certificateIDToASN1Primitive(reqCertID);
		// The loop does not stop at a match, so if several single responses carry the same CertID,
		// the last one is kept.
		for (SingleResp singleResp : singleRespArr) {
			ASN1Primitive respCertIDSeq = certificateIDToASN1Primitive(singleResp.getCertID());
			

			if (respCertIDSeq.equals(reqCertIDSeq)) {
				this.singleResponse = singleResp;
			}
		}
		
		
		// Because of this check, singleResponse is never null once construction succeeds, and the
		// accessors below dereference it freely.
		if (this.singleResponse == null) {
			throw new CapiException("Not found SingleResp for the specified CertID",
					CapiException.OCSP_FAILED);
		}

	}
			
	
	public String getResponseStatusName() {
		int status = this.ocspResponse.getStatus();
		return this.getResponseStatusName(status);
	}

	public static String getResponseStatusName(int status) {
		String name = null;

		switch (status) {
		case OCSPResp.SUCCESSFUL:
			name = "successful";
			break;
		case OCSPResp.MALFORMED_REQUEST:
			name = "malformedRequest";
			break;
		case OCSPResp.INTERNAL_ERROR:
			name = "internalError";
			break;
		case OCSPResp.TRY_LATER:
			name = "tryLater";
			break;
		case OCSPResp.SIG_REQUIRED:
			name = "sigRequired";
			break;
		case OCSPResp.UNAUTHORIZED:
			name = "unauthorized";
			break;
		default:
			name = "unauthorized";
			break;
		}

		return name;
	}

	public int getResponseStatus() {
		return this.ocspResponse.getStatus();
	}
	
	public BasicOCSPResp getBasicOcspResponse() {
		return this.basicOCSPResponse;
	}

	public OCSPResp getFullOcspResponse() {
		return this.ocspResponse;
	}

	/**
	 * Returns an RespID object representing the responder who generated this
	 * OCSP response.
	 * 
	 * @return the responder ID
	 */
	public RespID getResponderID() {
		return this.responderID;
	}

	
	
	public String getResponderIDtoString() {
		if (this.responderID == null) {
			return null;
		} else {

			// The first call yields the ResponderID structure and the second yields its tagged
			// CHOICE, whose tag number tells the two forms apart.
			ASN1TaggedObject dto= (ASN1TaggedObject) this.responderID.toASN1Primitive().toASN1Primitive();
			// Tag 1 is the byName form, printed as an X.500 name. Any other tag is treated as the
			// byKey hash and printed in the octet string's own text form.
			if (dto.getTagNo() == 1) {
				X500Name name = X500Name.getInstance(dto.getObject());
				return name.toString();
			}
			ASN1OctetString asnioct = ASN1OctetString.getInstance(dto.getObject());
				return asnioct.toString();
			
		}
	}
	
	public Date getProducedAt() {
		return this.basicOCSPResponse.getProducedAt();
	}
	
	
	public String getName(){
		
		// Returns the text of the whole tagged ResponderID without looking at which form it holds.
		return responderID.toASN1Primitive().toASN1Primitive().toString();
	}
	
	public byte[] getKeyHash() throws IOException {
		// Returns the DER encoding of the whole tagged ResponderID, tag included, whether it holds
		// a name or a key hash.
		return responderID.toASN1Primitive().toASN1Primitive().getEncoded();

	}
	
	
	public SingleResp getSingleResponse() {
		return this.singleResponse;
	}
	
	
	/**
	 * @return Date ArchiveCutoff
	 *
	 */
	public Date getArchiveCutoff()  {
		
		
		try {
			
			
			Extension ext = this.singleResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
			if (ext == null) {
				return null;
			}
			// getExtnValue is itself an OCTET STRING. Encoding it and parsing it back recovers
			// that wrapper, and its octets hold the inner GeneralizedTime.
			byte [] cutOff = ext.getExtnValue().getEncoded();
			if (cutOff == null) {
				return null;
			}
			ASN1OctetString oct = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(cutOff));
			ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(oct.getOctets()));
			ASN1GeneralizedTime gentime = ASN1GeneralizedTime.getInstance(extIn
					.readObject());
			
			if (gentime == null) {
				return null;
			}
			
			return gentime.getDate();
			
			
			
		} catch (Exception e) {
			
			// Any parse failure is logged and reported as null, the same as an absent extension.
			// warningArchiveCutoff then answers OCSP_WITHOUT_ARCHIVE_CUTOFF.
			logger.error(e.getMessage(), e);
			return null;
			
		}
		

	}
	
	
	

	
	/**
	 * 
	 * @param certificate certificato di cui fare la verifica
	 * @return
	 * @throws CapiException 
	 */
	public int  warningArchiveCutoff(Certificate certificate) throws CapiException {
		
		Object status = singleResponse.getCertStatus();
		// Any status other than good returns 0 straight away from the else branch, so revoked or
		// unknown certificates never get an archive-cutoff warning.
		if (status == CertificateStatus.GOOD) { // extension pki_ocsp_archive_cutoff is meaningful only if the cert is good
			// warning 3 if ArchiveCutoff not present, 4 if crt expired before ArchiveCutoff
			
		} 
		else {
			return 0;
		}
		try {
			// isValid signals expiry and not-yet-valid through the exceptions caught below.
			// Returning normally means the certificate is currently valid, so there is no warning.
			certificate.isValid();
			return 0;
		} catch (CertificateExpiredException e) {
			String dateFormat = "yyyyMMddHHmmss";
			// The notAfter date is rendered and re-parsed with the same pattern, so the round trip
			// yields a Date comparable with the cutoff.
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

					Date archiveCutoff = getArchiveCutoff();
				if (archiveCutoff == null) {
					return OCSP_WITHOUT_ARCHIVE_CUTOFF; //Warning 3: archiveCutoff non c'è (campo non obbligatorio)

				} 
				String exp = certificate.getValidityNotAfter(dateFormat);
				Date crtExpiry = null;
				try {
					crtExpiry = sdf.parse(exp);
				} catch (ParseException e1) {
					throw new CapiException("Certificate expiry date parsing exception", CapiException.CERT_FORMAT);

				}
				// If the certificate expired one day before the cutoff, compareTo is negative and
				// the result is 4. Expiry on or after the cutoff gives 0.
				if (crtExpiry.compareTo(archiveCutoff) >= 0) {
					return 0;   //la data di scadenza del certificato è uguale o successiva ad archiveCutoff

				}
				return OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD;  //WArning 4: crt troppo vecchio

			
		} catch (CertificateNotYetValidException e) {
			// A certificate that is not yet valid gets no archive-cutoff warning.
			return 0;

			
		} catch (CapiException e) {
			throw e;
		}
		
	}
	
	/**
	 * Good maps to 0 and RevokedStatus to 1. UnknownStatus and any other status object map to 2.
	 */
	public int getCertStatus() {
		
		if (singleResponse.getCertStatus() == CertificateStatus.GOOD) {
			return GOOD;							// OCSP GOOD

				
		} else {
			logger.debug("OCSP certificate status: " + singleResponse.getCertStatus().getClass().getName());

			if (singleResponse.getCertStatus() instanceof RevokedStatus) {
				logger.info("OCSP certificate status: OCSP status revoked");
				logger.info("OCSP Revocation time:" + ((RevokedStatus)singleResponse.getCertStatus()).getRevocationTime());
				
					return REVOKED; //OCSP REVOKED
			} 
			else if (singleResponse.getCertStatus() instanceof UnknownStatus) {
				logger.info("OCSP status unknown");
				
					return UNKNOWN; // OCSP STATUS UNKNOWN
			} 
			
				return UNKNOWN; // OCSP STATUS UNKNOWN
		}
	}
	
	
	/**
	 * Works on getCertStatus's result, so each status outside 0 and 1 ends up named unknown.
	 */
	public String getCertStatusName() {
		int status = this.getCertStatus();
		String name = null;
		
		switch (status) {
			
		case 0:
			name = "good";
			break;
			
		case 1:
			name = "revoked";
			break;
			
		case 2:
			name = "unknown";
			break;

		default:
			name = "unknown";
		}
		
		return name;
		
	}
	
	public Date getThisUpdate() {
		return this.singleResponse.getThisUpdate();
	}
	
	
	/**
	 * The library returns null when the responder gave no nextUpdate, and that null is passed
	 * through.
	 */
	public Date getNextUpdate() {
		return this.singleResponse.getNextUpdate();
	}
	
	
	/**
	 * Unwraps the extension the same way as getArchiveCutoff, but parse errors surface as
	 * IOException instead of being turned into null.
	 */
	public CrlID getCrlID() throws IOException {
		
		
		Extension exte = this.singleResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_crl);
		if (exte == null) {
			return null;
		}
		byte[] ext = exte.getExtnValue().getEncoded();
		
		
		if (ext == null) {
			return null;
		}
		
		
		ASN1OctetString oct = ASN1OctetString.getInstance(ASN1Primitive
				.fromByteArray(ext));
		ASN1InputStream extIn = new ASN1InputStream(new ByteArrayInputStream(
				oct.getOctets()));
		
		
		return CrlID.getInstance(ASN1Sequence.getInstance(extIn
				.readObject()));
		
		
		
	}
	public byte[] getNonce() {
		Extension exte = this.basicOCSPResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// Returns the DER-encoded OCTET STRING of the extension value, the same form OCSPRequest
		// keeps for its nonce. A nonce missing from the response gives null.
		if (exte == null || exte.getExtnValue() == null) return null;
		try {
			return exte.getExtnValue().getEncoded();
		} catch (IOException e) {
			logger.warn("Impossibile recuperare il nonce : "+e.getMessage(),e);
			return null;
		}
	}	
	
	public String getReasonCodeName() throws IOException {
		
		
		String name = null;
		Object status = singleResponse.getCertStatus();
		if (status == CertificateStatus.GOOD) {
			return null;
		} else if (status instanceof RevokedStatus) {
						
			// A revoked entry without a reason becomes -1 and falls to the default case. So it is
			// named unknown, while good and unknown statuses return null.
			int reason = ((RevokedStatus)status).hasRevocationReason() ? ((RevokedStatus)status).getRevocationReason() : -1;
			
			switch (reason) {
			
			
			case CRLReason.unspecified:
				name = "unspecified";
				break;
			case CRLReason.keyCompromise:
				name = "keyCompromise";
				break;
			case CRLReason.cACompromise:
				name = "cACompromise";
				break;
				
			case CRLReason.affiliationChanged:
				name = "affiliationChanged";
				break;
			case CRLReason.superseded:
				name = "superseded";
				break;
			case CRLReason.cessationOfOperation:
				name = "cessationOfOperation";
				break;
				
			case CRLReason.certificateHold:
				name = "certificateHold";
				break;
			case CRLReason.removeFromCRL:
				name = "removeFromCRL";
				break;
			case CRLReason.privilegeWithdrawn:
				name = "privilegeWithdrawn";
				break;
			case CRLReason.aACompromise:
				name = "aACompromise";
				break;

			default:
				name = "unknown";
				
			}
			
				return name;
			
			
			
		} else if (status instanceof UnknownStatus) {
			return null;
					
		}
		
		return null; 
	}
	
	public int getReasonCode() {
		
		
		Object status = singleResponse.getCertStatus();
		if (status == CertificateStatus.GOOD) {
			return -1;
		} else if (status instanceof RevokedStatus) {
			
			
			// The result is -1 for good and unknown statuses and for revocations that carry no
			// reason. Otherwise it is the CRLReason value, such as 1 for keyCompromise.
			return ((RevokedStatus)status).hasRevocationReason() ? ((RevokedStatus)status).getRevocationReason() : -1;
			
		} else if (status instanceof UnknownStatus) {
			return -1;
					
		}
		
		return -1;
	}

	
	public Date getRevocationTime() throws ParseException {
		
		
		// The result is non-null only for a revoked status.
		Object status = singleResponse.getCertStatus();
		if (status == CertificateStatus.GOOD) {
			return null;
		} else if (status instanceof RevokedStatus) {
			return ((RevokedStatus)status).getRevocationTime();
			
		} else if (status instanceof UnknownStatus) {
			return null;
					
		}
		
		return null;
	}
	

	public static ASN1Primitive certificateIDToASN1Primitive(CertificateID certificateID) {
		Object o;

		// A hash AlgorithmIdentifier with explicit NULL parameters is rebuilt without parameters,
		// keeping the hash, key hash and serial number. Two CertIDs differing only in that detail
		// then compare equal. IDs without NULL parameters are returned as they are.
		if (certificateID.toASN1Primitive().getHashAlgorithm().getParameters() instanceof DERNull) {

			ASN1EncodableVector v = new ASN1EncodableVector();
			// sostituisco l'AlgorithmIdentifier con parametri NULL con uno senza parametri
			v.add(new AlgorithmIdentifier(certificateID.toASN1Primitive().getHashAlgorithm().getAlgorithm(),null));

			v.add(certificateID.toASN1Primitive().getIssuerNameHash());
			v.add(certificateID.toASN1Primitive().getIssuerKeyHash());
			v.add(certificateID.toASN1Primitive().getSerialNumber());
			o = new DERSequence(v);
		} else {
			o = certificateID.toASN1Primitive().toASN1Primitive();
		}
		return (ASN1Primitive) o;
	}
	
	
	
	
}
