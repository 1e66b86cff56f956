package it.sellatec.ellips.capi.http.arubautils;

import java.util.HashMap;

/**
 * Extra request headers set for the current thread; the providers add them to each request.
 */
public class HttpAdditionalInfoUtils {

	private static final ThreadLocal<HashMap<String, String>> headers = new ThreadLocal<HashMap<String, String>>();

	/**
	 * The headers of this thread, or null when none was set.
	 */
	public static HashMap<String, String> listAdditionalHeaders() {
		return headers.get();
	}

	/**
	 * The headers of this thread, created empty on first use, to be filled by the caller.
	 */
	public static HashMap<String, String> getAdditionalHeaders() {
		HashMap<String, String> map = headers.get();
		if (map == null) {
			map = new HashMap<String, String>();
			headers.set(map);
		}
		return map;
	}

	public static void clearHeaders() {
		headers.remove();
	}
}
