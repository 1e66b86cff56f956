package it.sellatec.ellips.capi.rs;

import zalmeno.dts.DTSClient;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.rest.RestException;
import zalmeno.rest.SimpleRest;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.VerifiedSignatureToken;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.provider.RemoteToken;
import it.sellatec.ellips.capi.rs.util.ArssResultEnum;
import it.sellatec.ellips.capi.rs.util.ArssReturn;
import it.sellatec.ellips.capi.rs.util.AuthMethodsReturn;
import it.sellatec.ellips.capi.rs.util.BodyRequestAuthMethod;
import it.sellatec.ellips.capi.rs.util.BodyRequestListCert;
import it.sellatec.ellips.capi.rs.util.BodyRequestOpenSession;
import it.sellatec.ellips.capi.rs.util.BodyRequestSendCredential;
import it.sellatec.ellips.capi.rs.util.Cert;
import it.sellatec.ellips.capi.rs.util.ChangePasswordRequest;
import it.sellatec.ellips.capi.rs.util.CredentialsType;
import it.sellatec.ellips.capi.rs.util.SignHashInnerRequest;
import it.sellatec.ellips.capi.rs.util.SignHashRequest;
import it.sellatec.ellips.capi.rs.util.SignHashReturn;
import it.sellatec.ellips.capi.rs.util.UserCertList;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.signservice.Auth;
import it.ralvanex.signservice.CertsListRequest;
import it.ralvanex.signservice.SignRequest;
import it.ralvanex.signservice.SignResponse;
import it.ralvanex.signservice.TempPwdRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Token handler for remote signature service.
 */
public class ARSSToken extends RemoteToken implements VerifiedSignatureToken {

   /**
    * Shared by every SOAP response parse in this class. Each parse asks it for a new
    * DocumentBuilder, because builders are not thread-safe, while the factory itself is configured
    * once in the static block below.
    */
   private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
   public static final String TOKEN_RS = "ARSSAutomaticSignatureToken";

   // SOAP responses never carry a DOCTYPE; refuse it to keep external entities out
   static {
      try {
         documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
         // Reached only when the parser rejects the DOCTYPE feature. Documents that declare a
         // DOCTYPE are then still parsed, but entity references in them are left unexpanded.
         documentBuilderFactory.setExpandEntityReferences(false);
      }
   }

   protected String password;
   protected String cns_otp;
   protected String delegatedUser;
   protected String delegatedDomain;
   protected String delegatedPassword;

   /**
    * Must be populated before getCert, listObjects, getAuth_methods, getSelected_url,
    * send_credential, the REST open session and changePassword are called, because each of them
    * dereferences it without a null check.
    */
   protected LoginCache login = null;

   /**
    * Server session id. While it is non-null, both sign variants send it as session_id.
    * closeSession resets it to null.
    */
   protected String openSession = null;
   /**
    * SOAP transport, used only through postXml.
    */
   protected UrlClient urlClient = null;
   /**
    * Cleared together with openSession by closeSession.
    */
   protected String sessionOtp = null;
   /**
    * Caller identity used by send_credential, send_credentialRest and changePassword. The other
    * remote operations take their identity from the request object they are given.
    */
   protected Auth identity = null;

   /**
    * Credentials handed to both transports, urlClient for SOAP and simplerest for REST, on every
    * remote call.
    */
   protected URLCredentials cred = null;
   protected String cacheKey = "";

   /**
    * When true, signop, certlistop, auth_methods, opensession and changePassword use the JSON
    * endpoints; when false they use the SOAP envelopes.
    */
   protected boolean useRestService = false;

   /**
    * JSON client. Each REST variant builds its endpoint by appending an operation name to the
    * selected URL.
    */
   protected SimpleRest simplerest = null;

   /**
    * Builds a new nine-element array on each call, so a caller that changes the result does not
    * affect later calls.
    */
   public String[] getLibInfo() {
      return new String[]{
         "ARSS Signature",
         "",
         "Ellips ARSS Signature Token",
         "1.0",
         "Example Vendor",
         "",
         "Example Vendor",
         "",
         "Example Vendor"
      };
   }

   /**
    * Unsupported here: fails with code 1004, the code the neighbouring unsupported token
    * operations also use.
    */
   public String getLabel() throws CapiException {
      throw new CapiException("ARSS Signature doesn't support retrieving key's information", 1004);
   }

