/*
 * Caches OCSP responses by identifier in an LRUMap built with the configured size, and treats an
 * entry as stale once its production time is older than the configured retention. Stale entries
 * are dropped only when read through get, which isInCache also uses, while addToCache and
 * removeFromCache change the map directly.
 */
package zalmeno.validator.x509status.ocsp;

import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.sellatec.vol.utils.Constants;

import java.util.Date;

import org.slf4j.Logger;

/**
 * Default OCSP Cache manager
 *
 */
public class DefaultOCSPCacheManager implements OCSPCacheManager {

    private Logger logger;
    private final int cacheRetention;
    private final int cacheSize;
    private final LRUMap<String, OCSPResponse> responseCache;

    public DefaultOCSPCacheManager(ValidatorConfig config, Logger callerLogger) throws CapiException {
        cacheSize = config.getIntElement("x509StatusService.cacheSize", 300);
        // Retention is in milliseconds, since get compares it with a difference of Date.getTime
        // values; the default of 60*1000 is one minute.
        cacheRetention = config.getIntElement("x509StatusService.cacheRetentionTime", 60*1000);

        responseCache = new LRUMap<>(cacheSize);

        logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
        if (callerLogger != null) {
            logger = callerLogger;
        }
        logger.debug(String.format("OCSP cache manger created with size of %s and retention time %d", cacheSize, cacheRetention));
    }
    @Override
    public OCSPResponse get(String Id) {
        OCSPResponse ocspResponse =  responseCache.get(Id);
        // A cached response with no production time is never expired here.
        if (ocspResponse != null && ocspResponse.getProducedAt() != null) {
            // Strictly greater: with the default retention, a response produced 61000 ms ago is
            // removed, one exactly 60000 ms old is kept.
            if(new Date().getTime() - ocspResponse.getProducedAt().getTime() > cacheRetention){
                responseCache.remove(Id);
                ocspResponse = null;
                logger.debug(String.format("OCSP response for %s is expired and it was removed from cache", Id));
            }
        }
        return ocspResponse;
    }

    @Override
    public boolean isInCache(String Id) {
        // Goes through get so that a stale entry is removed and reported as absent.
        return get(Id) != null;
    }

    @Override
    public void addToCache(String Id, OCSPResponse response) throws CapiException {
        // An existing entry for the same identifier is replaced.
        responseCache.put(Id, response);
    }

    @Override
    public void removeFromCache(String Id) throws CapiException {
        responseCache.remove(Id);
    }
}
