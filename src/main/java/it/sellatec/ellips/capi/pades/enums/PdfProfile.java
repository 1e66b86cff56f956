package it.sellatec.ellips.capi.pades.enums;

/**
 * The kind of PDF signature: BASIC is adbe.pkcs7.detached, PADES is ETSI.CAdES.detached.
 */
public enum PdfProfile {
    BASIC,
    PADES
}
