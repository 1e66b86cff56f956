package zalmeno.internal.asb.gw;

import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

import java.security.KeyStore;

import org.slf4j.Logger;

/**
 * Gateway client for the users GwClient routes to the infomiddleware (system property
 * zalmeno.asb.infomiddleware.url): the same JSON calls, made with the infomiddleware credentials
 * GwClient hands in, reporting the infomiddleware URL.
 */
public class GwClientInfo extends GwClientGson {

	public GwClientInfo(UrlClient client, Logger log, URLCredentials cred, KeyStore store, boolean ignorecert,
			boolean enforcemode) {
		super(client, log, cred, store, ignorecert, enforcemode);
	}

	@Override
	public String getInfoMiddlewareUrl() {
		return System.getProperty("zalmeno.asb.infomiddleware.url");
	}
}
