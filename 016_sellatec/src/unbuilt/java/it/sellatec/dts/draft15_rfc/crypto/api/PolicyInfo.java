package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;

/**
 * PolicyInfo contains the TSA policy ID (an object identifier) and an optional
 * qualifier string.
 */
public class PolicyInfo {
  private static final int MIN_FIELDS_EXPECTED = 1;

  private PolicyInformation internalPI = null;
  
  private static boolean debugFlag = false;
  
/**
 * Simple construction.
 * @param id the policy id, as a String.
 */
public PolicyInfo(String id) {
    // Delegates with no qualifier.
    this(id, null);
}
  /**
   * Creates a PolicyInfo object from values.
   * 
   * @param id
   *          the <i>policy id</i>, an oid specified as a <code>string</code>,
   *          such as <code>1.2.3.4</code>. This field is mandatory.
   * @param qualifier
   *          a string qualifier, specified as a <code>string</code>. This
   *          field is optional.
   */
  public PolicyInfo(String id, String qualifier) {

    PolicyQualifierInfo qualifInfo = null;
     
    if (qualifier != null) {
    /* string encoded with DERIA5String */
    DERIA5String deria5 = new DERIA5String(qualifier);
    String qualifVal = deria5.getString();
    // A qualifier built from a plain string is a CPS-URI qualifier.
    qualifInfo = new PolicyQualifierInfo(qualifVal);
    }

    // A malformed dotted id makes BouncyCastle throw an unchecked exception here, not a
    // TSException.
    ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(id);

    // qualifInfo is null when no qualifier was given.
    internalPI = new PolicyInformation(oid, qualifInfo == null ? null : new DERSequence(qualifInfo));
  }

  /**
   * Constructor from an ASN.1 object.
   * 
   * @param obj
   *          the ASN.1 object, as a org.bouncycastle.asn1.*
   * @throws TSException
   *           when parsing fails.
   */
  public PolicyInfo(ASN1Primitive obj) throws TSException {
    /*
     * id and qualifier references.
     */
    try {
      // The cast sits inside the try, so a non-sequence object also ends as TSException code 5.
      internalPI = PolicyInformation.getInstance((ASN1Sequence) obj);
    } catch (Exception e) {
      throw new TSException("PolicyInfo coding error", 5);
    }
  }

  /**
   * Returns the policy id
   * 
   * @return object identifier, as an <code>org.bouncycastle.asn1.DERObjectIdentifier</code>
   */
  public DERObjectIdentifier getPolicyId() {
    return internalPI.getPolicyIdentifier();
  }
  public String getPolicyIdStr() {
    return getPolicyId().getId();
  }

  private ASN1Sequence getPolicyQualifiers() {
    return internalPI.getPolicyQualifiers();
  }
  
  /**
   * Returns the policy qualifiers in String format.
   * @return the qualifiers, or null if there are none
   */
  private String[] getQualifiers() {
    ASN1Sequence retSeq = getPolicyQualifiers();
    // This returns null when the policy carries no qualifiers.
    if (retSeq == null)
      return null;
    String[] retStr = new String[retSeq.size()]; 
    for (int i = 0; i < retStr.length; i++)
      retStr[i] = retSeq.getObjectAt(i).toString();
    
    return retStr;
  }

  /**
   * Returns the policy id and, if present, the first qualifier.
   */
  @Override
  public String toString() {
    String retStr = "PolicyInformation ID = " + getPolicyIdStr();

    String[] qualifStr = getQualifiers();
    // Only the first qualifier is shown; any others are left out.
    if (qualifStr == null || qualifStr.length < 1)
      return retStr;
    else
      return retStr + "\nPolicyQualifierInfo[0] = " + qualifStr[0];
  }

  /**
   * This method allows for ASN.1 encoding
   */
  public ASN1Primitive toASN1Primitive() {
    return internalPI.toASN1Primitive();
  }

  /**
   * Returns the encoding
   * 
   * @return the object's DER encoding
   * @throws TSException
   *           if something goes wrong with the encoding
   */
  public byte[] toByteArray() throws TSException {
    byte[] retArr;
    try {
      // The encoding is requested explicitly as DER.
      retArr = internalPI.getEncoded("DER");
    } catch (Exception e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSException("PolicyInfo coding error", 5);
    }
    return retArr;
  }
  /** Internal use, sets the debug flag. */
  public static void setDbg(boolean on) {
    // The flag is static and shared by all instances.
    debugFlag = on; 
  }
  public void print(String s) {
    // This writes to System.err directly, without Trace and without checking debugFlag.
    System.err.println("PolicyInfo: " + s);
  }
}
