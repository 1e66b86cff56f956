/*
 * Callback contract for supplying proxy credentials for a host, realm and protocol, optionally
 * with the requested URL.
 */
package it.sellatec.ellips.capi.http.arubautils;

import java.net.PasswordAuthentication;

public interface ProxyAutenticator {
    public PasswordAuthentication getAuth(String host, String realm, String prot);

    public PasswordAuthentication getAuth(String host, String realm, String prot, String url);
}
