/*
 * Builds OCSP requests for a certificate, posts them to a responder through the inherited HTTP
 * client, and decodes and checks the answer. sendOCSPRequest drives one exchange:
 * createOCSPRequest builds the request from subject and issuer certificates, doPost sends its
 * encoded bytes, and parseOCSPResponse decodes the reply and calls verifyOCSPResponse to match the
 * certificate ID and trust the signer. The ocspRequest, ocspResponse and basicOCSPResponse fields
 * carry state from parseOCSPResponse into verifyOCSPResponse, so calls on one instance must not
 * overlap. When saving is enabled, request and response bytes are also written to files in
 * ocspFileDir. main is a command-line driver for a single check.
 */
package it.sellatec.ellips.capi.http;


import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import zalmeno.validator.x509status.ocsp.OCSPRequest;

/**
 * Adds OCSP request building, response checking and optional file saving on top of the HTTPS
 * client, whose CertDB is used to find issuers.
 */
public class HttpOCSPClient extends HttpsClient
{
  /**
   * The separator for file paths.
   */
  private static final String FILE_SEP = System.getProperty("file.separator");

  /**
   * The directory with the OCSP Requests and Responses
   */
  private String ocspFileDir = System.getProperty("user.dir");

  /**
   * The OCSP Request
   */
  private OCSPRequest ocspRequest;

  /**
   * The OCSP Response
   */
  private OcspResponse ocspResponse;

  /**
   * The Bouncy Castle BasicOCSPResponse
   */
  private BasicOCSPResp basicOCSPResponse;

  /**
   * This certificate is the chain of the subject certificate
   */
  private CertDBItem[] caCerts = null;

  /**
   * OCSP Request and Response are saved in files if true
   */
  private boolean saveOCSPRequestAndResponse = false;
//--------------------------- Constructor Methods -----------------------------
  public HttpOCSPClient(String cdbPath, String cdbPin) throws CapiException {
    super(cdbPath, cdbPin);
  }

  public HttpOCSPClient(String cdbPath, String cdbPin, HttpsTrustManagerInterface tmi) throws CapiException {
    super(cdbPath, cdbPin, tmi);
  }

  public HttpOCSPClient(CertDB cdb) throws CapiException {
    super(cdb);
  }

  public HttpOCSPClient(CertDB cdb, HttpsTrustManagerInterface tmi) throws CapiException {
    super(cdb, tmi);
  }

  /**
   * Sets the directory used for saved request and response files, which only matters after
   * saveOCSPRequestAndResponse(true).
   */
  public void setCRLDirPath(String dirPath)
  {
    ocspFileDir = dirPath;
  }

  /**
   * Set if OCSP Request and OCSP Response will be saved as the same name as subject certificate with extensions .ORQ and .ORS.
   * Warning!!! spurious files will created into directory.
   * @param toBeSaved true if OCSP Request and OCSP Response will be saved in ocspFileDir directory
   */
  public void saveOCSPRequestAndResponse(boolean toBeSaved)
  {
    saveOCSPRequestAndResponse = toBeSaved;
  }

  /**
   * Finds the issuer and then delegates to the X509Certificate overload. If the issuer name equals
   * the subject name, the certificate is used as its own issuer. Otherwise the CertDB chain
   * supplies the issuer, and OCSPException is thrown when there is no CertDB or the chain is
   * empty.
   */
  public OCSPRequest createOCSPRequest(byte[] subjectCert, boolean addNonce, boolean requestCertIncluded) throws OCSPException, CapiException, CertificateException
  {
    X509Certificate subCert = new Certificate(subjectCert).getInternalCert();
    X509Certificate caCert = null;

    // Only the names decide the self-signed case; no signature is checked here.
    if (subCert.getIssuerDN().equals(subCert.getSubjectDN()))
    {
      if (httpdebug) { print("self signed cert ..."); }
      caCert = subCert;
      return createOCSPRequest(subCert, caCert, addNonce, requestCertIncluded);
    }
    else
    {
      if (httpdebug) { print("NOT self signed cert ... searching in certdb ..."); }
      caCert = null;

      CertDB cdb = getCDB();
      if (cdb == null)
      {
        throw new OCSPException("no cdb -> no issuer found");
      }
      CertDBItem[] certDBItems = null;
      try
      {
        certDBItems = cdb.verify(subjectCert);
      }
      catch (CertDBException cdbe)
      {
        // The chain carried by the exception is used instead, so a failed CertDB verification does
        // not by itself stop the request from being built.
        certDBItems = cdbe.getChain();
      }
      if (certDBItems == null || certDBItems.length == 0)
      {
        throw new OCSPException("No issuer found in cdb");
      }
      // The first chain entry is taken as the issuer.
      Certificate ca = new Certificate(certDBItems[0].getCert(true));
      caCert = ca.getInternalCert();

      return createOCSPRequest(subCert, caCert, addNonce, requestCertIncluded);

    }
  }


