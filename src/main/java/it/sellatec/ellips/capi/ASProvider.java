package it.sellatec.ellips.capi;

import java.security.Provider;

/**
 * Java security provider registering the SELLATEC RSA cipher.
 */
public class ASProvider extends Provider
{
  /**
   * The name of the provider
   */
  public static final String NAME = "SELLATEC";
  /**
   * The long description provider
   */
  public static final String NAME_LONG = "AS Security Provider 1.0";

  public ASProvider()
  {
    super(NAME, 1.0, NAME_LONG);

    // Registers AS_RSACipher by class name, so Cipher.getInstance("RSA", "SELLATEC") loads it.
    put("Cipher.RSA", "it.sellatec.ellips.capi.AS_RSACipher");

  }

}
