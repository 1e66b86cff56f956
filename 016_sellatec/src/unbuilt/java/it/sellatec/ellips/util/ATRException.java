package it.sellatec.ellips.util;

/**
 * Exception raised while detecting the ATR of a card.
 */
public class ATRException extends RuntimeException {
  int code;

  
  /**
   * 
   * @param code PC/SC error code
   */
  public ATRException( int code){
    super( errorMessage(code) );
    this.code = code;
  }
  
  /**
   * 
   * @param message This is the exception detail message.
   *   This is available also by getMessage()
   */
  public ATRException ( String message ) {
    super( message );
    // Every message-only exception reports this same fixed code from getCode().
    this.code = 35654864;
  }
  
  public int getCode () { return code; }

  
  /**
   * The code is shown in lowercase unsigned hex: 255 gives "ATR PC/SC Error: 0xff."
   */
  static String errorMessage ( int code ) {
    return ("ATR PC/SC Error: "
            + "0x"+Integer.toHexString(code)+".");
  }
}