   public void changePIN(String oldPin, String newPin) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support PIN changing", 1004);
   }

   public void changePUK(String oldPuk, String newPuk) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support PUK changing", 1004);
   }

   public void unblockPIN(String puk, String newPin) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support unblocking", 1004);
   }

   /**
    * Close a previously opened session.
    *
    * @throws it.sellatec.ellips.capi.core.CapiException If an error occurs or the method is not supported by the current token
    */
   public void closeSession() throws CapiException {

      logger.debug("Closing session");

      // Purely local: no request reaches the service. Afterwards sign requests just omit
      // session_id until openSession is set again.
      sessionOtp = null;
      openSession = null;
      publicSessionOpen = false;
   }

   public byte[] getData(String name) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support exporting certificates", 1004);
   }

   public void setData(String name, byte[] value, int flags) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support storing genric data", 1004);
   }

   /**
    * Finds the cached certificate whose id equals name and returns its bytes re-encoded as Base64
    * text. It returns null when nothing matches or no list response is cached. Both
    * certificate-list requests in this class build at most one entry.
    */
   public String getCert(String name) throws CapiException {
      if (login.getResp() != null) {
         for (Certificato c : login.getResp().getCertlist()) {
            if (c.getId().equals(name)) {
               return new String(Base64.encode(c.getContent()));
            }
         }
      }
      return null;
   }

   public void setCert(String name, byte[] cert, int id, boolean overwrite) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support setting certificates into the token", 1004);
   }

   public String installCertificate(Certificate cert) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support setting certificates into the token", 1004);
   }

   public void genKeyPair(String alias, int keySpec, int bits, int exponent) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support generating key pair", 1004);
   }

   public void genKeyPair(String alias, KeyAlgo algo, int bits, int exponent, int usage) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support generating key pair", 1004);
   }

   public String impCred(String certLabel, PrivateKey pkey, int signature, int length) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support importing credentials", 1004);
   }

   public PrivateKey expCred(String certLabel) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support exporting a PrivateKey", 1004);
   }

   public PublicKey getPublicKey(String alias) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support retrieving public keys", 1004);
   }

   /**
    * Returns null instead of throwing, unlike the neighbouring key accessors.
    */
   public PrivateKey getPrivateKey(String alias) throws CapiException {
      return null;
   }

   public void instCert(String alias, Certificate cert, boolean machinekeyset, boolean keyenabled) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support installing certificates", 1004);
   }

   public int getKeyUsage(String certLabel, boolean isDefault) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support retrieving key's information", 1004);
   }

   public int getKeyLength(String alias) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support retrieving key's information", 1004);
   }

   public byte[] doDecrypt(byte[] blob, String alias, int flags) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support the Decrypt functionality", 1004);
   }

   /**
    * Filters the cached certificate ids by object type and prefix. For example, with three cached
    * ids of which two pass both filters, vret has length 3, index ends at 2, and a two-element
    * copy is returned.
    */
   public String[] listObjects(String prefix, byte style) throws CapiException {
      if (login.getResp() == null) {
         throw new CapiException("Session not opened", 10013);
      }
      try {

         // Sized for the worst case in which every certificate passes. Unused slots are trimmed
         // away below.
         String[] vret = new String[login.getResp().getCertlist().length];
         if (vret.length == 0) {
            return vret;
         }

         int index = 0;
         for (Certificato c : login.getResp().getCertlist()) {
            String alias = c.getId();
            // The bitmask from getObjectType must share at least one bit with style for the alias
            // to be kept.
            int currstyle = this.getObjectType(alias);
            if ((currstyle & style) != 0) {
               // indexOf accepts the prefix anywhere in the alias, not only at its start: prefix
               // "12" matches alias "A12B". A null prefix accepts every alias.
               if (prefix == null || alias.indexOf(prefix) >= 0) {
                  vret[index++] = alias;
               }
            }
         }
         // Returns a new empty array instead of a vret whose slots are all null.
         if (index == 0) {
            return new String[0];
         }
         // Copies only the filled slots, so callers never see trailing nulls.
         String[] tmp = new String[index];
         for (int x = 0; x < index; x++) {
            tmp[x] = vret[x];
         }
         return tmp;
      } catch (Exception e) {
         // Any runtime failure while filtering, such as a null entry in the cached list, is logged
         // and reported as code 10040.
         logger.debug(e.getMessage(), e);
         throw new CapiException("Internal error", 10040);
      }
   }

   public void deleteObject(String name) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support storing objects", 1004);
   }

   public int getObjectSize(String name) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support storing objects", 1004);
   }

   public void renameObject(String alias, String newAlias, int style) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support storing objects", 1004);
   }

   /*
    * @param parsedArgs
    * <ul><li>0) TYPE</li>
    * <li>1) CLASS</li>
    * <li>2) USER</li>
    * <li>3) URL</li>
    * <li>4) CN</li></ul>
    */
   public String generateID(String[] parsedArgs) {
      // Joins the values argsResolver yields for positions 2 and 3 of parsedArgs with "@". Going
      // by the list above, those are the user and the URL.
      return argsResolver(parsedArgs, 2) + "@" + argsResolver(parsedArgs, 3);
   }

   public String[] getAuth_methods() {
      // Returns the cached array itself, so changes made by the caller are seen by later callers.
      return login.getAuthMethods();
   }

   public byte[] verifiedSignature(byte[] blob, String alias) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality", 1004);
   }

   public byte[] xmlVerifiedSignature(byte[] blob, String alias) throws CapiException {
      throw new CapiException("ARSS Signature doesn't support verifiedSignarute functionality", 1004);
   }

   public String getSelected_url() {
      return login.getSelectedUrl();
   }

   /**
    * Dispatches on useRestService. Both variants return a SignResponse instead of throwing on
    * service errors.
    */
   protected SignResponse signop(String selected_url, SignRequest req) throws IOException {

      if (useRestService) {
         return signhashRest(selected_url, req);
      } else {
         return signhashSoap(selected_url, req);
      }
   }

   /**
    * Sends the hash as JSON. Unless a parsed reply overwrites them, the result keeps return code
    * "0002" and status "KO".
    */
   private SignResponse signhashRest(String selected_url, SignRequest req) throws IOException {
      SignResponse sr = new SignResponse();
      sr.setReturn_code("0002");
      sr.setStatus("KO");

      SignHashRequest reqreq = new SignHashRequest();
      SignHashInnerRequest req1 = new SignHashInnerRequest();
      req1.setHashtype(Constants.SHA256);
      req1.setCertID(req.getCertID());
      // The bytes to sign go out Base64-encoded, and the hash type sent is Constants.SHA256,
      // whatever the data is.
      req1.setHash(new String(Base64.encode(req.getDataToSign())));
      req1.setRequirecert(false);
      // The session id is attached only while a session is open, so the field is absent after
      // closeSession.
      if (openSession != null) {
         req1.setSession_id(openSession);
      }
      req1.setIdentity(toRsAuth(req.getIdentity()));
      reqreq.setRequest(req1);

      // Joins the operation name with exactly one slash: "svc" and "svc/" both become
      // "svc/signhash". The other REST variants use the same pattern.
      String uri = selected_url;
      if (selected_url.endsWith("/")) {
         uri += "signhash";
      } else {
         uri += "/signhash";
      }

      try {
         SignHashReturn ret = (SignHashReturn) this.simplerest.post(uri).body(reqreq, "application/json").auth(cred).asObject(SignHashReturn.class);
         // Copies the server's code and status as they are. The signature is Base64-decoded only
         // when present, so a reply without one leaves signData unset.
         if (ret != null) {
            sr.setReturn_code(ret.getReturn_code());
            sr.setStatus(ret.getStatus());
            if (ret.getSignature() != null) {
               sr.setSignData(Base64.decode(ret.getSignature()));
            }
            sr.setCert_id(ret.getCertID());
            sr.setDescription(ret.getDescription());
         }
      } catch (RestException ex) {
         // A REST failure is only logged, so the caller gets the default "0002"/"KO" result.
         logger.error(ex.getMessage(), ex);
      }
      return sr;
   }

   /**
    * Builds the signhash SOAP envelope by hand, escaping each value with escapeXml, and reads the
    * first "return" element of the reply. A network failure or a parse error leaves the default
    * "0002"/"KO" result.
    */
   private SignResponse signhashSoap(String selected_url, SignRequest req) throws IOException {
      SignResponse sr = new SignResponse();
      sr.setReturn_code("0002");
      sr.setStatus("KO");
      String rcv = 
         "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
         "   <soapenv:Header/>\n" +
         "   <soapenv:Body>\n" +
         "      <arub:signhash>\n" +
         "         <SignHashRequest>\n" +
         "            <certID>" + escapeXml(req.getCertID()) + "</certID>\n" +
         "            <hash>" + new String(Base64.encode(req.getDataToSign())) + "</hash>\n" +
         "            <hashtype>SHA256</hashtype>\n" +
         "           <identity>\n";

      // Optional identity fields are written only when non-null. The user element is always
      // written.
      if (req.getIdentity().getOtpPwd() != null) {
         rcv+="             \t<otpPwd>" + escapeXml(req.getIdentity().getOtpPwd()) + "</otpPwd>\n";
      }
      rcv+="          \t<typeHSM>COSIGN</typeHSM>\n";

      // At most one typeOtpAuth element is written, and a non-null domain takes precedence over
      // the OTP auth type for its content.
      if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain() == null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
      }

      if (req.getIdentity().getDomain() != null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getDomain()) + "</typeOtpAuth>\n";
      }
      rcv+="          \t<user>" + escapeXml(req.getIdentity().getUser()) + "</user>\n";

      if (req.getIdentity().getUserPWD() != null) {
         rcv+="          \t<userPWD>" + escapeXml(req.getIdentity().getUserPWD()) + "</userPWD>\n";
      }

      if (req.getIdentity().getDelegated_domain() != null) {
         rcv+="          \t<delegated_domain>" + escapeXml(req.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
      }

      if (req.getIdentity().getDelegated_password()!= null) {
         rcv+="          \t<delegated_password>" + escapeXml(req.getIdentity().getDelegated_password()) + "</delegated_password>\n";
      }

      if (req.getIdentity().getDelegated_user() != null) {
         rcv+="          \t<delegated_user>" + escapeXml(req.getIdentity().getDelegated_user()) + "</delegated_user>\n";
      }

      rcv+="         </identity>\n" +
         "            <requirecert>false</requirecert>\n";

      if (openSession != null) {
         rcv+="            <session_id>" + escapeXml(openSession) + "</session_id>\n";
      }
      rcv+="         </SignHashRequest>\n" +
         "      </arub:signhash>\n" +
         "   </soapenv:Body>\n" +
         "</soapenv:Envelope>";

      // postXml returns null on any non-OK transport status. The result then keeps its "KO"
      // defaults.
      String s = postXml(selected_url, rcv);

      if (s != null) {
         try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
            // Only the first "return" element is read. Its children are searched by local tag
            // name, whatever their nesting depth.
            NodeList nl = doc.getElementsByTagName("return");
            if (nl.getLength() > 0) {
               nl = doc.getElementsByTagName("return");
               if (nl.getLength() > 0) {
                  Element entry = (Element) nl.item(0);
                  NodeList n1 = entry.getElementsByTagName("signature");
                  NodeList n2 = entry.getElementsByTagName("ide");
                  String signature = null;
                  String certId = null;
                  if (n1 != null && n1.getLength() > 0) {
                     signature = n1.item(0).getTextContent();
                  }
                  if (n2 != null && n2.getLength() > 0) {
                     certId = ((Element) n2.item(0)).getTextContent();
                  }

                  // A signature element alone marks success: the result is set to "0000"/"OK" and
                  // any return_code the server sent is ignored. Without a signature, the server's
                  // description and return_code replace the defaults.
                  if (signature != null) {
                     sr.setReturn_code("0000");
                     sr.setSignData(Base64.decode(signature));
                     sr.setCert_id(certId);
                     sr.setStatus("OK");
                  } else {
                     n1 = entry.getElementsByTagName("description");
                     if (n1 != null && n1.getLength() > 0) {
                        sr.setDescription(((Element) n1.item(0)).getTextContent());
                     }
                     n1 = entry.getElementsByTagName("return_code");
                     if (n1 != null && n1.getLength() > 0) {
                        sr.setReturn_code(((Element) n1.item(0)).getTextContent());
                     }
                  }
               }
            }
         } catch (Exception e) {
            logger.error(e.getMessage(), e);
         }
      }
      return sr;
   }

   /**
    * Posts the envelope as UTF-8 and returns the response body as a String, or null when the
    * transport status does not start with "OK". Each SOAP caller decides what null means.
    */
   private String postXml(String selected_url, String rcv) throws UnsupportedEncodingException {
      RequestData data = new RequestData();
      // SOAPAction is sent as an empty quoted string, and the body is marked with type "SOAP".
      data.setSoapAction("\"\"");
      data.setPostdata(rcv.getBytes("UTF8"));
      data.setType("SOAP");
      
      UrlReturn ret = this.urlClient.downloadUrl(selected_url, data, cred);
      if (ret.getStatus().startsWith("OK")) {
         return new String(ret.getData());
      } else {
         return null;
      } 
   }

   /**
    * Escapes a value so that it can be placed inside an XML element.
    */
   private static String escapeXml(String value) {
      // Null passes through unchanged. The ampersand is replaced first so that the entities added
      // by the later replacements are not escaped again: "a<b&c" becomes "a&lt;b&amp;c".
      if (value == null) {
         return null;
      }
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
   }

   /**
    * Dispatches on useRestService. Only the SOAP variant throws on a network failure.
    */
   protected CertListResponse certlistop(String selected_url, CertsListRequest req) throws IOException, CapiException {
      
      if (this.useRestService) {
         return certlistopRest(selected_url, req);
         
      } else {
         return certlistopSoap(selected_url, req);
      }
   }

   /**
    * Requests the certificate list as JSON and keeps at most one certificate. The return code
    * stays "0002" unless one is found.
    */
   protected CertListResponse certlistopRest(String selected_url, CertsListRequest req) throws IOException {

      CertListResponse ret = new CertListResponse();
      ret.setReturn_code("0002");
      
      String uri = selected_url;
      BodyRequestListCert reqreq = new BodyRequestListCert();
      reqreq.setIdentity(toRsAuth(req.getIdentity()));
      
      if (selected_url.endsWith("/")) {
         uri += "listCert";
      } else {
         uri += "/listCert";
      }
      
      try {
         UserCertList userList = (UserCertList) this.simplerest.post(uri).body(reqreq, "application/json").auth(cred).asObject(UserCertList.class);
         if (userList != null) {
            
            byte[] content = null;
            String certid = null;
            
            List<Cert> list2 = userList.getApp1();
            List<Cert> list1 = userList.getApp2();
            
            // The first entry of app1 is preferred. The first entry of app2 is used only when app1
            // is null, empty or starts with null.
            if (list2 != null && list2.size()>0 && list2.get(0) != null) {
               content = Base64.decode(list2.get(0).getValue());
               certid = list2.get(0).getId();
            } else if (list1 != null && list1.size()>0 && list1.get(0) != null) {
               content = Base64.decode(list1.get(0).getValue());
               certid = list1.get(0).getId();
            }
            
            // "0000" is set only when a certificate value was found, so a reply with two empty
            // lists still reads as "0002" with a null certlist.
            if (content != null) {
               ret.setReturn_code("0000");
               Certificato[] array = new Certificato[1];
               array[0] = new Certificato();
               array[0].setId(certid);
               array[0].setContent(content);
               ret.setCertlist(array);
            }
         }
      } catch (RestException ex) {
         // A REST failure is logged and yields the "0002" response, not an exception.
         logger.error(ex.getMessage(), ex);
      }
      
      return ret;
   }

   /**
    * SOAP counterpart of the certificate-list request. It prefers the first app1 element and falls
    * back to app2, keeping one certificate whose Base64 value is decoded into bytes.
    */
   protected CertListResponse certlistopSoap(String selected_url, CertsListRequest req) throws IOException, CapiException {

      CertListResponse ret = new CertListResponse();
      ret.setReturn_code("0002");
      String rcv = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
         "   <soapenv:Header/>\n" +
         "   <soapenv:Body>\n" +
         "      <arub:listCert>\n" +
         "         <Identity>\n";

      if (req.getIdentity().getOtpPwd() != null) {
         rcv+="             \t<otpPwd>" + escapeXml(req.getIdentity().getOtpPwd()) + "</otpPwd>\n";
      }
      rcv+="          \t<typeHSM>COSIGN</typeHSM>\n";

      if (req.getIdentity().getTypeOtpAuth() != null && req.getIdentity().getDomain() == null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
      }

      if (req.getIdentity().getDomain() != null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getDomain()) + "</typeOtpAuth>\n";
      }
      rcv+="          \t<user>" + escapeXml(req.getIdentity().getUser()) + "</user>\n";

      if (req.getIdentity().getUserPWD() != null) {
         rcv+="          \t<userPWD>" + escapeXml(req.getIdentity().getUserPWD()) + "</userPWD>\n";
      }

      if (req.getIdentity().getDelegated_domain() != null) {
         rcv+="          \t<delegated_domain>" + escapeXml(req.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
      }

      if (req.getIdentity().getDelegated_password()!= null) {
         rcv+="          \t<delegated_password>" + escapeXml(req.getIdentity().getDelegated_password()) + "</delegated_password>\n";
      }

      if (req.getIdentity().getDelegated_user() != null) {
         rcv+="          \t<delegated_user>" + escapeXml(req.getIdentity().getDelegated_user()) + "</delegated_user>\n";
      }

      rcv+="         </Identity>\n" +
         "      </arub:listCert>\n" +
         "   </soapenv:Body>\n" +
         "</soapenv:Envelope>";

      String s = postXml(selected_url, rcv);
      if (s != null) {
         try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
            NodeList nl = doc.getElementsByTagName("return");
            if (nl.getLength() > 0) {
               nl = doc.getElementsByTagName("return");
               if (nl.getLength() > 0) {
                  Element entry = (Element) nl.item(0);
                  NodeList n1 = entry.getElementsByTagName("app1");
                  String content = null;
                  String certid = null;
                  if (n1.getLength() > 0) {
                     // If the chosen app element lacks a value or id child, item(0) is null and
                     // the resulting NullPointerException is caught below, leaving the response at
                     // "0002".
                     content = ((Element) n1.item(0)).getElementsByTagName("value").item(0).getTextContent();
                     certid = ((Element) n1.item(0)).getElementsByTagName("id").item(0).getTextContent();
                  } else {
                     n1 = entry.getElementsByTagName("app2");
                     if (n1.getLength() > 0) {
                        content = ((Element) n1.item(0)).getElementsByTagName("value").item(0).getTextContent();
                        certid = ((Element) n1.item(0)).getElementsByTagName("id").item(0).getTextContent();
                     }
                  }

                  if (content != null) {
                     ret.setReturn_code("0000");
                     Certificato[] array = new Certificato[1];
                     array[0] = new Certificato();
                     array[0].setId(certid);
                     array[0].setContent(Base64.decode(content));
                     ret.setCertlist(array);
                  }
               }
            }
         } catch (Exception e) {
            logger.error(e.getMessage(), e);
         }
      } else {
         // A null from postXml is the one failure that escapes as an exception here. Parse
         // problems only leave "0002".
         throw new CapiException("Network Error", 1003);
      }
      return ret;
   }

   /**
    * Asks the service over REST to send a credential of the given type to the identity held in
    * this.identity. CredentialsType.valueOf throws IllegalArgumentException when type is not the
    * exact name of an enum constant.
    */
   public void send_credentialRest(String type) throws IOException  {
      BodyRequestSendCredential reqreq = new BodyRequestSendCredential();
      reqreq.setIdentity(toRsAuth(this.identity));
      reqreq.setType(CredentialsType.valueOf(type));
      
      String selected_url = this.login.getSelectedUrl();
      String uri = selected_url;
      if (selected_url.endsWith("/")) {
         uri += "sendCredential";
      } else {
         uri += "/sendCredential";
      }

      try {
         ArssReturn ret = (ArssReturn) this.simplerest.post(uri).body(reqreq, "application/json").auth(cred).asObject(ArssReturn.class);
         // Success is judged by the status field equalling "0000". Any other reply, including
         // null, raises IOException.
         if (ret != null && ret.getStatus() != null && ret.getStatus().equals("0000")) {
            
         } else {
            throw new IOException("Internal Error");
         }
      } catch (RestException ex) {
         // A transport-level RestException is logged and not rethrown, so the method then returns
         // normally.
         logger.error(ex.getMessage(), ex);
      }
   }

   /**
    * SOAP variant of the credential request for this.identity. Both a network failure and a
    * non-"0000" return_code raise CapiException 1003.
    */
   public void send_credential(String type) throws IOException, CapiException {
      String rcv = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
         "   <soapenv:Header/>\n" +
         "   <soapenv:Body>\n" +
         "      <arub:sendCredential>\n" +
         "         <Identity>              \n";

      if (identity.getOtpPwd() != null) {
         rcv+="             \t<otpPwd>" + escapeXml(identity.getOtpPwd()) + "</otpPwd>\n";
      }
      rcv+="          \t<typeHSM>COSIGN</typeHSM>\n";

      if (identity.getTypeOtpAuth() != null && identity.getDomain() == null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(identity.getTypeOtpAuth()) + "</typeOtpAuth>\n";
      }

      if (identity.getDomain() != null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(identity.getDomain()) + "</typeOtpAuth>\n";
      }
      rcv+="          \t<user>" + escapeXml(identity.getUser()) + "</user>\n";

      if (identity.getUserPWD() != null) {
         rcv+="          \t<userPWD>" + escapeXml(identity.getUserPWD()) + "</userPWD>\n";
      }

      if (identity.getDelegated_domain() != null) {
         rcv+="          \t<delegated_domain>" + escapeXml(identity.getDelegated_domain()) + "</delegated_domain>\n";
      }

      if (identity.getDelegated_password()!= null) {
         rcv+="          \t<delegated_password>" + escapeXml(identity.getDelegated_password()) + "</delegated_password>\n";
      }

      if (identity.getDelegated_user() != null) {
         rcv+="          \t<delegated_user>" + escapeXml(identity.getDelegated_user()) + "</delegated_user>\n";
      }

      rcv+="         </Identity>\n" +
         "         <type>" + escapeXml(type) + "</type>\n" +
         "      </arub:sendCredential>\n" +
         "   </soapenv:Body>\n" +
         "</soapenv:Envelope>";

      String s = postXml(this.login.getSelectedUrl(), rcv);

      if (s != null) {
         try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
            NodeList nl = doc.getElementsByTagName("return_code");
            // When the reply has no return_code element, the method returns without error.
            if (nl.getLength() > 0) {
               Node return_code = nl.item(0);
               String ret = return_code.getTextContent();
               if (!ret.equals("0000")) {
                  throw new CapiException("Internal Error", 1003);
               }
            }
         } catch (CapiException e) {
            throw e;
         } catch (Exception e) {
            logger.error(e.getMessage(), e);
         }
      } else {
         throw new CapiException("Network Error", 1003);
      }

   }

   /**
    * Dispatches on useRestService. Both variants return the method names as an array, possibly
    * empty.
    */
   protected String[] auth_methods(String selected_url, Auth identity) throws IOException {
      if (useRestService) {
         return authMethodsRest(selected_url, identity);
      }
      return authMethodsSoap(selected_url, identity);
   }
   
   private String[] authMethodsRest(String selected_url, Auth identity) throws IOException {
      List<String> ret = new ArrayList<>();
      BodyRequestAuthMethod req = new BodyRequestAuthMethod();
      req.setIdentity(toRsAuth(identity));
      String uri = selected_url;
      
      if (selected_url.endsWith("/")) {
         uri +="authMethods";
      } else {
         uri +="/authMethods";
      }

      try {
         AuthMethodsReturn amr = (AuthMethodsReturn) this.simplerest.post(uri).body(req, "application/json").auth(cred).asObject(AuthMethodsReturn.class);
         // Only a "0000" return code is accepted. Null method names are dropped, so the array may
         // be shorter than the server's list.
         if (amr != null && amr.getReturn_code() != null && amr.getReturn_code().equals("0000")) {
            if (amr.getMethods() != null) {
               for (String s : amr.getMethods()) {
                  if (s != null) {
                     ret.add(s);
                  }
               }
            }
         } else {
            throw new IOException("Internal Error");
         }
      } catch (RestException ex) {
         logger.error(ex.getMessage(), ex);
         // Unlike the other REST calls, a RestException here is rethrown as IOException.
         throw new IOException(ex);
      }
      
      return ret.toArray(new String[ret.size()]);
   }
   
   /**
    * SOAP variant of the authentication-method query. The text of every "methods" element is
    * collected in document order.
    */
   private String[] authMethodsSoap(String selected_url, Auth identity) throws IOException {
      List<String> ret = new ArrayList<>();
      String rcv = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
         "   <soapenv:Header/>\n" +
         "   <soapenv:Body>\n" +
         "      <arub:auth_methods>\n" +
         "             <identity>\n";

      if (identity.getOtpPwd() != null) {
         rcv+="             \t<otpPwd>" + escapeXml(identity.getOtpPwd()) + "</otpPwd>\n";
      }
      rcv+="          \t<typeHSM>COSIGN</typeHSM>\n";

      if (identity.getTypeOtpAuth() != null && identity.getDomain() == null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(identity.getTypeOtpAuth()) + "</typeOtpAuth>\n";
      }

      if (identity.getDomain() != null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(identity.getDomain()) + "</typeOtpAuth>\n";
      }
      rcv+="          \t<user>" + escapeXml(identity.getUser()) + "</user>\n";

      if (identity.getUserPWD() != null) {
         rcv+="          \t<userPWD>" + escapeXml(identity.getUserPWD()) + "</userPWD>\n";
      }

      if (identity.getDelegated_domain() != null) {
         rcv+="          \t<delegated_domain>" + escapeXml(identity.getDelegated_domain()) + "</delegated_domain>\n";
      }

      if (identity.getDelegated_password()!= null) {
         rcv+="          \t<delegated_password>" + escapeXml(identity.getDelegated_password()) + "</delegated_password>\n";
      }

      if (identity.getDelegated_user() != null) {
         rcv+="          \t<delegated_user>" + escapeXml(identity.getDelegated_user()) + "</delegated_user>\n";
      }

      rcv+="         </identity>\n" + 
         "    </arub:auth_methods>\n" +
         "   </soapenv:Body>\n" +
         "</soapenv:Envelope>";

      String s = postXml(selected_url, rcv);

      if (s != null) {
         try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
            NodeList nl = doc.getElementsByTagName("return_code");
            // With no return_code element, or when the body is null or unparsable, the result is
            // an empty array instead of an error.
            if (nl.getLength() > 0) {
               Node return_code = nl.item(0);
               String retReturnCode = return_code.getTextContent();
               if (!retReturnCode.equals("0000")) {
                  throw new CapiException("Internal Error", 1003);
               }
               NodeList methods = doc.getElementsByTagName("methods");
               for (int i = 0; i < methods.getLength(); i++) {
                  ret.add(methods.item(i).getTextContent());
               }
            }
         } catch (CapiException e) {
            // The non-"0000" CapiException is wrapped in IOException to match the declared
            // signature. Other exceptions are only logged.
            throw new IOException(e);
         } catch (Exception e) {
            logger.error(e.getMessage(), e);
         }
      }

      return ret.toArray(new String[ret.size()]);
   }

   /**
    * Returns the server session id, or null from the SOAP path when the reply lacks one. The REST
    * path ignores selected_url.
    */
   protected String opensession(String selected_url, TempPwdRequest identity) throws IOException {
      
      if (this.useRestService) {
         return openSessionRest(identity);
      }
      return openSessionSoap(selected_url, identity);
   }
   
   /**
    * The endpoint comes from the login cache, not from a parameter, so the login cache must be set
    * first.
    */
   private String openSessionRest(TempPwdRequest req) throws IOException {
      
      BodyRequestOpenSession reqreq = new BodyRequestOpenSession();
      reqreq.setIdentity(toRsAuth(req.getIdentity()));
      
      String selected_url = this.login.getSelectedUrl();
      String uri = selected_url;
      
      if (selected_url.endsWith("/")) {
         uri += "opensession";
      } else {
         uri += "/opensession";
      }
      
      try {
         // The JSON reply body is mapped straight to a String and returned as the session id.
         return (String) this.simplerest.post(uri).body(reqreq, "application/json").auth(cred).asObject(String.class);
      } catch (RestException ex) {
         logger.error(ex.getMessage(), ex);
         throw new IOException(ex);
      }
   }
   
   /**
    * SOAP variant of the open-session request. It returns the full text content of the first
    * "return" element, or null on network failure, parse failure or a missing element.
    */
   private String openSessionSoap(String selected_url, TempPwdRequest identity) throws IOException {

      String rcv = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
         "   <soapenv:Header/>\n" +
         "   <soapenv:Body>\n" +
         "      <arub:opensession>\n" +
         "         <Identity>\n";

      if (identity.getIdentity().getOtpPwd() != null) {
         rcv+="             \t<otpPwd>" + escapeXml(identity.getIdentity().getOtpPwd()) + "</otpPwd>\n";
      }
      rcv+="          \t<typeHSM>COSIGN</typeHSM>\n";

      if (identity.getIdentity().getTypeOtpAuth() != null && identity.getIdentity().getDomain() == null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(identity.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
      }

      if (identity.getIdentity().getDomain() != null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(identity.getIdentity().getDomain()) + "</typeOtpAuth>\n";
      }
      rcv+="          \t<user>" + escapeXml(identity.getIdentity().getUser()) + "</user>\n";

      if (identity.getIdentity().getUserPWD() != null) {
         rcv+="          \t<userPWD>" + escapeXml(identity.getIdentity().getUserPWD()) + "</userPWD>\n";
      }

      if (identity.getIdentity().getDelegated_domain() != null) {
         rcv+="          \t<delegated_domain>" + escapeXml(identity.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
      }

      if (identity.getIdentity().getDelegated_password()!= null) {
         rcv+="          \t<delegated_password>" + escapeXml(identity.getIdentity().getDelegated_password()) + "</delegated_password>\n";
      }

      if (identity.getIdentity().getDelegated_user() != null) {
         rcv+="          \t<delegated_user>" + escapeXml(identity.getIdentity().getDelegated_user()) + "</delegated_user>\n";
      }

      rcv+="         </Identity>\n" +
         "      </arub:opensession>\n" +
         "   </soapenv:Body>\n" +
         "</soapenv:Envelope>";

      String s = postXml(selected_url, rcv);

      if (s != null) {
         try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
            NodeList nl = doc.getElementsByTagName("return");
            if (nl.getLength() > 0) {
               nl = doc.getElementsByTagName("return");
               Element entry = (Element) nl.item(0);
               return entry.getTextContent();
            }

         } catch (Exception e) {
            logger.error(e.getMessage(), e);
         }
      }
      return null;
   }

   /**
    * One certificate as this class holds it: the service's certificate id and the bytes decoded
    * from its Base64 value.
    */
   protected class Certificato {

      private String id;
      private byte[] content;

      /**
       * @return the id
       */
      public String getId() {
         return id;
      }

      /**
       * @param id the id to set
       */
      public void setId(String id) {
         this.id = id;
      }

      /**
       * @return the content
       */
      public byte[] getContent() {
         return content;
      }

      /**
       * @param content the content to set
       */
      public void setContent(byte[] content) {
         this.content = content;
      }

   }

   /**
    * Result of a certificate-list request. "0000" means certlist holds one certificate. The
    * default "0002" leaves certlist null.
    */
   protected class CertListResponse {

      private Certificato[] certlist;
      private String returnCode;

      /**
       * @return the certlist
       */
      public Certificato[] getCertlist() {
         return certlist;
      }

      /**
       * @param certlist the certlist to set
       */
      public void setCertlist(Certificato[] certlist) {
         this.certlist = certlist;
      }

      /**
       * @return the returnCode
       */
      public String getReturn_code() {
         return returnCode;
      }

      /**
       * @param returnCode the returnCode to set
       */
      public void setReturn_code(String returnCode) {
         this.returnCode = returnCode;
      }

   }
   
   /**
    * Converts the service identity to the JSON model. typeHSM is fixed to "COSIGN", as in the SOAP
    * envelopes, and a null identity gives null.
    */
   private static it.sellatec.ellips.capi.rs.util.Auth toRsAuth(Auth identity) {
      if (identity == null) {
         return null;
      }
      it.sellatec.ellips.capi.rs.util.Auth rsAuth = new it.sellatec.ellips.capi.rs.util.Auth();
      rsAuth.setDelegated_domain(identity.getDelegated_domain());
      rsAuth.setDelegated_password(identity.getDelegated_password());
      rsAuth.setDelegated_user(identity.getDelegated_user());
      rsAuth.setOtpPwd(identity.getOtpPwd());
      rsAuth.setTypeHSM("COSIGN");
      rsAuth.setTypeOtpAuth(identity.getTypeOtpAuth());
      rsAuth.setUser(identity.getUser());
      rsAuth.setUserPWD(identity.getUserPWD());
      return rsAuth;
   }

   @Override
   public RecoverySessionCredential openSessionWithExtendedAuth(boolean invalidateSessionCredentials, String sessionID, ExtendedCredentials oldCredentials) throws CapiException {
      // Unlike the unsupported operations above, this fails with an unchecked exception instead of
      // a CapiException.
      throw new UnsupportedOperationException("Not supported yet.");
   }

   /**
    * Snapshot of a login: the certificate list, the authentication methods and the selected
    * service URL. It has no setters, so a new login needs a new instance.
    */
   protected class LoginCache {

      private CertListResponse resp;
      private String[] authMethods;
      private String selectedUrl;

      public LoginCache(CertListResponse resp, String[] authMethods, String selectedUrl) {
         this.resp = resp;
         this.authMethods = authMethods;
         this.selectedUrl = selectedUrl;
      }

      public CertListResponse getResp() {
         return this.resp;
      }

      public String[] getAuthMethods() {
         return this.authMethods;
      }

      public String getSelectedUrl() {
         return this.selectedUrl;
      }
   }

   protected String digestWithSalt(String key) throws CapiException {
      // The key is appended to a fixed prefix, digested with Constants.SHA256 through
      // Util.digestStreams and rendered as hex by Util.dumpHex. Equal keys always give equal
      // strings.
      String ret = "SALT_PLACEHOLDER"  + key;

      return Util.dumpHex(Util.digestStreams(Constants.SHA256, new InputStream[]{new ByteArrayInputStream(ret.getBytes())}));
   }

   /**
    * Unsupported: fails with an unchecked exception.
    */
   public DTSClient getAutomaticDTSClient() {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   
   /**
    * Returns null when the REST call fails. changePassword treats null as a network error.
    */
   private ArssReturn changePasswordRest(String selected_url, ChangePasswordRequest req) {
      ArssReturn ar = null;
      String uri = selected_url;
      
      if (selected_url.endsWith("/")) {
         uri += "change_password";
      } else {
         uri += "/change_password";
      }

      try {
         ar = (ArssReturn) this.simplerest.post(uri).body(req, "application/json").auth(cred).asObject(ArssReturn.class);
      } catch (RestException ex) {
         logger.error(ex.getMessage(), ex);
      }
      
      return ar;
   }
   
   /**
    * SOAP variant of the password change. It always returns a non-null ArssReturn, but its
    * return_code stays null when the network, the parse or the reply element fails.
    */
   private ArssReturn changePasswordSoap(String selected_url, ChangePasswordRequest req) throws IOException {
      String status = null;
      String desc = null;
      String return_code = null;
      ArssReturn ar = new ArssReturn();
      String rcv = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n" +
         "   <soapenv:Header/>\n" +
         "   <soapenv:Body>\n" +
         "      <arub:change_password>\n" +
         "           <newPassword>" + escapeXml(req.getNewPassword()) + "</newPassword>\n" +
         "           <identity>\n";

      if (req.getIdentity().getOtpPwd() != null) {
         rcv+="             \t<otpPwd>" + escapeXml(req.getIdentity().getOtpPwd()) + "</otpPwd>\n";
      }
      rcv+="          \t<typeHSM>COSIGN</typeHSM>\n";

      // Unlike the other envelopes, this one writes typeOtpAuth whenever it is set, with no domain
      // check.
      if (req.getIdentity().getTypeOtpAuth() != null) {
         rcv+="          \t<typeOtpAuth>" + escapeXml(req.getIdentity().getTypeOtpAuth()) + "</typeOtpAuth>\n";
      }
      rcv+="          \t<user>" + escapeXml(req.getIdentity().getUser()) + "</user>\n";

      if (req.getIdentity().getUserPWD() != null) {
         rcv+="          \t<userPWD>" + escapeXml(req.getIdentity().getUserPWD()) + "</userPWD>\n";
      }

      if (req.getIdentity().getDelegated_domain() != null) {
         rcv+="          \t<delegated_domain>" + escapeXml(req.getIdentity().getDelegated_domain()) + "</delegated_domain>\n";
      }

      if (req.getIdentity().getDelegated_password()!= null) {
         rcv+="          \t<delegated_password>" + escapeXml(req.getIdentity().getDelegated_password()) + "</delegated_password>\n";
      }

      if (req.getIdentity().getDelegated_user() != null) {
         rcv+="          \t<delegated_user>" + escapeXml(req.getIdentity().getDelegated_user()) + "</delegated_user>\n";
      }

      rcv+="         </identity>\n" +
         "      </arub:change_password>\n" +
         "   </soapenv:Body>\n" +
         "</soapenv:Envelope>";

      String s = postXml(selected_url, rcv);

      if (s != null) {
         try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));
            NodeList nl = doc.getElementsByTagName("return");
            if (nl.getLength() > 0) {
               nl = doc.getElementsByTagName("return");
               if (nl.getLength() > 0) {
                  Element entry = (Element) nl.item(0);
                  NodeList n1 = entry.getElementsByTagName("status");
                  if (n1.getLength() > 0) {
                     status = n1.item(0).getTextContent();
                  }
                  n1 = entry.getElementsByTagName("description");
                  if (n1.getLength() > 0) {
                     desc = n1.item(0).getTextContent();
                  }

                  n1 = entry.getElementsByTagName("return_code");
                  if (n1.getLength() > 0) {
                     return_code = n1.item(0).getTextContent();
                  }
                  // Fields missing from the reply are stored as null, which changePassword reports
                  // as a network error.
                  ar.setDescription(desc);
                  ar.setStatus(status);
                  ar.setReturn_code(return_code);
               }
            }
         } catch (Exception e) {
            logger.error(e.getMessage(), e);
         }
      }
      return ar;
   }

   /**
    * Changes the password of this.identity at the service's selected URL through REST or SOAP. Any
    * code other than "0000" becomes a CapiException with a matching code.
    */
   public void changePassword(String oldPwd, String userId, String newPwd) throws CapiException {
      try {
         ChangePasswordRequest req = new ChangePasswordRequest();
         req.setNewPassword(newPwd);
         req.setIdentity(toRsAuth(this.identity));
         // The old password goes in the OTP password slot of the copied identity, replacing the
         // OTP value copied from this.identity.
         req.getIdentity().setOtpPwd(oldPwd);
         
         String selected_url = this.login.getSelectedUrl();
         ArssReturn ret;
         if (this.useRestService) {
            ret = this.changePasswordRest(selected_url, req);
         } else {
            ret = this.changePasswordSoap(selected_url, req);
         }
         
         // A missing reply or return code is turned into IOException, so the handler at the end
         // reports it as a network error.
         if (ret == null || ret.getReturn_code() == null) {
            throw new IOException("Network Error");
         }
         logger.debug("return_code" + ret.getReturn_code());
         if (!ret.getReturn_code().equals("0000")) {
            // Each known result code maps to its own CapiException code; for example, PIN_BLOCKED
            // becomes 2003 and CREDENTIAL_EXPIRED becomes 2017. These exceptions are not
            // IOExceptions, so they leave the method directly.
            ArssResultEnum arssRes = ArssResultEnum.get(ret.getReturn_code());
            switch(arssRes) {
               case UNABLE_REQUIRED_MARK:
                  throw new CapiException("Unable required mark: " + user, 1004);
               case PIN_BLOCKED:
                  throw new CapiException("Pin blocked: " + user, 2003);
               case ERROR_PAGE_OUT_OF_BOUNDS:
                  throw new CapiException("Page out of bounds: " + user, 1007);
               case ERROR_NAN_NOT_A_FINITE_NUMBER:
                  throw new CapiException("Invalid not a finite number: " + user, 1008);
               case INVALID_PARAMETER_PAGE:
                  throw new CapiException("Invalid parameter page: " + user, 1006);
               case ERROR_GENERIC_WITH_DETAILS:
                  throw new CapiException("Generic error: " + user, 50004);
               case OPEN_SESSION_DENIED:
                  throw new CapiException("Session denied: " + user, 2027);
               case CREDENTIAL_EXPIRED:
                  throw new CapiException("Credentials expired: " + user, 2017);
               case STATUS_BLOCKED:
                  throw new CapiException("Status blocked: " + user, 2019);
               case SIGNATURE_TIMEOUT:
                  throw new CapiException("Signature timeout: " + user, 2020);
               case MAX_REQUEST_EXCEEDED:
                  throw new CapiException("Max request exceeded: " + user, 2021);
               case INVALID_CERT:
                  throw new CapiException("Invalid Cert: " + user, 2015);
               case INVALID_SESSION:
                  throw new CapiException("Invalid session: " + user, 2018);
               case ERRORE_PINERROR:
                  throw new CapiException("Pin error: " + user, 2014);
               case PASSWORD_MISMATCH:
                  throw new CapiException("Password mismatch: " + user, 2028);
               case INVALID_PASSWORD_LENGTH:
                  throw new CapiException("Invalid password length: " + user, 2029);
               case INVALID_CREDENTIALS_USER_TEMPORARY_SUSPENDED:
                  throw new CapiException("Credentials temporary suspended: " + user, 2030);
               case INVALID_CREDENTIALS_USER_CREDENTIALS:
                  throw new CapiException("Invalid Credentials: " + user, 2012);
               default:
                  // Codes without a case of their own here all end as "Generic Error" 1003.
                  throw new CapiException("Generic Error", 1003);
            }
         }
      } catch (IOException ex) {
         logger.error(ex.getMessage(), ex);
         // IOExceptions from both the request and the reply checks end here, logged and rethrown
         // with this fixed network-error code.
         throw new CapiException("Network Error", -2147483136);
      }
   }
   
}
