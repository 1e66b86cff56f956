package it.sellatec.utils;

/**
 * CRLRetriever exceptions. 
 */
public  class CRLRetrieverException extends Exception {

  /**
   * CRL_ERROR code.
   */
  public static final int CRL_ERROR = -8;
  
  /**
   * CRL_OFFLINE_ERROR code.
   */
  public static final int CRL_OFFLINE_ERROR = -9;
  
  private int errCode = 0;

  /**
   * Constructor.
   */
  public CRLRetrieverException(String message, int errorCode) {
    super(message);
    this.errCode = errorCode;
  }

  /**
   * Gets error code.
   * @return error code.
   */
  public int getErrorCode() {
    return errCode;
  }

} // CRLRetrieverException
