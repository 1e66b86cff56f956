/*
 * Fetches, checks and reads certificate revocation lists. The public getCrlForCertificate builds
 * the certificate's chain through the certificate database and takes the distribution point URLs
 * from the certificate. It then downloads a CRL in the order chosen by the crl.behavior setting,
 * verifies the CRL's signature with the first chain element, checks its update window, and
 * compares its issuer and issuing distribution point with the certificate.
 * validateRevocationReason reads a CRL's details through retrieveCrlInfo and records in a
 * RevocationBean whether a serial number was revoked at the validation date. The class keeps no
 * state besides its logger, and each call builds its own date formats.
 */
package zalmeno.validator.x509status.crl;

import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.CrlBean;
import zalmeno.validator.x509status.RevocationBean;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.I;
import it.sellatec.vol.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

/**
 * Utilities to manage CRL and certificates.
 * 
 */

public class CRLUtils {

	/** The logger instance. */
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** HTTPFirst behaviour */
	public static final int CRL_BEHAVE_HTTPFIRST = 0;

	/** LDAPFirst behaviour */
	public static final int CRL_BEHAVE_LDAPFIRST = 1;

	/**
	 * Only http and https distribution points are tried; ldap entries are skipped in downloadCRL.
	 */
	public static final int CRL_BEHAVE_HTTPONLY = 2;

	/**
	 * Only ldap distribution points are tried; http and https entries are skipped in downloadCRL.
	 */
	public static final int CRL_BEHAVE_LDAPONLY = 3;

	/**
	 * Returns a CRL that passed the signature, date and distribution point checks for the
	 * certificate. Returns null when no chain, no distribution point or no acceptable CRL is
	 * found. A null validationDate means the current time is used for the nextUpdate check.
	 */
	public static CRL getCrlForCertificate(UrlClient client, ValidatorConfig config, Certificate certificate,
			Date validationDate, CertDB certDB) {

		logger.debug(I.d() + "Chiamata la getCrlForCertificate ");
		// Any value other than the three recognised strings, including a missing key, falls back
		// to HTTPFIRST; matching is case-sensitive, so "httponly" also gives HTTPFIRST.
		String crlbeh = config.getElement("crl.behavior", "HTTPFIRST");
		int crlbehave = 0;
		if (crlbeh.equals("HTTPONLY")) {
			crlbehave = CRL_BEHAVE_HTTPONLY;
		} else if (crlbeh.equals("LDAPFIRST")) {
			crlbehave = CRL_BEHAVE_LDAPFIRST;
		} else if (crlbeh.equals("LDAPONLY")) {
			crlbehave = CRL_BEHAVE_LDAPONLY;
		} else {
			crlbehave = CRL_BEHAVE_HTTPFIRST;
		}

		// Retrieve the certificate chain
		List<CertDBItem> certChain = new ArrayList<>();
		try {
			// certChain is handed to onLineVerify and read afterwards; failures are only logged,
			// so an empty list is the only sign that no chain was built.
			certDB.onLineVerify(client.getConf(),certificate.getInternalCert().getEncoded(), certChain);
		} catch (CapiException e) {
			logger.debug(I.d() + "Non trovata: " + e.getMessage());
		} catch (CertificateEncodingException e) {
			logger.debug(I.d() + "Non trovata: " + e.getMessage());
		}

		// No chain found
		if (certChain.isEmpty()) {
			return null;
		}

		// The chain is passed as an array whose first element supplies the key that verifies the
		// CRL signature.
		return getCrlForCertificate(client, config, certificate.getIssuerDN(), getCDP(certificate),
				certChain.toArray(new CertDBItem[certChain.size()]), validationDate, crlbehave);
	}

	/**
	 * Returns the certificate's distribution point URLs, or null when reading them throws; an
	 * empty array is logged and returned as is.
	 */
	private static String[] getCDP(Certificate certificate) {

		logger.debug(I.d() + "Chiamata la downloadCRL(Certificate)");

		String[] urls = null;
		try {
			urls = certificate.getCdpURLs();
			if (urls.length == 0) {
				logger.debug(I.d() + "Errore cdp non presente nel certificato.");
			}
		} catch (CapiException e) {
			logger.error(I.d() + "Errore " + e.getMessage());
			return null;
		}

		return urls;
	}

