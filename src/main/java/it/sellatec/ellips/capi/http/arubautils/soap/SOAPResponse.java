/*
 * Gives SOAP calls their own response type, which adds nothing to the HTTP response.
 */
package it.sellatec.ellips.capi.http.arubautils.soap;

import it.sellatec.ellips.capi.http.arubautils.HttpResponse;

public class SOAPResponse extends HttpResponse {

}
