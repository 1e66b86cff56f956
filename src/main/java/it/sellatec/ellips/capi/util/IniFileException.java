package it.sellatec.ellips.capi.util;

public class IniFileException extends Exception
{
  public final static int REMOVED = 0;
  public final static int NOT_SAME_TKID = 1;
  public final static int NOT_SAME_HMAC = 2;
  public final static int NO_HMAC = 3;

  private int errorCode = -1;
  public static boolean fastPath=false;

  /** Costruttore.
   * @param str messaggio dell'eccezione
   * @param errorCode codice relativo al tipo di eccezione
   */
  public IniFileException(String str,int errorCode)
  {
    super(str);
    this.errorCode = errorCode;
  }


  /** Restituisce il codice relativo al tipo di eccezzione.
   * @return codice relativo al tipo di eccezzione
   */
  public int getErrorCode()
  {
    return errorCode;
  }
}
