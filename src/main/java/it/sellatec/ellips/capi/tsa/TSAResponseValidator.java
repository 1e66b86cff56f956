package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

/**
 * Checks the TSA's answer before the time-stamp response is parsed (TSAUtil.getMarkFromRequest):
 * null accepts it, a message rejects it, and the alternative URL is tried on INTERNAL_ERROR,
 * SERVICE_UNAVAILABLE and RESOURCE_NOT_FOUND.
 */
public interface TSAResponseValidator {

	TSAMessageEnum validateTSAResponse(UrlReturn response);
}
