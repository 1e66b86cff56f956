/*
 * Queries a credential list through a gateway client, trying a primary URL and then a secondary
 * one. Each call builds its own client from the shared logger, the default HTTP configuration, the
 * given credentials and a trust store chosen by the request's domain. Errors raised by either
 * query are logged and turned into a KO result instead of being thrown.
 */
package it.sellatec.ellips.capi.cipherservice;

import zalmeno.internal.asb.gw.GwClient;
import zalmeno.internal.asb.gw.GwClientI;

import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.signservice.CredentialListQuery;
import it.ralvanex.signservice.CredentialListReturn;

import org.slf4j.Logger;

public class CSUtils {
  private static Logger logger = EllipsLoggerFactory
      .getLogger(Constants.CAPI_LOGGER_NAME);

  /**
   * The request must not be null, since getDomain is called before any try block and would throw
   * out of the method. The enforceMode flag is only passed on to the gateway client.
   */
  public static CredentialListReturn credentials_query(CredentialListQuery request, String strUrl1,
      String strUrl2, URLCredentials creds, boolean enforceMode) {
    CredentialListReturn objReturn = new CredentialListReturn();
    UrlClient objClient = new UrlClient(HTTP.defaultConfig, logger);
    GwClientI client =GwClient.getInstance(
        objClient,
        logger,
        creds,
        ArubaTrustStore.getTSRS(request.getDomain()),
        false,
        enforceMode, null);
    CredentialListReturn response = null;
    // Set both when the primary throws and when it returns null, so either case reaches the
    // secondary URL.
    boolean retry = false;
    try {
      response = client.credentials_query(strUrl1, request);
      if (response == null) {
        retry = true;
      }
    } catch (Exception ex) {
      // This KO status survives only if the secondary query also yields no response.
      objReturn.setStatus("KO");
      objReturn.setDescription("Errore server");
      logger.error("Errore Primario");
      logger.error(ex.getMessage(), ex);
      retry = true;
    }
    // fallback sull'url secondario se il primario fallisce o non risponde
    if (retry) {
      try {
        response = client.credentials_query(strUrl2, request);
      } catch (Exception ex) {
        objReturn.setStatus("KO");
        objReturn.setDescription("Errore server");
        logger.error("Errore Secondario");
        logger.error(ex.getMessage(), ex);
      }
    }

    // A secondary response replaces the KO result left by a primary error. If both calls return
    // null without throwing, a KO result is returned.
    if(response!=null){
      // The gateway's response object itself is returned, so any KO status set on the earlier
      // object is dropped.
      objReturn = response;
    } else {
      objReturn.setStatus("KO");
      objReturn.setDescription("Errore server");
    }
    return objReturn;
  }
}
