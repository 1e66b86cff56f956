/*
 * Holds one UrlClient and Logger and hands both to each BodyRequest that post creates, so every
 * request shares that client and logger.
 */
package zalmeno.rest;

import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import org.slf4j.Logger;

/**
 * Starts REST calls over a UrlClient: post(url).body(...).auth(...).asObject(...).
 */
public class SimpleRest {

	private UrlClient client;

	private Logger logger;

	public SimpleRest(UrlClient client, Logger logger) {
		this.client = client;
		this.logger = logger;
	}

	public BodyRequest post(String url) {
		return new BodyRequest(client, url, logger);
	}
}
