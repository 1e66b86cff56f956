package it.sellatec.pkcs11;

/**
 * The parameter type of PKCS#11's CK_PBE_PARAMS (IV, password, salt, iterations) of the PBE mechanisms, as PKCS11Mechanism.paramClass names it. No caller builds
 * one, and the bridge passes no such parameter.
 */
public final class PKCS11MechPar_PBE {

	private PKCS11MechPar_PBE() {
	}
}
