package it.sellatec.ellips.capi.xades.enums;

import it.sellatec.ellips.capi.signature.SignatureProfile;

/**
 * Enumeration of XAdES profiles available to signing
 */
public enum XadesSignatureProfile implements SignatureProfile<XadesSignatureProfile> {

    /**
     * XAdES signature profile ETSI EN 319 132-1 v1.1.1
     */
    ETSI_EN_319_132_1_v1_1_1,

    /**
     * XAdES signature profile ETSI TS 103171 v2.1.1
     */
    ETSI_TS_103171_v2_1_1;

    @Override
    public XadesSignatureProfile fromString(String type) {
        // Needs the exact constant name. Unknown text throws IllegalArgumentException and null
        // throws NullPointerException.
        return XadesSignatureProfile.valueOf(type);
    }

    @Override
    public String toString(XadesSignatureProfile enumValue) {
        // Gives the constant name, so the result round-trips through fromString.
        return enumValue.name();
    }

    @Override
    public XadesSignatureProfile getDefault() {
        return ETSI_TS_103171_v2_1_1;
    }
}
