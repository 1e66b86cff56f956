package it.sellatec.pkcs11;

/**
 * The parameter type of PKCS#11's CK_RC2_MAC_GENERAL_PARAMS (effective bits, MAC length) of RC2_MAC_GENERAL, as PKCS11Mechanism.paramClass names it. No caller builds
 * one, and the bridge passes no such parameter.
 */
public final class PKCS11MechPar_RC2_GENMAC {

	private PKCS11MechPar_RC2_GENMAC() {
	}
}
