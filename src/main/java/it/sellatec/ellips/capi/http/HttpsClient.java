/*
 * Holds a CertDB and an optional trust-manager interface, and registers an "https" protocol whose
 * sockets come from a SellatecSSLProtocolSocketFactory built from them. Every constructor ends in
 * the (CertDB, port, tmi) one, with port 443 and a null tmi as defaults. Path-and-PIN constructors
 * open the CertDB first. Registration goes through commons-httpclient's static Protocol registry,
 * so the latest client replaces the https handler for the whole process.
 */
package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.certdb.CertDB;

import org.apache.commons.httpclient.protocol.Protocol;

public class HttpsClient extends HTTP {
  /**
   * SocketFactory based on CertDB and TrustManager
   */
  SellatecSSLProtocolSocketFactory actSSLProtocolSocketFactory = null;
  /**
   * CertDB used for SocketFactory
   */
  private CertDB cdb = null;
  private String url = null;
  /**
   * Port registered for the https protocol
   */
  private int httpsport = 443;
  /**
   * Interface HttpsTrustManagerInterface
   */
  private HttpsTrustManagerInterface tmi = null;

  public HttpsClient(String cdbPath, String cdbPin) throws CapiException {
    // Goes through the two-argument CertDB constructor, which passes a null trust-manager
    // interface.
    this(new CertDB(cdbPath, cdbPin, false), 443);
  }

  public HttpsClient(String cdbPath, String cdbPin, int httpsPort) throws CapiException {
    this(new CertDB(cdbPath, cdbPin, false), httpsPort, null);
  }

  public HttpsClient(String cdbPath, String cdbPin, int httpsPort, HttpsTrustManagerInterface tmi) throws CapiException {
    this(new CertDB(cdbPath, cdbPin, false), httpsPort, tmi);
  }

  public HttpsClient(String cdbPath, String cdbPin, HttpsTrustManagerInterface tmi) throws CapiException {
    this(new CertDB(cdbPath, cdbPin, false), 443, tmi);
  }

  public HttpsClient(CertDB cdb, int protocolPort) throws CapiException {
    this(cdb, protocolPort, null);
  }

  public HttpsClient(CertDB cdb) throws CapiException {
    this(cdb, 443, null);
  }

  public HttpsClient(CertDB cdb, HttpsTrustManagerInterface tmi) throws CapiException {
    this(cdb, 443, tmi);
  }

  public HttpsClient(CertDB cdb, int protocolPort, HttpsTrustManagerInterface tmi) throws CapiException {
    super();
    this.cdb = cdb;
    this.httpsport = protocolPort;
    this.tmi = tmi;
    actSSLProtocolSocketFactory = new SellatecSSLProtocolSocketFactory(this.cdb, this.tmi);
    // Both setTrace calls are static, so tracing stays on for every factory and trust manager
    // afterwards.
    if (httpdebug) {
      SellatecTrustManager.setTrace(true);
      SellatecSSLProtocolSocketFactory.setTrace(true);
    }
    Protocol.registerProtocol("https", new Protocol("https", actSSLProtocolSocketFactory, httpsport));
    // HTTP's constructor runs before these fields are set, so the trust store is given here.
    if (this.cdb != null) {
      client.setTrustStore(this.cdb, this.tmi);
    }
  }

  /**
   * May return null when the client was built with a null CertDB. HttpOCSPClient then cannot look
   * up issuers.
   */
  public CertDB getCDB() {
    return cdb;
  }

  public HttpsTrustManagerInterface getTmi() {
    return tmi;
  }
}
