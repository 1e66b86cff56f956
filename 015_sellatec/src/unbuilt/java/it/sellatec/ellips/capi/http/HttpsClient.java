/*
 * Sets up an HTTPS client whose secure sockets come from a factory backed by a certificate store
 * and an optional trust callback, and registers that factory with Commons HttpClient. The
 * convenience constructors all reach the (CertDB, port, trust manager) constructor, building a
 * CertDB from a name and PIN when none is given and defaulting to port 443 and a null trust
 * manager. That constructor builds the socket factory, turns on tracing when the inherited
 * httpdebug flag is set, and registers the protocol under the name computed once in the static
 * initializer.
 */
package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.certdb.CertDB;

import org.apache.commons.httpclient.protocol.Protocol;

public class HttpsClient extends HTTP {

  /**
   * Built in the full constructor from certDB and trustManager, and handed to the registered
   * Protocol.
   */
  SellatecSSLProtocolSocketFactory socketFactory = null;
  private CertDB certDB = null;
  private String hostName = null;
  private int port = 443;
  private HttpsTrustManagerInterface trustManager = null;

	/**
	 * Set once at class load and used as the scheme name when the socket factory is registered.
	 */
	private static String protocolName;

  static {
    // decode the protocol name (XOR with a 5-char rolling key)
    char[] chars = "".toCharArray();
    // The key depends only on the index mod 5, for example index 7 gives 7 % 5 = 2 and uses the
    // third key, and each char is replaced in place.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 83;
          break;
        case 1:
          key = 64;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 19;
          break;
        default:
          key = 59;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    protocolName = new String(chars).intern();
  }
  
  public HttpsClient(String dbName, String pinCode) throws CapiException {
    this(new CertDB(dbName, pinCode, false), 443);
  }

  public HttpsClient(String dbName, String pinCode, int port) throws CapiException {
    this(new CertDB(dbName, pinCode, false), port, null);
  }

  public HttpsClient(String dbName, String pinCode, int port, HttpsTrustManagerInterface trustManager) throws CapiException {
    this(new CertDB(dbName, pinCode, false), port, trustManager);
  }

  public HttpsClient(String dbName, String pinCode, HttpsTrustManagerInterface trustManager) throws CapiException {
    this(new CertDB(dbName, pinCode, false), 443, trustManager);
  }

  public HttpsClient(CertDB certDB, int port) throws CapiException {
    this(certDB, port, null);
  }

  public HttpsClient(CertDB certDB) throws CapiException {
    this(certDB, 443, null);
  }

  public HttpsClient(CertDB certDB, HttpsTrustManagerInterface trustManager) throws CapiException {
    this(certDB, 443, trustManager);
  }

  public HttpsClient(CertDB certDB, int port, HttpsTrustManagerInterface trustManager) throws CapiException {
    this.certDB = certDB;
    this.port = port;
    this.trustManager = trustManager;
    this.socketFactory = new SellatecSSLProtocolSocketFactory(this.certDB, this.trustManager);
    // The trust manager's trace is switched on through the class, while the factory's trace is set
    // on this instance only.
    if (httpdebug) {
	SellatecTrustManager.setTrace(true);
	socketFactory.setTrace(true);
    }
    Protocol addtheSecureprotocol = new Protocol(protocolName, this.socketFactory, this.port);
    // Protocol keeps registrations in a static table, so this registration is process-wide and a
    // later client using the same name replaces it.
    Protocol.registerProtocol(protocolName, addtheSecureprotocol);
  }

  /**
   * Returns the store passed in, or the one the constructor built from the name and PIN.
   */
  public CertDB getCDB() {
    return this.certDB;
  }

}
