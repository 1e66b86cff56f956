package it.sellatec.pkcs11;

/**
 * The base class presenting a Java view of a PKCS#11 (Cryptoki) library.
 * The cryptokiVersion, manufacturerID, flags, libraryDescription, libraryVersion
 * provide general information about CRYPTOKI. 
 */

public abstract class PKCS11 {

  protected PKCS11() { }

  public abstract String getBridgeVersion();
  
  /**
  * Returns the credentials required for cryptographic applications (private
  * keys, certificates and related flags) installed on a token.
  * @throws PKCS11Exception 
  */
  public abstract PKCS11Object[] getRSAcredential( 
    String theToken, int keyUsage, String tokenPassword)
      throws PKCS11Exception;

  /**
   * General information about the Cryptoki library.
   * The following type corresponds to the C type CK_INFO_PTR.
   * @throws PKCS11Exception
   */
  public abstract PKCS11Info getInfo() throws PKCS11Exception;


  /**
   * Every token is associated with a slot capable of connecting to a token.
   * @param tokenPresent -if true returns only slots with tokens present, otherwise all installed slots
   * @throws PKCS11Exception
   */
  public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception;
  
 /**
   * Returns the first available PKCS11Slot containing a card/token.
   * @return PKCS11Slot object
   * May return NULL if none found. */
  public PKCS11Slot getFirstTokenSlot() throws PKCS11Exception {
    return getFirstTokenSlot( true );
  }
  
  /** Returns the first available PKCS11Slot (with or without card/token).
   * @param ifpresentCard if true returns first available PKCS11Slot containing a card/token
   * @return first available (and ifpresentCard) PKCS11Slot object
   * May return NULL if none found. */
  public PKCS11Slot getFirstTokenSlot( boolean ifpresentCard ) throws PKCS11Exception  {
    // getSlotList must not return null here. An empty list makes this method return null, so
    // callers must check the result.
    PKCS11Slot[] slotList = getSlotList(  ifpresentCard );
    
    if( slotList.length > 0 )
      return slotList[0];
     else
      return null;    
  }

 
  /**
 * Waits for a slot event (such as card insertion).
 * @param block whether to block until an event occurs
 * @return the Slot where the event occurred
 * @throws PKCS11Exception occurred during operation (see getCode)
 */
  public abstract PKCS11Slot waitForSlotEvent( boolean block ) throws PKCS11Exception;

  public String toString() {
    try {
		return getInfo().toString();
	} catch (PKCS11Exception e) {
		// Only the exception's text is carried into the new RuntimeException, so callers of
		// toString cannot read its code.
		throw new RuntimeException( e.toString() );
	}
  }

  // package functions
  static String  flagsToString( int flags, int[] mask , String[] names, String separator) {
    StringBuffer buf = new StringBuffer(64);
    String sep = "";
    for( int i = 0; i < mask.length; i++ ) 
      if( (flags & mask[i])!=0) {
        buf.append( sep );
        buf.append(names[i]);
        flags &= ~mask[i];
        sep = separator;
      }
    if ( flags != 0 ) {
        buf.append( sep );
        buf.append( "0x" );
        buf.append( Integer.toString(flags,16) );
    }
    return buf.toString();
  }

  /**
   * The bits above the low byte give the major number. The low byte gives two decimal minor
   * digits, with a trailing zero dropped. For example, 0x0214 gives "2.2", 0x0201 gives "2.01" and
   * 0x020B gives "2.11".
   */
  static String versionString(int ver) {
    StringBuffer sb = new StringBuffer();
    int i = ver >> 8;
    int j = ver  & 0xFF;
    sb.append( i );
    sb.append( "." );
    sb.append( j / 10 );
    if( (j%10) != 0 )
      sb.append( j%10 );
    
    return sb.toString();
  }
}
