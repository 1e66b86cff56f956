/*
 * Declares what a server-side signing token must provide: its certificate and keys, RSA
 * credentials acquired with a PIN and released afterwards, and signing and decryption. Subclasses
 * inherit the alias given at construction.
 */
package it.sellatec.ellips.capi;

import java.security.PrivateKey;
import java.security.PublicKey;

public abstract class ServerToken {
	String thealias = null;

	abstract String getCertificate() throws CapiException;

	abstract void getRSACred(String pin) throws CapiException;

	abstract void releaseRSACred() throws CapiException;

	abstract byte[] getRSAKeyCert() throws CapiException;

	abstract PublicKey getPublicKey() throws CapiException;

	abstract PrivateKey getPrivateKey() throws CapiException;
	
	abstract byte[] doSign(byte[] dataToSign) throws CapiException;

	abstract byte[] doDecrypt(byte[] cipheredData) throws CapiException;

	abstract void print(String msg);

	public ServerToken(String alias) throws CapiException {
		thealias = alias;
	}

}
