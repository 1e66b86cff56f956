package zalmeno.validator.x509status.crl;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.x509status.RevocationBean;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

/**
 * Keeps the downloaded CRLs by id and answers revocation queries from them.
 */
public interface CRLCacheManager {
	RevocationBean checkRevocation(Certificate cert, ValidationDate validationDate);

	boolean isCrlInCache(String crlId);

	void addCrlToCache(String crlId, CRL crl) throws CapiException;
}