  /**
   * Builds an unsigned request. OCSPRequest takes the accept-basic flag (given requestCertIncluded)
   * before the nonce flag, the opposite order from this method's parameters.
   */
  public OCSPRequest createOCSPRequest(X509Certificate subCert, X509Certificate caCert, boolean addNonce, boolean requestCertIncluded) throws OCSPException, CapiException, CertificateException
  {
    OCSPRequest ocspRequest = null;


    try
    {
      ocspRequest = new OCSPRequest(subCert, caCert, requestCertIncluded, addNonce);
    }
    catch (Exception e)
    {
      // Any construction failure becomes an OCSPException that keeps the original as its cause.
      throw new OCSPException("OCSP request not built: " + e.getMessage(), e);
    }

    if (httpdebug) { print("Unsigned request created"); }

    return ocspRequest;
  }

  /**
   * Order: parse, require a basic response, require status 0, store, verify signer and certificate
   * ID, require a single response, require the request's nonce if the response carries one. Every
   * failure is rethrown as an OCSPException carrying only the message.
   */
  public OcspResponse parseOCSPResponse(OCSPRequest ocspRequest, byte[] ocspResponseBytes) throws OCSPException
  {

    try
    {
      ocspRequest.getSubjectCert();
      // This issuer is the key tried when the response includes no certificates, and the CA a
      // delegated responder must be issued by.
      X509Certificate caCert = ocspRequest.getIssuerCert();

      OCSPResp ocspResponse = null;

      //parse
      try
      {
        ocspResponse = new OCSPResp(ocspResponseBytes);
      }
      catch (Exception ex)
      {
        if (httpdebug) { print("ASN1Object cannot be parsed or the response status is invalid"); }
        // Both bad encoding and an invalid status end here with a generic message, and the cause
        // is not kept.
        throw new OCSPException("OCSP response parsing error");
      }

      //check
      CertificateID reqCert = ocspRequest.getReqCert();

      // Bouncy Castle returns null when the response has no body, as with error statuses. So a
      // tryLater reply (status 3) reports its name and number here rather than in the later status
      // check.
      BasicOCSPResp basicOCSPResp = (BasicOCSPResp) ocspResponse.getResponseObject();
      if (basicOCSPResp == null)
      {
        int respStatus = ocspResponse.getStatus();
        print("responseStatus: " + respStatus);
        String respStatusString = OcspResponse.getResponseStatusName(respStatus);
        throw new OCSPException("OCSP responder error: status " + respStatusString + " (" + respStatus + ")");
      }

      // A body with a non-zero status is still rejected, so only status 0 with a basic response
      // continues.
      int responseStatus = ocspResponse.getStatus();
      String responseStatusString = OcspResponse.getResponseStatusName(responseStatus);
      // 0 means successful
      if (responseStatus != 0)
      {
        if (httpdebug) { print("Not successful; got response status: " + responseStatusString); }
        throw new OCSPException("OCSP responder error: status " + responseStatusString + " (" + responseStatus + ")");
      }

      // Must be stored before verifyOCSPResponse, which reads this.ocspRequest, this.ocspResponse and
      // this.basicOCSPResponse instead of taking them as arguments.
      this.ocspRequest = ocspRequest;
      this.ocspResponse = new OcspResponse(ocspResponse, reqCert);
      if (httpdebug) { print("Successful OCSP response: -------->"); }

      this.basicOCSPResponse = this.ocspResponse.getBasicOcspResponse();

      // verify OCSPResp
      verifyOCSPResponse(caCert);
      SingleResp singleResp = null;
      singleResp = this.ocspResponse.getSingleResponse();
      if (singleResp == null)
      {
        if (httpdebug) { print("No response got for our request!"); }
        throw new OCSPException("OCSP singleResponse not present");
      }
      // A responder may leave the nonce out; a nonce other than the request's is an old answer.
      byte[] responseNonce = this.ocspResponse.getNonce();
      if (responseNonce != null && ocspRequest.getNonce() != null && !Arrays.equals(responseNonce, ocspRequest.getNonce()))
      {
        if (httpdebug) { print("Response nonce doesn't match request nonce"); }
        throw new OCSPException("OCSP nonce values do not match");
      }

//OK
      return this.ocspResponse;
    }
    catch (CertDBException ex2)
    {
      if (httpdebug) { print("CertDBException: " + ex2.getMessage()); }
      // Only CertDB failures get a prefix. Every other exception, including the OCSPExceptions
      // thrown above, is rewrapped by the next catch with just its message.
      throw new OCSPException("Error verifying cert in certDB: " + ex2.getMessage());
    }
    catch (Exception e)
    {
      if (httpdebug) { print("Exception: " + e.getMessage()); }
      throw new OCSPException(e.getMessage());
    }
  }

