package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.util.Arrays;

/**
 * This class wraps the ESSCertID ASN.1 object.
 * <p>
 * This object describes an ESSCertID object as in the following definition:
 * <p><pre>
 *  ESSCertID ::=  SEQUENCE {
 *      certHash            Hash,
 *      issuerSerial        IssuerSerial OPTIONAL
 *  }
 *
 *  Hash ::= OCTET STRING -- SHA1 hash of entire certificate
 *
 *  IssuerSerial ::= SEQUENCE {
 *      issuer              GeneralNames,
 *      serialNumber        CertificateSerialNumber
 *  }
 * </pre>
 *
 */
public class ESSCertID {

  /**
   * At least one certificate is required, and a policy array, when given, must hold at least one
   * entry.
   */
  private static final int MIN_FIELDS_EXPECTED = 1;
  /**
   * Minimum element count of the outer sequence read by parse().
   */
  private static final int ESS_MIN_FIELDS_EXPECTED = 1;

  /**
   * The internal ASN1 representation
   */
  private ASN1Primitive asn1Obj;

  /**
   * The needed certificate informations
   */
  private X509Certificate[] certificates;

  /**
   * The needed optional policy informations
   */
  private PolicyInfo[] pols;

  /**
   * the corresponding signerInfo, when applicable
   */
  private SignerInfo si = null;

  /**
   * The internal ASN1 IssuerSerial object
   */
  private IssuerSerial issuerSerial;

  /**
   * The internal certificate hash in the form of octect array
   */
  private byte[] certHashValue;

  /**
   * The flag telling for the absence/presence of the optional IssuerSerial explicit object
   */
  private boolean issuerFlag;

  /**
   * Tha object used to make the digest of the certificate to be wrapped
   */
  private ApiCrypto crypt = new ApiCrypto();

  /**
   * The debug flag
   */
  private static boolean debugFlag = false;

  /**
   * Identifies the SigningCertificate Attribute object.
   */
  private static final ASN1ObjectIdentifier id_aa_signingCertificate =
    new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.12");

  /**
   * Creates a new ESSCertID object, when given an X509Certificate.
   *
   * @param cert    the TSA X509Certificate
   */
  public ESSCertID(X509Certificate cert) throws TSParamException {
    X509Certificate certs[] = new X509Certificate[1];
    certs[0] = cert;

    // This form always includes IssuerSerial and never includes policies.
    checkParams(certs, null, true);
  }

  /**
   * Creates a new ESSCertID object, when given X509Certificates.
   *
   * @param certs               the TSA X509Certificates
   * @param infos               the policy informations
   * @param issuerSerialFlag    the flag stating for the absence/presence of the explicit IssuerSerial object
   *
   * @exception TSParamException    if no certificates or an empty policy array are passed
   */
  public ESSCertID(X509Certificate certs[], PolicyInfo infos[], boolean issuerSerialFlag)
    throws TSParamException {

    // Only stores the inputs; the ASN.1 structure is built lazily by create() on first encoding,
    // display or verify.
    checkParams(certs, infos, issuerSerialFlag);
  }

  /*
   * Checks the given parameters, storing them, if correct.
   */
  private void checkParams(X509Certificate certs[],
      PolicyInfo infos[], boolean issuerSerialFlag)
    throws TSParamException {

    // The array is kept by reference, not copied.
    certificates = certs;
    if (certificates == null || certificates.length < MIN_FIELDS_EXPECTED)
      throw new TSParamException("certificates", "null");

    issuerFlag = issuerSerialFlag;

    pols = infos;
    // A null array leaves out the policies field; an empty one is rejected.
    if (pols != null) {
      if (pols.length < MIN_FIELDS_EXPECTED)
        throw new TSParamException("policyInformations", "null");
      
    }
  }

  /**
   * Parses the given SignerInfo object as an ESSCertID object
   *
   * @param sInfo   the signerInfo to be parsed
   *
   * @exception TSException   if any error occurs when parsing the content
   */
  public ESSCertID(SignerInfo sInfo) throws TSException {

    // Kept so parse() can take issuer and serial from the SignerInfo when the attribute lacks
    // IssuerSerial.
    si = sInfo;

    try {
      ASN1Set attributes = sInfo.getAuthenticatedAttributes();
      // find 'signingCertificate' attribute
      asn1Obj=null;
      // Only the first signingCertificate attribute, and only its first value, is used. If none
      // exists, asn1Obj stays null and parse() fails.
      for(int i = 0; i < attributes.size(); i++) {
        Attribute at = Attribute.getInstance(attributes.getObjectAt(i));
        if (debugFlag) print("auth.attribute["+i+"]="+at.toString());
        if (at.getAttrType ().equals(id_aa_signingCertificate)) {
          // read the asn1 OBJECT
          ASN1Set atVal = at.getAttrValues();
          asn1Obj = (ASN1Primitive) atVal.getObjectAt(0);
          break;
        }
      }
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      // Any failure here, including a SignerInfo without authenticated attributes, is reported
      // with this message and code 5.
      throw new TSException
        ("No valid attributes in the given SignerInfo", 5);
    }

    try {
      // parse the info
      parse();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException
        ("ESSCertID parsing problem", 5);
    }
  }

