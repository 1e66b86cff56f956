package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;

/**
 * This class wraps the IssuerSerial ASN.1 object.
 * <p>
 * This object describes an IssuerSerial object as in the following definition:
 * <p><pre>
 *     IssuerSerial ::= SEQUENCE {
 *     issuer                     GeneralNames,
 *     serialNumber               CertificateSerialNumber }
 * </pre>
 *
 */
public class IssuerSerial {

  private static final int MIN_FIELDS_EXPECTED = 2;

  /**
   * The ASN1 representation
   */
  private org.bouncycastle.asn1.x509.IssuerSerial asn1Obj;

  /**
   * Comparison data for equals(); asn1Obj is built from these lazily when the object was not
   * parsed.
   */
  private GeneralNames names = null;
  private BigInteger serial = null;

  private static boolean debugFlag = false;

  /**
   * Creates a new IssuerSerial object, when given a X509Certificate
   * object.
   *
   * @param   cert    the X509Certificate certificate
   *
   * @exception TSParamException    if a null cert is passed
   */
  public IssuerSerial(X509Certificate cert) throws TSException {
    if (cert==null)
      throw new TSParamException("cert","null");

    // The issuer DN becomes a single directoryName entry; any failure is rethrown with only the
    // cause's message.
    try {
        // create general name from cert
        names = new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(cert)));
        // get the serial number
        serial = cert.getSerialNumber();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException(ex.getMessage());
    }
  }

  /**
   * Creates a new IssuerSerial object, when given a IssuerAndSerialNumber
   * object, usually present in a signerInfo object.
   *
   * @param   number    the IssuerAndSerialNumber
   *
   * @exception TSParamException    if the number is null
   */
  public IssuerSerial(IssuerAndSerialNumber number) throws TSException {
    if (number==null)
      throw new TSParamException("IssuerAndSerialNumber","null");

    // Same single-entry form as the certificate constructor, so both compare equal for the same
    // issuer and serial.
    try {
        // create general name from IssuerAndSerialNumber
        names = new GeneralNames(new GeneralName(number.getName()));
        // get the serial number
        serial = number.getCertificateSerialNumber().getValue();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException(ex.getMessage());
    }
  }

  /**
   * Creates a new IssuerSerial object by parsing the given data.
   *
   * @param ds   the ASN.1 data to be parsed
   *
   * @exception TSException    if a parsing problem occurs
   */
  public IssuerSerial(ASN1Primitive ds) throws TSException {
    // Runs outside the try: a non-SEQUENCE input, or one that getInstance rejects, raises a
    // runtime exception rather than TSException.
    asn1Obj = org.bouncycastle.asn1.x509.IssuerSerial.getInstance((ASN1Sequence) ds);

    try {
      // parse the info
      parse();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException
        ("IssuerSerial parsing problem", 5);
    }
  }

  /*
   * Low level creates the underlyng ASN1 object
   * starting from given informations
   */
  private void create() throws Exception {
    // Encodes the stored names and serial; only reached for objects not built by parsing.
    asn1Obj = new org.bouncycastle.asn1.x509.IssuerSerial(names, new ASN1Integer(serial));
  }
  
  /*
   * Parses the underlying ASN1 object.
   * All the obtained informations are
   * sotred locally, accessible with get methods.
   */
  private void parse() throws TSException {

    // get the object and read the required informations
    if (asn1Obj == null) {
      throw new TSException
        ("IssuerSerial is not a SEQUENCE", 5);
    }
    if (debugFlag) print("parse: asn1Obj not null");

    // read the general names
    names = asn1Obj.getIssuer();
    if (debugFlag) print("parse: found general names ...");
    // read the serial number
    serial = asn1Obj.getSerial().getValue();
    if (debugFlag) print("parse: found serial number ...");
  }

  /**
   * Checks if the current IssuerSerial object is equal to the given
   * one. Two IssuerSerial objecs are considered equal when the two serial numbers
   * and the two General Names are matched.
   *
   * @param   obj the object to be checked
   * @return true if the object is an IssuerSerial equals to this
   */
  public boolean equals(Object obj) {
    if (debugFlag) print("equals");
    // Equal when the serials match and the names match entry by entry in order; anything that is
    // not an IssuerSerial gives false.
    if (obj instanceof IssuerSerial) {
      if (debugFlag) print("instanceof ok");
      IssuerSerial issuerSerial = (IssuerSerial) obj;
      // compare the serial numbers
      boolean ok = serial.equals(issuerSerial.serial);
      if (debugFlag) print("serial ok: "+ok);
      // compare the names
      ok = ok & compareTo(issuerSerial.names);
      if (debugFlag) print("names ok: "+ok);
      return ok;
    }
    else {
      if (debugFlag) print("equals - false");
      return false;
    }
  }

  /*
   * Compares the given general names with the ones of the current
   * object: they match when they have the same number of entries and
   * the names at each position are equal.
   * 
   * @param   names the GeneralNames object to be checked
   * @return true if the given names match the content of the object, false instead
   */
  protected boolean compareTo(GeneralNames names) {
    if (debugFlag) print("compareTo");

    // retrieve the single GeneralName objects
    GeneralName[] extNames = names.getNames();
    // Order-sensitive: the same names in another order count as different.
    GeneralName[] intNames = this.names.getNames();

    // I assume same length for both
    // and same order
    if(extNames.length != intNames.length) return false;

    // Only getName() values are compared, not the GeneralName tag, so equal values under different
    // name types match.
    for(int k = 0; k < extNames.length; k++) {
      GeneralName extName = extNames[k], intName = intNames[k];
      if (debugFlag) {
        print("while.int: "+intName);
        print("while.ext: "+extName);
      }
      // check same name
      if(!extName.getName().equals(intName.getName())) return false;
      if (debugFlag) {
        print("while true");
      }
    }
    if (debugFlag) {
      print("for end ok");
    }

    if (debugFlag) {
      print("compareTo ok");
    }
    return true;
  }
  
  /**
   * Returns the ASN.1 object wrapped by this class.
   *
   * @return the asn1 object
   *
   * @throws TSException    if any problem occurs when doing the encoding
   */
  public ASN1Primitive toASN1Object() throws TSException {
    try {
      // Built once and cached.
      if (asn1Obj == null) create();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException(ex.getMessage());
    }
    return asn1Obj.toASN1Primitive();
  }

  /**
   * Returns a String representation of the IssuerSerial object.
   *
   * @return      a String representing the content
   */
  public String toString() {
    String ret = "\nIssuerSerial:";
    try {
      if (asn1Obj == null) create();
      ret += ("\n" + asn1Obj.toString());
      ret += ("\n");
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      // Returns the text null instead of throwing.
      return "null";
    }
    return ret;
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
    Trace.getLogger("Client").debug("[IssuerSerial] " + msg);
  }
}
