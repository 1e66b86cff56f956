/*
 * Checks a certificate's revocation status by running an ordered array of status validators and
 * returning the first usable answer. The factory methods build that array from configuration.
 * verify.mode decides whether OCSP, CRL or both are consulted and in what order, and each
 * validator gets a cache manager that the caller may supply. checkStatus walks the array and stops
 * at the first non-null result whose CRL status is neither "OFFLINE" nor "NOT FOUND". The logger
 * is static, so all instances share whichever logger was set last.
 */
package zalmeno.validator.x509status;

import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.constants.RevocationVerifyMode;
import zalmeno.validator.x509status.crl.CRLCacheManager;
import zalmeno.validator.x509status.crl.CRLX509StatusValidator;
import zalmeno.validator.x509status.crl.DefaultCrlCacheManager;
import zalmeno.validator.x509status.ocsp.DefaultOCSPCacheManager;
import zalmeno.validator.x509status.ocsp.OCSPCacheManager;
import zalmeno.validator.x509status.ocsp.OCSPX509StatusValidator;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.util.Date;

import org.slf4j.Logger;

/**
 * Main interface for certificate status verification. Wraps X509StatusValidator
 * helpers (given at construction time)
 *
 */
public class X509StatusService {

    /**
     * Each factory call first resets this to the library logger, then to the caller's logger if
     * one is given. The result is handed to the validators it builds.
     */
    private static Logger logger = null;

    /**
     * The order of entries is the order in which checkStatus consults them. A null array makes
     * checkStatus return a "MISSING CONFIGURATION" status.
     */
    private X509StatusValidator[] helpers = null;

    private X509StatusService(X509StatusValidator[] helper, Logger callerLogger) {
        if (callerLogger != null) {
            X509StatusService.logger = callerLogger;
        }
        this.helpers = helper;
    }

    public static X509StatusService getInstance(ValidatorConfig config, CRLCacheManager customCRLCacheManager,
            OCSPCacheManager customOCSPCacheManager, Logger callerLogger) throws CapiException {
        return new X509StatusService(getDefaultHelper(config, customCRLCacheManager, customOCSPCacheManager, callerLogger), callerLogger);
    }

    public static X509StatusService getInstance(ValidatorConfig config, Logger callerLogger) throws CapiException {
        return X509StatusService.getInstance(config, null, null, callerLogger);
    }

    public static X509StatusService getInstance(ValidatorConfig config) throws CapiException {
        return X509StatusService.getInstance(config, null);
    }

    /**
     * Runs the whole chain with a null config, which getDefaultHelper replaces with a new
     * ValidatorConfig, and with the library logger.
     */
    public static X509StatusService getInstance() throws CapiException {
        return X509StatusService.getInstance(null);
    }

    private static X509StatusValidator[] getDefaultHelper(ValidatorConfig config, CRLCacheManager customCRLCacheManager,
            OCSPCacheManager customOCSPCacheManager, Logger callerLogger) throws CapiException {
        X509StatusService.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

        if (callerLogger != null) {
            X509StatusService.logger = callerLogger;
        }

        X509StatusValidator[] helpers = null;

        ValidatorConfig curConfig = config;

        if (curConfig == null) {
            curConfig = new ValidatorConfig();
        }

        // Both cache managers are created before the mode is read, so even a single-protocol mode
        // builds a default manager for the protocol it will not use.
        CRLCacheManager crlCacheManager = null;
        if (customCRLCacheManager != null) {
            crlCacheManager = customCRLCacheManager;
        } else {
            crlCacheManager = new DefaultCrlCacheManager(curConfig, X509StatusService.logger);
        }

        OCSPCacheManager ocspCacheManager = null;
        if (customOCSPCacheManager != null) {
            ocspCacheManager = customOCSPCacheManager;
        } else {
            ocspCacheManager = new DefaultOCSPCacheManager(curConfig, X509StatusService.logger);
        }

        // OCSPFIRST's name is passed as the fallback. The value must match one of the four enum
        // names exactly, because plain String.equals is used.
        String value = curConfig.getElement("verify.mode", RevocationVerifyMode.OCSPFIRST.name());

        if (RevocationVerifyMode.OCSPFIRST.name().equals(value)) {
            helpers = new X509StatusValidator[2];
            helpers[0] = new OCSPX509StatusValidator(curConfig, ocspCacheManager, X509StatusService.logger);
            helpers[1] = new CRLX509StatusValidator(curConfig, crlCacheManager, X509StatusService.logger);
        } else if (RevocationVerifyMode.CRLFIRST.name().equals(value)) {
            helpers = new X509StatusValidator[2];
            // The indexes are assigned out of order, but only array position matters: CRL at index
            // 0 is consulted before OCSP at index 1.
            helpers[1] = new OCSPX509StatusValidator(curConfig, ocspCacheManager, X509StatusService.logger);
            helpers[0] = new CRLX509StatusValidator(curConfig, crlCacheManager, X509StatusService.logger);
        } else if (RevocationVerifyMode.OCSPONLY.name().equals(value)) {
            helpers = new X509StatusValidator[1];
            helpers[0] = new OCSPX509StatusValidator(curConfig, ocspCacheManager, X509StatusService.logger);
        } else if (RevocationVerifyMode.CRLONLY.name().equals(value)) {
            helpers = new X509StatusValidator[1];
            helpers[0] = new CRLX509StatusValidator(curConfig, crlCacheManager, X509StatusService.logger);
        } else {
            // Any other value, such as a lowercase mode name, aborts construction with
            // INTERNAL_ERR.
            throw new CapiException("Invalid verify.mode", CapiException.INTERNAL_ERR);
        }

        return helpers;
    }

    public void setX509StatusHelper(X509StatusValidator[] helpers) {
        this.helpers = helpers;
    }

    public CertificateStatus checkStatus(Certificate cert, ValidationDate validationDate) throws CapiException {
        CertificateStatus certificateStatus = new CertificateStatus();

        if (this.helpers == null) {
            certificateStatus.setCertValid(false);
            certificateStatus.setInvalidityReason("MISSING CONFIGURATION");
            certificateStatus.setCrlStatus("NO_CHECK");

            return certificateStatus;
        }

        // A missing date defaults to the current system time, tagged with DateSource.SYSTEM.
        if (validationDate == null) {
            validationDate = new ValidationDate(new Date(), DateSource.SYSTEM);
        }

        // try each helper until one returns a usable status
        for (X509StatusValidator validator : this.helpers) {
            // Each result replaces the previous one. If every helper answers OFFLINE or NOT FOUND,
            // the last answer is returned; if the last helper returns null, the method returns
            // null. An empty helper array skips the loop and returns the default status, with
            // certValid false and an empty crlStatus.
            certificateStatus = validator.checkStatus(cert, validationDate);

            if (certificateStatus != null) {
                // Calls equals on getCrlStatus(), so a status with a null crlStatus throws
                // NullPointerException here. Example: if OCSP reports "OFFLINE", the loop moves on
                // to the CRL helper, and any other CRL status ends the loop.
                if (!certificateStatus.getCrlStatus().equals("OFFLINE") && !certificateStatus.getCrlStatus().equals("NOT FOUND")) {
                    break;
                }
            }
        }

        return certificateStatus;
    }
}