  /**
   * Creates a new object by parsing the given data.
   *
   * @param ds        the ASN.1 data to be parsed
   *
   * @throws TSException    if any problem occurs when parsing the content
   */
  public ESSCertID(ASN1Primitive ds) throws TSException {
    asn1Obj = ds;

    try {
      // parse the info
      parse();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException
        ("ESSCertID parsing problem", 5);
    }
  }

  /*
   * Low level creates the underlyng ASN1 object
   * starting from given informations
   */
  private void create() throws Exception, TSException {

    // One inner ESSCertID sequence per certificate, in array order.
    ASN1EncodableVector essVec = new ASN1EncodableVector();
    // must loop on all certificates
    for (int i=0; i < certificates.length; i++) {
      byte certHash[] = null;
      // compute the SHA-1 of the certificate
      try {
        certHash = crypt.makeDigest(certificates[i].getEncoded(),
            ("SHA-1"));
        // Only the first certificate's hash is kept for verify().
        if (i==0) certHashValue = certHash;
      } catch(NoSuchAlgorithmException ex) {
        if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
        throw new TSException
          ("No SHA-1 implementation", 2);
      }
      // create the correspondent ESSCertID
      ASN1EncodableVector vec = new ASN1EncodableVector();
      vec.add(new DEROctetString(certHash));
      if (debugFlag) print("issue: "+issuerFlag);
      if (issuerFlag) {
        // add the IssuerSerial object
        IssuerSerial is = new IssuerSerial(certificates[i]);
        if (i==0) issuerSerial = is;
        vec.add(is.toASN1Object());
      }
      
      // create the sequence
      essVec.add(new DERSequence(vec));
    }
    // Resulting layout: SEQUENCE { certs SEQUENCE OF ESSCertID, policies SEQUENCE OF policy info
    // OPTIONAL }, the same shape parse() reads back.
    DERSequence cert_chain = new DERSequence(essVec);
    // create the REAL ESSCertID object
    ASN1EncodableVector vec = new ASN1EncodableVector();
    vec.add(cert_chain);
    // handle policy, when given
    if (pols != null) {
      ASN1EncodableVector polVec = new ASN1EncodableVector();
      for (int i=0; i < pols.length; i++) {
        polVec.add(pols[i].toASN1Primitive());
      }
      vec.add(new DERSequence(polVec));
    }
    // create the ESSCertID object
    asn1Obj = new DERSequence(vec);
  }

  /*
   * Parses the underlying ASN1 object.
   * All the obtained informations are
   * sotred locally, accessible with get methods.
   */
  private void parse() throws Exception {

    ASN1Sequence seq;

    // get the object
    if (asn1Obj == null) {
      // Reached when the SignerInfo held no signingCertificate attribute.
      throw new TSException
        ("ESSCertID is not a SEQUENCE", 5);
    }
    if (debugFlag) print("parse: asn1Obj not null");

    if (!(asn1Obj instanceof ASN1Sequence)) {
      throw new TSException
        ("ESSCertID is not a SEQUENCE", 5);
    }
    if (debugFlag) print("parse: asn1Obj isA SEQUENCE ");

    seq = (ASN1Sequence) asn1Obj;

    int len = seq.size();
    if (len < ESS_MIN_FIELDS_EXPECTED)
      throw new TSException
        ("ESSCertID is not well formed", 5);

    int cnt = 0;
    // get the first element of the seq, the certs
    ASN1Sequence certs = (ASN1Sequence) seq.getObjectAt(cnt++);
    // finally read any remaining sequence, the policies
    ASN1Sequence policies = null;
    // A second element is taken as the policies; any further elements are not read.
    if (cnt < len) {
      if (debugFlag) print("parse: found policies ...");
      policies = (ASN1Sequence) seq.getObjectAt(cnt);
    }

    // the certs must be a sequence
    if (!(certs instanceof ASN1Sequence)) {
      throw new TSException
        ("ESSCertID is not a SEQUENCE", 5);
    }
    if (debugFlag) print("parse: certs isA SEQUENCE ");

    // get the required field: certHash
    ASN1Sequence cert = (ASN1Sequence) certs.getObjectAt(0);
    // Only the first entry of certs is read, so hash and issuer describe the first certificate and
    // later entries are ignored.
    len = cert.size();
    if (len < MIN_FIELDS_EXPECTED)
      throw new TSException
        ("ESSCertID is not well formed", 5);
    
    cnt = 0;
    // get the certificate hash value, i.e the first element of the sequence
    certHashValue = ((ASN1OctetString) cert.getObjectAt(cnt++)).getOctets();

    // get the optional IssuerSerial field
    issuerFlag = false;
    issuerSerial = null;
    if (cnt < len) {
      if (debugFlag) print("parse: found issuerSerial ...");
      issuerSerial = new IssuerSerial(cert.getObjectAt(cnt++).toASN1Primitive());
      issuerFlag = true;
    }

    /*
      The optional IssuerSerial field may be missing from the ESSCertID.
      In that case the issuer and serial number are taken from the
      SignerInfo, when available, so that the certificate can still
      be validated.
    */
    
    if (!issuerFlag && si != null) {
      // Reached only when the encoding had no IssuerSerial; an explicit one always takes
      // precedence.
      if (debugFlag) print("parse: finding issuerSerial from signerinfo...");
      issuerSerial = new IssuerSerial(si.getIssuerAndSerialNumber ());
      issuerFlag = true;
    }

    if (debugFlag) print("issuerFlag: "+issuerFlag);
  }

