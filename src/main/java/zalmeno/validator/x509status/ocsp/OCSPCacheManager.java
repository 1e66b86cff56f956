/*
 * Contract for storing, looking up and evicting parsed OCSP responses under a caller-chosen string
 * key.
 */
package zalmeno.validator.x509status.ocsp;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Keeps OCSP responses by certificate id.
 */
public interface OCSPCacheManager {
	OCSPResponse get(String Id);

	boolean isInCache(String Id);

	void addToCache(String Id, OCSPResponse response) throws CapiException;

	void removeFromCache(String Id) throws CapiException;
}
