package it.sellatec.ellips.util;

public class ATR {
  private String terminalName;
  
  private String message;
  
  public ATR(String terminalName, String message) { this.terminalName = terminalName; this.message = message; }
  
  public ATR() { this(null, null); }
  
  /**
   * Uppercase hex pairs separated by colons, e.g. {0x3B, 0x8F} gives "3B:8F". An empty array gives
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
    int i = (value & 0xF0) >> 4;
    int j = value & 0xF;
    // 48 is '0' and 55 + 10 is 'A', so nibbles 10 to 15 become A to F. For example, 0xAF gives
    // "AF".
    stringbuffer.append(new Character((char)((i <= 9) ? (48 + i) : (55 + i))));
    stringbuffer.append(new Character((char)((j <= 9) ? (48 + j) : (55 + j))));
    return stringbuffer.toString();
  }
  
  public String getTerminalName() { return this.terminalName; }
  
  public void setTerminalName(String terminalName) { this.terminalName = terminalName; }
  
  public String getMessage() { return this.message; }
  
  public void setMessage(String message) { this.message = message; }
}
