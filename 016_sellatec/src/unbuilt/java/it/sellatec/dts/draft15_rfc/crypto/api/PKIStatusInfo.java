package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;

/**
 * PKIStatusInfo holds TSA status information, consisting of a status
 * information code and an optional string message for human readability.
 *
 */
public class PKIStatusInfo {
  private static final int MIN_FIELDS_EXPECTED = 1;
  private static final int PKI_STATUS_MIN = 0;
  private static final int PKI_STATUS_MAX = 5;
  /**
   * These are the failure positions accepted by checkValues() and named by toString().
   */
  private static final int[] PKI_FAIL_VALUES = {0, 2, 5, 14, 15, 16, 17, 25};
  /**
   * This must equal PKI_FAIL_VALUES.length, since it bounds the lookup loop.
   */
  private static final int PKI_FAIL_LEN = 8;

  private BigInteger status = null;
  private String statusString = null;

  private PKIFailureInfo failInfo = null;
  private org.bouncycastle.asn1.cmp.PKIStatusInfo asn1Obj = null;

  private static boolean debugFlag = false;

  /**
   * Construction using a fixed status code without associated failure information.
   * 
   * @param status
   *          the value of the status code, as an integer. This value must be between
   *          0 and 5 inclusive.
   * @throws TSParamException
   *           when the argument is not a valid status value.
   */
  public PKIStatusInfo(int status) throws TSParamException {
    this.status = new BigInteger(String.valueOf(status));
    checkValues();
  }

  /**
   * Construction using a fixed status code with associated failure information.
   * 
   * @param status
   *          the value of the status code, as an integer. This value must be between
   *          0 and 5 inclusive.
   * @param failInfo
   *          a failureInfo code, as an integer.
   * @throws TSParamException
   *           when any of the arguments is not a correct value.
   */
  public PKIStatusInfo(int status, int failInfo) throws TSParamException {
    // Delegates with no free text.
    this(status, null, failInfo);
  }
  
  /**
   * Construction using a fixed status code with associated failure information
   * and optional free text information.
   * 
   * @param status
   *          the value of the status code, as an integer. This value must be between
   *          0 and 5 inclusive.
   * @param statusString
   *          free text with human readable information about the error.
   * @param failInfo
   *          a failureInfo code, as an integer.
   * @throws TSParamException
   *           when any of the arguments is not a correct value.
   */
  public PKIStatusInfo(int status, String statusString, int failInfo) throws TSParamException {
    this.status = new BigInteger(String.valueOf(status));
    this.statusString = statusString;
    // The failInfo value goes to PKIFailureInfo unchanged; checkValues() then inspects its bytes.
    this.failInfo = new PKIFailureInfo(failInfo);
    checkValues();
  }

  /**
   * Constructor from an ASN.1 object.
   * 
   * @param obj
   *          the ASN.1 object, as a org.bouncycastle.asn1.*
   * @throws TSException
   *           when parsing fails.
   */
  public PKIStatusInfo(ASN1Primitive obj) throws TSException {
    // The cast and getInstance run outside the try, so their runtime exceptions propagate
    // unwrapped. Only failures inside parse() become TSException.
    asn1Obj = org.bouncycastle.asn1.cmp.PKIStatusInfo.getInstance((ASN1Sequence) obj);

    try {
      parse();
    } catch (TSException e) {
      // A TSException from parse() passes through with its own code. Anything else becomes code 2.
      throw e;
    } catch (Exception e) {
      throw new TSException("PKIStatusInfo parsing error", 2);
    }
  }

  /** Internal use. */
  private void parse() throws TSException {

    try {
      // The free-text field of the ASN.1 object is never read, so statusString stays null for
      // parsed instances.
      status = asn1Obj.getStatus();
      if (debugFlag)
        print("parse: status is " + status);

      //statusString -- skipped
      if (debugFlag)
        print("parse: skipping free text");

      // failInfo is null when absent, and checkValues() accepts that.
      failInfo = asn1Obj.getFailInfo() == null ? null : new PKIFailureInfo(asn1Obj.getFailInfo());
      if (debugFlag)
        print("parse: failInfo is " + failInfo);

    } catch (Exception e) {
      throw new TSException("invalid PKIStatus", 5);
    }

    try {
      // Validation runs after all fields are read. Its TSParamException is rethrown as TSException
      // code 2 with the same message.
      checkValues();
    } catch (TSParamException e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSException(e.getMessage(), 2);
    }
  }

  /** Internal use. */
  private void create() throws TSException {
    /*
     * PKI Status from BigInteger object.
     */
    try {
      PKIStatus pkiStatus = PKIStatus.getInstance(new ASN1Integer(status.intValue()));
      // statusString is never encoded; the free-text slot is always null.
      asn1Obj = new org.bouncycastle.asn1.cmp.PKIStatusInfo(pkiStatus, null, failInfo);
    } catch (Exception e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSException("PKI status creation error", 5);
    }
    //statusString -- skipped
  }

  /**
   * Returns the status field as a BigInteger. This
   * integer can assume the following values:
   * <ul>
   * <li>0 <code>granted</code>: you got exactly what you asked for.
   * <li>1 <code>grantedWithMods</code>: you got something like what you asked for;
   * the requester is responsible for ascertaining the differences.
   * <li>2 <code>rejection</code>: you don't get it, more information elsewhere in
   * the message.
   * <li>3 <code>waiting</code>: the request body part has not yet been processed,
   * expect to hear more later.
   * <li>4 <code>revocationWarning</code>: this message contains a warning that a
   * revocation is imminent.
   * <li>5 <code>revocationNotification</code>: notification that a revocation has
   * occurred.
   * </ul>
   * 
   * @return the status field, as a BigInteger. Null when not initialized.
   */
  public BigInteger getStatus() {
    if (status == null)
      return null;
    else
      return status;
  }

