/*
 * Sends signing requests to a remote A1 server and does nothing else. One of the initializeLib
 * overloads validates and stores the url, and either an injected HTTP client or circuit, timeout,
 * compression and proxy settings. openSession reads those fields to build and open an
 * A1Connection, doSign sends each SIG_DOC request over it, and closeSession or finalizeLib release
 * it. The calls must come in that order: doSign before openSession finds connection null. Apart
 * from getPrivateKey, the remaining methods throw CapiException 1004, return fixed values or do
 * nothing.
 */
package it.sellatec.ellips.capi.provider;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.SessionCredentials;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;

import it.sellatec.ellips.capi.A1.A1Connection;
import it.sellatec.ellips.capi.A1.A1Request;
import it.sellatec.ellips.capi.A1.A1Response;
import it.sellatec.ellips.capi.http.HTTP;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

/**
 * Token that delegates signing to the A1 remote server.
 */
public class A1ServerToken extends TokenSpi
{

  public static final String TOKEN_A1 = "A1ServerToken";

  /**
   * Reported through getMaxPINLen.
   */
  private static final int MAX_PIN_LENGHT = 100;
  /**
   * Reported through getMinPINLen; zero sets no lower bound on PIN length.
   */
  private static final int MIN_PIN_LENGHT = 0;
  /**
   * Only reported through getMaxRSAKeyLength and getMinRSAKeyLength; no method here checks a key
   * size against them.
   */
  private static final int MAX_RSA_KEY_LENGTH = 2048;
  private static final int MIN_RSA_KEY_LENGTH = 768;

  private static final String SERIAL_NUMBER = "0";

  /**
   * Seeded from the clock at class load. It only feeds request ids, which are not guaranteed
   * unique.
   */
  private static final Random idGenerator = new Random(new Date().getTime());

  /**
   * Set only after the string passes URL parsing in either initializeLib overload; openSession
   * hands it to A1Connection unchanged.
   */
  private String http_url = null;
  /**
   * Non-null only after initializeLib(HTTP, String), and its presence switches openSession to the
   * injected-client path. The args overload never clears it, so a later args-based init still uses
   * the earlier client.
   */
  private HTTP http = null;
  /**
   * Each openSession call creates a new one and overwrites the previous reference; finalizeLib
   * sets it back to null.
   */
  private A1Connection connection = null;
  /**
   * Sent as the circuit of every request; only the args overload changes it.
   */
  private String circuit = "CNIPA";
  /**
   * Picks "INF" over "CLR" in doSign; only the args overload sets it, and only when args[3] is
   * present.
   */
  private boolean useCompression = false;
  /**
   * Kept as strings and used only on the non-injected path of openSession, and only when both are
   * set.
   */
  private String pproxyHost = null;
  private String pproxyPort = null;
  /**
   * Proxy credentials, read as this.user in openSession, where the user parameter shadows this
   * field and goes to A1Connection instead.
   */
  private String user = null;
  private String pwd = null;
  /**
   * -1 means no timeout was given.
   */
  private int connectionTimeout = -1;

//========================================================================== capi.Token methods

  public boolean canExport(String objectID) {
    // False for every objectID, matching expCred and the object methods, which all throw.
    return false;
  }

  public boolean canImport() {
    return false;
  }

  public int canUnblock() {
    return 0;
  }

  public void changePIN(String oldPIN, String newPIN) throws CapiException {
    // 1004 is the error code every unsupported operation in this class uses.
    throw new CapiException("A1 doesn't support PIN changing", 1004);
  }

  public void changePUK(String oldPIN, String newPIN) throws CapiException {
    throw new CapiException("A1 doesn't support PUK changing", 1004);
  }

  public void closeSession() throws CapiException {
    print("Closing session");
    // A no-op when no session was opened or it is already closed.
    if(this.isSessionOpen())
        connection.close();
  }

  public void deleteObject(String label_id) throws CapiException {
    throw new CapiException("A1 doesn't support storing objects", 1004);
  }

