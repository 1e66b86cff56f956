package it.sellatec.ellips.util;

import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;
import com.linuxnet.jpcsc.State;

import it.sellatec.ellips.capi.Trace;

/**
 * Reads a card's ATR through one of two native bridges: jpcsc (getATRusingJPCSC) or pcscutiljni2
 * (getATR). Every failure reaches the caller as an ATRException.
 */
public class ATR {
  /**
   * Load the jpcsc library and get the ATR;
   * 
   * @param verbose
   * @return the ATR value
   * @throws ATRException if the ATR cannot be read
   */
  public static byte[] getATRusingJPCSC( boolean verbose ) throws ATRException {
	  // No reader index is passed, so the wait is not tied to one reader.
	  return getATRusingJPCSC(verbose, null);
  }

	/**
	 * Load the jpcsc library and get the ATR;
	 * 
	 * @param verbose
	 * @param readerSle index of the reader to wait on, or null for the first available one
	 * @return the ATR value
	 * @throws ATRException if the ATR cannot be read
	 */
	  public static byte[] getATRusingJPCSC( boolean verbose, String readerSle ) throws ATRException {
		    byte[] atrValue = null;
		    Context pcscContext = null;
		    
		    try {
		      // Load jpcsc library
		      System.gc();
		      System.runFinalization();
		      if ( verbose )
		        System.out.println("[getATRusingJPCSC] Loading jpcsc library ...");
		      // This throws UnsatisfiedLinkError if the library is not on java.library.path. The
		      // Error catch below turns it into an ATRException.
		      System.loadLibrary("jpcsc");
		      if ( verbose )
		        System.out.println("[getATRusingJPCSC]  jpcsc library loaded.");

			 if( verbose )
		        System.out.println("[getATRusingJPCSC] EstablishContext() ...");
		      pcscContext = new Context();
		      
		      // The context must exist before ListReaders or WaitForCard. Once it is created, the
		      // finally block releases it on every path.
		      pcscContext.EstablishContext( PCSC.SCOPE_USER, null, null);

		      String[] readers = null;
		      
		      // Get list of available readers
		      try {
		     	   readers = pcscContext.ListReaders();
		      }
		      catch( Exception ex1 ) {
			         if ( verbose )
				           System.out.println("[getATRusingJPCSC] Exception in getting list of available readers");
			         throw new ATRException( ex1.getMessage() );
		      }

		      // A null or empty reader list ends the call here, before any wait.
		      if ( readers == null || readers.length == 0 ) {
		        if ( verbose )
		          System.out.println("[getATRusingJPCSC] No reader detected.");
		        throw new ATRException("No pcsc reader found");
		      }

		      // Optional reader index; if it is not a number the first available reader is used
		      int readerIdx = -1;
		      if ( readerSle != null ) {
		        try {
		          readerIdx = Integer.parseInt( readerSle );
		          if ( readerIdx >= readers.length || readerIdx < -1 ) {
		            if ( verbose )
		              System.out.println("[getATRusingJPCSC] No reader detected." + readerSle);
		            throw new ATRException("No pcsc reader found");
		          }
		        } catch ( NumberFormatException t ) {}
		      }

		      // Wait for a card to be inserted
		      State state;
		      // -1 means no usable index was given, so the wait is not limited to a named reader.
		      if( readerIdx == -1 ){
			      state = pcscContext.WaitForCard( 0 );
		      }
		      else {
			      state = pcscContext.WaitForCard( readers[readerIdx] ,0);
		      }
		            
		      // At the end, retrieve the ATR.
		      if( state == null || state.rgbAtr == null )
   		    	  throw new ATRException( "Card not present or unexpected ATR length" );
		      
		      // The array returned is never null, because a missing state or ATR throws above.
		      atrValue = state.rgbAtr;
		      
	          if ( verbose )
	            System.out.println("[getATRusingJPCSC] atrValue: "+new String(atrValue));
		      
		    } catch ( SecurityException se ) {
		      if ( verbose )
		        System.out.println("Security Exception in read or write library, " + se.getMessage() );
		      throw new ATRException("Security Exception in read or write library, " + se.getMessage() );
		      
		    } catch ( ATRException atre ) {
		        // This catch must stay ahead of the Exception catch. ATRException is a
		        // RuntimeException, so that catch would rewrap it and replace its code with the
		        // message-only default.
		        throw atre;
			    } catch ( Exception e ) {
		      if ( verbose )
		        System.out.println("Exception in load library, " + e.getMessage() );
		      throw new ATRException( e.getMessage() );

		    } catch ( Error er ) {
		      if ( verbose )
		        System.out.println("ERROR:  Can't load library!!!");
		      throw new ATRException( er.getMessage() );
		      
		    } finally {
		    	// Only a constructed context is released. If the Context constructor failed, there
		    	// is nothing to free.
		    	if ( pcscContext != null )
		    		pcscContext.ReleaseContext();
		    }
		    
		    return atrValue;
		  }
  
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
      System.loadLibrary("pcscutiljni2");
      if ( verbose )
        System.out.println("Loaded pcscutiljni2 library...");
      
