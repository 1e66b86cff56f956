package it.sellatec.ellips.capi.http;

/**
 * Hands out the HTTP client to use for a URL.
 */
public interface HttpClientPool {

	HTTP getClient(String url);
}
