package it.sellatec.pkcs11;

/**
 * The parameter type of PKCS#11's CK_RC5_MAC_GENERAL_PARAMS (word size, rounds, MAC length) of RC5_MAC_GENERAL, as PKCS11Mechanism.paramClass names it. No caller builds
 * one, and the bridge passes no such parameter.
 */
public final class PKCS11MechPar_RC5_GENMAC {

	private PKCS11MechPar_RC5_GENMAC() {
	}
}