	/**
	 * Runs the checks in order: download, signature against item[0], update window, issuer common
	 * name, then issuing distribution point against urls. Each failed check sets crl to null, so
	 * the checks after it are skipped. An issuer name mismatch is only logged and does not discard
	 * the CRL.
	 */
	private static CRL getCrlForCertificate(UrlClient client, ValidatorConfig config, String issuerdn, String[] urls,
			CertDBItem[] item, Date validationDate, int crlbehave) {

		CRL crl = null;
		if (item == null) {
			logger.error(I.d() + "Root non trovata verifica impossibile.");
			return null;
		} else {
			if (item.length == 0) {
				logger.error(I.d() + "Root non trovata verifica impossibile.");
				return null;
			}
		}

		logger.debug(I.d() + "Chiamata la getCrlForCertificate ");
		// If available, download the CRL from the remote server
		if (urls != null) {
			// downloadCRL rewrites the URLs for the proxy only in a copy, so the distribution
			// point comparison below still sees the certificate's own URLs.
			crl = downloadCRL(client, config, urls, crlbehave);

			// Verify the CRL
			if (crl != null) {
				try {
					// The signature is checked with the encoded first chain certificate; any
					// failure discards the CRL after logging every candidate URL.
					crl.verify(item[0].getCertificate().getInternalCert().getEncoded());
				} catch (CapiException ex) {

					for (int iUrl = 0; iUrl < urls.length; iUrl++) {
						logger.info("crl non valida: " + urls[iUrl]);
					}
					logger.error(ex.getMessage(), ex);
					crl = null;
				} catch (CertificateEncodingException ex) {

					for (int iUrl = 0; iUrl < urls.length; iUrl++) {
						logger.info("crl non valida: " + urls[iUrl]);
					}
					logger.error(ex.getMessage(), ex);
					crl = null;
				}
			}
		} else {
			return null;
		}

		boolean crlValid = false;
		try {
			// isValidCRL returns false for a null CRL and throws for one outside its window, so in
			// both cases crlValid stays false and crl is set to null below.
			crlValid = isValidCRL(crl, validationDate);
		} catch (CapiException ex) {
			logger.warn(ex.getMessage());
		}
		if (crl == null || !crlValid) {
			logger.debug(I.d() + "Crl non valida");
			crl = null;
		}

		try {
			if (crl != null) {
				String crlIssuedCn = Utils.retrieveCommonName(crl.getIssuerDN());
				String certIssuedCn = Utils.retrieveCommonName(issuerdn);
				if (!crlIssuedCn.equalsIgnoreCase(certIssuedCn)) {
					logger.warn(I.d() + "CRL non valida per il certificato");
					logger.warn(I.d() + "Crl issuer " + crl.getIssuerDN());
					logger.warn(I.d() + "Certificate issuer " + issuerdn);
				}
				List<String> idp = getIssuingDistibutionPointName(crl);
				if (idp != null) {
					boolean match = false;
					for (int i = 0; i < urls.length; i++) {
						for (String name : idp) {
							if (name.equalsIgnoreCase(urls[i])) {
								match = true;
							}
						}
					}
					if (!match) {
						logger.warn(I.d() + "CRL non valida per il certificato");
						logger.warn(I.d() + "idp " + idp);
						for (int i = 0; i < urls.length; i++) {
							logger.warn(I.d() + "cdp " + urls[i]);
						}
						crl = null;
					}
				}
			}
		} catch (CapiException e) {
			logger.error("Errore " + e.getMessage());

		}
		logger.debug(I.d() + "Fine getCrlForCertificate");
		return crl;
	}

