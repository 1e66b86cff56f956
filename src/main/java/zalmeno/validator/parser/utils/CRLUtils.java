/*
 * Records what a CRL says about a certificate chain into a list of RefCRL entries. addRefCrl keeps
 * the CRL only if it can be used for at least one chain certificate. It finds or creates the entry
 * by the SHA-256 digest of the encoded CRL, and marks it valid if it verifies against a chain
 * certificate whose common name matches the CRL issuer. Each related certificate then gets a
 * revocation status. The list passed in is updated in place.
 */
package zalmeno.validator.parser.utils;

import zalmeno.validator.bean.RefCRL;
import zalmeno.validator.bean.VerifiedSerial;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * The Class CRLUtils.
 */
public class CRLUtils {

	/** The Constant logger. */
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Adds the ref crl.
	 *
	 * @param lstCurrentRefCrl
	 *            the lst current ref crl
	 * @param crl
	 *            the crl
	 * @param certChain
	 *            the cert chain
	 */
	public static void addRefCrl(LinkedList<RefCRL> lstCurrentRefCrl, CRL crl, LinkedList<X509Certificate> certChain) {

		LinkedList<X509Certificate> relatedCerts = new LinkedList<>();
		for (X509Certificate cert : certChain) {

			try {
				// Applicability is checked at each certificate's notBefore date; an error only
				// leaves that certificate out.
				if (crl.canUseFor(cert, cert.getNotBefore())) {
					relatedCerts.add(cert);
				}
			} catch (CertificateEncodingException ex) {
				logger.error(ex.getMessage(), ex);
			} catch (CapiException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}

		// se non aggiungo nessun certificato che controlla questa crl
		// non la metto in lista

		if (relatedCerts.size() == 0) {
			return;
		}

		RefCRL objReturn = null;
		boolean bVerified = false;

		try {
			String id = Utils.calculateDigest(new ByteArrayInputStream(crl.getInternalCRL().getEncoded()),
					Constants.SHA256);

			// Looking up by digest means the same CRL seen twice reuses one entry, and its
			// verified serials build up on that entry.
			for (RefCRL rcrl : lstCurrentRefCrl) {
				if (rcrl.getId().equals(id)) {
					objReturn = rcrl;
					break;
				}
			}

			if (objReturn == null) {
				objReturn = new RefCRL();
				objReturn.setId(id);
				lstCurrentRefCrl.add(objReturn);
			}

			for (X509Certificate cert : certChain) {

				if (!Utils.retrieveCommonName(crl.getIssuerDN())
						.equals(Utils.retrieveCommonName(cert.getSubjectDN().toString()))) {
					continue;
				}

				// verify throws when the signature does not match, which skips the field updates
				// and leaves bVerified false; only the first certificate whose name matches is
				// tried.
				crl.verify(cert.getEncoded());
				objReturn.setId(id);
				objReturn.setIssuerDn(crl.getIssuerDN());
				objReturn.setIdps(crl.getIdps());
				objReturn.setUpdateDate(crl.getInternalCRL().getThisUpdate());
				objReturn.setNextUpdate(crl.getInternalCRL().getNextUpdate());
				bVerified = true;
				break;
			}

		} catch (CertificateEncodingException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (CapiException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		} catch (CRLException ex) {
			logger.error(ex.getMessage(), ex);
		}

		// Validity is set again on every call, so a reused entry shows the latest verification
		// result.
		objReturn.setValid(bVerified);

		for (X509Certificate cert : relatedCerts) {
			try {
				VerifiedSerial ser = new VerifiedSerial();
				BigInteger serial = cert.getSerialNumber();
				// Serials are stored as lowercase hexadecimal, e.g. 255 becomes "ff".
				ser.setSerial(serial.toString(16));

				ser.setRevoked(crl.isRevoked(cert.getSerialNumber()));

				if (ser.isRevoked()) {
					ser.setReasonCode(crl.getReasonCode(serial));
					ser.setRevocationDate(crl.getInternalCRL().getRevokedCertificate(serial).getRevocationDate());
				}
				objReturn.addVerifiedSerial(ser);

			} catch (CapiException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}

	}
}
