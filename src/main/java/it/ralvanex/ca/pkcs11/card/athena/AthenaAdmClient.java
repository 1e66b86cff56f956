package it.ralvanex.ca.pkcs11.card.athena;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * The administration server that {@link AthenaDsFsGenerator} asks to sign ("A") or decrypt ("D")
 * the data of a card file ("DF-DS", "DF2").
 */
public interface AthenaAdmClient {

	byte[] serverReq(String file, String operation, byte[] data) throws CapiException;
}
