package zalmeno.validator.x509status.crl;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.CertificateStatus;
import zalmeno.validator.x509status.RevocationBean;
import zalmeno.validator.x509status.X509StatusValidator;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.vol.utils.I;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

public class CRLX509StatusValidator implements X509StatusValidator {

    private ValidatorConfig config;
    private Logger logger;
    private CRLCacheManager cacheManager;
    private UrlClient client;
    private CertDB certDB;

    /**
     * This lockers will be used to handle differents crl'locks...
     * per ID, the ReentrantLock is stored here to be used!
     */
    private final static HashMap<String, ReentrantLock> crlLocks = new HashMap<String, ReentrantLock>();

    public CRLX509StatusValidator(ValidatorConfig config,CRLCacheManager cacheManager,Logger logger) throws CapiException {
        this.config = config;
        this.logger = logger;
        this.cacheManager = cacheManager;
        this.certDB = config.getCertDB();
        client = new UrlClient(config.getNetConfiguration(),logger);
    }

    @Override
    public CertificateStatus checkStatus(Certificate cert, ValidationDate validationDate) {
        logger.debug(I.d() + "validateCertificate con CRL");
        CertificateStatus certificateStatus = new CertificateStatus();

        try {
            // The self-signed test only compares the subject and issuer DN strings, ignoring case.
            if(cert.getSubjectDN().equalsIgnoreCase(cert.getIssuerDN())) {
                logger.debug(I.d() + "e' selfsigned: non fa la verifica CRL");
                //è selfsigned impossibile da verificare mediante crl, si da per scontato che sia blindato
                certificateStatus.setCertValid(true);
                certificateStatus.setCrlStatus("NO_CHECK");
                return certificateStatus;
            }
            if(cert.isRsVerified()) {
                logger.debug(I.d() + "e' RsVerified");
                //è firmato mediante verified signature check, si da per scontato che sia blindato
                certificateStatus.setVerificationType("CRL");
                certificateStatus.setCertValid(true);
                certificateStatus.setCrlStatus("VERIFIED SIGNATURE");
                return certificateStatus;
            }
            certificateStatus.setVerificationType("CRL");
            RevocationBean revocationBean = checkRevocation(cert, validationDate);

            // A null result means no CRL was obtained, either from the cache manager or from the
            // download. checkAnotherHelper lets another status source be tried.
            if(revocationBean == null) {
                //CRL NULL: certificato non verificabile
                certificateStatus.setCertValid(false);
                certificateStatus.setInvalidityReason("Crl not found");
                certificateStatus.setCrlStatus("NOT FOUND");
                certificateStatus.setCertRevoked(false);
                certificateStatus.setCheckAnotherHelper(true);
                return certificateStatus;
            } else {
                //CRL NOT NULL
                if(revocationBean.getCertRevoked() && revocationBean.getRevocationDate().before(validationDate.getDate()) ){
                    certificateStatus.setCertRevoked(true);
                    certificateStatus.setCertValid(false);
                    certificateStatus.setInvalidityReason(revocationBean.getInvalidityReason());
                    certificateStatus.setRevocationDate(revocationBean.getRevocationDate());
                    certificateStatus.setRevocationReason(revocationBean.getRevocationReason());
                }
            }

            certificateStatus.setCrlBean(revocationBean.getCrlBean());
            certificateStatus.setCrlStatus(revocationBean.getCrlStatus());
            return certificateStatus;
        } catch (Exception e) {
            certificateStatus.setCertValid(false);
            // Appends the exception message to any invalidity reason already set.
            certificateStatus.setInvalidityReason(certificateStatus.getInvalidityReason() + e.getMessage());
            certificateStatus.setCrlStatus("NOT FOUND");
            certificateStatus.setCheckAnotherHelper(true);
            logger.error(I.d() + e.getMessage());
            return certificateStatus;
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("CRLX509StatusValidator result:");
                logger.debug(certificateStatus.toString());
            }
        }
    }

    private RevocationBean checkRevocation(Certificate cert, ValidationDate validationDate) throws CapiException {
        RevocationBean objReturn = null;
        final String crlId = CRLUtils.generateCrlId(cert);

        //la ricerca in cache garantisce il rilascio della crl
        if(cacheManager.isCrlInCache(crlId)){
            return cacheManager.checkRevocation(cert, validationDate);
        }

        //NON E' IN CACHE, c'e' potenziale problema di concorrenza: STOP FOR NETWORK!
        //INIZIO PEZZO SINCRONIZZATO
        ReentrantLock lock = null;
        try {
            // There is one lock per crlId, shared by all instances through the static map. It is
            // looked up and created under the map's monitor, so threads racing on a new id end up
            // using the same lock.
            synchronized (crlLocks) {
                lock = crlLocks.get(crlId);
                if (lock == null) {
                    lock = new ReentrantLock();
                    crlLocks.put(crlId, lock);
                }
            }

            lock.lock();
            // Checked again after taking the lock, because a thread that held this lock may
            // already have cached this CRL. Without it, threads queued on the same crlId would
            // each download it again.
            if (cacheManager.isCrlInCache(crlId)) {
                return cacheManager.checkRevocation(cert, validationDate);
            }

            CRL crl = CRLUtils.getCrlForCertificate(client, config, cert, validationDate.getDate(), certDB);
            if (crl == null) {
                if (logger.isDebugEnabled()) logger.debug("CRL NULLA");
                return null;
            }
            // The CRL is cached before its entries are checked so that threads waiting on this
            // lock hit the re-check above. When the cache is disabled or already holds 10 pending
            // CRLs, nothing is stored and those threads download again.
            cacheManager.addCrlToCache(crlId, crl);
            objReturn = CRLUtils.validateRevocationReason(crl, cert.getInternalCert().getSerialNumber(), validationDate);
        } finally {
            // Released in finally so that a failed download does not block other threads waiting
            // on this crlId.
            lock.unlock();
        }
        return objReturn;
    }
}