  /**
   * Extracts and returns the certificate that signed the response, if any.
   * @return the signer certificate. If the response includes no certificates, this method returns the issuer certificate when it verifies the signature
   * @throws OCSPException
   * @throws InvalidKeyException
   * @throws SignatureException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws Exception
   */
  private X509Certificate getSignerOCSPResponse(BasicOCSPResp basicOCSPResponse, X509Certificate caCert) throws OCSPException, InvalidKeyException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException, Exception, org.bouncycastle.cert.ocsp.OCSPException
  {
    if (httpdebug) { print("getting signer cert from response ... "); }
    // Bouncy Castle gives an empty array, not null, when the response carries no certificates.
    X509CertificateHolder[] certChain = basicOCSPResponse.getCerts();

    // When certificates are included, the issuer key is never tried, even if none of the
    // certificates verifies.
    if (certChain.length > 0)
    {
      if (httpdebug) { print("Certs chain included; trying with issuer cert..."); }
      JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
      boolean responseVerified = false;
      // Each included certificate is tried in order, and the first whose key verifies the
      // signature is returned. Per-certificate errors are logged and skipped, and the method
      // throws only after all have failed.
      for (int i=0; i < certChain.length; i++)
      {
        try
        {
          // Building the verifier with the "BC" provider requires Bouncy Castle to be registered
          // in Security, which main does.
          responseVerified = basicOCSPResponse.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(certChain[i]));
          if (responseVerified)
          {
            // The returned certificate has only proved that it produced the signature.
            // verifyOCSPResponse then decides whether it is allowed to sign.
            return certConverter.setProvider("BC").getCertificate(certChain[i]);
          }
        }
        catch (Exception e)
        {
          if (httpdebug) { print("Failed verifying basicOcspResponse with cert: " + certChain[i].toString() + " " + e.getMessage()); }
        }
      }
      throw new OCSPException("Failed basicOCSPResponse verify");
    }
    else
    {
      if (httpdebug) { print("Certs not included; trying with issuer cert..."); }
      // On success the issuer object itself is returned, so verifyOCSPResponse's equality test
      // takes the issuer branch.
      if (basicOCSPResponse.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(caCert.getPublicKey())))
      {
        return caCert;
      }
      else
      {
        throw new OCSPException("Failed basicOCSPResponse verify with issuer certificate");
      }
    }
  }

  /**
   * Check if ocsSigningCert include extension id-kp-OCSPSigning -> 1.3.6.1.5.5.7.3.9
   * @param ocspSigningCert the server certificate
   * @return true if the certificate has the extension
   * @throws Exception
   */
  private boolean hasOCSPSigning(X509Certificate ocspSigningCert) throws Exception
  {
    if (httpdebug) { print("searching id-kp-OCSPSigning ... "); }
    // The JDK returns null when the certificate has no extended key usage extension.
    List extendedKeyUsage = ocspSigningCert.getExtendedKeyUsage();
    if (extendedKeyUsage == null)
    {
      return false;
    }
    if (extendedKeyUsage.size() == 0)
    {
      return false;
    }
    String[] ekus = new String[extendedKeyUsage.size()];
    for (int i=0; i < extendedKeyUsage.size(); i++)
    {
      ekus[i] = (String) extendedKeyUsage.get(i);
      // The dotted OID strings are compared, so a match is exact string equality with the OCSP
      // signing purpose.
      if ( ekus[i].compareTo(KeyPurposeId.id_kp_OCSPSigning.getId()) == 0)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Order: the response must be about the requested certificate, its signature must verify, then
   * the signer must be the issuer or an authorised delegate. A delegate needs the OCSP signing
   * usage and must be signed by the issuer.
   */
  private void verifyOCSPResponse(X509Certificate issuerCert) throws CertDBException, OCSPException, Exception
  {
    if (httpdebug) { print("----init verifyOCSPResponse----"); }

    if (httpdebug) { print("getting singleResponse..."); }

    SingleResp singleResponse = this.ocspResponse.getSingleResponse();

    if (httpdebug) { print("done..."); }

    CertificateID respCertificateID = singleResponse.getCertID();
    // Reads the request held in the ocspRequest field, which parseOCSPResponse sets before calling this.
    CertificateID reqCertificateID = this.ocspRequest.getReqCert();

    // Bouncy Castle compares the whole ID structure, including the hash algorithm. A response that
    // hashes the same certificate with a different algorithm from the request therefore fails
    // here.
    if (!respCertificateID.equals(reqCertificateID) )
    {
      if (httpdebug) { print("Request certificate doesn't match response certificate"); }
      throw new OCSPException("OCSP singleResponse no match request certificate");
    }

    X509Certificate signerCert = null;

    if (httpdebug) { print("getting signer certificate..."); }
    try
    {
      // The four checked exceptions become OCSPExceptions named after their type, and any other
      // exception propagates to parseOCSPResponse unchanged.
      signerCert = getSignerOCSPResponse(this.basicOCSPResponse, issuerCert);
    }
    catch (NoSuchAlgorithmException e)
    {
      if (httpdebug) { print("Failed during verifying BasicOcspResponse" + e.getMessage()); }
      throw new OCSPException("OCSP basicOcspResponse NoSuchAlgorithmException");
    }
    catch (InvalidKeyException e)
    {
      if (httpdebug) { print("Failed during verifying BasicOcspResponse" + e.getMessage()); }
      throw new OCSPException("OCSP basicOcspResponse InvalidKeyException");
    }
    catch (SignatureException e)
    {
      if (httpdebug) { print("Failed during verifying BasicOcspResponse" + e.getMessage()); }
      throw new OCSPException("OCSP basicOcspResponse SignatureException");
    }
    catch (OCSPException e)
    {
      if (httpdebug) { print("Failed during verifying BasicOcspResponse" + e.getMessage()); }
      throw new OCSPException("OCSP basicOcspResponse OCSPException");
    }

    if (signerCert == null)
    {
      throw new OCSPException("OCSP singleResponse cert not inside");
    }
    if (httpdebug) { print("...done"); }

//check
    if (signerCert.equals(issuerCert))
    {
      // X509Certificate equality compares the encoded forms, so the signer must be exactly the
      // issuer certificate.
      if (httpdebug) { print("Signature validated by the issuer cert"); }
      return;
    }
    else
    {
      boolean validForOcsp = false;
      if (httpdebug) { print("Signature not validated by the issuer cert; checking authorization ..."); }
      // The signing usage is required even when the delegate was signed by the issuer.
      validForOcsp = hasOCSPSigning(signerCert);
      if (!validForOcsp)
      {
        throw new OCSPException("OCSP responder certificate is not trusted");
      }
      // The cheap name comparison runs before the signature check, and both must pass for a
      // delegate to be accepted.
      if (signerCert.getIssuerDN().equals(issuerCert.getSubjectDN()) && isIssuedBy(signerCert, issuerCert))
      {
        if (httpdebug) { print("Responder certificate issued by the issuer cert"); }
        return;
      }
      // a delegated responder must be issued by the CA that issued the checked certificate
      throw new OCSPException("OCSP responder certificate is not trusted");
    }
  }

  /**
   * Reports whether the issuer's public key verifies the certificate's signature. Any exception,
   * whether a bad signature, wrong key type or missing algorithm, counts as false.
   */
  private boolean isIssuedBy(X509Certificate cert, X509Certificate issuerCert)
  {
    try
    {
      cert.verify(issuerCert.getPublicKey());
      return true;
    }
    catch (Exception e)
    {
      if (httpdebug) { print("Responder certificate not signed by the issuer cert: " + e.getMessage()); }
      return false;
    }
  }

  /**
   * Logs at debug level to the "HTTP" logger with a class prefix. It does not check httpdebug
   * itself, so callers gate it.
   */
  private static void print(String str)
  {
    Trace.getLogger("HTTP").debug("[HttpOCSPClient] " + str);
  }

  /**
   * A timeout of 0 leaves the post timeout as already configured.
   */
  public OcspResponse sendOCSPRequest(String url, Certificate certificate, Certificate signerCert) throws CapiException, OCSPException
  {
    return sendOCSPRequest(url, 0, certificate, signerCert);
  }

  /**
   * The signerCert argument is passed as the issuer certificate of the request. Network failures
   * surface as CapiException, and request or response problems as OCSPException.
   */
  public OcspResponse sendOCSPRequest(String url, int timeOutMillis, Certificate certificate, Certificate signerCert) throws CapiException, OCSPException
  {
    // Cleared first so a failed exchange does not leave an earlier response in the field.
    ocspResponse = null;

    if (httpdebug) { print("Creating encoded unsigned OCSP request"); }
    try
    {
      // Both certificates are rebuilt from their encoded bytes to get X509 forms, and the nonce
      // and the other request flag are both set true.
      ocspRequest = createOCSPRequest(new Certificate(certificate.getEncoded().getBytes()).getInternalCert(),
                                      new Certificate(signerCert.getEncoded().getBytes()).getInternalCert(),
                                      true, true);
    }
    catch(Exception e)
    {
      if (httpdebug) { print("[sendOCSPRequest] OCSP Download error: " + e.getMessage()); }
      // The cause and its message are dropped; the detail appears only in the debug log.
      throw new OCSPException("Ocsp Request creation failed");
    }

    byte [] ocspReq = ocspRequest.getEncodedOCSPReq();

    String pattern = "yyyy.MM.dd_HH.mm.ss";
    // One timestamp is shared by the request and response file names so the pair can be matched.
    // Two requests for the same certificate within one second get the same names.
    Date now = new Date();
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    String fileName = null;

    if (saveOCSPRequestAndResponse)
    {
      // The name joins the directory, the certificate name passed through Utils.getValidFilename,
      // an "_OCSPREQ_" marker, the timestamp and the ".ORQ" extension.
      fileName = ocspFileDir + FILE_SEP + Utils.getValidFilename(certificate.getName()) + "_OCSPREQ_" + simpleDateFormat.format(now) + ".ORQ";
      if (httpdebug) { print("ocspRequest filename = " + fileName); }
      Util.saveToFile(ocspReq, fileName);
    }

    if (httpdebug) { print("doPost request to " + url); }
    String ocspReqType = "application/ocsp-request";
    String ocspRespType = "application/ocsp-response";
    byte[] ocspResp = null;

    try
    {

      if (timeOutMillis != 0)
      {
        setPostTimeOut(timeOutMillis);
      }
      // Asks for the OCSP response media type, while the body is posted as
      // application/ocsp-request.
      setPostAccept(ocspRespType);
      String respFileName = null;

      if (saveOCSPRequestAndResponse)
      {
        respFileName = ocspFileDir + FILE_SEP + Utils.getValidFilename(certificate.getName()) + "_OCSPRESP_" + simpleDateFormat.format(now) + ".ORS";
        if (httpdebug) { print("ocspResponse filename = " + respFileName); }
      }

      // The response file name, or null when saving is off, is handed to doPost rather than
      // written here.
      ocspResp = doPost(url, ocspReqType, new ByteArrayInputStream(ocspReq), (respFileName != null ? respFileName : null));

    }
    catch(SecurityException e)
    {
      if (httpdebug) { Trace.getLogger("HTTP").debug(e.getMessage(), e); }
      if (httpdebug) { print("[sendOCSPRequest] SecurityException: " + e.getMessage()); }
      // Security failures map to error code 31008 and lose their message.
      throw new CapiException("Security Exception", 31008);
    }
    catch(CapiException e)  //NETWORK
    {
      if (httpdebug) { Trace.getLogger("HTTP").debug(e.getMessage(), e); }
      // Error code 91006 passes through unchanged. Every other CapiException is rewrapped with
      // code 31008 and keeps its message.
      if (e.getErrorCode() == 91006)
      {
        throw e;
      }
      if (httpdebug) { print("[sendOCSPRequest] CapiException: " + e.getMessage()); }
      throw new CapiException(e.getMessage(), 31008);
    }
    catch (Exception e)  //NETWORK
    {
      if (httpdebug) { Trace.getLogger("HTTP").debug(e.getMessage(), e); }
      if (httpdebug) { print("[sendOCSPRequest] Exception: " + e.getMessage()); }
      // Any other failure also maps to 31008, with a fixed message.
      throw new CapiException("General exception", 31008);
    }

    if (httpdebug) { print("doPost ? Done. "); }
    if (httpdebug) { print("Parse response: "); }
    // parseOCSPResponse also overwrites the ocspRequest field and returns the same object it
    // stores.
    ocspResponse = this.parseOCSPResponse(ocspRequest, ocspResp);
    if (ocspResponse == null)
    {
      if (httpdebug) { print("[sendOCSPRequest] No singleResponse into OCSPresponse"); }
      throw new OCSPException("OCSP singleResponse not present");
    }

    return ocspResponse;
  }

  /**
   * Runs one OCSP check from the command line. Too few arguments exit with -1, and any failure
   * exits with 1.
   */
  public static void main(String[] args)
  {

    if (args.length < 4)
    {
      System.out.println("Usage: HttpOCSPClient <responder url> <CertDBpath> <CertDB PIN> <cert file> [<issuer cert file>]");
      System.exit(-1);
    }

    String responderUrl = args[0];
    String cdbPath = args[1];
    String cdbPin = args[2];
    String certFile = args[3];
    String issuerCertFile = (args.length > 4 ? args[4] : null);
    // A sixth argument of any value turns tracing on.
    boolean doTrace = (args.length > 5 ? true : false);

    if (doTrace)
    {
      // httpdebug is static, so this enables debug output for every client in the process.
      httpdebug = true;
    }

    String jversion = System.getProperty("java.version");
    System.out.println("java.version is " + jversion);
    // Only JDK 1.3 runtimes get the SunJSSE provider added explicitly.
    if (jversion.startsWith("1.3"))
    {
//For JDK 1.3
      Security.addProvider(Security.getProvider("SunJSSE"));
    }
    // The response signature is checked with the "BC" provider.
    Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());

    // Without an issuer file the issuer is taken from the CertDB chain, as createOCSPRequest does.
    try
    {
      HttpOCSPClient client = new HttpOCSPClient(cdbPath, cdbPin);
      byte[] certBytes = Util.readFile(certFile);
      Certificate issuer = null;
      if (issuerCertFile != null)
      {
        issuer = new Certificate(Util.readFile(issuerCertFile));
      }
      else
      {
        CertDBItem[] chain = null;
        try
        {
          // The same fallback as createOCSPRequest: a chain carried by a CertDB failure is still
          // used, and its first entry becomes the issuer.
          chain = client.getCDB().verify(certBytes);
        }
        catch (CertDBException cdbe)
        {
          chain = cdbe.getChain();
        }
        if (chain == null || chain.length == 0)
        {
          System.out.println("No issuer found in cdb");
          System.exit(1);
        }
        issuer = new Certificate(chain[0].getCert(true));
      }
      // The issuer goes in the signerCert position, which sendOCSPRequest uses as the request's
      // issuer.
      OcspResponse resp = client.sendOCSPRequest(responderUrl, new Certificate(certBytes), issuer);
      System.out.println("OCSP certificate status: " + resp.getCertStatusName() + ", produced at " + resp.getProducedAt());
    }
    catch (Exception e)
    {
      System.out.println("OCSP error: " + e.getMessage());
      System.exit(1);
    }
  }
}
