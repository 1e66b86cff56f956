package it.sellatec.pkcs11;

/**
 * The parameter type of PKCS#11's CK_RC2_CBC_PARAMS (effective bits, IV) of RC2_CBC and RC2_CBC_PAD, as PKCS11Mechanism.paramClass names it. No caller builds
 * one, and the bridge passes no such parameter.
 */
public final class PKCS11MechPar_RC2_CBC {

	private PKCS11MechPar_RC2_CBC() {
	}
}