  public byte[] doDecrypt(byte[] data, String obj_id, int msg_type) throws CapiException {
    throw new CapiException("A1 doesn't support " +
        "the Decrypt functionality", 1004);
  }

  /**
   * Needs an open session; connection is null otherwise. The data goes Base64-encoded, deflated
   * ("INF") only when compression was enabled. Any non-OK reply becomes CapiException 3010
   * carrying the server's code and message.
   */
  public byte[] doSign(byte[] data, String privateKey_id, int msg_type) throws
      CapiException {

    print("doSign alias=" + privateKey_id);
    // A null data array throws NullPointerException here, before any request is built or sent.
    print("digest len=" + data.length);
    // creo la request
    A1Request request = new A1Request();

    // Action
    request.setAction("SIG_DOC");
    // Circuit
    request.setCircuit(circuit);


//  Credential alias
    request.setCredential(privateKey_id);

    // Data
    request.setData(data);

    // Data compression
    request.setDataCompression(this.useCompression?"INF":"CLR");

    // Data encoding
    request.setDataEncoding("B64");

    // Id
    request.setId(String.valueOf(idGenerator.nextInt(100000)));

    // invio la richiesta
    A1Response response = connection.sendRequest(request);

    // Success is decided by isOK alone; the returned data is not checked for length or emptiness.
    if (!response.isOK())
      throw new CapiException("Not valid request: " + response.getResultCode() +
                              " - " + response.getResultMessage(),
                              3010);

    print("doSign returning data: " + response.getData());

    print("doSign returning data (hex): " + new String(Hex.encode(
        response.getData())));

    return response.getData();
  }

  public PrivateKey expCred(String alias) throws CapiException {
    throw new CapiException("A1 doesn't support exporting a PrivateKey",
                            1004);
  }

  public void finalizeLib() {
    try
    {
      // A failure to close is only logged, and the connection reference is dropped either way.
      closeSession();
    }
    catch (CapiException ex)
    {
      print("Error closing session: " + ex.getMessage());
    }

    // isSessionOpen is false from here on, and doSign fails until openSession runs again. The url,
    // http and other settings stay, so openSession can be called again without a new
    // initializeLib.
    connection = null;
  }

  public void genKeyPair(String alias, int keyUsage, int keySize, int keyType) throws
      CapiException {
    throw new CapiException("A1 doesn't support generating key pair",
                            1004);
  }

  public String getCert(String alias) throws CapiException {
    throw new CapiException("A1 doesn't support exporting certificates",
                            1004);
  }

  public byte[] getData(String label_id) throws CapiException {
    throw new CapiException("A1 doesn't support exporting certificates",
                            1004);
  }

  /**
   * Returns -1 instead of throwing, unlike the other storage queries.
   */
  public int getFreeSpace() throws CapiException {
    return -1;
  }

  public int getKeyLength(String key_id) throws CapiException {
    throw new CapiException("A1 doesn't support retrieving key's information",
                            1004);
  }

  public int getKeyUsage(String key_id, boolean privateKey) throws CapiException {
    throw new CapiException("A1 doesn't support retrieving key's information",
                            1004);
  }

  public String getLabel() throws CapiException {
    throw new CapiException("A1 doesn't support retrieving key's information",
                            1004);
  }

  /**
   * Fixed nine-element info array; callers depend on its order.
   */
  public String[] getLibInfo() {
    return new String[] {
        "A1", "",
        "Ellips A1 Token", "1.0",
        "Sellatec S.p.A.", "",
        "Sellatec S.p.A.", "",
        "Sellatec S.p.A."};
  }

  public int getMaxPINLen() throws CapiException {
    return MAX_PIN_LENGHT;
  }

  public int getMaxRSAKeyLength() throws CapiException {
    return MAX_RSA_KEY_LENGTH;
  }

  public int getMinPINLen() throws CapiException {
    return MIN_PIN_LENGHT
        ;
  }

