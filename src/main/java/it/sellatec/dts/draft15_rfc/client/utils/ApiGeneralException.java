package it.sellatec.dts.draft15_rfc.client.utils;

/**
 * The present class is a generic exception class at API level.
 * It wraps communication information, and wraps Capi problems,
 * as well as errors detected for instance by a TSP process.
 */
public class ApiGeneralException extends Exception {

  private String msg;
  private int errCode;

  public ApiGeneralException(String msg) {
    // Without an explicit code the error code is always -1.
    this(-1, msg);
  }

  public ApiGeneralException(int errCode, String msg) {
    this.errCode=errCode;
    this.msg=msg;
  }

  /**
   * The message is not passed to Exception, so this override is what exposes it.
   */
  public String getMessage() {
    return msg;
  }

  public int getErrorCode() {
    return errCode;
  }
}
