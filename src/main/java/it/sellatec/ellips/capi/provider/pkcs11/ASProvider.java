/*
 * Registers AS_RSACipher as Cipher.RSA under the provider name NAME, which ASToken adds at init
 * and removes again.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import java.security.Provider;

public class ASProvider extends Provider {

    public static final String NAME = "SELLATEC";
    public static final String NAME_LONG = "AS Security Provider 1.0";

  public ASProvider() {

    super(NAME, 1.0, NAME_LONG);
    put("Cipher.RSA", "it.sellatec.ellips.capi.provider.pkcs11.AS_RSACipher");

  }


}
