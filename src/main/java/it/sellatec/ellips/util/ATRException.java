/*
 * An unchecked exception for ATR reading that carries a numeric code. The int constructor builds
 * its message from that code in hex, while the String constructor keeps the given message and sets
 * a fixed default code.
 */
package it.sellatec.ellips.util;

public class ATRException extends RuntimeException {
  int code;
  
  public ATRException(int errorCode) {
    super(errorMessage(errorCode));
    this.code = errorCode;
  }
  
  public ATRException(String message) {
    super(message);
    this.code = 35654864;
  }
  
  public int getCode() { return this.code; }
  
  static String errorMessage(int errorCode) {
    // For example, code 255 gives "ATR PC/SC Error: 0xff.".
    return "ATR PC/SC Error: 0x" + Integer.toHexString(errorCode) + ".";
  }
}