	private static List<String> getIssuingDistibutionPointName(CRL crl) {
		List<String> cdp = null;
		try {
			Iterator<String> crlSet = crl.getInternalCRL().getCriticalExtensionOIDs().iterator();

			while (crlSet.hasNext()) {
				String oid = crlSet.next();
				if (oid.equalsIgnoreCase("2.5.29.28")) {
					byte[] extension = crl.getInternalCRL().getExtensionValue(oid);
					IssuingDistributionPoint idp = IssuingDistributionPoint
							.getInstance(X509ExtensionUtil.fromExtensionValue(extension));
					DistributionPointName distributionPointName = idp.getDistributionPoint();
					if ((distributionPointName.getType() == DistributionPointName.FULL_NAME)) {
						GeneralNames generalNames = (GeneralNames) distributionPointName.getName();
						GeneralName[] generalNameArray = generalNames.getNames();
						cdp = new ArrayList<String>();
						for (int j = 0; j < generalNameArray.length; j++) {
							GeneralName generalName = generalNameArray[j];
							cdp.add(generalName.getName().toString());
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("get distribution point: " + e.getMessage());
		}
		return cdp;
	}

	/**
	 * Passes only when the current time is not before thisUpdate and validationDate is not after
	 * nextUpdate; a null validationDate means now. Example: with thisUpdate on day 1 and
	 * nextUpdate on day 8, validating for day 9 throws CRL_EXPIRED even when run on day 2.
	 */
	private static boolean isValidCRL(CRL crl, Date validationDate) throws CapiException {
		if (validationDate == null)
			validationDate = new Date();
		if (crl == null)
			return false;
		try {
			// The CRL dates are taken as text in this pattern and parsed back with the same
			// pattern and time zone; a parse failure is reported as CRL_EXPIRED.
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			df.setTimeZone(Constants.DEFAULT_TIMEZONE);
			Date now = new Date();
			Date validationRefTime = validationDate;
			Date thisUpdate = df.parse(crl.getThisUpdate("dd/MM/yyyy HH:mm:ss zzz"));
			Date nextUpdate = df.parse(crl.getNextUpdate("dd/MM/yyyy HH:mm:ss zzz"));
			if (now.before(thisUpdate))
				throw new CapiException("crl is not valid because thisUpdate is after current time",
						CapiException.CRL_EXPIRED);
			if (validationRefTime.after(nextUpdate))
				throw new CapiException("crl is not valid because nextUpdate is prior to validation time",
						CapiException.CRL_EXPIRED);
			return true;
		} catch (ParseException e) {
			throw new CapiException("Error parsing crl date", CapiException.CRL_EXPIRED);
		}
	}

	/**
	 * Checks if a certificate is revoked by a CRL.
	 * 
	 * @param crl
	 *            the crl to check
	 * @param serialnumber
	 *            the certificate's serial number
	 * @param validationDate
	 *            the validation date, the current time if null
	 * @return a bean describing the revocation status and reason (if exists)
	 */
	static RevocationBean validateRevocationReason(CRL crl, BigInteger serialnumber, ValidationDate validationDate) {

		RevocationBean revocationBean = new RevocationBean();
		try {

			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
			df.setTimeZone(Constants.DEFAULT_TIMEZONE);

			if (validationDate == null)
				validationDate = new ValidationDate(new Date(), DateSource.SYSTEM);

			// retrieveCrlInfo judges validity with the current time for thisUpdate and the
			// validation date for nextUpdate; only a CRL it finds valid is searched for the serial
			// number.
			CrlBean crlBean = retrieveCrlInfo(crl, validationDate.getDate());
			revocationBean.setCrlBean(crlBean);
			revocationBean.setCrlStatus(crlBean.getCrlStatusExplained());

			if (crlBean.isCrlValid()) {
				// Se la crl è ok verifico eventuale revoca

				if (crl.isRevoked(serialnumber)) {
					/*
					 * Il certificato è revocato dalla CRL, controllo la data
					 * per verificare se la revoca è valida al momento della
					 * validazione
					 */
					String revDate_str = crl.getRevocationDate(serialnumber);
					// Revocation dates come back from the CRL as yyyyMMddHHmmss text.
					Date revDate = Util.parseDate(revDate_str, "yyyyMMddHHmmss");
					// check validationDate >= revocationDate
					Date vDate = validationDate.getDate();
					// A revocation counts only if it took effect at or before the validation date;
					// a later revocation sets neither certRevoked nor a reason here.
					if (vDate.compareTo(revDate) >= 0) {
						int rc = crl.getReasonCode(serialnumber);
						String revstr = reasonCodeToCapiString(rc);
						revocationBean.setCertRevoked(true);
						revocationBean.setRevocationDate(revDate);
						revocationBean.setRevocationReason(Integer.toString(rc));
						// A reason already on the bean is kept, and the new one is appended after
						// " - ".
						if(!revocationBean.getInvalidityReason().equalsIgnoreCase("")){
							revstr = revocationBean.getInvalidityReason() +  " - " + revstr  ;
						}
						revocationBean.setInvalidityReason(revstr);
					}
				} else {
					revocationBean.setCertRevoked(false);
				}
			} else {
				// An invalid CRL reports the certificate as not revoked and replaces the status
				// from retrieveCrlInfo with NOT FOUND OR EXPIRED.
				revocationBean.setCertRevoked(false);
				if(!revocationBean.getInvalidityReason().equalsIgnoreCase("")){
					revocationBean.setInvalidityReason(revocationBean.getInvalidityReason() + " crl not found or expired");
				} else {
					revocationBean.setInvalidityReason("Crl not found or expired");
				}
				revocationBean.setCrlStatus("NOT FOUND OR EXPIRED");
			}
		} catch (CapiException e) {
			// Any CapiException, including one thrown by retrieveCrlInfo, also gives "not
			// revoked", with status NO_CHECK and the message appended to the reason.
			revocationBean.setCertRevoked(false);
			revocationBean.setInvalidityReason(revocationBean.getInvalidityReason() + e.getMessage());
			revocationBean.setCrlStatus("NO_CHECK");
		}

		return revocationBean;
	}

	/**
	 * Maps the CRLReason codes to display names; any value without a case here, such as 7 or -1,
	 * gives "Unknown".
	 */
	static String reasonCodeToCapiString(int rc) {
		String revstr = null;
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
	 * Copies issuer, update times, downloaded URL, CRL number, version and signature algorithm
	 * into a CrlBean. It then sets the status to VALID, to NOT YET when the current time is before
	 * thisUpdate, or to EXPIRED when validationDate is after nextUpdate; EXPIRED wins when both
	 * hold. When the dates can't be read, the status is UNKNOWN while crlValid stays true.
	 */
	static CrlBean retrieveCrlInfo(CRL crl, Date validationDate) throws CapiException {
		CrlBean crlBean = new CrlBean();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		df.setTimeZone(Constants.DEFAULT_TIMEZONE);
		try {
			crlBean.setIssuerDN(crl.getIssuerDN());
			crlBean.setThisUpdate(crl.getThisUpdate("dd/MM/yyyy HH:mm:ss zzz"));
			crlBean.setNextUpdate(crl.getNextUpdate("dd/MM/yyyy HH:mm:ss zzz"));
			crlBean.setDownloadedUrl(crl.getDownloadedUrl());
			if (crl.getExpiredCertsOnCRL() != null) {
				crlBean.setExpiredCertsOnCRL(df.format(crl.getExpiredCertsOnCRL()));
			}
			X509CRL x509Crl = crl.getInternalCRL();
			if (x509Crl != null) {
				// CRL number extension
				final byte[] v3Ext = x509Crl.getExtensionValue("2.5.29.20");
				if (v3Ext != null) {
					// The CRL number extension value is an OCTET STRING wrapping an INTEGER, so it
					// is decoded twice; the number is stored as lowercase hex, for example 255
					// becomes "ff".
					ASN1Integer serial = (ASN1Integer) toDERObject(((ASN1OctetString) toDERObject(v3Ext)).getOctets());
					crlBean.setSerial(serial.getValue().toString(16));
				}
				crlBean.setVersion(String.valueOf(x509Crl.getVersion()));
				crlBean.setSigAlgName(x509Crl.getSigAlgName());
			}

			List<String> distIssPoint = getIssuingDistibutionPointName(crl);
			if (distIssPoint != null) {
				// Only the last name of the issuing distribution point is kept.
				crlBean.setIssuingDistributionPointName(distIssPoint.get(distIssPoint.size() - 1));
			}

			// Verifica validità crl
			Date validateRefTime = new Date();
			boolean validcrl = true;
			try {
				Date thisUpdate = df.parse(crl.getThisUpdate("dd/MM/yyyy HH:mm:ss zzz"));
				Date nextUpdate = df.parse(crl.getNextUpdate("dd/MM/yyyy HH:mm:ss zzz"));
				crl.getInternalCRL().getNextUpdate();
				crlBean.setCrlStatusExplained("VALID");

				// Check this update
				if (validateRefTime.before(thisUpdate)) {
					crlBean.setCrlStatusExplained("NOT YET");
					validcrl = false;
				}

				// Check next update
				if (validationDate.after(nextUpdate)) {
					crlBean.setCrlStatusExplained("EXPIRED");
					validcrl = false;
				}
			} catch (Exception e) {
				crlBean.setCrlStatusExplained("UNKNOWN");
			}

			crlBean.setCrlValid(validcrl);
			return crlBean;
		} catch (CapiException e) {
			throw e;
		} catch (IOException e) {
			// ASN.1 decoding errors from the CRL number become INTERNAL_ERR.
			throw new CapiException("Internal Errore", CapiException.INTERNAL_ERR, e);
		}
	}

	/**
	 * Reads only the first ASN.1 object found in data.
	 */
	private static ASN1Primitive toDERObject(byte[] data) throws IOException {
		ByteArrayInputStream inStream = new ByteArrayInputStream(data);
		ASN1InputStream asnInputStream = new ASN1InputStream(inStream);
		return asnInputStream.readObject();
	}

	/**
	 * Open a connection to the CRL Distribution Point URL and returns the
	 * downloaded CRL.
	 * 
	 * @param urls
	 *            the distribution point URL
	 * @return the downloaded crl, or null if any error occurs
	 */
	static CRL downloadCRL(UrlClient client, ValidatorConfig config, String[] urls, int crlbehave) {

		logger.debug(I.d() + "Chiamata la downloadCRL(urls[])");

		String ldapaddr = null;
		String httpaddr = null;
		// orderUrls has one slot per URL; URLs that start with neither http nor ldap get no slot
		// in the sorts below, so they leave null slots at the end.
		String[] orderUrls = new String[urls.length];

		String sogeiProxy = config.getElement("sogei.proxy", "");
		boolean isSogeiProxy = !sogeiProxy.isEmpty();

		if (urls != null) {

			// Sogei Proxy
			urls = url_sogei(config, urls);

			for (int i = 0; i < urls.length; i++) {
				if (urls[i].startsWith("http://") || urls[i].startsWith("https://")) {
					httpaddr = urls[i];
				}
				if (urls[i].startsWith("ldap://")) {
					ldapaddr = urls[i];
				}
			}
		}

		// HTTPFIRST (and HTTPONLY, filtered below)
		if (crlbehave == CRL_BEHAVE_HTTPFIRST || crlbehave == CRL_BEHAVE_HTTPONLY) {
			int indexUrl = 0;
			for (int i = 0; i < urls.length; i++) {
				if (urls[i].toLowerCase().startsWith("http")) {
					orderUrls[indexUrl] = urls[i];
					indexUrl++;
				}
			}
			for (int i = 0; i < urls.length; i++) {
				if (urls[i].toLowerCase().startsWith("ldap")) {
					orderUrls[indexUrl] = urls[i];
					indexUrl++;
				}
			}
		}
		// LDAPFIRST (and LDAPONLY, filtered below)
		if (crlbehave == CRL_BEHAVE_LDAPFIRST || crlbehave == CRL_BEHAVE_LDAPONLY) {
			int indexUrl = 0;
			for (int i = 0; i < urls.length; i++) {
				if (urls[i].toLowerCase().startsWith("ldap")) {
					orderUrls[indexUrl] = urls[i];
					indexUrl++;
				}
			}
			for (int i = 0; i < urls.length; i++) {
				if (urls[i].toLowerCase().startsWith("http")) {
					orderUrls[indexUrl] = urls[i];
					indexUrl++;
				}
			}
		}

		boolean found = false;
		CRL crl = null;

		// Stops at the first URL that yields a parsed CRL; download or parse errors are logged and
		// the next URL is tried.
		for (int i = 0; i < orderUrls.length && !found; i++) {

			// Unused slots for unsupported protocols
			if (orderUrls[i] == null && (crlbehave == CRL_BEHAVE_HTTPONLY || crlbehave == CRL_BEHAVE_LDAPONLY))
				continue;
			// In the ONLY modes, entries of the other scheme are skipped; null slots were already
			// skipped above, so these startsWith calls never get a null entry.
			if (((crlbehave == CRL_BEHAVE_HTTPONLY) && (!orderUrls[i].toLowerCase().startsWith("http"))))
				continue;
			if (((crlbehave == CRL_BEHAVE_LDAPONLY) && (!orderUrls[i].toLowerCase().startsWith("ldap"))))
				continue;

			InputStream is = null;
			try {
				// Open URL connection
				logger.debug(I.d() + "Url " + orderUrls[i]);

				// LDAP urls are downloaded through UrlClient.downloadUrl
				if (orderUrls[i].startsWith("ldap")) {
					// ldap URLs are fetched as bytes through downloadUrl and need the status "OK";
					// any other URL is opened as a stream.
					UrlReturn ret = client.downloadUrl(orderUrls[i], null, null);
					if (ret == null || ret.getStatus() == null || !ret.getStatus().equals("OK"))
						continue;
					else {
						is = new ByteArrayInputStream(ret.getData());
					}
				} else {
					is = client.getInputStream(new URL(orderUrls[i]), null);
				}

				logger.debug(I.d() + "Fine download");

				// Download CRL
				crl = new CRL(new BufferedInputStream(is));
				// add downloaded url
				crl.setDownloadedUrl(orderUrls[i]);
				found = true;

			} catch (Exception e) {
				logger.error(I.d() + "Errore: " + e.getMessage());
			} finally {
				// The stream is closed after each attempt, whether it succeeded or not.
				Util.closeQuietly(is);
			}
		}
		// Log info

		SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		// When no URL gave a CRL, crl is null, so this logging ends in the catch and null is
		// returned.
		try {
			logger.debug(I.d() + "CRL recuperata " + crl.getIssuerDN());
			logger.debug(I.d() + "This update    " + dt.format(crl.getInternalCRL().getThisUpdate()));
			logger.debug(I.d() + "Next update    " + dt.format(crl.getInternalCRL().getNextUpdate()));

		} catch (Exception e) {
			logger.error(I.d() + "Errore recupero info CRL: " + e.getMessage());
		}

		logger.debug(I.d() + "Fine downloadCRL");
		return crl;
	}

	/**
	 * Gestione dei proxy di SOGEI tramite i parametri contenuti nella
	 * configurazione del PDP: sogei.proxy (IP o hostname del server
	 * httpcrlserver) e sogei.proxy.port (porta del server httpcrlserver).
	 */
	private static String[] url_sogei(ValidatorConfig config, String urls[]) {

		if (config.getElement("sogei.proxy") != null && !config.getElement("sogei.proxy").equals("")) {

			/* Gestione dei proxy di SOGEI */
			Socket sock = null;
			// Cloned so the caller's array keeps the original URLs.
			urls = urls.clone();
			for (int i = 0; i < urls.length; i++) {
				try {
					// URL originario
					String url = urls[i];

					// Costruzione URL Proxy
					String host = config.getElement("sogei.proxy");
					// The port defaults to 80 when it is missing, empty or not a number.
					int port = 80;
					if (config.getElement("sogei.proxy.port") != null
							&& !config.getElement("sogei.proxy.port").equals(""))
						try {
							port = Integer.parseInt(config.getElement("sogei.proxy.port"));
						} catch (Exception e) {
							port = 80;
						}
					// A socket to the proxy is opened for each URL only to learn the local
					// address; if any step here fails, that URL stays unchanged.
					sock = new java.net.Socket(host, port);
					System.out.println("" + sock.getLocalAddress().getHostAddress());
					String ut = URLDecoder.decode(url, "UTF-8");
					ut = URLEncoder.encode(ut, "UTF-8");
					String ip = URLEncoder.encode(sock.getLocalAddress().getHostAddress(), "UTF-8");
					URI uri = new URI("http://" + host + ":" + port + "/crlproxy/crlproxy?hostname=" + ip + "&uri="
							+ ut);
					url = uri.toString();
					logger.debug("Url Proxy Sogei:" + url);

					// Assegnazione del nuovo URL all'indice i
					urls[i] = url;
				} catch (Exception ex) {
					logger.error(ex.getMessage());
				} finally {
					if (sock != null) {
						try {
							sock.close();
						} catch (java.io.IOException ex) {
							logger.error(ex.getMessage());
						}
					}
				}
			}
		}
		return urls;
	}

	/**
	 * Identifies a set of distribution points by the SHA-256 of their concatenation, encoded with
	 * the platform default charset and returned as 64 uppercase hex characters. The order of the
	 * URLs changes the result.
	 */
	public static String generateCrlId(String[] urls) {
		String txt = "";
		String strId = "";
		for (int i = 0; i < urls.length; i++) {
			txt += urls[i];
		}
		SHA256Digest digest = new SHA256Digest();
		byte[] crpDigested = new byte[digest.getDigestSize()];
		byte[] message = txt.getBytes();

		digest.update(message, 0, message.length);
		digest.doFinal(crpDigested, 0);

		for (int k = 0; k < crpDigested.length; k++) {
			strId = Hex.toHexString(crpDigested);
		}

		return strId.toUpperCase();
	}
	
	/**
	 * Hashes the certificate's distribution point URLs as returned by getCDP, without proxy
	 * rewriting.
	 */
	public static String generateCrlId(Certificate certificate){
		return generateCrlId(getCDP(certificate));
	}

}
