package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.util.IniFileException;

/** 
 * Exceptions returned by the library for certDB
 *
 */
public class CertDBException extends CapiException {
  /**
   * Certificate chain related to the error.
   */
  private CertDBItem[] chain = null;
  /**
   * Status value for each element of the chain.
   */
  private int[] chain_status = null;
  /**
   * Status of the target certificate.
   */
  private int cert_status = 82112;
  
  /** General flag used to choose if debug messages should be printed. */
  static boolean debug = false;
  
  /**
   * Leaves chain and chain status null and keeps the default target status 82112.
   */
  public CertDBException(String s, int code) {
    super(s, code);
  }
  public CertDBItem[] getChain() {
    return chain;
  }
  public int[] getChainStatus() {
    return chain_status;
  }
  public int getCertStatus() {
    return cert_status;
  }
  CertDBException(String s, int code, CertDBItem[] chain, int[] chain_status) {
    // Uses the same default target status as the field initializer, so both constructors agree.
    this(s, code, chain, chain_status, 82112);
  }
  CertDBException(String s, int code, CertDBItem[] chain, int[] chain_status, int cert_status) {
    super(s, code);
    this.chain = chain;
    this.chain_status = chain_status;
    this.cert_status = cert_status;
  }
  static CertDBException convertDB(IniFileException ini) {
    if (debug) Trace.print("[CapiException] converting from IniFile exception " +
        ini.getErrorCode() + ":\n" + ini.getMessage());
    String message = null;
    int code;
    // Error codes 0, 1 and 2 all map to 80007, and anything else maps to 80003. The result carries
    // no message; the original text only reaches the trace.
    switch(ini.getErrorCode()) {
    case 0:
      code = 80007;
      break;
    case 1:
      code = 80007;
      break;
    case 2:
      code = 80007;
      break;
    default :
      code = 80003;
      break;
    }
    return new CertDBException(message, code);
  }
  /**
   * Print a trace message.
   * @param s the message to print
   */
  private void print(String s) {
    Trace.print("[CertDB] " + s);
  }
}
