/*
 * Returns the same HTTP instance for every URL, so all callers share its proxy, credential and
 * timeout settings.
 */
package it.sellatec.ellips.capi.http;

public class HttpClientPoolImpl implements HttpClientPool {

	HTTP http;
	
	public HttpClientPoolImpl(HTTP http) {
   	  this.http = http; 
    }
	
	@Override
	public HTTP getClient(String url) {
		return http;
	}
}
