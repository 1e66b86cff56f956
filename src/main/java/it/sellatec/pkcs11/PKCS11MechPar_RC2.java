package it.sellatec.pkcs11;

/**
 * The parameter type of PKCS#11's CK_RC2_PARAMS (effective bits) of RC2_ECB and RC2_MAC, as PKCS11Mechanism.paramClass names it. No caller builds
 * one, and the bridge passes no such parameter.
 */
public final class PKCS11MechPar_RC2 {

	private PKCS11MechPar_RC2() {
	}
}
