/*
 * Wraps the CMS SignedData of an RFC 3161 time-stamp token, either parsed from ASN.1 or built from
 * raw TSTInfo bytes, certificates and one SignerInfo. Parsing reads the digest algorithms, the
 * encapsulated TSTInfo octets, the certificates (through a BouncyCastle CertStore) and exactly one
 * signer. It then moves the certificate whose issuer name matches the signer's issuer to index 0.
 * The verify, signing-certificate and verifyCertIssuer methods without an explicit certificate all
 * use certificates[0], so they depend on that ordering. When built from values, addSignerInfo must
 * be called before the first toASN1Primitive, toByteArray or toString call, because that call
 * builds asn1Obj once and keeps it.
 */
package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.SignedEnvelope;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;

/**
 RFC 3161 CMS Time Stamp Token impl</br>
 This class does not support Certificate Revocation List 
 */
public class TSTSignedData {
  private final static int MIN_FIELDS_EXPECTED = 4;
  /**
   * The id-ct-TSTInfo OID, rebuilt as an ASN1ObjectIdentifier. create() always uses it as the
   * eContentType, whatever contentType holds.
   */
  private final static ASN1ObjectIdentifier E_CONTENT_TYPE =
    new ASN1ObjectIdentifier(PKCSObjectIdentifiers.id_ct_TSTInfo.getId());

  //signedData field
  private SignedData asn1Obj;
  /**
   * Set only by parse(); a built instance leaves it null.
   */
  private ContentInfo encapContentInfo;
  /**
   * Filled by parse() or setEContentType(). It is stored and returned, but parse() does not check
   * it against id-ct-TSTInfo.
   */
  private DERObjectIdentifier contentType;
  /**
   * The exact DER bytes of the TSTInfo. They are the eContent for create() and the data that
   * verify() hashes.
   */
  private byte[] tstInfo;
  /**
   * The single signer. create() and every verification method need it, and they fail or throw when
   * it is null.
   */
  private SignerInfo signerInfo;
  /**
   * After parse(), index 0 holds the certificate chosen as the TSA certificate when a match was
   * found. The no-argument checks read that slot.
   */
  private X509Certificate[] certificates;
  /**
   * Comes from the parsed SignedData, or from the signer's digest algorithm in create().
   */
  private ASN1Set digestAlgorithms;
  /**
   * The raw ASN.1 certificate set. It is parsed as-is or built once from certificates in create().
   */
  private ASN1Set certSet;
  
  /**
   * Filled by parse() from the eContent. In this class it is read only for debug output.
   */
  org.bouncycastle.asn1.tsp.TSTInfo tstInfoObj = null;
  //we support cms v3 (attached signature)
  private int version = 3;

  /**
   * Static, so setDbg() switches tracing for every instance at once.
   */
  private static boolean debugFlag = false;
  /**
   * State for watch(). The first call only records a start time; later calls measure from the
   * previous call.
   */
  private boolean startWatch = true;
  private long watch_last = 0;
  private long watch_now = 0;

  /**
   * Filled by fillHT() on each verify(X509Certificate) call. Maps digest OIDs to the algorithm
   * names passed to MessageDigest.getInstance.
   */
  private Hashtable<String, String> oidToNameHT = new Hashtable<String, String>();
  /**
   * Build-mode constructor. With no certificates, create() omits the certificate set, and the
   * no-argument verify() throws "No TSA certificate present".
   */
  public TSTSignedData(byte[] tstI) {
    this.tstInfo = tstI;
  }
  
  /**
   * The array reference is stored as given. create() encodes the certificates in this order, and
   * getCerts() returns this same array.
   */
  public TSTSignedData(byte[] tstI, X509Certificate[] cc) {
    this.tstInfo = tstI;
    this.certificates = cc;
  }

  /**
   * The SignedData is built from the sequence outside the try. A non-sequence argument or a
   * malformed SignedData therefore raises the cast or BouncyCastle runtime exception unwrapped,
   * not TSException. The argument must be the SignedData sequence itself, not the ContentInfo that
   * wraps it.
   */
  public TSTSignedData(ASN1Primitive asn1SignedData) throws TSException {
    // RFC 3161
    // TSToken ::= ContentInfo
    //
    // signedData ContentInfo ::= {
    //                        contentType ContentType(signedData),
    //                        content SignedData }

    asn1Obj = new SignedData((ASN1Sequence)asn1SignedData);
    
    // A TSException from parse() keeps its own code (2 or 5). Any other exception is reported as
    // code 2.
    try {
      parse();
    } catch (TSException tsEx) {
      throw tsEx;
    } catch (Exception ex) {
      throw new TSException("TSTSignedData parsing error", 2);
    }
  }

  /**
   * Replaces any earlier signer, since only one is kept. It has no effect on the encoding once
   * asn1Obj exists, whether it was parsed or already built.
   */
  public void addSignerInfo(SignerInfo sI) {
    signerInfo = sI;
  }

  /**
   * Builds a version-3 SignedData: the TSTInfo bytes go into an octet string under eContentType
   * id-ct-TSTInfo, with one signer. A null signerInfo throws here, which the callers turn into
   * TSException code 2 or the text "null".
   */
  private void create() throws Exception {
    ContentInfo encap = new ContentInfo(E_CONTENT_TYPE, new DEROctetString(tstInfo));
    // Builds the certificate set only once, from each certificate's DER encoding in array order. A
    // null certificates array leaves certSet null, so the certificates field is left out.
    if (certSet == null && certificates != null) {
      ASN1EncodableVector certV = new ASN1EncodableVector();
      for (int i = 0; i < certificates.length; i++) {
        certV.add(ASN1Primitive.fromByteArray(certificates[i].getEncoded()));
      }
      certSet = new DERSet(certV);
    }
    // Unless set by parse(), the digest-algorithm set holds just the signer's algorithm, which
    // matches the single signer.
    if (digestAlgorithms == null) {
      digestAlgorithms = new DERSet(signerInfo.getDigestAlgorithm());
    }

    // The CRL field is passed as null, so an encoded token never carries CRLs.
    asn1Obj = new SignedData(
        new ASN1Integer(version), 
        this.digestAlgorithms, 
        encap, 
        certSet, 
        null,
        new DERSet(signerInfo)
    );
  }

