package it.sellatec.ellips.capi.provider.pkcs11;

/**
 * Asked by {@link PKCS11Token} for the signature (DS) PIN when the token wants a context-specific
 * login before a signature; null gives up.
 */
public interface DsPinCallBack {

    String getPin();
}