  /** Returns the status field as an integer.
   * 
   * @return the field value, as an integer. When not initialized, -1 is returned.
   */
  public int getStatusValue() {
    // -1 only when status is unset, which checkValues() rejects.
    if (status == null)
      return -1;
    else
      return status.intValue();
  }

  /** Returns the failInfo field in String format.
   * 
   * @return the field value, as a String, or null if it should not be present.
   */
  public String getFailInfo() {
    if (failInfo == null)
      return null;
    else
      return failInfo.getString();
  }

  /**
   * Returns the underlying ASN.1 object representing this status info.
   * 
   * @return an org.bouncycastle.asn1.* object.
   * @throws TSException
   *           when encoding fails.
   */
  public ASN1Primitive toASN1Primitive() throws TSException {
    // The ASN.1 object is built on first use and reused afterwards.
    if (asn1Obj == null)
      create();
    return asn1Obj.toASN1Primitive();
  }

  /** Display the object in a readable format. */
  @Override
  public String toString() {
    try {
      if (asn1Obj == null)
        create();
    } catch (TSException e) {
      if (debugFlag)
        Trace.print(e);
      // On a build failure this returns the literal text "null" rather than throwing.
      return ("null");
    }

    String retStr = "PKIStatusInfo: status = ";

    switch (getStatusValue()) {

      case 0:
        retStr += "granted (0)";
        break;
      case 1:
        retStr += "grantedWithMods (1)";
        break;
      case 2:
        retStr += "rejection (2)";
        break;
      case 3:
        retStr += "waiting (3)";
        break;
      case 4:
        retStr += "revocationWarning (4)";
        break;
      case 5:
        retStr += "revocationNotification (5)";
        break;
      default:
        // Parsed values outside 0..5 cannot reach here, because checkValues() rejects them.
        retStr += "other (" + getStatusValue() + ")";
        break;
    }

    // statusString -- skipped.

    if (failInfo == null)
      return retStr;

    retStr += ", failureInfo = ";
    // Only indices listed in PKI_FAIL_VALUES get a name; any other set index adds nothing.
    byte[] failBits = failInfo.getBytes();
    for (int i = 0; i < failBits.length * 8; i++) {
      if ((failBits[i / 8] & (0x80 >> (i % 8))) != 0) {
        switch (i) {
          case 0:
            retStr += "badAlg (0)";
            break;
          case 2:
            retStr += "badRequest (2)";
            break;
          case 5:
            retStr += "badDataFormat (5)";
            break;
          case 14:
            retStr += "timeNotAvailable (14)";
            break;
          case 15:
            retStr += "unacceptedPolicy (15)";
            break;
          case 16:
            retStr += "unacceptedExtension (16)";
            break;
          case 17:
            retStr += "addInfoNotAvailable (17)";
            break;
          case 25:
            retStr += "systemFailure (25)";
            break;
          default:
            break;
        }
      }
    }

    return retStr;
  }

  /**
   * Returns the message as a DER-encoded array of bytes.
   * 
   * @return A byte array with the object's bytes.
   * @throws TSException
   *           when encoding fails.
   */
  public byte[] toByteArray() throws TSException {
    byte[] out = null;
    try {
      // The encoding is requested explicitly as DER.
      out = toASN1Primitive().getEncoded("DER");
    } catch (TSException e) {
      if (debugFlag)
        Trace.print(e);
      throw e;
    } catch (Exception e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSException("PKIStatusInfo coding error", 5);
    }
    return out;
  }

  /** Internal use, verifies that the status code stored is valid */
  private void checkValues() throws TSParamException {
    // Status is required and must be in PKI_STATUS_MIN..PKI_STATUS_MAX, that is 0..5.
    if (status == null)
      throw new TSParamException("PKI status", "null");
    if (getStatusValue() < PKI_STATUS_MIN || getStatusValue() > PKI_STATUS_MAX) {
      throw new TSParamException("PKI status", "" + getStatusValue());
    }

    // An absent failInfo is valid.
    if (failInfo == null) // ok null
      return;

    boolean found = false;
    if (debugFlag)
      print("checking failInfo value " + getFailInfo());

    byte[] failureBytes = failInfo.getBytes();
    for (int i = 0; i < failureBytes.length * 8; i++) {
      if ((failureBytes[i / 8] & (0x80 >> (i % 8))) != 0) {
        // At most one bit may be set.
        if (found)
          throw new TSParamException("found multiple PKI failureInfo", getFailInfo());
        for (int j = 0; j < PKI_FAIL_LEN; j++) {
          if (i == PKI_FAIL_VALUES[j]) {
            found = true;
            if (debugFlag)
              print("found failure " + i);
          }
        }
        // A set bit must sit at a position in PKI_FAIL_VALUES. For example, bit 2 passes,
        // while bit 1 fails.
        if (!found)
          throw new TSParamException("PKI failureInfo not allowed", String.valueOf(i));
      }
    }
    // A failInfo that is present but has all bytes zero is rejected too, so exactly one allowed
    // index must be set.
    if (!found)
      throw new TSParamException("PKI failureInfo not allowed", getFailInfo());
  }

  /** Internal use, sets the debug flag. */
  public static void setDbg(boolean on) {
    // The flag is static and shared by all instances.
    debugFlag = on;
  }
  public void print(String s) {
    Trace.print("[PKIStatusInfo] " + s);
  }
}
