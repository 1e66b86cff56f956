package it.sellatec.dts.draft15_rfc.crypto.api;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;



/** The <i>Extensions</i> object.

*/
public class Extensions

{


  private org.bouncycastle.asn1.x509.Extensions extensions = null;

  private static String[] messages =
  {
  decode(""),
  decode(""),
  };

  // strings are kept in encoded form and restored at class load
  private static String decode(String s)
  {
	  char[] chars = s.toCharArray();
	  for (int i = 0; i < chars.length; i++)
	  {
		  int key;
		  switch (i % 5)
		  {
			  case 0: key = 123; break;
			  case 1: key = 72; break;
			  case 2: key = 119; break;
			  case 3: key = 37; break;
			  default: key = 60; break;
		  }
		  chars[i] = (char) (chars[i] ^ key);
	  }
	  return new String(chars).intern();
  }

  /** Constructor for an Extensions object built from an ASN1Primitive.
  */

  Extensions(ASN1Primitive o) throws TSException

  {

	  try
	  { extensions = org.bouncycastle.asn1.x509.Extensions.getInstance((ASN1Sequence)o); }
      catch (Exception e) { throw new TSException(messages[1]+e, 5); }
  }

  /** Returns a computer-suitable string representation of the object.
  */

  @Override
  public String toString() { return extensions.toString(); }


  /** Returns an ASN1Primitive representation of the object.
  */

  public ASN1Primitive toASN1Primitive() throws TSException

  {
	  try { return extensions.toASN1Primitive(); }
	  catch(Exception e) { throw new TSException(messages[0]+e, 5); }


  }

}
