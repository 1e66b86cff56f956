package it.sellatec.pkcs11;

/**
 * The parameter type of PKCS#11's CK_RC5_PARAMS (word size, rounds) of RC5_ECB and RC5_MAC, as PKCS11Mechanism.paramClass names it. No caller builds
 * one, and the bridge passes no such parameter.
 */
public final class PKCS11MechPar_RC5 {

	private PKCS11MechPar_RC5() {
	}
}