  /**
   * Gets the CertId wrapping the TSA certificate.
   *
   * @return      the certificate hash
   */
  public byte[] getCertHash() {
    return certHashValue;
  }

  /**
   * Returns the ASN.1 object wrapped by this class.
   *
   * @return      the asn1 object
   *
   * @throws TSException    if any problem occurs when doing the encoding
   */
  public ASN1Object toASN1Object() throws TSException {
    try {
      // Built once and cached; later changes to the stored inputs are not reflected.
      if (asn1Obj == null) create();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException
        (ex.getMessage());
    }
    return asn1Obj;
  }

  /**
   * Returns the Attribute created when starting from an
   * ESSCertID object (Signing Certificate Attribute Definition of
   * the Enhanced Security Services).
   *
   * @return      a signing Certificate Attribute Definition
   *
   * @exception TSException    if any problem occurs when creating the attribute
   */
  public Attribute getAttribute() throws TSException {
    try {
      if (asn1Obj == null) create();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException
        (ex.getMessage());
    }
    try {
      ASN1Primitive[] values = new ASN1Primitive[1];
      values[0] = asn1Obj;
      // The attribute value is a one-element SET holding the encoded structure.
      return new Attribute(id_aa_signingCertificate, new DERSet(asn1Obj));
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException("ESSCertID Attribute error", 5);
    }
  }

  /**
   * Gets a String represention of the object.
   *
   * @return      a String representing the content
   */
  public String toString() {
    String ret = "\nESSCertID:";
    try {
      if (asn1Obj == null) create();
      ret += ("\n" + asn1Obj.toString());
      ret += ("\n");
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      // Returns the text null instead of throwing when the structure cannot be built.
      return "null";
    }
    return ret;
  }

  /**
   * Verify that the given data matches the ESSCertID content.
   * The data may be a DER encoded certificate or its base64 encoding.
   *
   * @param data    the data used to check
   * @return        true if the data match; false instead
   *
   * @throws TSException    in case of error when creating the ASN.1 object
   */
  public boolean verify(byte[] data) throws TSException {
    X509Certificate certificate = null;
    CertificateFactory certFact = null;
    // assume the given data to be a DER encoded certificate
    try {
      // DER is tried first; on a CertificateException the same bytes are base64-decoded and parsed
      // again.
      certFact = CertificateFactory.getInstance("X.509");
      certificate = (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(data));
    } catch(CertificateException ex) {
      // wrong format, might be base64
      try {
        byte decoded[] = Util.base64Decode(data);
        certificate = (X509Certificate) certFact.generateCertificate(new  ByteArrayInputStream(decoded));
      } catch(Exception e) {
        if (debugFlag) Trace.getLogger("Client").debug(e.getMessage(), e);
        // Any decoding or parsing failure in the fallback gets this single message.
        throw new TSException("Invalid TSA certificate format", 5);
      }
    }

    return verify(certificate);
  }

  /**
   * Verify that the given certificate matches the content of the
   * class.
   *
   * @param   cert      the certificate to be checked
   * @return      true if the data match; false instead
   *
   * @throws TSException    in case of error when creating the ASN.1 object
   */
  public boolean verify(X509Certificate cert) throws TSException {

    try {

      if (debugFlag) print("verify: asn1Obj == null ? "+(asn1Obj == null));

      // For built objects this also sets certHashValue; for parsed ones the hash comes from the
      // encoding.
      if (asn1Obj == null) create();

      byte[] block = crypt.makeDigest(cert.getEncoded(),("SHA-1")); 
      if (debugFlag) print("makeDigest ok");

      boolean hashOK = Arrays.areEqual (certHashValue, block);
      if (debugFlag) print("equalBlock ok: "+hashOK);

      // Thrown inside the try, so the caller receives it as "No valid ESSCertID object".
      if (!issuerFlag)
        throw new TSException("No IssuerSerial for ESSCertID object", 5);

      // I check the issuer
      IssuerSerial iss = new IssuerSerial(cert);
      boolean issuerOK = iss.equals(issuerSerial);
      if (debugFlag) print("issuer.equals: "+issuerOK);

      // Both checks are always evaluated; the result is true only when hash and issuer both match.
      return (hashOK & issuerOK);
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      // A false return means a mismatch; every other failure, including digest errors, ends up
      // here.
      throw new TSException("No valid ESSCertID object", 5);
    }
  }

  /**
   * Sets or resets debugging printout.
   *
   * @param debug  when true debug output is activated.
   */
  public static void setDbg(boolean debug) {
    // Static, so it affects every instance.
    debugFlag = debug;
  }

  private void print(String msg) {
    Trace.getLogger("Client").debug("[ESSCertID] " + msg);
  }
}