      // getATRdll is a native instance method, so an instance is needed even though ATR holds no
      // state.
      ATR at = new ATR();
      if ( verbose )
        System.out.println("Getting ATR ...");
      byte[] atr = at.getATRdll( verbose );
      
      // A null result from the native side is reported as an error instead of being returned.
      if( atr == null )
        throw new ATRException("Internal error");
      if ( verbose )
        dumpHex( "ATR is:",atr);
      return atr;
    } catch ( ATRException e ) {
      // This rethrows as is, so the code set by the native side survives. The Exception catch
      // below would rewrap it with the default code.
      throw e;
    } catch ( Exception e ) {
      throw new ATRException(e.getMessage());
    } catch ( Error er ) {
      throw new ATRException("Runtime Error: "+ er.getMessage());
    }
  }
  
  /**
   * Uppercase hex, two digits per byte, separated by colons: {0x3B, (byte)0x8F} gives "3B:8F". An
   * empty array gives "".
   */
  public static String toHexString( byte[] arr ){
    StringBuffer hexDump = new StringBuffer(0);
    for( int i=0; i < arr.length; i++ ){
      if (i>0) hexDump.append( ':' );
      hexDump.append( dumpHex( arr[i] ) );
    }
    return hexDump.toString();      
  }
  private native byte[] getATRdll( boolean verbose ) throws ATRException;

  /**
   * Prints the label, then " XX" for each byte, all on one line, e.g. "ATR is: 3B 8F".
   */
  private static void dumpHex( String info, byte[] data ) {
    System.out.print( info ); 
    for ( int i=0; i<data.length; i++ ) {
      System.out.print( " " + dumpHex( data[i] ) );
    }
    System.out.println();
  }

  private static String dumpHex( byte b ) {
    StringBuffer sb = new StringBuffer(2);
    
    // Masking before the shift keeps sign extension out. Byte 0xA5 is int -91 (0xFFFFFFA5); & 0xF0
    // then >> 4 gives 10, so the pair is "A5".
    int high = ((b & 0xF0) >> 4);
    int low  = (b & 0x0F);
    
    // Nibbles 10 to 15 map to 'A' to 'F': 'A' + 10 - 10 is 'A'.
    sb.append( new Character( (char) ((high <= 9) ? ('0' + high) : (('A' + high ) - 10))) );
    sb.append( new Character( (char) ((low  <= 9) ? ('0' + low ) : (('A' + low ) - 10))) );
    
    return sb.toString();
  }

  /**
   * Reads the ATR through the pcscutiljni2 path only. A first argument starting with "yes" turns
   * on verbose output and traces.
   */
  public static void main( String[] args ) {
    boolean verbose = false;
    if( args.length > 0 && args[0].startsWith( "yes" ) ) 
      verbose = true;
    
    System.out.println("getting ATR ...");
    try {
      dumpHex( "ATR is:", getATR( verbose ) ); 
    } catch ( ATRException atrEx ) {
      System.out.println("ATRException code:" + atrEx.getCode()); 
      System.out.println("ATRException msg :" + atrEx.getMessage());
      if( verbose ) Trace.print( atrEx );
    } catch ( Exception ex ) {
      System.out.println("Exception :" + ex.getMessage()); 
      if( verbose ) Trace.print( ex );
    }
  }

}
