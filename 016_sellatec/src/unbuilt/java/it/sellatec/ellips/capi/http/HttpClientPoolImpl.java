package it.sellatec.ellips.capi.http;

/**
 * Returns the same HTTP client for every URL.
 */
public class HttpClientPoolImpl implements HttpClientPool {
  HTTP http;

  public HttpClientPoolImpl(HTTP http){
    this.http=http;
  }

  /**
   * The url is ignored, so every caller shares this one HTTP instance and its settings.
   */
  public HTTP getClient(String url) {
    return http;
  }
}