  private void parse() throws TSException {
    // A precondition for parse(). The constructor sets asn1Obj before calling it.
    if( asn1Obj == null ) {
      throw new TSException("TSTSignedData is not a ASN1 valid object", 5);
    }

    try {
      // Read only for tracing. The version field stays 3, so getVersion() returns 3 even when the
      // parsed SignedData says otherwise.
      int vi = asn1Obj.getVersion().getValue().intValue();
      if (debugFlag) {
        print("version = " + vi);
      }

      // Each entry is parsed as an AlgorithmIdentifier only so it can be logged. A non-sequence
      // entry throws and ends as TSException code 5.
      digestAlgorithms = asn1Obj.getDigestAlgorithms();
      for (int i = 0; i < digestAlgorithms.size(); i++) {
        ASN1Sequence dalgs = (ASN1Sequence) digestAlgorithms.getObjectAt(i);
        AlgorithmIdentifier ai = new AlgorithmIdentifier(dalgs);
        String oid = ai.getAlgorithm().getId();

        if (debugFlag) {
          print("Signed Data Digest Algorithm = " + oid);
        }
      }

      // The tstInfoObj decoding below reads the eContent as an octet string holding one DER
      // sequence. A missing or differently typed content fails there and is reported as code 5.
      encapContentInfo = asn1Obj.getContentInfo();
      
      // contentType ContentType == id_ct_TSTInfo
      contentType = encapContentInfo.getContentType();
      if (debugFlag) {
        print("ContentType=" + contentType.getId());
      }

//      type MessageImprint ::= SEQUENCE  {
//          hashAlgorithm                AlgorithmIdentifier,
//          hashedMessage                OCTET STRING  }
//      type Accuracy ::= SEQUENCE {
//            seconds        INTEGER           OPTIONAL,
//            millis     [0] INTEGER  (1..999) OPTIONAL,
//            micros     [1] INTEGER  (1..999) OPTIONAL  }

//      type TSTInfo ::= SEQUENCE  {
//            version                      INTEGER  { v1(1) },
//            policy                       TSAPolicyId,
//            messageImprint               MessageImprint,
//              -- MUST have the same value as the similar field in
//              -- TimeStampReq
//            serialNumber                 INTEGER,
//             -- Time-Stamping users MUST be ready to accommodate integers
//             -- up to 160 bits.
//            genTime                      GeneralizedTime,
//            accuracy                     Accuracy                 OPTIONAL,
//            ordering                     BOOLEAN             DEFAULT FALSE,
//            nonce                        INTEGER                  OPTIONAL,
//              -- MUST be present if the similar field was present
//              -- in TimeStampReq.  In that case it MUST have the same value.
//            tsa                          [0] GeneralName          OPTIONAL,
//            extensions                   [1] IMPLICIT Extensions  OPTIONAL   }


      tstInfoObj = org.bouncycastle.asn1.tsp.TSTInfo.getInstance(
              (ASN1Sequence) (
                      new ASN1InputStream(((ASN1OctetString)encapContentInfo.getContent()).getOctets())
                      .readObject()));
      if (debugFlag) {
        print("tstInfo Message imprint hash: " + new String(Hex.encode(tstInfoObj.getMessageImprint().getHashedMessage())));
      }
      if (debugFlag) {
        print("tstInfo ordering is true? " + tstInfoObj.getOrdering().isTrue());
      }
      
      // The nonce is optional in TSTInfo. The null check keeps an absent nonce from throwing while
      // tracing.
      if (tstInfoObj.getNonce() != null) {
        if (debugFlag) {
          print("tstInfo nonce: " + tstInfoObj.getNonce().getValue());
        }
      }
      
      if (debugFlag) {
        print("tstInfo GenTime: " + tstInfoObj.getGenTime().getTimeString() );
      }
      
           
      // Keeps the eContent octets byte for byte, so verify() hashes exactly what was signed rather
      // than a re-encoding.
      tstInfo = ((ASN1OctetString)encapContentInfo.getContent()).getOctets();
      if (debugFlag) {
        print("tstInfo=" + new String(Hex.encode(tstInfo)));
      }

      if (debugFlag) {
        print("get certificates");
      }
      // A missing or empty certificate set leaves certificates as it was (null for this
      // constructor), and the chain reordering below is skipped.
      certSet = asn1Obj.getCertificates();
      Collection oo = null;
      if( certSet != null && certSet.size() != 0 )
      {
        // Needs the "BC" provider to be registered. Without it, the NoSuchProviderException ends
        // as TSException code 5.
        CertStore certs = createCertStore("Collection", certSet);
        oo = null;

        try {
          // A null selector returns every certificate in the store. Each one is cast to
          // X509Certificate, in the order the collection gives.
          oo = certs.getCertificates(null);
          Vector vv = new Vector(oo);
          certificates = new X509Certificate[vv.size()];
          for (int i = 0; i < vv.size(); i++) {
            certificates[i] = (X509Certificate) vv.elementAt(i);
          }
        } catch (CertStoreException ce) {
          // Handled by the catch blocks at the end of this method.
          throw new CapiException("CertStoreException", 50050);
        }
      }

      // Exactly one signer is required. Zero or several raise TSException code 2, which passes
      // through the TSException catch unchanged.
      ASN1Set signerInfos = asn1Obj.getSignerInfos();
      if (debugFlag) {
        print("getting Signer Info ...");
      }
      if (signerInfos.size() != 1) {
        throw new TSException("TSTSignedData: The TSToken MUST not contain any signatures other "
                + "than the signature of the TSA", 2);
      }
      signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(0));
      if (debugFlag) {
        print("get first Signer Info");
      }

      // check order certificates !
      if (certificates != null && certificates.length > 1) {
        if (debugFlag) {
          print("check chain certs");
        }

        // Runs only when more than one certificate is present. The first certificate in array
        // order whose issuer name equals the signer's issuer name goes to index 0; serial numbers
        // are not compared. For example, with [A, B], where only B's issuer matches, the array
        // becomes [B, A].
        IssuerAndSerialNumber iss = signerInfo.getIssuerAndSerialNumber();
        if (debugFlag) {
          print("signerInfo sn:" + iss.getCertificateSerialNumber().getValue().intValue() +
                  " idn:" + iss.getName().toString());
        }
        for (int i = 0; i < certificates.length; i++) {
          if (debugFlag) {
            print("chain pos." + i + " sn:" + certificates[i].getSerialNumber() + " " +
                    "dn:" + certificates[i].getSubjectDN() + " idn:" + certificates[i].getIssuerDN());
          }
          
          // Converts the issuer to an X500Name, so that equals() compares it with the signer's
          // issuer as the same type.
          X500Name X500name_idn = JcaX500NameUtil.getIssuer(certificates[i]);
          if (iss.getName().equals(X500name_idn)) {
            if (debugFlag) {
              print("found in chain pos" + i);
            }
            // found TSA certificate, swap with first
            if (i != 0) {
              X509Certificate tmp = certificates[0];
              certificates[0] = certificates[i];
              certificates[i] = tmp;
            }
            // Leaves parse() at once. This is its last step, so nothing else is skipped.
            return;
          }
        }
      }
    } catch (TSException kpe) {
      // Codes set inside parse() are kept. Every other failure, including casts, decoding and
      // certificate errors, becomes code 5.
      if (debugFlag) {
        Trace.print(kpe);
      }
      throw kpe;
    } catch (Exception ex) {
      if (debugFlag) {
        Trace.print(ex);
      }
      throw new TSException("TSTSignedData parsing error", 5);
    }
  }

  /**
   * Package-private helper that puts every certificate from the set into a CertStore of the given
   * type, created through the "BC" provider. parse() asks for a "Collection" store. A null set
   * gives an empty store.
   */
  CertStore createCertStore(
          String type,
          ASN1Set   _certSet)
          throws NoSuchProviderException, CMSException, NoSuchAlgorithmException
  {
    List certs = new ArrayList();


    if (_certSet != null) {
      addCertsFromSet(certs, _certSet, "BC");
    }

    try
    {
      // The invalid-parameter exception is wrapped in CMSException. parse() then reports it as
      // TSException code 5.
      return CertStore.getInstance(type, new CollectionCertStoreParameters(certs), "BC");
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new CMSException("can't setup the CertStore", e);
    }
  }

  /**
   * Adds each certificate in the set to the list, in set order. A factory from the named provider
   * is used when one is given, otherwise the default factory.
   */
  private void addCertsFromSet(
          List<Certificate> certs,
          ASN1Set _certSet,
          String provider)
          throws NoSuchProviderException, CMSException
  {
    CertificateFactory fact;

    try
    {
      if (provider != null)
      {
        fact = CertificateFactory.getInstance("X.509", provider);
      }
      else
      {
        fact = CertificateFactory.getInstance("X.509");
      }
    }
    catch (CertificateException ex)
    {
      throw new CMSException("can't get certificate factory.", ex);
    }

    Enumeration e = _certSet.getObjects();

    while (e.hasMoreElements())
    {
      try
      {
        //
        // We furtle it out as bytes and reconstruct it to make sure
        // we get a Sun based certificate if we are using the Sun provider!
        //
        ASN1Primitive obj = ((ASN1Primitive)e.nextElement()).toASN1Primitive();

        // Only elements that are sequences are turned into certificates. Other elements, such as
        // tagged entries, are skipped without error.
        if (obj instanceof ASN1Sequence)
        {
          certs.add(fact.generateCertificate(new ByteArrayInputStream(obj.getEncoded())));
        }
      }
      catch (IOException ex)
      {
        // Encoding or certificate-parsing failures of any element stop the whole load with a
        // CMSException.
        throw new CMSException("can't re-encode certificate!", ex);
      }
      catch (CertificateException ex)
      {
        throw new CMSException("can't re-encode certificate!", ex);
      }
    }
  }


  /**
   * Get CMS Version
   * @return int
   */
  public int getVersion() {
    // Always 3 in this class: the field is never reassigned.
    return version;
  }

  public ASN1Set getDigestAlgorithms() {
    return digestAlgorithms;
  }

  /**
   * Returns the internal array, not a copy, already reordered by parse().
   */
  public X509Certificate[] getCerts() {
    return certificates;
  }

  public DERObjectIdentifier getContentType() {
    return contentType;
  }

  /**
   * Changes only what getContentType() returns. create() always encodes E_CONTENT_TYPE.
   */
  public void setEContentType(DERObjectIdentifier econtO) {
    this.contentType = econtO;
  }

  /**
   * Get TSTInfo
   * @return byte[]
   */
  public byte[] getTSTInfo() {
    return tstInfo;
  }

  /**
   * Get signer info
   * @return SignerInfo
   */
  public SignerInfo getSignerInfo() {
    return signerInfo;
  }

  /**
   * Get CMS SignedData
   * @return ASN1Primitive
   */
  public ASN1Primitive toASN1Primitive() throws TSException {

    // Builds asn1Obj on first use only. A parsed instance therefore always re-encodes its parsed
    // SignedData, and later setters do not change the output.
    try {
      if( asn1Obj==null ) {
        create();
      }
    } catch (Exception ex) {
      if (debugFlag) {
        Trace.print(ex);
      }
      // Any build failure, such as a missing signer, is reported as code 2.
      throw new TSException("TSTSignedData coding error", 2);
    }

    return asn1Obj.toASN1Primitive();
  }

  /**
   * Get byte array
   * @return byte[]
   */
  public byte[] toByteArray() throws TSException {
    try {
      // Requests DER explicitly, so the bytes are canonical.
      return toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (Exception ex) {
      if (debugFlag) {
        Trace.print(ex);
      }
      // This also catches the TSException from toASN1Primitive(), so a build failure reported
      // there as code 2 comes out of this method as code 5.
      throw new TSException("TSTSignedData coding error", 5);
    }
  }

  /**
   * To String
   * @return String
   */
  public String toString() {
    try {
      if (asn1Obj == null) {
        create();
      }
    } catch (Exception ex) {
      if( debugFlag ) Trace.print(ex);
      // A build failure yields the literal text "null" instead of an exception.
      return "null";
    }

    String out = "\n"+"TSTSignedData:";

    try {
      out += "\n" + "version: " + version;

      // Only the first digest algorithm is shown. An empty set throws and turns the whole result
      // into "null".
      ASN1Sequence dalgs = (ASN1Sequence)digestAlgorithms.getObjectAt(0);
      AlgorithmIdentifier ai = new AlgorithmIdentifier(dalgs);
      String oid = ai.getAlgorithm().getId();
      out += "\n" + "digestAlgorithm[0]: " + oid;

      out += "\n" + "encapContentInfo: ";
      out += "\n" + "ContentType: " + contentType.toString();
      // Re-parses the stored TSTInfo bytes with TSTInfo, so undecodable content also makes the
      // result "null".
      out += "\n" + "Content: " + (new TSTInfo(tstInfo)).toString();

      // Shows only the first certificate, which after parsing is the one chosen as the TSA
      // certificate.
      if (certificates != null) {
        out += "\n"+ "Certificate[0]:" + "\n" + certificates[0].toString();
      }

      out += "\n"+"SignerInfo[0]:" + "\n" + signerInfo.toString();
      out += "\n";

    } catch (Exception ex) {
      if (debugFlag) {
        Trace.print(ex);
      }
      // Any failure while building the text replaces everything with "null".
      out = "null";
    }
    return out;
  }

  /**
   * Verify timestamp information with envelope signature.
   * TSA signing certificate is supposed being the first in certificate
   * set list.
   * @return true is signature is ok, else false.
   * @throws TSException
   */
  public boolean verify() throws TSException {
    // Uses certificates[0], which parse() placed there by issuer match. A built instance uses the
    // first certificate given to the constructor.
    if( certificates==null || certificates.length==0 ) {
      throw new TSException("No TSA certificate present", 5);
    }

    return verify(certificates[0]);
  }

  /**
   * Verify timestamp information with envelope signature.
   * @param tsaCert byte[]
   * @throws TSException
   * @return boolean
   */
  public boolean verify(byte[] tsaCert) throws TSException {
    X509Certificate tsaCertX509 = null;
    CertificateFactory cf = null;
    // Tries the bytes first as a certificate the factory reads directly. On a CertificateException
    // it falls back to Base64-decoding them with Util.base64Decode and parsing again. Any failure
    // in the fallback becomes "Invalid TSA certificate format", code 5.
    try {
      cf = CertificateFactory.getInstance("X.509");
      tsaCertX509 =
        (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(tsaCert));
    } catch (CertificateException cexb64) {
      try {
        byte[] tmpCert = Util.base64Decode(tsaCert);
        tsaCertX509 =
          (X509Certificate) cf.generateCertificate(
                  new ByteArrayInputStream(tmpCert));
      } catch (Exception e) {
        if (debugFlag) {
          Trace.print(e);
        }
        throw new TSException("Invalid TSA certificate format",
                5);
      }
    }
    return verify(tsaCertX509);
  }

  /**
   * Get digest algorithm used for calculating signer info digest.
   */
  public String getSignerDigestAlg() throws TSException {
    if( signerInfo == null ) {
      throw new TSException("No signer info present", 5);
    }

    try {
      if (debugFlag) print("[getSignerDigestAlg] " + signerInfo.getDigestAlgorithm().toString());

      // Compares dotted OID strings. An OID equal to MessageImprint.oid_SHA256 yields "SHA256",
      // one equal to oid_SHA1 yields "SHA1", and any other OID is returned as its dotted form.
      if( signerInfo.getDigestAlgorithm().getAlgorithm().getId().equals(new DERObjectIdentifier(MessageImprint.oid_SHA256).getId()) ) {
        return "SHA256";
      }

      if( signerInfo.getDigestAlgorithm().getAlgorithm().getId().equals(new DERObjectIdentifier(MessageImprint.oid_SHA1).getId()) ) {
        return "SHA1";
      }
      
      return signerInfo.getDigestAlgorithm().getAlgorithm().getId();
    } catch (Exception e) {
      if (debugFlag) Trace.print(e);
      throw new TSException("Cannot get signer info digest algorithm", 5);
    }
  }

  /**
   * Signing certificate v2 attribute is present?
   */
  public boolean hasSigningCertificateV2() throws TSException {
    // Returns false only when the attribute is absent. Parse or validation errors from the static
    // helper are all rethrown as TSException code 5.
    if( signerInfo == null ) {
      throw new TSException("No signer info present", 5);
    }
    if( certificates==null || certificates.length==0 ) {
      throw new TSException("No TSA certificate present", 5);
    }
    
    try {
      X509Certificate tsaX509 = certificates[0];
      return hasSigningCertificateV2(signerInfo, tsaX509);
    } catch (Exception e) {
      if (debugFlag) Trace.print(e);
      throw new TSException("Invalid signing certificate v2 attribute", 5);
    }
  }
  
  /**
   * Signing certificate v2 hash alg.
   */
  public String getSigningCertificateV2HashAlg() throws TSException {
    // Returns null when the attribute is absent. Otherwise it returns the hash algorithm OID after
    // validating against certificates[0]. Failures become TSException code 5.
    if( signerInfo == null ) {
      throw new TSException("No signer info present", 5);
    }
    if( certificates==null || certificates.length==0 ) {
      throw new TSException("No TSA certificate present", 5);
    }
    
    try {
      X509Certificate tsaX509 = certificates[0];
      return getSigningCertificateV2HashAlg(signerInfo, tsaX509);
    } catch (Exception e) {
      if (debugFlag) Trace.print(e);
      throw new TSException("Invalid signing certificate v2 attribute", 5);
    }
  }
  
  /**
   * Signing certificate attribute is present?
   */
  public boolean hasSigningCertificate() throws TSException {
    // Same pattern as the v2 check, but for the original signing-certificate attribute.
    if( signerInfo == null ) {
      throw new TSException("No signer info present", 5);
    }
    if( certificates==null || certificates.length==0 ) {
      throw new TSException("No TSA certificate present", 5);
    }
    
    try {
      X509Certificate tsaX509 = certificates[0];
      return hasSigningCertificate(signerInfo, tsaX509);
    } catch (Exception e) {
      if (debugFlag) Trace.print(e);
      throw new TSException("Invalid signing certificate attribute", 5);
    }
  }  

  /**
   * signing certificate v2 check
   * @param si signer info
   * @param cert TSA cert
   * @return flag
   * @throws CapiException
   */
  protected static boolean hasSigningCertificateV2(SignerInfo si, X509Certificate cert) throws CapiException {

    // Returns false when there are no authenticated attributes or no signingCertificateV2
    // attribute. Otherwise it validates the first ESSCertIDv2 of the attribute's first value
    // against cert and returns true. Exceptions from SignedEnvelope.validateESSCertID pass out
    // unchanged, since that call sits outside any try.
    final ASN1Set attributes = si.getAuthenticatedAttributes();

    if (attributes == null) {
      return false;
    }

    AttributeTable attrTable = new AttributeTable(attributes);
    Attribute attribute = attrTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
    if(attribute == null) {
      return false;
    }

    //with SHA256 do not embed hash algorithm if is default
    
    ASN1Sequence seq = (ASN1Sequence)attribute.getAttrValues().getObjectAt(0);
    SigningCertificateV2 sic = SigningCertificateV2.getInstance(seq);
    ESSCertIDv2 ess = null;
    org.bouncycastle.asn1.x509.GeneralName gname = null;
    
    try {
      // Parsing the first ESSCertIDv2 can throw, and an empty certs list throws an index
      // exception. Either case falls through to the manual parse below.
      ess = sic.getCerts()[0];
    }
    catch (Exception e) {
        // the ESSCertIDv2 may not be accepted by the BouncyCastle parser:
        // in certain cases the last sequence optional element is skipped,
        // while in other cases it is included but it is a sequence of 0 length (!)
        // as workaround, we try now the manual way, getting the hash as octet string
        ASN1Sequence reg_seq = ASN1Sequence.getInstance(seq.getObjectAt(0));
        // reg_seq is the certs list. An empty list cannot name a certificate and raises
        // CapiException 3010.
        if (reg_seq.size() > 0) {
            ASN1Sequence seq1 = ASN1Sequence.getInstance(reg_seq.getObjectAt(0));
            // A one-element ESSCertIDv2 carries only the hash, so SHA-256 is assumed as its
            // algorithm. For example, SEQUENCE { OCTET STRING h } becomes ESSCertIDv2(sha256, h).
            // Longer sequences are parsed again through ESSCertIDv2.getInstance.
            if (seq1.size() == 1) {
                ASN1OctetString octetStr = ASN1OctetString.getInstance(seq1.getObjectAt(0).toASN1Primitive());
                byte[] certHash = octetStr.getOctets();
                ess = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash);
            }
            else {
                ess = ESSCertIDv2.getInstance(seq1);
            }
        }
        else {
            throw new CapiException("Cannot parse ESSCertIDv2", 3010);
        }
    }
    
    if( ess != null ) {
        SignedEnvelope.validateESSCertID(ess, cert);
    }
    else {
      throw new CapiException("Cannot parse ESSCertIDv2", 3010);
    }
    
    return true;
  }
  
  /**
   * Get signing certificate v2 hash alg.
   * @return null if attribute is not present, else the alg OID string
   */
  protected static String getSigningCertificateV2HashAlg(SignerInfo si, X509Certificate cert) throws Exception {

    // Uses the same lookup and fallback parsing as hasSigningCertificateV2. It returns null when
    // the attribute is missing.
    final ASN1Set attributes = si.getAuthenticatedAttributes();

    if (attributes == null) {
      return null;
    }

    AttributeTable attrTable = new AttributeTable(attributes);
    Attribute attribute = attrTable.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
    if(attribute == null) {
      return null;
    }

    ASN1Sequence seq = (ASN1Sequence)attribute.getAttrValues().getObjectAt(0);
    SigningCertificateV2 sic = SigningCertificateV2.getInstance(seq);
    ESSCertIDv2 ess = null;
    org.bouncycastle.asn1.x509.GeneralName gname = null;
    
    try {
      ess = sic.getCerts()[0];
    }
    catch (Exception e) {
        // the ESSCertIDv2 may not be accepted by the BouncyCastle parser:
        // in certain cases the last sequence optional element is skipped,
        // while in other cases it is included but it is a sequence of 0 length (!)
        // as workaround, we try now the manual way, getting the hash as octet string
        ASN1Sequence reg_seq = ASN1Sequence.getInstance(seq.getObjectAt(0));
        if (reg_seq.size() > 0) {
            ASN1Sequence seq1 = ASN1Sequence.getInstance(reg_seq.getObjectAt(0));
            if (seq1.size() == 1) {
                ASN1OctetString octetStr = ASN1OctetString.getInstance(seq1.getObjectAt(0).toASN1Primitive());
                byte[] certHash = octetStr.getOctets();
                ess = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash);
            }
            else {
                ess = ESSCertIDv2.getInstance(seq1);
            }
        }
        else {
            throw new CapiException("Cannot parse ESSCertIDv2", 3010);
        }
    }
    
    if( ess != null ) {
        SignedEnvelope.validateESSCertID(ess, cert);
        // Returns the hash algorithm OID after validation. Where the manual fallback built the
        // entry, this is always the SHA-256 OID.
        return ess.getHashAlgorithm().getAlgorithm().getId();
    }
    else {
      throw new CapiException("Cannot parse ESSCertIDv2", 3010);
    }
    
  }

  /**
   * Signing certificate check
   * @param si signer info
   * @param cert TSA cert
   * @return flag
   * @throws CapiException
   */
  protected static boolean hasSigningCertificate(SignerInfo si, X509Certificate cert) throws CapiException {


    // Returns false when the attributes or the signingCertificate attribute are missing. Unlike
    // the v2 check, the validation sits inside the try, so a parse error and a failed validation
    // both become CapiException 3010.
    final ASN1Set attributes = si.getAuthenticatedAttributes();

    if (attributes == null) {
      return false;
    }

    AttributeTable attrTable = new AttributeTable(attributes);
    Attribute attribute = attrTable.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
    if(attribute == null) {
      return false;
    }

    org.bouncycastle.asn1.ess.ESSCertID ess = null;

    try {
      SigningCertificate sic = SigningCertificate.getInstance(
              (ASN1Sequence)attribute.getAttrValues().getObjectAt(0));

      // Only the first ESSCertID of the first attribute value is checked.
      ess = org.bouncycastle.asn1.ess.ESSCertID.getInstance(sic.getCerts()[0]);
      SignedEnvelope.validateESSCertID(ess, cert);
      return true;
    }
    catch (Exception e) {
      throw new CapiException("Cannot parse ESSCertID", 3010);
    }
  }

  /**
   * Verify timestamp information with envelope signature.
   * @param tsaX509 TSA certificate
   * @return true is signature is ok, else false.
   * @throws TSException
   */
  public boolean verify(X509Certificate tsaX509) throws TSException
  {
    // Verifies in two stages. First, the digest of the TSTInfo bytes must equal the messageDigest
    // authenticated attribute. Then the RSA-decrypted signature must hold a DigestInfo with the
    // signer's algorithm and a digest equal to the hash of the DER-encoded authenticated
    // attributes. A mismatch returns false, while structural or key errors throw TSException code
    // 5.
    if (tsaX509 == null) {
      throw new TSException("No TSA certificate present", 5);
    }
    if (signerInfo == null) {
      throw new TSException("No signer info present", 5);
    }

    try {
      //calculate messageDigest of tstInfo and compare with tstinfo included
      fillHT();
      if( debugFlag ) {
        print("tstInfo = " + new String(Hex.encode(tstInfo)));
      }
      // An OID missing from the table gives a null name. The exception from getInstance then
      // surfaces as "No valid signature".
      String algName = (String)oidToNameHT.get(signerInfo.getDigestAlgorithm().getAlgorithm().getId());
      if( debugFlag ) {
        print("algName: "+algName);
      }

      // Needs the "BC" provider to be registered.
      MessageDigest md = MessageDigest.getInstance(algName, "BC");
      md.update(tstInfo);
      byte[] tstInfoDigest  = md.digest();
      if( debugFlag ) {
        print("hash TSI = "+new String(Hex.encode(tstInfoDigest)));
      }


      byte [] msgDigest = null;
      ASN1Set attributes = signerInfo.getAuthenticatedAttributes();
      // Takes the first messageDigest attribute whose first value is an octet string. Missing
      // authenticated attributes throw and end in the generic catch.
      for (int j = 0; j < attributes.size(); ++j) {
        org.bouncycastle.asn1.pkcs.Attribute attr = org.bouncycastle.asn1.pkcs.Attribute.getInstance(attributes.getObjectAt(j));
        if( debugFlag ) {
          print("auth.attribute[" + j + "] = " + attr.toString());
        }
        if (attr.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_messageDigest)) {
          ASN1Primitive p = attr.getAttrValues().getObjectAt(0).toASN1Primitive();
          if (p instanceof ASN1OctetString) {
            msgDigest = ((ASN1OctetString)p).getOctets();
            break;
          }
        }
      }

      // A token with no messageDigest attribute is reported as invalid (false), not as an error.
      if (msgDigest == null) {
        if( debugFlag ) {
          print("Message digest not included in authenticated attributes!");
        }
        return false;
      }

      if( debugFlag ) {
        print("verify: comparing TSTInfo digests\r\norig: " + new String(Hex.encode(msgDigest)) + "\r\n" +
                "recalculated : " + new String(Hex.encode(tstInfoDigest)));
      }
      // Any change to the TSTInfo bytes shows up here as a digest mismatch, and the method returns
      // false.
      if(!Arrays.areEqual(msgDigest, tstInfoDigest)) {
        return false;
      }

      // Decrypting with the public key under PKCS#1 v1.5 padding recovers the signed DigestInfo. A
      // key the cipher cannot use raises InvalidKeyException, reported as "No valid certificate
      // key".
      Cipher cipherX = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
      cipherX.init(Cipher.DECRYPT_MODE, tsaX509.getPublicKey());
      byte [] digestedBytes = cipherX.doFinal(signerInfo.getEncryptedDigest().getOctets());

      // 0x30 is the DER SEQUENCE tag. Any other first byte cannot start a DigestInfo, so the
      // method returns false.
      if( digestedBytes[0] != 0x30 ) {
        if( debugFlag ) {
          print("Not digest info object");
        }
        return false;
      }

      DigestInfo digestInfo = null;
      ASN1InputStream aIn = new ASN1InputStream(digestedBytes);
      digestInfo = new DigestInfo((ASN1Sequence)aIn.readObject());

      // The algorithm named inside the signature must be the same OID as the signer's digest
      // algorithm, or the method returns false.
      if (!digestInfo.getAlgorithmId().getAlgorithm().equals(
              signerInfo.getDigestAlgorithm().getAlgorithm())) {
        if( debugFlag ) {
          print("Digest info algorithm does not match signer info digest algorithm");
        }
        return false;
      }

      byte [] decryptedDigest = digestInfo.getDigest();

      ASN1Set aSet = signerInfo.getAuthenticatedAttributes();
      if( debugFlag ) {
        for (int j = 0; j < aSet.size(); ++j) {
          org.bouncycastle.asn1.pkcs.Attribute attr = org.bouncycastle.asn1.pkcs.Attribute.getInstance(aSet.getObjectAt(j));
          if( debugFlag ) {
            print("auth.attribute[" + j + "] = " + attr.toString());
          }
        }
      }
      // The attributes are hashed in their DER SET encoding, which is the form the CMS signature
      // covers.
      byte[] authAttrib = aSet.getEncoded(ASN1Encoding.DER);

      if( debugFlag ) {
        print("verify: recomputing digest with " + signerInfo.getDigestAlgorithm().getAlgorithm().getId());
        print("verify: recomputing digest from " + new String(Hex.encode(authAttrib)));
      }
      // Uses the same table lookup as above, so the algorithm matches the TSTInfo digest.
      md =
              MessageDigest.getInstance(
                      (String)oidToNameHT.get(signerInfo.getDigestAlgorithm()
                              .getAlgorithm().getId()), "BC");
      md.update(authAttrib);
      byte[] recalculatedDigest = md.digest();

      if( debugFlag ) {
        print("verify: comparing digests\r\ndecrypted signature: " + new String(Hex.encode(decryptedDigest)) + "\r\n" +
                "recalculated: " + new String(Hex.encode(recalculatedDigest)));
      }

      // The final result: true only when the decrypted digest equals the recomputed attribute
      // digest byte for byte.
      return Arrays.areEqual(decryptedDigest, recalculatedDigest);
    } catch (InvalidKeyException ikeysi) {
      if( debugFlag ) {
        Trace.print(ikeysi);
      }
      throw new TSException("No valid certificate key", 5);
    } catch (Exception ex) {
      if( debugFlag ) {
        Trace.print(ex);
      }
      throw new TSException("No valid signature", 5);
    }
  }


  /**
   * Verify certificates issuer for TSA certificate
   * @param caCertPath String
   * @throws TSException
   * @return boolean
   */
  public boolean verifyCertIssuer(String caCertPath) throws TSException {
    X509Certificate caCertX509 = null;
    CertificateFactory cf = null;
    // Reads the file once as a certificate. On a CertificateException it reopens the file, reads
    // every byte and Base64-decodes them before parsing again. A missing file throws TSException
    // from either branch.
    try {
      cf = CertificateFactory.getInstance("X.509");
      FileInputStream caIn = null;
      try {
        caIn = new FileInputStream(caCertPath);
        caCertX509 =
                (X509Certificate) cf.generateCertificate(
                        caIn);
      } catch (FileNotFoundException cex) {
        if (debugFlag) {
          Trace.print(cex);
        }
        throw new TSException(
                "FileNotFoundException for CA certificate",
                5);
      } finally {
        // Closes the stream on every path, including when parsing fails.
        it.sellatec.ellips.capi.core.Util.closeQuietly(caIn);
      }
    } catch (CertificateException cexb64) {
      byte[] tmpCert = null;
      FileInputStream caIn = null;
      try {
        caIn = new FileInputStream(caCertPath);
        tmpCert = Streams.readAll(caIn);
      } catch (FileNotFoundException b) {
        if (debugFlag) {
          b.printStackTrace();
        }
        throw new TSException(
                "FileNotFoundException for CA certificate",
                5);
      } catch (IOException ie) {
        if (debugFlag) {
          ie.printStackTrace();
        }
        throw new TSException(
                "IOException for CA certificate",
                5);
      } finally {
        it.sellatec.ellips.capi.core.Util.closeQuietly(caIn);
      }
      try {
        // Decoding or parsing errors here end as "Invalid CA certificate format", code 5.
        tmpCert = Util.base64Decode(tmpCert);
        caCertX509 =
                (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(tmpCert));
      } catch (Exception e) {
        if (debugFlag) {
          Trace.print(e);
        }
        throw new TSException("Invalid CA certificate format",
                5);
      }
    }
    return verifyCertIssuer(caCertX509);
  }

  /**
   * Verify certificates issuer for TSA certificate
   * @param caCert byte[]
   * @throws TSException
   * @return boolean
   */
  public boolean verifyCertIssuer(byte[] caCert) throws TSException {
    X509Certificate caCertX509 = null;
    CertificateFactory cf = null;
    // Tries the bytes first as a certificate the factory reads directly, then as Base64 text.
    // Base64.decode runs outside the inner try, so its decoding exceptions propagate unwrapped.
    try {
      cf = CertificateFactory.getInstance("X.509");
      caCertX509 =
              (X509Certificate) cf.generateCertificate(
                      new ByteArrayInputStream(caCert));
    } catch (CertificateException cexb64) {
      byte[] tmpCert = Base64.decode(caCert);
      try {
        caCertX509 =
                (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(tmpCert));
      } catch (CertificateException ce) {
        if (debugFlag) {
          Trace.print(ce);
        }
        throw new TSException("Invalid CA certificate format",
                5);
      }
    }
    return verifyCertIssuer(caCertX509);
  }

  /**
   * Verify certificates issuer for TSA certificate
   * @param caCertX509 X509Certificate
   * @throws TSException
   * @return boolean
   */
  public boolean verifyCertIssuer(X509Certificate caCertX509) throws
          TSException {
    // Checks the certificate at index 0, which parse() chose by issuer match.
    if (certificates == null || certificates.length == 0) {
      throw new TSException("No TSA certificate present",
              5);
    }

    return verifyCertIssuer(caCertX509, certificates[0]);
  }

  /**
   * Verify certificates issuer for TSA certificate
   * @param caCert byte[]
   * @param tsaCert byte[]
   * @throws TSException
   * @return boolean
   */
  public boolean verifyCertIssuer(byte[] caCert, byte[] tsaCert) throws TSException {

    X509Certificate caCertX509 = null;
    X509Certificate tsaCertX509 = null;
    CertificateFactory cf = null;
    // The CA bytes are decoded the same way as in verifyCertIssuer(byte[]), except that
    // Util.base64Decode is used inside the try.
    try {
      cf = CertificateFactory.getInstance("X.509");
      caCertX509 =
              (X509Certificate) cf.generateCertificate(
                      new ByteArrayInputStream(caCert));
    } catch (CertificateException cexb64) {
      try {
        byte[] tmpCert = Util.base64Decode(caCert);
        caCertX509 =
                (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(tmpCert));
      } catch (Exception e) {
        if (debugFlag) {
          Trace.print(e);
        }
        throw new TSException("Invalid CA certificate format",
                5);
      }
    }

    // The TSA bytes go through the same two steps. The BouncyCastle Base64.decode call sits
    // outside the inner try.
    try {
      cf = CertificateFactory.getInstance("X.509");
      tsaCertX509 =
              (X509Certificate) cf.generateCertificate(
                      new ByteArrayInputStream(tsaCert));
    } catch (CertificateException cexb64) {
      byte[] tmpCert = Base64.decode(tsaCert);
      try {
        tsaCertX509 =
                (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(tmpCert));
      } catch (CertificateException ce) {
        if (debugFlag) {
          Trace.print(ce);
        }
        throw new TSException("Invalid TSA certificate format",
                5);
      }
    }
    return verifyCertIssuer(caCertX509, tsaCertX509);
  }

  /**
   * Verify certificates issuer for TSA certificate
   * @param caCertX509 X509Certificate
   * @param tsaCertX509 X509Certificate
   * @throws TSException
   * @return boolean
   */
  public boolean verifyCertIssuer(X509Certificate caCertX509,
                                  X509Certificate tsaCertX509) throws TSException {
    // Checks only that the TSA certificate's signature verifies with the CA public key; validity
    // dates and names are not compared.
    if (tsaCertX509 == null) {
      throw new TSException("No TSA certificate present",
              5);
    }
    try {
      tsaCertX509.verify(caCertX509.getPublicKey());
      return true;
    } catch (SignatureException sige) {
      if (debugFlag) {
        Trace.print(sige);
      }
      return false;
    } catch (CertificateException cex) {
      if (debugFlag) {
        Trace.print(cex);
      }
      throw new TSException("No valid certificate", 5);
    } catch (NoSuchAlgorithmException asi) {
      if (debugFlag) {
        Trace.print(asi);
      }
      throw new TSException("No valid algorithm", 5);
    } catch (InvalidKeyException ike) {
      if (debugFlag) {
        Trace.print(ike);
      }
      throw new TSException("No valid certificate key", 5);
    } catch (NoSuchProviderException nsp) {
      if (debugFlag) {
        Trace.print(nsp);
      }
      throw new TSException("No valid provider", 5);
    } catch (Exception ex) {
      if( debugFlag ) {
        Trace.print(ex);
      }
      throw new TSException("No valid signature", 5);
    }
  }

  /**
   * Set dbg flag
   * @param b boolean
   */
  public static void setDbg(boolean b) {
    // Affects all instances, because the flag is static.
    debugFlag = b;
  }

  private void print(String message) {
    Trace.print("[TSTSignedData] " + message);
  }

  /**
   * The second put for the SHA-1 OID replaces the first, so that OID maps to "SHA" rather than to
   * name_SHA1.
   */
  private void fillHT() {
    oidToNameHT.put(MessageImprint.oid_SHA1, MessageImprint.name_SHA1);
    oidToNameHT.put(MessageImprint.oid_SHA1, "SHA");
    oidToNameHT.put(MessageImprint.oid_MD5, MessageImprint.name_MD5);
    oidToNameHT.put(MessageImprint.oid_SHA256, MessageImprint.name_SHA256);
  }
    
  private void watch(String message) {
      watch(message, 0);
  }
    
  /**
   * Prints to standard output the milliseconds since the previous call when they reach threshold.
   * For example, calls at 1000 ms and 1250 ms with threshold 200 print "message 250". The first
   * call prints nothing, and each call resets the reference time.
   */
  private void watch(String message, long threshold) {
      watch_now = System.currentTimeMillis();
      if( startWatch ) {
          startWatch = false;
      }
      else {
          watch_now = watch_now - watch_last;
          if( watch_now >= threshold ) {
            System.out.println(message+" "+watch_now);
          }
      }
      watch_last = System.currentTimeMillis();
  }
}
