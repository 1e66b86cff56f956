/*
 * Reads a smart card's ATR through the native pcscutiljni2 library and formats bytes as upper-case
 * hex. getATR loads the library, calls the native getATRdll on a fresh instance and turns every
 * failure into ATRException. The instance also holds a terminal name and a message. main runs one
 * read from the command line and prints the result or the error code and message.
 */
package it.sellatec.ellips.util;

public class ATR {
  private String terminalName;
  
  private String message;
  
  public ATR(String terminalName, String message) { this.terminalName = terminalName; this.message = message; }
  
  public ATR() { this(null, null); }
  
  /**
   * Joins the bytes with colons; for example, {0x3B, 0x8F} gives "3B:8F", and an empty array gives
   * "".
   */
  public static String toHexString(byte[] atr) {
    StringBuffer sb = new StringBuffer(0);
    for (int i = 0; i < atr.length; i++) {
      if (i > 0)
        sb.append(':'); 
      sb.append(dumpHex(atr[i]));
    } 
    return sb.toString();
  }
  
  private static String dumpHex(byte value) {
    StringBuffer stringbuffer = new StringBuffer(2);
    // Masking before the shift keeps the byte's sign out of the result: byte 0x8F (-113) gives
    // high 8 and low 15. A nibble of 10 or more becomes 55 + n, so 15 is 'F'.
    int high = (value & 0xF0) >> 4;
    int low = value & 0xF;
    stringbuffer.append(new Character((char)((high <= 9) ? (48 + high) : (55 + high))));
    stringbuffer.append(new Character((char)((low <= 9) ? (48 + low) : (55 + low))));
    return stringbuffer.toString();
  }
  
  public String getTerminalName() { return this.terminalName; }
  
  public void setTerminalName(String terminalName) { this.terminalName = terminalName; }
  
  public String getMessage() { return this.message; }
  
  public void setMessage(String message) { this.message = message; }

  /**
   * Load the new pcscutiljni2 library and get the ATR;
   * 
   * @param verbose
   * @return the ATR value
   * @throws ATRException if the ATR cannot be read
   */
  public static byte[] getATR(boolean verbose) throws ATRException {
    try {
      // Load library
      System.gc();
      System.runFinalization();
      if ( verbose )
        System.out.println("Loading pcscutiljni2 library...");
      // The library is looked up on java.library.path; if it cannot be found, an
      // UnsatisfiedLinkError is thrown, and the Error clause below turns it into an ATRException.
      System.loadLibrary("pcscutiljni2");
      if ( verbose )
        System.out.println("Loaded pcscutiljni2 library...");
      
      ATR at = new ATR();
      if ( verbose )
        System.out.println("Getting ATR ...");
      byte[] atr = at.getATRdll( verbose );
      
      if( atr == null )
        throw new ATRException("Internal error");
      if ( verbose )
        dumpHex( "ATR is:",atr);
      return atr;
    } catch ( ATRException e ) {
      // ATRException is unchecked, so without this clause the generic Exception handler would wrap
      // it again and lose its code.
      throw e;
    } catch ( Exception e ) {
      throw new ATRException(e.getMessage());
    } catch ( Error er ) {
      throw new ATRException("Runtime Error: "+ er.getMessage());
    }
  }

  /**
   * Implemented in the loaded native library; must not be called before loadLibrary has succeeded.
   */
  private native byte[] getATRdll( boolean verbose ) throws ATRException;

  private static void dumpHex( String info, byte[] data ) {
    System.out.print( info ); 
    for ( int i=0; i<data.length; i++ ) {
      System.out.print( " " + dumpHex( data[i] ) );
    }
    System.out.println();
  }

  public static void main( String[] args ) {
    boolean verbose = false;
    // Verbose output is enabled when the first argument starts with "yes".
    if( args.length > 0 && args[0].startsWith( "yes" ) ) 
      verbose = true;
    
    System.out.println("getting ATR ...");
    try {
      dumpHex( "ATR is:", getATR( verbose ) ); 
    } catch ( ATRException atrEx ) {
      System.out.println("ATRException code:" + atrEx.getCode()); 
      System.out.println("ATRException msg :" + atrEx.getMessage());
      if( verbose ) atrEx.printStackTrace( System.out );
    } catch ( Exception ex ) {
      System.out.println("Exception :" + ex.getMessage()); 
      if( verbose ) ex.printStackTrace( System.out );
    }
  }
}