  public int getMinRSAKeyLength() throws CapiException {
    return MIN_RSA_KEY_LENGTH;
  }

  public int getObjectSize(String label_id) throws CapiException {
    throw new CapiException("A1 doesn't support storing objects",
                            1004);
  }

  public byte getObjectType(String label_id) throws CapiException {
    throw new CapiException("A1 doesn't support storing objects",
                            1004);
  }

  /**
   * Makes no server call and checks nothing about the label; the key object only carries the label
   * and this token.
   */
  public PrivateKey getPrivateKey(String keyLabel) throws CapiException {
    Sellatec_PrivateKey key = new Sellatec_PrivateKey(keyLabel);
    key.setCryptoDev(this);

    return key;
  }

  public PublicKey getPublicKey(String key_id) throws CapiException {
    throw new CapiException("A1 doesn't support retrieving public keys",
                            1004);
  }

  /**
   * Every instance reports the same serial number.
   */
  public String getSerialNumber() throws CapiException {
    return SERIAL_NUMBER;
  }

  public String impCred(String alias, PrivateKey key, int keyUsage, int type) throws
      CapiException {
    throw new CapiException("A1 doesn't support importing credentials",
                            1004);
  }

  /**
   * The args layout is:
   */
  public void initializeLib(String[] args) throws CapiException {
    // Layout: args[0] url, args[1] circuit, optional args[2] timeout as an int, args[3]
    // compression flag, args[4] and args[5] proxy host and port, args[6] and args[7] proxy user
    // and password. Validation stops at the first bad value, and fields already set stay set: a
    // bad timeout throws after url and circuit are stored.
    print("initializeLib()");

    // controllo l'int_parm
    if (args == null || args.length < 2 || args[0] == null || args[1] == null) {
      // 1001 is for a missing or short array; the 1002 errors below are for values that are
      // present but invalid.
      throw new CapiException("Wrong args", 1001);
    }
   // controllo e setto url
    try {
      // si controlla la validita dell'url
      URL url = new URL(args[0]);

      // new URL throws only for malformed text or a protocol the JVM has no handler for; the
      // original string is stored, not a parsed form.
      this.http_url = args[0];

      print("A1 url: " + this.http_url);
    }
    catch (MalformedURLException ex) {
      throw new CapiException("Not valid URL: \"" + args[0] + "\"",
                              1002);
    }

    // controllo e setto il circuito da usare
    this.circuit = args[1];
    // The match is case-sensitive. On failure circuit is cleared before throwing, so the "CNIPA"
    // default is lost too.
    if (this.circuit.equals("CNIPA") || this.circuit.equals("IDENDRUS")) {
      // controllato
    }
    else {
      this.circuit = null;
      throw new CapiException("Not valid circuit: \"" + args[1] + "\"",
                              1002);
    }

    print("A1 circuit: " + this.circuit);

    if (args.length >= 3 && args[2] != null) {
      try {
        // For example, "5000" gives 5000, while "abc" gives CapiException 1002.
        connectionTimeout = Integer.parseInt(args[2]);
      }
      catch (NumberFormatException ex) {
        throw new CapiException("Not valid timeout: \"" + args[2] + "\"",
                                1002);
      }
    }
   else connectionTimeout = -1;

    print("connnection timeout: " + this.connectionTimeout);

    // A null or missing args[3] keeps useCompression at its earlier value, while timeout, proxy
    // and proxy credentials are reset when absent.
    if (args.length >= 4 && args[3] != null) {

      // Any other value, including an empty string, leaves compression off.
      this.useCompression = (args[3].equalsIgnoreCase("yes"));
    }
    print("using compression: " + (this.useCompression ? "yes": "no"));




    // Proxy
    if (args.length >= 6 && args[4] != null && args[5] != null) {

      this.pproxyHost = args[4];
      this.pproxyPort = args[5];

      print("using the proxy: " + this.pproxyHost + ":" + this.pproxyPort);
    }
    else {
      // A host without a port, or an array shorter than six, clears both fields, so a proxy from
      // an earlier call is dropped.
      this.pproxyHost = null;
       this.pproxyPort = null;

    }

    // proxy authentication
    if (args.length >= 8 && args[6] != null && args[7] != null) {

      // Stored even when no proxy host is set, but openSession uses them only when host and port
      // are both present.
      this.user = args[6];
      this.pwd = args[7];

      print("proxy authentication: " + this.user);
    }
    else {
        this.user = null;
        this.pwd = null;

    }


  }

