/*
 * Gathers the long-term validation material for a signer certificate: the chain certificates found
 * by the certificate database's online verification, and revocation data for each chain entry. For
 * each entry it tries an OCSP response with its responder certificates first, and falls back to a
 * CRL when OCSP gives nothing usable. resolve drives the work, calling resolveOcsp (which finds
 * the responder URL through retrieveOCSPUrl) and resolveCrl. Everything collected goes into one
 * LTResource, which must report itself resolved before it is returned. The network configuration,
 * logger and certificate database set in the constructor are shared by every lookup.
 */
package it.sellatec.ellips.capi.signature;

import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.crl.CRLUtils;
import zalmeno.validator.x509status.ocsp.HttpOCSPClient;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

/**
 * Contains methods needed by different LT signatures in order to retrieve LT
 * resources needed as input.
 * 
 */
public class LTResourceResolver {

	/**
	 * Used for every OCSP, CRL and online chain request; it keeps the library default when the
	 * constructor is given null.
	 */
	private NetworkConfig config = HTTP.defaultConfig;
	private Logger logger;
	/**
	 * Must be non-null before resolve is called, because resolve uses it at once to build the
	 * chain.
	 */
	private CertDB certDb;

	public LTResourceResolver(NetworkConfig config, Logger logger,
			CertDB certDb) {
		if (config != null) {
			this.config = config;
		}
		if (logger == null) {
			this.logger = EllipsLoggerFactory
					.getLogger(Constants.CAPI_LOGGER_NAME);
		} else {
			this.logger = logger;
		}
		this.certDb = certDb;
	}

	/**
	 * Same as resolve with no time-stamp date, so the OCSP produced-at check is skipped.
	 */
	public LTResource resolve(X509Certificate cert) throws CapiException,
			IOException, CertificateException {
		return resolve(cert, null);
	}

	/**
	 * Throws code 1003 in three cases: the chain is empty, an OCSP response is still older than
	 * the time stamp after both tries, or the finished LTResource is not resolved. Throws code
	 * 30005 when a chain entry gets neither OCSP nor CRL data.
	 */
	public LTResource resolve(X509Certificate cert, Date timeStampDate)
			throws CapiException, IOException, CertificateException {
		LTResource ltRes = new LTResource();
		CertDBItem[] chainItems = this.certDb.onLineVerify(this.config,
				cert.getEncoded());
		if (chainItems.length == 0) {
			throw new CapiException(
					"Unable to resolve the certificate chain for cert "
							+ cert.getSubjectDN(), 1003);
		}
		// Used only to format dates in the produced-at error message.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
		for (int iItem = 0; iItem < chainItems.length; iItem++) {
			// aggiungo il certificato
			ltRes.addCert(chainItems[iItem].getCertificate().getInternalCert());
			// Each chain entry gets at most two OCSP requests; the second is made only when the
			// first response was produced before timeStampDate.
			int maxTrials = 2;
			OCSPResponse ocspResp = null;
			for (int iTrial = 0; iTrial < maxTrials; iTrial++) {
				// The request is always about the signer certificate cert, with this chain entry
				// passed as the second argument.
				ocspResp = resolveOcsp(cert, chainItems[iItem].getCertificate()
						.getInternalCert());
				if (ocspResp == null) {// se ocsp null exit
					break;
				}
				// la risposta OCSP deve contenere il certificato del
				// firmatario (OCSP responder), altrimenti si passa alla CRL
				if (ocspResp.getBasicOcspResponse().getCerts() == null
						|| ocspResp.getBasicOcspResponse().getCerts().length == 0) {
					logger.debug("OCSP response for certificate "
							+ cert.getSubjectDN()
							+ " has not certificate itself. Try with CRL...");
					// Clearing the response sends this chain entry to the CRL branch below instead
					// of recording the response.
					ocspResp = null;
					break;
				}
				String errMsg = "";
				boolean validResp = true;
				// Example: with a time stamp at 10:00:05, a response produced at 10:00:04 fails,
				// so after one second a fresh response is requested; one produced at or after
				// 10:00:05 passes, since before() is strict.
				if (timeStampDate != null
						&& ocspResp.getProducedAt().before(timeStampDate)) {
					// La data della risposta OCSP viene prodotta prima
					// dell'istante del timestamp
					errMsg = String
							.format("OCSP response date (%s) produced before than time stamp (%s)",
									sdf.format(ocspResp.getProducedAt()),
									sdf.format(timeStampDate));
					logger.debug("trial " + (iTrial + 1) + ": " + errMsg);
					validResp = false;
				}
				if (validResp) {
					break;
				}
				// On the last try the stale response is not kept and the stored message is thrown
				// instead.
				if (iTrial == maxTrials - 1) {
					throw new CapiException(errMsg, 1003);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					// Restores the interrupt flag before aborting, so code further up can still
					// see the interruption.
					Thread.currentThread().interrupt();
					throw new CapiException(errMsg, 1003);
				}
			}
			if (ocspResp != null) {
				ltRes.addOcspResponse(ocspResp);

				// Every certificate carried by the response is converted and added; a responder
				// certificate that does not verify against this chain entry's key also gets its
				// own chain, as found by online verification, added.
				for (X509CertificateHolder oCert : ocspResp
						.getBasicOcspResponse().getCerts()) {
					X509Certificate ocspCert = new JcaX509CertificateConverter()
							.setProvider(ProvUtils.bcProvider).getCertificate(
									oCert);
					ltRes.addCert(ocspCert);
					try {
						ocspCert.verify(chainItems[iItem].getCertificate()
								.getPublicKey());
					} catch (Exception ex) {
						// A failed lookup here is not an error: when the result is null or empty,
						// nothing more is added.
						CertDBItem[] rootItems = this.certDb.onLineVerify(
								this.config, oCert.getEncoded());
						if (rootItems != null && rootItems.length > 0) {
							for (CertDBItem cert_item : rootItems) {
								ltRes.addCert(cert_item.getCertificate()
										.getInternalCert());
							}
						}
					}
				}
			} else {
				// The CRL lookup is made for the signer certificate cert, checked against the
				// current time.
				CRL crlResp = resolveCrl(cert);
				if (crlResp == null) {
					throw new CapiException(
							"Unable to get revocation status for certificate "
									+ cert.getSubjectDN(),
							30005);
				}
				ltRes.addCrl(crlResp);
			}
		}
		if (!ltRes.isResolved()) {
			throw new CapiException("Unable to resolve LT resources for "
					+ "certificate " + cert.getSubjectDN(),
					1003);
		}
		return ltRes;
	}

