package it.sellatec.ellips.capi.provider.pkcs11;

/**
 * A session setting of the middleware that {@link PKCS11Token} can turn on or off, or leave as
 * the middleware has it (DEFAULT).
 */
public enum Bit4IDConfigPkcs11Params {

    DEFAULT, ENABLE, DISABLE;
}
