package it.sellatec.pkcs11;

/**
 * The parameter type of PKCS#11's CK_RC5_CBC_PARAMS (word size, rounds, IV) of RC5_CBC and RC5_CBC_PAD, as PKCS11Mechanism.paramClass names it. No caller builds
 * one, and the bridge passes no such parameter.
 */
public final class PKCS11MechPar_RC5_CBC {

	private PKCS11MechPar_RC5_CBC() {
	}
}