 /**
  * Leaves circuit and compression as they were (by default "CNIPA" and off). Setting http makes
  * openSession use this client and skip the proxy and timeout fields.
  */
 public void initializeLib(HTTP http, String urlString) throws CapiException {
   print("initializeLib(http, urlString)");
      // controllo e setto url
     try {
       // si controlla la validita dell'url
       URL url = new URL(urlString);
       // Proxy and credential fields from an earlier args call stay in place, but they are ignored
       // while http is set.
       this.http_url = urlString;

       print("A1 url: " + this.http_url);
     }
     catch (MalformedURLException ex) {
       throw new CapiException("Not valid URL: \"" + urlString + "\"",
                               1002);
    }

    // The timeout is reset, so a value from an earlier args-based init does not survive.
    this.connectionTimeout = -1;
    // Passing null here sends openSession down the args-based path with the earlier proxy fields
    // and a timeout of -1.
    this.http=http;
  }


  /**
   * The flag is ignored, so this behaves exactly like initializeLib(args).
   */
  public void initializeLib(String[] args, boolean tokenSoftSia) throws
      CapiException {
    print("initializeLib() with tokenSoftSia parameter");
    this.initializeLib(args);

  }

  public void instCert(String alias, Certificate cert, boolean overwrite, boolean trustedCert
                ) throws CapiException {
    throw new CapiException("A1 doesn't support installing certificates",
                            1004);
  }

  /**
   * Needs both a connection object and its own open flag, so it is false before any openSession
   * and after finalizeLib.
   */
  public boolean isSessionOpen() throws CapiException {
     return connection != null && connection.isOpened();
  }

  /**
   * True on every call, with no check against the server.
   */
  public boolean isTokenInserted() throws CapiException {
    return true;
  }

   public String[] listObjects(String alias, byte objType) throws CapiException {
    throw new CapiException("A1 doesn't support storing objects",
                            1004);
  }

   public void openSession(boolean readWrite, String user) throws CapiException {
    print("Opening session");
    // With an injected client, readWrite and user are not passed on, and the proxy fields are
    // ignored.
    if(this.http!=null)
    {
      // The readWrite and user arguments are not used on this path. If open throws, connection
      // still holds the unopened object, and isSessionOpen then depends on its isOpened.
      connection = new A1Connection(http, this.http_url);
      connection.open();
      return;
    }

    // The user argument of this method, not the proxy user field, goes to A1Connection with the
    // timeout, which is -1 when none was given.
    connection = new A1Connection(this.http_url, user, this.connectionTimeout);

    // Proxy authentication is used only when both user and pwd are set.
    if (this.pproxyHost != null && this.pproxyPort != null) {
      if (this.user != null && this.pwd != null) {
        connection.useProxy(this.pproxyHost, this.pproxyPort, this.user, this.pwd);
      }
      else {
        connection.useProxy(this.pproxyHost, this.pproxyPort);
      }
    }


    connection.open();
  }

  public void openSessionAuthPath(boolean readWrite) throws CapiException {
       throw new CapiException(
          "authentication path not supported",
          1004
      );


  }

 public void openPublicSession() throws CapiException {
   throw new CapiException(
        "openPublicSession not supported",
        1004
    );

 }

void print(String text) {
  // Output appears only when debug logging is on.
    Trace.getLogger("A1ServerToken").debug("[A1ServerToken] " + text);
 }