	/**
	 * Returns null instead of throwing on every failure, including a certificate with no OCSP URL,
	 * and resolve treats null as the signal to use the CRL. A new client is built on each call.
	 */
	private OCSPResponse resolveOcsp(X509Certificate cert,
			X509Certificate rootCert) {
		try {
			HttpOCSPClient client = new HttpOCSPClient(this.config, this.logger, this.certDb);
			// The URL is read from the certificate twice, once for this check and again for the
			// request.
			if (retrieveOCSPUrl(cert) == null) {
				return null;
			}
			return client.sendOCSPRequest(retrieveOCSPUrl(cert), cert, rootCert);
		} catch (CapiException ex) {
			logger.error("unable to call OCSP: " + ex.getMessage() + " "
					+ ex.getErrorCode(), ex);
			return null;
		} catch (OCSPException ex) {
			logger.error("unable to call OCSP: " + ex.getMessage(), ex);
			return null;
		} catch (Exception ex) {
			logger.error("unable to call OCSP: " + ex.getMessage(), ex);
			return null;
		}

	}

	/**
	 * Returns the location of the first OCSP entry in the Authority Information Access extension,
	 * or null when the extension is absent, no entry is OCSP, or parsing throws.
	 */
	private String retrieveOCSPUrl(X509Certificate cert) {
		try {
			byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess
					.getId());
			if (ext != null) {
				ASN1Primitive parsedExt = X509ExtensionUtil
						.fromExtensionValue(ext);
				AuthorityInformationAccess objAccess = AuthorityInformationAccess
						.getInstance((ASN1Sequence) parsedExt);
				for (AccessDescription access : objAccess
						.getAccessDescriptions()) {
					if (access.getAccessMethod().equals(
							AccessDescription.id_ad_ocsp)) {
						DERTaggedObject taggedLocation = (DERTaggedObject) access
								.getAccessLocation().toASN1Primitive();
						// Tag 6 is the uniformResourceIdentifier choice of an X.509 GeneralName; a
						// location in any other form fails the cast or parse and ends in the
						// catch, which returns null.
						ASN1Primitive uriPrimitive = taggedLocation
								.getObjectParser(6, true).toASN1Primitive();
						return uriPrimitive.toString();
					}
				}
			} else {
				return null;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
		return null;
	}

	/**
	 * Fetches a CRL for the certificate through UrlClient with the shared network settings, with
	 * the validator set to CRL-only mode and the current time as the check date.
	 */
	private CRL resolveCrl(X509Certificate cert) {
		UrlClient client = new UrlClient(this.config);
		ValidatorConfig valConfig = new ValidatorConfig();
		valConfig.setElement("verify.mode", "CRLONLY");
		return CRLUtils.getCrlForCertificate(client, valConfig,
				new Certificate(cert),
				new Date(), this.certDb);
	}
}
