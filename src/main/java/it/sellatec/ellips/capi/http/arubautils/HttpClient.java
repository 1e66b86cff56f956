/*
 * Abstract base that sends a typed request through a UrlClient and copies the UrlReturn result
 * onto a typed response. Subclasses supply an empty response and turn the request into
 * RequestData. sendRequest makes sure a CorrelationId parameter is present before calling
 * downloadUrl. The constructor sets certificate handling on the client and reads a debug flag, and
 * the timeout setters forward to the same client.
 */
package it.sellatec.ellips.capi.http.arubautils;

import zalmeno.statistics.util.AdditionalLogInfo;
import zalmeno.statistics.util.StatisticsInfoUtils;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.KeyStore;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpClient<R extends HttpRequest, S extends HttpResponse> {

	/**
	 * Used when the constructor gets a null logger; it is named after UrlClient, not this class.
	 */
	private static final Logger defaultLogger = LoggerFactory.getLogger(UrlClient.class);

	protected Logger logger = null;

	protected UrlClient client = null;

	boolean debug = false;

	public HttpClient(UrlClient client, KeyStore cdb, boolean ignorecert) {
		this(client, cdb, ignorecert, null);
	}

	public HttpClient(UrlClient client, KeyStore store, boolean ignorecert, Logger logger) {
		this.logger = defaultLogger;

		if (logger != null) {
			this.logger = logger;
		}

		this.client = client;

		// When ignorecert is true the store argument is ignored; otherwise a null store leaves the
		// client's trust settings unchanged.
		if (ignorecert) {
			client.setSSLTrustAllRoot(ignorecert);
			client.setSSLHallHostVerified(ignorecert);

		} else {
			if (store != null)
				client.setTrustStore(store);
		}
		// debug becomes true only when the property is exactly "true"; if the property is absent,
		// debug stays false.
		if (System.getProperties().getProperty("zalmeno.asb.gw.debug") != null)
			debug = System.getProperties().getProperty("zalmeno.asb.gw.debug").equals("true") ? true : false;

	}

	public S sendRequest(String url, R request, URLCredentials cred) {

		S response = buildEmptyResponse();

		RequestData data = buildRequestData(request);

		// The name match is exact and case-sensitive; an existing CorrelationId is kept and no
		// second one is added.
		boolean hasCorrelationId = false;
		for (Parameters param : data.getParam()) {
			if (param.getName().equals("CorrelationId")) {
				hasCorrelationId = true;
				break;
			}
		}

		if (!hasCorrelationId) {
			AdditionalLogInfo info = StatisticsInfoUtils.getAdditionalInfo();
			String correlationId = "";

			// Initialization is tried once; a failure is only logged, so info may still be null
			// afterwards.
			if (info == null) {
				try {
					StatisticsInfoUtils.initStatisticInfo();
				} catch (CapiException ex) {
					logger.error(ex.getMessage(), ex);
				}
				info = StatisticsInfoUtils.getAdditionalInfo();
			}

			correlationId = info != null ? info.getCorrelationId() : null;

			// A null or empty id is replaced by a random UUID, which is written back into info
			// when info exists.
			if (correlationId == null || correlationId.isEmpty()) {
				correlationId = UUID.randomUUID().toString();
				if (info != null)
					info.setCorrelationId(correlationId);
			}

			Parameters param = new Parameters("CorrelationId", correlationId);
			data.getParam().add(param);
		}

		// The HTTP method comes from the request itself.
		UrlReturn ret = client.downloadUrl(url, data, cred, request.getMethod());

		response.setStatus(ret.getStatus());
		response.setMessage(ret.getStatusMessage());
		response.setResponseData(ret.getData());
		response.setErrorData(ret.getErrordata());
		response.setStatusCode(ret.getStatus_code());

		return response;
	}

	protected abstract S buildEmptyResponse();

	protected abstract RequestData buildRequestData(R request);

	public void setConnectionTimeout(long cTimeout) {
		client.setConnectionTimeout(cTimeout);
	}

	public void setReadTimeout(long rTimeout) {
		client.setReadTimeout(rTimeout);
	}

}
