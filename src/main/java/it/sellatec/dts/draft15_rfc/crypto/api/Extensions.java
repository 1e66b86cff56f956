package it.sellatec.dts.draft15_rfc.crypto.api;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * This class wraps the Extensions ASN.1 object.
 * <p>
 * This object describes an Extensions object as in the following definition:
 * <p><pre>
 * Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension
 * </pre>
 *
 */
public class Extensions {
 
  /**
   * The internal Extensions object
   */
  private org.bouncycastle.asn1.x509.Extensions internalExt = null;

  /**
   * Creates a new Extensions object, when given an ASN.1 object.
   *
   * @param ds    the encoded content
   *
   * @exception TSException   if anything goes wrong in getInstance
   */
  Extensions(ASN1Primitive ds) throws TSException {
    try {
      // A non-SEQUENCE input fails the cast and, like any getInstance failure, becomes a
      // TSException with code 5 and the cause text appended.
      internalExt = org.bouncycastle.asn1.x509.Extensions.getInstance((ASN1Sequence) ds);
    } catch(Exception ex) {
      throw new TSException
        ("Extensions parse problem:"+ex, 5);
    }
  }

  /**
   * Gets a String represention of the object.
   *
   * @return      a String representing the content
   */
  public String toString() {
    return internalExt.toString();
  }

  /**
   * Returns the ASN.1 object contained in the class.
   *
   * @return      the asn1 object
   *
   * @throws TSException    if any problem occurs when doing the encoding
   */
  public ASN1Primitive toASN1Primitive() throws TSException {
    try { 
      // Conversion failures are wrapped the same way, with code 5.
      return internalExt.toASN1Primitive();
    } catch(Exception ex) {
      throw new TSException
        ("Extensions conversion problem:"+ex, 5);
    }
  }
}
