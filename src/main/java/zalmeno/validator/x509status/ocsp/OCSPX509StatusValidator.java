/*
 * Decides a certificate's revocation status through OCSP and records the outcome in a
 * CertificateStatus. checkStatus first returns early for self-issued certificates, certificates
 * already marked as verified and certificates with no OCSP URL. Otherwise it builds the issuer
 * chain from the configured certificate store. It then takes a cached OCSP response keyed by a
 * SHA-512 hex digest of the DER encoding, or queries the responder and caches the answer when
 * caching is enabled. The response status is mapped onto the revoked, valid and reason fields, and
 * any exception ends the check with status "NOT FOUND".
 */
package zalmeno.validator.x509status.ocsp;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.CertificateStatus;
import zalmeno.validator.x509status.X509StatusValidator;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.DigestUtils;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.I;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.CRLReason;
import org.slf4j.Logger;

public class OCSPX509StatusValidator implements X509StatusValidator {
	private ValidatorConfig config;
	private Logger logger;
	private HttpOCSPClient client;
	private OCSPCacheManager cacheManager;
	private boolean enableCache;

	public OCSPX509StatusValidator(ValidatorConfig config, OCSPCacheManager cacheManager, Logger logger) throws CapiException {
		this.config = config;
		// Caching is on unless this configuration key turns it off.
		this.enableCache = config.getBinElement("x509StatusService.cacheEnabled", true);
		this.client = new HttpOCSPClient(config.getNetConfiguration(), logger, config.getCertDB());
		this.cacheManager = cacheManager;
		// The shared CAPI logger is the default, and a non-null logger argument replaces it.
		this.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		if (logger != null)
			this.logger = logger;
	}