  public void renameObject(String obj_old, String obj_new, int msg_type) throws
      CapiException {
    throw new CapiException("A1 doesn't support storing objects",
                            1004);
  }


  public void setCert(String alias, byte[] cert, int msgType, boolean overwrite) throws
      CapiException {
    throw new CapiException(
        "A1 doesn't support setting certificates into the token",
        1004);
  }

  public void setData(String label_id, byte[] data, int priv) throws CapiException {
    throw new CapiException("A1 doesn't support storing genric data",
                            1004);
  }
  public void unblockPIN(String puk, String pin) throws CapiException {
    throw new CapiException("A1 doesn't support unblocking",
                            1004);
  }

  /**
   * Throws rather than returning false, so this cannot be used to probe for a credential.
   */
  @Override
  public boolean exist(String obType) throws CapiException {
        throw new CapiException("A1 doesn't support checking for credential existence",
                            1004);
  }

  @Override
  public String generateID(String[] certArray) {
     // Uses the first entry as the ID; a null or empty array throws.
     return certArray[0];
  }

    /**
     * Unlike the two-argument openSession, this creates no connection, so a doSign afterward still
     * finds connection null.
     */
    @Override
    public void openSession(boolean asSO, String pin, int slot) throws CapiException {
    }

    /**
     * Returns null instead of a name, as getObjectID does below.
     */
    @Override
    public String getLibName() {
        return null;
    }

    @Override
    public String getObjectID(String alias) throws CapiException {
        return null;
    }

    /**
     * Does nothing, while the other setCert overload throws 1004.
     */
    @Override
    public void setCert(String alias, Certificate cert, int mode, byte[] id, boolean ckapriv) throws CapiException {
    }

    @Override
    public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {
    }

  // The members below complete the provider TokenSpi; the A1 server offers none of them.

  @Override
  public void initializeLib(TokenParameters parameters) throws CapiException {
    throw new CapiException("A1 doesn't support token parameters", 1004);
  }

  @Override
  public String installCertificate(Certificate cert) throws CapiException {
    throw new CapiException("A1 doesn't support installing certificates", 1004);
  }

  @Override
  public void genKeyPair(String alias, KeyAlgo algo, int keyUsage, int keySize, int keyType) throws CapiException {
    throw new CapiException("A1 doesn't support generating key pair", 1004);
  }

  @Override
  public boolean requiredExtendedAuth() {
    // False agrees with openSessionWithExtendedAuth, which always throws 1004.
    return false;
  }

  @Override
  public SessionCredentials openSessionWithExtendedAuth(boolean readWrite, String pin, ExtendedCredentials cred) throws CapiException {
    throw new CapiException("authentication path not supported", 1004);
  }

  @Override
  public void resetToken(String newPin) throws CapiException {
    throw new CapiException("A1 doesn't support resetting the token", 1004);
  }

  @Override
  public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey publicKey, PrivateKey privateKey) throws Exception {
    // The signature allows any Exception, but the body throws CapiException 1004, as the certReq
    // overloads do.
    throw new CapiException("A1 doesn't support certificate requests", 1004);
  }

  @Override
  public String certReq(X500Name subject, PublicKey publicKey, PrivateKey privateKey, String signAlgo) throws CapiException {
    throw new CapiException("A1 doesn't support certificate requests", 1004);
  }

  @Override
  public String certReq(X500Name subject, PublicKey publicKey, PrivateKey privateKey, Provider prov) throws CapiException {
    throw new CapiException("A1 doesn't support certificate requests", 1004);
  }

  @Override
  public String certReq(String alias, X500Name subject) throws CapiException {
    throw new CapiException("A1 doesn't support certificate requests", 1004);
  }

  @Override
  public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo algo, int keyLength, String keyId, GeneralNames[] exts, String subjectName) throws CapiException {
    throw new CapiException("A1 doesn't support certificate requests", 1004);
  }

}