	@Override
	public CertificateStatus checkStatus(Certificate cert, ValidationDate validationDate) {

		CertificateStatus certificateStatus = new CertificateStatus();
		certificateStatus.setCrlBean(null);
		try {
			// Matching subject and issuer DNs, compared case-insensitively, mark the certificate
			// as self-issued, so it is reported valid without a network query.
			if (cert.getSubjectDN().equalsIgnoreCase(cert.getIssuerDN())) {
				logger.debug(I.d() + "e' selfsigned: non fa la verifica OCSP");
				certificateStatus.setCertValid(true);
				certificateStatus.setCrlStatus("NO_CHECK");
				return certificateStatus;

			}

			if (cert.isRsVerified()) {

				logger.debug(I.d() + "e' RsVerified");
				certificateStatus.setCertValid(true);
				certificateStatus.setCrlStatus("VERIFIED SIGNATURE");
				return certificateStatus;
			}
			String ocspUrl = cert.getOcspUrl();
			// Without a responder address no request can be sent, so only the status text is set.
			if (ocspUrl == null || ocspUrl.isEmpty()) {
				logger.debug("no valid OCSP url found");

				certificateStatus.setCrlStatus("NOT FOUND");
				return certificateStatus;
			}

			List<CertDBItem> chain = new ArrayList<CertDBItem>();
			// The chain list is read afterwards as the issuer chain. A CERT_ALTERED error only
			// flags the certificate as corrupted and the check goes on, while any other error
			// reaches the outer catch.
			try {
				this.config.getCertDB().onLineVerify(this.config.getNetConfiguration(), cert.getInternalCert().getEncoded(), chain);
			} catch (CapiException e) {
				if (e.getErrorCode() == CapiException.CERT_ALTERED) {
					certificateStatus.setCertCorrupted(true);
				} else {
					throw e;
				}
			}
			CertDBItem[] caCerts = chain.toArray(new CertDBItem[chain.size()]);
			// An empty chain means the store knows no issuer to build the request from, so the
			// certificate is reported invalid.
			if (caCerts.length == 0) {
				logger.debug(I.d() + "e' selfsigned: non fa la verifica OCSP");
				certificateStatus.setCertValid(false);
				certificateStatus.setInvalidityReason("No chain in CDB");
				return certificateStatus;
			}
			// These defaults assume a good status, and only a REVOKED or UNKNOWN response changes
			// the outcome below.
			certificateStatus.setCertRevoked(false);
			certificateStatus.setCertValid(true);
			certificateStatus.setCrlStatus("OCSP_CHECK");
			certificateStatus.setVerificationType("OCSP");

			OCSPResponse ocspResponse = null;
			boolean checkIntoCache = enableCache;
			String certId = null;
			if (checkIntoCache) {
				try {
					certId = calculateCertId(cert);
				} catch (CapiException ex) {
					logger.error(ex.getMessage(),ex);
				}
			}
			// The cache is used only when a key exists, so a digest failure just skips the lookup.
			checkIntoCache &= (certId != null);
			if(checkIntoCache)
				ocspResponse = this.cacheManager.get(certId);

			if(ocspResponse == null){ //non recuperato da cache
				// The first chain element is passed as the issuer certificate for the OCSP
				// request.
				Certificate root = caCerts[0].getCertificate();
				ocspResponse = this.client.sendOCSPRequest(ocspUrl, cert.getInternalCert(), root.getInternalCert());
				if(enableCache)
					cacheManager.addToCache(certId, ocspResponse);
				if(logger.isDebugEnabled())
					logger.debug("got ocsp response from server for "+certId);

			}else if(logger.isDebugEnabled())
				logger.debug("got ocsp response from cache for "+certId);


			int status = ocspResponse.getCertStatus();
			if (status == OCSPResponse.REVOKED) {
				String reason = translateReason(ocspResponse.getReasonCode());

				// A revocation dated after the validation date leaves the certificate valid and
				// only extends the reason, for example "KeyCompromise - After the verification
				// date". A null revocation time counts as revoked.
				if (ocspResponse.getRevocationTime() != null && validationDate.getDate().before(ocspResponse.getRevocationTime()))
					reason = reason + " - After the verification date";
				else {
					certificateStatus.setCertRevoked(true);
					certificateStatus.setCertValid(false);
				}
				certificateStatus.setInvalidityReason(reason);
				certificateStatus.setRevocationReason(Integer.toString(ocspResponse.getReasonCode()));
				certificateStatus.setRevocationDate(ocspResponse.getRevocationTime());
				certificateStatus.setCrlStatus("VALID");

			} else if (status == OCSPResponse.GOOD) {
				certificateStatus.setCrlStatus("VALID");
			} else if (status == OCSPResponse.UNKNOWN) {
				certificateStatus.setInvalidityReason("Unknown revocation status");
				certificateStatus.setCrlStatus("NOT FOUND");
			}
		} catch (Exception e) {
			// Fields set before the failure, such as the corruption flag or certValid, are kept in
			// the returned status.
			certificateStatus.setCrlStatus("NOT FOUND");
			logger.error(I.d() + e.getMessage());
			return certificateStatus;

		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug("CRLX509StatusValidator result:");
				logger.debug(certificateStatus.toString());
			}
		}
		return certificateStatus;
	}

	/**
	 * Maps an X.509 CRL reason code to a readable name, and any code not listed returns "Unknown".
	 */
	private String translateReason(int rc) {
		String revstr = "";

		switch (rc) {

		case CRLReason.unspecified:
			revstr = "Unspecified";
			break;

		case CRLReason.keyCompromise:
			revstr = "KeyCompromise";
			break;

		case CRLReason.cACompromise:
			revstr = "CACompromise";
			break;

		case CRLReason.affiliationChanged:
			revstr = "AffiliationChanged";
			break;

		case CRLReason.superseded:
			revstr = "Superseded";
			break;

		case CRLReason.cessationOfOperation:
			revstr = "CessationOfOperation";
			break;

		case CRLReason.certificateHold:
			revstr = "CertificateHold";
			break;

		case CRLReason.removeFromCRL:
			revstr = "RemoveFromCRL";
			break;

		case CRLReason.privilegeWithdrawn:
			revstr = "PrivilegeWithdrawn";
			break;

		case CRLReason.aACompromise:
			revstr = "AACompromise";
			break;

		default:
			revstr = "Unknown";
			break;
		}

		return revstr;
	}
	/**
	 * The cache key is the hex SHA-512 digest of the DER encoding. Encoding or algorithm failures
	 * are wrapped as INTERNAL_ERR.
	 */
	private String calculateCertId(Certificate cert) throws CapiException {
		try {
			return DigestUtils.calculateHexString(DigestAlgorithm.SHA512,cert.getDerEncoded());
		} catch (IOException | NoSuchAlgorithmException ex) {
			throw new CapiException("Unable to calculate cert Identifier", CapiException.INTERNAL_ERR,ex);
		} 
	}

}
